/*
 * APIException subtype whose five constructors forward message, cause and codes unchanged, letting
 * upload failures be caught on their own. Codes left out keep the defaults 200 and 0.
 */
package com.bellazo.api.service.exception;

public class UploadException extends APIException {

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable t) {
        super(message, t);
    }

    public UploadException(String message, Throwable t, int httpResponseCode) {
        super(message, t, httpResponseCode);
    }

    public UploadException(String message, int httpResponseCode, int responseCode) {
        super(message, httpResponseCode, responseCode);
    }

    public UploadException(String message, Throwable t, int httpResponseCode, int responseCode) {
        super(message, t, httpResponseCode, responseCode);
    }
}
