/*
 * Gathers device facts as plain values or JSON: whether and how the device is online, the app's
 * version, and the freshest last known location. Every method is static and keeps no state.
 * getNetworkType builds on getActiveNetworkInfo, so a missing ConnectivityManager and an offline
 * device both give null. getLocationDetails checks QG.trackLocn and the SdkUtils permission test
 * before it asks the LocationManager.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkUtils {

    /**
     * The connected network, or null when the device is offline.
     */
    static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but isn't connected counts as offline too.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * "2g", "3g", "4g", "wifi" or "unknown"; null when offline.
     */
    static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Only wifi and mobile are told apart; every other transport type reports "unknown".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Sorts mobile subtypes into generations. A subtype not listed, including any newer than
        // LTE, falls to "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "unknown";
        }
    }

    /**
     * The app's version code and name, or null when the package is not found.
     */
    static JSONObject getAppInfo(Context context) throws JSONException {
        try {
            // Flag 0 asks for the basic package record, which is enough for the version code and
            // name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new JSONObject().put("verCode", info.versionCode).put("verName", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The last known location, or null when location tracking is off, the permission is missing or
     * no enabled provider knows a location.
     */
    static JSONObject getLocationDetails(Context context) throws JSONException {
        // Either the fine or the coarse permission is enough.
        if (!QG.trackLocn || !(SdkUtils.hasPermission(context, "ACCESS_FINE_LOCATION")
                || SdkUtils.hasPermission(context, "ACCESS_COARSE_LOCATION"))) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers, so a disabled one is never asked.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp. With one provider at time 1000 and another at
                // 2000, the second wins whatever its accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                SdkUtils.log(LogLevel.DEBUG, "NetworkUtils", "No permission for %s", provider);
            }
        }
        if (best == null) {
            return null;
        }
        // Location reports accuracy in metres and time in epoch milliseconds, and both are sent
        // unchanged.
        return new JSONObject().put("lat", best.getLatitude()).put("lng", best.getLongitude())
                .put("accuracy", best.getAccuracy()).put("time", best.getTime());
    }
}
