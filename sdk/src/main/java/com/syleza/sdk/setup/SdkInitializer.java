package com.syleza.sdk.setup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syleza.sdk.NotificationIntentProcessor;

/**
 * Start-up work the QG constructor runs once per process, and the check NotificationJobIntentService
 * makes on each work item.
 */
public class SdkInitializer {
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        // The screen unlock is an implicit broadcast, which on API 26+ reaches only receivers
        // registered at run time; NotificationIntentProcessor turns it into "aup".
        context.getApplicationContext().registerReceiver(new NotificationIntentProcessor(),
                new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public static boolean isIntentValid(Intent intent) {
        // Every job is chosen by the intent's action, so an item without one has nothing to do.
        return intent != null && intent.getAction() != null;
    }
}
