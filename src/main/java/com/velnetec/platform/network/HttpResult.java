/*
 * Holds an immutable HTTP response code, body and message, and counts any code from 200 through
 * 299 as success.
 */
package com.velnetec.platform.network;

public class HttpResult {
    private final int    code;
    private final String body;
    private final String message;

    public HttpResult(int code, String body, String message) {
        this.code = code;
        this.body = body;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        // A 304, for example, gives false.
        return code >= 200 && code < 300;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }
}
