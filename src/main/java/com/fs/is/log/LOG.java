package com.fs.is.log;

import java.util.logging.Logger;

/**
 * Logging for the components, through java.util.logging: one logger
 * for each configuration file.
 */
public class LOG {
    private LOG() {
    }

    public static void DEBUG(String config, String message) {
        Logger.getLogger(config).fine(message);
    }

    public static void ERROR(String config, String message) {
        Logger.getLogger(config).severe(message);
    }
}
