/*
 * Robolectric tests of DecoderLibrary over the camera1 API. Each test registers a back camera with
 * ShadowCamera, takes the shared object with preview off, and collects results, decode failures
 * and preview frames through callbacks. Frames are injected by invoking the shadow camera's
 * preview callback. The tests cover the scan flow, the engine slot of each decode mode, camera
 * controls, repeated autofocus, switching to the front camera, and closing.
 */
package com.quatevia.barcode.camera;

import static com.quatevia.barcode.ScanFrames.qrFrame;
import static com.quatevia.barcode.ScanFrames.repeatUntil;
import static com.quatevia.barcode.ScanFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.quatevia.barcode.DecodeMode;
import com.quatevia.barcode.SymbologyData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DecoderLibraryCamera1Test {
    private DecoderLibrary library;
    /**
     * Copy-on-write and atomic holders, because the callbacks can arrive on the library's threads
     * while the test thread reads them.
     */
    private final List<ArrayList<SymbologyData>> decoded = new CopyOnWriteArrayList<>();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger frames = new AtomicInteger();

    /** A camera that offers auto and fixed focus. */
    @Implements(Camera.Parameters.class)
    public static class ShadowFocusingParameters extends ShadowCamera.ShadowParameters {
        /**
         * Replaces Robolectric's focus list, so the tests can check which of auto and fixed each
         * Focus value chooses.
         */
        @Implementation
        protected List<String> getSupportedFocusModes() {
            return Arrays.asList("auto", "fixed");
        }
    }

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // tearDown closes the shared object, so the next test gets a new instance, as the last
        // test checks.
        library = DecoderLibrary.sharedObject(RuntimeEnvironment.getApplication());
        library.setPreviewOn(false);
        library.setCallback(decoded::add);
        library.setDecodeFailureCallback(failures::incrementAndGet);
        library.setPreviewCallback(frame -> frames.incrementAndGet());
    }

    @After
    public void tearDown() {
        if (library != null) {
            library.closeSharedObject();
        }
    }

    /**
     * Static so SaveFramesTest can register the same back camera. The id is the one ShadowCamera
     * reports as last opened.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private ShadowCamera camera() {
        // Looked up on each call, because setCameraType and closeCamera replace or drop the
        // library's Camera.
        return shadowOf(library.getCamera());
    }

    /**
     * Clears earlier results, starts decoding and feeds the same frame until a result list
     * arrives. That first list must hold exactly one barcode.
     */
    private SymbologyData scan(byte[] frame) throws Exception {
        decoded.clear();
        library.startDecoding();
        repeatUntil(() -> !decoded.isEmpty(), () -> camera().invokePreviewCallback(frame));
        assertEquals(1, decoded.get(0).size());
        return decoded.get(0).get(0);
    }

    @Test
    public void scanReportsFailuresThenTheBarcodeAndStops() throws Exception {
        library.startCameraPreview();
        library.startDecoding();
        new DecoderLibrary.PreviewSize(320, 240); // a size that an app makes changes no frame's size
        // qrFrame with no texts is plain white. Such frames must reach the failure callback and
        // give no result.
        repeatUntil(() -> failures.get() > 0, () -> camera().invokePreviewCallback(qrFrame(640, 480)));
        assertTrue(decoded.isEmpty());

        byte[] frame = qrFrame(640, 480, "camera1");
        // After the failures decoding goes on, and the first frame with a code is reported.
        repeatUntil(() -> !decoded.isEmpty(), () -> camera().invokePreviewCallback(frame));
        SymbologyData barcode = decoded.get(0).get(0);
        assertEquals("camera1", barcode.getText());
        assertEquals("QR_CODE", barcode.getSymbology());

        // After a result, one more frame still reaches the preview callback. The 200 ms wait must
        // still bring no second result list.
        int framesSeen = frames.get();
        camera().invokePreviewCallback(frame);
        Thread.sleep(200);
        assertEquals(1, decoded.size());
        assertEquals(framesSeen + 1, frames.get());
    }

    @Test
    public void decodeModesMarkTheEngineSlot() throws Exception {
        library.startCameraPreview();
        byte[] frame = qrFrame(640, 480, "slot");
        // Both modes run on one preview. DECODEF results must carry fromWhere 2 and DECODER
        // results must carry 1.
        library.setDecodeMode(DecodeMode.DECODEF);
        assertEquals(2, scan(frame).getFromWhere());
        library.setDecodeMode(DecodeMode.DECODER);
        assertEquals(1, scan(frame).getFromWhere());
    }

    @Test
    @Config(shadows = ShadowFocusingParameters.class)
    public void controlsReachTheCameraParameters() {
        // Focus and orientation are set before the preview starts and the other controls after it.
        // All of them must show in the camera's Parameters. With the shadow offering auto and
        // fixed, Focus_Fix_Far must give "fixed".
        library.setFocusMode(DecoderLibrary.Focus.Focus_Fix_Far);
        library.setDisplayOrientation(DecoderLibrary.Rotation.ROTATION_90);
        library.startCameraPreview();
        library.switchTorch(true);
        // A raw key and value must appear unchanged in Parameters.get.
        library.setCameraParam("zoom-supported", "true");
        library.setZoomValue(5);
        library.setExposureValue(2);
        // 352x288 isn't a supported size. 320x240 is |352-320| + |288-240| = 80 away by the
        // width-plus-height distance that PreviewSizeHelper computes.
        library.setPreviewResolution(DecoderLibrary.Resolution.Resolution_352x288);

        Camera.Parameters parameters = library.getCamera().getParameters();
        assertEquals(90, camera().getDisplayOrientation());
        assertEquals("fixed", parameters.getFocusMode());
        assertEquals("torch", parameters.getFlashMode());
        assertEquals("true", parameters.get("zoom-supported"));
        assertEquals(5, parameters.getZoom());
        assertEquals(2, parameters.getExposureCompensation());
        // the supported size nearest to 352x288
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
    }

    @Test
    @Config(shadows = ShadowFocusingParameters.class)
    public void autoFocusRunsAgainWhenScheduled() {
        // Focus_Fix_Normal must pick "auto" and request an autofocus as the preview starts.
        library.setFocusMode(DecoderLibrary.Focus.Focus_Fix_Normal);
        library.startCameraPreview();
        assertEquals("auto", library.getCamera().getParameters().getFocusMode());
        assertTrue(camera().hasRequestedAutoFocus());

        // After the first autofocus completes, circleAutoFocus must get another request issued
        // within 500 ms on the main looper's clock.
        camera().invokeAutoFocusCallback(true, library.getCamera());
        library.circleAutoFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(camera().hasRequestedAutoFocus());
    }

    @Test
    public void setCameraTypeReopensOnTheFrontCamera() {
        // Camera 1 faces front. Switching must release the back camera, open id 1 and start
        // previewing on it.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        library.startCameraPreview();
        Camera back = library.getCamera();

        assertTrue(library.setCameraType(DecoderLibrary.CameraType.FrontFacing));
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, library.getCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void aLayoutPassAfterCloseCameraOpensNoCamera() throws Exception {
        library.startCameraPreview();
        Camera camera = library.getCamera();
        // The release isn't immediate, hence waitFor. A later measure of the preview view, as in a
        // layout pass, must not reopen a camera.
        library.closeCamera();
        waitFor(() -> shadowOf(camera).isReleased());
        library.getCameraPreview().measure(0, 0);
        assertNull(library.getCamera());
    }

    @Test
    public void closeReleasesTheCameraAndEndsTheSharedObject() throws Exception {
        library.startCameraPreview();
        Camera camera = library.getCamera();
        DecoderLibrary closed = library;
        // Cleared so that tearDown doesn't close the instance a second time.
        library = null;

        // Closing must release the camera and make the closed object throw IllegalStateException
        // when used. sharedObject must then build a new instance, which is closed at once.
        closed.closeSharedObject();
        waitFor(() -> shadowOf(camera).isReleased());
        assertThrows(IllegalStateException.class, closed::startDecoding);
        assertNotSame(closed, DecoderLibrary.sharedObject(RuntimeEnvironment.getApplication()));
        DecoderLibrary.sharedObject(RuntimeEnvironment.getApplication()).closeSharedObject();
    }
}
