/*
 * Wraps the controller's releaseCameraSynchronous call as a Runnable, so a thread or handler can
 * run the release.
 */
package com.quatevia.barcode.camera;

public class ReleaseRunnable implements Runnable {
    private CameraManager.CameraController controller;

    public ReleaseRunnable(CameraManager.CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.releaseCameraSynchronous();
    }
}
