/*
 * Sends one blocking HTTP request built from a URL, an optional JSON body, headers, a timeout and
 * a retry count, and returns an HttpResponse. send calls sendOnce, and calls it again while the
 * result isError, which means no HTTP answer came back. fetch and execute both delegate to send.
 * sendOnce turns any exception into a NO_RESPONSE result with an empty body, so the caller never
 * gets an exception. The callback is only stored and returned.
 */
package com.syleza.sdk.network;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking HTTP request: a GET, or a POST of a JSON body. The callback is only held here; the
 * caller runs it with the response.
 */
public class HttpRequest {

    public interface ResponseCallback {
        void onResponse(HttpResponse response);
    }

    private final String url;
    private final JSONObject body;
    /**
     * LinkedHashMap sends headers in the order they were added; adding the same name again
     * replaces its earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Serves as both the connect and the read timeout, converted to milliseconds: 30 becomes
     * 30000. Zero means no timeout for HttpURLConnection.
     */
    private int timeoutSeconds = 30;
    /**
     * Counts attempts after the first: 2 allows up to three sendOnce calls. Zero or a negative
     * value gives exactly one.
     */
    private int retries = 0;
    private ResponseCallback callback;

    private HttpRequest(String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    public static HttpRequest create(String url) {
        return new HttpRequest(url, null);
    }

    public static HttpRequest create(String url, JSONObject body) {
        return new HttpRequest(url, body);
    }

    public HttpRequest setTimeout(int seconds) {
        timeoutSeconds = seconds;
        return this;
    }

    public HttpRequest setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    /**
     * Sends the request, trying again up to the retry count while no HTTP answer comes back.
     */
    public HttpResponse send() {
        HttpResponse response = sendOnce();
        // Only NO_RESPONSE is retried; a 500 or 404 answer is returned at once. With retries 2, a
        // failure, a failure and then a 200 returns the 200.
        for (int i = 0; i < retries && response.isError(); i++) {
            response = sendOnce();
        }
        return response;
    }

    public HttpResponse fetch() {
        return send();
    }

    public HttpResponse execute() {
        return send();
    }

    private HttpResponse sendOnce() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Without a body the connection keeps its default GET. setDoOutput must come before
            // getOutputStream, or the write is refused.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request. Statuses of 400 and up are read from
            // getErrorStream, which may be null; read turns null into "".
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(this, status, read(in));
        } catch (Exception e) {
            // Covers a bad URL, a failed connect, a timeout or a failed read alike, so send
            // retries all of them.
            return new HttpResponse(this, HttpResponse.NO_RESPONSE, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, closes it and decodes the bytes
     * as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
