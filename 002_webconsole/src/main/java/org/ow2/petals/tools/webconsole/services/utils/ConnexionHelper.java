package org.ow2.petals.tools.webconsole.services.utils;

import org.ow2.petals.jmx.JMXClient;
import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;

/**
 * Opens the JMX connections to the servers.
 */
public final class ConnexionHelper {

    private ConnexionHelper() {
    }

    /**
     * @param reconnect whether this replaces a connection that was lost or is re-opened
     * @return a client connected to the server
     * @throws PetalsServiceException if the server can't be reached or refuses the credentials
     */
    public static JMXClient connect(final String hostname, final Integer port, final String login,
            final String password, final boolean reconnect) throws PetalsServiceException {
        try {
            // A new client on every call; no connection is reused.
            return new JMXClient(hostname, port, login, password);
        } catch (ConnectionErrorException e) {
            // reconnect only changes the wording of the message; the cause carries the client's
            // failure.
            throw new PetalsServiceException("Can't " + (reconnect ? "reconnect" : "connect") + " to " + hostname
                    + ":" + port, e);
        }
    }
}
