/*
 * A popup window that shows a list of menu items, with optional title, header and search areas,
 * placed below an anchor view. Construction inflates the given layout plus a title layout and
 * looks up the child views by id, and later setters change only those cached views, so the layout
 * must contain them. setMenuList builds the adapter that setSelectedItem relies on, and show
 * places the window using the anchor and the dp width held in mWidth.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevik.R;
import com.brimevik.base.adapters.BaseListAdapter;
import com.brimevik.base.adapters.BaseMenuItem;

import java.util.List;

public class DropDownMenu extends PopupWindow
{
	private Context mContext;

	private BaseListAdapter mAdapter;

	private ListView mListView;
	private TextView mTitleTextView;
	private View mDropDown;
	private View mTitle;
	private View mAnchor;
	private View mSearchView;

	private View mHeader;
	private View mRefreshLocationImageView;
	private ProgressBar mHeaderProgressBar;

	private ArrowPosition mArrowPosition;
	private ImageView mArrowView;
	private int mOrientationRotation;
	/**
	 * Width in dp used only by show to center the popup; setOrientation raises it to 400 for
	 * landscape.
	 */
	private int mWidth = 250;

	/**
	 * Inflates nothing, so the view-based methods need one of the other constructors, and the
	 * anchor must be given through show(View) before show() is used.
	 */
	public DropDownMenu(Context cx)
	{
		super(cx);

		mContext = cx;
	}

	public DropDownMenu(Context cx, int contentViewResourceId)
	{
		this(cx);

		initView(cx, contentViewResourceId);
	}

	public DropDownMenu(Context cx, View anchor, int contentViewResourceId)
	{
		this(cx);

		setAnchor(anchor);

		initView(cx, contentViewResourceId);
	}

	private void initView(Context cx, int contentViewResourceId)
	{
		mDropDown = LayoutInflater.from(cx).inflate(contentViewResourceId, null, false);
		mTitle = LayoutInflater.from(cx).inflate(R.layout.view_drop_down_title, null, false);

		mArrowView = (ImageView) mDropDown.findViewById(R.id.arrow);

		setListView((ListView) mDropDown.findViewById(R.id.dropDownList));
		mTitleTextView = (TextView) mDropDown.findViewById(R.id.dropDownTitle);

		mHeader = mDropDown.findViewById(R.id.headerView);
		mHeaderProgressBar = (ProgressBar) mDropDown.findViewById(R.id.headerProgressBar);
		mSearchView = mDropDown.findViewById(R.id.searchWrapper);

		mRefreshLocationImageView = mDropDown.findViewById(R.id.refreshLocationImage);

		setContentView(mDropDown);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is set because PopupWindow only dismisses on outside touches when it has
		// one.
		setBackgroundDrawable(	new BitmapDrawable(cx.getResources(), ""));
		setOutsideTouchable(true);
	}

	public void setMenuList(List<BaseMenuItem> menuList)
	{
		mAdapter = new BaseListAdapter(mContext, R.layout.drop_down_list_item, menuList);
		getListView().setAdapter(mAdapter);
		getListView().invalidate();
	}

	public void setMenuList(List<BaseMenuItem> menuList, int selectedPosition)
	{
		setMenuList(menuList);
	}

	/**
	 * Shows the menu below the anchor, horizontally centered on it
	 */
	public void show()
	{
		double mAnchorXdouble = getAnchor().getX();
		double width = getAnchor().getWidth();
		double px = dpToPx(mWidth);
		// Centers the popup on the anchor: for example, anchor x 100, width 200 and mWidth 250 dp
		// at density 1.5 give 375 px, so x = 100 + 100 - 187.5 = 12.
		double formula = (mAnchorXdouble + (width / 2)) - (px / 2);
		int xWindow = (int) formula;

		// The top of the popup sits at the anchor's bottom edge, using the anchor's position
		// within its parent.
		int yWindow = (int) (getAnchor().getY() + getAnchor().getHeight());

		// Gravity 0 means the offsets are taken from the root view's top-left corner.
		showAtLocation(getAnchor().getRootView(), 0, xWindow, yWindow);
	}

	public void show(View anchor)
	{
		setAnchor(anchor);
		show();
	}

	private View getAnchor()
	{
		return mAnchor;
	}

	private void setAnchor(View anchor)
	{
		mAnchor = anchor;
	}

	public ArrowPosition getArrowPosition()
	{
		return mArrowPosition;
	}

	public void setArrowPosition(ArrowPosition arrowPosition)
	{
		mArrowPosition = arrowPosition;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mArrowView
				.getLayoutParams();

		// Only TOP_CENTER changes the layout, adding a horizontal-center rule to the arrow;
		// LEFT_TOP just redraws, and any other value is only stored.
		switch (arrowPosition)
		{
		case TOP_CENTER:
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;

		case LEFT_TOP:
			mDropDown.invalidate();
			break;
		}
	}

	public ListView getListView()
	{
		return mListView;
	}

	public void setListView(ListView listView)
	{
		this.mListView = listView;
	}

	public void setSelectedItem(int i)
	{
		// Needs setMenuList first, since that is where mAdapter is created.
		mAdapter.setSelectedPosition(i);
	}

	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}

	public void setOrientation(Orientation orientation)
	{
		// PORTRAIT leaves mWidth unchanged, so after landscape it stays 400.
		if (orientation == Orientation.LANDSCAPE)
		{
			mWidth = 400;
		}
	}

	public int pxToDp(int px)
	{
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	public float dpToPx(int dp)
	{
		Resources r = mContext.getResources();
		// Scales by screen density, for example 250 dp at density 2 gives 500 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	public void setHeaderVisible(boolean visible)
	{
		if (visible)
		{
			mHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			mHeader.setVisibility(View.GONE);
		}
	}

	public void setHeaderClickListener(final View.OnClickListener onClickListener)
	{
		this.mRefreshLocationImageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Swaps the refresh image for the progress bar before running the caller's
				// listener; refreshHeader swaps them back once the work ends.
				mRefreshLocationImageView.setVisibility(View.GONE);
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				onClickListener.onClick(v);
			}
		});
	}

	public void refreshHeader()
	{
		mRefreshLocationImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.GONE);
	}

	public void setSearchViewVisible(boolean visible)
	{
		if (visible)
		{
			mSearchView.setVisibility(View.VISIBLE);
		}
		else
		{
			mSearchView.setVisibility(View.GONE);
		}
	}

	public static enum ArrowPosition
	{
		TOP_LEFT, TOP_RIGHT, TOP_CENTER, LEFT_TOP, LEFT_CENTER, RIGHT_TOP
	};

	public static enum Orientation
	{
		LANDSCAPE, PORTRAIT
	};

}
