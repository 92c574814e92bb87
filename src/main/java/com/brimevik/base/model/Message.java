/*
 * Mutable holder for one upload or share request about a locally stored image, carrying user,
 * license, asset, device and social-network details. Callers fill it through the setters. The two
 * telephony constructors also derive deviceId from the handset id. The no-argument constructor
 * leaves every field at its default, so strings are null, ids are 0 and flags are false.
 */
package com.brimevik.base.model;

import android.telephony.TelephonyManager;

import java.util.UUID;

public class Message {
	private String pixeUserId;
	private String licenseKey;
	private String pixeAssetId;
	private String deviceId;
	private long id;
	/**
	 * Read and written through getPixeImageId and setPixeImageId, even though the field name
	 * differs.
	 */
	private long localPixeImageId;
	private boolean status;
	private String socialNetwork;
	private String socialNetworkId;
	private String customMessage;
	private boolean uploadInProgress;
	
	public Message() {
		
	}
	
	/**
	 * Only the image id and, when available, the device id are set here, and every other field
	 * keeps its default.
	 */
	public Message(TelephonyManager telephonyManager, long localPixeImageId) {
		setPixeImageId(localPixeImageId);
		
		// Derive a UUID for this device from its telephony device id
		String deviceId = telephonyManager.getDeviceId();
		if(deviceId != null) {
			// hashCode() is an int, and Java masks an int shift distance to its low five bits, so
			// << 32 shifts by 0. Both UUID halves therefore get the same sign-extended hash. For
			// example, a hash of 1 gives 00000000-0000-0001-0000-000000000001, and -1 gives
			// ffffffff-ffff-ffff-ffff-ffffffffffff.
			UUID uuid = new UUID(deviceId.hashCode(), (deviceId.hashCode() << 32));
			deviceId = uuid.toString();
			setDeviceId(deviceId);
		}
	}
	
	public Message(TelephonyManager telephonyManager, long localPixeImageId, String pixeUserId, String licenseKey) {
		setPixeImageId(localPixeImageId);
		setPixeUserId(pixeUserId);
		setLicenseKey(licenseKey);
		
		// Derive a UUID for this device from its telephony device id
		String deviceId = telephonyManager.getDeviceId();
		// When the device id is null, deviceId stays null because setDeviceId is never called.
		if(deviceId != null) {
			UUID uuid = new UUID(deviceId.hashCode(), (deviceId.hashCode() << 32));
			deviceId = uuid.toString();
			setDeviceId(deviceId);
		}
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public long getPixeImageId() {
		return localPixeImageId;
	}

	public void setPixeImageId(long pixeImageId) {
		this.localPixeImageId = pixeImageId;
	}

	public String getPixeUserId() {
		return pixeUserId;
	}

	public void setPixeUserId(String pixeUserId) {
		this.pixeUserId = pixeUserId;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPixeAssetId() {
		return pixeAssetId;
	}

	public void setPixeAssetId(String pixeAssetId) {
		this.pixeAssetId = pixeAssetId;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getSocialNetwork() {
		return socialNetwork;
	}

	public void setSocialNetwork(String socialNetwork) {
		this.socialNetwork = socialNetwork;
	}

	public String getSocialNetworkId() {
		return socialNetworkId;
	}

	public void setSocialNetworkId(String socialNetworkId) {
		this.socialNetworkId = socialNetworkId;
	}
	
	public boolean isUploadInProgress() {
		return uploadInProgress;
	}

	public void setUploadInProgress(boolean uploadInProgress) {
		this.uploadInProgress = uploadInProgress;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}
}
