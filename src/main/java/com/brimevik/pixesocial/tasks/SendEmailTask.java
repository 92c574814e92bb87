package com.brimevik.pixesocial.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the photo service (its SendEmail URL, the task's parameter) to email the link to an
 * uploaded photo. The progress bar, when there is one, shows while the request runs.
 */
public class SendEmailTask extends AsyncTask<String, Void, ServerError> {

    /** The send screen's callback; with the share page off, it is told to skip it first. */
    public interface SendEmailAsyncCallback extends IAsyncTaskCallback {
        void onSkipSocialSharingScreen();
    }

    private final IAsyncTaskCallback mCallback;
    private final ProgressBar mProgressBar;

    public SendEmailTask(Context context, IAsyncTaskCallback callback, ProgressBar progressBar) {
        mCallback = callback;
        mProgressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ServerError doInBackground(String... urls) {
        try {
            // Only the first URL is used. The request goes out when getResponseCode is called, and
            // any status but 200 counts as an error.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 15 s to connect and 10 s per read. A timeout is an IOException and becomes a
            // ServerError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new ServerError(connection.getResponseMessage());
                }
                // Null means success; onPostExecute reads it that way.
                return null;
            } finally {
                // Disconnects on both the success and the error status path.
                connection.disconnect();
            }
        } catch (IOException e) {
            return new ServerError(e);
        }
    }

    @Override
    protected void onPostExecute(ServerError error) {
        if (mProgressBar != null) {
            // INVISIBLE keeps the bar's space in the layout, so nothing around it moves.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // The skip notice comes before onSuccess or onError, and it is sent even when the request
        // failed.
        if (mCallback instanceof SendEmailAsyncCallback && !isShareScreenIncluded()) {
            ((SendEmailAsyncCallback) mCallback).onSkipSocialSharingScreen();
        }
        if (error == null) {
            mCallback.onSuccess();
        } else {
            mCallback.onError(error);
        }
    }

    /**
     * On cancel only the bar is hidden; the callback hears nothing.
     */
    @Override
    protected void onCancelled() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /** The operator's override of IncludeShareScreen, else the setting, as the send screen reads it. */
    private static boolean isShareScreenIncluded() {
        // An empty override means none was set, so the setting applies. Only "yes", in any case,
        // turns the share screen on; null counts as no.
        String includeShareScreen = AppSettings.getOverriddenAttribute("IncludeShareScreen", "");
        if (includeShareScreen.equals("")) {
            includeShareScreen = (String) AppSettings.getSettingAttribute("IncludeShareScreen");
        }
        return "yes".equalsIgnoreCase(includeShareScreen);
    }
}
