/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.net.URL;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.DeploymentServiceErrorException;

/**
 * Deploys service assemblies and drives their lifecycle.
 */
public class DeploymentServiceClient extends MBeanClient<DeploymentServiceErrorException> {

    DeploymentServiceClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    DeploymentServiceErrorException error(final Exception cause) {
        return new DeploymentServiceErrorException(cause.getMessage(), cause);
    }

    /**
     * @return the name of the deployed assembly
     */
    public String deploy(final URL archive) throws DeploymentServiceErrorException {
        return (String) call("deploy", archive);
    }

    public void undeploy(final String saName) throws DeploymentServiceErrorException {
        call("undeploy", saName);
    }

    public void start(final String saName) throws DeploymentServiceErrorException {
        call("start", saName);
    }

    public void stop(final String saName) throws DeploymentServiceErrorException {
        call("stop", saName);
    }

    public void shutdown(final String saName) throws DeploymentServiceErrorException {
        call("shutdown", saName);
    }

    public String getState(final String saName) throws DeploymentServiceErrorException {
        return (String) call("getState", saName);
    }

    public boolean isServiceAssemblyDeployed(final String saName) throws DeploymentServiceErrorException {
        return (Boolean) call("isDeployed", saName);
    }

    public String[] getDeployedServiceAssemblies() throws DeploymentServiceErrorException {
        return (String[]) call("getDeployedServiceAssemblies");
    }

    /**
     * Brings the assembly down first, then undeploys it.
     *
     * @return whether it was removed
     */
    public boolean forceUndeploy(final String saName) throws DeploymentServiceErrorException {
        return (Boolean) call("forceUndeploy", saName);
    }

    public void undeployAllServiceAssemblies(final boolean force) throws DeploymentServiceErrorException {
        call("undeployAllServiceAssemblies", force);
    }
}
