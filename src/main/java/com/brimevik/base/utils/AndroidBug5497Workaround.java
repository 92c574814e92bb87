package com.brimevik.base.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window adjustResize does not work, so the soft keyboard covers the focused
 * field. This shrinks the content to the visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
    private final View mChild;
    private final FrameLayout.LayoutParams mParams;
    /**
     * Starts at 0, so the first layout with a visible area always sets the height.
     */
    private int mPreviousHeight;

    /**
     * Call this after setContentView, because the content frame's first child must already exist.
     * The listener is never removed.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChild = content.getChildAt(0);
        mParams = (FrameLayout.LayoutParams) mChild.getLayoutParams();
        mChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChild();
            }
        });
    }

    private void resizeChild() {
        Rect visible = new Rect();
        mChild.getWindowVisibleDisplayFrame(visible);
        int height = visible.bottom - visible.top;
        // Layouts that leave the visible height unchanged are skipped, so the requestLayout below
        // cannot keep re-triggering itself.
        if (height > 0 && height != mPreviousHeight) {
            int full = mChild.getRootView().getHeight();
            // A keyboard takes more than a quarter of the screen; anything less is system bars.
            mParams.height = full - height > full / 4 ? height : FrameLayout.LayoutParams.MATCH_PARENT;
            mChild.requestLayout();
            mPreviousHeight = height;
        }
    }
}
