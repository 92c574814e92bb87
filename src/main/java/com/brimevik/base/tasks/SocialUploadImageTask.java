/*
 * Uploads an image to the social photo service with its license key, caption, recipient address,
 * album id and kiosk name. The constructor marks the image as sent and saves it before any upload
 * starts. On success, the comma-separated reply is split into a Facebook photo id and an asset id;
 * on failure, the image is reset to unsent.
 */
package com.brimevik.base.tasks;

import android.content.Context;
import android.net.Uri;

import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;

public class SocialUploadImageTask extends UploadImageTask {

    public SocialUploadImageTask(Context context, ServerAsyncCallback<String> callback, PixeImage pixeImage, PixeImageDataSource dataSource, boolean autoShareWhenNecessary, String photoBoothName) {
        super(context, callback, pixeImage, dataSource, autoShareWhenNecessary);
        // All values are URL-encoded, and the imei parameter is always the same constant.
        this.uploadUrl = String.format(socialUrlFormat, baseSocialUrl, Uri.encode(pixeImage.getLicenseKey()), Uri.encode(pixeImage.getMessage()), Uri.encode(pixeImage.getToAddress()), Uri.encode(pixeImage.getFacebookAlbumId()), Uri.encode("007"), Uri.encode(photoBoothName));
        pixeImage.setSent(1); //Need to make sure that we don't try to send this image again.
        dataSource.updatePixeImage(pixeImage);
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

        pixeImage.setSent(1);
        // Expects a reply such as "fbId:12,photoId:34", which gives 12 and 34. Each prefix is
        // removed by its length and not compared.
        String ids[] = reply.split(",");
        // A reply with fewer than two parts, or parts shorter than their prefixes, leaves both ids
        // unset, and the callback still receives onSuccess.
        try {
            String fbid = ids[0].substring("fbId:".length());
            String photoId = ids[1].substring("photoId:".length());
            pixeImage.setFacebookPhotoId(fbid);
            pixeImage.setPixeAssetId(photoId);
        }catch(Exception ex) {
            // Do Nothing
        }
        if(callback != null) {
            callback.onSuccess(reply);
        }
    }

    @Override
    public void onError(ServerError error) {
        // Undoes the sent mark from the constructor, so the base class saves the image as unsent.
        pixeImage.setSent(0);
        if(callback != null) {
            callback.onFailure(error);
        }
    }
}
