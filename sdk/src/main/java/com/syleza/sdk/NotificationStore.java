/*
 * Persists received notifications as a JSON array string under "notificationStringArray" in shared
 * preferences, and prunes them by their "expiry" time in epoch seconds. storeNotification reads
 * and writes the preferences directly. The other methods go through getAll and the SdkUtils
 * preference helpers. getAll returns the unexpired list that storeIfNeeded and deleteAt edit and
 * then write back. A second list under "receivedNotifications" holds "notificationId-rno" strings,
 * so repeat deliveries can be detected.
 */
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
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.syleza.sdk.settings" +
                context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONArray notificationStringArray = null;
        // A missing key reads as an empty array, so the first store starts from nothing.
        String storedNotificationsString = sharedPreferences.getString("notificationStringArray", "[]");
        try {
            notificationStringArray = new JSONArray(storedNotificationsString);
            // Below 20 entries, expired ones are dropped and the new one is appended. At 20 or
            // more, everything already stored is discarded and the array holds just the new
            // notification.
            if (notificationStringArray.length() < 20) {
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
        // commit writes synchronously, so the stored array is on disk before the logging below
        // runs.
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
                // The comparison is strict, so a notification whose expiry equals nowTime is
                // dropped. An entry without a numeric "expiry", or one that is not an object,
                // throws here and is skipped, so such entries are removed.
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
        // Returns null when the stored string is not valid JSON.
        return storedNotificationArray;
    }

    /**
     * Stores a notification unless one with the same notificationId and rno is stored, then keeps
     * only the newest "maxNumStoredNotifications" (20 unless set) unexpired ones.
     */
    protected static void storeIfNeeded(Context context, JSONObject notificationData) {
        JSONArray stored = getAll(context);
        for (int i = 0; i < stored.length(); i++) {
            // Entries are compared by their key string, so two notifications with the same
            // notificationId and rno count as the same, even if their other fields differ.
            if (receivedKey(stored.optJSONObject(i)).equals(receivedKey(notificationData))) {
                return;
            }
        }
        stored.put(notificationData);
        long max = SdkUtils.getLongPref(context, "maxNumStoredNotifications", 20);
        // Oldest entries sit at the front, so trimming from index 0 keeps the newest. With max 20
        // and 20 live entries, the 21st push removes index 0. Writing back the list from getAll
        // also drops expired entries from storage.
        while (stored.length() > max) {
            stored.remove(0);
        }
        SdkUtils.putStringPref("notificationStringArray", stored.toString(), context);
    }

    private static String receivedKey(JSONObject notification) {
        // Missing fields read as 0, so {"notificationId":42} gives "42-0".
        return notification.optLong("notificationId") + "-" + notification.optLong("rno", 0);
    }

    //Stored notifications whose expiry (seconds) has not passed; those without one never expire
    protected static JSONArray getAll(Context context) {
        JSONArray stored = getStoredNotifications(context);
        JSONArray live = new JSONArray();
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject notification = stored.optJSONObject(i);
            // A missing "expiry" defaults to Long.MAX_VALUE, so those entries never expire, unlike
            // in removeExpired. Non-object entries are left out.
            if (notification != null && notification.optLong("expiry", Long.MAX_VALUE) > now) {
                live.put(notification);
            }
        }
        return live;
    }

    protected static String getAllAsString(Context context) {
        return getAll(context).toString();
    }

    protected static void deleteAll(Context context) {
        SdkUtils.putStringPref("notificationStringArray", "[]", context);
    }

    protected static void deleteAt(Context context, int index) {
        JSONArray stored = getAll(context);
        // The index counts only unexpired entries, as getAll returns them, not the raw stored
        // array. An out-of-range index leaves the array unchanged, but expired entries are still
        // dropped on the write.
        stored.remove(index);
        SdkUtils.putStringPref("notificationStringArray", stored.toString(), context);
    }

    //Whether a notification with this notificationId and rno was already received
    protected static boolean isAlreadyReceived(Context context, long notificationId, long rno) {
        try {
            JSONArray received = new JSONArray(SdkUtils.getStringPref(context, "receivedNotifications", "[]"));
            for (int i = 0; i < received.length(); i++) {
                // Builds the key the same way markReceived stores it. An unreadable stored list
                // makes this return false.
                if (received.getString(i).equals(notificationId + "-" + rno)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //Remembers the latest 100 received notificationId and rno pairs
    protected static void markReceived(Context context, long notificationId, long rno) {
        try {
            JSONArray received = new JSONArray(SdkUtils.getStringPref(context, "receivedNotifications", "[]"));
            // Entries are not de-duplicated, so marking the same pair twice stores it twice.
            received.put(notificationId + "-" + rno);
            // Each call adds one entry and removes at most one, so the list stays at 100 once it
            // reaches that size: a 101st entry removes the oldest at index 0.
            if (received.length() > 100) {
                received.remove(0);
            }
            SdkUtils.putStringPref("receivedNotifications", received.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
