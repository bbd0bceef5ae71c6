/*
 * Base checked exception that carries an HTTP status and a numeric response code along with its
 * message. Constructors that omit either value leave the defaults 200 and 0. The cause-taking
 * constructors without both codes chain into the four-argument one, so that one sets both fields.
 */
package com.bellazo.api.service.exception;

public class APIException extends Exception {

    /**
     * Default used whenever a constructor is not given an HTTP status; the setters can still
     * change either code after construction.
     */
    private int httpResponseCode = 200;
    private int responseCode = 0;

    public APIException(String message) {
        super(message);
    }

    public APIException(String message, int httpResponseCode, int responseCode) {
        super(message);
        this.httpResponseCode = httpResponseCode;
        this.responseCode = responseCode;
    }

    public APIException(String message, Throwable t, int httpResponseCode, int responseCode) {
        super(message, t);
        this.httpResponseCode = httpResponseCode;
        this.responseCode = responseCode;
    }

    public APIException(String message, Throwable t) {
        this(message, t, 200);
    }

    public APIException(String message, Throwable t, int httpResponseCode) {
        this(message, t, httpResponseCode, 0);
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
