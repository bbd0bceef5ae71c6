/*
 * Runs a keyword search against the remote API and turns the JSON reply into lists of Media.
 * executeInternal builds the query parameters from the request fields and builds a path from the
 * URL-encoded term and the media type, then stores the reply in the inherited response.
 * deserializeJSON reads that response, so it needs execute to have run first. It fills totalPages,
 * totalResults and the primary and secondary lists through constructMediaList. cacheCode hashes
 * only request fields, so two searches with equal parameters share a key, while hashCode also
 * covers the response fields.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Media;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used in performing a Photobucket public search.
 */
public class SearchStrategy extends Strategy implements Serializable {
    /**
     * Used only to log a JSON parse failure before it is rethrown as a SerializationException.
     */
    private static final Log logger = LogFactory.getLog(SearchStrategy.class);

    // Request Parameters
    private MediaType mediaType = MediaType.IMAGES;
    /**
     * executeInternal sends every request field below as a string query parameter on every call,
     * even at its default; page starts at 1.
     */
    protected int page = 1;
    protected int perPage = 20;
    protected int numResults = 20;
    protected int offset = 0;
    protected int secondaryPerPage = 0;

    // Response Parameters
    protected int totalPages = 0;
    /**
     * These stay 0 unless a successful reply carries non-null totalpages or totalresults
     * attributes.
     */
    protected int totalResults = 0;

    // Request Parameters
    protected String term = new String();

    // Responses
    protected List<Media> primaryMedia = new ArrayList<Media>();
    /**
     * Both lists start empty, so the getters return an empty list rather than null before
     * deserialization. deserializeJSON replaces a list only when the reply has an object node
     * under the matching key; otherwise the earlier list is kept.
     */
    protected List<Media> secondaryMedia = new ArrayList<Media>();

    /**
     * A non-success status is read as an error body holding "code" and "message", and becomes an
     * APIException carrying both the HTTP status and the API code. Any JSONException, including
     * one from a malformed error body, becomes a SerializationException.
     */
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

            // The success body must hold content.result._attribs; getJSONObject throws if any of
            // these is missing, and that aborts the whole parse.
            JSONObject result = new JSONObject(response.getResponseString());
            JSONObject results = result.getJSONObject("content").getJSONObject("result");
            JSONObject resultsAttribs = results.getJSONObject("_attribs");

            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // count at 0. Otherwise the value is read as text and parsed with Integer.valueOf.
            if (!resultsAttribs.isNull("totalpages")) {
                totalPages = Integer.valueOf(resultsAttribs.getString("totalpages"));
            }

            if (!resultsAttribs.isNull("totalresults")) {
                totalResults = Integer.valueOf(resultsAttribs.getString("totalresults"));
            }

            // Get the Primary media result
            if (results.has("primary")) {
                // get returns the node untyped because "primary" may hold something other than an
                // object. In that case the list is left unchanged.
                Object primaryResults = results.get("primary");

                // Only an object node holds a media list
                if (primaryResults instanceof JSONObject) {
                    primaryMedia = constructMediaList((JSONObject) primaryResults);
                }
            }

            // Get the secondary media result
            if (results.has("secondary")) {
                Object secondaryResults = results.get("secondary");

                // Only an object node holds a media list
                if (secondaryResults instanceof JSONObject) {
                    secondaryMedia = constructMediaList((JSONObject) secondaryResults);
                }
            }
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
        // TODO: Implement deserialization
    }

    /**
     * Each entry in the "media" array must have browseurl, thumb, url, description, title and an
     * _attribs object with name, public, type, uploaddate and username. If any of these is
     * missing, a JSONException aborts the whole list. Only mobileurl is optional. The list keeps
     * the array order, and an empty array gives an empty list.
     */
    protected List<Media> constructMediaList(JSONObject parentMediaNode) throws JSONException {
        List<Media> list = new ArrayList<Media>();

        JSONArray mediaArray = parentMediaNode.getJSONArray("media");
        for (int i = 0; i < mediaArray.length(); i++) {
            JSONObject jsonMediaObj = mediaArray.getJSONObject(i);
            Media media = new Media();

            media.setBrowseUrl(jsonMediaObj.getString("browseurl"));
            media.setThumbUrl(jsonMediaObj.getString("thumb"));
            media.setUrl(jsonMediaObj.getString("url"));
            media.setDescription(jsonMediaObj.getString("description"));
            media.setTitle(jsonMediaObj.getString("title"));

            if (jsonMediaObj.has("mobileurl")) {
                media.setMobileVideoUrl(jsonMediaObj.getString("mobileurl"));
            }

            JSONObject attribs = jsonMediaObj.getJSONObject("_attribs");

            media.setName(attribs.getString("name"));
            // Only the exact string "1" marks the media public; "0", "true" or any other value
            // gives false.
            media.setPublic("1".equals(attribs.getString("public")));
            // Any type other than "image" (matched case-insensitively) becomes VIDEO.
            media.setType(attribs.getString("type").equalsIgnoreCase("image") ? Media.Type.IMAGE : Media.Type.VIDEO);

            // get throws if uploaddate is missing. Only an Integer value sets the date; a string
            // or other number type leaves it unset. The call to longValue() before multiplying
            // matters: 1300000000 * 1000 = 1300000000000 lies far outside int range and would
            // overflow.
            Object uploadDate = attribs.get("uploaddate");
            if (uploadDate instanceof Integer) {
                // NOTE: The date is sent as a unix timestamp which is in seconds, but Java
                // expects milliseconds. So multiply by 1000
                media.setUploadDate(new Date(((Integer) uploadDate).longValue() * 1000));
            }

            media.setUsername(attribs.getString("username"));

            list.add(media);
        }

        return list;
    }

    /**
     * The term and media type form the path, for example "New York" with IMAGES gives
     * "/search/New+York/image", because URLEncoder turns a space into '+'. Strategy.execute maps
     * any exception thrown here to an API, login or communication error.
     */
    @Override
    protected void executeInternal() throws Exception {
        Map<String, String> params = new HashMap<String, String>();

        params.put("num", String.valueOf(numResults));
        params.put("page", String.valueOf(page));
        params.put("perpage", String.valueOf(perPage));
        params.put("offset", String.valueOf(offset));
        params.put("secondaryperpage", String.valueOf(secondaryPerPage));

        api.setRequestPath("/search/" + URLEncoder.encode(getTerm(), "UTF-8") + "/" + getMediaType());

        api.setMethod("get");
        api.setParameters(params);

        // Call the API
        response = api.execute();
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getNumResults() {
        return numResults;
    }

    public void setNumResults(int numResults) {
        this.numResults = numResults;
    }

    public List<Media> getPrimaryMedia() {
        return primaryMedia;
    }

    public List<Media> getSecondaryMedia() {
        return secondaryMedia;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public int getSecondaryPerPage() {
        return secondaryPerPage;
    }

    public void setSecondaryPerPage(int secondaryPerPage) {
        this.secondaryPerPage = secondaryPerPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalResults() {
        return totalResults;
    }

    /**
     * The constant names are plural, but toString gives the singular text used in the request
     * path; name() still returns IMAGES or VIDEOS.
     */
    public enum MediaType {
        IMAGES("image"), VIDEOS("video");

        private String type;

        private MediaType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    @Override
    public int hashCode() {
        // This includes the response fields and media lists, so the value changes once
        // deserializeJSON has run, unlike cacheCode.
        return new HashCodeBuilder(11, 47).append(mediaType).append(page).append(perPage).append(offset).append(term)
                .append(secondaryPerPage).append(totalPages).append(totalResults).append(numResults)
                .append(primaryMedia).append(secondaryMedia).toHashCode();
    }

    /**
     * The cache key covers only request parameters.
     */
    @Override
    public String cacheCode() {
        // Generate the cache key

        // Build the string
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // Turning off the identity hash means the string, and so the digest, depends only on the
        // appended values. Two separate searches with equal parameters therefore get the same key.
        stringStyle.setUseIdentityHashCode(false);
        // The values are appended without field names but after the class name, so append order is
        // part of the key. Strategy classes with matching values still get different keys.
        String hashStr = new ToStringBuilder(this, stringStyle).append(mediaType).append(page).append(perPage)
                .append(offset).append(term).append(secondaryPerPage).append(numResults).toString();

        // The key is the hex MD5 digest of the built string.
        return md5(hashStr);
    }

    public static void main(String[] args) {
        SearchStrategy st1 = new SearchStrategy();
        SearchStrategy st2 = new SearchStrategy();

        st1.setTerm("Hawaii");
        st2.setTerm("Hawaii");
    }
}
