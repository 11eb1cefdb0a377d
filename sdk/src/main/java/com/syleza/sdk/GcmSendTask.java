/*
 * Sends one upstream message through Google Cloud Messaging off the main thread. The constructor
 * captures the target URL and JSON payload, and doInBackground packs them into a Bundle and hands
 * it to the GCM client.
 */
package com.syleza.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONObject;

final class GcmSendTask extends AsyncTask<Void, Void, Void> {
  final Context context;
  final String token;
  final String senderId;
  final String url;
  final JSONObject payload;

  GcmSendTask(Context context, String token, String senderId, String url, JSONObject payload) {
    this.context = context;
    this.token = token;
    this.senderId = senderId;
    this.url = url;
    this.payload = payload;
  }

  @Override
  protected Void doInBackground(Void... args) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

    SdkUtils.log(LogLevel.GCM, SdkUtils.tag, "CCS");
    SdkUtils.logFormatted(LogLevel.GCM, SdkUtils.tag, "senderId", senderId);

    Bundle data = new Bundle();
    data.putString("url", url);
    data.putString("info", payload.toString());

    try {
      // The sender ID plus the GCM server suffix forms the destination, and token is passed as the
      // message ID argument. A failed send is only logged, so the caller receives no error signal.
      gcm.send(senderId + "@gcm.googleapis.com", token, data);
    } catch (IOException e) {
      SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, "Requests", "IOException: %s", e);
    }

    return null;
  }
}
