/*
 * Exercises the login-related strategies against the test server: direct login with a right and a
 * wrong password, the signed site-login URL, ping and track. The server starts before each test,
 * and tests that need a user sign in themselves. The site-login test recomputes the HMAC-SHA1
 * signature from the URL's own parameters, so it fails whenever the URL and its signature
 * disagree.
 */
package com.bellazo.api.service;

import static com.bellazo.api.service.Photobucket.property;
import static com.bellazo.api.service.Photobucket.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Direct login, site login, ping and track against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginStrategiesTest {

    @Before
    public void startServer() {
        Photobucket.start();
    }

    @Test
    public void directLoginGivesTheUserATokenTheServerAccepts() throws Exception {
        // The helper logs in with the account the server was given, which fills in the user's
        // token, token secret and subdomain.
        User user = Photobucket.login();

        assertEquals(Device.USER, user.getUsername());
        assertEquals("api1.bellazo.com", user.getSubdomain());
        // the token and subdomain reach the user's own root album
        assertEquals(Device.USER, Photobucket.get(user, "/").getName());
    }

    @Test
    public void wrongPasswordIsALoginExceptionWithTheServersCode() {
        User user = new User();
        user.setUsername(Device.USER);
        user.setPassword("wrong");

        // A failed login reaches the caller as a LoginException. It carries the server's own code
        // (6), the HTTP status (401) and the server's message.
        LoginException e = assertThrows(LoginException.class, () -> service().execute(new DirectLoginStrategy(user)));
        assertEquals(6, e.getResponseCode());
        assertEquals(401, e.getHttpResponseCode());
        assertEquals("Invalid user name or password", e.getMessage());
    }

    @Test
    public void siteLoginUrlIsSignedWithTheUsersTokenAndTheConsumer() throws Exception {
        User user = Photobucket.login();
        // The redirect URL only has to come back unchanged in the signed URL; nothing is served at
        // it.
        SiteLoginStrategy site = new SiteLoginStrategy(user, "http://localhost:18089/done");

        service().execute(site);

        String url = site.getSignedUrl();
        assertTrue(url, url.contains("/api.bellazo.com/sitelogin?"));
        HttpParameters params = new HttpParameters();
        // The query after the first question mark is decoded into parameters, so each OAuth field
        // can be read on its own.
        params.putAll(OAuth.decodeForm(url.substring(url.indexOf('?') + 1)), true);
        assertEquals(user.getOauthToken(), params.getFirst("oauth_token", true));
        assertEquals(property("photobucket.consumer.key"), params.getFirst("oauth_consumer_key", true));
        assertEquals("http://localhost:18089/done", params.getFirst("redirecturl", true));
        // the signature covers the URL as given, with the consumer's and the token's secrets
        String signature = params.getFirst("oauth_signature", true);
        // The signature is removed before re-signing, because the OAuth signature base string
        // leaves out oauth_signature itself.
        params.remove("oauth_signature");
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(property("photobucket.consumer.secret"));
        signer.setTokenSecret(user.getOauthTokenSecret());
        // Signing a GET of the same URL with both secrets must reproduce the signature exactly.
        // Any different parameter, secret or base URL would change it.
        assertEquals(signature, signer.sign(new HttpRequestAdapter(new HttpGet(url)), params));
    }

    @Test
    public void pingAnswersWithTheConsumerThatPinged() throws Exception {
        PingStrategy ping = new PingStrategy();

        service().execute(ping);

        // Ping needs no user; the server echoes back the consumer key that signed the request.
        assertEquals(property("photobucket.consumer.key"), ping.getPingResponse());
    }

    @Test
    public void trackCountsEveryCallOfItsString() throws Exception {
        // A unique track string keeps counts from other tests or runs out of this one, so the two
        // calls give exactly 2.
        String track = Photobucket.unique("share-");
        TrackStrategy first = new TrackStrategy();
        first.setTrackString(track);
        TrackStrategy second = new TrackStrategy();
        second.setTrackString(track);

        service().execute(first);
        service().execute(second);

        // Only the second response is read, and its count reflects both calls.
        JSONObject content = new JSONObject(second.getApiResponse().getResponseString()).getJSONObject("content");
        assertEquals(track, content.getString("track"));
        assertEquals(2, content.getInt("count"));
    }
}
