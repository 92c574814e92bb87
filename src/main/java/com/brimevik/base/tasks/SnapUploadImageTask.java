/*
 * Uploads a kiosk image to the snap photo service and, on success, records the returned asset id
 * and may auto-share the image. The constructor builds the upload URL from the image's license key
 * and message and the stored user id. The base class sends the POST, calls onSuccess or onError,
 * and then saves the image.
 */
package com.brimevik.base.tasks;

import android.content.Context;
import android.net.Uri;

import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.FacebookUtils;
import com.brimevik.base.utils.TwitterUtil;

public class SnapUploadImageTask extends UploadImageTask {
    public SnapUploadImageTask(Context context, ServerAsyncCallback<String> callback, PixeImage pixeImage, PixeImageDataSource dataSource, boolean autoShareWhenNecessary) {
        super(context, callback, pixeImage, dataSource, autoShareWhenNecessary);
        // Each query value is URL-encoded; when no user id is stored, an empty value is sent.
        this.uploadUrl = String.format(snapUrlFormat, baseSnapUrl, Uri.encode(pixeImage.getLicenseKey()), Uri.encode(pixeImage.getMessage()), Uri.encode(AppSettings.getDeviceStringSetting("pixeUserId", "")));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ServerError doInBackground(String... params) {
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(ServerError error) {
        super.onPostExecute(error);
    }

    @Override
    public void onSuccess() {
        // The server's reply body becomes the image's asset id; the base class saves these changes
        // after this method returns.
        pixeImage.setSent(1);
        pixeImage.setPixeAssetId(reply);

        if(autoShareWhenNecessary) {
            // Each network is shared only when its auto-share setting is on, and Twitter only when
            // a user is logged in.
            if(AppSettings.getDefaultBooleanSetting("auto_facebook_share", false)) {
                FacebookUtils.doFacebookShare(context, pixeImage);
            }
            if(AppSettings.getDefaultBooleanSetting("auto_twitter_share", false) && TwitterUtil.isTwitterUserLoggedIn()) {
                TwitterUtil.getInstance().doTwitterShare(context, pixeImage);
            }
        }
        if(callback != null) {
            callback.onSuccess(reply);
        }

        PixeGoogleAnalytics.sendEvent("Sharing", "PhotoUploadSuccess", "");
    }

    @Override
    public void onError(ServerError error) {
        // Resets the sent flag before the base class saves the image.
        pixeImage.setSent(0);
        if(callback != null) {
            callback.onFailure(error);
        }

        PixeGoogleAnalytics.sendEvent("Sharing", "PhotoUploadFail", "");
    }
}
