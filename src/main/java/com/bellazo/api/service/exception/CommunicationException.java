/*
 * Adds no codes of its own; both constructors keep the base defaults, HTTP status 200 and response
 * code 0.
 */
package com.bellazo.api.service.exception;

public class CommunicationException extends APIException {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable t) {
        super(message, t);
    }
}
