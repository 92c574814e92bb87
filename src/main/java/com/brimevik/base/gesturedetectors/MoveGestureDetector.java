package com.brimevik.base.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows a drag: reports how far the focus (the middle of the pointers) moved since the move
 * that was last accepted.
 */
public class MoveGestureDetector {

    /**
     * Subclass this and override onMove; as given, it leaves every move unused.
     */
    public static class SimpleOnMoveGestureListener {
        /** Returns whether the move was used; an unused move adds to the next delta. */
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnMoveGestureListener mListener;
    private final PointF mFocusDelta = new PointF();
    /**
     * Null between gestures, so the next gesture never measures from an old position.
     */
    private PointF mLastFocus;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The pointers changed, so the focus jumps: start again from the new one.
                mLastFocus = focus(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down before it gets a zero delta, not one measured from a stale
                // focus.
                if (mLastFocus == null) {
                    mLastFocus = focus(event);
                }
                PointF focus = focus(event);
                // E.g. last focus (100, 200) and focus now (130, 190) give a delta of (30, -10).
                // If onMove returns false, a next focus of (140, 190) gives (40, -10).
                mFocusDelta.set(focus.x - mLastFocus.x, focus.y - mLastFocus.y);
                if (mListener.onMove(this)) {
                    mLastFocus = focus;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastFocus = null;
                break;
            default:
                break;
        }
        // Always true, so every event of the gesture is taken.
        return true;
    }

    /**
     * The same object is returned every time and overwritten on each move, so copy it to keep a
     * value.
     */
    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    /**
     * The middle of the pointers that stay down, on the screen: the view under them may itself be
     * moved by the drag.
     */
    private static PointF focus(MotionEvent event) {
        int count = event.getPointerCount();
        // The lifted pointer is still in this event. Leaving it out makes this focus match the one
        // the next move computes. At least one pointer stays, so used is never 0.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                used++;
            }
        }
        // getRawX() - getX() is the view's offset on the screen, so the sum is in screen
        // coordinates.
        return new PointF(x / used + event.getRawX() - event.getX(), y / used + event.getRawY() - event.getY());
    }
}
