/*
 * Robolectric tests drive CameraManager against a shadow back camera: each test pushes synthetic
 * preview frames through the shadow's preview callback, then checks the decode callback, the
 * lights, the vibrator, saved files or thread shutdown. setUp registers one back-facing camera
 * before getInstance, and tearDown closes whatever manager is left. Private helpers reach the
 * manager's camera and AE fields by reflection.
 */
package com.quatevia.barcode.camera;

import static com.quatevia.barcode.ScanFrames.qrFrame;
import static com.quatevia.barcode.ScanFrames.repeatUntil;
import static com.quatevia.barcode.ScanFrames.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.quatevia.barcode.AEMgr;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.DecodeResult;
import com.quatevia.barcode.SaveMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CameraManager manager;
    /**
     * The test thread polls this list while the decode callback fills it, so a concurrent list is
     * used.
     */
    private final List<DecodeResult> results = new CopyOnWriteArrayList<>();
    private final byte[] qrFrame = qrFrame(640, 480, "scan engine");

    @Before
    public void setUp() {
        // Clearing first leaves camera 0 as the only camera, which the camera-count and switch
        // test relies on.
        ShadowCamera.clearCameraInfo();
        DecoderLibraryCamera1Test.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        manager = CameraManager.getInstance(context);
        manager.setDecodeCallback(results::add);
    }

    @After
    public void tearDown() {
        // The close test nulls the field after closing the manager itself, so it is not closed
        // twice.
        if (manager != null) {
            manager.close();
        }
    }

    private Camera camera() {
        // Two hops: the manager's cameraControl field, then that object's camera field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "cameraControl"), "camera");
    }

    private AEMgr lights() {
        return ReflectionHelpers.getField(manager, "aeManager");
    }

    private void scan(byte[] frame) throws InterruptedException {
        // Results arrive asynchronously, so the same frame is delivered again until the callback
        // has recorded one.
        repeatUntil(() -> !results.isEmpty(), () -> shadowOf(camera()).invokePreviewCallback(frame));
    }

    @Test
    public void scanGivesTheDecodeResultAndStops() throws Exception {
        manager.startCameraPreview();
        manager.startDecoding();
        scan(qrFrame);
        assertEquals("scan engine", results.get(0).getText());
        assertEquals("QR_CODE", results.get(0).getSymbology());
        assertTrue(results.get(0).getDecodeCostMs() >= 0);
        // Total cost includes the decode cost, so total is at least decode, which is at least
        // zero.
        assertTrue(results.get(0).getTotalCostMs() >= results.get(0).getDecodeCostMs());
        // One success is enough to end decoding.
        assertFalse(manager.isDecoding());
    }

    @Test
    public void theCameraRefillingItsBufferSpoilsNoFrameInDecode() throws Exception {
        manager.startCameraPreview();
        manager.startDecoding();
        byte[] buffer = new byte[qrFrame.length];
        // Each pass copies the code into one reused buffer and overwrites it with 255 right after
        // the callback returns; the decoded text can match only if the frame was taken before that
        // overwrite.
        repeatUntil(() -> !results.isEmpty(), () -> {
            System.arraycopy(qrFrame, 0, buffer, 0, buffer.length);
            shadowOf(camera()).invokePreviewCallback(buffer);
            Arrays.fill(buffer, (byte) 255); // the next frame, in the buffer given back
        });
        assertEquals("scan engine", results.get(0).getText());
    }

    @Test
    public void decodeTimeoutCallsBackVibratesAndStops() throws Exception {
        AtomicInteger timeouts = new AtomicInteger();
        manager.setDecodeTimeout(200);
        manager.setTimeoutCallback(timeouts::incrementAndGet);
        manager.setTorchEnabled(true);
        manager.startCameraPreview();
        manager.startDecoding();
        // The frame without text never decodes, so the timeout callback is the only one that can
        // fire.
        repeatUntil(() -> timeouts.get() > 0, () -> shadowOf(camera()).invokePreviewCallback(qrFrame(640, 480)));
        // Android reads the pattern as wait then vibrate: 20 ms off, then 50 ms on.
        assertArrayEquals(new long[]{20, 50}, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertFalse(manager.isDecoding());
        // The torch enabled above is off again once the timeout stops decoding.
        assertFalse(lights().isFlashOn());
    }

    @Test
    public void lightsAreOnWhileDecodingAndOffAfterASuccess() throws Exception {
        manager.setTorchEnabled(true);
        manager.setAimerEnabled(true);
        manager.startCameraPreview();
        manager.startDecoding();
        // Both lights come on when decoding starts, not with the preview.
        assertTrue(lights().isFlashOn());
        assertTrue(lights().isAimerOn());
        scan(qrFrame);
        assertFalse(lights().isFlashOn());
        assertFalse(lights().isAimerOn());
    }

    @Test
    public void aeSkipsFramesTooDarkToDecode() throws Exception {
        byte[] dark = qrFrame.clone();
        for (int i = 0; i < dark.length; i++) {
            // Each byte is divided by 8, so a 200 pixel becomes 25 and the mean luminance drops to
            // an eighth.
            dark[i] = (byte) ((dark[i] & 0xFF) / 8);
        }
        // The engine alone still decodes the dark frame, so no result below means AE skipped it,
        // not a decode failure.
        assertNotNull(DecodeEngine.decode(dark, 640, 480));
        manager.setAeEnabled(true);
        manager.startCameraPreview();
        manager.startDecoding();
        long end = System.currentTimeMillis() + 500;
        repeatUntil(() -> System.currentTimeMillis() > end, () -> shadowOf(camera()).invokePreviewCallback(dark));
        assertTrue(results.isEmpty());
        // A frame at normal brightness still decodes after the dark ones, so skipping did not stop
        // decoding.
        scan(qrFrame);
        assertEquals("scan engine", results.get(0).getText());
    }

    @Test
    public void switchingToAMissingCameraFailsAndCloseReleasesTheCamera() throws Exception {
        assertEquals(1, manager.getCameraInfos().size());
        // Only camera 0 is registered, so switching to Camera1 returns false.
        assertFalse(manager.switchCamera(CameraManager.CameraId.Camera1));
        manager.startCameraPreview();
        Camera camera = camera();
        CameraManager closed = manager;
        // Nulling the field keeps tearDown from closing this manager again.
        manager = null;
        // Thread fields are read before close, so all five can be checked for having ended.
        List<Thread> threads = Stream.of("backgroundThread", "decodeThread", "imageThread", "timeOutThread", "decodeTimeOutThread")
                .map(name -> (Thread) ReflectionHelpers.getField(closed, name)).collect(Collectors.toList());

        closed.unregisterReceiver();
        closed.close();
        // Release and thread exit happen after close returns, so the check polls until both hold.
        waitFor(() -> shadowOf(camera).isReleased() && threads.stream().noneMatch(Thread::isAlive));
        // A closed manager rejects new previews with IllegalStateException.
        assertThrows(IllegalStateException.class, closed::startCameraPreview);
    }

    @Test
    @Config(shadows = DecoderLibraryCamera1Test.ShadowFocusingParameters.class)
    public void autoFocusRunsAgainWhenScheduled() {
        manager.startCameraPreview();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        manager.scheduleAutoFocus();
        // Advances the main looper 500 ms so autofocus work scheduled there within that delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void screenOnBroadcastRestartsDecoding() {
        manager.startCameraPreview();
        // A preview alone does not start decoding.
        assertFalse(manager.isDecoding());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The receiver runs on the main looper, so the broadcast takes effect only once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isDecoding());
    }

    @Test
    public void onlyDecodedFramesAreSavedInSuccessMode() throws Exception {
        manager.setSaveMode(SaveMode.SAVEDECODESUCCESSALLBMP);
        manager.startCameraPreview();
        manager.startDecoding();
        byte[] blank = qrFrame(640, 480);
        long end = System.currentTimeMillis() + 300;
        // Undecodable frames go in for 300 ms first; none of them may be saved.
        repeatUntil(() -> System.currentTimeMillis() > end, () -> shadowOf(camera()).invokePreviewCallback(blank));
        scan(qrFrame);
        String[] saved = new File(Environment.getExternalStorageDirectory(), "decodeEngine/Images").list();
        // Decoding stops after its first success, so exactly one decoded frame is written, named
        // with the barcode_frame_ prefix.
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("barcode_frame_"));
    }
}
