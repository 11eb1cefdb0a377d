package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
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

    private final static String SDK_VERSION = "1.1.11";

    //Map of Types
    private static final Map typeHandlers = new HashMap();

    //Type Handlers
    static {
        // These five classes are the only value types jsonToBundle accepts.
        typeHandlers.put(Boolean.class, new BooleanHandler());
        typeHandlers.put(Integer.class, new IntegerHandler());
        typeHandlers.put(Long.class, new LongHandler());
        typeHandlers.put(Double.class, new DoubleHandler());
        typeHandlers.put(String.class, new StringHandler());
    }

    //Logs types enabled currently
    protected static Set enabledLogTypes = new HashSet<>();

    //Write log in android Logs
    protected static void log(LogType logType, String tag, String msg) {
        logWithLevel(logType, Log.DEBUG, tag, msg);
    }

    protected static void logWithLevel(LogType logType, int level, String tag, String msg) {
        if (isLogEnabled(logType)) {
            // The "QG." prefix is added at most once, so tags that already carry it stay
            // unchanged.
            if (!tag.startsWith("QG.")) {
                tag = "QG." + tag;
            }
            Log.println(level, tag, msg);
            // The new Exception is created here only to print the stack of the code that logged
            // the developer error.
            if (logType == LogType.DEVELOPER_ERRORS) {
                Exception e = new Exception();
                e.printStackTrace();
            }
        }
    }

    //Convert Exception To Json object
    protected static JSONObject exceptionToJson(Exception e) {
        try {
            // Returns null only when the JSON put fails.
            return new JSONObject().put("msg", e.getMessage());
        } catch (JSONException e1) {
            return null;
        }
    }

    //Enable all the default log types
    public static void enableDefaultLogTypes() {
        enabledLogTypes.add(LogType.GCM);
        enabledLogTypes.add(LogType.DEVELOPER_ERRORS);
        enabledLogTypes.add(LogType.IN_APP);
    }

    //Returns if logging of type is currently enabled
    public static boolean isLogEnabled(LogType logType) {
        // An empty set always falls back to the defaults, so logging cannot be turned off by
        // clearing the set.
        if (enabledLogTypes.size() == 0) {
            enableDefaultLogTypes();
        }
        return enabledLogTypes.contains(logType);
    }

    //Create formatted log
    public static void logFormatted(LogType logType, String tag, String format, Object... params) {
        // The check happens before String.format, so disabled log types skip the formatting cost.
        if (isLogEnabled(logType)) {
            logWithLevel(logType, Log.DEBUG, tag, String.format(format, params));
        }
    }

    //Returns Api Url
    protected static String buildApiUrl(String path) {
        return "https://" + "api.analytics.example" + "/qga/" + path + "/";
    }

    //Returns UserId
    protected static long getOrCreateUserId(Context context) {

        // -1 marks "no id stored yet". A generated id is written once and reused on every later
        // call.
        long userId = getSettingsPrefs(context).getLong("QG_USER_ID", -1);
        if (userId == -1) {
            // The demo package gets an id within int range (0 to 2147483647). Every other app gets
            // a full long.
            if (context.getPackageName().equals("com.syleza.demo")) {
                userId = generateRandomDemoUserId();
            } else {
                userId = generateRandomUserId();
            }
            putLongPref("QG_USER_ID", userId, context);
            log(LogType.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "User id is Generated");

        } else {
            log(LogType.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "User id already Exists");
        }
        logFormatted(LogType.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "userId %s", userId);
        return userId;
    }

    private static long generateRandomUserId() {
        // The result lies between 0 and Long.MAX_VALUE, so it is never negative and can never
        // collide with the -1 "no id" sentinel.
        return Math.round(9223372036854775807L * Math.random());
    }

    private static long generateRandomDemoUserId() {
        return Math.round(2147483647 * Math.random());
    }

    public static void registerInBackground(final Context context, final String senderId) {
        // AsyncTask.execute must be called from the main thread, and each task instance runs only
        // once.
        DeviceRegistrationTask deviceRegistrationTask = new DeviceRegistrationTask(context, senderId);
        deviceRegistrationTask.execute();
    }

    //Send InstanceId and GcmId to QG Server
    public static void sendGcmIdToServer(String InstanceId, String GcmId, Context context) {
        try {
            QG qg = QG.getInstance(context);
            JSONObject params = new JSONObject()
                    .put("iid", InstanceId)
                    .put(Keys.GCM_ID, GcmId)
                    .put("sdkVersion", SDK_VERSION);
            params.put("qgErrCount", qg.getErrorCount());
            qg.logDataPoint("profiles", params);
            log(LogType.GCM, "GCM", "logged gcmId to QG Server");
        } catch (JSONException e) {
            logFormatted(LogType.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
        }
    }

    //Fetch GcmId and send it to QG Server
    public static void fetchGcmToken(final Context context, String senderId) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            // getToken blocks on the network, so this must run off the main thread. Any failure is
            // logged and nothing is sent.
            String token = instanceID.getToken(senderId,
                    "GCM", null);
            sendGcmIdToServer(instanceID.getId(), token, context);

            logFormatted(LogType.GCM, Keys.DEBUG_TAG, "InstanceId %s", instanceID.getId());
            logFormatted(LogType.GCM, Keys.DEBUG_TAG, "GcmId %s", token);

        } catch (final Exception e) {
            logFormatted(LogType.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", e);
        }

    }

    //Initiate Data Point Task
    protected static void sendDataPointAsync(final Context context, final String appKey, final String userId, final JSONObject attributes, final String url) {
        DataPointTask dataPointTask = new DataPointTask(context, appKey, url, userId, attributes);
        dataPointTask.execute();
    }

    //Initiate Event Task
    public static void sendEventAsync(final String name, final JSONObject attrs, final Context c) {
        EventTask eventTask = new EventTask(c, name, attrs);
        eventTask.execute();
    }

    //Returns SHA1 Of Input
    static String sha1Hex(String input) {
        // getBytes() uses the platform default charset, so non-ASCII input hashes according to
        // that charset.
        return hashWithAlgorithm("SHA-1", input.getBytes());
    }

    private static String hashWithAlgorithm(String algName, byte[] input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algName);
        } catch (NoSuchAlgorithmException e) {
            // Callers get null rather than an exception when the algorithm is unavailable.
            return null;
        }

        return toHexString(md, input);
    }

    private static String toHexString(MessageDigest md, byte[] input) {
        md.update(input);

        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking each nibble with 0xf drops sign extension, so every byte becomes exactly two
            // digits. For example, byte 0x0A gives "0a" and byte -1 gives "ff". A SHA-1 digest of
            // 20 bytes yields 40 characters.
            sb.append(Integer.toHexString((b >> 4) & 0xf));
            sb.append(Integer.toHexString((b >> 0) & 0xf));
        }

        return sb.toString();
    }

    //SHA1 of key with a fixed salt appended
    protected static String hashWithSecret(String key) {
        // The fixed suffix is part of every hash, so changing it changes all values produced here.
        return sha1Hex(key + "YOUR_SECRET_SALT");
    }


    //Check For Permissions
    public static boolean hasPermission(Context context, String permission) {
        // The permission is passed without its prefix, e.g. "ACCESS_FINE_LOCATION".
        return context.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected static SharedPreferences getSettingsPrefs(Context context) {
        // Mode 0 is MODE_PRIVATE. The package name is appended directly, giving each app its own
        // file.
        return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), 0);
    }

    protected static String getStoredSessionId(Context context) {
        // Returns "" when no session id has been stored.
        return getSettingsPrefs(context).getString(Keys.SESSION_ID, "");
    }

    protected static void closeQuietly(Closeable closeable) {
        try {
            // A null closeable is ignored, and an IOException is only logged.
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            logFormatted(LogType.INCLUDE_LOCAL_DEBUG, Keys.DEBUG_TAG, "IOException: %s", ioe);
        }
    }

    protected static boolean isLocationProviderEnabled(String key, LocationManager locationManager) {
        boolean result;
        try {
            // Any exception, such as an unknown or null provider or a security failure, is
            // reported as disabled.
            result = locationManager.isProviderEnabled(key);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    protected static void startNotificationService(Context context) {
        Intent intent = new Intent(context, GcmNotificationIntentService.class);
        intent.setAction(Keys.NOTIFICATION_ACTION);
        context.startService(intent);
    }

    protected static JSONObject collectUserDetails(Context context) {
        // Each field is added only when its source is non-null. A JSONException stops the
        // remaining fields, but the partial object is still returned, so the result is never null.
        JSONObject event = new JSONObject();
        try {
            event.put("sdkVersion", SDK_VERSION);
            String sessionId = SdkUtils.getStoredSessionId(context);
            if (sessionId != "") {
                event.put(Keys.SESSION_ID, sessionId);
            }
            JSONObject advInfo = DeviceInfo.getAdvInfo(context);
            if (advInfo != null)
                event.put("advInfo", advInfo);

            String deviceId = DeviceInfo.getDeviceId(context);
            if (deviceId != null)
                event.put("deviceId", deviceId);

            JSONObject deviceInfo = DeviceInfo.getDeviceInfo();
            if (deviceInfo != null)
                event.put("deviceInfo", deviceInfo);


            String lang = DeviceInfo.getLanguage();
            if (lang != null)
                event.put("lang", lang);

            JSONObject appInfo = DeviceInfo.getAppInfo(context);
            if (appInfo != null)
                event.put("appInfo", appInfo);

            JSONObject storage = DeviceInfo.getStorageInfo();
            if (storage != null)
                event.put("storage", storage);

            String tz = DeviceInfo.getTimezone();
            if (tz != null)
                event.put("tz", tz);

            JSONObject numApps = DeviceInfo.getNumApps(context);
            if (numApps != null)
                event.put("numApps", numApps);

            String networkType = DeviceInfo.getNetworkType(context);
            if (networkType != null) {
                if (networkType == "WIFI") {
                    event.put("wifi", true);
                } else {
                    event.put("networkType", networkType);
                }
            }

            JSONObject screenSize = DeviceInfo.getScreenSize(context);
            if (screenSize != null)
                event.put("screenSize", screenSize);

        } catch (JSONException e) {
            logFormatted(LogType.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
        }

        return event;

    }

    //Converts Json object To Bundle
    public static Bundle jsonToBundle(final JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator it = json.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            Object value = json.get(key);

            // JSON nulls are skipped. Handlers are looked up by exact class, so nested objects,
            // arrays and any other type throw IllegalArgumentException.
            if (value != null && value != JSONObject.NULL) {
                BundleSetter bundleSetter = (BundleSetter) typeHandlers.get(value.getClass());
                if (bundleSetter == null) {
                    throw new IllegalArgumentException("Unsupported type: " + value.getClass());
                }
                bundleSetter.set(bundle, key, value);
            }
        }
        return bundle;
    }

    //Putting String Value Into Preferences
    public static void putStringPref(final String key, final String value, final Context context) {
        SdkUtils.getSettingsPrefs(context).edit().putString(key, value).apply();
    }

    //Putting Long Value Into Preferences
    public static void putLongPref(final String key, final long value, final Context context) {
        SdkUtils.getSettingsPrefs(context).edit().putLong(key, value).apply();
    }

    //Putting Boolean Value Into Preferences
    public static void putBooleanPref(final String key, final Boolean value, final Context context) {
        // A null value fails when it is unboxed for putBoolean.
        SdkUtils.getSettingsPrefs(context).edit().putBoolean(key, value).apply();
    }

    //getting Value Of Key From Preferences
    public static String getPrefString(Context context, String key) {
        SharedPreferences settings = getSettingsPrefs(context);
        return settings.getString(key, "");
    }

    //Convert Dp To Px
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Uses horizontal physical dpi with 160 as the baseline. With xdpi 320, 10 dp gives 20 px.
        return Math.round(dp * (r.getDisplayMetrics().xdpi / 160f));
    }

    //Convert Px To Dp
    public static int pxToDp(Context context, int px) {
        Resources r = context.getResources();
        // Rounding means round trips may drift. With xdpi 480, 10 px gives 3 dp, which converts
        // back to 9 px.
        return Math.round(px / (r.getDisplayMetrics().xdpi / 160f));
    }

    //get Current Time In Seconds
    protected static long currentTimeSeconds() {
        // Truncates, so 1999 ms becomes 1 s.
        return System.currentTimeMillis() / 1000;
    }

    //Checks if the action is among given actions
    protected static boolean isOneOf(String action, String... actionTypes) {
        logFormatted(LogType.INCLUDE_LOCAL_DEBUG, Keys.DEBUG_TAG, "Action - %s ", action);
        for (String actionType : actionTypes) {
            // The match is exact and case-sensitive. A null action never matches, and an empty
            // list returns false.
            if (actionType.equals(action)) {
                return true;
            }
        }
        return false;
    }


}
