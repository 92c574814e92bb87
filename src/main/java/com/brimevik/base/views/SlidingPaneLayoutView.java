/*
 * A SlidingPaneLayout that can be locked against dragging and that ignores multi-touch gestures
 * when deciding whether to take over touches.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayoutView extends SlidingPaneLayout
{
	private boolean mIsLocked;

	public SlidingPaneLayoutView(Context context)
	{
		super(context);
	}

	public SlidingPaneLayoutView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SlidingPaneLayoutView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;
		try
		{
			// If the base class throws, the exception is dropped and true is returned, so the
			// event counts as handled.
			result = super.onTouchEvent(event);
		} catch (Exception e)
		{
			
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{

		boolean result = true;

		// Locked or multi-finger events are never intercepted, which leaves them to the children.
		if (isLocked())
		{
			return false;
		}
		
		if (event.getPointerCount() > 1)
		{
			return false;
		}
		

		try
		{
			result = super.onInterceptTouchEvent(event);
			
		} catch (Exception e)
		{
			
		}

		return result;

	}


	public boolean isLocked()
	{
		return mIsLocked;
	}


	public void setLocked(boolean isLocked)
	{
		mIsLocked = isLocked;
	}

}
