package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    /**
     * Keyed by exact class, because toBundle looks up value.getClass(). Any other type, including
     * nested objects and arrays, is rejected.
     */
    private static final Map serializers;

    static {
        serializers = new HashMap();
        serializers.put(Boolean.class, new BooleanSerializer());
        serializers.put(Integer.class, new IntegerSerializer());
        serializers.put(Long.class, new LongSerializer());
        serializers.put(Double.class, new DoubleSerializer());
        serializers.put(String.class, new StringSerializer());
    }

    protected static void log(LogLevel logLevel, String logTag, String message) {
        logWithLevel(logLevel, Log.DEBUG, logTag, message);
    }

    /**
     * Adds the "QG." prefix only when it is missing. DEVELOPER_ERRORS also prints a stack trace
     * that shows the caller.
     */
    protected static void logWithLevel(LogLevel logLevel, int level, String logTag, String message) {
        if (isLogEnabled(logLevel)) {
            if (!logTag.startsWith("QG.")) {
                logTag = "QG." + logTag;
            }
            Log.println(level, logTag, message);
            if (logLevel == LogLevel.DEVELOPER_ERRORS) {
                new Exception().printStackTrace();
            }
        }
    }

    /**
     * An empty set means the levels were never configured. The next isLogEnabled call refills it
     * with the defaults, so removing every level does not turn logging off.
     */
    protected static Set enabledLogs = new HashSet();

    public static void enableDefaultLogs() {
        enabledLogs.add(LogLevel.GCM);
        enabledLogs.add(LogLevel.DEVELOPER_ERRORS);
        enabledLogs.add(LogLevel.IN_APP);
    }

    public static boolean isLogEnabled(LogLevel logLevel) {
        if (enabledLogs.size() == 0) {
            SdkUtils.enableDefaultLogs();
        }
        return enabledLogs.contains(logLevel);
    }

    public static void logFormatted(LogLevel logLevel, String logTag, String message, Object... p) {
        if (isLogEnabled(logLevel)) {
            // Formatting runs only for enabled levels. log() does no formatting, so a '%' in its
            // message is printed literally.
            logWithLevel(logLevel, Log.DEBUG, logTag, String.format(message, p));
        }
    }


    protected static String buildApiUrl(String endpoint) {
        return "https://api.analytics-service.example/qga/" + endpoint + "/";
    }


    /**
     * -1 means no stored id. An id is generated and persisted once, and the GCM service is started
     * only on that first generation. Both generators return non-negative values, so a new id never
     * equals -1.
     */
    protected static long getUserId(Context context) {
        long userId;
        userId = SdkUtils.getPrefs(context).getLong("QG_USER_ID", -1);

        if ( userId == -1) {
            if (context.getPackageName().equals("com.syleza.demo")) {
                userId = SdkUtils.randomSmallId();
            } else {
                userId = SdkUtils.randomLargeId();
            }
            SdkUtils.putLongPref("QG_USER_ID", userId, context);
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "User id is Generated");

            SdkUtils.startGcmService(context);
        } else {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "User id already Exists");
        }
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "userId %s", userId);
        return userId;
    }

    private static long randomLargeId() {
        // Math.random() lies in [0, 1), so the result is in [0, Long.MAX_VALUE].
        return Math.round(Math.random() * 9223372036854775807L);
    }

    private static long randomSmallId() {
        return Math.round(Math.random() * Integer.MAX_VALUE);
    }

    public static void startTask(Context context, String senderID) {
        new RegisterGcmTask(context, senderID).execute();
    }

    public static void logGcmId(String iid, String gcmId, Context context) {
        try {
            QG qg = QG.getInstance(context);
            JSONObject data = new JSONObject()
                    .put("iid", iid)
                    .put(AppConstants.KEY_TOKEN, gcmId);

            data.put("qgErrCount", qg.getErrorCount());
            qg.logDataPoint("profiles", data);
            SdkUtils.log(LogLevel.GCM, "GCM", "logged gcmId to QG Server");
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
        }
    }

    /**
     * InstanceID.getToken blocks on the network, so this must run off the main thread. Any failure
     * is only logged.
     */
    public static void registerGcm(Context context, String senderId) {
        InstanceID instanceId = InstanceID.getInstance(context);
        try {
            String gcmId = instanceId.getToken(senderId, "GCM", null);
            SdkUtils.logGcmId(instanceId.getId(), gcmId, context);
            SdkUtils.logFormatted(LogLevel.GCM, AppConstants.LOG_TAG_SDK, "InstanceId %s", instanceId.getId());
            SdkUtils.logFormatted(LogLevel.GCM, AppConstants.LOG_TAG_SDK, "GcmId %s", gcmId);
        } catch (Exception e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", e);
        }
    }

    public static void postData(String endpoint, JSONObject data, Context context) {
        SdkUtils.sendAsync(SdkUtils.buildApiUrl(endpoint), data, context);
    }

    protected static void postAsync(Context context, String endpoint, String event, JSONObject data, String perUserId) {
        new PostDataTask(context, endpoint, perUserId, event, data).execute();
    }

    /**
     * Here endpoint is already a full URL built by buildApiUrl.
     */
    private static void sendAsync(String endpoint, JSONObject data, Context context) {
        new RawPostTask(context, endpoint, data).execute();
    }

    static String sha1(String input) {
        return digest("SHA-1", input.getBytes());
    }

    /**
     * Returns null when the algorithm is unavailable, and sha1 passes that null on.
     */
    private static String digest(String algorithm, byte[] data) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return hexDigest(digest, data);
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. The mask undoes sign extension:
     * byte 0xA7 (-89) >> 4 is -6, and -6 & 0xF is 0xA, giving "a7". SHA-1 yields 40 characters.
     */
    private static String hexDigest(MessageDigest digest, byte[] data) {
        digest.update(data);
        final byte[] bytes = digest.digest();
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Integer.toHexString((b >> 4) & 0xF));
            builder.append(Integer.toHexString((b >> 0) & 0xF));
        }
        return builder.toString();
    }

    protected static String saltedHash(String perUserId) {
        return SdkUtils.sha1(perUserId + "HASH_SALT_PLACEHOLDER");
    }

    /**
     * type is the bare permission name, appended to "android.permission.".
     */
    public static boolean hasPermission(Context context, String type) {
        return context.checkCallingOrSelfPermission("android.permission." + type) == PackageManager.PERMISSION_GRANTED;
    }

    protected static SharedPreferences getPrefs(Context context) {
        // The package name is appended with no separator, so each host app gets its own private
        // file.
        return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    protected static String getStoredId(Context context) {
        return SdkUtils.getPrefs(context).getString(AppConstants.KEY_STORED_ID, "");
    }

    protected static void closeQuietly(Closeable toClose) {
        try {
            if (toClose != null) {
                toClose.close();
            }
        } catch (IOException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_SDK, "IOException: %s", e);
        }
    }

    /**
     * Any exception from the location manager is reported as disabled.
     */
    protected static boolean isProviderEnabled(String provider, LocationManager locationManager) {
        boolean enabled = false;
        try {
            enabled = locationManager.isProviderEnabled(provider);
        } catch (Exception e) {

        }
        return enabled;
    }

    protected static void startGcmService(Context ctx) {
        Intent serviceIntent = new Intent(ctx, GcmNotificationIntentService.class);
        serviceIntent.setAction(AppConstants.ACTION_GCM_SERVICE);
        ctx.startService(serviceIntent);
    }

    /**
     * Each field is added only when its source returns non-null. A JSONException stops adding
     * fields, but the object built so far is still returned.
     */
    protected static JSONObject buildDeviceInfo(Context context) {

        JSONObject data = new JSONObject();
        try {
            data.put("sdkVersion", "1.1.9-rc2");

            JSONObject advInfo = DeviceInfo.getAdvertisingInfo(context);
            if (advInfo != null) {
                data.put("advInfo", advInfo);
            }

            String deviceId = DeviceInfo.getDeviceId(context);
            if (deviceId != null) {
                data.put("deviceId", deviceId);
            }

            JSONObject deviceInfo = DeviceInfo.getDeviceInfo();
            if (deviceInfo != null) {
                data.put("deviceInfo", deviceInfo);
            }

            String lang = DeviceInfo.getLanguage();
            if (lang != null) {
                data.put("lang", lang);
            }

            JSONObject appInfo = DeviceInfo.getAppInfo(context);
            if (appInfo != null) {
                data.put("appInfo", appInfo);
            }
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
        }
        return data;
    }

    public static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator key = json.keys();
        while (key.hasNext()) {
            String field = (String) key.next();
            Object value = json.get(field);
            // Both Java null and JSONObject.NULL values are skipped rather than stored.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            BundleSetter setter = (BundleSetter) serializers.get(value.getClass());
            if (setter == null) {
                // Unsupported types raise IllegalArgumentException, not JSONException.
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
            setter.put(bundle, field, value);
        }
        return bundle;
    }

    public static void putStringPref(String key, String value, Context context) {
        SharedPreferences.Editor editor = SdkUtils.getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putLongPref(String key, long value, Context context) {
        SharedPreferences.Editor editor = SdkUtils.getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putBooleanPref(String key, Boolean value, Context context) {
        SharedPreferences.Editor editor = SdkUtils.getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getStringPref(Context context, String key) {
        return SdkUtils.getPrefs(context).getString(key, "");
    }

    /**
     * Scales by physical horizontal density (xdpi / 160), not the density bucket: with xdpi 320,
     * 48 dp becomes 96 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int pxToDp(Context ctx, int px) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Inverse of dpToPx, rounded to the nearest dp: with xdpi 320, 95 px becomes 48 dp.
        return Math.round(px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    protected static long nowSeconds() {
        // Truncates toward zero, dropping the sub-second part.
        return System.currentTimeMillis() / 1000L;
    }
}
