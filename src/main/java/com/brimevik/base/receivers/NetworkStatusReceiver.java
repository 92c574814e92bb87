/*
 * Runs queued upload work whenever a connectivity broadcast arrives and a network is connected or
 * connecting. onReceive stores the context and opens a fresh image data source in fields that the
 * helper methods share, so those fields must be set before any helper runs. The snap pass uploads
 * each unsent queued image. When the server answers, it shares that image's queued messages on
 * Facebook or Twitter. It then shares every queued message upload against its stored image, with
 * results arriving through ServerAsyncCallback methods that update the in-memory image objects.
 */
package com.brimevik.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brimevik.PixeApplication;
import com.brimevik.base.analytics.AnalyticsConstants;
import com.brimevik.base.databaseclasses.MessageDataSource;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.model.Message;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.FacebookUtils;
import com.brimevik.base.utils.ImageUploadUtil;
import com.brimevik.base.utils.TwitterUtil;

import java.util.List;

public class NetworkStatusReceiver extends BroadcastReceiver{
	
	/**
	 * Opened anew in each onReceive and read by both queue passes, so each broadcast replaces the
	 * previous instance.
	 */
	private PixeImageDataSource mDataSource;
	/**
	 * Kept so the upload callbacks, which run after the loop has moved on, can open message
	 * storage and start shares.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.mContext = context;
		mDataSource = new PixeImageDataSource(mContext);
		mDataSource.open();
		// The upload pass runs only when a connection is up and the current app id is 1; any other
		// app id just opens and closes the image data source.
		if (checkNetworkConnection(context) && PixeApplication.getCurrentApp() == AnalyticsConstants.APP_PIXE_SNAP) doSnapQueuedUploads(context);
		mDataSource.close();
	}
	
	/**
	 * A null active network counts as offline, while a network that is still connecting already
	 * counts as online.
	 */
	private boolean checkNetworkConnection(Context context) {
		ConnectivityManager cm = 
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
		                      activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}
	
	private void doSnapQueuedUploads(Context context) {
		List<PixeImage> images = mDataSource.getQueuedImages();
		// An empty or null queue takes this empty branch, but the message pass below still runs
		// either way.
		if (images == null || images.isEmpty()) {
			
		} else {
			for (PixeImage queuedImage : images) {
				// Only images whose sent flag is 0 are uploaded; any other value is skipped on
				// this pass.
				if (queuedImage.isSent() == 0) {
					// An empty license key is replaced with a fixed key before the upload; the key
					// must not be null, since equals is called on it.
					if (queuedImage.getLicenseKey().equals("")) queuedImage.setLicenseKey("ftstrcgvnsq/xrxkuses");
					ImageUploadUtil.doSnapImageUpload(context, new ServerAsyncCallback<String>() {
						
						@Override
						public void onSuccess(String result) {
							// The string the server returns becomes the image's asset id, so the
							// shares below receive the updated image object.
							queuedImage.setSent(1);
							queuedImage.setPixeAssetId(result);
							
							MessageDataSource messageDataSource = new MessageDataSource(mContext);
							messageDataSource.open();
							// Only messages linked to this image's id are shared; the network name
							// must equal "facebook" or "twitter" exactly, and any other name is
							// skipped.
							List<Message> queuedMessages = messageDataSource.getQueuedMessagesByPixeImage(queuedImage.getId());
							for (Message message : queuedMessages) {
								if (message.getSocialNetwork().equals("facebook")) {
									FacebookUtils.doFacebookShare(mContext, queuedImage, message);
								} else if (message.getSocialNetwork().equals("twitter")) {
									TwitterUtil.getInstance().doTwitterShare(mContext, queuedImage, message);
								}
							}
							messageDataSource.close();
						}
						
						@Override
						public void onFailure(ServerError error) {
							// Leaves the flag at 0, so the image still reads as unsent.
							queuedImage.setSent(0);
						}
					}, queuedImage, true);
				}
			}
		}
		
		// The upload loop above only starts its requests, so this pass does not wait for their
		// callbacks; each message is shared with the image looked up by its stored image id.
		MessageDataSource messageDataSource = new MessageDataSource(mContext);
		messageDataSource.open();
		List<Message> queuedMessages = messageDataSource.getQueuedMessageUploads();
		for (Message message : queuedMessages) {
			PixeImage image = mDataSource.getPixeImageById(message.getPixeImageId());
			if (message.getSocialNetwork().equals("facebook")) {
				FacebookUtils.doFacebookShare(mContext, image, message);
			} else if (message.getSocialNetwork().equals("twitter")) {
				TwitterUtil.getInstance().doTwitterShare(mContext, image, message);
			}
		}
		messageDataSource.close();
	}
	
	/**
	 * Hands every queued image whose sent flag is 0 to sendImage; images already sent fall into
	 * the empty branch.
	 */
	private void doSocialQueuedUploads(Context context) {
		List<PixeImage> images = mDataSource.getQueuedImages();
		if (images == null || images.isEmpty()) {
			
		} else {
			for (PixeImage queuedImage : images) {
				if (queuedImage.isSent() == 0) {
					sendImage(context, queuedImage);
				} else if (queuedImage.isEmailSent() == 0) {
					
				}
			}
		}
	}
	
	/**
	 * Reads the event name from settings and starts a social upload with it and the flag false;
	 * both callbacks ignore the result.
	 */
	public void sendImage (Context context, PixeImage image) {
		String key = (String) AppSettings.getSettingAttribute("license_key");
		final TelephonyManager tm =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		String message = image.getMessage();
		String toEmail = image.getToAddress();
		String eventName = (String) AppSettings.getSettingAttribute("Name");
		String captionHashtag = (String) AppSettings.getSettingAttribute("CaptionHashtag");
		String albumId = AppSettings.getOverriddenAttribute("AlbumID", "");
		ImageUploadUtil.doSocialImageUpload(context, new ServerAsyncCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				
				
			}
			
			@Override
			public void onFailure(ServerError error) {
				
				
			}
		}, image, false, eventName);
	}
}
