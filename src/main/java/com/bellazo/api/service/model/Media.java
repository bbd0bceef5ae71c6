/*
 * Holds one image or video record read from JSON and derives other URLs from it. parseFromJson
 * fills the fields from a nested "media" object and its "_attribs". The mobile getters rewrite the
 * host label of url or thumbUrl through mobilizeUrl and can append query text through
 * addExtraParams. The path getters strip the view query from browseUrl, parse the result as a URL
 * and split its path into album and location parts.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Media implements Serializable {

    /**
     * Each constant prints as its lowercase label, so IMAGE gives "image".
     */
    public static enum Type {

        IMAGE("image"), VIDEO("video");
        private String type;

        Type(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * Empty-string defaults keep the getters and URL rewriting from seeing null before
     * parseFromJson or a setter runs.
     */
    private String url = new String();
    private String thumbUrl = new String();
    private String browseUrl = new String();
    private Type type = Type.IMAGE;//0 - image, 1 - video
    private String title = new String();
    private String description = new String();
    private String name = new String();
    private Boolean _public = false;
    private Date uploadDate = new Date();
    private String username = new String();
    private String mobileVideoUrl = new String();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns false as soon as a key is missing or has the wrong type. Setters that already ran
     * stay applied, so a failed parse can leave the object partly updated. Type, username and
     * mobileVideoUrl are never set here.
     */
    public boolean parseFromJson(JSONObject contentJson) {
        try {
            JSONObject mediaJson = contentJson.getJSONObject("media");
            JSONObject attribs = mediaJson.getJSONObject("_attribs");
            setBrowseUrl(mediaJson.getString("browseurl"));
            setUrl(mediaJson.getString("url"));
            setThumbUrl(mediaJson.getString("thumb"));
            setTitle(mediaJson.getString("title"));
            setDescription(mediaJson.getString("description"));
            // Passed to Date(long), so the value is read as milliseconds since the epoch.
            setUploadDate(new Date(attribs.getLong("uploaddate")));
            setName(attribs.getString("name"));
            // Only the integer 1 counts as public; any other number gives false.
            setPublic(attribs.getInt("public") == 1);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getBrowseUrl() {
        return browseUrl;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean isPublic() {
        return _public;
    }

    public void setPublic(Boolean _public) {
        this._public = _public;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getMobileThumbUrl() {
        return mobilizeUrl(thumbUrl, "mobth");
    }

    /**
     * Get mobile thumb url with extra parameters
     *
     * @param extraParams - example "h=500&&w=500"
     * @return url
     */
    public String getMobileThumbUrl(String extraParams) {
        String mobileUrl = mobilizeUrl(url, "mobth");
        return addExtraParams(mobileUrl, extraParams);
    }

    public String getMobileUrl() {
        return mobilizeUrl(url, "mob");
    }

    public void setMobileVideoUrl(String mobileVideoUrl) {
        this.mobileVideoUrl = mobileVideoUrl;
    }

    public String getMobileVideoUrl() {
        return mobileVideoUrl;
    }

    /**
     * Get mobile url with extra parameters
     *
     * @param extraParams - example "h=500&&w=500"
     * @return url
     */
    public String getMobileUrl(String extraParams) {
        String mobileUrl = mobilizeUrl(url, "mob");
        return addExtraParams(mobileUrl, extraParams);
    }

    public String getEnhancedMobileThumbUrl() {
        return mobilizeUrl(thumbUrl, "emobth");
    }

    /**
     * Get enhanced mobile thumb url with extra parameters
     *
     * @param extraParams - example "h=500&&w=500"
     * @return url
     */
    public String getEnhancedMobileThumbUrl(String extraParams) {
        String mobileUrl = mobilizeUrl(url, "emobth");
        return addExtraParams(mobileUrl, extraParams);
    }

    public String getEnhancedMobileUrl() {
        return mobilizeUrl(url, "emob");
    }

    /**
     * Get enhanced mobile url with extra parameters
     *
     * @param extraParams - example "h=500&&w=500"
     * @return url
     */
    public String getEnhancedMobileUrl(String extraParams) {
        String mobileUrl = mobilizeUrl(url, "emob");
        return addExtraParams(mobileUrl, extraParams);
    }

    private String mobilizeUrl(String url, String prefix) {
        return url.replaceAll("^http://g?(s|i)([0-9]+|mg)\\.", "http://" + prefix + "$2.");
    }

    /**
     * Drops the last path segment, so "/albums/x/f.jpg" gives "/albums/x".
     */
    public String getAlbumPath() throws MalformedURLException {
        String path = getPath();
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * A path starting with "/" splits with an empty first element, so subList keeps elements four
     * onward except the file name: "/a/b/c/d/e/f.jpg" gives "/d/e". With fewer than five elements,
     * subList throws.
     */
    public String getLocation() throws MalformedURLException {
        List<String> path = Arrays.asList(getPath().split("/"));
        StringBuffer albumPath = new StringBuffer("/");
        return albumPath.append(StringUtils.join(path.subList(4, path.size() - 1), '/')).toString();
    }

    /**
     * Removes the view query so the link points at the file: ".../x/?action=view&current=f.jpg"
     * becomes ".../x/f.jpg".
     */
    public String getDirectFileAccessUrl() {
        return getBrowseUrl().replace("?action=view&current=", "");
    }

    /**
     * Throws MalformedURLException when the rewritten browseUrl is not a valid URL, as with the
     * empty default.
     */
    public String getPath() throws MalformedURLException {
        URL url = new URL(getDirectFileAccessUrl());
        return url.getPath();
    }

    private String addExtraParams(String url, String extraParams) {
        StringBuffer newUrl = new StringBuffer(url);
        if (extraParams != null && !extraParams.equalsIgnoreCase("")) {
            if (url.indexOf("?") > 0) {
                newUrl.append("&" + extraParams);
            } else {
                newUrl.append("?" + extraParams);
            }
        }
        return newUrl.toString();
    }
}
