/*
 * Activates a license online. activate2 gathers device identifiers through BarcodeUtils, signs
 * them, encrypts the JSON with LicenseMgr and posts it as the data form field to the activation
 * endpoint. The reply must carry code 1 and a nested msg. That msg is verified against the license
 * and the MAC-plus-IMEI key, and only then is it stored with the license through
 * BarcodeUtils.writeLicenseFile.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatevia.barcode.camera.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivator
{
    public static final String TAG = LicenseActivator.class.getSimpleName();
    /**
     * Returns true only when the response has code 1, its signature verifies and the license file
     * is written. Any exception, including a malformed response, is logged and ends in false.
     */
    public static boolean activate2(Context context, String license, String dirPath){
        Log.e("Utility","activate()");
        boolean check = false;
        String ipAddress;
        try{
            String key= BarcodeUtils.getMacImeiKey(context);
            HttpRequestClient httpClient=new HttpRequestClient();
            ImageScanner scanner=new ImageScanner();
            String decodeVersion=scanner.getVersionName();
            // A TreeMap keeps the keys sorted, though signParams sorts them again on its own.
            Map<String, String> paramMap = new TreeMap<String, String>();
            ipAddress=BarcodeUtils.getLocalIpAddress2();
            Log.e("Utility","ipAddress:"+ipAddress);
            paramMap.put("aeversion", "None");
            paramMap.put("androidID", BarcodeUtils.getAndroidId(context));
            paramMap.put("decodeversion", decodeVersion);
            paramMap.put("imei", BarcodeUtils.getImei(context));
            paramMap.put("ip", ipAddress);
            paramMap.put("license", license);
            paramMap.put("mac", BarcodeUtils.getMacAddress2(context));
            // The signature covers only the seven entries added so far. agent and sign are put in
            // afterwards, so they are sent but not signed.
            String signStr=BarcodeUtils.signParams(paramMap);
            paramMap.put("agent", BarcodeUtils.getAppAgent2());
            paramMap.put("sign", signStr);
            JSONObject jsonObject = new JSONObject(paramMap);
            String encodedData = LicenseMgr.prepareEncryptedCloudRequestData(jsonObject.toString());
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", encodedData);
            // The endpoint comes from the activation.url system property, with a built-in default
            // when it is unset.
            String result = httpClient.request(System.getProperty("activation.url", "https://activation.example/api/signature/activate"), params);
            DebugLog.debug(TAG, "receive json from server is:" + result);
            if (result == null || "".equals(result)){
                DebugLog.debug(TAG, "response result is empty!");
            } else{
                // The reply needs an integer code and, for code 1, a data field whose string value
                // is itself parsed as JSON holding msg, the server signature. A missing field
                // throws JSONException and ends in false.
                JSONObject jsonObject2 = new JSONObject(result);
                int code = jsonObject2.getInt("code");
                if (code == 1){
                    String data = jsonObject2.getString("data");
                    if (!TextUtils.isEmpty(data)){
                        JSONObject jsonObject3 = new JSONObject(data);
                        String msg = jsonObject3.getString("msg");
                        if (!TextUtils.isEmpty(msg)){
                            if (verifySignature(license, msg, key)){
                                boolean isSuccess = BarcodeUtils.writeLicenseFile(context, license, msg, dirPath);
                                if (!isSuccess)
                                    DebugLog.debug(TAG, "Write the license information failure!");
                                else
                                    check = true;
                            } else{
                                DebugLog.debug(TAG, "Verify cloud signature failed");
                            }
                        } else DebugLog.debug(TAG, "response msg is empty!");
                    } else DebugLog.debug(TAG, "data is empty!");
                } else{
                    // Any code other than 1 counts as a rejection, and the server's msg is logged.
                    DebugLog.debug(TAG, "request json result is failed: " + jsonObject2.getString("msg"));
                }
            }
        }catch (UnsupportedEncodingException em){
            DebugLog.debug(TAG, "request signature service on cloud failed due to UnsupportedEncodingException." + em);
        } catch (IOException ei){
            DebugLog.debug(TAG, "request signature service on cloud failed due to IOException." + ei);
        } catch (JSONException ej){
            DebugLog.debug(TAG, "request signature service on cloud failed due to JSONException." + ej);
        } catch (Exception e){
            DebugLog.debug(TAG, "request signature service on cloud failed due to Exception." + e);
        }
        return check;
    }

    /**
     * Delegates to LicenseMgr.verifyCloudSignature, passing the key first, then the license and
     * the signature.
     */
    private static boolean verifySignature(String code, String sign, String key)
    {
        LicenseMgr licenseMgr= new LicenseMgr();
        return licenseMgr.verifyCloudSignature(key, code, sign);
    }

}
