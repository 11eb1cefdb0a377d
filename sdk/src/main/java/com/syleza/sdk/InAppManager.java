/*
 * Tracks the activity lifecycle and shows in-app campaigns on whichever activity is current.
 * updateCampaigns merges new campaigns with copies stored earlier and saves them as a JSON array
 * in preferences. matchAndDisplay filters that set by time window, display caps, intervals and
 * event conditions, then schedules a delayed display through InAppDisplayTask and
 * InAppCountdownTimer, which end in showCampaign on the UI thread. Each display appends to the
 * campaign's displayHistory and saves it, which feeds the next round of filtering. Lifecycle
 * callbacks keep a weak reference to the current activity, move the attached view into each
 * resumed activity, remember views the user closed and send a one-time push on first exit. A
 * second path, addCampaign with onEventTriggered, keeps campaigns in a static object and shows
 * them in a separate floating view.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.json.JsonExtensionsKt;
import app.condition.Condition;
import app.condition.ConditionMatcher;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InAppManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Ids of campaigns already shown expanded; onActivityResumed adds an id the first time it
     * redisplays an expanded campaign and forces expanded to false on later redisplays.
     */
    final Set<Long> expandedInAppIds = new HashSet<>();
    /**
     * Held weakly, so every method that needs it returns early or skips its work once the context
     * has been collected.
     */
    private final WeakReference<Context> appContextRef;
    /**
     * Ids whose fresh display was logged by showCampaign, which uses them to refuse a second fresh
     * display of the same campaign.
     */
    private final Set<Long> receivedInAppIds = new HashSet<>();
    /**
     * Ids whose view was gone when an activity paused; onActivityResumed will not carry those
     * views into the next activity.
     */
    private final Set<Long> dismissedInAppIds = new HashSet<>();
    /**
     * At most one pending delay timer; matchAndDisplay cancels it before scheduling a new one, so
     * only the latest match is shown.
     */
    CountDownTimer displayTimer;
    /**
     * Weak, so a timer that finishes after the activity is gone finds null instead of keeping the
     * activity alive.
     */
    WeakReference<Activity> currentActivityRef;
    /**
     * Keys are the activities themselves, held strongly until onActivityDestroyed removes them.
     */
    HashMap<Context, ActivityState> activityStates = new HashMap<>();
    /**
     * The full-screen container attached to the current activity; it outlives activity changes so
     * onActivityResumed can redisplay its payload.
     */
    private InAppContainer inAppView;
    /**
     * Stored campaigns keyed by notification id as text; loadCampaigns fills it only for the
     * duration of updateCampaigns, which then sets it back to null.
     */
    private LinkedHashMap<String, JSONObject> historyCampaigns = null;
    /**
     * Campaigns from the last update keyed by notification id as text; insertion order decides
     * which one getMatchingCampaign checks first, and saveCampaigns persists these values.
     */
    private LinkedHashMap<String, JSONObject> activeCampaigns = null;
    private static InAppManager instance;
    /**
     * Canonical class names of activities where nothing is shown; static, so it is shared by all
     * instances, and reset does not clear it.
     */
    private static final List<String> hiddenActivities = new ArrayList<>();
    /**
     * Ids whose displayHistory already got an entry in this process, so markShown appends at most
     * one timestamp per campaign until reset.
     */
    private static final Set<Long> shownInAppIds = new HashSet<Long>();
    private static final Set<Long> attachedInAppIds = new HashSet<Long>();
    private String currentActivityName;
    private Context context;
    /**
     * Separate static store for the addCampaign path, keyed by notification id; reset does not
     * clear it.
     */
    private static JSONObject campaigns;
    private static String logTag = InAppManager.class.getSimpleName();
    /**
     * View used only by the addCampaign path, independent of inAppView.
     */
    private InAppView floatingInAppView;

    /**
     * Operator strings that the condition evaluators below compare exactly, so case matters.
     */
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
     * A reference to the current activity, so we can show and hide inApp on that.
     */
    private Activity currentActivity;

    static boolean hasInitialized = false;

    static {
        // allocated but never stored
        new HashSet<>();
    }

    /**
     * Registers this object for lifecycle callbacks, so only the first instance created by
     * getInstance receives them.
     */
    private InAppManager(Application app) {
        app.registerActivityLifecycleCallbacks(this);
        this.appContextRef = new WeakReference<Context>(app.getApplicationContext());
    }

    /**
     * Creates the single instance lazily; the app argument is used only on the first call, and
     * later calls return the same object whatever they pass.
     */
    public static InAppManager getInstance(Application app) {
        if (instance != null)
            return instance;
        else
            return instance = new InAppManager(app);
    }

    /**
     * Allowed unless the activity's canonical class name was added through excludeActivity or
     * addHiddenActivity.
     */
    boolean isActivityAllowed(Activity activity) {
        String canonicalName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.DEBUG, "InApp", "hideShowInApp: " + canonicalName + " " + !hiddenActivities.contains(canonicalName));
        return !hiddenActivities.contains(canonicalName);

    }

    /**
     * Sets shown and records lastNotification on every call, but appends a timestamp only the
     * first time this id is marked in the process. It then writes the campaign back into
     * activeCampaigns and persists it, so the caps in getMatchingCampaign see the new history. If
     * the app context is gone, it returns after changing the JSON but before recording or saving
     * anything.
     */
    private void markShown(final JSONObject campaign) throws JSONException {
        long notificationId = campaign.getLong("notificationId");
        if (!shownInAppIds.contains(notificationId)) {
            shownInAppIds.add(notificationId);
            JSONArray displayHistory = campaign.optJSONArray("displayHistory");
            if (displayHistory == null) {
                displayHistory = new JSONArray();
                campaign.put("displayHistory", displayHistory);
            }

            // Each entry counts toward maxNumTimesToShow, and msgInterval is measured from the
            // last one.
            displayHistory.put(System.currentTimeMillis());
        }

        campaign.put("shown", true);

        Context context = appContextRef.get();
        if (context == null) return;
        QG.getInstance(context).setNotificationAndTime("lastNotification", campaign.getLong("notificationId"));

        // update campaign
        activeCampaigns.put(Long.toString(notificationId), campaign);
        // Saving here lets a display survive a restart, because loadCampaigns reads the same key
        // on the next update.
        saveCampaigns();
    }

    /**
     * Needs an Activity; any other Context is rejected with a ClassCastException that carries a
     * clearer message than the bare cast failure.
     */
    private View getContentView(Context context) {
        try {
            return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (ClassCastException cce) {
            throw new ClassCastException("Please provide an Activity context for this InApp.");
        }
    }

    /**
     * Records the payload's id in attachedInAppIds before adding inAppView to the activity's
     * content frame.
     */
    private void attachView(Context context) {
        if (inAppView != null && inAppView.payload != null)
            attachedInAppIds.add(inAppView.payload.optLong("notificationId"));
        ViewGroup rootView = (ViewGroup) getContentView(context);
        rootView.addView(inAppView);
    }

    /**
     * A view can have only one parent, so addView would throw while inAppView still sat in the
     * previous activity; detaching it first is what lets it move between activities.
     */
    private void reattachView(Context context) {
        if (inAppView.getParent() != null) ((ViewGroup) inAppView.getParent()).removeView(inAppView);
        attachView(context);
    }


     /**
      * Does all its view work on the activity's UI thread. show is true for a fresh display from
      * the delay timer and false for a redisplay on resume, and only fresh displays are checked
      * for duplicates and logged.
      */
     void showCampaign(final Activity activity, final JSONObject campaign, final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int type = campaign.optInt("type", -1);
                    // to protect duplicate shown banner and modals
                    if (show) {
                        // A type 0 campaign is refused whenever its id was already received; other
                        // types are refused only while inAppView with a payload also exists, so a
                        // repeated id with no current view passes.
                        if (type == 0) {
                            if (receivedInAppIds.contains(campaign.optLong("notificationId")))
                                return;
                        } else {
                            if (inAppView != null && inAppView.payload != null && receivedInAppIds.contains(campaign.optLong("notificationId")))
                                return;
                        }
                    }
                    InAppContainer inAppContainer = new InAppContainer(activity);
                    inAppContainer.show(campaign, InAppManager.this);

                    // Positive types become the full-screen inAppView, replacing and detaching any
                    // previous one; type 0 and missing types are not attached here.
                    if (type > 0) {
                        inAppContainer.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        if (inAppView != null && inAppView.getParent() != null)
                            ((ViewGroup) inAppView.getParent()).removeView(inAppView);

                        inAppView = inAppContainer;
                        reattachView(activity);
                    }
                    // Runs for both fresh displays and redisplays, but displayHistory grows only
                    // on the first call per id.
                    markShown(campaign);
                    if (show) {
                        // For example, a type 0 campaign logs aiq_cg_received and a type 2
                        // campaign logs qg_inapp_displayed.
                        inAppContainer.logEvent(type == 0 ? "aiq_cg_received" : "qg_inapp_displayed");
                        receivedInAppIds.add(campaign.optLong("notificationId"));
                    }
                } catch (Exception e) {
                    // Any failure, including a missing notificationId in markShown, is only
                    // logged, so a display may be left half done.
                    SdkUtils.log(LogLevel.DEBUG, "InApp", "Exception in displaying campaign - %s", e);
                }
            }
        });
    }

    /**
     * The event name must match whenCond exactly. An empty operator or an empty conditions list
     * accepts any properties; otherwise properties are required, and missing ones log
     * inapp_param_missing and fail the match.
     */
    private boolean matchesEvent(String eventName, JSONObject whenCond, JSONObject eventProperties) throws JSONException {
        if (!whenCond.optString("eventName").equals(eventName))
            return false;

        String operator = whenCond.optString("operator");
        if (operator == null || operator.equals(""))
            return true;
        // Lowercased so that AND or Or from the config behave like and and or.
        operator = operator.toLowerCase(Locale.ENGLISH);

        JSONArray conditions = whenCond.optJSONArray("conditions");
        if (conditions == null || conditions.length() == 0)
            return true;

        if (eventProperties == null) {
            Context context = appContextRef.get();
            if (context == null) return false;
            QG.getInstance(context).logEvent("inapp_param_missing");
            return false;
        }

        // With and, the first failing condition returns false; with or, the first passing
        // condition returns true. For example, or with results false then true returns true on the
        // second condition.
        boolean result;
        ConditionMatcher conditionMatcher = new ConditionMatcher();
        for (int i = 0; i < conditions.length(); i++) {
            Condition condition = new Condition(conditions.getJSONObject(i));
            result = conditionMatcher.matches(condition, eventProperties);
            if (operator.equals("and")) {
                if (!result) return false;
            } else if (operator.equals("or") && result) {
                return true;
            }
        }

        // Reached only when no early return happened, so only or yields false here; and with every
        // condition passing, or any other operator, yields true.
        return !operator.equals("or");
    }

    /**
     * Returns the first active campaign, in insertion order, that passes every filter below, or
     * null. A campaign missing startTime, endTime or whenCond throws and aborts the whole search.
     */
    private JSONObject getMatchingCampaign(String eventName, JSONObject eventProperties) throws JSONException {
        SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign called");
        if (this.activeCampaigns == null) return null;
        //iterating for each campaign
        for (Map.Entry<String, JSONObject> campaignEntry : this.activeCampaigns.entrySet()) {
            JSONObject campaign = campaignEntry.getValue();
            Log.d(InAppManager.class.getSimpleName(), "getMatchingCampaign: campaign " + campaign);
            //only use this campaign if the current time is between startTime and endTime
            long startTime = campaign.getLong("startTime");
            long endTime = campaign.getLong("endTime");

            // A campaign outside the window on either side is skipped, although the log only names
            // the start.
            if (startTime > SdkUtils.now() || endTime < SdkUtils.now()) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: current time < startTime");
                continue;
            }

            // showOnce defaults to true, so a campaign without the key is shown at most once.
            boolean showOnce = campaign.optBoolean("showOnce", true);
            boolean shown = campaign.optBoolean("shown", false);
            // skip campaigns that may be shown only once and already were
            if (showOnce && shown) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: showOnce && shown");
                continue;
            }
            if (campaign.optBoolean("closePermanent")) {
                // campaign was closed permanently
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: closePermanent");
                continue;
            }

            // The default of -1 means no total cap; with a cap of 3 and three history entries, the
            // campaign is skipped.
            int maxNumTimesToShow = campaign.optInt("maxNumTimesToShow", -1);
            JSONArray displayHistory = campaign.optJSONArray("displayHistory");
            int numTimesShown = displayHistory == null ? 0 : displayHistory.length();

            if (maxNumTimesToShow != -1) {
                if (maxNumTimesToShow <= numTimesShown) {
                    SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown");
                    continue;
                }
            }

            JSONObject whenCond = campaign.getJSONObject("whenCond");
            if (!matchesEvent(eventName, whenCond, eventProperties)) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: condition not matching");
                continue;
            }

            // cycle is a number of days, compared through daysBetween.
            int cycle = campaign.optInt("cycle", 0);
            // msgInterval is given in minutes; 5 becomes a required gap of 300000 ms since the
            // last display.
            long msgInterval = campaign.optInt("msgInterval", 0) * DateUtils.MINUTE_IN_MILLIS;
            long currTime = System.currentTimeMillis();
            // Never shown before, so the interval and frequency checks have nothing to measure.
            if (displayHistory == null) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: displayHistory == null");
                return campaign;
            }

            int historyLength = displayHistory.length();
            if (historyLength > 0) {
                long lastDisplayTimeStamp = displayHistory.optLong(historyLength - 1);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime == " + currTime);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: lastDisplayTimeStamp == " + lastDisplayTimeStamp);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: msgInterval == " + msgInterval);
                if ((currTime - lastDisplayTimeStamp) < msgInterval) {
                    SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime - lastDisplayTimeStamp < msgInterval");
                    continue;
                }
            }

            // A frequency of 0 means no per-cycle limit, leaving only the total cap and the
            // interval.
            int frequency = campaign.optInt("frequency", 0);

            if (frequency == 0) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: MATCH (total cap) !!!");
                return campaign;
            }

            // With fewer displays in all of history than the frequency, no cycle can have exceeded
            // it.
            if (historyLength < frequency) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: historyLength < frequency");
                return campaign;
            }

            // Looks back frequency displays; if that display is fewer than cycle days old, showing
            // now would exceed frequency displays per cycle. For example, with frequency 2, cycle
            // 1 and three entries, the second entry is checked, and if it was earlier today
            // daysBetween gives 0 and the campaign is skipped.
            long recordTimeStamp = displayHistory.optLong(historyLength - frequency);
            Calendar.getInstance().setTimeInMillis(currTime);
            Calendar.getInstance().setTimeInMillis(recordTimeStamp);

            if (daysBetween(recordTimeStamp, currTime) < cycle) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: currTime == " + currTime + " recordTimeStamp == " + recordTimeStamp + " cycle == " + cycle);
                continue;
            }

            SdkUtils.log(LogLevel.DEBUG, "InApp", "getMatchingCampaign: MATCH !!!");
            return campaign;
        }
        // no campaign matches the event and the current conditions
        return null;
    }

    /**
     * Drops campaigns whose endTime has passed. It collects the keys first, because removing
     * during iteration of the entry set would throw ConcurrentModificationException, then persists
     * whatever remains.
     */
    private void removeExpiredCampaigns() throws JSONException {
        if (activeCampaigns == null) return;
        List<String> expiredCampaignIds = new ArrayList<>();

        for (Map.Entry<String, JSONObject> campaignEntry : this.activeCampaigns.entrySet()) {
            String notificationId = campaignEntry.getKey();
            JSONObject campaign = campaignEntry.getValue();

            long endTime = campaign.getLong("endTime");
            if (endTime < SdkUtils.now()) {
                expiredCampaignIds.add(notificationId);
            }
        }

        for (int i = 0; i < expiredCampaignIds.size(); ++i) {
            activeCampaigns.remove(expiredCampaignIds.get(i));
        }

        // Saves even when nothing expired.
        saveCampaigns();
    }

    /**
     * Loads the persisted campaigns into historyCampaigns, treating an empty stored value as an
     * empty array. The text may be an object keyed by id or an array of campaigns; JSONTokener
     * peeks at which one it is, and any other value leaves historyCampaigns unchanged.
     */
    private void loadCampaigns() {
        Context context = appContextRef.get();
        if (context == null) return;
        String campaigns = SdkUtils.getString(context, "campaignIdentifier");
        if ("".equals(campaigns)) {
            campaigns = "[]";
        }

        try {
            Object json = new JSONTokener(campaigns).nextValue();
            if (json instanceof JSONObject) {
                loadHistoryObject(new JSONObject(campaigns));
            } else if (json instanceof JSONArray) {
                loadHistoryArray(new JSONArray(campaigns));
            }
        } catch (JSONException e) {
            SdkUtils.logError(e, "InApp", "Parse JSONString failed.");
        }
    }

    /**
     * Each key is taken as the notification id; a value that isn't an object stops the loop, and
     * entries read before it stay in the map.
     */
    private void loadHistoryObject(JSONObject object) {
        try {
            historyCampaigns = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject inApp = object.getJSONObject(key);
                historyCampaigns.put(key, inApp);
            }
        } catch (JSONException e) {
            SdkUtils.logError(e, "InApp", "Load history campaigns from JSONObject failed.");
        }
    }

    /**
     * Keys come from each element's notificationId; a failing element stops loading and keeps the
     * earlier ones.
     */
    private void loadHistoryArray(JSONArray array) {
        try {
            historyCampaigns = new LinkedHashMap<>();
            for (int x = 0; x < array.length(); x++) {
                JSONObject campaign = array.getJSONObject(x);
                String notificationId = Long.toString(campaign.getLong("notificationId"));
                this.historyCampaigns.put(notificationId, campaign);
            }
        } catch (JSONException e) {
            SdkUtils.logError(e, "InApp", "Load history campaigns from JSONArray failed.");
        }
    }
    /**
     * Skips type 0 campaigns entirely. Otherwise it loads the icon and every background image of
     * the hero, body and actions sections of fbCreative.fb_push_card whose _type is Image in any
     * case. An IOException from ImageLoader reaches updateCampaigns.
     */
    private void prefetchImages(JSONObject campaign) throws IOException {
        int type = campaign.optInt("type", -1);
        if (type == 0) {
            return;
        }
        String icon = campaign.optString("icon");
        Context context = appContextRef.get();
        if (context == null) return;
        ImageLoader.load(context, icon, "qginapp");
        JSONObject fbCreative = campaign.optJSONObject("fbCreative");
        if(fbCreative != null) {
            JSONObject fbPushCard = fbCreative.optJSONObject("fb_push_card");
            if(fbPushCard != null) {
                String[] bgItems = new String[]{"hero", "body", "actions"};
                for (int item = 0; item < bgItems.length; item++) {
                    JSONObject imageObject = fbPushCard.optJSONObject(bgItems[item]);
                    if(imageObject !=null){
                        JSONObject bgObject = imageObject.optJSONObject("background");
                        if (bgObject != null) {
                            String bgType = bgObject.optString("_type");
                            if ("Image".equalsIgnoreCase(bgType))
                                ImageLoader.load(context, bgObject.optString("url"), "qginapp");
                        }
                    }
                }


            }
        }
    }

    /**
     * Returns null, which drops the campaign, when the stored copy has a higher messageNo than the
     * server's or either copy lacks messageNo. Otherwise it hands optCopy the stored and server
     * objects with the keys shown, displayHistory and closePermanent, and returns the server
     * object. For example, stored 5 and server 5 merge, while stored 6 and server 5 drop.
     */
    private JSONObject mergeCampaign(JSONObject serverJson, JSONObject clientJson) {
        try {
            long clientMessageNo = clientJson.getLong("messageNo");
            long serverMessageNo = serverJson.getLong("messageNo");
            if (clientMessageNo > serverMessageNo)
                return null;
            JsonExtensionsKt.optCopy(clientJson, serverJson, "shown", "displayHistory", "closePermanent");
            return serverJson;
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "json exception: " + e);
        }
        return null;
    }

    /**
     * Clears both campaign maps and every id set, including the static ones; hiddenActivities, the
     * static campaigns object and any attached view stay as they are.
     */
    public void reset() {
        activeCampaigns = null;
        historyCampaigns = null;
        shownInAppIds.clear();
        attachedInAppIds.clear();
        expandedInAppIds.clear();
        receivedInAppIds.clear();
        dismissedInAppIds.clear();
    }

    /**
     * Runs the three callbacks in lifecycle order with no saved state; the resume step may
     * redisplay inAppView in this activity.
     */
    void replayLifecycle(Activity activity) {
        onActivityCreated(activity, null);
        onActivityStarted(activity);
        onActivityResumed(activity);
    }

    /**
     * Same effect as addHiddenActivity, and the name is added only once.
     */
    void excludeActivity(Activity activity) {
        String canonicalName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.DEBUG, "InApp", "hideShowInApp: " + canonicalName);
        if (!hiddenActivities.contains(canonicalName)) {
            hiddenActivities.add(canonicalName);
        }
    }


    /**
     * Counts whole days from midnight of earlierDate's local day, keeping its millisecond field,
     * by flooring the gap over 86400000 ms. For example, 23:00 one day to 01:00 the next is about
     * 25 hours from that midnight, giving 1; two times on the same day give 0.
     */
    int daysBetween(long earlierDate, long laterDate) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(earlierDate);
        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE), 0, 0, 0);
        long diff = laterDate - calendar1.getTimeInMillis();
        return (int) Math.floor(diff / (1000d * 60d * 60d * 24d));
    }

    /**
     * Returns true once a display is scheduled, not when it appears, since the timer may still
     * find no usable activity. Returns false when nothing matches, no activity has ever started,
     * or an exception occurs.
     */
    boolean matchAndDisplay(String eventName, JSONObject properties) {
        try {
            JSONObject matchedCampaign = getMatchingCampaign(eventName, properties);
            SdkUtils.log(LogLevel.DEBUG, "InApp", "campaigns matched: %s", matchedCampaign);
            if (currentActivityRef == null) return false;
            if (matchedCampaign == null) return false;

            // Carries the current view's vertical position, converted to dp, into the new campaign
            // as margin.
            if (inAppView != null && inAppView.rootLayout != null) {
                Context context = this.appContextRef.get();
                if (context != null)
                    matchedCampaign.put("margin", SdkUtils.toDp(context, (int) inAppView.rootLayout.getY()));
            }

            // delayTime is in seconds, so 3 becomes a 3000 ms countdown.
            int delayMillis = matchedCampaign.optInt("delayTime", 0) * 1000;
            // Cancelling first keeps only the newest match pending.
            if (displayTimer != null)
                displayTimer.cancel();
            // Posting to the main looper creates the CountDownTimer on the main thread, so its
            // onFinish runs there whatever thread called this.
            new Handler(Looper.getMainLooper()).post(new InAppDisplayTask(this, delayMillis, matchedCampaign));
            return true;
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in loading campaign - %s", e);
        } catch (Exception e) {
            SdkUtils.logError(e, "InApp", "Match and display inApp exception");
        }
        return false;
    }

    /**
     * Writes every active campaign as a JSON array under the key loadCampaigns reads; any
     * exception is logged and nothing is written.
     */
    void saveCampaigns() {
        if (this.activeCampaigns == null) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "`campaigns` are null");
        }

        try {
            Context context = appContextRef.get();
            if (context == null) return;
            JSONArray campaigns = new JSONArray();
            for (Map.Entry<String, JSONObject> campaignEntry : this.activeCampaigns.entrySet()) {
                campaigns.put(campaignEntry.getValue());
            }
            SdkUtils.saveString("campaignIdentifier", campaigns.toString(), context);
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "Exception - %s", e);
        }
    }

    /**
     * Synchronized so two updates cannot run at once. It rebuilds activeCampaigns from the given
     * list only, so campaigns missing from the list are dropped, and merges each one with its
     * stored copy by id.
     */
    public synchronized void updateCampaigns(List<JSONObject> campaigns) {
        try {
            Context context = appContextRef.get();
            loadCampaigns();
            // Replaced before the loop, so a failure partway leaves only the campaigns handled so
            // far, and they are not saved.
            activeCampaigns = new LinkedHashMap<String, JSONObject>();

            for (JSONObject data : campaigns) {
                // Each list entry wraps the campaign under inApp.
                data = data.getJSONObject("inApp");
                String notificationId = Long.toString(data.getLong("notificationId"));

                // if the stored campaigns contain this campaign id
                if (historyCampaigns != null) {
                    JSONObject clientJson = historyCampaigns.get(notificationId);
                    if (clientJson != null) {
                        data = mergeCampaign(data, clientJson);
                    }
                    // Null here means mergeCampaign dropped an outdated or malformed server copy.
                    if (data == null) {
                        continue;
                    }
                }
                // The receipt event carries only the notificationId and messageNo taken through
                // optClone.
                boolean sendReceipt = data.optBoolean("sendReceipt", false);
                if (sendReceipt) {
                    JSONObject properties = JsonExtensionsKt.optClone(data, "notificationId", "messageNo");
                    QG.getInstance(context).logEvent("qg_inapp_received", properties);
                }

                prefetchImages(data);
                this.activeCampaigns.put(notificationId, data);
            }
            // Also persists the rebuilt map; the history is cleared afterwards, so it is held only
            // during the update.
            removeExpiredCampaigns();
            historyCampaigns = null;
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "json exception: " + e);
        } catch (IOException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "FetchingResourcesException - %s", e);
        }
    }

    /**
     * Hides by class; this class never removes names, so the activity stays hidden for the life of
     * the process.
     */
    public void addHiddenActivity(Activity activity) {
        String activityName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "hideShowInApp: " + activityName);
        if (hiddenActivities.contains(activityName) == false) {
            hiddenActivities.add(activityName);
        }
    }

    /**
     * Same check as isActivityAllowed, logged at a different level.
     */
    private boolean canShowInActivity(Activity activity) {
        String activityName = activity.getClass().getCanonicalName();
        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "hideShowInApp: " + activityName);
        if (hiddenActivities.contains(activityName)) {
            return false;
        }
        return true;
    }

    /**
     * Adds floatingInAppView to the content frame, which, as in getContentView, requires an
     * Activity.
     */
    private void addViewToActivity(Context activity) {
        ViewGroup contentView = (ViewGroup) getContentView(activity);
        contentView.addView(floatingInAppView);
    }

    /**
     * Floating-view counterpart of the other showCampaign. It runs on the caller's thread, removes
     * any previous floating view, attaches a new full-screen one and marks the campaign shown.
     */
    private void showCampaign(Context activity, JSONObject campaign) throws JSONException {
        if (floatingInAppView != null && floatingInAppView.getParent() != null) {
            ((ViewGroup) floatingInAppView.getParent()).removeView(floatingInAppView);
        }
        floatingInAppView = new InAppView(activity);
        floatingInAppView.showPayload(campaign);
        addViewToActivity(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        floatingInAppView.setLayoutParams(lp);
        this.markShown(campaign);
    }

    /**
     * valA is the configured value and valB the event value, and every comparison ignores case.
     * For example, contains with valA Shoe and valB Red Shoes is true; an unknown operator returns
     * false.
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
        return false;
    }

    /**
     * Only equals and != apply; any other operator returns false.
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

    /**
     * The event value sits on the left, so > with a configured 10 and an event value of 12.5 is
     * true; unknown operators return false.
     */
    private boolean evaluateDoubleCondition(String op, double valueFromConfig, double paramVal) {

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

    /**
     * Same operand order as the double version, for integral values.
     */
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

    /**
     * exists only tests whether the parameter is present. Any other operator needs both the
     * condition value and the event parameter, and a missing one throws JSONException. The value
     * types pick the comparison: two integral values compare as long, a configured decimal with
     * any numeric parameter as double, and two booleans or two strings directly. Any other pair
     * returns false; for example, a configured 5 against an event value of 5.0 matches no branch.
     */
    private boolean evaluateParamCondition(JSONObject eventParams, JSONObject condition) throws JSONException {

        String paramKey = condition.getString("param");
        String op = condition.getString("op");

        if (op.equals(opExists)) {
            return eventParams.has(paramKey);
        }
        Object value = condition.get("value");
        Object paramVal = eventParams.get(paramKey);

        if ((value instanceof Integer || value instanceof Long) && (paramVal instanceof Integer || paramVal instanceof Long)) {
            long valueFromConfig = ((Number) value).longValue();
            long eventParamVal = ((Number) paramVal).longValue();
            return evaluateLongCondition(op, valueFromConfig, eventParamVal);
        }

        if ((value instanceof Float || value instanceof Double) && paramVal instanceof Number) {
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
        return false;
    }

    /**
     * Returns the first campaign in the static store that has started by nowSeconds, is not
     * excluded by showOnce, and whose whenCond matches. End time and display caps are not checked
     * on this path.
     */
    private JSONObject findMatchingCampaign(String eventName, JSONObject eventParams) throws JSONException {
        if (campaigns == null) {
            return null;
        }
        JSONObject campaign = null;
        Iterator<String> keys = campaigns.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            campaign = campaigns.getJSONObject(key);

            if (campaign.getLong("startTime") > SdkUtils.nowSeconds()) {
                continue;
            }

            boolean showOnce = campaign.optBoolean("showOnce", true);
            boolean shown = campaign.optBoolean("shown", false);

            if (!(showOnce && shown)) {
                if (matchesEvent(eventName, campaign.getJSONObject("whenCond"), eventParams)) {
                    return campaign;
                }
            }
        }
        return null;
    }

    /**
     * Shows only through the floating path, and only when currentActivity is set and allowed.
     */
    protected void onEventTriggered(String eventName, JSONObject eventParams) {
        try {
            JSONObject campaign = findMatchingCampaign(eventName, eventParams);
            if (campaign != null && currentActivity != null && canShowInActivity(currentActivity)) {
                showCampaign(currentActivity, campaign);
            }
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "JSONException in loading/displaying campaign: %s", e);
        }
    }

    private void downloadIcon(JSONObject campaign) throws IOException, JSONException {
        String imageUrl = campaign.getString("icon");
        ImageLoader.load(this.context, imageUrl, "qginapp");
    }

    /**
     * Keeps the stored shown flag when replacing an existing campaign and rejects an update whose
     * messageNo is lower than the stored one. With no stored copy, messageNo starts at
     * Integer.MIN_VALUE so any incoming campaign passes, and equal numbers replace.
     */
    protected void addCampaign(JSONObject campaign) throws JSONException {
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "campaign::: %s", campaign);
        String notificationId = Integer.toString(campaign.getInt("notificationId"));

        boolean shown = false;
        int messageNo = Integer.MIN_VALUE;
        if (campaigns == null) {
            campaigns = new JSONObject();
        }
        JSONObject existingCampaign = campaigns.optJSONObject(notificationId);
        if (existingCampaign != null) {
            shown = existingCampaign.optBoolean("shown", false);
            messageNo = existingCampaign.getInt("messageNo");
        }
        if (messageNo > campaign.getInt("messageNo")) {
            return;
        }

        campaign.put("shown", shown);

        // The campaign is stored only if the icon download throws no IOException; a failed
        // download leaves any older copy in place.
        try {
            this.downloadIcon(campaign);
            //if no exception, save and remove expired campaigns.
            campaigns.put(notificationId, campaign);
            removeExpiredCampaigns();
        } catch (IOException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, logTag, "FetchingResourcesException: %s", e);
        }
    }

    /**
     * Where each tracked activity is in its lifecycle; a pause steps back to STARTED and a stop
     * steps back to CREATED.
     */
    enum ActivityState {
        NOT_CREATED,
        CREATED,
        STARTED,
        RESUMED
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        activityStates.put(activity, ActivityState.CREATED);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity created - " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityStarted(Activity activity) {

        activityStates.put(activity, ActivityState.STARTED);
        currentActivityName = activity.getClass().getSimpleName();
        // Each start makes this the activity that timers and matchAndDisplay target.
        currentActivityRef = new WeakReference<Activity>(activity);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity started: " + activity.getClass().getSimpleName());

    }


    @Override
    public void onActivityResumed(Activity activity) {

        activityStates.put(activity, ActivityState.RESUMED);
        currentActivityName = activity.getClass().getSimpleName();
        currentActivityRef = new WeakReference<Activity>(activity);

        // Restores the current in-app view in the newly resumed activity unless the activity is
        // hidden, the view has no payload, or the user dismissed it.
        if (inAppView != null && isActivityAllowed(activity) && inAppView.payload != null && !dismissedInAppIds.contains(inAppView.payload.optLong("notificationId"))) {
            JSONObject campaign = null;
            try {
                // Works on a parsed copy, so setting expanded and margin leaves the view's own
                // payload untouched.
                campaign = new JSONObject(inAppView.payload.toString());
                // A campaign is shown expanded only once: the first time its id is recorded, and
                // later resumes force expanded to false.
                if (expandedInAppIds.contains(campaign.optLong("notificationId")))
                    campaign.put("expanded", false);
                if (campaign.optBoolean("expanded"))
                    expandedInAppIds.add(campaign.optLong("notificationId"));
                if (inAppView.rootLayout != null) {
                    Context context = this.appContextRef.get();
                    if (context != null)
                        campaign.put("margin", SdkUtils.toDp(context, (int) inAppView.rootLayout.getY()));
                }
                // Passing false skips the duplicate check and the display event, because this is a
                // redisplay.
                showCampaign(activity, campaign, false);
            } catch (JSONException e) {
                SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in displaying campaign: %s", e);
            }
        }


        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity resumed: " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A paused activity steps back to STARTED.
        activityStates.put(activity, ActivityState.STARTED);
        currentActivityName = activity.getClass().getSimpleName();

        // A view that is GONE at pause was closed, so its id is kept out of later redisplays.
        if (inAppView != null && inAppView.getVisibility() == View.GONE && inAppView.payload != null) {
            dismissedInAppIds.add(inAppView.payload.optLong("notificationId"));
        }
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity paused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Sends a one-time first-exit push. A newly started activity's onStart runs before the
     * previous one's onStop, so the names match only when no other activity took over, as when the
     * app leaves the foreground. The fal flag, true until it is first passed, limits this to one
     * time, and it is cleared even when no fep message is stored.
     */
    @Override
    public void onActivityStopped(Activity activity) {

        activityStates.put(activity, ActivityState.CREATED);
        try {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "activity stopped: " + activity.getClass().getSimpleName());
            SdkUtils.log(LogLevel.DEBUG, "InApp", "mActivityName: " + currentActivityName);
            SdkUtils.log(LogLevel.DEBUG, "InApp", "First app launch: " + SdkUtils.getBoolean(activity, "fal", true));
            if (!currentActivityName.equals(activity.getClass().getSimpleName()))
                return;
            if (SdkUtils.getBoolean(activity, "fal", true)) {
                SdkUtils.saveBoolean("fal", false, activity);
            } else {
                return;
            }
            // The stored fep message goes unchanged to NotificationJobIntentService as the message
            // extra, with action QG.
            String msg = SdkUtils.getString(activity, "fep");
            if (msg.isEmpty()) {
                return;
            }
            Context context = this.appContextRef.get();
            if (context != null) {
                Intent intent = new Intent(context, NotificationJobIntentService.class);
                intent.setAction("QG");
                Bundle bundle = new Bundle();
                SdkUtils.log(LogLevel.DEBUG, "InApp", "message: ", msg);
                bundle.putString("message", msg);
                intent.putExtras(bundle);
                NotificationJobIntentService.enqueueIntent(context, intent);
                SdkUtils.log(LogLevel.DEBUG, "InApp", "enqueued the first exit push");
            }

        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "Exception: " + e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removed, which readers take as NOT_CREATED, so the map keeps no destroyed activity.
        activityStates.remove(activity);
        SdkUtils.log(LogLevel.DEBUG, "InApp", "activity destroyed: " + activity.getClass().getSimpleName());

    }
}
