/*
 * Rotates a captured photo, mirrors it for portrait front-camera shots, crops it to the display's
 * aspect ratio, stamps up to three overlay images on it and writes the result as JPEG over the
 * original file. All the work runs in doInBackground. Overlay positions and sizes are read from
 * settings measured against a 768x1024 reference screen, or 1024x768 for landscape, and are turned
 * into fractions of the crop. getScaledImageSize fits each overlay file's own shape into its box.
 * onPostExecute calls the callback's onSuccess with the file, or onFailure when the background
 * step returned null.
 */
package com.brimevik.base.tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;

import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreatePixeImageTask extends AsyncTask<Void, Void, File> {
  
  //===================================================================
  // Private Instance Attributes
  //===================================================================
  
  private Activity                mActivity;
  /**
   * Used as both the input photo and the output file, so the source image is overwritten.
   */
  private String                  mImagePath;
  /**
   * Compared with Configuration.ORIENTATION_PORTRAIT, and only checked for front-camera photos.
   */
  private int                     mOrientation;
  /**
   * Degrees to rotate. -1 means take the rotation from the photo's EXIF orientation, and
   * doInBackground replaces it with the value it resolves.
   */
  private int                     mRotation;
  /**
   * Compared with Camera.CameraInfo.CAMERA_FACING_FRONT; -1 or any other value skips mirroring.
   */
  private int                     mCameraDirection;
  /**
   * Called from onPostExecute, on the thread that runs AsyncTask callbacks.
   */
  private AsyncCallback<File>     mCallback;
  
  
  //===================================================================
  // Constructors
  //===================================================================
  
  public CreatePixeImageTask(AsyncCallback<File> callback, Activity activity, String imagePath, int orientation, int rotation, int cameraDirection) {
    
    super();
    
    this.setCallback(callback);
    this.setActivity(activity);
    this.setImagePath(imagePath);
    this.setOrientation(orientation);
    this.setRotation(rotation);
    this.setCameraDirection(cameraDirection);
  }
  
  
  //===================================================================
  // Overriding AsyncTask Methods
  //===================================================================
  
  @Override
  protected void onPreExecute() {
    
    super.onPreExecute();
  }
  
  @Override
  protected File doInBackground(Void... params) {
    
    // Starts as the input path, so a successful run writes back to the same file.
    File         resultFile = new File(this.getImagePath());
    ExifInterface exif = null;
    Bitmap       bmap  = BitmapFactory.decodeFile(this.getImagePath());
    
    try {
      
      exif  = new ExifInterface(this.getImagePath());
    }
    catch(IOException e) {
      
      e.printStackTrace();
    }
    
    // Without EXIF data nothing is drawn or written, and the null result ends in onFailure.
    if (exif == null) {
      
      resultFile = null;
    }
    else {
      
      String width    = null;
      String height   = null;
      String orient   = null;
      
      // Get exif info
      width     = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
      height    = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
      orient    = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      
      // Set dimensional values
      int orientationEXIF = (orient != null) ? Integer.parseInt(orient) : ExifInterface.ORIENTATION_NORMAL;
      
      // Only -1 triggers the EXIF lookup. For example, ORIENTATION_ROTATE_90 becomes 90 degrees,
      // while mirrored or transposed EXIF values fall through to 0.
      if(this.getRotation() == -1) {
        
        if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_90) {
          
          this.setRotation(90);
        }
        else if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_180) {
          
          this.setRotation(180);
        }
        else if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_270) {
          
          this.setRotation(270);
        }
        else {
          
          this.setRotation(0);
        }
      }
      
      // Set up our matrix to rotate and flip (mirror) the image    
      Matrix matrix = new Matrix();
      
      // Set the rotation value
      matrix.setRotate(this.getRotation(), (float) bmap.getWidth() / 2, (float) bmap.getHeight() / 2);
      
      // Check if front camera
      if(this.getCameraDirection() != -1 && this.getCameraDirection() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        
        // Check if portrait or landscape picture
        if(this.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
          
          // Portrait - add a mirror matrix
          float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
          Matrix matrixMirrorY = new Matrix();
          
          matrixMirrorY.setValues(mirrorY);
          // postConcat applies the mirror after the rotation, negating x so the image flips left
          // to right. createBitmap shifts the result back into positive coordinates.
          matrix.postConcat(matrixMirrorY);
        }
      }

      // Turn (and mirror) the photo before it is cropped
      bmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
      
      // Create screen values
      String eventImageSetting      = "EventImage";
      String sponsorImageSetting    = "SponsorImage";
      String poweredByImageSetting  = "PoweredByImage";
      
      // Reference screen size the configured positions and sizes are based on
      int theScreenWidth            = 768;
      int theScreenHeight           = 1024;
      
      // Get device dimensions
      Display display = this.getActivity().getWindowManager().getDefaultDisplay();
      
      DisplayMetrics metrics = new DisplayMetrics();
      
      // Display size in pixels, used only for its aspect ratio.
      display.getMetrics(metrics);
      
      double photoW       = bmap.getWidth();
      double photoH       = bmap.getHeight();
      double scaleW       = -1;
      double scaleH       = -1;
      double scaleX       = -1;
      double scaleY       = -1;
      // Long side over short side of the display, for example 1920/1080 = 1.78, so the crop
      // matches the screen's shape.
      double screenRatio  = Math.max(metrics.heightPixels, metrics.widthPixels) / (double) Math.min(metrics.heightPixels, metrics.widthPixels);
      
      // A square photo takes the portrait branch. Landscape setting keys get a "Landscape" suffix
      // and use the swapped reference screen.
      if (photoW  > photoH) {
        
        // Landscape
        eventImageSetting     += "Landscape";
        sponsorImageSetting   += "Landscape";
        poweredByImageSetting += "Landscape";
        theScreenWidth         = 1024;
        theScreenHeight        = 768;
        scaleX                 = photoW / 2;
        scaleY                 = photoH / 2;
        scaleW                 = photoW;
        // For a 4000x3000 photo on a 1920x1080 display (ratio about 1.78), the crop is 4000 wide
        // and 2250 high.
        scaleH                 = scaleW  / screenRatio;
      
        // A photo wider than the screen's shape is limited by its height instead. For example,
        // 4000x2000 gives a crop 2000 high and about 3556 wide.
        if (scaleH > photoH) {
          
          scaleH    = photoH;
          scaleW    = scaleH * screenRatio;
        }
      }
      else {
        
        screenRatio            = Math.max(metrics.heightPixels, metrics.widthPixels) / (double) Math.min(metrics.heightPixels, metrics.widthPixels);
          
        scaleX          = photoW / 2;
        scaleY          = photoH / 2;
        scaleH          = photoH;
        // For a 3000x4000 photo the crop is 2250 wide and 4000 high. A 2000x4000 photo is limited
        // by its width, giving 2000 wide by about 3556 high.
        scaleW          = scaleH / screenRatio;
      
        if (scaleW > photoW) {
          
          scaleW = photoW;
          scaleH = scaleW * screenRatio;
        }
      }
      
      // Get starting position for rect, centred on the photo's midpoint
      double startX   = scaleX - (scaleW / 2);
      double startY   = scaleY - (scaleH / 2);
      
      // Check if start location is not negative
      if(startX < 0) {
        
        startX = 0;
      }
      
      if(startY < 0) {
        
        startY = 0;
      }
      
      // Create Image Rectangle (right/bottom hold the crop width/height)
      Rect rect = new Rect((int) startX, (int) startY, (int) scaleW, (int) scaleH);
      // The double values are truncated, and the crop area must lie within the rotated bitmap.
      bmap      = Bitmap.createBitmap(bmap, rect.left, rect.top, rect.right, rect.bottom);
      
      // Admin setting overrides
      String eventImage     = AppSettings.getOverriddenAttribute("EventImageURL", null);
      
      if (eventImage == null) {
        
        eventImage = (String) AppSettings.getSettingAttribute("EventImage", "URL");
      }
      
      String sponsorImage   = AppSettings.getOverriddenAttribute("SponsorImageURL", null);
      
      if (sponsorImage == null) {
        
        sponsorImage = (String) AppSettings.getSettingAttribute("SponsorImage", "URL");
      }
      
      String poweredByImage = (String) AppSettings.getSettingAttribute("PoweredByImage", "URL");
      
      // Only the file name is kept, because the overlay files are looked up in internal storage by
      // name.
      eventImage            = IOUtils.getFileNameFromPath(eventImage);
      sponsorImage          = IOUtils.getFileNameFromPath(sponsorImage);
      poweredByImage        = IOUtils.getFileNameFromPath(poweredByImage);
        
      // Get the position settings
      double eventW = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageSetting, "X"));
      double eventH = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageSetting, "Y"));
      
      double sponsorW = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageSetting, "X"));
      double sponsorH = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageSetting, "Y"));
      
      double poweredByW = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageSetting, "X"));
      double poweredByH = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageSetting, "Y"));
      
      // Get the scale percentages
      double androidEventPercentW   = eventW / (double) theScreenWidth;
      double androidEventPercentH   = eventH / (double) theScreenHeight;
      
      double androidSponsorPercentW = sponsorW / (double) theScreenWidth;
      double androidSponsorPercentH = sponsorH / (double) theScreenHeight;
      
      double androidPoweredByPercentW = poweredByW / (double) theScreenWidth;
      double androidPoweredByPercentH = poweredByH / (double) theScreenHeight;
      
      // Apply the scale
      int eventX                    = (int) (androidEventPercentW * scaleW);
      int eventY                    = (int) (androidEventPercentH * scaleH);
      
      int sponsorX                  = (int) (androidSponsorPercentW * scaleW);
      int sponsorY                  = (int) (androidSponsorPercentH * scaleH);
      
      int poweredByX                = (int) (androidPoweredByPercentW * scaleW);
      int poweredByY                = (int) (androidPoweredByPercentH * scaleH);
      
      // Get image width and height settings
      eventW                        = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageSetting, "W"));
      eventH                        = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImageSetting, "H"));
      
      sponsorW                      = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageSetting, "W"));
      sponsorH                      = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImageSetting, "H"));
      
      poweredByW                    = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageSetting, "W"));
      poweredByH                    = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImageSetting, "H"));
      
      // Get the scale percentages
      androidEventPercentW            = eventW / (double) theScreenWidth;
      androidEventPercentH            = eventH / (double) theScreenHeight;
      
      androidSponsorPercentW          = sponsorW / (double) theScreenWidth;
      androidSponsorPercentH          = sponsorH / (double) theScreenHeight;
      
      androidPoweredByPercentW        = poweredByW / (double) theScreenWidth;
      androidPoweredByPercentH        = poweredByH / (double) theScreenHeight;
      
      // Apply the scale
      int newEventW                = 0;
      int newEventH                = 0;
      int newSponsorW              = 0;
      int newSponsorH              = 0;
      int newPoweredByW            = 0;
      int newPoweredByH            = 0;
    
      // Set the width and height for the images
      if (photoW > photoH) {
        
        newEventH             = (int) (androidEventPercentH * scaleH);
        newEventW             = (int) ((eventW / eventH) * newEventH);
        newSponsorH           = (int) (androidSponsorPercentH * scaleH);
        newSponsorW           = (int) ((sponsorW / sponsorH) * newSponsorH);
        newPoweredByH         = (int) (androidPoweredByPercentH * scaleH);
        newPoweredByW         = (int) ((poweredByW / poweredByH) * newPoweredByH);
      }
      else {
        
        newEventW             = (int) (androidEventPercentW * scaleW);
        newEventH             = (int) ((eventH / eventW) * newEventW);
        newSponsorW           = (int) (androidSponsorPercentW * scaleW);
        newSponsorH           = (int) ((sponsorH / sponsorW) * newSponsorW);
        newPoweredByW         = (int) (androidPoweredByPercentW * scaleW);
        newPoweredByH         = (int) ((poweredByH / poweredByW) * newPoweredByW);
      }
      
      // Draw images
      Canvas  composite   = new Canvas(bmap);
      
      // Get the Bitmap to draw.  Must apply the options we figured out before
      BitmapFactory.Options sponsorBitmapOptions  = new BitmapFactory.Options();
      
      sponsorBitmapOptions.inJustDecodeBounds   = false;
      
      File sponsorBitmapFile  = IOUtils.getFileFromInternalStorage(sponsorImage);
      // An overlay file that is missing or does not decode is left out of the picture.
      Bitmap sponsorImageBMP  = BitmapFactory.decodeFile(sponsorBitmapFile.getAbsolutePath(), sponsorBitmapOptions);
      
      // Get the scaled size
      int[] scaledSize = this.getScaledImageSize(sponsorImage, sponsorImageSetting, theScreenWidth, theScreenHeight, photoW, photoH, scaleW, scaleH);
      
      // Get the scaled width and height
      double sponsorImageWDbl = scaledSize[0];
      double sponsorImageHDbl = scaledSize[1];
      
      if (sponsorImageBMP != null) {
        
        sponsorImageBMP       = Bitmap.createScaledBitmap(sponsorImageBMP, (int) sponsorImageWDbl, (int) sponsorImageHDbl, true);
      }
      
      // Event
      BitmapFactory.Options eventImageBitmapOptions  = new BitmapFactory.Options();
      
      eventImageBitmapOptions.inJustDecodeBounds  = false;
      
      File eventImageBitmapFile  = IOUtils.getFileFromInternalStorage(eventImage);
      Bitmap eventImageBMP      = BitmapFactory.decodeFile(eventImageBitmapFile.getAbsolutePath(), eventImageBitmapOptions);
      
      // Get the scaled size
      scaledSize = this.getScaledImageSize(eventImage, eventImageSetting, theScreenWidth, theScreenHeight, photoW, photoH, scaleW, scaleH);
      
      // Get the scaled width and height
      int eventImageWDbl = scaledSize[0];
      int eventImageHDbl = scaledSize[1];
      
      if (eventImageBMP != null) {
        
        eventImageBMP    = Bitmap.createScaledBitmap(eventImageBMP, eventImageWDbl, eventImageHDbl, true);
      }
      
      // Powered By
      BitmapFactory.Options poweredByImageBitmapOptions  = new BitmapFactory.Options();
      
      poweredByImageBitmapOptions.inJustDecodeBounds  = false;
      
      File poweredByImageBitmapFile  = IOUtils.getFileFromInternalStorage(poweredByImage);
      Bitmap poweredByImageBMP        = BitmapFactory.decodeFile(poweredByImageBitmapFile.getAbsolutePath(), poweredByImageBitmapOptions);
      
      // Get the scaled size
      
      if (poweredByImageBMP != null) {
        
        scaledSize = this.getScaledImageSize(poweredByImage, poweredByImageSetting, theScreenWidth, theScreenHeight, photoW, photoH, scaleW, scaleH);

        // Get the scaled width and height
        int poweredByImageWDbl = scaledSize[0];
        int poweredByImageHDbl = scaledSize[1];
        
        poweredByImageBMP      = Bitmap.createScaledBitmap(poweredByImageBMP, poweredByImageWDbl, poweredByImageHDbl, true);

        // Adjust the H
        double whDiff = ((double) newPoweredByH - (double) poweredByImageHDbl) / 2;
        
        composite.drawBitmap(poweredByImageBMP, poweredByX, poweredByY + (int) whDiff, null);
      }
      
      // Adjust the H
      double whDiff     = ((double) newSponsorH - sponsorImageHDbl) / 2;
      // Integer division, so an odd difference rounds toward zero.
      int eventWHDiff     = (newEventH - eventImageHDbl) / 2;
      
      double whDiffX    = ((double) newSponsorW - sponsorImageWDbl) / 2;
      int eventWXDiff   = (newEventW - eventImageWDbl) / 2;
      
      if (sponsorImageBMP != null) {
        
        composite.drawBitmap(sponsorImageBMP, sponsorX + (int) whDiffX, sponsorY + (int) whDiff, null);
        // Frees the overlay's pixel memory; the bitmap is not used after it is drawn.
        sponsorImageBMP.recycle();
      }
      
      if (eventImageBMP != null) {
        
        composite.drawBitmap(eventImageBMP, eventX + eventWXDiff, eventY + eventWHDiff, null);
        eventImageBMP.recycle();
      }
      
      if (poweredByImageBMP != null) {
        
        // Recycled only here, after the later overlays, although it was drawn first.
        poweredByImageBMP.recycle();
      }
      
      // Save the image to file
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      
      // Compress to JPEG
      bmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
      
      // try-with-resources closes the stream even when the write fails, and this replaces the
      // original photo file.
      try (FileOutputStream fileOutputStream = new FileOutputStream(resultFile)) {
        
        fileOutputStream.write(byteArrayOutputStream.toByteArray());
      }
      catch (FileNotFoundException e) {
        // A write failure returns null, which onPostExecute reports as a failure.
        e.printStackTrace();
        resultFile = null;
      }
      catch (IOException e) {
        e.printStackTrace();
        resultFile = null;
      }
    }
    
    return resultFile;
  }
  
  @Override
  protected void onPostExecute(File result) {
    
    super.onPostExecute(result);
    
    if(result != null) {
      
      this.getCallback().onSuccess(result);
    }
    else {
      
      // The failure carries a new Exception with no message, so callers cannot tell which step
      // failed.
      this.getCallback().onFailure(new Exception());
    }
  }
  
  
  //===================================================================
  // Access Methods
  //===================================================================
  
  public Activity getActivity() {
  
    return mActivity;
  }
  
  public void setActivity(Activity mActivity) {
  
    this.mActivity = mActivity;
  }
  
  public String getImagePath() {
  
    return mImagePath;
  }
  
  public void setImagePath(String mImagePath) {
  
    this.mImagePath = mImagePath;
  }
  
  public int getOrientation() {
  
    return mOrientation;
  }
  
  public void setOrientation(int mOrientation) {
  
    this.mOrientation = mOrientation;
  }
  
  public int getRotation() {
  
    return mRotation;
  }
  
  public void setRotation(int mRotation) {
  
    this.mRotation = mRotation;
  }
  
  public int getCameraDirection() {
    
    return mCameraDirection;
  }
  
  public void setCameraDirection(int mCameraDirection) {
    
    this.mCameraDirection     = mCameraDirection;
  }
  
  public AsyncCallback<File> getCallback() {
  
    return mCallback;
  }
  
  public void setCallback(AsyncCallback<File> mCallback) {
  
    this.mCallback = mCallback;
  }
  
  
  //===================================================================
  // Helper Methods
  //===================================================================
  
  public int[] getScaledImageSize(String imagePath, String imageSetting, double theScreenWidth, double theScreenHeight, double photoW, double photoH, double scaleW, double scaleH) {
    
    int[] scaledImageSize = new int[2];
    
    // Get the configured image size
    double sponsorW = Integer.parseInt(AppSettings.getStringSettingAttribute(imageSetting, "W"));
    double sponsorH = Integer.parseInt(AppSettings.getStringSettingAttribute(imageSetting, "H"));
    
    // Get the scale percentages
    double androidSponsorPercentW   = sponsorW / theScreenWidth;
    double androidSponsorPercentH   = sponsorH / theScreenHeight;
    
    // Apply the scale
    int newSponsorW                 = 0;
    int newSponsorH                 = 0;
    
    // Set the width and height for the images
    if (photoW > photoH) {
      
      newSponsorH   = (int) (androidSponsorPercentH * scaleH);
      newSponsorW   = (int) ((sponsorW / sponsorH) * newSponsorH);
    }
    else {
      
      newSponsorW     = (int) (androidSponsorPercentW * scaleW);
      newSponsorH     = (int) ((sponsorH / sponsorW) * newSponsorW);
    }
    
    // Get a scaled matrix
    Matrix sponsorMatrix = new Matrix();
    
    sponsorMatrix.setScale((float) (newSponsorW / sponsorW), (float) (newSponsorH / sponsorH));
    
    // Decode only the bounds of the image to get its dimensions
    BitmapFactory.Options compositeImageBitmapOptions  = new BitmapFactory.Options();

    // Bounds-only decoding fills outWidth and outHeight without loading any pixels.
    compositeImageBitmapOptions.inJustDecodeBounds   = true;

    File compositeBitmapFile  = IOUtils.getFileFromInternalStorage(imagePath);
    BitmapFactory.decodeFile(compositeBitmapFile.getAbsolutePath(), compositeImageBitmapOptions);

    // Base height on ratio
    double compositeHeight = -1;
    double compositeWidth  = -1;
    double compositeRatio  = compositeImageBitmapOptions.outHeight / (double) compositeImageBitmapOptions.outWidth;
    
    // The ratio is less than 1, meaning the height will be less than the width, so adjust to the width
    if (compositeRatio < 1) {
      
      compositeWidth  = newSponsorW;
      compositeHeight = newSponsorW * compositeRatio;
    }
    else {
      
      compositeWidth  = newSponsorH / compositeRatio;
      compositeHeight = newSponsorH;
    }
    
    // Set the sizes
    scaledImageSize[0]  = (int) compositeWidth;
    scaledImageSize[1]  = (int) compositeHeight;
  
    return scaledImageSize;
  }
}
