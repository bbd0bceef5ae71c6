package com.welratro.free.activities;

import static com.welratro.free.Browser.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.welratro.free.Browser;
import com.welratro.free.Device;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountSettingsTest {

    /** What the user does in a sign-in dialog. */
    interface SignIn {
        /**
         * run may throw, so Browser calls can be passed as method references or lambdas without
         * wrapping them.
         */
        void run() throws Exception;
    }

    @Before
    public void startWithTheServer() {
        // These flags live in statics and outlive a single test, so they are reset before each
        // one.
        ApplicationController.resetSelectedImages();
        ApplicationController.setPaid(false);
        Device.mount();
        Device.start();
        Device.startServer();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Signed in as the user: the name and sign-out show, sign-in does not; or the other way round. */
    private static void assertSignedIn(boolean in, Activity screen, int name, int signIn, int signOut) {
        assertEquals(in, shown(screen, name));
        assertEquals(in, shown(screen, signOut));
        assertEquals(!in, shown(screen, signIn));
        if (in) {
            // The name text is checked only when signed in; the text of the hidden view is not
            // asserted.
            assertEquals(Device.USER, ((TextView) screen.findViewById(name)).getText().toString());
        }
    }

    private static void signInAndOut(Class<? extends Activity> type, int name, int signIn, int signOut, SignIn user) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        assertSignedIn(false, screen, name, signIn, signOut);

        click(screen, signIn);
        user.run();
        // Sign-in finishes asynchronously, so the test waits for the name view instead of
        // asserting straight after the user's steps.
        Device.idleUntil(() -> shown(screen, name));
        assertSignedIn(true, screen, name, signIn, signOut);

        click(screen, signOut);
        assertSignedIn(false, screen, name, signIn, signOut);
    }

    @Test
    public void facebookSettingsSignsInAndOut() throws Exception {
        // Facebook needs no user step here, because the click alone completes sign-in. After
        // sign-out its token reads back as the empty default, while the other accounts are checked
        // for null.
        signInAndOut(FacebookSettings.class, R.id.fbUserName, R.id.fbSignInButton, R.id.fbSignOutButton, () -> { });
        assertEquals("", prefs().getString("facebook_access_token", ""));
    }

    @Test
    public void twitterSettingsSignsInAndOut() throws Exception {
        signInAndOut(TwitterSettings.class, R.id.twUserName, R.id.twSignInButton, R.id.twSignOutButton, Browser::approve);
        assertNull(prefs().getString("twitter_access_token", null));
    }

    @Test
    public void flickrSettingsSignsInAndOut() throws Exception {
        signInAndOut(FlickrSettings.class, R.id.flUserName, R.id.flSignInButton, R.id.flSignOutButton, Browser::approve);
        assertNull(prefs().getString("flickr_access_token", null));
    }

    @Test
    public void photobucketSettingsSignsInAndOut() throws Exception {
        signInAndOut(PhotobucketSettings.class, R.id.photobucketUser, R.id.pbSignInButton, R.id.pbSignOutButton,
                () -> Browser.login(Device.USER, Device.PASSWORD));
        assertNull(prefs().getString("pb_fullToken", null));
    }

    @Test
    public void picasaSettingsAsksAgainAfterAWrongPasswordThenSignsInAndOut() throws Exception {
        // The wrong password must first produce the toast, with the screen still asking; only then
        // is the right password entered.
        signInAndOut(PicasaSettings.class, R.id.PicasaUser, R.id.picasaSignInButton, R.id.picasaSignOutButton, () -> {
            Browser.login(Device.USER, "wrong");
            Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast());
            Browser.login(Device.USER, Device.PASSWORD);
        });
        assertNull(prefs().getString("picasaemail", null));
    }

    @Test
    public void settingsAccountButtonsSignInWhenSignedOutAndOpenTheScreenWhenSignedIn() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Each row holds the button id, the screen that button should open once signed in, and the
        // user's sign-in steps. The first click signs in without starting an activity; the second
        // click opens that account's screen.
        Object[][] accounts = {
            {R.id.facebook_button, FacebookSettings.class, (SignIn) () -> { }},
            {R.id.twitter_button, TwitterSettings.class, (SignIn) Browser::approve},
            {R.id.flickr_button, FlickrSettings.class, (SignIn) Browser::approve},
            {R.id.photobucket_button, PhotobucketSettings.class, (SignIn) () -> {
                Browser.login(Device.USER, Device.PASSWORD);
                // The test waits for the stored token so that the second click sees Photobucket as
                // signed in.
                Device.idleUntil(() -> prefs().contains("pb_fullToken"));
            }},
        };
        for (Object[] account : accounts) {
            click(settings, (Integer) account[0]);
            ((SignIn) account[2]).run();
            assertNull(shadowOf(settings).peekNextStartedActivity());
            click(settings, (Integer) account[0]);
            assertEquals(((Class<?>) account[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Picasa is handled apart: its button shows a login dialog instead. After the dialog is
        // cancelled, the credentials are written straight into preferences, so the next click
        // opens PicasaSettings.
        click(settings, R.id.picasa_button);
        AlertDialog login = Browser.alert();
        assertNotNull(login.findViewById(R.id.username_edit));
        Browser.press(login, AlertDialog.BUTTON_NEGATIVE);
        prefs().edit().putString("picasaemail", Device.USER).putString("picasapass", Device.PASSWORD).commit();
        click(settings, R.id.picasa_button);
        assertEquals(PicasaSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedAccessTokenIsToldAndLeavesTwitterSignedOut() throws Exception {
        TwitterSettings screen = Robolectric.buildActivity(TwitterSettings.class).setup().get();
        click(screen, R.id.twSignInButton);
        // done is called without approving, so the server refuses the access token and the toast
        // must mention 401.
        Browser.done();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertSignedIn(false, screen, R.id.twUserName, R.id.twSignInButton, R.id.twSignOutButton);
        assertNull(prefs().getString("twitter_access_token", null));
    }

    @Test
    public void aWrongPhotobucketPasswordIsToldAndLeavesItSignedOut() throws Exception {
        PhotobucketSettings screen = Robolectric.buildActivity(PhotobucketSettings.class).setup().get();
        click(screen, R.id.pbSignInButton);
        // A wrong password must end in the toast with the screen still signed out and no full
        // token stored.
        Browser.login(Device.USER, "wrong-secret");
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertSignedIn(false, screen, R.id.photobucketUser, R.id.pbSignInButton, R.id.pbSignOutButton);
        assertNull(prefs().getString("pb_fullToken", null));
    }
}
