package com.quatevia.barcode;

/**
 * One barcode decoded by the DecoderLibrary.
 */
public class SymbologyData {
    private final String text;
    private final String symbology;
    private int fromWhere;

    public SymbologyData(String text, String symbology) {
        this.text = text;
        this.symbology = symbology;
    }

    public String getSymbology() {
        return symbology;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the engine slot that decoded it: 1 from "r", 2 from "f"
     */
    public int getFromWhere() {
        return fromWhere;
    }

    public void setFromWhere(int fromWhere) {
        this.fromWhere = fromWhere;
    }
}
