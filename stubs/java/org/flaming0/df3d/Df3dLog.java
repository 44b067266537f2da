package org.flaming0.df3d;

/**
 * Stand-in for the df3d engine's log facade: forwards to Logger; debug output follows
 * Logger.VERBOSE_LOGGING.
 */
public class Df3dLog {
    public static boolean isDebugEnabled() {
        return Logger.VERBOSE_LOGGING;
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void debug(String tag, String message) {
        if (isDebugEnabled()) {
            Logger.info(tag, message);
        }
    }

    public static void warning(String tag, String message) {
        Logger.warning(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }
}
