package com.bellazo.api.service;

import com.bellazo.api.core.PhotobucketAPI;
import com.bellazo.api.rest.RESTfulResponse;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.transport.TransportType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The goal of this API wrapper is to enable clients to initialize, execute, and deserialize
 * instances of Strategy.
 * 
 * Actual Strategies that inherit this class may execute in a fashion appropriate to their
 * functionality. The Strategy must create a PhotobucketAPI object and perform the API call by
 * invoking the API's execute() command.
 * 
 * @see PhotobucketAPI
 */
public abstract class Strategy implements Serializable {

    /** Raw RESTfulResponse object host a String object, which is used in deserialize(). **/
    protected transient RESTfulResponse response;

    /** Transport type i.e. JSON or XML **/
    private TransportType transportType = TransportType.JSON;

    /** Photobucket API object to perform API execution. */
    protected transient PhotobucketAPI api = new PhotobucketAPI();

    /**
     * Calls PhotobucketAPI.execute() to perform the API call.
     * 
     * @throws APIException
     */
    public void execute() throws APIException {
        try {
            executeInternal();
        } catch (OAuthMessageSignerException e) {
            throw new LoginException(e.getMessage(), e);
        } catch (OAuthExpectationFailedException e) {
            throw new LoginException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CommunicationException(e.getMessage(), e);
        } catch (URISyntaxException e) {
            // A malformed request URI is reported as a communication fault, the same as I/O
            // errors.
            throw new CommunicationException(e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure is reported as a generic API error without its cause
            throw new APIException(e.getMessage());
        }
    }

    /**
     * Method required to be implemented by classes extending this class. This method should assemble
     * the business logic to perform the API call. See individual objects for content requirements.
     * 
     * @throws OAuthMessageSignerException
     * @throws OAuthExpectationFailedException
     * @throws IOException
     * @throws Exception
     */
    protected abstract void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException,
            IOException, Exception;

    /**
     * Method required to be implemented by classes extending this class. This method should
     * assemble the business logic to convert the response from the API call into an applicable
     * object(s). See individual objects for content requirements.
     * 
     * @throws SerializationException
     * @throws APIException
     */
    public abstract void deserializeJSON() throws SerializationException, APIException;

    /**
     * Method required to be implemented by classes extending this class. This method should
     * assemble the business logic to convert the response from the API call into an applicable
     * object(s). See individual objects for content requirements.
     * 
     * @throws SerializationException
     * @throws APIException
     */
    public abstract void deserializeXML() throws SerializationException, APIException;

    /**
     * Returns the active TransportType (i.e. JSON or XML).
     * 
     * @return the active TransportType.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * Sets the TransportType.
     * 
     * @param transportType active TransportType.
     */
    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
        // The API object's format is kept in step with the transport type, so changing one here
        // changes the wire format of later calls.
        api.setFormat(this.transportType.toString());
    }

    /**
     * Sets the PB public API subdomain to target for the call.
     * 
     * @param subdomain The public API subdomain.
     */
    public void setSubdomain(String subdomain) {
        api.setSubdomain(subdomain);
    }

    /**
     * Gets active strategy's subdomain.
     * 
     * @return active s subdomain.
     */
    public String getSubdomain() {
        return api.getSubdomain();
    }

    /**
     * Returns the Strategy's RESTfulResponse. If the strategies execute method has not been called
     * this object will be null.
     * 
     * @return the Strategy's RESTfulResponse, or null if the strategies execute method has not been
     *         called.
     */
    public RESTfulResponse getApiResponse() {
        return response;
    }

    /**
     * Will call to the appropriate deserialize method based on the TransportType.
     * 
     * @throws APIException
     */
    public void deserialize() throws APIException {
        try {
            if (getTransportType() == TransportType.XML) {
                deserializeXML();
            } else if (getTransportType() == TransportType.JSON) {
                deserializeJSON();
            }
        } catch (APIException e) {
            filterAndThrow(e);
        }
    }

    public PhotobucketAPI getApi() {
        return api;
    }

    public void setApi(PhotobucketAPI api) {
        this.api = api;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // api is transient, so a deserialized strategy gets a new one, in the format of its
        // transport type.
        api = new PhotobucketAPI();
        api.setFormat(transportType.toString());
    }

    public void setOauthConsumer(String oauthConsumer) {
        api.setOauthConsumerKey(oauthConsumer);
    }

    public void setOauthConsumerSecret(String oauthConsumerSecret) {
        api.setOauthConsumerSecret(oauthConsumerSecret);
    }

    public Integer getConnectionTimeout() {
        return api.getConnectionTimeout();
    }

    public Integer getSoTimeout() {
        return api.getSoTimeout();
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        api.setConnectionTimeout(connectionTimeout);
    }

    public void setSoTimeout(Integer soTimeout) {
        api.setSoTimeout(soTimeout);
    }

    /**
     * Returns a cache code unique to this object's execution state.
     * 
     */
    public abstract String cacheCode();

    @Override
    public int hashCode() {
        // response is transient, so this hash differs before and after serialization of a strategy
        // that has a response.
        return new HashCodeBuilder(33, 19).append(transportType).append(response).toHashCode();
    }

    /**
     * Small utility to convert a string to its MD5 digest in hex form.
     * 
     * @param text string you want to cast to a MD5 digest.
     * @return the converted string using MD5.
     */
    protected String md5(String text) {
        String result = new String();

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently on
            // platforms with different defaults.
            byte[] mdbytes = md.digest(text.getBytes());

            // Signum 1 makes the digest a non-negative number, so toString(16) never gives a
            // leading minus sign.
            BigInteger bi = new BigInteger(1, mdbytes);
            // toString(16) drops leading zero digits, so the result can be shorter than 32
            // characters.
            result = bi.toString(16);

            // If the length is odd, prepend a 0
            if (result.length() % 2 != 0) {
                result = "0" + result;
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the empty string is returned, so all cache codes would
            // collide.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Always throws; never returns normally.
     */
    protected void filterAndThrow(APIException e) throws APIException {
        // Based on the API generic codes we can throw a more specific error for different API faults.
        switch (e.getResponseCode()) {
        // API code 7 becomes AuthenticationException, keeping the cause and HTTP status of the
        // original.
        case AuthenticationException.CODE:
            throw new AuthenticationException(e.getMessage(), e.getCause(), e.getHttpResponseCode());
        default:
            // NOTE: If you want to throw a different exception depending on a specific API code, add a specific case
            // statement for above.
            throw e;
        }
    }
}
