/*
 * Presents a setup screen where the operator enters a license key and local overrides for kiosk
 * settings, then launches HomeActivity. decryptString turns the key into an id that forms the
 * settings XML URL. loadLicenseKey downloads and parses that XML in the background, hands the
 * entries to the application object, runs DownloadResourcesTask and refreshes the form when it
 * completes. State that outlives the screen lives in AppSettings: the key, an "isValidLicenseKey"
 * flag, and override values that saveSettings writes and refreshUIElements reads back.
 * showLicenseKeyView and showConfigView toggle the layout, and the override panel's visibility
 * doubles as the state the download callbacks branch on.
 */
package com.brimevik.pixesocial.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.utils.AndroidBug5497Workaround;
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
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigurationActivity extends FragmentActivity {
	
	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean mIsValidKey;
	/**
	 * Receives the entries parsed by DownloadXmlTask when that task finishes.
	 */
	private List<XMLEntry> mEntries;
	
	private EditText mLicenseKeyEditText;
	private EditText mPhotoBoothNameEditText;
	private EditText mCaptionHeaderEditText;
	private EditText mHashTagEditText;
	private EditText mCompleteCaptionEditText;
	private EditText mFacebookAlbumIdEdiText;
	private EditText mSponsorLogoUrlEditText;
	private EditText mEventLogoUrlEditText;
	private EditText mMinHueEditText;
	private EditText mMaxHueEditText;
	private TextView mOverrideTitle;
	private TextView mConfigTitle;
	private Button mLoadLicenseButton;
	private Button mStartButton;
	private Button mSyncButton;
	private View mPhotoBoothNameLabel;
	private View mBottomConfig;
	private View mSocialSharingSwitch;
	private View mGreenScreenSwitch;
	private ProgressBar mProgress;
	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean mIsOnLoad = true;
	/**
	 * Set to true by sync and to false by startLoadLicense and startPixe(View); the download
	 * callbacks do not read it.
	 */
	private boolean mIsOnSync = false;
	/**
	 * Set when the home screen should open after loading; DownloadResourcesTask.onComplete and the
	 * cached-key branch consume it and reset it to false, and sync clears it so a plain sync never
	 * launches.
	 */
	private boolean mStartPixe = false;
	
	/**
	 * Held as a field so the slow-sync runnable can check its status and the replaced Cancel
	 * button can cancel it.
	 */
	private DownloadResourcesTask mDownloadResourcesTask;
	
	/**
	 * Error dialog from the invalid-key paths; refreshUIElements checks it so a second error
	 * dialog is not stacked on one already showing.
	 */
	private Dialog mDialog;



	/**
	 * Passing null to super.onCreate means the framework restores no saved instance state; the
	 * form is rebuilt from AppSettings instead. A key already marked valid only refreshes the
	 * form, and anything else goes through loadLicenseKey, which does nothing for an empty key.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_configuration);
		AndroidBug5497Workaround.assistActivity(this);
		
		
		mBottomConfig = findViewById(R.id.override_config);
		mPhotoBoothNameLabel = findViewById(R.id.photo_booth_name_label);
		mStartButton = (Button)findViewById(R.id.start_button);
		mSyncButton = (Button)findViewById(R.id.sync_button);
		mLoadLicenseButton = (Button)findViewById(R.id.load_license_button);
		mOverrideTitle = (TextView)findViewById(R.id.override_title);
		mConfigTitle = (TextView)findViewById(R.id.config_title);
		
		
		// Init UI elements
		initUIElements();
		
		// Loading shared preferences
		mLicenseKeyEditText.setText((String)AppSettings.getSettingAttribute("license_key"));
		
		DownloadXmlTask task = new DownloadXmlTask();
		
		String licenseKey = mLicenseKeyEditText.getText().toString();

		String isValidLicenseKeyStr = (String)AppSettings.getSettingAttribute("isValidLicenseKey");

		if (isValidLicenseKeyStr != null && isValidLicenseKeyStr.equals("true")) {
			populateSettings();
		} else {
			loadLicenseKey(licenseKey);
		}
		
	}

	/**
	 * Picks the layout from the stored key alone: an empty or missing key shows the license-entry
	 * form, and any other key shows the config form, even if it has not been validated yet.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		String licenseKey = (String)AppSettings.getSettingAttribute("license_key");
		if (licenseKey == null || licenseKey.equals("")) {
			showLicenseKeyView();
		} else {
			showConfigView();
		}
	}
	
	/**
	 * Persists the key field and every override field each time the screen leaves the foreground,
	 * so edits survive without pressing a button.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		String licenseKey = mLicenseKeyEditText.getText().toString();
		saveLicenseKey(licenseKey);
		saveSettings();
	}

	
	/**
	 * When the launching intent carries "no_history" set to true, the back press is swallowed and
	 * the activity stays open; otherwise default back handling runs.
	 */
	@Override
	public void onBackPressed(){		
		Boolean noReturn = getIntent().getBooleanExtra("no_history", false); 
		if (!noReturn) {
			super.onBackPressed();
			return;
		} 
	}
	
	
	private void loadLicenseKey(String licenseKey) {

		// Only if there is a key, we'll attempt to hit the server.
		if (licenseKey != null && !licenseKey.trim().equals("")) {
			String settingsId = decryptString(licenseKey);
			final String settingsUrl = String.format("http://settings.example/PhotoKiosk/%s/settings.xml", settingsId);
			// The Handler is created on the calling (UI) thread, so the delayed slow-sync runnable
			// below runs on that thread and can show dialogs.
			final Handler handler = new Handler();
			
			// AsyncTask.execute returns the task itself, so this variable refers to the running
			// task, and the runnable polls its status.
			final AsyncTask<String, Void, List<XMLEntry>> loadLicenseTask = new AsyncTask<String, Void, List<XMLEntry>>(){

				private ProgressDialog mProgressDialog;
				private boolean isCancelled;
				private TimerTask skipSyncTask;
				private DialogUtils.IDialogCallback dialogCallback;
				
				private boolean isSyncing;
				
				public ConfigurationActivity getActivity() {
					return ConfigurationActivity.this;
				}
				

				
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Set here but not read elsewhere.
					isSyncing = true;
					
					mSyncButton.setEnabled(false);
					mStartButton.setEnabled(false);
					
					mProgressDialog = new ProgressDialog(getActivity());
	                mProgressDialog.setCancelable(false);
	                mProgressDialog.setMessage("Loading Data...");
	                
	                // This first Cancel button only stops the XML download; once the XML arrives,
	                // onPostExecute replaces it with one that stops the resource download.
	                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        isCancelled = true;
	                        // cancel(true) interrupts doInBackground; the isCancelled flag is what
	                        // makes onPostExecute skip its work if the result still arrives.
	                        cancel(true);
	                        // cancel AsyncTask
	                        mProgressDialog.cancel();
	                        if (mProgress != null) {
								mProgress.setVisibility(View.INVISIBLE);
							}
	                        mSyncButton.setEnabled(true);
	            			mStartButton.setEnabled(true);
	                    }
	                });
	                mProgressDialog.show();
				}
				@Override
				protected List<XMLEntry> doInBackground(String... params) {
					XMLDOMParser parser = new XMLDOMParser();
					List<XMLEntry> entries = null;
					Document doc = null;
					try {

						String url = (String) params[0];
						InputStream is = downloadUrl(url);

						if (is != null) {
							doc = parser.getDocument(is);
							
							// The whole parsed Document is kept on the application object before
							// the entries are extracted.
							PixeApplication.getApp().setSavedDoc(doc);
							
							NodeList nodeList = doc.getElementsByTagName("ChirpePhotoBooth");
							// Entries are read starting from the first child of the first
							// "ChirpePhotoBooth" element in the document.
							Node n = nodeList.item(0).getFirstChild();
							entries = parser.getXMLEntries(n, false);
							
						}

					} catch (IOException e) {
						e.printStackTrace();
					} 
					return entries;
				}
				@Override
				protected void onPostExecute(List<XMLEntry> result) {
					if (!isCancelled) {
						// The application's temporary settings are replaced even when result is
						// null.
						PixeApplication.getApp().setTmpAppSettings(result);
						
						String licenseKey = mLicenseKeyEditText.getText().toString();
						// Checked before the branch below so a failed download can still fall back
						// to settings saved under this key on an earlier success.
						Boolean isCachedLicenseKey = AppSettings.isLicenseKeyCached(licenseKey);

						// Three outcomes: fresh data starts the resource download, no data with a
						// previously cached key falls back to saved settings, and no data with an
						// uncached key marks the key invalid.
						if (result != null) {
							AppSettings.putSettingAttribute("isValidLicenseKey", "true");
							// Recording the key as cached is what later lets a failed or slow load
							// fall back to saved settings.
							AppSettings.setLicenseKeyCached(licenseKey);
								mDownloadResourcesTask = new DownloadResourcesTask(new DownloadResourcesTask.DownloadCallback() {
									
									@Override
									public void onStart() {
										
									}
									
									@Override
									public void onCancelled() {
										DialogUtils.displayDialog(getActivity(), "Cancelled", "The sync was cancelled!", "OK");	
									}
									
									@Override
									public void onComplete() {
										// Stops the pending slow-sync prompt and closes it if it
										// is already showing, because the sync has finished.
										handler.removeCallbacks(runnable);
										
										if (dialog != null && dialog.isShowing()) {
											dialog.dismiss();
										}
										
										// isCancelled is true here if Cancel was pressed but the
										// resource task still reached completion, so the user is
										// told the update went through anyway.
										if (isCancelled) {
											DialogUtils.displayDialog(getActivity(), "Updated", "Sorry we were not able to cancel your request.  The license information has been updated!", "OK");	
										}
										
										mProgressDialog.dismiss();
										mSyncButton.setEnabled(true);
										mStartButton.setEnabled(true);
			                            
										if (mProgress != null) {
											mProgress.setVisibility(View.INVISIBLE);
										}
										// A visible panel means the config form is already on
										// screen, so only its contents refresh, and a pending
										// start opens the home screen. An invisible panel means
										// the user came from key entry, so the config form is
										// revealed.
										if (mBottomConfig.getVisibility() == View.VISIBLE) {
											populateSettings();
											if (mStartPixe) {
												mStartPixe = false;
												startPixe();
											}
										} else if (mBottomConfig.getVisibility() == View.INVISIBLE) {
											populateSettings();
											showConfigView();
										}
									}
									
									@Override
									public void onSuccess() {
										DialogUtils.displayDialog(getActivity(), "Success", "The license information has been updated!", "OK");
									}
									
									@Override
									public void onError() {
										DialogUtils.displayDialog(getActivity(), "Error", "The license information failed to be updated!", "OK");
									}
								});
								
								// Replaces the XML-stage Cancel button, since that task has
								// finished. Both cancel(true) and setCancelled(true) are called on
								// the resource task, and the timer is removed so the skip prompt
								// cannot appear after cancelling.
								mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) {
				                    	handler.removeCallbacks(runnable);
				                    	isCancelled = true;
				                        mDownloadResourcesTask.cancel(true);
				                        // cancel AsyncTask
				                        mProgressDialog.cancel();
				                        mDownloadResourcesTask.setCancelled(true);
				                        if (mProgress != null) {
				                        	mProgress.setVisibility(View.INVISIBLE);
				                        }
				                        mSyncButton.setEnabled(true);
				            			mStartButton.setEnabled(true);
				                    }
				                });

								
								mDownloadResourcesTask.execute();
						} else if (isCachedLicenseKey) {
							
							if (mProgress != null) {
								mProgress.setVisibility(View.INVISIBLE);
							}
							
							AppSettings.putSettingAttribute("isValidLicenseKey", "true");
							// On a visible config form with a pending start, the user chooses
							// whether to launch with saved settings. Without a pending start, a
							// notice about the saved data is shown. From key entry, the config
							// form opens first.
							if (mBottomConfig.getVisibility() == View.VISIBLE) {
								populateSettings();	
								if (mStartPixe) {
									mStartPixe = false;
									DialogUtils.displayDialog(getActivity(), new DialogUtils.IDialogCallback() {
										
										@Override
										public void onPositive() {
											
											startPixe();
										}
										
										@Override
										public void onNegative() {
											
										}
									}, "Error", "There was a problem loading the data for this License Key.  Would you like to start Pixe Social with saved settings?", "Yes", "No");	
								} else {
									DialogUtils.displayDialog(getActivity(), "Error", "There was a problem loading the data for this License Key.  Loading saved data.", "OK");	
								}
							} else if (mBottomConfig.getVisibility() == View.INVISIBLE) {
								populateSettings();
								showConfigView();
								DialogUtils.displayDialog(getActivity(), "Error", "There was a problem loading the data for this License Key.  Loading saved data.", "OK");	
							}

							
						} else if (result == null) {
							
							if (mProgress != null) {
								mProgress.setVisibility(View.INVISIBLE);
							}
							
							// The key is marked invalid. On the config form the current entries
							// are still saved and refreshed, and refreshUIElements then shows the
							// key form and an error because the flag is false.
							AppSettings.putSettingAttribute("isValidLicenseKey", "false");
							if (mBottomConfig.getVisibility() == View.VISIBLE) {

								saveLicenseKey(licenseKey);
								saveSettings();
								populateSettings();

							} else {
								String msg = getString(R.string.error_message); 
								// The network-specific message replaces the generic one when no
								// connection is available.
								if(!NetworkUtil.checkNetworkConnection(getApplicationContext())) {
									msg = getString(R.string.network_error_message);
								} 
								mDialog = showErrorDialog(getString(R.string.error), msg);
							}
						}
					}

				}
			}.execute(settingsUrl);
			
			
			
			runnable = new Runnable() {
				
				@Override
				public void run() {
					
					// Fires 20 s after the load starts. It only prompts while the XML task or the
					// resource task is still running and the key was cached by an earlier success;
					// otherwise it does nothing and is not rescheduled.
					if ((loadLicenseTask.getStatus() == AsyncTask.Status.RUNNING || (mDownloadResourcesTask != null && mDownloadResourcesTask.getStatus() == AsyncTask.Status.RUNNING)) && AppSettings.isLicenseKeyCached(licenseKey)) {
						// The key is marked valid before the user answers, so choosing Skip
						// refreshes the form against the cached settings.
						AppSettings.putSettingAttribute("isValidLicenseKey", "true");
						
						dialog = DialogUtils.displayDialog(ConfigurationActivity.this, new DialogUtils.IDialogCallback() {
							
							@Override
							public void onPositive() {
								// Skip cancels only the XML task; a resource task that is already
								// running keeps going, and its onComplete can still refresh the
								// form later.
								loadLicenseTask.cancel(true);
								if (mProgress != null) {
									mProgress.setVisibility(View.INVISIBLE);
								}
								populateSettings();
							}
							
							@Override
							public void onNegative() {
								// Choosing No re-arms the same check for another 20 s, so the
								// prompt can repeat for as long as a task runs.
								handler.postDelayed(runnable, 20000);
							}
						}, "Sync in progress...", "Syncing is taking longer than usual.  Would you like to skip and use previously loaded settings?", "Skip", "No");
					}
					
				}
			};
			handler.postDelayed(runnable, 20000);
		}
	}
	/**
	 * Both are shared between the slow-sync runnable and the DownloadResourcesTask callback, which
	 * cancels the runnable and dismisses this dialog. Each loadLicenseKey call overwrites them.
	 */
	private Dialog dialog;
	private Runnable runnable;
	
	/**
	 * Binds the form fields and writes the package's versionName into the version label; a
	 * NameNotFoundException only leaves the label unchanged.
	 */
	@SuppressLint("NewApi")
	private void initUIElements() {
		mLicenseKeyEditText = (EditText)findViewById(R.id.license_key);
		mPhotoBoothNameEditText = (EditText)findViewById(R.id.photo_booth_name);
		mCaptionHeaderEditText = (EditText)findViewById(R.id.caption_header);
		mHashTagEditText = (EditText)findViewById(R.id.hash_tag);
		mCompleteCaptionEditText = (EditText)findViewById(R.id.complete_caption);
		mFacebookAlbumIdEdiText = (EditText)findViewById(R.id.facebook_album);
		mSponsorLogoUrlEditText = (EditText)findViewById(R.id.sponsor_logo);
		mEventLogoUrlEditText = (EditText)findViewById(R.id.event_logo);
		mMinHueEditText = (EditText)findViewById(R.id.min_hue);
		mMaxHueEditText = (EditText)findViewById(R.id.max_hue);

		// Held as plain View because the layout may supply either a Switch or a CheckBox; each use
		// tries Switch first and falls back to CheckBox.
		mSocialSharingSwitch = findViewById(R.id.social_sharing);
		mGreenScreenSwitch = findViewById(R.id.green_screen);

		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    String version = pInfo.versionName;
		    TextView tv = (TextView) findViewById(R.id.version_number);
		    tv.setText("Version: " + version);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Loads the form from AppSettings. Each field prefers the locally overridden value. For
	 * caption fields the override becomes the text and the downloaded value the hint, so clearing
	 * the text reveals the downloaded default. An admin "Edit" attribute other than "Yes" disables
	 * the field and its label, and a missing attribute leaves the field enabled.
	 */
	@SuppressLint("NewApi")
	private void refreshUIElements() {
		boolean isValidLicenseKey = AppSettings.getSettingAttribute("isValidLicenseKey").equals("true");
		
		// Any stored flag other than "true" switches to key entry and shows an error, unless an
		// error dialog from the invalid-key path is already on screen.
		if (!isValidLicenseKey) {
			showLicenseKeyView();
			if (mDialog == null || !mDialog.isShowing()) {
				String msg = getString(R.string.error_message); 
				if(!NetworkUtil.checkNetworkConnection(getApplicationContext())) {
					msg = getString(R.string.network_error_message);
				} 
				mDialog = showErrorDialog(getString(R.string.error), msg);	
			}
		} else {
			showConfigView();
		}
		
		
			String licenseKey = (String)AppSettings.getSettingAttribute("license_key");
			if (licenseKey != null) {
				mLicenseKeyEditText.setText((String)AppSettings.getSettingAttribute("license_key"));
			}

			// The name falls back to the plain stored setting when no override exists; if neither
			// exists, the field keeps whatever text it had.
			String photoBoothName = AppSettings.getOverriddenAttribute("Name", null);
			if (photoBoothName != null) {
				mPhotoBoothNameEditText.setText(photoBoothName);
			} else {
				String savedPhotoBoothName = (String)AppSettings.getSettingAttribute("Name");
				if(savedPhotoBoothName != null){
					mPhotoBoothNameEditText.setText(savedPhotoBoothName);	
				}
			}
			
			String captionHeading = AppSettings.getOverriddenAttribute("CaptionHeadingText", null);
			if (captionHeading != null && !captionHeading.equals("")) {
				mCaptionHeaderEditText.setText(captionHeading);	
				captionHeading = AppSettings.getStringSettingAttribute("CaptionHeading", "Text");
				mCaptionHeaderEditText.setHint(captionHeading);	
			} else {
				mCaptionHeaderEditText.setText("");
				captionHeading = AppSettings.getStringSettingAttribute("CaptionHeading", "Text");
				mCaptionHeaderEditText.setHint(captionHeading);
			}
			
			String hashTag = AppSettings.getOverriddenAttribute("CaptionHashtagText", null);
			if (hashTag != null && !hashTag.equals("")) {
				mHashTagEditText.setText(hashTag);	
				hashTag = AppSettings.getStringSettingAttribute("CaptionHashtag", "Text");
				mHashTagEditText.setHint(hashTag);	
			} else {
				mHashTagEditText.setText("");
				hashTag = AppSettings.getStringSettingAttribute("CaptionHashtag", "Text");
				mHashTagEditText.setHint(hashTag);	
			}
			
			
			
			String adminHashtagEdit = AppSettings.getStringSettingAttribute("AdminMessageHashTag", "Edit");
			boolean isAdminHashtagEditEnabled = true; 
			if (adminHashtagEdit != null) {
				isAdminHashtagEditEnabled = adminHashtagEdit.equals("Yes");
			}
			mHashTagEditText.setEnabled(isAdminHashtagEditEnabled);
			findViewById(R.id.hash_tag_label).setEnabled(isAdminHashtagEditEnabled);
			
			
			
			// Album, sponsor and event fields are only overwritten when an override exists, so a
			// missing override leaves their current text in place.
			String albumId = AppSettings.getOverriddenAttribute("AlbumID", null);
			if (albumId != null) {
				mFacebookAlbumIdEdiText.setText(albumId);	
			}
			
			String adminFacebookAlbumIdEdit = AppSettings.getStringSettingAttribute("AdminFacebookAlbumID", "Edit");
			boolean isAdminFacebookAlbumIdEditEnabled = true;
			if (adminFacebookAlbumIdEdit != null) {
				isAdminFacebookAlbumIdEditEnabled = adminFacebookAlbumIdEdit.equals("Yes");
			}
			mFacebookAlbumIdEdiText.setEnabled(isAdminFacebookAlbumIdEditEnabled);
			findViewById(R.id.facebook_album_label).setEnabled(isAdminFacebookAlbumIdEditEnabled);
			

			String captionBody = AppSettings.getOverriddenAttribute("CaptionBodyText", null);
			if (captionBody != null && !captionBody.equals("")) {
				mCompleteCaptionEditText.setText(captionBody);
				captionBody = AppSettings.getStringSettingAttribute("CaptionBody", "Text");
				mCompleteCaptionEditText.setHint(captionBody);	
			} else {
				mCompleteCaptionEditText.setText("");
				captionBody = AppSettings.getStringSettingAttribute("CaptionBody", "Text");
				mCompleteCaptionEditText.setHint(captionBody);
			}

			String sponsorImage = AppSettings.getOverriddenAttribute("SponsorImageURL", null);
			if (sponsorImage != null) {
				mSponsorLogoUrlEditText.setText(sponsorImage);	
			}
			
			String adminSponsorImageEdit = AppSettings.getStringSettingAttribute("AdminSponsorLogoURL", "Edit");
			boolean isAdminSponsorImageEdit = true;
			if (adminSponsorImageEdit != null) {
				isAdminSponsorImageEdit = adminSponsorImageEdit.equals("Yes");
			}
			mSponsorLogoUrlEditText.setEnabled(isAdminSponsorImageEdit);
			findViewById(R.id.sponsor_logo_label).setEnabled(isAdminSponsorImageEdit);
			
			String eventImage = AppSettings.getOverriddenAttribute("EventImageURL", null);
			if (eventImage != null) {
				mEventLogoUrlEditText.setText(eventImage);	
			}
			String adminEventImageEdit = AppSettings.getStringSettingAttribute("AdminEventLogoURL", "Edit");
			boolean isAdminEventImageEdit = true;
			if (adminEventImageEdit != null) {
				isAdminEventImageEdit = adminEventImageEdit.equals("Yes");
			}
			mEventLogoUrlEditText.setEnabled(isAdminEventImageEdit);	
			findViewById(R.id.event_logo_label).setEnabled(isAdminEventImageEdit);
			
			// If nothing was saved, the hue range defaults to 90 and 180.
			String minHue = (String)AppSettings.getSettingAttributeDef("min_hue", "90");
			if (minHue != null) {
				mMinHueEditText.setText(minHue);	
			}
			String maxHue = (String)AppSettings.getSettingAttributeDef("max_hue", "180");
			if (maxHue != null) {
				mMaxHueEditText.setText(maxHue);	
			}
			
			// Visibility of the share screen is resolved from the override first, then the
			// downloaded "IncludeShareScreen"/"Show" attribute, and defaults to shown when both
			// are missing.
			String shareScreenShowStr = AppSettings.getOverriddenAttribute("IncludeShareScreen", null);
			boolean shareScreenShow = true;
			if (shareScreenShowStr != null) {
				shareScreenShow = shareScreenShowStr.equals("Yes");
			} else {
				shareScreenShowStr = (String)AppSettings.getSettingAttribute("IncludeShareScreen", "Show");
				if (shareScreenShowStr != null) {
					shareScreenShow = shareScreenShowStr.equals("Yes");
				}
			}
			
			
			try {
				((Switch)mSocialSharingSwitch).setChecked(shareScreenShow);
			} catch (ClassCastException e) {
				((CheckBox)mSocialSharingSwitch).setChecked(shareScreenShow);
			}
            
			
			String shareScreenEditStr = (String)AppSettings.getSettingAttribute("AdminIncludeShareScreen", "Edit");
			boolean shareScreenEdit = true;
			if (shareScreenEditStr != null) {
				shareScreenEdit = shareScreenEditStr.equals("Yes");
			}
			 
			try {
				((Switch)mSocialSharingSwitch).setEnabled(shareScreenEdit);
				findViewById(R.id.social_sharing_label).setEnabled(shareScreenEdit);
			} catch (ClassCastException e) {
				((CheckBox)mSocialSharingSwitch).setEnabled(shareScreenEdit);
				findViewById(R.id.social_sharing_label).setEnabled(shareScreenEdit);
			}		
			
			
			
			// Reads the override "AdminGreenScreenShow", which saveSettings writes, and falls back
			// to the downloaded "AdminGreenScreen"/"Show" attribute.
			String greenScreenShowStr = AppSettings.getOverriddenAttribute("AdminGreenScreenShow", null);
			boolean greenScreenShow = true;
			if (greenScreenShowStr != null) {//this checks the override first 
				greenScreenShow = greenScreenShowStr.equals("Yes");
			} else {
				greenScreenShowStr = (String)AppSettings.getSettingAttribute("AdminGreenScreen", "Show");
				if (greenScreenShowStr != null) {
					greenScreenShow = greenScreenShowStr.equals("Yes");
				}
			}
			
			String greenScreenEditStr = (String)AppSettings.getSettingAttribute("AdminGreenScreen", "Edit");
			boolean greenScreenEdit = true;
			if (greenScreenEditStr != null) {
				greenScreenEdit = greenScreenEditStr.equals("Yes");
			}
			 

			try {
				((Switch)mGreenScreenSwitch).setEnabled(greenScreenEdit);
				((Switch)mGreenScreenSwitch).setChecked(greenScreenShow);
				findViewById(R.id.green_screen_label).setEnabled(greenScreenEdit);
			} catch (ClassCastException e) {
				((CheckBox)mGreenScreenSwitch).setEnabled(greenScreenEdit);
				((CheckBox)mGreenScreenSwitch).setChecked(greenScreenShow);
				findViewById(R.id.green_screen_label).setEnabled(greenScreenEdit);
			}		
	
	}
	
	/**
	 * Shows a one-button dialog and returns it, so callers can later check whether it is still
	 * showing.
	 */
	private Dialog showErrorDialog(String title, String message) {
		return DialogUtils.displayDialog(this, title, message, "OK");
	}


	/**
	 * Downloads and parses with XmlParser, and the finally block closes the stream even when
	 * parsing throws. A null stream from a non-200 response is passed to the parser as is.
	 */
	private List<XMLEntry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		// Instantiate the parser
		XmlParser xmlParser = new XmlParser();
		List<XMLEntry> entries = null;

		try {
			stream = downloadUrl(urlString);        
			entries = xmlParser.parse(stream);
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			if (stream != null) {
				stream.close();
			} 
		}

		return entries;
	}

	/**
	 * Opens a GET with a 15 s connect timeout and a 10 s read timeout, and returns the response
	 * stream only for status 200, otherwise null. The caller owns the returned stream.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = null;
		InputStream is = null;
		InputStream is2 = null;

			url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();

			is = conn.getInputStream();
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				is2 = is;
			} 

			return is2;

	}

	/**
	 * Background counterpart of loadXmlFromNetwork: any IO or parse failure yields null, which is
	 * stored into mEntries on the UI thread.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<XMLEntry>> {
		@Override
		protected List<XMLEntry> doInBackground(String... urls) {
			try {
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return null;
			} catch (XmlPullParserException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<XMLEntry> result) {
			mEntries = result;

		}
	}


	/**
	 * Button handler on the key-entry form. It finds the progress bar on first use, shows it,
	 * saves the typed key and validates it.
	 */
	public void startLoadLicense(View view) {
		if (mProgress == null) {
			mProgress = (ProgressBar) findViewById(R.id.sync_progress_bar);
		}
		
		mProgress.setVisibility(View.VISIBLE);
		
		mIsOnSync = false;
		saveLicenseKey(mLicenseKeyEditText.getText().toString());
		loadLicenseKey(mLicenseKeyEditText.getText().toString());
	}
	
	/**
	 * Button handler for starting the kiosk. When the typed key equals the saved key and that key
	 * is marked valid, it saves, refreshes and launches at once. Otherwise it saves and
	 * revalidates, and a later launch depends on mStartPixe.
	 */
	public void startPixe(View view) {
		if (mProgress == null) {
			mProgress = (ProgressBar) findViewById(R.id.sync_progress_bar);
		}
		
		mProgress.setVisibility(View.VISIBLE);
		
		mIsOnSync = false;
		String currentLicenseKey = mLicenseKeyEditText.getText().toString();
		String savedLicenseKey = (String)AppSettings.getSettingAttribute("license_key");
		String isValidLicenseKeyStr = (String)AppSettings.getSettingAttribute("isValidLicenseKey");
		
		if (isValidLicenseKeyStr != null && isValidLicenseKeyStr.equals("true") && currentLicenseKey.equals(savedLicenseKey)) {
			saveSettings();
			populateSettings();
			mStartPixe = true;
			startPixe();
		} else {
			saveSettings();
			saveLicenseKey(currentLicenseKey);
			loadLicenseKey(currentLicenseKey);	
		}
	}
	
	/**
	 * ResumeTimeout defaults to 120 when unset; a value that is not an integer makes
	 * Integer.parseInt throw NumberFormatException. The decoded settings id is passed to
	 * HomeActivity as "sync_url".
	 */
	public void startPixe() {
		int timeout = 120;
		String timeoutStr = (String) AppSettings.getSettingAttribute("ResumeTimeout");
		if (timeoutStr != null) {
			timeout = Integer.parseInt(timeoutStr);
		}
		String licenseKey = (String)AppSettings.getSettingAttribute("license_key");
		String syncUrl = decryptString(licenseKey);
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("timeout", timeout);
		intent.putExtra("sync_url", syncUrl);
		startActivity(intent);
	}
	
	/**
	 * Only delegates to refreshUIElements.
	 */
	private void populateSettings() {
		refreshUIElements();
	}
	
	/**
	 * Writes the form back as overrides. An empty field removes its override, so the downloaded
	 * value applies again. The name is always written, even when empty. Any exception from this
	 * block is swallowed.
	 */
	@SuppressLint("NewApi")
	private void saveSettings() {
		try{
			String photoBoothName = mPhotoBoothNameEditText.getText().toString();
			String captionHeader = mCaptionHeaderEditText.getText().toString();
			String hashTag = mHashTagEditText.getText().toString();
			String facebookAlbumId = mFacebookAlbumIdEdiText.getText().toString();
			String captionBody = mCompleteCaptionEditText.getText().toString();
			String sponsorLogoUrl = mSponsorLogoUrlEditText.getText().toString();
			String eventLogoUrl = mEventLogoUrlEditText.getText().toString();
			String minHue = mMinHueEditText.getText().toString();
			String maxHue = mMaxHueEditText.getText().toString();
			
			// Both toggles are stored as the strings "Yes"/"No" because refreshUIElements compares
			// against "Yes".
			String shareSocial = "Yes";
			String greenScreen = "Yes";
			
			try {
				if (((Switch)mSocialSharingSwitch).isChecked()) {
					shareSocial = "Yes";
				} else {
					shareSocial = "No";
				}
			} catch (ClassCastException e) {
				if (((CheckBox)mSocialSharingSwitch).isChecked()) {
					shareSocial = "Yes";
				} else {
					shareSocial = "No";
				}
			}
			
			try {
				if (((Switch)mGreenScreenSwitch).isChecked()) {
					greenScreen = "Yes";
				} else {
					greenScreen = "No";
				}
			} catch (ClassCastException e) {
				if (((CheckBox)mGreenScreenSwitch).isChecked()) {
					greenScreen = "Yes";
				} else {
					greenScreen = "No";
				}
			}
			
			
			
			AppSettings.putOverridenSettingAttribute("Name", photoBoothName);
				if (captionHeader != null && !captionHeader.equals("")) {
					AppSettings.putOverridenSettingAttribute("CaptionHeadingText", captionHeader);
				} else {
					AppSettings.removeOverridenSetting("CaptionHeadingText");
				}
				if (hashTag != null && !hashTag.equals("")) {
					AppSettings.putOverridenSettingAttribute("CaptionHashtagText", hashTag);
				} else {
					AppSettings.removeOverridenSetting("CaptionHashtagText");
				}
				if (facebookAlbumId != null && !facebookAlbumId.equals("")) {
					AppSettings.putOverridenSettingAttribute("AlbumID", facebookAlbumId);
				} else {
					AppSettings.removeOverridenSetting("AlbumID");
				}
				if (captionBody != null && !captionBody.equals("")) {
					AppSettings.putOverridenSettingAttribute("CaptionBodyText", captionBody);
				} else {
					AppSettings.removeOverridenSetting("CaptionBodyText");
				}
				if (sponsorLogoUrl != null && !sponsorLogoUrl.equals("")) {
					if (!sponsorLogoUrl.contains("http://") && !sponsorLogoUrl.contains("https://")) {
						sponsorLogoUrl = "http://" + sponsorLogoUrl;
					}
					AppSettings.putOverridenSettingAttribute("SponsorImageURL", sponsorLogoUrl);
				} else {
					AppSettings.removeOverridenSetting("SponsorImageURL");
				}
				if (eventLogoUrl != null && !eventLogoUrl.equals("")) {
					if (!eventLogoUrl.contains("http://") && !eventLogoUrl.contains("https://")) {
						eventLogoUrl = "http://" + eventLogoUrl;
					}
					AppSettings.putOverridenSettingAttribute("EventImageURL", eventLogoUrl);
				} else {
					AppSettings.removeOverridenSetting("EventImageURL");
				}
				
				// A blank hue field keeps the previously saved value rather than clearing it; the
				// text is stored without numeric checks.
				if (minHue != null && !minHue.equals("")) {
					AppSettings.putSettingAttribute("min_hue", minHue);
				}
				if (maxHue != null && !maxHue.equals("")) {
					AppSettings.putSettingAttribute("max_hue", maxHue);
				}
				
				AppSettings.putOverridenSettingAttribute("IncludeShareScreen", shareSocial);
				AppSettings.putOverridenSettingAttribute("AdminGreenScreenShow", greenScreen);
				
		} catch (Exception e) {
			
		}
	}
	
	private void saveLicenseKey(String licenseKey) {
		AppSettings.putSettingAttribute("license_key", licenseKey);
	}
	
	/**
	 * Button handler for re-downloading settings. Saving before loadLicenseKey means the current
	 * form survives the refresh that onComplete triggers.
	 */
	public void sync(View view) {
		mIsOnSync = true;
		mStartPixe = false;
		if (mProgress == null) {
			mProgress = (ProgressBar) findViewById(R.id.sync_progress_bar);
		}
		
		mProgress.setVisibility(View.VISIBLE);
		
		
		String licenseKey = mLicenseKeyEditText.getText().toString();
		saveLicenseKey(licenseKey);
		saveSettings();
		loadLicenseKey(licenseKey);				
	}
	
	/**
	 * Decodes the license key into the settings id used in the settings URL.
	 * 
	 * @param licenseKey
	 * @return String
	 */
	private String decryptString(String licenseKey) {
		// Only digits and A–Z are shifted; any other character is copied unchanged and does not
		// advance the cipher position. Output length equals input length.
		String returnString = "";
		
		// The key is upper-cased first, so lower-case letters decode the same as upper-case ones.
		String licenseKeyUpperCase = licenseKey.toUpperCase(Locale.getDefault());

		final String cipher = "54389062";

		// Digits and letters form one ring of 36 symbols, 0–9 then A–Z, and each symbol moves back
		// along that ring by the current cipher digit.
		int nextCharInt, nextCipherInt;
		char nextChar;

		int nextCipherDigit = 0;

		for(int i = 0; i < licenseKey.length(); i++) {
			nextCharInt = licenseKeyUpperCase.charAt(i);

			//Get the value of the next cipher (subtract 48 to convert char to int)
			nextCipherInt = cipher.charAt(nextCipherDigit) - 48;

			//If nextChar is a number
			if(nextCharInt >= 48 && nextCharInt <= 57) {
				//Decoding step
				nextCharInt -= nextCipherInt;

				//If overflow, set to correct range
				if(nextCharInt < 48) {
					// A digit pushed below '0' wraps to the top of the letters. With a cipher
					// digit of 3, '1' (49) becomes 46, and 90 - (48 - 46 - 1) = 89, giving 'Y'.
					nextCharInt = 90 - (48 - nextCharInt - 1);
				}
				nextCipherDigit++;
				//If nextChar is a letter
			} else if(nextCharInt >= 65 && nextCharInt <= 90) {
				//Decoding step
				nextCharInt -= nextCipherInt;

				//If overflow, set to correct range
				if(nextCharInt < 65) {
					// A letter pushed below 'A' wraps to the top of the digits. With a cipher
					// digit of 3, 'B' (66) becomes 63, and 57 - (65 - 63 - 1) = 56, giving '8'.
					nextCharInt = 57 - (65 - nextCharInt - 1);
				}
				nextCipherDigit++;
			}

			//Reset the cipher-char tracking
			if(nextCipherDigit >= cipher.length()) {
				// The cipher digits repeat cyclically across the key.
				nextCipherDigit = 0;
			}

			//Typecast nextCharInt back to char
			nextChar = (char)nextCharInt;
			returnString += String.format("%s", nextChar);
		}
		
		
		return returnString;
	}
	
	
	/**
	 * Making the override panel INVISIBLE (not GONE) matters, because the loadLicenseKey callbacks
	 * compare against View.INVISIBLE to detect that the user came from key entry.
	 */
	private void showLicenseKeyView() {
		mBottomConfig.setVisibility(View.INVISIBLE);
		
		mOverrideTitle.setText(getString(R.string.demo_message));
		mConfigTitle.setText(R.string.enter_license_key);

		
		mPhotoBoothNameLabel.setVisibility(View.INVISIBLE);
		
		mPhotoBoothNameEditText.setVisibility(View.INVISIBLE);
		
		mStartButton.setVisibility(View.INVISIBLE);
		mLoadLicenseButton.setVisibility(View.VISIBLE);
		mSyncButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reverses showLicenseKeyView, and the VISIBLE panel tells the download callbacks the config
	 * form is already on screen.
	 */
	private void showConfigView() {
		mBottomConfig.setVisibility(View.VISIBLE);
		
		mOverrideTitle.setText(getString(R.string.override_form));
		mConfigTitle.setText(R.string.photo_booth_config);
		
		mPhotoBoothNameLabel.setVisibility(View.VISIBLE);

		mPhotoBoothNameEditText.setVisibility(View.VISIBLE);
		
		mStartButton.setVisibility(View.VISIBLE);
		mLoadLicenseButton.setVisibility(View.INVISIBLE);
		mSyncButton.setVisibility(View.VISIBLE);
	}
}
