/*
 * Decodes the file on a background thread and, back on the UI thread, puts the bitmap into the
 * view and tells the callback. A failed decode reaches onError and a cancelled task reaches
 * onCancelled.
 */
package com.brimevik.base.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brimevik.base.model.AsyncTaskError;

/**
 * Decodes the picture file at the given path off the UI thread and shows it in the image view.
 */
public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * On success onBitmapLoad is called first, then onSuccess, both with the same bitmap.
     */
    public interface IImageLoadAsyncCallback {
        void onSuccess(Object result);

        void onError(AsyncTaskError error);

        void onBitmapLoad(Bitmap bitmap);

        void onCancelled();
    }

    private final ImageView mImageView;
    private final IImageLoadAsyncCallback mCallback;
    private String mPath;

    public LoadImageTask(Context context, ImageView imageView, IImageLoadAsyncCallback callback) {
        mImageView = imageView;
        mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first path is used; it is kept for the error message.
        mPath = params[0];
        return BitmapFactory.decodeFile(mPath);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // decodeFile returns null when the file is missing or not a picture, and the view is then
        // left as it was.
        if (bitmap == null) {
            mCallback.onError(new AsyncTaskError("Could not decode " + mPath));
            return;
        }
        mImageView.setImageBitmap(bitmap);
        mCallback.onBitmapLoad(bitmap);
        mCallback.onSuccess(bitmap);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so no bitmap
        // is set.
        mCallback.onCancelled();
    }
}
