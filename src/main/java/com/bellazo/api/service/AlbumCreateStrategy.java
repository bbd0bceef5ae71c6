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
 * The Class AlbumCreateStrategy.
 */
public class AlbumCreateStrategy extends Strategy implements Serializable {

    /** The logger. */
    private static final Log logger = LogFactory.getLog(AlbumCreateStrategy.class);
    
    /** The user. */
    private User  user;
    
    /** The album. */
    private Album album;
    
    /** The new album name. */
    private String newAlbumName     = new String();
    
    /** The successful. */
    private boolean successful      = false;
    
    /**
     * Instantiates a new album create strategy.
     *
     * @param u the user containing oauth credentials
     * @param a the parent album of the new album
     */
    public AlbumCreateStrategy(User u, Album a) {
        // The album passed here is the parent under which the new album is created, not the album
        // being created.
        this.user = u;
        this.album = a;
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeJSON()
     *
     * Parses the response from Photobucket upon the creation of a new album
     * Creates and fills a local album object with the new album's name and path
     */
    @Override
    public void deserializeJSON() 
    throws SerializationException, APIException {
        try { 
            // Any non-success HTTP code is treated as an error whose body must still be JSON with
            // an integer "code" and a string "message". If either is missing, the JSONException
            // surfaces as a SerializationException instead of an APIException.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                JSONObject messageJson = new JSONObject(response.getResponseString());
                int code = messageJson.getInt("code");
                String message = messageJson.getString("message");
                throw new APIException(message, response.getResponseCode(), code);
            }
            JSONObject fullResponse = new JSONObject(response.getResponseString());
            String status = fullResponse.getString("status");
            // A success code whose status is not OK leaves successful false and the album
            // unchanged, and throws nothing.
            if ( status.equalsIgnoreCase("OK") ) {
                successful = true;
                Album newAlbum = new Album();
                String parentpath = album.getPath();
                // The root path "/" is turned into an empty prefix so the child path gets a single
                // leading slash. For example, parent "/" with name "Trip" gives "/Trip", and
                // parent "/A" gives "/A/Trip".
                if ( "/".equals(parentpath) ) parentpath = "";
                newAlbum.setPath(parentpath + "/" + newAlbumName);
                newAlbum.setName(newAlbumName);
                // After success the album field refers to the new child instead of the parent. A
                // second run would therefore create under the new album, and hashCode and
                // cacheCode change.
                album = newAlbum;
            }
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
        
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeXML()
     *
     * XML responses should never be received, for album creation is exclusive to JSON
     */
    @Override
    public void deserializeXML() 
    throws SerializationException, APIException {
        // no xml should be received
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#executeInternal()
     *
     * Builds a URL and parameter list for communication with Photobucket API
     * and executes the POST operation to create a new album
     */
    @Override
    protected void executeInternal() 
    throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        // The new name travels as a request parameter; only the parent is part of the path.
        parameters.put("name", getNewAlbumName());
        api.setSubdomain(user.getSubdomain());
        // Username and parent path (which starts with a slash) are encoded together as one UTF-8
        // path segment, so the slash is percent-encoded too.
        String albumPath = URLEncoder.encode(user.getUsername() + album.getPath(), "UTF-8");
        api.setRequestPath("/album/" + albumPath);
        api.setMethod("post");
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
     * Returns the string value of the new album name.
     *
     * @return the new album name
     */
    public String getNewAlbumName() {
        return newAlbumName;
    }

    /**
     * Sets the new album name to be created.
     *
     * @param newAlbumName the new new album name
     */
    public void setNewAlbumName(String newAlbumName) {
        this.newAlbumName = newAlbumName;
    }

    /**
     * Returns whether or not the album was successfully created.
     *
     * @return true, if is successful
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Sets whether the album was created successfully or not
     * (used while parsing the response text).
     *
     * @param successful the new successful
     */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Generates a hash code for this object.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The successful flag is part of the hash, so the hash of the same request changes once
        // deserializeJSON succeeds.
        return new HashCodeBuilder(21, 67).
            append(user).
            append(album).
            append(newAlbumName).
            append(successful).      
            toHashCode();
    }
    /**
     * Returns a unique string that can be used as a cache key.
     *
     * @return the cache code
     */
    @Override
    public String cacheCode() {
        // Identity hash codes are turned off so the string, and its md5, depend only on the
        // appended values. Two instances with equal user, album and name give the same key. The
        // successful flag is left out, so the key stays the same before and after execution.
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        String unique = new ToStringBuilder(this, stringStyle).
            append(user).
            append(album).
            append(newAlbumName).     		
            toString();
        return md5(unique);
    }   

}
