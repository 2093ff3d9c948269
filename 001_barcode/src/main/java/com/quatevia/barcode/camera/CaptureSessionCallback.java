/*
 * Finishes camera2 preview setup once the capture session is configured. It stores the session on
 * Camera2 and sets torch and focus on the shared request builder from DecoderLibrary's settings.
 * It then starts the repeating request and passes the builder and session to an optional callback.
 * A failed configuration is only logged.
 */
package com.quatevia.barcode.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    private DecoderLibrary decoderLibrary;
    private DecoderLibrary.Camera2 camera2;

    public CaptureSessionCallback(DecoderLibrary decoderLibrary, DecoderLibrary.Camera2 camera2) {
        this.decoderLibrary = decoderLibrary;
        this.camera2 = camera2;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        DebugLog.debug("DL.Camera2", "onConfigured()");
        camera2.captureSession = session;
        CaptureRequest.Builder builder = camera2.captureRequestBuilder;
        builder.set(CaptureRequest.FLASH_MODE, decoderLibrary.torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // Continuous-picture autofocus is used only in Focus_Normal and only when the device lists
        // that mode. Otherwise autofocus is off and focus is fixed at mFocusDistance, converted to
        // diopters and never above getMinFocusDistance().
        if (decoderLibrary.mFocusMode == DecoderLibrary.Focus.Focus_Normal
                && camera2.isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            float diopters = camera2.inchesToDiopters(decoderLibrary.mFocusDistance);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, Math.min(diopters, camera2.getMinFocusDistance()));
        }
        try {
            session.setRepeatingRequest(builder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e("DL.Camera2", "Error in setRepeatingRequest:", e);
            // Returning here means the optional callback is never told about a session whose
            // repeating request failed to start.
            return;
        }
        if (decoderLibrary.mBuilderAndSessionCallback != null) {
            decoderLibrary.mBuilderAndSessionCallback.captureCallback(builder, session);
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        Log.e("DL.Camera2", "onConfigureFailed(): the preview is not started");
    }
}
