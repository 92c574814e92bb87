/*
 * Checks two image helpers. Exif.getOrientation turns an EXIF orientation tag into the clockwise
 * degrees to turn the picture. ImageUtils.findBestSampleSize picks the power-of-two decode sample
 * size for a target box.
 */
package com.brimevik.base;

import static org.junit.Assert.assertEquals;

import com.brimevik.TestJpeg;
import com.brimevik.base.utils.Exif;
import com.brimevik.base.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    @Test
    public void exifOrientationGivesTheDegreesToTurn() {
        byte[] jpeg = TestJpeg.make(8, 8);
        assertEquals(0, Exif.getOrientation(jpeg));
        assertEquals(0, Exif.getOrientation(TestJpeg.withOrientation(jpeg, 1)));
        assertEquals(90, Exif.getOrientation(TestJpeg.withOrientation(jpeg, 6)));
        assertEquals(180, Exif.getOrientation(TestJpeg.withOrientation(jpeg, 3)));
        assertEquals(270, Exif.getOrientation(TestJpeg.withOrientation(jpeg, 8)));
        // Bytes that are no JPEG give 0 rather than an error.
        assertEquals(0, Exif.getOrientation(new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoThatStillCoversTheTarget() {
        assertEquals(1, ImageUtils.findBestSampleSize(400, 300, 800, 600));
        assertEquals(2, ImageUtils.findBestSampleSize(1600, 1200, 800, 600));
        // A sample size of 4 would shrink 3000x2000 to 750x500, which is narrower than 800, so 2
        // is the largest that still covers 800x600.
        assertEquals(2, ImageUtils.findBestSampleSize(3000, 2000, 800, 600));
        assertEquals(4, ImageUtils.findBestSampleSize(3200, 2400, 800, 600));
        // A target of -1 by -1 leaves the image at full size.
        assertEquals(1, ImageUtils.findBestSampleSize(3200, 2400, -1, -1));
    }
}
