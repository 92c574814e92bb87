/*
 * Mutable record for one captured image and its delivery state, holding the file path, recipient,
 * message, caption, hashtag, license and remote ids from Facebook and the asset service. The sent
 * flags are stored as int values, not booleans, so callers compare numbers when checking delivery.
 */
package com.brimevik.base.model;

public class PixeImage {
  private long id;
	private String imagePath;
	/**
	 * Returned by isSent() as an int, so the getter yields a number despite its boolean-style
	 * name.
	 */
	private int isSent;
	private String toAddress;
	private String facebookPhotoId;
	private String facebookAlbumId;
	private String message;
	/**
	 * Like isSent, this flag is an int read through isEmailSent().
	 */
	private int isEmailSent;
	private String licenseKey;
	private String pixeAssetId;
	private String hashTag;
	private String caption;
	
	public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getImagePath() {
		return imagePath;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public int isSent() {
		return isSent;
	}
	
	public void setSent(int isSent) {
		this.isSent = isSent;
	}
	
	public String getToAddress() {
		return toAddress;
	}
	
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
	
	public String getFacebookPhotoId() {
		return facebookPhotoId;
	}
	
	public void setFacebookPhotoId(String facebookPhotoId) {
		this.facebookPhotoId = facebookPhotoId;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public int isEmailSent() {
		return isEmailSent;
	}

	public void setEmailSent(int isEmailSent) {
		this.isEmailSent = isEmailSent;
	}
	
	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getFacebookAlbumId() {
		return facebookAlbumId;
	}

	public void setFacebookAlbumId(String facebookAlbumId) {
		this.facebookAlbumId = facebookAlbumId;
	}

	public String getPixeAssetId() {
		return pixeAssetId;
	}

	/**
	 * The parameter is named pixePhotoId but fills pixeAssetId, the value getPixeAssetId returns.
	 */
	public void setPixeAssetId(String pixePhotoId) {
		this.pixeAssetId = pixePhotoId;
	}

	public String getHashTag() {
		return hashTag;
	}

	public void setHashTag(String hashTag) {
		this.hashTag = hashTag;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
