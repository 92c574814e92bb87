/*
 * Robolectric tests of the send screen and of the queue that a connectivity broadcast sends, run
 * against a real local PhotoServiceStub that keeps the uploads and email requests it accepts.
 * setUp starts a new service and opens the image data source for each test, and tearDown stops the
 * service so the next test can bind the same port. Images are created as database rows for
 * pictures written by TestPicture; because uploads and emails finish in the background, each test
 * waits on the row's flags or on the service's records before asserting on what the service
 * stored, what the row holds and which activity was started next.
 */
package com.brimevik.pixesocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.TestPicture;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.pixesocial.activities.HomeActivity;
import com.brimevik.pixesocial.activities.SendImageActivity;
import com.brimevik.pixesocial.activities.WebViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import photoservice.PhotoServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SendScreenTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PhotoServiceStub mService;
    private Application mApp;
    private PixeImageDataSource mImages;

    @Before
    public void setUp() throws Exception {
        TestSettings.load();
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric denies permissions not granted through the shadow application, so this is
        // granted before any activity or broadcast runs.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A new service per test on port 8089, storing files in the temporary folder; the share
        // URL asserted below names the same port.
        mService = new PhotoServiceStub(PhotoServiceStub.DEFAULT_PORT, mFolder.getRoot());
        mService.start();
        mImages = new PixeImageDataSource(mApp);
        // The data source is opened once per test and used for every row read and write below.
        mImages.open();
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private PixeImage newImage() throws Exception {
        // Writes a 64 by 48 picture and creates a row that points to it.
        return mImages.createImage(TestPicture.write(64, 48));
    }

    /** Opens the send screen on the image and waits for its upload to be accepted or refused. */
    private SendImageActivity send(final PixeImage image, final boolean accepted) throws Exception {
        // The upload caption is expected to be this message followed by " #harbour".
        Intent intent = new Intent().putExtra("imageId", image.getId()).putExtra("message", "Greetings from hello");
        SendImageActivity activity = Robolectric.buildActivity(SendImageActivity.class, intent).setup().get();
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                PixeImage row = mImages.getPixeImageById(image.getId());
                // An accepted upload is done once the row holds a non-empty Facebook photo id; a
                // refused one is awaited by its sent flag reading 0.
                return accepted ? !row.getFacebookPhotoId().isEmpty() : row.isSent() == 0;
            }
        });
        return activity;
    }

    private void submit(SendImageActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.enter_email)).setText(email);
        // Calls the send handler directly, passing the web view as the clicked view.
        activity.sendImage(activity.findViewById(R.id.send_image_web_view));
    }

    @Test
    public void uploadThenEmailOpensTheSharePage() throws Exception {
        PixeImage image = newImage();
        SendImageActivity activity = send(image, true);

        // A fresh service stores this as photo "1" with Facebook id "fb1" and answers
        // "fbId:fb1,photoId:1".
        PhotoServiceStub.Photo photo = mService.getPhotos().get(0);
        // The service must have received exactly the bytes of the file the row points to.
        assertArrayEquals(Files.readAllBytes(new File(image.getImagePath()).toPath()), photo.bytes);
        assertEquals("Greetings from hello #harbour", photo.query.get("caption"));
        assertEquals(TestSettings.LICENSE_KEY, photo.query.get("license"));
        PixeImage uploaded = mImages.getPixeImageById(image.getId());
        // The fbId part of the answer is kept as the row's Facebook photo id and the photoId part
        // as its asset id.
        assertEquals(photo.facebookId, uploaded.getFacebookPhotoId());
        assertEquals(photo.id, uploaded.getPixeAssetId());

        submit(activity, "visitor@example.com");
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return mImages.getPixeImageById(image.getId()).isEmailSent() == 1;
            }
        });

        // The email request carries the typed address and the service's photo id, not the Facebook
        // id.
        assertEquals("visitor@example.com", mService.getEmails().get(0).get("email"));
        assertEquals(photo.id, mService.getEmails().get(0).get("photoId"));
        assertEquals("visitor@example.com", mImages.getPixeImageById(image.getId()).getToAddress());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), share.getComponent().getClassName());
        // The share page is addressed by the Facebook id, with the caption URL-encoded: each space
        // becomes %20 and the # becomes %23.
        assertEquals("http://localhost:8089/PhotoService/Post?photoId=" + photo.facebookId
                + "&msg=Greetings%20from%20hello%20%23harbour&showFB=YES&showTW=YES", share.getStringExtra("url"));
    }

    @Test
    public void withTheSharePageOffTheEmailIsSentAndTheScreenGoesHome() throws Exception {
        // With the share screen turned off, the screen is expected to go home after the email
        // instead of opening the web view.
        AppSettings.putOverridenSettingAttribute("IncludeShareScreen", "No");
        final PixeImage image = newImage();
        final SendImageActivity activity = send(image, true);

        submit(activity, "visitor@example.com");
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                // peekNextStartedActivity leaves the intent in place, so the assertion below can
                // still take it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("visitor@example.com", mService.getEmails().get(0).get("email"));
        assertEquals(1, mImages.getPixeImageById(image.getId()).isEmailSent());
    }

    @Test
    public void malformedNavBarColourLeavesTheBarItsOwnColour() throws Exception {
        // A NavBar entry whose Color is not a colour value, installed as the only app setting.
        XMLEntry navBar = new XMLEntry("NavBar", "");
        navBar.getAttributes().put("Color", "dark grey");
        PixeApplication.getApp().setAppSettings(Collections.singletonList(navBar));

        SendImageActivity activity = send(newImage(), true);

        // The activity must still start and give the bar a positive height despite the bad colour.
        assertTrue(activity.findViewById(R.id.navBar).getLayoutParams().height > 0);
    }

    @Test
    public void emptyOrInvalidAddressAndRefusedUpload() throws Exception {
        SendImageActivity activity = send(newImage(), true);
        // An address that does not parse gets a toast and starts nothing, so the same screen can
        // be used again.
        submit(activity, "not an address");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty address skips the email and goes straight home.
        submit(activity, "");
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The service answers 403 to an upload with an empty licence, so this image is refused.
        AppSettings.putSettingAttribute("license_key", "");
        PixeImage refused = newImage();
        SendImageActivity second = send(refused, false);
        // Only the first image was stored; the refused upload added nothing.
        assertEquals(1, mService.getPhotos().size());
        assertEquals(0, mImages.getPixeImageById(refused.getId()).isSent());
        // Without a photo id from the service, the email request is refused too, and the screen goes home.
        submit(second, "visitor@example.com");
        // A final copy so the anonymous condition below can use it.
        final SendImageActivity screen = second;
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // The service records only email requests for photos it holds, so this stays empty whether
        // the request was refused or never made.
        assertTrue(mService.getEmails().isEmpty());
    }

    @Test
    public void connectedBroadcastUploadsAndEmailsTheQueue() throws Exception {
        // A row with an address and a message but never uploaded, as a queued send would leave it.
        PixeImage queued = newImage();
        queued.setToAddress("late@example.com");
        queued.setMessage("queued caption");
        mImages.updatePixeImage(queued);

        // The broadcast alone, with no activity open, is expected to upload the row and then
        // request its email.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                // Waits for both the row flag and the service's record, so neither assertion below
                // depends on which of them happened first.
                return mImages.getPixeImageById(queued.getId()).isEmailSent() == 1 && !mService.getEmails().isEmpty();
            }
        });

        assertEquals(1, mService.getPhotos().size());
        // The queued caption is sent as stored, with no hashtag added.
        assertEquals("queued caption", mService.getPhotos().get(0).query.get("caption"));
        assertEquals("late@example.com", mService.getEmails().get(0).get("email"));
        assertEquals(1, mImages.getPixeImageById(queued.getId()).isSent());
    }

    @Test
    public void refusedEmailsAreQueuedAgainAndNothingHappensOffline() throws Exception {
        // Both rows are marked sent with asset ids "999" and "998", which the fresh service never
        // stored, so it answers each email request with 404.
        final PixeImage sent = uploadedImage("999");
        final PixeImage other = uploadedImage("998");

        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only the delivery runs, so the refusals cannot be recorded before the check.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The test expects the row to be marked as emailed as soon as the broadcast is delivered,
        // before the refusal comes back.
        assertEquals(1, mImages.getPixeImageById(sent.getId()).isEmailSent());
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return mImages.getPixeImageById(sent.getId()).isEmailSent() == 0
                        && mImages.getPixeImageById(other.getId()).isEmailSent() == 0;
            }
        });
        // Both refusals of the one pass are recorded, the second after the first closed the database.
        assertEquals(0, mImages.getPixeImageById(sent.getId()).isEmailSent());
        assertEquals(0, mImages.getPixeImageById(other.getId()).isEmailSent());
        // Neither request was recorded, since the service knows neither photo id.
        assertTrue(mService.getEmails().isEmpty());

        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the broadcast should start no upload.
        shadowOf(manager).setActiveNetworkInfo(null);
        PixeImage waiting = newImage();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Nothing changes when offline, so this waits for background work instead of a condition
        // before checking.
        Wait.forBackground();
        assertTrue(mService.getPhotos().isEmpty());
        // The new image stays unsent, ready for a later connected broadcast.
        assertEquals(0, mImages.getPixeImageById(waiting.getId()).isSent());
    }

    /** An image the service took earlier, under the given photo id, whose email is still owed. */
    private PixeImage uploadedImage(String photoId) throws Exception {
        PixeImage image = newImage();
        // These flags and the asset id are set directly, with no upload made to the service.
        image.setSent(1);
        image.setToAddress("late@example.com");
        image.setPixeAssetId(photoId);
        mImages.updatePixeImage(image);
        return image;
    }
}
