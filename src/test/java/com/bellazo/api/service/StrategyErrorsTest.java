/*
 * Checks how failures reach the caller. A server error reply becomes an APIException with the
 * server's code, status and message, and a rejected token becomes an AuthenticationException. A
 * body that is not JSON becomes a SerializationException. Each test signs in first and then
 * provokes exactly one failure.
 */
package com.bellazo.api.service;

import static com.bellazo.api.service.Photobucket.album;
import static com.bellazo.api.service.Photobucket.createAlbum;
import static com.bellazo.api.service.Photobucket.service;
import static com.bellazo.api.service.Photobucket.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;
import com.welratro.free.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the strategies report the server's error replies and replies that are not JSON. */
@RunWith(RobolectricTestRunner.class)
public class StrategyErrorsTest {

    private User user;

    @Before
    public void signIn() throws Exception {
        Photobucket.start();
        user = Photobucket.login();
    }

    @Test
    public void errorReplyBecomesTheStrategysExceptionWithTheServersCodeAndMessage() throws Exception {
        String name = Photobucket.unique("Twice");
        createAlbum(user, "/", name);

        // Creating the same name twice under the root makes the server refuse with code 4 and
        // status 409.
        APIException e = assertThrows(APIException.class, () -> createAlbum(user, "/", name));
        assertEquals(4, e.getResponseCode());
        assertEquals(409, e.getHttpResponseCode());
        assertEquals("Album " + Device.USER + "/" + name + " already exists", e.getMessage());
    }

    @Test
    public void rejectedUserTokenIsAnAuthenticationException() {
        // Replacing the token makes the server reject the user's token while the consumer is still
        // accepted.
        user.setOauthToken("expired");

        AuthenticationException e = assertThrows(AuthenticationException.class,
                () -> service().execute(new AlbumStrategy(user, album("/"))));
        assertEquals(AuthenticationException.CODE, e.getResponseCode());
        assertEquals(401, e.getHttpResponseCode());
        assertEquals("OAuth problem: token_rejected", e.getMessage());
    }

    @Test
    public void replyThatIsNotJsonIsASerializationException() throws Exception {
        String url = upload(user, createAlbum(user, "/", Photobucket.unique("Raw")), "Raw").getUrl();
        FindStuffCategoryStrategy find = new FindStuffCategoryStrategy();
        // the server answers the stored photo itself (200, image/jpeg); the strategy's own path
        // follows as a query the file does not read
        find.setSubdomain(url.substring(url.indexOf("/albums/") + 1) + "?");

        // The reply status is 200, so the failure comes from parsing alone and not from an error
        // status.
        assertThrows(SerializationException.class, () -> service().execute(find));
    }
}
