/*
 * Mirrors each APIException constructor and forwards message, cause and codes as given, so
 * registration failures can be caught by type. Any code a constructor does not take stays at the
 * base default of 200 or 0.
 */
package com.bellazo.api.service.exception;

public class RegistrationException extends APIException {

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable t) {
        super(message, t);
    }

    public RegistrationException(String message, Throwable t, int httpResponseCode) {
        super(message, t, httpResponseCode);
    }

    public RegistrationException(String message, int httpResponseCode, int responseCode) {
        super(message, httpResponseCode, responseCode);
    }

    public RegistrationException(String message, Throwable t, int httpResponseCode, int responseCode) {
        super(message, t, httpResponseCode, responseCode);
    }
}
