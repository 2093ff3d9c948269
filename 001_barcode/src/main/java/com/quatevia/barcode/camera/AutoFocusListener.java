/*
 * Receives the camera1 autofocus completion. Whether it succeeded or not, it logs the outcome and
 * calls resetFocusing on the Camera1 it was built with.
 */
package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class AutoFocusListener implements Camera.AutoFocusCallback {
    private DecoderLibrary.Camera1 camera1;

    public AutoFocusListener(DecoderLibrary decoderLibrary, DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.debug("DL.AutoFocusListener", "onAutoFocus(" + success + ")");
        camera1.resetFocusing();
    }
}
