/*
 * Tests MetaData's EXIF reading: signed GPS values as strings and doubles, artist, original date,
 * raw GPS rationals, and an unchanged modified flag. It also tests both
 * ImageProcessor.watermarkBitmap forms. The file form puts a mask in the bottom-right corner and
 * halves a large image. The Drawable form covers all of the bitmap except a 20-pixel right and
 * bottom margin.
 */
package com.welratro.free.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.welratro.free.Device;
import com.welratro.free.Photos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EXIF reader and the watermarking the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void metaDataReadsSignedDegreesAndTheArtist() throws Exception {
        Device.mount();
        File photo = Photos.jpeg("Welratro", "a.jpg", -33.5, -58.25, "2011:07:01 09:00:00", "Alice");

        MetaData metaData = new MetaData(photo.getPath());

        // Negative latitude and longitude stay negative in the strings, with the S and W
        // references added beside them.
        assertArrayEquals(new String[] { "-33.5", "S", "-58.25", "W" }, metaData.getLatitudeLongitudeUsingExifDefault());
        assertArrayEquals(new double[] { -33.5, -58.25 }, metaData.getLatitudeLongitudeUsingJpegMetaData(), 1e-6);
        assertEquals("Alice", metaData.getMetaTagValue(TiffConstants.EXIF_TAG_ARTIST));
        assertEquals("2011:07:01 09:00:00", metaData.getMetaTagValue(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        // Reading tags alone must not mark the metadata as modified.
        assertFalse(metaData.isModified());
    }

    @Test
    public void gpsDegreesWithFractionalSecondsAreNotConvertedWithoutTheirSeconds() throws Exception {
        Device.mount();
        // Latitude 51°28'40.44" and longitude 0°0'5.4" both carry fractional seconds.
        File photo = Photos.jpeg("Welratro", "a.jpg", 51 + 28 / 60.0 + 40.44 / 3600, 5.4 / 3600, null, null);

        // The seconds stay as the rational 1011/25, since 40.44 × 25 = 1011, rather than being
        // dropped.
        assertEquals("51, 28, 1011/25 (40.44)", new MetaData(photo.getPath()).getMetaTagValue(TiffConstants.GPS_TAG_GPS_LATITUDE));
    }

    @Test
    public void fileWatermarkGoesBottomRightAndLargeFilesAreHalved() throws Exception {
        Device.mount();
        // The seeded Random(1) draws the same noise on every run. Noise barely compresses, so the
        // JPEG written at quality 100 comes out large.
        Bitmap noise = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // OR with 0xff000000 forces full alpha, so every pixel is opaque.
                noise.setPixel(x, y, random.nextInt() | 0xff000000);
            }
        }
        File large = new File(Photos.card(""), "large.jpg");
        FileOutputStream out = new FileOutputStream(large);
        noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.RED);

        Bitmap small = ImageProcessor.watermarkBitmap(Device.photo("Welratro", "a.jpg"), mask);
        Bitmap half = ImageProcessor.watermarkBitmap(large, mask);

        // The small photo keeps its width of 160, so it is not halved.
        assertEquals(160, small.getWidth());
        // (155,115) lies inside the red 10x10 mask in the corner. (145,105), ten pixels further up
        // and left, lies outside it.
        assertEquals(Color.RED, small.getPixel(155, 115));
        assertFalse(Color.RED == small.getPixel(145, 105));
        // The large 400x300 image comes back halved to 200x150.
        assertEquals(200, half.getWidth());
        assertEquals(150, half.getHeight());
    }

    @Test
    public void drawableWatermarkCoversAllButATwentyPixelMargin() throws Exception {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);

        // This is the instance form, which takes a Drawable; the file form above is static.
        Bitmap result = new ImageProcessor().watermarkBitmap(source, new ColorDrawable(Color.RED));

        // On a 200x100 bitmap with a 20-pixel margin, the drawable covers x 0–179 and y 0–79. So
        // (179,79) is its last pixel, (180,50) is in the right margin and (50,80) is in the bottom
        // margin.
        assertEquals(Color.RED, result.getPixel(179, 79));
        assertEquals(Color.BLUE, result.getPixel(180, 50));
        assertEquals(Color.BLUE, result.getPixel(50, 80));
    }
}
