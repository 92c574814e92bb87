/*
 * Holds the fixed strings and ids used to tag analytics events: tracker profile ids, event
 * categories, event actions and label prefixes. PixeGoogleAnalytics passes each category it uses
 * straight into sendEvent. Action and label strings are handed in by callers and sent unchanged.
 * Changing any value therefore changes what is recorded, so events sent before and after the
 * change no longer share a name.
 */
package com.brimevik.base.analytics;

/**
 * Holds only static final fields and no behaviour, so its fields can be read without creating an
 * instance.
 */
public class AnalyticsConstants {
	
	// tracker profile ids
	public static final long APP_PIXE_SOCIAL = 0;
	/**
	 * Profile ids are plain longs, and only 0 and 1 are defined here.
	 */
	public static final long APP_PIXE_SNAP = 1;

	/**
	 * Selects profile 1. Because this is a compile-time constant, Java inlines it into any class
	 * that reads it, so those classes must be recompiled after a change.
	 */
	public static final long CURRENT_APP = AnalyticsConstants.APP_PIXE_SNAP;
	
	/**
	 * Event categories; each of the five is the fixed category for one of PixeGoogleAnalytics'
	 * send methods.
	 */
	public static final String CATEGORY_UI = "UI Interface";
	public static final String CATEGORY_SHARING = "Sharing";
	public static final String CATEGORY_ADMIN = "Admin";	
	public static final String CATEGORY_ERROR = "ErrorMessage";
	public static final String CATEGORY_NETWORK = "Network";
	/**
	 * Camel-case action names for button presses and social results, sent as the action of an
	 * event.
	 */
	public static final String ACTION_FACEBOOK_BUTTON = "FacebookButton";
	public static final String ACTION_TWITTER_BUTTON = "TwitterButton";
	public static final String ACTION_ROTATE_BUTTON = "RotateButton";
	public static final String ACTION_SNAP_BUTTON = "SnapButton";
	public static final String ACTION_FLASH_BUTTON = "FlashButton";
	public static final String ACTION_LOCATION_BUTTON = "LocationButton";
	public static final String ACTION_SMS_BUTTON = "SMSButton";
	public static final String ACTION_EMAIL_BUTTON = "EmailButton";
	public static final String ACTION_INSTAGRAM_BUTTON = "InstagramButton";
	public static final String ACTION_TIMER_BUTTON = "TimerButton";
	public static final String ACTION_FACEBOOK_LOGOUT = "FacebookLogout";
	public static final String ACTION_FACEBOOK_AUTHORIZATION_SUCCESS = "FacebookAuthorizationSuccess";
	public static final String ACTION_FACEBOOK_AUTHORIZATION_FAILED = "FacebookAuthorizationFailed";
	public static final String ACTION_FACEBOOK_PERMISSION_FAILED_1 = "FacebookPermissionFailed1";
	public static final String ACTION_FACEBOOK_PERMISSION_FAILED_2 = "FacebookPermissionFailed2";
	public static final String ACTION_BUBBLE_ADD = "BubbleAdd";
	public static final String ACTION_INVITE_FRIEND_BUTTON = "InviteFriendButton";
	public static final String ACTION_GREEN_SCREEN_USED = "GreenScreenUsed";
	public static final String ACTION_LICENSE_SELECT = "LicenseSelect";
	public static final String ACTION_FACEBOOK_SHARE_FAIL = "FacebookShareFail";
	public static final String ACTION_FACEBOOK_SHARE_SUCCESS = "FacebookShareSuccess";
	public static final String ACTION_TWITTER_SHARE_FAIL = "TwitterShareFail";
	public static final String ACTION_TWITTER_SHARE_SUCCESS = "TwitterShareSuccess";
	public static final String ACTION_EMAIL_SHARE_FAIL = "EmailShareFail";
	public static final String ACTION_EMAIL_SHARE_SUCCESS = "EmailShareSuccess";
	
	/**
	 * Error actions are readable phrases with spaces, unlike the camel-case actions above.
	 */
	public static final String ACTION_ERROR_LOADING_LICENSE = "Error Loading License";
	public static final String ACTION_ERROR_FACEBOOK_FETCH_FRIENDS = "Error Fetching Facebook Friends";
	public static final String ACTION_ERROR_FACEBOOK_AUTH = "Error Authenticating to Facebook";
	public static final String ACTION_ERROR_TWITTER_AUTH = "Error Authenticating to Twitter";
	public static final String ACTION_ERROR_ACCESSING_PHOTO_ALBUM = "Error Accessing Photo Album";
	/**
	 * Ends in a colon and space, so it reads as a prefix for text joined after it, such as a menu
	 * name.
	 */
	public static final String ACTION_ERROR_LOADING_WEB_PAGE = "Error Loading Web Page for Menu: ";
	public static final String ACTION_ERROR_PARSING_XML = "Error Parsing XML";
	/**
	 * Also ends in a colon and space, so it reads as a prefix for text such as an image reference.
	 */
	public static final String ACTION_ERROR_FETCHING_IMAGE = "Error Fetching Image: ";
	public static final String ACTION_ERROR_FETCHING_XML = "Error Fetching XML";
	/**
	 * Upload outcomes return to camel-case, matching the sharing actions.
	 */
	public static final String ACTION_PHOTO_UPLOAD_FAIL = "PhotoUploadFail";
	public static final String ACTION_PHOTO_UPLOAD_SUCCESS = "PhotoUploadSuccess";

	/**
	 * Auto-share actions also use spaced phrases.
	 */
	public static final String ACTION_TWITTER_AUTO_SHARE = "Twitter Auto Share";
	public static final String ACTION_FACEBOOK_AUTO_SHARE = "Facebook Auto Share";

	public static final String ACTION_NETWORK_CONNECTOR = "NetworkConnector";
	
	/**
	 * Success and failure actions come in pairs, so each outcome is its own action rather than a
	 * label.
	 */
	public static final String ACTION_GET_PIXE_FRIENDS_SUCCESS = "GetPixeFriendsSuccess";
	public static final String ACTION_GET_PIXE_FRIENDS_FAILED = "GetPixeFriendsFailed";
	public static final String ACTION_GET_LOCATION_SUCCESS = "GetLocationSuccess";
	public static final String ACTION_GET_LOCATION_FAILED = "GetLocationFailed";
	
	/**
	 * Label texts end in a colon and space, so each reads as the start of a phrase followed by a
	 * number.
	 */
	public static final String LABEL_QUEUED_TWITTER_UPLOADS = "Number of Twitter calls left over on boot up: ";
	public static final String LABEL_QUEUED_FACEBOOK_UPLOADS = "Number of Facebook calls left over on boot up: ";
	public static final String LABEL_QUEUED_EMAILS = "Number of email calls left over on boot up: ";
	public static final String LABEL_QUEUED_IMAGE_UPLOADS = "Number of photo uploads left over on boot up: ";
}
