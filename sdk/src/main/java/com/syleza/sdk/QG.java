/*
 * Keeps one shared instance that collects events, profile values and user details in memory,
 * adding validation, notification attribution and in-app matching as each call arrives. A
 * fixed-rate task running every 15 seconds folds that cache into one pending JSON payload and
 * posts it. The payload is dropped only when the server answers with a status from 200 to 499;
 * otherwise it is kept and merged with later data. onStop writes cache, payload and error count to
 * preferences and the constructor reads them back, so pending data outlives the process.
 * Initialization fetches a remote config first, then stores the app and sender ids, sets
 * attribution defaults and logs launch events after a short delay. The class also queues push
 * payloads for a job service, queries recommendation endpoints and wraps inbox and
 * stored-notification helpers.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import app.prefs.PreferenceStore;
import com.syleza.sdk.network.HttpRequest;
import com.syleza.sdk.network.HttpResponse;
import com.syleza.sdk.setup.SdkInitializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QG {

    /**
     * Static flags shared by every caller. trackLocn is reset to true by the constructor and
     * cleared by disableLocationTracking. showDripPush is cleared when a notification_clicked
     * event is logged. The three push booster values are overwritten by RemoteConfigTask after an
     * answer with status 200.
     */
    static boolean trackLocn = true;
    static boolean showDripPush = false;
    static boolean enablePushBooster = false;
    static long pbFetchInterval = 0L;
    /**
     * Default of 1 holds until a remote config answer with status 200 arrives; optInt then stores
     * 0 when that config lacks the key.
     */
    static int pbMaxCampaigns = 1;

    /**
     * The shared instance. getInstance creates it lazily, initialiseDefaults creates it only when
     * it is missing, and the private initializeSdk always replaces it.
     */
    private static QG qg = null;
    private static Long userId;
    /**
     * Set to true in RequestTask.onPreExecute and back to false when the upload's response
     * callback runs; while it is true, each logger tick leaves the cache and the payload alone.
     */
    private static boolean requestInFlight;
    /**
     * Created by initializeInApp or initializeSdk(Application, ...). The hybrid path leaves it
     * null, and logEventImpl and logEvents then skip in-app matching.
     */
    private static InAppManager inApp;
    private static boolean useCCS;
    static final AtomicInteger msgId = new AtomicInteger();

    /**
     * Data gathered since the last logger tick. Profile and user-detail keys overwrite earlier
     * values under the same key, and events are appended in call order.
     */
    private JSONObject cachedProfile;
    private JSONObject cachedUserDetails;
    private JSONArray cachedEvents;
    /**
     * The payload being uploaded, or kept after an upload that was not accepted; an empty object
     * means nothing is pending. createOrMergeDataPoint fills it from the three caches, and a
     * response with status 200 to 499 empties it.
     */
    private JSONObject dataPoint;
    /**
     * Count of failed upload responses, stored under the "errors" preference and reset to 0
     * whenever the stored data is deleted.
     */
    private long errCount = 0;

    /**
     * Held weakly; the methods that check it for null return early, or return a default value,
     * once the context has been collected.
     */
    private final WeakReference<Context> contextReference;
    private final String packageName;

    static String appId;
    static String senderId;

    private static final String LOG_TAG = "QG";
    /**
     * Prefix for the names of child events split out of array parameters, used unless the caller
     * supplies its own name.
     */
    private static final String DEFAULT_CONVERTED_EVENT_PREFIX = "qg_cvt_";

    public static void fetchInboxMessages(Context context, AiqInbox.FetchCallback callback) {
        AiqInbox.fetchInboxMessages(context, callback);
    }

    /**
     * Starts with empty caches, then replaces them with whatever cacheBatchedDataFromPrefs
     * restores, so data written by onStop in an earlier process is uploaded again.
     */
    private QG(Context context) {

        contextReference = new WeakReference<>(context);
        packageName = context.getPackageName();

        cachedEvents = new JSONArray();
        cachedProfile = new JSONObject();
        cachedUserDetails = new JSONObject();
        requestInFlight = false;
        dataPoint = new JSONObject();
        trackLocn = true;

        SdkInitializer.init(context);

        cacheBatchedDataFromPrefs(context);

        // The schedule lives in SdkUtils.scheduledFuture, so it is started only once; a later
        // construction finds it set and leaves the running schedule in place. The first run comes
        // after 5 seconds, then one every 15 seconds.
        if (SdkUtils.scheduledFuture == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside QG : scheduledFuture is null");
            SdkUtils.scheduledFuture = SdkUtils.getScheduler().scheduleAtFixedRate(batchedDataLogger, 5, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * Lazily creates the instance from the application context and runs initialize(checkUser) on
     * creation only. Later calls return the existing instance without initializing it again.
     */
    static QG getInstance(Context context, boolean checkUser) {
        Context sdkContext = context.getApplicationContext();
        if (qg == null) {
            qg = new QG(sdkContext);
            qg.initialize(checkUser);
        }
        return qg;
    }

    public static QG getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * The instance made earlier, or null before the first getInstance(Context) or initializeSdk.
     */
    static QG getInstance() {
        return qg;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Shared by the public initializers. Push-notification storage is stored as false on every
     * run, before anything else. The remote config is fetched first, and initialiseDefaults runs
     * from the task's callback. That callback is reached after a successful answer and after a
     * failed one, as long as the context is still reachable.
     */
    private static void baseInitializeSdk(final Context context, final String appId, final String senderId) {

        SdkUtils.putPref("pushNotificationStorageEnabled", false, context);
        String configUrl = String.format("https://cdn.config-host.example/config/android/%s.json", appId);
        ConfigCallback callback = new ConfigCallback() {
            public void onContextReady(Context context) {
                if (context != null) {
                    initialiseDefaults(context, appId, senderId);
                }
            }
        };
        new RemoteConfigTask(context, callback).execute(configUrl);
    }

    /**
     * Runs on the main thread from RemoteConfigTask.onPostExecute. The crash handler goes in
     * first, then the launch-time job, the instance and the stored ids. After that the attribution
     * windows get their defaults and initialize(false) runs.
     */
    private static void initialiseDefaults(final Context context, String appId, String senderId) {
        // Replaces the default handler for uncaught exceptions for every thread of the process
        // that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context, appId));
        // A failure to enqueue the launch-time job is only logged, so initialization continues.
        try {
            Intent intent = new Intent(context, NotificationJobIntentService.class);
            intent.setAction("fdfqs");
            intent.putExtra("isAppLaunch", true);
            NotificationJobIntentService.enqueueIntent(context, intent);
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "QG", "Exception in starting intent for fetching inapp : %s", e);
        }

        if (qg == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is null creating new object");
            qg = new QG(context);
        } else {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is not null");
        }

        QG.appId = appId;
        QG.senderId = senderId;
        SdkUtils.putPref("appId", appId, context);
        SdkUtils.putPref("senderId", senderId, context);
        // AIQP's first fetch reads appId from preferences, so it starts after the ids are stored.
        try {
            AIQP.initialize(context.getApplicationContext());
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "QG", "Exception in initializing sdk : %s", e);
        }

        // Defaults are written only when no value has ever been stored, so windows the app set
        // survive re-initialization.
        long lastAttributionWindow = SdkUtils.getLongPref(context, "attributionWindow", -1L);
        if (lastAttributionWindow == -1L) {
            qg.setAttributionWindow(Keys.DEFAULT_ATTRIBUTION_WINDOW);
        }

        long lastClickAttributionWindow = SdkUtils.getLongPref(context, "clickAttributionWindow", -1L);
        if (lastClickAttributionWindow == -1L) {
            qg.setClickAttributionWindow(Keys.DEFAULT_CLICK_ATTRIBUTION_WINDOW);
        }

        // checkUser is false, so user details are fetched, and the fetch time stored, on every
        // initialization regardless of the last fetch time.
        qg.initialize(false);

        // Launch events are logged off the main thread after a one-second sleep. onStart(false)
        // reads firstLaunchTime to decide whether first_app_launched goes out before app_launched.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(1000);
                    qg.onStart(false);
                } catch (InterruptedException e) {
                    Log.e(QG.class.getSimpleName(), "", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AiqInbox.loadInboxes(context);
    }

    /**
     * Records the hybrid sdk type and version before the shared path runs. Unlike
     * initializeSdk(Application, ...), it does not create the InAppManager, so in-app matching
     * stays off unless initializeInApp is called.
     */
    public static void initializeSdkForHybrid(
        Context context, String sdkType, String sdkVersion, String appId, String senderId) {
        PreferenceStore pref = new PreferenceStore(context);
        pref.setSubType(sdkType);
        pref.setSubVersion(sdkVersion);
        // The application context, so that nothing the SDK keeps is tied to an Activity's lifetime.
        baseInitializeSdk(context.getApplicationContext(), appId, senderId);
    }

    public static void initializeSdkForHybrid(Context context, String sdkType, String sdkVersion, String appId) {
        // Passes a fixed sender id string instead of a caller-supplied one.
        initializeSdkForHybrid(context, sdkType, sdkVersion, appId, "YOUR_FCM_SENDER_ID");
    }

    public static void initializeInApp(Application application) {
        // Creates the manager only on the first call; later calls keep the existing one.
        if (inApp == null) {
            inApp = InAppManager.getInstance(application);
        }
    }

    /**
     * Creates the InAppManager if needed and records the sdk type as "android" with the SDK's own
     * version. It then takes the shared path with the application context.
     */
    public static void initializeSdk(Application application, String appId, String senderId) {
        if (inApp == null) {
            inApp = InAppManager.getInstance(application);
        }
        PreferenceStore pref = new PreferenceStore(application.getApplicationContext());
        pref.setSubType("android");
        pref.setSubVersion(SdkUtils.getSdkVersion());
        baseInitializeSdk(application.getApplicationContext(), appId, senderId);
    }

    public static void initializeSdk(Application application, String appId) {
        initializeSdk(application, appId, "YOUR_FCM_SENDER_ID");
    }

    /**
     * @param context
     * @param appId Your app id
     * @param senderId Your GCM Project Number
     */
    private static void initializeSdk(Context context,String appId, String senderId) {
        // Always replaces the shared instance, unlike getInstance, which reuses an existing one.
        qg = new QG(context);
        qg.appId=appId;
        qg.senderId=senderId;
        // Stores the ids under the Keys constants, then initialize(false) fetches user details
        // without the time check.
        SdkUtils.putStringPref(Keys.APP_ID,appId,context);
        SdkUtils.putStringPref(Keys.SENDER_ID,senderId,context);
        qg.initialize(false);
    }

    /**
     * Needs inApp to have been created first by initializeSdk(Application, ...) or
     * initializeInApp.
     */
    public static void setInAppCurrActivity(Activity activity) {
        inApp.replayLifecycle(activity);
    }

    /**
     * True only for JSON text whose "source" field equals "QG", ignoring case. A missing field
     * reads as "" through optString, and text that is not a JSON object gives false.
     */
    public static boolean isQGMessage(String message) {
        try {
            JSONObject object = new JSONObject(message);
            if (object.optString("source").equalsIgnoreCase("QG")) {
                return true;
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A stored firstLaunchTime of 0 marks a first launch. The time is stored before
     * first_app_launched is logged, so later runs log only app_launched. Every launch then sends
     * the FCM token and caches the SDK version as a profile value.
     */
    private void onStart(boolean isOnStart) {
        final Context context = contextReference.get();
        if (context == null) {
            return;
        }

        long firstlaunchLong = SdkUtils.getLongPref(context, "firstLaunchTime", 0L);
        if (firstlaunchLong == 0) {
            SdkUtils.putPref("firstLaunchTime", System.currentTimeMillis(), context);
            getInstance(context).logEvent("first_app_launched");
        }

        getInstance(context).logEvent("app_launched");

        SdkUtils.logFcmToken(context);
        getInstance(context).logProfile("sdkVersion", SdkUtils.getSdkVersion());
    }

    public static void logFcmId(Context context) {
        SdkUtils.logFcmToken(context);
    }

    @Deprecated
    public static void renewUserId(Context context) {
        getInstance(context).renewUserId();
    }

    /**
     * Reads the stored ids again; user details are fetched only outside the 12-hour throttle.
     */
    void initialize() {
        initialize(true);
    }

    /**
     * Both stored ids must be non-empty; otherwise only a developer error is logged and nothing is
     * set. After the ids are copied, user details are fetched and the fetch time is stored right
     * after the fetch call.
     */
    private void initialize(boolean checkUser) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        String storedAppId = SdkUtils.getPreferences(context).getString("appId", "");
        String storedSenderId = SdkUtils.getPreferences(context).getString("senderId", "");
        if ("".equals(storedSenderId) || "".equals(storedAppId)) {

            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Please call initializeSdk function in onCreate() method");
        } else {
            initialize(storedAppId, storedSenderId);
            if (checkUser) {
                long lastFetched = SdkUtils.getPreferences(context).getLong("lastGetUserDetailsTime", 0);
                // Ages are in the units of SdkUtils.now(). Example: last fetch at 1000 and now
                // 40000 give an age of 39000, which is below 43200, so nothing is fetched. With
                // checkUser false this check is skipped.
                if (SdkUtils.now() - lastFetched < 43200) {
                    return;
                }
            }
            SdkUtils.fetchUserDetails(context);
            SdkUtils.putPref("lastGetUserDetailsTime", SdkUtils.now(), context);
        }
    }

    /**
     * Copies the stored ids into the static fields and reads userId through SdkUtils, so later
     * uploads and recommendation URLs use these values.
     */
    private void initialize(String storedAppId, String storedSenderId) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }

        senderId = storedSenderId;
        userId = SdkUtils.getUserId(context);
        appId = storedAppId;
        SdkUtils.log(LogLevel.SETTINGS, "SETTINGS", "%s: %s\n %s: %s\n %s: %s\n",
                "appId", appId, "userId", userId,
                "senderId", senderId);
    }

    /***************************** unity logEvent functions *****************************/

    private void logEvent4Unity(@NonNull String eventName, String eventInfo) {
        // These private overloads take the event parameters as JSON text; text that does not parse
        // as a JSON object is logged and the event is not sent.
        try {
            logEvent(eventName, new JSONObject(eventInfo));
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
        }
    }

    private void logEvent4Unity(@NonNull String eventName, String eventInfo, double valueToSum) {
        try {
            logEvent(eventName, new JSONObject(eventInfo), valueToSum);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
        }
    }

    private void logEvent4Unity(@NonNull String eventName, String eventInfo, double valueToSum, String currency) {
        try {
            logEvent(eventName, new JSONObject(eventInfo), valueToSum, currency);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
        }
    }

    /***************************** unity custom user parameter functions *****************************/
    private void setCustomKey4Unity(String key, boolean value) {
        set(key, value);
    }

    /**
     * Each overload hands its value to set, which refuses the key gcmId and drops values that
     * SdkUtils.isSupportedValue rejects.
     */
    private void setCustomKey4Unity(String key, String value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, byte value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, double value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, float value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, int value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, long value) {
        set(key, value);
    }

    private void setCustomKey4Unity(String key, short value) {
        set(key, value);
    }

    /***************************** methods for fetching last notification Id ******************************/

    private Long getNotificationId(String prefKey, String windowKey, long defWindow) {
        // Reads a stored {"id","time"} record written by setNotificationAndTime. It returns the id
        // only while the record is younger than the window stored under windowKey, or defWindow
        // when no window is stored. An empty record or unparsable JSON gives null, and a collected
        // context gives 0.
        Context context = contextReference.get();
        if (context == null) {
            return 0L;
        }
        String lastNotification = SdkUtils.getPreferences(context).getString(prefKey, "");
        if ("".equals(lastNotification)) {
            return null;
        } else {
            try {
                long lastAttributionWindow = SdkUtils.getPreferences(context).getLong(windowKey, defWindow);
                JSONObject lastNotificationJson = new JSONObject(lastNotification);
                // Example: window 3600 and time 1000 give an age of 3000 at now 4000, so the id
                // comes back; at now 5000 the result is null. A record without "time" counts as
                // time 0.
                long lastNotificationTime = lastNotificationJson.optLong("time", 0);
                if (SdkUtils.now() - lastNotificationTime < lastAttributionWindow) {
                    return lastNotificationJson.optLong("id");
                }
            } catch (JSONException e) {
                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in getting the notification id from preferences");
            }
        }
        return null;
    }

    /**
     * Attribution uses the record under "lastNotification" and the window set by
     * setAttributionWindow; the click variant below uses "lastClickNotification" and the click
     * window.
     */
    private Long getNotificationId() {
        return getNotificationId("lastNotification", "attributionWindow", Keys.DEFAULT_ATTRIBUTION_WINDOW);
    }

    private Long getClickedNotificationId() {
        return getNotificationId("lastClickNotification", "clickAttributionWindow", Keys.DEFAULT_CLICK_ATTRIBUTION_WINDOW);
    }

    /***************************** methods for validation json object ****************************/

    private static boolean isJsonValidated(JSONObject object) throws JSONException {
        // Checks top-level values only, through SdkUtils.isValidValue. The first failing value
        // logs a developer error and returns false, and an empty object passes.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!SdkUtils.isValidValue(object.get(key))) {
                SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Parameter values must be instance of String, Number or Boolean");
                return false;
            }
        }
        return true;
    }

    /***************************** methods for log event ****************************/

    private boolean isValidEventName(String eventName) {
        // Rejects null, any name containing a dot, and names over 64 characters; a 64-character
        // name passes, and so does an empty name.
        if (eventName == null) {
            return false;
        }

        if (eventName.contains(".")) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "eventName should not contain \".\" ");
            return false;
        }

        if (eventName.length() > 64) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "eventName should be maximum of 64 characters");
            return false;
        }
        return true;
    }

    /**
     * Common path for named events. Parameters are checked before the name. The event object is
     * then built with its optional value and currency and stamped with notification ids when
     * attributionEnabled is true. It is offered to in-app matching and cached through
     * logEvent(JSONObject). A validation failure returns without caching anything.
     */
    private void logEventImpl(@NonNull String eventName, JSONObject eventInfo, Double valueToSum,
                              String valueToSumCurrency, boolean attributionEnabled) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        try {
            if (eventInfo != null && !isJsonValidated(eventInfo)) {
                return;
            }
            if (!isValidEventName(eventName)) {
                return;
            }
            // A clicked notification clears the shared drip push flag.
            if ("notification_clicked".equalsIgnoreCase(eventName)) {
                showDripPush = false;
            }

            JSONObject object = new JSONObject();
            object.put("eventName", eventName);
            // With a null valueToSum, put removes the key, so "vts" is absent; null parameters
            // likewise leave "parameters" out.
            object.put("vts", valueToSum);
            // The currency is kept only when it is exactly three characters long, e.g. "USD";
            // other lengths are left out without a message.
            if (valueToSumCurrency != null && valueToSumCurrency.length() == 3) {
                object.put("vtsCurr", valueToSumCurrency);
            }
            object.put("parameters", eventInfo);

            Long notId = getNotificationId();
            long notificationId = 0;
            boolean isDripPush = false;

            // The event counts as a drip push when the stored "dp" id equals the notification id
            // that is still inside its attribution window.
            if (notId != null) {
                notificationId = notId;
                long dripPushId = SdkUtils.getLongPref(context, "dp", 0);
                isDripPush = dripPushId == notificationId;
            }

            if (isDripPush && attributionEnabled) {
                object.put("dripPush", true);
            }
            if (notId != null && attributionEnabled) {
                object.put("notificationId", notificationId);
            }
            Long notClickId = getClickedNotificationId();
            long notificationClickId = 0;
            if (notClickId != null) {
                notificationClickId = notClickId;
            }

            if (notClickId != null && attributionEnabled) {
                object.put("lastClkdNotId", notificationClickId);
            }

            // Launch events are never offered to in-app matching.
            boolean isLaunchEvent = eventName.equalsIgnoreCase("app_launched") || eventName.equalsIgnoreCase("first_app_launched");
            // Display inApp message if:
            //1. It is NOT a lifecycle event;
            //2. It IS inApp enabled;
            InAppManager tempInApp = inApp;
            // The static field is read once into a local, so the null check and the call see the
            // same manager.
            if (tempInApp != null && !isLaunchEvent) {
                tempInApp.matchAndDisplay(eventName, eventInfo);
            }

            logEvent(object);
            SdkUtils.log(LogLevel.DEBUG, "EVENTS", object.toString());
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Error in sending events %s", e);
        }

    }

    /***************************** methods for custom user parameter ****************************/

    private <E> void set(String key, E value) {
        // Central path for profile values. The key gcmId is refused with a developer error, and
        // values SdkUtils.isSupportedValue rejects are dropped without a message.
        if ("gcmId".equals(key)) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Keys cannot be %s", "gcmId");
            return;
        }
        if (SdkUtils.isSupportedValue(value)) {
            logProfile(key, value);
        }
    }

    /***************************** methods for batched data logger ****************************/

    private synchronized void cacheBatchedDataFromPrefs(Context context) {
        // Missing preferences fall back to empty JSON, so a first run starts with empty caches. If
        // one string fails to parse, the assignments after it are skipped and those fields keep
        // their earlier values.
        String profileAsString = SdkUtils.getStringPref(context, "profileAsString", "{}");
        String eventsAsString = SdkUtils.getStringPref(context, "eventsAsString", "[]");
        String userDetailsAsString = SdkUtils.getStringPref(context, "userDetailsAsString", "{}");

        errCount = SdkUtils.getLongPref(context, "errors", 0);

        try {
            cachedProfile = new JSONObject(profileAsString);
            cachedEvents = new JSONArray(eventsAsString);
            cachedUserDetails = new JSONObject(userDetailsAsString);
            dataPoint = new JSONObject(SdkUtils.getStringPref(context, "dataPointAsString", "{}"));
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in caching data from preferences");
        }
    }

    /**
     * Called from onStop; the caches are saved as they are, not folded into dataPoint.
     */
    private synchronized void writeBatchedDataToPrefs(Context context) {
        SdkUtils.putPref("profileAsString", cachedProfile.toString(), context);
        SdkUtils.putPref("eventsAsString", cachedEvents.toString(), context);
        SdkUtils.putPref("userDetailsAsString", cachedUserDetails.toString(), context);
        // A dataPoint in flight or kept after a failed upload is saved too; the next tick merges
        // the cache into it.
        SdkUtils.putPref("dataPointAsString", dataPoint.toString(), context);
        SdkUtils.putPref("errors", errCount, context);
    }

    /******************* creating JSON object from Batched data and clearing data in preferences *******************/

    private JSONObject createDataPoint() {
        // Builds the upload payload from the three caches and clears them. When all three are
        // empty it returns an empty object, which tells the logger there is nothing to send. The
        // caches are cleared only when every put succeeded.
        JSONObject object = new JSONObject();
        int len = cachedProfile.length() + cachedUserDetails.length() + cachedEvents.length();
        if (len == 0) {
            return object;
        }
        try {
            object.put("userId", userId);
            object.put("device", "android");
            object.put("profiles", cachedProfile);
            object.put("user_details", cachedUserDetails);
            object.put("events", cachedEvents);
            clearCachedData();
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in logging data point");
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "length of json object : %s", object.length());
        return object;
    }

    /**
     * Merges new cached data into a payload that is still pending, for example after a status of
     * 500 or more. Example: a pending payload with events [a] and profile {city: X}, plus a cache
     * with events [b, c] and profile {city: Y}, gives events [a, b, c] and profile {city: Y}. The
     * pending arrays and objects are extended in place.
     */
    private void createOrMergeDataPoint() {
        if (dataPoint.length() == 0) {
            dataPoint = createDataPoint();
            return;
        }

        JSONObject mergedObject = new JSONObject();
        int len = cachedProfile.length() + cachedUserDetails.length() + cachedEvents.length();
        // A pending payload with an empty cache stays unchanged, so the next tick sends it again
        // as it is.
        if (len == 0) {
            return;
        }
        try {
            JSONObject userDetailsInObject = dataPoint.optJSONObject("user_details");
            JSONArray eventsInObject = dataPoint.optJSONArray("events");
            JSONObject profilesInObject = dataPoint.optJSONObject("profiles");
            if (userDetailsInObject == null) {
                userDetailsInObject = new JSONObject();
            }
            if (eventsInObject == null) {
                eventsInObject = new JSONArray();
            }
            if (profilesInObject == null) {
                profilesInObject = new JSONObject();
            }
            for (int i = 0; i < cachedEvents.length(); i++) {
                eventsInObject.put(cachedEvents.opt(i));
            }
            Iterator<String> profilesKeys = cachedProfile.keys();
            while (profilesKeys.hasNext()) {
                String key = profilesKeys.next();
                profilesInObject.put(key, cachedProfile.opt(key));
            }
            Iterator<String> userDetailsKeys = cachedUserDetails.keys();
            while (userDetailsKeys.hasNext()) {
                String key = userDetailsKeys.next();
                userDetailsInObject.put(key, cachedUserDetails.opt(key));
            }
            mergedObject.put("userId", userId);
            mergedObject.put("device", "android");
            mergedObject.put("profiles", profilesInObject);
            mergedObject.put("user_details", userDetailsInObject);
            mergedObject.put("events", eventsInObject);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in merging data point");
        }
        // If the merge threw before any put, the merged object is empty, and both the old payload
        // and the cache are kept.
        if (mergedObject.length() != 0) {
            dataPoint = mergedObject;
            clearCachedData();
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "length of data point after merging : %s", dataPoint.length());
    }

    private void clearCachedData() {
        cachedEvents = new JSONArray();
        cachedUserDetails = new JSONObject();
        cachedProfile = new JSONObject();
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "cached data cleared");
    }

    /**
     * Used after an accepted upload and by renewUserId. It empties the pending payload and every
     * stored copy and sets the error count to zero, in memory and in preferences. The in-memory
     * caches are not touched, so events logged while the upload ran survive.
     */
    private void deleteDataPointAndPreferences(Context context) {
        dataPoint = new JSONObject();
        SdkUtils.putPref("profileAsString", "{}", context);
        SdkUtils.putPref("eventsAsString", "[]", context);
        SdkUtils.putPref("userDetailsAsString", "{}", context);
        SdkUtils.putPref("dataPointAsString", "{}", context);
        errCount = 0;
        SdkUtils.putPref("errors", 0L, context);
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "dataPoint and shared preferences cleared");
    }

    /******************** Runnable to call server after every 15 seconds to make api call ***********************/

    final Runnable batchedDataLogger = new Runnable() {
        // Runs on the scheduler every 15 seconds, and directly from flush and from
        // logEvent(JSONObject) at 100 cached events. run is synchronized on this Runnable, so its
        // bodies never overlap. Without a network, or while a request is in flight, a tick does
        // nothing and the data waits for a later one.
        @Override
        synchronized public void run() {
            final Context context = contextReference.get();
            if (context == null) {
                return;
            }

            if (NetworkUtils.getActiveNetworkInfo(context) == null || requestInFlight) {
                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "inside the batched data logger : requestInFlight : " + requestInFlight);
            } else {
                // An empty payload is not sent; after an upload that was not accepted, it is the
                // merged payload that goes out again.
                createOrMergeDataPoint();
                if (dataPoint.length() != 0) {
                    sendJsonToServer(dataPoint);
                }
            }
        }
    };

    /********************* Method for sending packet to server ******************************************/

    private void sendJsonToServer(JSONObject object) {
        // Posts the payload with a timeout value of 30. The headers carry a secret computed from
        // appId and the package name of the shared instance. The callback decides what happens to
        // the payload, and it clears requestInFlight in every case.
        final Context context = contextReference.get();
        if (context == null) {
            return;
        }
        HttpRequest request = HttpRequest.create(SdkUtils.getBaseUrl(), object)
            .setTimeout(30)
            .addHeader("Content-Type", "application/json")
            .addHeader("appSecret", SdkUtils.computeSecret(appId))
            .addHeader("algorithm", "SHA256")
            .addHeader("Package-Name", qg.packageName)
            .setCallback(new HttpRequest.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    int statusCode = response.getStatusCode();
                    // isFailed and the status are checked separately, so one response can both
                    // raise the error count and clear the data below.
                    if (response.isFailed()) {
                        errCount++;
                    }
                    // Example: 200 or 400 clears the payload and its stored copies, while 503
                    // keeps both for the next tick.
                    if (statusCode > 199 && statusCode < 500) { //delete data from prefs
                        QG.this.dataPoint = new JSONObject();
                        QG.this.deleteDataPointAndPreferences(context);
                    }
                    requestInFlight = false;
                }
            });
        new RequestTask().executeOnExecutor(SdkUtils.getExecutor(), request);
    }

    /**
     * Marks the request as in flight before the background send, then hands the response to the
     * request's own callback on the main thread.
     */
    private static class RequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work begins, so a tick that arrives during the upload
            // skips.
            requestInFlight = true;
        }

        @Override
        protected HttpResponse doInBackground(HttpRequest... requests) {
            return requests[0].send();
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.onPostExecute(response);
            final HttpRequest.ResponseCallback cb = response.getRequest().getCallback();
            if (cb != null) {
                // The Runnable is run directly rather than posted, so onResponse executes
                // synchronously inside onPostExecute.
                new Runnable() {
                    @Override
                    public void run() {
                        cb.onResponse(response);
                    }
                }.run();
            }
        }
    }

    /**
     * Collects the inboxes whose status matches any requested flag. Example: (true, false, false)
     * returns only UNREAD inboxes, and all three false return an empty array. The order follows
     * the iteration of AiqInbox.inboxes.
     */
    public static AiqInbox[] getInboxes(boolean unread, boolean read, boolean deleted) {
        List<AiqInbox> tempList = new ArrayList<>();
        for (AiqInbox i : AiqInbox.inboxes.values()) {
            if ((unread && i.status == AiqInbox.Status.UNREAD) || (read && i.status == AiqInbox.Status.READ) || (deleted && i.status == AiqInbox.Status.DELETED)) {
                tempList.add(i);
            }
        }
        AiqInbox[] outList = new AiqInbox[tempList.size()];
        tempList.toArray(outList);
        return outList;
    }

    public static void updateInboxRecordLimit(int recordLimit) {
        AiqInbox.recordLimit = recordLimit;
    }

    /**
     * Stores the tracker id. disableGATracking overwrites it with "", which getTrackerId also
     * returns when nothing is stored or the context is gone.
     */
    public void enableGATrackingWithGAID(String gaTrackerId) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        SdkUtils.putPref("CONSTANTS_GA_TRACKER_ID", gaTrackerId, context);
    }

    @Deprecated
    public void enablePushBooster() {
    }

    public void disableGATracking() {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        SdkUtils.putPref("CONSTANTS_GA_TRACKER_ID", "", context);
    }

    public String getTrackerId() {
        Context context = contextReference.get();
        if (context == null) {
            return "";
        }
        return SdkUtils.getStringPref(context, "CONSTANTS_GA_TRACKER_ID", "");
    }

    public void hideInApp(Activity activity) {
        inApp.excludeActivity(activity);
    }

    public void onStart() {
    }

    /**
     * Starts over with a new user. Cached and pending data, stored preferences, in-app state,
     * notification data and inboxes are cleared, and a new user id is generated. The ids and the
     * sdk type and version are written back. The token, the SDK version and the user details are
     * then sent for the new user.
     */
    public synchronized void renewUserId() {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        PreferenceStore pref = new PreferenceStore(context);
        // keep the sdk type and version across the reset of the stored preferences
        String subType = pref.getSubType();
        String subVersion = pref.getSubVersion();
        // Pending data of the old user is discarded here, never uploaded under the new id.
        clearCachedData();
        deleteDataPointAndPreferences(context);
        pref.clear();
        inApp.reset();
        NotificationJobIntentService.clearData();
        AiqInbox.clearAiqInbox();
        AiqInbox.loadInboxes(context);
        userId = SdkUtils.generateUserId(context);
        // Written back after the reset so that later initialize calls find the ids in preferences.
        SdkUtils.putPref("appId", appId, context);
        SdkUtils.putPref("senderId", senderId, context);
        SdkUtils.log(LogLevel.SETTINGS, "SETTINGS", "%s: %s\n %s: %s\n %s: %s\n",
                "appId", appId, "userId", userId,
                "senderId", senderId);
        pref.setSubType(subType);
        pref.setSubVersion(subVersion);
        SdkUtils.logFcmToken(context);
        getInstance(context).logProfile("sdkVersion", SdkUtils.getSdkVersion());
        SdkUtils.fetchUserDetails(context);
        SdkUtils.putPref("lastGetUserDetailsTime", SdkUtils.now(), context);
        // Enqueues the same job as at launch, this time marked as not an app launch.
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("fdfqs");
        intent.putExtra("isAppLaunch", false);
        NotificationJobIntentService.enqueueIntent(context, intent);
    }

    /**
     * Lets RemoteConfigTask continue initialization once the config request has finished, whatever
     * its outcome.
     */
    private interface ConfigCallback {
        void onContextReady(Context context);
    }

    /**
     * Fetches the remote config in the background with a timeout value of 3. On the main thread it
     * applies the push booster values, then hands the context on. A non-200 answer or an
     * unparsable body keeps the current values and still continues initialization.
     */
    private static class RemoteConfigTask extends AsyncTask<String, Void, HttpResponse> {

        private WeakReference<Context> contextReference;
        private ConfigCallback callback;

        RemoteConfigTask(Context context, ConfigCallback callback) {
            contextReference = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return HttpRequest.create(params[0])
                .setTimeout(3)
                .fetch();
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.onPostExecute(response);
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject config = new JSONObject(response.getBody());
                    // optBoolean and optLong give false and 0 for missing keys, so a 200 answer
                    // without them switches the booster off and sets the interval to 0.
                    enablePushBooster = config.optBoolean("enablePushBooster");
                    pbFetchInterval = config.optLong("pbFetchInterval");
                    pbMaxCampaigns = config.optInt("pbMaxCampaigns");
                    // The in-app store is refreshed only after a config has been parsed.
                    if (contextReference != null) {
                        InAppStore.refresh(contextReference.get());
                    }
                } catch (JSONException e) {
                    SdkUtils.log(LogLevel.DEBUG, "QG", "Error parsing remote config", e);
                }
            } else {
                SdkUtils.log(LogLevel.DEBUG, "QG", "Error fetching remote config");
            }
            // The constructor always sets the reference, but get() may return null, and
            // onContextReady then skips initialization.
            if (contextReference != null) {
                callback.onContextReady(contextReference.get());
            }
        }
    }

//region Public API

    public void enablePushNotificationStorage() {
        // baseInitializeSdk stores false for this flag each time it runs, so a call made before
        // initialization is overwritten.
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        SdkUtils.putPref("pushNotificationStorageEnabled", true, context);
    }

    public void setMaxNumStoredNotifications(long num) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        SdkUtils.putPref("maxNumStoredNotifications", num, context);
    }

    /**
     * Returns null when the context is gone, whereas getStoredNotificationString returns "" in
     * that case.
     */
    public JSONArray getStoredNotifications() {
        Context context = contextReference.get();
        if (context == null) {
            return null;
        }
        return NotificationStore.getAll(context);
    }

    public String getStoredNotificationString() {
        Context context = contextReference.get();
        if (context == null) {
            return "";
        }
        return NotificationStore.getAllAsString(context);

    }

    public void deleteStoredNotifications() {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        NotificationStore.deleteAll(context);
    }

    public void deleteNotificationAtIndex(int position) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        NotificationStore.deleteAt(context, position);
    }

    /**
     * Saves cache, pending payload and error count so that the next construction can restore them;
     * nothing is uploaded here.
     */
    public void onStop() {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "onstop");
        writeBatchedDataToPrefs(context);
    }

    /**
     * Stores the value as the profile key user_id; the SDK's own userId field is left unchanged.
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    public void setName(String name) {
        set("name", name);
    }

    public void setFirstName(String firstName) {
        set("first_name", firstName);
    }

    public void setLastName(String lastName) {
        set("last_name", lastName);
    }

    public void setCity(String city) {
        set("city", city);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setDayOfBirth(int dob) {
        set("day_of_birth", dob);
    }

    public void setMonthOfBirth(int mob) {
        set("month_of_birth", mob);
    }

    public void setYearOfBirth(int yob) {
        set("year_of_birth", yob);
    }

    protected void setQgEmail(String qgEmail) {
        set("qgEmail", qgEmail);
    }

    public void setPhoneNumber(String phoneNumber) {
        set("phoneNo", phoneNumber);
    }

    public void setUtmSource(String utmSource) {
        set("utmSource", utmSource);
    }

    public void setUtmMedium(String utmMedium) {
        set("utmMedium", utmMedium);
    }

    public void setUtmTerm(String utmTerm) {
        set("utmTerm", utmTerm);
    }

    public void setUtmContent(String utmContent) {
        set("utmContent", utmContent);
    }

    public void setUtmCampaign(String utmCampaign) {
        set("utmCampaign", utmCampaign);
    }

    /**
     * Method to set attribution window in seconds
     *
     * @param window for attributing events to notification ids
     */

    public void setAttributionWindow(long window) {
        // A window of 0 or below is logged as a developer error and replaced by the default.
        // getNotificationId compares the stored window with ages from SdkUtils.now().
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        if (window <= 0) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Invalid Attribution Window");
            window = Keys.DEFAULT_ATTRIBUTION_WINDOW;
        }
        SdkUtils.putPref("attributionWindow", window, context);
    }

    public void setClickAttributionWindow(long window) {
        // Same rule for the window that decides whether lastClkdNotId is added to events.
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        if (window <= 0) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Invalid Click Attribution Window");
            window = Keys.DEFAULT_CLICK_ATTRIBUTION_WINDOW;
        }
        SdkUtils.putPref("clickAttributionWindow", window, context);
    }

    public void logEvent(@NonNull String eventName) {
        // Leaves info, value and currency null, so the cached event has no "parameters" or "vts"
        // key.
        logEvent(eventName, null, null, null);
    }

    public void logEvent(@NonNull String eventName, double valueToSum) {
        // The double is boxed to a non-null Double, so "vts" is always present for this overload.
        logEvent(eventName, null, valueToSum, null);
    }

    public void logEvent(@NonNull String eventName, JSONObject eventInfo) {
        logEvent(eventName, eventInfo, null, null);
    }

    void logException(JSONObject exception) {
        // Caches a qg_exception event with the exception object as its parameters; it passes the
        // same validation as any other event.
        logEvent("qg_exception", exception, null, null);
    }

    public <E> void setCustomUserParameter(String key, E value) {
        set(key, value);
    }

    public void setTracking(boolean location_flag, boolean contacts_flag,
                            boolean apps_flag) {
        Context context = contextReference.get();
        // Stores the three tracking switches in preferences; the static trackLocn flag is changed
        // separately by disableLocationTracking.
        SdkUtils.putBooleanPref(Keys.TRACK_LOCATION, location_flag, context);
        SdkUtils.putBooleanPref(Keys.TRACK_CONTACTS, contacts_flag, context);
        SdkUtils.putBooleanPref(Keys.TRACK_APPS, apps_flag, context);
    }

    /**
     * Returns the notifications stored on the device.
     */
    public JSONArray getStoredNotification() {
        Context context = contextReference.get();
        return NotificationStore.getAll(context);
    }

    /**
     * @param parameters
     *            Key,value pair of JSONObject type
     */
    public void setCustomUserParameters(JSONObject parameters)
    {
        // Every top-level value is checked first, and one invalid value rejects the whole object.
        // A key equal to Keys.RESERVED_KEY is only reported; the object is passed on unchanged,
        // and each key becomes a profile value through logDataPoint.
        try {
            if(parameters != null) {
                if (!isJsonValidated(parameters)) {

                    return;
                }
                Iterator<String> iter = parameters.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(Keys.RESERVED_KEY.equals(key))
                        SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, Keys.TAG, "Keys cannot be %s", Keys.RESERVED_KEY);

                }
            }
            logDataPoint("profiles",parameters);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.TAG, "Error in setting CustomUserParameter\n"+parameters.toString()+"\n"+e.toString());

        }
    }

    /**
     * Feeds the batch: each of json's "events" through logEvent(JSONObject) for "events", each key
     * through logProfile for "profiles".
     */
    protected void logDataPoint(String apiEndPoint,JSONObject json) {
        try {
            // When appId is null a developer error is logged, but the data is still cached.
            if(appId==null || appId=="")
                SdkUtils.log(LogLevel.DEVELOPER_ERRORS, Keys.TAG_DEVELOPER,"Please call `onStart(appId,senderId)` function ");
            if ("events".equals(apiEndPoint)) {
                // getJSONArray throws when "events" is missing, which ends the call through the
                // catch. Events placed before a failing element stay cached.
                JSONArray events = json.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    logEvent(events.getJSONObject(i));
                }
            } else {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    logProfile(key, json.get(key));
                }
            }
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Error in sending events %s", e);
        }
    }

    public JSONObject createEvent(String eventName) throws JSONException {
        return createEvent(eventName, null, null);
    }
    public JSONObject createEvent(String eventName, Double vts) throws JSONException
    {
        return createEvent(eventName, null, vts);
    }
    public JSONObject createEvent(String eventName, JSONObject parameters) throws JSONException
    {
        return createEvent(eventName, parameters, null);
    }
    /**
     * Builds an event object in the shape logEvents accepts; a null vts or null parameters leave
     * that key out.
     */
    public JSONObject createEvent(String eventName, JSONObject parameters, Double vts) throws JSONException
    {
        JSONObject event = new JSONObject();
        event.put("eventName", eventName);
        event.put("vts", vts);
        event.put("parameters", parameters);

        return event;
    }
    /**
     * Logs several events at once.
     */
    public void logEvents(JSONArray events) {
        // Annotates each event and hands the list to logDataPoint, which caches each one through
        // logEvent(JSONObject). Both attribution ids are read once for the whole batch, and no
        // drip push marking or currency handling is done. Events without eventName are skipped
        // with a message. An invalid parameter object ends the call, so no event of the batch is
        // cached.
        try {
            if (events.length() == 0)
                return;
            JSONArray eventList = new JSONArray();
            JSONObject topLevelEvent = new JSONObject();

            Long notificationId=getNotificationId();
            Long clickedNotificationId=getClickedNotificationId();
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = (JSONObject) events.get(i);
                if(!e.has("eventName")) {
                    SdkUtils.log(LogLevel.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Event must have an event name");
                    continue;
                }
                String eventName=e.getString("eventName");
                JSONObject p = e.optJSONObject("parameters");
                if (p != null) {
                    if (!isJsonValidated(p))
                        return;
                }
                if(inApp!=null)
                    inApp.matchAndDisplay(eventName,p);

                // The caller's event objects are modified in place.
                if(notificationId!=null)
                    e.put("notificationId",notificationId);
                if(clickedNotificationId!=null)
                    e.put("lastClkdNotId",clickedNotificationId);

                eventList.put(e);

            }

            topLevelEvent.put("events", eventList);
            logDataPoint("events",topLevelEvent);
            SdkUtils.log(LogLevel.GCM, Keys.TAG_EVENTS, eventList.toString());

        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Error in sending events %s", e);
        }
    }

    /**
     * errCount is also raised by the upload callback and reset by deleteDataPointAndPreferences;
     * only writeBatchedDataToPrefs saves it.
     */
    protected  void incrErrorCount() {
        errCount++;
    }

    protected long getErrorCount() {
        return errCount;
    }


    /**
     * Records {"id", "time"} under the given key, with time taken from SdkUtils.now();
     * getNotificationId later compares that time with the attribution window.
     */
    void setNotificationAndTime(String prefKey, long notificationId) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", notificationId);
            object.put("time", SdkUtils.now());
            SdkUtils.putPref(prefKey, object.toString(), context);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "JSONException in setting notification and time");
        }
    }

    public void logEvent(@NonNull String eventName, double valueToSum, String currency) {
        logEvent(eventName, null, valueToSum, currency);
    }

    public void logEvent(@NonNull String eventName, JSONObject eventInfo, Double valueToSum) {
        logEvent(eventName, eventInfo, valueToSum, null);
    }

    public void logEvent(@NonNull String eventName, JSONObject eventInfo, Double valueToSum, String currency) {
        logEventImpl(eventName, eventInfo, valueToSum, currency, true);
    }

    /**
     * Splits eventInfo into a parent event and child events; when isValidEventInfo fails, nothing
     * is logged. Example: eventName "buy" with {"items":[{"sku":"a"},{"sku":"b"}],"total":5} logs
     * "buy" with total 5 and items as JSON text. It then logs two "qg_cvt_buy" events with
     * {"sku":"a"} and {"sku":"b"}. The parent always gets attribution; attributionEnabled applies
     * to the children only.
     */
    public void logEvent(@NonNull String eventName, @NonNull JSONObject eventInfo, Double valueToSum,
                         String currency, String multiEventName, @NonNull boolean attributionEnabled) {
        if (isValidEventInfo(eventInfo)) {
            Pair<JSONObject, Set<JSONArray>> pair = stripMultiEvents(eventInfo);
            logEvent(eventName, pair.first, valueToSum, currency);
            String name = DEFAULT_CONVERTED_EVENT_PREFIX + eventName;
            // A non-empty multiEventName replaces the prefixed name for every child event.
            if (multiEventName != null && !multiEventName.equals("")) {
                name = multiEventName;
            }
            logMultiEvents(name, pair.second, attributionEnabled);
        }
    }

    /**
     * Each array element goes through logEventImpl, so it is validated, offered to in-app matching
     * and cached like a single event; a JSONException stops the remaining elements.
     */
    void logMultiEvents(@NonNull String eventName, Set<JSONArray> multiSet, boolean attributionEnabled) {
        try {
            for (JSONArray array : multiSet) {
                for (int i = 0; i < array.length(); i++) {
                    logEventImpl(eventName, array.getJSONObject(i), null, null, attributionEnabled);
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
        }
    }

    /**
     * Keys are sorted first, so the set holds the arrays in key order. Returns null on a
     * JSONException; the multi-event logEvent calls it only after isValidEventInfo has read every
     * key.
     */
    Pair<JSONObject, Set<JSONArray>> stripMultiEvents(JSONObject eventInfo) {
        try {
            JSONObject parentEventInfo = new JSONObject();
            Set<JSONArray> multiSet = new LinkedHashSet<>();
            Iterator<String> iterator = eventInfo.keys();
            List<String> keys = new ArrayList<>();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);
            for (String key : keys) {
                Object value = eventInfo.get(key);
                if (value instanceof JSONArray && isArrayOfFlatJSONObjects((JSONArray) value)) {
                    multiSet.add((JSONArray) value);
                    parentEventInfo.put(key, value.toString());
                } else {
                    parentEventInfo.put(key, value);
                }
            }
            return new Pair<>(parentEventInfo, multiSet);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
            return null;
        }
    }

    /**
     * True only when at least one value is an array, every array holds only flat objects, and no
     * value is a JSON object. Example: {"n":1} is false because it has no array, while
     * {"a":[],"n":1} is true because an empty array counts as flat.
     */
    boolean isValidEventInfo(@NonNull JSONObject eventInfo) {
        try {
            boolean hasMultiEvent = false;
            Iterator<String> iterator = eventInfo.keys();
            while (iterator.hasNext()) {
                Object value = eventInfo.get(iterator.next());
                if (value instanceof JSONArray) {
                    hasMultiEvent = true;
                    if (!isArrayOfFlatJSONObjects((JSONArray) value)) {
                        return false;
                    }
                } else if (value instanceof JSONObject) {
                    return false;
                }
            }
            return hasMultiEvent;
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
            return false;
        }
    }

    /**
     * Every element must be a JSON object with no nested object or array; an empty array passes.
     */
    boolean isArrayOfFlatJSONObjects(@NonNull JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (!(value instanceof JSONObject)) {
                    return false;
                } else if (!isFlatJSONObject((JSONObject) value)) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
            return false;
        }
        return true;
    }

    /**
     * Only direct values are checked; strings, numbers, booleans and JSONObject.NULL all pass.
     */
    boolean isFlatJSONObject(@NonNull JSONObject jsonObject) {
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object value = jsonObject.get(iterator.next());
                if (value instanceof JSONObject) {
                    return false;
                } else if (value instanceof JSONArray) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
            return false;
        }
        return true;
    }

    <E> void logProfile(String keyName, E value) {
        // Writes straight into the profile cache, so a later value for the same key replaces the
        // earlier one, and the next tick carries only the last value.
        try {
            cachedProfile.put(keyName, value);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging profile");
        }
    }

    /**
     * Merges the given keys into the user-details cache and overwrites existing keys; a key that
     * fails stops the rest.
     */
    void logUserDetails(JSONObject userDetails) {
        try {
            Iterator<String> keys = userDetails.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                cachedUserDetails.put(key, userDetails.get(key));
            }
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging userDetails");
        }
    }

    void logEvent(JSONObject event) {
        try {
            // qgts records the moment the event entered the cache.
            event.put("qgts", SdkUtils.now());
            // Reaching 100 cached events runs the logger on the calling thread. That thread moves
            // the cache into dataPoint if a network is available and no request is in flight. The
            // event is cached either way, so none is dropped while offline or during an upload.
            if (cachedEvents.length() < 100) {
                cachedEvents.put(event);
            } else {
                batchedDataLogger.run();
                cachedEvents.put(event);
            }
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "JSONException in logging event");
        }
    }

    /**
     * Runs the logger on the calling thread. The upload still goes through RequestTask, and
     * nothing is sent without a network or while a request is in flight.
     */
    public void flush() {
        batchedDataLogger.run();
    }

    /**
     * Only clears the static flag; the preference written by setTracking stays as it is.
     */
    public void disableLocationTracking() {
        trackLocn = false;
    }

    public void addJavaScriptInterface(WebView webView) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        JavascriptBridge.attach(context, webView, "aiqMobileSdk");
    }

    @Deprecated
    public void getRecommendationForModelUserToProduct(Completion completion) {
        getRecommendationForModelUserToProductWithFilter(null, null, null, completion);
    }

    @Deprecated
    public void getRecommendationForModelUserToProductWithFilter(String category, String subCategory1, String subCategory2, Completion completion) {

        Uri.Builder uriBuilder = Uri.parse("https://dync.recommend.example/w/aq_" + appId + "/r").buildUpon()
                .appendQueryParameter("client", "AIQUA")
                .appendQueryParameter("xst", "app_notification")
                .appendQueryParameter("skey", "DEV")
                .appendQueryParameter("crid", "aiqua_notification")
                .appendQueryParameter("cid", appId)
                .appendQueryParameter("uid", String.valueOf(userId));

        // Joins the category levels with " > " and skips null or empty ones. Examples: ("shoes",
        // null, "running") gives "shoes > running", and (null, "a", "b") gives "a > b". When all
        // three are empty the result is null and no filter parameter is sent.
        String categoryString = null;
        if (category == null || category.isEmpty()) {
            if (subCategory1 != null && !subCategory1.isEmpty()) {
                if (subCategory2 != null && !subCategory2.isEmpty()) {
                    categoryString = subCategory1 + " > " + subCategory2;
                } else {
                    categoryString = subCategory1;
                }
            } else if (subCategory2 != null && !subCategory2.isEmpty()) {
                categoryString = subCategory2;
            }
        } else {
            categoryString = category;
            if (subCategory1 != null && !subCategory1.isEmpty()) {
                categoryString += " > " + subCategory1;
            }
            if (subCategory2 != null && !subCategory2.isEmpty()) {
                categoryString += " > " + subCategory2;
            }
        }

        // The filter holds one rule with key category and op eq, and it is sent as JSON text in
        // the filter query parameter.
        if (categoryString != null) {
            JSONObject filter = new JSONObject();
            JSONObject rule = new JSONObject();
            try {
                rule.put("key", "category")
                        .put("op", "eq")
                        .put("val", categoryString);
                JSONArray rules = new JSONArray();
                rules.put(rule);
                filter.put("rules", rules);
            } catch (JSONException e) {
                Log.e(LOG_TAG + ": getRecommFilter", "", e);
            }
            uriBuilder.appendQueryParameter("filter", filter.toString());
        }
        // The one-argument task constructor leaves impression logging off and delivers the
        // response's "value" array.
        new RecommendationTask(completion).execute(uriBuilder.toString());
    }

    @Deprecated
    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, final Completion completion) {
        // Adapts the newer handler: the response's "items" array goes to completion, or an empty
        // array when the response is null or has no "items".
        getRecommendationWithScenarioId(scenarioId, null, filter, new CompletionHandler() {
            @Override
            public void onComplete(JSONObject responseObject) {
                JSONArray resultArray = new JSONArray();
                if (responseObject != null && responseObject.has("items")) {
                    resultArray = responseObject.optJSONArray("items");
                }
                completion.onComplete(resultArray);
            }
        });
    }

    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, CompletionHandler completion) {
        getRecommendationWithScenarioId(scenarioId, null, filter, completion);
    }

    public void getRecommendationWithScenarioId(String scenarioId, String pid, JSONObject filter,
                                                CompletionHandler completion) {
        // An invalid scenarioId answers the handler with null at once and sends nothing.
        if (!SdkUtils.isValidId(scenarioId)) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "invalid scenarioId");
            completion.onComplete(null);
            return;
        }
        String root = String.format("%s/appid/%s/rec/2/sce/%s", "https://recommendation.recommend.example", appId, scenarioId);
        Uri.Builder webUrl = Uri.parse(root).buildUpon()
                .appendQueryParameter("uid", String.valueOf(userId));
        if (pid != null) {
            webUrl.appendQueryParameter("pid", pid);
        }
        // Each filter entry becomes a query parameter holding the value's string form, so
        // {"brand":"x","limit":5} adds brand=x and limit=5.
        if (filter != null) {
            Iterator<String> keys = filter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    webUrl.appendQueryParameter(key, filter.get(key).toString());
                } catch (JSONException e) {
                    SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Unable to parse QueryParameters:", e);
                } catch (Exception e) {
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Error fetching recommendation:", e);
                }
            }
        }
        String recoUrl = webUrl.toString();
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Recommendation URL: " + recoUrl);
        // impressionEnabled true makes the task pass the whole response object to the handler and
        // log a recommendation_impression event.
        new RecommendationTask(completion, true).execute(recoUrl);
    }

    /**
     * Fetches a recommendation URL and calls back from the background thread inside the finally
     * block, so the callback also runs after an error. After a non-200 answer or an exception, the
     * handler gets an empty object and the Completion gets an empty array.
     */
    private static class RecommendationTask extends AsyncTask<String, Object, Object> {

        private final Completion completion;
        private final CompletionHandler completionHandler;

        RecommendationTask(Completion completion) {
            this.completion = completion;
            this.completionHandler = null;
        }

        RecommendationTask(CompletionHandler completionHandler, Boolean impressionEnabled) {
            this.completion = null;
            this.completionHandler = completionHandler;
            this.impressionEnabled = impressionEnabled;
        }

        /**
         * The initializer runs before either constructor body, so the value set by the second
         * constructor replaces false.
         */
        private Boolean impressionEnabled = false;

        @Override
        protected Object doInBackground(String... params) {
            JSONArray resultJsonArray = new JSONArray();
            JSONObject metaData = new JSONObject();
            JSONObject root = new JSONObject();
            boolean isSuccessStatus = false;
            int itemsLen = 0;
            try {
                HttpResponse response = HttpRequest.create(params[0]).fetch();
                if (response.getStatusCode() != 200) {
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Recommendation: Invalid scenarioId or query params");
                } else {
                    root = new JSONObject(response.getBody());
                    isSuccessStatus = true;
                    if (impressionEnabled) {
                        JSONArray items = root.optJSONArray("items");
                        itemsLen = items != null ? items.length() : 0;
                        metaData.put("scenario_id", root.optString("scenarioId"))
                                .put("model_id", root.optString("modelId"))
                                .put("recommendation_id", root.optString("recId"));
                    } else {
                        // A missing "value" array yields null here, and completion then receives
                        // null.
                        resultJsonArray = root.optJSONArray("value");
                    }
                }
            } catch (Exception e) {
                SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Error getting recommendation", e);
            } finally {
                if (impressionEnabled) {
                    completionHandler.onComplete(root);
                    // The impression is logged through the shared instance only for a 200 answer
                    // with a non-empty items array.
                    if (isSuccessStatus && itemsLen > 0) {
                        qg.logEvent("recommendation_impression", metaData);
                    }
                } else {
                    completion.onComplete(resultJsonArray);
                }
            }
            return null;
        }
    }

    public void logRecommendationClicked(String scenarioId,
                                         long modelId,
                                         String productId,
                                         String recommendationId) {
        // Logs recommendation_clicked only when all three ids pass SdkUtils.isValidId and modelId
        // is positive; otherwise only a debug message is written.
        if (SdkUtils.isValidId(scenarioId) &&
                modelId > 0 &&
                SdkUtils.isValidId(productId) &&
                SdkUtils.isValidId(recommendationId)) {
            try {
                JSONObject data = new JSONObject()
                        .put("scenario_id", scenarioId)
                        .put("model_id", modelId)
                        .put("product_id", productId)
                        .put("recommendation_id", recommendationId);
                qg.logEvent("recommendation_clicked", data);
            } catch (JSONException e) {
                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Error Logging Recommendation Clicked", e);
            }
        } else {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Recommendation Clicked: invalid parameters");
        }
    }

    public boolean handleRemoteMessage(RemoteMessage remoteMessage) {
        // The message counts only when it has a sender and a data map with a "message" entry, and
        // that entry is JSON whose source is QG. The payload is then queued and true is returned;
        // otherwise the result is false.
        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();
        if (from != null && data != null && data.containsKey("message")) {
            if (isQGMessage(data.get("message").toString())) {
                handleRemoteMessagePayload(data.get("message").toString());
                return true;
            }
        }
        return false;
    }

    public void handleRemoteMessagePayload(final String pushPayload) {
        final Context context = contextReference.get();
        if (context == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Skip handling remote message due to lost of context.");
            return;
        }
        // Queues the raw payload text under the extra "message" with action "QG" for
        // NotificationJobIntentService.
        Bundle bundle = new Bundle();
        bundle.putString("message", pushPayload);
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("QG");
        intent.putExtras(bundle);
        NotificationJobIntentService.enqueueIntent(context, intent);
    }

//endregion
}
