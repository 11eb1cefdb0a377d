package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK state in static fields and one lazily created instance; every profile and event
 * call ends in logDataPoint.
 */
public class QG {
    private final Context context;
    private static QG qg;
    private static Long userId;
    private static String appId;
    private static String senderId;
    private static boolean useCCS;
    private static InAppManager inApp;

    private QG(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, so later calls keep the first context and ignore
     * check. check is passed to initialize, where true limits the notification-service start to
     * once a day.
     */
    protected static QG getInstance(Context context,boolean check) {
        if (qg == null) {
            qg = new QG(context);
            qg.initialize(check);
        }
        return qg;
    }

    public static QG getInstance(Context context) {
        return QG.getInstance(context,true);
    }

    /**
     * @param context
     * @param appId Your app id
     * @param senderId Your GCM Project Number
     */
    private static void initializeSdk(Context context,String appId, String senderId) {
        // Always replaces the existing instance.
        qg = new QG(context);
        qg.appId=appId;
        qg.senderId=senderId;
        // The ids must be saved before initialize runs, because initialize reads them back from
        // preferences.
        SdkUtils.putStringPref(Keys.APP_ID,appId,context);
        SdkUtils.putStringPref(Keys.SENDER_ID,senderId,context);
        // false skips the daily limit, so the notification service starts on every explicit
        // initialization.
        qg.initialize(false);
    }

    /**
     * @param application Your Application Instance
     * @param appId Your app id
     * @param senderId Your GCM Project Number
     */
    public static void initializeSdk(Application application, String appId, String senderId) {
        initializeSdk(application.getApplicationContext(),appId,senderId);
        // The in-app manager is created once and kept across later calls. It is assigned only
        // here, so hideInApp depends on this overload having run.
        if(inApp==null)
            inApp=InAppManager.create(application);
    }

    /**
     * @param application Your Application Instance
     * @param appId Your app id
     */
    public static void initializeSdk(Application application, String appId) {
        // The literal is non-empty, so initialize treats the SDK as configured and does not log
        // the setup error.
        initializeSdk(application,appId,"YOUR_GCM_SENDER_ID");
    }

    /**
     * @param activity Your current activity. InApp message currently being shown will
     * disappear if you call this.
     */
    public void hideInApp(Activity activity) {
        inApp.hide(activity);
    }


    /**
     * Checks whether a received message was sent through this SDK.
     * @param message Your message received in onMessage.
     * @return true if the message's source is QG
     */
    public static boolean isQGMessage(String message)
    {
        try {
            boolean bo=false;
            // Malformed JSON lands in the catch and returns false.
            JSONObject object=new JSONObject(message);
            // A missing source gives an empty string, so the result is false. The match ignores
            // case.
            String su= object.optString("source");
            if(su.equalsIgnoreCase("QG"))
            {
                bo=true;
            }
            return bo;
        }
        catch (JSONException e)
        {return false;}

    }

    /**
     * Logs the app launch event and registers the device for push messages.
     * Please call this in onStart function of your activities.
     */
    public void onStart() {

        logEvent("app_launched");
        SdkUtils.registerInBackground(context, senderId);

    }

    public void setTracking(boolean location_flag, boolean contacts_flag,
                            boolean apps_flag) {
        SdkUtils.putBooleanPref(Keys.TRACKING_FLAG_1, location_flag, context);
        SdkUtils.putBooleanPref(Keys.TRACKING_FLAG_2, contacts_flag, context);
        SdkUtils.putBooleanPref(Keys.TRACKING_FLAG_3, apps_flag, context);
    }
    protected void initialize(boolean flag) {
            // Both ids must be non-empty, or nothing is initialized and only a developer error is
            // logged.
            final String appId = SdkUtils.getSettingsPrefs(context).getString(
                    Keys.APP_ID, "");
            final String senderId = SdkUtils.getSettingsPrefs(context).getString(
                    Keys.SENDER_ID, "");
            if (senderId.equals("") || appId.equals("")) {
                SdkUtils.log(LogType.DEVELOPER_ERRORS, Keys.TAG_DEVELOPER,"Please call initializeSdk function in onCreate() method");
            } else {
                initialize(appId, senderId);
                if(flag) {
                    // Defaults to 0 when no sync is stored, so the first run always syncs.
                    Long last=SdkUtils.getSettingsPrefs(context).getLong(Keys.LAST_SYNC_TIME,0);
                    // sync at most once a day
                    if(SdkUtils.currentTimeSeconds()-last<86400L)
                    {
                        return;
                    }
                }
                SdkUtils.startNotificationService(context);
                // The time is saved only after the service start has been requested.
                Long l=SdkUtils.currentTimeSeconds();
                SdkUtils.putLongPref(Keys.LAST_SYNC_TIME,l,context);
            }

        }

    protected void initialize(String appId, String senderId) {
        this.senderId = senderId;
        // Loads the stored user id, or creates and saves one.
        userId = SdkUtils.getOrCreateUserId(context);
        this.appId = appId;
        // Selects the upload path in logDataPoint. It defaults to false when the preference is
        // unset.
        useCCS = SdkUtils.getSettingsPrefs(context).getBoolean(Keys.USE_CCS,
                false);
        SdkUtils.logFormatted(LogType.GCM, Keys.TAG, "%s: %s", Keys.APP_ID,
                this.appId);
        SdkUtils.logFormatted(LogType.GCM, Keys.TAG, "%s: %s", Keys.USER_ID,
                userId);
        SdkUtils.logFormatted(LogType.GCM, Keys.TAG, "%s: %s", Keys.SENDER_ID,
                this.senderId);
    }

    /**
     * Returns the notifications stored on the device.
     */
    public JSONArray getStoredNotification() {
        return NotificationStore.getAll(context);
    }
    public void onStop() {
        SdkUtils.log(LogType.GCM, Keys.TAG_EVENTS,"onstop");
    }


    /**
     * @param userId
     *            Own user id
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    /**
     * @param name
     *            Full name of User
     */
    public void setName(String name) {
        set("name", name);
    }

    /**
     * @param name
     *            First name of User
     */
    public void setFirstName(String name) {
        set("first_name", name);
    }

    /**
     * @param name
     *            Last name of User
     */
    public void setLastName(String name) {
        set("last_name", name);
    }

    /**
     * @param name
     *            user's city of choice
     */
    public void setCity(String name) {
        set("city", name);
    }

    /**
     * @param email
     *            User's email
     */
    public void setEmail(String email) {
        set("email", email);
    }

    /**
     * @param day
     *            day of User's date of birth
     */
    public void setDayOfBirth(int day) {
        set("day_of_birth", day);
    }

    /**
     * @param month
     *            month of User's date of birth
     */
    public void setMonthOfBirth(int month) {
        set("month_of_birth", month);
    }

    /**
     * @param year
     *            year of User's date of birth
     */
    public void setYearOfBirth(int year) {
        set("year_of_birth", year);
    }

    /**
     * @param email
     *            User's email
     */
    protected void setQgEmail(String email) {
        set("qgEmail", email);
    }

    /**
     * @param number
     *            User's phone number
     */
    public void setPhoneNumber(String number) {
        set("phoneNo", number);
    }

    /**
     * @param source
     *            utmSource
     */
    public void setUtmSource(String source) {
        set("utmSource", source);
    }

    /**
     * @param medium
     *            utmMedium
     */
    public void setUtmMedium(String medium) {
        set("utmMedium", medium);
    }

    /**
     * @param term
     *            UtmTerm
     */
    public void setUtmTerm(String term) {
        set("utmTerm", term);
    }

    /**
     * @param content
     *            UtmContent
     */
    public void setUtmContent(String content) {
        set("utmContent", content);
    }

    /**
     * @param campaign
     *            UtmCampaign
     */
    public void setUtmCampaign(String campaign) {
        set("utmCampaign", campaign);
    }

    /**
     * Sets how long after a notification the logged events are attributed to it.
     *
     * @param windowInSeconds
     *            Attribution Window
     */
    public void setAttributionWindow(long windowInSeconds) {
        // Read back by getNotificationId when no value is passed there directly.
        SdkUtils.putLongPref(Keys.ATTRIBUTION_WINDOW, windowInSeconds, context);
    }

    /**
     * Sets how long after a notification click the logged events are attributed to it.
     *
     * @param windowInSeconds
     *            Attribution Window
     */
    public void setClickAttributionWindow(long windowInSeconds) {
        SdkUtils.putLongPref(Keys.CLICK_ATTRIBUTION_WINDOW, windowInSeconds, context);
    }


    /**
     * @param eventName Name of the event
     */
    public void logEvent(String eventName) {
        logEvent(eventName, null, null);
    }

    /**
     * @param eventName Name of the event
     * @param vts Value to sum
     */
    public void logEvent(String eventName, double vts) {
        logEvent(eventName, null, vts);
    }

    /**
     * Send your custom events to our servers .
     *
     * @param eventName
     *            Name of your event.
     * @param parameters
     *            Any other parameters
     *            can be passed in parameters JSONObject.
     */
    public void logEvent(String eventName, JSONObject parameters) {
        logEvent(eventName, parameters, null);
    }

    /**
     * @param fieldName
     *            Key
     * @param value
     *            Value
     */
    public void setCustomUserParameter(String fieldName,final Object value) {
        // The reserved key is only logged. The value goes through set like any other key.
        if(Keys.RESERVED_KEY.equals(fieldName))
            SdkUtils.logFormatted(LogType.DEVELOPER_ERRORS, Keys.TAG, "Keys cannot be %s", Keys.RESERVED_KEY);
        set(fieldName, value);
    }


    /**
     * @param parameters
     *            Key,value pair of JSONObject type
     */
    public void setCustomUserParameters(JSONObject parameters)
    {
        try {
            if(parameters != null) {
                // One non-scalar value drops the whole object, and nothing is sent.
                if (!isJsonValidated(parameters)) {

                    return;
                }
                Iterator<String> iter = parameters.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(Keys.RESERVED_KEY.equals(key))
                        SdkUtils.logFormatted(LogType.DEVELOPER_ERRORS, Keys.TAG, "Keys cannot be %s", Keys.RESERVED_KEY);

                }
            }
            logDataPoint("profiles",parameters);
        } catch (JSONException e) {
            SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG, "Error in setting CustomUserParameter\n"+parameters.toString()+"\n"+e.toString());

        }
    }
    /**
     * @param key
     *            Key
     * @param value
     *            Value
     */
    public void setNotificationAndTime(String key, long value) {
        JSONObject json=new JSONObject();
        try {
            // Stored as {"id": value, "time": now in seconds} under key. getNotificationId reads
            // this shape back.
            json.put("id",value);
            json.put("time",SdkUtils.currentTimeSeconds());
        SdkUtils.putStringPref(key,json.toString(),context);
        } catch (JSONException e) {
            SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG, "Exception" + e);
        }
    }

    /**
     * Adds user id, app id and its hash to the caller's object in place before sending.
     */
    protected void logDataPoint(String apiEndPoint,JSONObject json) {
        try {
            json.put(Keys.USER_ID, userId);
            json.put(Keys.APP_ID, appId);
            json.put(Keys.APP_ID_HASH, SdkUtils.hashWithSecret(appId));
            if(appId==null || appId=="")
                SdkUtils.log(LogType.DEVELOPER_ERRORS, Keys.TAG_DEVELOPER,"Please call `onStart(appId,senderId)` function ");
            if (useCCS) {
                String url = SdkUtils.buildApiUrl(apiEndPoint);
                // Example: userId 42 at 1000 ms gives "42-1000".
                String dataPointId = userId + "-"
                        + Long.toString(System.currentTimeMillis());

                SdkUtils.sendDataPointAsync(context, dataPointId, url, json,
                        senderId);
            } else {
                SdkUtils.sendEventAsync(apiEndPoint, json, context);
            }
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogType.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Error in sending events %s", e);
        }
    }
    private Long getNotificationId(String key,String rkey,long d)
    {
        // An empty preference means no notification was recorded, so the result is null.
        String s=SdkUtils.getSettingsPrefs(context).getString(key, "");
        if(s.equals(""))
        {
            return null;
        }
        Long notificationId=null;
        try {
            // The window comes from preferences under rkey, and d is used when none is stored.
            Long at_w=SdkUtils.getSettingsPrefs(context).getLong(rkey,d);
            JSONObject json=new JSONObject(s);
            // A missing time counts as 0. That makes diff the whole current time, so the id is
            // kept only under a very large window.
            Long notification_time=json.optLong("time",0);
            Long diff=SdkUtils.currentTimeSeconds()-notification_time;
            // Example: time 1000, now 1500, window 3600 gives diff 500 < 3600, so the id is
            // attributed.
            if(diff<at_w)
            {
                // Returns 0 when the stored JSON has no id.
                notificationId=json.optLong("id");
            }
        }
        catch (JSONException e)
        {
            SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG, "Exception" + e);

        }
        return notificationId;
    }
    private Long getNotificationId()
    {
        return getNotificationId(Keys.NOTIFICATION_DATA, Keys.ATTRIBUTION_WINDOW, Keys.DEFAULT_ATTRIBUTION_WINDOW);

    }
    private Long getClickedNotificationId()
    {
        return getNotificationId(Keys.CLICKED_NOTIFICATION_DATA, Keys.CLICK_ATTRIBUTION_WINDOW, Keys.DEFAULT_CLICK_ATTRIBUTION_WINDOW);
    }
    /**
     * Accepts only flat values: Number, String or Boolean. Nested objects, arrays and
     * JSONObject.NULL fail, and the check stops at the first bad value.
     */
    protected static boolean isJsonValidated(JSONObject json) throws JSONException {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            Object value = json.get(iter.next());
            if (!(value instanceof Number) && !(value instanceof String) && !(value instanceof Boolean)) {
                SdkUtils.log(LogType.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Parameter values must be instance of String, Number or Boolean");
                return false;
            }
        }
        return true;
    }
    /**
     * @param eventName  Name of your event.
     * @param parameters Any other parameters
     *                   can be passed in parameters JSONObject.
     * @param vts Value to sum
     */
    public void logEvent(String eventName, JSONObject parameters, Double vts) {
        try
        {
            if(parameters != null)
                if(!isJsonValidated(parameters))
                {
                    return;
                }
            // In-app handling sees the event only after validation and before it is sent.
            if(inApp!=null)
                inApp.onEvent(eventName,parameters);
            JSONObject topLevelEvent = new JSONObject();
            JSONObject innerEvent = new JSONObject();
            innerEvent.put("eventName", eventName);
            // A null vts or parameters value removes the key, so it is left out of the payload.
            innerEvent.put("vts",vts);
            innerEvent.put("parameters", parameters);
            // Attaches the ids of notifications still inside their attribution windows, if any.
            Long ni=getNotificationId();
            if(ni!=null)
                innerEvent.put("notificationId", ni);
            Long l=getClickedNotificationId();
            if(l!=null)
                innerEvent.put("lastClkdNotId",l);
            JSONArray eventsList = new JSONArray();
            eventsList.put(innerEvent);
            topLevelEvent.put("events", eventsList);
            logDataPoint("events",topLevelEvent);
            SdkUtils.log(LogType.GCM, Keys.TAG_EVENTS, innerEvent.toString());

        }
        catch (JSONException e)
        {
            SdkUtils.logFormatted(LogType.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Error in sending events %s", e);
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
     * Builds the same event shape that logEvent sends, for use in a logEvents batch.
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
        try {
            // An empty batch sends nothing.
            if (events.length() == 0)
                return;
            JSONArray eventList = new JSONArray();
            JSONObject topLevelEvent = new JSONObject();

            // Attribution ids are read once and apply to every event in the batch.
            Long ni=getNotificationId();
            Long l=getClickedNotificationId();
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = (JSONObject) events.get(i);
                // An event with no name is skipped, and the rest of the batch continues.
                if(!e.has("eventName")) {
                    SdkUtils.log(LogType.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Event must have an event name");
                    continue;
                }
                String eventName=e.getString("eventName");
                JSONObject p = e.optJSONObject("parameters");
                if (p != null) {
                    // Invalid parameters in any event abandon the whole batch, including events
                    // already accepted.
                    if (!isJsonValidated(p))
                        return;
                }
                if(inApp!=null)
                    inApp.onEvent(eventName,p);

                // These ids are added to the caller's event objects in place.
                if(ni!=null)
                    e.put("notificationId",ni);
                if(l!=null)
                    e.put("lastClkdNotId",l);

                eventList.put(e);

            }

            topLevelEvent.put("events", eventList);
            logDataPoint("events",topLevelEvent);
            SdkUtils.log(LogType.GCM, Keys.TAG_EVENTS, eventList.toString());

        } catch (JSONException e) {
            SdkUtils.logFormatted(LogType.DEVELOPER_ERRORS, Keys.TAG_EVENTS, "Error in sending events %s", e);
        }
    }


    private void set(String key, Object value) {
        JSONObject profileData = new JSONObject();
        try {
            profileData.put(key, value);
            if (profileData != null) {
                // A value that is not a scalar, such as a JSONObject, is dropped without sending.
                if (!isJsonValidated(profileData)) {

                    return;
                }
            }
            logDataPoint("profiles",profileData);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG, "Error in setting %s \n %s \n %s", key, value, e);
        }

    }

    protected  void incrErrorCount() {
        // Read-modify-write of a counter that starts at 0.
        long l=SdkUtils.getSettingsPrefs(context).getLong(Keys.ERROR_COUNT,0);
        SdkUtils.putLongPref(Keys.ERROR_COUNT,l+1,context);
    }

    protected long getErrorCount() {
        return SdkUtils.getSettingsPrefs(context).getLong(Keys.ERROR_COUNT,0);
    }


}
