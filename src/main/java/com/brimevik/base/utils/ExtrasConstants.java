package com.brimevik.base.utils;

/**
 * This class handles extra constants which are not reference specific. In
 * general, these should be static and unchanging. For reference-specific extras
 * such as pixeUserId, licenseKey, or pixeAssetId, please see
 * {@link ReferenceConstants ReferenceConstants}
 * 
 */
public class ExtrasConstants {

	/**
	 * This block of variables are constants that may be passed with an intent
	 * to respective activities. Please see
	 * {@link ReferenceConstants ReferenceConstants} for reference based Extras.
	 */
	public static final String PACKAGE_NAME = "com.brimevik.pixesnap";
	/**
	 * Resolves to "com.brimevik.pixesnap.Reference".
	 */
	public static final String REFERENCE = PACKAGE_NAME + ".Reference";
}
