/*
 * Talks to the event server over HTTP. buildUrl joins the configured base address and a path,
 * request sends a GET or a URL-encoded form POST and returns the body as UTF-8 text, and readAll
 * drains a stream into bytes.
 */
package com.melvovio.app.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import localization.Localizer;

public class UrlUtils {

    /**
     * @return the event server's address (the "apiBaseUrl" setting) followed by the path
     */
    public static String buildUrl(Context context, String path) {
        return Localizer.getSetting("apiBaseUrl") + path;
    }

    /**
     * Asks the event server: a GET, or a form POST when there are values to send.
     *
     * @return the reply's body, also for an error status
     * @throws IOException when the server cannot be reached
     */
    public static String request(String url, Map<String, String> form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds each to connect and to read; after that the call throws an IOException
        // instead of waiting.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Example: q = "a b" and n = null give q=a+b&n=, because a null value is sent
                    // as empty; pairs follow the map's own iteration order.
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
                // Enabling output is what makes this connection a POST; without a form it stays a
                // GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // Statuses of 400 and above read the error stream, so the server's error body comes
            // back as the reply instead of as an exception.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String(readAll(in), "UTF-8");
        } finally {
            // Runs in finally, so the connection is released after a failure as well as after
            // success.
            connection.disconnect();
        }
    }

    /**
     * @return all that the stream holds; nothing for no stream
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A null stream, which getErrorStream can return, yields an empty array; the loop ends
        // when read returns -1 at the end of the stream.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
