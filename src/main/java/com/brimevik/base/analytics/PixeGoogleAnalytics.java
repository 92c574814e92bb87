/*
 * Turns app events into Google Analytics events. Each public send method reads the license key,
 * user id and kiosk name from AppSettings, formats them into a label and passes its own category
 * to sendEvent. sendEvent builds the event map and hands it to one shared static tracker.
 * setTracker can replace that tracker at any time.
 */
package com.brimevik.base.analytics;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brimevik.PixeApplication;
import com.brimevik.base.utils.AppSettings;

import java.util.Map;

/**
 * 
 * @description Static wrapper to centrally manage GoogleAnalytics
 * events.
 */
public class PixeGoogleAnalytics {
	/**
	 * Read once, when the class is first used, so PixeApplication.getApp() must be ready before
	 * any send method runs. It may be null, which sendEvent checks.
	 */
	private static Tracker mGaTracker = PixeApplication.getApp().getTracker();

	/**
	 * 
	 * @Description method generates analytics ui events
	 * @param action
	 *            String: any action you want to save
	 */
	public static void sendUIEvent(String action) {
		// Settings are read on every call, so a changed license or name shows up in the next
		// event.
		String licenseKey = AppSettings.getStringSettingAttribute("license_key");
		String pixeUserID = AppSettings.getStringSettingAttributeDef("pixeUserId", "0");
		// With no stored name the device model is used, and with no user id the text 0 is used.
		String kioskID = AppSettings.getStringSettingAttributeDef("Name", android.os.Build.MODEL);

		// With license ABC, user 42 and no name on model Nexus 7, the label is LicenseID=ABC
		// UserID=42 KioskID=Nexus 7. Values are not escaped, so spaces run into the separators.
		String label = String.format("LicenseID=%s UserID=%s KioskID=%s", licenseKey, pixeUserID, kioskID);

		sendEvent(AnalyticsConstants.CATEGORY_UI, action, label);
	}

	/**
	 * Builds the same label as sendUIEvent and differs only in its category.
	 */
	public static void sendSharingEvent(String action) {
		String licenseKey = AppSettings.getStringSettingAttribute("license_key");
		String pixeUserID = AppSettings.getStringSettingAttributeDef("pixeUserId", "0");
		String kioskID = AppSettings.getStringSettingAttributeDef("Name", android.os.Build.MODEL);

		String label = String.format("LicenseID=%s UserID=%s KioskID=%s", licenseKey, pixeUserID, kioskID);

		sendEvent(AnalyticsConstants.CATEGORY_SHARING, action, label);
	}

	/**
	 * The admin label leaves out the license key.
	 */
	public static void sendAdminEvent(String action) {
		String pixeUserID = AppSettings.getStringSettingAttributeDef("pixeUserId", "0");
		String kioskID = AppSettings.getStringSettingAttributeDef("Name", android.os.Build.MODEL);

		String label = String.format("UserID=%s KioskID=%s", pixeUserID, kioskID);

		sendEvent(AnalyticsConstants.CATEGORY_ADMIN, action, label);
	}

	/**
	 * The free-text message is placed last, so spaces in it do not split the earlier fields.
	 */
	public static void sendErrorEvent(String action, String errorMessage) {
		String licenseKey = AppSettings.getStringSettingAttribute("license_key");
		String pixeUserID = AppSettings.getStringSettingAttributeDef("pixeUserId", "0");
		String kioskID = AppSettings.getStringSettingAttributeDef("Name", android.os.Build.MODEL);

		String label = String.format("LicenseID=%s UserID=%s KioskID=%s ErrorMessageString=%s", licenseKey, pixeUserID,
				kioskID, errorMessage);

		sendEvent(AnalyticsConstants.CATEGORY_ERROR, action, label);
	}

	public static void sendNetworkEvent(String action, String actionLabel, int count) {

		String licenseKey = AppSettings.getStringSettingAttribute("license_key");
		String pixeUserID = AppSettings.getStringSettingAttributeDef("pixeUserId", "0");
		String kioskID = AppSettings.getStringSettingAttributeDef("Name", android.os.Build.MODEL);

		// With actionLabel Retries and count 3, the label begins Retries=3 LicenseID=.
		String label = String.format("%s=%d LicenseID=%s UserID=%s KioskID=%s", actionLabel, count, licenseKey,
				pixeUserID, kioskID);

		sendEvent(AnalyticsConstants.CATEGORY_NETWORK, action, label);
	}

	/**
	 * 
	 * @Description method generates an analytics event
	 * @param category
	 *            String: event category
	 * @param action
	 *            String: event action
	 * @param label
	 *            String: event label
	 */
	public static void sendEvent(String category, String action, String label) {
		// While no tracker is set, events are dropped without any error.
		if (mGaTracker != null) {
			// Build and send an Event.
			Map<String, String> builtEvent = MapBuilder.createEvent(category, action, label, 0L).build();
			// Every event is built with value 0, so category, action and label are the only data
			// that differ.
			mGaTracker.send(builtEvent);
		}
	}

	/**
	 * @Description sets the tracker used for sending events
	 * @param tracker
	 *            Tracker
	 */
	public static void setTracker(Tracker tracker) {
		// Replaces the tracker for all later sends; passing null turns sending off.
		mGaTracker = tracker;
	}
}
