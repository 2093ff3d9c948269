package com.quatevia.barcode;

/**
 * Auto-exposure and the scan head's lights. No scan head is here: the illumination
 * and the aimer are kept as on/off states.
 */
public class AEMgr {
    private boolean flashOn;
    private boolean aimerOn;

    /**
     * The AE settings tune a scan head's exposure: none is here, so nothing keeps them.
     */
    public void initialize(int setting1, int setting2, int setting3, int setting4, int setting5) {
    }

    /**
     * AE keeps no state between frames here: each frame is measured on its own.
     */
    public void beginAE() {
    }

    public void endAE() {
    }

    /**
     * @return the mean of the frame's width x height luminance bytes
     */
    public AeResult caculateFrameAE(byte[] frame, int width, int height) {
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += frame[i] & 0xFF;
        }
        return new AeResult((int) (sum / (width * height)));
    }

    public void setFlashOn(boolean on) {
        flashOn = on;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setAimerOn(boolean on) {
        aimerOn = on;
    }

    public boolean isAimerOn() {
        return aimerOn;
    }
}
