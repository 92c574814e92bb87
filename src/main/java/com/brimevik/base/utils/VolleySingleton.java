/*
 * Holds one process-wide Volley request queue and an ImageLoader over it, both created on the
 * first getInstance call. The loader's cache keeps bitmaps in an LruCache keyed by URL, so a
 * repeated load of the same URL can be served from memory.
 */
package com.brimevik.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue and image loader, with the loaded images kept in memory.
 */
public class VolleySingleton {
    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 20 bitmaps
     * whatever their byte size.
     */
    private static final int CACHED_IMAGES = 20;

    private static VolleySingleton sInstance;

    private final ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        // Uses the application context, so the queue does not hold the first caller's activity.
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHED_IMAGES);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads cannot both see null and build two queues. After the first call,
     * the context argument is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
