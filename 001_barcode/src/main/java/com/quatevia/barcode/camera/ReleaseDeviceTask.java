/*
 * A Runnable that calls releaseDeviceSync on the Camera2 it holds, on whichever thread runs it.
 */
package com.quatevia.barcode.camera;

public class ReleaseDeviceTask implements Runnable {
    private DecoderLibrary.Camera2 camera2;

    public ReleaseDeviceTask(DecoderLibrary.Camera2 camera2) {
        this.camera2 = camera2;
    }

    @Override
    public void run() {
        camera2.releaseDeviceSync();
    }
}
