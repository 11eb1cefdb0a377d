/*
 * Drives QG's recommendation calls, the AIQP personalised-config store, the JavascriptBridge that
 * QG registers on a WebView, and AdsRetargeting's link handling under Robolectric. Each test
 * checks its results against the requests the StubServer recorded and the values left in
 * preferences. Each test gets its server from SdkReset.reset(), and setUp gives the batch path a
 * 200 answer; tearDown drains SdkReset and then closes the server. Asynchronous answers are
 * awaited with QGUploadTest.waitFor, which pumps the main looper. Uploaded events are read back
 * through QGUploadTest.upload, and requests to one host are picked out with requestsTo.
 */
package com.syleza.sdk;

import static com.syleza.sdk.SdkReset.reset;
import static com.syleza.sdk.QGUploadTest.start;
import static com.syleza.sdk.QGUploadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.syleza.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;

/**
 * Recommendations, personalised config (AIQP), the WebView bridge and the retargeting link.
 */
@RunWith(RobolectricTestRunner.class)
public class QGRecommendationTest {
    /**
     * REC and DYNC are the hosts that scenario and model requests reach. SCENARIO is the path the
     * sc1 request is answered at, and ITEMS is the body returned there. Its modelId 7 and recId r1
     * come back in the answers and in the logged events.
     */
    private static final String REC = "recommendation.recommend.example";
    private static final String DYNC = "dync.recommend.example";
    private static final String SCENARIO = "/appid/app1/rec/2/sce/sc1";
    private static final String ITEMS = "{\"scenarioId\":\"sc1\",\"modelId\":\"7\",\"recId\":\"r1\",\"items\":[{\"id\":\"p1\"}]}";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = reset();
        app = RuntimeEnvironment.getApplication();
        // With a 200 on the batch path, a flush in these tests ends with its batch accepted, so
        // later uploads carry only new events.
        server.answer(QGUploadTest.API, QGUploadTest.BATCH, 200, "{}");
    }

    @After
    public void tearDown() throws Exception {
        SdkReset.drain();
        server.close();
    }

    /**
     * Keeps the recorded requests whose host matches, in recorded order. The list is empty when
     * none match, which tests use to assert that nothing was sent.
     */
    private List<StubServer.Request> requestsTo(String host) {
        List<StubServer.Request> found = new ArrayList<>();
        for (StubServer.Request request : server.requests()) {
            if (request.host.equals(host)) {
                found.add(request);
            }
        }
        return found;
    }

    /** A WebView shown in an Activity, as a page's is: View.post runs only once it is attached. */
    private static WebView shownWebView() {
        // setup() takes the Activity through to resumed, so the WebView set as its content view is
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        return webView;
    }

    /**
     * Always reads the first batch, so callers rely on nothing having been uploaded earlier in the
     * test.
     */
    private JSONArray uploadedEvents(QG qg) throws Exception {
        return QGUploadTest.upload(server, qg, 1).getJSONArray("events");
    }

    @Test
    public void recommendationsCallBackAndLogImpressionsAndValidClicks() throws Exception {
        QG qg = start(app);
        server.answer(REC, SCENARIO, 200, ITEMS);
        server.answer(DYNC, "/w/aq_app1/r", 200, "{\"value\":[{\"id\":\"v1\"}]}");
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<JSONArray> items = new AtomicReference<>();
        AtomicReference<JSONArray> value = new AtomicReference<>();
        // The first call sends pid p9 and num 3 as query parameters. The second passes a null
        // product and casts to Completion to pick the overload that receives only the items array.
        // The third goes to the model host.
        qg.getRecommendationWithScenarioId("sc1", "p9", new JSONObject().put("num", 3), answer::set);
        qg.getRecommendationWithScenarioId("sc1", null, (Completion) items::set);
        qg.getRecommendationForModelUserToProduct(value::set);
        // The tasks run one after another, so the last answer means the impressions are logged.
        waitFor(() -> value.get() != null);
        // Only three events reach the upload, the last being this click, so the click with an
        // empty scenario id adds none.
        qg.logRecommendationClicked("sc1", 7, "p1", "r1");
        qg.logRecommendationClicked("", 7, "p1", "r1");

        assertEquals("r1", answer.get().getString("recId"));
        assertEquals("p1", items.get().getJSONObject(0).getString("id"));
        assertEquals("v1", value.get().getJSONObject(0).getString("id"));
        String query = requestsTo(REC).get(0).query;
        // uid must be the stored user id, next to pid and num. The query is the assert message, so
        // a failure prints it.
        assertTrue(query, query.contains("uid=" + SdkUtils.getUserId(app)) && query.contains("pid=p9") && query.contains("num=3"));
        JSONArray events = uploadedEvents(qg);
        assertEquals(3, events.length());
        assertEquals("recommendation_impression", events.getJSONObject(0).getString("eventName"));
        assertEquals("7", events.getJSONObject(1).getJSONObject("parameters").getString("model_id"));
        assertEquals("recommendation_clicked", events.getJSONObject(2).getString("eventName"));
    }

    @Test
    public void categoryFilterJoinsNonEmptyParts() throws Exception {
        QG qg = start(app);
        AtomicReference<JSONArray> last = new AtomicReference<>();
        // Category levels are joined with " > " after null and empty parts are dropped. For
        // example, (null, Shoes, Running) gives "Shoes > Running". When every part is empty, no
        // filter parameter is sent.
        qg.getRecommendationForModelUserToProductWithFilter(null, "Shoes", "Running", last::set);
        qg.getRecommendationForModelUserToProductWithFilter("Men", "", "Running", last::set);
        qg.getRecommendationForModelUserToProductWithFilter("Men", "Shoes", "Running", last::set);
        qg.getRecommendationForModelUserToProductWithFilter(null, null, "", last::set);
        // No answer is set for DYNC here, so the wait is on the recorded requests rather than on
        // the callbacks.
        waitFor(() -> requestsTo(DYNC).size() == 4);

        String[] expected = {"Shoes > Running", "Men > Running", "Men > Shoes > Running", null};
        for (int i = 0; i < 4; i++) {
            // The bare query is given a scheme so Uri can parse its parameters. The filter is JSON
            // whose first rule's val holds the joined path.
            String filter = Uri.parse("x:/?" + requestsTo(DYNC).get(i).query).getQueryParameter("filter");
            assertEquals(expected[i], filter == null ? null
                    : new JSONObject(filter).getJSONArray("rules").getJSONObject(0).getString("val"));
        }
    }

    @Test
    public void invalidScenarioIdCompletesWithNullAndSendsNothing() throws Exception {
        AtomicBoolean completed = new AtomicBoolean();
        // A blank id completes at once with null, inside the call. That is why completed is
        // asserted straight after it, without waitFor.
        start(app).getRecommendationWithScenarioId(" ", null, (CompletionHandler) result -> {
            assertNull(result);
            completed.set(true);
        });
        assertTrue(completed.get());
        assertTrue(requestsTo(REC).isEmpty());
    }

    @Test
    public void personalisedConfigAnswersFromFetchedConfig() throws Exception {
        ShadowSystemProperties.override("debug.AIQP_DEVELOPER_MODE", "ENABLE");
        // Each entry uses key k with a type and a value under a field of the same name. The four
        // types give four configs, which the wait below counts.
        String entry = "{\"key\":\"k\",\"type\":\"%s\",\"value\":{\"%s\":\"%s\"}}";
        server.answer("config.vendor.example", "/api/v1.0/user_config", 200, "{\"Main\":{\"data\":["
                + String.format(entry, "text", "text", "Hi") + "," + String.format(entry, "color", "color", "#fff") + ","
                + String.format(entry, "deepLink", "deepLink", "app://x") + "," + String.format(entry, "imageUrl", "imageUrl", "https://i")
                + "]},\"campaign\":{}}");
        // As initializeSdk starts it (QGUploadTest checks that it does).
        start(app);
        AIQP.initialize(app);
        waitFor(() -> AIQP.getAllPersonalizedConfigs().size() == 4);

        // Each getter returns the second argument when the key is absent. The missing key is then
        // reported: the info request lists it under Main in configInfo.
        AIQP config = AIQP.getConfigContext("Main", false);
        assertEquals("Hi", config.getText("k", "d"));
        assertEquals("#fff", config.getColor("k", "d"));
        assertEquals("app://x", config.getDeepLink("k", "d"));
        assertEquals("https://i", config.getImageUrl("k", "d"));
        assertEquals("d", config.getText("missing", "d"));
        StubServer.Request report = server.await("config.vendor.example", "/api/v1.0/user_config/info", 10000);
        assertEquals("missing", new JSONObject(report.body).getJSONObject("configInfo").getJSONArray("Main")
                .getJSONObject(0).getString("key"));
    }

    @Test
    public void personalisedConfigIsNotFetchedWhileDisabledAndIsDroppedOn204() throws Exception {
        // A config saved earlier in preferences is loaded by initialize even while personalisation
        // is disabled, and no request is sent.
        SdkUtils.putPref("AIQP_CONFIG", "{\"Main\":{\"data\":[{\"key\":\"k\",\"type\":\"text\",\"value\":{\"text\":\"Hi\"}}]}}", app);
        server.answer("config.vendor.example", "/api/v1.0/user_config", 204, "");
        start(app);
        AIQP.setPersonalizationDisabledStatus(true, app);
        AIQP.initialize(app);
        // The fetch runs on AIQP's own thread: once this marker has run, so has the fetch.
        Field handler = AIQP.class.getDeclaredField("handler");
        handler.setAccessible(true);
        CountDownLatch fetched = new CountDownLatch(1);
        ((Handler) handler.get(null)).post(fetched::countDown);
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        assertEquals(1, AIQP.getAllPersonalizedConfigs().size());
        assertTrue(requestsTo("config.vendor.example").isEmpty());

        // The next start, with personalisation on again.
        AIQP.setPersonalizationDisabledStatus(false, app);
        // Clearing initialized lets initialize run again, as on a new start. The 204 answer then
        // empties the configs and removes the stored pref. Exactly one request shows that the
        // disabled pass sent none.
        SdkReset.setStatic(AIQP.class, "initialized", false);
        AIQP.initialize(app);
        waitFor(() -> AIQP.getAllPersonalizedConfigs().isEmpty() && !SdkUtils.getPreferences(app).contains("AIQP_CONFIG"));
        assertEquals(1, requestsTo("config.vendor.example").size());
    }

    @Test
    public void pageCallsThroughJavascriptBridge() throws Exception {
        QG qg = start(app);
        server.answer(REC, SCENARIO, 200, ITEMS);
        WebView webView = shownWebView();
        qg.addJavaScriptInterface(webView);
        ShadowWebView shadow = shadowOf(webView);
        // The bridge is registered under aiqMobileSdk, and the test calls its methods directly, as
        // page script would.
        JavascriptBridge bridge = (JavascriptBridge) shadow.getJavascriptInterface("aiqMobileSdk");

        // The event JSON is uploaded with its own vts of 2. The custom key's value is added to the
        // batch profiles as color.
        bridge.logEvent("{\"eventName\":\"js_event\",\"vts\":2,\"parameters\":{\"a\":1}}");
        bridge.setCustomKey("{\"key\":\"color\",\"value\":\"red\"}");
        // nativeEcho answers by evaluating resolveEcho with the same id and payload, each inside
        // backquotes.
        bridge.nativeEcho("e1", "{\"x\":1}");
        waitFor(() -> "aiqMobileSdk.resolveEcho(`e1`, `{\"x\":1}`);".equals(shadow.getLastEvaluatedJavascript()));
        // The request id r1 comes back as the first argument of the resolve call, and num 2 goes
        // into the request's query.
        bridge.nativeGetRecommendationByScenario("r1", "{\"scenarioId\":\"sc1\",\"num\":2}");
        waitFor(() -> shadow.getLastEvaluatedJavascript().startsWith("aiqMobileSdk.resolveGetRecommendationByScenario(`r1`, `"));

        assertTrue(shadow.getLastEvaluatedJavascript().contains("\"recId\":\"r1\""));
        assertTrue(requestsTo(REC).get(0).query.contains("num=2"));
        JSONArray events = uploadedEvents(qg);
        assertEquals("js_event", events.getJSONObject(0).getString("eventName"));
        assertEquals(2, events.getJSONObject(0).getInt("vts"));
        // A timeout of 0 reads a batch that was already recorded by the upload above.
        assertEquals("red", new JSONObject(server.await(QGUploadTest.API, QGUploadTest.BATCH, 0).body)
                .getJSONObject("profiles").getString("color"));
    }

    @Test
    public void escapeTemplateEscapesBackquoteAndDollar() throws Exception {
        WebView webView = shownWebView();
        start(app).addJavaScriptInterface(webView);
        ShadowWebView shadow = shadowOf(webView);
        ((JavascriptBridge) shadow.getJavascriptInterface("aiqMobileSdk")).nativeEcho("a`${x}", "{\"m\":\"$`\"}");
        waitFor(() -> shadow.getLastEvaluatedJavascript() != null);
        assertEquals("aiqMobileSdk.resolveEcho(`a\\`\\${x}`, `{\"m\":\"\\$\\`\"}`);", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void retargetingKeepsOnlyAppierLinks() {
        // A link with aiq_appier=0 returns false and stores no lastDeepLink. With aiq_appier=1 it
        // returns true, stores the whole link, and sets x_clkts to within 10 s of now.
        assertFalse(AdsRetargeting.handleUrl(app, Uri.parse("app://offer?aiq_appier=0")));
        assertEquals("", SdkUtils.getStringPref(app, "lastDeepLink", ""));
        assertTrue(AdsRetargeting.handleUrl(app, Uri.parse("app://offer?aiq_appier=1")));
        assertEquals("app://offer?aiq_appier=1", SdkUtils.getStringPref(app, "lastDeepLink", ""));
        assertTrue(System.currentTimeMillis() - SdkUtils.getLongPref(app, "x_clkts", 0L) < 10000);
    }
}
