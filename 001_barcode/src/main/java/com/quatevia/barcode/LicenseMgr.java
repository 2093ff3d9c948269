package com.quatevia.barcode;

import android.util.Base64;

import java.nio.charset.Charset;

public class LicenseMgr {

    /**
     * @return the data field that the activation server takes: the JSON in Base64
     */
    public static String prepareEncryptedCloudRequestData(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * @return whether sign is the signature of the code for this device's key
     */
    public boolean verifyCloudSignature(String key, String code, String sign) {
        return BarcodeUtils.md52(code + key).equalsIgnoreCase(sign);
    }
}
