package com.welratro.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welratro.free.activities.Home;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start of the app under Robolectric (see README): mounts storage with one photo in the home
 * folder, registers the host stand-ins, starts the stand-in server, launches the launcher
 * activity, prints what the screen shows and saves it as target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartExample {

    @Test
    public void start() throws Exception {
        Device.mount();
        Device.photo("Welratro", "example.jpg");
        Device.start();
        Device.startServer();

        Home home = Robolectric.buildActivity(Home.class).setup().get();

        View root = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getSimpleName());
        print(root, "  ");

        // The bitmap takes the decor view's size after setup() has laid it out; a zero width or
        // height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative, so it resolves against the working directory of the test run.
        File png = new File("target/home-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints visible views depth first with the same indent at every level, so the output is a
     * flat list. An invisible view hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, a button for example, prints with its text. A view group prints
        // nothing itself, only its children.
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
