/*
 * Changes a media item's title through an OAuth-signed PUT made for a given user, then confirms
 * that the API accepted it. The user passed to the constructor gives the subdomain and token pair.
 * The media gives the browse URL that names the target and the title that is sent. executeInternal
 * stores the reply in the inherited response field, and deserializeJSON, which must run
 * afterwards, only checks it and leaves the media unchanged.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSetTitleStrategy extends Strategy {
    private User user = null;
    private Media media = null;

    public MediaSetTitleStrategy(User user, Media media) {
      this.user = user;
      this.media = media;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 139).
          append(user).
          append(media).
          toHashCode();
    }
    
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // The key combines the username, browse URL and title; disabling the identity hash makes
        // two strategies with the same values produce the same string before hashing.
        return md5(new ToStringBuilder(this, stringStyle).
            append(user.getUsername()).
            append(media.getBrowseUrl()).
            append(media.getTitle()).
            toString());
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // Failure is either a non-success HTTP code or a status field other than "OK",
            // compared without regard to case. A missing status field throws a JSONException,
            // which becomes a SerializationException.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()
                || !new JSONObject(response.getResponseString()).getString("status").equalsIgnoreCase("OK")) {
                // The error body needs both code and message; if either is absent, the caller gets
                // a SerializationException instead of an APIException.
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new APIException(message, response.getResponseCode(), responseCode);
            }            
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }

    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    protected void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException, Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", media.getTitle());

        api.setSubdomain(user.getSubdomain());
        // Encoding turns the whole browse URL into one path segment, so its slashes are sent as
        // %2F.
        api.setRequestPath("/media/" + URLEncoder.encode(media.getBrowseUrl(),"UTF-8") + "/title");
        api.setMethod("put");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        api.setParameters(params);
        response = api.execute();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

}
