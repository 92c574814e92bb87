/*
 * Runs a camera screen on the android.hardware.Camera API. It opens the front or back camera into
 * a Preview view and takes a picture on a shutter press or when a countdown ends, then saves the
 * JPEG and passes the file path to subclasses through onPictureProcessed. An
 * OrientationEventListener feeds adjustUI, which sets the rotation fields later read by
 * buildLogosView and getAddBubbleIntent, animates the buttons and logos, and writes the JPEG
 * rotation into the camera parameters. mCamera and mSafeToTakePicture are shared by the lifecycle
 * methods, the flash menu, the pinch-zoom listener and takePicture; the camera is opened in
 * onResume or when the fragment is shown, and released in onPause or when it is hidden. Three
 * logos are read from internal storage and placed by scaling coordinates from a 768 by 1024 design
 * canvas to the real display.
 */
package com.brimevik.base.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff.Mode;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.adapters.BaseMenuItem;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.model.AsyncTaskError;
import com.brimevik.base.tasks.IAsyncTaskCallback;
import com.brimevik.base.tasks.LoadLicenseKeyTask;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.Exif;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.ImageUtils;
import com.brimevik.base.views.DropDownMenu;
import com.brimevik.base.views.Preview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Base fragment for the camera screen.
 */
public abstract class BaseCameraFragment extends BasePixeFragment implements
		OnTouchListener {
	/**
	 * Log tag used by buildLogosView and saveImage.
	 */
	protected static final String TAG = "SocialCameraActivity";

	// Global
	protected ImageLoader mImageLoader;
	/**
	 * Running pinch-zoom level. ScaleListener keeps it between 1 and the camera's maximum zoom,
	 * and it starts at 1, meaning no zoom.
	 */
	protected double mScaleFactor = 1;
	/**
	 * Camera id passed to Camera.open, compared against the CAMERA_FACING_BACK and
	 * CAMERA_FACING_FRONT constants. It is persisted under "cameraDirection" so the chosen side is
	 * reused the next time the view is created.
	 */
	protected int mCurrentCameraDirection;
	/**
	 * Last UI rotation that adjustUI animated to: 0, 90, 180 or 270. The next animation starts
	 * from this value, and buildLogosView picks its logo placement from it.
	 */
	protected int mCurrentDeviceRotation;
	/**
	 * Image rotation derived by adjustUI and sent to the next screen as the "rotation" extra.
	 */
	protected int mCurrentImageRotation;
	/**
	 * Holds a Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE constant, not an angle.
	 * It stays 0 until the first orientation reading, so until then buildLogosView takes its
	 * portrait path.
	 */
	protected int mCurrentOrientationDegrees;
	protected int mCurrentOrientation;

	// Preview and Camera
	protected Camera mCamera;
	/**
	 * Gate for takePicture. It is cleared when a capture starts or the camera is released, and set
	 * again when a new preview opens or the picture callback finishes, so a shutter press during a
	 * capture is ignored.
	 */
	protected boolean mSafeToTakePicture;
	/**
	 * Index of the last chosen entry in the flash drop-down menu, used to preselect that entry
	 * when the menu reopens.
	 */
	protected int mFlashMode = 0;
	/**
	 * Surface view for the current camera. refreshCameraPreview replaces it each time the camera
	 * is opened.
	 */
	protected Preview mPreview;
	protected Resources mResources;

	/**
	 * JPEG callback handed to Camera.takePicture. It is rebuilt together with each preview.
	 */
	protected PictureCallback mPicture;
	/**
	 * Set when the next screen is started for a gallery picture. The following onResume then skips
	 * reopening the camera and only clears this flag.
	 */
	protected boolean mIsPausing = false;

	/**
	 * Countdown length in milliseconds: onTick fires about every timerInterval (1000 ms), and
	 * onFinish takes the picture after 6 seconds.
	 */
	protected long timerStartTime = 6000;
	protected long timerInterval = 1000;
	/**
	 * Last rotation written to the camera parameters by the orientation listener.
	 */
	protected int mImageRotation;

	/**
	 * Set in onResume from the FEATURE_CAMERA_FLASH system feature. Flash buttons are shown only
	 * when this is true and the back camera is in use.
	 */
	protected boolean isFlashAvailable;

	protected OrientationEventListener mOrientationEventListener;

	/**
	 * The views below are filled from the fragment_camera layout by the id in each annotation.
	 */
	@InjectView(R.id.camera_preview)
	protected FrameLayout mPreviewView;

	@InjectView(R.id.flip_camera)
	protected ImageView mFlipButton;

	@InjectView(R.id.camera_flash_auto)
	protected ImageView mFlashAutoButton;

	@InjectView(R.id.camera_flash_off)
	protected ImageView mFlashOffButton;

	@InjectView(R.id.camera_flash_on)
	protected ImageView mFlashOnButton;

	@InjectView(R.id.sponsorImage)
	protected ImageView mSponsorImageView;

	@InjectView(R.id.eventImage)
	protected ImageView mEventImageView;

	@InjectView(R.id.poweredByImage)
	protected ImageView mPoweredByImageView;

	/**
	 * Its height is set by buildNavBar.
	 */
	@InjectView(R.id.navBar)
	protected View navBar;

	/**
	 * Shutter button. It is unclickable while a capture is in progress.
	 */
	@InjectView(R.id.shutterButton)
	protected ImageView mCaptureButton;

	/**
	 * Receives every touch on the preview through onTouch and reports pinches to ScaleListener.
	 */
	protected ScaleGestureDetector mScaleDetector;

	/**
	 * Only one countdown exists at a time: startCameraTimer cancels the previous one, and onPause
	 * cancels it so it cannot fire takePicture after the camera is released.
	 */
	protected MyCountDownTimer mCountDownTimer;

	/**
	 * Builds the scale detector and the orientation listener here. The listener is only enabled in
	 * onResume and disabled in onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mResources = getResources();
		mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());
		// The listener reports degrees 0 to 359 clockwise from the device's natural orientation,
		// or ORIENTATION_UNKNOWN, for example when the device lies flat.
		mOrientationEventListener = new OrientationEventListener(getActivity().getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Ignore readings when the orientation can't be determined
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}

				// adjustUI runs before the camera check, so the buttons and logos follow the
				// device even when no camera is open.
				adjustUI(orientation);

				if (mCamera != null) {
					Parameters p;
					try {
						// Any RuntimeException from getParameters recreates the whole activity,
						// and this reading is dropped.
						p = mCamera.getParameters();
					} catch (RuntimeException e) {
						// getActivity() returns null once the fragment is detached.
						getActivity().recreate();
						return;
					}

					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(mCurrentCameraDirection, info);
					// round to the nearest 90 degrees
					orientation = ((orientation + 45) / 90 * 90);
					int rotation;

					// With a sensor mounted at 270 and the device at 90, the front camera gets
					// (270 - 90 + 360) % 360 = 180. A back camera mounted at 90 with the device at
					// 90 gets (90 + 90) % 360 = 180.
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						rotation = (info.orientation - orientation + 360) % 360;
					} else {  // back-facing camera
						rotation = (info.orientation + orientation) % 360;
					}

					if (p != null) {
						// setRotation tells the camera how far to rotate the JPEG it produces.
						// saveImage later reads the resulting EXIF orientation and applies it.
						p.setRotation(rotation);
						mCamera.setParameters(p);
						mImageRotation = rotation;
					}
				}
			}
		};

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Order matters here: the logos are populated and laid out first, then the saved camera
		// direction is loaded so that the camera opened in onResume uses it.
		super.onViewCreated(view, savedInstanceState);

		mPreviewView.setOnTouchListener(this);
		populateView();
		buildLogosView();

        // Defaults to the front camera. getCameraInstance falls back to the back camera if that id
        // cannot be opened.
        mCurrentCameraDirection = AppSettings.getDeviceIntSetting("cameraDirection", Camera.CameraInfo.CAMERA_FACING_FRONT);

		registerClickHandlers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);

		return view;
	}

	/**
	 * When shown again, the old preview is removed and the camera is reopened in the same
	 * direction. When hidden, the camera is released and mSafeToTakePicture is cleared.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			mPreviewView.removeView(mPreview);
			refreshCameraPreview(false);
		} else {
			releaseCamera();
		}
	}

	/**
	 * Skipped once after the next screen was started from a gallery pick; that pass only clears
	 * mIsPausing. Otherwise it reopens the camera, re-enables the shutter and resets the flash for
	 * the back camera.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mPreviewView != null && !mIsPausing) {
			if (mOrientationEventListener.canDetectOrientation()) {
				mOrientationEventListener.enable();
			}
			mPreviewView.removeView(mPreview);
			refreshCameraPreview(false);
			mCaptureButton.setClickable(true);
			isFlashAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

			if (isFlashAvailable && mCurrentCameraDirection == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mFlashAutoButton.setVisibility(View.VISIBLE);
				mFlashOnButton.setVisibility(View.GONE);
				mFlashOffButton.setVisibility(View.GONE);
				// setFlashMode also applies auto mode to the open camera and leaves only the auto
				// button visible. mFlashMode is reset so the menu preselects its first entry.
				setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mFlashMode = 0;
			} else {
				// Front camera or no flash hardware: all three flash buttons are hidden. The on
				// button is INVISIBLE rather than GONE, so it still takes up its layout space.
				mFlashAutoButton.setVisibility(View.GONE);
				mFlashOnButton.setVisibility(View.INVISIBLE);
				mFlashOffButton.setVisibility(View.GONE);
			}
			mSafeToTakePicture = true;
		} else {
			mIsPausing = false;
		}
	}

	/**
	 * Cancels the countdown first, then stops orientation updates, then releases the camera. This
	 * way neither the timer nor the listener touches a released camera.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mOrientationEventListener.disable();
		releaseCamera();
	}

	/**
	 * onResume and onHiddenChanged also remove the preview before re-adding a new one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mPreviewView.removeView(mPreview);
	}

	/**
	 * Each logo URL comes from an overridden attribute and then from the settings; the powered-by
	 * URL comes from the settings only. If any URL is null, the license task runs, and its success
	 * callback calls this method again. Otherwise each logo is decoded from the internal file
	 * named after its URL, and a logo with no such file is hidden.
	 */
	protected void populateView() {
		String eventImage = AppSettings.getOverriddenAttribute("EventImageURL", null);
		if (eventImage == null) {
			eventImage = (String) AppSettings.getSettingAttribute("EventImage", "URL");
		}
		String sponsorImage = AppSettings.getOverriddenAttribute("SponsorImageURL", null);
		if (sponsorImage == null) {
			sponsorImage = (String) AppSettings.getSettingAttribute("SponsorImage", "URL");
		}
		String poweredByImage = (String) AppSettings.getSettingAttribute("PoweredByImage", "URL");
		if (eventImage == null || sponsorImage == null || poweredByImage == null) {
			startLoadLicenseKeyTask();
		} else {
			if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(eventImage))) {
				java.io.File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(eventImage));
				if (imgFile != null && imgFile.exists()) {
					Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					mEventImageView.setImageBitmap(imageBitmap);
				}
			} else {
				String imageUrl = eventImage;
				if (!imageUrl.contains("http://")) {
					imageUrl = "http://" + imageUrl;
				}
				mEventImageView.setVisibility(View.GONE);
			}
			if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(sponsorImage))) {
				java.io.File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(sponsorImage));
				if (imgFile != null && imgFile.exists()) {
					Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					mSponsorImageView.setImageBitmap(imageBitmap);
				}
			} else {
				String imageUrl = sponsorImage;
				if (!imageUrl.contains("http://")) {
					imageUrl = "http://" + imageUrl;
				}
				mSponsorImageView.setVisibility(View.GONE);
			}
			if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(poweredByImage))) {
				java.io.File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(poweredByImage));
				if (imgFile != null && imgFile.exists()) {
					Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					mPoweredByImageView.setImageBitmap(imageBitmap);
				}
			} else {
				String imageUrl = poweredByImage;
				if (!imageUrl.contains("http://")) {
					imageUrl = "http://" + imageUrl;
				}
				mPoweredByImageView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Detaches the preview callback and the Preview's surface callback before release, so neither
	 * reaches the released camera. Any exception still drops the reference, and mSafeToTakePicture
	 * is cleared even when no camera was open.
	 */
	protected void releaseCamera() {
		try {
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				mPreview.getHolder().removeCallback(mPreview);
				mCamera.release();
				mCamera = null;
			}
			mSafeToTakePicture = false;
		} catch (Exception ex) {
			mCamera = null;
		}
	}

	protected void registerClickHandlers() {
		// This touch listener only tints the button and returns false, so the click listeners
		// below still fire.
		OnTouchListener colorTouch = getGlobalButtonOnTouchListener();
		OnClickListener cameraPress = new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		};
		mCaptureButton.setOnClickListener(cameraPress);
		mCaptureButton.setOnTouchListener(colorTouch);

		mFlipButton.setClickable(true);
		mFlipButton.setOnTouchListener(colorTouch);
		mFlipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flip button stays disabled until refreshCameraPreview opens a camera. If no
				// camera was open, flipCamera reopens nothing, and the button stays disabled until
				// a later refresh.
				mFlipButton.setClickable(false);
				flipCamera(null);

				PixeGoogleAnalytics.sendEvent("UI Interface", "RotateButton", "");

			}
		});

		mFlashOnButton.setClickable(true);
		mFlashOnButton.setOnTouchListener(colorTouch);

		mFlashAutoButton.setClickable(true);
		mFlashAutoButton.setOnTouchListener(colorTouch);

		mFlashOffButton.setOnTouchListener(colorTouch);

		// The three flash buttons share one listener that opens the flash menu.
		setFlashClickListener(mFlashAutoButton, mFlashOnButton, mFlashOffButton);
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public Camera getCameraInstance(boolean flip) {
		// With flip set, the direction is toggled and persisted before opening; for example, back
		// (0) becomes front (1). The direction value is used directly as the camera id. If that
		// open fails, Camera.open() opens the first back-facing camera and the direction is set to
		// back. Any other failure returns null, which refreshCameraPreview checks for.
		Camera c = null;
		try {
			if (flip) {
				mCurrentCameraDirection =
						mCurrentCameraDirection == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
								: Camera.CameraInfo.CAMERA_FACING_BACK;
				AppSettings.putDeviceIntSetting("cameraDirection", mCurrentCameraDirection);
			}
			try {
				c = Camera.open(mCurrentCameraDirection);
			} catch (RuntimeException e) {
				// No camera has this id, as on a device with one camera: the back one opens below.
			}
			if (c == null) {
				mCurrentCameraDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
				c = Camera.open();
			}
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Create a File for saving an image
	 */
	public File getOutputMediaFile(String filename) {
		// The file lives in the app-private "PICTURES" directory that getDir returns. Only the
		// File object is built; nothing is written here.
		File mediaStorageDir = getActivity().getFilesDir();

		mediaStorageDir = getActivity().getDir("PICTURES", Context.MODE_PRIVATE);

		// Create a media file name
		File mediaFile = new File(mediaStorageDir, filename);

		return mediaFile;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lays out the logos and the nav bar again for the new display metrics.
		buildLogosView();
		buildNavBar();
	}

	/**
	 * Gets a camera instance and sets the newly opened camera onto the camera preview. Also sets the
	 * picture taken callback handler for when it's time to save the image.
	 */
	public void refreshCameraPreview(boolean flip) {
		// Create an instance of Camera
		mCamera = getCameraInstance(flip);

		// Create our Preview view and set it as the content of our activity.
		if (mCamera != null) {
			mPreview = new Preview(getActivity().getApplicationContext());
			mPreview.setCamera(mCamera);
			mPreview.setCurrentCameraDirection(mCurrentCameraDirection);
			// Clears any earlier preview so only the new one is attached.
			mPreviewView.removeAllViews();
			mPreviewView.addView(mPreview);

			mPicture = new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// This runs on the camera callback. saveImage returns null when no output file
					// can be made, and then there is no picture to hand on.
					File pictureFile = saveImage(data, false);
					if (pictureFile != null) {
						onPictureProcessed(pictureFile.getAbsolutePath(), false);
					}
					// Re-arms the shutter gate even when saving failed, so the next press can try
					// again.
					mSafeToTakePicture = true;
				}
			};
			mCaptureButton.setClickable(true);
			mCaptureButton.setImageResource(R.drawable.shutter_button);
			mFlipButton.setClickable(true);
			mSafeToTakePicture = true;
		}
	}

	/**
	 * The preview is stopped before release, and refreshCameraPreview(true) toggles and saves the
	 * direction. The flash buttons then follow the resulting direction: front hides them all, and
	 * back with flash shows only the auto button.
	 */
	public void flipCamera(View view) {
		if (mCamera != null) {
			mCamera.stopPreview();
			releaseCamera();
			refreshCameraPreview(true);
		}

		if (mCurrentCameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mFlashOffButton.setVisibility(View.GONE);
			mFlashOnButton.setVisibility(View.GONE);
			mFlashAutoButton.setVisibility(View.INVISIBLE);
		} else if (mCurrentCameraDirection == Camera.CameraInfo.CAMERA_FACING_BACK && isFlashAvailable) {
			mFlashAutoButton.setVisibility(View.VISIBLE);
			mFlashOffButton.setVisibility(View.GONE);
			mFlashOnButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a camera if none is open; this does not attach a preview. Exactly one of the three
	 * flash buttons is left visible, matching the mode. Any other mode string changes only the
	 * camera parameters, not the buttons.
	 */
	public void setFlashMode(String flashMode) {
		Parameters p;
		if (mCamera == null) {
			mCamera = getCameraInstance(false);
		}
		try {
			p = mCamera.getParameters();
		} catch (RuntimeException e) {
			getActivity().recreate();
			return;
		}
		p.setFlashMode(flashMode);
		mCamera.setParameters(p);

		if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			mFlashAutoButton.setVisibility(View.VISIBLE);
			mFlashOffButton.setVisibility(View.GONE);
			mFlashOnButton.setVisibility(View.GONE);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			mFlashOffButton.setVisibility(View.GONE);
			mFlashOnButton.setVisibility(View.VISIBLE);
			mFlashAutoButton.setVisibility(View.GONE);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			mFlashOffButton.setVisibility(View.VISIBLE);
			mFlashOnButton.setVisibility(View.GONE);
			mFlashAutoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Precondition: mCamera must be open. It switches to torch mode and swaps only the on and off
	 * buttons, leaving the auto button as it is.
	 */
	public void doTurnFlashOn() {
		Parameters p = mCamera.getParameters();
		p.setFlashMode(Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(p);
		mFlashOffButton.setVisibility(View.VISIBLE);
		mFlashOnButton.setVisibility(View.GONE);
	}

	/**
	 * Same precondition as doTurnFlashOn. It turns the flash off and shows the on button.
	 */
	public void doTurnFlashOff() {
		Parameters p = mCamera.getParameters();
		p.setFlashMode(Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(p);
		mFlashOffButton.setVisibility(View.GONE);
		mFlashOnButton.setVisibility(View.VISIBLE);
	}

	public void goBack(View view) {
		getActivity().onBackPressed();
	}

	/**
	 * Restarts the countdown from the full length. onTick passes the milliseconds remaining (about
	 * 5000, 4000 and so on) to updateTimerUI, and onFinish calls takePicture, which is ignored if
	 * a capture is already in progress.
	 */
	public void startCameraTimer(View v) {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTimer = new MyCountDownTimer(timerStartTime, timerInterval);
		mCountDownTimer.start();
	}

	/**
	 * Empty hook for subclasses. Despite the parameter name, it receives milliseconds remaining.
	 */
	protected void updateTimerUI(long seconds) {
	}

	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long balck_time, long interval) {
			super(balck_time, interval);
		}

		@Override
		public void onFinish() {
			takePicture();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			updateTimerUI(millisUntilFinished);
		}
	};

	/**
	 * Receives the saved file path: fromCameraRoll is false after a camera shot and true after a
	 * gallery pick.
	 */
	public abstract void onPictureProcessed(String absolutePath, boolean fromCameraRoll);

	/********************************************************* Orientation stuff*****************************************************************************/

	private final void adjustUI(int rotation) {
		int rotateOrientation = 0;
		if ((rotation > 315 && rotation < 360) || (rotation > 0 && rotation < 45)) {
			rotateOrientation += 0;
		} else if (rotation > 45 && rotation < 135) {
			rotateOrientation += 270;
		} else if (rotation > 135 && rotation < 225) {
			rotateOrientation += 180;
		} else if (rotation > 225 && rotation < 315) {
			rotateOrientation += 90;
		}

		int defaultOrientation = getDeviceDefaultOrientation();

		mCurrentImageRotation = rotateOrientation;
		switch (rotateOrientation) {
			case 0:
				if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// We're in landscape mode already. 0 Degree image is good.
					mCurrentOrientationDegrees = Configuration.ORIENTATION_LANDSCAPE;
				} else {
					// We're in portrait mode. Need to rotate image 90 degrees to the right
					mCurrentOrientationDegrees = Configuration.ORIENTATION_PORTRAIT;
					mCurrentImageRotation = mCurrentImageRotation + 90;
				}
				break;
			case 90:
				if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mCurrentOrientationDegrees = Configuration.ORIENTATION_LANDSCAPE;
					mCurrentImageRotation = mCurrentImageRotation - 90;
				} else {
					// We're in landscape mode. Need to rotate image 90 degrees to the right
					mCurrentOrientationDegrees = Configuration.ORIENTATION_PORTRAIT;
					mCurrentImageRotation = mCurrentImageRotation + 90;
				}
				break;
			case 180:
				if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// We're in landscape mode already. 180 Degree image is good.
					mCurrentOrientationDegrees = Configuration.ORIENTATION_LANDSCAPE;
					mCurrentImageRotation = mCurrentImageRotation - 180;
				} else {
					// We're in portrait mode. Need to rotate image 90 degrees to the left
					mCurrentOrientationDegrees = Configuration.ORIENTATION_PORTRAIT;
					mCurrentImageRotation = mCurrentImageRotation - 90;
				}
				break;
			case 270:
				if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mCurrentOrientationDegrees = Configuration.ORIENTATION_LANDSCAPE;
					mCurrentImageRotation = mCurrentImageRotation - 90;
				} else {
					// We're in landscape mode. Need to rotate image 90 degrees to the left
					mCurrentOrientationDegrees = Configuration.ORIENTATION_PORTRAIT;
					mCurrentImageRotation = mCurrentImageRotation - 90;
				}
				break;
		}

		if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// For landscape phones, we need to adjust the UI 90 degrees more.
			rotateOrientation += 90;
		}

		if (rotateOrientation == 360) {
			// Since we're rotating '360' we need to actually change this to 0
			// because 360 degrees is the same as no rotation.
			rotateOrientation = 0;
		}

		// Animates only when the UI rotation changes, so the frequent sensor readings within one
		// quadrant cost nothing.
		if (mCurrentDeviceRotation != rotateOrientation) {
			AnimatorSet set = new AnimatorSet();
			List<Animator> items = new ArrayList<Animator>();

			// Animating from 359 instead of 0 turns the views 89 degrees back rather than 270
			// degrees forward. They end at 270, and the reverse case below ends at 359, which is
			// visually the same as 0.
			if (mCurrentDeviceRotation == 0 && rotateOrientation == 270) {
				// We're rotating from 0 to 270, which in ObjectAnimator terms is (359 -> 270)
				items.add(getRotateAnimator(mFlipButton, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mFlashAutoButton, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mFlashOnButton, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mFlashOffButton, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mSponsorImageView, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mEventImageView, 350, 359.0f, rotateOrientation));
				items.add(getRotateAnimator(mPoweredByImageView, 350, 359.0f, rotateOrientation));
			} else if (mCurrentDeviceRotation == 270 && rotateOrientation == 0) {
				// We're rotating from 270 to 0, which in ObjectAnimator terms is (270 -> 359)
				items.add(getRotateAnimator(mFlipButton, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mFlashAutoButton, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mFlashOnButton, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mFlashOffButton, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mSponsorImageView, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mEventImageView, 350, mCurrentDeviceRotation, 359.0f));
				items.add(getRotateAnimator(mPoweredByImageView, 350, mCurrentDeviceRotation, 359.0f));
			} else {
				items.add(getRotateAnimator(mFlipButton, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mFlashAutoButton, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mFlashOnButton, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mFlashOffButton, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mSponsorImageView, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mEventImageView, 350, mCurrentDeviceRotation, rotateOrientation));
				items.add(getRotateAnimator(mPoweredByImageView, 350, mCurrentDeviceRotation, rotateOrientation));

			}
			// Subclass animators run together with these over the same change.
			items.addAll(getAnimatorsForUIRotation(rotateOrientation));
			set.playTogether(items);
			set.start();
			// Updated before buildLogosView, which places the logos by this value.
			mCurrentDeviceRotation = rotateOrientation;
			buildLogosView();
		}
	}

	/**
	 * Returns landscape whenever the display's current rotation is not ROTATION_0, and portrait
	 * otherwise. It also returns portrait when there is no activity, because the
	 * NullPointerException is caught.
	 */
	public int getDeviceDefaultOrientation() {
		WindowManager windowManager;
		try {
			windowManager = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
		} catch (NullPointerException e) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (rotation != Surface.ROTATION_0) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * The nav bar height is the shorter screen side times 100/768. For example, a 1080 by 1920
	 * display gives 1080 * 100 / 768 = 140.6, truncated to 140.
	 */
	protected void buildNavBar() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		double widthPixels = (double) outMetrics.widthPixels;
		double heightPixels = (double) outMetrics.heightPixels;

		double androidPercentY = 100 / (double) 768;
		double androidWidth = widthPixels;
		if (heightPixels < widthPixels) {
			androidWidth = heightPixels;
		}
		int height = (int) (androidPercentY * androidWidth);
		navBar.getLayoutParams().height = height;
	}

	/**
	 * Reads X, Y, W and H for each logo from settings keys with a "Landscape" suffix in landscape.
	 * Any missing or non-numeric value throws from parseInt, and the catch leaves the logos where
	 * they were; the same happens when there is no activity.
	 */
	public void buildLogosView() {
		try {
			String eventImageStr = "EventImage";
			String sponsorImageStr = "SponsorImage";
			String poweredByImageStr = "PoweredByImage";

			// Get the designed width and height in Pixe Admin
			// Default to portrait mode
			int designWidth = 768;
			int designHeight = 1024;

			if (mCurrentOrientationDegrees == Configuration.ORIENTATION_LANDSCAPE) {
				eventImageStr += "Landscape";
				sponsorImageStr += "Landscape";
				poweredByImageStr += "Landscape";

				designWidth = 1024;
				designHeight = 768;
			}

			// Positions are fractions of the design canvas times the screen size. For example, in
			// portrait an X of 384 on a 1080-pixel-wide screen gives 384 / 768 * 1080 = 540.
			int eventXSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageStr, "X"));
			int eventYSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageStr, "Y"));
			int sponsorXSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageStr, "X"));
			int sponsorYSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageStr, "Y"));
			int poweredXSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageStr, "X"));
			int poweredYSetting = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageStr, "Y"));

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			double widthPixels = (double) outMetrics.widthPixels;
			double heightPixels = (double) outMetrics.heightPixels;

			// Calculate the percent width and height of the x,y in pixe admin
			double androidEventImagePercentX = (double) eventXSetting / (double) designWidth;
			double androidEventImagePercentY = (double) eventYSetting / (double) designHeight;

			double androidSponsorImagePercentX = (double) sponsorXSetting / (double) designWidth;
			double androidSponsorImagePercentY = (double) sponsorYSetting / (double) designHeight;

			double androidPoweredByImagePercentX = (double) poweredXSetting / (double) designWidth;
			double androidPoweredByImagePercentY = (double) poweredYSetting / (double) designHeight;

			// 0
			// 90
			// 180
			// 270
			int myOrientationDegrees = mCurrentDeviceRotation;

			if (mCurrentOrientationDegrees == Configuration.ORIENTATION_LANDSCAPE) {
				switch (myOrientationDegrees) {
					case 0:
					default:
						// In landscape the UI is rotated, so the axes swap. For example, with a
						// 1024 by 768 canvas, X=256 and Y=384 give a percent X of 384 / 768 = 0.5
						// and a percent Y of 1 - 256 / 1024 = 0.75. UI rotations other than 90
						// fall through to this case.
						androidEventImagePercentX = eventYSetting / (double) designHeight;
						androidEventImagePercentY = 1 - eventXSetting / (double) designWidth;

						androidSponsorImagePercentX = sponsorYSetting / (double) designHeight;
						androidSponsorImagePercentY = 1 - sponsorXSetting / (double) designWidth;

						androidPoweredByImagePercentX = poweredYSetting / (double) designHeight;
						androidPoweredByImagePercentY = 1 - poweredXSetting / (double) designWidth;
						break;
					case 90:
						androidEventImagePercentX = 1 - eventYSetting / (double) designHeight;
						androidEventImagePercentY = eventXSetting / (double) designWidth;

						androidSponsorImagePercentX = 1 - sponsorYSetting / (double) designHeight;
						androidSponsorImagePercentY = sponsorXSetting / (double) designWidth;

						androidPoweredByImagePercentX = 1 - poweredYSetting / (double) designHeight;
						androidPoweredByImagePercentY = poweredXSetting / (double) designWidth;
						break;
				}
			} else {
				switch (myOrientationDegrees) {
					case 180: // Portrait Upside Down
						// At 180 both axes are mirrored. Any other portrait rotation keeps the
						// unswapped fractions computed above.
						androidEventImagePercentX = 1 - eventXSetting / (double) designWidth;
						androidEventImagePercentY = 1 - eventYSetting / (double) designHeight;

						androidSponsorImagePercentX = 1 - sponsorXSetting / (double) designWidth;
						androidSponsorImagePercentY = 1 - sponsorYSetting / (double) designHeight;

						androidPoweredByImagePercentX = 1 - poweredXSetting / (double) designWidth;
						androidPoweredByImagePercentY = 1 - poweredYSetting / (double) designHeight;
						break;
					case 90:
					default:
						break;
				}
			}
			int eventImageViewX = (int) (androidEventImagePercentX * widthPixels);
			int eventImageViewY = (int) (androidEventImagePercentY * heightPixels);

			int sponsorImageViewX = (int) (androidSponsorImagePercentX * widthPixels);
			int sponsorImageViewY = (int) (androidSponsorImagePercentY * heightPixels);

			int poweredByImageViewX = (int) (androidPoweredByImagePercentX * widthPixels);
			int poweredByImageViewY = (int) (androidPoweredByImagePercentY * heightPixels);

			// Get Sizes
			int eventImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageStr, "W"));
			int eventImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageStr, "H"));

			int sponsorImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageStr, "W"));
			int sponsorImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageStr, "H"));

			int poweredByImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageStr, "W"));
			int poweredByImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageStr, "H"));

			if (mCurrentOrientationDegrees == Configuration.ORIENTATION_LANDSCAPE) {
				// Sizes are measured along the rotated view, so in landscape the screen width and
				// height swap for the size calculation.
				widthPixels = outMetrics.heightPixels;
				heightPixels = outMetrics.widthPixels;
			}

			int eventImageViewW;
			int eventImageViewH;

			int sponsorImageViewW;
			int sponsorImageViewH;

			int poweredByImageViewW;
			int poweredByImageViewH;

			// Calculate the percent width and height of the image size in pixe admin
			double androidEventImagePercentW = (double) eventImageW / (double) designWidth;
			double androidEventImagePercentH = (double) eventImageH / (double) designHeight;

			double androidSponsorImagePercentW = (double) sponsorImageW / (double) designWidth;
			double androidSponsorImagePercentH = (double) sponsorImageH / (double) designHeight;

			double androidPoweredByImagePercentW = (double) poweredByImageW / (double) designWidth;
			double androidPoweredByImagePercentH = (double) poweredByImageH / (double) designHeight;

			eventImageViewW = (int) (androidEventImagePercentW * widthPixels);
			eventImageViewH = (int) (androidEventImagePercentH * heightPixels);

			sponsorImageViewW = (int) (androidSponsorImagePercentW * widthPixels);
			sponsorImageViewH = (int) (androidSponsorImagePercentH * heightPixels);

			poweredByImageViewW = (int) (androidPoweredByImagePercentW * widthPixels);
			poweredByImageViewH = (int) (androidPoweredByImagePercentH * heightPixels);

			// One side comes from the design percentage, and the other is derived from the logo's
			// W/H ratio so the logo keeps its shape. For example, in portrait W=200 and H=100 on a
			// 1080-pixel-wide screen give a width of 200 / 768 * 1080 = 281 and a height of 100 /
			// 200 * 281 = 140.
			if (mCurrentOrientationDegrees == Configuration.ORIENTATION_LANDSCAPE) {
				eventImageViewH = (int) (androidEventImagePercentH * heightPixels);
				eventImageViewW = (int) ((double) eventImageW / (double) eventImageH * eventImageViewH);

				sponsorImageViewH = (int) (androidSponsorImagePercentH * heightPixels);
				sponsorImageViewW = (int) ((double) sponsorImageW / (double) sponsorImageH * sponsorImageViewH);

				poweredByImageViewH = (int) (androidPoweredByImagePercentH * heightPixels);
				poweredByImageViewW = (int) ((double) poweredByImageW / (double) poweredByImageH * poweredByImageViewH);
			} else {
				eventImageViewW = (int) (androidEventImagePercentW * widthPixels);
				eventImageViewH = (int) ((double) eventImageH / (double) eventImageW * eventImageViewW);

				sponsorImageViewW = (int) (androidSponsorImagePercentW * widthPixels);
				sponsorImageViewH = (int) ((double) sponsorImageH / (double) sponsorImageW * sponsorImageViewW);

				poweredByImageViewW = (int) (androidPoweredByImagePercentW * widthPixels);
				poweredByImageViewH = (int) ((double) poweredByImageH / (double) poweredByImageW * poweredByImageViewW);
			}

			// Resize logos and place where they belong
			RelativeLayout.LayoutParams eventImageParams = (RelativeLayout.LayoutParams) mEventImageView.getLayoutParams();
			eventImageParams.width = eventImageViewW;
			eventImageParams.height = eventImageViewH;
			mEventImageView.setLayoutParams(eventImageParams);

			RelativeLayout.LayoutParams sponsorImageParams = (RelativeLayout.LayoutParams) mSponsorImageView.getLayoutParams();
			sponsorImageParams.width = sponsorImageViewW;
			sponsorImageParams.height = sponsorImageViewH;
			mSponsorImageView.setLayoutParams(sponsorImageParams);

			RelativeLayout.LayoutParams poweredByImageParams = (RelativeLayout.LayoutParams) mPoweredByImageView.getLayoutParams();
			poweredByImageParams.width = poweredByImageViewW;
			poweredByImageParams.height = poweredByImageViewH;
			mPoweredByImageView.setLayoutParams(poweredByImageParams);

			// We must compensate for the actual image because when we set the X with this calc,
			// the X will be the upper left position of the image view. We need to base the X around
			// the top left position of the image. If the image is portrait, then the image will fit just fine in the container.
			// If the image is landscape, then we must compensate this by baing the position off the image, not the container.
			// We know that the image will be the same ratio as the width x height of the admin app. We've already calculated the
			// width and height so we just need to do an easy difference of width - height and it's value is exactly how much we
			// need to add or subtract to compensate. If its a positive, it's landscape, otherwise it's portrait.
			if (mCurrentOrientationDegrees == Configuration.ORIENTATION_LANDSCAPE) {
				switch (myOrientationDegrees) {
					case 0:
					default:
						// A rotated view spins about its center, so its visible box shifts by half
						// of W minus H. With a width of 281 and a height of 140 that is 141 / 2 =
						// 70 pixels. In landscape case 0 the design point marks the logo's lower
						// edge, so the height is also subtracted.
						mEventImageView.setX(eventImageViewX - Math.abs(eventImageViewW - eventImageViewH) / 2);
						mEventImageView.setY(eventImageViewY - eventImageViewH - Math.abs(eventImageViewW - eventImageViewH) / 2);

						mSponsorImageView.setX(sponsorImageViewX - Math.abs(sponsorImageViewW - sponsorImageViewH) / 2);
						mSponsorImageView.setY(sponsorImageViewY - sponsorImageViewH - Math.abs(sponsorImageViewW - sponsorImageViewH) / 2);

						mPoweredByImageView.setX(poweredByImageViewX - Math.abs(poweredByImageViewW - poweredByImageViewH) / 2);
						mPoweredByImageView.setY(poweredByImageViewY - poweredByImageViewH - Math.abs(poweredByImageViewW - poweredByImageViewH) / 2);
						break;
					case 90:
						mEventImageView.setX(eventImageViewX - eventImageViewW + Math.abs(eventImageViewW - eventImageViewH) / 2);
						mEventImageView.setY(eventImageViewY + Math.abs(eventImageViewW - eventImageViewH) / 2);

						mSponsorImageView.setX(sponsorImageViewX - sponsorImageViewW + Math.abs(sponsorImageViewW - sponsorImageViewH) / 2);
						mSponsorImageView.setY(sponsorImageViewY + Math.abs(sponsorImageViewW - sponsorImageViewH) / 2);

						mPoweredByImageView.setX(poweredByImageViewX - poweredByImageViewW + Math.abs(poweredByImageViewW - poweredByImageViewH) / 2);
						mPoweredByImageView.setY(poweredByImageViewY + Math.abs(poweredByImageViewW - poweredByImageViewH) / 2);
						break;
				}
			} else {
				switch (myOrientationDegrees) {
					case 0:
						// At rotation 0 the computed point is the view's top-left corner.
						mEventImageView.setX(eventImageViewX);
						mEventImageView.setY(eventImageViewY);

						mSponsorImageView.setX(sponsorImageViewX);
						mSponsorImageView.setY(sponsorImageViewY);

						mPoweredByImageView.setX(poweredByImageViewX);
						mPoweredByImageView.setY(poweredByImageViewY);
						break;
					case 180:
					default:
						// For every other portrait rotation the point is taken as the bottom-right
						// corner. Under a 180-degree turn, that puts the logo's own top-left at
						// the mirrored point.
						mEventImageView.setX(eventImageViewX - eventImageViewW);
						mEventImageView.setY(eventImageViewY - eventImageViewH);

						mSponsorImageView.setX(sponsorImageViewX - sponsorImageViewW);
						mSponsorImageView.setY(sponsorImageViewY - sponsorImageViewH);

						mPoweredByImageView.setX(poweredByImageViewX - poweredByImageViewW);
						mPoweredByImageView.setY(poweredByImageViewY - poweredByImageViewH);
						break;
				}
			}
			mEventImageView.invalidate();
			mSponsorImageView.invalidate();
			mPoweredByImageView.invalidate();
		} catch (Exception e) {
			Log.d(TAG, "Exception while building logos view");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns null when IOUtils gives no output file, and callers then skip onPictureProcessed.
	 * For camera data, a nonzero EXIF orientation makes the bitmap decoded with the screen-sized
	 * options be rotated and re-encoded into data; otherwise the original bytes are written
	 * unchanged. Gallery data is always written as is.
	 */
	protected File saveImage(byte[] data, boolean fromCameraRoll) {
		File pictureFile = IOUtils.getOutputMediaFile(IOUtils.MEDIA_TYPE_IMAGE_JPG);
		if (pictureFile == null) {
			Log.d(TAG, "Error creating media file, check storage permissions:");
			pictureFile = null;
		} else {
			if (!fromCameraRoll) {
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				BitmapFactory.Options options = ImageUtils.getScaledOptions(data, metrics.widthPixels, metrics.heightPixels);
				Bitmap bitmap = ImageUtils.toScaledBitmap(data, options);

				// Rotates the photo based on its EXIF
				int orientation = Exif.getOrientation(data);

				if (orientation != 0) {
					Bitmap rotatedBitmap = ImageUtils.rotate(bitmap, orientation, options);
					data = ImageUtils.toByteArray(rotatedBitmap);
				}
			}

			PixeApplication.getApp().getCurrentLocation();
			IOUtils.writeImageToFile(data, pictureFile.getAbsolutePath());
		}
		return pictureFile;
	}

	/**
	 * The extras carry everything the next screen needs to show the picture: the file path, the
	 * rotation and orientation from adjustUI, the camera facing and the preview size in pixels.
	 */
	protected Intent getAddBubbleIntent(String absolutePathFile, boolean fromCameraRoll) {
		String greenScreenShowStr = AppSettings.getOverriddenAttribute("AdminGreenScreenShow", null);
		boolean show = false;
		if (greenScreenShowStr != null) {
			show = greenScreenShowStr.equals("Yes") ? true : false;
		} else {
			greenScreenShowStr = (String) AppSettings.getSettingAttribute("AdminGreenScreen", "Show");
			if (greenScreenShowStr != null) {
				show = greenScreenShowStr.equals("Yes") ? true : false;
			}
		}
		Intent i = newAddBubbleIntent();
		// Clear the activity stack
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("callingClass", 1);
		i.putExtra("previewPicture", absolutePathFile);
		i.putExtra("rotation", mCurrentImageRotation);
		i.putExtra("orientation", mCurrentOrientationDegrees);
		i.putExtra("facing", mCurrentCameraDirection);
		i.putExtra("screenHeight", mPreviewView.getHeight());
		i.putExtra("screenWidth", mPreviewView.getWidth());
		if (fromCameraRoll) {
			i.putExtra("fromCameraRoll", true);
			// A gallery picture has no display orientation, so -1 is sent. mIsPausing then makes
			// the next onResume skip reopening the camera.
			i.putExtra("displayOrientation", -1);
			mIsPausing = true;
		} else {
			i.putExtra("fromCameraRoll", false);
			// A camera shot sends the orientation the current Preview reports.
			i.putExtra("displayOrientation", mPreview.getCurrentDisplayOrientation());
		}

		i.putExtra("previewPicture", absolutePathFile);
		return i;
	}

	/**
	 * Overload for camera shots, where fromCameraRoll is false.
	 */
	protected final void startAddBubbleActivity(String absolutePathFile) {
		startAddBubbleActivity(absolutePathFile, false);
	}

	protected final void startAddBubbleActivity(String absolutePathFile, boolean fromCameraRoll) {
		startActivity(getAddBubbleIntent(absolutePathFile, fromCameraRoll));
	}

	public abstract Intent newAddBubbleIntent();

	/**
	 * The request code 1999 is the one onActivityResult checks for. The chooser lets the user pick
	 * any app that returns an image.
	 */
	protected void showGalleryPicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1999);
	}

	/**
	 * Handles the image picked from the gallery.
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// If there are no errors and our code is what is expected.
		if (requestCode == 1999 && intent != null && intent.getData() != null) {
			// Get the Uri of the selected file
			Uri _uri = intent.getData();

			if (null != _uri) {
				// This reads the file path through the MediaStore DATA column. The query can
				// return a null or empty cursor, and then there is no path.
				Cursor cursor = getActivity().getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);

				String imageFilePath = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						imageFilePath = cursor.getString(0);
					}
					cursor.close();
				}
				if (imageFilePath != null) {
					// The path found through the DATA column is reread as a file URI. Its bytes go
					// through saveImage with fromCameraRoll set, so the EXIF rotation step is
					// skipped, and then to onPictureProcessed.
					Uri photoUri = Uri.parse("file://" + imageFilePath);
					try {
						InputStream iStream = getActivity().getContentResolver().openInputStream(photoUri);
						byte[] inputData = IOUtils.getBytes(iStream);
						File pictureFile = saveImage(inputData, true);
						if (pictureFile != null) {
							onPictureProcessed(pictureFile.getAbsolutePath(), true);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Error getting image from gallery.", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Error getting image from gallery.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Builds one listener and sets it on every view passed. A click tints the button and opens a
	 * drop-down with one item per entry of camera_flash_string_array. Icons and camera modes are
	 * chosen by each entry's exact title, not its position; an unknown title gets the about icon,
	 * and choosing it sets auto mode. Dismissing the menu clears the tint.
	 */
	protected void setFlashClickListener(final View... views) {
		final String[] flashOptions = getResources().getStringArray(R.array.camera_flash_string_array);
		OnClickListener li = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				PixeGoogleAnalytics.sendEvent("UI Interface", "FlashButton", "");
				((ImageView) v).setColorFilter(getResources().getColor(R.color.pixe_red), Mode.MULTIPLY);
				List<BaseMenuItem> listItems = new ArrayList<BaseMenuItem>();
				for (String option : flashOptions) {
					BaseMenuItem listItem = new BaseMenuItem();
					listItem.setTitle(option);
					int imageResourceId = R.drawable.about_icon;
					if (option.equals("Flash Auto")) {
						imageResourceId = R.drawable.flash_icon_auto;
					} else if (option.equals("Flash On")) {
						imageResourceId = R.drawable.flash_icon;
					} else if (option.equals("Flash Off")) {
						imageResourceId = R.drawable.flash_icon_off;
					}

					listItem.setImageResourceId(imageResourceId);
					listItems.add(listItem);
				}
				final DropDownMenu dropDownMenu = createDropDownMenu(v);
				dropDownMenu.setTitle("Flash");
				dropDownMenu.setMenuList(listItems, 0);
				dropDownMenu.setSelectedItem(mFlashMode);
				dropDownMenu.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						((ImageView) v).setColorFilter(null);
					}
				});
				dropDownMenu.getListView().setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
						String flashType = Camera.Parameters.FLASH_MODE_AUTO;
						// The clicked position is stored so the menu preselects it next time.
						// setFlashMode then applies the mode and updates the visible button.
						mFlashMode = position;
						dropDownMenu.setSelectedItem(mFlashMode);
						if (flashOptions[position].equals("Flash Auto")) {
							flashType = Camera.Parameters.FLASH_MODE_AUTO;
						} else if (flashOptions[position].equals("Flash On")) {
							flashType = Camera.Parameters.FLASH_MODE_ON;
						} else if (flashOptions[position].equals("Flash Off")) {
							flashType = Camera.Parameters.FLASH_MODE_OFF;
						}
						setFlashMode(flashType);
						dropDownMenu.dismiss();
					}
				});
				dropDownMenu.setFocusable(true);
				dropDownMenu.show();
				dropDownMenu.update();
			}
		};

		for (View view : views) {
			view.setOnClickListener(li);
		}
	}

	/**
	 * Loads the license settings in the background, then repopulates and lays out the logos.
	 */
	private void startLoadLicenseKeyTask() {

		// On success the URLs are read again and the logos laid out again. On error only an
		// analytics event is sent, and the logos stay as populateView left them.
		LoadLicenseKeyTask loadlLicenseKeyTask = new LoadLicenseKeyTask(getActivity(), new IAsyncTaskCallback() {
			@Override
			public void onSuccess(Object result) {
				populateView();
				buildLogosView();

			}

			@Override
			public void onError(AsyncTaskError error) {
				PixeGoogleAnalytics.sendErrorEvent("Error Loading License", error.getMessage());
			}

			@Override
			public void onCancelled() {
			}
		}, false, false, null, true);
		// The license key is read from the settings when the task starts.
		String licenseKey = (String) AppSettings.getStringSettingAttribute("license_key");
		loadlLicenseKeyTask.execute(licenseKey);

	}

	/**
	 * The menu is anchored to the clicked flash button and inflated from view_drop_down_menu.
	 */
	private DropDownMenu createDropDownMenu(View anchor) {
		DropDownMenu dropDownMenu = new DropDownMenu(getActivity(), anchor, R.layout.view_drop_down_menu);
		return dropDownMenu;
	}

	/**
	 * Converts pinch gestures into camera zoom levels.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			Parameters params;

			try {
				// When no camera is open, the NullPointerException is also a RuntimeException and
				// ends up in the same recreate path.
				params = mCamera.getParameters();
			} catch (RuntimeException e) {
				getActivity().recreate();
				return true;
			}
			double scaleFactor = detector.getScaleFactor();
			// Below 10 the pinch factor is cubed, so small pinches zoom faster. For example, a
			// level of 1 with a factor of 1.1 becomes 1.331, which rounds to zoom 2. From 10
			// upward the factor applies linearly: 10 times 1.1 is 11.
			if (mScaleFactor < 10) {
				mScaleFactor *= Math.pow(scaleFactor, 3);
			} else {
				mScaleFactor *= scaleFactor;
			}

			int maxZoom = params.getMaxZoom();

			// Clamped to 1 through maxZoom. Adding 0.3 before rounding makes 1.2 become zoom 2,
			// while an exact maximum such as 30 still rounds to 30.
			mScaleFactor = Math.max((double) 1, Math.min(mScaleFactor, (double) maxZoom));

			int newZoom = (int) Math.round(mScaleFactor + .3);

			// When the camera reports a maximum zoom of 0, the level is clamped to 1, which rounds
			// to zoom 1. That value is rejected, and one of these catches only logs it.
			try {
				if (params.isSmoothZoomSupported()) {
					mCamera.startSmoothZoom(newZoom);
				} else {
					params.setZoom(newZoom);
					mCamera.setParameters(params);
				}
			} catch (IllegalArgumentException e) {
				Log.d(BaseCameraFragment.class.getSimpleName(), "Invalid zoom value");
			} catch (RuntimeException re) {
				Log.d(BaseCameraFragment.class.getSimpleName(), "Zoom not supported");
			}
			// Returning true makes each next getScaleFactor relative to this event, so the factors
			// multiply into mScaleFactor step by step.
			return true;
		}

	}

	/**
	 * Animates the View "rotation" property through the given angles over duration milliseconds.
	 * For example, (view, 350, 0, 270) turns the view from 0 to 270 degrees in 350 ms.
	 */
	protected Animator getRotateAnimator(View view, long duration, float... values) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", values);
		animator.setDuration(duration);
		return animator;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Every touch on the preview goes to the pinch detector. Returning true consumes it, so
		// the preview gets no other touch handling.
		mScaleDetector.onTouchEvent(event);
		return true;
	}

	public abstract List<Animator> getAnimatorsForUIRotation(int rotation);

	/**
	 * Tints a button red while pressed and clears the tint on release or cancel. Returning false
	 * in every case lets the click listener still run.
	 */
	protected View.OnTouchListener getGlobalButtonOnTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (v instanceof ImageView) {
							((ImageView) v).setColorFilter(null);
						} else if (v instanceof TextView) {
							((TextView) v).setTextColor(mResources.getColor(R.color.white));
						}
						return false;

					case MotionEvent.ACTION_MOVE:
						// We don't want to change the color if you move off the view because there's no color change associated with it, so leave
						// it just normal.
						return false;

					// Every action other than UP, CANCEL and MOVE, including DOWN, applies the
					// pressed tint.
					default:
						if (v instanceof ImageView) {
							((ImageView) v).setColorFilter(mResources.getColor(R.color.pixe_red), Mode.MULTIPLY);
						} else if (v instanceof TextView) {
							((TextView) v).setTextColor(mResources.getColor(R.color.pixe_red));
						}
						return false;
				}
			}
		};
	}

	/**
	 * A null box is ignored. The keyboard is hidden through the window token of the given box.
	 */
	protected void hideSoftKeyboard(EditText editTextBox) {
		if (editTextBox != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextBox.getWindowToken(), 0);
		}
	}

	/**
	 * A null box is ignored. The box should have focus for showSoftInput to show the keyboard.
	 */
	protected void showSoftKeyboard(EditText editTextBox) {
		if (editTextBox != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editTextBox, 0);
		}
	}

	/**
	 * Both the button and the gate are disabled before takePicture is called, so a timer finish
	 * arriving during a capture is ignored. A RuntimeException, including one from a camera that
	 * is not open, re-arms both. Only the JPEG callback is passed, and the clicked shutter image
	 * stays until refreshCameraPreview restores it.
	 */
	public void takePicture() {

		if (mSafeToTakePicture) {

			PixeGoogleAnalytics.sendEvent("UI Interface", "SnapButton", "");
			mCaptureButton.setClickable(false);
			mSafeToTakePicture = false;
			try {
				mCamera.takePicture(null, null, mPicture);
			} catch (RuntimeException e) {
				mCaptureButton.setClickable(true);
				mSafeToTakePicture = true;
			}
			mCaptureButton.setImageResource(R.drawable.shutter_button_clicked);
		}
	}
}
