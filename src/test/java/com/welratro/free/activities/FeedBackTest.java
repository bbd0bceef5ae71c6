/*
 * Drives the feedback screen reached from Home's info menu and checks where each of its rows
 * leads. The contact and tell-a-friend rows start a chooser that wraps the real intent in
 * EXTRA_INTENT. The rate, other-apps, Facebook and Twitter rows start plain ACTION_VIEW intents
 * whose data string is the page.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedBackTest {

    @Test
    public void everyRowOpensItsPage() throws Exception {
        Device.mount();
        // A photo must be in the home folder before start, because an empty folder makes Home open
        // HomeInfo instead of its grid, and then the info menu could not be reached here.
        Device.photo("Welratro", "a.jpg");
        Photos.start();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.infoMenu);
        FeedBack feedback = Photos.next(home, FeedBack.class);

        feedback.findViewById(R.id.sendusrow).performClick();
        // The row starts a chooser, so the mail intent is read from the chooser's EXTRA_INTENT
        // extra rather than from the started intent itself.
        Intent contact = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "support@vendor.example" }, contact.getStringArrayExtra(Intent.EXTRA_EMAIL));

        feedback.findViewById(R.id.tellfriendrow).performClick();
        Intent tell = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out this app.", tell.getStringExtra(Intent.EXTRA_SUBJECT));

        // rows and pages are parallel arrays: the row at index i must open the page at index i, so
        // an entry added to one needs its partner at the same index in the other.
        int[] rows = { R.id.raterow, R.id.tryotherrow, R.id.likefacebookrow, R.id.followtwitterrow };
        String[] pages = { "https://market.android.com/details?id=com.welratro.free", "http://www.vendor.example",
                "http://www.facebook.com/vendorpage", "http://twitter.com/#!/vendorpage" };
        for (int i = 0; i < rows.length; i++) {
            feedback.findViewById(rows[i]).performClick();
            Intent page = shadowOf(feedback).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }
}
