package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.net.URLEncoder;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DeleteMediaStrategy. Removes a specified media item from Photobucket
 */
public class DeleteMediaStrategy extends Strategy {

    /** The user. */
    private User   user  = null;
    
    /** The media. */
    private Media  media = null;

    /**
     * Instantiates a new delete media strategy.
     * @param u the user owning the media
     * @param aMedia the media item to be deleted
     */
    public DeleteMediaStrategy(User u, Media aMedia) {
        user  = u;
        media = aMedia;
    }

    /**
     * Generates a hash code for this object.
     * Retrieves current user and media to be removed
     * Builds the hash code with these variables.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The hash uses the full user and media objects, unlike cacheCode, which uses only
        // selected fields.
        return new HashCodeBuilder(13, 139).
            append(user).
            append(media).
            toHashCode();
    }
    
    /**
     * Returns a unique string that can be used as a cache key.
     * Converts user and media to string
     * Builds the unique code with the string of variables. 
     *
     * @return the cache code
     */
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // The key is built from username, browse URL and title only, so two media objects that
        // agree on these share a key.
        String unique = new ToStringBuilder(this, stringStyle).
            append(user.getUsername()).
            append(media.getBrowseUrl()).
            append(media.getTitle()).
            toString();
        return md5(unique);
    }   
     
    /**
     * Parse the response and throw error if any
     * 
     * @see com.bellazo.api.service.Strategy#deserializeJSON()
     * 
     * Parses the response from Photobucket indicating a successful deletion
     */
    @Override
    public void deserializeJSON() 
    throws SerializationException, APIException {
        try {
            // A success HTTP code with a status other than OK is also treated as an error. In both
            // cases the body must hold "code" and "message", or a SerializationException results.
            // The status check is skipped when the HTTP code already failed.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()
            || !new JSONObject(response.getResponseString()).getString("status").equalsIgnoreCase("OK")) {
               JSONObject messageJson = new JSONObject(response.getResponseString());
               int code = messageJson.getInt("code");
               String message = messageJson.getString("message");
               throw new APIException(message, response.getResponseCode(), code);
            }
       } catch (JSONException e) {
          throw new SerializationException(e.getMessage(),e);
       }
    }

    /*
     * (non-Javadoc)
     * Nothing to process here as xml is not supported
     * @see
     * com.bellazo.api.service.Strategy#deserializeXML()
     */
    @Override
    public void deserializeXML() 
    throws SerializationException, APIException {
    	// leave xml processing out
    }
    
    /**
     * Builds a URL for communication with Photobucket API
     * and executes the DELETE operation to delete a media item
     * 
     * @see com.bellazo.api.service.Strategy#executeInternal()
     */
    @Override
    protected void executeInternal()
    throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException, Exception {
       api.setSubdomain(user.getSubdomain());
       // The whole browse URL is UTF-8 encoded into a single path segment, so its slashes and
       // colon are percent-encoded.
       api.setRequestPath("/media/" + URLEncoder.encode(media.getBrowseUrl(), "UTF-8"));
       api.setMethod("delete");
       api.setOauthToken(user.getOauthToken());
       api.setOauthTokenSecret(user.getOauthTokenSecret());
       this.response = api.execute();
    }
    
    /**
     * Gets the user.
     *
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the user.
     *
     * @param u the new user
     */
    public void setUser(User u) {
       user = u;
    }

    /**
     * Gets the media.
     *
     * @return the media
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Sets the media.
     *
     * @param m the new media
     */
    public void setMedia(Media m) {
    	this.media = m;
    }

}
