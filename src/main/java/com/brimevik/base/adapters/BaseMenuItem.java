package com.brimevik.base.adapters;

/**
 * One row of a drop-down menu: a title and its icon.
 */
public class BaseMenuItem {
    /**
     * Both stay unset (null title, resource 0) until their setters run.
     */
    private String mTitle;
    private int mImageResourceId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        mImageResourceId = imageResourceId;
    }
}
