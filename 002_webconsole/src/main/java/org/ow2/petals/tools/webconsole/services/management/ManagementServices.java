/*
 * Builds a connected ManagementServiceJMXImpl from a configured Server: the server's host, JMX
 * port, login and password are copied onto the service, and a JMX client is then opened with them.
 */
package org.ow2.petals.tools.webconsole.services.management;

import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.ow2.petals.tools.webconsole.services.utils.ConnexionHelper;
import org.ow2.petals.tools.webconsole.xmlbeans.Server;

/**
 * Creates the management services.
 */
public final class ManagementServices {

    private ManagementServices() {
    }

    /**
     * @return a management service connected to the server with its JMX settings
     */
    public static ManagementService create(final Server server) throws PetalsServiceException {
        ManagementServiceJMXImpl service = new ManagementServiceJMXImpl();
        service.setHostname(server.getHost());
        try {
            // A non-numeric port becomes a PetalsServiceException that names the host and the raw
            // port.
            service.setPort(Integer.valueOf(server.getJmxPort()));
        } catch (NumberFormatException e) {
            throw new PetalsServiceException("Wrong JMX port of " + server.getHost() + ": " + server.getJmxPort(), e);
        }
        service.setLogin(server.getJmxLogin());
        service.setPassword(server.getJmxPassword());
        // Passing false makes a failure read 'Can't connect'; an unreachable server makes create
        // throw.
        service.setJmxClient(ConnexionHelper.connect(service.getHostname(), service.getPort(), service.getLogin(),
                service.getPassword(), false));
        return service;
    }
}
