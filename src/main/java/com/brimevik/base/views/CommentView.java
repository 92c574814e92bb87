package com.brimevik.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The caption bubble: holds the bubble image and its text, can be moved over the photo, and shows
 * an editing border until the picture is saved.
 */
public class CommentView extends RelativeLayout {
    private final Paint mBorderPaint = new Paint();
    private boolean mBorderVisible = true;
    private OnTouchListener mTouchCallback;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(4);
        mBorderPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    /** Sizes the bubble; a size that is not positive leaves the layout's own. */
    public void setCaptionSize(int width, int height) {
        if (width > 0 && height > 0) {
            // The view must already have layout params, which it gets from its parent, or this
            // throws.
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /** The listener that gets the touches on the bubble, to drag it. */
    public void setonTouchCallback(OnTouchListener callback) {
        mTouchCallback = callback;
    }

    /**
     * Hidden so the border does not appear in the saved picture. invalidate redraws without it.
     */
    public void setBorderVisible(boolean visible) {
        mBorderVisible = visible;
        invalidate();
    }

    /** Moves the bubble by dx, dy from where the layout puts it. */
    public void translate(float dx, float dy) {
        // Sets the offset rather than adding to it, so repeated calls do not accumulate.
        setTranslationX(dx);
        setTranslationY(dy);
    }

    /** Puts the bubble back where the layout puts it. */
    public void resetMatrix() {
        translate(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchCallback != null) {
            // With a callback set, its result alone decides whether the touch is used. The
            // layout's own touch handling is skipped.
            return mTouchCallback.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBorderVisible) {
            // The inset of 2 is half of the 4 px stroke, so the whole border falls inside the
            // view's bounds.
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mBorderPaint);
        }
    }
}
