/*
 * Shows a captured or picked photo full-screen, lets the user choose a caption bubble image from a
 * strip of thumbnails and drag that bubble over the photo, then hands the result to the next
 * screen. onAttach stores the host activity in a static weak reference that onCreate and the later
 * steps read, and requires the host to implement OnFragmentInteractionListener. onCreateView finds
 * the views, applies logo, help-overlay and caption settings from AppSettings, decodes and rotates
 * the photo, and routes CommentView touches through MoveGestureDetector into onTouch, which turns
 * the accumulated drag into a bubble translation. saveImage renders the preview layout to a JPEG,
 * or keeps the original path when the bubble screen is skipped, records it in PixeImageDataSource,
 * and passes the new id and caption text to the listener. The data source is opened in onResume
 * and closed in onPause.
 */
package com.brimevik.base.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.gesturedetectors.MoveGestureDetector;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.Exif;
import com.brimevik.base.utils.ImageUtils;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.Mail;
import com.brimevik.base.utils.StringUtils;
import com.brimevik.base.utils.VolleySingleton;
import com.brimevik.base.views.CommentView;
import com.brimevik.base.views.DynamicFontTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Registered as the touch callback of the CommentView in onCreateView, so every touch on the
 * bubble arrives in onTouch below.
 */
public class BaseChooseBubbleFragment extends Fragment implements View.OnTouchListener {

	private static final String TAG = BaseChooseBubbleFragment.class.getSimpleName();

	// the fragment initialization parameters
	private static final String ARG_PREVIEW_PICTURE = "previewPicture";
	/**
	 * Argument keys written by newInstance. onCreate and onCreateView also read "orientation",
	 * "callingClass", "displayOrientation" and "messageImagePath", which newInstance does not
	 * write, so those keys take their read defaults unless the arguments carry them.
	 */
	private static final String ARG_FACING = "facing";
	private static final String ARG_SCR_HEIGHT = "screenHeight";
	private static final String ARG_SCR_WIDTH = "screenWidth";
	private static final String ARG_FROM_CAMERA_ROLL = "fromCameraRoll";
	private static final String ARG_MSG_CONTENT = "messageContent";
	private static final String ARG_MSG_NAME = "messageName";
	
	/**
	 * 1 means portrait and 2 means landscape, as onCreate interprets it. The value is forwarded to
	 * the next screen in startSendImageActivity and picks the help-overlay URL in the
	 * single-overlay variant.
	 */
	private int mImageOrientation;
	/**
	 * While true, the next onTouch seeds the focus point at the scaled image centre, so that touch
	 * produces a zero translation. changeBubble sets it back to true.
	 */
	private boolean isFirstTouch = true;
	private ImageView mPreviewImage, mMessageImgView, mPoweredByImageView, mSponsorImageView, mEventImageView;
	private RelativeLayout mSaveImage;
	/**
	 * mMatrix is reset and rebuilt as a pure translation on every touch. mFullMatrix only receives
	 * the initial scale in onCreateView.
	 */
	private Matrix mMatrix = new Matrix(), mFullMatrix = new Matrix();
	/**
	 * mFocusX and mFocusY accumulate drag deltas from MoveListener. mScaleFactor stays 1 in this
	 * class, so the scaled centre equals the raw image centre.
	 */
	private float mScaleFactor = 1.f, mRotationDegrees = 0.f, mPrevRotationDegress = 0.f, mFocusX = 0.f, mFocusY = 0.f;
	private int mAlpha = 255, mImageHeight, mImageWidth;
	private String mPicturePath, mMessageContent, mMessageHashTag;
	private double mScreenWidth;
	private MoveGestureDetector mMoveDetector;
	/**
	 * Start at -1 and hold the focus point from the last onTouch call.
	 */
	private float mPrevTranslateX = -1, mPrevTranslateY = -1;
	private TextView mHashtagTextView;
	private DynamicFontTextView mTextView;
	private LinearLayout mBubbleWrap;
	private PixeImage pixeImage;
	private PixeImageDataSource mDataSource;
	/**
	 * Computed from the raw arguments before defaults replace the caption text. It decides whether
	 * a "message" extra is sent to the next screen.
	 */
	private boolean mIsContentEmpty;
	private static String LOG_TAG = "Touch";
	/**
	 * Static field, so it is shared by every instance and overwritten by each onAttach. Every
	 * mContext.get() call assumes the activity is still alive.
	 */
	static WeakReference<Activity> mContext;   	//mContext is an Weak Reference to the Activity
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout mDrawerList;
	private View mSettingsButton, mNavBar, mFooter, mOverlay;
	private NetworkImageView mOverlayImageView;
	private CommentView mCommentView, mBubbleImageView;

	/**
	 * Set in onAttach and cleared in onDetach. startSendImageActivity must therefore run while the
	 * fragment is attached.
	 */
	private OnFragmentInteractionListener mListener;	

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ChooseBubble.
	 */
	public static BaseChooseBubbleFragment newInstance(String previewPicture, int facing, int screenHeight, int screenWidth, boolean fromCameraRoll, String messageContent, String messageName) {
		// Screen height is stored as given; the 100-pixel reduction is applied when onCreateView
		// reads it back.
		BaseChooseBubbleFragment fragment = new BaseChooseBubbleFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PREVIEW_PICTURE, previewPicture);
		args.putInt(ARG_FACING, facing);
		//the actual low pixel of the scrHeight we want is height-100
		args.putInt(ARG_SCR_HEIGHT, screenHeight);
		args.putInt(ARG_SCR_WIDTH, screenWidth);

		args.putBoolean(ARG_FROM_CAMERA_ROLL, fromCameraRoll);
		args.putString(ARG_MSG_CONTENT, messageContent);
		args.putString(ARG_MSG_NAME, messageName);
		fragment.setArguments(args);
		return fragment;
	}

	public BaseChooseBubbleFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set my orientation to what the original previous screen was
		mImageOrientation = getArguments().getInt("orientation");
		// getInt returns 0 for a missing key, and any value other than 1 or 2 leaves the requested
		// orientation as it was. mContext is usable here because onAttach runs before onCreate.
		if (mImageOrientation == 1) {  //portrait
			mContext.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (mImageOrientation == 2) {  //landscape
			mContext.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must provide every id looked up below. The lookups that follow depend on this
		// view tree, not on the activity's.
		final View v = inflater.inflate(R.layout.activity_edit_bubble, container, false);

		mNavBar = v.findViewById(R.id.navBar);
		mOverlay = v.findViewById(R.id.overlay);
		mOverlayImageView = (NetworkImageView) v.findViewById(R.id.overlayImageView);
		mBubbleWrap = (LinearLayout) v.findViewById(R.id.bubbleWrap);
		
		ImageView backButton = (ImageView)v.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.get().onBackPressed();
			}
		});
		
		ImageView forwardButton = (ImageView)v.findViewById(R.id.forward_button);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v2) {
				// Passes the root view, which is non-null, so saveImage takes the path that
				// renders the preview layout to a new JPEG.
				saveImage(v);
			}
		});
		
		// Must follow the lookups of mOverlay and mOverlayImageView above, because the overlay
		// chain writes to both views. Starting at 0 shows the first overlay of the chain.
		showOverlayIfNeeded(0);
		// initConfigSettings assigns mFooter (through initNavBar) and the three logo views
		// (through initImages). buildLogosView reads all of them on the next line, so this call
		// must come first.
		initConfigSettings(v);
		buildLogosView();
		
		// Created here but opened only in onResume, or early on the skip path at the end of this
		// method.
		mDataSource = new PixeImageDataSource(mContext.get());

		mPicturePath = "";
		// The -1 defaults carry through when the fragment has no arguments at all.
		int callingClass = -1, facing = -1, screenHeight = -1, screenWidth = -1;

		mMessageContent = "";
		mMessageHashTag = "";

		boolean fromCameraRoll = false;

		if (getArguments() != null) {
			callingClass = getArguments().getInt("callingClass", -1);
			mPicturePath = getArguments().getString(ARG_PREVIEW_PICTURE, "");
			int orientation = getArguments().getInt("orientation", -1);
			facing = getArguments().getInt(ARG_FACING, -1);
			//the actual low pixel of the scrHeight we want is height-100
			screenHeight = getArguments().getInt(ARG_SCR_HEIGHT, -1) - 100;
			screenWidth = getArguments().getInt(ARG_SCR_WIDTH, -1);
			// The returned path is not stored.
			getArguments().getString("messageImagePath", "");
			fromCameraRoll = getArguments().getBoolean(ARG_FROM_CAMERA_ROLL);

			// An overridden attribute wins. When there is none, the caption body and hashtag fall
			// back to the "Text" attribute of the plain setting.
			String captionBody = AppSettings.getOverriddenAttribute("CaptionBodyText", null);
			if (captionBody == null)
				captionBody = AppSettings.getStringSettingAttribute("CaptionBody", "Text");

			String captionHashtag = AppSettings.getOverriddenAttribute("CaptionHashtagText", null);
			if (captionHashtag == null)
				captionHashtag = AppSettings.getStringSettingAttribute("CaptionHashtag", "Text");

			mMessageContent = getArguments().getString(ARG_MSG_CONTENT);
			mMessageHashTag = getArguments().getString(ARG_MSG_NAME);

			// Both emptiness checks use the caller's text before any configured default is
			// substituted.
			mIsContentEmpty = mMessageContent == null || mMessageContent.equals("");
			boolean isHashtagEmpty = mMessageHashTag == null || mMessageHashTag.equals("");
			
			mCommentView = (CommentView)v.findViewById(R.id.pixe_comment_view);
			// "Always" hides the bubble outright. "Yes", which is the default, hides it only when
			// both caption body and hashtag were empty. Any other value leaves it visible.
			// changeBubble makes it visible again in every case.
			String hideBubbleWhenEmpty = (String)AppSettings.getSettingAttributeDef("HideBubbleWhenEmpty", "Yes");
			if (hideBubbleWhenEmpty.equals("Always")) {
				mCommentView.setVisibility(View.GONE);
			}
			else if (hideBubbleWhenEmpty.equals("Yes")) {
				if (mIsContentEmpty && isHashtagEmpty) {
					mMessageContent = captionBody;
					mMessageHashTag = captionHashtag;
					
					mCommentView.setVisibility(View.GONE);
				}
			}
			// Fills each empty piece with its configured default. For example, content "Hi" with
			// an empty hashtag keeps "Hi" and takes the configured hashtag.
			if (mIsContentEmpty && isHashtagEmpty) {
				mMessageContent = captionBody;
				mMessageHashTag = captionHashtag;
			}
			else if (mIsContentEmpty) {
				mMessageContent = captionBody;
			}
			else if (isHashtagEmpty) {
				mMessageHashTag = captionHashtag;
			}
			
			// Guarantees that the configured hashtag appears in the hashtag text. For example,
			// "#party" with a configured "#booth" becomes "#party #booth", while "#party #booth"
			// stays unchanged.
			if (!mMessageHashTag.contains(captionHashtag)) {
				mMessageHashTag += " " + captionHashtag;
			}			
		}

		// These lookups sit outside the arguments block, so the text views exist even when the
		// fragment has no arguments.
		mPreviewImage = (ImageView) v.findViewById(R.id.backgroundImage);
		mTextView = (DynamicFontTextView) v.findViewById(R.id.caption_body);
		mHashtagTextView = (TextView) v.findViewById(R.id.name_text_view_hidden);
		// Both caption views share the single TextAlign setting.
		applyTextAlignment(mTextView, mHashtagTextView);
		String photoBoothName = AppSettings.getOverriddenAttribute("Name", null);
		// One particular configured booth name gets light-gray backgrounds behind both caption
		// texts.
		if (photoBoothName != null && photoBoothName.equals("pixerules")) {
			mTextView.setBackgroundColor(getResources().getColor(R.color.light_gray));
			mHashtagTextView.setBackgroundColor(getResources().getColor(R.color.light_gray));
		}

		mTextView.setText(mMessageContent);
		mHashtagTextView.setText(mMessageHashTag);

		// If EXIF reading throws, exif stays null and the whole block below is skipped. In that
		// case the preview stays empty and mSaveImage, mMessageImgView and mMoveDetector are never
		// set, although onTouch, saveImage and onConfigurationChanged rely on them.
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(mPicturePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (exif != null) {
			// Two-pass decode. The first pass fills only outWidth and outHeight, so
			// calculateInSampleSize can choose a subsampling factor before the full bitmap is
			// allocated.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeFile(mPicturePath, options);

			// Width and height are passed in that order to match the method's (reqWidth,
			// reqHeight) parameters. The height already has the 100-pixel reduction.
			options.inSampleSize = calculateInSampleSize(options,
					screenWidth, screenHeight);
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory
					.decodeFile(mPicturePath, options);

			// Read the EXIF orientation of the image.
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag is treated as normal, which maps to no rotation.
			int exifOrientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
			int displayOrientation = getArguments().getInt("displayOrientation",
					-1);
			// Camera-roll pictures are fitted whole instead of cropped, and the screen may rotate
			// freely, which overrides the lock set in onCreate.
			if (fromCameraRoll) {
				mPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mContext.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			// Turned upright by the EXIF orientation.
			int degrees = Exif.toDegrees(exifOrientation);
			// Rotation happens only when the EXIF orientation maps to a nonzero angle, so upright
			// images are not copied.
			if (degrees != 0) {
				bm = ImageUtils.rotate(bm, degrees, options);
			}
			mPreviewImage.setImageBitmap(bm);

			//container and background image 
			mSaveImage = (RelativeLayout)v.findViewById(R.id.preview_layout);
			// This is the bubble image itself. The preview_layout container above is what
			// saveImage renders.
			mMessageImgView = (ImageView)v.findViewById(R.id.previewImage); 

			// Needs mMessageImgView, so it must come after the lookup above. It also fills
			// mBubbleWrap with one clickable thumbnail per configured bubble.
			initCaptionImages();
			// With mScaleFactor at 1 this leaves both matrices as identity.
			mMatrix.postScale(mScaleFactor, mScaleFactor);
			mFullMatrix.postScale(mScaleFactor, mScaleFactor);

			// The intrinsic size of the bubble drawable fixes the centre that onTouch measures
			// drags from. changeBubble does not refresh these values, so they stay those of the
			// first bubble.
			Drawable d = mMessageImgView.getDrawable();
			mImageHeight = d.getIntrinsicHeight();
			mImageWidth = d.getIntrinsicWidth();
			Log.d(LOG_TAG, "Image dimensions -> height: " + mImageHeight + "px, width: " + mImageWidth + "px");

			mSaveImage = (RelativeLayout)v.findViewById(R.id.preview_layout);

			// MoveListener updates mFocusX and mFocusY. The detector is fed from onTouch.
			mMoveDetector = new MoveGestureDetector(mContext.get().getApplicationContext(), new MoveListener());   
			// From here on, touches on the bubble go through onTouch below.
			mCommentView.setonTouchCallback(this);
			
			//sets caption positions and bubble size depending on screen dimensions
			buildScreenAwareCaption(v);
			
		    // When the bubble screen is skipped, onResume has not run yet, so the data source is
		    // opened here. saveImage(null) then stores the original picture path without
		    // rendering.
		    if (AppSettings.getDefaultBooleanSetting("skip_bubble_screen", false)) {
		    	mDataSource.open();
		    	saveImage(null);
		    }
		}
		return v;
	}


	/**
	 * Called when a fragment is first attached to its mContext.
	 * {@link #onCreateView} will be called after this.
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is stored before the listener cast so that even a failing cast leaves the
		// reference set.
		mContext = new WeakReference<Activity>(activity);	//static Weak Reference to the Activity
		try {
			// Fails fast with a readable message if the host cannot receive showNextScreen.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The weak activity reference is not cleared here; only the listener is.
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// createImage in saveImage and setImageSentStatus in onEmailResult need the source open.
		// This pairing keeps it open only while the fragment is resumed.
		mDataSource.open();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closed while paused; work done after onPause must reopen it first.
		mDataSource.close();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Feeding the detector first lets MoveListener add this event's delta to mFocusX and
		// mFocusY before the translation is computed.
		mMoveDetector.onTouchEvent(event);

		// Example: a 500x380 bubble at scale 1 has its centre at (250, 190). After a drag of (30,
		// -10) the focus is (280, 180), so the translation below is (30, -10).
		float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2;
		float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2;
		// On the first touch after creation or a bubble change, focus equals the centre, so the
		// bubble starts with no offset.
		if (isFirstTouch) {
			// set starting image position
			mFocusX = scaledImageCenterX;
			mFocusY = scaledImageCenterY;

			isFirstTouch = false;
		}
		final float focusX = (mImageWidth * mScaleFactor) / 2 - 100; 

		// Reset first so the matrix holds only the current offset, which is cumulative from the
		// start position, instead of compounding earlier translations.
		mMatrix.reset();
		mMatrix.postTranslate(mFocusX - scaledImageCenterX, mFocusY - scaledImageCenterY);

		// CommentView receives the same total offset as mMatrix.
		mCommentView.translate(mFocusX - scaledImageCenterX, mFocusY - scaledImageCenterY);

		mPrevRotationDegress = mRotationDegrees;
		mPrevTranslateX = mFocusX;
		mPrevTranslateY = mFocusY;
		// Returning true consumes the event, so the later move events of the same gesture keep
		// arriving here.
		return true;
	}

	public void changeBubble(View v) {
		// Tags come from initCaptionImages, for example "CaptionImage3". A file named
		// "CaptionImage3.png" in internal storage is preferred over a bundled drawable.
		String imageName = v.getTag().toString() + ".png";
		File imageFile = IOUtils.getFileFromInternalStorage(imageName);
		mCommentView.setVisibility(View.VISIBLE);
		// Falls back to a drawable resource named after the lowercased tag, for example
		// "captionimage3". If neither exists, the current bubble image stays.
		if (imageFile != null && imageFile.exists()) {
			mMessageImgView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
		} else {
			Resources res = getResources();
			int imageId = res.getIdentifier(v.getTag().toString().toLowerCase(), "drawable", mContext.get().getPackageName());
			if (imageId != 0) {
				Drawable drawable = res.getDrawable(imageId);
				mMessageImgView.setImageDrawable(drawable);
			}
		}
		// Each bubble can define its own caption text colour, and it is applied to both the body
		// and the hashtag.
		int captionTextColor = AppSettings.getCaptionTextColor(v.getTag().toString());
		mTextView.setTextColor(captionTextColor);
		mHashtagTextView.setTextColor(captionTextColor);
		// Resetting the view's matrix and the first-touch flag puts the new bubble back at its
		// start position, and the next touch recentres the focus.
		mCommentView.resetMatrix();
		isFirstTouch = true;
	}


	/**
	 * Called by the system when the device configuration changes while your
	 * activity is running. Note that this will only be called if you
	 * have selected configurations you would like to handle with the
	 * {@link android.R.attr#configChanges} attribute in your manifest. If
	 * any configuration change occurs that is not selected to be reported
	 * by that attribute, then instead of reporting it the system will stop
	 * and restart the activity (to have it launched with the new
	 * configuration).
	 *
	 * <p>At the time that this function has been called, your Resources
	 * object will have been updated to return resource values matching the
	 * new configuration.
	 *
	 * @param newConfig The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getArguments().getInt("orientation", -1);
		// The stored value is compared with Configuration.orientation, whose portrait and
		// landscape constants are 1 and 2. Matching the original orientation only restores the
		// crop scale type. This needs the preview drawable and mSaveImage from onCreateView's EXIF
		// block.
		if (orientation != -1) {
			//screen orientation changed
			if (newConfig.orientation == orientation) {
				mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// After rotation the stored width and height swap roles, and 100 is subtracted
				// from the new height just as onCreateView does.
				int screenHeight = getArguments().getInt(ARG_SCR_WIDTH, -1) - 100;
				int screenWidth = getArguments().getInt(ARG_SCR_HEIGHT, -1);
				int iH = mPreviewImage.getDrawable().getIntrinsicHeight();
				int iW = mPreviewImage.getDrawable().getIntrinsicWidth();
				double scaleHeight = (double) screenHeight / iH;
				double scaleWidth = (double) screenWidth / iW;


				// Fits the image aspect inside the rotated screen. Example: args 800x1280 give
				// height 700 and width 1280; for a 1000x750 image scaleHeight is about 0.93 and
				// scaleWidth is 1.28, so the width becomes 1000*700/750 = 933 and the layout is
				// 933x700.
				if (scaleHeight <= scaleWidth) {
					screenWidth = iW * screenHeight / iH;
				} else {
					screenHeight = iH * screenWidth / iW;
				}
				// Resizes the container that saveImage later renders, so the saved JPEG takes
				// these dimensions.
				mSaveImage.getLayoutParams().height = screenHeight;
				mSaveImage.getLayoutParams().width = screenWidth;
				mSaveImage.invalidate();
				mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

		}
	}

	//calculate size
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		// outWidth and outHeight must have been filled by a bounds-only decode first.
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within the request keep a factor of 1. Example: a 4000x3000 image with a
		// 1080x1180 request gives halves of 2000 and 1500; at factor 1 both exceed the request, so
		// the factor doubles to 2; at 2 the height gives 750, which is not above 1180, so the
		// result is 2 and the decoded size is 2000x1500.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both height and width larger than the requested
			// height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				// Only powers of two are produced.
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public void saveImage(View view) {
		// Hides the bubble border before rendering so it does not appear in the saved JPEG.
		mCommentView.setBorderVisible(false);

		// A null view means the bubble screen was skipped, and the original picture path is stored
		// unchanged.
		if (view != null) {
			mSaveImage.setDrawingCacheEnabled(true);
			mSaveImage.buildDrawingCache();
			Bitmap bm = mSaveImage.getDrawingCache();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The drawing cache holds the photo, bubble and caption exactly as laid out on screen.
			// It is compressed at JPEG quality 100 into memory before being written.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			File f = IOUtils.getOutputMediaFile(IOUtils.MEDIA_TYPE_IMAGE_JPG);
			// mPicturePath now points to the rendered file, and that path is what the database row
			// records.
			mPicturePath = f.getAbsolutePath();
			PixeApplication.getApp().getCurrentLocation();
			IOUtils.writeImageToFile(bytes.toByteArray(), mPicturePath);
		}

		// Needs an open data source. The returned row id is what the next screen receives.
		pixeImage = mDataSource.createImage(mPicturePath);
		startSendImageActivity(pixeImage.getId(), mMessageContent, mMessageHashTag);
	}
	
	private void startSendImageActivity(long imageId, String messageCaption, String hashTag) {
		//create bundle for the next screen
		Bundle extras = new Bundle();
		extras.putLong("imageId", imageId);
		// The message is sent only if the caller supplied content, so a default caption body that
		// was filled in is not forwarded. The hashtag is always sent, including the appended
		// configured hashtag.
		if (!mIsContentEmpty)
			extras.putString("message", messageCaption);
		extras.putString("hashTag", hashTag);
		// Carries the orientation read in onCreate, 0 when the arguments had none.
		extras.putInt("orientation", mImageOrientation);

        // Needs the listener from onAttach, so this must run between onAttach and onDetach.
        mListener.showNextScreen(extras);
	}

	/*
	 * Option to share picture via email
	 */
	private void sendEmail(String imagePath) {
		// Sending runs off the UI thread. The outcome reaches onEmailResult on the UI thread
		// through onPostExecute.
		new SendEmailTask().execute(imagePath);
	}

	/**
	 * Sends a single attachment, the path given to execute.
	 */
	private class SendEmailTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs the two in that
		 * order, so the message is visible when it is read.
		 */
		String mError = "";
		@Override
		protected Boolean doInBackground(String... params) {
			Mail mail = new Mail("photobooth@mail.example", "YOUR_MAIL_PASSWORD");

			String[] toArr = {"photobooth@mail.example"};
			mail.setTo(toArr);
			mail.setFrom("photobooth@mail.example");
			mail.setSubject("Snapshot Studio: Photo Booth");
			mail.setBody("Thanks for using Snapshot Studio!  Here is the Photo Booth picture you requested!");
			boolean result = false;

			// Any exception from attaching or sending leaves the result false and keeps its
			// message for the failure toast.
			try {
				mail.addAttachment(params[0]);
				result = mail.send();
			}catch(Exception e) {
				Log.e("Mail", "Could not send email.", e);
				mError = e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Needs the activity reference to still be alive, because onEmailResult shows a toast
			// with it.
			onEmailResult(result, mError);
		}
	}

	public int pxToDp(int px)  {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Divides by xdpi, the physical horizontal density, over the 160-dpi baseline, not by the
		// logical density. Example: xdpi 320 gives a factor of 2, so 300 px becomes 150.
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	public float dpToPx(int dp) {
		Resources r = getResources();
		// applyDimension multiplies dp by the display's logical density. For example, 10 dp at
		// density 2 gives 20.0 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	public float spToPx(int sp) {
		Resources r = getResources();
		// Uses the scaled density, so the user's font-size preference affects the result.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
		return px;
	}

	private void onEmailResult(boolean result, String error) {
		// Marks the image sent only when a saved row exists. pixeImage is set by the last
		// saveImage and is null if nothing was saved yet.
		if (result) {
			Toast.makeText(mContext.get(), "Email sent SUCCESSFULLY.", Toast.LENGTH_SHORT).show();
			// An id of 0 is treated as no stored row.
			if (pixeImage != null && pixeImage.getId() != 0) {
				mDataSource.setImageSentStatus(pixeImage.getId(), true);
			}
		} else {
			Toast.makeText(mContext.get(), "Email FAILED to send. " + error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initConfigSettings(View v) {
		// The four nav-bar values are handed to initNavBar.
		String navBarAlpha = (String)AppSettings.getSettingAttribute("NavBar", "Alpha");
		String navBarColor = (String)AppSettings.getSettingAttribute("NavBar", "Color");
		String navBarTextColor = (String)AppSettings.getSettingAttribute("NavBar", "TextColor");
		String navBarButtonColor = (String)AppSettings.getSettingAttribute("NavBar", "ButtonColor");
		String screenBackgroundColor = (String)AppSettings.getSettingAttribute("ScreenBackGround", "Color");
		
		// Sets mFooter, which buildLogosView reads later.
		initNavBar(v, navBarAlpha, navBarColor, navBarTextColor, navBarButtonColor);
		
		//global images
		String eventImage = AppSettings.getOverriddenAttribute("EventImageURL", null);
		// Overridden event and sponsor URLs win over the configured ones. The powered-by URL has
		// no override.
		if (eventImage == null)
			eventImage = (String)AppSettings.getSettingAttribute("EventImage", "URL");
		
		String sponsorImage = AppSettings.getOverriddenAttribute("SponsorImageURL", null);
		if (sponsorImage == null)
			sponsorImage = (String)AppSettings.getSettingAttribute("SponsorImage", "URL");
		
		String poweredByImage = (String)AppSettings.getSettingAttribute("PoweredByImage", "URL");
				
		String eventImageLandscape = (String)AppSettings.getSettingAttribute("EventImageLandscape", "URL");
		String sponsorImageLandscape = (String)AppSettings.getSettingAttribute("SponsorImageLandscape", "URL");
		String poweredByImageLandscape = (String)AppSettings.getSettingAttribute("PoweredByImageLandscape", "URL");
		
		// Only the portrait, non-phone URLs decide which logos load and which are hidden.
		initImages(v, eventImage, sponsorImage, poweredByImage);
		
		String eventImagePhone = (String)AppSettings.getSettingAttribute("EventImagePhone", "URL");
		String sponsorImagePhone = (String)AppSettings.getSettingAttribute("SponsorImagePhone", "URL");
		String poweredByImagePhone = (String)AppSettings.getSettingAttribute("PoweredByImagePhone", "URL");
				
		String shareImageLandscapePhone = (String)AppSettings.getSettingAttribute("EventImageLandscapePhone", "URL");
		String shareSponsorLogoLandscapePhone = (String)AppSettings.getSettingAttribute("SponsorImageLandscapePhone", "URL");
		String shareTweetFBLogoLandscapePhone = (String)AppSettings.getSettingAttribute("PoweredByImageLandscapePhone", "URL");

		String resumeTimeout = (String)AppSettings.getSettingAttribute("ResumeTimeout");
		
		String tweetFacebookDefaultLink = (String)AppSettings.getSettingAttribute("TweetFacebookLink");
		String includeShareScreen = (String)AppSettings.getSettingAttribute("IncludeShareScreen");
		String fBUserPostPath = (String)AppSettings.getSettingAttribute("FBUserPostPath");
		String photoRightsHTML = (String)AppSettings.getSettingAttribute("PhotoRightsHTML", "URL");
		String allowCaptionPlacement = (String)AppSettings.getSettingAttribute("AllowCaptionPlacement");
		String basePath = (String)AppSettings.getSettingAttribute("BasePath");
		String licensePath = (String)AppSettings.getSettingAttribute("LicensePath");
		String fBPostFinalMessage = (String)AppSettings.getSettingAttribute("FBPostFinalMessage");
		
		String hideBubbleWhenEmpty = (String)AppSettings.getSettingAttribute("HideBubbleWhenEmpty");
		String hideEmailEntry = (String)AppSettings.getSettingAttribute("HideEmailEntry");
		String skipAdminScreen = (String)AppSettings.getSettingAttribute("SkipAdminScreen");
		
        String adminIncludeShareScreenShow = (String)AppSettings.getSettingAttribute("AdminIncludeShareScreen", "Show");
        String adminIncludeShareScreenEdit = (String)AppSettings.getSettingAttribute("AdminIncludeShareScreen", "Edit");
        String adminSponsorImageShow = (String)AppSettings.getSettingAttribute("AdminSponsorLogoURL", "Show");
        String adminSponsorImageEdit = (String)AppSettings.getSettingAttribute("AdminSponsorLogoURL", "Edit");
 
        String adminGreenScreenShow = (String)AppSettings.getSettingAttribute("AdminGreenScreen", "Show");
        String adminGreenScreenEdit = (String)AppSettings.getSettingAttribute("AdminGreenScreen", "Edit");
        
        String adminEventImageShow = (String)AppSettings.getSettingAttribute("AdminEventLogoURL", "Show");
        String adminEventImageEdit = (String)AppSettings.getSettingAttribute("AdminEventLogoURL", "Edit");
        
        String adminFacebookAlbumIdShow = (String)AppSettings.getSettingAttribute("AdminFacebookAlbumID", "Show");
        String adminFacebookAlbumIdEdit = (String)AppSettings.getSettingAttribute("AdminFacebookAlbumID", "Edit");
        
        String adminHashtagShow = (String)AppSettings.getSettingAttribute("AdminMessageHashTag", "Show");
        String adminHashtagEdit = (String)AppSettings.getSettingAttribute("AdminMessageHashTag", "Edit");
        
        String captionHeading = (String)AppSettings.getSettingAttribute("CaptionHeading", "Text");
        String captionBody = (String)AppSettings.getSettingAttribute("CaptionBody", "Text");
        String captionHashtag = (String)AppSettings.getSettingAttribute("CaptionHashtag", "Text");

        String captionHeadingPhone = (String)AppSettings.getSettingAttribute("CaptionHeadingPhone", "Text");
        String captionBodyPhone = (String)AppSettings.getSettingAttribute("CaptionBodyPhone", "Text");
        String captionHashtagPhone = (String)AppSettings.getSettingAttribute("CaptionHashtagPhone", "Text");

        String confirmationMessage = (String)AppSettings.getSettingAttribute("ConfirmationMessage1");
        String confirmationMessageColor = (String)AppSettings.getSettingAttribute("ConfirmationMessage1", "color");
        String confirmationMessagePhone = (String)AppSettings.getSettingAttribute("ConfirmationMessagePhone");
        String fbImageWidth = (String)AppSettings.getSettingAttribute("FacebookImageWidth");
        String clientFBToken = (String)AppSettings.getSettingAttribute("ClientFacebookToken");
        String albumID = (String)AppSettings.getSettingAttribute("AlbumID");
        String twitterImageWidth = (String)AppSettings.getSettingAttribute("TwitterImageWidth");
	}
	
	private void initUI() {
	}
	
	/**
	 * Only looks up the footer. buildLogosView depends on mFooter being set here.
	 */
	private void initNavBar(View v, String navBarAlpha, String navBarColor, String navBarTextColor, String navBarButtonColor) {
		//Footer layout
		mFooter = v.findViewById(R.id.footer);
	}
	
	private void resizeNavBar() {
		// Example: on a 1080x1920 screen the shorter side is 1080, and 100/768*1080 = 140.6
		// truncates to a height of 140 for both footer and nav bar.
		int baseX = 768;
		
        Display display = mContext.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        double pixelsY = metrics.heightPixels;
        double minDimension = mScreenWidth < pixelsY ? mScreenWidth : pixelsY;
        double scaleX = (double) 100 / baseX;
        // Scales by the shorter screen side so the bar keeps its size across rotation.
        int newHeight = (int) (scaleX * minDimension);
		
		//Footer
		mFooter.getLayoutParams().height = newHeight;
		mNavBar.getLayoutParams().height = newHeight;
	}
	
	private void initCaptionImages() {
            // A stored first caption image replaces the bubble from the layout before the
            // thumbnail strip is built.
            if (IOUtils.internalFileExists("CaptionImage0.png")) {
                File imgFile = IOUtils.getFileFromInternalStorage("CaptionImage0.png");
                if (imgFile != null && imgFile.exists()) {
                    mMessageImgView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                }
            }
			//include bubbles
			String tempStr = "CaptionImage%d%s";
			int i = 0;
			// The count defaults to 8. A setting that does not parse as an integer throws here.
			int numBubbles = Integer.valueOf((String)AppSettings.getSettingAttributeDef("num_caption_images", "8"));
			for (i = 0; i < numBubbles; i++) {  
				// Builds "CaptionImage{i}.png" for the file and "CaptionImage{i}" for the tag.
				// changeBubble later uses the tag to find the same file or drawable.
				final String imageName  = String.format(tempStr, i, ".png");
				final String imageTag = String.format(tempStr, i, "");
				final int resourceID = getResources().getIdentifier("style_"+i, "id", mContext.get().getPackageName());        

					ImageView imageView = new ImageView(mContext.get());

					// Each thumbnail uses the bubbleWidth dimension and fills the strip's height.
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bubbleWidth), LinearLayout.LayoutParams.MATCH_PARENT);
					params.width = getResources().getDimensionPixelSize(R.dimen.bubbleWidth);
					params.height = LinearLayout.LayoutParams.MATCH_PARENT;

					imageView.setLayoutParams(params);
					imageView.setTag(imageTag);
					// Tapping a thumbnail swaps the main bubble through changeBubble.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							changeBubble(arg0);
						}
					});

					// The lookup order is an internal-storage file first, then the drawable named
					// after the lowercased tag. With neither, the thumbnail stays blank but still
					// takes its slot.
					if (IOUtils.internalFileExists(imageName)) {
						File imgFile = IOUtils.getFileFromInternalStorage(imageName);
						if (imgFile != null && imgFile.exists()) {
							imageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
						} else {
							Resources res = getResources();
							int imageId = res.getIdentifier(imageView.getTag().toString().toLowerCase(), "drawable", mContext.get().getPackageName());
							if (imageId != 0) {
								Drawable drawable = res.getDrawable(imageId);
								imageView.setImageDrawable(drawable);
							}
						}
					} else {
						// Same drawable fallback as above for when no stored file exists.
						Resources res = getResources();
						int imageId = res.getIdentifier(imageView.getTag().toString().toLowerCase(), "drawable", mContext.get().getPackageName());
						if (imageId != 0) {
							Drawable drawable = res.getDrawable(imageId);
							imageView.setImageDrawable(drawable);
						}
					}

					// Thumbnails are appended in index order.
					mBubbleWrap.addView(imageView);
			}

		try {
			// Uses the tag set on the bubble view in the layout. If there is no tag, or the colour
			// lookup throws, the catch leaves the layout's text colours.
			int captionTextColor = AppSettings.getCaptionTextColor(mMessageImgView.getTag().toString());
			mTextView.setTextColor(captionTextColor);
			mHashtagTextView.setTextColor(captionTextColor);
		}
		catch (Exception e) {

		}
	}

	private void initImages(View v, String eventImage, String sponsorImage, String poweredByImage) {
		// Get singleton instance of ImageLoader
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with a default configuration built from the
		// application context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext.get().getApplicationContext()));
		
		
		// Initialize views
		mEventImageView = (ImageView)v.findViewById(R.id.eventImage);
		mSponsorImageView = (ImageView)v.findViewById(R.id.sponsorImage);
		mPoweredByImageView = (ImageView)v.findViewById(R.id.poweredByImage);
		
		// The file name is taken from the configured URL or path and looked up in internal
		// storage. Without a stored file the logo is hidden.
		if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(eventImage))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(eventImage));
            if (imgFile != null && imgFile.exists()) {
            	mEventImageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            }
		} else {
			// GONE removes the logo from layout. buildLogosView still sizes and positions it.
			mEventImageView.setVisibility(View.GONE);
		}
		

		// Same lookup-or-hide rule for the sponsor logo.
		if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(sponsorImage))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(sponsorImage));
            if (imgFile != null && imgFile.exists()) {
            	mSponsorImageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            }
		} else {
			mSponsorImageView.setVisibility(View.GONE);
		}

		
		// Same lookup-or-hide rule for the powered-by logo.
		if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(poweredByImage))) {
            File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(poweredByImage));
            if (imgFile != null && imgFile.exists()) {
            	mPoweredByImageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            }
		} else {
			mPoweredByImageView.setVisibility(View.GONE);	
		}
	}

	public void toggleMenuDrawer() {
		// Opens the drawer when it is closed, and otherwise closes all drawers.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	public void openDrawer(View view) {
		// Remembers the view that opened the drawer before toggling it.
		mSettingsButton = view;
		toggleMenuDrawer();
	}

	private void buildScreenAwareCaption(View v) {
		String baseWidth = "768";
		String baseHeight = "1024";
		// The design base is 768x1024 in portrait and 1024x768 in landscape. The caption art
		// itself is designed at 500x380.
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int pixelOffetPermitX =  300;
		int pixelOffetPermitY =  140;
		if (isLandscape) {
			baseWidth = "1024";
			baseHeight = "768";
		}
		
		//find Screen width and height
        Display display = mContext.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Sizes come from the full display metrics, not from the fragment's view.
        int pixelsX = metrics.widthPixels;
        int pixelsY = metrics.heightPixels;
		
		
		final int baseX = Integer.valueOf(baseWidth);
		final int baseY = Integer.valueOf(baseHeight);
        // caption images are designed at 500x380
        final double imageRatio = (double)500 / (double)380;
		// The caption image takes the same share of the screen width that 500 takes of the base
		// width.
		double scaleX = (double) 500 / baseX;
        // Example: in portrait on a 1080x1920 screen, 500/768*1080 = 703.1 gives 703 px wide.
        int captionImageNewWidth = (int) (scaleX * pixelsX);
        // Keeps the 500:380 ratio. Continuing the example, 703/1.3158 truncates to 534 px high.
        int captionImageNewHeight = (int) (captionImageNewWidth / imageRatio);
        
		
		String captionHeadingPath = "CaptionHeading";
		String captionBodyPath = "CaptionBody";
		String captionHashtagPath = "CaptionHashtag";

		
		//set caption layout size width and height
		RelativeLayout captionImageLayout = (RelativeLayout)v.findViewById(R.id.caption_wrapper);  //min size for bubble caption
		// The wrapper, the bubble ImageView and the CommentView all take the same computed size.
		RelativeLayout.LayoutParams capImgLayoutParams = (RelativeLayout.LayoutParams) captionImageLayout.getLayoutParams();
		capImgLayoutParams.width = captionImageNewWidth;
		capImgLayoutParams.height = captionImageNewHeight;
		mMessageImgView.getLayoutParams().width = captionImageNewWidth;
		mMessageImgView.getLayoutParams().height = captionImageNewHeight;
		mCommentView.setCaptionSize(captionImageNewWidth, captionImageNewHeight);
		captionImageLayout.setLayoutParams(capImgLayoutParams);
		
		// The "W", "H", "X" and "Y" attributes are parsed as integers, so a missing or non-numeric
		// value throws.
		int captionHeadingWidth = Integer.parseInt(AppSettings.getStringSettingAttribute(captionHeadingPath, "W"));  //get settings for caption
		int captionHeadingHeight = Integer.parseInt(AppSettings.getStringSettingAttribute(captionHeadingPath, "H"));
		int captionBodyHeight = Integer.parseInt(AppSettings.getStringSettingAttribute(captionBodyPath, "H"));
		int captionHashtagHeight = Integer.parseInt(AppSettings.getStringSettingAttribute(captionHashtagPath, "H"));
		
		
		//Main caption layout  (all the text)  defined in LinearLayout caption_text
		LinearLayout captionTextLayout = (LinearLayout)v.findViewById(R.id.caption_text);	
		RelativeLayout.LayoutParams capTextLayoutParams = (RelativeLayout.LayoutParams) captionTextLayout.getLayoutParams();
		
		// The text box width is the heading's share of the base width, applied to the screen
		// width.
		double captionFillPercentX = (double) captionHeadingWidth / baseX;
		double captionFillPercentY = (double) (captionHeadingHeight + captionBodyHeight + captionHashtagHeight) / 380;
		int captionHeadingX = Integer.parseInt(AppSettings.getStringSettingAttribute(captionHeadingPath, "X"));
		int captionHeadingY = Integer.parseInt(AppSettings.getStringSettingAttribute(captionHeadingPath, "Y"));
		// Subtracts the permitted offset scaled by the heading's X share of 500. Example: with
		// W=400 and X=50 on a 1080 screen, 562.5 - 30 gives 532 px.
		capTextLayoutParams.width = (int) ((pixelsX * captionFillPercentX) - (pixelOffetPermitX * (captionHeadingX / (double)500)));
		// The height is the combined heading, body and hashtag height as a share of 380, applied
		// to the caption height. For example, a total of 190 on a 534 px caption gives 267.
		capTextLayoutParams.height = (int) (captionImageNewHeight * captionFillPercentY);
		
		//caption_body full layout excluding hashtag
		captionFillPercentY = (double) (captionHeadingHeight + captionBodyHeight) / 380;
		// The body view gets the heading and body share only, leaving the hashtag's share below
		// it.
		mTextView.setHeight((int) (captionImageNewHeight * captionFillPercentY));		
		
		//layout for caption text elements, placement of everything
		captionFillPercentX = (double) captionHeadingX / 500;
		captionFillPercentY = (double) captionHeadingY / 380;
		
		// The position is the X and Y share of the 500x380 design applied to the caption size,
		// plus the same share of the permitted offsets. Example: X=50 on a 703 px caption gives
		// 70.3 + 30, which is 100.
		captionTextLayout.setX((int) ((captionImageNewWidth * captionFillPercentX) + (pixelOffetPermitX * captionFillPercentX)));
		captionTextLayout.setY((int) ((captionImageNewHeight * captionFillPercentY) + (pixelOffetPermitY * captionFillPercentY)));
		captionTextLayout.setLayoutParams(capTextLayoutParams);
		
		
		//name text View settings
		double captionProcessedFontSize = Double.parseDouble(AppSettings.getStringSettingAttribute(captionHeadingPath, "FontSize"));
		double scaleFactor;
		// Font scaling follows the longer screen side. Example: 1920/1024 = 1.875, so a FontSize
		// of 20 becomes 37 px.
		if (pixelsY > pixelsX) {
			scaleFactor = (double) pixelsY / baseY; 
		} else {
			scaleFactor = (double) pixelsX / baseX;
		}
		
		// Only the hashtag view's size is set here. The body view is a DynamicFontTextView and
		// gets only its height above.
		mHashtagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(captionProcessedFontSize * scaleFactor));
	}

	private void buildLogosView() {
		String baseWidth = "768";
		String baseHeight = "1024";
		String eventImagePath = "EventImage";
		String sponsorImagePath = "SponsorImage";
		String poweredByImagePath = "PoweredByImage";

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Landscape swaps the base dimensions and reads the "...Landscape" variants of each logo
		// setting.
		if (isLandscape) {
			baseWidth = "1024";
			baseHeight = "768";
			eventImagePath += "Landscape";
			sponsorImagePath += "Landscape";
			poweredByImagePath += "Landscape";
		}
		
		//get screen designs original area width and height
		int baseX = Integer.valueOf(baseWidth);
		int baseY = Integer.valueOf(baseHeight);
		
		//get designed settings for logos from settings
		double eventImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImagePath, "X"));  
		// These design coordinates are in base-screen pixels, and each must parse as an integer.
		double eventImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImagePath, "Y"));
		double sponsorImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImagePath, "X"));
		double sponsorImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImagePath, "Y"));
		double poweredByImageX = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImagePath, "X"));
		double poweredByImageY = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImagePath, "Y"));
		
		
		//find screen width and height of device
        Display display = mContext.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int pixelsX = metrics.widthPixels;
        int pixelsY = metrics.heightPixels;
        
        // Needs mFooter, which initConfigSettings sets before this method runs.
        double navBarHeight = mFooter.getLayoutParams().height;
		
        //getting percentage's correctly to determine position of logos
		double androidEventImagePercentX = eventImageX / baseX;
		// Each position becomes a fraction of the base dimension, so it scales to any screen.
		double androidEventImagePercentY = eventImageY / baseY;
		double androidSponsorImagePercentX = sponsorImageX / baseX;
		double androidSponsorImagePercentY = sponsorImageY / baseY;
		double androidPoweredByImagePercentX = poweredByImageX / baseX;
		double androidPoweredByImagePercentY = poweredByImageY / baseY;
		
		
		//multiplying the % difference by the device x and y
		int androidEventImageX = (int) (androidEventImagePercentX * pixelsX);
		// Example: design Y of 50 on a 1024 base on a 1920-high screen gives 93.75, which
		// truncates to 93.
		int androidEventImageY = (int) (androidEventImagePercentY * pixelsY);
		int androidSponsorImageX = (int) (androidSponsorImagePercentX * pixelsX);
		int androidSponsorImageY = (int) (androidSponsorImagePercentY * pixelsY);
		int androidPoweredByImageX = (int) (androidPoweredByImagePercentX * pixelsX);
		int androidPoweredByImageY = (int) (androidPoweredByImagePercentY * pixelsY);
		
		//getting sizes of images and their % of the whole
		double eventImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImagePath, "W"));
		double eventImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(eventImagePath, "H"));
		double sponsorImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImagePath, "W"));
		double sponsorImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(sponsorImagePath, "H"));
		double poweredImageW = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImagePath, "W"));
		double poweredImageH = Integer.parseInt(AppSettings.getStringSettingAttribute(poweredByImagePath, "H"));
		
		//Calculate logo image size for platform, by width unless landscape
		double androidEventImagePercentW = eventImageW / baseX;
		double androidEventImagePercentH = eventImageH / baseY;
		double androidSponsorImagePercentW = sponsorImageW / baseX;
		double androidSponsorImagePercentH = sponsorImageH / baseY;
		double androidPoweredImagePercentW = poweredImageW / baseX;
		double androidPoweredImagePercentH = poweredImageH / baseY;
		
		//take percentage and multiply by width
		int androidEventImageW = (int) (androidEventImagePercentW * pixelsX);
		// In portrait the width scales with screen width and the height follows the design aspect.
		// Example: 200x100 on a 1080-wide screen gives 281 wide and 140 high.
		int androidEventImageH = (int) ((eventImageH / eventImageW) * androidEventImageW);
		int androidSponsorImageW = (int) (androidSponsorImagePercentW * pixelsX);
		int androidSponsorImageH = (int) ((sponsorImageH / sponsorImageW) * androidSponsorImageW);
		int androidPoweredImageW = (int) (androidPoweredImagePercentW * pixelsX);
		int androidPoweredImageH = (int) ((poweredImageH / poweredImageW) * androidPoweredImageW);
		
		//if landscape use base height instead of width
        if (isLandscape) {
        	//calculate size by Height if landscape
        	androidEventImageH = (int) (androidEventImagePercentH * pixelsY);
        	// In landscape the height scales with screen height and the width follows the aspect.
        	// Example: 100 on a 768 base with a 1080-high screen gives 140 high, and 200/100*140
        	// gives 280 wide.
        	androidEventImageW = (int) ((eventImageW / eventImageH) * androidEventImageH);
        	androidSponsorImageH = (int) (androidSponsorImagePercentH * pixelsY);
        	androidSponsorImageW = (int) ((sponsorImageW / sponsorImageH) * androidSponsorImageH);
        	androidPoweredImageH = (int) (androidPoweredImagePercentH * pixelsY);
        	androidPoweredImageW = (int) ((poweredImageW / poweredImageH) * androidPoweredImageH);
        }
        
        //set height and width of logos as laid out by designer and scale to device
        mEventImageView.getLayoutParams().width = androidEventImageW;
        // The layout params are written directly and take effect at the next layout pass.
        mEventImageView.getLayoutParams().height = androidEventImageH;
        mSponsorImageView.getLayoutParams().width = androidSponsorImageW;
        mSponsorImageView.getLayoutParams().height = androidSponsorImageH;
        mPoweredByImageView.getLayoutParams().width = androidPoweredImageW;
        mPoweredByImageView.getLayoutParams().height = androidPoweredImageH;
        
        //position logos as placed in the designers
		mEventImageView.setX(androidEventImageX);
		// setX and setY place each logo at its scaled design position relative to its parent.
		mEventImageView.setY(androidEventImageY);		
		mSponsorImageView.setX(androidSponsorImageX);
		mSponsorImageView.setY(androidSponsorImageY);		
		mPoweredByImageView.setX(androidPoweredByImageX);
		mPoweredByImageView.setY(androidPoweredByImageY);
		
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        //clean view
        if (mPreviewImage!=null) {
            // Drops the preview bitmap reference when the fragment is destroyed. After this
            // mPreviewImage is null.
            mPreviewImage.setImageBitmap(null);
            mPreviewImage.setImageDrawable(null);
            mPreviewImage = null;
        }
    }
    
    private void showOverlayIfNeeded(final int overlayNum) {
		// Once the viewed flag is stored, no overlay in the chain is shown again.
		boolean overlayViewed = AppSettings.getBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", false);
		if (!overlayViewed) {
			// The count comes from "numEditBubbleOverlays" and defaults to 0, which shows nothing.
			final int numOverlays = Integer.valueOf(AppSettings.getStringSettingAttributeDef(String.format("num%sOverlays", "EditBubble"), "0"));
			if (overlayNum < numOverlays) {
				String opacityStr = AppSettings.getStringSettingAttribute("EditBubble" + overlayNum, "Opacity");
				// The default opacity of 0.7 is kept when the setting is empty or does not parse
				// as a float.
				float opacityPercent = 0.7f;
				if (opacityStr != null && !opacityStr.equals("")) {
					try {
						opacityPercent = Float.valueOf(opacityStr);
					}
					catch (NumberFormatException e) {
						//leave at current default
					}
				}

				// Example: 0.7*255 = 178.5 rounds to 179, which is "b3" in hex, giving "#b3000000"
				// as a translucent black background.
				double opacity = Math.round(255 * opacityPercent);
				String alpha = String.format("%02x", (int)opacity & 0xff);
				String argb = "#" + alpha + "000000";

				String url = null;
				// Portrait prefers PortraitURL and falls back to LandscapeURL. Other orientations
				// do the reverse. It compares against the orientation requested by onCreate.
				if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					url = AppSettings.getStringSettingAttribute(
							"EditBubble" + overlayNum, "PortraitURL");
					if (StringUtils.isNullOrEmpty(url)) {
						url = AppSettings.getStringSettingAttribute("EditBubble" + overlayNum, "LandscapeURL");
					}
				}
				else {
					url = AppSettings.getStringSettingAttribute("EditBubble" + overlayNum, "LandscapeURL");
					if (StringUtils.isNullOrEmpty(url)) {
						url = AppSettings.getStringSettingAttribute("EditBubble" + overlayNum, "PortraitURL");
					}
				}

		        // Without a URL for this step nothing new is shown, and the chain stops.
		        if (url != null) {
		        	mOverlayImageView.setImageUrl(url, VolleySingleton.getInstance(getActivity()).getImageLoader());
		        	mOverlay.setBackgroundColor(Color.parseColor(argb));
		        	mOverlay.setVisibility(View.VISIBLE);

		        	mOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// A tap on the last overlay hides it and stores the viewed flag.
							// Earlier taps advance to the next numbered overlay.
							if (overlayNum == numOverlays-1) {
								mOverlay.setVisibility(View.GONE);
								AppSettings.putBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", true);
							}
							else {
								showOverlayIfNeeded(overlayNum+1);
							}
						}
		        	});
		        }
			}
		}
	}
    
	/*
	 * Show the single help overlay for this screen
	 */
	private void showOverlayIfNeeded() {
		// Uses the same viewed flag as the numbered chain, so finishing either one suppresses
		// both.
		boolean overlayViewed = AppSettings.getBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", false);
		if (!overlayViewed) {
			// The opacity is applied only when set. Here it is parsed without a fallback, so the
			// value must be a valid float.
			String opacityStr = AppSettings.getStringSettingAttribute("EditBubble", "Opacity");
			if (opacityStr != null && !opacityStr.equals("")) {
				float opacityPercent = Float.valueOf(opacityStr);
				double opacity = Math.round(255 * opacityPercent);
				String alpha = String.format("%02x", (int)opacity & 0xff);
				String argb = "#" + alpha + "000000";
				mOverlay.setBackgroundColor(Color.parseColor(argb));
			}
			String url = null;
			// Portrait is decided by the orientation argument read in onCreate, not by the
			// activity's requested orientation.
			if (mImageOrientation == 1) {
				url = AppSettings.getStringSettingAttribute(
						"EditBubble", "PortraitURL");
				if (StringUtils.isNullOrEmpty(url)) {
					url = AppSettings.getStringSettingAttribute("EditBubble", "LandscapeURL");
				}
			}
			else {
				url = AppSettings.getStringSettingAttribute("EditBubble", "LandscapeURL");
				if (StringUtils.isNullOrEmpty(url)) {
					url = AppSettings.getStringSettingAttribute("EditBubble", "PortraitURL");
				}
			}

	        if (url != null) {
	        	// The overlay image loads over the network through Volley's shared image loader.
	        	mOverlayImageView.setImageUrl(url, VolleySingleton.getInstance(mContext.get()).getImageLoader());
	        	mOverlay.setVisibility(View.VISIBLE);

	        	mOverlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// One tap dismisses the single overlay and records it as viewed.
						mOverlay.setVisibility(View.GONE);
						AppSettings.putBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", true);
					}
	        	});
	        }
		}
	}
	
	private void applyTextAlignment(TextView... views) {
		// The match is case-insensitive. A missing or unrecognised value leaves NO_GRAVITY.
		String textAlignmentSetting = AppSettings.getStringSettingAttribute("TextAlign");
		int textAlignment = Gravity.NO_GRAVITY;
		if (textAlignmentSetting != null) {
			if (textAlignmentSetting.equalsIgnoreCase("Center")) textAlignment = Gravity.CENTER_HORIZONTAL;
			else if (textAlignmentSetting.equalsIgnoreCase("Left")) textAlignment = Gravity.START;
			else if (textAlignmentSetting.equalsIgnoreCase("Right")) textAlignment = Gravity.END;
		}
		// The same gravity goes to every view passed in.
		for (TextView view : views) {
			view.setGravity(textAlignment);
		}
	}

	/**
	 * Adds each move's focus delta to the shared focus point. onTouch then converts that point
	 * into the bubble translation.
	 */
	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			// The delta covers only the latest movement, so summing the deltas gives the total
			// drag.
			PointF d = detector.getFocusDelta();
			mFocusX += d.x;
			mFocusY += d.y;

			return true;
		}
	}

    /**
     * The host activity must implement this. The extras carry "imageId", "hashTag", "orientation"
     * and, only when the caller gave content, "message".
     */
    public interface OnFragmentInteractionListener {
    	void showNextScreen(Bundle extras);
    }

}
