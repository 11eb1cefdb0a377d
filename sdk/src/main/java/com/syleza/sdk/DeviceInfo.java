/*
 * Collects device, app, storage, network and screen details from platform APIs as small JSON
 * objects or strings. Most getters catch any exception and return null, so an unreadable source
 * doesn't stop the others. getDeviceId, getLanguage, getTimezone and getNetworkType have no catch.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The device details sent with the user details. Each getter returns null when its source can't
 * be read, and the caller then leaves the field out.
 */
class DeviceInfo {

    //Advertising id and limit-ad-tracking flag; blocks, so off the main thread only
    static JSONObject getAdvertisingInfo(Context context) {
        try {
            // getAdvertisingIdInfo blocks on Google Play services and throws when they are
            // unavailable; the catch turns that into null.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new JSONObject().put("id", info.getId()).put("limitAdTracking", info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Another name for getAdvertisingInfo, with the same result.
     */
    static JSONObject getAdvInfo(Context context) {
        return getAdvertisingInfo(context);
    }

    static String getDeviceId(Context context) {
        // Reads the ANDROID_ID secure setting through the content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static JSONObject getDeviceInfo() {
        try {
            // apiLevel is the integer SDK_INT, while osVersion is the release string.
            return new JSONObject().put("make", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE).put("apiLevel", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            return null;
        }
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static JSONObject getAppInfo(Context context) {
        try {
            return NetworkUtils.getAppInfo(context);
        } catch (Exception e) {
            return null;
        }
    }

    //Total and free bytes of the internal storage
    static JSONObject getStorageInfo() {
        try {
            // StatFs on the data directory; getTotalBytes and getAvailableBytes already report
            // bytes, so no block-size arithmetic is needed.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return new JSONObject().put("total", stat.getTotalBytes()).put("free", stat.getAvailableBytes());
        } catch (Exception e) {
            return null;
        }
    }

    static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    //Installed apps, all and those the user installed
    static JSONObject getNumApps(Context context) {
        try {
            // Flags 0 requests no extra metadata; on newer Android, package visibility rules can
            // shorten this list.
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            int user = 0;
            for (ApplicationInfo app : apps) {
                // An app without FLAG_SYSTEM counts as user-installed: 120 apps with 90 system
                // ones give total 120 and user 30.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    user++;
                }
            }
            return new JSONObject().put("total", apps.size()).put("user", user);
        } catch (Exception e) {
            return null;
        }
    }

    //"WIFI" on wifi, else NetworkUtils' type; null when offline
    static String getNetworkType(Context context) {
        String type = NetworkUtils.getNetworkType(context);
        // Only a lowercase "wifi" is rewritten; any other value, including null, is returned
        // unchanged.
        return "wifi".equals(type) ? "WIFI" : type;
    }

    static JSONObject getScreenSize(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The width and height are in pixels, and density is the scale factor, for example 2.0
            // where one dp is two pixels.
            return new JSONObject().put("width", metrics.widthPixels).put("height", metrics.heightPixels)
                    .put("density", metrics.density);
        } catch (Exception e) {
            return null;
        }
    }
}
