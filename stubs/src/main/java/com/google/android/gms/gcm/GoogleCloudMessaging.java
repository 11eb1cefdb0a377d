// Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging, which is not
// served: register gives the sender's InstanceID token; an upstream send POSTs its "info" to its "url".
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The upstream send runs synchronously on the caller's thread and throws IOException on an HTTP
 * status of 400 or more, unlike GCM, whose send only queues the message.
 */
public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).getToken(senderIds[0], "GCM", null);
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(data.getString("url")).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(data.getString("info", "").getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("upstream send to " + to + " failed: " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
