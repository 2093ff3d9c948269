package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class CameraHelper {

    /**
     * Sets the shared preview size to the camera's supported preview size nearest to width x height.
     */
    public static void setPreviewSize(Camera camera, int width, int height) {
        // Snaps to the nearest size the camera lists; an empty list keeps width x height.
        Camera.Size size = PreviewSizeHelper.nearestPreviewSize(camera, width, height);
        new CameraManager.PreviewSize(size.width, size.height);
    }
}
