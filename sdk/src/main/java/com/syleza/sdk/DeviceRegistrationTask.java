package com.syleza.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Registers the device for push with one sender off the main thread and logs the token to the
 * server (SdkUtils.fetchGcmToken).
 */
final class DeviceRegistrationTask extends AsyncTask<Void, Void, Void> {
    final Context context;
    final String senderId;

    DeviceRegistrationTask(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    protected Void doInBackground(Void... args) {
        SdkUtils.fetchGcmToken(context, senderId);
        return null;
    }
}
