/*
 * Shows the kiosk landing screen with landing images read from internal storage, sends the camera
 * button through a photo-rights dialog, and runs a two-stage settings sync. An AsyncTask downloads
 * and parses a settings XML document; on success it starts a DownloadResourcesTask for the
 * resources. A Handler-posted watchdog checks after 30 seconds whether either stage is still
 * running and offers to skip; declining re-arms it for another 30 seconds. The sync URL is rebuilt
 * in onResume from the intent's "sync_url" extra. For one tenant name, a left-to-right swipe on
 * the top landing image opens the configuration screen.
 */
package com.brimevik.pixesocial.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.DialogUtils;
import com.brimevik.base.utils.DownloadResourcesTask;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.XMLDOMParser;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.pixesocial.fragments.PhotoRightsDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HomeActivity extends FragmentActivity implements View.OnTouchListener
{
	/**
	 * A fling must travel more than this many pixels horizontally, and move faster than the
	 * velocity threshold in pixels per second, to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private String mSyncUrl;
	/**
	 * The 30-second watchdog posted by syncSettings; it is a field so the download's onComplete
	 * and its Cancel button can remove it from the handler.
	 */
	private Runnable runnable;
	private DownloadResourcesTask mDownloadResourcesTask;

	private ProgressBar mProgress;
	private ImageView mSyncButton;

	private GestureDetector mDetector;
	/**
	 * The "Sync in progress" prompt shown by the watchdog; onComplete dismisses it if it is still
	 * showing.
	 */
	private Dialog dialog;
	/**
	 * The current sync's progress dialog, kept so the watchdog's Skip choice can dismiss it.
	 */
	private ProgressDialog mSyncProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passing null instead of the saved state means the framework restores nothing, fragments
		// included, when the activity is recreated.
		super.onCreate(null);
		setContentView(R.layout.activity_home);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Landing images are reloaded on every resume, so images fetched by a sync show up once
		// the screen returns.
		initLandingImages();

		String licenseKey = getIntent().getStringExtra("sync_url");
		String mDefaultSyncUrl = "http://www.kiosk-host.example/PhotoKiosk/%s/settings.xml";
		// With the extra "ABC" this gives ".../PhotoKiosk/ABC/settings.xml"; a missing extra is
		// formatted as the text "null".
		mSyncUrl = String.format(mDefaultSyncUrl, licenseKey);
		
		String tenantName = AppSettings.getOverriddenAttribute("Name", null);
		// Swipes are handled only when the overridden Name attribute equals this tenant name;
		// otherwise the detector is cleared so onTouch ignores gestures.
		if (tenantName == null || !tenantName.equals("pixerules"))
		{
			mDetector = null;
		}
		else
		{
			ImageView landingPageTop = (ImageView) findViewById(R.id.landing_page_top);
			mDetector = new GestureDetector(this, new SwipeGestureDetector());
			landingPageTop.setOnTouchListener(this);
		}
	}

	public void startCameraActivity(View view)
	{
		showPhotoRightsDialog();
	}

	public void syncSettings(View view)
	{
		String keyToVerify = (String) AppSettings.getSettingAttribute("license_key");

		// Sync starts only with a non-blank stored license key, though the request itself uses
		// mSyncUrl, not this key.
		if (keyToVerify != null && !keyToVerify.trim().equals(""))
		{
			// Created on the UI thread and shared by the watchdog and the download's completion
			// and cancel paths, so removeCallbacks targets the same queue that postDelayed used.
			final Handler handler = new Handler();

			final AsyncTask<String, Void, List<XMLEntry>> syncLicenseTask = new AsyncTask<String, Void, List<XMLEntry>>()
			{
				private ProgressDialog mProgressDialog;
				// Set by either Cancel button; onPostExecute skips all work when it is true, and
				// onComplete uses it to report a late cancel.
				boolean isCancelled;

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();

					mProgressDialog = new ProgressDialog(HomeActivity.this);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("Loading Data...");
					// This Cancel button covers the XML download stage only; it is replaced once
					// parsing succeeds.
					mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									isCancelled = true;
									cancel(true);
									mProgressDialog.cancel();
									mProgress.setVisibility(View.INVISIBLE);
									mSyncButton.setVisibility(View.VISIBLE);

								}
							});

					mProgressDialog.show();
					mSyncProgressDialog = mProgressDialog;

					// The views are looked up on the first sync and kept in fields for the
					// callbacks that hide and show them later.
					if (mProgress == null)
					{
						mProgress = (ProgressBar) findViewById(R.id.sync_progress_bar);
					}

					if (mSyncButton == null)
					{
						mSyncButton = (ImageView) findViewById(R.id.sync_button);
					}

					mProgress.setVisibility(View.VISIBLE);
					mSyncButton.setVisibility(View.INVISIBLE);
				}

				@Override
				protected List<XMLEntry> doInBackground(String... params)
				{
					XMLDOMParser parser = new XMLDOMParser();
					String urlString = "";
					Document doc = null;
					List<XMLEntry> xmlEntries = null;

					try
					{
						urlString = params[0];
						InputStream stream = downloadUrl(urlString);
						doc = parser.getDocument(stream);

						// A document that fails to parse returns null, which onPostExecute records
						// as an invalid license key.
						if (doc == null)
						{
							return xmlEntries;
						}
						else
						{
							// The parsed document is stored app-wide before its entries are
							// extracted.
							PixeApplication.getApp().setSavedDoc(doc);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						return xmlEntries;
					}

					// Settings entries are read from the first child of the first ChirpePhotoBooth
					// element.
					NodeList nl = doc.getElementsByTagName("ChirpePhotoBooth");
					Node masterNode = nl.item(0).getFirstChild();
					xmlEntries = parser.getXMLEntries(masterNode, false);

					return xmlEntries;
				}

				@Override
				protected void onPostExecute(List<XMLEntry> result)
				{
					if (!isCancelled)
					{
						// The result is stored as temporary settings even when it is null.
						PixeApplication.getApp().setTmpAppSettings(result);

						if (result != null)
						{
							AppSettings.putSettingAttribute("isValidLicenseKey", "true");
							// Second stage: the resource download, whose callbacks report the
							// outcome and restore the sync button.
							mDownloadResourcesTask = new DownloadResourcesTask(new DownloadResourcesTask.DownloadCallback()
							{
								@Override
								public void onStart()
								{

								}

								@Override
								public void onComplete()
								{
									// Finishing the download stops the watchdog and closes its
									// prompt if it is open.
									handler.removeCallbacks(runnable);
									if (dialog != null && dialog.isShowing())
									{
										dialog.dismiss();
									}
									// If Cancel was pressed but the download still finished, the
									// user is told the settings were updated anyway.
									if (isCancelled)
									{
										DialogUtils.displayDialog(HomeActivity.this, "Updated",
												"Sorry we were not able to cancel your request.  The license information has been updated!", "OK");
									}
									mProgressDialog.dismiss();

									if (mProgress != null)
									{
										mProgress.setVisibility(View.INVISIBLE);
									}

									mSyncButton.setVisibility(View.VISIBLE);

								}

								@Override
								public void onCancelled()
								{
									DialogUtils.displayDialog(HomeActivity.this, "Cancelled",
											"The sync was cancelled!", "OK");

								}

								@Override
								public void onSuccess()
								{
									DialogUtils.displayDialog(HomeActivity.this, "Success",
											"The sync completed successfully!", "OK");

								}

								@Override
								public void onError()
								{
									DialogUtils.displayDialog(HomeActivity.this, "Error",
											"The license information failed to be updated!", "OK");

								}
							});

							// The Cancel button is replaced for the download stage: it also
							// removes the watchdog and both cancels and flags the download task.
							mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											handler.removeCallbacks(runnable);
											isCancelled = true;
											mDownloadResourcesTask.cancel(true);
											mProgressDialog.cancel();
											mDownloadResourcesTask.setCancelled(true);
											mProgress.setVisibility(View.INVISIBLE);
											mSyncButton.setVisibility(View.VISIBLE);
											mSyncButton.setEnabled(true);
										}
									});

							mDownloadResourcesTask.execute();
						}
						else
						{
							AppSettings.putSettingAttribute("isValidLicenseKey", "false");
						}
					}
				}

			}.execute(mSyncUrl);

			// Watchdog: if either stage is still running it asks whether to skip; Skip cancels
			// both stages and hides the progress UI, No checks again 30 seconds later.
			runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (syncLicenseTask.getStatus() == AsyncTask.Status.RUNNING
							|| (mDownloadResourcesTask != null && mDownloadResourcesTask.getStatus() == AsyncTask.Status.RUNNING))
					{
						// The key is marked valid before asking, so skipping leaves the previously
						// loaded settings usable.
						AppSettings.putSettingAttribute("isValidLicenseKey", "true");
						dialog = DialogUtils.displayDialog(HomeActivity.this,
								new DialogUtils.IDialogCallback()
								{
									@Override
									public void onPositive()
									{
										syncLicenseTask.cancel(true);
										// A running resource download is cancelled as the sync's own Cancel button does.
										if (mDownloadResourcesTask != null)
										{
											mDownloadResourcesTask.cancel(true);
											mDownloadResourcesTask.setCancelled(true);
										}
										mSyncProgressDialog.dismiss();
										if (mProgress != null)
										{
											mProgress.setVisibility(View.INVISIBLE);
										}
									}

									@Override
									public void onNegative()
									{
										handler.postDelayed(runnable, 30000);
									}
								}, "Sync in progress...",
								"Syncing is taking longer than usual.  Would you like to skip and use previously loaded settings?",
								"Skip", "No");
					}
				}
			};

			// The first check runs 30000 ms after the sync starts.
			handler.postDelayed(runnable, 30000);
		}
	}

	private InputStream downloadUrl(String urlString) throws IOException
	{
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Reads time out after 10 seconds and connecting after 15 seconds.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();

		InputStream inputStream = conn.getInputStream();

		// Any status other than 200 returns null instead of the stream, and that null is passed on
		// to the parser as is.
		if (conn.getResponseCode() != 200)
		{
			inputStream = null;
		}

		return inputStream;
	}

	/**
	 * YES opens SocialCameraActivity with the ResumeTimeout setting; NO only closes the dialog.
	 */
	public void displayDialog(String title, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(getApplicationContext(), SocialCameraActivity.class);
				// ResumeTimeout must hold a decimal number string for Long.parseLong to accept it.
				long timeout = Long.parseLong((String) AppSettings.getSettingAttribute("ResumeTimeout"));
				intent.putExtra("timeout", timeout);
				startActivity(intent);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	private void showPhotoRightsDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// An earlier dialog with the same tag is removed in the same transaction so only one
		// shows; the back-stack entry lets Back dismiss the dialog.
		Fragment prev = fm.findFragmentByTag("filterDialog");

		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.addToBackStack(null);
		PhotoRightsDialogFragment dlg = new PhotoRightsDialogFragment();
		dlg.show(ft, "filterDialog");
	}

	private void initLandingImages()
	{
		// LicensePath must not be null; for "lic/123" the top image path becomes
		// "lic/123/AppImages/landingpagetop_landscape_ipad.png", and only its file name is used to
		// look it up in internal storage.
		String licensePath = AppSettings.getStringSettingAttribute("LicensePath");

		if (!licensePath.endsWith("/"))
		{
			licensePath += "/";
		}

		String landingImageTopLandscape = licensePath + "AppImages/landingpagetop_landscape_ipad.png";
		String landingImageBottomLandscape = licensePath + "AppImages/landingpagebottom_Landscape_ipad.png";

		ImageView landingImageViewTop = (ImageView) findViewById(R.id.landing_page_top);
		ImageView landingImageViewBottom = (ImageView) findViewById(R.id.landing_page_bottom);

		if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(landingImageTopLandscape)))
		{
			File imgFile = IOUtils.getFileFromInternalStorage(IOUtils.getFileNameFromPath(landingImageTopLandscape));

			// When the file is missing the view keeps the image from the layout.
			if (imgFile != null && imgFile.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				landingImageViewTop.setImageBitmap(bitmap);
			}
		}

		if (IOUtils.internalFileExists(IOUtils.getFileNameFromPath(landingImageBottomLandscape)))
		{
			File imgFile = IOUtils.getFileFromInternalStorage(IOUtils
					.getFileNameFromPath(landingImageBottomLandscape));

			if (imgFile != null && imgFile.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				landingImageViewBottom.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (mDetector != null)
		{
			mDetector.onTouchEvent(event);
		}

		// Every touch on the top image is consumed, even without a detector, so the gesture
		// detector receives the whole sequence from the down event on.
		return true;
	}

	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Any exception while reading the events is logged and the fling is reported as not
			// handled.
			try
			{
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// A right-to-left swipe is consumed without any action.
					return true;
				}
				// left to right swipe opens the configuration screen
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// Example: a start x of 100, an end x of 260 and a velocityX of 500 give 160 >
					// 120 and 500 > 200, so the configuration screen opens.
					Intent intent = new Intent(getApplicationContext(),
							ConfigurationActivity.class);
					intent.putExtra("no_history", true);
					startActivity(intent);
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}
	}
}
