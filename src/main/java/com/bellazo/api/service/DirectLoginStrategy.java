package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;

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
 * The Class DirectLoginStrategy.
 */
public class DirectLoginStrategy extends Strategy implements Serializable {

    /** The user. */
    protected User user = null;

    /**
     * Instantiates a new direct login strategy for the passed in user
     * 
     * @param u
     *            the user
     */
    public DirectLoginStrategy(User u) {
        this.user = u;
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#executeInternal()
     */
    @Override
    protected void executeInternal() throws Exception {
        // setup querystring parameters
        Map<String, String> parameters = new HashMap<String, String>();
        // The password is sent as a request parameter, not in the path.
        parameters.put("password", user.getPassword());

        // remember for login we always use api.bellazo.com
        setSubdomain("api.bellazo.com");

        // escape the username we use in the url
        api.setRequestPath("/login/direct/" + URLEncoder.encode(user.getUsername(), "UTF-8"));
        // No OAuth token is set here; this call is what obtains one.
        api.setMethod("post");
        api.setParameters(parameters);

        // make the call
        response = api.execute();
    }

    /*
     * (non-Javadoc)
     * @see com.bellazo.api.service.Strategy#deserializeJSON()
     */
    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
        try {
            // probably a failed login
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                JSONObject messageJson = new JSONObject(response.getResponseString());
                int code = messageJson.getInt("code");
                String message = messageJson.getString("message");

                // Failures are raised as LoginException, with the HTTP code and the API code. The
                // body must still hold "code" and "message" or a SerializationException results.
                throw new LoginException(message, response.getResponseCode(), code);
            }

            // not an error so parse out the real info
            JSONObject fullResponse = new JSONObject(response.getResponseString());
            JSONObject content = fullResponse.getJSONObject("content");

            // The credentials are written into the same User object passed to the constructor, so
            // the caller's instance is updated in place.
            user.setOauthToken(content.getString("oauth_token"));
            user.setOauthTokenSecret(content.getString("oauth_token_secret"));
            // The returned subdomain replaces the one used for login; later calls with this user
            // go to that subdomain.
            user.setSubdomain(content.getString("subdomain"));
            // The username is replaced by the form the server returns.
            user.setUsername(content.getString("username"));

        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.bellazo.api.service.Strategy#deserializeXML() Currently XML is not
     * supported for this strategy
     */
    @Override
    public void deserializeXML() {
    }

    /**
     * Returns the current user.
     * 
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the current user.
     * 
     * @param u
     *            the new user
     */
    public void setUser(User u) {
        user = u;
    }

    /**
     * Generates a hash code for this object. Retrieves current user and
     * builds the hash code with this information.
     * 
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The hash depends on the user, which is mutated by deserializeJSON, so it can differ
        // before and after login.
        return new HashCodeBuilder(27, 3).append(user).toHashCode();
    }

    /**
     * Returns a unique string that can be used as a cache key. Converts user to
     * string Builds the unique code with the string of variables .
     * 
     * @return the cache code
     */
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // The key is derived from the user's string form, with identity hash codes turned off for
        // this builder.
        String unique = new ToStringBuilder(this, stringStyle).append(user).toString();
        return md5(unique);
    }

}
