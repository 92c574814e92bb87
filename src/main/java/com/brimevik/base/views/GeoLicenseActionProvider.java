/*
 * Supplies a menu item's action view by inflating a fixed layout each time the framework asks for
 * one with its menu item; the deprecated no-argument form returns null.
 */
package com.brimevik.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.brimevik.R;

public class GeoLicenseActionProvider extends ActionProvider
{
	private Context mContext;

	public GeoLicenseActionProvider(Context context)
	{
		super(context);

		mContext = context;
	}

	@Override
	@Deprecated
	public View onCreateActionView()
	{
		return null;
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateActionView(MenuItem forItem)
	{
		View toReturn = LayoutInflater.from(mContext).inflate(R.layout.geo_license_action_provider, null);
		return toReturn;
	}

	/**
	 * The default action and submenu preparation are left to ActionProvider's own behavior.
	 */
	@Override
	public boolean onPerformDefaultAction()
	{
		return super.onPerformDefaultAction();
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu)
	{
		super.onPrepareSubMenu(subMenu);
	}
}
