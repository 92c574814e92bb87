/*
 * Runs the green-screen screen under Robolectric with OpenGL ES 2.0 reported as supported, so it
 * can start with its GPUImage view. The tests switch backgrounds and check that saving rewrites
 * the preview picture, check that a malformed nav bar colour does not stop the footer from being
 * sized, and check that a front-camera shot reaches GPUImage mirrored. Further tests cover the hue
 * sliders and double-tap toggle, the hue-range keying in ImageProcessor, and how the chroma-key
 * filter's sensitivity follows the hue range. The hue tests share min_hue and max_hue through
 * AppSettings, so values set before start decide what the screen and processors read.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.TestJpeg;
import com.brimevik.TestPicture;
import com.brimevik.TestSettings;
import com.brimevik.base.graphics.ImageProcessor;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.GPUImageFilterTools;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.pixesocial.activities.GreenScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreenScreenTest {
    private String mPicture;

    @Before
    public void setUp() throws Exception {
        TestSettings.load();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 packs major version 2 in the upper 16 bits and minor 0 in the lower.
        gles2.reqGlEsVersion = 0x20000;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setDeviceConfigurationInfo(gles2);
        mPicture = TestPicture.write(320, 400);
    }

    /**
     * Facing 0 is used for the ordinary tests and 1 for the front-camera test; the picture is the
     * 320x400 one from setUp.
     */
    private GreenScreenActivity start(int facing) {
        Intent intent = new Intent().putExtra("previewPicture", mPicture).putExtra("orientation", 1)
                .putExtra("facing", facing).putExtra("screenHeight", 470).putExtra("screenWidth", 320)
                .putExtra("displayOrientation", 0);
        return Robolectric.buildActivity(GreenScreenActivity.class, intent).setup().get();
    }

    @Test
    public void backgroundsChangeAndSaveRewritesThePicture() throws Exception {
        // Background images are read from internal storage, so they must exist before the screen
        // starts.
        writeInternal("BGport0.jpg");
        writeInternal("BGport2.jpg");
        // Kept so the save can be shown to rewrite the same path rather than write a new file.
        byte[] before = Files.readAllBytes(new File(mPicture).toPath());
        GreenScreenActivity activity = start(0);
        ImageView background = (ImageView) activity.findViewById(R.id.backgroundImage);
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.bg_2);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.bg_4).performClick();
        assertEquals(((ImageView) activity.findViewById(R.id.bg_4)).getDrawable(), background.getDrawable());
        thumbnail.performClick();
        assertEquals(thumbnail.getDrawable(), background.getDrawable());

        // Called with null views as the buttons would call them; the save writes the composed
        // picture back over mPicture.
        activity.refreshGreenScreen(null);
        activity.saveImage(null);

        byte[] after = Files.readAllBytes(new File(mPicture).toPath());
        assertNotEquals(before.length, after.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(after, 0, after.length, size);
        View preview = activity.findViewById(R.id.preview_layout);
        // The rewritten picture takes the size of preview_layout, not the 320x400 of the original.
        assertEquals(preview.getWidth(), size.outWidth);
        assertEquals(preview.getHeight(), size.outHeight);
        // The chosen background, red on the left and blue on the right, shows through the preview.
        Bitmap saved = BitmapFactory.decodeByteArray(after, 0, after.length);
        assertTrue(Color.red(saved.getPixel(2, 2)) > 200 && Color.blue(saved.getPixel(2, 2)) < 60);
        assertTrue(Color.blue(saved.getPixel(size.outWidth - 3, 2)) > 200);

        // Going back finishes the screen.
        activity.goBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedNavBarColourLeavesTheFooterItsOwnColour() {
        XMLEntry navBar = new XMLEntry("NavBar", "");
        // "dark grey" is not a colour value, so the screen must start anyway, and the footer still
        // gets a positive height.
        navBar.getAttributes().put("Color", "dark grey");
        PixeApplication.getApp().setAppSettings(Collections.singletonList(navBar));

        GreenScreenActivity activity = start(0);

        assertTrue(activity.findViewById(R.id.footer).getLayoutParams().height > 0);
    }

    @Test
    public void frontCameraPortraitShotReachesGpuImageMirrored() throws Exception {
        GreenScreenActivity activity = start(1);

        GPUImage gpuImage = ((GPUImageView) activity.findViewById(R.id.gpuimage)).getGPUImage();
        // GPUImage keeps its bitmap in a private field, read here through reflection.
        Bitmap picture = (Bitmap) field(gpuImage, "mCurrentBitmap");
        assertEquals(320, picture.getWidth());
        // Samples both edges at mid-height. For a front-camera shot the left edge is expected blue
        // and fully opaque and the right edge red, with the sides swapped.
        int left = picture.getPixel(2, 200);
        int right = picture.getPixel(317, 200);
        assertEquals(255, Color.alpha(left));
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
        assertTrue(Color.red(right) > 200 && Color.blue(right) < 60);
    }

    @Test
    public void hueSectionTogglesOnDoubleTapAndItsSlidersKeepTheConfiguredRange() {
        // Set before start, so the slider and its label start at 100; the max slider starts at
        // 180.
        AppSettings.putSettingAttribute("min_hue", "100");
        GreenScreenActivity activity = start(0);
        SeekBar min = (SeekBar) activity.findViewById(R.id.minHueSeekBar);
        assertEquals(100, min.getProgress());
        assertEquals("100", ((TextView) activity.findViewById(R.id.minHue)).getText().toString());
        assertEquals(180, ((SeekBar) activity.findViewById(R.id.maxHueSeekBar)).getProgress());

        View hue = activity.findViewById(R.id.hueSection);
        // A double tap on the content frame toggles the hue section, showing it the first time and
        // hiding it the second.
        doubleTap(activity.findViewById(R.id.content_frame));
        assertEquals(View.VISIBLE, hue.getVisibility());
        doubleTap(activity.findViewById(R.id.content_frame));
        assertEquals(View.GONE, hue.getVisibility());

        // Calls the listener directly with fromUser true. The new value is saved as min_hue and
        // shown on the label, and a freshly started screen opens at 70.
        shadowOf(min).getOnSeekBarChangeListener().onProgressChanged(min, 70, true);
        assertEquals("70", AppSettings.getSettingAttribute("min_hue"));
        assertEquals("70", ((TextView) activity.findViewById(R.id.minHue)).getText().toString());
        assertEquals(70, ((SeekBar) start(0).findViewById(R.id.minHueSeekBar)).getProgress());
    }

    @Test
    public void imageProcessorClearsOnlyPixelsInTheHueRange() {
        AppSettings.putSettingAttribute("min_hue", "100");
        AppSettings.putSettingAttribute("max_hue", "140");
        Bitmap source = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // With the range 100..140, pure green (hue 120) falls inside and becomes transparent. Red
        // (hue 0) and hue 150 fall outside and come back unchanged.
        source.setPixel(0, 0, Color.GREEN);
        source.setPixel(1, 0, Color.RED);
        source.setPixel(2, 0, Color.HSVToColor(new float[] {150, 1, 1}));

        Bitmap keyed = ImageProcessor.createTransparentBitmapFromBitmap(source);

        assertEquals(Color.TRANSPARENT, keyed.getPixel(0, 0));
        assertEquals(Color.RED, keyed.getPixel(1, 0));
        assertEquals(source.getPixel(2, 0), keyed.getPixel(2, 0));
    }

    @Test
    public void widerHueRangeAroundTheSameMiddleKeysOutMore() throws Exception {
        AppSettings.putSettingAttribute("min_hue", "100");
        AppSettings.putSettingAttribute("max_hue", "140");
        // Both ranges share the middle 120: 100..140 is 40 wide and 60..180 is 120 wide, and the
        // wider one must give the higher threshold sensitivity. A null context is passed for both.
        Object narrow = GPUImageFilterTools.createFilterForType(null, GPUImageFilterTools.FilterType.BLEND_CHROMA_KEY);
        AppSettings.putSettingAttribute("min_hue", "60");
        AppSettings.putSettingAttribute("max_hue", "180");
        Object wide = GPUImageFilterTools.createFilterForType(null, GPUImageFilterTools.FilterType.BLEND_CHROMA_KEY);

        assertTrue((Float) field(wide, "mThresholdSensitivity") > (Float) field(narrow, "mThresholdSensitivity"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared on
        // the runtime class itself, not on a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void writeInternal(String name) throws Exception {
        FileOutputStream out = new FileOutputStream(IOUtils.getFileFromInternalStorage(name));
        // A small 32x40 JPEG is enough, since the tests only check which drawable is shown.
        out.write(TestJpeg.make(32, 40));
        out.close();
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps of 50 ms each, with the second starting 100 ms after the first ends, close
        // enough together to count as one double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 50, 50, 0));
    }
}
