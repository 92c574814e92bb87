/*
 * Takes the app through Twitter OAuth login, performs tweet actions, and shares images through a
 * photo service, all around one shared twitter4j client. initTwitter builds that client from the
 * consumer key and secret in resources. getTwitterRequestToken or its async wrapper fetches and
 * caches a request token. setAccessToken exchanges or stores the access token and persists its
 * token and secret in AppSettings, and getAccessToken reads them back. Status, reply, retweet,
 * favorite and status-check calls each run on a new thread and report on the UI thread through
 * toasts and callbacks. The doTwitterShare overloads keep a Message row in step with a POST that
 * carries the access token to the service.
 */
package com.brimevik.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.databaseclasses.MessageDataSource;
import com.brimevik.base.model.Message;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.AsyncCallback;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.tasks.HttpPostTask;
import com.brimevik.base.tasks.TwitterLoginTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Helper class to deal with all things Twitter. This will cover things
 * like authentication, login and so on.
 * 
 */
public class TwitterUtil {
	
	/**
	 * Tag for every Log call in this class.
	 */
	private static final String LOG_TAG = TwitterUtil.class.getSimpleName();
	
	/**
	 * Instance variable for making this a singleton.
	 */
	private static TwitterUtil mTwitterUtilInstance = null;
	
	/**
	 * Client used by every tweet action; it is replaced by initTwitter, by
	 * doApplicationOnlyAuthentication on a background thread, and by setTwitter, so it must be set
	 * before any action or the stored-token branch of getAccessToken runs.
	 */
	private Twitter mTwitter;
	/**
	 * Built from initTwitter's configuration and used there only to produce mTwitter.
	 */
	private TwitterFactory mTwitterFactory;
	/**
	 * Cached request token, reused by getTwitterRequestToken unless an override is asked for, and
	 * exchanged by setAccessToken(Bundle).
	 */
	private RequestToken mTwitterRequestToken;
	/**
	 * In-memory access token; while it is null, getAccessToken rebuilds one from the saved
	 * settings.
	 */
	private AccessToken mTwitterAccessToken;
	
	/**
	 * Get the instance of the Twitter Util.
	 * @return
	 */
	public static TwitterUtil getInstance() {
		// Created lazily on the first call; every later call returns the same object and its
		// fields.
		if (mTwitterUtilInstance == null) {
			mTwitterUtilInstance = new TwitterUtil();
		}
		
		return mTwitterUtilInstance;
	}

	/**
	 * Constructor. 
	 */
	private TwitterUtil() {
	
	}
	
	/**
	 * Initializes the Twitter object.
	 */
	public void initTwitter() {
		// Each call builds a new factory and client, so an access token attached to the previous
		// mTwitter is not carried over.
		ConfigurationBuilder cb = new ConfigurationBuilder();
		
		Resources res = PixeApplication.getApp().getResources();
		
		// The consumer key and secret come from string resources, with SSL and debug logging
		// switched on.
		cb.setDebugEnabled(true)
		  .setOAuthConsumerKey(res.getString(R.string.a2z_twitter_consumer_key))
		  .setOAuthConsumerSecret(res.getString(R.string.a2z_twitter_consumer_secret))
		  .setUseSSL(true);
		
		mTwitterFactory = new TwitterFactory(cb.build());
		mTwitter = mTwitterFactory.getInstance();
	}
	
	/**
	 * The code that is run to get the request token will be done as 
	 * an async task.
	 * 
	 * This will be the async method used the one used when sharing
	 * a message ad hoc for example.
	 * 
	 * @param urlCallback
	 * @param callback
	 * @param overrideRequestToken
	 * @return
	 */
	public AsyncTask getTwitterRequestTokenAsync(String urlCallback, final AsyncCallback<RequestToken> callback, final boolean overrideRequestToken) {
		// doInBackground does the blocking fetch on a pool thread; onPostExecute runs on the UI
		// thread to store the result and report it.
		AsyncTask<String, Void, RequestToken> task = new AsyncTask<String, Void, RequestToken>() {
			
			@Override
			protected RequestToken doInBackground(String... params) {

				// params[0] is the urlCallback handed to executeOnExecutor below.
				return getTwitterRequestToken(params[0], overrideRequestToken);
			}
			
			@Override
			protected void onPostExecute(RequestToken result) {

				// getTwitterRequestToken already set the field in the background; it is set again
				// here with the same result, which is null only when no token was ever obtained.
				TwitterUtil.this.mTwitterRequestToken = result;
				
				// With a null callback the token is still cached but nothing is reported.
				if (callback != null) {
					if (result != null) {
						callback.onSuccess(result);
					} else {
						// The TwitterException is only printed inside getTwitterRequestToken, so
						// the callback gets this generic exception instead.
						Exception exception = new Exception("Exception while getting request token.");
						callback.onFailure(exception);
					}
				}
				
				super.onPostExecute(result);
			}
		};
		
		// The pool executor lets this fetch run alongside other AsyncTasks instead of waiting in
		// the serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {urlCallback});
		return task;
	}
	
	/**
	 * Get the {@link RequestToken} object. If the field variable is null, create a
	 * new object using the {@link Twitter} class and return it. If the field variable
	 * already has an instance of the {@link RequestToken}, return that back and no 
	 * new {@link RequestToken} will be created.
	 * 
	 * @param urlCallback
	 * @param overrideRequestToken
	 * @return
	 */
	public RequestToken getTwitterRequestToken(String urlCallback, boolean overrideRequestToken) {
		//A new request token is fetched when none is cached or when the caller asks to override it.
		if (mTwitterRequestToken == null || overrideRequestToken) {
			try {
				// Fetching resets the client first, so this token belongs to the fresh mTwitter
				// that setAccessToken(Bundle) later uses.
				initTwitter();
				mTwitterRequestToken = mTwitter.getOAuthRequestToken(urlCallback);
			} catch (TwitterException e) {
				// On failure the field keeps its earlier value, so an override call returns the
				// old token, or null if none was cached.
				e.printStackTrace();
			}
		}
		
		return mTwitterRequestToken;
	}
	
	/**
	 * This will show the Twitter Login dialog.
	 * @param context
	 */
	public void showTwitterLoginDialog(final Context context, final AsyncCallback<String> callback) {
		// The title and message arguments both use the same string resource.
		DialogUtils.twitterLoginDialog(context, 
									   context.getString(R.string.action_eating), context.getString(R.string.action_eating), 
									   new DialogUtils.TwitterLoginInterface() {
										
										@Override
										public void onLogin() {

											// Login runs in TwitterLoginTask with the caller's
											// callback; on cancel nothing is done here and this
											// code never calls the callback.
											TwitterLoginTask task = new TwitterLoginTask(context, 1045, callback);
											task.execute();
										}
										
										@Override
										public void onCancel() {

										}
									});
	}

	/**
	 * Twitter application only authentication.
	 * Goes with the key and secret.
	 */
	public void doApplicationOnlyAuthentication() {
		// Unlike initTwitter, the key and secret come from Constants, and application-only auth is
		// enabled.
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true)
		  .setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY)
		  .setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET)
		  .setUseSSL(true)
		  .setApplicationOnlyAuthEnabled(true);
	
		// Only doInBackground does work; onPostExecute adds nothing beyond the superclass call.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				OAuth2Token token = null;
				try {
					// This first client is built only to obtain the bearer token.
					token = new TwitterFactory(cb.build()).getInstance().getOAuth2Token();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				
				// If the token could not be fetched, mTwitter is left as it was and no one is
				// told.
				if (token == null) {
					return null;
				}
				
				// The second configuration adds the token type and access token, so the new client
				// makes app-only calls without another token request.
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setUseSSL(true)
					   .setApplicationOnlyAuthEnabled(true)
					   .setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY)
					   .setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET)
					   .setOAuth2TokenType(token.getTokenType())
					   .setOAuth2AccessToken(token.getAccessToken());
				
				// mTwitter is swapped from the background thread, and the caller gets no signal of
				// when this has happened.
				mTwitter = new TwitterFactory(builder.build()).getInstance();

				return null;
			}

			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	
	/**
	 * Flag to indicate whether the user is Logged in to twitter.
	 * @param isLoggedIn
	 */
	public static void setTwitterUserLoggedIn(boolean isLoggedIn) {
		// A stored flag, kept separately from the saved OAuth token and secret.
		AppSettings.putDeviceBooleanSetting(Constants.PREFERENCE_TWITTER_IS_LOGGED_IN, isLoggedIn);
	}
	
	/**
	 * Flag to indicate whether the user is Logged in to twitter.
	 * @return
	 */
	public static boolean isTwitterUserLoggedIn() {
		// Returns false when the flag was never written.
		return AppSettings.getDeviceBooleanSetting(Constants.PREFERENCE_TWITTER_IS_LOGGED_IN, false);
	}
	
	public void setAccessToken(Bundle extras) throws TwitterException {

		// The Bundle key must match this exact string, including the trailing equals sign.
		String oauthVerifierString = "oauth_verifier=";

		String oauthVerifier = extras.getString(oauthVerifierString);
		// Passing null and false reuses the cached request token, so getTwitterRequestToken must
		// have run first; a TwitterException here reaches the caller and nothing is saved.
		AccessToken accessToken = mTwitter.getOAuthAccessToken(getTwitterRequestToken(null, false), oauthVerifier);

		String oAuthAccessToken = accessToken.getToken();
		String oAuthAccessTokenSecret = accessToken.getTokenSecret();
		
		// The token and secret are persisted so that getAccessToken can rebuild them when the
		// in-memory field is null.
		AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, oAuthAccessToken);
		AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, oAuthAccessTokenSecret);

		mTwitterAccessToken = accessToken;
	}
	
	/**
	 * Stores a token obtained elsewhere; unlike the Bundle overload, it makes no call on mTwitter.
	 */
	public void setAccessToken(AccessToken accessToken) {
		
		String oAuthAccessToken = accessToken.getToken();
		String oAuthAccessTokenSecret = accessToken.getTokenSecret();
		
		AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, oAuthAccessToken);
		AppSettings.putDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, oAuthAccessTokenSecret);

		mTwitterAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {

		
		AccessToken accessToken = null;
		// A cached token is returned as is, without being attached to mTwitter.
		if (mTwitterAccessToken != null) {
			accessToken = mTwitterAccessToken;
		} else {
			// Both settings default to empty strings, so a token object is built even when nothing
			// was saved.
			String oAuthAccessToken = AppSettings.getDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
			String oAuthAccessTokenSecret = AppSettings.getDeviceStringSetting(Constants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");

			accessToken = new AccessToken(oAuthAccessToken, oAuthAccessTokenSecret);
	
			// Only this branch attaches the token to the client, and it needs mTwitter to be
			// non-null.
			mTwitter.setOAuthAccessToken(accessToken);
		}

		return accessToken;
	}
	
	public void updateTwitterStatus(final Activity activity, final String statusUpdateString) {

		// Without consumer credentials the method only logs and returns, with no toast.
		if (!mTwitter.getAuthorization().isEnabled()) {	
			Log.v(LOG_TAG, "OAuth consumer key/secret is not set.");
		}else{ 
		
			// The network call runs on its own thread, and results go back through runOnUiThread
			// because toasts must be shown from the UI thread.
			Thread thread = new Thread() {
				
				@Override
				public void run() {
		
					try {
		
						twitter4j.Status status = mTwitter.updateStatus(statusUpdateString);
		
						Log.i(LOG_TAG, "Successfully updated the status to [" + status.getText() + "].");
		
						activity.runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
		
								Toast.makeText(activity, "Tweet sent successfully.", Toast.LENGTH_SHORT).show();
							}
						});
		
					} catch (TwitterException e) {
		
						e.printStackTrace();
		
						activity.runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
								String toastMessage = "Sorry, Twitter is behaving unexpectedly. Please try again.";
								
								//Get the error type based on error code and handle accordingly
								
								switch(e.getErrorCode()){
									case 215:
										toastMessage = "Sorry, you must be logged in to Twitter to use this.";
										break;	
								}
								
								Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			thread.start();
		}
	}
	
	public void replyToTweet(final Activity activity, final String statusUpdateString, String statusUpdateIdToReplyTo) {
		
		// Toasts use the application context; the activity is used only for runOnUiThread.
		final PixeApplication mApp = PixeApplication.getApp();
		
		if (!mTwitter.getAuthorization().isEnabled()) 
		{	
			Log.e(LOG_TAG, "Somehow Twitter.getAuthorization().isEnabled() is false");
		}
		else
		{ 
			
			final StatusUpdate stat = new StatusUpdate(statusUpdateString);
			
			// The id is parsed on the caller's thread before the worker starts, so a non-numeric
			// id throws NumberFormatException to the caller.
			stat.setInReplyToStatusId(Long.parseLong(statusUpdateIdToReplyTo));
		
			Thread thread = new Thread() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						// A failure is printed and told to the user in a toast.
						mTwitter.updateStatus(stat);
		
						activity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
									// Unlike reTweet and the favorite methods, replies take no
									// callback; success and failure are reported only by toast.
									Toast.makeText(mApp, "Reply sent successfully.", Toast.LENGTH_SHORT).show();
							}
						});
		
					} 
					catch (TwitterException e) 
					{
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
									Toast.makeText(mApp, "Sorry, the reply could not be sent. Please try again.", Toast.LENGTH_SHORT).show();
							}
						});
		
					}
				}
			};
				
			thread.start();
		}
	}
	
	

	
	/**
	 * The tweet id is parsed inside the worker thread, where only TwitterException is caught.
	 */
	public void reTweet(final Activity activity, final String statusUpdateIdToRetweet, final OnCompletedInterface callback) {
		
		final PixeApplication mApp = PixeApplication.getApp();
		
		if (!mTwitter.getAuthorization().isEnabled()) 
		{	
			Log.e(LOG_TAG, "Somehow Twitter.getAuthorization().isEnabled() is false");
		}
		else
		{ 

			Thread thread = new Thread() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						mTwitter.retweetStatus(Long.parseLong(statusUpdateIdToRetweet));
		
						activity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
									Toast.makeText(mApp, "Retweet sent successfully.", Toast.LENGTH_SHORT).show();
									
									if (callback != null) {
										callback.onSuccess();
									}
							}
						});
		
					} 
					catch (TwitterException e) 
					{
						// On failure the error is only logged, with no toast and no callback,
						// unlike replyToTweet.
						Log.e(LOG_TAG,"Error sending retweet: "+e.getMessage());
						e.printStackTrace();
		
					}
				}
			};
				
			thread.start();
		}
	}
	
	/**
	 * Same pattern as reTweet: the callback runs on the UI thread only after the favorite is
	 * created.
	 */
	public void markTweetAsFavorite(final Activity activity, final String statusUpdateToFavorite, final OnCompletedInterface callback) {
		
		final PixeApplication mApp = PixeApplication.getApp();
		
		if (!mTwitter.getAuthorization().isEnabled()) 
		{	
			Log.e(LOG_TAG, "Somehow Twitter.getAuthorization().isEnabled() is false");
		}
		else
		{ 

			Thread thread = new Thread() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						mTwitter.createFavorite(Long.parseLong(statusUpdateToFavorite));
		
						activity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
									Toast.makeText(mApp, "Tweet Favorite created successfully.", Toast.LENGTH_SHORT).show();
									
									if (callback != null) {
										callback.onSuccess();
									}
							}
						});

					} 
					catch (TwitterException e) 
					{
						// A failure is only printed; the callback is not called.
						e.printStackTrace();
		
					}
				}
			};
				
			thread.start();
		}
	}
	
	/**
	 * Mirror of markTweetAsFavorite that removes the favorite.
	 */
	public void unMarkTweetAsFavorite(final Activity activity, final String statusUpdateToFavorite, final OnCompletedInterface callback) {
		
		final PixeApplication mApp = PixeApplication.getApp();
		
		if (!mTwitter.getAuthorization().isEnabled()) 
		{	
			Log.e(LOG_TAG, "Somehow Twitter.getAuthorization().isEnabled() is false");
		}
		else
		{ 

			Thread thread = new Thread() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						mTwitter.destroyFavorite(Long.parseLong(statusUpdateToFavorite));
		
						activity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
									Toast.makeText(mApp, "Tweet Favorite deleted successfully.", Toast.LENGTH_SHORT).show();
									
									if (callback != null) {
										callback.onSuccess();
									}
							}
						});

					} 
					catch (TwitterException e) 
					{
						// As with creating a favorite, a failure only prints the stack trace.
						e.printStackTrace();
		
					}
				}
			};
				
			thread.start();
		}
	}


	public void checkRetweetAndFavoriteTweetStatus(final Activity activity, final String tweetId, final OnCompletedCheckRetweetAndFavoriteTweetInterface callback) {

		// The only action that also guards against a null client; either failed check just logs.
		if ((mTwitter == null) || (!mTwitter.getAuthorization().isEnabled()))
		{	
			Log.e(LOG_TAG, "Somehow Twitter.getAuthorization().isEnabled() is false");
		}
		else
		{ 
			
			Thread thread = new Thread() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						final boolean isRetweeted;
						final boolean isFavorited;
						
						// The tweet is fetched through the authenticated client, so both flags
						// describe the logged-in user.
						twitter4j.Status status = mTwitter.showStatus(Long.parseLong(tweetId));
						
						// The callback runs only when a status comes back; on an exception it is
						// never called.
						if (status != null) {
							isRetweeted = status.isRetweetedByMe();
							isFavorited = status.isFavorited();
						
							activity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									if (callback != null) {
										callback.onCompleted(isRetweeted, isFavorited);
									}
								}
							});
						}
					} 
					catch (TwitterException e) 
					{
						e.printStackTrace();
		
					}
				}
			};
				
			thread.start();
		}
			
	}

	
	/**
	 * Called on the UI thread after a retweet or favorite change succeeds.
	 */
	public interface OnCompletedInterface{
		public void onSuccess();
	}
	
	
	/**
	 * Receives both flags together, on the UI thread.
	 */
	public interface OnCompletedCheckRetweetAndFavoriteTweetInterface{
		public void onCompleted(boolean isRetweeted, boolean isFavorited);
	}
	
	
	public Twitter getTwitter() {
		return mTwitter;
	}

	
	/**
	 * Replaces the client that every tweet action and getAccessToken use.
	 */
	public void setTwitter(Twitter twitter) {
		this.mTwitter = twitter;
	}

	/**
	 * Lets callers seed the token that getTwitterRequestToken returns when no override is asked
	 * for.
	 */
	public void setTwitterRequestToken(RequestToken twitterRequestToken) {
		this.mTwitterRequestToken = twitterRequestToken;
	}
	
	
	/* 
	 * Do the Twitter share through the photo service. This is for ad hoc sharing.
	 */
	public void doTwitterShare(final Context context, PixeImage pixeImage) {
		
		// May rebuild the token from saved settings and attach it to mTwitter.
		AccessToken twitterAccessToken = getAccessToken();
		
		String licenseNumber = (String) AppSettings.getSettingAttribute("license_key");
		String pixeUserId = AppSettings.getDeviceStringSetting("pixeUserId","");
		
		//Create the message in the queue db.
		
		//create a messageDataSource connection
		final MessageDataSource messageDataSource = new MessageDataSource(context.getApplicationContext());
		// The database stays open until a branch below closes it: the Wi-Fi exit, the empty-asset
		// path, or one of the upload callbacks.
		messageDataSource.open();

		//create the message for the image
		final Message message = messageDataSource.createMessage(pixeImage.getId());
		
		//get and set the values for the message object
		message.setLicenseKey(licenseNumber);
		message.setPixeUserId(pixeUserId);
		message.setPixeAssetId(pixeImage.getPixeAssetId());
		message.setSocialNetwork("twitter");
		// Status false means not yet shared; upload-in-progress marks the row as being handled
		// while the request runs.
		message.setStatus(false);
		message.setUploadInProgress(true);
		
		//update the message so as to save the upload in progress change.
		messageDataSource.updateMessage(message);
		
		//check for network availability
		//if there is no network, set flag to false and exit.
		boolean wifiOnly = AppSettings.getDefaultBooleanSetting("upload_only_on_wifi", false);
		// Only the Wi-Fi network is checked; when the Wi-Fi-only setting is off, the upload goes
		// ahead whatever the connectivity.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (wifiOnly && !wifi.isConnected()) {
			// Clearing the in-progress flag with status still false leaves the row unshared for a
			// later resend.
			message.setUploadInProgress(false);
			messageDataSource.updateMessage(message);
			messageDataSource.close();
		} else {
		
			//EXECUTE THE ACTUAL UPLOAD NOW.
			
			String urlBase = "https://admin.photoshare.example/PhotoService/snap/TWSocialShare?license=%s&SocNetwork=%s&photoId=%s&userId=%s&TWUserToken=%s&TWUserTokenSecret=%s";
			
			// An empty asset id skips the upload: the message is written back as no longer
			// uploading, as without Wi-Fi above, so a later pass shares it.
			if (!pixeImage.getPixeAssetId().equals("")) {		
					
					// The six placeholders are filled in order: license, network, asset id, user
					// id, token and token secret, with every value except the fixed network name
					// URL-encoded.
					String urlForSharingToTwitter = String.format(urlBase, Uri.encode(licenseNumber), 
																		   "twitter",
																		   Uri.encode(pixeImage.getPixeAssetId()),
																		   Uri.encode(pixeUserId), 
																		   Uri.encode(twitterAccessToken.getToken()), 
																		   Uri.encode(twitterAccessToken.getTokenSecret()));
					
					ServerAsyncCallback<String> asyncCallback = new ServerAsyncCallback<String>() {

						@Override
						public void onSuccess(String response) {
							// Mark the db Audit that it has been shared
							message.setSocialNetworkId(response);
							// The response body is stored as the message's social network id.
							message.setStatus(true);
							message.setUploadInProgress(false);
							
							messageDataSource.updateMessage(message);
							messageDataSource.close();
                            PixeGoogleAnalytics.sendEvent("Sharing", "TwitterShareSuccess", "");


                        }

						@Override
						public void onFailure(ServerError error) {						
							// Mark the db record that sharing failed and when you are
							//ready, try again
							message.setStatus(false);
							message.setUploadInProgress(false);
							
							messageDataSource.updateMessage(message);
							messageDataSource.close();	
                            PixeGoogleAnalytics.sendEvent("Sharing", "TwitterShareFail", "");
						}
					};
					
					HttpPostTask task = new HttpPostTask(asyncCallback);
					// Posted on the pool executor; the callbacks close the database when the
					// request ends.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlForSharingToTwitter);
					
			} else {
				message.setUploadInProgress(false);
				messageDataSource.updateMessage(message);
				messageDataSource.close();
			}
		}
	}
	
	/*
	 * Do the Twitter share through the photo service. This is for Message Re-Sending.
	 */
	public void doTwitterShare(final Context context, PixeImage pixeImage, final Message message) {
		
		// For a resend, the license and user id come from the stored message rather than the
		// current settings, and there is no Wi-Fi check.
		AccessToken twitterAccessToken = getAccessToken();

		String licenseNumber = message.getLicenseKey();
		String pixeUserId = message.getPixeUserId();
		
			
			String urlBase = "https://admin.photoshare.example/PhotoService/snap/TWSocialShare?license=%s&SocNetwork=%s&photoId=%s&userId=%s&TWUserToken=%s&TWUserTokenSecret=%s";
			
			// With an empty asset id nothing happens: no database is opened and the message is not
			// updated.
			if (!pixeImage.getPixeAssetId().equals("")) {		
					
					String urlForSharingToTwitter = String.format(urlBase, Uri.encode(licenseNumber), 
																		   "twitter",
																		   Uri.encode(pixeImage.getPixeAssetId()),
																		   Uri.encode(pixeUserId), 
																		   Uri.encode(twitterAccessToken.getToken()), 
																		   Uri.encode(twitterAccessToken.getTokenSecret()));
					
					// Opened only when an upload proceeds; each callback updates and then closes
					// it.
					final MessageDataSource messageDatSource = new MessageDataSource(context);
					messageDatSource.open();
					
					// The current asset id is copied onto the message before it is marked in
					// progress and saved.
					message.setPixeAssetId(pixeImage.getPixeAssetId());
					message.setUploadInProgress(true);
					messageDatSource.updateMessage(message);
					
					ServerAsyncCallback<String> asyncCallback = new ServerAsyncCallback<String>() {

						@Override
						public void onSuccess(String response) {
							// Mark the db Audit that it has been shared
							message.setSocialNetworkId(response);
							// On success the row is marked shared and no longer in progress, the
							// same as for a first share.
							message.setStatus(true);
							message.setUploadInProgress(false);
							
							messageDatSource.updateMessage(message);
							messageDatSource.close();
                            PixeGoogleAnalytics.sendEvent("Sharing", "TwitterShareSuccess", "");
						}

						@Override
						public void onFailure(ServerError error) {
							// Mark the db record that sharing failed and when you are
							//ready, try again
							message.setStatus(false);
							// A failed resend leaves the row unshared and not in progress, so it
							// can be sent again.
							message.setUploadInProgress(false);
							
							messageDatSource.updateMessage(message);
							messageDatSource.close();
                            PixeGoogleAnalytics.sendEvent("Sharing", "TwitterShareFail", "");
						}
					};
					
					HttpPostTask task = new HttpPostTask(asyncCallback);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlForSharingToTwitter);
					
			}
		
	}
}
