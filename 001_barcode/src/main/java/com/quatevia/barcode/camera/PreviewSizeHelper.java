package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class PreviewSizeHelper {

    /**
     * Picks the camera's supported preview size nearest to width x height.
     */
    public static DecoderLibrary.PreviewSize findBestPreviewSize(Camera camera, int width, int height) {
        Camera.Size size = nearestPreviewSize(camera, width, height);
        return new DecoderLibrary.PreviewSize(size.width, size.height);
    }

    /**
     * @return the camera's supported preview size nearest to width x height
     */
    public static Camera.Size nearestPreviewSize(Camera camera, int width, int height) {
        // If the camera lists no sizes, the requested width x height itself is returned.
        Camera.Size best = camera.new Size(width, height);
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            // Distance is the sum of the width and height gaps: 320x240 against 352x288 is 32 + 48
            // = 80.
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            // A strict comparison keeps the first listed size when two sizes tie.
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }
}
