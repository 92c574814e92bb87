/*
 * Simple XML mapping for a MasterMenu element holding a list of MenuItem children.
 */
package com.brimevik.base.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="MasterMenu")
public class MasterMenu {		
	@ElementList(name="MenuItem")
	private List<MenuItem> menuItems;
}
