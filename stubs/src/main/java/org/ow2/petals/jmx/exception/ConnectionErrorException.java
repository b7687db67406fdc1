/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * The server cannot be reached, refused the credentials, or the connection has died.
 */
public class ConnectionErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
