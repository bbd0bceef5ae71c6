/*
 * Builds a signed login URL instead of calling the API. execute is overridden: it sets up a GET to
 * the sitelogin path with the user's OAuth token and secret, and asks the API object for a signed
 * request. It then folds that request's Authorization header into the request URI and keeps the
 * result in signedUrl. The constructor decides whether a redirect URL is sent. No reply is
 * fetched, so response stays null after execute.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Used in performing a Photobucket user SiteLogin.
 */
public class SiteLoginStrategy extends Strategy implements Serializable {
    // Request Parameters
    private String redirectUrl = new String();
    /**
     * Set only by the constructor. It is sent as "true" or "false" on every call.
     */
    private boolean redirect = false;
    /**
     * It must be non-null before execute, which reads its OAuth token and secret.
     */
    private User user = null;

    // Response Parameters
    private String signedUrl = new String();

    public SiteLoginStrategy(User user, String redirectUrl) {
        this.user = user;

        // A null or empty redirectUrl leaves redirect false and redirectUrl empty, so only the
        // redirect parameter is sent.
        if ((redirectUrl != null) && !redirectUrl.equals("")) {
            // Set the redirect parameter values
            this.redirectUrl = redirectUrl;
            redirect = true;
        }
    }

    public SiteLoginStrategy(User user) {
        this(user, null);
    }

    /**
     * This replaces Strategy.execute, so the exception mapping there does not apply. Any failure
     * while signing or reading the header becomes an APIException that keeps its cause.
     */
    @Override
    public void execute() throws APIException {
        Map<String, String> params = new HashMap<String, String>();

        // Build optional parameters
        params.put("redirect", String.valueOf(redirect));

        if (redirect) {
            // Redirect is TRUE
            params.put("redirecturl", redirectUrl);
        }

        setSubdomain("api.bellazo.com");
        api.setRequestPath("/sitelogin");
        api.setMethod("get");
        api.setParameters(params);
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());

        // Signed Request Params
        api.setParameters(params);

        try {
            HttpRequestBase request = api.getSignedRequest();
            // Only the first Authorization header is used. If there is none, the index error is
            // wrapped as an APIException.
            String headerString = request.getHeaders("Authorization")[0].getValue();

            // Drops the scheme word up to the first space, then turns header pairs into query
            // pairs. For example, OAuth a="1", b="2" becomes a=1& b=2, because only commas and
            // quotes are replaced.
            String oauthString = headerString.substring(headerString.indexOf(" ") + 1);
            oauthString = oauthString.replaceAll(",", "&");
            oauthString = oauthString.replaceAll("\"", "");
            // The OAuth pairs are joined to the request URI with '&'.
            signedUrl = request.getRequestLine().getUri() + "&" + oauthString;
        } catch (Exception e) {
            throw new APIException(e.getMessage(), e);
        }
    }

    /**
     * Never reached, because execute is overridden and does not call it.
     */
    @Override
    protected void executeInternal() throws Exception {
        // This method will not be used by this class
        throw new Exception("Method executeInternal not supported");
    }

    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
        // TODO: Implement deserialization
    }

    @Override
    public void deserializeXML() throws SerializationException {
        // TODO: Implement deserialization
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public void setSignedUrl(String signedUrl) {
        this.signedUrl = signedUrl;
    }

    /**
     * This includes signedUrl, so the value changes after execute.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 29).append(user).append(signedUrl).append(redirect).append(redirectUrl)
                .toHashCode();
    }

    @Override
    public String cacheCode() {
        // Generate the cache key

        // Build the string
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash off, the key depends only on the user, the signed URL and the
        // redirect settings.
        stringStyle.setUseIdentityHashCode(false);
        String hashStr = new ToStringBuilder(this, stringStyle).append(user).append(signedUrl).append(redirect)
                .append(redirectUrl).toString();

        return md5(hashStr);
    }
}
