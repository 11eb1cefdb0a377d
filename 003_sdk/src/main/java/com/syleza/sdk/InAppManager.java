package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(15)
public class InAppManager implements Application.ActivityLifecycleCallbacks {

    private static InAppManager instance;
    private Context context;
    private static JSONObject campaigns;
    private static String logTag = InAppManager.class.getSimpleName();
    private InAppView inAppView;

    private String opEquals = "equals";
    private String opNotEquals = "!=";
    private String opContains = "contains";
    private String opNotContains = "not cont";
    private String opGreater = ">";
    private String opGreaterEquals = ">=";
    private String opLess = "<";
    private String opLessEquals = "<=";
    private String opExists = "exists";
    /**
     * Static and keyed by canonical class name, so hiding applies to every instance of that
     * activity class.
     */
    private static List hiddenActivities = new ArrayList();

    /**
     * A reference to the current activity, so we can show and hide inApp on that.
     */
    private Activity currentActivity;

    private InAppManager(Application app) {
        app.registerActivityLifecycleCallbacks(this);
        this.context = app.getApplicationContext();
    }

    /**
     * The first call builds the instance; later calls return it and ignore their app argument.
     */
    public static InAppManager getInstance(Application app) {
        if (instance != null) {
            return instance;
        }
        instance = new InAppManager(app);
        try {
            // Loading must come first, since removeExpiredCampaigns iterates campaigns.
            instance.loadCampaigns();
            instance.removeExpiredCampaigns();
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "JSONException in loading/deleting campaign: %s", e);
        }
        return instance;
    }


    public void addHiddenActivity(Activity activity) {
        String activityName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "hideShowInApp: " + activityName);
        if (hiddenActivities.contains(activityName) == false) {
            hiddenActivities.add(activityName);
        }
    }

    private boolean canShowInActivity(Activity activity) {
        String activityName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "hideShowInApp: " + activityName);
        if (hiddenActivities.contains(activityName)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the flag back into the stored map and persists it, so showOnce holds across restarts.
     */
    private void markShown(JSONObject campaign) throws JSONException {
        campaign.put("shown", true);
        QG.getInstance(this.context).setNotificationAndTime(AppConstants.NOTIFICATION_TYPE, campaign.getInt("notificationId"));
        String notificationId = Integer.toString(campaign.getInt("notificationId"));
        campaigns.put(notificationId, campaign);
        saveCampaigns();
    }

    public View getContentView(Context context) {
        try {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            // android.R.id.content is the frame that holds the activity's own layout.
            View contentView = decorView.findViewById(android.R.id.content);
            return contentView;

        } catch (ClassCastException e) {
            throw new ClassCastException("Please provide an Activity context for this InApp.");
        }
    }

    private void addViewToActivity(Context activity) {
        ViewGroup contentView = (ViewGroup) getContentView(activity);
        contentView.addView(inAppView);
    }

    private void reattachView(Context activity) {
        // A view may have only one parent, so it is removed before being added to another
        // activity.
        if (inAppView.getParent() != null) {
            ((ViewGroup) inAppView.getParent()).removeView(inAppView);
        }
        addViewToActivity(activity);
    }

    private void showCampaign(Context activity, JSONObject campaign) throws JSONException {
        // Detach the previous in-app view before replacing it, so only one stays on screen.
        if (inAppView != null && inAppView.getParent() != null) {
            ((ViewGroup) inAppView.getParent()).removeView(inAppView);
        }
        inAppView = new InAppView(activity);
        inAppView.showPayload(campaign);
        reattachView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        inAppView.setLayoutParams(lp);
        // Marked shown only after the view is attached.
        this.markShown(campaign);
    }

    /**
     * valA is the config value and valB the event value. Matching ignores case, and "contains"
     * asks whether the event value holds the config value: config "shoe" matches event "Red
     * Shoes".
     */
    private boolean evaluateStringCondition(String op, String valA, String valB) {

        boolean valBContainsValA = valB.toLowerCase().contains(valA.toLowerCase());
        if (op.equals(opContains) && valBContainsValA) {
            return true;
        }

        if (op.equals(opNotContains) && !valBContainsValA) {
            return true;
        }

        if (op.equals(opEquals)) {
            return valA.toLowerCase().equals(valB.toLowerCase());
        }

        if (op.equals(opNotEquals)) {
            return !valA.toLowerCase().equals(valB.toLowerCase());
        }
        // Unknown operators, and a contains test that fails, return false.
        return false;
    }

    /**
     * Only equality operators apply to booleans; all others yield false.
     */
    private boolean evaluateBooleanCondition(String op, boolean valueFromConfig, boolean paramVal) {
        boolean result = false;
        if (op.equals(opEquals)) {
            result = paramVal == valueFromConfig;
        } else if (op.equals(opNotEquals)) {
            result = paramVal != valueFromConfig;
        }
        return result;
    }

    private boolean evaluateDoubleCondition(String op, double valueFromConfig, double paramVal) {

        boolean result = false;
        // Event value on the left: ">" means event value greater than config value.
        if (op.equals(opGreater)) {
            result = paramVal > valueFromConfig;
        } else if (op.equals(opGreaterEquals)) {
            result = paramVal >= valueFromConfig;
        } else if (op.equals(opLess)) {
            result = paramVal < valueFromConfig;
        } else if (op.equals(opLessEquals)) {
            result = paramVal <= valueFromConfig;
        } else if (op.equals(opEquals)) {
            result = paramVal == valueFromConfig;
        } else if (op.equals(opNotEquals)) {
            result = paramVal != valueFromConfig;
        }
        return result;
    }

    private boolean evaluateLongCondition(String op, long valueFromConfig, long paramVal) {
        boolean result = false;

        if (op.equals(opGreater)) {
            result = paramVal > valueFromConfig;
        } else if (op.equals(opGreaterEquals)) {
            result = paramVal >= valueFromConfig;
        } else if (op.equals(opLess)) {
            result = paramVal < valueFromConfig;
        } else if (op.equals(opLessEquals)) {
            result = paramVal <= valueFromConfig;
        } else if (op.equals(opEquals)) {
            result = paramVal == valueFromConfig;
        } else if (op.equals(opNotEquals)) {
            result = paramVal != valueFromConfig;
        }
        return result;
    }

    private boolean evaluateParamCondition(JSONObject eventParams, JSONObject condition) throws JSONException {

        String paramKey = condition.getString("param");
        String op = condition.getString("op");

        // "exists" is checked before reading "value", so such conditions need no value. For other
        // operators, a parameter missing from the event makes get throw JSONException.
        if (op.equals(opExists)) {
            return eventParams.has(paramKey);
        }
        Object value = condition.get("value");
        Object paramVal = eventParams.get(paramKey);

        // Whole numbers compare as long only when both sides are whole, so config 5 with event 7
        // under ">" is true.
        if ((value instanceof Integer || value instanceof Long) && (paramVal instanceof Integer || paramVal instanceof Long)) {
            long valueFromConfig = ((Number) value).longValue();
            long eventParamVal = ((Number) paramVal).longValue();
            return evaluateLongCondition(op, valueFromConfig, eventParamVal);
        }

        // A fractional config value compares the event value as a double, so an event value of 3
        // against config 2.5 under ">" is true.
        if ((value instanceof Float || value instanceof Double)) {
            double valueFromConfig = ((Number) value).doubleValue();
            double eventParamVal = ((Number) paramVal).doubleValue();
            return evaluateDoubleCondition(op, valueFromConfig, eventParamVal);
        }

        if (value instanceof Boolean && paramVal instanceof Boolean) {
            return evaluateBooleanCondition(op, (boolean) value, (boolean) paramVal);
        }

        if (value instanceof String && paramVal instanceof String) {
            return evaluateStringCondition(op, condition.getString("value"), eventParams.getString(paramKey));
        }
        // Mismatched types, such as a string config against a numeric event value, never match.
        return false;
    }

    private boolean matchesEvent(String eventName, JSONObject whenCond, JSONObject eventParams) throws JSONException {
        if (!whenCond.optString("eventName").equals(eventName)) {
            return false;
        }
        boolean result = true;

        // An empty operator or a missing conditions array means the event name alone decides the
        // match.
        String operator = whenCond.optString("operator");
        if (operator == null || operator.equals("")) {
            return result;
        }
        JSONArray conditions = whenCond.optJSONArray("conditions");
        if (conditions == null) {
            return result;
        }
        // With "and" the first failing condition returns false; with "or" the first met one
        // returns true. Any other operator leaves result true, and so does an empty conditions
        // array.
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            boolean conditionMet = evaluateParamCondition(eventParams, condition);
            if (operator.equals("and")) {
                result = result && conditionMet;
                if (!result) {
                    return false;
                }
            } else if (operator.equals("or")) {
                if (conditionMet) {
                    return true;
                }
                result = false;
            }
        }
        return result;
    }

    private JSONObject findMatchingCampaign(String eventName, JSONObject eventParams) throws JSONException {
        if (campaigns == null) {
            return null;
        }
        JSONObject campaign = null;
        Iterator keys = campaigns.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            campaign = campaigns.getJSONObject(key);

            // Campaigns whose startTime (epoch seconds) is still in the future are skipped but
            // kept for later events.
            if (campaign.getLong("startTime") > SdkUtils.nowSeconds()) {
                continue;
            }

            // showOnce defaults to true, so a campaign without the flag is offered only until
            // markShown sets "shown".
            boolean showOnce = campaign.optBoolean("showOnce", true);
            boolean shown = campaign.optBoolean("shown", false);

            // The first campaign in key iteration order that matches wins; any later matches are
            // ignored for this event.
            if (!(showOnce && shown)) {
                if (matchesEvent(eventName, campaign.getJSONObject("whenCond"), eventParams)) {
                    return campaign;
                }
            }
        }
        return null;
    }

    private void removeExpiredCampaigns() throws JSONException {
        //remove campaigns who's endtime is less than now
        Iterator keys = campaigns.keys();
        // Keys are collected first and removed afterwards, so campaigns is not changed while its
        // keys are iterated.
        List keysToRemove = new ArrayList();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject campaign = campaigns.getJSONObject(key);
            // endTime is compared in seconds against nowSeconds.
            if (campaign.getLong("endTime") < SdkUtils.nowSeconds()) {
                keysToRemove.add(key);
            }
        }
        for (Object key1 : keysToRemove) {
            String key = (String) key1;
            campaigns.remove(key);
        }
        this.saveCampaigns();
    }

    protected void onEventTriggered(String eventName, JSONObject eventParams) {
        try {
            JSONObject campaign = findMatchingCampaign(eventName, eventParams);
            // Nothing is shown unless an activity is resumed and not hidden.
            if (campaign != null && currentActivity != null && canShowInActivity(currentActivity)) {
                showCampaign(currentActivity, campaign);
            }
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "JSONException in loading/displaying campaign: %s", e);
        }
    }

    private void loadCampaigns() throws JSONException {
        String campaignsStr = SdkUtils.getStringPref(context, AppConstants.CAMPAIGNS_KEY);
        campaigns = new JSONObject(campaignsStr);
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "Total campaigns %s", campaigns.length());
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "campaigns::: %s", campaigns);
    }

    private void downloadIcon(JSONObject campaign) throws IOException, JSONException {
        String imageUrl = campaign.getString("icon");
        BitmapLoader.load(this.context, imageUrl, "qginapp");
    }

    private void saveCampaigns() {

        if (campaigns == null) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "`campaigns` is null");
        }
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "campaigns::: %s", campaigns);
        // Storage failures are logged, not thrown.
        try {
            SdkUtils.putStringPref(AppConstants.CAMPAIGNS_KEY, campaigns.toString(), this.context);
        } catch (Exception e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "Exception: %s", e);
        }
    }

    protected void addCampaign(JSONObject campaign) throws JSONException {
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "campaign::: %s", campaign);
        String notificationId = Integer.toString(campaign.getInt("notificationId"));

        boolean shown = false;
        // MIN_VALUE lets a first-seen notificationId always pass the messageNo check below.
        int messageNo = Integer.MIN_VALUE;
        if (campaigns == null) {
            campaigns = new JSONObject();
        }
        JSONObject existingCampaign = campaigns.optJSONObject(notificationId);
        if (existingCampaign != null) {
            shown = existingCampaign.optBoolean("shown", false);
            messageNo = existingCampaign.getInt("messageNo");
        }
        // An incoming campaign with a lower messageNo than the stored one is dropped. An equal or
        // higher one replaces it but keeps the stored "shown" flag.
        if (messageNo > campaign.getInt("messageNo")) {
            return;
        }

        campaign.put("shown", shown);

        try {
            // The icon is fetched before storing; on IOException the campaign is not kept at all.
            this.downloadIcon(campaign);
            //if no exception, save and remove expired campaigns.
            campaigns.put(notificationId, campaign);
            // This also persists campaigns through saveCampaigns.
            removeExpiredCampaigns();
        } catch (IOException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "FetchingResourcesException: %s", e);
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (currentActivity == null) {
            currentActivity = activity;
        }
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "activity created: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (currentActivity == null) {
            currentActivity = activity;
        }
        // An in-app view that is already shown follows the user into each newly started activity
        // that allows it.
        if (inAppView != null && canShowInActivity(activity)) {
            reattachView(activity);
        }
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "activity started: " + activity.getClass().getSimpleName());
    }

    public void onActivityResumed(Activity activity) {
        // The resumed activity always becomes current, overriding any earlier choice.
        currentActivity = activity;
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "activity resumed: " + activity.getClass().getSimpleName());
    }

    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the current one, so a late pause of an older
        // activity does not clear a newer one.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityStopped(Activity activity) {
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "activity stoped: " + activity.getClass().getSimpleName());
    }

    public void onActivityDestroyed(Activity activity) {
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "activity destroyed: " + activity.getClass().getSimpleName());
    }
}
