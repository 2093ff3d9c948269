/*
 * Persists string key-value pairs in a properties file under a fixed directory on external
 * storage. getProperty returns an empty string for a missing file, a missing key or any error.
 * setProperty loads the whole file, changes one key and rewrites the file, creating the directory
 * and file on first use. BarcodeUtils uses it to remember MAC and IMEI values.
 */
package com.quatevia.barcode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyStore
{
	public static final String TAG = PropertyStore.class.getSimpleName();

	private static String dirPath = "/mnt/sdcard/decodeEngine/";
	private static String fileName = "property.properties";

	/**
	 * Creates the directory as a side effect even when only reading.
	 */
	public static String getProperty(String key)
	{
		String value = "";

		try {
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(dirPath + fileName);
			if (!file.exists()) {
				return value;
			}

			Properties props = new Properties();
			FileInputStream propsInput = null;
			try {
				propsInput = new FileInputStream(dirPath + fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			try {
				props.load(propsInput);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				propsInput.close();
			}

			value = props.getProperty(key);
			if (value == null) {
				value = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Errors are printed, not thrown, so callers cannot tell that a store failed.
	 */
	public static void setProperty(String key, String value)
	{
		try {
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			Properties props = new Properties();
			// the properties file does not exist yet on first use
			if (new File(dirPath + fileName).exists()) {
				try (FileInputStream propsInput = new FileInputStream(dirPath + fileName)) {
					props.load(propsInput);
				}
			}

			props.put(key, value);

			try (FileOutputStream fos = new FileOutputStream(dirPath + fileName)) {
				props.store(fos, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
