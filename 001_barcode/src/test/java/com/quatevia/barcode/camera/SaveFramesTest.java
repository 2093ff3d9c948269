/*
 * Robolectric tests of frame saving. In SAVEPREVIEWLASTBMP mode, preview frames must land as
 * temp.bmp under decodeEngine/Images and as files under Pictures/RAW in external storage.
 * BarcodeUtils.saveFrames is also called directly, once with a size that has no BMP template and
 * once with a chosen directory. The header checked is the 8-bit grey layout that
 * BmpHeaderTemplates builds.
 */
package com.quatevia.barcode.camera;

import static com.quatevia.barcode.ScanFrames.qrFrame;
import static com.quatevia.barcode.ScanFrames.repeatUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import com.quatevia.barcode.BarcodeUtils;
import com.quatevia.barcode.SaveMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFramesTest {
    private final File images = new File(Environment.getExternalStorageDirectory(), "decodeEngine/Images");
    private final File raw = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/RAW");

    @Test
    public void previewFramesAreSavedAsGreyBmpAndRaw() throws Exception {
        DecoderLibraryCamera1Test.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        DecoderLibrary library = DecoderLibrary.sharedObject(RuntimeEnvironment.getApplication());
        library.setPreviewOn(false);
        library.setSaveMode(SaveMode.SAVEPREVIEWLASTBMP);
        library.startCameraPreview();
        library.startDecoding();
        File bmp = new File(images, "temp.bmp");
        // A 14-byte file header, a 40-byte info header and 256 four-byte palette entries give 1078
        // bytes, so a 640x480 file is 1078 + 307200 = 308278 bytes.
        int headerSize = 14 + 40 + 256 * 4;
        // Frames keep coming until temp.bmp has its full length and RAW holds a file, because the
        // writes happen off the test thread.
        repeatUntil(() -> bmp.length() == headerSize + 640 * 480 && raw.list() != null && raw.list().length > 0,
                () -> shadowOf(library.getCamera()).invokePreviewCallback(qrFrame(640, 480)));
        library.closeSharedObject();
        Thread.sleep(200); // the frames already handed on are still being written

        // Byte offsets follow the BMP layout: 2 is the file size, 18 the width, 22 the height and
        // 28 the bits per pixel. The templates store a negative height for top-down rows, hence
        // abs.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', header.get(0));
        assertEquals('M', header.get(1));
        assertEquals(headerSize + 640 * 480, header.getInt(2));
        assertEquals(640, header.getInt(18));
        assertEquals(480, Math.abs(header.getInt(22)));
        assertEquals(8, header.getShort(28));
    }

    @Test
    public void aFrameSizeWithoutTemplateSavesNoBmp() {
        // BmpHeaderTemplates has no header for 320x240, so no BMP may be written, even in the mode
        // that saves every frame.
        BarcodeUtils.saveFrames(RuntimeEnvironment.getApplication(), qrFrame(320, 240), 320, 240, "", SaveMode.SAVEPREVIEWALLBMP);
        assertEquals(0, images.list().length);
    }

    @Test
    public void framesGoToTheChosenDirectory() {
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "frames");
        // A non-empty directory replaces the default location, and temp.bmp for a 640x480 frame is
        // written directly in it.
        BarcodeUtils.saveFrames(RuntimeEnvironment.getApplication(), qrFrame(640, 480), 640, 480, chosen.getPath(), SaveMode.SAVEDECODESUCCESSLASTBMP);
        assertTrue(new File(chosen, "temp.bmp").exists());
    }
}
