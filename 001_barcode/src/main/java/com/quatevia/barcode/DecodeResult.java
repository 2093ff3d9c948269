/*
 * Holds a decoded barcode's text and symbology, which are fixed when it is built, and two timings
 * that start at zero and are filled in afterwards through their setters.
 */
package com.quatevia.barcode;

/**
 * The scan engine's result: the first barcode decoded in a frame, with what it cost.
 */
public class DecodeResult {
    private final String text;
    private final String symbology;
    /**
     * This stays 0 until setDecodeCostMs is called. DecodeEngine.decode builds the result without
     * setting either cost.
     */
    private long decodeCostMs;
    private long totalCostMs;

    public DecodeResult(String text, String symbology) {
        this.text = text;
        this.symbology = symbology;
    }

    public String getText() {
        return text;
    }

    public String getSymbology() {
        return symbology;
    }

    public long getDecodeCostMs() {
        return decodeCostMs;
    }

    public void setDecodeCostMs(long decodeCostMs) {
        this.decodeCostMs = decodeCostMs;
    }

    public long getTotalCostMs() {
        return totalCostMs;
    }

    public void setTotalCostMs(long totalCostMs) {
        this.totalCostMs = totalCostMs;
    }
}
