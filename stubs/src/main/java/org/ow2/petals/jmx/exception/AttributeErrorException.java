/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * Reading or writing a configuration attribute failed.
 */
public class AttributeErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public AttributeErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
