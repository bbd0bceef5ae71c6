/*
 * Drives the Settings screen, opened from Home's menu, and checks what saving does. The chosen
 * options land in shared preferences and in the ApplicationController, and the saved author later
 * prefills the metadata editor. A name typed into "taken by" without ticking include author is
 * refused with an alert. Labels grow on an hdpi screen. Each test starts from one photo on the
 * mounted device and a Home activity built in setup, and open() is the shared route from Home's
 * menu to a settled Settings activity.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    /**
     * Built fresh for each test; Settings is launched from it, and the first test returns to it to
     * open the metadata editor.
     */
    private Home home;

    @Before
    public void photo() throws Exception {
        Device.mount();
        Photos.jpeg("Welratro", "a.jpg", null, null, null, "Alice");
        Photos.start();
        // Home is built after Photos.start, so its grid already holds the one photo created above,
        // which the first test long-presses.
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Clicks the settings item on Home, takes the activity it started, and idles the main looper
     * so pending view work is done before any view is read.
     */
    private Settings open() {
        shadowOf(home).clickMenuItem(R.id.settingMenu);
        Settings settings = Photos.next(home, Settings.class);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void saveKeepsTheChoicesAndTheEditorTakesTheAuthor() throws Exception {
        Settings settings = open();
        // The watermark option row starts hidden, yet the save below is still expected to store
        // watermark as true.
        assertEquals(View.GONE, settings.findViewById(R.id.welratro_watermark_option).getVisibility());
        settings.findViewById(R.id.include_author).performClick();
        ((EditText) settings.findViewById(R.id.taken_by)).setText("Bob");
        settings.findViewById(R.id.welratro_tutorial_box).performClick();
        ((Spinner) settings.findViewById(R.id.autoremove)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.exportphotos)).setSelection(0);
        // Runs the main-looper work queued by the clicks and spinner selections before the save
        // item is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(settings).clickMenuItem(R.id.saveSettings);

        assertTrue(settings.isFinishing());
        SharedPreferences prefs = Photos.prefs();
        assertEquals("always", prefs.getString("removePhotosOption", ""));
        assertEquals("never", prefs.getString("exportPhotosOption", ""));
        // The controller's export and remove values must agree with the stored preferences, so
        // saving has to update both.
        ApplicationController controller = (ApplicationController) settings.getApplication();
        assertEquals("never", controller.getExportValue());
        assertEquals("always", controller.getRemoveValue());
        assertEquals("Bob", prefs.getString("takenBy", ""));
        assertTrue(prefs.getBoolean("helpTutorial", false));
        assertTrue(prefs.getBoolean("watermark", false));

        // Back on Home: idling lets it resume, a long press on the first grid cell selects the
        // photo, and the modify item opens the metadata editor, whose author field must hold the
        // name saved in Settings.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(home).clickMenuItem(R.id.homeMofify);
        EditMetaData edit = Photos.next(home, EditMetaData.class);
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.author)).getText().toString());
    }

    @Test
    public void takenByWithoutIncludeAuthorIsRefused() throws Exception {
        Settings settings = open();
        ((EditText) settings.findViewById(R.id.taken_by)).setText("Bob");

        shadowOf(settings).clickMenuItem(R.id.saveSettings);

        // The alert text is checked, the screen stays open, and no takenBy key is written.
        Photos.alert("Check include author before leaving the screen");
        assertFalse(settings.isFinishing());
        assertFalse(Photos.prefs().contains("takenBy"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void labelsGrowByTwoPixelsOnAHighDensityScreen() throws Exception {
        Settings settings = open();
        // Inflating the same layout directly gives the label's size before Settings adjusts it, so
        // the difference isolates the screen's own change; with hdpi qualifiers it must be 2
        // pixels, within 0.01.
        TextView plain = (TextView) LayoutInflater.from(settings).inflate(R.layout.settings, null)
                .findViewById(R.id.welratro_watermark_label);
        TextView label = (TextView) settings.findViewById(R.id.welratro_watermark_label);
        assertEquals(plain.getTextSize() + 2, label.getTextSize(), 0.01);
    }
}
