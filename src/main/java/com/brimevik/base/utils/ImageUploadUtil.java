/*
 * Starts an upload of a PixeImage by building one of two upload tasks, giving it the caller's
 * context, callback, the image, a new PixeImageDataSource and the auto-share flag, then executing
 * it at once.
 */
package com.brimevik.base.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.tasks.SnapUploadImageTask;
import com.brimevik.base.tasks.SocialUploadImageTask;

public class ImageUploadUtil {

    public static void doSnapImageUpload(Context context, ServerAsyncCallback<String> callback, PixeImage pixeImage, boolean autoShareWhenDone) {
        SnapUploadImageTask uploadImageTask = new SnapUploadImageTask(
                context,
                callback,
                pixeImage,
                new PixeImageDataSource(context),
                autoShareWhenDone);
        // No handle is returned, so the caller keeps no reference to this task once it starts.
        uploadImageTask.execute();
    }

    public static AsyncTask doSocialImageUpload(Context context, ServerAsyncCallback<String> callback, PixeImage pixeImage, boolean autoShareWhenDone, String photoBoothName) {
        // Same arguments as the snap upload plus photoBoothName, which only this task receives.
        SocialUploadImageTask uploadImageTask = new SocialUploadImageTask(context, callback, pixeImage, new PixeImageDataSource(context), autoShareWhenDone, photoBoothName);
        uploadImageTask.execute();

        // Unlike the snap upload, the already started task is returned to the caller.
        return uploadImageTask;
    }
}
