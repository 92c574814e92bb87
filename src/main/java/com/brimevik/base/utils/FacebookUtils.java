/*
 * Static helpers that post a photo share to a sharing service and record its progress in the local
 * message table. Both doFacebookShare overloads build a query URL from the license key, network
 * name, asset id, user id and the active Facebook session token, mark the Message row as
 * uploading, then send it with HttpPostTask on the thread pool executor; its callback writes the
 * outcome back to the same row. The first overload creates a new row from app settings, while the
 * second reuses a given Message and holds the upload back when only Wi-Fi uploads are allowed and
 * Wi-Fi is down. makeMeRequest wraps an asynchronous Graph "me" request.
 */
package com.brimevik.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.databaseclasses.MessageDataSource;
import com.brimevik.base.model.Message;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.tasks.HttpPostTask;

public class FacebookUtils {
	// =====================================================================//
	// ===================== Welcome to FacebookUtils! =====================//
	// =====================================================================//
	//
	// This class handles a couple nice utility methods for facebook.

	/**
	 * This method requests for Graph data from facebook.
	 * 
	 * @param session
	 *            - This is a facebook session that is returned from
	 *            Session.getActiveSession()
	 * @param callback
	 *            - Receives the requested user graph data.
	 * @param params
	 *            - A bundle with key-value pairs of the requested data.
	 *            Ordering may matter.
	 */
	public static void makeMeRequest(Session session, Request.GraphUserCallback callback, Bundle params) {

		// The Bundle replaces the request's parameters; the callback fires later, after
		// executeAsync has returned.
		Request request = Request.newMeRequest(session, callback);
		request.setParameters(params);
		request.executeAsync();
	}

	/**
	 * Similar to Facebook Android SDK. Call this to actually perform the share
	 * to Facebook.
	 */
    public static void doFacebookShare(Context context, final PixeImage pixeImage) {

        // License key and user id come from app settings here, whereas the other overload takes
        // them from the Message.
        final String licenseKey = (String) AppSettings
                .getSettingAttribute("license_key");
        final String pixeUserId = AppSettings.getDeviceStringSetting(
                "pixeUserId", "");
        final String fbUserToken = Session.getActiveSession()
                .getAccessToken();

        final MessageDataSource messageDataSource = new MessageDataSource(context.getApplicationContext());
        messageDataSource.open();

        // A new row is created for the image id and saved as in progress with status false before
        // any network call, so the pending share is recorded even if no callback ever runs.
        final Message message = messageDataSource.createMessage(pixeImage.getId());

        message.setLicenseKey(licenseKey);
        message.setPixeUserId(pixeUserId);
        message.setPixeAssetId(pixeImage.getPixeAssetId());
        message.setSocialNetwork("facebook");
        message.setStatus(false);
        message.setUploadInProgress(true);
        messageDataSource.updateMessage(message);
        messageDataSource.close();

        // The five %s slots are filled in order with license key, network name, asset id, user id
        // and session token.
        String fbShare = "https://admin.boothshare.example/PhotoService/snap/FBSocialShare?license=%s&SocNetwork=%s&photoId=%s&userId=%s&FBUserToken=%s";
        String url = String.format(
                fbShare,
                licenseKey,
                "facebook",
                pixeImage.getPixeAssetId(),
                pixeUserId, fbUserToken);

        // Both callbacks update the same message row; updateMessage reopens the data source
        // closed above.
        new HttpPostTask(new ServerAsyncCallback<String>() {

            // The response body is stored as the social network id, and the row is marked
            // successful and no longer uploading.
            @Override
            public void onSuccess(String result) {
                // Update message
                message.setSocialNetworkId(result);
                message.setStatus(true);
                message.setUploadInProgress(false);
                messageDataSource.updateMessage(message);
                messageDataSource.close();

                // Google Analytics
                PixeGoogleAnalytics.sendEvent("Sharing",
                        "FacebookShareSuccess", "");
            }

            // Failure clears the in-progress mark and leaves status false; unlike the other
            // overload, no failure analytics event is sent.
            @Override
            public void onFailure(ServerError error) {
                // Update message
                message.setStatus(false);
                message.setUploadInProgress(false);
                messageDataSource.updateMessage(message);
                messageDataSource.close();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Without an active session nothing happens and the message is left as it was.
     */
    public static void doFacebookShare(Context context, final PixeImage pixeImage, final Message message) {

        final Session session = Session.getActiveSession();
        if (session != null) {
            final String licenseKey = message.getLicenseKey();
            final String fbUserToken = session.getAccessToken();
            final String pixeUserId = message.getPixeUserId();

            String fbShare = "https://admin.boothshare.example/PhotoService/snap/FBSocialShare?license=%s&SocNetwork=%s&photoId=%s&userId=%s&FBUserToken=%s";
            String url = String.format(
                    fbShare,
                    licenseKey,
                    "facebook",
                    pixeImage.getPixeAssetId(),
                    pixeUserId, fbUserToken);

            final MessageDataSource messageDataSource = new MessageDataSource(context);
            messageDataSource.open();
            // The asset id is copied onto the message before the row is saved as in progress, so
            // the stored row names the image being shared.
            message.setPixeAssetId(pixeImage.getPixeAssetId());
            message.setUploadInProgress(true);
            messageDataSource.updateMessage(message);

            // Defaults to false, so without the setting the upload goes ahead on any connection.
            // Example: setting true with Wi-Fi disconnected, or getNetworkInfo returning null,
            // takes the else branch.
            final boolean shouldUploadOnWifiOnly = AppSettings.getDefaultBooleanSetting(
                    "upload_only_on_wifi", false);
            ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Check status
            if (!shouldUploadOnWifiOnly || (shouldUploadOnWifiOnly && mWifi != null && mWifi.isConnected())) {
                // The data source stays open until a callback writes the result and closes it.
                new HttpPostTask(new ServerAsyncCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        // Update message
                        message.setSocialNetworkId(result);
                        message.setStatus(true);
                        message.setUploadInProgress(false);
                        messageDataSource.updateMessage(message);
                        messageDataSource.close();

                        // Google Analytics
                        PixeGoogleAnalytics.sendEvent("Sharing",
                                "FacebookShareSuccess", "");
                    }

                    @Override
                    public void onFailure(ServerError error) {
                        // Update message
                        message.setStatus(false);
                        message.setUploadInProgress(false);
                        messageDataSource.updateMessage(message);
                        messageDataSource.close();

                        // Google Analytics
                        PixeGoogleAnalytics.sendEvent("Sharing",
                                "FacebookShareFail", "");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                // Without Wi-Fi the message is written back as no longer uploading, so a later
                // pass sends it.
                message.setUploadInProgress(false);
                messageDataSource.updateMessage(message);
                messageDataSource.close();
            }
        }
    }
}
