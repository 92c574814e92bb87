/*
 * Drives SocialCameraActivity with JpegCamera as the shadow camera. Each shot returns a 40x20 JPEG
 * tagged with orientation 6, which Exif.getOrientation reads as 90 degrees. The tests cover the
 * shutter's upright output and the intent to the caption screen. They also check that a failed
 * save or a gallery pick without a file opens no next screen. The rest cover the camera chosen on
 * a back-only device, the self-timer, a remembered flip and the flash menu. A last test checks the
 * licence load that starts when the key was never cached.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brimevik.Cameras;
import com.brimevik.JpegCamera;
import com.brimevik.Logos;
import com.brimevik.R;
import com.brimevik.TestJpeg;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.Exif;
import com.brimevik.pixesocial.activities.SocialAddBubbleActivity;
import com.brimevik.pixesocial.activities.SocialCameraActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class CameraScreenTest {

    @Before
    public void setUp() {
        Cameras.install();
        // Set before each test, since every picture the shadow camera takes returns these bytes.
        JpegCamera.sJpeg = TestJpeg.withOrientation(TestJpeg.make(40, 20), 6);
    }

    private static SocialCameraActivity start() throws Exception {
        TestSettings.load();
        Logos.save();
        // A 120000 ms timeout keeps the idle return home from firing during a test.
        return Robolectric.buildActivity(SocialCameraActivity.class, new Intent().putExtra("timeout", 120000L))
                .setup().get();
    }

    @Test
    public void shutterSavesTheUprightPictureAndOpensAddCaption() throws Exception {
        SocialCameraActivity activity = start();
        Logos.assertInsideTheWindow(activity);

        activity.findViewById(R.id.shutterButton).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialAddBubbleActivity.class.getName(), next.getComponent().getClassName());
        // The front camera is the one open by default.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, next.getIntExtra("facing", -1));
        assertFalse(next.getBooleanExtra("fromCameraRoll", true));
        assertEquals(90, next.getIntExtra("displayOrientation", -1));
        assertEquals(true, next.hasExtra("orientation") && next.hasExtra("screenWidth") && next.hasExtra("screenHeight"));
        File picture = new File(next.getStringExtra("previewPicture"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), size);
        // Turning the 40x20 picture a quarter gives 20x40 pixels. Its orientation tag then reads
        // 0, so nothing turns it again.
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
        assertEquals(0, Exif.getOrientation(Files.readAllBytes(picture.toPath())));
    }

    @Test
    public void aPictureThatCannotBeStoredOpensNoNextScreen() throws Exception {
        SocialCameraActivity activity = start();
        // Files where the pictures folder and the cache, its stand-in, belong: the picture's own
        // folder cannot be made in either.
        File[] folders = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getCacheDir()};
        for (File folder : folders) {
            folder.renameTo(new File(folder.getPath() + ".saved"));
            // Plain files now take both folder names, so saving the picture fails.
            assertTrue(folder.createNewFile());
        }
        try {
            activity.findViewById(R.id.shutterButton).performClick();
            ShadowLooper.idleMainLooper();

            // When the picture cannot be stored, no next screen opens.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            for (File folder : folders) {
                folder.delete();
                new File(folder.getPath() + ".saved").renameTo(folder);
            }
        }
    }

    @Test
    public void aGalleryPickWithoutAFilePathOpensNoNextScreen() throws Exception {
        SocialCameraActivity activity = start();
        Fragment camera = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The result for request code 1999 carries a content URI that no provider serves, so no
        // file path can be found for it.
        camera.onActivityResult(1999, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://no.such.provider/images/1")));

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDeviceWithOnlyABackCameraOpensIt() throws Exception {
        // Only one camera, a back one with id 0, is left on the device.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        SocialCameraActivity activity = start();

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The preview area holds exactly one child once the camera opens.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void timerCountsDownThenShoots() throws Exception {
        SocialCameraActivity activity = start();
        TextView count = (TextView) activity.findViewById(R.id.timerText);

        activity.findViewById(R.id.timerButton).performClick();
        // The countdown shows 6 as soon as the timer starts, and 5 after 1200 ms.
        assertEquals("6", count.getText().toString());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals("5", count.getText().toString());

        // Five more seconds finish the countdown, and the shot opens the caption screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(SocialAddBubbleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flipSwitchesCameraAndIsRemembered() throws Exception {
        SocialCameraActivity activity = start();
        // Camera ids here match the facing constants: back is 0 and front is 1.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.flip_camera).performClick();

        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // The flip is saved as a device setting, so the next start opens the back camera again.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, AppSettings.getDeviceIntSetting("cameraDirection", -1));
        start();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashMenuLabelSetsTheMode() throws Exception {
        // The flash controls are checked with the device reporting a flash and the back camera
        // selected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AppSettings.putDeviceIntSetting("cameraDirection", Camera.CameraInfo.CAMERA_FACING_BACK);
        SocialCameraActivity activity = start();
        View flashAuto = activity.findViewById(R.id.camera_flash_auto);
        assertEquals(View.VISIBLE, flashAuto.getVisibility());

        flashAuto.performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) menu.getContentView().findViewById(R.id.dropDownList);
        // The third menu item is Flash Off, and clicking it sets that mode.
        assertEquals("Flash Off", ((com.brimevik.base.adapters.BaseMenuItem) list.getAdapter().getItem(2)).getTitle());
        list.performItemClick(null, 2, 2);

        // The mode is read back from camera 0, the back camera in use.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_flash_off).getVisibility());
        // Picking an item also closes the menu.
        assertFalse(menu.isShowing());
    }

    @Test
    public void missingLogoSettingsLoadTheLicenceWhichIsRefused() throws Exception {
        // Without TestSettings.load and with a key that was never cached, starting the screen
        // makes it load the licence.
        AppSettings.putSettingAttribute("license_key", "UNCACHED");
        Robolectric.buildActivity(SocialCameraActivity.class, new Intent().putExtra("timeout", 120000L)).setup();

        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                // Waits until the licence check writes its result, whichever way it goes.
                return AppSettings.getSettingAttribute("isValidLicenseKey") != null;
            }
        });

        assertEquals("false", AppSettings.getSettingAttribute("isValidLicenseKey"));
    }
}
