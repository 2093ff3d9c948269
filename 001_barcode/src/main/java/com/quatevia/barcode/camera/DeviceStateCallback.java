/*
 * Tracks the camera2 device for Camera2. On open it stores the device. On disconnect or error it
 * closes the device and clears the field. Every path counts down cameraOpenLatch, so anything
 * waiting on the latch is released whether or not the open succeeded.
 */
package com.quatevia.barcode.camera;

import android.hardware.camera2.CameraDevice;

public class DeviceStateCallback extends CameraDevice.StateCallback {
    private DecoderLibrary.Camera2 camera2;

    public DeviceStateCallback(DecoderLibrary.Camera2 camera2) {
        this.camera2 = camera2;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        DebugLog.debug("DL.Camera2", "onOpened(" + camera.getId() + ")");
        camera2.cameraDevice = camera;
        // The device is stored before the countdown, so code released by the latch sees it.
        camera2.cameraOpenLatch.countDown();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        DebugLog.debug("DL.Camera2", "onDisconnected(" + camera.getId() + ")");
        closeDevice(camera);
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        DebugLog.debug("DL.Camera2", "onError(" + camera.getId() + ", " + error + ")");
        closeDevice(camera);
    }

    private void closeDevice(CameraDevice camera) {
        camera.close();
        camera2.cameraDevice = null;
        camera2.cameraOpenLatch.countDown();
    }
}
