package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brimevik.R;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.pixesocial.activities.ConfigurationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void refusedLicenceKeyShowsTheErrorAndStaysInvalid() throws Exception {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        EditText key = (EditText) activity.findViewById(R.id.license_key);
        assertNotNull(key);

        key.setText("ABC123");
        activity.startLoadLicense(activity.findViewById(R.id.load_license_button));
        waitForBackground();

        assertEquals("false", AppSettings.getSettingAttribute("isValidLicenseKey"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_license_button).getVisibility());
        assertNotNull(dialog);
    }

    static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
