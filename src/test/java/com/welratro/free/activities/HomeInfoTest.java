/*
 * Checks the Take Picture path of HomeInfo, the screen Home starts when the home folder holds no
 * photos. Each test goes through pressTakePicture, has Photos.camera deliver a shot, and expects
 * the photo copied into the Welratro folder on the card followed by a start of Home. One test
 * swaps in a context whose broadcasts all throw, and another recreates the activity while the
 * camera is out.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.os.Looper;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;

import java.io.File;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeInfoTest {

    /** Starts the app with an empty home folder, so Home opens HomeInfo, and presses Take Picture. */
    private static ActivityController<HomeInfo> pressTakePicture() throws Exception {
        Device.mount();
        Photos.start();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so later checks on home see only
        // activities started after this one.
        assertEquals(HomeInfo.class.getName(), intent.getComponent().getClassName());
        // The intent Home sent is passed on, so HomeInfo starts with whatever extras Home gave it.
        ActivityController<HomeInfo> controller = Robolectric.buildActivity(HomeInfo.class, intent).setup();
        controller.get().findViewById(R.id.takePictureBtn).performClick();
        return controller;
    }

    @Test
    public void takePictureCopiesTheShotIntoTheHomeFolderAndGoesHome() throws Exception {
        HomeInfo info = pressTakePicture().get();
        File shot = Photos.camera(info, 48.5, 2.25);

        File copy = new File(Photos.card("Welratro"), shot.getName());
        // After a single idle the copy has not finished: the dialog is still up and Home has not
        // been started yet, so the test relies on the copy not completing within the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.progressDialog.isShowing());
        assertNull(shadowOf(info).peekNextStartedActivity());
        // peek leaves the intent queued, so the get below can still read the Home start that ended
        // the wait.
        Device.idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(copy.exists());
        // The copy must keep this original date-time tag from the shot, so copying must not drop
        // the shot's EXIF.
        assertEquals("2012:03:05 10:20:30", Photos.tag(copy, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
    }

    @Test
    @Config(shadows = ImageViewerTest.RefusedRescan.class)
    public void takePictureOnAPlatformThatRefusesTheRescanStillGoesHome() throws Exception {
        HomeInfo info = pressTakePicture().get();
        File shot = Photos.camera(info, 48.5, 2.25);
        // When the broadcast is refused, the dialog is already closed and Home already started
        // without any idling, so the refusal path must end the progress itself.
        assertFalse(info.progressDialog.isShowing());
        assertEquals(Home.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Photos.card("Welratro"), shot.getName()).exists());
    }

    @Test
    public void takePictureSurvivesTheScreenBeingRecreatedWhileTheCameraIsOpen() throws Exception {
        ActivityController<HomeInfo> controller = pressTakePicture();
        HomeInfo asked = controller.get();
        // asked is the instance that launched the camera and info is the recreated one.
        HomeInfo info = controller.recreate().get();
        // Both instances are passed in because the result reaches a different instance than the
        // one that asked, and the copy must still happen.
        File shot = Photos.camera(asked, info, 48.5, 2.25);
        Device.idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertTrue(new File(Photos.card("Welratro"), shot.getName()).exists());
    }
}
