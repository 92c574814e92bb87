/*
 * Completes Twitter sign-in, or restores a saved session, on the shared TwitterUtil client and
 * reports the outcome to an AsyncCallback. A non-empty verifier in params[0] is exchanged for an
 * access token, which is checked by looking up the user. After that check the token, its secret
 * and a logged-in flag are stored in device settings. A null or empty verifier loads the stored
 * token and secret onto the client instead. onPostExecute succeeds only when no exception occurred
 * and the logged-in flag is set; otherwise it clears the stored credentials and the flag.
 */
package com.brimevik.base.tasks;

import android.os.AsyncTask;

import com.brimevik.PixeApplication;
import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.Constants;
import com.brimevik.base.utils.TwitterUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class GetTwitterAccessTokenTask extends AsyncTask<String, Void, Exception> {

  //===================================================================
  // Private Instance Attributes
  //===================================================================

  private AsyncCallback<Object>   mCallback;
  private Twitter                 mTwitter;

  private PixeApplication         mApp;


  //===================================================================
  // Constructors
  //===================================================================

  public GetTwitterAccessTokenTask(AsyncCallback<Object> callback) {

    super();

    mCallback = callback;
  }


  //===================================================================
  // Overriding AsyncTask Methods
  //===================================================================

  @Override
  protected Exception doInBackground(String... params) {

    AccessToken         accessToken           = null;

    Exception           theException          = null;

    // The same shared client is updated in both branches and stored back on the verifier path.
    mTwitter  = TwitterUtil.getInstance().getTwitter();

    if (params[0] != null && !params[0].equals("")) {

      try {

        String verifier = params[0];

        // Exchange the request token and verifier for an access token
        accessToken       = mTwitter.getOAuthAccessToken(TwitterUtil.getInstance().getTwitterRequestToken("", false), verifier);

        mTwitter.setOAuthAccessToken(accessToken);

        // Try calling Twitter show user
        User user = mTwitter.showUser(accessToken.getUserId());
        String userName = user.getName();

        AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken());
        AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());

        AppSettings.putDeviceBooleanSetting(Constants.PREFERENCE_TWITTER_IS_LOGGED_IN, true);

        // Store the authorised Twitter instance
        TwitterUtil.getInstance().setTwitter(mTwitter);
      }
      catch(TwitterException e) {

        theException      = e;
        e.printStackTrace();
      }
    }
    else {

      // Use the saved token
      String accessTokenString = AppSettings.getDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
      String accessTokenSecret = AppSettings.getDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");

      accessToken      = new AccessToken(accessTokenString, accessTokenSecret);
      mTwitter.setOAuthAccessToken(accessToken);
    }

    return theException;
  }

  @Override
  protected void onPostExecute(Exception result) {

    // From the saved-token path result is always null, so a cleared flag calls onFailure with
    // null.
    if (AppSettings.getDeviceBooleanSetting(Constants.PREFERENCE_TWITTER_IS_LOGGED_IN, false) && result == null) {

      // Success
      mCallback.onSuccess(null);
    }
    else {

      // Written as null to clear the stored credentials after a failed or unconfirmed sign-in.
      AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, null);
      AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, null);

      AppSettings.putDeviceBooleanSetting(Constants.PREFERENCE_TWITTER_IS_LOGGED_IN, false);

      // Update calling class
      mCallback.onFailure(result);
    }
  }
}
