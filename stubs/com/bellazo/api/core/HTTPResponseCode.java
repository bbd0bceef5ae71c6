// Stand-in for the Photobucket API SDK's HTTPResponseCode: only the status the strategies compare
// replies against.
package com.bellazo.api.core;

/**
 * HTTP status codes of API replies.
 */
public enum HTTPResponseCode {
    SUCCESS(200);

    private final int code;

    private HTTPResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
