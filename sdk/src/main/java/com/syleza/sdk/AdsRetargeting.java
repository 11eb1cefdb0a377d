/*
 * Returns true only when the URI's "aiq_appier" parameter equals "1", after saving the whole URI
 * and the current time in milliseconds as settings.
 */
package com.syleza.sdk;

import android.content.Context;
import android.net.Uri;

public class AdsRetargeting {

    public static boolean handleUrl(Context context, Uri uri) {
        String appier = uri.getQueryParameter("aiq_appier");
        if (appier != null && appier.equals("1")) {
            SdkUtils.saveSetting("lastDeepLink", uri.toString(), context);
            SdkUtils.saveSetting("x_clkts", System.currentTimeMillis(), context);
            return true;
        }
        return false;
    }
}
