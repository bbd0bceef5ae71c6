/*
 * Renames a media item, moves it to another album, or both, through an OAuth-signed PUT on the
 * media's browse URL. It then copies the server's view of the media back into the same Media
 * object. Callers set newName, destinationAlbum or both before execution, and executeInternal
 * rejects a strategy with neither. The name sent defaults to the current file name without its
 * extension, and the album is sent as the username followed by the album path. The reply lands in
 * the inherited response field, which deserializeJSON reads.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveMediaStrategy extends Strategy implements Serializable {
    private User user = null;
    private Media media = null;
    private String newName = null;
    private Album destinationAlbum = null;

    public MoveMediaStrategy(User user, Media media) {
      this.user = user;
      this.media = media;
    }

    public String getNewName() {
       // A null name is filled from the media's own name on the first call and then kept, so later
       // reads of the field see it as set.
       if (newName == null) {
           newName = stripExtension(media.getName());
       }       
       return newName;
    }

    public void setNewName(String newName) {
        // The extension is dropped here too; a null argument makes stripExtension throw a
        // NullPointerException.
        this.newName = stripExtension(newName);
    }

    protected String stripExtension(String name) {
        // Only a dot after the first character counts: "beach.jpg" gives "beach" and "a.b.c" gives
        // "a.b", while ".profile" and names without a dot are returned whole.
        int period = name.lastIndexOf('.');
        return period > 0? name.substring(0, period) : name;
    }

    public Album getDestinationAlbum() {
        return destinationAlbum;
    }

    public void setDestinationAlbum(Album destinationAlbum) {
        this.destinationAlbum = destinationAlbum;
    }

    protected String getDestinationPath() {
        String path;
        if (destinationAlbum == null) {
            path = null;
        } else {
            String location = destinationAlbum.getPath();
            // The root album adds nothing, so user "jo" gets "jo" for "/" and "jo/trips" for
            // "/trips".
            if ("/".equals(location)) {
                location = "";
            }
            path = user.getUsername() + location;
        }
        return path;
    }

    public Media getMedia() {
        return media;
    }

    @Override
    public int hashCode() {
        // Uses the newName field as stored, so the hash can differ before and after getNewName
        // fills in a default.
        return new HashCodeBuilder(13, 139).
          append(user).
          append(media).
          append(destinationAlbum).
          append(newName).
          toHashCode();
    }
    
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        ToStringBuilder builder = new ToStringBuilder(this, stringStyle).
            append(user.getUsername()).
            append(media.getBrowseUrl()).
            append(newName);
        // The album path joins the key only when an album is set, so a rename to "x" and a move
        // that also sets "x" produce different keys.
        if (destinationAlbum != null) {
            builder.append(destinationAlbum.getPath());
        }
        return md5(builder.toString());
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new APIException(message, response.getResponseCode(), responseCode);
            }
            // On success, the media in the reply is written into the Media passed to the
            // constructor, so the caller's object reflects the new browse URL and name.
            JSONObject mediaResp = new JSONObject(response.getResponseString())
                    .getJSONObject("content").getJSONObject("media");
            JSONObject attribs = mediaResp.getJSONObject("_attribs");
            media.setBrowseUrl(mediaResp.getString("browseurl"));
            media.setUrl(mediaResp.getString("url"));
            media.setThumbUrl(mediaResp.getString("thumb"));
            media.setTitle(mediaResp.getString("title"));
            media.setDescription(mediaResp.getString("description"));
            // uploaddate is passed to Date, which reads it as milliseconds since the epoch.
            media.setUploadDate(new Date(attribs.getLong("uploaddate")));
            media.setName(attribs.getString("name"));
            // Any nonzero public value marks the media as public.
            media.setPublic(attribs.getInt("public") != 0);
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
        // Checks the fields rather than the getter, because getNewName would always supply a
        // default; a name filled in by an earlier getNewName call still counts as set.
        if (newName == null && destinationAlbum == null) {
            throw new IllegalStateException("New name or new destination album must be set");
        }
        // A name is always sent, even for a move-only call, using the current name without its
        // extension when none was set.
        params.put("name", getNewName());
        if (destinationAlbum != null) {
            params.put("album", getDestinationPath());
        }

        api.setSubdomain(user.getSubdomain());
        String mediaUrl = URLEncoder.encode(media.getBrowseUrl(),"UTF-8");
        api.setRequestPath("/media/" + mediaUrl);
        api.setMethod("put");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());
        api.setParameters(params);
        response = api.execute();
    }
}
