/*
 * Exercises QG's start paths, event and profile logging, and the batch upload under Robolectric,
 * checking what the StubServer recorded and what is left in preferences. ShadowJobIntentService
 * records the intents passed to JobIntentService.enqueueWork instead of running them, so tests can
 * read their actions and extras. The static helpers are shared with QGRecommendationTest. start
 * stores the ids and returns the singleton, waitFor pumps the main looper until a condition holds,
 * and upload flushes and waits until the n-th batch's answer has been handled. That last point is
 * known by reading QG's private static requestInFlight through reflection.
 */
package com.syleza.sdk;

import static com.syleza.sdk.SdkReset.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.syleza.stubs.StubServer;

import app.prefs.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Start, events, profiles and the batch upload, as an app drives them through QG, checked on what
 * reached the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QGUploadTest.ShadowJobIntentService.class)
public class QGUploadTest {
    /**
     * Every batch is a request to this host and path, and batches() matches on both.
     */
    static final String API = "api.analytics.example";
    static final String BATCH = "/qga/batch/";

    /** Records the work QG hands to NotificationJobIntentService. */
    @Implements(value = JobIntentService.class, isInAndroidSdk = false)
    public static class ShadowJobIntentService {
        /**
         * The list is static and outlives a test, so setUp clears it. Intents are kept in enqueue
         * order.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent intent) {
            work.add(intent);
        }
    }

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowJobIntentService.work.clear();
        server.answer(API, BATCH, 200, "{}");
    }

    @After
    public void tearDown() throws Exception {
        SdkReset.drain();
        server.close();
    }

    /**
     * Reads the static flag through reflection. upload treats false as a sign that the last
     * batch's answer has been handled.
     */
    private static boolean inFlight() throws Exception {
        Field inFlight = QG.class.getDeclaredField("requestInFlight");
        inFlight.setAccessible(true);
        return inFlight.getBoolean(null);
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** QG as after an earlier initializeSdk: the ids are stored. */
    static QG start(Application app) {
        SdkUtils.putPref("appId", "app1", app);
        SdkUtils.putPref("senderId", "sender1", app);
        return QG.getInstance(app);
    }

    static List<StubServer.Request> batches(StubServer server) {
        List<StubServer.Request> batches = new ArrayList<>();
        for (StubServer.Request request : server.requests()) {
            if (request.host.equals(API) && request.path.equals(BATCH)) {
                batches.add(request);
            }
        }
        return batches;
    }

    /** Flushes and returns the n-th batch once its answer has been handled. */
    static JSONObject upload(StubServer server, QG qg, final int n) throws Exception {
        qg.flush();
        waitFor(() -> batches(server).size() >= n && !inFlight());
        return new JSONObject(batches(server).get(n - 1).body);
    }

    private static List<String> names(JSONObject batch) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray events = batch.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("eventName"));
        }
        return names;
    }

    @Test
    public void initializeSdkStoresIdsAndUploadsLaunchOnTimer() throws Exception {
        // The scheduled future is cancelled and cleared before initializeSdk. The batch awaited
        // below comes from the timer this start sets, with no flush.
        SdkUtils.scheduledFuture.cancel(false);
        SdkUtils.scheduledFuture = null;
        // The app config answer sets pbMaxCampaigns to 2, which is checked on QG.pbMaxCampaigns.
        server.answer("cdn.config-host.example", "/config/android/app1.json", 200, "{\"pbMaxCampaigns\":2}");
        QG.initializeSdk(app, "app1", "sender1");
        waitFor(() -> !SdkUtils.getStringPref(app, "appId", "").isEmpty());

        assertEquals(2, QG.pbMaxCampaigns);
        assertEquals("app1", SdkUtils.getStringPref(app, "appId", ""));
        assertEquals("sender1", SdkUtils.getStringPref(app, "senderId", ""));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertEquals("fdfqs", ShadowJobIntentService.work.get(0).getAction());
        assertTrue(server.await("config.vendor.example", "/api/v1.0/user_config", 10000).query.contains("appId=app1"));

        // No flush: the timer uploads.
        StubServer.Request request = server.await(API, BATCH, 20000);
        assertEquals("SHA256", request.headers.get("algorithm"));
        assertEquals(SdkUtils.computeSecret("app1"), request.headers.get("appsecret"));
        assertEquals(app.getPackageName(), request.headers.get("package-name"));
        assertEquals("application/json", request.headers.get("content-type"));
        JSONObject batch = new JSONObject(request.body);
        assertEquals(SdkUtils.getUserId(app), batch.getLong("userId"));
        // A first start logs first_app_launched before app_launched, both in the same batch.
        assertEquals(Arrays.asList("first_app_launched", "app_launched"), names(batch));
        assertEquals(SdkUtils.getSdkVersion(), batch.getJSONObject("profiles").getString("sdkVersion"));
    }

    @Test
    public void hybridStartKeepsItsSdkTypeAndItsCrashReporterLogsAndHandsOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The test's own handler is installed first, so the reporters chain onto it, and handedOn
        // records whatever reaches the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        QG.initializeSdkForHybrid(Robolectric.buildActivity(Activity.class).setup().get(), "flutter", "2.0.1", "app1", "sender1");
        waitFor(() -> !SdkUtils.getStringPref(app, "appId", "").isEmpty());
        // Started from an Activity, the SDK keeps the application.
        Field context = QG.class.getDeclaredField("contextReference");
        context.setAccessible(true);
        assertSame(app, ((WeakReference<?>) context.get(QG.getInstance())).get());

        assertEquals("flutter", new PreferenceStore(app).getSubType());
        assertEquals("2.0.1", new PreferenceStore(app).getSubVersion());
        assertEquals("fdfqs", ShadowJobIntentService.work.get(0).getAction());
        // A second start's reporter hands on past the first one's.
        Thread.UncaughtExceptionHandler first = Thread.getDefaultUncaughtExceptionHandler();
        // A second hybrid start installs a new reporter. The wait ends once the default handler is
        // no longer the first one.
        QG.initializeSdkForHybrid(app, "flutter", "2.0.1", "app1", "sender1");
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != first);
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash reaches the test's handler once. Below, it is logged once as qg_exception, so
        // the first reporter does not record it again.
        assertEquals(Arrays.asList(crash), handedOn);
        // Uploads until the launch, logged a second after the start, is up too (sdkVersion comes last).
        QG qg = QG.getInstance(app);
        StringBuilder sent = new StringBuilder();
        // Each round flushes again and joins every batch body, stopping when sdkVersion appears.
        // That is the sign that the later launch upload has gone too.
        waitFor(() -> {
            qg.flush();
            sent.setLength(0);
            batches(server).forEach(request -> sent.append(request.body));
            return sent.indexOf("sdkVersion") >= 0;
        });
        assertTrue(sent.toString(), sent.indexOf("qg_exception") >= 0 && sent.indexOf("RuntimeException: boom") >= 0);
        // When the first and last index of qg_exception are equal, there is only one such event.
        assertEquals(sent.toString(), sent.indexOf("qg_exception"), sent.lastIndexOf("qg_exception"));
    }

    @Test
    public void eventsAndProfileFieldsGoUpInOneBatch() throws Exception {
        QG qg = start(app);
        JSONObject info = new JSONObject().put("k", "v");
        // The overloads take a value, parameters and a currency in various mixes. e7 and e8, built
        // with createEvent and sent through logEvents, keep their place after e6.
        qg.logEvent("e1");
        qg.logEvent("e2", 5.0);
        qg.logEvent("e3", info);
        qg.logEvent("e4", 2.0, "USD");
        qg.logEvent("e5", info, 3.0);
        qg.logEvent("e6", info, 3.0, "EUR");
        qg.logEvents(new JSONArray().put(qg.createEvent("e7")).put(qg.createEvent("e8", info, 1.0)));
        qg.setName("Ann Lee");
        qg.setFirstName("Ann");
        qg.setLastName("Lee");
        qg.setCity("Pune");
        qg.setEmail("ann@example.com");
        qg.setDayOfBirth(1);
        qg.setMonthOfBirth(2);
        qg.setYearOfBirth(1990);
        qg.setPhoneNumber("123");
        qg.setUtmSource("s");
        qg.setUtmMedium("m");
        qg.setUtmTerm("t");
        qg.setUtmContent("c");
        qg.setUtmCampaign("camp");
        qg.setCustomUserParameter("tier", 3);
        qg.setCustomUserParameters(new JSONObject().put("plan", "gold"));

        JSONObject batch = upload(server, qg, 1);
        assertEquals(Arrays.asList("e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8"), names(batch));
        JSONObject e6 = batch.getJSONArray("events").getJSONObject(5);
        assertEquals("EUR", e6.getString("vtsCurr"));
        assertEquals("v", e6.getJSONObject("parameters").getString("k"));
        JSONObject profiles = batch.getJSONObject("profiles");
        // Fourteen setters plus tier and plan make 16, so no other profile field reaches this
        // batch.
        assertEquals(16, profiles.length());
        assertEquals("camp", profiles.getString("utmCampaign"));
        assertEquals(3, profiles.getInt("tier"));
        assertEquals("gold", profiles.getString("plan"));
        assertEquals(1, batches(server).size());
    }

    @Test
    public void batchKeptAndMergedOnServerErrorDroppedOnClientError() throws Exception {
        QG qg = start(app);
        server.answer(API, BATCH, 500, "");
        qg.logEvent("a");
        assertEquals(Arrays.asList("a"), names(upload(server, qg, 1)));
        assertEquals(1, qg.getErrorCount());
        server.answer(API, BATCH, 400, "");
        qg.logEvent("b");
        assertEquals(Arrays.asList("a", "b"), names(upload(server, qg, 2)));
        server.answer(API, BATCH, 200, "");
        qg.logEvent("c");
        assertEquals(Arrays.asList("c"), names(upload(server, qg, 3)));
        // The discarded batch reset the count.
        assertEquals(0, qg.getErrorCount());
    }

    @Test
    public void hundredAndFirstEventTriggersUpload() throws Exception {
        QG qg = start(app);
        // Indexes 0 to 100 log 101 events. The 101st sends the first 100 with no flush, leaving
        // e100 for the next batch.
        for (int i = 0; i <= 100; i++) {
            qg.logEvent("e" + i);
        }
        waitFor(() -> batches(server).size() == 1 && !inFlight());
        assertEquals(100, names(new JSONObject(batches(server).get(0).body)).size());
        assertEquals(Arrays.asList("e100"), names(upload(server, qg, 2)));

        // Offline, a full cache keeps every new event.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network nothing is sent. All 101 offline events stay cached beyond 100,
        // and a single flush once online sends them in one batch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int i = 0; i <= 100; i++) {
            qg.logEvent("offline" + i);
        }
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(101, names(upload(server, qg, 3)).size());
    }

    @Test
    public void invalidEventsDroppedCurrencyKeptAtThreeLettersArraysSplit() throws Exception {
        QG qg = start(app);
        // A name of 64 x characters is kept. A dot or a 65th character drops the event.
        String name64 = new String(new char[64]).replace('\0', 'x');
        qg.logEvent("bad.name");
        qg.logEvent(name64 + "x");
        qg.logEvent(name64);
        qg.logEvent("buy", 10.0, "INR");
        // RUPEE is not three letters: the event is kept but vtsCurr is left out.
        qg.logEvent("buy2", 10.0, "RUPEE");
        JSONArray items = new JSONArray().put(new JSONObject().put("sku", "a")).put(new JSONObject().put("sku", "b"));
        // The final true splits the items array. cart keeps items as a string, and each element
        // becomes its own qg_cvt_cart with that element's fields, so the second one has sku b.
        qg.logEvent("cart", new JSONObject().put("total", 5).put("items", items), null, null, null, true);

        JSONObject batch = upload(server, qg, 1);
        assertEquals(Arrays.asList(name64, "buy", "buy2", "cart", "qg_cvt_cart", "qg_cvt_cart"), names(batch));
        JSONArray events = batch.getJSONArray("events");
        assertEquals("INR", events.getJSONObject(1).getString("vtsCurr"));
        assertFalse(events.getJSONObject(2).has("vtsCurr"));
        assertEquals(items.toString(), events.getJSONObject(3).getJSONObject("parameters").getString("items"));
        assertEquals("b", events.getJSONObject(5).getJSONObject("parameters").getString("sku"));
    }

    @Test
    public void onStopPersistsQueueForNextQG() throws Exception {
        // The 500 keeps the first event queued after batch 1. onStop stores the queue, and
        // clearing the static qg makes start build a new instance that sends the stored events in
        // order.
        server.answer(API, BATCH, 500, "");
        QG qg = start(app);
        qg.logEvent("kept_after_error");
        upload(server, qg, 1);
        qg.logEvent("before_stop");
        qg.onStop();
        setStatic(QG.class, "qg", null);
        server.answer(API, BATCH, 200, "");
        assertEquals(Arrays.asList("kept_after_error", "before_stop"), names(upload(server, start(app), 2)));
    }

    @Test
    public void renewUserIdResetsQueueAndKeepsIds() throws Exception {
        QG.initializeInApp(app);
        QG qg = start(app);
        PreferenceStore pref = new PreferenceStore(app);
        pref.setSubType("flutter");
        pref.setSubVersion("2.0.1");
        SdkUtils.putPref("maxNumStoredNotifications", 5L, app);
        long oldUserId = SdkUtils.getUserId(app);
        qg.logEvent("old_user_event");
        // renewUserId gives a new user id and drops the queued event. The next batch has no
        // events, only profiles with sdkVersion. The ids and hybrid type are kept while
        // maxNumStoredNotifications is removed.
        qg.renewUserId();

        JSONObject batch = upload(server, qg, 1);
        assertNotEquals(oldUserId, batch.getLong("userId"));
        assertEquals(SdkUtils.getUserId(app), batch.getLong("userId"));
        assertEquals(0, batch.getJSONArray("events").length());
        assertEquals(SdkUtils.getSdkVersion(), batch.getJSONObject("profiles").getString("sdkVersion"));
        assertEquals("app1", SdkUtils.getStringPref(app, "appId", ""));
        assertEquals("sender1", SdkUtils.getStringPref(app, "senderId", ""));
        assertEquals("flutter", pref.getSubType());
        assertEquals("2.0.1", pref.getSubVersion());
        assertEquals(-1L, SdkUtils.getLongPref(app, "maxNumStoredNotifications", -1L));
        assertTrue(System.currentTimeMillis() - pref.getUserIdCreateTime() < 60000);
        // The last enqueued work has action fdfqs and isAppLaunch false. Its default of true in
        // getBooleanExtra would make a missing extra fail the assert.
        Intent fetch = ShadowJobIntentService.work.get(ShadowJobIntentService.work.size() - 1);
        assertEquals("fdfqs", fetch.getAction());
        assertFalse(fetch.getBooleanExtra("isAppLaunch", true));
    }

    @Test
    public void oldDirectSendsReachServer() throws Exception {
        // Both older paths post the JSON unchanged to /qga/ followed by the endpoint name, over
        // https.
        SdkUtils.sendToEndpoint("events", new JSONObject().put("via", "endpoint"), app);
        Utility.sendJsonToServer(new JSONObject().put("via", "http"), "profiles", app);
        assertEquals("{\"via\":\"endpoint\"}", server.await(API, "/qga/events/", 10000).body);
        StubServer.Request profiles = server.await(API, "/qga/profiles/", 10000);
        assertEquals("{\"via\":\"http\"}", profiles.body);
        assertEquals("https", profiles.scheme);

        // With service set to ccs and a senderId stored, sendJsonToServer still posts to the same
        // host over https.
        SdkUtils.putPref("service", "ccs", app);
        SdkUtils.putPref("senderId", "sender1", app);
        Utility.sendJsonToServer(new JSONObject().put("via", "ccs"), "user-details", app);
        StubServer.Request ccs = server.await(API, "/qga/user-details/", 10000);
        assertEquals("{\"via\":\"ccs\"}", ccs.body);
        assertEquals("https", ccs.scheme);
    }
}
