/*
 * A Runnable that calls releaseCameraSync on the given Camera1, for code that schedules its work
 * as Runnables.
 */
package com.quatevia.barcode.camera;

public class ReleaseCamera1Task implements Runnable {
    private DecoderLibrary.Camera1 camera1;

    public ReleaseCamera1Task(DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void run() {
        camera1.releaseCameraSync();
    }
}
