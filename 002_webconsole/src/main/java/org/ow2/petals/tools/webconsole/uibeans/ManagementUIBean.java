/*
 * Holds one connected ManagementService per configured server, keyed by host. The no-argument
 * constructor reads the servers from webconsole.xml and passes them to the array constructor,
 * which creates each service. getManagementService looks a service up by host, and reconnect
 * re-opens every connection with its stored settings. Failures surface as NonLocalizedError
 * carrying one of the code constants.
 */
package org.ow2.petals.tools.webconsole.uibeans;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.error.NonLocalizedError;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.ow2.petals.tools.webconsole.services.management.ManagementService;
import org.ow2.petals.tools.webconsole.services.management.ManagementServices;
import org.ow2.petals.tools.webconsole.util.GeneralHelper;
import org.ow2.petals.tools.webconsole.xmlbeans.Server;

/**
 * Session bean holding a connected management service for each configured server, by its host.
 */
public class ManagementUIBean {

    /**
     * These error codes are passed to NonLocalizedError together with the cause's message.
     */
    public static final String IOEXCEPTION_ERROR = "IOEXCEPTION_ERROR";

    public static final String PETALS_SERVICE_ERROR = "PETALS_SERVICE_ERROR";

    public static final String URI_SYNTAX_ERROR = "URI_SYNTAX_ERROR";

    public static final String MALFORMED_URL_ERROR = "MALFORMED_URL_ERROR";

    /**
     * Insertion order follows the server list; a repeated host replaces the earlier service.
     */
    private final Map<String, ManagementService> managementServices = new LinkedHashMap<String, ManagementService>();

    /**
     * Connects to the servers of webconsole.xml.
     */
    public ManagementUIBean() throws NonLocalizedError {
        this(loadServers());
    }

    public ManagementUIBean(final Server[] servers) throws NonLocalizedError {
        // The first server that fails aborts construction, so no bean exists with only some of its
        // servers.
        for (Server server : servers) {
            try {
                this.managementServices.put(server.getHost(), ManagementServices.create(server));
            } catch (PetalsServiceException e) {
                throw new NonLocalizedError(PETALS_SERVICE_ERROR, e.getLocalizedMessage(), e);
            }
        }
    }

    private static Server[] loadServers() throws NonLocalizedError {
        try {
            return GeneralHelper.loadServers().getServers();
        } catch (IOException e) {
            // A missing or invalid webconsole.xml surfaces as IOEXCEPTION_ERROR.
            throw new NonLocalizedError(IOEXCEPTION_ERROR, e.getLocalizedMessage(), e);
        }
    }

    /**
     * @return the management service of the server on that host, null for an unknown host
     */
    public ManagementService getManagementService(final String host) {
        return this.managementServices.get(host);
    }

    /**
     * Re-opens the connection of every server with its own settings.
     */
    public void reconnect(final HttpServletRequest request) throws NonLocalizedError {
        // Servers are reconnected in configuration order; a failure stops the loop and leaves the
        // later servers as they were.
        for (ManagementService service : this.managementServices.values()) {
            try {
                service.reInitializeConnection(service.getHostname(), service.getPort(), service.getLogin(),
                        service.getPassword());
            } catch (PetalsServiceException e) {
                throw new NonLocalizedError(PETALS_SERVICE_ERROR, e.getLocalizedMessage(), e);
            }
        }
    }
}
