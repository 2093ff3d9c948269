/*
 * Plain JUnit tests of DecodeEngine. A kill with no decode running must not suppress the next
 * decode, and startDecodeF must return every QR code in a frame.
 */
package com.quatevia.barcode;

import static com.quatevia.barcode.ScanFrames.qrFrame;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DecodeEngineTest {

    @Test
    public void aKillWithNoDecodeRunningChangesNothing() {
        // kill sets the flag only while a decode runs, and read clears it before it starts, so
        // this decode still returns its text.
        DecodeEngine.kill();
        assertEquals("after kill", DecodeEngine.decode(qrFrame(640, 480, "after kill"), 640, 480).getText());
    }

    @Test
    public void everyBarcodeInAFrameIsReturned() {
        ArrayList<SymbologyData> found = DecodeEngine.startDecodeF(qrFrame(640, 480, "left", "right"), 640, 480);
        Set<String> texts = new HashSet<>();
        for (SymbologyData barcode : found) {
            texts.add(barcode.getText());
        }
        assertEquals(Set.of("left", "right"), texts);
    }
}
