/*
 * Forwards every ImageReader image-available notification to processImage on the Camera2 it was
 * built with, passing the reader along.
 */
package com.quatevia.barcode.camera;

import android.media.ImageReader;

public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    private DecoderLibrary.Camera2 camera2;

    public ImageAvailableListener(DecoderLibrary.Camera2 camera2) {
        this.camera2 = camera2;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        camera2.processImage(reader);
    }
}
