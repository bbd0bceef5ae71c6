/*
 * Covers e-mail and MMS sharing: the intent Sharing starts, the watermarked temp copy it carries,
 * the signature text and the "shared" counter. Before each test one JPEG with an artist tag is
 * created. share() goes from Home's long press and Share item to the chosen button and returns the
 * first activity intent Sharing starts. Further cases cover a PNG selected directly, MMS falling
 * back to a chooser, and a paid build with watermark and signature off. The static paid flag is
 * reset after every test.
 */
package com.welratro.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.welratro.free.Device;
import com.welratro.free.Photos;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharingTest {

    private File photo;

    @Before
    public void photo() throws Exception {
        Device.mount();
        // The artist tag given here is what the e-mail test expects to survive in the shared copy.
        photo = Photos.jpeg("Welratro", "a.jpg", 48.5, 2.25, null, "Alice");
        Photos.start();
    }

    @After
    public void unpaid() {
        ApplicationController.setPaid(false);
    }

    /** Long-presses the photo on Home, clicks Share and then the button of the Sharing screen. */
    private static Intent share(int button) throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(home).clickMenuItem(R.id.homeShare);
        Sharing sharing = Photos.next(home, Sharing.class);
        sharing.findViewById(button).performClick();
        // The intent is started only after work that needs idling, so this polls until a start is
        // recorded; peek leaves it queued for getNextStartedActivity.
        Device.idleUntil(() -> shadowOf(sharing).peekNextStartedActivity() != null);
        return shadowOf(sharing).getNextStartedActivity();
    }

    @Test
    public void emailSendsAWatermarkedCopyWithTheSignatureAndCountsTheShare() throws Exception {
        Intent email = share(R.id.shareByEmail);

        // E-mail uses a multiple-stream send; the first stream is the .welratro_temp copy, still
        // tagged with the artist and watermarked, and the trimmed body is the signature.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        ArrayList<Uri> streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File sent = new File(streams.get(0).getPath());
        assertEquals(Photos.card(".welratro_temp/a.jpg"), sent);
        assertEquals("Alice", Photos.tag(sent, TiffConstants.EXIF_TAG_ARTIST));
        assertTrue(Photos.watermarked(sent));
        assertEquals("Shared with Welratro Photo Privacy Editor",
                email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        assertEquals(1, Photos.prefs().getInt("shared", 0));
    }

    @Test
    public void mmsSendsTheFirstPhotoWithTheSignature() throws Exception {
        Intent mms = share(R.id.shareByMMS);

        // MMS names the stock messaging compose activity directly, with the temp copy as its
        // single stream and the signature in sms_body.
        assertEquals("com.android.mms.ui.ComposeMessageActivity", mms.getComponent().getClassName());
        assertEquals(Uri.fromFile(Photos.card(".welratro_temp/a.jpg")), mms.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Shared with Welratro Photo Privacy Editor", mms.getStringExtra("sms_body"));
        assertEquals(1, Photos.prefs().getInt("shared", 0));
    }

    @Test
    public void mmsWithoutTheStockMessagingAppOffersTheAppsThatSendThePhoto() throws Exception {
        // With checkActivities on, starting an intent nothing resolves throws, so the explicit MMS
        // component fails; registering the platform chooser lets the chooser fallback start
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo platformChooser = new ResolveInfo();
        platformChooser.activityInfo = new ActivityInfo();
        platformChooser.activityInfo.packageName = "android";
        platformChooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), platformChooser);

        Intent chooser = share(R.id.shareByMMS);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an MMS intent with the same stream and body.
        Intent mms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(Photos.card(".welratro_temp/a.jpg")), mms.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Shared with Welratro Photo Privacy Editor", mms.getStringExtra("sms_body"));
    }

    @Test
    public void emailSendsAWatermarkedCopyOfAPngThatCarriesText() throws Exception {
        // The PNG is selected straight into ApplicationController without Home, and its copy keeps
        // the .png name.
        File screenshot = Photos.png("Welratro", "b.png", "Camera");
        ApplicationController.setSelectedImages(new ArrayList<String>(List.of(screenshot.getPath())));
        Sharing sharing = Robolectric.buildActivity(Sharing.class).setup().get();

        sharing.findViewById(R.id.shareByEmail).performClick();
        Device.idleUntil(() -> shadowOf(sharing).peekNextStartedActivity() != null);

        ArrayList<Uri> streams = shadowOf(sharing).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File sent = new File(streams.get(0).getPath());
        assertEquals(Photos.card(".welratro_temp/b.png"), sent);
        assertTrue(Photos.watermarked(sent));
    }

    @Test
    public void paidBuildWithWatermarkAndSignatureOffSendsTheOriginalAlone() throws Exception {
        // With paid on and both preferences off, the original file itself is sent unwatermarked
        // and no body text is added.
        ApplicationController.setPaid(true);
        Photos.prefs().edit().putBoolean("watermark", false).putBoolean("signature", false).commit();

        Intent email = share(R.id.shareByEmail);

        ArrayList<Uri> streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(photo, new File(streams.get(0).getPath()));
        assertFalse(Photos.watermarked(photo));
        assertNull(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }
}
