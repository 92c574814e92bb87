/*
 * Shows a Camera's live preview on this SurfaceView. setCamera must come before the surface is
 * created and before setCurrentCameraDirection, because both use mCamera without a null check.
 * setCurrentCameraDirection derives the display rotation from the camera's sensor orientation and
 * the screen rotation, and keeps it for getCurrentDisplayOrientation.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The camera preview: shows the camera's picture turned to match the screen.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private int mDisplayOrientation;

    public Preview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /** Sets which camera is shown and turns its picture upright for the current screen rotation. */
    public void setCurrentCameraDirection(int direction) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(direction, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        // Turns the Surface rotation constant into degrees for the formulas below.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // Front camera at 270 with the screen at 90: (270 + 90) % 360 = 0, 360 - 0 = 360, and the
        // outer % 360 turns that into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's picture is mirrored.
            mDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the result non-negative. A back camera at 90 with the screen at 270
            // gives (90 - 270 + 360) % 360 = 180.
            mDisplayOrientation = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(mDisplayOrientation);
    }

    public int getCurrentDisplayOrientation() {
        return mDisplayOrientation;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure is only printed, leaving the preview not started.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change can arrive with no surface; then there is nothing to draw on.
        if (holder.getSurface() == null) {
            return;
        }
        // The preview is stopped before the display is set again, and restarted afterwards even if
        // setPreviewDisplay fails.
        mCamera.stopPreview();
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The fragment releases the camera itself.
    }
}
