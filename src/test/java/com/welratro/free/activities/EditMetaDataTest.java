/*
 * Tests the metadata editor opened from Home's long-press menu. The @Before writes three photos to
 * the Welratro folder with staggered modification times, and the tests expect Home's grid to hold
 * them newest first: new.jpg at 0, old.jpg at 1 and shot.png at 2. Each test sets the export
 * preference, opens Modify on a grid position, changes fields and saves through the menu. It then
 * waits for the activity to finish and reads the tags back with Photos.tag. Exported copies land
 * in WebSafe and are checked for a watermark and a custom-rendered value that differs from the
 * original's.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.utils.MetaData;

import java.io.File;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EditMetaDataTest {

    private File older;
    private File newer;

    @Before
    public void photos() throws Exception {
        Device.mount();
        older = Photos.jpeg("Welratro", "old.jpg", -33.5, 151.25, "2011:07:01 09:00:00", "Alice");
        // The ages are 86400000 ms (one day) here, 3600000 ms (one hour) for new.jpg and 172800000
        // ms (two days) for shot.png, which fixes the grid order 0, 1, 2 that the tests use.
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        newer = Photos.jpeg("Welratro", "new.jpg", 48.5, 2.25, "2011:07:02 09:00:00", "Alice");
        newer.setLastModified(System.currentTimeMillis() - 3600000L);
        Photos.png("Welratro", "shot.png", "Alice").setLastModified(System.currentTimeMillis() - 172800000L);
        Photos.start();
    }

    /** Starts Home, long-presses the photo at the grid position and clicks Modify. */
    private static EditMetaData modify(int position) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        // The long-click listener is called directly with the child at that position, so the
        // context menu acts on that photo. The grid has children only because the looper was idled
        // just before.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        shadowOf(home).clickMenuItem(R.id.homeMofify);
        return Photos.next(home, EditMetaData.class);
    }

    /** With the export option given, opens Modify on the photo at the grid position and types the author Bob. */
    private static EditMetaData authorBob(String exportOption, int position) {
        // The preference is stored before modify builds the editor, so the editor sees it when it
        // saves.
        Photos.prefs().edit().putString("exportPhotosOption", exportOption).commit();
        EditMetaData edit = modify(position);
        ((EditText) edit.findViewById(R.id.author)).setText("Bob");
        return edit;
    }

    private static void save(EditMetaData edit) throws Exception {
        shadowOf(edit).clickMenuItem(R.id.saveMetaData);
    }

    private static void done(EditMetaData edit) throws Exception {
        // Saving runs asynchronously; the edit counts as done once the activity is finishing.
        Device.idleUntil(() -> edit.isFinishing());
    }

    @Test
    public void editRenamesAndWritesAuthorAndDateAndExportsWhenAsked() throws Exception {
        EditMetaData edit = modify(0);
        ((EditText) edit.findViewById(R.id.name)).setText("Trip");
        ((EditText) edit.findViewById(R.id.author)).setText("Bob");
        edit.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so (2012, 2, 5) is 5 March. With no time picked, it is
        // stored as "2012:03:05 00:00:00".
        picker.updateDate(2012, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        save(edit);
        Photos.alert("Do you want to export the edited photos to the Web Safe Photos Album?")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        done(edit);

        File renamed = Photos.card("Welratro/Trip.jpg");
        // Position 0 was new.jpg, so the rename to Trip.jpg removes new.jpg.
        assertFalse(newer.exists());
        assertEquals("Bob", Photos.tag(renamed, TiffConstants.EXIF_TAG_ARTIST));
        assertEquals("2012:03:05 00:00:00", Photos.tag(renamed, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        // The edited original carries custom-rendered "1"; the exported copy carries "2".
        assertEquals("1", Photos.tag(renamed, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
        File exported = Photos.card("WebSafe/Trip.jpg");
        assertEquals("Bob", Photos.tag(exported, TiffConstants.EXIF_TAG_ARTIST));
        assertEquals("2", Photos.tag(exported, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
        assertTrue(Photos.watermarked(exported));
        // Preferences keep a count of modified photos under "modified", and this one edit makes it
        // 1.
        assertEquals(1, Photos.prefs().getInt("modified", 0));
    }

    @Test
    public void nothingToChangeSaysSelectPropertiesToModify() throws Exception {
        EditMetaData edit = modify(0);
        save(edit);
        Photos.alert("Select properties to modify");
        // With no field changed, saving only shows the alert, and the screen stays open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void exportAlwaysCopiesAWatermarkedFileToWebSafeWithoutAsking() throws Exception {
        EditMetaData edit = authorBob("always", 0);
        save(edit);
        done(edit);
        assertTrue(Photos.watermarked(Photos.card("WebSafe/new.jpg")));
        // Only the copy is watermarked; the original in Welratro keeps its pixels.
        assertFalse(Photos.watermarked(newer));
    }

    @Test
    public void exportCopiesAPngWithTextMetadataWatermarked() throws Exception {
        // Position 2 is the PNG, whose metadata is a tEXt chunk rather than EXIF, so export must
        // also handle a non-JPEG.
        EditMetaData edit = authorBob("always", 2);
        save(edit);
        done(edit);
        assertTrue(Photos.watermarked(Photos.card("WebSafe/shot.png")));
    }

    @Test
    public void aFailedExportDismissesTheProgressAndSaysSo() throws Exception {
        EditMetaData edit = authorBob("always", 0);
        // With the WebSafe folder deleted, the export cannot write its copy. The test expects the
        // "Editing failed" toast and the progress dialog dismissed.
        Photos.card("WebSafe").delete();
        save(edit);
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Editing failed"));
        assertFalse(edit.progressDialog.isShowing());
    }

    @Test
    public void exportNeverLeavesWebSafeEmpty() throws Exception {
        EditMetaData edit = authorBob("never", 0);
        save(edit);
        done(edit);
        assertEquals("Bob", Photos.tag(newer, TiffConstants.EXIF_TAG_ARTIST));
        // With "never", the original still gets the author, and WebSafe must hold no files.
        assertEquals(0, Photos.card("WebSafe").list().length);
    }

    @Test
    public void removeDateTimeAndLocationKeepTheAuthor() throws Exception {
        Photos.prefs().edit().putString("exportPhotosOption", "never").commit();
        EditMetaData edit = modify(0);
        edit.findViewById(R.id.remove_date_time).performClick();
        edit.findViewById(R.id.remove_location).performClick();
        save(edit);
        done(edit);
        assertNull(Photos.tag(newer, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        assertNull(Photos.tag(newer, TiffConstants.GPS_TAG_GPS_LATITUDE));
        assertEquals("Alice", Photos.tag(newer, TiffConstants.EXIF_TAG_ARTIST));
    }

    @Test
    public void removeAllLeavesOnlyTheEditMark() throws Exception {
        Photos.prefs().edit().putString("exportPhotosOption", "never").commit();
        EditMetaData edit = modify(0);
        // Remove-all must strip the author, the date and the location, leaving only the
        // custom-rendered mark that the edit itself adds.
        edit.findViewById(R.id.remove_all).performClick();
        save(edit);
        done(edit);
        assertNull(Photos.tag(newer, TiffConstants.EXIF_TAG_ARTIST));
        assertNull(Photos.tag(newer, TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        assertNull(new MetaData(newer.getPath()).getLatitudeLongitudeUsingExifDefault());
        assertEquals("1", Photos.tag(newer, TiffConstants.EXIF_TAG_CUSTOM_RENDERED));
    }

    @Test
    public void locationPickedOnTheMapIsWritten() throws Exception {
        Photos.prefs().edit().putString("exportPhotosOption", "never").commit();
        EditMetaData edit = modify(0);
        edit.findViewById(R.id.geo).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        mapLocation map = Robolectric.buildActivity(mapLocation.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A touch at (60, 200) picks some point on the map. The test does not assume its
        // coordinates; it compares the file with what the result intent carries.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 200, 0));
        map.findViewById(R.id.geo_selection).performClick();
        Intent result = shadowOf(map).getResultIntent();
        shadowOf(edit).receiveResult(request, shadowOf(map).getResultCode(), result);

        save(edit);
        done(edit);
        // A tolerance of 1e-5 degrees allows for rounding as the coordinates pass through the
        // file.
        double[] degrees = new MetaData(newer.getPath()).getLatitudeLongitudeUsingJpegMetaData();
        assertEquals(result.getDoubleExtra("RESULT_GEO_LATITUDE", 0), degrees[0], 1e-5);
        assertEquals(result.getDoubleExtra("RESULT_GEO_LONGTITUDE", 0), degrees[1], 1e-5);
    }

    @Test
    public void renamingASecondBatchToANameInUseGivesAFreeName() throws Exception {
        Photos.prefs().edit().putString("exportPhotosOption", "never").commit();
        EditMetaData first = modify(0);
        ((EditText) first.findViewById(R.id.name)).setText("Trip");
        save(first);
        done(first);

        // The second batch edits old.jpg, at position 1. Trip.jpg is already taken, so old.jpg
        // must become Trip_1.jpg, keeping its Alice artist.
        EditMetaData second = modify(1);
        ((EditText) second.findViewById(R.id.name)).setText("Trip");
        save(second);
        done(second);
        assertFalse(older.exists());
        assertEquals("Alice", Photos.tag(Photos.card("Welratro/Trip_1.jpg"), TiffConstants.EXIF_TAG_ARTIST));
        assertTrue(Photos.card("Welratro/Trip.jpg").exists());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void labelGrowsByTwoPixelsOnAHighDensityScreen() throws Exception {
        EditMetaData edit = modify(0);
        // Inflating the layout afresh gives the label's size from the layout itself. On an hdpi
        // screen the label shown by the activity must be exactly 2 larger.
        TextView plain = (TextView) LayoutInflater.from(edit).inflate(R.layout.edit_metadata, null)
                .findViewById(R.id.hidaen_data_label);
        TextView label = (TextView) edit.findViewById(R.id.hidaen_data_label);
        assertEquals(plain.getTextSize() + 2, label.getTextSize(), 0.01);
    }
}
