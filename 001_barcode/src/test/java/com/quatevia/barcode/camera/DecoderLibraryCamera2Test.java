/*
 * Robolectric tests of DecoderLibrary over camera2, selected by passing "camera2" to sharedObject.
 * Each test registers one back camera: full hardware level, sensor orientation 90,
 * continuous-picture autofocus only, and a single 640x480 YUV_420_888 output. Builders, sessions
 * and decode results are collected through callbacks. The tests check that images from the capture
 * session are decoded, that an unsupported resolution falls back to the nearest size, that the
 * on-screen preview waits for its texture, and that nothing starts without camera permission.
 */
package com.quatevia.barcode.camera;

import static com.quatevia.barcode.ScanFrames.qrFrame;
import static com.quatevia.barcode.ScanFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.TextureView;

import com.quatevia.barcode.SymbologyData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderLibraryCamera2Test.ShadowAbortableSession.class)
public class DecoderLibraryCamera2Test {
    private final Application application = RuntimeEnvironment.getApplication();
    private DecoderLibrary library;
    /**
     * Copy-on-write lists, because the library's callbacks fill them off the test thread while the
     * test polls them.
     */
    private final List<CaptureRequest.Builder> builders = new CopyOnWriteArrayList<>();
    private final List<CameraCaptureSession> sessions = new CopyOnWriteArrayList<>();
    private final List<ArrayList<SymbologyData>> decoded = new CopyOnWriteArrayList<>();

    /** Robolectric's capture sessions can't abort their captures: these abort none. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowAbortableSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected void abortCaptures() {
        }
    }

    @Before
    public void addCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The only autofocus mode offered. The first test expects the request builder to use it.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // Only 640x480 is offered, so any other requested resolution must fall back to it.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @After
    public void tearDown() {
        // Every test assigns library, so it can be closed without a null check.
        library.closeSharedObject();
    }

    private void startScanning() {
        library = DecoderLibrary.sharedObject(application, "camera2");
        // With preview off, capture must start without a TextureView. The texture test leaves
        // preview on and sees the opposite.
        library.setPreviewOn(false);
        startPreview();
    }

    private void startPreview() {
        // The callback receives each builder and session the library creates, so the tests can
        // compare them with the library's getters.
        library.setCaptureBuilerAndSessionCallback((builder, session) -> {
            builders.add(builder);
            sessions.add(session);
        });
        library.setCallback(decoded::add);
        library.startCameraPreview();
        library.startDecoding();
    }

    @Test
    public void scanDecodesTheImagesOfTheCaptureSession() throws Exception {
        // The permission is granted on Robolectric's application shadow. The last test shows that
        // nothing opens without it.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        startScanning();
        waitFor(() -> !sessions.isEmpty());
        assertSame(library.getCameraCaptureSession(), sessions.get(0));
        assertSame(library.getCaptureRequestBuilder(), builders.get(0));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) builders.get(0).get(CaptureRequest.CONTROL_AF_MODE));

        // The library's camera2 helper and its ImageReader are reached by field name through
        // reflection, to get the image listener the library installed. Renaming those fields
        // breaks this test.
        Object camera2 = ReflectionHelpers.getField(library, "cameraManagerInterface");
        ImageReader cameraReader = ReflectionHelpers.getField(camera2, "imageReader");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(cameraReader, "mListener");
        // Robolectric's images have no planes: this one stands in for the camera's
        Image.Plane plane = mock(Image.Plane.class);
        // The row stride equals the width, so the Y plane has no padding. The buffer's position
        // and limit cover just the first 640 * 480 luminance bytes of the NV21 frame.
        when(plane.getRowStride()).thenReturn(640);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(qrFrame(640, 480, "camera2"), 0, 640 * 480));
        Image image = mock(Image.class);
        // Only the height, planes, row stride and buffer are stubbed. Any other call on these
        // mocks returns Mockito's default.
        when(image.getHeight()).thenReturn(480);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireNextImage()).thenReturn(image);

        // Called on the test thread with the mock reader, as the camera would be on a new image.
        // The result comes back asynchronously, hence waitFor.
        listener.onImageAvailable(reader);
        waitFor(() -> !decoded.isEmpty());
        assertEquals("camera2", decoded.get(0).get(0).getText());
    }

    @Test
    public void anUnsupportedResolutionTakesTheNearestSupportedSize() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        library = DecoderLibrary.sharedObject(application, "camera2");
        library.setPreviewOn(false);
        // 1280x720 isn't offered, so the ImageReader must be created at 640x480.
        library.setPreviewResolution(DecoderLibrary.Resolution.Resolution_1280x720);
        startPreview();
        waitFor(() -> !sessions.isEmpty());
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(library, "cameraManagerInterface"), "imageReader");
        assertEquals(640, reader.getWidth());
        assertEquals(480, reader.getHeight());
    }

    @Test
    public void theOnScreenPreviewStartsWhenItsTextureComes() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        library = DecoderLibrary.sharedObject(application, "camera2");
        // Preview is left on here, so no request builder may exist until the TextureView's surface
        // texture arrives.
        startPreview();
        assertNull(library.getCaptureRequestBuilder());

        TextureView preview = (TextureView) library.getCameraPreview();
        SurfaceTexture texture = new SurfaceTexture(1);
        preview.setSurfaceTexture(texture);
        // The listener the library set on the view is called by hand with the texture at 640x480,
        // and a capture session must follow.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        waitFor(() -> !sessions.isEmpty());
    }

    @Test
    public void withoutCameraPermissionNothingStarts() throws Exception {
        startScanning();
        // No permission was granted. The 200 ms wait gives an asynchronous start time to show
        // before the check that none did.
        Thread.sleep(200);
        assertNull(library.getCaptureRequestBuilder());
        assertEquals(0, sessions.size());
    }
}
