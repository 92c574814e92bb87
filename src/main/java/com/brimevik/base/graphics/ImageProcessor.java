/*
 * Copies a bitmap's pixels, clears those whose hue falls within the min_hue..max_hue settings, and
 * returns a new ARGB bitmap; the source is not changed.
 */
package com.brimevik.base.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brimevik.base.utils.AppSettings;

/**
 * Green-screen keying on the CPU: the pixels whose hue lies within the stored hue range become
 * transparent.
 */
public class ImageProcessor {
    private final Bitmap mBitmap;

    public ImageProcessor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static Bitmap createTransparentBitmapFromBitmap(Bitmap source) {
        // With nothing stored the range is 90 to 180 degrees; a stored value that is not a number
        // throws NumberFormatException.
        float minHue = Float.parseFloat(AppSettings.getStringSettingAttributeDef("min_hue", "90"));
        float maxHue = Float.parseFloat(AppSettings.getStringSettingAttributeDef("max_hue", "180"));
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            // Both ends count. Pure green (hue 120) is cleared, while grey gets hue 0 and is kept.
            // When min exceeds max, no pixel matches, since the range does not wrap past 360.
            if (hsv[0] >= minHue && hsv[0] <= maxHue) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        // ARGB_8888 keeps the alpha channel, so the cleared pixels stay transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
