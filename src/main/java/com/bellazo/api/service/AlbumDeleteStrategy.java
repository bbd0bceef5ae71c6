package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AlbumDeleteStrategy.
 */

public class AlbumDeleteStrategy extends Strategy implements Serializable {
	
	/** The logger. */
    private static final Log logger = LogFactory.getLog(AlbumDeleteStrategy.class);
    
    /** The user. */
    private User  user;
    
    /** The album. */
    private Album album;
    
    /** The successful. */
    private boolean successful = false; 

	/**
	 * Instantiates a new album delete strategy.
	 * @param u the user containing oauth credentials
	 * @param a the album to delete
	 */
	public AlbumDeleteStrategy(User u, Album a) {
        // The album passed here is the one to delete.
        this.user = u;
        this.album = a;
    }
	
    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeJSON()
     *
     * Parses the response from Photobucket upon the deletion of an album
     * Throws an API Exception upon error
     */
	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		 try { 
	         // A non-success HTTP code must still carry a JSON body with "code" and "message";
	         // otherwise a SerializationException is thrown instead of an APIException.
	         if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
	            JSONObject messageJson = new JSONObject(response.getResponseString());
	            int code = messageJson.getInt("code");
	            String message = messageJson.getString("message");
	            throw new APIException(message, response.getResponseCode(), code);
	         }
	         JSONObject fullResponse = new JSONObject(response.getResponseString());
	         String status = fullResponse.getString("status");
	         // A success code whose status is not OK leaves successful false and throws nothing.
	         if ( status.equalsIgnoreCase("OK") ) {
	             successful = true;
	         }
	    } catch (JSONException e) {
	         throw new SerializationException(e.getMessage(), e);
		 }
	
	}
	
    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeXML()
     *
     * XML responses should never be received, for album deletion is exclusive to JSON
     */
	@Override
	public void deserializeXML() throws SerializationException, APIException {
		// no xml should be received
		
	}

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#executeInternal()
     * 
     * Builds a URL and parameter list for communication with Photobucket API
     * and executes the DELETE operation to delete an album
     * Throws exception upon execute error
     */
    
	@Override
	protected void executeInternal() throws Exception {
		// The map stays empty; the album to delete is identified by the request path alone.
		Map<String,String> parameters = new HashMap<String,String>();
        api.setSubdomain(user.getSubdomain());
        // Username and album path (which starts with a slash) are encoded as a single UTF-8 path
        // segment, so the slash is percent-encoded as well.
        String albumPath = URLEncoder.encode(user.getUsername() + album.getPath(), "UTF-8");
        api.setRequestPath("/album/" + albumPath);
        api.setMethod("delete");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        api.setParameters(parameters);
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
     * @param user the new user
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Gets the album.
     *
     * @return the album
     */
    public Album getAlbum() {
        return album;
    }

    /**
     * Sets the album.
     *
     * @param album the new album
     */
    public void setAlbum(Album album) {
        this.album = album;
    }

    /**
     * Returns whether or not the album was successfully deleted.
     *
     * @return true, if is successful
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Sets whether the album was deleted successfully or not
     * (used while parsing the response text).
     *
     * @param successful the new successful
     */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
    
    /**
     * Generates a hash code for this object.
     * Retrieves current user and album, and the status of the deletion
     * Builds the hash code with these variables.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The successful flag is part of the hash, so the hash changes after a successful
        // deletion.
        return new HashCodeBuilder(21, 67).
            append(user).
            append(album).
            append(successful).      
            toHashCode();
    }
    /**
     * Returns a unique string that can be used as a cache key.
     * Converts album and user to string
     * Builds the unique code with the string of variables. 
     *
     * @return the cache code
     */
    @Override
    public String cacheCode() {
        // With identity hash codes off, the key depends only on user and album. The successful
        // flag is excluded, so the key is the same before and after execution.
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        String unique = new ToStringBuilder(this, stringStyle).
            append(user).
            append(album).
            toString();
        return md5(unique);
    }       
}
