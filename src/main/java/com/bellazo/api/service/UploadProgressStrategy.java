package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used in querying on the status of an upload to Photobucket.
 */
public class UploadProgressStrategy extends Strategy implements Serializable {

    /** The enumerated stages for an uploaded video. **/
    public enum Stage {
        /** Unknown stage. **/
        UNKNOWN,
        /** Video being processed. **/
        ENCODING,
        /** Upload complete. **/
        COMPLETE,
        /** Upload failed. **/
        FAILURE,
        /** Unrecognized stage. **/
        INVALID_STAGE
    };

    /** User to query. **/
    private User user = null;
    /** The upload progress id. **/
    private String uploadProgressId = null;
    /** The video in question. **/
    private Media media = null;
    /** The stage of this video. **/
    private Stage stage = Stage.INVALID_STAGE;
    /** The encoding progress in percentage. Valid only if stage is ENCODING. **/
    private int encodingProgress = -1;

    /**
     * Constructs an upload progress strategy with the given user and upload progress id.
     * 
     * @param user The user in question.
     * @param uploadProgressId The id to query.
     */
    public UploadProgressStrategy(User user, String uploadProgressId) {
        this.user = user;
        this.uploadProgressId = uploadProgressId;
    }

    @Override
    protected void executeInternal() throws Exception {
        // Set target and credentials
        api.setSubdomain(user.getSubdomain());
        // The id is joined unencoded; a null id yields "/uploadprogress/null".
        api.setRequestPath("/uploadprogress/" + uploadProgressId);
        api.setMethod("get");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());

        // Call the API
        response = api.execute();
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                // Handle API exception
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new APIException(message, response.getResponseCode(), responseCode);
            }

            // Get content section
            JSONObject result = new JSONObject(response.getResponseString());
            JSONObject content = result.getJSONObject("content");
            // Get our state
            stage = parseStage(content.getString("stage"));
            // "encoding_progress" is optional; without it the progress is -1 (not valid).
            encodingProgress = content.has("encoding_progress") ? content.getInt("encoding_progress") : -1;
            // Get media object
            media = new Media();
            // media stays null when the content holds no media data, matching getMedia's null
            // contract.
            boolean mediaFound = media.parseFromJson(content);
            if (!mediaFound) {
                media = null;
            }
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() {
        // TODO: write this
    }

    /**
     * Gets the active user.
     * 
     * @return the active user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the active user.
     * 
     * @param u The new active user.
     */
    public void setUser(User u) {
        user = u;
    }

    /**
     * Gets the uploadProgressId.
     * 
     * @return The uploadProgressId.
     */
    public String getUploadProgressId() {
        return uploadProgressId;
    }

    /**
     * Sets the uploadProgressId.
     * 
     * @param id The new id.
     */
    public void setUploadProgressId(String id) {
        uploadProgressId = id;
    }

    /**
     * Gets the video associated with the request. It MAY return null if the response did not
     * contain media data.
     * 
     * @return The video or null if it's not yet available.
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Gets the stage of this video.
     * 
     * @return The video's stage.
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * Gets the encoding progress, if valid.
     * 
     * @return The current encoding progress if valid, otherwise -1.
     */
    public int getEncodingProgress() {
        return encodingProgress;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(42, 347).append(user).append(uploadProgressId).append(media).append(stage)
                .append(encodingProgress).toHashCode();
    }

    @Override
    public String cacheCode() {
        // Generate the cache key

        // Build the string
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // The key uses only username and upload id, so it stays stable while stage and progress
        // change; a null user throws NullPointerException.
        String hashStr = new ToStringBuilder(this, stringStyle).append(user.getUsername()).append(uploadProgressId)
                .toString();

        return md5(hashStr);
    }

    /**
     * Converts the JSON to a Stage.
     * 
     * @param stage The proposed stage level.
     * @return The proper stage, or Stage.INVALID_STAGE if it isn't something we recognize.
     */
    protected Stage parseStage(String stage) {
        // Check all of our possibles
        for (Stage s : Stage.values()) {
            // Matching ignores case against the constant names, so "complete" maps to COMPLETE. A
            // null stage throws NullPointerException.
            if (stage.equalsIgnoreCase(s.toString())) {
                return s;
            }
        }
        // Otherwise, we aren't sure
        return Stage.INVALID_STAGE;
    }
}
