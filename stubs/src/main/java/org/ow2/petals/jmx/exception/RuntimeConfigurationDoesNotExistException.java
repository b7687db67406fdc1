/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * The component has no runtime configuration.
 */
public class RuntimeConfigurationDoesNotExistException extends Exception {
    private static final long serialVersionUID = 1L;

    public RuntimeConfigurationDoesNotExistException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
