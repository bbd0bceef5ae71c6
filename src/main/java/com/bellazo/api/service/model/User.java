/*
 * Plain holder for one account's credentials; getters and setters store and return each string as
 * given, with no checks.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;

/**
 * Photobucket account; the login strategy fills in the OAuth token, its secret and the user's API
 * subdomain. String fields start empty rather than null.
 */
public class User implements Serializable {

    private String username = new String();
    /**
     * Needed only for direct login. The user that PhotoBucketSharing rebuilds from pb_fullToken
     * leaves this empty, because the password is not part of that stored string.
     */
    private String password = new String();
    private String oauthToken = new String();
    private String oauthTokenSecret = new String();
    /**
     * Passed as the request subdomain on each upload, so it must come from a completed login or
     * from the stored token.
     */
    private String subdomain = new String();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }
}
