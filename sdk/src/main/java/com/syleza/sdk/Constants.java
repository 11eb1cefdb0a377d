package com.syleza.sdk;

/**
 * Other names for values Keys holds.
 */
class Constants extends Keys {
    static final String GCM_TAG = DEBUG_TAG;
    // The action NotificationJobIntentService takes a push message under.
    static final String GCM_ACTION = "QG";
}
