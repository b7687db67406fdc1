/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * Reaching the runtime configuration of a component failed.
 */
public class RuntimeConfigurationErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public RuntimeConfigurationErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
