/*
 * Fills each row of the given layout from one BaseMenuItem, which needs views with ids title and
 * icon, and tints the row at the selected position. Rows are reused, so every row's background is
 * set each time.
 */
package com.brimevik.base.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevik.R;

import java.util.List;

/**
 * Shows menu items in the given row layout and marks the selected one.
 */
public class BaseListAdapter extends ArrayAdapter<BaseMenuItem> {
    private static final int SELECTED_COLOR = 0xFFD0E4F7;

    private final int mLayout;
    /**
     * -1 highlights no row, because no position equals it.
     */
    private int mSelectedPosition = -1;

    public BaseListAdapter(Context context, int layout, List<BaseMenuItem> items) {
        super(context, layout, items);
        mLayout = layout;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // Redraws the visible rows, so the old highlight goes and the new one appears.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        BaseMenuItem item = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.getImageResourceId());
        // Both branches are needed: a recycled row that was once selected would otherwise keep its
        // tint at another position.
        row.setBackgroundColor(position == mSelectedPosition ? SELECTED_COLOR : Color.TRANSPARENT);
        return row;
    }
}
