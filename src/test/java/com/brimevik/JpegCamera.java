package com.brimevik;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, delivering the JPEG that a test gives it when a picture is taken, and
 * failing to open an id that has no camera, as a device does.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /**
     * Shared by all tests and delivered as it is, null included, so each test sets it before a
     * picture is taken.
     */
    public static byte[] sJpeg;

    @Implementation
    protected static Camera open(int cameraId) {
        // The same failure a device gives for an id it does not have.
        if (cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // Delivered later on the main looper, as a device does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The camera argument is null. Callbacks get only the bytes.
                jpeg.onPictureTaken(sJpeg, null);
            }
        });
    }
}
