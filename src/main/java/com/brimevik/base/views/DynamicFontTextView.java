/*
 * Shrinks the text size one pixel at a time, from the size given at construction, until the
 * wrapped text fits the view's inner height. It fits again after each layout and each text change.
 * Each fit starts again from that size, so the text can grow back when there is room.
 */
package com.brimevik.base.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose font shrinks, from the size it was given, until its text fits its height.
 */
public class DynamicFontTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 8;

    private float mMaxTextSize;

    public DynamicFontTextView(Context context) {
        this(context, null);
    }

    public DynamicFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize is in pixels, so the whole fit works in pixels.
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // TextView's constructor can trigger onTextChanged before mMaxTextSize is assigned, while
        // it is still 0. Before the first layout, width and height are also 0, so fitting waits
        // for onLayout.
        if (mMaxTextSize == 0 || width <= 0 || height <= 0) {
            return;
        }
        // A copy, so trial sizes do not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Stops at MIN_TEXT_SIZE even if the text still overflows. A max of 20 px where 17 fits
        // tries 20, 19, 18 and 17.
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getHeight() <= height) {
                break;
            }
            size--;
        }
        // Set only on a change, since setTextSize requests another layout, which would call
        // fitText again.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
