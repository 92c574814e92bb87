/*
 * Shows a photo through a chroma-key blend filter on a transparent GPUImage surface above a chosen
 * background picture, stores min and max hue settings from two seek bars, and writes a merged
 * picture back over the photo file. onCreate reads the photo path, camera facing, orientation and
 * screen size from intent extras, downsamples the photo, rotates it and mirrors front-camera
 * portrait shots, then hands it to the GPUImageView. refreshGreenScreenImages fills the background
 * thumbnails from internal storage for the current orientation, and it runs again on configuration
 * changes. A double tap on the content frame shows or hides the hue controls. saveImage snapshots
 * the preview layout, draws it over the current background and overwrites the photo file.
 */
package com.brimevik.pixesocial.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevik.R;
import com.brimevik.base.graphics.ImageProcessor;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.GPUImageFilterTools;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.views.CommentView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class GreenScreenActivity extends FragmentActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private GLSurfaceView mView;

    private Bitmap mImageBitmap;

    private ImageView mPreviewImage;

    private RelativeLayout mPreviewLayout;

    private View mHueView;

    private TextView mMinHueTextView;

    private TextView mMaxHueTextView;

    private ImageView mBackgroundImage;

    private String mPicturePath;

    private CommentView mCommentView;

    private Bundle mExtras;

    private GestureDetector mDetector;

    private GPUImageView mGPUImageView;

    private GPUImageFilter mFilter;

    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved view or
        // fragment state when the activity is recreated.
        super.onCreate(null);
        setContentView(R.layout.activity_gl_main);
        this.mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage);
        // The GPUImageView's first child is treated as its GLSurfaceView; it is made transparent
        // and placed on top further down so the views beneath show through transparent pixels.
        this.mView = (GLSurfaceView) mGPUImageView.getChildAt(0);
        // Every touch on the content frame goes through onTouch to the gesture detector, which
        // only reacts to double taps.
        findViewById(R.id.content_frame).setOnTouchListener(this);
        mDetector = new GestureDetector(getApplicationContext(), new DoubleTapGestureDetector());

        // Both settings are stored as strings, defaulting to 90 and 180; a stored value that is
        // not a whole number makes parseInt throw here.
        int minHue = Integer.parseInt((String) AppSettings.getSettingAttributeDef("min_hue", "90"));
        int maxHue = Integer.parseInt((String) AppSettings.getSettingAttributeDef("max_hue", "180"));

        mMinHueTextView = (TextView) findViewById(R.id.minHue);
        mMaxHueTextView = (TextView) findViewById(R.id.maxHue);

        SeekBar minSeekBar = (SeekBar) findViewById(R.id.minHueSeekBar);
        minSeekBar.setProgress(minHue);
        minSeekBar.setOnSeekBarChangeListener(this);

        SeekBar maxSeekBar = (SeekBar) findViewById(R.id.maxHueSeekBar);
        // The listener is attached before setting progress, so this call can fire
        // onProgressChanged and write max_hue back to settings; the min bar is set first and so
        // does not.
        maxSeekBar.setOnSeekBarChangeListener(this);
        maxSeekBar.setProgress(maxHue);

        mMinHueTextView.setText("" + minHue);
        mMaxHueTextView.setText("" + maxHue);

        mExtras = getIntent().getExtras();

        mPicturePath = "";

        // -1 marks a missing extra; width and height are still passed on unchanged to
        // setCaptionSize and calculateInSampleSize.
        int orientation = -1;
        int facing = -1;
        int height = -1;
        int width = -1;
        if (mExtras != null) {
            mPicturePath = mExtras.getString("previewPicture", "");
            orientation = mExtras.getInt("orientation", -1);
            facing = mExtras.getInt("facing", -1);
            height = mExtras.getInt("screenHeight", -1);
            width = mExtras.getInt("screenWidth", -1);
        }

        mBackgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        int currentOrientation =  getResources().getConfiguration().orientation;
        refreshGreenScreenImages(currentOrientation);

        mPreviewImage = (ImageView) findViewById(R.id.previewImage);
        mPreviewLayout = (RelativeLayout) findViewById(R.id.preview_layout);

        mCommentView = (CommentView) findViewById(R.id.pixe_comment_view);

        mCommentView.setCaptionSize(width, height);
        mCommentView.setonTouchCallback(this);

        // With no picture path, nothing is decoded and the filter is never set, so only the
        // backgrounds and nav bar are prepared.
        if(!mPicturePath.equals("")) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(mPicturePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the EXIF reader fails, onCreate returns here and initNavBar is never called.
            if(exif == null)
                return;

            // Two-pass decode: the first pass reads only the dimensions into options, so the
            // sample size can be chosen before any pixels are allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPicturePath,options);

            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(mPicturePath,options);

            int rotation = 0;
            String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientationAttribute = ( orient != null ) ? Integer.parseInt(orient) :  ExifInterface.ORIENTATION_NORMAL;
            if(orientationAttribute == ExifInterface.ORIENTATION_ROTATE_270)
                rotation = 90;

            // mExtras cannot be null here because a non-empty path can only come from it; a
            // missing key yields 0, which means no rotation.
            int displayOrientation = mExtras.getInt("displayOrientation");

            Matrix matrix = new Matrix();
            // Rotates by the display orientation in degrees about the bitmap's centre.
            matrix.setRotate(displayOrientation, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2f);

            // Only front-camera pictures taken in portrait are mirrored; any other facing or
            // orientation keeps the rotation alone.
            if(facing != -1 && facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // A scale of (-1, 1) mirrors front-camera shots taken in portrait left to
                    // right; createBitmap shifts the mirrored picture back to the origin.
                    float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
                    Matrix matrixMirrorY = new Matrix();
                    matrixMirrorY.setValues(mirrorY);

                    matrix.postConcat(matrixMirrorY);
                }
            }

            // After the second decode, outWidth and outHeight hold the sampled size, so the whole
            // decoded bitmap is transformed; the final true turns on bilinear filtering.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, matrix, true);

            mGPUImageView.setImage(rotatedBitmap);
            // A transparent surface format, drawn above the window, lets the background ImageView
            // show where the chroma-key filter leaves pixels transparent.
            this.mView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            this.mView.setZOrderOnTop(true);

            GPUImageFilter filter = GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.BLEND_CHROMA_KEY);
            switchFilterTo(filter);

            mPreviewImage.setImageBitmap(mImageBitmap);

            int orientationField = 0;
            if(bm.getHeight() > bm.getWidth()) {
                orientationField = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientationField = Configuration.ORIENTATION_LANDSCAPE;
            }
            if (orientation != -1 && getResources().getConfiguration().orientation == orientation) {
            }
        }

        initNavBar();
    }

    private void startGreenScreen(Bitmap orig) {
        new ImageProcessor(orig);
        ImageProcessor.createTransparentBitmapFromBitmap(orig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mGPUImageView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGPUImageView.onPause();
    }

    public void changeBackgroundImage(View v) {
        String tag = v.getTag().toString();
        String filename = tag + ".png";

        mBackgroundImage.setImageDrawable(((ImageView)v).getDrawable());
    }

    private void initNavBar() {
        View view = findViewById(R.id.footer);

        // If either setting is missing or unparsable, the exception is swallowed and the footer
        // keeps its layout alpha and colour; IllegalArgumentException also covers the
        // NumberFormatException from parseFloat.
        String alphaString = (String) AppSettings.getSettingAttribute("NavBar","Alpha");
        String colorString = (String) AppSettings.getSettingAttribute("NavBar","Color");

        try {
            Float alpha = Float.parseFloat(alphaString);
            int color = Color.parseColor(colorString);

            view.setAlpha(alpha);
            view.setBackgroundColor(color);

        } catch(IllegalArgumentException | NullPointerException n) {}

        // The footer height is 100 pixels per 768 pixels of the screen's shorter side; on a
        // 1080x1920 screen that gives 1080 * 100 / 768 = 140.6, truncated to 140.
        int baseWidth = 768;
        
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        double w = metrics.widthPixels;
        double h = metrics.heightPixels;
        double percent = 100.0 / baseWidth;
        double minLength = (w<h) ? w : h;
        int newheight = (int) (percent * minLength);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = newheight;
    }

    /**
     * Called by the back control in the layout; it behaves like the system back button.
     */
    public void goBack(View view) {
        super.onBackPressed();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        // Returning true consumes every touch on the frame, so views under it never receive
        // touches routed here.
        return true;
    }

    /**
     * Looks up the hue section on the first double tap and caches it; each double tap flips it
     * between VISIBLE and GONE.
     */
    class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private View hueView;
        private boolean mHueBarIsShowing;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(hueView == null)
                hueView = findViewById(R.id.hueSection);

            if(hueView.getVisibility() == View.VISIBLE) {
                hueView.setVisibility(View.GONE);
            }
            else {
                hueView.setVisibility(View.VISIBLE);
            }
            return super.onDoubleTap(e);
        }


    }

    /**
     * The adjuster is rebuilt with each new filter so that it always acts on the filter currently
     * shown.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        mFilter = filter;
        mGPUImageView.setFilter(mFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        String attrName = "max_hue";
        if(seekBar.getId() == R.id.minHueSeekBar) {
            attrName = "min_hue";
            mMinHueTextView.setText("" + progress);
        }
        else
            mMaxHueTextView.setText("" + progress);

        AppSettings.putSettingAttribute(attrName, String.valueOf(progress));

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Throws away the current filter state by building a fresh chroma-key filter and clears the
     * preview image.
     */
    public void refreshGreenScreen(View view) {
        mImageBitmap = null;
        GPUImageFilter filter = GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.BLEND_CHROMA_KEY);
        switchFilterTo(filter);
        mPreviewImage.setImageBitmap(mImageBitmap);
    }

    public void saveImage(View view) {
        // The caption border is hidden first so it does not appear in the snapshot.
        mCommentView.setBorderVisible(false);

        // The drawing cache gives a bitmap of the preview layout as currently drawn, which becomes
        // the top layer over the background drawable.
        mPreviewLayout.setDrawingCacheEnabled(true);
        mPreviewLayout.buildDrawingCache();

        Bitmap bm = mPreviewLayout.getDrawingCache();

        Drawable[] layers = new Drawable[2];
        layers[0] = mBackgroundImage.getDrawable();
        layers[1] = new BitmapDrawable(getResources(), bm);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // A LayerDrawable's intrinsic size is the largest of its layers, and both layers are
        // stretched to fill these bounds when drawn.
        Bitmap mergedDrawable = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
        layerDrawable.draw(new Canvas(mergedDrawable));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The merged picture, the chosen background under the captured preview, is written.
        mergedDrawable.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        // The old file is deleted before writing, so if the write then fails, only a stack trace
        // is printed and the photo at that path is gone.
        File f = new File(mPicturePath);
        if (f.exists()) {
            f.delete();
        }
        try {
            f = new File(mPicturePath);
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the power-of-two sample factor for BitmapFactory, 1 when the image already fits
     * within the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Background files follow BG<port|land><index>.jpg in internal storage; index 0 also becomes
     * the main background, and the five thumbnails are the views with ids bg_0 to bg_4, resolved
     * by name.
     */
    private void refreshGreenScreenImages(int orientation) {
        String ori = "port";
        String imageFormatHeader = "BG%s%d.jpg";
        if(orientation == Configuration.ORIENTATION_LANDSCAPE )
            ori = "land";

        if(IOUtils.internalFileExists(String.format(imageFormatHeader, ori, 0))) {
            File imgFile = IOUtils.getFileFromInternalStorage(String.format(imageFormatHeader, ori, 0));

            if (imgFile != null && imgFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mBackgroundImage.setImageBitmap(bitmap);
            }
        }
        for(int i = 0; i < 5; i++) {
            String fileName = String.format(imageFormatHeader, ori, i);
            String tmpName = "bg_" + i;

            int id = getResources().getIdentifier(tmpName, "id", getPackageName());

            ImageView imgView = (ImageView) findViewById(id);

            // Slots with no matching file keep whatever image the layout or an earlier call gave
            // them.
            if(IOUtils.internalFileExists(fileName)) {
                File imgFile = IOUtils.getFileFromInternalStorage(fileName);

                if (imgFile != null && imgFile.exists()) {

                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imgView.setImageBitmap(bitmap);
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the backgrounds and thumbnails saved for the new orientation.
        refreshGreenScreenImages(newConfig.orientation);
    }
}
