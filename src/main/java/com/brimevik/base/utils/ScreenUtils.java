/*
 * Converts dp to pixels with the display's density; 10 dp at density 2 gives 20 px.
 */
package com.brimevik.base.utils;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtils {

    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
