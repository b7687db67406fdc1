/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * The server refused or failed an action on an installer or a configuration.
 */
public class PerformActionErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public PerformActionErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
