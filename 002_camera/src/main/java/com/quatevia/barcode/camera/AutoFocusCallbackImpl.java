/*
 * Receives the camera1 autofocus completion. Whether it succeeded or not, it logs the outcome and
 * calls clearAutoFocusFlag on the CameraController it was built with.
 */
package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
    private CameraManager.CameraController controller;

    public AutoFocusCallbackImpl(CameraManager cameraManager, CameraManager.CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        CameraLog.debug("DL.AutoFocusCallback", "onAutoFocus(" + success + ")");
        controller.clearAutoFocusFlag();
    }
}
