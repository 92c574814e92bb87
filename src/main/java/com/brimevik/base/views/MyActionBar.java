/*
 * An ActionBar subclass wrapping another ActionBar, in which almost every method does nothing or
 * returns a fixed default: zero for counts, indexes, height, modes and options, null for views,
 * titles and tabs, and false for isShowing. Only the two menu-visibility listener methods reach
 * the wrapped bar, so listeners registered here are held and notified by it. Callers that set
 * titles, icons, tabs or navigation through this object see no effect, and the getters don't
 * reflect the wrapped bar's state.
 */
package com.brimevik.base.views;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

public class MyActionBar extends ActionBar
{
	/**
	 * The wrapped bar, used only for menu-visibility listeners; a null passed to the constructor
	 * would fail only when those methods run.
	 */
	private ActionBar mActionBar;

	public MyActionBar(ActionBar actionBar)
	{
		mActionBar = actionBar;
	}

	@Override
	public void setCustomView(View view, LayoutParams layoutParams)
	{
	}

	@Override
	public void setCustomView(View view)
	{
	}

	@Override
	public void setCustomView(int resId)
	{
	}

	@Override
	public void setIcon(int resId)
	{
	}

	@Override
	public void setIcon(Drawable icon)
	{
	}

	@Override
	public void setLogo(int resId)
	{
	}

	@Override
	public void setLogo(Drawable logo)
	{
	}

	@Override
	public void setListNavigationCallbacks(SpinnerAdapter adapter,
			OnNavigationListener callback)
	{
	}

	@Override
	public void setSelectedNavigationItem(int position)
	{
	}

	/**
	 * Always 0, even after setSelectedNavigationItem, since that setter stores nothing.
	 */
	@Override
	public int getSelectedNavigationIndex()
	{
		return 0;
	}

	@Override
	public int getNavigationItemCount()
	{
		return 0;
	}

	@Override
	public void setTitle(CharSequence title)
	{
	}

	@Override
	public void setTitle(int resId)
	{
	}

	@Override
	public void setSubtitle(CharSequence subtitle)
	{
	}

	@Override
	public void setSubtitle(int resId)
	{
	}

	@Override
	public void setDisplayOptions(int options)
	{
	}

	@Override
	public void setDisplayOptions(int options, int mask)
	{
	}

	@Override
	public void setDisplayUseLogoEnabled(boolean useLogo)
	{
	}

	@Override
	public void setDisplayShowHomeEnabled(boolean showHome)
	{
	}

	@Override
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
	{
	}

	@Override
	public void setDisplayShowTitleEnabled(boolean showTitle)
	{
	}

	@Override
	public void setDisplayShowCustomEnabled(boolean showCustom)
	{
	}

	@Override
	public void setBackgroundDrawable(Drawable d)
	{
	}

	@Override
	public View getCustomView()
	{
		return null;
	}

	@Override
	public CharSequence getTitle()
	{
		return null;
	}

	@Override
	public CharSequence getSubtitle()
	{
		return null;
	}

	@Override
	public int getNavigationMode()
	{
		return 0;
	}

	@Override
	public void setNavigationMode(int mode)
	{
	}

	@Override
	public int getDisplayOptions()
	{
		return 0;
	}

	/**
	 * Returns null rather than a tab, so a result from here can't be configured or added.
	 */
	@Override
	public Tab newTab()
	{
		return null;
	}

	@Override
	public void addTab(Tab tab)
	{
	}

	@Override
	public void addTab(Tab tab, boolean setSelected)
	{
	}

	@Override
	public void addTab(Tab tab, int position)
	{
	}

	@Override
	public void addTab(Tab tab, int position, boolean setSelected)
	{

	}

	@Override
	public void removeTab(Tab tab)
	{

	}

	@Override
	public void removeTabAt(int position)
	{

	}

	@Override
	public void removeAllTabs()
	{

	}

	@Override
	public void selectTab(Tab tab)
	{

	}

	@Override
	public Tab getSelectedTab()
	{
		return null;
	}

	@Override
	public Tab getTabAt(int index)
	{
		return null;
	}

	@Override
	public int getTabCount()
	{
		return 0;
	}

	@Override
	public int getHeight()
	{
		return 0;
	}

	@Override
	public void show()
	{
	}

	@Override
	public void hide()
	{
	}

	/**
	 * Reports hidden regardless of show() or hide(), both of which do nothing.
	 */
	@Override
	public boolean isShowing()
	{
		return false;
	}

	@Override
	public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener)
	{
		// Forwards to the wrapped bar, so removal must go through this object or the wrapped bar
		// with the same listener instance.
		mActionBar.addOnMenuVisibilityListener(listener);
	}

	@Override
	public void removeOnMenuVisibilityListener(
			OnMenuVisibilityListener listener)
	{
		mActionBar.removeOnMenuVisibilityListener(listener);
	}

}
