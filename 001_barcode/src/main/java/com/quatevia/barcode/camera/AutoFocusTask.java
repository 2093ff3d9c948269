/*
 * A Runnable that, each time it runs, calls autoFocusCurrentMode on the Camera1 it was given.
 */
package com.quatevia.barcode.camera;

public class AutoFocusTask implements Runnable {
    private DecoderLibrary.Camera1 camera1;

    public AutoFocusTask(DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void run() {
        camera1.autoFocusCurrentMode();
    }
}
