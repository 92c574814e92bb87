/*
 * Validates a license key by loading a settings XML for it, then passes the parsed entries to the
 * application and starts a resource download. The work runs as an AsyncTask. onPreExecute shows an
 * optional progress dialog. doInBackground reads settings.xml either from the app assets or from a
 * web URL built from a transformed key, and parses it into XMLEntry items. onPostExecute then
 * starts a DownloadResourcesTask, accepts a key that was cached earlier, or reports an error. The
 * Cancel buttons, onPostExecute and the download callbacks share the isCancelled flag, and
 * mDoInBackground turns off user-facing dialogs for quiet syncs.
 */
package com.brimevik.base.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.model.AsyncTaskError;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.DialogUtils;
import com.brimevik.base.utils.DownloadResourcesTask;
import com.brimevik.base.utils.NetworkUtil;
import com.brimevik.base.utils.XMLDOMParser;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.base.utils.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes the license key as its single execute parameter and produces the parsed settings entries,
 * or null when nothing could be loaded.
 */
public class LoadLicenseKeyTask extends
        AsyncTask<String, Void, List<XMLEntry>> {
    private ProgressDialog mProgressDialog;
    private IAsyncTaskCallback mCallback;
    private Context mContext;
    /**
     * Set through setForceSync. When true, the settings come from the bundled asset instead of the
     * network, and the flag is also passed to the entry parser.
     */
    private boolean mLoadFromAssets;
    /**
     * Set by either Cancel button. Once true, onPostExecute skips all its work, and onComplete
     * tells interactive users that the update could not be stopped.
     */
    private boolean isCancelled;
    /**
     * When true, the task runs as a quiet sync: results are also applied as the live app settings
     * and no dialogs are shown.
     */
    private boolean mDoInBackground;
    private boolean mIsCancellable;
    /**
     * Taken from params[0] and kept so that onPostExecute and the download callbacks can store and
     * cache the same key.
     */
    String mLicenseKey;
    /**
     * Created only after settings loaded successfully. The second Cancel listener refers to it, so
     * that listener is installed only after it exists.
     */
    private DownloadResourcesTask mDownloadResourcesTask;

    public LoadLicenseKeyTask(Context context,
            IAsyncTaskCallback callback, boolean forceSync,
            boolean isCancellable, ProgressDialog progressDialog,
            boolean doInBackground) {
        setContext(context);
        setCallback(callback);
        setForceSync(forceSync);
        mIsCancellable = isCancellable;
        mProgressDialog = progressDialog;
        mDoInBackground = doInBackground;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mProgressDialog != null) {
            // The dialog cannot be dismissed by back press; the optional Cancel button is the only
            // way for the user to stop it.
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.setMessage("Loading Data...");

            if (mIsCancellable) {
                this.mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The flag is set before cancel(true) so that no result processing
                                // happens for this run; the caller learns of it through
                                // onCancelled.
                                isCancelled = true;
                                LoadLicenseKeyTask.this.cancel(true);
                                mProgressDialog.cancel();
                                getCallback().onCancelled();
                            }
                        });
            }
            this.mProgressDialog.show();
        }
    }

    @Override
    protected List<XMLEntry> doInBackground(String... params) {
        List<XMLEntry> xmlList = null;
        try {
            InputStream inputStream = null;
            // params must hold at least one element; the key is stored temporarily before anything
            // proves it valid.
            mLicenseKey = params[0];
            AppSettings.putDeviceStringSetting("license_key_tmp", mLicenseKey);
            Document doc = null;
            XMLDOMParser xmlParser = new XMLDOMParser();

            if (mLoadFromAssets) {
                InputStream is = this.getContext().getAssets().open("settings.xml");
                inputStream = is;
            } else {
                // The key is transformed by decryptString, and the result becomes a path segment
                // of the settings URL.
                String decryptedStr = decryptString(mLicenseKey);
                String format = "https://www.photo-kiosk.example/PhotoKiosk/%s/settings.xml";
                String settingsUrl = String.format(format, decryptedStr);
                inputStream = downloadUrl(settingsUrl);
            }

            // downloadUrl gives null for a status other than 200; the null result makes
            // onPostExecute take the cached-key or failure branch.
            if (inputStream == null)
                return xmlList;

            doc = xmlParser.getDocument(inputStream);
            // The whole parsed document is also kept on the application object, alongside the
            // entry list returned here.
            PixeApplication.getApp().setSavedDoc(doc);

            NodeList nl = doc.getElementsByTagName("ChirpePhotoBooth");

            // Only the first ChirpePhotoBooth element is read, starting from its first child node.
            Node node = nl.item(0).getFirstChild();

            xmlList = xmlParser.getXMLEntries(node, mLoadFromAssets);
        } catch (IOException e) {
            // I/O failures are logged and reported to analytics. xmlList stays null, so
            // onPostExecute treats the run as a failed load.
            e.printStackTrace();
            PixeGoogleAnalytics.sendErrorEvent("Error Fetching XML", "");
        }

        return xmlList;
    }

    @Override
    protected void onPostExecute(List<XMLEntry> result) {
        // After a user cancellation nothing below runs, including dialog dismissal and the setting
        // of validity flags.
        if (!isCancelled) {
            // Quiet syncs apply the result directly to the live settings.
            if (mDoInBackground) {
                PixeApplication.getApp().setAppSettings(result);
            }
            // Every run replaces the temporary settings, even with a null result; the Facebook
            // token lookup in onSuccess reads from these.
            PixeApplication.getApp().setTmpAppSettings(result);
            // Checked up front, so a key that validated before still counts as valid when this
            // load fails.
            boolean isLicenseKeyCached = AppSettings.isLicenseKeyCached(mLicenseKey);
            if (result != null) {  // Successfully downloaded new XML
                // The key is only recorded as valid later, in onSuccess, after the resources have
                // downloaded.
                mDownloadResourcesTask = new DownloadResourcesTask(
                        new DownloadResourcesTask.DownloadCallback() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onCancelled() {
                                if (!mDoInBackground) {
                                    DialogUtils
                                            .displayDialog(LoadLicenseKeyTask.this.getContext(), "Cancelled",
                                                    "The sync was cancelled!",
                                                    "OK");
                                }

                            }

                            @Override
                            public void onComplete() {
                                // Covers a Cancel press that came too late to stop the download;
                                // only interactive runs are told that the update went ahead.
                                if (isCancelled && !mDoInBackground) {
                                    DialogUtils
                                            .displayDialog(
                                                    LoadLicenseKeyTask.this.getContext(), "Updated",
                                                    "Sorry we were not able to cancel your request.  The license information has been updated!",
                                                    "OK");

                                }
                                if (mProgressDialog != null) {
                                    LoadLicenseKeyTask.this.mProgressDialog
                                            .dismiss();
                                }
                            }

                            @Override
                            public void onSuccess() {
                                // The key is stored and cached only here. That lets a later failed
                                // load fall back to it through isLicenseKeyCached.
                                PixeApplication.getApp().initGoogleAnalytics();
                                AppSettings.putSettingAttribute(
                                        "license_key", mLicenseKey);
                                AppSettings.putSettingAttribute(
                                        "isValidLicenseKey", "true");
                                AppSettings.setLicenseKeyCached(mLicenseKey);
                                getCallback().onSuccess(null);
                                String token = (String) AppSettings
                                        .getSettingAttributeTmp("ClientFacebookToken");
                                // A non-empty token from the temporary settings shows an
                                // informational dialog with no action on either button, but only
                                // on interactive runs.
                                if (token != null && !token.equals("")
                                        && !mDoInBackground) {
                                    Settings.Secure
                                            .getString(
                                                    mContext.getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);
                                    DialogUtils
                                            .displayDialog(
                                                    LoadLicenseKeyTask.this.getContext(),
                                                    new DialogUtils.IDialogCallback() {

                                                        @Override
                                                        public void onPositive() {
                                                        }

                                                        @Override
                                                        public void onNegative() {
                                                        }

                                                    },
                                                    null,
                                                    mContext.getString(R.string.facebook_token_message),
                                                    mContext.getString(R.string.ok),
                                                    null);
                                }
                            }

                            @Override
                            public void onError() {
                                // The caller callback always gets the error; the dialog appears
                                // only on interactive runs.
                                if (!mDoInBackground) {
                                    DialogUtils
                                            .displayDialog(
                                                    LoadLicenseKeyTask.this.getContext(), "Error",
                                                    "The license information failed to be updated!",
                                                    "OK");
                                }
                                getCallback()
                                        .onError(
                                                new AsyncTaskError(
                                                        "The license information failed to be updated"));
                            }

                        });
                if (mProgressDialog != null) {
                    // Registering the negative button again points Cancel at the download task
                    // instead of this task, whose background work has already finished.
                    mProgressDialog.setButton(
                            ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    isCancelled = true;
                                    mDownloadResourcesTask.cancel(true);
                                    mProgressDialog.cancel();
                                    // The download is marked cancelled both through
                                    // AsyncTask.cancel and through its own flag.
                                    mDownloadResourcesTask.setCancelled(true);
                                    getCallback().onCancelled();
                                }
                            });
                }
                // The download receives the key while it is still only temporary.
                mDownloadResourcesTask.setTempLicenseKey(mLicenseKey);
                mDownloadResourcesTask.execute();
            } else if (isLicenseKeyCached) {
                // Load failed, but this key validated before: it stays valid, and the user sees no
                // error.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                AppSettings.putSettingAttribute("isValidLicenseKey", "true");
            } else if (result == null) {
                // Load failed for an uncached key. The key is marked invalid, and interactive runs
                // see an error, with a network-specific message when there is no connection.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                AppSettings.putSettingAttribute("isValidLicenseKey",
                        "false");
                if (!mDoInBackground) {
                    String message = getContext().getString(R.string.error_message);
                    if (!NetworkUtil.checkNetworkConnection(getContext())) {
                        message = getContext().getString(R.string.network_error_message);
                    }
                    DialogUtils.displayDialog(getContext(), "Error", message, "OK");
                }
            }
        }
    }

    private List<XMLEntry> loadXmlFromNetwork(String urlString)
            throws XmlPullParserException, IOException {
        InputStream stream = null;
        XmlParser xmlParser = new XmlParser();
        List<XMLEntry> streams = null;
        try {
            stream = downloadUrl(urlString);
            streams = xmlParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return streams;
    }

    /**
     * Sends a GET request and returns the response body stream, or null when the status is not
     * 200. Connection or read failures throw IOException, which reaches doInBackground's catch.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream inputStream = conn.getInputStream();
        if (conn.getResponseCode() != 200) {
            inputStream = null;
        }

        return inputStream;
    }

    /**
     * Shifts each letter or digit of the upper-cased key backwards by the next digit of the cipher
     * string, cycling through those digits. Digits and letters form one ring, so stepping below
     * '0' wraps to the end of the letters and stepping below 'A' wraps to the end of the digits.
     * Other characters are copied unchanged and do not advance the cipher position. Example with a
     * shift of 5: 'C' becomes '7' and '2' becomes 'X'.
     */
    private String decryptString(final String licenseKey) {
        String returnString = "";

        final String licenseKeyUpperCase = licenseKey.toUpperCase(Locale.getDefault());
        final String cipher = "54389062";
        int nextCipherDigit = 0;

        for (int i = 0; i < licenseKey.length(); ++i) {
            int nextCipherInt = 0;
            int nextCharInt = licenseKeyUpperCase.charAt(i);

            nextCipherInt = cipher.charAt(nextCipherDigit);
            // Turns the cipher character into its numeric digit value.
            nextCipherInt -= '0';

            // Is this a digit
            if (nextCharInt >= '0' && nextCharInt <= '9') {
                // Subtract the number
                nextCharInt -= nextCipherInt;
                // Check if we wrapped backwards (digits wrap into the letters)
                if (nextCharInt < '0') {
                    // Example: '0' shifted back by 1 is one below '0' and becomes 'Z'.
                    nextCharInt = ('Z' - ('0' - nextCharInt - 1));
                }
                ++nextCipherDigit;
            } else if (nextCharInt >= 'A' && nextCharInt <= 'Z') {
                // Subtract the number
                nextCharInt -= nextCipherInt;
                // Check if we wrapped backwards (letters wrap into the digits)
                if (nextCharInt < 'A') {
                    // Example: 'A' shifted back by 1 becomes '9'.
                    nextCharInt = ('9' - ('A' - nextCharInt - 1));
                }
                ++nextCipherDigit;
            }

            // Reset the mod digit counter
            if (nextCipherDigit >= cipher.length()) {
                nextCipherDigit = 0;
            }

            final char nextChar = (char) nextCharInt;
            // One output character is appended per input character, in order.
            returnString += String.format("%s", nextChar);
        }

        return returnString;
    }

    public IAsyncTaskCallback getCallback() {
        return mCallback;
    }

    public void setCallback(IAsyncTaskCallback mCallback) {
        this.mCallback = mCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public boolean isForceSync() {
        // Returns the assets flag, which the constructor sets from forceSync.
        return mLoadFromAssets;
    }

    public void setForceSync(boolean mForceSync) {
        this.mLoadFromAssets = mForceSync;
    }
}
