package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push booster's store. storeResponse keeps the push campaigns of the latest
 * users.service.example/data response (asked for with pushNotifications=1); refresh, after the
 * remote config, shows up to QG.pbMaxCampaigns of them, at most once every QG.pbFetchInterval
 * seconds, and keeps the rest for later. Campaigns already received are passed over and dropped.
 */
class InAppStore {

    private static final String PUSH_CAMPAIGNS_KEY = "pbCampaigns";
    private static final String LAST_PUSH_TIME_KEY = "pbLastShownTime";

    /**
     * Worker thread. A response without the key leaves the stored campaigns as they are.
     */
    static void storeResponse(Context context, JSONObject response) {
        JSONArray pushCampaigns = response.optJSONArray("pushNotifications");
        if (pushCampaigns != null) {
            SdkUtils.putStringPref(PUSH_CAMPAIGNS_KEY, pushCampaigns.toString(), context);
        }
    }

    /**
     * Main thread; the context may be null.
     */
    static void refresh(Context context) {
        if (context == null || !QG.enablePushBooster) {
            return;
        }
        long now = SdkUtils.currentTimeSeconds();
        if (now - SdkUtils.getLongPref(context, LAST_PUSH_TIME_KEY, 0L) < QG.pbFetchInterval) {
            return;
        }
        try {
            JSONArray pushCampaigns = new JSONArray(SdkUtils.getStringPref(context, PUSH_CAMPAIGNS_KEY, "[]"));
            if (pushCampaigns.length() == 0) {
                return;
            }
            JSONArray remaining = new JSONArray();
            int shown = 0;
            for (int i = 0; i < pushCampaigns.length(); i++) {
                JSONObject campaign = new JSONObject(pushCampaigns.optString(i));
                if (NotificationStore.isAlreadyReceived(context, campaign.optLong("notificationId"), campaign.optLong("rno", 0))) {
                    continue;
                }
                if (shown >= QG.pbMaxCampaigns) {
                    remaining.put(pushCampaigns.get(i));
                    continue;
                }
                shown++;
                Intent intent = new Intent(context, NotificationJobIntentService.class);
                intent.setAction("QG");
                intent.putExtra("message", pushCampaigns.optString(i));
                intent.putExtra("aiq_push_source_key", "aiq_source_push_booster");
                NotificationJobIntentService.enqueueIntent(context, intent);
            }
            SdkUtils.putStringPref(PUSH_CAMPAIGNS_KEY, remaining.toString(), context);
            SdkUtils.putLongPref(LAST_PUSH_TIME_KEY, now, context);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InAppStore", "Exception in push booster: %s", e);
        }
    }
}
