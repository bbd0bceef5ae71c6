/*
 * Tests adding photos from AddPhotos through SelectPhotos into the Welratro folder, and the ask,
 * always and never rule for removing personal data. photo() puts one photo in each of four other
 * folders, and the AddPhotos rows 0 to 3 are used as Holidays, Party, Screens and Shots in that
 * order. press drives the screens up to the answer, and add also waits for Home. The stored
 * removePhotosOption decides whether the dialog appears at all.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import java.io.File;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The remove-personal-data rules of adding photos. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SelectPhotosTest {

    @Before
    public void photo() throws Exception {
        Device.mount();
        // c.jpg carries GPS, a date and an artist, so stripping can be checked tag by tag.
        Photos.jpeg("Holidays", "c.jpg", -33.5, 151.25, "2011:07:01 09:00:00", "Alice");
        Photos.jpeg("Party", "p.jpg", 10.0, 20.0, null, "Bob");
        Device.photo("Screens", "s.jpg");
        Photos.png("Shots", "s.png", "Alice");
        Photos.start();
    }

    @After
    public void unpaid() {
        ApplicationController.setPaid(false);
    }

    /** Opens bucket row of AddPhotos, taps its photo, clicks Add and answers the dialog if asked. */
    private static SelectPhotos press(int row, boolean answer, boolean dontAsk) throws Exception {
        AddPhotos add = Robolectric.buildActivity(AddPhotos.class).setup().get();
        ((ListView) add.findViewById(android.R.id.list)).performItemClick(null, row, row);
        SelectPhotos select = Photos.next(add, SelectPhotos.class);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) select.findViewById(R.id.gridview);
        // Each bucket holds one photo, so cell 0 is the photo to add.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        select.findViewById(R.id.addBtn).performClick();
        // The dialog only appears while the option is still ask; once always or never is stored,
        // Add goes ahead without it, so the helper skips the clicks.
        if (Photos.prefs().getString("removePhotosOption", "ask").equals("ask")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dontAsk) {
                // The tick makes the answer stick: yes stores always and no stores never, as the
                // tests below check.
                dialog.findViewById(R.id.checkBox).performClick();
            }
            dialog.findViewById(answer ? R.id.yes : R.id.no).performClick();
        }
        return select;
    }

    /** As press, then waits for Home. */
    private static SelectPhotos add(int row, boolean answer, boolean dontAsk) throws Exception {
        SelectPhotos select = press(row, answer, dontAsk);
        // Adding ends with a start of Home, so the helper waits for it before returning.
        Device.idleUntil(() -> shadowOf(select).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        return select;
    }

    @Test
    public void yesRemovesPersonalDataAndWatermarksTheCopy() throws Exception {
        add(0, true, false);

        File copy = Photos.card("Welratro/c.jpg");
        // A yes answer strips the artist, the original date and the GPS latitude and writes a
        // CustomRendered value of "2"; without the tick the option stays ask.
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_ARTIST));
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        assertNull(Photos.tag(copy, TiffConstants.GPS_TAG_GPS_LATITUDE));
        assertEquals("2", Photos.tag(copy, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
        assertTrue(Photos.watermarked(copy));
        assertEquals("ask", Photos.prefs().getString("removePhotosOption", "ask"));
    }

    @Test
    public void savedAlwaysRemovesOnTheNextAddWithoutAsking() throws Exception {
        add(0, true, true);
        assertEquals("always", Photos.prefs().getString("removePhotosOption", "ask"));

        // The false answer here is never used, because the stored always skips the dialog, and the
        // copy is stripped anyway.
        add(1, false, false);

        File copy = Photos.card("Welratro/p.jpg");
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_ARTIST));
        assertEquals("2", Photos.tag(copy, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
    }

    @Test
    public void savedNeverCopiesTheNextAddUnchangedWithoutAsking() throws Exception {
        add(0, false, true);
        assertEquals("never", Photos.prefs().getString("removePhotosOption", "ask"));

        // The true answer here is never used, because the stored never skips the dialog, and the
        // copy keeps its data.
        add(1, true, false);

        File copy = Photos.card("Welratro/p.jpg");
        assertEquals("Bob", Photos.tag(copy, TiffConstants.EXIF_TAG_ARTIST));
        // An unchanged copy keeps Bob as artist and gets no CustomRendered tag.
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
    }

    @Test
    public void yesAddsAPhotoWithoutExifWatermarked() throws Exception {
        // Row 2 is the Screens photo from Device.photo; stripping must not stop it from being
        // added and watermarked.
        add(2, true, false);

        assertTrue(Photos.watermarked(Photos.card("Welratro/s.jpg")));
    }

    @Test
    public void yesAddsAPngWithTextMetadataWatermarked() throws Exception {
        // Row 3 is the PNG, whose artist lives in text metadata rather than EXIF.
        add(3, true, false);

        assertTrue(Photos.watermarked(Photos.card("Welratro/s.png")));
    }

    @Test
    public void aFailedCopyDismissesTheProgressAndSaysSo() throws Exception {
        // With the Welratro folder deleted the copy is expected to fail, and both answers are
        // tried.
        Photos.card("Welratro").delete();
        for (boolean answer : new boolean[] { false, true }) {
            SelectPhotos select = press(0, answer, false);
            // Each round must close the progress dialog and leave a toast starting with Adding
            // photos failed.
            Device.idleUntil(() -> !select.progressDialog.isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adding photos failed"));
            // Resetting the toasts makes the second round read only its own toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void paidBuildWithWatermarkingOffRemovesDataWithoutWatermark() throws Exception {
        ApplicationController.setPaid(true);
        // In the paid state with watermarking turned off, the data is still removed but no
        // CustomRendered tag and no watermark are written.
        Photos.prefs().edit().putBoolean("watermark", false).commit();
        add(0, true, false);

        File copy = Photos.card("Welratro/c.jpg");
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_ARTIST));
        assertNull(Photos.tag(copy, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
        assertFalse(Photos.watermarked(copy));
    }
}
