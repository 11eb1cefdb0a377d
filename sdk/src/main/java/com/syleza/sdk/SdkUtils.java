/*
 * Static helpers for an Android SDK that reports device and push-token data: a logger that filters
 * by LogLevel and writes to logcat, per-app SharedPreferences storage, user id creation, SHA-1 hex
 * hashing, JSON-to-Bundle conversion, device detail collection, and starters for tasks that
 * register a push token or post JSON. Many public names are thin forwarders or parallel copies of
 * one another, so several names reach the same preference file, logger or task. Every log call
 * consults one shared set of enabled LogLevels, reached through four field names; the set is
 * filled at class load and refilled when found empty. Stored values live in a private preferences
 * file named after the app's package, where QG_USER_ID holds the user id and -1 means none yet.
 * Network work is handed to task classes through execute(), except downloadBytes, which reads
 * synchronously on the calling thread.
 */
package com.syleza.sdk;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import app.prefs.PreferenceStore;

import com.google.android.gms.iid.InstanceID;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    static final String tag = SdkUtils.class.getSimpleName();

    /**
     * Sent as sdkVersion by sendGcmIdToServer and collectUserDetails, and returned by
     * getSdkVersion and sdkVersion.
     */
    private final static String SDK_VERSION = "1.1.11";

    //Map of Types
    private static final Map typeHandlers = new HashMap();

    //Type Handlers
    static {
        // Keys are exact runtime classes, matched with getClass() in jsonToBundle and toBundle, so
        // only these five value types can be converted; Float, nested JSONObject or JSONArray
        // values have no handler.
        typeHandlers.put(Boolean.class, new BooleanHandler());
        typeHandlers.put(Integer.class, new IntegerHandler());
        typeHandlers.put(Long.class, new LongHandler());
        typeHandlers.put(Double.class, new DoubleHandler());
        typeHandlers.put(String.class, new StringHandler());
    }

    //Logs types enabled currently
    protected static Set enabledLogTypes = new HashSet<>();
    // The other names of the same set.
    protected static Set<LogLevel> enabledLevels = enabledLogTypes;
    /**
     * enabledLevels, enabledLogs and deviceLogs all point at the one HashSet held in
     * enabledLogTypes, so adding or clearing through any name changes what every log method sees.
     */
    protected static Set enabledLogs = enabledLogTypes;
    /**
     * These field initializers run before the static block that follows, which is why
     * enableDefaultLogTypes finds a set there; moving that block above the fields would meet a
     * null set.
     */
    static final Set<LogLevel> deviceLogs = enabledLogTypes;

    static {
        // Filled at once, so a level added before the first log call does not keep the defaults out.
        enableDefaultLogTypes();
    }

    //The batched data logger's schedule, made once for QG and NotificationJobIntentService
    static ScheduledFuture<?> scheduledFuture;
    /**
     * Created lazily by getScheduler and then kept for the life of the process; null until the
     * first call.
     */
    private static ScheduledExecutorService scheduledExecutor;

    //Write log in android Logs
    public static void log(LogLevel logType, String tag, String msg) {
        // Always prints at Log.DEBUG priority; the LogLevel argument only decides whether anything
        // is printed.
        logWithLevel(logType, Log.DEBUG, tag, msg);
    }

    /**
     * The LogLevel is the filter, while level is the android.util.Log priority given to
     * Log.println, e.g. logException passes Log.ERROR.
     */
    protected static void logWithLevel(LogLevel logType, int level, String tag, String msg) {
        if (isLogEnabled(logType)) {
            // Tags get the QG. prefix once: 'GCM' becomes 'QG.GCM', while 'QG.GCM' is left as is,
            // so lines from this logger share one logcat prefix.
            if (!tag.startsWith("QG.")) {
                tag = "QG." + tag;
            }
            Log.println(level, tag, msg);
            // For developer errors a fresh Exception's stack trace goes to stderr so the caller's
            // call path shows beside the message; nothing is thrown.
            if (logType == LogLevel.DEVELOPER_ERRORS) {
                new Exception().printStackTrace();
            }
        }
    }

    //Convert Exception To Json object
    protected static JSONObject exceptionToJson(Exception e) {
        // JSONObject.put with a null value removes the key, so an exception with no message gives
        // an empty object; the null return only covers a JSONException from put.
        try {
            return new JSONObject().put("msg", e.getMessage());
        } catch (JSONException e1) {
            return null;
        }
    }

    //Enable all the default log types
    public static void enableDefaultLogTypes() {
        // Only adds; levels already enabled stay, and the HashSet ignores duplicates, so repeat
        // calls change nothing.
        enabledLogTypes.add(LogLevel.GCM);
        enabledLogTypes.add(LogLevel.DEVELOPER_ERRORS);
        enabledLogTypes.add(LogLevel.IN_APP);
    }

    //Returns if logging of type is currently enabled
    public static boolean isLogEnabled(LogLevel logType) {
        // An empty set is treated as never configured and refilled with the three defaults, so
        // clearing the set does not silence logging; it can be narrowed only by leaving at least
        // one level in it.
        if (enabledLogTypes.size() == 0) {
            enableDefaultLogTypes();
        }
        return enabledLogTypes.contains(logType);
    }

    //Create formatted log
    public static void logFormatted(LogLevel logType, String tag, String format, Object... params) {
        // Checked before String.format so disabled levels skip the formatting work; logWithLevel
        // then checks again.
        if (isLogEnabled(logType)) {
            logWithLevel(logType, Log.DEBUG, tag, String.format(format, params));
        }
    }

    //Returns Api Url
    protected static String buildApiUrl(String path) {
        // The path sits between /qga/ and a trailing slash, e.g. 'batch' gives an https URL ending
        // in /qga/batch/.
        return "https://" + "api.analytics.example" + "/qga/" + path + "/";
    }

    //Returns UserId
    protected static long getOrCreateUserId(Context context) {

        // -1 marks no id yet; both generators return values of 0 or more, so a stored id is never
        // mistaken for it.
        long userId = getSettingsPrefs(context).getLong("QG_USER_ID", -1);
        if (userId == -1) {
            // One fixed package name gets ids no larger than Integer.MAX_VALUE; any other package
            // gets ids up to Long.MAX_VALUE.
            if (context.getPackageName().equals("com.syleza.demo")) {
                userId = generateRandomDemoUserId();
            } else {
                userId = generateRandomUserId();
            }
            // apply() updates the in-memory preferences at once, so a later call in this process
            // reads the same id even before the disk write finishes.
            putLongPref("QG_USER_ID", userId, context);
            log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "User id is Generated");

        } else {
            log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "User id already Exists");
        }
        logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.USER_ID_TAG, "userId %s", userId);
        return userId;
    }

    private static long generateRandomUserId() {
        // Math.random() is in [0, 1), so the rounded product stays in 0..Long.MAX_VALUE; e.g. 0.5
        // gives about 4.61e18.
        return Math.round(Long.MAX_VALUE * Math.random());
    }

    private static long generateRandomDemoUserId() {
        // Same scheme capped by Integer.MAX_VALUE, e.g. 0.5 gives 2147483647 * 0.5 = 1073741823.5,
        // rounded to 1073741824.
        return Math.round(Integer.MAX_VALUE * Math.random());
    }

    public static void registerInBackground(final Context context, final String senderId) {
        // Only starts DeviceRegistrationTask; the registration work happens inside that task.
        new DeviceRegistrationTask(context, senderId).execute();
    }

    //Send InstanceId and GcmId to QG Server
    public static void sendGcmIdToServer(String InstanceId, String GcmId, Context context) {
        try {
            QG qg = QG.getInstance(context);
            // The payload carries the instance id, the token under Keys.GCM_ID, SDK_VERSION and
            // QG's error count, and is handed to logDataPoint as a 'profiles' record.
            JSONObject params = new JSONObject()
                    .put("iid", InstanceId)
                    .put(Keys.GCM_ID, GcmId)
                    .put("sdkVersion", SDK_VERSION);
            params.put("qgErrCount", qg.getErrorCount());
            qg.logDataPoint("profiles", params);
            log(LogLevel.GCM, "GCM", "logged gcmId to QG Server");
        } catch (JSONException e) {
            // Reached only when a put fails, before logDataPoint runs, so the record is dropped
            // and the failure is only logged.
            logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
        }
    }

    //Fetch GcmId and send it to QG Server
    public static void fetchGcmToken(final Context context, String senderId) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            // getToken blocks on network I/O and throws IOException on failure, so this should run
            // off the main thread; each failure lands in the catch below.
            String token = instanceID.getToken(senderId,
                    "GCM", null);
            sendGcmIdToServer(instanceID.getId(), token, context);

            logFormatted(LogLevel.GCM, Keys.DEBUG_TAG, "InstanceId %s", instanceID.getId());
            logFormatted(LogLevel.GCM, Keys.DEBUG_TAG, "GcmId %s", token);

        } catch (final Exception e) {
            // Catching Exception also covers runtime errors from InstanceID, so a failed
            // registration is logged and never reaches the caller.
            logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", e);
        }

    }

    //Initiate Data Point Task
    protected static void sendDataPointAsync(final Context context, final String appKey, final String userId, final JSONObject attributes, final String url) {
        // Only starts GcmSendTask and returns; the request runs inside that task.
        new GcmSendTask(context, appKey, url, userId, attributes).execute();
    }

    //Initiate Event Task
    public static void sendEventAsync(final String name, final JSONObject attrs, final Context c) {
        // The event name becomes the URL path through buildApiUrl, e.g. 'open' posts to an URL
        // ending in /qga/open/.
        new HttpPostTask(c, buildApiUrl(name), attrs).execute();
    }

    //Returns SHA1 Of Input
    static String sha1Hex(String input) {
        // String.getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII input
        // hashes as its UTF-8 bytes; a null input throws NullPointerException.
        return hashWithAlgorithm("SHA-1", input.getBytes());
    }

    private static String hashWithAlgorithm(String algName, byte[] input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algName);
        } catch (NoSuchAlgorithmException e) {
            // When the platform lacks the algorithm the result is null, so callers of sha1Hex can
            // receive null instead of a hash.
            return null;
        }

        return toHexString(md, input);
    }

    private static String toHexString(MessageDigest md, byte[] input) {
        md.update(input);

        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte gives two hex digits, high nibble then low, and & 0xf drops the sign
            // extension: byte 0xA3 (-93) gives 'a' then '3', and 0x05 gives '05' with its leading
            // zero kept, so a 20-byte SHA-1 digest yields 40 lowercase characters.
            sb.append(Integer.toHexString((b >> 4) & 0xf));
            sb.append(Integer.toHexString((b >> 0) & 0xf));
        }

        return sb.toString();
    }

    //SHA1 of key with a fixed salt appended
    protected static String hashWithSecret(String key) {
        // Appends a fixed salt before hashing, so the same key always maps to the same
        // 40-character hex value.
        return sha1Hex(key + "YOUR_SECRET_SALT");
    }


    //Check For Permissions
    public static boolean hasPermission(Context context, String permission) {
        // Takes the short permission name, e.g. 'INTERNET' is checked as
        // android.permission.INTERNET; during an IPC call the calling process is checked,
        // otherwise this app.
        return context.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getPrefs builds the very same file name, so keys written through one are read through the
     * other; MODE_PRIVATE keeps the file to this app.
     */
    protected static SharedPreferences getSettingsPrefs(Context context) {
        // The package name is appended directly, giving each app its own file.
        return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    protected static String getStoredSessionId(Context context) {
        // Returns '' rather than null when no session id was stored.
        return getSettingsPrefs(context).getString(Keys.SESSION_ID, "");
    }

    protected static void closeQuietly(Closeable closeable) {
        // Null is accepted and ignored; an IOException from close is logged at local-debug level
        // and swallowed, so a caller's cleanup goes on.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.DEBUG_TAG, "IOException: %s", ioe);
        }
    }

    protected static boolean isLocationProviderEnabled(String key, LocationManager locationManager) {
        boolean result;
        try {
            // Any exception, such as a SecurityException or a null provider, counts as disabled
            // instead of propagating.
            result = locationManager.isProviderEnabled(key);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    protected static void startNotificationService(Context context) {
        // Same service as startGcmService but with Keys.NOTIFICATION_ACTION as the intent action;
        // the work is queued through enqueueIntent rather than started directly.
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction(Keys.NOTIFICATION_ACTION);
        NotificationJobIntentService.enqueueIntent(context, intent);
    }

    protected static JSONObject collectUserDetails(Context context) {
        // Each DeviceInfo value is added only when non-null, so missing data shows up as an absent
        // key rather than JSON null.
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
            // A JSONException stops the remaining puts, but the partly filled object is still
            // returned, so callers never get null.
            logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
        }

        return event;

    }

    //Converts Json object To Bundle
    public static Bundle jsonToBundle(final JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        // Keys come from JSONObject.keys() as a raw Iterator and are cast to String one by one.
        for (Iterator it = json.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            Object value = json.get(key);

            // JSON null values are skipped, so the key is absent from the Bundle rather than
            // mapped to null.
            if (value != null && value != JSONObject.NULL) {
                // The lookup uses the exact class: put("n", 1) autoboxes to Integer and finds
                // IntegerHandler, while a Float or nested JSONObject finds nothing.
                BundleSetter bundleSetter = (BundleSetter) typeHandlers.get(value.getClass());
                if (bundleSetter == null) {
                    // Throwing aborts the whole conversion; entries already set are lost with the
                    // Bundle.
                    throw new IllegalArgumentException("Unsupported type: " + value.getClass());
                }
                bundleSetter.set(bundle, key, value);
            }
        }
        return bundle;
    }

    //Putting String Value Into Preferences
    public static void putStringPref(final String key, final String value, final Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so no result or failure is reported.
        SdkUtils.getSettingsPrefs(context).edit().putString(key, value).apply();
    }

    //Putting Long Value Into Preferences
    public static void putLongPref(final String key, final long value, final Context context) {
        SdkUtils.getSettingsPrefs(context).edit().putLong(key, value).apply();
    }

    //Putting Boolean Value Into Preferences
    public static void putBooleanPref(final String key, final Boolean value, final Context context) {
        // A null Boolean throws NullPointerException when it is unboxed for putBoolean.
        SdkUtils.getSettingsPrefs(context).edit().putBoolean(key, value).apply();
    }

    //getting Value Of Key From Preferences
    public static String getPrefString(Context context, String key) {
        // Missing keys read as ''.
        return getSettingsPrefs(context).getString(key, "");
    }

    //Convert Dp To Px
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Scales by xdpi / 160 (DENSITY_DEFAULT), the physical horizontal dpi; e.g. xdpi 320 and
        // 10 dp give 20 px, rounded to the nearest int.
        return Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    //Convert Px To Dp
    public static int pxToDp(Context context, int px) {
        Resources r = context.getResources();
        // Inverse of dpToPx, e.g. 20 px at xdpi 320 gives 10 dp.
        return Math.round(px / (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    //get Current Time In Seconds
    protected static long currentTimeSeconds() {
        // Integer division truncates, e.g. 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000;
    }

    //Checks if the action is among given actions
    protected static boolean isOneOf(String action, String... actionTypes) {
        // The action is logged whether or not it matches.
        logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.DEBUG_TAG, "Action - %s ", action);
        for (String actionType : actionTypes) {
            // equals is called on each candidate, so a null action gives false but a null entry in
            // actionTypes throws; no candidates gives false.
            if (actionType.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like logWithLevel but filters through isLevelEnabled, which refills an empty set with
     * only GCM and DEVELOPER_ERRORS.
     */
    protected static void log(LogLevel logLevel, int level, String tag, String message) {
        if (isLevelEnabled(logLevel)) {
            if (!tag.startsWith("QG.")) {
                tag = "QG." + tag;
            }

            Log.println(level, tag, message);
            if (logLevel == LogLevel.DEVELOPER_ERRORS) {
                (new Exception()).printStackTrace();
            }
        }
    }

    public static void initEnabledLevels() {
        // Writes into the same set as enableDefaultLogTypes through its other name, leaving IN_APP
        // out.
        enabledLevels.add(LogLevel.GCM);
        enabledLevels.add(LogLevel.DEVELOPER_ERRORS);
    }

    public static boolean isLevelEnabled(LogLevel logLevel) {
        // Shares the set with isLogEnabled, so whichever of the two first finds it empty decides
        // whether IN_APP comes back.
        if (enabledLevels.size() == 0) {
            initEnabledLevels();
        }

        return enabledLevels.contains(logLevel);
    }

    private static long generateUserId() {
        // Same range as generateRandomUserId: 0 to Long.MAX_VALUE.
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    private static long generateDemoUserId() {
        return Math.round(Math.random() * Integer.MAX_VALUE);
    }

    public static void startRegistration(Context ctx, String senderId) {
        // Same as registerInBackground and startTask.
        new DeviceRegistrationTask(ctx, senderId).execute();
    }

    public static void logGcmIdToServer(String instanceId, String gcmId, Context ctx) {
        try {
            QG qg = QG.getInstance(ctx);

            // initialize() runs before logDataPoint here, unlike in sendGcmIdToServer and
            // logGcmId.
            qg.initialize();
            // The token goes under the literal key 'gcmId', and no sdkVersion is added.
            JSONObject object = new JSONObject()
                    .put("iid", instanceId)
                    .put("gcmId", gcmId);

            object.put("qgErrCount", qg.getErrorCount());

            qg.logDataPoint("profiles", object);

            log(LogLevel.GCM, "GCM", "logged gcmId to QG Server");
        } catch (JSONException e) {
            logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
        }
    }

    public static void sendToEndpoint(String path, JSONObject object, Context ctx) {
        // Posts to buildApiUrl(path) through postJson, the same route as sendEventAsync and
        // postData.
        postJson(buildApiUrl(path), object, ctx);
    }

    protected static void sendGcmMessage(Context ctx, String token, String action, JSONObject object, String senderId) {
        new GcmSendTask(ctx, token, senderId, action, object).execute();
    }

    private static void postJson(String urlString, JSONObject object, Context ctx) {
        new HttpPostTask(ctx, urlString, object).execute();
    }

    static String sha1(String item) {
        // Gives the same 40-character lowercase hex as sha1Hex for the same input.
        return hash("SHA-1", item.getBytes());
    }

    private static String hash(String type, byte[] input) {
        MessageDigest mDigest;

        try {
            mDigest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return digestToHex(mDigest, input);
    }

    private static String digestToHex(MessageDigest mDigest, byte[] input) {
        // digest(input) feeds and finishes in one call; the nibble loop matches toHexString.
        byte[] result = mDigest.digest(input);

        StringBuilder sb = new StringBuilder();
        for (byte b : result) {
            sb.append(Integer.toHexString((b >> 4) & 0xf));
            sb.append(Integer.toHexString((b >> 0) & 0xf));
        }

        return sb.toString();
    }

    /**
     * Builds the same file name as getSettingsPrefs, so both return the same preferences.
     */
    protected static SharedPreferences getPrefs(Context context) {
        // The package name is appended with no separator.
        return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    protected static String getSenderId(Context ctx) {
        // Falls back to a fixed literal when nothing was saved under Constants.SENDER_ID.
        return SdkUtils.getPrefs(ctx).getString(Constants.SENDER_ID, "<GCM_SENDER_ID>");
    }

    protected static boolean isProviderEnabled(String provider, LocationManager locationManager) {
        // Same rule as isLocationProviderEnabled: any exception reads as disabled.
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception ex) {
            return false;
        }
    }

    protected static void startGcmService(Context ctx) {
        Intent intent = new Intent(ctx, NotificationJobIntentService.class);
        // Queued with Constants.GCM_ACTION; getUserId calls this right after creating a new id.
        intent.setAction(Constants.GCM_ACTION);
        NotificationJobIntentService.enqueueIntent(ctx, intent);
    }

    protected static JSONObject getDeviceDetails(Context context) {
        // A smaller payload than collectUserDetails: only sdkVersion, advertising info, device id
        // and device info, each added when non-null.
        JSONObject deviceFields = new JSONObject();
        try {
            deviceFields.put("sdkVersion", "1.1.7");

            JSONObject advInfo = DeviceInfo.getAdvertisingInfo(context);
            if(advInfo != null) {
                deviceFields.put("advInfo", advInfo);
            }

            String deviceId = DeviceInfo.getDeviceId(context);
            if(deviceId != null) {
                deviceFields.put("deviceId", deviceId);
            }

            JSONObject deviceInfo = DeviceInfo.getDeviceInfo();
            if(deviceInfo != null) {
                deviceFields.put("deviceInfo", deviceInfo);
            }
        } catch (JSONException e) {
            logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
        }

        return deviceFields;
    }

    /**
     * Same rules as jsonToBundle: nulls skipped, handler chosen by exact class,
     * IllegalArgumentException for any other type.
     */
    public static Bundle toBundle(JSONObject object) throws JSONException {
        Bundle result = new Bundle();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            BundleSetter converter = (BundleSetter) typeHandlers.get(value.getClass());
            if (converter == null) {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
            converter.set(result, key, value);
        }

        return result;
    }

    public static void saveString(String key, String value, Context ctx) {
        // Same effect as putStringPref, written as separate editor steps.
        SharedPreferences.Editor edit = getPrefs(ctx).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void saveLong(String key, long value, Context ctx) {
        SharedPreferences.Editor edit = getPrefs(ctx).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void saveBoolean(String key, Boolean value, Context ctx) {
        SharedPreferences.Editor edit = getPrefs(ctx).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void enableDefaultLogs() {
        // Same additions as enableDefaultLogTypes, on the same set.
        enabledLogs.add(LogLevel.GCM);
        enabledLogs.add(LogLevel.DEVELOPER_ERRORS);
        enabledLogs.add(LogLevel.IN_APP);
    }

    /**
     * static synchronized locks SdkUtils.class, so concurrent getUserId calls cannot both see -1
     * and create two ids; getOrCreateUserId and generateUserId(Context) take no such lock.
     */
    protected static synchronized long getUserId(Context context) {
        long userId;
        userId = SdkUtils.getPrefs(context).getLong("QG_USER_ID", -1);

        if ( userId == -1) {
            if (context.getPackageName().equals("com.syleza.demo")) {
                userId = SdkUtils.randomSmallId();
            } else {
                userId = SdkUtils.randomLargeId();
            }
            // The creation time, in wall-clock milliseconds, is recorded before the id itself is
            // written.
            new PreferenceStore(context).setUserIdCreateTime(System.currentTimeMillis());
            SdkUtils.putLongPref("QG_USER_ID", userId, context);
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "User id is Generated");

            // Only a newly created id starts the GCM service; an existing id does not.
            SdkUtils.startGcmService(context);
        } else {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "User id already Exists");
        }
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, AppConstants.LOG_TAG_USER, "userId %s", userId);
        return userId;
    }

    private static long randomLargeId() {
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    private static long randomSmallId() {
        return Math.round(Math.random() * Integer.MAX_VALUE);
    }

    public static void startTask(Context context, String senderID) {
        new DeviceRegistrationTask(context, senderID).execute();
    }

    public static void logGcmId(String iid, String gcmId, Context context) {
        try {
            QG qg = QG.getInstance(context);
            // Like sendGcmIdToServer, but the token key is AppConstants.KEY_TOKEN and no
            // sdkVersion is sent.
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

    public static void registerGcm(Context context, String senderId) {
        InstanceID instanceId = InstanceID.getInstance(context);
        try {
            // Same flow as fetchGcmToken, reporting through logGcmId; getToken blocks, so this too
            // should run off the main thread.
            String gcmId = instanceId.getToken(senderId, "GCM", null);
            SdkUtils.logGcmId(instanceId.getId(), gcmId, context);
            SdkUtils.logFormatted(LogLevel.GCM, AppConstants.LOG_TAG_SDK, "InstanceId %s", instanceId.getId());
            SdkUtils.logFormatted(LogLevel.GCM, AppConstants.LOG_TAG_SDK, "GcmId %s", gcmId);
        } catch (Exception e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", e);
        }
    }

    public static void postData(String endpoint, JSONObject data, Context context) {
        // postData, sendToEndpoint and sendEventAsync all build the same URL from the path and
        // start an HttpPostTask.
        SdkUtils.sendAsync(SdkUtils.buildApiUrl(endpoint), data, context);
    }

    protected static void postAsync(Context context, String endpoint, String event, JSONObject data, String perUserId) {
        new GcmSendTask(context, endpoint, perUserId, event, data).execute();
    }

    private static void sendAsync(String endpoint, JSONObject data, Context context) {
        new HttpPostTask(context, endpoint, data).execute();
    }

    private static String digest(String algorithm, byte[] data) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return hexDigest(digest, data);
    }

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
        // Appends its own fixed salt, not the one used by hashWithSecret, before the SHA-1.
        return SdkUtils.sha1(perUserId + "HASH_SALT_PLACEHOLDER");
    }

    protected static String getStoredId(Context context) {
        // Returns '' when nothing is stored under AppConstants.KEY_STORED_ID.
        return SdkUtils.getPrefs(context).getString(AppConstants.KEY_STORED_ID, "");
    }

    protected static JSONObject buildDeviceInfo(Context context) {

        JSONObject data = new JSONObject();
        try {
            // Like getDeviceDetails plus language and app info; values DeviceInfo cannot supply
            // are left out.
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

    public static String getStringPref(Context context, String key) {
        return SdkUtils.getPrefs(context).getString(key, "");
    }

    /**
     * Same truncating seconds as currentTimeSeconds.
     */
    protected static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    //Formatted log under the plain log name
    public static void log(LogLevel logLevel, String tag, String format, Object... args) {
        logFormatted(logLevel, tag, format, args);
    }

    //Log a message with the exception that caused it
    public static void logException(Exception e, String tag, String message) {
        // Filtered by LogLevel.DEBUG, which none of the default-filling methods add, so nothing
        // prints unless DEBUG was enabled; when it prints, the message and full stack trace go out
        // at Log.ERROR priority.
        logWithLevel(LogLevel.DEBUG, Log.ERROR, tag, message + "\n" + Log.getStackTraceString(e));
    }

    public static void logError(Exception e, String tag, String message) {
        // Forwards to logException unchanged.
        logException(e, tag, message);
    }

    public static JSONObject wrapException(Context context, Exception e) {
        // The context is not used; the result is exceptionToJson's.
        return exceptionToJson(e);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String sdkVersion() {
        return getSdkVersion();
    }

    protected static long now() {
        return currentTimeSeconds();
    }

    //Endpoint of the batched upload
    static String getBaseUrl() {
        // Batched uploads go to the 'batch' path of buildApiUrl.
        return buildApiUrl("batch");
    }

    static String computeSecret(String appId) {
        // Salted SHA-1 of the app id through hashWithSecret.
        return hashWithSecret(appId);
    }

    static String getAppSecret(String appId) {
        return Utility.getAppSecret(appId);
    }

    static synchronized ScheduledExecutorService getScheduler() {
        // Synchronized so only one single-thread scheduler is created; tasks scheduled on it run
        // one at a time.
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduledExecutor;
    }

    static Executor getExecutor() {
        // The shared AsyncTask pool, so work sent here competes with other AsyncTasks that use
        // that pool in the process.
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    //Registers for a push token with the stored sender id
    public static void logFcmToken(Context context) {
        // Uses getSenderId, so a missing stored sender id falls back to its fixed literal.
        registerInBackground(context, getSenderId(context));
    }

    static void fetchUserDetails(Context context) {
        // Only queues NotificationJobIntentService with the notification action; nothing is
        // returned.
        startNotificationService(context);
    }

    static JSONObject getUserDetails(Context context) {
        return collectUserDetails(context);
    }

    //Writes a new UserId and its creation time
    static long generateUserId(Context context) {
        // Unlike getUserId this always replaces the stored id, even if one exists, and does not
        // start the GCM service.
        long userId = context.getPackageName().equals("com.syleza.demo") ? generateRandomDemoUserId() : generateRandomUserId();
        new PreferenceStore(context).setUserIdCreateTime(System.currentTimeMillis());
        putLongPref("QG_USER_ID", userId, context);
        return userId;
    }

    //Body of a GET of url
    static byte[] downloadBytes(String url) throws IOException {
        // Opens a plain GET; getInputStream throws IOException for HTTP error statuses and network
        // failures.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1, so the whole body is held in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            closeQuietly(in);
            return out.toByteArray();
        } finally {
            // disconnect runs on every exit, including exceptions from the read loop.
            connection.disconnect();
        }
    }

    static String downloadBytesAsString(String url) throws IOException {
        // Decodes as UTF-8 whatever charset the server declares.
        return new String(downloadBytes(url), "UTF-8");
    }

    public static SharedPreferences getPreferences(Context context) {
        return getPrefs(context);
    }

    /**
     * The overload is chosen from the value's static type, e.g. putPref(k, 5, c) widens the int
     * and stores a long, while putPref(k, "5", c) stores a string.
     */
    public static void putPref(String key, String value, Context context) {
        putStringPref(key, value, context);
    }

    public static void putPref(String key, long value, Context context) {
        putLongPref(key, value, context);
    }

    public static void putPref(String key, boolean value, Context context) {
        putBooleanPref(key, value, context);
    }

    public static void putString(String key, String value, Context context) {
        putStringPref(key, value, context);
    }

    public static void putLong(String key, long value, Context context) {
        putLongPref(key, value, context);
    }

    public static void saveSetting(String key, String value, Context context) {
        putStringPref(key, value, context);
    }

    public static void saveSetting(String key, long value, Context context) {
        putLongPref(key, value, context);
    }

    public static void saveSetting(String key, Boolean value, Context context) {
        putBooleanPref(key, value, context);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        // defaultValue is returned only when the key is missing; a value stored under this key
        // with another type makes getString throw ClassCastException.
        return getPrefs(context).getString(key, defaultValue);
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static String getString(Context context, String key) {
        return getStringPref(context, key);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getStringPref(context, key, defaultValue);
    }

    public static String getStoredString(Context context, String key) {
        return getStringPref(context, key);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getLongPref(context, key, defaultValue);
    }

    public static int dpToPx(int dp) {
        // Uses Resources.getSystem(), the system display metrics, so no Context is needed; same
        // xdpi / 160 scale as dpToPx(Context, int).
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int toDp(Context context, int px) {
        return pxToDp(context, px);
    }

    public static float getDensity(Context context) {
        // The logical density factor, densityDpi / 160, e.g. 2.0 in the 320 dpi bucket; dpToPx
        // uses xdpi instead, so the two can disagree.
        return context.getResources().getDisplayMetrics().density;
    }

    //Group of the notification's channel, null when it names none
    static String getGroupId(JSONObject payload) {
        // optString with a null fallback returns null for a missing key and turns non-string
        // values into text, e.g. 5 becomes '5'.
        return payload.optString("groupId", null);
    }

    //False when the user blocked the channel group (API 28+)
    static boolean isGroupAllowed(Context context, String groupId) {
        // Channel groups only report isBlocked from API 28, so older versions treat every group as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        NotificationChannelGroup group = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannelGroup(groupId);
        // An unknown group id, for which the manager returns null, counts as allowed.
        return group == null || !group.isBlocked();
    }

    //Android system property, null when it can't be read
    static String getSystemProperty(String key) {
        try {
            // Reflection reaches a hidden platform class; any lookup or call failure returns null
            // instead of throwing.
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNotEmpty(String value) {
        // Whitespace counts as content here: ' ' is not empty, while isValidId(' ') is false.
        return value != null && value.length() > 0;
    }

    static boolean isValidId(String id) {
        return id != null && id.trim().length() > 0;
    }

    //Only String, Number and Boolean values may be logged
    static boolean isValidValue(Object value) {
        // Any Number passes, including Float, although jsonToBundle has handlers only for Integer,
        // Long and Double.
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    static boolean isSupportedValue(Object value) {
        // Same test as isValidValue.
        return isValidValue(value);
    }

}
