package com.quatevia.barcode.camera;

import android.util.Log;

/**
 * The scan engine's name for the library's logger, DebugLog.
 */
public class CameraLog extends DebugLog {

    public static void setLevel(int level) {
        setLogLevel(level);
    }

    public static void info(String tag, String msg) {
        if (shows(INFO)) {
            Log.i(tag, msg);
        }
    }
}
