/*
 * Sends a media item's description to the API as an OAuth-signed POST on behalf of a user, then
 * checks that the call succeeded. The constructor supplies the user and the media. The user's
 * subdomain and token pair address and sign the request. The media's browse URL names the target,
 * and its current description is the value sent. executeInternal stores the reply in the inherited
 * response field, and deserializeJSON only validates it; nothing is read back into the media.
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

public class MediaSetDescriptionStrategy extends Strategy {
    private User user = null;
    private Media media = null;

    public MediaSetDescriptionStrategy(User user, Media media) {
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
        // The key is built from the username, browse URL and title; with the identity hash
        // disabled, equal values give an equal string and so an equal digest.
        return md5(new ToStringBuilder(this, stringStyle).
            append(user.getUsername()).
            append(media.getBrowseUrl()).
            append(media.getTitle()).
            toString());
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // A reply counts as failed if the HTTP code is not success or its status field is not
            // "OK" in any letter case. A body without a status field throws a JSONException, which
            // is reported as a SerializationException.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()
                || !new JSONObject(response.getResponseString()).getString("status").equalsIgnoreCase("OK")) {
                // The error body must also hold code and message; otherwise the failure surfaces
                // as a SerializationException rather than an APIException.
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
        params.put("description", media.getDescription());

        api.setSubdomain(user.getSubdomain());
        // The browse URL is encoded as a single path segment, so any slashes in it become %2F.
        api.setRequestPath("/media/" + URLEncoder.encode(media.getBrowseUrl(),"UTF-8") + "/description");
        api.setMethod("post");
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
