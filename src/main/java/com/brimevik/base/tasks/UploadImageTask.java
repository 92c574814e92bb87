/*
 * Base for image upload tasks. It sends the image file as the body of a POST to the uploadUrl that
 * a subclass builds in its constructor, and turns the outcome into a ServerError or null.
 * doInBackground refuses to upload when Wi-Fi-only uploads are set and Wi-Fi is down; otherwise it
 * streams the file in chunks and keeps a 200 reply body in reply. onPostExecute then calls the
 * subclass's onSuccess or onError on the main thread, saves the image through the data source and
 * closes it. Subclasses therefore change pixeImage in those methods and leave the saving to this
 * class.
 */
package com.brimevik.base.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.AsyncTaskError;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UploadImageTask extends AsyncTask<String, Void, ServerError> {
    protected final String LOG_TAG = UploadImageTask.class.getName();

    protected String baseUrl = PixeApplication.getApp().getString(R.string.snap_photo_service_url);
    protected String urlFormat = "%sUpload?license=%s&caption=%s&userId=%s";

    /**
     * Base URLs are read from app string resources when the task is constructed. Each format takes
     * the base URL first, then the query values in order.
     */
    protected String baseSocialUrl = PixeApplication.getApp().getString(R.string.pixe_photo_service_url);
    protected String socialUrlFormat = "%sUploadPhoto?license=%s&caption=%s&email=%s&album=%s&imei=%s&kiosk=%s";

    protected String baseSnapUrl = PixeApplication.getApp().getString(R.string.snap_photo_service_url);
    protected String snapUrlFormat = "%sUpload?license=%s&caption=%s&userId=%s";
    /**
     * Must be set by the subclass constructor before execute; doInBackground opens it as given.
     */
    protected String uploadUrl;
    HttpURLConnection connection = null;
    DataOutputStream outputStream = null;
    DataInputStream inputStream = null;
    protected Context context;
    protected ServerAsyncCallback<String> callback;
    protected PixeImage pixeImage;
    protected PixeImageDataSource dataSource;
    /**
     * Response body of a successful upload; it stays null on failure.
     */
    protected String reply = null;
    protected boolean autoShareWhenNecessary;

    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    /**
     * Caps each chunk read from the file at 1 MiB.
     */
    int maxBufferSize = 1024 * 1024;

    public UploadImageTask(Context context, ServerAsyncCallback<String> callback, PixeImage pixeImage, PixeImageDataSource dataSource, boolean autoShareWhenNecessary) {
        this.context = context;
        this.callback = callback;
        this.pixeImage = pixeImage;
        this.dataSource = dataSource;
        this.autoShareWhenNecessary = autoShareWhenNecessary;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ServerError doInBackground(String... params){
        ServerError error = null;
        // Defaults to false, so uploads use any connection unless the setting is on.
        boolean uploadOnWifiOnly = AppSettings.getDefaultBooleanSetting("upload_only_on_wifi", false);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // In Wi-Fi-only mode without Wi-Fi, nothing is sent and the error goes to onError.
        if(uploadOnWifiOnly && !wifi.isConnected()) {
            error = new ServerError("Illegal Operation: Upload on WIFI only enabled, but the device is not connected to WIFI.");
        } else {
            String filePath =  pixeImage.getImagePath();
            try {
                // ------------------ CLIENT REQUEST
                FileInputStream fileInputStream = new FileInputStream(new File(filePath) );
                // open a URL connection to the Servlet
                Log.d(getClass().getSimpleName(), "Starting image upload");
                URL url = new URL(uploadUrl);
                // Open a HTTP connection to the URL
                connection = (HttpURLConnection) url.openConnection();
                // Allow Inputs
                connection.setDoInput(true);
                // Allow Outputs
                connection.setDoOutput(true);
                // Don't use a cached copy.
                connection.setUseCaches(false);
                // Use a post method.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data");

                outputStream = new DataOutputStream( connection.getOutputStream() );
                // create a buffer of maximum size
                bytesAvailable = fileInputStream.available();

                // Each pass reads up to the smaller of the remaining bytes and 1 MiB. For example,
                // a 2.5 MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB. Then bufferSize becomes 0,
                // read returns 0 and the loop ends.
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {

                    outputStream.write( buffer, 0, bufferSize );
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read( buffer, 0, bufferSize );
                }

                // Get the response
                int serverResponseCode = connection.getResponseCode();
                final String serverResponseMessage = connection.getResponseMessage();
                // Only status 200 counts as success. Its body is read byte by byte as characters
                // into reply. Any other status becomes an error that carries the server's status
                // message.
                if(serverResponseCode == 200){
                    InputStream in = connection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    try {
                        int chr;
                        while ((chr = in.read()) != -1) {
                            sb.append((char) chr);
                        }
                        reply = sb.toString();
                    }
                    finally {
                        in.close();
                    }
                }
                else {
                    error = new ServerError(serverResponseMessage);
                }
                //close the streams //
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException ex) {
                // Any I/O failure, from opening the file to reading the reply, becomes the error
                // passed to onError.
                error = new ServerError(ex);
            }
        }
        return error;
    }

    @Override
    protected void onPostExecute(ServerError error) {
        super.onPostExecute(error);

        // A null error means the upload succeeded.
        if(error == null) {
            onSuccess();
        } else {
            onError(error);
        }

        // Saves whatever the subclass changed on the image, then closes the data source, so the
        // caller's data source is closed once this task finishes.
        dataSource.updatePixeImage(pixeImage);
        dataSource.close();
    }

    /**
     * Called on the main thread after the upload; implementations update pixeImage and notify the
     * callback.
     */
    public abstract void onSuccess();
    public abstract void onError(ServerError error);

    public static interface IUploadImageCallback {
        void onSuccess();
        void onError(AsyncTaskError error);
    }
}
