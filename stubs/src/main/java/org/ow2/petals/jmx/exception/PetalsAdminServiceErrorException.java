/* Stand-in for the exception of the same name in the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx.exception;

/**
 * A call on the topology service failed.
 */
public class PetalsAdminServiceErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public PetalsAdminServiceErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
