/*
 * Shows a bitmap in an ImageView, either decoded at once from a file path or delivered later by a
 * background task for a local path or a remote URL. Both async methods pass a callback whose only
 * active method, onBitmapLoad, sets the bitmap and makes the view visible, while the success,
 * error and cancel callbacks do nothing.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brimevik.base.model.AsyncTaskError;
import com.brimevik.base.tasks.LoadImageTask;
import com.brimevik.base.utils.IOUtils;

public class AsyncImageView extends ImageView
{

	public AsyncImageView(Context context)
	{
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setImageUriAsync(String uri)
	{
		final LoadImageTask loadImagetask = new LoadImageTask(this.getContext(), this, new LoadImageTask.IImageLoadAsyncCallback()
		{

			@Override
			public void onSuccess(Object object)
			{
			}

			@Override
			public void onError(AsyncTaskError error)
			{
			}

			@Override
			public void onBitmapLoad(Bitmap bitmap)
			{
				AsyncImageView.this.setImageBitmap(bitmap);
				AsyncImageView.this.setVisibility(VISIBLE);
			}

			@Override
			public void onCancelled()
			{
			}
		});
		// Runs on the shared thread pool rather than the default serial executor, so several loads
		// can proceed at once.
		loadImagetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
	}
	
	public void setImageUri(String uri) {
		// Decodes on the calling thread; if the file can't be decoded the bitmap is null and the
		// image is cleared.
		Bitmap bitmap = BitmapFactory.decodeFile(uri);
		setImageBitmap(bitmap);
	}

	public void setImageUrlAsync(String url)
	{
		IOUtils.downloadAndSaveImageToPrivateStorageAsync(url, new LoadImageTask.IImageLoadAsyncCallback()
		{

			@Override
			public void onSuccess(Object object)
			{
			}

			@Override
			public void onError(AsyncTaskError error)
			{
			}

			@Override
			public void onBitmapLoad(Bitmap bitmap)
			{
				AsyncImageView.this.setImageBitmap(bitmap);
				AsyncImageView.this.setVisibility(VISIBLE);
			}

			@Override
			public void onCancelled()
			{
			}
		});
	}
}
