package com.syleza.sdk.attribution.google;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.syleza.sdk.LogLevel;
import com.syleza.sdk.SdkUtils;

/**
 * Reports an opened link's campaign (its utm parameters) to Google Analytics under the tracker id
 * QG.enableGATrackingWithGAID stored; nothing is sent while none is stored.
 */
public class AttributionTracker {
    public static void track(Context context, String url) {
        try {
            String trackerId = SdkUtils.getStringPref(context, "CONSTANTS_GA_TRACKER_ID", "");
            if (trackerId.isEmpty()) {
                return;
            }
            GoogleAnalytics.getInstance(context).newTracker(trackerId)
                    .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(url).build());
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "AttributionTracker", "Tracking failed: %s", e);
        }
    }
}
