/*
 * Runs as a queued background job that turns incoming push payloads and notification-click intents
 * into notifications that are shown, animated, browsed or dismissed. onHandleWork dispatches on
 * the intent action. Message payloads go through processMessage to displayNotification, which
 * picks a rendering path by the payload's type. Click intents are logged and routed to paging,
 * dismissal, share or copy actions, or an app or deep-link launch, and several actions re-enqueue
 * work to this same service. Animations run on AsyncTask threads that render NotificationRenderer
 * lists in timed loops. They share static caches and three volatile flags, which resetGifState
 * clears to stop every loop at its next check.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.AiquaJobIntentService;
import android.support.v4.app.JobIntentService;
import android.text.format.DateUtils;
import android.widget.Toast;

import app.prefs.PreferenceStore;
import app.json.JsonExtensionsKt;
import com.syleza.sdk.attribution.google.AttributionTracker;
import com.syleza.sdk.setup.SdkInitializer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.syleza.sdk.LogLevel.DEBUG;

/**
 * The state below is static, so it outlives a single onHandleWork call and is shared between this
 * service's work items and the AsyncTasks they start. Only the three flags are volatile, because
 * they are written on the job thread and polled by the animation threads.
 */
public class NotificationJobIntentService extends AiquaJobIntentService {
    /**
     * True while a FrameAnimationTask or NotificationCycleTask owns the animation. It is set
     * before execute, so a second start request is refused. The task clears it when its loop ends,
     * and resetGifState clears it to stop the loop early.
     */
    static volatile boolean taskRunning = false;
    /**
     * Drives the SliderDisplayTask loop. setupCarousel and the socnbb action raise it;
     * resetGifState and the task's onPostExecute clear it.
     */
    static volatile boolean sliderActive = false;
    /**
     * Set in the GIF task's onPreExecute, so it is already true when doInBackground starts. The
     * frame loop runs only while it stays true, and resumeStoredGif will not start a second run
     * while it is set.
     */
    private static volatile boolean gifPlaying = false;

    /**
     * In-memory copy of the carousel or slider pages that are also stored under the
     * notificationList preference. Null means the pages are not loaded yet; getNotificationList
     * then reloads them from preferences.
     */
    private static JSONArray notificationList;
    /**
     * Cached dynamic payload, stored under dnm, with the same lazy-load rule as notificationList.
     */
    private static JSONObject dynamicNotification;
    /**
     * Holds the two renderers built by setupCarousel. It is reset to an empty list when a slider
     * run ends, so the socnbb action finds nothing to replay afterwards.
     */
    private static List<NotificationRenderer> sliderNotifications = new ArrayList<>();
    /**
     * Run length and refresh period for the slider blink, read from the payload. A zero in either
     * one, or an empty list, makes startSliderAnimation give up.
     */
    private static int sliderSeconds = 0;
    private static int sliderRefreshMillis = 0;
    /**
     * Package-visible mode flag that setupCarousel raises only for the length of one setData call.
     */
    static boolean highlightNext = false;
    /**
     * Filled by displayGifNotification and read by startGifAnimation. frameDelays holds one delay
     * per decoded frame. gifFrames can hold one extra entry, the duplicate of frame 0 added in
     * dualFrameMode.
     */
    private static List<NotificationRenderer> gifFrames;
    private static GifDecoder gifDecoder;
    private static List<Integer> frameDelays;
    /**
     * Set only for a basic payload and cleared by the first decoded frame, so at most one
     * duplicate frame is added. It is also passed to renderers built from firstFrame.
     */
    private static boolean dualFrameMode;
    /**
     * Upper bound on GIF playback time. displayGifNotification sets it to 30 s for each GIF and
     * lowers it to 15 s when the bytes come from bgGif.
     */
    private static long gifTimeoutMillis = 30 * 1000L;

    /**
     * First decoded GIF bitmap. displayBasic and displaySlider use it as the still image when it
     * is set. displayNotification clears it, so a new notification starts without the previous
     * GIF's frame.
     */
    private static Bitmap firstFrame = null;
    /**
     * Assigned by initContext at the start of each onHandleWork call; the instance methods below
     * read preferences and build renderers through it.
     */
    private Context context;

    /**
     * All work re-queued by this class goes through here. It uses the fixed job id 1000, because
     * JobIntentService expects one id per service class.
     */
    static void enqueueIntent(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, NotificationJobIntentService.class, 1000, intent);
    }

    /**
     * Leaves every cache null or empty, so the next getter reloads from preferences. resetGifState
     * stops the running loops at their next check.
     */
    static void clearData() {
        // renewUserId has just cleared the preferences behind these caches; running loops stop.
        notificationList = null;
        dynamicNotification = null;
        resetGifState();
        sliderNotifications = new ArrayList<>();
        gifFrames = null;
        gifDecoder = null;
        frameDelays = null;
        firstFrame = null;
    }

    /**
     * Forgets only the in-memory copy. The preference stays, so the next getNotificationList call
     * parses it again.
     */
    public static void clearNotificationList() {
        notificationList = null;
    }

    /**
     * Returns the cached array if there is one. Otherwise it parses the notificationList
     * preference, and returns null when nothing was ever saved. A malformed stored string throws
     * JSONException to the caller.
     */
    private JSONArray getNotificationList() throws JSONException {
        if (notificationList == null) {
            final String notificationListString = SdkUtils.getPreferences(context).getString("notificationList", null);
            if (notificationListString != null) {
                notificationList = new JSONArray(notificationListString);
            }
        }
        return notificationList;
    }

    /**
     * Writes the preference and the cache together, so later work items and the GIF frame builder
     * see the same pages.
     */
    private void saveNotificationList(JSONArray notificationList) {
        SdkUtils.putString("notificationList", notificationList.toString(), context);
        NotificationJobIntentService.notificationList = notificationList;
    }

    /**
     * Same lazy load as getNotificationList, but for the dnm key. It returns null when no dynamic
     * payload was saved.
     */
    private JSONObject getDynamicNotification() throws JSONException {
        if (dynamicNotification == null) {
            final String dnm = SdkUtils.getPreferences(context).getString("dnm", null);
            if (dnm != null) {
                dynamicNotification = new JSONObject(dnm);
            }
        }
        return dynamicNotification;
    }

    private void saveDynamicNotification(JSONObject dynamicNotification) {
        SdkUtils.putString("dnm", dynamicNotification.toString(), context);
        NotificationJobIntentService.dynamicNotification = dynamicNotification;
    }

    /**
     * Ranks network names by their position in the list below, from 1 for 2g up to 5 for unknown.
     * The device must rank at least as high as the payload's required type. For example, a device
     * on 3g (rank 2) fails a 4g requirement (rank 3), while wifi (rank 4) passes it. A null on
     * either side counts as compatible. A required name not in the list gets -1 from indexOf and
     * passes against any device type.
     */
    private boolean isNetworkCompatible(String srcNetwork) {
        final String destNetwork = NetworkUtils.getNetworkType(context);

        if (destNetwork == null || srcNetwork == null) {
            return true;
        }

        // Index 0 holds null so that the first real network type ranks 1.
        final List<String> networkTypes = Arrays.asList(null, "2g", "3g", "4g", "wifi", "unknown");
        int destNetworkIndex = networkTypes.indexOf(destNetwork.toLowerCase());
        int srcNetworkIndex = networkTypes.indexOf(srcNetwork.toLowerCase());

        return destNetworkIndex >= srcNetworkIndex;
    }

    /**
     * Handles only a basic qgDripPush object. Its imageUrl and bigImageUrl are handed to
     * ImageLoader.load right away; the big image also gets the screen density unless resize_image
     * is false. The object is then saved under dpm and the showDripPush flag is raised, so
     * displayDripPush can post it when a notification is deleted.
     */
    private void handleDripPush(JSONObject jsonObject) {
        JSONObject dpm = jsonObject.optJSONObject("qgDripPush");

        if (dpm != null) {
            String type = dpm.optString("type", "");

            if ("basic".equalsIgnoreCase(type)) {
                String imageUrl = dpm.optString("imageUrl", "");
                if (!imageUrl.isEmpty()) {
                    ImageLoader.load(context, imageUrl);
                }

                String bigImageUrl = dpm.optString("bigImageUrl", "");
                if (!bigImageUrl.isEmpty()) {
                    boolean resizeImageNeeded = dpm.optBoolean("resize_image", true);
                    if (resizeImageNeeded) {
                        ImageLoader.load(context, bigImageUrl, SdkUtils.getDensity(context));
                    } else {
                        ImageLoader.load(context, bigImageUrl);
                    }
                }

                SdkUtils.putString("dpm", dpm.toString(), context);
                QG.showDripPush = true;
            }
        }
    }

    /**
     * Parses the message extra as JSON, records any drip push and, when the rules allow, stores
     * the payload. It then routes by type: get_user_details, settings with eld set, inApp campaign
     * updates, and everything else goes to displayNotification. Parse and display errors propagate
     * to onHandleWork, which logs them.
     */
    private void processMessage(Bundle extras) throws Exception {
        if (extras == null) {
            return;
        }

        String json = extras.getString("message");
        // With no source key the FCM value is used. Only the push-booster value changes behaviour,
        // in sendReceivedReceipt.
        final String source = extras.getString("aiq_push_source_key", "aiq_source_fcm");
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Message processing started");

        JSONObject jsonObject = new JSONObject(json);
        handleDripPush(jsonObject);

        String type = jsonObject.optString("type");

        boolean storeEnabled = SdkUtils.getBoolean(context, "pushNotificationStorageEnabled", false);

        String[] enabledNotificationTypesForStorage = new String[]{"basic", "banner", "carousel",
                "slider", "animation", "gif", "dynamic",
                "copyText", "fetchEmail", "fetchPhone"};

        // Storing needs a listed type, a first-run payload, and either an expiry or the storage
        // preference. For example, a carousel with an expiry is stored even when storage is off. A
        // payload with firstRun false is never stored on this path.
        boolean enabledForFirstRun = jsonObject.optBoolean("firstRun", true);
        boolean hasExpiry = !jsonObject.isNull("expiry");

        if (SdkUtils.isOneOf(type, enabledNotificationTypesForStorage) &&
                enabledForFirstRun && (hasExpiry || storeEnabled)) {
            NotificationStore.storeIfNeeded(context, jsonObject);
        }

        // type comes from optString, so a payload without a type is the empty string, matches none
        // of these branches and is displayed.
        if (type.equalsIgnoreCase("get_user_details")) {
            handleUserDetails(jsonObject);
        } else if (type.equalsIgnoreCase("settings") && jsonObject.optBoolean("eld", false)) {
            // A settings payload without eld true falls through to the final branch and goes to
            // displayNotification like any other type.
            SdkUtils.deviceLogs.add(DEBUG);
        } else if (type.equalsIgnoreCase("inApp")) {
            List<JSONObject> campaigns = JsonExtensionsKt.optJSONObjects(jsonObject.optJSONObject("inapp"), "campaigns");
            InAppManager.getInstance(getApplication()).updateCampaigns(campaigns);
        } else {
            displayNotification(jsonObject, source);
        }
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Message processing completed");
    }

    private void displayNotification(JSONObject jsonObject, String source) throws Exception {
        // Clearing the flags stops any running frame, cycle, blink or GIF loop at its next check,
        // before the new notification takes over.
        resetGifState();
        firstFrame = null;
        // Only first-run payloads are checked against the received store, keyed by notificationId
        // and rno (0 when absent). Replays queued with firstRun false, such as the GIF toggles
        // from processInternalGif, skip this check.
        if(jsonObject.optBoolean("firstRun", true)) {
            boolean  duplicate = NotificationStore.isAlreadyReceived( context, jsonObject.getLong("notificationId"), jsonObject.optLong("rno", 0));
            if (duplicate) {
                return;
            }
            NotificationStore.markReceived( context, jsonObject.getLong("notificationId"), jsonObject.optLong("rno", 0));
        }
        // The receipt is sent before the group and network checks, so it goes out even when those
        // checks suppress the display.
        sendReceivedReceipt(jsonObject, source);

        String grpId = SdkUtils.getGroupId(jsonObject);

        if (grpId != null && !SdkUtils.isGroupAllowed(context, grpId)) {
            return;
        }
        // optString gives the empty string when networkType is absent. That is not in the ranking
        // list, so it ranks -1 and passes.
        boolean isNetworkCompatible = isNetworkCompatible(jsonObject.optString("networkType"));
        // The result is stored in the payload before rendering. With showTextOnly set, the
        // notification is still shown after the failure has been logged.
        jsonObject.put("isCompatibleNetworkType", isNetworkCompatible);
        if (!isNetworkCompatible) {
            QG qg = QG.getInstance(context);
            qg.logException(SdkUtils.wrapException(context, new Exception("Incompatible network type")));
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Incompatible network type");
            boolean showFallBackMessage = jsonObject.optBoolean("showTextOnly", false);
            if (!showFallBackMessage) {
                return;
            }
        }
        try {
            final String type = jsonObject.optString("type");
            if (type.equalsIgnoreCase("gif")) {
                setGifStart(jsonObject);
            } else if (type.equalsIgnoreCase("animation") || type.equalsIgnoreCase("internalGif")) {
                startImageTask(jsonObject);
            } else if (type.equalsIgnoreCase("slider") || type.equalsIgnoreCase("carousel")) {
                displaySlider(jsonObject);
            } else if (type.equalsIgnoreCase("dynamic")) {
                // The payload's dynamic string goes to SdkUtils.downloadBytesAsString. The text
                // that comes back is parsed and put back under the same key, so displayDynamic
                // receives an object.
                JSONObject dynamic = new JSONObject(SdkUtils.downloadBytesAsString(jsonObject.getString("dynamic")));
                jsonObject.put("dynamic", dynamic);
                displayDynamic(jsonObject);
            } else if ("basic".equalsIgnoreCase(type)) {
                // A basic payload can carry a GIF, and dualFrameMode makes its first frame appear
                // twice. displayGifNotification returns false only when no GIF URL is present, so
                // a GIF that fails to decode still suppresses displayBasic.
                dualFrameMode = true;
                boolean isGifPlaying = displayGifNotification(jsonObject);
                if (!isGifPlaying) {
                    displayBasic(jsonObject);
                }
            } else {
                displayBasic(jsonObject);
            }
            // Sent after every successful path, including those whose frames are rendered later by
            // a background task.
            sendDisplayedEvent(jsonObject);
        } catch (Exception e) {
            // The fallback keeps only the fields a basic notification needs and marks the source
            // as QG. If title, message or notificationId is missing, this inner block throws, and
            // that failure is only logged.
            try {
                // fall back to a basic notification
                String tempTitle = jsonObject.getString("title");
                String tempMessage = jsonObject.getString("message");
                long notificationId = jsonObject.getLong("notificationId");
                JSONObject qgPayload = jsonObject.optJSONObject("qgPayload");
                JSONObject prepareExcJson = new JSONObject();
                prepareExcJson.put("source", "QG");
                prepareExcJson.put("notificationId", notificationId);
                prepareExcJson.put("title", tempTitle);
                prepareExcJson.put("message", tempMessage);
                prepareExcJson.put("qgPayload", qgPayload);
                prepareExcJson.put("type", "basic");

                if (jsonObject.has("channelId")) {
                    prepareExcJson.put("channelId", jsonObject.getString("channelId"));
                }

                displayBasic(prepareExcJson);
                sendDisplayedEvent(jsonObject);
            } catch (Exception ex) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception is displaying basic notification on qg_exception : %s", ex);
            }

            // Rethrows the original failure even when the fallback was shown, so onHandleWork
            // still reports it.
            throw new Exception(e);
        }
    }

    /**
     * Takes the first GIF URL in the order bigImageUrl, imageUrl, bgGif; only a .gif or .GIF
     * suffix counts. It downloads and decodes the GIF, then builds one renderer per frame, plus a
     * second copy of frame 0 in dualFrameMode. It returns false only when no GIF URL exists; in
     * every other normal exit it returns true.
     */
    private boolean displayGifNotification(JSONObject jsonObject) throws Exception {
        try {
            byte[] bytes;

            String bigImageUrl = jsonObject.optString("bigImageUrl");
            String imageUrl = jsonObject.optString("imageUrl");
            String bgGif = jsonObject.optString("bgGif");

            // Reset for every GIF, so a shorter bgGif limit does not carry over to the next one.
            gifTimeoutMillis = 30 * 1000L;
            if (bigImageUrl.endsWith(".gif") || bigImageUrl.endsWith(".GIF")) {
                bytes = SdkUtils.downloadBytes(bigImageUrl);
            } else if (imageUrl.endsWith(".gif") || imageUrl.endsWith(".GIF")) {
                bytes = SdkUtils.downloadBytes(imageUrl);
            } else if (bgGif.endsWith(".gif") || bgGif.endsWith(".GIF")) {
                bytes = SdkUtils.downloadBytes(bgGif);
                gifTimeoutMillis = 15 * 1000L;
            } else {
                return false;
            }

            // Saved before decoding, so the dbg action can later resume the animation or rebuild
            // it from this payload.
            SdkUtils.putString("bgn", jsonObject.toString(), context);

            gifDecoder = new GifDecoder();
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "basic notification gif size: %s", bytes.length);
            int ret = gifDecoder.read(bytes);

            // A non-zero status from read returns true without starting any animation. The caller
            // then treats the GIF as handled and skips its static render.
            if (ret != 0) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "gif decoder read fail returning from here....");
                return true;
            }

            SdkUtils.log(DEBUG, "NotificationJobIntentService", "basic notification frame count: %s", gifDecoder.getFrameCount());

            frameDelays = new ArrayList<>();
            gifFrames = new ArrayList<>();

            String msgType = jsonObject.optString("type");
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "msgType: %s", msgType);
            for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                gifDecoder.advance();
                frameDelays.add(gifDecoder.getFrameDelay());
                final Bitmap bitmap = Bitmap.createBitmap(gifDecoder.getFrame());
                if (i == 0) {
                    firstFrame = bitmap;
                }
                NotificationRenderer gif = new NotificationRenderer(context, jsonObject.optString("type"), bitmap, dualFrameMode);
                // Carousel and slider frames take their data from page 0, which displaySlider
                // saved just before this call. All other types use the payload itself.
                if ("carousel".equalsIgnoreCase(msgType) || "slider".equalsIgnoreCase(msgType)) {
                    gif.setData(getNotificationList().getJSONObject(0));
                } else {
                    gif.setData(jsonObject);
                }
                gifFrames.add(gif);
                // Clearing the flag after frame 0 limits the duplicates to one. With a 3-frame GIF
                // the list is f0, f0-copy, f1, f2, while the delays are d0, d1, d2.
                if (dualFrameMode) {
                    dualFrameMode = false;
                    NotificationRenderer dummyFrame = new NotificationRenderer(context, jsonObject.optString("type"), bitmap, dualFrameMode);
                    if ("carousel".equalsIgnoreCase(msgType) || "slider".equalsIgnoreCase(msgType)) {
                        dummyFrame.setData(getNotificationList().getJSONObject(0));
                    } else {
                        dummyFrame.setData(jsonObject);
                    }
                    gifFrames.add(dummyFrame);
                }
            }
        } catch (Error ex) {
            // Only Errors are caught here, for example OutOfMemoryError. They are reported, and
            // execution still continues to startGifAnimation below.
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception: %s", ex);
            QG qg = QG.getInstance(context);
            qg.logException(SdkUtils.wrapException(context, new Exception(ex)));
        }

        startGifAnimation();
        return true;
    }

    /**
     * Plays the prepared gifFrames on an AsyncTask. The task reads the static lists and the
     * decoder directly, so displayGifNotification must have filled them first.
     */
    private static void startGifAnimation() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                gifPlaying = true;
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    long startTime = System.currentTimeMillis();
                    // Entry 0 is shown straight away, before the timed loop starts counting.
                    gifFrames.get(0).render();
                    // Entry 0 is drawn once. The entries after it then cycle until the timeout
                    // passes, gifPlaying is cleared, or the GIF has a single frame. i is wrapped
                    // after each increment, so with 4 entries i runs 0,1,2,0,1,2 and renders list
                    // entries 1,2,3, each followed by the delay stored at the same i.
                    for (int i = 0; gifDecoder.getFrameCount() > 1 && gifPlaying && System.currentTimeMillis() - startTime < gifTimeoutMillis; i++) {
                        i = i % (gifFrames.size() - 1);
                        gifFrames.get(i + 1).render();

                        Thread.sleep(frameDelays.get(i));
                    }

                    // Finishing on entry 1 leaves a still image showing after playback times out.
                    // It is skipped when gifPlaying was cleared, so a newer notification or a
                    // cancel is not drawn over.
                    if (gifPlaying && gifFrames.size() > 1) {
                        gifFrames.get(1).render();
                    }

                    // Cleared so that resumeStoredGif can start a fresh run later.
                    gifPlaying = false;
                } catch (Exception ex) {
                    SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception: %s", ex);
                }
                return null;
            }
        };
        task.execute();
    }


    /**
     * Handles the dbg action. It reads and then clears the bgn payload, so each stored GIF is
     * resumed at most once. It replays the frames still held in memory, or, when they are gone,
     * decodes the GIF again without the duplicate first frame.
     */
    private void resumeStoredGif() {
        final String bgnJsonString = SdkUtils.getStoredString(context, "bgn");
        SdkUtils.putString("bgn", "", context);

        // Nothing stored, or a GIF already playing, means there is nothing to restart.
        if (bgnJsonString.isEmpty() || gifPlaying) {
            return;
        }

        if (frameDelays != null && gifDecoder != null && gifFrames != null) {
            startGifAnimation();
        } else {
            dualFrameMode = false;
            try {
                displayGifNotification(new JSONObject(bgnJsonString));
            } catch (Exception ex) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception: %s", ex);
            }
        }
    }

    /**
     * Sends SdkUtils.getUserDetails through logUserDetails. Unlike handleUserDetails, it never
     * adds location data.
     */
    private void sendUserDetails() {
        JSONObject jsonObject = SdkUtils.getUserDetails(context);
        QG qg = QG.getInstance(context);
        qg.logUserDetails(jsonObject);
    }

    /**
     * Requests campaigns with app, user and state parameters, stores the response, and saves the
     * first exit-push object once. Type-4 campaigns go to inbox records and the rest to
     * InAppManager. For an app launch, launch triggers are then matched. Any exception is logged,
     * and finally always closes the stream and disconnects.
     */
    private void fetchInAppCampaigns(boolean isAppLaunch) {
        HttpURLConnection urlConnection = null;
        String response;
        InputStream inputStream = null;
        PreferenceStore prefStore = new PreferenceStore(context);
        // A positive stored nvn value is sent reduced by 3600; for example, 7200 is sent as 3600.
        // Zero or a negative value is sent unchanged.
        long timeout = SdkUtils.getLong(getApplicationContext(),"nvn" , 0L);
        if (timeout > 0) {
            timeout = timeout - 3600;
        }
        String appId = SdkUtils.getPreferences(context).getString("appId", "");
        String userId = Long.toString(SdkUtils.getUserId(context));
        try {
            Uri.Builder builder = Uri.parse("https://users.service.example/data").buildUpon()
                    .appendQueryParameter("device", "android")
                    .appendQueryParameter("appId", appId)
                    .appendQueryParameter("userId", userId)
                    .appendQueryParameter("inapp", "1")
                    .appendQueryParameter("pushNotifications", QG.enablePushBooster ? "1" : "0")
                    .appendQueryParameter("nvn", String.valueOf(timeout));

            // exitPush=1 is requested only while no fep value is stored. Once one is saved below,
            // later requests leave the parameter out.
            String fep = SdkUtils.getStoredString(context, "fep");
            if(fep.isEmpty()){
                builder.appendQueryParameter("exitPush", "1");
            }
            // firstTime is 1 for a user id created less than a day ago. For example, 23 hours
            // after creation gives 1 and 25 hours gives 0.
            boolean firstTime = (System.currentTimeMillis() - prefStore.getUserIdCreateTime()) < DateUtils.DAY_IN_MILLIS;

            if (firstTime) {
                builder.appendQueryParameter("firstTime", "1");
            } else {
                builder.appendQueryParameter("firstTime", "0");
            }
            URL url = new URL(builder.toString());
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "url: %s", url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            int HttpResult = urlConnection.getResponseCode();
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Response Code : " + urlConnection.getResponseCode());
            if (HttpResult != HttpURLConnection.HTTP_OK) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "InApp campaigns are not updated");
            } else {
                inputStream = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line of the body is parsed, so the response must be a single-line
                // JSON object.
                response = reader.readLine();

                JSONObject responseJson = new JSONObject(response);

                // This inner try keeps a failure in storing or in the exit-push step from skipping
                // the campaign split below.
                try {
                    InAppStore.storeResponse(getApplicationContext(), responseJson);

                    String fep_value = SdkUtils.getStoredString(context, "fep");
                    if(fep_value.isEmpty()){
                        if (responseJson.has("exit-push")) {
                            JSONObject obj = responseJson.optJSONObject("exit-push");
                            SdkUtils.log(DEBUG,"NotificationJobIntentService","First exit push message: "+ obj.toString());
                            SdkUtils.putString("fep", obj.toString(), context);
                        }
                    }

                } catch (Exception ex) {
                    SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception in fetch/add first exit push: %s", ex);
                }

                List<JSONObject> allCampaigns = JsonExtensionsKt.optJSONObjects(responseJson.optJSONObject("inapp"), "campaigns");
                List<JSONObject> inApp = new ArrayList<>();
                Map<String, AiqInbox> aiqInboxMap = new HashMap<>();

                // Type-4 campaigns become inbox records, capped at the inbox record limit. Only
                // records whose startTime-to-endTime window (seconds, multiplied by 1000) contains
                // the current time are kept. For example, startTime 100 and endTime 200 admit
                // clock times from 100000 ms up to 199999 ms. Every other campaign goes to
                // InAppManager.
                for (JSONObject campaign : allCampaigns) {
                    if (campaign.optJSONObject("inApp").optInt("type") == 4) {
                        if (aiqInboxMap.size() >=  AiqInbox.recordLimit) {
                            continue;
                        }
                        if (System.currentTimeMillis() < (campaign.optJSONObject("inApp").optLong("startTime") * 1000L)) {
                            continue;
                        }

                        if (System.currentTimeMillis() >= (campaign.optJSONObject("inApp").optLong("endTime") * 1000L)) {
                            continue;
                        }
                        // A repeated notificationId replaces the earlier record in the map instead
                        // of adding another one.
                        aiqInboxMap.put(Long.toString(campaign.optJSONObject("inApp").optLong("notificationId")), AiqInbox.getAiqInbox(campaign));
                    } else {
                        inApp.add(campaign);
                    }
                }
                InAppManager.getInstance(getApplication()).updateCampaigns(inApp);
                AiqInbox.updateInboxes(context, aiqInboxMap);
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "response is : %s", response);
            }

            // Runs even after a non-200 response or no response body, so launch triggers are still
            // matched when the fetch fails.
            if (isAppLaunch) {
                InAppManager inAppManager = InAppManager.getInstance(getApplication());

                boolean isInAppMatched = false;

                // first_app_launched is tried only until it has been attempted once, whether or
                // not it matched. app_launched is tried whenever that first attempt did not show
                // anything.
                if (!prefStore.isFirstLaunchInAppMatched()) {
                    isInAppMatched = inAppManager.matchAndDisplay("first_app_launched", null);
                    prefStore.setFirstLaunchInAppMatched();
                }

                if (!isInAppMatched) {
                    inAppManager.matchAndDisplay("app_launched", null);
                }
            }
        } catch (Exception e) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception in fetch/add inapp campaigns : %s", e);
        } finally {
            SdkUtils.closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Adds location under locn only when the request asks for it and details are available. A JSON
     * error while adding it is logged, and the details are still sent without it.
     */
    private void handleUserDetails(JSONObject jsonObject) {
        JSONObject userDetails = SdkUtils.getUserDetails(context);
        boolean locationNeeded = jsonObject.optBoolean("location", false);
        if (locationNeeded) {
            try {
                JSONObject locationDetails = NetworkUtils.getLocationDetails(context);
                if (locationDetails != null) {
                    userDetails.put("locn", locationDetails);
                }
            } catch (JSONException e) {
                SdkUtils.log(DEBUG, "Exception", "exception in fetching location details", e);
            }
        }

        QG qg = QG.getInstance(context);
        qg.logUserDetails(userDetails);
    }

    /**
     * Prefers the application context and falls back to the base context when the application
     * context is null.
     */
    private void initContext() {
        if (getApplicationContext() == null) {
            context = getBaseContext();
        } else {
            context = getApplicationContext();
        }
    }


    /**
     * Renders a gif-type payload once. First-run data is applied only to first-run payloads, so
     * the toggles re-queued by processInternalGif skip it.
     */
    private void setGifStart(JSONObject jsonObject) throws Exception {
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Start of setGifStart()");
        NotificationRenderer gif = new NotificationRenderer(context, jsonObject.optString("type"));
        gif.setData(jsonObject);

        if (jsonObject.optBoolean("firstRun", true)) {
            gif.applyFirstRunData(jsonObject);
        }

        gif.render();
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "End of setGifStart()");
    }

    /**
     * Uses the decoded first GIF frame as the image when one exists, and passes the current
     * dualFrameMode to the renderer with it.
     */
    private void displayBasic(JSONObject jsonObject) throws Exception {
        NotificationRenderer basic;
        if (firstFrame != null) {
            basic = new NotificationRenderer(context, jsonObject.optString("type"), firstFrame, dualFrameMode);
        } else {
            basic = new NotificationRenderer(context, jsonObject.optString("type"));
        }
        basic.setData(jsonObject);
        basic.render();
    }

    /**
     * Each array entry is a string of value ids: the first character is dropped and the rest is
     * split on v. For example, v2v5 becomes ids 2 and 5, which are looked up as v2 and v5. Each
     * value is split on underscores: field 5 equal to t skips the value, and field 8 names an
     * entry in views. A null array does nothing.
     */
    private void preloadImages(JSONArray jsonArray, JSONObject jsonValues, JSONObject jsonViews) throws JSONException {
        if (jsonArray == null) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            String coordinates = jsonArray.getString(i);
            coordinates = coordinates.substring(1);
            String coordinateArray[] = coordinates.split("v");

            for (String coordinate : coordinateArray) {
                String[] values = jsonValues.getString("v" + coordinate).split("_");
                boolean isText = "t".equalsIgnoreCase(values[5]);
                if (isText) {
                    continue;
                }

                // The view string alternates names and keys. The token after url names the views
                // entry that holds the image address, and the token after asr is a number.
                List<String> viewArray = Arrays.asList(jsonViews.getString(values[8]).split("_"));
                int urlIndex = viewArray.indexOf("url");
                int asrIndex = viewArray.indexOf("asr");

                if (urlIndex == -1) {
                    continue;
                }

                if (asrIndex != -1) {
                    float asr = Float.valueOf(viewArray.get(asrIndex + 1));
                    // An asr value that rounds to 0 is replaced by the screen density. For
                    // example, 0.4 uses the density, while 1.5 rounds to 2 and is passed on as
                    // 1.5.
                    if (Math.round(asr) == 0) {
                        ImageLoader.load(context,  jsonViews.getString(viewArray.get(urlIndex + 1)), SdkUtils.getDensity(context));
                    } else {
                        ImageLoader.load(context,  jsonViews.getString(viewArray.get(urlIndex + 1)), asr);
                    }
                } else {
                    ImageLoader.load(context,  jsonViews.getString(viewArray.get(urlIndex + 1)));
                }
            }
        }
    }

    /**
     * The content object sits under the key named by the payload's own type. screens and cs are
     * optional because preloadImages ignores null, but views and values must be present or
     * getJSONObject throws.
     */
    private void prepareViews(JSONObject jsonObject) throws JSONException {
        JSONObject content = jsonObject.getJSONObject(jsonObject.getString("type"));
        JSONArray screenArray = content.optJSONArray("screens");
        JSONObject jsonViews = content.getJSONObject("views");
        JSONObject jsonValues = content.getJSONObject("values");
        JSONArray carouselArray = content.optJSONArray("cs");

        preloadImages(screenArray, jsonValues, jsonViews);
        preloadImages(carouselArray, jsonValues, jsonViews);
    }

    /**
     * Handles the dcs action by re-rendering the saved dynamic payload at the requested screen.
     * displayDynamic must have saved a payload first.
     */
    private void displayCorrespondingScreen(int screen) throws Exception {
        dynamicNotification = getDynamicNotification();

        String style = dynamicNotification.getString("type");
        // std is written into the cached object itself, so the chosen screen stays set for any
        // later render of the same payload.
        dynamicNotification.getJSONObject(style).put("std", screen);
        NotificationRenderer renderer = new NotificationRenderer(context, style);
        renderer.setData(dynamicNotification);
        renderer.render();
    }

    /**
     * Saves the payload first, so later dcs clicks can re-render it. It then preloads images. When
     * both secondsToRun and millisecondsToRefresh are present, a NotificationCycleTask cycles the
     * screens; otherwise the payload is rendered once.
     */
    private void displayDynamic(JSONObject jsonObject) throws Exception {
        saveDynamicNotification(jsonObject);

        prepareViews(jsonObject);

        String style = jsonObject.getString("type");
        if (jsonObject.getJSONObject(style).has("secondsToRun") && jsonObject.getJSONObject(style).has("millisecondsToRefresh")) {
            startSliderTask(jsonObject);
        } else {
            NotificationRenderer renderer = new NotificationRenderer(context, jsonObject.optString("type"));
            renderer.applyFirstRunData(jsonObject);
            renderer.setData(jsonObject);
            renderer.render();
        }
    }

    /**
     * Builds one renderer per cs entry, or per screens entry when cs is absent. Each renderer is
     * set up right after std is set to its index. If anything fails, the renderers built so far
     * are returned.
     */
    private static List<NotificationRenderer> buildSliderList(
            Context context,
            JSONObject jsonObject
    ) {
        List<NotificationRenderer> notificationRenderers = new ArrayList<>();
        try {
            String style = jsonObject.getString("type");
            JSONObject content = jsonObject.getJSONObject(style);
            // dynamic content lists its frames under "cs" or "screens"
            JSONArray carouselArray = (content.has("cs") ? content.getJSONArray("cs"): content.getJSONArray("screens"));
            int size = carouselArray.length();
            for (int i = 0; i < size; i++) {
                content.put("std", i);
                NotificationRenderer renderer = new NotificationRenderer(context, style);
                renderer.setData(jsonObject);
                notificationRenderers.add(renderer);
            }

        } catch (Exception e) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "exception " + e);
        }
        return notificationRenderers;
    }

    /**
     * Starts one cycle task at a time. taskRunning is shared with FrameAnimationTask, so either
     * kind of task blocks the other from starting.
     */
    private void startSliderTask(JSONObject jsonObject) {
        String contentType = jsonObject.optString("type");

        if (!taskRunning) {
            NotificationCycleTask task = new NotificationCycleTask(context, contentType);
            taskRunning = true;
            task.execute(jsonObject);
        } else {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "thread is already running");
        }
    }

    /**
     * With nothing prepared, the flag is cleared again and no task starts, so a socnbb request
     * without a prepared slider does nothing.
     */
    private void startSliderAnimation() {
        if (sliderNotifications.size() == 0 || sliderRefreshMillis == 0 || sliderSeconds == 0) {
            sliderActive = false;
            return;
        }
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "start of carousel or slider next button blinking");
        new SliderDisplayTask().execute();
    }


    /**
     * Reads the refresh period and run length from the top-level payload. If either is zero it
     * returns, leaving the previous renderer list in place. Otherwise it builds two renderers of
     * page 0, one with highlightNext. The blink starts only when the keyguard is not in restricted
     * input mode; while the screen is locked the renderers wait for the socnbb action.
     */
    private void setupCarousel(JSONObject jsonObject) throws Exception {
        sliderRefreshMillis = jsonObject.optInt("millisecondsToRefresh", 0);
        sliderSeconds = jsonObject.optInt("secondsToRun", 0);
        if (sliderRefreshMillis == 0 || sliderSeconds == 0) {
            return;
        }

        sliderNotifications = new ArrayList<>(2);
        for (int index = 0; index < 2; index++) {
            NotificationRenderer renderer = new NotificationRenderer(context, jsonObject.optString("type"));
            // highlightNext is raised only around the first renderer's setData, so the two
            // renderers differ only in that mode.
            if (index % 2 == 0) {
                highlightNext = true;
                renderer.setData(getNotificationList().getJSONObject(0));
                highlightNext = false;
            } else {
                renderer.setData(getNotificationList().getJSONObject(0));
            }
            sliderNotifications.add(renderer);
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "screen is locked");
        } else {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "screen is not locked");
            sliderActive = true;
            startSliderAnimation();
        }
    }

    /**
     * Builds and saves the pages first, because setupCarousel and the GIF frame builder read page
     * 0 through getNotificationList. If the payload carries a GIF, that animation replaces the
     * static render. Otherwise page 0 is rendered, using firstFrame when one is set.
     */
    private void displaySlider(JSONObject jsonObject) throws Exception {
        JSONArray notificationList = buildCarouselItems(jsonObject);
        saveNotificationList(notificationList);

        SdkUtils.log(DEBUG, "NotificationJobIntentService", notificationList.toString());
        setupCarousel(jsonObject);

        boolean isGifPlaying = displayGifNotification(jsonObject);
        NotificationRenderer slider;
        if (firstFrame != null) {
            slider = new NotificationRenderer(context, jsonObject.optString("type"), firstFrame, dualFrameMode);
        } else {
            slider = new NotificationRenderer(context, jsonObject.optString("type"));
        }
        slider.applyFirstRunData(jsonObject);
        slider.setData(getNotificationList().getJSONObject(0));

        if (!isGifPlaying) {
            slider.render();
        }
    }

    /**
     * Makes one page per item. A slider page holds 1 item and a carousel page holds 3, wrapping
     * around the end of the array. With 4 items, carousel pages hold items 0,1,2 / 1,2,3 / 2,3,0 /
     * 3,0,1. Each page is a full copy of the payload with its pos, the isCarouselV2 result and a
     * notify-scheme click link.
     */
    private JSONArray buildCarouselItems(JSONObject jsonObject) throws JSONException {
        JSONArray list = new JSONArray();
        String type = jsonObject.optString("type");
        JSONArray carouselArray = jsonObject.optJSONArray(type);
        // Any type other than slider, carousel included, gets three items per page.
        int itemsPerPage = type.equalsIgnoreCase("slider") ? 1 : 3;
        boolean closeNotificationOnItemClick = jsonObject.optBoolean("closeNotificationOnItemClick");
        for (int i = 0; i < carouselArray.length(); i++) {
            JSONObject jsonObjectClone = new JSONObject(jsonObject.toString());
            jsonObjectClone.put("pos", i);
            String deepLink = jsonObjectClone.optString("deepLink", "home");
            deepLink = new Uri.Builder()
                    .scheme("notify").authority("click").appendQueryParameter("deepLink", deepLink)
                    .appendQueryParameter("pos", String.valueOf(i))
                    .appendQueryParameter("head", String.valueOf(true))
                    .appendQueryParameter("closeNotificationOnItemClick", String.valueOf(closeNotificationOnItemClick))
                    .build().toString();
            jsonObjectClone.put("deepLink", deepLink);
            JSONArray notificationsJSONArray = new JSONArray();
            for (int j = 0; j < itemsPerPage; j++) {
                // Wraps past the end of the array. For example, page 3 of 4 takes indices 3, 0 and
                // 1.
                int index = (i + j) % carouselArray.length();
                JSONObject imageJSONObject = carouselArray.getJSONObject(index);

                String imageUrl = imageJSONObject.optString("image");
                ImageLoader.load(context, imageUrl);

                // The item object from the original array is reused, so pos is the item's original
                // index on every page it appears in.
                imageJSONObject.put("pos", index);
                notificationsJSONArray.put(j, imageJSONObject);
            }
            jsonObjectClone.put(type, notificationsJSONArray);
            jsonObjectClone.put("isCarouselV2", isValidCarousel(jsonObject));
            if (jsonObject.has("iconImage")) {
                jsonObjectClone.put("iconImage", jsonObject.getString("iconImage"));
            }

            list.put(jsonObjectClone);
        }
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "JSONArray :%s ", list.toString());
        return list;
    }

    /**
     * True only for a carousel payload in which every item has a title or a message. A single item
     * with neither makes it false.
     */
    private static boolean isValidCarousel(JSONObject jsonObject) throws JSONException {
        String type = jsonObject.optString("type");

        if (!type.equalsIgnoreCase("carousel")) {
            return false;
        }

        JSONArray carouselArray = jsonObject.optJSONArray("carousel");
        for (int index = 0; index < carouselArray.length(); index++) {
            JSONObject obj = carouselArray.getJSONObject(index);
            if (!obj.has("title") && !obj.has("message")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles paging. The position wraps by one step in either direction: with 4 pages, -1 becomes
     * 3 and 4 becomes 0. When no page list has been saved, the call only logs.
     */
    private void displayNotificationAt(int position) throws Exception {
        JSONArray jsonArray = getNotificationList();
        if (jsonArray == null) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "notificationList is empty ");
            return;
        }
        position = (position + jsonArray.length()) % jsonArray.length();
        JSONObject jsonObject = jsonArray.getJSONObject(position);
        displayBasic(jsonObject);
    }

    /**
     * Same single-task rule as startSliderTask, sharing taskRunning with it.
     */
    private void startImageTask(JSONObject jsonObject) {
        String contentType = jsonObject.optString("type");

        if (!taskRunning) {
            FrameAnimationTask task = new FrameAnimationTask(context, contentType);
            taskRunning = true;
            task.execute(jsonObject);
        } else {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "thread is already running");
        }
    }

    /**
     * Plays an animation or internalGif payload. Each image renderer is shown in turn with
     * millisecondsToRefresh between them, for about secondsToRun in total. It stops at the next
     * check once taskRunning is cleared. The context is held weakly, and the task quits if the
     * context has been collected.
     */
    private static class FrameAnimationTask extends AsyncTask<JSONObject, Void, Void> {
        final WeakReference<Context> contextRef;
        final String type;

        FrameAnimationTask(Context context, String type) {
            contextRef = new WeakReference<>(context);
            this.type = type;
        }

        @Override
        protected Void doInBackground(JSONObject... jsonObjectsArray) {
            try {
                JSONObject jsonObject = jsonObjectsArray[0];

                JSONObject content = jsonObject.optJSONObject(type);
                // When the content omits them, 15 seconds and 200 milliseconds are used.
                int secondsToRun = content.optInt("secondsToRun", 15);
                int millisecondsToRefresh = content.optInt("millisecondsToRefresh", 200);
                Context context = contextRef.get();
                if (context == null) return null;

                List<NotificationRenderer> notificationRenderers = buildImageList(context, jsonObject);

                // An animation first shows a basic version of the payload, and only while it still
                // owns taskRunning.
                if (taskRunning && type.equalsIgnoreCase("animation")) {
                    NotificationRenderer basicNotification = new NotificationRenderer(context, "basic");
                    basicNotification.setData(jsonObject);
                    basicNotification.render();
                }
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "running " + type);

                // With the defaults and five images, loops is 15000 / (200 * 5) = 15 passes.
                // Integer division drops any remainder, so four images give 18 passes, not 18.75.
                int loops = (secondsToRun * 1000) / (millisecondsToRefresh * notificationRenderers.size());
                for (int i = 0; i < loops; i++) {
                    if (!taskRunning) {
                        break;
                    }

                    for (int index = 0; index < notificationRenderers.size(); index++) {
                        if (!taskRunning) {
                            break;
                        }

                        notificationRenderers.get(index).render();
//                            Thread waiting period
                        try {
                            // An interrupt only cuts the current pause short; the loop carries on.
                            Thread.sleep(millisecondsToRefresh);
                        } catch (InterruptedException ex) {
                            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Thread interrupted");
                        }
                    }
                }

                // A run that finished without being stopped sends the type and payload in a
                // broadcast to NotificationIntentProcessor.
                if (taskRunning && type.equalsIgnoreCase("internalGif")) {
                    Intent intent = new Intent(context, NotificationIntentProcessor.class);
                    Bundle extraBundle = new Bundle();
                    extraBundle.putString("type", type);
                    extraBundle.putString("message", jsonObject.toString());
                    intent.putExtras(extraBundle);
                    context.sendBroadcast(intent);
                }

                taskRunning = false;
            } catch (Exception ex) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "exception " + ex);
            }
            return null;
        }
    }

    /**
     * Clearing these flags is the only stop signal the loops get; no task is cancelled directly. A
     * loop therefore exits at its next check, after its current sleep ends.
     */
    private static void resetGifState() {
        taskRunning = false;
        gifPlaying = false;
        sliderActive = false;
    }

    /**
     * Alternates the two setupCarousel renderers every sliderRefreshMillis for about
     * sliderSeconds. For example, 10 s at 500 ms with 2 renderers gives 10 turns of two renders
     * each.
     */
    private static class SliderDisplayTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            int spinCount;
            // Guards the division below against a zero period or an empty list.
            if (sliderRefreshMillis * sliderNotifications.size() == 0) {
                return null;
            }
            int turns = (sliderSeconds * 1000) / (sliderRefreshMillis * sliderNotifications.size());

            SdkUtils.log(DEBUG, "NotificationJobIntentService", "slider or carousel notifications size: %s", sliderNotifications.size());
            outerLoop:
            for (spinCount = 0; spinCount < turns; spinCount++) {
                if (!sliderActive) {
                    break;
                }

                for (int index = 0; index < sliderNotifications.size(); index++) {
                    if (!sliderActive) {
                        break outerLoop;
                    }

                    SdkUtils.log(DEBUG, "NotificationJobIntentService", "display notification called");
                    sliderNotifications.get(index).render();
//                            Thread waiting period
                    try {
                        Thread.sleep(sliderRefreshMillis);
                    } catch (InterruptedException ex) {
                        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Thread interrupted");
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Emptying the list means a later socnbb request does nothing until setupCarousel
            // prepares new renderers.
            sliderActive = false;
            sliderNotifications = new ArrayList<>();
        }
    }

    /**
     * Cycles the screens of a dynamic payload built by buildSliderList, using the same stop rule
     * and defaults as FrameAnimationTask.
     */
    private static class NotificationCycleTask extends AsyncTask<JSONObject, Void, Void> {
        final WeakReference<Context> contextRef;
        final String type;

        NotificationCycleTask(Context context, String type) {
            contextRef = new WeakReference<>(context);
            this.type = type;
        }

        @Override
        protected Void doInBackground(JSONObject... jsonObjectsArray) {
            try {

                JSONObject jsonObject = jsonObjectsArray[0];
                JSONObject content = jsonObject.optJSONObject(type);
                int secondsToRun = content.optInt("secondsToRun", 15);
                int millisecondsToRefresh = content.optInt("millisecondsToRefresh", 200);
                Context context = contextRef.get();
                if (context == null) return null;
                List<NotificationRenderer> notificationRenderers = buildSliderList(
                        context,
                        jsonObject
                );
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "running " + type);
                // Divides by the number of cs or screens entries, the same count buildSliderList
                // used. With the defaults and 3 screens this gives 15000 / (200 * 3) = 25 turns.
                int turns = ((secondsToRun * 1000) / (millisecondsToRefresh * (content.has("cs") ? content.getJSONArray("cs").length() : content.getJSONArray("screens").length())));

                outerLoop:
                for (int i = 0; i < turns; i++) {
                    if (!taskRunning) {
                        break;
                    }
                    for (int index = 0; index < notificationRenderers.size(); index++) {
                        if (!taskRunning) {
                            break outerLoop;
                        }

                        notificationRenderers.get(index).render();
//                            Thread waiting period
                        try {
                            Thread.sleep(millisecondsToRefresh);
                        } catch (InterruptedException ex) {
                            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Thread interrupted");
                        }
                    }
                }
                //to display first frame at the end of animation
                notificationRenderers.get(0).render();
                // Cleared only after the final render, so a new frame or cycle task cannot start
                // while this one is still drawing.
                taskRunning = false;
            } catch (Exception ex) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "exception " + ex);
            }
            return null;
        }
    }

    /**
     * Makes one renderer per entry of content.images. Before each renderer's setData,
     * contentImageUrl in the shared message is overwritten with that image. A content object
     * without images throws to the caller.
     */
    static List<NotificationRenderer> buildImageList(
            Context context,
            JSONObject message
    ) throws Exception {
        final String type = message.optString("type");
        JSONObject content = message.optJSONObject(type);
        JSONArray imageURLArray = content.optJSONArray("images");
        List<NotificationRenderer> notificationRenderers = new ArrayList<>(imageURLArray.length());
        for (int i = 0; i < imageURLArray.length(); i++) {
            NotificationRenderer notificationRenderer = new NotificationRenderer(context, type);
            // The message itself is modified, so after the loop contentImageUrl holds the last
            // image.
            message.put("contentImageUrl", imageURLArray.get(i));
            notificationRenderer.setData(message);
            notificationRenderers.add(notificationRenderer);
        }
        return notificationRenderers;
    }

    /**
     * Logs notification_received only for first-run payloads whose sendReceipt is not false.
     * Push-booster sources also log a second received event. A missing notificationId throws
     * before either check.
     */
    private void sendReceivedReceipt(JSONObject jsonObject, String source) throws JSONException {
        boolean sendReceipt = jsonObject.optBoolean("sendReceipt", true);
        boolean isFirstRun = jsonObject.optBoolean("firstRun", true);
        long notificationId = jsonObject.getLong("notificationId");
        if (sendReceipt && isFirstRun) {
            JSONObject data = new JSONObject();
            data.put("notificationId", notificationId);

            QG qg = QG.getInstance(context);
            qg.logEvent("notification_received", data);

            if (source.equalsIgnoreCase("aiq_source_push_booster")) {
                qg.logEvent("aiq_pb_received", data);
            }
        }
    }


    /**
     * lastNotification is recorded on every display, first run or not, while
     * notification_displayed is logged only for a first run.
     */
    private void sendDisplayedEvent(JSONObject jsonObject) throws JSONException {
        boolean isFirstRun = jsonObject.optBoolean("firstRun", true);
        long notificationId = jsonObject.getLong("notificationId");

        QG qg = QG.getInstance(context);
        qg.setNotificationAndTime("lastNotification", notificationId);

        if (isFirstRun) {
            JSONObject data = new JSONObject();
            data.put("notificationId", notificationId);
            QG.getInstance(context).logEvent("notification_displayed", data);
        }
    }

    /**
     * Handles the pig action by switching a payload between its gif and internalGif forms and
     * re-queuing it under the QG action. The content is copied to the new type's key. firstRun is
     * forced to false, so the re-queued message skips de-duplication, storage, receipts, the
     * displayed event and first-run data.
     */
    private void processInternalGif(Context context, Bundle extras) throws JSONException {
        if (extras == null) {
            return;
        }

        SdkUtils.log(DEBUG, "NotificationJobIntentService", "start of processInternalGif");
        String type = extras.getString("type");
        resetGifState();
        JSONObject jsonObject = new JSONObject(extras.getString("message"));
        // Written before the type switch, so whichever form is queued carries it.
        jsonObject.put("firstRun", false);
        QG qg = QG.getInstance(context);

        Bundle extraBundle = new Bundle();

        // gif becomes internalGif, logged as played. Any other type becomes gif, logged as paused.
        if ("gif".equals(type)) {
            extraBundle.putString("type", "internalGif");
            qg.logEvent("qg_gif_played");
            jsonObject.put("type", "internalGif");
            jsonObject.put("internalGif", jsonObject.optJSONObject(type));
        } else {
            extraBundle.putString("type", "gif");
            qg.logEvent("qg_gif_paused");
            jsonObject.put("type", "gif");
            jsonObject.put("gif", jsonObject.optJSONObject(type));
        }

        extraBundle.putString("message", jsonObject.toString());

        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("QG");
        intent.putExtras(extraBundle);
        enqueueIntent(context, intent);
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "end of processInternalGif");
    }

    /**
     * Handles a deleted notification. It stops animations and forgets the stored GIF, so dbg
     * cannot resume it. It then cancels the Android notification, offers any pending drip push,
     * and on API 26 and later deletes a channel whose id has the checked prefix.
     */
    private void handleNotificationDeleted(Context context, Bundle extras) {
        if (extras == null) {
            return;
        }

        int androidNotificationId = extras.getInt("androidNotificationId", 0);
        resetGifState();
        // Clearing bgn here stops a later dbg action from bringing the deleted GIF back.
        SdkUtils.putString("bgn", "", context);
        cancelNotification(context, androidNotificationId);
        displayDripPush(); /* Show drip notification when deleting any notification*/

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = extras.getString("androidNotificationChannelId");
            if (channelId.startsWith("AIQUA_")) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Turns a change link into dcs work carrying pos, which defaults to 0. A non-numeric pos
     * throws NumberFormatException.
     */
    private void handleChangeUri(Uri uri) {
        String page = uri.getQueryParameter("pos");
        if (page == null) {
            page = "0";
        }
        int pageNumber = Integer.parseInt(page);
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("dcs");
        intent.putExtra("pos", pageNumber);
        enqueueIntent(context, intent);
    }

    /**
     * Turns a next or prev link into displayCorrespondingFrame work carrying pos (default 0),
     * which displayNotificationAt wraps into range.
     */
    private void handleBrowseUri(Uri uri) {
        String page = uri.getQueryParameter("pos");
        if (page == null) {
            page = "0";
        }
        int pageNumber = Integer.parseInt(page);
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("displayCorrespondingFrame");
        intent.putExtra("pos", pageNumber);
        enqueueIntent(context, intent);
    }

    /**
     * Handles clicks whose deep link is not a notify link. It dismisses the notification unless
     * the click shares or copies something, logs the click under the intent's own action, and runs
     * any share or copy step. It then opens the deep link or launches the app. Share, copy-code
     * and poll-with-actionId clicks return before anything is opened.
     */
    private void handleNotificationClick(final Context context, Intent intent) {
        int androidNotificationId = intent.getIntExtra("androidNotificationId", NotificationRenderer.RICH_NOTIFICATION_ID);

        // Share and copy actions keep the notification visible; any other click cancels it.
        if (!intent.getBooleanExtra("sharePhoneNumber", false)
                && !intent.getBooleanExtra("shareEmailPersistent", false)
                && !intent.getBooleanExtra("copyCode", false)
                && !intent.getBooleanExtra("copyPersistent", false)) {

            cancelNotification(context, androidNotificationId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = intent.getStringExtra("androidNotificationChannelId");
                if (channelId.startsWith("AIQUA_")) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel(channelId);
                }
            }
        }

        String action = intent.getAction();
        JSONObject logObject = new JSONObject();
        try {
            long notificationId = intent.getLongExtra("notificationId", 0);
            logObject.put("notificationId", notificationId);
            QG.getInstance(context).setNotificationAndTime("lastClickNotification", notificationId);

            if (intent.hasExtra("actionId")) {
                logObject.put("actionId", intent.getStringExtra("actionId"));
            }

            // From API 26 the quick-reply activity receives all the click extras. Older versions
            // open the email activity without them.
            if (intent.getBooleanExtra("shareEmail", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent qgQuickReplyIntent = new Intent(context, QuickReplyActivity.class);
                    for (String key : intent.getExtras().keySet()) {
                        SdkUtils.log(DEBUG, "NotificationJobIntentService", "inside nip- key: %s value: %s", key, intent.getExtras().get(key));
                    }
                    qgQuickReplyIntent.putExtras(intent.getExtras());
                    qgQuickReplyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    qgQuickReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    context.startActivity(qgQuickReplyIntent);
                } else {
                    Intent emailIntent = new Intent(context, QGEmailActivity.class);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    context.startActivity(emailIntent);
                }
            }

            if (intent.getBooleanExtra("sharePhoneNumber", false)) {
                Intent qgQuickReplyIntent = new Intent(context, QuickReplyActivity.class);
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        SdkUtils.log(DEBUG, "NotificationJobIntentService", "inside nip- key: %s value: %s", key, intent.getExtras().get(key));
                    }

                    qgQuickReplyIntent.putExtras(intent.getExtras());
                    qgQuickReplyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    qgQuickReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    context.startActivity(qgQuickReplyIntent);
                }
            }

            // The text to copy comes from the qgPayload bundle under qgTextToCopy.
            if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra("qgPayload")) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("qgTextToCopy", intent.getBundleExtra("qgPayload").getString("qgTextToCopy"));
                clipboard.setPrimaryClip(clip);

                final Bundle extraBundle = intent.getBundleExtra("qgPayload");
                if (extraBundle != null) {
                    // The Toast is posted to the main looper because this method runs on the job's
                    // worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, extraBundle.getString("qgToast"), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The click is logged exactly once on either branch, and copy-code returns here
                // without opening anything.
                QG.getInstance(context).logEvent(action, logObject);
                return;
            } else {
                QG.getInstance(context).logEvent(action, logObject);
            }

            // These checks test only whether the extra is present, so a shareEmail extra set to
            // false still stops before the deep link.
            if (intent.hasExtra("shareEmail")) {
                return;
            }

            if (intent.hasExtra("sharePhoneNumber")) {
                return;
            }

            // A poll answer that carries an actionId is complete once logged and opens nothing.
            boolean isPoll = intent.getBooleanExtra("poll", false);
            boolean hasActionId = intent.hasExtra("actionId");

            if (hasActionId && isPoll) {
                return;
            }

        } catch (JSONException ex) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "JSONException - %s ", ex);
        }

        // A missing deepLink extra stays null, so openDeepLink launches the app instead.
        String deepLink = null;
        Bundle extraBundle = null;

        if (intent.hasExtra("deepLink")) {
            deepLink = intent.getStringExtra("deepLink");
        }

        if (intent.hasExtra("qgPayload")) {
            extraBundle = intent.getBundleExtra("qgPayload");
        }

        openDeepLink(context, deepLink, extraBundle);
    }

    /**
     * Java guarantees UTF-8 support, so the catch only turns the checked exception into an
     * unchecked one.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Adds an encoded key=value before any fragment, using ? or & depending on whether a ? is
     * already present. For example, a/b#top becomes a/b?utm_source=x#top, and a?k=1 becomes
     * a?k=1&utm_source=x.
     */
    private static String appendQueryParam(String url, String key, String value) {
        int q = url.indexOf('?');
        int h = url.indexOf('#');

        char sep = (q == -1) ? '?' : '&';

        String param = sep + urlEncode(key) + '=' + urlEncode(value);

        if (h == -1) {
            return url + param;
        } else {
            return url.substring(0, h) + param + url.substring(h);
        }
    }

    /**
     * Any occurrence of utm_source anywhere in the text counts as already present.
     */
    private static String addUtmSource(String url) {
        if (url.indexOf("utm_source") < 0){
            url = appendQueryParam(url, "utm_source", "QGAndroidPushNotification");
        }
        return url;
    }

    /**
     * With a deep link, the attribution tracker receives the URL with utm_source added, but the
     * view intent opens the link exactly as given. Without a link, it falls back to the app's
     * launch intent and returns quietly if the package has none. qgPayload extras go along with
     * the intent, and system dialogs such as the notification shade are closed first.
     */
    private static void openDeepLink(Context context, String deepLink, Bundle extraBundle) {
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Inside display deepLink");
        Intent openInBrowser = new Intent(Intent.ACTION_VIEW);

        if (deepLink != null) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "%s - %s", "deepLink", deepLink);

            AttributionTracker.track(context, addUtmSource(deepLink));
            openInBrowser.setData(Uri.parse(deepLink));
        } else {
            // getLaunchIntentForPackage can return null, which the check below handles.
            openInBrowser = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        }

        if (openInBrowser == null) {
            return;
        }

        if (extraBundle != null) {
            openInBrowser.putExtras(extraBundle);
        }
        openInBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openInBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        context.startActivity(openInBrowser);
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "End of display deepLink");
    }

    /**
     * Dispatches notify links by host. click logs the click, adds a carousel event for carousel
     * links, opens the target and can cancel the notification. next, prev and change re-enqueue
     * paging or screen work. dismiss logs the event and cancels the notification. Any other host
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void handleDeepLinkIntent(Context context, Intent intent) {
        Uri deepLink = Uri.parse(intent.getStringExtra("deepLink"));
        String host = deepLink.getHost();
        JSONObject logObject = new JSONObject();

        try {
            long notificationId = intent.getLongExtra("notificationId", 0);
            logObject.put("notificationId", notificationId);
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "deepLink::" + deepLink.toString());

            if ("click".equals(host)) {
                QG.getInstance(context).setNotificationAndTime("lastClickNotification", notificationId);
                // actionId is the pos number, replaced by 100 for a header link. The page links
                // from buildCarouselItems carry head=true, so they log 100.
                boolean isHeader = deepLink.getBooleanQueryParameter("head", false);
                String pos = deepLink.getQueryParameter("pos");
                if (pos == null) pos = "0";
                logObject.put("actionId", Integer.parseInt(pos));

                if (isHeader) {
                    logObject.put("actionId", 100);
                }

                logObject.put("qgTag", deepLink.getQueryParameter("qgTag"));
                String targetDeepLink = deepLink.getQueryParameter("deepLink");
                // home means no target, so openDeepLink launches the app instead.
                if ("home".equals(targetDeepLink)) {
                    targetDeepLink = null;
                }

                QG.getInstance(context).logEvent("notification_clicked", logObject);

                Bundle extraBundle = null;
                if (intent.hasExtra("qgPayload")) {
                    extraBundle = intent.getBundleExtra("qgPayload");
                }

                // Only links with type=carousel log the extra carousel event, with image, title
                // and message taken from the link's own parameters.
                if ("carousel".equals(deepLink.getQueryParameter("type"))) {
                    logCarouselClicked(
                            context,
                            notificationId,
                            deepLink.getQueryParameter("image"),
                            targetDeepLink,
                            deepLink.getQueryParameter("title"),
                            deepLink.getQueryParameter("message"),
                            extraBundle
                    );
                }

                openDeepLink(context, targetDeepLink, extraBundle);
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "%s - %s", "deepLink", targetDeepLink);

                // Cancels only when the link carries closeNotificationOnItemClick=true, as set
                // from the payload in buildCarouselItems.
                if ("true".equals(deepLink.getQueryParameter("closeNotificationOnItemClick"))) {
                    cancelNotification(context, intent.getIntExtra("androidNotificationId", NotificationRenderer.RICH_NOTIFICATION_ID));
                }
            } else if ("next".equals(host) || "prev".equals(host)) {
                QG.getInstance(context).logEvent("notification_browsed", logObject);
                handleBrowseUri(deepLink);
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "%s - %s", "deepLink", deepLink);
            } else if ("change".equalsIgnoreCase(host)) {
                logObject.put("actionId", intent.getIntExtra("actionId", 100));
                QG.getInstance(context).logEvent("notification_browsed", logObject);
                handleChangeUri(deepLink);
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "%s - %s", "deepLink", deepLink);
            } else if ("dismiss".equalsIgnoreCase(host)) {
                logObject.put("actionId", intent.getIntExtra("actionId", 100));
                QG.getInstance(context).logEvent("qg_notification_dismissed", logObject);
                // dismiss always cancels the rich notification id, not the id carried in the
                // intent.
                cancelNotification(context, NotificationRenderer.RICH_NOTIFICATION_ID);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = intent.getStringExtra("androidNotificationChannelId");
                    if (channelId.startsWith("AIQUA_")) {
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.deleteNotificationChannel(channelId);
                    }
                }

                SdkUtils.log(DEBUG, "NotificationJobIntentService", "Dismiss button pressed - Notification has been cleared");
            }
        } catch (JSONException ex) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "JSONException - %s ", ex);
        }
    }

    /**
     * Leaves null fields out. Payload keys are copied last, so a payload key with the same name as
     * a field overwrites that field.
     */
    private void logCarouselClicked(
            Context context,
            long notificationId,
            String image,
            String deepLink,
            String title,
            String message,
            Bundle qgPayload
    ) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notificationId", notificationId);

            if (image != null) {
                jsonObject.put("image", image);
            }
            if (deepLink != null) {
                jsonObject.put("deepLink", deepLink);
            }
            if (title != null) {
                jsonObject.put("title", title);
            }
            if (message != null) {
                jsonObject.put("message", message);
            }

            // Bundle values are put into the JSON object as they are.
            if (qgPayload != null) {
                for (String key : qgPayload.keySet()) {
                    jsonObject.put(key, qgPayload.get(key));
                }
            }

            QG.getInstance(context).logEvent("qg_carousel_clicked", jsonObject);
        } catch (JSONException ex) {
            SdkUtils.logError(ex, "NotificationJobIntentService", "Log carousel clicked event exception");
        }
    }

    /**
     * Stops every running animation first, so a loop cannot draw the notification again after it
     * has been cancelled.
     */
    static void cancelNotification(Context context, int androidNotificationId) {
        resetGifState(); // stop any running animation before cancelling
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(androidNotificationId);
    }

    /**
     * Handles the aup action by queuing socnbb and then dbg as separate work items. A slider
     * prepared while the screen was locked, and a stored GIF, both get a chance to restart.
     */
    private void scheduleStartupTasks(Context context) {
        startServiceAction(context, "socnbb", null);
        startServiceAction(context, "dbg", null);
    }

    /**
     * Either argument may be null; the intent is still queued to this service.
     */
    private void startServiceAction(Context context, String action, Bundle data) {
        Intent serviceIntent = new Intent(context, NotificationJobIntentService.class);
        if (action != null) {
            serviceIntent.setAction(action);
        }
        if (data != null) {
            serviceIntent.putExtras(data);
        }
        enqueueIntent(context, serviceIntent);
    }

    /**
     * Reads the dpm payload and clears it before use, so each drip push is queued at most once.
     * When the showDripPush flag is set, it re-queues the payload as a QG message with sendReceipt
     * false and records its id under dp. An unreadable stored JSON is still queued as the original
     * string. Returns whether anything was queued.
     */
    private boolean displayDripPush() {
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "inside displayDripPushIfAny");
        String message = SdkUtils.getString(context, "dpm", "");

        SdkUtils.putString("dpm", "", context);

        if (!message.isEmpty() && QG.showDripPush) {
            Bundle extraBundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(message);
                // sendReceipt false keeps the drip push from logging a second received event.
                jsonObject.put("sendReceipt", false);

                long notificationId = jsonObject.getLong("notificationId");

                SdkUtils.putLong("dp", notificationId, context);
                message = jsonObject.toString();
            } catch (JSONException ex) {
                SdkUtils.logError(ex, "NotificationJobIntentService", "Display drip push exception");
            }
            extraBundle.putString("message", message);
            Intent intent = new Intent(context, NotificationJobIntentService.class);
            intent.setAction("QG");
            intent.putExtras(extraBundle);
            enqueueIntent(context, intent);
            QG.getInstance(context).logEvent("drip_notification_shown");
            return true;
        }

        return false;
    }

    /**
     * Entry point for each queued intent; JobIntentService runs these one at a time on a worker
     * thread. The pig, notification_deleted, aup, click and fdfqs actions return before the
     * scheduler check; every later action passes through it. Exceptions are sent to logException
     * and Errors to logEvent.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        SdkUtils.log(DEBUG, "NotificationJobIntentService", "Inside onHandleWork");
        // Must come first, because every handler below reads context.
        initContext();

        if (!SdkInitializer.isIntentValid(intent)) {
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        try {
            if ("pig".equals(action)) {
                processInternalGif(context, extras);
                return;
            }

            if ("notification_deleted".equals(action)) {
                handleNotificationDeleted(context, extras);
                return;
            }

            if ("aup".equals(action)) {
                scheduleStartupTasks(context);
                return;
            }

            if (SdkUtils.isOneOf(action, "actionClicked", "notification_clicked", "notification_browsed")) {
                // Only deep links with the notify scheme, as built by buildCarouselItems, go to
                // handleDeepLinkIntent. Other links, or no link at all, take the plain click path.
                if (intent.hasExtra("deepLink")) {
                    if ("notify".equals(Uri.parse(intent.getStringExtra("deepLink")).getScheme())) {
                        handleDeepLinkIntent(context, intent);
                        return;
                    }
                }

                handleNotificationClick(context, intent);
                return;
            }

            if ("fdfqs".equalsIgnoreCase(action)) {
                // fdfqs without an isAppLaunch extra is ignored entirely.
                if (!intent.hasExtra("isAppLaunch")) {
                    return;
                }

                boolean isAppLaunch = intent.getBooleanExtra("isAppLaunch", false);
                fetchInAppCampaigns(isAppLaunch);
                return;
            }

            /* Make sure the batched data logger is scheduled (a QG made here schedules it itself) */
            QG qg = QG.getInstance(context);
            if (SdkUtils.scheduledFuture == null) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "Inside NotificationJobIntentService : scheduledFuture is null");
                // Zero initial delay and a 15-second period. This is set up once while scheduledFuture
                // stays non-null.
                SdkUtils.scheduledFuture = SdkUtils.getScheduler().scheduleAtFixedRate(qg.batchedDataLogger, 0, 15L, TimeUnit.SECONDS);
            }

            if ("get_user_details".equalsIgnoreCase(action)) {
                sendUserDetails();
                return;
            }

            // Paging stops running animations first, then shows the wrapped position, defaulting
            // to 0.
            if ("displayCorrespondingFrame".equalsIgnoreCase(action)) {
                resetGifState();
                int position = 0;
                if (extras != null) {
                    position = extras.getInt("pos");
                }
                displayNotificationAt(position);
                return;
            }

            // Unlike displayCorrespondingFrame, dcs leaves running loops untouched before
            // re-rendering.
            if ("dcs".equalsIgnoreCase(action)) {
                SdkUtils.log(DEBUG, "NotificationJobIntentService", "start time of display corresponding screen ");
                int position = 0;
                if (extras != null) {
                    position = extras.getInt("pos");
                }
                displayCorrespondingScreen(position);
                return;
            }

            // The flag is raised first, and startSliderAnimation clears it again when nothing has
            // been prepared.
            if ("socnbb".equalsIgnoreCase(action)) {
                sliderActive = true;
                startSliderAnimation();
                return;
            }

            if ("dbg".equalsIgnoreCase(action)) {
                resumeStoredGif();
                return;
            }

            // QG is the action for push payloads and for the work re-queued by processInternalGif
            // and displayDripPush. Any other action reaches this point and does nothing more.
            if ("QG".equalsIgnoreCase(action)) {
                processMessage(extras);
            }
        } catch (Exception ex) {
            SdkUtils.log(DEBUG, "NotificationJobIntentService", "Exception : %s", ex);
            QG qg = QG.getInstance(context);
            qg.logException(SdkUtils.wrapException(context, ex));
        } catch (Error er) {
            // Errors are wrapped in an Exception and passed to logEvent instead of logException.
            QG qg = QG.getInstance(context);
            qg.logEvent(SdkUtils.wrapException(context, new Exception(er)));
        }
    }
}
