/*
 * Registers two Robolectric camera descriptions, so code under test finds a back camera at id 0
 * and a front camera at id 1.
 */
package com.brimevik;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/** The device's cameras: id 0 faces back, id 1 faces front, as on most phones. */
public final class Cameras {
    private Cameras() {
    }

    public static void install() {
        // The facing constants double as ids: back is 0, front 1. Sensor orientations 90 and 270
        // are the inputs Preview's formulas rotate from.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
