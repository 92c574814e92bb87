package com.brimevik;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, delivering the JPEG that a test gives it when a picture is taken. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    public static byte[] sJpeg;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(sJpeg, null);
    }
}
