/*
 * A Runnable that calls stopPreviewSync on the Camera2 it holds when it runs.
 */
package com.quatevia.barcode.camera;

public class StopPreviewTask implements Runnable {
    private DecoderLibrary.Camera2 camera2;

    public StopPreviewTask(DecoderLibrary.Camera2 camera2) {
        this.camera2 = camera2;
    }

    @Override
    public void run() {
        camera2.stopPreviewSync();
    }
}
