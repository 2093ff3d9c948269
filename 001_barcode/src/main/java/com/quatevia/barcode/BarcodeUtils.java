/*
 * Static helpers that swap preview dimensions for rotated displays, collect device identifiers and
 * fold them into 32-character keys or a UUID, sign request parameters with MD5, write and read a
 * two-line license file, and dump camera frames to disk. The MAC and IMEI lookups share state with
 * PropertyStore: a value read from the device is stored there, and the stored copy is returned
 * when the device yields none. License writing and reading use the same file name inside the given
 * directory. Frame saving picks a BMP header by frame size, then hands the write to a FrameWriter
 * chosen by save mode.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quatevia.barcode.camera.DebugLog;
import com.quatevia.barcode.camera.DecoderLibrary.CameraController;
import com.quatevia.barcode.camera.DecoderLibrary.PreviewSize;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BarcodeUtils
{
	public static final String TAG = BarcodeUtils.class.getSimpleName();

    /**
     * Returns a new PreviewSize matching the display. When the display orientation is 90 or 270
     * degrees, width and height are swapped, so a 1280x720 preview at 90 becomes 720x1280.
     * Otherwise the size is copied unchanged. A null size returns null before the controller is
     * touched, but cameraController itself must be non-null.
     */
    public static PreviewSize adjustPreviewSize(PreviewSize previewSize,
                                                CameraController cameraController)
    {
        if (previewSize == null)
        {
            return null;
        }

        int orientation = cameraController.getDisplayOrientation();

        if (orientation == 90 || orientation == 270) {
            return new PreviewSize(previewSize.height, previewSize.width);
        }

        return new PreviewSize(previewSize.width, previewSize.height);
    }
    private static String storageRoot = "";

    public static void setStorageRoot(String absFilePath) {
        storageRoot = absFilePath;
    }

    public static String getLocalIpAddress2(){
        Log.e("Utility", "getLocalIpAddress()");
        String ip="0.0.0.0";
        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()) {
                        ip=inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }

        }catch(SocketException ex){
            ex.printStackTrace();
            return ip;
        }
        return ip;

    }

    /**
     * Reads ANDROID_ID from Settings.Secure through the context's content resolver and passes the
     * result on unchanged.
     */
    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Concatenates the MAC from getMacAddress2 and the IMEI (empty when unavailable) and derives a
     * name-based UUID from the UTF-8 bytes. UUID.nameUUIDFromBytes hashes them with MD5, and
     * stripping the dashes leaves 32 hex characters, so the same MAC and IMEI always give the same
     * ID.
     */
    public static String getUniqueId(Context context) throws UnsupportedEncodingException
    {
        String macAddress = "";
        String imeiId = "";
        // Each lookup runs twice, once for the emptiness test and once for the value, and each
        // call to getMacAddress2 or getImei reads and may rewrite the PropertyStore file.
        if(!TextUtils.isEmpty(getMacAddress2(context)))
        {
            macAddress = getMacAddress2(context);
        }
        if(!TextUtils.isEmpty(getImei(context)))
        {
            imeiId = getImei(context);
        }
        if (macAddress == null && imeiId == null) {
            Log.e(TAG, "Failed to get device unique identifier based on wifi mac or IMEI or android id");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        if (macAddress != null) {
            builder.append(macAddress);
        }
        if (imeiId != null){
            builder.append(imeiId);
        }

        return UUID.nameUUIDFromBytes(builder.toString().getBytes("utf-8")).toString().replace("-","");
    }
    /**
     * Builds a key from the MAC without colons followed by the IMEI, right-padded with zeros to 32
     * characters. A 17-character MAC shrinks to 12 characters, and with a 15-digit IMEI the key is
     * 27 long, so five zeros are appended. A key already longer than 32 makes n negative and is
     * returned untruncated.
     */
    public static String getMacImeiKey(Context context) throws UnsupportedEncodingException{
        String macAddress = "";
        String imeiId = "";
        // getMacAddress2 never returns an empty string, so the MAC part is always present here, at
        // worst as the fixed default address.
        if(!TextUtils.isEmpty(getMacAddress2(context)))
        {
            macAddress = getMacAddress2(context).replace(":","");
        }
        if(!TextUtils.isEmpty(getImei(context)))
        {
            imeiId = getImei(context);
        }
        String key = macAddress + imeiId;
        int n = 32 - key.length();
        for (int i = 0; i < n; i++)
        {
            key = key + "0";
        }
        return key;
    }
    /**
     * Uses the same zero-padding as getMacImeiKey, but takes the MAC straight from the wlan0
     * interface instead of WifiManager and PropertyStore. When wlan0 reports no hardware address,
     * the MAC part is empty and the key is the IMEI plus zeros.
     */
    public static String getWlanMacImeiKey(Context context) throws UnsupportedEncodingException{
        String macAddress = "";
        String imeiId = "";
        if(!TextUtils.isEmpty(getWlanMacAddress()))
        {
            macAddress = getWlanMacAddress().replace(":","");
        }
        if(!TextUtils.isEmpty(getImei(context)))
        {
            imeiId = getImei(context);
        }
        String key = macAddress + imeiId;
        int n = 32 - key.length();
        for (int i = 0; i < n; i++)
        {
            key = key + "0";
        }
        return key;
    }
    /**
     * Uses the same padding with the MAC part fixed to the default address, so the key varies only
     * with the IMEI. With no IMEI, it is those 12 characters followed by 20 zeros.
     */
    public static String getFallbackKey(Context context) throws UnsupportedEncodingException{
        String macAddress = "02:00:00:00:00:00".replace(":","");
        String imeiId = "";
        if(!TextUtils.isEmpty(getImei(context)))
        {
            imeiId = getImei(context);
        }
        String key = macAddress + imeiId;
        int n = 32 - key.length();
        for (int i = 0; i < n; i++)
        {
            key = key + "0";
        }
        return key;
    }

    /**
     * Reconciles the MAC stored under the mac property with the one WifiManager reports now. A
     * non-empty current Wi-Fi MAC wins and is written back to the store. Without it, the stored
     * value is kept and rewritten. With neither, the fixed default is returned and nothing is
     * stored.
     */
    public static String getMacAddress2(Context context){
        String macAddress = "";
        String macStr = PropertyStore.getProperty("mac");

        String wifiMac = getWifiMacAddress(context);
        if(!TextUtils.isEmpty(macStr)){
            if(TextUtils.isEmpty(wifiMac)){
                macAddress = macStr;
                PropertyStore.setProperty("mac", macAddress);
            }else{
                PropertyStore.setProperty("mac", wifiMac);
                macAddress = wifiMac;
            }
        }else{
            if(TextUtils.isEmpty(wifiMac)){
                macAddress = "02:00:00:00:00:00";
            }else{
                PropertyStore.setProperty("mac", wifiMac);
                macAddress = wifiMac;
            }
        }
        DebugLog.debug("Utility", "get mac address:" + macAddress);
        if(TextUtils.isEmpty(macAddress)){
            return "02:00:00:00:00:00";
        }
        return macAddress;
    }
    /**
     * Looks up the interface named wlan0 (case-insensitive) and formats its hardware address as
     * two-digit hex joined by colons, then lowercased, so bytes 0x0A and 0xFF give 0a:ff. Returns
     * an empty string when wlan0 has no hardware address. Returns the default address when there
     * is no wlan0 or any exception occurs.
     */
    public static String getWlanMacAddress(){
        String mac = "02:00:00:00:00:00";
        try{
            ArrayList<NetworkInterface> al=Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : al){
                if (intf.getName().equalsIgnoreCase("wlan0")){
                    byte[] macBytes = intf.getHardwareAddress();
                    if (macBytes==null)return "";
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes){
                        // b & 0xFF turns the signed byte into 0..255, so byte -1 is formatted as
                        // FF.
                        res1.append(String.format("%02X",(b & 0xFF)) + ":");
                    }

                    // Drops the trailing colon left by the loop; the check covers a zero-length
                    // hardware address.
                    if (res1.length() > 0){
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString().toLowerCase();
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "exceptioin:" + ex);
        }
        return mac;
    }
    /**
     * Returns the MAC reported by WifiManager.getConnectionInfo, or null when anything in the
     * lookup throws. Callers treat null and empty alike through TextUtils.isEmpty.
     */
    private static String getWifiMacAddress(Context context)
    {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }
        catch (Exception e) {
            Log.e(TAG, "get wifi mac address failed.", e);
        }

        return macAddress;
    }
    /**
     * Reflectively calls TelephonyManager.getImei(int) for slot 0 and, if that gives nothing, for
     * slot 1. A non-empty result is saved under the imei property. An empty or failed read falls
     * back to the saved value, which is an empty string when none was ever stored. Reflection
     * failures, including those wrapping a denied permission, are logged and treated as empty.
     */
    public static String getImei(Context context)
    {
        String imeiStr = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(context.TELEPHONY_SERVICE);
        try {
            Method method = tm.getClass().getDeclaredMethod("getImei", int.class);
            imeiStr = (String) method.invoke(tm,0);
            Log.e(TAG, "getIMEI1:" + imeiStr);
            if (TextUtils.isEmpty(imeiStr)){
                imeiStr = (String) method.invoke(tm,1);
                Log.e(TAG, "getIMEI2:" + imeiStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "get IMEI failed.", e);
        }
        Log.e(TAG, "IMEI:"+imeiStr);
        if(TextUtils.isEmpty(imeiStr)){
            imeiStr = PropertyStore.getProperty("imei");
        }else{
            PropertyStore.setProperty("imei", imeiStr);
        }
        return imeiStr;
    }
    /**
     * Sorts the keys in natural String order, drops entries whose values are blank, joins the rest
     * as key=value separated by &, and hashes the joined string with md52. For b=2, a=1 and c
     * holding only spaces, the hashed string is a=1&b=2.
     */
    public static String signParams(Map<String, String> paramsMap){
        Log.e("Utility","sign()");
        List<String> paramsStrList = new ArrayList(paramsMap.keySet());
        Collections.sort(paramsStrList);
        StringBuffer paramsStrBuffer = new StringBuffer();
        String paramsStr = "";
        for (int i = 0; i < paramsStrList.size(); i++ ) {
            String param = paramsStrList.get(i);
            String value = (String)paramsMap.get(param);
            if (!isBlank2(value)) {
                // Choosing the delimiter from the buffer length rather than the loop index keeps a
                // leading & out when the first sorted keys are skipped as blank.
                String delim = paramsStrBuffer.length() == 0 ? "" : "&";

                paramsStrBuffer.append(delim + param + "=" + value);
            }
        }
        paramsStr = paramsStrBuffer.toString();
        String signString = md52(paramsStr);
        return signString;
    }
    /**
     * Produces Android/<release>/<model> from Build fields; File.separator is a slash on Android.
     */
    public static String getAppAgent2(){
        Log.e("Utility", "getAppAgent()");
        StringBuffer buffer = new StringBuffer();
        buffer.append("Android/");
        buffer.append(Build.VERSION.RELEASE);
        buffer.append(File.separator);
        buffer.append(Build.MODEL);
        return buffer.toString();
    }
    /**
     * Hashes the string's bytes, in the platform default charset, with MD5. Each of the 16 digest
     * bytes becomes two characters from a 16-entry table, giving 32 characters. Returns an empty
     * string if MD5 cannot be obtained.
     */
    public static String md52(String string){
        Log.e("Utility","md5()");
        StringBuffer md5Buf = new StringBuffer();
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] strByte = string.getBytes();
            byte[] result = md5.digest(strByte);
            char[] hexCharacters = {
                    (char) 48, (char) 49, (char) 50, (char) 51,
                    (char) 52, (char) 53, (char) 54, (char) 55, (char) 56, (char) 57,
                    (char) 65, (char) 66, (char) 67, (char) 68, (char) 69, (char) 70
            };
            for (int n = 0; n < result.length; n++)
            {
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255. A byte of -1
                // becomes 255 and picks table entry 15 twice, while 60 splits into entries 3 and
                // 12.
                int j = result[n];
                if (j < 0)
                {
                    j += 256;
                }
                md5Buf.append(hexCharacters[(j / 16)]).append(hexCharacters[(j % 16)]);
            }
            System.out.println(md5Buf);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return md5Buf.toString();
    }
    /**
     * True for null, the empty string, or a string made only of characters that
     * Character.isWhitespace accepts.
     */
    public static boolean isBlank2(String str){
        Log.e("Utility","isBlank()");
        if ((str == null) || (str.length() == 0)) {
            return true;
        }
        int length = str.length();
        for (int i = 0; i < length; i++){
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    /**
     * 获取解码库保存的图像存储的目录
     *
     * @return 系统默认的存储目录 /decodeEngine/Images
     */
    private static String getImageDirectory()
    {
        File file = Environment.getExternalStorageDirectory();

        return String.format("%s/decodeEngine/Images", file.getPath());
    }

    /**
     * Uses dirPath, or the default image directory when dirPath is null or empty, and creates the
     * directory chain when it is missing.
     */
    private static File ensureImageDirectory(String dirPath)
    {
        File directory = new File(TextUtils.isEmpty(dirPath) ? getImageDirectory() : dirPath);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    private static String LICENSE_FILE_NAME = "lic.data";

    /**
     * Writes the activation code and the signature as two UTF-8 lines to lic.data inside dirPath,
     * creating the directory if needed and deleting any existing file first. Returns false when
     * the file cannot be opened or written. readLicenseFile expects exactly this two-line layout.
     */
    public static boolean writeLicenseFile(Context context, String activationCode, String digitSignature, String dirPath)
    {
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        File licenseFile = new File(dirPath, LICENSE_FILE_NAME);
        if (licenseFile != null && licenseFile.exists()) {
            Log.w(TAG, String.format("File[%s] exists when writing license file", licenseFile.getAbsolutePath()));
            licenseFile.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(licenseFile.getAbsolutePath());
            OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(activationCode);
            bw.newLine();

            bw.write(digitSignature);
            bw.newLine();

            bw.flush();
            bw.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.format("writeLicenseInfo-File[%s] is not found", licenseFile.getAbsolutePath()), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, String.format("writeLicenseInfo- Write file[%s] encountered IO error", licenseFile.getAbsolutePath()), e);
            return false;
        }

        return true;
    }

    /**
     * Writes the bytes as-is, with no header, into a RAW folder under the external Pictures
     * directory, creating the folder when missing and replacing any file of the same name. Returns
     * false on any IO error; try-with-resources closes the stream either way.
     */
    public static boolean saveRawImage(byte[] yuvData, String fileName) {
        File directory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File imageDir = new File(directory, "RAW");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        File imageFile = new File(imageDir, fileName);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile.getAbsolutePath()))) {
            bos.write(yuvData);
            bos.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveRaw error:" + e);
            return false;
        }
        return  true;
    }


    /**
     * Gives the same lic.data location that writeLicenseFile and readLicenseFile use for this
     * dirPath.
     */
    public static String getLicenseFilePath(String dirPath){
        return String.format("%s/%s", dirPath, LICENSE_FILE_NAME);
    }

    /**
     * Reads the first two lines of lic.data as activation code and signature and passes them to
     * the callback. Returns false when the file is missing, on read errors, or when callback is
     * null, which is checked only after reading. A file with fewer lines delivers null for the
     * missing ones.
     */
    static boolean readLicenseFile(Context context, String dirPath, LicenseCallback callback)
    {
        File licenseFile = new File(dirPath, LICENSE_FILE_NAME);
        if (licenseFile != null && !licenseFile.exists()) {
            Log.w(TAG, String.format("File[%s] is not found", licenseFile.getAbsolutePath()));
            return false;
        }

        String line1 = null;
        String line2 = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(licenseFile.getAbsolutePath());
            isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
            br = new BufferedReader(isr);

            line1 = br.readLine();
            //digit signature
            line2 = br.readLine();

            if (null == callback) {
                return false;
            }

            Log.i(TAG, String.format("Load license file,activation code:%s%ndigit signature:%s", line1, line2));
            callback.onLicenseLoaded(line1, line2);
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.format("File[%s] is not found", licenseFile.getAbsolutePath()), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, String.format("Read file[%s] encountered IO error", licenseFile.getAbsolutePath()), e);
            return false;
        } finally {
            // Closing the reader also closes the stream beneath it. The separate close of fis
            // covers the case where the reader was never created.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Receives the two license file lines in file order.
     */
    public  interface LicenseCallback
    {
        public void onLicenseLoaded(String licenseCode, String digitSignature);
    }

    /**
     * Chooses the writer from the save mode. The two ALL modes write each frame to its own
     * time-named file, and the two LAST modes overwrite temp.bmp so only the latest frame is kept.
     * Any other mode writes nothing. Each file is the BMP header followed by the first bytesPerRow
     * * columns bytes of the frame, for example 307200 bytes for 640x480.
     */
    public static void saveFrames(Context context,byte[] bytes,int bytesPerRow,int columns,String dirPath,SaveMode mode)
    {
        switch (mode) {
            case SAVEPREVIEWALLBMP:
            case SAVEDECODESUCCESSALLBMP:
                BarcodeUtils.savePreviewData(context, bytes, bytesPerRow, columns,dirPath, new FrameWriter()
                {
                    @Override
                    public void write(byte[] bytes, int bytesPerRow, int columns,
                                      long timeStamp, String dirName, byte[] bmpHead)
                            throws FileNotFoundException, IOException
                    {
                        // Colons are stripped so the time can go into a file name. The name still
                        // contains a space and a dot, in the form barcode_frame_yyyy-MM-dd
                        // HHmmss.SSS.bmp.
                        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()).replaceAll(":","");
                        String filePath = String.format("%s/barcode_frame_%s.bmp", dirName, dateString);
                        try (FileOutputStream fos = new FileOutputStream(filePath)) {
                            fos.write(bmpHead);
                            fos.write(bytes, 0, bytesPerRow * columns);
                            fos.flush();
                        }
                    }
                });
                break;
            case SAVEPREVIEWLASTBMP:
            case SAVEDECODESUCCESSLASTBMP:
                BarcodeUtils.savePreviewData(context, bytes, bytesPerRow, columns,dirPath,
                        new FrameWriter()
                        {
                            @Override
                            public void write(byte[] bytes, int bytesPerRow, int columns, long timeStamp,
                                              String dirName, byte[] bmpHead)
                                    throws FileNotFoundException, IOException
                            {
                                String filePath = String.format("%s/temp.bmp", dirName);
                                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                                    fos.write(bmpHead);
                                    fos.write(bytes, 0, bytesPerRow * columns);
                                    fos.flush();
                                }
                            }
                        });
                break;
            default:
                // 不保存图片，不写缓存文件
                break;
        }


    }
    /**
     * Ensures the output directory exists and looks up a BMP header template for the exact size
     * pair. The writer is called only when a template is found, and unsupported sizes are logged
     * and skipped. The start time is passed to the writer as timeStamp and used to log the
     * duration. File and IO errors from the writer are logged, not rethrown.
     */
    private static void savePreviewData(Context context, byte[] bytes, int bytesPerRow,
                                        int columns,String dirPath, FrameWriter aWriter) {
        long start = System.currentTimeMillis();
        try
        {
            File imageDirectory = BarcodeUtils.ensureImageDirectory(dirPath);
            if (imageDirectory == null || TextUtils.isEmpty(imageDirectory.getAbsolutePath()))
            {
                return;
            }

            byte[] bmpHead = null;
            // Only these eight width-height pairs have templates. A 1280x800 frame gets
            // bmpHead1280x800, while 800x1280 matches nothing.
            if (bytesPerRow == 1280 && columns == 800)
            {
                bmpHead = BmpHeaderTemplates.bmpHead1280x800;
            }
            else if (bytesPerRow == 640 && columns == 480)
            {
                bmpHead = BmpHeaderTemplates.bmpHead640x480;
            }
            else if (bytesPerRow == 1280 && columns == 720)
            {
                bmpHead = BmpHeaderTemplates.bmpHead1280x720;
            }
            else if (bytesPerRow == 352 && columns == 288)
            {
                bmpHead = BmpHeaderTemplates.bmpHead352x288;
            }
            else if (bytesPerRow == 1280 && columns == 960)
            {
                bmpHead = BmpHeaderTemplates.bmpHead1280x960;
            }
            else if (bytesPerRow == 1920 && columns == 1080)
            {
                bmpHead = BmpHeaderTemplates.bmpHead1920x1080;
            }
            else if (bytesPerRow == 1208 && columns == 800)
            {
                bmpHead = BmpHeaderTemplates.bmpHead1208x800;
            }
            else if (bytesPerRow == 4160 && columns == 3120)
            {
                bmpHead = BmpHeaderTemplates.bmpHead4160x3120;
            }
            else
            {
                DebugLog.debug(TAG, String.format(
                        "savePreviewData - Unknown preview size[%d,%d]",
                        bytesPerRow, columns
                ));
            }

            if (bmpHead == null)
            {
                DebugLog.debug(TAG,String.format(
                        "No bmp head template found for preview data[%dX%d]",
                        bytesPerRow, columns
                ));
            }
            else
            {

                if (bmpHead != null && aWriter != null)
                {
                    aWriter.write(bytes, bytesPerRow, columns, start, imageDirectory.getAbsolutePath(), bmpHead);
                }
                DebugLog.debug(TAG, "save preview bmp data successfully");
            }
            long duration = System.currentTimeMillis() - start;
            DebugLog.debug(TAG, String.format("It takes %d milliseconds to save barcode.", duration));
        }
        catch (FileNotFoundException e)
        {
            DebugLog.error(TAG, "savePreviewData failed due to file not found.", e);
        }
        catch (IOException e)
        {
            DebugLog.error(TAG, "savePreviewData failed due to unknown IO exception", e);
        }
    }
    /**
     * Callback used by savePreviewData, which supplies the directory and header; the
     * implementation picks the file name and writes header then pixel bytes.
     */
    interface FrameWriter
    {
        void write(byte[] bytes, int bytesPerRow, int columns, long timeStamp, String dirPath, byte[] bmpHead) throws FileNotFoundException, IOException;
    }
}
