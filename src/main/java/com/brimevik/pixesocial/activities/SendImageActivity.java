/*
 * Prepares the stored image named by the "imageId" extra for posting and starts its social upload
 * as soon as the screen is created, then lets the user add an email address to send. It stamps the
 * image with the license key, the album id and a caption of message plus hashtag, and saves it
 * before ImageUploadUtil starts the upload. A web view shows the configured confirmation HTML, and
 * a nav bar is pinned to the bottom of the visible window and sized from the screen's shorter
 * side. When the user presses send, a valid address is stored and, once the upload task has
 * finished and the image has a Facebook photo id, SendEmailTask calls the photo service. Its
 * callback marks the email as sent and may open a WebViewActivity share page, or the user is
 * returned to HomeActivity. All steps share mDataSource, which is opened in onCreate and in each
 * onResume and closed in each onPause.
 */
package com.brimevik.pixesocial.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.ImageUploadUtil;
import com.brimevik.pixesocial.tasks.SendEmailTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SendImageActivity extends FragmentActivity {
    /**
     * Holds the task returned by ImageUploadUtil.doSocialImageUpload. It is set in onCreate,
     * before any button press, because sendImage(View) reads its status to decide whether the
     * email can go out yet.
     */
    private AsyncTask<Void, Void, Boolean> mImageUploadTask;
    /**
     * The address last accepted by sendImage(View), exposed through getEmailAddress().
     */
    private String mEmailAddress;
    /**
     * The database row loaded from the "imageId" extra. It stays null when that extra is missing,
     * and sendImage() then throws NullPointerException from onCreate, so callers must pass a valid
     * id.
     */
    private PixeImage mPixeImage;
    private Bundle mExtras;
    private PixeImageDataSource mDataSource;
    private ProgressBar mProgressBar;
    /**
     * The first view that started an email send. It is null until then, and is kept so that
     * onResume and the email callbacks can make it clickable again.
     */
    private View mSendButton;
    private String mFacebookPhotoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_send_image);

        WebView wv = (WebView) findViewById(R.id.send_image_web_view);

        // The "ConfirmationMessage1" setting holds the HTML shown in the web view. The cast means
        // a non-String value throws ClassCastException here.
        String htmlColor = (String) AppSettings
                .getSettingAttribute("ConfirmationMessage1");
        String color = (String) AppSettings.getSettingAttribute("ConfirmationMessage1", "color");

        wv.loadData(htmlColor, "text/html", "utf-8");

        // Alpha zero makes the web view transparent, so the layout behind the confirmation HTML
        // shows through.
        wv.setBackgroundColor(0x00000000);

        // -1 is the sentinel for "no id passed" and is tested below before any lookup.
        long imageId = getIntent().getLongExtra("imageId", -1);

        // Null when the intent carries no extras; sendImage() checks for this before reading
        // "message".
        mExtras = getIntent().getExtras();

        mDataSource = new PixeImageDataSource(getApplicationContext());
        // The source is opened before the query on the next lines and before sendImage() writes
        // the row.
        mDataSource.open();
        mPixeImage = null;
        if (imageId != -1) {
            mPixeImage = mDataSource.getPixeImageById(imageId);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_send_image);

        // The upload starts here, before the user has typed any address. sendImage(View) later
        // checks whether this task has finished.
        sendImage();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs once, so its timer thread ends with it.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        timer.schedule(timerTask, 2000);
        initNavBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Balances the close in onPause, so updates made after coming back to this screen, for
        // example from the share web view, find the source open.
        mDataSource.open();
        // Restores the button that sendImage(View) disabled once the user returns to this screen.
        if (mSendButton != null) {
            mSendButton.setClickable(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any later mDataSource.updatePixeImage call depends on onResume reopening the source.
        mDataSource.close();
    }

    /**
     * Keeps the nav bar at the bottom of the visible window on every layout pass, applies its
     * alpha and colour from settings, and scales its height to the screen.
     */
    private void initNavBar() {
        final View root = findViewById(R.id.root);
        final View navBar = findViewById(R.id.navBar);

        // Runs on each global layout, so the bar follows any change in the window's visible frame,
        // not only the first layout.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect rectangle = new Rect();
                        root.getWindowVisibleDisplayFrame(rectangle);

                        // The listener runs after this method returns, so it reads the scaled
                        // height set at its end. For example, a frame bottom of 1200 and a height
                        // of 140 put the bar's top at 1060.
                        navBar.setY(rectangle.bottom - navBar.getLayoutParams().height);
                    }
                });

        // Both values are read as strings and parsed below; either may be missing.
        String alpha = (String) AppSettings.getSettingAttribute("NavBar", "Alpha");
        String color = (String) AppSettings.getSettingAttribute("NavBar", "Color");

        // A missing or malformed alpha or color leaves the bar with its layout defaults:
        // Color.parseColor throws IllegalArgumentException, which NumberFormatException extends,
        // and a missing value throws NullPointerException.
        try {
            navBar.setAlpha(Float.parseFloat(alpha));
            navBar.setBackgroundColor(Color.parseColor(color));
        } catch (IllegalArgumentException | NullPointerException e) {
        }

        // navbar height is given for a 768 px reference width, scale it to this screen
        int originalWidth = 768;
        // This is the bar height in pixels at the 768 px reference width; only the ratio 100/768
        // matters.
        int originalHeight = 100;

        // get the display, width and height
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double width = metrics.widthPixels;
        double height = metrics.heightPixels;

        // scale navbar according to ratio of widths
        double widthRatio;
        // widthRatio ends up as the shorter screen side in pixels, so the bar height is the same
        // in portrait and landscape.
        if (width < height) {
            widthRatio = width;
        } else {
            widthRatio = height;
        }

        // For example, with a shorter side of 1080 px, 100 / 768 × 1080 = 140.625, which the int
        // cast truncates to 140.
        int navBarHeight = (int) ((originalHeight / (double) originalWidth) * widthRatio);
        // The layout params object is changed in place. Since this runs from onCreate, before the
        // first layout pass, the new height is used without a further layout request.
        navBar.getLayoutParams().height = navBarHeight;
    }

    /**
     * Takes a View so it can serve as a click handler. It ignores the view and performs the
     * default back navigation.
     */
    public void goBack(View view) {
        super.onBackPressed();
    }

    /**
     * Fills in mPixeImage, saves it and starts the upload. It is called once, from onCreate, so
     * mPixeImage must already be loaded.
     */
    private void sendImage() {

        // Stays empty when there are no extras or no "message" key.
        String message = "";
        if (mExtras != null) {
            message = mExtras.getString("message", "");
        }

        String licenseKey = (String) AppSettings.getSettingAttribute("license_key");

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.getDeviceId();

        String siteName = (String) AppSettings.getSettingAttribute("Name");

        // An overridden hashtag text takes priority. The null default marks that no override
        // exists, and only then is the CaptionHashtag setting's Text read.
        String hashtag = AppSettings.getOverriddenAttribute("CaptionHashtagText", null);
        if (hashtag == null) {
            hashtag = AppSettings.getStringSettingAttribute("CaptionHashtag", "Text");
        }

        // The album id is an empty string when no override is set.
        String albumId = AppSettings.getOverriddenAttribute("AlbumID", "");

        mPixeImage.setLicenseKey(licenseKey);
        mPixeImage.setFacebookAlbumId(albumId);
        // With no "message" extra the caption is a space followed by the hashtag.
        mPixeImage.setMessage(message + " " + hashtag);
        // The row is saved before the upload starts, so it holds the caption, key and album even
        // if the upload fails.
        mDataSource.updatePixeImage(mPixeImage);
        // The returned task is kept so that sendImage(View) can check its status.
        mImageUploadTask = ImageUploadUtil.doSocialImageUpload(this, null, mPixeImage, false, siteName);
    }

    /**
     * The send button's handler, with three outcomes: an empty field goes home, an invalid address
     * shows a toast, and a valid address is stored and then either emailed or sent home, depending
     * on the upload.
     */
    public void sendImage(View view) {

        mProgressBar.setVisibility(View.VISIBLE);

        EditText emailEditText = (EditText) findViewById(R.id.enter_email);
        String email = emailEditText.getText().toString();

        // no email given, continue to home screen
        if (TextUtils.isEmpty(email)) {
            goHome();
            // else give toast if invalid email
        } else if (!isValidEmail(email)) {
            Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
            // else send email
        } else {
            // The address is saved to the row before the upload state is checked, so the row keeps
            // it even when no email goes out on this press.
            mPixeImage.setToAddress(email);
            mDataSource.updatePixeImage(mPixeImage);
            setEmailAddress(email);
            // The email needs the photo id that the upload produces. A finished task without an id
            // sends the user home instead. While the task is still running, neither branch
            // matches, and this press only stores the address.
            if (mImageUploadTask.getStatus() == AsyncTask.Status.FINISHED && mPixeImage.getFacebookPhotoId() != null) {
                // Only the first button is remembered; later presses reuse it.
                if (mSendButton == null) {
                    mSendButton = view;
                }
                // disable button
                view.setClickable(false);
                sendEmail(mPixeImage);
            } else if (mImageUploadTask.getStatus() == AsyncTask.Status.FINISHED) {
                goHome();
            }
        }
    }

    /**
     * Builds the photo service's SendEmail URL from the license key, address, Facebook photo id
     * and asset id, each URL-encoded, and runs SendEmailTask. The callback updates the row and
     * chooses the next screen. Nothing happens when the image has no address.
     */
    private void sendEmail(final PixeImage pixeImage) {
        // baseUrl is joined to the format string before formatting, so a '%' in the configured URL
        // would be read as a format specifier.
        String baseUrl = getString(R.string.pixe_photo_service_url);
        String emailUrlFormat = "SendEmail?license=%s&email=%s&fbId=%s&photoId=%s";
        String licenseKey = (String) AppSettings.getSettingAttribute("license_key");

        // An address that is null or empty skips the request entirely.
        if (pixeImage.getToAddress() != null && !pixeImage.getToAddress().equals("")) {
            mProgressBar.setVisibility(View.VISIBLE);
            SendEmailTask sendEmailTask = new SendEmailTask(this, new SendEmailTask.SendEmailAsyncCallback() {
                // Set by onSkipSocialSharingScreen. Once it is true, onSuccess only records the
                // sent email and onError does nothing.
                private boolean skipSocialSharingScreen = false;

                @Override
                public void onSuccess() {
                    // The email is marked as sent in the row even when the share screen is
                    // skipped.
                    mPixeImage.setEmailSent(1);
                    mDataSource.updatePixeImage(mPixeImage);

                    if (!isSkipSocialSharingScreen()) {
                        if (mSendButton != null) {
                            mSendButton.setClickable(true);
                        }

                        String tweetFacebook = (String) AppSettings
                                .getSettingAttribute("TweetFacebookLink");
                        // An empty default means "not overridden", so the base IncludeShareScreen
                        // setting is read instead. A missing base value would throw
                        // NullPointerException at equalsIgnoreCase.
                        String includeShareScreenOverride = AppSettings.getOverriddenAttribute("IncludeShareScreen", "");
                        String includeShareScreen;

                        if (includeShareScreenOverride.equals("")) {
                            includeShareScreen = (String) AppSettings.getSettingAttribute("IncludeShareScreen");
                        } else {
                            includeShareScreen = includeShareScreenOverride;
                        }

                        // Only "yes", in any letter case, opens the share page. Any other value
                        // leaves the user on this screen.
                        if (includeShareScreen.equalsIgnoreCase("yes")) {
                            // this is where the facebook web view comes
                            mProgressBar.setVisibility(View.INVISIBLE);

                            Intent intent = new Intent(SendImageActivity.this,
                                    WebViewActivity.class);

                            // The post path is followed directly by the photo id, so the
                            // configured path must end where the id belongs. For example, path
                            // "P?id=", id "123" and message "Hi #tag" give
                            // "P?id=123&msg=Hi%20%23tag&showFB=YES&showTW=YES".
                            String urlFormat = "%s%s&msg=%s%s%s";
                            String showFB = "&showFB=YES";
                            String showTW = "&showTW=YES";

                            String facebookPostPath = (String) AppSettings
                                    .getSettingAttribute("FBUserPostPath");

                            String photoId = mPixeImage.getFacebookPhotoId();
                            String url = String.format(urlFormat, facebookPostPath,
                                    photoId, Uri.encode(mPixeImage.getMessage()), showFB,
                                    showTW);

                            intent.putExtra("url", url);

                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onError(ServerError serverError) {
                    if (!isSkipSocialSharingScreen()) {
                        // Re-enables the button and returns home unless the user has already
                        // chosen to skip sharing.
                        mSendButton.setClickable(true);
                        goHome();
                    }
                }

                @Override
                public void onSkipSocialSharingScreen() {
                    // The flag is set before going home, so a later onSuccess or onError does not
                    // also navigate.
                    setSkipSocialSharingScreen(true);
                    goHome();
                }

                public boolean isSkipSocialSharingScreen() {
                    return skipSocialSharingScreen;
                }

                public void setSkipSocialSharingScreen(boolean skipSocialSharingScreen) {
                    this.skipSocialSharingScreen = skipSocialSharingScreen;
                }
            }, mProgressBar);
            sendEmailTask.execute(String.format(baseUrl + emailUrlFormat, Uri.encode(licenseKey), Uri
                            .encode(pixeImage.getToAddress()), Uri.encode(pixeImage.getFacebookPhotoId()),
                    Uri.encode(pixeImage.getPixeAssetId())));
        }
    }

    private void startUpload(final String licenseKey, final String filePath, final String
            message, final String toAddress, String deviceId, final String siteName, final
                             String hashTag, final String albumId) {
        mImageUploadTask = new AsyncTask<Void, Void, Boolean>() {

            private String reply;
            private ProgressDialog progressDialog;
            private ProgressBar progressBar;
            private boolean skipSocialShareScreen;

            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            DataInputStream inputStream = null;

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1 * 1024 * 1024;

            String baseUrl = getString(R.string.pixe_photo_service_url);
            String emailUrlFormat = "%sUploadPhoto?license=%s&caption=%s&email=%s&album=%s&imei=%s" +
                    "&kiosk=%s";
            String emailUrl = String.format(emailUrlFormat, baseUrl, Uri.encode(licenseKey),
                    Uri.encode(message + " " + hashTag), Uri.encode(toAddress), Uri.encode(albumId),
                    Uri.encode("007"), Uri.encode(siteName));

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... v) {
                FileInputStream fileInputStream;
                boolean success;

                try {
                    File file = new File(filePath);

                    fileInputStream = new FileInputStream(file);

                    URL url = new URL(emailUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    // Allow Inputs &Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Enable POST method
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data");

                    outputStream = new DataOutputStream(connection.getOutputStream());

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];

                    // Read file
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    int serverResponseCode = connection.getResponseCode();
                    String serverResponseMessage = connection.getResponseMessage();

                    if (serverResponseCode == 200) {
                        Log.d(SendImageActivity.class.getSimpleName(), "File successfully uploaded.");
                        success = true;
                        InputStream in = connection.getInputStream();
                        StringBuffer sb = new StringBuffer();
                        try {
                            int chr;
                            while ((chr = in.read()) != -1) {
                                sb.append((char) chr);
                            }
                            reply = sb.toString();
                        } finally {
                            in.close();
                        }
                    } else {
                        Log.d(SendImageActivity.class.getSimpleName(), "Error during file "
                                + "upload: " + serverResponseMessage);
                        success = false;
                    }

                    // Close streams
                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();

                } catch (IOException ioe) {
                    Log.d(SendImageActivity.class.getSimpleName(), "Error during file "
                            + "upload: " + ioe.getMessage());
                    success = false;
                }

                return success;
            }//end doInBackground

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                mPixeImage.setSent(result == true ? 1 : 0);
                mPixeImage.setFacebookPhotoId(reply);
                mDataSource.updatePixeImage(mPixeImage);

                if (!skipSocialShareScreen) {
                    if (!result) {
                        Toast.makeText(SendImageActivity.this, "Error during file " +
                                "upload.", Toast.LENGTH_LONG).show();
                    } else {
                        if (mPixeImage.getToAddress() != null && isValidEmail(mPixeImage
                                .getToAddress())) {
                            sendEmail(mPixeImage);
                        }
                    }
                }
            }
        };
        mImageUploadTask.execute();
    }

    private String decryptString(String encrypted) {
        String retStr = "";
        String query = encrypted.toUpperCase(Locale.getDefault());
        String key = "54389062";
        int keyPtr = 0;
        for (int i = 0; i < encrypted.length(); i++) {
            // get character to process
            int queryChar = query.charAt(i);

            // get key value
            int keyValue = key.charAt(keyPtr) - 48;

            // only digits and letters are shifted
            if (queryChar >= 48 && queryChar <= 57) {
                // shift character back by the key value
                queryChar -= keyValue;
                // check to see if we went beyond the expected boundaries
                if (queryChar < 48) {
                    queryChar = 90 - (48 - queryChar - 1);
                }
                // advanced to the key position
                keyPtr++;
            } else if (queryChar >= 65 && queryChar <= 90) {
                // shift character back by the key value
                queryChar -= keyValue;
                // check to see if we went beyond the expected boundaries
                if (queryChar < 65) {
                    queryChar = 57 - (65 - queryChar - 1);
                }
                // advanced to the key position
                keyPtr++;
            }

            // if we went past the end of the key, go back to start
            if (keyPtr >= key.length()) {
                keyPtr = 0;
            }

            char decryptedChar = (char) queryChar;
            retStr += String.format("%s", decryptedChar);
        }
        return retStr;
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email
     * @return boolean true for valid false for invalid
     */
    public boolean isValidEmail(String email) {
        boolean isValid = false;

        if (TextUtils.isEmpty(email)) {
            return isValid;
        }

        isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return isValid;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String mEmailAddress) {
        this.mEmailAddress = mEmailAddress;
    }

    public String getFacebookPhotoId() {
        return mFacebookPhotoId;
    }

    public void setFacebookPhotoId(String mFacebookPhotoId) {
        this.mFacebookPhotoId = mFacebookPhotoId;
    }


    /**
     * The new-task and clear-task flags remove this activity and the screens before it, so Back
     * from the home screen does not return here.
     */
    public void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
