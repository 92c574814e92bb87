package com.brimevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.brimevik.TestPicture;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.tasks.CreateImageTask;
import com.brimevik.base.tasks.CreatePixeImageTask;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.views.AsyncImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTasksTest {

    private static final class Result implements AsyncCallback<File> {
        File file;
        Throwable failure;

        public void onSuccess(File result) {
            file = result;
        }

        public void onFailure(Throwable caught) {
            failure = caught;
        }

        void await() throws InterruptedException {
            Wait.until(new Wait.Condition() {
                @Override
                public boolean done() {
                    return file != null || failure != null;
                }
            });
        }
    }

    @Test
    public void imageTasksCropThePhotoAndDrawTheLogosWhereTheSettingsSay() throws Exception {
        TestSettings.load();
        writeLogo("eventlogo.png", 200, 100, Color.GREEN);
        writeLogo("sponsorlogo.png", 200, 100, Color.YELLOW);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Result created = new Result();
        new CreateImageTask(created, activity, TestPicture.write(300, 600), 1, 0, 0).execute();
        created.await();
        assertLogos(created.file);

        Result rewritten = new Result();
        new CreatePixeImageTask(rewritten, activity, TestPicture.write(300, 600), 1, 0, 0).execute();
        rewritten.await();
        assertLogos(rewritten.file);

        Result unreadable = new Result();
        new CreateImageTask(unreadable, activity, "/no/such/photo.jpg", 1, 0, 0).execute();
        unreadable.await();
        assertNotNull(unreadable.failure);
    }

    /**
     * On the 320x470 screen the 300x600 photo is cropped to 300x440; the 768-wide design puts the
     * 200x100 event logo at (10, 10) and the sponsor logo at (550, 10), so at (3, 4) and (214, 4),
     * 78x39 each.
     */
    private static void assertLogos(File file) {
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, result.getWidth());
        assertEquals(440, result.getHeight());
        assertColor(Color.GREEN, result.getPixel(3 + 39, 4 + 19));
        assertColor(Color.YELLOW, result.getPixel(214 + 39, 4 + 19));
        assertColor(Color.RED, result.getPixel(40, 300));
    }

    @Test
    public void asyncImageViewShowsTheFileItLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AsyncImageView view = new AsyncImageView(activity);
        view.setVisibility(View.GONE);

        view.setImageUriAsync(TestPicture.write(30, 20));
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return view.getDrawable() != null;
            }
        });

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(30, view.getDrawable().getIntrinsicWidth());
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static void writeLogo(String name, int width, int height, int color) throws Exception {
        Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        logo.eraseColor(color);
        FileOutputStream out = new FileOutputStream(IOUtils.getFileFromInternalStorage(name));
        logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
