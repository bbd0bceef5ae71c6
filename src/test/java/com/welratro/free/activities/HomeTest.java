/*
 * Exercises Home, the grid of photos in the Welratro folder. It covers long-press and tap
 * selection, the select-all toggle, the edit mark on cells, removing, modifying and the share
 * limit, the help and rate dialogs, and the buy button with the paid state. Before each test
 * photos() writes a.jpg an hour old and b.jpg two hours old, and the tests rely on the grid
 * listing newest first, so a.jpg is cell 0 and b.jpg is cell 1. Each test adds any extra files
 * before calling Photos.start. unpaid() clears the paid flag after each test so a paid test does
 * not carry over.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.billing.Consts;
import com.welratro.free.billing.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.io.FileWriter;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTest {

    /**
     * first is the newer of the two photos and sits at grid position 0; second sits at position 1.
     */
    private File first;
    private File second;

    @Before
    public void photos() throws Exception {
        Device.mount();
        first = Photos.jpeg("Welratro", "a.jpg", 48.5, 2.25, null, "Alice");
        // One and two hours back in milliseconds; these ages fix the newest-first order that the
        // remove test depends on.
        first.setLastModified(System.currentTimeMillis() - 3600000L);
        second = Photos.jpeg("Welratro", "b.jpg", null, null, null, "Alice");
        second.setLastModified(System.currentTimeMillis() - 7200000L);
    }

    @After
    public void unpaid() {
        // setPaid changes state held statically in ApplicationController, so it is turned off here
        // after every test.
        ApplicationController.setPaid(false);
    }

    private static Home home() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Idling the main looper lets work the activity posted during setup run before the test
        // reads the grid.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static GridView grid(Home home) {
        return (GridView) home.findViewById(R.id.gridview);
    }

    private static boolean ticked(Home home, int position) {
        // getChildAt counts visible children, not adapter positions, so on a scrolled grid index 0
        // is the first visible cell.
        return grid(home).getChildAt(position).findViewById(R.id.overlay_tick).getVisibility() == View.VISIBLE;
    }

    @Test
    public void longPressThenTapSelectsAndSelectAllClears() throws Exception {
        Photos.start();
        Home home = home();
        GridView grid = grid(home);

        // A long press enters selection, after which a plain tap selects a cell instead of opening
        // the viewer, which is why no activity is expected to start.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(ticked(home, 0) && ticked(home, 1));
        assertEquals(2, ApplicationController.getSelectedImages().size());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With every photo already selected, select all works as a toggle and clears the whole
        // selection.
        shadowOf(home).clickMenuItem(R.id.homeSelectAll);
        assertFalse(ticked(home, 0) || ticked(home, 1));
        assertEquals(0, ApplicationController.getSelectedImages().size());
    }

    @Test
    public void selectAllWithSomeSelectedSelectsEveryPhoto() throws Exception {
        // A third photo lets the test select one cell only and see that select all then adds the
        // rest rather than clearing.
        Device.photo("Welratro", "c.jpg");
        Photos.start();
        Home home = home();
        GridView grid = grid(home);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);

        shadowOf(home).clickMenuItem(R.id.homeSelectAll);
        // With a partial selection, select all selects all three cells, unlike the full-selection
        // case above.
        assertTrue(ticked(home, 0) && ticked(home, 1) && ticked(home, 2));
        assertEquals(3, ApplicationController.getSelectedImages().size());
    }

    @Test
    public void aCameraPhotoMarkedNormalProcessingShowsNoEditMark() throws Exception {
        TiffOutputSet set = new TiffOutputSet();
        // One SHORT whose two bytes are zero gives CustomRendered the value 0, which EXIF defines
        // as normal processing.
        set.getOrCreateExifDirectory().add(new TiffOutputField(TiffConstants.EXIF_TAG_CUSTOM_RENDERED,
                TiffFieldTypeConstants.FIELD_TYPE_SHORT, 1, new byte[] { 0, 0 }));
        // The rewrite goes to a temporary file in the same folder and is renamed over the original
        // afterwards, since ExifRewriter reads the source while it writes the output.
        File tmp = new File(first.getParent(), "exif.tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        new ExifRewriter().updateExifMetadataLossless(first, out, set);
        out.close();
        tmp.renameTo(first);
        Photos.start();
        // A photo tagged as normal processing must leave the edit overlay hidden.
        assertEquals(View.GONE, grid(home()).getChildAt(0).findViewById(R.id.overlay_welratro).getVisibility());
    }

    @Test
    public void selectAllOnAScrolledGridKeepsTheSelectedCellTickedAndClearsEveryPhoto() throws Exception {
        // Forty extra photos plus a.jpg and b.jpg make 42, the count asserted after select all.
        for (int i = 0; i < 40; i++) {
            Device.photo("Welratro", "p" + i + ".jpg");
        }
        Photos.start();
        Home home = home();
        GridView grid = grid(home);
        // setSelection(36) scrolls the grid, idling 100 ms lets the scroll settle, and the check
        // that first > 0 proves the grid moved.
        grid.setSelection(36);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Child 0 is the first visible cell, which sits at adapter position first, so the long
        // press passes that position rather than 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), first, first);

        shadowOf(home).clickMenuItem(R.id.homeSelectAll);
        // The long-pressed cell, child 0 of the scrolled grid, must stay ticked while all 42
        // photos become selected; a second press then clears every one.
        assertTrue(ticked(home, 0));
        assertEquals(42, ApplicationController.getSelectedImages().size());
        shadowOf(home).clickMenuItem(R.id.homeSelectAll);
        assertEquals(0, ApplicationController.getSelectedImages().size());
    }

    @Test
    public void removeDeletesTheSelectedPhotoAndRescans() throws Exception {
        Photos.start();
        Home home = home();
        GridView grid = grid(home);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);

        shadowOf(home).clickMenuItem(R.id.homeRemove);
        // Photos.alert finds the shown alert with this message, and its positive button confirms
        // the removal.
        Photos.alert("Remove selected photos?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removal ends with Home starting Home again, so the test waits for that start before it
        // checks the files.
        Device.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Only cell 1 was selected, so b.jpg is gone and a.jpg remains.
        assertFalse(second.exists());
        assertTrue(first.exists());
        // A fresh Home lists a single photo, so the deleted file no longer appears after the
        // rescan.
        assertEquals(1, grid(home()).getAdapter().getCount());
    }

    @Test
    public void modifyWithNothingSelectedSaysSelectPhotosToModify() throws Exception {
        Photos.start();
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.homeMofify);
        Photos.alert("Select photos to modify");
        // Without a selection the alert replaces any start of the editor.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sharingMoreThanTheLimitIsRefused() throws Exception {
        // Nine more photos and the two from photos() make eleven, one over the limit of ten named
        // in the alert.
        for (int i = 0; i < 9; i++) {
            Device.photo("Welratro", "more" + i + ".jpg");
        }
        Photos.start();
        Home home = home();

        shadowOf(home).clickMenuItem(R.id.homeSelectAll);
        assertEquals(11, ApplicationController.getSelectedImages().size());
        shadowOf(home).clickMenuItem(R.id.homeShare);

        Photos.alert("You can share upto 10 images at once");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void helpTutorialShowsUntilDontShowIsTicked() throws Exception {
        Photos.start();
        // Removing the helpTutorial key makes the tutorial due again on this start.
        Photos.prefs().edit().remove("helpTutorial").commit();
        Home home = home();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.helpdilog),
                ((TextView) help.findViewById(R.id.dialogTitle)).getText().toString());

        help.findViewById(R.id.checkBox).performClick();
        help.findViewById(R.id.dismiss).performClick();
        assertFalse(help.isShowing());
        // Ticking the don't-show box and dismissing stores helpTutorial as false.
        assertFalse(Photos.prefs().getBoolean("helpTutorial", true));
        home();
        // A second Home shows no new dialog, so the latest dialog is still the one dismissed
        // above.
        assertEquals(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptAtFivePhotosOpensTheMarketAndDontAskIsKept() throws Exception {
        ApplicationController app = Photos.start();
        // A photo counter of five makes the next Home show the rate prompt.
        app.addToPhotoCounter(5);
        Home home = home();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dilogtext),
                ((TextView) rate.findViewById(R.id.dialogTitle)).getText().toString());

        rate.findViewById(R.id.checkBox).performClick();
        rate.findViewById(R.id.yes).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals("https://market.android.com/details?id=com.welratro.free", market.getDataString());
        // Ticking don't-ask and then pressing yes stores dontAsk as the string "true"; it is read
        // with getString, not as a boolean.
        assertEquals("true", Photos.prefs().getString("dontAsk", ""));

        app.setdismissbox(true);
        Home next = home();
        // With the flag set through setdismissbox, the next Home starts the view intent straight
        // away and shows no new dialog.
        assertEquals(Intent.ACTION_VIEW, shadowOf(next).getNextStartedActivity().getAction());
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptDeclinedForGoodStaysAwayAndHomeStillWorks() throws Exception {
        // The Holidays photo lies outside the home folder, so the grid count below stays at the
        // two photos from photos().
        Device.photo("Holidays", "h.jpg");
        ApplicationController app = Photos.start();
        app.addToPhotoCounter(5);
        home();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.checkBox).performClick();
        rate.findViewById(R.id.no).performClick();
        // Ticking don't-ask and pressing no stores dontAsk as "false".
        assertEquals("false", Photos.prefs().getString("dontAsk", ""));

        app.setdismissbox(true);
        Home next = home();
        assertEquals(rate, ShadowDialog.getLatestDialog());
        // Declining for good must still leave a working grid and add button.
        assertEquals(2, grid(next).getAdapter().getCount());
        next.findViewById(R.id.add_photo).performClick();
        assertEquals(AddPhotos.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyOnAnUnbillableDeviceStaysUnpaidUntilAPurchaseArrives() throws Exception {
        Photos.start();
        Home home = home();
        View buy = home.findViewById(R.id.buy);
        buy.performClick();
        // The test environment offers no billing, so pressing buy must leave the app unpaid and
        // the button still visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApplicationController.isPaid());
        assertEquals(View.VISIBLE, buy.getVisibility());

        // Only a PURCHASED response for the paid product id, delivered through ResponseHandler,
        // sets the paid flag; a new Home then hides buy.
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "com.welratro.android.paid", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationController.isPaid());
        assertEquals(View.GONE, home().findViewById(R.id.buy).getVisibility());
    }

    @Test
    public void startRestoresThePaidStateFromWelratroPaid() throws Exception {
        // A welratro.paid file holding isPaid=true under the app's folder on external storage is
        // what start reads to restore the paid state.
        File dir = Environment.getExternalStoragePublicDirectory("Android/data/com.welratro.free");
        dir.mkdirs();
        FileWriter paid = new FileWriter(new File(dir, "welratro.paid"));
        paid.write("isPaid=true\n");
        paid.close();
        // Clearing the flag first means isPaid can only come back true from the file.
        ApplicationController.setPaid(false);
        Device.start();

        Home home = home();
        assertTrue(ApplicationController.isPaid());
        assertEquals(View.GONE, home.findViewById(R.id.buy).getVisibility());
        // Being paid hides both the buy button and the grid footer.
        assertEquals(View.GONE, home.findViewById(R.id.gridFooter).getVisibility());
        // Start is also expected to create a WebSafe folder on the card.
        assertTrue(Photos.card("WebSafe").isDirectory());
    }
}
