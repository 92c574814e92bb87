/*
 * Simple XML mapping for a user that carries only a Facebook user id element.
 */
package com.brimevik.base.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PixeSnapUser {
	
	@Element
	private String facebookUserId;

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}
}
