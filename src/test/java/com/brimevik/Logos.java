/*
 * A test helper for the three logo images. save writes one green PNG under three names into
 * private storage. assertInsideTheWindow checks that each logo view is visible, has a drawable and
 * lies wholly within the decor view.
 */
package com.brimevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.brimevik.base.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The settings' three logos, green, saved where the download leaves them, and where they show. */
public final class Logos {
    /**
     * The views that assertInsideTheWindow checks, in this order.
     */
    public static final int[] IDS = {R.id.eventImage, R.id.sponsorImage, R.id.poweredByImage};

    private Logos() {
    }

    public static void save() {
        // A 20 by 10 bitmap filled green, compressed once to PNG at quality 100.
        Bitmap green = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String name : new String[] {"eventlogo.png", "sponsorlogo.png", "poweredlogo.png"}) {
            // A new stream for each file, since reading one stream would leave it empty for the
            // next.
            IOUtils.saveFileToPrivateStorage(name, new ByteArrayInputStream(png.toByteArray()));
        }
    }

    /** Each logo shows its picture wholly inside the window. */
    public static void assertInsideTheWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        for (int id : IDS) {
            ImageView logo = (ImageView) activity.findViewById(id);
            // Receives x and y relative to the window.
            int[] at = new int[2];
            logo.getLocationInWindow(at);
            assertEquals(View.VISIBLE, logo.getVisibility());
            assertNotNull(logo.getDrawable());
            // All four edges must lie inside the window. For example, a 100 px wide logo at x 20
            // passes in a window 120 wide and fails in one 119 wide.
            assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + logo.getWidth() <= window.getWidth()
                    && at[1] + logo.getHeight() <= window.getHeight());
        }
    }
}
