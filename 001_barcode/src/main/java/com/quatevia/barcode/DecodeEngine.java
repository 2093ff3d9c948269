package com.quatevia.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;

/**
 * The decoder: reads the width x height luminance bytes at the start of a frame
 * (camera1 NV21 and camera2's Y plane both start with them) with ZXing.
 */
public class DecodeEngine {
    private static MultiFormatReader reader;
    private static volatile boolean decoding;
    private static volatile boolean killed;

    /**
     * Decodes a frame in the engine slot "r".
     */
    public static ArrayList<SymbologyData> startDecode(byte[] data, int width, int height) {
        ArrayList<SymbologyData> symbologyDatas = new ArrayList<SymbologyData>();
        for (Result result : read(data, width, height)) {
            symbologyDatas.add(new SymbologyData(result.getText(), result.getBarcodeFormat().name()));
        }
        return symbologyDatas;
    }

    /**
     * Decodes a frame in the engine slot "f".
     */
    public static ArrayList<SymbologyData> startDecodeF(byte[] data, int width, int height) {
        return startDecode(data, width, height);
    }

    /**
     * @return the first barcode found in the frame, or null
     */
    public static DecodeResult decode(byte[] frame, int width, int height) {
        Result[] results = read(frame, width, height);
        if (results.length == 0) {
            return null;
        }
        return new DecodeResult(results[0].getText(), results[0].getBarcodeFormat().name());
    }

    /**
     * The decode running at this moment gives no result.
     */
    public static void kill() {
        if (decoding) {
            killed = true;
        }
    }

    /**
     * Releases the reader, so the next decode starts afresh.
     */
    public static synchronized void closeConnectService() {
        reader = null;
    }

    private static synchronized Result[] read(byte[] data, int width, int height) {
        if (reader == null) {
            reader = new MultiFormatReader();
        }
        killed = false;
        decoding = true;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
            Result[] results = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap);
            return killed ? new Result[0] : results;
        } catch (NotFoundException e) {
            return new Result[0];
        } finally {
            decoding = false;
        }
    }
}
