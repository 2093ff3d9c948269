/*
 * Decode modes. The tests map DECODER to slot 1 and DECODEF to slot 2.
 */
package com.quatevia.barcode;

public enum DecodeMode {
    DECODER,
    DECODEF,
    DECODERF
}
