/*
 * Holds the fixed names the SDK stores its settings and state under, plus log tags and two default
 * attribution windows. They are plain constants with no behaviour, so renaming a value changes
 * which stored entry or log tag other classes use.
 */
package com.syleza.sdk;

/**
 * Preference keys, intent actions and log tags of the SDK. Constants, SdkConstants and
 * AppConstants name these same values.
 */
class Keys {
    static final String APP_ID = "appId";
    static final String SENDER_ID = "senderId";
    static final String USER_ID = "userId";
    static final String APP_ID_HASH = "appSecret";
    static final String ATTRIBUTION_WINDOW = "attributionWindow";
    static final String CLICK_ATTRIBUTION_WINDOW = "clickAttributionWindow";
    /**
     * The click default below is 24 times this view default.
     */
    static final long DEFAULT_ATTRIBUTION_WINDOW = 3600L;
    static final long DEFAULT_CLICK_ATTRIBUTION_WINDOW = 86400L;
    static final String NOTIFICATION_DATA = "lastNotification";
    static final String CLICKED_NOTIFICATION_DATA = "lastClickNotification";
    static final String ERROR_COUNT = "errors";
    static final String LAST_SYNC_TIME = "lastGetUserDetailsTime";
    static final String GCM_ID = "gcmId";
    /**
     * The same string as GCM_ID, so the two can't be changed apart.
     */
    static final String RESERVED_KEY = GCM_ID;
    static final String NOTIFICATION_ACTION = "get_user_details";
    static final String USE_CCS = "useCCS";
    static final String SESSION_ID = "sessionId";
    static final String TRACK_LOCATION = "trackLocation";
    static final String TRACK_CONTACTS = "trackContacts";
    static final String TRACK_APPS = "trackApps";
    static final String TAG = "QG";
    static final String TAG_DEVELOPER = "DEVELOPER_ERROR";
    static final String TAG_EVENTS = "EVENTS";
    /**
     * The animation tag is the notification service's class name, not a short label like the other
     * tags.
     */
    static final String TAG_ANIMATION = "NotificationJobIntentService";
    static final String DEBUG_TAG = "DEBUG";
    static final String USER_ID_TAG = "SETTINGS";
}
