package com.bellazo.api.service.exception;

/**
 * Failures to read a service reply (bad or incomplete JSON); constructors forward to APIException
 * unchanged, with 200 and 0 used for any code not given.
 */
public class SerializationException extends APIException {

    public SerializationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the JSONException raised while reading a reply, along with its
     * message.
     */
    public SerializationException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Sets the HTTP status only; the response code remains 0.
     */
    public SerializationException(String message, Throwable t, int httpResponseCode) {
        super(message, t, httpResponseCode);
    }

    /**
     * For failures with no cause where both the HTTP status and the service's own code are known.
     */
    public SerializationException(String message, int httpResponseCode, int responseCode) {
        super(message, httpResponseCode, responseCode);
    }

    public SerializationException(String message, Throwable t, int httpResponseCode, int responseCode) {
        super(message, t, httpResponseCode, responseCode);
    }
}
