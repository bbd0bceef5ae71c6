/*
 * Checks that the API is reachable with a GET to /ping that carries no OAuth token, and keeps one
 * key from the reply. executeInternal points the strategy at a fixed host and stores the reply in
 * the inherited response field. deserializeJSON then reads the content object and keeps one of its
 * keys as pingResponse. A non-success status is reported as a LoginException built from the body's
 * code and message.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class PingStrategy extends Strategy implements Serializable{
    private String pingResponse;

    @Override
    protected void executeInternal() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Calls the strategy's own setSubdomain rather than the one on api, fixing the host for
        // this check regardless of any user.
        setSubdomain("api.bellazo.com");
        api.setRequestPath("/ping");
        api.setMethod("get");
        api.setParameters(params);
        response = api.execute();
    }

    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
        JSONObject content;
        try {
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                content = new JSONObject(response.getResponseString())
                        .getJSONObject("content");
                // The ping response is the last key of the content object
                Iterator<String> iter = content.keys();
                // An empty content object leaves pingResponse null.
                while (iter.hasNext()) {
                    pingResponse = iter.next();
                }
            } else {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                // A non-success reply is raised as a LoginException rather than an APIException;
                // missing code or message keys end as a SerializationException instead.
                throw new LoginException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() {
    }

    public String getPingResponse() {
        return pingResponse;
    }

    @Override
    public int hashCode() {
        // pingResponse is null until deserialization, so every fresh instance produces the same
        // hash.
        return new HashCodeBuilder(63, 31).
          append(pingResponse).
          toHashCode();
    }
    
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // Before deserialization the key is built from a null pingResponse, so all ping strategies
        // that have not yet run share one key.
        return md5(new ToStringBuilder(this, stringStyle).
            append(pingResponse).
            toString());
    }

}
