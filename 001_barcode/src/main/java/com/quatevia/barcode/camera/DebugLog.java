/*
 * Gates Android logging by one static threshold, which starts at ERROR, so by default only error
 * calls print. Each logging method checks the threshold before it calls Log.
 */
package com.quatevia.barcode.camera;

import android.util.Log;

/**
 * The library's logger: a message shows when its level is at least the level set,
 * 1 shows everything, 4 shows errors only.
 */
public class DebugLog {
    static final int VERBOSE = 1;
    static final int DEBUG = 2;
    static final int INFO = 3;
    static final int ERROR = 4;

    private static int logLevel = ERROR;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * For example, with the level set to 2, debug (2) and error (4) show, while verbose (1) does
     * not.
     */
    static boolean shows(int level) {
        return level >= logLevel;
    }

    public static void verbose(String tag, String msg) {
        if (shows(VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        if (shows(VERBOSE)) {
            Log.v(tag, msg, tr);
        }
    }

    public static void debug(String tag, String msg) {
        if (shows(DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (shows(ERROR)) {
            Log.e(tag, msg, tr);
        }
    }
}
