/*
 * Covers ImageViewer, opened by tapping the single photo in Home's grid, and the map screen it
 * leads to. Places shadows the Geocoder in every test so that addresses are text built from the
 * coordinates. RefusedRescan is applied to single tests and makes every broadcast throw a
 * SecurityException. view writes beach.jpg with the given coordinates, secondPhotoWithoutGps adds
 * an older room.jpg, browse moves the gallery, and row reads a label and value pair from the
 * details table.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ImageViewerTest.Places.class)
public class ImageViewerTest {

    /** The geocoder: names every point by its coordinates. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Place " + latitude + " " + longitude);
            return Collections.singletonList(address);
        }
    }

    /** A platform from Android 4.4 on, which refuses an app's MEDIA_MOUNTED broadcast. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class RefusedRescan extends ShadowContextImpl {
        @Implementation
        protected void sendBroadcast(Intent intent) {
            throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
        }
    }

    /** Starts Home on one photo of the home folder and taps it. */
    private static ImageViewer view(Double latitude, Double longitude) throws Exception {
        Device.mount();
        // The date-time and artist written here are what the details rows read back as Date, Time
        // and Taken By.
        Photos.jpeg("Welratro", "beach.jpg", latitude, longitude, "2011:07:01 09:00:00", "Alice");
        Photos.start();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        // Tapping the only cell opens the viewer on beach.jpg.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return Photos.next(home, ImageViewer.class);
    }

    /** Puts an older photo without GPS second in the home folder. */
    private static void secondPhotoWithoutGps() throws Exception {
        Device.mount();
        // An hour older than beach.jpg, room.jpg sorts after it, so it is gallery position 1 and
        // beach.jpg is position 0.
        Photos.jpeg("Welratro", "room.jpg", null, null, null, null).setLastModified(System.currentTimeMillis() - 3600000L);
    }

    /** Browses the viewer to the photo at the position. */
    private static void browse(ImageViewer viewer, int position) {
        ((Gallery) viewer.findViewById(R.id.gallery)).setSelection(position);
        // Idling lets the selection's callbacks update the shown photo before the test acts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ImageViewer viewer, String label) {
        ViewGroup table = (ViewGroup) viewer.findViewById(R.id.image_details);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Only rows with exactly two children are treated as label and value; if no label
            // matches, null is returned.
            if (row.getChildCount() == 2 && ((TextView) row.getChildAt(0)).getText().toString().equals(label)) {
                return ((TextView) row.getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void detailsShowTheExifOfThePhoto() throws Exception {
        ImageViewer viewer = view(-33.5, 151.25);
        assertEquals("beach.jpg", ((TextView) viewer.findViewById(R.id.image_title)).getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.viewerDetails);

        assertEquals("Alice", row(viewer, "Taken By"));
        // The EXIF date-time is split at the space into a Date row and a Time row.
        assertEquals("2011:07:01", row(viewer, "Date"));
        assertEquals("09:00:00", row(viewer, "Time"));
        // Latitude is shown signed in decimal degrees, and its reference letter, S for this
        // southern value, sits in its own row.
        assertEquals("-33.5", row(viewer, "Latitude"));
        assertEquals("S", row(viewer, "Latitude Ref"));
    }

    @Test
    public void detailsShowAnExposureTimeOfWholeSeconds() throws Exception {
        ImageViewer viewer = view(-33.5, 151.25);
        File photo = Photos.card("Welratro/beach.jpg");
        // The exposure time is added after the viewer has opened, so the details must be read from
        // the file when the menu is chosen, not when the viewer starts.
        TiffOutputSet set = ((JpegImageMetadata) Sanselan.getMetadata(photo)).getExif().getOutputSet();
        // RationalNumber(2, 1) is two seconds, and the row must show it as the whole number "2".
        set.getOrCreateExifDirectory().add(TiffOutputField.create(TiffConstants.EXIF_TAG_EXPOSURE_TIME, set.byteOrder, new RationalNumber(2, 1)));
        File exif = Photos.card("Welratro/exif.tmp");
        FileOutputStream out = new FileOutputStream(exif);
        new ExifRewriter().updateExifMetadataLossless(photo, out, set);
        out.close();
        exif.renameTo(photo);

        shadowOf(viewer).clickMenuItem(R.id.viewerDetails);

        assertEquals("2", row(viewer, "Exposure Time"));
    }

    @Test
    public void mapShowsASouthWestPhotoAtNegativeDegreesWithItsAddress() throws Exception {
        ImageViewer viewer = view(-33.5, -58.25);

        shadowOf(viewer).clickMenuItem(R.id.mapMenu);
        mapPic map = Photos.next(viewer, mapPic.class);

        GeoPoint centre = ((MapView) map.findViewById(R.id.mapview)).getMapCenter();
        // The centre is in millionths of a degree: -33.5 gives -33500000 and -58.25 gives
        // -58250000, so south and west both stay negative.
        assertEquals(-33500000, centre.getLatitudeE6());
        assertEquals(-58250000, centre.getLongitudeE6());
        assertEquals("Place -33.5 -58.25 ", ((TextView) map.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void mapOfAPhotoWithoutGpsSaysSo() throws Exception {
        ImageViewer viewer = view(null, null);

        shadowOf(viewer).clickMenuItem(R.id.mapMenu);

        Photos.alert("No GPS data is present");
        // Without GPS the alert replaces the start of the map screen.
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void mapAfterBrowsingFromAGpsPhotoShowsTheShownPhotosOwnPoint() throws Exception {
        secondPhotoWithoutGps();
        ImageViewer viewer = view(-33.5, -58.25);
        // Details are loaded for the GPS photo first, so the map must follow the photo shown after
        // browsing, not the one whose details were read.
        shadowOf(viewer).clickMenuItem(R.id.viewerDetails);

        browse(viewer, 1);
        shadowOf(viewer).clickMenuItem(R.id.mapMenu);

        // room.jpg has no GPS, so the map refuses even though beach.jpg had coordinates.
        Photos.alert("No GPS data is present");
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void aTickedPhotoStandsOnceInTheSelectionAndUntickingFreesIt() throws Exception {
        secondPhotoWithoutGps();
        ImageViewer viewer = view(null, null);
        View select = viewer.findViewById(R.id.image_select);
        select.performClick();

        // Browsing away and back must not add beach.jpg a second time, so the selection still
        // holds one path.
        browse(viewer, 1);
        browse(viewer, 0);
        assertEquals(1, ApplicationController.getSelectedImages().size());
        select.performClick();
        assertTrue(ApplicationController.getSelectedImages().isEmpty());
    }

    @Test
    public void modifyHandsTheShownPhotoToTheEditor() throws Exception {
        ImageViewer viewer = view(null, null);

        shadowOf(viewer).clickMenuItem(R.id.viewerMofify);

        assertEquals(EditMetaData.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        // The selection is replaced by exactly the shown photo's path, which the editor then works
        // on.
        assertEquals(Collections.singletonList(Photos.card("Welratro/beach.jpg").getPath()),
                ApplicationController.getSelectedImages());
    }

    @Test
    public void removeDeletesTheShownPhotoAndGoesHome() throws Exception {
        ImageViewer viewer = view(null, null);

        shadowOf(viewer).clickMenuItem(R.id.viewerRemove);
        Photos.alert("Remove photo?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removal ends with a start of Home, so the test waits for that start before it checks the
        // file.
        Device.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Photos.card("Welratro/beach.jpg").exists());
    }

    @Test
    @Config(shadows = RefusedRescan.class)
    public void removeOnAPlatformThatRefusesTheRescanClosesTheProgress() throws Exception {
        ImageViewer viewer = view(null, null);

        shadowOf(viewer).clickMenuItem(R.id.viewerRemove);
        Photos.alert("Remove photo?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With the rescan broadcast refused, the progress dialog must still close; the file is
        // already gone once the wait ends.
        Device.idleUntil(() -> !viewer.progressDialog.isShowing());
        assertFalse(Photos.card("Welratro/beach.jpg").exists());
    }
}
