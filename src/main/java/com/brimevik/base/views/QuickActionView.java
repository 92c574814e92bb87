/*
 * A popup menu filled from a list of strings, each added as a titled item to the menu cached at
 * construction.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

public class QuickActionView extends PopupMenu
{
	private Menu mMenu;
	
	private List<String> mMenuList;
	
	public QuickActionView(Context context, View anchor)
	{
		super(context, anchor);
		
		mMenu = getMenu();
		
	}

	
	public void setMenuList(List<String> menuList) {
		
		mMenuList = menuList;
		
		
		// Items accumulate: the menu is never cleared, so repeat calls or duplicate strings add
		// more entries.
		for(String menuItem : mMenuList) {
			mMenu.add(menuItem);
		}
	}

}
