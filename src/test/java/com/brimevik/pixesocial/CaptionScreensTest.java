/*
 * Runs the caption screen and the bubble-choice screen under Robolectric, starting each from the
 * same camera extras and a picture written fresh for every test. The caption tests type into the
 * fields, click forward and read the extras of the next started intent. The bubble tests check the
 * caption, hashtag and bubble shown, the picture saved on forward, thumbnail and drag handling,
 * and the help overlays stepping through in turn. Each start helper idles the main looper after
 * setup, so work the screen posted while starting has run before any assertion.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brimevik.PixeApplication;
import com.brimevik.Logos;
import com.brimevik.R;
import com.brimevik.TestJpeg;
import com.brimevik.TestPicture;
import com.brimevik.TestSettings;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.pixesocial.activities.SendImageActivity;
import com.brimevik.pixesocial.activities.SocialAddBubbleActivity;
import com.brimevik.pixesocial.activities.SocialChooseBubbleActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CaptionScreensTest {
    /**
     * Path of the 320x400 picture written in setUp; it is sent as previewPicture and later
     * compared against the extras and the saved file.
     */
    private String mPicture;

    @Before
    public void setUp() throws Exception {
        // Settings are loaded before any screen starts; tests that need a different value change
        // one attribute on top of these.
        TestSettings.load();
        Logos.save();
        // Written again before every test, so the EXIF test's overwrite of this file does not
        // carry into other tests.
        mPicture = TestPicture.write(320, 400);
    }

    /** The extras the camera screen sends. */
    private Intent cameraExtras() {
        // Describes a 320x470 screen with a 120000 ms timeout; the tests expect previewPicture to
        // reach the next screen unchanged.
        return new Intent().putExtra("previewPicture", mPicture).putExtra("orientation", 1).putExtra("facing", 1)
                .putExtra("screenHeight", 470).putExtra("screenWidth", 320).putExtra("fromCameraRoll", false)
                .putExtra("timeout", 120000L);
    }

    private SocialAddBubbleActivity startAddCaption() {
        SocialAddBubbleActivity activity = Robolectric.buildActivity(SocialAddBubbleActivity.class, cameraExtras())
                .setup().get();
        // Runs what the screen posted to the main looper while starting, so findViewById results
        // already show its finished state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private SocialChooseBubbleActivity startChooseBubble(String content, String name) {
        Intent intent = cameraExtras().putExtra("messageContent", content);
        // A null name leaves messageName out, the same way the caption screen leaves it out when
        // the hashtag is empty.
        if (name != null) {
            intent.putExtra("messageName", name);
        }
        SocialChooseBubbleActivity activity = Robolectric.buildActivity(SocialChooseBubbleActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void addCaptionPassesHeadingCaptionAndHashtagOn() {
        SocialAddBubbleActivity activity = startAddCaption();
        assertEquals("Greetings from", ((TextView) activity.findViewById(R.id.default_start_message)).getText().toString());
        Logos.assertInsideTheWindow(activity);

        ((EditText) activity.findViewById(R.id.default_content_message)).setText("  hello  ");
        ((EditText) activity.findViewById(R.id.name)).setText("#me");
        // The caption was typed with spaces on both sides; the expected message is the heading,
        // one space and the trimmed text: "Greetings from" + " " + "hello".
        activity.findViewById(R.id.forward_button).performClick();

        // Robolectric records the intent rather than starting the activity, so its extras can be
        // read directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialChooseBubbleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Greetings from hello", next.getStringExtra("messageContent"));
        assertEquals("#me", next.getStringExtra("messageName"));
        assertEquals(mPicture, next.getStringExtra("previewPicture"));
    }

    @Test
    public void typedCaptionAndPictureAreStillThereWhenTheScreenComesBack() {
        ActivityController<SocialAddBubbleActivity> controller =
                Robolectric.buildActivity(SocialAddBubbleActivity.class, cameraExtras()).setup();
        ShadowLooper.idleMainLooper();
        SocialAddBubbleActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.default_content_message)).setText("hello");
        ((EditText) activity.findViewById(R.id.name)).setText("#me");

        // The same instance goes through a full stop and restart without being recreated, so the
        // fields and the background drawable must survive onStop and onRestart.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("hello", ((EditText) activity.findViewById(R.id.default_content_message)).getText().toString());
        assertEquals("#me", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.backgroundImage)).getDrawable());
    }

    @Test
    public void picturesStandUprightByTheirExifOrientation() throws Exception {
        // Stored 400 wide and 320 high, its EXIF saying to turn it a quarter clockwise.
        Files.write(new File(mPicture).toPath(), TestJpeg.withOrientation(TestJpeg.make(400, 320), 6));

        // Both screens are started after the overwrite, and each must apply the EXIF turn, giving
        // a picture taller than wide.
        for (Activity screen : new Activity[] {startAddCaption(), startChooseBubble("Greetings from hello", "#me")}) {
            Drawable picture = ((ImageView) screen.findViewById(R.id.backgroundImage)).getDrawable();
            assertTrue(picture.getIntrinsicHeight() > picture.getIntrinsicWidth());
        }
    }

    @Test
    public void emptyCaptionSendsNoHeadingAndNoName() {
        SocialAddBubbleActivity activity = startAddCaption();

        activity.findViewById(R.id.forward_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // With nothing typed the heading is not sent either: the message is "" rather than
        // "Greetings from".
        assertEquals("", next.getStringExtra("messageContent"));
        assertFalse(next.hasExtra("messageName"));
    }

    @Test
    public void countersShowWhatIsLeftAndInputStopsAtTheLimit() {
        SocialAddBubbleActivity activity = startAddCaption();
        TextView messageCount = (TextView) activity.findViewById(R.id.messageCount);
        TextView hashTagCount = (TextView) activity.findViewById(R.id.hashTagCount);
        EditText hashTag = (EditText) activity.findViewById(R.id.name);
        EditText caption = (EditText) activity.findViewById(R.id.default_content_message);

        // 135 shared, less the heading "Greetings from" (14) and the hashtag "#harbour" (8).
        assertEquals("113", messageCount.getText().toString());
        // The hashtag field is empty, so all 10 of its characters are left.
        assertEquals("10", hashTagCount.getText().toString());

        hashTag.setText("#abcdefghijklmnop");
        // Input is cut at 10 characters: the 17-character text keeps only its first 10.
        assertEquals("#abcdefghi", hashTag.getText().toString());
        assertEquals("0", hashTagCount.getText().toString());
        // The typed hashtag also uses the shared budget: 113 - 10 = 103.
        assertEquals("103", messageCount.getText().toString());

        char[] longText = new char[200];
        Arrays.fill(longText, 'x');
        caption.setText(new String(longText));
        // 200 characters are cut to the 103 left after heading, configured hashtag and typed
        // hashtag.
        assertEquals(103, caption.getText().length());
        assertEquals("0", messageCount.getText().toString());
    }

    @Test
    public void chooseBubbleShowsTheCaptionAndSavesTheComposedPicture() {
        SocialChooseBubbleActivity activity = startChooseBubble("Greetings from hello", "#me");
        assertEquals("Greetings from hello", ((TextView) activity.findViewById(R.id.caption_body)).getText().toString());
        // The typed hashtag comes first, then the configured one, joined by a space.
        assertEquals("#me #harbour", ((TextView) activity.findViewById(R.id.name_text_view_hidden)).getText().toString());
        View bubble = activity.findViewById(R.id.pixe_comment_view);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        Logos.assertInsideTheWindow(activity);

        activity.findViewById(R.id.forward_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Greetings from hello", next.getStringExtra("message"));
        assertEquals("#me #harbour", next.getStringExtra("hashTag"));
        // The next intent carries only the row id; the saved image path is looked up through the
        // data source, with -1 when the extra is missing.
        PixeImageDataSource images = new PixeImageDataSource(activity);
        images.open();
        PixeImage row = images.getPixeImageById(next.getLongExtra("imageId", -1));
        assertNotNull(row);
        File saved = new File(row.getImagePath());
        // The composed picture goes to a new file and the preview picture is left in place.
        assertFalse(saved.getPath().equals(mPicture));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        View composed = activity.findViewById(R.id.preview_layout);
        // The saved bitmap has the size of preview_layout as laid out on screen.
        assertEquals(composed.getWidth(), picture.getWidth());
        assertEquals(composed.getHeight(), picture.getHeight());
        for (int id : Logos.IDS) {
            View logo = activity.findViewById(id);
            // Samples the saved picture at the centre of each logo view, expecting a strongly
            // green pixel there, so each logo is drawn at its on-screen position.
            int pixel = picture.getPixel((int) (logo.getX() + logo.getWidth() / 2), (int) (logo.getY() + logo.getHeight() / 2));
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void emptyFieldsFallBackToTheConfiguredCaptionAndHideTheBubble() {
        // An empty caption and no hashtag fall back to "the harbour" and "#harbour", the bubble is
        // hidden, and forward then sends no message extra.
        SocialChooseBubbleActivity activity = startChooseBubble("", null);
        assertEquals("the harbour", ((TextView) activity.findViewById(R.id.caption_body)).getText().toString());
        assertEquals("#harbour", ((TextView) activity.findViewById(R.id.name_text_view_hidden)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pixe_comment_view).getVisibility());

        activity.findViewById(R.id.forward_button).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("message"));
    }

    @Test
    public void hideBubbleAlwaysHidesEvenAWrittenCaption() {
        // Set before the screen starts; with "Always" the bubble is hidden even for a non-empty
        // caption.
        AppSettings.putSettingAttribute("HideBubbleWhenEmpty", "Always");
        SocialChooseBubbleActivity activity = startChooseBubble("Greetings from hello", "#me");
        assertEquals(View.GONE, activity.findViewById(R.id.pixe_comment_view).getVisibility());
    }

    @Test
    public void bubbleThumbnailChangesTheBubbleAndItsTextColour() {
        // Saved before start, so the screen can read the caption text colour that the thumbnail
        // click applies.
        AppSettings.saveCaptionTextColor();
        SocialChooseBubbleActivity activity = startChooseBubble("", null);
        LinearLayout thumbnails = (LinearLayout) activity.findViewById(R.id.bubbleWrap);
        assertEquals(8, thumbnails.getChildCount());
        ImageView bubbleImage = (ImageView) activity.findViewById(R.id.previewImage);

        // Clicking the second thumbnail shows the bubble even though the empty caption had hidden
        // it, and sets the captionimage1 drawable and blue text.
        thumbnails.getChildAt(1).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pixe_comment_view).getVisibility());
        assertEquals(R.drawable.captionimage1, shadowOf(bubbleImage.getDrawable()).getCreatedFromResId());
        assertEquals(0xFF0000FF, ((TextView) activity.findViewById(R.id.caption_body)).getCurrentTextColor());
    }

    @Test
    public void captionFollowsADrag() {
        SocialChooseBubbleActivity activity = startChooseBubble("Greetings from hello", "#me");
        View bubble = activity.findViewById(R.id.pixe_comment_view);

        // The drag moves from (20,20) to (50,60), so the translation is (30,40).
        drag(bubble);
        assertEquals(30f, bubble.getTranslationX(), 0.01f);
        assertEquals(40f, bubble.getTranslationY(), 0.01f);

        // A new bubble puts the caption back, and the next drag starts from there.
        ((LinearLayout) activity.findViewById(R.id.bubbleWrap)).getChildAt(1).performClick();
        // Choosing a bubble resets the translation to zero. The second drag then ends at (30,40)
        // again rather than (60,80), so each drag is measured from the reset position.
        assertEquals(0f, bubble.getTranslationX(), 0.01f);
        drag(bubble);
        assertEquals(30f, bubble.getTranslationX(), 0.01f);
        assertEquals(40f, bubble.getTranslationY(), 0.01f);
    }

    private static void drag(View bubble) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time; the move and up carry the end point, and no
        // coordinate is relative to the screen.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 60, 0));
    }

    @Test
    public void helpOverlaysShowInTurnUntilTappedAway() {
        // Two help entries are set up; only the first has an opacity, so each overlay is read on
        // its own.
        XMLEntry first = new XMLEntry("EditBubble0", "");
        first.getAttributes().put("Opacity", "0.5");
        first.getAttributes().put("PortraitURL", "http://localhost:1/help0.png");
        XMLEntry second = new XMLEntry("EditBubble1", "");
        second.getAttributes().put("PortraitURL", "http://localhost:1/help1.png");
        // The entries must be in the app settings before saveImageOverlays runs, because that call
        // saves what is there at that moment.
        PixeApplication.getApp().setAppSettings(Arrays.asList(first, second));
        AppSettings.saveImageOverlays();

        SocialChooseBubbleActivity activity = startChooseBubble("Greetings from hello", "#me");
        View help = activity.findViewById(R.id.overlay);
        NetworkImageView helpImage = (NetworkImageView) activity.findViewById(R.id.overlayImageView);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("http://localhost:1/help0.png", helpImage.getImageURL());

        // The first tap moves to the second overlay without hiding the view.
        help.performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("http://localhost:1/help1.png", helpImage.getImageURL());

        help.performClick();
        // After the last overlay a tap hides the view and records that the help was seen, so it
        // need not show again.
        assertEquals(View.GONE, help.getVisibility());
        assertTrue(AppSettings.getBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", false));
    }
}
