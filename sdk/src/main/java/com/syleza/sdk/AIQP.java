/*
 * Serves personalized string values (text, color, deep link, image URL) by namespace, type and key
 * from an in-memory map that is filled from saved preferences and refreshed by a background server
 * fetch. initialize must run first: it starts a handler thread, keeps a weak reference to the
 * context, reads the app version, loads the saved JSON into the map and posts one fetch. The fetch
 * saves a 200 body, or clears the map and the saved JSON on 204. When a key is missing, getValue
 * returns the caller's default and, if reporting or developer mode is on, posts the requested key
 * to the server.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.syleza.sdk.network.HttpRequest;
import com.syleza.sdk.network.HttpResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIQP {

    private static final String LOG_TAG = "AIQP";

    // ----------- Config Context Data structure START ------------

    private static HashMap<String, String> configContextCache = new HashMap<>();

    // ----------- Config Context Data structure END ------------


    // ------ AIQP start --------

    private static final HashMap<String, AIQP> aiqpCache = new HashMap<String, AIQP>();

    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Built once, so it keeps the context from the first initialize for the disabled-flag read.
     * The fetch itself uses whatever globalContextReference holds when it runs.
     */
    private static Runnable fetchConfigRunnable;
    private static final String AIQP_SETTINGS_LAST_SYNC_TIME = "AIQP_SETTINGS_LAST_SYNC_TIME";    // in milli seconds


    private static final String AIQP_SETTINGS_SYNC_DELAY = "AIQP_SETTINGS_SYNC_DELAY";
    /**
     * This is 300, and it is also the fallback getAIQPSettings returns for any absent long
     * setting, including the last sync time.
     */
    private static final long AIQP_SETTINGS_DEFAULT_SYNC_DELAY = 5 * 60;
    /**
     * Boolean preference written by setPersonalizationDisabledStatus. When it is true, the fetch
     * runnable returns before any network call.
     */
    private static final String AIQP_SETTINGS_DISABLE = "AIQP_SETTINGS_DISABLE";


    /**
     * Set only at the end of a complete initialize. Later calls only replace the context
     * reference.
     */
    private static boolean initialized = false;
    /**
     * Stays -1 until initialize reads the app info, and becomes 0 if that info is null. It is sent
     * with the fetch.
     */
    private static int appVerCode = -1;
    /**
     * Becomes "" if the app info is null. Instances created with versioning before initialize get
     * "Nothing" as their namespace prefix.
     */
    private static String appVerName = "Nothing";


    // System property that enables developer mode for personalization.
    private static final String SERVICE_AIQP_CONFIG_CONTEXT = "debug.AIQP_DEVELOPER_MODE";
    private static final String ENABLE_SERVICE_AIQP_CONFIG_CONTEXT = "ENABLE";
    /**
     * Turned on only when the developer-mode system property equals ENABLE at the first
     * initialize.
     */
    private static boolean isReportingEnabled = false;

    /**
     * Weak, so the stored context can still be collected. Readers check get() for null and skip
     * the work when it is gone.
     */
    private static WeakReference<Context> globalContextReference = null;

    /**
     * Either the given namespace or appVerName plus the separator plus it. It forms the first part
     * of every lookup key this instance builds.
     */
    private final String namespace;


    /**
     * Returns the config value from the cache if it exists; otherwise reports the requested key
     * to the server (when reporting is enabled) and returns the default.
     *
     * @param key       key
     * @param dflt      default
     */
    public static String getValue(String namespace, String key, String type, String dflt) {
        // The parts go in the same order loadToConfig uses with getKey(module, type, key). For
        // example, "home", "text", "title" gives home``|``text``|``title.
        String configKey = getKey(namespace, type, key);
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "configContextCacheis ::%s", configContextCache.toString());
        // A key present but mapped to null falls through to the default path, just like a missing
        // key.
        if (configContextCache != null && configContextCache.containsKey(configKey) && configContextCache.get(configKey) != null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Keyis; %s", configKey);
            return configContextCache.get(configKey);
        } else if (configContextCache == null) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "ConfigContextCache is null");
        } else {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "KeyMissing %s", !configContextCache.containsKey(configKey));
            SdkUtils.log(LogLevel.AIQP, LOG_TAG, "KeyMissing %s", configKey);
        }
        //default value
        try {
            // Builds the body
            // {"device":"android","configInfo":{"<namespace>":[{"key":...,"type":...}]}}.
            JSONObject configRequestObject = new JSONObject().put("device", "android").put("configInfo", new JSONObject().put(namespace, new JSONArray().put
                    (new JSONObject().put("key", key).put("type", type))));
            // Copied to a local so the reference checked for null is the same one read, even if
            // initialize replaces the field.
            WeakReference<Context> reference = globalContextReference;
            if (reference != null) {
                Context context = reference.get();
                if (context != null) {
                    reportConfigContext(context, configRequestObject);
                }

            }


        } catch (JSONException e) {
            Log.e("AIQP", e.getMessage());
        }
        // The default is returned on every miss, including when building the request JSON fails.
        return dflt;
    }

    public static HashMap<String, String> getAllPersonalizedConfigs(){
        // Returns the live map, not a copy. loadToConfig replaces the field as a whole, so a map
        // held by a caller keeps its old contents after the next load.
        return configContextCache;
    }

    private static String getKey(String namespace, String type, String name) {
        return namespace + "``|``" + type + "``|``" + name;
    }


    /**
     * This will convert json to HashMap cache
     */
    private static void loadToConfig(JSONObject response) throws JSONException {
        // Expects {module: {"data": [{"key", "type", "value": {<type>: v}}]}}, with the "campaign"
        // module skipped. A module without "data" throws out of the method and leaves the current
        // cache unchanged.
        if (response == null) {
            return;
        }
        HashMap<String, String> tempconfig = new HashMap<String, String>();
        Iterator<String> keys = response.keys();

        while (keys.hasNext()) {
            String module = keys.next();
            if ("campaign".equals(module)) {
                continue;
            }
            JSONArray data = response.getJSONObject(module).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject configInfo = data.getJSONObject(i);

                try {
                    String key = configInfo.getString("key");
                    String type = configInfo.getString("type");
                    // The value is picked by the type name. For example,
                    // {"type":"color","value":{"color":"#fff"}} stores "#fff".
                    String value = configInfo.getJSONObject("value").getString(type);
                    tempconfig.put(getKey(module, type, key), value);
                } catch (JSONException e) {
                    // A malformed entry is skipped on its own, and the other entries of the module
                    // still load.
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Not in proper format", configInfo.toString());
                }
            }
        }
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "tempconfig: %s", tempconfig.toString());

        // The field is replaced only after every module has parsed, so readers see either the old
        // map or the complete new one.
        configContextCache = tempconfig;

    }

    private static void loadConfig(Context context) {
        // When nothing has been saved, "{}" gives an empty map.
        String settings = SdkUtils.getPreferences(context).getString("AIQP_CONFIG", "{}");
        try {
            loadToConfig(new JSONObject(settings));
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Loading config: %s", configContextCache);
        } catch (JSONException e) {
            Log.e("AIQP", e.getMessage());
        }
    }

    private static void save(JSONObject config, Context context) throws JSONException {
        // save to cache
        loadToConfig(config);
        SdkUtils.saveSetting("AIQP_CONFIG", config.toString(), context);
    }

    private static HttpResponse fetchConfigContextFromServer(Context context) {
        String appId = SdkUtils.getPreferences(context).getString("appId", "");
        String user_id = Long.toString(SdkUtils.getUserId(context));
        // The query carries the version code, app id, user id and version name, and the request is
        // retried up to three times.
        return HttpRequest.create(String.format("https://config.vendor.example/api/v1.0/user_config?os=android&verNo=%s&appId=%s&userId=%s&appVerName=%s", appVerCode, appId, user_id, appVerName)).setRetries(3).execute();
    }

    private static long getAIQPSettings(String key, Context context) {
        return SdkUtils.getPreferences(context).getLong(key, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
    }

    private static void setAIQPSettings(String key, long value, Context context) {
        SdkUtils.saveSetting(key, value, context);
    }

    private static void setSyncDelay(Context context, long delay) {
        setAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, delay, context);
    }

    private static long getSyncDelay(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, context);
    }

    // ----------- Config Context flags START ------------

    private static void enableConfigContextReporting() {
        isReportingEnabled = true;
    }

    private static void disableConfigContextReporting() {
        isReportingEnabled = false;
    }

    private static boolean isConfigContextReportEnabled() {
        return isReportingEnabled;
    }

    // ----------- Config Context Flags END ------------


    private static void setLastSyncTime(Context context) {
        setAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, System.currentTimeMillis(), context);
    }

    private static long getLastSyncTime(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, context);
    }

    private static boolean isAdbPropSet() {
        return ENABLE_SERVICE_AIQP_CONFIG_CONTEXT.equals(SdkUtils.getSystemProperty(SERVICE_AIQP_CONFIG_CONTEXT));
    }

    /**
     * Sends the config request json to the server when reporting or developer mode is enabled.
     *
     * @param config  config json
     */
    private static void reportConfigContext(final Context context, JSONObject config) {
        // The system property is read on every call, so turning developer mode on takes effect
        // without reinitializing.
        if (isConfigContextReportEnabled() || AIQP.isAdbPropSet()) {
            // Runs the request off the caller's thread. onPostExecute only calls super, so the
            // response is not used.
            AsyncTask<JSONObject, Void, HttpResponse> task = new AsyncTask<JSONObject, Void, HttpResponse>() {
                @Override
                protected void onPostExecute(HttpResponse httpResponse) {
                    super.onPostExecute(httpResponse);
                }

                @Override
                protected HttpResponse doInBackground(JSONObject... jsonObjects) {
                    final String appId = SdkUtils.getPreferences(context).getString("appId", "");
                    final String user_id = Long.toString(SdkUtils.getUserId(context));
                    String url = "https://config.vendor.example/api/v1.0/user_config/info" + "?userId=" + user_id;
                    // Sends the request JSON with the app id, the app secret from
                    // SdkUtils.getAppSecret and content-type headers.
                    return HttpRequest.create(url, jsonObjects[0])
                            .addHeader("appId", appId)
                            .addHeader("appSecret", SdkUtils.getAppSecret(QG.appId))
                            .addHeader("algorithm", "SHA256")
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept-Encoding", "application/json")
                            .execute();
                }
            };
            task.execute(config);
        }
    }


    // ------ Config Context end --------


    /* ---- static methods for Configcontext ---- */

    private AIQP(String namespace, Boolean isVersioningAllowed) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        if (isVersioningAllowed) {
            this.namespace = appVerName + "``|``" + namespace;
        } else {
            this.namespace = namespace;
        }
    }

    private static AIQP getGlobalConfigContext(String namespace, Boolean isVersioningAllowed) {
        // The cache is keyed by the raw namespace only. The first versioning flag used for a name
        // wins, and later calls with the other flag get that same instance.
        if (aiqpCache.containsKey(namespace)) {
            return aiqpCache.get(namespace);
        }
        aiqpCache.put(namespace, new AIQP(namespace, isVersioningAllowed));
        return aiqpCache.get(namespace);
    }


    static void initialize(final Context context) {

        if (handlerThread == null) {
            handlerThread = new HandlerThread("AIQP_Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (fetchConfigRunnable == null) {
            fetchConfigRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean disabled = SdkUtils.getBooleanSetting(context, AIQP.AIQP_SETTINGS_DISABLE, false);
                    if (disabled) {
                        return;
                    }
                    // Reads the latest reference at run time, so the context from the most recent
                    // initialize is the one used.
                    Context aiqpContext = globalContextReference.get();
                    if (aiqpContext == null) {
                        return;
                    }
                    final long syncDelay = AIQP.getSyncDelay(aiqpContext);
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "calling server for new data");
                    HttpResponse response = AIQP.fetchConfigContextFromServer(aiqpContext);
                    // Only a non-error 200 saves new data. A 204 clears both the map and the
                    // stored JSON, and any other status leaves both as they are.
                    if (!response.isError()) {
                        if (response.getStatusCode() == 200) {
                            try {
                                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "responseText: %s", response.getBody());
                                AIQP.save(new JSONObject(response.getBody()), aiqpContext);
                            } catch (JSONException e) {
                                SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "exception: %s", e);
                            }
                        } else if (response.getStatusCode() == 204) {
                            AIQP.configContextCache = new HashMap<>();
                            SdkUtils.getPreferences(aiqpContext).edit().remove("AIQP_CONFIG").apply();
                        }
                    }

                    // Recorded after every fetch attempt that reaches this point, whatever its
                    // result.
                    AIQP.setLastSyncTime(aiqpContext);
                    SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "settingHandler: %s", syncDelay);


                }
            };
        }
        // Updated on every call, including calls after initialization is done.
        globalContextReference = new WeakReference<>(context);

        if (initialized) {
            SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Already initialized");
            return;
        }

        if (AIQP.isAdbPropSet()) {
            AIQP.enableConfigContextReporting();
            // Caps the delay at 5. For example, a stored 300 becomes 5, while a smaller stored
            // value is kept.
            AIQP.setSyncDelay(context, Math.min(AIQP.getSyncDelay(context), 5L));
            SdkUtils.log(LogLevel.AIQP, LOG_TAG, "Enabled developer mode for Personalization");
        }
        else{
            disableConfigContextReporting();
            // Outside developer mode, the delay is reset to 300 on each first initialize.
            setSyncDelay(context, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
        }

        Context appContext = context.getApplicationContext();
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "Not Initialized");
        try {
            Context sdkContext = globalContextReference.get();
            if (sdkContext == null) {
                // Returning here leaves initialized false, so the next call runs the full path
                // again.
                return;
            }
            JSONObject appInfo = NetworkUtils.getAppInfo(sdkContext);
            appVerCode = appInfo != null ? appInfo.optInt("verCode", -1) : 0;
            appVerName = appInfo != null ? appInfo.optString("verName", appContext.getPackageName()) : "";
        } catch (JSONException e) {
            Log.e("AIQP", e.getMessage());
        }

        // The saved JSON is loaded before the fetch is posted, so lookups have the stored values
        // while the network call runs.
        loadConfig(appContext);
        SdkUtils.log(LogLevel.DEBUG, LOG_TAG, "now - lastSyncTime: %s", (System.currentTimeMillis() - AIQP.getLastSyncTime(appContext)) / 1000);
        // Posted once per complete initialize.
        handler.post(fetchConfigRunnable);
        initialized = true;
    }

    public static AIQP getConfigContext(Activity activity) {
        if (null == activity)
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Please provide a valid activity");
        // Uses the activity's class name as the namespace, with versioning on. All null activities
        // share the "INVALID_ACTIVITY" instance.
        return getGlobalConfigContext(activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY", true);
    }

    public static AIQP getConfigContext(Activity activity, Boolean versioning) {
        if (null == activity)
            SdkUtils.log(LogLevel.DEVELOPER_ERRORS, LOG_TAG, "Please provide a valid activity");
        return getGlobalConfigContext(activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY", versioning);
    }

    public static AIQP getConfigContext(@NonNull String namespace, Boolean versioning) {
        return getGlobalConfigContext(namespace, versioning);
    }

    public static void setPersonalizationDisabledStatus(boolean stopPersonalization, Context context){
        // Takes effect the next time the fetch runnable runs.
        SdkUtils.saveSetting(AIQP_SETTINGS_DISABLE, stopPersonalization, context);
    }

    /* ---- local methods  ---- */
    public String getText(String key, String dflt) {
        // The getters differ only in the type string, which is part of the key and picks the value
        // field.
        return getValue(namespace, key, "text", dflt);
    }

    public String getColor(String key, String dflt) {
        return getValue(namespace, key, "color", dflt);
    }

    public String getDeepLink(String key, String dflt) {
        return getValue(namespace, key, "deepLink", dflt);
    }

    public String getImageUrl(String key, String dflt) {
        return getValue(namespace, key, "imageUrl", dflt);
    }


}
