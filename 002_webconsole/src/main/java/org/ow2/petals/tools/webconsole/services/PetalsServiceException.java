/*
 * Checked exception for failed server operations; its constructors take a message, a cause, or
 * both, as Exception's do.
 */
package org.ow2.petals.tools.webconsole.services;

/**
 * A failure of an operation on the server.
 */
public class PetalsServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PetalsServiceException(final String message) {
        super(message);
    }

    public PetalsServiceException(final Throwable cause) {
        super(cause);
    }

    public PetalsServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
