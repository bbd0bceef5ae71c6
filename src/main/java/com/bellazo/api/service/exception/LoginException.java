/*
 * APIException subtype that mirrors each base constructor and passes message, cause and codes
 * through unchanged. Callers can catch it separately from other failures. Omitted codes fall back
 * to 200 and 0.
 */
package com.bellazo.api.service.exception;

public class LoginException extends APIException {
    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable t) {
        super(message, t);
    }

    public LoginException(String message, Throwable t, int httpResponseCode) {
        super(message, t, httpResponseCode);
    }

    public LoginException(String message, int httpResponseCode, int responseCode) {
        super(message, httpResponseCode, responseCode);
    }

    public LoginException(String message, Throwable t, int httpResponseCode, int responseCode) {
        super(message, t, httpResponseCode, responseCode);
    }
}
