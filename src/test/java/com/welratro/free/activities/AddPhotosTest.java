/*
 * Exercises the two ways AddPhotos brings a photo in. One picks a folder bucket and a photo in
 * SelectPhotos; the other takes a picture with the camera played by Photos.camera. Each path must
 * end with Home started and a copy of the photo in the Welratro folder on the card, with its EXIF
 * kept. Further tests cover a platform that refuses the media rescan, the screen recreated while
 * the camera is open, and a card with no photos.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AddPhotosTest {

    @Test
    public void addCopiesTheSelectedPhotoOfABucketIntoTheHomeFolder() throws Exception {
        Device.mount();
        Photos.jpeg("Holidays", "c.jpg", -33.5, 151.25, "2011:07:01 09:00:00", "Alice");
        Photos.jpeg("DCIM/Camera", "a.jpg", 48.5, 2.25, null, null);
        Photos.jpeg("DCIM/Camera", "b.jpg", null, null, null, null);
        Photos.start();

        AddPhotos add = Robolectric.buildActivity(AddPhotos.class).setup().get();
        ListView list = (ListView) add.findViewById(android.R.id.list);
        // Buckets are named by the last folder with a count of photos: DCIM/Camera holds a.jpg and
        // b.jpg, giving "Camera (2)", and it lists before Holidays.
        assertEquals("Camera (2)", list.getAdapter().getItem(0));
        assertEquals("Holidays (1)", list.getAdapter().getItem(1));
        // Position 1 is the Holidays bucket, so its one photo, c.jpg, is what SelectPhotos shows.
        list.performItemClick(null, 1, 1);
        SelectPhotos select = Photos.next(add, SelectPhotos.class);

        // The grid fills only after the queued main-looper tasks run, so the looper is idled
        // before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) select.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        select.findViewById(R.id.addBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Answering "no" in the dialog shown after Add lets the copy go ahead straight to the home
        // folder.
        dialog.findViewById(R.id.no).performClick();

        File copy = Photos.card("Welratro/c.jpg");
        // The copy finishes asynchronously, so the test waits for Home to be started before it
        // checks the file.
        Device.idleUntil(() -> shadowOf(select).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(copy.exists());
        // The Artist tag written by Photos.jpeg survives, showing that the copy keeps the EXIF.
        assertEquals("Alice", Photos.tag(copy, TiffConstants.EXIF_TAG_ARTIST));
    }

    /** Starts AddPhotos on a card with one photo and presses its camera button. */
    private static ActivityController<AddPhotos> pressCamera() throws Exception {
        Device.mount();
        Device.photo("Holidays", "c.jpg");
        Photos.start();
        ActivityController<AddPhotos> controller = Robolectric.buildActivity(AddPhotos.class).setup();
        controller.get().findViewById(R.id.cameraButton).performClick();
        return controller;
    }

    @Test
    public void takePictureCopiesTheShotIntoTheHomeFolderAndGoesHome() throws Exception {
        AddPhotos add = pressCamera().get();
        File shot = Photos.camera(add, -33.5, 151.25);

        Device.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        File copy = new File(Photos.card("Welratro"), shot.getName());
        // The expected date is the fixed timestamp that Photos.camera writes into every shot.
        assertEquals("2012:03:05 10:20:30", Photos.tag(copy, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
    }

    @Test
    @Config(shadows = ImageViewerTest.RefusedRescan.class)
    public void takePictureOnAPlatformThatRefusesTheRescanStillGoesHome() throws Exception {
        AddPhotos add = pressCamera().get();
        File shot = Photos.camera(add, -33.5, 151.25);
        // With the rescan refused, nothing is waited for: the progress dialog must already be gone
        // and Home already started once the result arrives.
        assertFalse(add.progressDialog.isShowing());
        assertEquals(Home.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Photos.card("Welratro"), shot.getName()).exists());
    }

    @Test
    public void takePictureSurvivesTheScreenBeingRecreatedWhileTheCameraIsOpen() throws Exception {
        ActivityController<AddPhotos> controller = pressCamera();
        AddPhotos asked = controller.get();
        // recreate gives a new instance. The camera request sits on the old instance, so camera
        // takes both: the old one to read the request, the new one to get the result.
        AddPhotos add = controller.recreate().get();
        File shot = Photos.camera(asked, add, -33.5, 151.25);
        Device.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertTrue(new File(Photos.card("Welratro"), shot.getName()).exists());
    }

    @Test
    public void takePictureOnACardWithoutPhotosStillStartsTheCamera() throws Exception {
        Device.mount();
        Photos.start();
        AddPhotos add = Robolectric.buildActivity(AddPhotos.class).setup().get();
        // The no-image view shows on an empty card, yet the camera button must still start the
        // camera.
        assertEquals(View.VISIBLE, add.findViewById(R.id.noimageView).getVisibility());

        add.findViewById(R.id.cameraButton).performClick();
        File shot = Photos.camera(add, 10.0, 20.0);

        Device.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertTrue(new File(Photos.card("Welratro"), shot.getName()).exists());
    }
}
