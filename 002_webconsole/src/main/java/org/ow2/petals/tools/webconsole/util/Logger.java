/*
 * Single shared wrapper over a Commons Logging log named after the console's package; both methods
 * log at error level, and logThrowable includes the throwable's message and stack trace.
 */
package org.ow2.petals.tools.webconsole.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The console's log.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private final Log log = LogFactory.getLog("org.ow2.petals.tools.webconsole");

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void logErrorMessage(final String message) {
        this.log.error(message);
    }

    public void logThrowable(final Throwable throwable) {
        this.log.error(throwable.getMessage(), throwable);
    }
}
