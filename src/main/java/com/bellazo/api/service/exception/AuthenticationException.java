/*
 * APIException subtype: its constructors that take an HTTP status also set response code 7, while
 * the message-only constructor keeps the base defaults 200 and 0.
 */
package com.bellazo.api.service.exception;

public class AuthenticationException extends APIException {

    public static final int CODE = 7;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, int httpResponseCode) {
        super(message, httpResponseCode, CODE);
    }

    public AuthenticationException(String message, Throwable t, int httpResponseCode) {
        super(message, t, httpResponseCode, CODE);
    }
}
