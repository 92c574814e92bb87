package com.brimevik.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;

/**
 * Decoding, scaling and turning of pictures.
 */
public class ImageUtils {

    /** Options that decode the JPEG at the largest power-of-two reduction still covering width x height. */
    public static BitmapFactory.Options getScaledOptions(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass decodes no pixels and only fills outWidth and outHeight. For data that does
        // not decode those are -1, which gives a sample size of 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = findBestSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return options;
    }

    public static Bitmap toScaledBitmap(byte[] data, BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Turns the bitmap clockwise by degrees; the options then give the turned size. */
    public static Bitmap rotate(Bitmap bitmap, int degrees, BitmapFactory.Options options) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees, the width and height swap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Callers that read the options' size see the turned dimensions.
        options.outWidth = rotated.getWidth();
        options.outHeight = rotated.getHeight();
        return rotated;
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparency is lost. Quality 100 keeps the most detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * The largest power of two by which width x height can be divided and still be at least
     * targetWidth x targetHeight; 1 when the picture is smaller or a target is not positive.
     */
    public static int findBestSampleSize(int width, int height, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 1;
        }
        // E.g. 4000x3000 to 1000x700 gives ratios 4 and 4.29, so 4. 3000x2000 to 1000x1000 gives
        // min(3, 2) = 2, so 2.
        double ratio = Math.min((double) width / targetWidth, (double) height / targetHeight);
        int sampleSize = 1;
        // Only powers of two come out, the steps the decoder samples by.
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** A size x size thumbnail of the picture file, or null when it does not decode. */
    public static Bitmap getThumbnailFromFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that is missing or not an image leaves the bounds non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = findBestSampleSize(options.outWidth, options.outHeight, size, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // extractThumbnail scales and crops about the centre to exactly size x size.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
    }
}
