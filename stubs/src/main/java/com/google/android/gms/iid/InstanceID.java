// Stand-in for Google Cloud Messaging's com.google.android.gms.iid.InstanceID, which is not served:
// an instance id made once and kept in this app's preferences, and a token made per sender and kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        return getOrMake("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return getOrMake("token|" + authorizedEntity + "|" + scope);
    }

    private synchronized String getOrMake(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
