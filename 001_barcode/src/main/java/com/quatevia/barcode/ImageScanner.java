package com.quatevia.barcode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ImageScanner {

    /**
     * @return the decoder's version: the project's version, written in by the build
     */
    public String getVersionName() throws IOException {
        Properties properties = new Properties();
        InputStream in = ImageScanner.class.getResourceAsStream("version.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties.getProperty("version");
    }
}
