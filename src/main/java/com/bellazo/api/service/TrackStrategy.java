/*
 * Sends a tracking string to the API by POST and checks the reply. executeInternal puts
 * trackString into the path and stores the reply in the inherited response, so deserializeJSON
 * needs execute to have run first. A reply with a non-success status becomes a LoginException, and
 * a successful body must carry a "status" string. hashCode and cacheCode depend only on
 * trackString.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used in performing tracking calls to Photobucket.
 */
public class TrackStrategy extends Strategy implements Serializable {

    /** Tracking string. **/
    private String trackString = new String();

    /**
     * trackString is added to the path as it stands, without URL encoding; a '/' in it adds
     * further path segments.
     */
    @Override
    protected void executeInternal() throws Exception {
        setSubdomain("api.bellazo.com");
        api.setRequestPath("/track/" + getTrackString());
        api.setMethod("post");

        // Call the API
        response = api.execute();
    }

    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
        // Every non-success status is reported as a LoginException with the HTTP status and the
        // API code. On success the "status" value is read and then discarded, so only its absence
        // matters.
        try {
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                // Handle API exception
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new LoginException(message, response.getResponseCode(), responseCode);
            }

            // Result from server
            JSONObject json = new JSONObject(response.getResponseString());

            // String status
            json.getString("status");
        } catch (JSONException e) {
            // A malformed body, or one without "status", ends up here.
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() {
        // TODO: implement
    }

    public String getTrackString() {
        return trackString;
    }

    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    @Override
    public int hashCode() {
        // Only trackString counts, so two instances with equal strings hash alike.
        return new HashCodeBuilder(7, 43).append(trackString).toHashCode();
    }

    @Override
    public String cacheCode() {
        // Generate the cache key

        // Build the string
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash off, the key depends only on the class name and trackString.
        stringStyle.setUseIdentityHashCode(false);
        String hashStr = new ToStringBuilder(this, stringStyle).append(trackString).toString();

        return md5(hashStr);
    }
}
