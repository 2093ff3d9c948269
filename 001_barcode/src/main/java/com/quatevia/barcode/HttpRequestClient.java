/*
 * Sends one form-encoded POST and returns the reply body as a string. The params are built into a
 * body, which is written to a new connection. The response stream is then read to its end, and the
 * connection is disconnected afterwards.
 */
package com.quatevia.barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequestClient {

    /**
     * POSTs the params form-encoded in UTF-8.
     *
     * @return the response body
     */
    public String request(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // An '&' goes only between pairs, so a=1 and b="x y" become a=1&b=x+y. Pair order
            // follows the map's iteration order, and an empty map sends an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For an error status, getInputStream throws IOException, so a failed request reaches
            // the caller as an exception rather than as a body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // This runs even when the write or the read throws.
            connection.disconnect();
        }
    }
}
