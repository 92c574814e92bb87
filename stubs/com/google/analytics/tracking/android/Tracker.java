/*
 * Stand-in for Google Analytics v3's Tracker: keeps every hit it is sent, in order, instead of
 * sending it.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public synchronized void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    /** The hits sent so far. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
