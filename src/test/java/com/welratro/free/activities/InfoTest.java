/*
 * Checks the Info screen's counters, texts and ad for the free and the paid state. info() builds
 * HomeInfo directly and taps its info button to reach Info. The counts come from the modified and
 * shared preferences, which are written before Info opens. unpaid() clears the paid flag that the
 * paid test sets.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InfoTest {

    @After
    public void unpaid() {
        ApplicationController.setPaid(false);
    }

    /** Opens Info from the info button of HomeInfo, the screen of an empty home folder. */
    private static Info info() throws Exception {
        // HomeInfo is built without Home, so these tests do not depend on the contents of the home
        // folder.
        HomeInfo homeInfo = Robolectric.buildActivity(HomeInfo.class).setup().get();
        homeInfo.findViewById(R.id.info).performClick();
        return Photos.next(homeInfo, Info.class);
    }

    private static String text(Info info, int id) {
        // Every field read here is a TextView; the cast fails for any other id.
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void freeBuildShowsTheCountsTheFreeTextsAndTheAd() throws Exception {
        Device.mount();
        Photos.start();
        // The counts are written after start and before Info is built, so they are in place by the
        // time Info reads them.
        Photos.prefs().edit().putInt("modified", 2).putInt("shared", 3).commit();

        Info info = info();

        // Each counter is its label followed by the stored number.
        assertEquals("Photos modified: 2", text(info, R.id.modified));
        assertEquals("Photos shared: 3", text(info, R.id.shared));
        assertEquals(info.getString(R.string.info_text_free_2), text(info, R.id.info_text_2));
        assertEquals(info.getString(R.string.info_text_free_3), text(info, R.id.info_text_3));
        // In the free state the ad stays visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_ad).getVisibility());
    }

    @Test
    public void paidBuildShowsThePaidTextsWithoutAd() throws Exception {
        Device.mount();
        Photos.start();
        // Setting paid before Info opens switches both texts and hides the ad.
        ApplicationController.setPaid(true);

        Info info = info();

        // This test writes no modified preference, so the counter falls back to 0.
        assertEquals("Photos modified: 0", text(info, R.id.modified));
        assertEquals(info.getString(R.string.info_text_paid_2), text(info, R.id.info_text_2));
        assertEquals(info.getString(R.string.info_text_paid_3), text(info, R.id.info_text_3));
        assertEquals(View.GONE, info.findViewById(R.id.info_ad).getVisibility());
    }
}
