/*
 * Robolectric tests that run the SDK against a local StubServer, from the /data answer to views,
 * started intents, notifications and inbox entries. setUp takes a fresh server from SdkReset,
 * empties the static job queue of ShadowJobIntentService and serves the campaign icon. serve and
 * respond set the next /data answer. launch starts the SDK and an activity, waits for the queued
 * "fdfqs" job and runs the queue, so campaigns are stored before a test logs events. runWork hands
 * each queued intent to a new NotificationJobIntentService in order. The tests then check
 * matchAndDisplay results or look for views by content description.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.syleza.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * In-app campaigns, the inbox and the push booster, from the users.service.example/data answer
 * to what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QGUploadTest.ShadowJobIntentService.class)
public class InAppTest {
    /**
     * Answers both the campaign fetch at /data and the icon request at ICON.
     */
    private static final String HOST = "users.service.example";
    private static final String ICON = "https://users.service.example/icon.bmp";

    public static class HiddenActivity extends Activity {
    }

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SdkReset.reset();
        // The job list is static, so items left by an earlier test would otherwise run in this
        // one.
        QGUploadTest.ShadowJobIntentService.work.clear();
        app = RuntimeEnvironment.getApplication();
        // A 1x1 BMP is plain ASCII, so it passes the stand-in's text bodies unchanged.
        byte[] bmp = {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
                1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x20, 0x40, 0x60, 0};
        // Every campaign built by campaign() points its icon at this path, so the icon request
        // gets a 200 answer.
        server.answer(HOST, "/icon.bmp", 200, new String(bmp, StandardCharsets.US_ASCII));
    }

    @After
    public void tearDown() throws Exception {
        // drain runs before close, while the server is still open.
        SdkReset.drain();
        server.close();
    }

    private static JSONObject campaign(long id, String eventName) throws Exception {
        // Times are in seconds. With now 1000 the campaign is live from 940 to 4600, so it matches
        // during the test unless the caller overrides startTime or endTime.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("notificationId", id).put("messageNo", 1).put("type", 1)
                .put("startTime", now - 60).put("endTime", now + 3600).put("icon", ICON)
                .put("text", "Hello " + id).put("deepLink", "app://offer/" + id)
                .put("whenCond", new JSONObject().put("eventName", eventName));
    }

    /** The stand-in answers the next campaign fetch with these campaigns. */
    private void serve(JSONObject... inApps) throws Exception {
        respond(new JSONObject(), inApps);
    }

    /**
     * Wraps each campaign as {"inApp": c} inside response.inapp.campaigns and keeps the other keys
     * of response, such as exit-push or pushNotifications. With no campaigns the array is empty.
     */
    private void respond(JSONObject response, JSONObject... inApps) throws Exception {
        JSONArray campaigns = new JSONArray();
        for (JSONObject inApp : inApps) {
            campaigns.put(new JSONObject().put("inApp", inApp));
        }
        response.put("inapp", new JSONObject().put("campaigns", campaigns));
        // Sets the answer for later /data requests, so a second serve changes what the next fetch
        // returns.
        server.answer(HOST, "/data", 200, response.toString());
    }

    /** The fetch QG asks for at launch and on renewUserId. */
    private void fetch() {
        // Queues the fetch job directly with isAppLaunch false, then runs it; no activity or
        // launch is involved.
        Intent intent = new Intent(app, NotificationJobIntentService.class).setAction("fdfqs").putExtra("isAppLaunch", false);
        QGUploadTest.ShadowJobIntentService.work.add(intent);
        runWork();
    }

    private void runWork() {
        // The queue is checked again after each item, so work queued while an item is handled also
        // runs, oldest first.
        while (!QGUploadTest.ShadowJobIntentService.work.isEmpty()) {
            Intent intent = QGUploadTest.ShadowJobIntentService.work.remove(0);
            Robolectric.buildService(NotificationJobIntentService.class).create().get().onHandleWork(intent);
        }
    }

    /** An app start as the app makes it, up to the campaign fetch QG asks for. */
    private ActivityController<Activity> launch() throws Exception {
        return launch(Activity.class);
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type) throws Exception {
        QG.initializeSdk(app, "app1", "sender1");
        // setup takes the activity through create, start and resume, so it is current when the SDK
        // looks for one.
        ActivityController<T> activity = Robolectric.buildActivity(type).setup();
        // The fetch item can be queued after setup returns, so the queue is polled before runWork.
        awaitWork("fdfqs");
        runWork();
        return activity;
    }

    private void awaitWork(String action) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so
        // posted tasks run. Matching items are only looked at, not removed; AssertionError if none
        // arrives.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : QGUploadTest.ShadowJobIntentService.work) {
                if (action.equals(intent.getAction())) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " work");
    }

    /**
     * Idles the main looper first so posted view changes are attached, then searches the content
     * view for a content description and returns the first match or null.
     */
    private static View find(Activity activity, String description) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Shows the campaign the event matches, as QG.logEvent does. */
    private static boolean show(Activity activity, String eventName) {
        // Passes true only when a campaign matched and its container view is actually attached.
        boolean scheduled = InAppManager.getInstance(activity.getApplication()).matchAndDisplay(eventName, null);
        return scheduled && find(activity, "inapp_container") != null;
    }

    @Test
    public void servedCampaignShowsOnItsEventAndItsClickOpensTheDeepLink() throws Exception {
        serve(campaign(11, "purchase").put("expanded", true));
        Activity activity = launch().get();
        // A new install's fetch is its first day's.
        assertTrue(server.await(HOST, "/data", 1000).query.contains("firstTime=1"));

        // The campaign has no conditions, so the amount property does not affect the match.
        QG.getInstance(app).logEvent("purchase", new JSONObject().put("amount", 3));
        View message = find(activity, "inapp_floating_text_message");
        assertNotNull(message);
        message.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("app://offer/11"), opened.getData());
        // flush sends the queued events; both the display and the click are expected in the batch
        // body.
        QG.getInstance(app).flush();
        String events = server.await("api.analytics.example", "/qga/batch/", 5000).body;
        assertTrue(events, events.contains("qg_inapp_displayed") && events.contains("qg_inapp_clicked"));
    }

    @Test
    public void firstExitPushShowsWhenTheLastActivityStops() throws Exception {
        JSONObject push = new JSONObject().put("notificationId", 95).put("type", "basic")
                .put("title", "Leaving?").put("message", "Come back soon");
        respond(new JSONObject().put("exit-push", push));
        // Pausing and stopping the only activity makes it the last to stop; runWork then runs
        // whatever work that queued.
        ActivityController<Activity> activity = launch().pause().stop();
        runWork();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // A destroyed activity is not kept.
        activity.destroy();
        // Checks that destroy removes the activity's entry from activityStates.
        assertFalse(InAppManager.getInstance(app).activityStates.containsKey(activity.get()));
    }

    @Test
    public void conditionsJoinWithAndOr() throws Exception {
        // For amount 10 and city Delhi, amount > 5 holds and city equals Pune fails. So the "and"
        // campaign on "buy" is rejected and the "or" campaign on "rent" matches.
        JSONArray conditions = new JSONArray()
                .put(new JSONObject().put("param", "amount").put("op", ">").put("value", 5))
                .put(new JSONObject().put("param", "city").put("op", "equals").put("value", "Pune"));
        JSONObject all = campaign(21, "buy");
        all.getJSONObject("whenCond").put("operator", "and").put("conditions", conditions);
        JSONObject any = campaign(22, "rent");
        any.getJSONObject("whenCond").put("operator", "or").put("conditions", conditions);
        serve(all, any);
        launch();

        InAppManager inApp = InAppManager.getInstance(app);
        JSONObject properties = new JSONObject().put("amount", 10).put("city", "Delhi");
        assertFalse(inApp.matchAndDisplay("buy", properties));
        assertTrue(inApp.matchAndDisplay("rent", properties));
    }

    @Test
    public void showOnceAndMaxNumTimesToShowLimitDisplays() throws Exception {
        // Campaign 31 sets no showOnce, 32 allows one display and 33 has no cap. After one display
        // each, only "tap" still matches.
        JSONObject capped = campaign(32, "view").put("showOnce", false).put("maxNumTimesToShow", 1);
        JSONObject free = campaign(33, "tap").put("showOnce", false);
        serve(campaign(31, "open"), capped, free);
        Activity activity = launch().get();
        InAppManager inApp = InAppManager.getInstance(app);

        for (String event : new String[]{"open", "view", "tap"}) {
            assertTrue(event, show(activity, event));
        }
        assertFalse(inApp.matchAndDisplay("open", null));
        assertFalse(inApp.matchAndDisplay("view", null));
        assertTrue(inApp.matchAndDisplay("tap", null));
    }

    @Test
    public void campaignsMatchOnlyBetweenStartAndEndTime() throws Exception {
        // "early" opens 600 s from now and "late" closed 60 s ago, so only "now" is inside its
        // window.
        long now = System.currentTimeMillis() / 1000;
        serve(campaign(41, "early").put("startTime", now + 600), campaign(42, "late").put("endTime", now - 60),
                campaign(43, "now"));
        launch();

        InAppManager inApp = InAppManager.getInstance(app);
        assertFalse(inApp.matchAndDisplay("early", null));
        assertFalse(inApp.matchAndDisplay("late", null));
        assertTrue(inApp.matchAndDisplay("now", null));
    }

    @Test
    public void refetchKeepsShownStateAndDropsAnOlderMessageNo() throws Exception {
        serve(campaign(51, "open").put("messageNo", 2));
        Activity activity = launch().get();
        assertTrue(show(activity, "open"));
        InAppManager inApp = InAppManager.getInstance(app);

        // A refetch of the same campaign, message 2, keeps its shown state, so it no longer
        // matches.
        fetch();
        assertFalse(inApp.matchAndDisplay("open", null));

        // Message 1 is older than the shown message 2, so even with showOnce false it does not
        // match.
        serve(campaign(51, "open").put("messageNo", 1).put("showOnce", false));
        fetch();
        assertFalse(inApp.matchAndDisplay("open", null));
    }

    @Test
    public void hiddenActivityShowsNothing() throws Exception {
        serve(campaign(61, "purchase"));
        Activity activity = launch(HiddenActivity.class).get();
        // hideInApp is called before the event, so the matched campaign must not add a container.
        QG.getInstance(app).hideInApp(activity);

        QG.getInstance(app).logEvent("purchase");
        assertNull(find(activity, "inapp_container"));
    }

    @Test
    public void activityOpenedBeforeTheSdkShowsCampaignsOnceMadeCurrent() throws Exception {
        serve(campaign(62, "purchase"));
        // This activity is set up before initializeSdk, so logEvent finds no container until
        // setInAppCurrActivity names it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QG.initializeSdk(app, "app1", "sender1");
        awaitWork("fdfqs");
        runWork();
        QG.getInstance(app).logEvent("purchase");
        assertNull(find(activity, "inapp_container"));

        QG.setInAppCurrActivity(activity);
        QG.getInstance(app).logEvent("purchase");
        assertNotNull(find(activity, "inapp_container"));
    }

    @Test
    public void typeFourCampaignsBecomeInboxEntries() throws Exception {
        // Type 4 turns the campaign into an inbox entry with its notificationId.
        serve(campaign(71, "none").put("type", 4));
        launch();

        AiqInbox[] unread = QG.getInboxes(true, false, false);
        assertEquals(1, unread.length);
        assertEquals(71, unread[0].getData().getLong("notificationId"));
        List<AiqInbox> fetched = new ArrayList<>();
        QG.fetchInboxMessages(app, inboxes -> fetched.addAll(Arrays.asList(inboxes)));
        // The fetchInboxMessages callback must receive the same entries in the same order as
        // getInboxes.
        assertEquals(Arrays.asList(unread), fetched);
    }

    @Test
    public void inboxKeepsItsStatusAcrossFetchesAndStopsAtTheRecordLimit() throws Exception {
        serve(campaign(81, "none").put("type", 4), campaign(82, "none").put("type", 4), campaign(83, "none").put("type", 4));
        // The limit is set before launch, so the three served type-4 campaigns yield two entries.
        QG.updateInboxRecordLimit(2);
        launch();
        assertEquals(2, QG.getInboxes(true, true, true).length);

        // The entry is marked READ, then refetched and reloaded from storage; the 1 and 1 split
        // shows the status survived.
        QG.getInboxes(true, false, false)[0].setStatus(app, AiqInbox.Status.READ);
        fetch();
        AiqInbox.loadInboxes(app);
        assertEquals(1, QG.getInboxes(false, true, false).length);
        assertEquals(1, QG.getInboxes(true, false, false).length);
    }

    @Test
    public void pushBoosterShowsUpToMaxCampaignsStoredPushesAfterTheNextRemoteConfig() throws Exception {
        // Enables the push booster with no fetch interval and at most one campaign per run.
        server.answer("cdn.config-host.example", "/config/android/app1.json", 200,
                "{\"enablePushBooster\":true,\"pbFetchInterval\":0,\"pbMaxCampaigns\":1}");
        JSONArray pushes = new JSONArray();
        for (int id = 91; id <= 92; id++) {
            pushes.put(new JSONObject().put("notificationId", id).put("type", "basic").put("title", "Booster " + id));
        }
        respond(new JSONObject().put("pushNotifications", pushes));
        launch();

        // The server keeps sending both: the next start passes over the one already shown.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each new initializeSdk waits for the "QG" job. The count goes from 1 to 2, one stored
        // push per start, because pbMaxCampaigns is 1.
        for (int shown = 1; shown <= 2; shown++) {
            QG.initializeSdk(app, "app1", "sender1");
            awaitWork("QG");
            runWork();
            assertEquals(shown, shadowOf(manager).getAllNotifications().size());
        }
    }
}
