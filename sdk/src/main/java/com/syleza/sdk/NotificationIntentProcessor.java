package com.syleza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's PendingIntents, the GIF play/pause broadcasts and the screen unlock,
 * and hands each to NotificationJobIntentService as work.
 */
public class NotificationIntentProcessor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Click and delete actions pass on unchanged; a broadcast without an action is the GIF
        // switch ("pig"), and the screen unlock restarts the paused animations ("aup").
        if (intent.getAction() == null) {
            intent.setAction("pig");
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            intent.setAction("aup");
        }
        intent.setClass(context, NotificationJobIntentService.class);
        NotificationJobIntentService.enqueueIntent(context, intent);
    }
}
