/*
 * Checks what Home does on launch: a grid with one entry when the home folder holds one photo, and
 * a jump to HomeInfo when it holds none. The device is mounted and started before Home is built,
 * so the folder contents are in place.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.welratro.free.Device;
import com.welratro.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Test
    public void launcherShowsThePhotoOfTheHomeFolderInTheGrid() throws Exception {
        Device.mount();
        Device.photo("Welratro", "beach.jpg");
        Device.start();

        Home home = Robolectric.buildActivity(Home.class).setup().get();

        GridView grid = (GridView) home.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void emptyHomeFolderLandsOnHomeInfo() throws Exception {
        Device.mount();
        Device.start();

        Home home = Robolectric.buildActivity(Home.class).setup().get();

        // With no photos, Home starts HomeInfo during setup, and the recorded intent names that
        // activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeInfo.class.getName(), next.getComponent().getClassName());
    }
}
