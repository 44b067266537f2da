package org.flaming0.df3d;

import android.util.Log;

/**
 * Stand-in for the df3d engine's logger: writes to android.util.Log.
 */
public class Logger {
    public static boolean VERBOSE_LOGGING = true;

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
