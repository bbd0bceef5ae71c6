// Stand-in for the Photobucket API SDK's RESTfulResponse: the HTTP status and body of one API
// call, as PhotobucketAPI.execute() returns them.
package com.bellazo.api.rest;

/**
 * Status code and body text of an API reply; any status is kept, not only 200.
 */
public class RESTfulResponse {

    private final int responseCode;
    private final String responseString;

    public RESTfulResponse(int responseCode, String responseString) {
        this.responseCode = responseCode;
        this.responseString = responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
