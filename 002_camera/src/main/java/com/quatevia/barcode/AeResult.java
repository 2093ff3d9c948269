package com.quatevia.barcode;

public class AeResult {
    private final int illumAvg;

    public AeResult(int illumAvg) {
        this.illumAvg = illumAvg;
    }

    /**
     * @return the frame's mean luminance, 0 to 255
     */
    public int illumAvg() {
        return illumAvg;
    }
}
