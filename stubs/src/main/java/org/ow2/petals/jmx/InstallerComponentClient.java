/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.PerformActionErrorException;

/**
 * The installer of a component.
 */
public class InstallerComponentClient extends MBeanClient<PerformActionErrorException> {

    InstallerComponentClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    PerformActionErrorException error(final Exception cause) {
        return new PerformActionErrorException(cause.getMessage(), cause);
    }

    /**
     * @return the installer's MBean name, whose "name" key is the component's name
     */
    public ObjectName getMBeanName() {
        return this.name;
    }

    public boolean isInstalled() throws PerformActionErrorException {
        return (Boolean) call("isInstalled");
    }

    public void install() throws PerformActionErrorException {
        call("install");
    }

    public void uninstall() throws PerformActionErrorException {
        call("uninstall");
    }

    /**
     * @return the installer's configuration; where there is none, its calls raise
     *         RuntimeOperationsException
     */
    public ConfigurationInstallerComponentClient getConfigurationInstallerClient() throws PerformActionErrorException {
        return new ConfigurationInstallerComponentClient(this.connection,
                (ObjectName) call("getInstallerConfigurationMBean"));
    }
}
