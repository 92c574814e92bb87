/*
 * Robolectric tests that start HomeActivity with the same two extras and check four behaviours:
 * agreeing in the photo-rights dialog opens SocialCameraActivity with the timeout, landing images
 * appear only once their files are in private storage, a settings sync leaves the licence
 * attribute at "false", and a right swipe opens ConfigurationActivity only when the Name setting
 * is "pixerules". Each test builds fresh activities through start() after TestSettings.load has
 * run, and reads the started intents from the Robolectric shadow.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brimevik.R;
import com.brimevik.TestJpeg;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.pixesocial.activities.ConfigurationActivity;
import com.brimevik.pixesocial.activities.HomeActivity;
import com.brimevik.pixesocial.activities.SocialCameraActivity;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSettings.load();
    }

    private static HomeActivity start() {
        Intent intent = new Intent().putExtra("timeout", 120000).putExtra("sync_url", "SETTINGSID");
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // its views can be looked up as soon as this returns.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void agreeingToPhotoRightsOpensTheCameraWithTheTimeout() {
        HomeActivity activity = start();

        // The test passes null as the clicked view, so it expects the method to work without one.
        activity.startCameraActivity(null);
        // Lets the posted fragment transaction run, so the dialog fragment can be found by its tag
        // and its dialog exists.
        ShadowLooper.idleMainLooper();
        DialogFragment rights = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filterDialog");
        ((AlertDialog) rights.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work the click posted run before the started intent is read.
        ShadowLooper.idleMainLooper();

        // getNextStartedActivity removes the intent it returns, so a second call would give null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialCameraActivity.class.getName(), next.getComponent().getClassName());
        // The extra was put on the incoming intent as an int, and Bundle.getLong gives the default
        // for an Integer value, so this passes only if the activity puts the timeout on the camera
        // intent as a long.
        assertEquals(120000L, next.getLongExtra("timeout", -1));
    }

    @Test
    public void landingImagesShowOnceTheDownloadSavedThem() {
        HomeActivity before = start();
        // With no files saved yet, both image views start with no drawable.
        assertNull(((ImageView) before.findViewById(R.id.landing_page_top)).getDrawable());
        assertNull(((ImageView) before.findViewById(R.id.landing_page_bottom)).getDrawable());

        // Saved under the names DownloadResourcesTask gives the BasePath's AppImages.
        for (String name : new String[] {"landingpagetop-landscape~ipad.png", "landingpagebottom-Landscape~ipad.png"}) {
            // Each file holds a small 8 by 4 image from TestJpeg; a second activity is started
            // because the first has already filled its views.
            IOUtils.saveFileToPrivateStorage(name, new ByteArrayInputStream(TestJpeg.make(8, 4)));
        }
        HomeActivity activity = start();

        // The saved files are expected to be read while the new activity starts and set as
        // bitmaps.
        assertTrue(((ImageView) activity.findViewById(R.id.landing_page_top)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) activity.findViewById(R.id.landing_page_bottom)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void syncIsRefusedLikeEveryLicenceRequest() throws Exception {
        HomeActivity activity = start();

        // Called as a click handler with no view; the wait below ends once the attribute reads
        // "false".
        activity.syncSettings(null);
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return "false".equals(AppSettings.getSettingAttribute("isValidLicenseKey"));
            }
        });

        // Checked again so the test fails here if the wait ended without the condition holding.
        assertEquals("false", AppSettings.getSettingAttribute("isValidLicenseKey"));
    }

    @Test
    public void swipeOpensConfigurationOnlyForPixerules() {
        HomeActivity other = start();
        swipeRight(other.findViewById(R.id.landing_page_top));
        // With the Name loaded by TestSettings, the swipe starts nothing.
        assertNull(shadowOf(other).getNextStartedActivity());

        // Set before the second activity starts, so that activity sees the override.
        AppSettings.putOverridenSettingAttribute("Name", "pixerules");
        HomeActivity activity = start();
        swipeRight(activity.findViewById(R.id.landing_page_top));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // The configuration intent must carry no_history set to true.
        assertEquals(true, next.getBooleanExtra("no_history", false));
    }

    /**
     * Sends one gesture straight to the view: every event shares the same down time, x goes 10,
     * 100, 200, 300 at a fixed y of 100, and event times step by 20 ms, so the finger covers 290
     * px in 60 ms, about 4.8 px per ms to the right.
     */
    private static void swipeRight(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 300, 100, 0));
    }
}
