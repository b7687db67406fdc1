/* Replacement of the client of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.petals.jmx.exception.AdminDoesNotExistException;
import org.ow2.petals.jmx.exception.AdminServiceErrorException;
import org.ow2.petals.jmx.exception.ComponentDoesNotExistException;
import org.ow2.petals.jmx.exception.ComponentErrorException;
import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.jmx.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.DeploymentServiceErrorException;
import org.ow2.petals.jmx.exception.EndpointRegistryServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.EndpointRegistryServiceErrorException;
import org.ow2.petals.jmx.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.InstallationServiceErrorException;
import org.ow2.petals.jmx.exception.PetalsAdminDoesNotExistException;
import org.ow2.petals.jmx.exception.PetalsAdminServiceErrorException;
import org.ow2.petals.jmx.exception.RuntimeConfigurationDoesNotExistException;
import org.ow2.petals.jmx.exception.RuntimeConfigurationErrorException;

/**
 * A JMX connection to the server, over RMI, with a client for each of its services. Each client
 * getter checks that its MBean is registered; a connection that has died makes it fail with
 * ConnectionErrorException.
 */
public class JMXClient {

    /** The domain of the server's MBeans. */
    static final String DOMAIN = "esb";

    private final JMXConnector connector;

    private final MBeanServerConnection connection;

    public JMXClient(final String host, final Integer port, final String login, final String password)
            throws ConnectionErrorException {
        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(JMXConnector.CREDENTIALS, new String[] { login, password });
        try {
            this.connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host
                    + ":" + port + "/jmxrmi"), environment);
            this.connection = this.connector.getMBeanServerConnection();
        } catch (IOException | SecurityException e) {
            throw new ConnectionErrorException("Can't connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    private <M extends Exception, E extends Exception> ObjectName lookup(final String type, final String name,
            final M missing, final Function<Exception, E> error) throws M, E, ConnectionErrorException {
        ObjectName objectName;
        try {
            objectName = ObjectName.getInstance(DOMAIN + ":type=" + type + (name == null ? "" : ",name=" + name));
        } catch (MalformedObjectNameException e) {
            throw error.apply(e);
        }
        try {
            if (this.connection.isRegistered(objectName)) {
                return objectName;
            }
        } catch (IOException e) {
            throw new ConnectionErrorException("Connection lost: " + e.getMessage(), e);
        }
        throw missing;
    }

    public ComponentClient getComponentClient(final String name) throws ConnectionErrorException,
            ComponentDoesNotExistException, ComponentErrorException {
        return new ComponentClient(this.connection, lookup("Component", name, new ComponentDoesNotExistException(
                "No component " + name + " is installed", null), e -> new ComponentErrorException(e.getMessage(), e)));
    }

    public AdminServiceClient getAdminServiceClient() throws ConnectionErrorException, AdminDoesNotExistException,
            AdminServiceErrorException {
        return new AdminServiceClient(this.connection, lookup("AdminService", null, new AdminDoesNotExistException(
                "No admin service", null), e -> new AdminServiceErrorException(e.getMessage(), e)));
    }

    public DeploymentServiceClient getDeploymentServiceClient() throws ConnectionErrorException,
            DeploymentServiceDoesNotExistException, DeploymentServiceErrorException {
        return new DeploymentServiceClient(this.connection, lookup("DeploymentService", null,
                new DeploymentServiceDoesNotExistException("No deployment service", null),
                e -> new DeploymentServiceErrorException(e.getMessage(), e)));
    }

    public InstallationServiceClient getInstallationServiceClient() throws ConnectionErrorException,
            InstallationServiceDoesNotExistException, InstallationServiceErrorException {
        return new InstallationServiceClient(this.connection, lookup("InstallationService", null,
                new InstallationServiceDoesNotExistException("No installation service", null),
                e -> new InstallationServiceErrorException(e.getMessage(), e)));
    }

    public PetalsAdminServiceClient getPetalsAdminServiceClient() throws ConnectionErrorException,
            PetalsAdminDoesNotExistException, PetalsAdminServiceErrorException {
        return new PetalsAdminServiceClient(this.connection, lookup("Topology", null,
                new PetalsAdminDoesNotExistException("No topology service", null),
                e -> new PetalsAdminServiceErrorException(e.getMessage(), e)));
    }

    public EndpointRegistryClient getEndpointRegistryClient() throws ConnectionErrorException,
            EndpointRegistryServiceDoesNotExistException, EndpointRegistryServiceErrorException {
        return new EndpointRegistryClient(this.connection, lookup("EndpointRegistry", null,
                new EndpointRegistryServiceDoesNotExistException("No endpoint registry", null),
                e -> new EndpointRegistryServiceErrorException(e.getMessage(), e)));
    }

    public RuntimeConfigurationComponentClient getRuntimeConfigurationClient(final String name)
            throws ConnectionErrorException, RuntimeConfigurationDoesNotExistException,
            RuntimeConfigurationErrorException {
        return new RuntimeConfigurationComponentClient(this.connection, lookup("RuntimeConfiguration", name,
                new RuntimeConfigurationDoesNotExistException("Component " + name + " has no runtime configuration",
                        null), e -> new RuntimeConfigurationErrorException(e.getMessage(), e)));
    }

    /**
     * Closes the connection; one that has died already is left as it is.
     */
    public void disconnect() {
        try {
            this.connector.close();
        } catch (IOException e) {
            // already closed by the failure
        }
    }
}
