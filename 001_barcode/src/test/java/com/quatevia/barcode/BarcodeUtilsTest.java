/*
 * Robolectric tests of BarcodeUtils' request signing and device identity. signParams must equal
 * the uppercase MD5 of the sorted parameters that aren't blank, and the two identity strings must
 * have fixed lengths.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signParamsIsTheMd5OfTheSortedNonBlankParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        // Empty and whitespace-only values are dropped, so "account" and "imei" are missing from
        // the expected string. The rest are sorted by key and joined with &, and "None" is kept.
        params.put("account", "");
        params.put("mac", "02:00");
        params.put("imei", " ");
        params.put("aeversion", "None");
        params.put("license", "LICENCE-1");
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest("aeversion=None&license=LICENCE-1&mac=02:00".getBytes(StandardCharsets.UTF_8));
        // %032X pads the positive BigInteger to 32 uppercase hex digits, so a digest with leading
        // zero bytes still compares equal.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), BarcodeUtils.signParams(params));
    }

    @Test
    public void deviceIdentityHasItsFixedLength() throws Exception {
        // getMacImeiKey is checked only for length. getUniqueId must also be lowercase hex.
        assertEquals(32, BarcodeUtils.getMacImeiKey(context).length());
        assertTrue(BarcodeUtils.getUniqueId(context).matches("[0-9a-f]{32}"));
    }
}
