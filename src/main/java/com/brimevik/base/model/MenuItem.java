/*
 * Simple XML mapping for one menu entry, with an icon URL, display text and target page URL. Each
 * field binds to the child element named in its annotation, so the element name, not the field
 * name, must match the XML.
 */
package com.brimevik.base.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="MenuItem")
public class MenuItem {
	@Element(name="MenuIconURL")
	private String menuIconUrl;
	
	@Element(name="MenuText")
	private String menuText;
	
	@Element(name="MenuWebPageURL")
	private String menuWebPageUrl;

	public String getMenuIconUrl() {
		return menuIconUrl;
	}

	public void setMenuIconUrl(String menuIconUrl) {
		this.menuIconUrl = menuIconUrl;
	}

	public String getMenuText() {
		return menuText;
	}

	public void setMenuText(String menuText) {
		this.menuText = menuText;
	}

	public String getMenuWebPageUrl() {
		return menuWebPageUrl;
	}

	public void setMenuWebPageUrl(String menuWebPageUrl) {
		this.menuWebPageUrl = menuWebPageUrl;
	}
}
