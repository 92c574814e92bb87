/*
 * Base fragment for the add-bubble screens: it shows a picture given in its arguments, lets the
 * user type a caption and hashtag under shared length budgets, places logo images, and then either
 * hands the text on or saves a rendered image. setImage decodes the picture downsampled and turned
 * upright by its EXIF orientation, and onPause/onResume drop and reload that bitmap.
 * populatePreview fills the caption heading and attaches text watchers that call
 * updateCharacterCount on every edit, so the count text views must already be assigned.
 * previewImage needs mListener, and when no bubble was added it calls saveImage, which relies on
 * mSaveImage and mPicturePath from an earlier setImage and on mDataSource. The static mContext
 * must hold the activity before setImage runs for a camera-roll picture, and before initImages or
 * buildLogosView run.
 */
package com.brimevik.base.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.Exif;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base class with the common functionality of the add-bubble fragments.
 */
public abstract class BaseAddBubbleFragment extends Fragment {
    protected static final String TAG = "BaseAddBubbleFragment";
    /**
     * Argument keys read in setImage: the picture path, whether it came from the camera roll, the
     * facing value (1 forces downsampling), and the screen height used as the decode target.
     */
    protected static final String ARG_PREVIEW_PICTURE = "previewPicture";
    protected static final String ARG_FROM_CAMERA_ROLL = "fromCameraRoll";
    protected static final String ARG_SCREENWIDTH = "screenWidth";
    protected static final String ARG_SCREENHEIGHT = "screenHeight";
    protected static final String ARG_FACING = "facing";
    protected static final String ARG_ORIENTATION = "orientation";
    /**
     * Budgets used by updateCharacterCount: 135 covers body, hashtag and both configured default
     * texts together, while 18 covers the hashtag plus the default hashtag length.
     */
    protected static final int MAX_HASH_TAG_LENGTH = 18;
    protected static final int MAX_MESSAGE_LENGTH = 135;

    /**
     * Length of the configured caption heading, set once in populatePreview; mMessageCount and
     * mHashTagCount track the current field lengths through the text watchers.
     */
    protected int mDefaultMessageCount;
    protected int mMessageCount;
    protected int mDefaultHashTagCount;
    protected int mHashTagCount;
    protected int mTotalCharacterCount;

    protected TextView mCaptionHeader;
    protected TextView mMessageCountTextView;
    protected TextView mHashTagCountTextView;
    protected OnFragmentInteractionListener mListener;
    // Hosting activity, used for the display metrics and the requested orientation
    protected static WeakReference<Activity> mContext;

    protected View mAddBubbleView;
    protected View mRemoveBubbleView;

    /**
     * Chooses the branch in previewImage: true passes the text on, false saves the rendered image
     * first.
     */
    protected boolean mIsBubbleAdded;

    protected int mImageOrientation;
    protected String mPicturePath;
    protected ImageView mPreviewImage;
    protected EditText mHashTagEditText;
    protected EditText mCaptionBody;
    protected RelativeLayout mSaveImage;

    protected ImageView mEventImageView;
    protected ImageView mPoweredByImageView;
    protected ImageView mSponsorImageView;
    protected NetworkImageView mOverlayImageView;
    protected View mBubbleLayout;
    protected View mOverlay;

    // The saved caption header text and hashtag
    protected String mSavedCaption;
    protected String mSavedHashTag;

    protected PixeImageDataSource mDataSource;
    /**
     * Record created by saveImage; previewImage passes its id on.
     */
    protected PixeImage pixeImage;

    @Override
    public void onPause() {
        super.onPause();
        // The field is nulled along with the bitmap so that onResume sees null and rebuilds the
        // preview through setImage.
        if (mPreviewImage != null) {
            mPreviewImage.setImageBitmap(null);
            mPreviewImage = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview released in onPause is loaded again when the screen comes back.
        if (mPreviewImage == null) {
            setImage(getView());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, previewImage has no listener to notify until a new one is assigned.
        mListener = null;
    }

    /**
     * Notifies the host that the user wants to go to the next screen.
     * @param bubbleAdded - Was a bubble added by the user?
     * @param data - The fragment arguments plus the message content and name, or the saved image id
     */
    public interface OnFragmentInteractionListener {
        public void nextScreen(boolean bubbleAdded, Bundle data);
    }

    /**
     * Shows the heading from the override or the setting and records its length. Only the length
     * of the configured hashtag text is kept, as the default hashtag count. A text watcher on each
     * field keeps the budgets current as the user types.
     */
    public void populatePreview(View view) {
        mCaptionHeader = (TextView) view.findViewById(R.id.default_start_message);
        String captionHeading = AppSettings.getOverriddenAttribute("CaptionHeadingText", null);
        if (captionHeading == null) {
            captionHeading = AppSettings.getStringSettingAttribute("CaptionHeading", "Text");
        }
        mDefaultMessageCount = captionHeading.length();
        mCaptionHeader.setText(captionHeading);

        mHashTagEditText = (EditText) view.findViewById(R.id.name);
        // Both sizes go through parseInt, which throws NumberFormatException if the setting is not
        // a whole number.
        int height = Integer.parseInt(
                AppSettings.getStringSettingAttribute("CaptionHashtag", "H"));
        int width = Integer.parseInt(
                AppSettings.getStringSettingAttribute("CaptionHashtag", "W"));
        String hashTag = AppSettings.getOverriddenAttribute("CaptionHashtagText", null);
        if (hashTag == null) {
            hashTag = AppSettings.getStringSettingAttribute("CaptionHashtag", "Text");
        }

        // Set hashtag invisible if "H" and "W" are set to 1 for hashtag settings
        if (height == 1 && width == 1) {
            mHashTagEditText.setVisibility(View.INVISIBLE);
        }

        mDefaultHashTagCount = hashTag.length();

        // An existing caption field is kept, and each call adds another watcher to whichever field
        // is used.
        if (mCaptionBody == null) {
            Log.e(TAG, "mCaptionBody is null");
            mCaptionBody = (EditText) view.findViewById(R.id.default_content_message);
        }
        mCaptionBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                      int count) {
                // Not interested in this event
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                      int after) {
                // Not interested in this event
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every character counts, spaces included, since the budget applies to the raw
                // field length.
                int length = editable.toString().length();
                mMessageCount = length;
                updateCharacterCount();
            }
        });

        mHashTagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                      int count) {
                // Not interested in this event

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                      int after) {
                // Not interested in this event
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.toString().length();
                mHashTagCount = length;
                updateCharacterCount();
            }
        });

        // Runs once here so the counters and length filters are in place before the first
        // keystroke.
        updateCharacterCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPreviewImage != null) {
            mPreviewImage.setImageBitmap(null);
            // Clears the drawable as well as the bitmap so the view keeps no reference to the
            // decoded picture.
            mPreviewImage.setImageDrawable(null);
            mPreviewImage = null;
        }
    }

    /**
     * Passes the caption and hashtag to the listener. Without a bubble the
     * image is saved first and its id is passed instead.
     *
     * @param view the view holding the caption fields
     */
    public void previewImage(View view) {
        TextView startMessage = (TextView) view.findViewById(R.id.default_start_message);
        String captionHeading = AppSettings.getOverriddenAttribute("CaptionHeadingText", null);
        if (captionHeading == null) {
            captionHeading = AppSettings.getStringSettingAttribute("CaptionHeading", "Text");
        }

        // The heading is written again from settings so the view shows the configured text at
        // hand-off.
        startMessage.setText(captionHeading);
        EditText contentMessage = (EditText) view.findViewById(R.id.default_content_message);
        // The body is trimmed but the hashtag is not, so surrounding spaces in the hashtag are
        // passed on as typed.
        String content = contentMessage.getText().toString().trim();
        String hashTag = mHashTagEditText.getText().toString();

        if (mIsBubbleAdded) {
            // Copies the arguments so the extras do not change the fragment's own argument bundle.
            Bundle options = new Bundle(getArguments());
            if(!content.isEmpty()) {
                // With heading "Caption" and body " hello ", messageContent is "Caption hello"; an
                // empty body gives "" so the heading is never sent on its own.
                options.putString("messageContent", captionHeading + " " + content);
            } else {
                options.putString("messageContent", "");
            }
            if(!hashTag.isEmpty()) {
                // messageName is left out entirely when the hashtag field is empty.
                options.putString("messageName", hashTag);
            }
            mListener.nextScreen(true, options);
        } else {
            // saveImage overwrites the file at mPicturePath with the rendered layout and records
            // it; that record's id is passed on.
            saveImage();
            Bundle options = new Bundle(getArguments());
            options.putLong("imageId", pixeImage.getId());
            mListener.nextScreen(false, options);
        }
    }

    /**
     * Method updates the UI character count components when user types.
     * Maximum Message and Hash tag size is update on the fly so that the user
     * sees the remaining characters left.
     */
    protected void updateCharacterCount() {
        // Worked example: heading 7, default hashtag 5, body 20, hashtag 3 gives total 35, message
        // remainder 135-35=100 and hashtag remainder 18-(3+5)=10.
        mTotalCharacterCount = mMessageCount + mHashTagCount + mDefaultMessageCount + mDefaultHashTagCount;
        int messageCount = (BaseAddBubbleFragment.MAX_MESSAGE_LENGTH - mTotalCharacterCount);
        int hashTagCount = (BaseAddBubbleFragment.MAX_HASH_TAG_LENGTH - (mHashTagCount + mDefaultHashTagCount));

        if (messageCount < 0) {
            // Clamping at 0 makes each filter equal the current length, so the field cannot grow
            // but existing text is not cut by this step.
            messageCount = 0;
        }
        if (hashTagCount < 0) {
            hashTagCount = 0;
        }
        mMessageCountTextView.setText("" + messageCount);

        InputFilter[] editFilters = new InputFilter[1];
        InputFilter[] hashTagFilters = new InputFilter[1];

        // The limit is the current length plus what remains: in the example above, 20+100=120
        // characters for the body.
        editFilters[0] = new InputFilter.LengthFilter(mMessageCount + messageCount);
        // setFilters replaces all filters on the field, so only this one length filter is active
        // after each update.
        mCaptionBody.setFilters(editFilters);

        // Hashtag characters count against both budgets, so the smaller remainder wins: in the
        // example 10 is shown and the hashtag limit is 3+10=13; with a message remainder of 5 it
        // would be 3+5=8.
        if (messageCount < hashTagCount) {
            mHashTagCountTextView.setText("" + messageCount);
            hashTagFilters[0] = new InputFilter.LengthFilter(mHashTagCount + messageCount);
        } else {
            mHashTagCountTextView.setText("" + hashTagCount);
            hashTagFilters[0] = new InputFilter.LengthFilter(mHashTagCount + hashTagCount);
        }
        mHashTagEditText.setFilters(hashTagFilters);
    }

    /**
     * Renders mSaveImage into a JPEG, writes it to mPicturePath and stores
     * it in the data source as pixeImage.
     */
    public void saveImage() {

        // The drawing cache renders the whole layout, so the saved JPEG contains the picture
        // together with the logos and caption views inside it.
        mSaveImage.setDrawingCacheEnabled(true);
        mSaveImage.buildDrawingCache();
        Bitmap bm = mSaveImage.getDrawingCache();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Bitmap quality is set 100 to retain quality
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File f = new File(mPicturePath);
        // Normalises the path to an absolute one before it is written and stored.
        mPicturePath = f.getAbsolutePath();
        PixeApplication.getApp().getCurrentLocation();

        // Writes over the file at mPicturePath, so the picture named in the arguments is replaced
        // by the rendered composite.
        IOUtils.writeImageToFile(bytes.toByteArray(), mPicturePath);

        // The stored record points at that same path, and previewImage reads its id right after
        // this call.
        pixeImage = this.mDataSource.createImage(mPicturePath);

    }

    /**
     * Loads the picture given in the arguments into mPreviewImage.
     *
     * @param view the view holding the image views
     * @return false if the picture's EXIF data could not be read, true otherwise
     */
    public boolean setImage(View view) {
        // Returns true and leaves the preview empty when no picture path is in the arguments;
        // returns false only when the EXIF data cannot be opened.
        mSaveImage = (RelativeLayout) view.findViewById(R.id.saveImageView);
        // Reset before reading the arguments, so missing arguments leave an empty path and no
        // image is decoded.
        mPicturePath = "";
        int facing = -1;
        // Without arguments the target stays -1 and is passed on to findBestSampleSize as both
        // width and height.
        int screenHeight = -1;
        boolean camera = false;

        if(getArguments() != null) {
            mPicturePath = getArguments().getString(BaseAddBubbleFragment.ARG_PREVIEW_PICTURE, "");
            facing = getArguments().getInt(BaseAddBubbleFragment.ARG_FACING, -1);
            screenHeight = getArguments().getInt(BaseAddBubbleFragment.ARG_SCREENHEIGHT, -1);
            camera = getArguments().getBoolean(BaseAddBubbleFragment.ARG_FROM_CAMERA_ROLL);
        }

        mPreviewImage = (ImageView) view.findViewById(R.id.backgroundImage);
        Log.d(TAG, "mPicturePath is: " + mPicturePath);
        ExifInterface exif = null;
        if (!mPicturePath.equals("")) {
            try {
                    // The constructor throws IOException for an unreadable file; exif then stays
                    // null and the method returns false before any decoding.
                    exif = new ExifInterface(mPicturePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(exif == null) {
                return false;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the picture's dimensions into outWidth and outHeight, without
            // allocating pixels, so the sample size can be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPicturePath, opts);
            opts.inSampleSize = ImageUtils.findBestSampleSize(opts.outWidth, opts.outHeight,
                    screenHeight, screenHeight);

            if (facing != -1 && facing == 1 && opts.inSampleSize == 1) {
                // A sample size of 2 halves each side, so the bitmap has a quarter of the pixels;
                // larger sample sizes are left as computed.
                opts.inSampleSize = 2;  // always downsample front camera pictures
            }
            // Switches the options back to a full decode, keeping the chosen inSampleSize for the
            // second pass.
            opts.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(mPicturePath, opts);
            // Turned upright by its EXIF orientation.
            int degrees = Exif.toDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            if (degrees != 0) {
                // The decode options are passed along with the bitmap and the angle; an angle of 0
                // skips rotation.
                bm = ImageUtils.rotate(bm, degrees, opts);
            }

            // For camera-roll pictures the whole image is fitted into the view and the activity
            // goes back to following the sensor, which dereferences mContext.
            if(camera) {
                mPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mContext.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            mPreviewImage.setImageBitmap(bm);
        }
        return true;
    }

    /**
     * Loads the event, sponsor and powered by logos from internal storage into
     * their image views, hiding the views whose logo file does not exist.
     */
    protected void initImages() {
        // Event and sponsor logos prefer an overridden URL and fall back to the setting; the
        // powered-by logo comes from the setting only.
        String eventImageURL = AppSettings.getOverriddenAttribute("EventImageURL", null);
        if (eventImageURL == null) {
            eventImageURL = (String) AppSettings.getSettingAttribute("EventImage", "URL");
        }
        String sponsorImageURL =AppSettings.getOverriddenAttribute("SponsorImageURL", null);
        if (sponsorImageURL == null) {
            sponsorImageURL = (String) AppSettings.getSettingAttribute("SponsorImage", "URL");
        }
        String poweredByImageURL = (String) AppSettings.getSettingAttribute("PoweredByImage", "URL");

        ImageLoader imageLoader;
        imageLoader = ImageLoader.getInstance();
        Log.d(TAG, "imageLoader is: " + imageLoader.toString());
        Log.d(TAG, "ImageLoaderConfiguration is: " + ImageLoaderConfiguration.class.toString());
        Log.d(TAG, "mContext.get() is: " + mContext.get().toString());
        Log.d(TAG, "mContext.get().getApplicationContext() is: " + mContext.get().getApplicationContext().toString());
        // Initialises the ImageLoader singleton with the default configuration built from the
        // application context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext.get().getApplicationContext()));
        // Each logo is looked up in internal storage by the file name taken from its URL; without
        // that file the view is set to GONE so it takes no space.
        if(IOUtils.internalFileExists(IOUtils.getFileNameFromPath(eventImageURL))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(eventImageURL));
            // If the file check passes but no file object is returned, the view stays visible with
            // no bitmap set.
            if(imgFile != null && imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mEventImageView.setImageBitmap(myBitmap);
            }
        } else {
            mEventImageView.setVisibility(View.GONE);
        }

        if(IOUtils.internalFileExists(IOUtils.getFileNameFromPath(sponsorImageURL))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(sponsorImageURL));
            if(imgFile != null && imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mSponsorImageView.setImageBitmap(myBitmap);
            }
        } else {
            mSponsorImageView.setVisibility(View.GONE);
        }

        if(IOUtils.internalFileExists(IOUtils.getFileNameFromPath(poweredByImageURL))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(poweredByImageURL));
            if(imgFile != null && imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mPoweredByImageView.setImageBitmap(myBitmap);
            }
        } else {
            mPoweredByImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Positions and sizes the logo views, scaling the configured values from the
     * reference screen size to the current display.
     */
    protected void buildLogosView() {
        // Positions and sizes are configured against a 768x1024 reference screen in portrait; in
        // landscape the reference swaps to 1024x768 and the Landscape-suffixed settings are read
        // instead.
        String eventLabel = "EventImage";
        String sponsorLabel = "SponsorImage";
        String poweredByLabel = "PoweredByImage";
        int refWidth = 768, refHeight = 1024;
        int orientation = getResources().getConfiguration().orientation;
        //For Landscape Mode
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventLabel += "Landscape";
            sponsorLabel += "Landscape";
            poweredByLabel += "Landscape";
            refWidth = 1024;
            refHeight = 768;
        }
        // All values go through parseInt, so a setting that is not a whole number throws
        // NumberFormatException.
        double eventImageXO = Integer.parseInt(AppSettings.getStringSettingAttribute(eventLabel, "X"));
        double eventImageYO = Integer.parseInt(AppSettings.getStringSettingAttribute(eventLabel, "Y"));
        double sponsorImageXO = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorLabel, "X"));
        double sponsorImageYO = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorLabel, "Y"));
        double powerByImageXO =Integer.parseInt( AppSettings.getStringSettingAttribute(poweredByLabel, "X"));
        double poweredByImageYO = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByLabel, "Y"));
        Display display = mContext.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        double currentDeviceScreenWidth = outMetrics.widthPixels;
        double currentDeviceScreenHeight = outMetrics.heightPixels;
        // Positions become fractions of the reference size: X=384 in portrait is 384/768=0.5,
        // which on a 1080-pixel-wide display gives x=540.
        double eventImgXPercent = eventImageXO / refWidth;
        double eventImgYPercent = eventImageYO / refHeight;
        double spImgXPercent = sponsorImageXO / refWidth;
        double spImgYPercent = sponsorImageYO / refHeight;
        double ppImgXPercent = powerByImageXO / refWidth;
        double ppImgYPercent = poweredByImageYO / refHeight;

        int xPositionEventImage = (int)(eventImgXPercent * currentDeviceScreenWidth);
        int yPositionEventImage = (int)(eventImgYPercent * currentDeviceScreenHeight);
        int xPositionSponsorImage = (int)(spImgXPercent * currentDeviceScreenWidth);
        int yPositionSponsorImage = (int)(spImgYPercent * currentDeviceScreenHeight);
        int xPositionPowerByImage = (int)(ppImgXPercent * currentDeviceScreenWidth);
        int yPositionPowerByImage = (int)(ppImgYPercent * currentDeviceScreenHeight);

        //determine the relative widths of the images wrt phone's display screen
        double eventImageWidth1 = Integer.parseInt(AppSettings.getStringSettingAttribute(eventLabel, "W"));
        double eventImageHeight1 = Integer.parseInt(AppSettings.getStringSettingAttribute(eventLabel, "H"));
        double sponsorImageWidth1 = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorLabel, "W"));
        double sponsorImageHeight1 = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorLabel, "H"));
        double powerByImageWidth1 = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByLabel, "W"));
        double powerByImageHeight1 = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByLabel, "H"));

        double sWidthPercent = eventImageWidth1 / refWidth;
        double sHeightPercent = eventImageHeight1 / refHeight;
        double gWidthPercent = sponsorImageWidth1 / refWidth;
        double gHeightPercent = sponsorImageHeight1 / refHeight;
        double pWidthPercent = powerByImageWidth1 / refWidth;
        double pHeightPercent = powerByImageHeight1 / refHeight;

        int eventImageWidth;
        int eventImageHeight;
        int sponsorImageWidth;
        int sponsorImageHeight;
        int powerByImageWidth;
        int powerByImageHeight;

        // Scale along the screen height in landscape and along the width otherwise, keeping the aspect ratio
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape example: H=96 is 96/768=0.125 of the reference height, so on a
            // 1080-pixel-high display the height is 135 and W=192 gives width 192/96*135=270. A
            // configured size of 0 makes the double ratio NaN or infinite, which the int cast
            // turns into 0 or Integer.MAX_VALUE.
            eventImageHeight = (int)(sHeightPercent * currentDeviceScreenHeight);
            eventImageWidth = (int)(eventImageWidth1 / eventImageHeight1 * eventImageHeight);

            sponsorImageHeight = (int)(gHeightPercent * currentDeviceScreenHeight);
            sponsorImageWidth = (int)(sponsorImageWidth1 / sponsorImageHeight1 * sponsorImageHeight);

            powerByImageHeight = (int)(pHeightPercent * currentDeviceScreenHeight);
            powerByImageWidth = (int)(powerByImageWidth1 / powerByImageHeight1 * powerByImageHeight);
        } else {
            // Portrait scales the width from the display width and derives the height from the
            // configured aspect ratio, the mirror of the landscape branch.
            eventImageWidth = (int)(sWidthPercent * currentDeviceScreenWidth);
            eventImageHeight = (int)(eventImageHeight1 / eventImageWidth1 * eventImageWidth);

            sponsorImageWidth = (int)(gWidthPercent * currentDeviceScreenWidth);
            sponsorImageHeight = (int)(sponsorImageHeight1 / sponsorImageWidth1 * sponsorImageWidth);

            powerByImageWidth = (int)(pWidthPercent * currentDeviceScreenWidth);
            powerByImageHeight = (int)(powerByImageHeight1 / powerByImageWidth1 * powerByImageWidth);
        }

        // The layout params are changed in place on the existing objects rather than replaced.
        mEventImageView.getLayoutParams().width = eventImageWidth;
        mEventImageView.getLayoutParams().height = eventImageHeight;

        mSponsorImageView.getLayoutParams().width = sponsorImageWidth;
        mSponsorImageView.getLayoutParams().height = sponsorImageHeight;


        mPoweredByImageView.getLayoutParams().width = powerByImageWidth;
        mPoweredByImageView.getLayoutParams().height = powerByImageHeight;

        // setX and setY set the view's visual position within its parent, measured in pixels from
        // the parent's top-left corner.
        mEventImageView.setX(xPositionEventImage);
        mEventImageView.setY(yPositionEventImage);

        mSponsorImageView.setX(xPositionSponsorImage);
        mSponsorImageView.setY(yPositionSponsorImage);

        mPoweredByImageView.setX(xPositionPowerByImage);
        mPoweredByImageView.setY(yPositionPowerByImage);
    }
}
