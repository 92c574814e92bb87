/*
 * Holds the one Application instance in a static field, so code without a Context of its own, such
 * as AppSettings, can reach it through getApp(). On creation it builds the analytics tracker and
 * shares it with PixeGoogleAnalytics. The two settings setters only forward parsed entries to
 * AppSettings, and the licence document lives in memory alone. getCurrentLocation asks for a
 * cached fix and never starts a new one.
 */
package com.brimevik;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.brimevik.base.analytics.AnalyticsConstants;
import com.brimevik.base.analytics.PixeGoogleAnalytics;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.XMLEntry;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

import org.w3c.dom.Document;

/**
 * The application: holds the analytics tracker and the last licence document, and hands parsed
 * settings to AppSettings.
 */
public class PixeApplication extends Application {

    /** No real analytics property ships with the app. */
    private static final String GA_PROPERTY_ID = "UA-00000000-1";

    /**
     * Stays null until onCreate runs, so getApp() and every AppSettings call depend on the
     * application having been created.
     */
    private static PixeApplication sApp;

    private Tracker mTracker;
    /**
     * Kept only in memory, so it is null again after the process restarts.
     */
    private Document mSavedDoc;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the tracker is built, so getApp() already returns this instance for the rest
        // of creation.
        sApp = this;
        initGoogleAnalytics();
    }

    public static PixeApplication getApp() {
        return sApp;
    }

    public static long getCurrentApp() {
        return AnalyticsConstants.CURRENT_APP;
    }

    public Tracker getTracker() {
        return mTracker;
    }

    public void initGoogleAnalytics() {
        // Both this field and PixeGoogleAnalytics then hold the same tracker; calling this again
        // replaces it in both.
        mTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);
        PixeGoogleAnalytics.setTracker(mTracker);
    }

    public Document getSavedDoc() {
        return mSavedDoc;
    }

    public void setSavedDoc(Document doc) {
        mSavedDoc = doc;
    }

    /**
     * Merges into the final settings: names missing from the list keep their old values.
     */
    public void setAppSettings(List<XMLEntry> entries) {
        AppSettings.putEntries(entries);
    }

    /**
     * Replaces the temporary settings wholesale; the final ones stay untouched until
     * AppSettings.persistTemporarySettings().
     */
    public void setTmpAppSettings(List<XMLEntry> entries) {
        AppSettings.replaceTemporaryEntries(entries);
    }

    /** The last known position, or null when none is known or location is not permitted. */
    public Location getCurrentLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // The passive provider only returns fixes that other requests already obtained, so the
            // result may be null.
            return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
