/*
 * Wraps one java.util.logging Logger and maps info, warn and error onto INFO, WARNING and SEVERE.
 */
package co.com.sc.logger.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger de los componentes, sobre java.util.logging.
 */
public class SCLogger {

    private final Logger logger;

    public SCLogger(final String name) {
        // Logger.getLogger returns the same logger for equal names, so instances built with one
        // name share it.
        this.logger = Logger.getLogger(name);
    }

    public void info(final String message) {
        logger.info(message);
    }

    public void warn(final String message) {
        logger.warning(message);
    }

    public void error(final String message, final Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
