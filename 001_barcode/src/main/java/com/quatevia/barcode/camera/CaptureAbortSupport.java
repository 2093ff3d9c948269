package com.quatevia.barcode.camera;

import android.os.Build;

public class CaptureAbortSupport {

    /**
     * @return whether captures may be aborted before the repeating request stops
     */
    public static boolean shouldAbortCaptures() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
