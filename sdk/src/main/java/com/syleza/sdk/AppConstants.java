package com.syleza.sdk;

/**
 * Other names for values Keys holds, and a few keys of its own.
 */
class AppConstants extends Keys {
    static final String ACTION_GCM_SERVICE = Constants.GCM_ACTION;
    static final String CAMPAIGNS_KEY = "campaignIdentifier";
    static final String KEY_CLICKED_NOTIFICATION = CLICKED_NOTIFICATION_DATA;
    static final String NOTIFICATION_TYPE = NOTIFICATION_DATA;
    static final String KEY_EXTRAS = "qgPayload";
    static final String KEY_NOTIFICATION_ID = "notificationId";
    static final String KEY_TOKEN = GCM_ID;
    static final String KEY_STORED_ID = SESSION_ID;
    static final String LOG_TAG_SDK = DEBUG_TAG;
    static final String LOG_TAG_USER = USER_ID_TAG;
}
