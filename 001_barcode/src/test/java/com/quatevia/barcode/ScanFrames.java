package com.quatevia.barcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Camera frames for the tests, and waiting on the library's threads.
 */
public class ScanFrames {

    /**
     * @return a width x height NV21 frame, white, with one QR code for each text drawn side by side in its Y plane
     */
    public static byte[] qrFrame(int width, int height, String... texts) {
        // NV21 is a full Y plane followed by a half-size VU plane, so 640x480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte is set to 255 so the Y plane is white and only the drawn modules are dark.
        Arrays.fill(frame, (byte) 255);
        // Each text gets an equal column, and max(1, ...) avoids dividing by zero when no text is
        // given.
        int cell = width / Math.max(1, texts.length);
        // A code is three quarters of the smaller of column width and height: two texts at 640x480
        // give 240.
        int size = Math.min(cell, height) * 3 / 4;
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code;
            try {
                code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, size, size);
            } catch (WriterException e) {
                throw new AssertionError(e);
            }
            // The code is centred in its column and vertically, and only Y-plane bytes are
            // written.
            int left = i * cell + (cell - size) / 2;
            int top = (height - size) / 2;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (code.get(x, y)) {
                        frame[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Does the step, lets 10 ms pass on Robolectric's clock and the real one, until done; fails after 10 s.
     */
    public static void repeatUntil(BooleanSupplier done, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step.run();
            // Both clocks advance, so tasks posted to the main looper and real background threads
            // each get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // This final check fails the test if the deadline came before done.
        assertTrue(done.getAsBoolean());
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        repeatUntil(done, () -> { });
    }
}
