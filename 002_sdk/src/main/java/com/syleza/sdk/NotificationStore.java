package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification store kept in shared preferences.
 *
 */
public class NotificationStore {

    private static final String TAG = NotificationStore.class.getSimpleName();


    /**
     * Store notifications.
     *
     * @param context          the application context.
     * @param notificationData the notification data.
     */
    protected static void storeNotification(Context context, final JSONObject notificationData) {
        // The file name is the prefix plus the package name with no separator. It must match the
        // name read in getStoredNotifications.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.syleza.sdk.settings" +
                context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONArray notificationStringArray = null;
        String storedNotificationsString = sharedPreferences.getString("notificationStringArray", "[]");
        try {
            notificationStringArray = new JSONArray(storedNotificationsString);
            // The store holds at most 20 entries. Below that, expired entries are pruned and the
            // new one is appended. At 20 or more, everything is discarded and only the new
            // notification is kept.
            if (notificationStringArray.length() < 20) {
                // Expiry values are in seconds, so milliseconds are divided by 1000.
                notificationStringArray = removeExpired(notificationStringArray, System.currentTimeMillis() / 1000L);
                notificationStringArray.put(notificationData);
            } else {
                notificationStringArray = new JSONArray();
                notificationStringArray.put(notificationData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("notificationStringArray", notificationStringArray.toString());
        // commit writes synchronously, so the store is on disk before logging.
        editor.commit();
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, TAG, "Stored Notifications");
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, TAG, "Number of stored notifications: %s", notificationStringArray.length());
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, TAG, "Notifications: " + notificationStringArray.toString());
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, TAG, "Current time: %s", System.currentTimeMillis() / 1000L);
    }


    /**
     * Remove expired notifications from the array of notifications.
     *
     * @param unfilteredNotifications the unfiltered notification array that may have expired notification(s).
     * @param nowTime                 current time in seconds
     * @return the filtered notification array.
     */
    protected static JSONArray removeExpired(final JSONArray unfilteredNotifications, final Long nowTime) {
        int length = unfilteredNotifications.length();
        JSONArray filteredNotificationStore = new JSONArray();
        JSONObject notificationObject;
        for (int i = 0; i < length; i++) {
            try {
                notificationObject = unfilteredNotifications.getJSONObject(i);
                // An entry stays only if its expiry is strictly later than now. Entries that are
                // not objects or lack a numeric "expiry" are dropped.
                if (notificationObject.getLong("expiry") > nowTime) {
                    filteredNotificationStore.put(notificationObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filteredNotificationStore;
    }


    //Get stored notifications
    protected static JSONArray getStoredNotifications(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.syleza.sdk.settings" +
                context.getPackageName(), Context.MODE_PRIVATE);
        String storedNotifications = sharedPreferences.getString("notificationStringArray", "[]");
        JSONArray storedNotificationArray = null;
        try {
            storedNotificationArray = new JSONArray(storedNotifications);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storedNotificationArray;
    }
}
