/*
 * Wraps the controller's stopCameraPreviewSynchronous call as a Runnable, so a thread or handler
 * can stop the preview.
 */
package com.quatevia.barcode.camera;

public class StopPreviewRunnable implements Runnable {
    private CameraManager.CameraController controller;

    public StopPreviewRunnable(CameraManager.CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stopCameraPreviewSynchronous();
    }
}
