// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not
// served here: the same names for what the SDK calls, and the hits its trackers send are kept in
// memory (getSentHits) instead of going to Google.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** The stand-in's own: every hit sent so far, each with its tracker id under "&tid". */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
