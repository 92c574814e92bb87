/*
 * Builds the final branded photo off the UI thread from a camera file. The photo is turned by the
 * caller's rotation, or by its EXIF orientation when the rotation is -1, and front-camera portrait
 * shots are mirrored. It is then cropped to the display's aspect ratio, and up to three logos from
 * internal storage are drawn at places set in a 768x1024 reference frame, swapped to 1024x768 for
 * landscape. The result is written as JPEG under the source's file name in the app's external
 * pictures folder. onPostExecute passes that file, or a failure when it is null, to the callback.
 */
package com.brimevik.base.tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import com.brimevik.PixeApplication;
import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A rotation of -1 asks for the EXIF orientation and a camera direction of -1 turns mirroring off;
 * the orientation field only matters together with the front camera.
 */
public class CreateImageTask extends AsyncTask<Void,Void,File> {

	private AsyncCallback<File> mCallback;
	private Activity mActivity;
	private String mImagePath;
	private int mOrientation;
	private int mRotation;
	private int mCameraDirection;

	/**
	 * Only stores its arguments; nothing is read until execute runs doInBackground.
	 */
	public CreateImageTask(AsyncCallback<File> callback, Activity activity, String mImagePath, int mOrientation, int mRotation, int mCameraDirection){
		setCallback(callback);
		setActivity(activity);
		setImagePath(mImagePath);
		setOrientation(mOrientation);
		setRotation(mRotation);
		setCameraDirection(mCameraDirection);
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(Void... params){

		// Keeps only the text after the last slash. For example, "/sdcard/DCIM/a.jpg" becomes
		// "a.jpg", and a path without a slash is used whole, because lastIndexOf gives -1 and the
		// substring starts at 0.
		File file = new File(PixeApplication.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
			getImagePath().substring(getImagePath().lastIndexOf("/") + 1));
		Bitmap sourceBitmap = BitmapFactory.decodeFile(getImagePath());

		ExifInterface exif = null;

		try {
			exif = new ExifInterface(getImagePath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Unreadable EXIF data returns a null file, which onPostExecute turns into onFailure; no
		// drawing or writing happens.
		if (exif == null){
			file = null;
		} else {

			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			int exifOrientation;
			// A missing orientation tag counts as normal, so the photo is not turned; a present
			// tag must parse as an integer.
			if (orientString != null){
				exifOrientation = Integer.parseInt(orientString);
			} else {
				exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			}

			// Only -1 is replaced, and any orientation other than the three turns, including the
			// mirrored ones, maps to 0; a rotation given by the caller is used as it is.
			if (getRotation() == -1) {
				//take the rotation from the EXIF orientation
				if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
					setRotation(90);
				} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
					setRotation(180);
				} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
					setRotation(270);
				} else {
					setRotation(0);
				}
			}
			// Rotation is about the bitmap centre; the source is turned before it is cropped.
			Matrix m = new Matrix();
			m.setRotate(getRotation(), (float) sourceBitmap.getWidth() / 2, (float) sourceBitmap.getHeight() / 2);

			//mirror front camera shots taken in portrait
			if (getCameraDirection() != -1) {
				// The flip negates x after the rotation. createBitmap then shifts the mapped
				// bounds so the mirrored pixels land inside the new bitmap.
				if (getCameraDirection() == Camera.CameraInfo.CAMERA_FACING_FRONT && getOrientation() == Configuration.ORIENTATION_PORTRAIT){
					Matrix flip = new Matrix();
					float[] mirrorYts = new float[]{
							-1,0,0,
							0,1,0,
							0, 0, 1
					};
					flip.setValues(mirrorYts);
					m.postConcat(flip);
				}
			}
			// A 90 or 270 degree turn swaps width and height here, so the landscape test below
			// sees the turned size.
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);

			//set bitmap dimensions according to tb dimensions
			int defaultTbWidth = 768;
			int defaultTbHeight = 1024;

			// The Landscape suffix added below makes landscape photos read a separate group of
			// logo settings.
			String eventImageLabel = "EventImage";
			String sponsorImageLabel = "SponsorImage";
			String poweredByImageLabel = "PoweredByImage";

			// Only the ratio of the display's long side to its short side is used, so the device
			// orientation does not matter.
			Display d = this.getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);

			//dimensions of the source before cropping
			double sourceWidth = sourceBitmap.getWidth();
			double sourceHeight = sourceBitmap.getHeight();

			double cropWidth;
			double cropHeight;

			double touchScreenRatio;
			double ttbWOrig;
			double ttbHOrig;
			double ttbWahead;

			// The crop keeps the long side of the source and takes the other side from the display
			// ratio, its long side over its short side, clamping when it would overflow. Portrait
			// example: a 3000x4000 source on a 1080x1920 display gives ratio 1.778, so the crop is
			// 2250x4000 at left 375, top 0. Landscape example: a 4000x3000 source gives a height
			// of 2250, so the crop is 4000x2250.
			if (sourceWidth > sourceHeight) {
				//landscape

				eventImageLabel += "Landscape";
				sponsorImageLabel += "Landscape";
				poweredByImageLabel += "Landscape";

				defaultTbHeight = 768;
				defaultTbWidth = 1024;

				touchScreenRatio = (double) Math.max(metrics.heightPixels, metrics.widthPixels) / Math.min(metrics.heightPixels, metrics.widthPixels);

				// These are the centre of the source, used to centre the crop.
				ttbWOrig = sourceWidth / 2.0;
				ttbHOrig = sourceHeight / 2.0;

				ttbWahead = sourceWidth;

				cropWidth = ttbWahead;
				cropHeight = cropWidth / touchScreenRatio;

				// Clamp example: a 4000x2000 source on a 1.778 display would need a height of
				// 2250, so the height becomes 2000 and the width becomes 3556.
				if (cropHeight > sourceHeight) {
					cropHeight = sourceHeight;
					cropWidth = cropHeight * touchScreenRatio;
				}
			} else {
				//portrait
				touchScreenRatio = (double) Math.max(metrics.heightPixels, metrics.widthPixels) / Math.min(metrics.heightPixels, metrics.widthPixels);

				ttbWOrig = sourceWidth / 2.0;
				ttbHOrig = sourceHeight / 2.0;

				ttbWahead = sourceHeight;

				cropHeight = ttbWahead;
				cropWidth = cropHeight / touchScreenRatio;

				// Clamp example: a 2000x4000 source would need a width of 2250, so the width
				// becomes 2000 and the height becomes 3556.
				if (cropWidth > sourceWidth) {
					cropWidth = sourceWidth;
					cropHeight = touchScreenRatio * cropWidth;
				}
			}

			// Centres the crop in the source; because the crop never exceeds the source, the
			// clamps only keep the origin at zero or above.
			double left = ttbWOrig - cropWidth/2;
			double top = ttbHOrig - cropHeight/2;

			if (left <0) {
				left = 0;
			}
			if (top < 0) {
				top = 0;
			}

			//Crop source bitmap to same aspect ratio of device
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, (int) left, (int) top, (int) cropWidth, (int) cropHeight);

			//set event image
			String eventImagePath = AppSettings.getOverriddenAttribute("EventImageURL", null);
			if (eventImagePath == null) {
				eventImagePath = (String) AppSettings.getSettingAttribute("EventImage", "URL");
			}
			//set sponsor image
			String sponsorImagePath = AppSettings.getOverriddenAttribute("SponsorImageURL", null);
			if (sponsorImagePath == null) {
				sponsorImagePath = (String) AppSettings.getSettingAttribute("SponsorImage", "URL");
			}

			String poweredBy = (String) AppSettings.getSettingAttribute("PoweredByImage", "URL");

			eventImagePath = IOUtils.getFileNameFromPath(eventImagePath);
			sponsorImagePath = IOUtils.getFileNameFromPath(sponsorImagePath);
			poweredBy = IOUtils.getFileNameFromPath(poweredBy);

			// The W,H values hold the scaled size of the image.

			//Figure out how much to translate the event+sponsor images on android
			//sponsor
			double sponsorImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageLabel, "X"));
			double sponsorImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageLabel, "Y"));
			//event
			double eventImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageLabel, "X"));
			double eventImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageLabel, "Y"));

			double poweredByImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageLabel, "X"));
			double poweredByImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageLabel, "Y"));

			//repeat calculation on android coordinates

			double touchDeviceEventImagePercentOffsetX = eventImageX / defaultTbWidth;
			double touchDeviceEventImagePercentOffsetY = eventImageY / defaultTbHeight;

			double touchDeviceSponsorImagePercentOffsetX = sponsorImageX / defaultTbWidth;
			double touchDeviceSponsorImagePercentOffsetY = sponsorImageY / defaultTbHeight;

			double touchDevicePoweredByImagePercentOffsetX = poweredByImageX / defaultTbWidth;
			double touchDevicePoweredByImagePercentOffsetY = poweredByImageY / defaultTbHeight;

			int androidTabEventImageX = (int) (touchDeviceEventImagePercentOffsetX * cropWidth);
			int androidTabEventImageY = (int) (touchDeviceEventImagePercentOffsetY * cropHeight);

			int androidTabSponsImageX = (int)	(touchDeviceSponsorImagePercentOffsetX * cropWidth);
			int androidTabSponsImageY = (int) (touchDeviceSponsorImagePercentOffsetY * cropHeight);

			int androidPowerImageX = (int) (touchDevicePoweredByImagePercentOffsetX * cropWidth);
			int androidPowerImageY = (int) (touchDevicePoweredByImagePercentOffsetY * cropHeight);

			//Check and account for scaling on android version

			//W and H are given relative to the default width and height.

			double eventImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageLabel, "W"));
			double eventImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageLabel, "H"));
			double sponsorImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageLabel, "W"));
			double sponsorImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageLabel, "H"));

			double poweredByImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageLabel, "W"));
			double poweredByImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageLabel, "H"));

			//Ratio their dimensions to apply scaling proportions to android photo.

			double touchDeviceEventImagePercentDimensionW = eventImageW / defaultTbWidth;
			double touchDeviceEventImagePercentDimensionH = eventImageH / defaultTbHeight;

			double touchDeviceSponsorImagePercentDimensionW = sponsorImageW / defaultTbWidth;
			double touchDeviceSponsorImagePercentDimensionH = sponsorImageH / defaultTbHeight;

			double touchDevicePoweredByImagePercentDimensionW = poweredByImageW / defaultTbWidth;
			double touchDevicePoweredByImagePercentDimensionH = poweredByImageH / defaultTbHeight;

			int androidTabEventImageH = 0, androidTabEventImageW = 0;
			int androidTabSponsImageH = 0, androidTabSponsImageW = 0;
			int androidTabPowerImageH = 0, androidTabPowerImageW = 0;

			//calculate scaling in android
			if (sourceWidth > sourceHeight) {
				//landscape
				androidTabEventImageH = (int) (touchDeviceEventImagePercentDimensionH * cropHeight);
				androidTabEventImageW = (int) ((eventImageW / eventImageH) * androidTabEventImageH);

				androidTabSponsImageH = (int) (touchDeviceSponsorImagePercentDimensionH * cropHeight);
				androidTabSponsImageW = (int) ((sponsorImageW / sponsorImageH) * androidTabSponsImageH);

				androidTabPowerImageH = (int) (touchDevicePoweredByImagePercentDimensionH * cropHeight);
				androidTabPowerImageW = (int) ((poweredByImageW / poweredByImageH) * androidTabPowerImageH);
			} else {
				//portrait
				androidTabEventImageW = (int) (touchDeviceEventImagePercentDimensionW * cropWidth);
				androidTabEventImageH = (int) ((eventImageH / eventImageW) * androidTabEventImageW);

				androidTabSponsImageW = (int) (touchDeviceSponsorImagePercentDimensionW * cropWidth);
				androidTabSponsImageH = (int) ((sponsorImageH / sponsorImageW) * androidTabSponsImageW);

				androidTabPowerImageW = (int) (touchDevicePoweredByImagePercentDimensionW * cropWidth);
				androidTabPowerImageH = (int) ((poweredByImageH / poweredByImageW) * androidTabPowerImageW);
			}

			//Setup canvas for the overlays
			Canvas canvas = new Canvas(sourceBitmap);

			//create in memory Bitmap objects for event/sponsor

			BitmapFactory.Options sponsorOptions = new BitmapFactory.Options();
			sponsorOptions.inJustDecodeBounds = false;

			// The logo is decoded at full size and scaled down to the size computed for it.
			Bitmap sponsorOriginalBitmap = BitmapFactory.decodeFile(IOUtils.getFileFromInternalStorage(sponsorImagePath).getAbsolutePath(), sponsorOptions);

			// Gives the logo's own size inside its box; the box size itself was computed above.
			int[] sponsorDimensions = getScaledImageSize(sponsorImagePath, sponsorImageLabel, defaultTbWidth, defaultTbHeight, sourceWidth,
					sourceHeight, cropWidth, cropHeight);

			double newSponsorW = sponsorDimensions[0];
			double newSponsorH = sponsorDimensions[1];

			// A logo that is missing or does not decode is left out of the picture.
			if (sponsorOriginalBitmap != null) {
				sponsorOriginalBitmap = Bitmap.createScaledBitmap(sponsorOriginalBitmap, (int) newSponsorW, (int) newSponsorH, true);
			}

			BitmapFactory.Options eventOptions = new BitmapFactory.Options();
			eventOptions.inJustDecodeBounds = false;
			Bitmap eventOriginalBitmap = BitmapFactory.decodeFile(IOUtils.getFileFromInternalStorage(eventImagePath).getAbsolutePath(), eventOptions);

			int[] eventDimensions = getScaledImageSize(eventImagePath, eventImageLabel, defaultTbWidth, defaultTbHeight, sourceWidth,
					sourceHeight, cropWidth, cropHeight);

			int newEventW = eventDimensions[0];
			int newEventH = eventDimensions[1];

			if (eventOriginalBitmap != null) {
				eventOriginalBitmap = Bitmap.createScaledBitmap(eventOriginalBitmap, newEventW, newEventH, true);
			}

			BitmapFactory.Options poweredByOptions = new BitmapFactory.Options();
			poweredByOptions.inJustDecodeBounds = false;
			Bitmap poweredByOriginalBitmap = BitmapFactory.decodeFile(IOUtils.getFileFromInternalStorage(poweredBy).getAbsolutePath(), poweredByOptions);

			// The powered-by logo is sized only when it decodes and is drawn before the sponsor
			// and event logos, so they paint over it where they overlap.
			if (poweredByOriginalBitmap != null) {

				int[] poweredByDimensions = getScaledImageSize(poweredBy, poweredByImageLabel, defaultTbWidth, defaultTbHeight, sourceWidth,
						sourceHeight, cropWidth, cropHeight);

				int newPoweredByWidth = poweredByDimensions[0];
				int newPoweredByHeight = poweredByDimensions[1];

				poweredByOriginalBitmap = Bitmap.createScaledBitmap(poweredByOriginalBitmap, newPoweredByWidth, newPoweredByHeight, true);

				// Centred only vertically in its box, with its x taken as configured.
				int poweredByDiffH = (androidTabPowerImageH - newPoweredByHeight) / 2;
				canvas.drawBitmap(poweredByOriginalBitmap, androidPowerImageX, androidPowerImageY + poweredByDiffH, null);
			}

			//center the overlays inside their boxes
			int sponsorDiffH = (int) ((androidTabSponsImageH - newSponsorH) / 2.0);
			// Example: a 281 high box with a 140 high logo gives an offset of 70; integer division
			// truncates odd gaps.
			int eventDiffH = (androidTabEventImageH - newEventH) / 2;
			int sponsorDiffW = (int) ((androidTabSponsImageW - newSponsorW) / 2.0);
			int eventDiffW = (androidTabEventImageW - newEventW) / 2;

			if (sponsorOriginalBitmap != null) canvas.drawBitmap(sponsorOriginalBitmap, androidTabSponsImageX + sponsorDiffW, androidTabSponsImageY + sponsorDiffH, null);
			if (eventOriginalBitmap != null) canvas.drawBitmap(eventOriginalBitmap, androidTabEventImageX + eventDiffW, androidTabEventImageY + eventDiffH, null);

			// Frees the logo pixels once drawn; the photo itself stays alive for the compression
			// below.
			if (sponsorOriginalBitmap != null) sponsorOriginalBitmap.recycle();
			if (eventOriginalBitmap != null) eventOriginalBitmap.recycle();
			if (poweredByOriginalBitmap != null) poweredByOriginalBitmap.recycle();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Full-quality JPEG is built in memory first, so a failed open leaves no partly
			// written data from this step.
			sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			// A file that could not be written is reported as a failure.
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(bytes.toByteArray());

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file = null;
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}

		// Null here means the EXIF read or the file write failed.
		return file;
	}


	@Override
	protected void onPostExecute(File resultFile){
		super.onPostExecute(resultFile);
		if (resultFile != null){
			this.getCallback().onSuccess(resultFile);
		} else {
			this.getCallback().onFailure(new Exception());
		}
	}


	public Activity getActivity(){
		return mActivity;
	}

	public void setActivity(Activity mActivity){
		this.mActivity = mActivity;
	}

	public String getImagePath(){
		return mImagePath;
	}

	public void setImagePath(String mImagePath){
		this.mImagePath = mImagePath;
	}

	public int getOrientation(){
		return mOrientation;
	}

	public void setOrientation(int mOrientation){
		this.mOrientation = mOrientation;
	}

	public int getRotation(){
		return mRotation;
	}

	public void setRotation(int mRotation){
		this.mRotation = mRotation;
	}

	public int getCameraDirection(){
		return mCameraDirection;
	}

	public void setCameraDirection(int mCameraDirection){
		this.mCameraDirection = mCameraDirection;
	}

	public AsyncCallback<File> getCallback(){
		return mCallback;
	}

	public void setCallback(AsyncCallback<File> mAsyncCallback){
		this.mCallback = mAsyncCallback;
	}

	/**
	 * Rebuilds the box size the same way doInBackground does, then reads the logo's bounds without
	 * its pixels and keeps its aspect ratio. Logos wider than tall take the box width, and all
	 * others take the box height. Example with a 562x281 box: a 400x100 logo gives 562x140, and a
	 * 100x200 logo gives 140x281.
	 */
	public int[] getScaledImageSize(String receivedImagePath, String receivedImageSetting, double defaultTbWidth, double defaultTbHeight, double sourceBitmapWidth, double sourceBitmapHeight, double cropWidth, double cropHeight) {

		int[] imageDimensions = new int[2];

		double dimensionW = Integer.parseInt(AppSettings.getStringSettingAttribute(receivedImageSetting, "W"));
		double dimensionH = Integer.parseInt(AppSettings.getStringSettingAttribute(receivedImageSetting, "H"));

		//convert to android screen dimensions
		double androidSponsorImagePercentDimensionW = dimensionW / defaultTbWidth;
		double androidSponsorImagePercentDimensionH = dimensionH / defaultTbHeight;

		int androidSponsorH;
		int androidSponsorW;

		//calculate scaling
		if (sourceBitmapWidth > sourceBitmapHeight) {
			//landscape
			androidSponsorH = (int) (androidSponsorImagePercentDimensionH * cropHeight);
			androidSponsorW = (int) ((dimensionW / dimensionH) * androidSponsorH);
		} else {
			//portrait
			androidSponsorW = (int) (androidSponsorImagePercentDimensionW * cropWidth);
			androidSponsorH = (int) ((dimensionH / dimensionW) * androidSponsorW);

		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(IOUtils.getFileFromInternalStorage(receivedImagePath).getAbsolutePath(), options);

		double w = options.outWidth;
		double h = options.outHeight;

		double pct = h / w;

		double newWidth;
		double newHeight;

		// A square logo has a ratio of exactly 1, so it takes the height branch.
		if (pct < 1) {
			//wider than tall, set width first, derive height from that
			newWidth= androidSponsorW;
			newHeight = androidSponsorW * pct;
		} else {
			//taller than wide, set height first, derive width from that
			newHeight = androidSponsorH;
			newWidth = androidSponsorH / pct;

		}
		imageDimensions[0] = (int) newWidth;
		imageDimensions[1] = (int) newHeight;

		return imageDimensions;
	}
}
