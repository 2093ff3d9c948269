/*
 * Wraps the controller's startAutoFocus call as a Runnable, so a thread or handler can run it
 * later.
 */
package com.quatevia.barcode.camera;

public class AutoFocusRunnable implements Runnable {
    private CameraManager.CameraController controller;

    public AutoFocusRunnable(CameraManager.CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.startAutoFocus();
    }
}
