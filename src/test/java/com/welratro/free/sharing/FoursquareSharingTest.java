/*
 * Checks in one Robolectric test that FoursquareSharing starts without a token, stores the token
 * and the user name in prefs once authorization is approved, then uploads both given photos. It
 * also checks that a progress dialog reading "Uploading 1/2" is shown during the upload and has
 * closed by the time the Sharing activity is finishing.
 */
package com.welratro.free.sharing;

import static com.welratro.free.Browser.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.welratro.free.Browser;
import com.welratro.free.Device;
import com.welratro.free.activities.Sharing;
import com.welratro.free.application.ApplicationController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FoursquareSharingTest {

    @Test
    public void authorizesThenHoldsTheTokenAndUploadsWithProgress() throws Exception {
        // These are static calls, so the selection and the paid flag are set explicitly here
        // rather than left from whatever ran earlier in the same JVM.
        ApplicationController.resetSelectedImages();
        ApplicationController.setPaid(false);
        Device.mount();
        String beach = Device.photo("Welratro", "beach.jpg").getPath();
        String dunes = Device.photo("Welratro", "dunes.jpg").getPath();
        Device.start();
        Device.startServer();
        Sharing sharing = Robolectric.buildActivity(Sharing.class).setup().get();
        FoursquareSharing foursquare = new FoursquareSharing(sharing, new ArrayList<String>(List.of(beach, dunes)));
        // Holds only if prefs have no "foursquare_access_token" before authorize is called.
        assertFalse(foursquare.hasAccessToken());

        foursquare.authorize();
        // Approval has to come after authorize; the token checks below depend on both steps.
        Browser.approve();

        assertTrue(foursquare.hasAccessToken());
        // The token the object reports must be the one saved under "foursquare_access_token", so a
        // later instance reading prefs would see it too.
        assertEquals(prefs().getString("foursquare_access_token", ""), foursquare.getAccessToken());
        assertEquals(Device.USER, prefs().getString("foursquare_user_name", ""));

        foursquare.startUpload("Foursquare beach day");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The counter starts at 1 and the total is the size of the path list, here 2 (beach,
        // dunes).
        assertEquals("Uploading 1/2", shadowOf(progress).getMessage().toString());

        // The dialog is expected to be dismissed by the time the activity starts finishing.
        Device.idleUntil(sharing::isFinishing);
        assertFalse(progress.isShowing());
        assertEquals(2, Browser.uploads("foursquare/alice", "Foursquare beach day").size());
        // The counter grows by one per photo, so two photos give 2, not one per upload call.
        assertEquals(2, prefs().getInt("sharedOnFourSquare", 0));
    }
}
