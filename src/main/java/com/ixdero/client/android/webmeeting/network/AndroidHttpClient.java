/*
 * Sends an HTTPS request through HttpsURLConnection and returns the response body as a stream for
 * the caller to read and close. The four-argument form hands a new HttpRequestAdapter to the
 * five-argument form, which opens the connection, posts the given byte slice when data is
 * non-empty, and returns the connection's input stream.
 */
package com.ixdero.client.android.webmeeting.network;

import com.ixdero.net.io.http.HttpClient;
import com.ixdero.net.io.http.HttpRequestAdapter;
import com.ixdero.net.io.http.HttpRequestListener;
import com.google.common.base.Throwables;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidHttpClient implements HttpClient {
    static Logger log = LoggerFactory.getLogger(AndroidHttpClient.class);
    @Override
    public InputStream sendRequest(String url, byte[] data, int offset, int len) {
        return sendRequest(url, data, offset, len, new HttpRequestAdapter());
    }

    public InputStream sendRequest(String url, byte[] data, int offset, int len, HttpRequestListener requestListener) {
        log.debug("sending request to url: " + url);

        try {
            URL uri = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) uri.openConnection();
            // Read timeout is 30000 ms, so a stalled response read fails after 30 seconds instead
            // of waiting indefinitely.
            urlConnection.setReadTimeout(30000);
            if (data != null && data.length > 0) {
                urlConnection.setDoOutput(true);
                // A chunk length of 0 asks for the default chunk size, so the body streams without
                // a known Content-Length.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.getOutputStream().write(data, offset, len);
            }
            if (requestListener != null) {
                urlConnection.getContentLength();
            }
            return urlConnection.getInputStream();
        } catch (Exception e) {
            log.error("Network error: " + e.getMessage(), e);
            // Every failure is logged and rethrown unchecked, so callers never see a checked
            // exception.
            throw Throwables.propagate(e);
        }
    }
}
