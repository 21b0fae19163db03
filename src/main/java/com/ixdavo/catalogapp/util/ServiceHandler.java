/*
 * Sends HTTP requests with HttpURLConnection and returns the body as a string, never throwing to
 * its callers. Form calls URL-encode name/value pairs into a body, while JSON calls pass the
 * string through unchanged. Both end in call(), which adds the session header when one is given,
 * writes a body only when there is one, and reads the error stream for statuses of 400 and above.
 */
package com.ixdavo.catalogapp.util;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the shop's REST server. method: 1 = GET, 2 = POST, 3 = PUT, 4 = DELETE. Returns the
 * response body; when the server cannot be reached it returns an empty body, which callers fail to
 * parse as JSON.
 */
public class ServiceHandler {

    private static final String SESSION_HEADER = "X-Oc-Session";
    /**
     * Indexed by the method number, so index 0 is unused and a number above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] METHODS = {null, "GET", "POST", "PUT", "DELETE"};

    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        return makeServiceCallWithSession(url, method, params, null);
    }

    public String makeServiceCallWithSession(String url, int method, List<NameValuePair> params, String sessionId) {
        String body = null;
        // A null list, as the GET calls pass, means no body at all, while an empty list gives an
        // empty body that is still written.
        if (params != null) {
            StringBuilder form = new StringBuilder();
            try {
                for (NameValuePair pair : params) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // Null values become empty strings, and both sides are encoded, so name "a b"
                    // with value "1&2" becomes a+b=1%262.
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
            } catch (IOException e) {
                // UnsupportedEncodingException is an IOException and returns the same empty body
                // as a network failure.
                return "";
            }
            body = form.toString();
        }
        return call(url, method, body, "application/x-www-form-urlencoded", sessionId);
    }

    public String makeServiceCallWithSessionWithJSON(String url, int method, String json, String sessionId) {
        return call(url, method, json, "application/json", sessionId);
    }

    private String call(String url, int method, String body, String contentType, String sessionId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s to read; exceeding either throws SocketTimeoutException, an
            // IOException caught below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(METHODS[method]);
            if (sessionId != null) {
                connection.setRequestProperty(SESSION_HEADER, sessionId);
            }
            // Only a request with a body opens the output stream and sets the content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Statuses of 400 and above read the error stream so the server's error JSON still
            // reaches callers; that stream can be null, hence the check.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } catch (IOException e) {
            Log.e("ServiceHandler", "Cannot reach " + url + ": " + e);
            return "";
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
