package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class UploadMediaStrategy. Uploads one image file into a user album and parses the
 * uploaded media from the reply.
 */
public class UploadMediaStrategy extends Strategy implements Serializable {

    /** The user. */
    private User user;

    /** The album to upload into. */
    private Album album;

    /** The image file. */
    private File file;

    /** The title. */
    private String title = new String();

    /** The description. */
    private String description = new String();

    /** The uploaded media, null until a reply has been parsed. */
    private Media media = null;

    /**
     * Instantiates a new upload media strategy.
     *
     * @param u the user containing oauth credentials
     * @param a the album to upload into ("/" is the user's root album)
     * @param f the image file to upload
     */
    public UploadMediaStrategy(User u, Album a, File f) {
        // The references are kept as given. Album path is appended straight after the username in
        // executeInternal, so it must start with "/".
        this.user = u;
        this.album = a;
        this.file = f;
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeJSON()
     *
     * Parses the uploaded media from the reply's content.
     */
    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        // Each read of the reply parses its string again. A body that is not JSON, even on a
        // failed HTTP code, ends in the SerializationException below.
        try {
            // A non-success HTTP code, or a status other than OK, is an upload error whose body
            // must carry "code" and "message"; otherwise a SerializationException results.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()
                || !new JSONObject(response.getResponseString()).getString("status").equalsIgnoreCase("OK")) {
                JSONObject messageJson = new JSONObject(response.getResponseString());
                int code = messageJson.getInt("code");
                String message = messageJson.getString("message");
                // Carries both the HTTP status and the service's own "code" taken from the reply
                // body.
                throw new UploadException(message, response.getResponseCode(), code);
            }
            JSONObject content = new JSONObject(response.getResponseString()).getJSONObject("content");
            Media uploaded = new Media();
            // parseFromJson reports a missing or mistyped key by returning false.
            if (!uploaded.parseFromJson(content)) {
                throw new SerializationException("Upload reply holds no valid media");
            }
            // Assigned only after a full parse, so a failed reply leaves media as it was.
            media = uploaded;
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeXML()
     *
     * XML responses are not supported for uploads
     */
    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#executeInternal()
     *
     * Sends the file as a signed multipart POST to the album's upload path
     */
    @Override
    protected void executeInternal() throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        // Always sent as an image, whatever the file holds.
        parameters.put("type", Media.Type.IMAGE.toString());
        parameters.put("title", title);
        parameters.put("description", description);

        api.setSubdomain(user.getSubdomain());
        // Username and album path (which starts with a slash) are encoded as one UTF-8 path
        // segment, slash included.
        String albumPath = URLEncoder.encode(user.getUsername() + album.getPath(), "UTF-8");
        api.setRequestPath("/album/" + albumPath + "/upload");
        api.setMethod("post");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        api.setParameters(parameters);
        api.setUploadFile(file);
        // deserializeJSON reads this response, so it has to run after this method.
        this.response = api.execute();
    }

    /**
     * Sets the title of the uploaded image.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the description of the uploaded image.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the uploaded media.
     *
     * @return the media, or null before a successful upload
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Generates a hash code for this object.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // media is part of the hash, so the hash changes once a reply is parsed. cacheCode does
        // not change.
        return new HashCodeBuilder(23, 71).
            append(user).
            append(album).
            append(file).
            append(title).
            append(description).
            append(media).
            toHashCode();
    }

    /**
     * Returns a unique string that can be used as a cache key.
     *
     * @return the cache code
     */
    @Override
    public String cacheCode() {
        // The key uses username, album path, file path and title, so it stays the same before and
        // after execution.
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // Without the identity hash, the text depends only on the appended values, so two
        // instances with the same inputs give the same key.
        stringStyle.setUseIdentityHashCode(false);
        String unique = new ToStringBuilder(this, stringStyle).
            append(user.getUsername()).
            append(album.getPath()).
            append(file.getPath()).
            append(title).
            toString();
        return md5(unique);
    }
}
