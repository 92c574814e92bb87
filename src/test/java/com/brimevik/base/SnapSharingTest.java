/*
 * Tests how photos and shares leave the device. A connectivity broadcast drives the snap queue to
 * upload to a local PhotoServiceStub. The Facebook and Twitter helpers leave a Message queued when
 * a share cannot go out. HttpPostTask turns an error status into a ServerError. Twitter failures
 * reach the user as a toast or a callback, and analytics hits carry their label. The data sources
 * are opened on the Robolectric application. The static active Facebook Session is cleared in
 * finally blocks so it does not carry into other tests.
 */
package com.brimevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.brimevik.LocalFileServer;
import com.brimevik.PixeApplication;
import com.brimevik.TestPicture;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.databaseclasses.MessageDataSource;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.Message;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.receivers.NetworkStatusReceiver;
import com.brimevik.base.tasks.HttpPostTask;
import com.brimevik.base.utils.FacebookUtils;
import com.brimevik.base.utils.TwitterUtil;
import com.facebook.Session;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import photoservice.PhotoServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SnapSharingTest {
    /**
     * Storage root for the photo service stub, removed after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void snapQueueUploadsThenLeavesFailedSharesQueued() throws Exception {
        TestSettings.load();
        Application app = RuntimeEnvironment.getApplication();
        // The stub listens on its default port and is stopped in finally, so a later test can bind
        // that port again.
        PhotoServiceStub service = new PhotoServiceStub(PhotoServiceStub.DEFAULT_PORT, mFolder.getRoot());
        service.start();
        try {
            final PixeImageDataSource images = new PixeImageDataSource(app);
            images.open();
            PixeImage queued = images.createImage(TestPicture.write(64, 48));
            queued.setLicenseKey("");
            queued.setMessage("snap caption");
            images.updatePixeImage(queued);
            final MessageDataSource messages = new MessageDataSource(app);
            messages.open();
            // The share is tied to the image's id, and the network marks it as a Facebook share.
            Message share = messages.createMessage(queued.getId());
            share.setSocialNetwork("facebook");
            messages.updateMessage(share);
            // An active session lets the Facebook share be attempted at all.
            Session.setActiveSession(new Session("facebook-token"));

            // The connectivity broadcast alone starts the queue pass; nothing is uploaded
            // directly.
            new NetworkStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            final long id = queued.getId();
            Wait.until(new Wait.Condition() {
                @Override
                public boolean done() {
                    // isSent returns an int, and 1 marks the image as uploaded.
                    return images.getPixeImageById(id).isSent() == 1;
                }
            });

            // The first photo the stub received is the queued image, sent as a snap with its
            // licence and caption as query values.
            PhotoServiceStub.Photo photo = service.getPhotos().get(0);
            assertTrue(photo.snap);
            assertEquals("ftstrcgvnsq/xrxkuses", photo.query.get("license"));
            assertEquals("snap caption", photo.query.get("caption"));
            // The id the stub gave the photo is stored on the image as its asset id.
            assertEquals(photo.id, images.getPixeImageById(id).getPixeAssetId());
            Wait.until(new Wait.Condition() {
                @Override
                public boolean done() {
                    return !messages.getQueuedMessageUploads().isEmpty();
                }
            });
            // The share through the photo service cannot be reached: the message waits for the next pass.
            List<Message> stillQueued = messages.getQueuedMessageUploads();
            assertEquals(1, stillQueued.size());
            // The queued message picks up the asset id from its image's upload.
            assertEquals(photo.id, stillQueued.get(0).getPixeAssetId());
            // A false status means the share has not been delivered.
            assertFalse(stillQueued.get(0).getStatus());
        } finally {
            service.stop();
            Session.setActiveSession(null);
        }
    }

    @Test
    public void sharesThatCannotGoOutLeaveTheirMessageQueuedForTheNextPass() throws Exception {
        TestSettings.load();
        Application app = RuntimeEnvironment.getApplication();
        final PixeImageDataSource images = new PixeImageDataSource(app);
        images.open();
        final MessageDataSource messages = new MessageDataSource(app);
        messages.open();
        Session.setActiveSession(new Session("facebook-token"));
        try {
            // A share through the photo service, which cannot be reached, ends as failed.
            final PixeImage refused = images.createImage(TestPicture.write(64, 48));
            // This two-argument form creates the share message itself.
            FacebookUtils.doFacebookShare(app, refused);
            Wait.until(new Wait.Condition() {
                @Override
                public boolean done() {
                    // The message appears only after the failed attempt, so the test waits for it.
                    return !messages.getQueuedMessagesByPixeImage(refused.getId()).isEmpty();
                }
            });
            assertEquals(1, messages.getQueuedMessagesByPixeImage(refused.getId()).size());

            // An image with no asset id yet is not shared now.
            TwitterUtil.getInstance().initTwitter();
            PixeImage notUploaded = images.createImage(TestPicture.write(64, 48));
            TwitterUtil.getInstance().doTwitterShare(app, notUploaded);
            // The message is queued at once, with no wait, because a share is not attempted
            // without an asset id.
            assertEquals(1, messages.getQueuedMessagesByPixeImage(notUploaded.getId()).size());

            // Uploads only on Wi-Fi, and Wi-Fi is down.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("upload_only_on_wifi", true).commit();
            PixeImage uploaded = images.createImage(TestPicture.write(64, 48));
            uploaded.setPixeAssetId("asset-1");
            Message waiting = messages.createMessage(uploaded.getId());
            FacebookUtils.doFacebookShare(app, uploaded, waiting);
            // A message not marked as in progress means the share was never started.
            assertFalse(messages.getMessageById(waiting.getId()).isUploadInProgress());
        } finally {
            Session.setActiveSession(null);
        }
    }

    @Test
    public void aShareAnsweredWithAnErrorStatusFails() throws Exception {
        LocalFileServer server = new LocalFileServer();
        final Object[] outcome = new Object[1];
        try {
            // The server answers the posted path with an error status, which the task must report
            // through onFailure.
            new HttpPostTask(new ServerAsyncCallback<String>() {
                public void onSuccess(String result) {
                    outcome[0] = "success";
                }

                public void onFailure(ServerError error) {
                    outcome[0] = error;
                }
            }).execute(server.put("/PhotoService/snap/FBSocialShare", null));
            Wait.until(new Wait.Condition() {
                @Override
                public boolean done() {
                    return outcome[0] != null;
                }
            });
        } finally {
            server.stop();
        }

        // The check also fails if onSuccess stored its string or if no callback fired.
        assertTrue(outcome[0] instanceof ServerError);
    }

    @Test
    public void aTwitterReplyThatFailsIsToldToTheUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterUtil twitter = TwitterUtil.getInstance();
        twitter.initTwitter();
        // With a token fetched but no reachable Twitter, the reply fails and the user is told by a
        // toast.
        twitter.getAccessToken();

        twitter.replyToTweet(activity, "Thanks!", "1");
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                // Waits for any toast; its text is checked below.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals("Sorry, the reply could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterLoginReportsThatTwitterCannotBeReached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Throwable[] failure = new Throwable[1];
        TwitterUtil.getInstance().showTwitterLoginDialog(activity, new AsyncCallback<String>() {
            public void onSuccess(String url) {
            }

            public void onFailure(Throwable caught) {
                failure[0] = caught;
            }
        });

        // The positive button starts the request-token fetch. Idling the looper runs the click's
        // handlers before the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return failure[0] != null;
            }
        });

        // The failure carries this exact message.
        assertEquals("Error getting twitter request token", failure[0].getMessage());
    }

    @Test
    public void analyticsEventReachesTheTrackerWithItsLabel() throws Exception {
        TestSettings.load();

        PixeGoogleAnalytics.sendUIEvent("SnapButton");

        List<Map<String, String>> hits = PixeApplication.getApp().getTracker().getHits();
        // The last hit recorded is the one this event produced.
        Map<String, String> hit = hits.get(hits.size() - 1);
        // The category goes in &ec, the action in &ea, and the label in &el. The label holds the
        // licence key and the kiosk name from the loaded settings.
        assertEquals("UI Interface", hit.get("&ec"));
        assertEquals("SnapButton", hit.get("&ea"));
        assertEquals("LicenseID=TESTKEY1 UserID=0 KioskID=Harbour Party", hit.get("&el"));
    }
}
