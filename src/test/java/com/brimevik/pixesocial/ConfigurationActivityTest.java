/*
 * Runs the configuration screen under Robolectric and covers licence loading: a refused key, no
 * connection, a blank key, and a refused sync when settings are already saved. It also covers
 * override fields saved when the screen pauses and shown again when it reopens, and the start
 * button that opens the home screen. Licence checks finish asynchronously, so the tests call the
 * button handlers directly and poll isValidLicenseKey through Wait before asserting.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brimevik.R;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.pixesocial.activities.ConfigurationActivity;
import com.brimevik.pixesocial.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    private static ConfigurationActivity start() {
        return Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Types the key, calls the load handler as the button would, then waits until
     * isValidLicenseKey is written. A non-null check covers both outcomes, "true" and "false".
     */
    private static void load(ConfigurationActivity activity, String key) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.license_key)).setText(key);
        activity.startLoadLicense(activity.findViewById(R.id.load_license_button));
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return AppSettings.getSettingAttribute("isValidLicenseKey") != null;
            }
        });
    }

    @Test
    public void refusedLicenceKeyShowsTheErrorAndStaysInvalid() throws Exception {
        ConfigurationActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_key).getVisibility());

        load(activity, "ABC123");

        assertEquals("false", AppSettings.getSettingAttribute("isValidLicenseKey"));
        // A refused key shows the general error message, and the start button stays INVISIBLE
        // rather than GONE.
        assertEquals(activity.getString(R.string.error_message), latestDialogMessage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void refusedWithoutConnectionShowsTheNetworkMessage() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a refused load shows the network message instead of the general
        // error.
        shadowOf(manager).setActiveNetworkInfo(null);
        ConfigurationActivity activity = start();

        load(activity, "ABC123");

        assertEquals(activity.getString(R.string.network_error_message), latestDialogMessage());
    }

    @Test
    public void emptyKeyRequestsNothing() throws Exception {
        ConfigurationActivity activity = start();

        ((EditText) activity.findViewById(R.id.license_key)).setText("  ");
        // A key of two spaces counts as empty, so nothing is requested.
        activity.startLoadLicense(activity.findViewById(R.id.load_license_button));
        // There is no attribute to poll, so the test waits for background work to settle before
        // checking that nothing was written and no dialog appeared.
        Wait.forBackground();

        assertNull(AppSettings.getSettingAttribute("isValidLicenseKey"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedCachedKeyKeepsTheSavedSettings() throws Exception {
        TestSettings.load();
        ConfigurationActivity activity = start();
        // Marks the key refused after a normal start; the sync is expected to turn it back to
        // "true" by loading the saved data.
        AppSettings.putSettingAttribute("isValidLicenseKey", "false");

        activity.sync(activity.findViewById(R.id.sync_button));
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return "true".equals(AppSettings.getSettingAttribute("isValidLicenseKey"));
            }
        });

        assertEquals("true", AppSettings.getSettingAttribute("isValidLicenseKey"));
        assertTrue(latestDialogMessage().contains("Loading saved data"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void overridesAreShownSavedOnPauseAndShownAgain() throws Exception {
        TestSettings.load();
        AppSettings.putOverridenSettingAttribute("CaptionBodyText", "old caption");
        ActivityController<ConfigurationActivity> controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        ConfigurationActivity activity = controller.get();

        EditText name = (EditText) activity.findViewById(R.id.photo_booth_name);
        EditText hashTag = (EditText) activity.findViewById(R.id.hash_tag);
        EditText caption = (EditText) activity.findViewById(R.id.complete_caption);
        assertEquals("Harbour Party", name.getText().toString());
        // The configured hashtag shows only as a hint, while an override set before start shows as
        // text.
        assertEquals("#harbour", hashTag.getHint().toString());
        assertEquals("old caption", caption.getText().toString());
        assertFalse(activity.findViewById(R.id.facebook_album).isEnabled());

        name.setText("Pier Booth");
        hashTag.setText("#pier");
        // Clearing the caption removes its override on pause instead of saving an empty string.
        caption.setText("");
        ((EditText) activity.findViewById(R.id.sponsor_logo)).setText("logos.example/sponsor.png");
        ((EditText) activity.findViewById(R.id.event_logo)).setText("https://logos.example/event.png");
        ((EditText) activity.findViewById(R.id.min_hue)).setText("100");
        // Pause alone writes the fields, with no save button.
        controller.pause();

        assertEquals("Pier Booth", AppSettings.getOverriddenAttribute("Name", null));
        assertEquals("#pier", AppSettings.getOverriddenAttribute("CaptionHashtagText", null));
        assertNull(AppSettings.getOverriddenAttribute("CaptionBodyText", null));
        assertNull(AppSettings.getOverriddenAttribute("CaptionHeadingText", null));
        assertEquals("http://logos.example/sponsor.png", AppSettings.getOverriddenAttribute("SponsorImageURL", null));
        assertEquals("https://logos.example/event.png", AppSettings.getOverriddenAttribute("EventImageURL", null));
        // min_hue is saved as a plain setting, not as an override.
        assertEquals("100", AppSettings.getSettingAttribute("min_hue"));

        // A new instance reads the saved overrides back into its fields.
        ConfigurationActivity reopened = start();
        assertEquals("Pier Booth", ((TextView) reopened.findViewById(R.id.photo_booth_name)).getText().toString());
        assertEquals("#pier", ((TextView) reopened.findViewById(R.id.hash_tag)).getText().toString());
        assertEquals("100", ((TextView) reopened.findViewById(R.id.min_hue)).getText().toString());
    }

    @Test
    public void startOpensHomeWithTimeoutAndSyncExtras() throws Exception {
        TestSettings.load();
        ConfigurationActivity activity = start();

        activity.startPixe(activity.findViewById(R.id.start_button));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The timeout is read here as an int extra.
        assertEquals(120000, next.getIntExtra("timeout", -1));
        // Only the length of sync_url is compared, and it must match the length of the licence
        // key.
        assertEquals(TestSettings.LICENSE_KEY.length(), next.getStringExtra("sync_url").length());
    }
}
