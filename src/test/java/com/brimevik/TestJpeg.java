package com.brimevik;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** JPEG pictures as a camera delivers them, optionally with an EXIF orientation. */
public final class TestJpeg {
    private TestJpeg() {
    }

    /** A width x height picture, left half red, right half blue. */
    public static byte[] make(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 are red. For width 5, columns 0 and 1 are red and 2 to 4
                // blue.
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the colours come back close to red and blue but not exact.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The picture with an EXIF (APP1) segment holding the orientation tag, right after SOI. */
    public static byte[] withOrientation(byte[] jpeg, int orientation) {
        // The length 34 counts itself but not the marker: 2 + 6 + 8 + 2 + 12 + 4. The orientation
        // sits in the low byte of the big-endian SHORT, so only values up to 255 fit.
        byte[] app1 = {
            (byte) 0xFF, (byte) 0xE1, 0x00, 0x22,                // APP1, length 34
            'E', 'x', 'i', 'f', 0x00, 0x00,                      // Exif header
            'M', 'M', 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08,        // big-endian TIFF, IFD0 at 8
            0x00, 0x01,                                          // one entry
            0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01,      // Orientation, SHORT, count 1
            0x00, (byte) orientation, 0x00, 0x00,                // value
            0x00, 0x00, 0x00, 0x00                               // no next IFD
        };
        // The result is 36 bytes longer: the segment plus its marker.
        byte[] result = new byte[jpeg.length + app1.length];
        // The first two bytes are the start-of-image marker. jpeg must begin with it and hold at
        // least two bytes.
        result[0] = jpeg[0];
        result[1] = jpeg[1];
        System.arraycopy(app1, 0, result, 2, app1.length);
        System.arraycopy(jpeg, 2, result, 2 + app1.length, jpeg.length - 2);
        return result;
    }
}
