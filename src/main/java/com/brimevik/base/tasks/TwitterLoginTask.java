/*
 * Fetches a Twitter request token off the main thread and hands its authentication URL to the
 * callback, or a failure when no token came back.
 */
package com.brimevik.base.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.utils.Constants;
import com.brimevik.base.utils.TwitterUtil;

import twitter4j.auth.RequestToken;

public class TwitterLoginTask extends AsyncTask<String, String, RequestToken> {

    int mRequestCode = 0;
    private AsyncCallback<String> mCallback;
    private Context mContext;

    public TwitterLoginTask(Context context, int requestCode, AsyncCallback<String> callback) {
        mContext = context;
        mRequestCode = requestCode;
        mCallback = callback;
    }

    @Override
    protected RequestToken doInBackground(String... params) {
        // Requests the token for the fixed callback URL; any execute parameters are ignored.
        return TwitterUtil.getInstance().getTwitterRequestToken(Constants.TWITTER_CALLBACK_URL, false);
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        // A null token from TwitterUtil is reported as a failure.
        if(requestToken != null) {
            mCallback.onSuccess(requestToken.getAuthenticationURL());
        } else {
            mCallback.onFailure(new Exception("Error getting twitter request token"));
        }
    }
}
