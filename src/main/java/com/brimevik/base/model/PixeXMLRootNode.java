/*
 * Simple XML root that reads the MasterMenu list of MenuItem entries, which getMenuItems and
 * setMenuItems expose under a different name.
 */
package com.brimevik.base.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="pixeXMLRootNode")
public class PixeXMLRootNode {
	@ElementList(name="MasterMenu")
	private List<MenuItem> masterMenu;

	public List<MenuItem> getMenuItems() {
		return masterMenu;
	}

	public void setMenuItems(List<MenuItem> menuItems) {
		this.masterMenu = menuItems;
	}
}
