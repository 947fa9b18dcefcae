package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: lines go to android.util.Log under one tag, at or above the level set.
 * The static formatters mark a message for its kind of line.
 */
public class TSLog {
    /**
     * A line is written when logLevel >= its level. With WARNING (2), error and warn lines show
     * while info and debug lines are hidden; OFF (0) hides all of them.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    private static final String TAG = "TSLocationManager";

    /**
     * Everything is logged until setLogLevel is called.
     */
    private static int logLevel = LOG_LEVEL_DEBUG;

    public static final Logger logger = new Logger();

    /**
     * No range check: values above 4 behave as DEBUG and values below 1 as OFF.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static class Logger {
        public void debug(String message) {
            if (logLevel >= LOG_LEVEL_DEBUG) {
                Log.d(TAG, message);
            }
        }

        public void info(String message) {
            if (logLevel >= LOG_LEVEL_INFO) {
                Log.i(TAG, message);
            }
        }

        public void warn(String message) {
            if (logLevel >= LOG_LEVEL_WARNING) {
                Log.w(TAG, message);
            }
        }

        public void error(String message) {
            if (logLevel >= LOG_LEVEL_ERROR) {
                Log.e(TAG, message);
            }
        }

        public void error(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_ERROR) {
                Log.e(TAG, message, error);
            }
        }
    }

    /**
     * header("Settings") gives "\nSettings\n"; rows from boxRow follow it in one multi-line
     * message.
     */
    public static String header(String message) {
        return "\n" + message + "\n";
    }

    public static String boxRow(String message) {
        return "  " + message + "\n";
    }

    /**
     * These formatters only add a prefix and do not log; pass their result to logger.
     */
    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String notice(String message) {
        return "[notice] " + message;
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String off(String message) {
        return "[off] " + message;
    }

    public static String on(String message) {
        return "[on] " + message;
    }

    public static String calendar(String message) {
        return "[calendar] " + message;
    }
}
