package com.syleza.sdk.network;

/**
 * The answer to an HttpRequest. When no HTTP answer came (no connection, timeout), the status
 * code is NO_RESPONSE, outside 200-499, and the body is empty.
 */
public class HttpResponse {

    static final int NO_RESPONSE = -1;

    private final HttpRequest request;
    private final int statusCode;
    private final String body;

    HttpResponse(HttpRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isError() {
        return statusCode == NO_RESPONSE;
    }

    public boolean isFailed() {
        return isError() || statusCode < 200 || statusCode > 299;
    }

    public HttpRequest getRequest() {
        return request;
    }
}
