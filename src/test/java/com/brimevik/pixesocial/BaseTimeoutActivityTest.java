/*
 * Checks the idle timeout of SocialCameraActivity, whose intent carries a 5000 ms timeout. User
 * interaction restarts the countdown. When the countdown ends, HomeActivity is started as a fresh
 * task. A screen that has been paused and stopped starts nothing.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brimevik.Cameras;
import com.brimevik.TestSettings;
import com.brimevik.pixesocial.activities.HomeActivity;
import com.brimevik.pixesocial.activities.SocialCameraActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseTimeoutActivityTest {

    private static ActivityController<SocialCameraActivity> start() throws Exception {
        TestSettings.load();
        // Camera setup is needed before the camera screen can be built.
        Cameras.install();
        Intent intent = new Intent().putExtra("timeout", 5000L);
        return Robolectric.buildActivity(SocialCameraActivity.class, intent).setup();
    }

    @Test
    public void idleScreenReturnsHomeWithAClearedTask() throws Exception {
        SocialCameraActivity activity = start().get();

        // Four seconds pass, a touch restarts the countdown, and four more pass. That makes 8
        // seconds in all but only 4 since the touch, so the 5000 ms timeout has not yet run out.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.onUserInteraction();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One more second makes 5 seconds since the touch, so the timeout fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these two; any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void stoppedScreenDoesNotReturnHome() throws Exception {
        ActivityController<SocialCameraActivity> controller = start();

        controller.pause().stop();
        // Twice the timeout passes while the screen is stopped.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
