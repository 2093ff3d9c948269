package com.quatevia.barcode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Headers of 8-bit grey BMP files, rows top-down, for the preview sizes that frames are saved in.
 */
public class BmpHeaderTemplates {
    public static final byte[] bmpHead1280x800 = greyBmpHeader(1280, 800);
    public static final byte[] bmpHead640x480 = greyBmpHeader(640, 480);
    public static final byte[] bmpHead1280x720 = greyBmpHeader(1280, 720);
    public static final byte[] bmpHead352x288 = greyBmpHeader(352, 288);
    public static final byte[] bmpHead1280x960 = greyBmpHeader(1280, 960);
    public static final byte[] bmpHead1920x1080 = greyBmpHeader(1920, 1080);
    public static final byte[] bmpHead1208x800 = greyBmpHeader(1208, 800);
    public static final byte[] bmpHead4160x3120 = greyBmpHeader(4160, 3120);

    /**
     * File header, info header and a 256-entry grey palette.
     */
    private static byte[] greyBmpHeader(int width, int height) {
        int headerSize = 14 + 40 + 256 * 4;
        ByteBuffer header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'B').put((byte) 'M').putInt(headerSize + width * height).putInt(0).putInt(headerSize);
        // a negative height stores the rows top-down
        header.putInt(40).putInt(width).putInt(-height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(width * height).putInt(2835).putInt(2835).putInt(256).putInt(0);
        for (int grey = 0; grey < 256; grey++) {
            header.put((byte) grey).put((byte) grey).put((byte) grey).put((byte) 0);
        }
        return header.array();
    }
}
