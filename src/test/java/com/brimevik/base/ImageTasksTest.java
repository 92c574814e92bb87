/*
 * Runs CreateImageTask and CreatePixeImageTask on photos written by TestPicture and decodes the
 * files they produce. The tests check the crop to the screen's shape, the turn and mirror, the
 * logos placed by the settings, a missing logo left out, and a failure for an unreadable path.
 * Tests that draw logos first load the licensed settings and write solid-colour logo PNGs into
 * internal storage, where the tasks read them. Two further tests cover
 * IOUtils.getPhotoRollThumbnail when the picture folder is a plain file, and AsyncImageView
 * loading a file.
 */
package com.brimevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageTasksTest {

    /**
     * Keeps whichever callback a task fires. await polls until one of the two fields is set.
     */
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
                    // If neither field is set within the wait, await still returns, and the
                    // caller's assertion fails on the null field.
                    return file != null || failure != null;
                }
            });
        }
    }

    @Test
    public void imageTasksCropThePhotoAndDrawTheLogosWhereTheSettingsSay() throws Exception {
        // Gives the tasks the settings from settings.xml, which hold the logo layout checked in
        // assertLogos.
        TestSettings.load();
        writeLogo("eventlogo.png", 200, 100, Color.GREEN);
        writeLogo("sponsorlogo.png", 200, 100, Color.YELLOW);
        // A started plain Activity is the context the tasks draw for. Its screen is the 320x470
        // one the expected crops assume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Both tasks must turn the same input into the same picture, so every file is checked by
        // the same rules.
        for (File file : createWithBothTasks(activity, 300, 600, 1, 0, 0)) {
            assertLogos(file);
        }

        Result unreadable = new Result();
        // A path with no file behind it must end in onFailure, not in onSuccess with a file.
        new CreateImageTask(unreadable, activity, "/no/such/photo.jpg", 1, 0, 0).execute();
        unreadable.await();
        assertNotNull(unreadable.failure);
    }

    /** The pictures both tasks make of a width x height photo. */
    private static File[] createWithBothTasks(Activity activity, int width, int height, int orientation, int rotation,
            int facing)
            throws Exception {
        Result created = new Result();
        // Each task gets its own freshly written photo. The second task starts only after the
        // first has reported, so the two never run at once.
        new CreateImageTask(created, activity, TestPicture.write(width, height), orientation, rotation, facing).execute();
        created.await();
        Result rewritten = new Result();
        new CreatePixeImageTask(rewritten, activity, TestPicture.write(width, height), orientation, rotation, facing).execute();
        rewritten.await();
        // An entry is null if its task failed or never reported. The caller then fails when it
        // decodes that entry.
        return new File[] {created.file, rewritten.file};
    }

    /**
     * On the 320x470 screen the 300x600 photo is cropped to 300x440; the 768-wide design puts the
     * 200x100 event logo at (10, 10) and the sponsor logo at (550, 10), so at (3, 4) and (214, 4),
     * 78x39 each.
     */
    private static void assertLogos(File file) {
        // The crop keeps the screen's ratio: 300 x 470 / 320 is 440.6, so the height is 440.
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, result.getWidth());
        assertEquals(440, result.getHeight());
        // Each point is the centre of a logo box: 39 is half of the 78-pixel width and 19 half of
        // the 39-pixel height. The 78 comes from 200 x 300 / 768.
        assertColor(Color.GREEN, result.getPixel(3 + 39, 4 + 19));
        assertColor(Color.YELLOW, result.getPixel(214 + 39, 4 + 19));
        // This point lies below both logos, so it shows the photo itself, which is red there.
        assertColor(Color.RED, result.getPixel(40, 300));
    }

    /**
     * Turned a quarter clockwise, the 600x300 photo, red on the left and blue on the right, is red
     * above and blue below; mirrored left to right it stays so, and it is cropped to 300x440.
     */
    @Test
    public void imageTasksTurnAndMirrorThePhotoAndLeaveOutAMissingLogo() throws Exception {
        TestSettings.load();
        writeLogo("eventlogo.png", 200, 100, Color.GREEN);
        // With the sponsor logo file gone, the tasks must skip that logo and still produce a
        // picture.
        IOUtils.getFileFromInternalStorage("sponsorlogo.png").delete();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // After the quarter turn the 600x300 photo is 300 wide and 600 tall, like the first test's
        // photo, so the same 300x440 crop applies.
        for (File file : createWithBothTasks(activity, 600, 300, 1, 90, 1)) {
            Bitmap result = BitmapFactory.decodeFile(file.getPath());
            assertEquals(300, result.getWidth());
            assertEquals(440, result.getHeight());
            // The upper point (40, 150) and the lower point (40, 350) fall on either side of the
            // picture's middle, so one must be red and the other blue.
            assertColor(Color.RED, result.getPixel(40, 150));
            assertColor(Color.BLUE, result.getPixel(40, 350));
            assertColor(Color.GREEN, result.getPixel(3 + 39, 4 + 19));
        }
    }

    /** On the 470x320 landscape screen a 600x300 photo is cropped to the screen's shape, 440x300. */
    @Test
    @Config(qualifiers = "land")
    public void imageTasksCropALandscapePhotoToALandscapeScreen() throws Exception {
        TestSettings.load();
        writeLogo("eventlogo.png", 200, 100, Color.GREEN);
        writeLogo("sponsorlogo.png", 200, 100, Color.YELLOW);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The landscape crop mirrors the portrait one: 300 x 470 / 320 gives a width of 440 at the
        // photo's full height of 300.
        for (File file : createWithBothTasks(activity, 600, 300, 2, 0, 0)) {
            Bitmap result = BitmapFactory.decodeFile(file.getPath());
            assertEquals(440, result.getWidth());
            assertEquals(300, result.getHeight());
        }
    }

    @Test
    public void photoRollThumbnailIsNoneWhenThePictureFolderCannotBeListed() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Booth");
        File saved = new File(folder.getPath() + ".saved");
        // The folder may not exist yet. In that case renameTo returns false and nothing is moved
        // aside, which the test ignores.
        folder.getParentFile().mkdirs();
        folder.renameTo(saved);
        // This must succeed: a plain file now takes the folder's name, so listing the folder
        // fails.
        assertTrue(folder.createNewFile());
        try {
            assertNull(IOUtils.getPhotoRollThumbnail(RuntimeEnvironment.getApplication()));
        } finally {
            // The plain file is removed and the original folder restored, so later tests see the
            // folder as it was.
            folder.delete();
            saved.renameTo(folder);
        }
    }

    @Test
    public void asyncImageViewShowsTheFileItLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AsyncImageView view = new AsyncImageView(activity);
        // The view starts hidden so the test can check that loading an image makes it visible by
        // itself.
        view.setVisibility(View.GONE);

        view.setImageUriAsync(TestPicture.write(30, 20));
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return view.getDrawable() != null;
            }
        });

        assertEquals(View.VISIBLE, view.getVisibility());
        // An intrinsic width of 30 shows that the drawable was made from the 30x20 file written
        // above.
        assertEquals(30, view.getDrawable().getIntrinsicWidth());
    }

    /**
     * Each of red, green and blue may differ by up to 39, so colours shifted by encoding or
     * scaling still match. Alpha is not compared, and the failure message shows the actual pixel
     * in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /**
     * Writes a solid-colour PNG of the given size under the file name the tasks look up, replacing
     * any earlier logo of that name.
     */
    private static void writeLogo(String name, int width, int height, int color) throws Exception {
        Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        logo.eraseColor(color);
        FileOutputStream out = new FileOutputStream(IOUtils.getFileFromInternalStorage(name));
        logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
