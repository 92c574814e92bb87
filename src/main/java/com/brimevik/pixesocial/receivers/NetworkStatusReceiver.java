/*
 * Retries queued social uploads and emails whenever a connectivity broadcast arrives and the
 * device has an active or starting connection. onReceive scans the queued rows in the image
 * database. It uploads an image not yet sent, and the upload's success callback chains into
 * sendEmail. For an image already sent but not yet emailed, it requests only the email. sendEmail
 * records the email as sent before the request runs and resets it on error, so a later broadcast
 * picks it up again. mContext and mDataSource are replaced on each broadcast and are used by
 * callbacks that finish after onReceive returns.
 */
package com.brimevik.pixesocial.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ProgressBar;

import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.ImageUploadUtil;
import com.brimevik.pixesocial.activities.SendImageActivity;
import com.brimevik.pixesocial.tasks.IAsyncTaskCallback;
import com.brimevik.pixesocial.tasks.SendEmailTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetworkStatusReceiver extends BroadcastReceiver {

    /**
     * Shared with the asynchronous callbacks, which write the sent flags back after onReceive has
     * finished.
     */
    private PixeImageDataSource mDataSource;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mDataSource = new PixeImageDataSource(mContext);

        mDataSource.open();

        // Is network available and can we connect?
        boolean isConnected = checkNetworkConnection(context);

        if (isConnected) {
            List<PixeImage> queuedImages = mDataSource.getQueuedImages();

            if (queuedImages != null && !queuedImages.isEmpty()) {
                for (PixeImage queuedImage : queuedImages) {
                    // The flags are ints. An unsent image is uploaded, and its email follows from
                    // the upload callback. A sent image with isEmailSent 0 gets only the email. A
                    // row with both flags set is skipped.
                    if (queuedImage.isSent() == 0) {
                        sendImage(context, queuedImage);
                    } else if (queuedImage.isEmailSent() == 0) {
                        sendEmail(queuedImage);
                    }
                }
            }
        }
        // updatePixeImage opens the data source again when the callbacks below write.
        mDataSource.close();
    }

    /**
     * A connection that is still being set up counts as connected, so queued work starts as soon
     * as a network begins to come up.
     */
    private boolean checkNetworkConnection(Context context) {
        // Get the connectivity manager
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get the active network information
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // Check if connected
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Hands the upload to ImageUploadUtil. A successful upload immediately triggers the email
     * request, while a failure does nothing here.
     */
    public void sendImage(Context context, final PixeImage queuedImage) {
        String decodedLicenseKey = (String) AppSettings.getSettingAttribute("license_key");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        String caption = queuedImage.getMessage();
        String email = queuedImage.getToAddress();
        String photoBoothName = (String) AppSettings.getSettingAttribute("Name");
        String hashTag = (String) AppSettings.getSettingAttribute("CaptionHashtag");
        String facebookAlbumId = AppSettings.getOverriddenAttribute("AlbumID", "");

        ImageUploadUtil.doSocialImageUpload(context, new ServerAsyncCallback<String>() {
            @Override
            public void onFailure(ServerError error) {
            }

            @Override
            public void onSuccess(String result) {
                sendEmail(queuedImage);
            }
        }, queuedImage, false, photoBoothName);
    }

    private void sendEmail(final PixeImage image) {
        String baseUrl = mContext.getString(R.string.pixe_photo_service_url);
        String emailFormat = "SendEmail?license=%s&email=%s&fbId=%s&photoId=%s";
        String licenseKey = (String) AppSettings.getSettingAttribute("license_key");

        // Storing the flag as 1 before the request means a broadcast arriving while the task runs
        // fails the isEmailSent check and does not send a second email.
        mDataSource.open();
        image.setEmailSent(1);
        mDataSource.updatePixeImage(image);

        SendEmailTask sendEmailTask = new SendEmailTask(mContext, new IAsyncTaskCallback() {
            @Override
            public void onSuccess() {
                Log.d(NetworkStatusReceiver.class.getSimpleName(), "Email, " + image.getToAddress() + " uploaded successfully.");
                image.setEmailSent(1);
                mDataSource.updatePixeImage(image);
                mDataSource.close();
            }

            @Override
            public void onError(ServerError error) {
                Log.d(NetworkStatusReceiver.class.getSimpleName(), "Failed to upload email, " + image.getToAddress() + ", for image with path, " + image.getImagePath() + ". " + error.getMessage());
                // Resetting the flag to 0 puts the image back in line for the next connectivity
                // broadcast.
                image.setEmailSent(0);
                mDataSource.updatePixeImage(image);
                mDataSource.close();
            }
        }, null);

        sendEmailTask.execute(String.format(baseUrl + emailFormat,
                Uri.encode(licenseKey),
                Uri.encode(image.getToAddress()),
                Uri.encode(image.getFacebookPhotoId()),
                Uri.encode(image.getPixeAssetId())
        ));
    }


    /**
     * Posts the image file's raw bytes to the UploadPhoto endpoint on a background thread.
     * onPostExecute then stores the sent flag and the server's reply as the Facebook photo id, and
     * chains sendEmail on success.
     */
    private void startUpload(final PixeImage pixeImage, final String decodedLicenseKey, final String deviceId, final String photoBoothName, final String hashTag, final String facebookAlbumId) {

        AsyncTask<Void, Void, Boolean> uploadImageTask = new AsyncTask<Void, Void, Boolean>() {
            private ProgressBar progressBar;


            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            DataInputStream inputStream = null;
            private String reply = null;

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            // Caps each chunk read from the file at 1 MiB.
            int maxBufferSize = 1024 * 1024;

            String baseUrl = mContext.getString(R.string.pixe_photo_service_url);
            String urlFormat = "%sUploadPhoto?license=%s&caption=%s&email=%s&album=%s&imei=%s&kiosk=%s";

            // Built when the task object is created, on the calling thread, with all seven
            // placeholders filled and each value URL-encoded.
            String uploadUrl = String.format(urlFormat,
                    baseUrl,
                    Uri.encode(pixeImage.getLicenseKey()),
                    Uri.encode(pixeImage.getMessage()),
                    Uri.encode(pixeImage.getToAddress()),
                    Uri.encode(pixeImage.getFacebookAlbumId()),
                    Uri.encode("007"),
                    Uri.encode(photoBoothName)
            );


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Declare image

                    File fileToRead = new File(pixeImage.getImagePath());
                    FileInputStream fileInputStream = new FileInputStream(fileToRead);
                    //Declare URL connection
                    URL url = new URL(uploadUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    // Now setup the URL connection
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data");

                    // Create an object to write the image and data to connection
                    outputStream = new DataOutputStream(connection.getOutputStream());

                    // Now write the file to connection output stream
                    bytesAvailable = fileInputStream.available();
                    // Trace for a 2.5 MiB file: the loop reads 1 MiB, then 1 MiB, then 0.5 MiB.
                    // available() then returns 0, so a zero-length read returns 0 and the loop
                    // ends. Later reads never exceed the first buffer's size.
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];

                    // read the file to the buffer
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // Copy the file to the connection in chunks
                    while (bytesRead > 0)
                    {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    // Reading the response code completes the request and waits for the server's
                    // answer.
                    int serverResponseCode = connection.getResponseCode();
                    String serverResponseMessage = connection.getResponseMessage();
                    boolean isUploaded;

                    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                        Log.d(SendImageActivity.class.getSimpleName(), "File successfully uploaded.");
                        isUploaded = true;

                        // The body is read byte by byte, each byte widened to a char, and kept in
                        // reply for onPostExecute.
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
                        Log.d(SendImageActivity.class.getSimpleName(), "Error during file upload: "+serverResponseMessage);
                        isUploaded = false;
                    }
                    // close the streams //
                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    return isUploaded;
                } catch (IOException e) {
                    Log.d(SendImageActivity.class.getSimpleName(), "Error during file upload: "+e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isUploaded) {
                super.onPostExecute(isUploaded);
                mDataSource.open();
                // Runs on the main thread. Both the flag and reply are saved, so a failed upload
                // stores a null photo id.
                pixeImage.setSent(isUploaded ? 1 : 0);
                pixeImage.setFacebookPhotoId(reply);
                mDataSource.updatePixeImage(pixeImage);
                mDataSource.close();

                // The email request needs the photo id, so it starts only after a successful
                // upload has been recorded.
                if (isUploaded) {
                    // send email
                    sendEmail(pixeImage);
                }
            }
        };

        uploadImageTask.execute();
    }

}
