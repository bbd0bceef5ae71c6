/*
 * Holds the application key pair, the transport type and the timeouts, and applies them to each
 * strategy before running it. execute copies these settings into the strategy, runs its request,
 * then deserializes the reply. It returns the same strategy instance, so callers read results from
 * the object they passed in.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.transport.TransportType;

/**
 * PhotobucketService configures and executes strategies sent to the service and deserializes their responses.
 */
public class PhotobucketService {
    private TransportType type = TransportType.JSON;
    private String apiKey = new String();
    private String apiPrivateKey = new String();
    private Integer soTimeout = null;     // No socket timeout set by default.
    private Integer connectionTimeout = null; // No connection timeout set by default.

    public PhotobucketService(String apiKey, String apiPrivateKey) {
        setApiKey(apiKey);
        setApiPrivateKey(apiPrivateKey);
    }

    public Strategy execute(Strategy strategy) throws APIException {
        // Every call overwrites the strategy's consumer credentials and settings, so any values
        // set on the strategy beforehand are replaced.
        strategy.setOauthConsumer(apiKey);
        strategy.setOauthConsumerSecret(apiPrivateKey);
        strategy.setTransportType(getType());
        // Null timeouts are passed through as they are when none were configured.
        strategy.setConnectionTimeout(getConnectionTimeout());
        strategy.setSoTimeout(getSoTimeout());
        // Deserialization has to follow execution, because each strategy's deserializeJSON reads
        // the response stored during the run.
        strategy.execute();
        strategy.deserialize();
        return strategy;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiPrivateKey(String apiPrivateKey) {
        this.apiPrivateKey = apiPrivateKey;
    }

    public TransportType getType() {
        return type;
    }

    public void setType(TransportType type) {
        this.type = type;
    }

    public Integer getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
