// Stand-in for the Photobucket API SDK's PhotobucketAPI: a small REST client that sends every
// subdomain to the stand-in server ({standin.url}/{subdomain}{requestPath}), signs with signpost
// OAuth 1.0 and runs the request with Apache HttpClient.
package com.bellazo.api.core;

import com.bellazo.api.rest.RESTfulResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One API call: target, method, parameters and credentials are set, then execute() sends it.
 * The parameters plus format go in the query string for get/delete and in a form-encoded body for
 * post/put; with an upload file set, a post is sent as multipart/form-data instead.
 */
public class PhotobucketAPI {

    /** System property naming the stand-in server. */
    private static final String STANDIN_URL_PROPERTY = "standin.url";

    private static final String DEFAULT_STANDIN_URL = "http://localhost:18089";

    private String format = "json";
    private String subdomain = "api.bellazo.com";
    private String requestPath = new String();
    private String method = "get";
    private Map<String, String> parameters = null;
    private String oauthConsumerKey = null;
    private String oauthConsumerSecret = null;
    private String oauthToken = null;
    private String oauthTokenSecret = null;
    private Integer connectionTimeout = null;
    private Integer soTimeout = null;
    private File uploadFile = null;

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    /**
     * Path after the subdomain, starting with '/'; path segments must already be URL-encoded.
     */
    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    /**
     * "get", "post", "put" or "delete" (any letter case).
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Request parameters; null means none.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setOauthConsumerKey(String oauthConsumerKey) {
        this.oauthConsumerKey = oauthConsumerKey;
    }

    public void setOauthConsumerSecret(String oauthConsumerSecret) {
        this.oauthConsumerSecret = oauthConsumerSecret;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Connection timeout in milliseconds; null leaves HttpClient's default.
     */
    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getSoTimeout() {
        return soTimeout;
    }

    /**
     * Socket read timeout in milliseconds; null leaves HttpClient's default.
     */
    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * File sent as the multipart part "uploadfile" of a post; null sends a plain form post.
     */
    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    /**
     * Sends the signed request and returns its status and body; a non-200 status is returned,
     * not thrown.
     */
    public RESTfulResponse execute() throws OAuthMessageSignerException, OAuthExpectationFailedException,
            OAuthCommunicationException, IOException {
        HttpRequestBase request = getSignedRequest();
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        if (connectionTimeout != null) {
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        }
        if (soTimeout != null) {
            HttpConnectionParams.setSoTimeout(params, soTimeout);
        }
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            String body = (entity != null) ? EntityUtils.toString(entity, "UTF-8") : "";
            return new RESTfulResponse(response.getStatusLine().getStatusCode(), body);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds the request and, when a consumer key is set, signs it in its Authorization header
     * (with the user's token when one is set). Signpost signs the OAuth and query parameters and
     * a form-encoded body, not a multipart one.
     */
    public HttpRequestBase getSignedRequest() throws OAuthMessageSignerException, OAuthExpectationFailedException,
            OAuthCommunicationException, IOException {
        Map<String, String> allParameters = new LinkedHashMap<String, String>();
        if (parameters != null) {
            allParameters.putAll(parameters);
        }
        allParameters.put("format", format);

        String url = System.getProperty(STANDIN_URL_PROPERTY, DEFAULT_STANDIN_URL) + "/" + subdomain + requestPath;
        String verb = method.toLowerCase();

        HttpRequestBase request;
        if (verb.equals("post") || verb.equals("put")) {
            HttpEntityEnclosingRequestBase entityRequest = verb.equals("post") ? new HttpPost(url) : new HttpPut(url);
            if (uploadFile != null) {
                entityRequest.setEntity(multipartEntity(allParameters));
            } else {
                StringEntity entity = new StringEntity(encodeForm(allParameters), "UTF-8");
                entity.setContentType("application/x-www-form-urlencoded");
                entityRequest.setEntity(entity);
            }
            request = entityRequest;
        } else if (verb.equals("delete")) {
            request = new HttpDelete(url + "?" + encodeForm(allParameters));
        } else if (verb.equals("get")) {
            request = new HttpGet(url + "?" + encodeForm(allParameters));
        } else {
            throw new IllegalArgumentException("Unsupported method " + method);
        }

        if (oauthConsumerKey != null && oauthConsumerKey.length() > 0) {
            CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(oauthConsumerKey, oauthConsumerSecret);
            consumer.setSigningStrategy(new CompactHeaderSigningStrategy());
            if (oauthToken != null && oauthToken.length() > 0) {
                consumer.setTokenWithSecret(oauthToken, oauthTokenSecret);
            }
            consumer.sign(request);
        }
        return request;
    }

    /**
     * name=value pairs joined with '&', both URL-encoded as UTF-8; a null value is sent empty.
     */
    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = (entry.getValue() != null) ? entry.getValue() : "";
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    /**
     * multipart/form-data body: one text part per parameter, then the file as "uploadfile".
     */
    private ByteArrayEntity multipartEntity(Map<String, String> params) throws IOException {
        String boundary = "----PhotobucketAPI" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = (entry.getValue() != null) ? entry.getValue() : "";
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            body.write(value.getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
        String contentType = URLConnection.guessContentTypeFromName(uploadFile.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + uploadFile.getName() + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }

    /**
     * Writes the Authorization header with bare commas between its elements (signpost puts ", "),
     * so SiteLoginStrategy can turn it into query parameters without spaces.
     */
    private static class CompactHeaderSigningStrategy extends AuthorizationHeaderSigningStrategy {

        @Override
        public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
            String header = super.writeSignature(signature, request, requestParameters).replace("\", ", "\",");
            request.setHeader(OAuth.HTTP_AUTHORIZATION_HEADER, header);
            return header;
        }
    }
}
