/*
 * Tests that QG and SdkUtils, working together, pass their rules through to the batch upload. The
 * rules checked are user-details attribution, the 12-hour fetch throttle, the notification
 * attribution window and the refusal of nested parameter values. Each test starts QG through
 * QGUploadTest.start, with the batch endpoint of a fresh StubServer already answering 200. Work
 * that QG hands to JobIntentService is captured by QGUploadTest's shadow rather than run, so a
 * test runs it or counts it itself. upload() flushes QG and parses the body the server received.
 */
package com.syleza.sdk;

import static com.syleza.sdk.SdkReset.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.syleza.stubs.StubServer;

import java.util.ArrayList;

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

/**
 * The rules the joined SdkUtils and QG carry: attribution, the user-details throttle, value checks
 * and the batch upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QGUploadTest.ShadowJobIntentService.class)
public class JoinsTest {
    private static final String API = "api.analytics.example";
    private static final String BATCH = "/qga/batch/";

    private StubServer server;
    private Application app;
    private QG qg;

    @Before
    public void setUp() throws Exception {
        // SdkReset.reset clears the SDK's static state and returns a new server; the shadow's
        // static work list is cleared too, so counts start from this test's own startup.
        server = SdkReset.reset();
        QGUploadTest.ShadowJobIntentService.work.clear();
        app = RuntimeEnvironment.getApplication();
        // The batch path is answered before QG starts, so any flush in the test gets a 200 reply.
        server.answer(API, BATCH, 200, "{}");
        qg = QGUploadTest.start(app);
    }

    @After
    public void tearDown() throws Exception {
        SdkReset.drain();
        server.close();
    }

    /** Uploads the batch and returns what reached the stand-in. */
    private JSONObject upload() throws Exception {
        qg.flush();
        // await blocks for up to 5000 ms until a request reaches this host and path, then the body
        // is parsed as the uploaded batch.
        return new JSONObject(server.await(API, BATCH, 5000).body);
    }

    /**
     * Returns the first event whose eventName matches, or null when none does, so callers that
     * chain a getter fail on a missing event.
     */
    private static JSONObject event(JSONObject batch, String name) throws Exception {
        JSONArray events = batch.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.getJSONObject(i).getString("eventName"))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    private static int userDetailsFetches() {
        int count = 0;
        for (Intent intent : QGUploadTest.ShadowJobIntentService.work) {
            // Only intents with this exact action count; other captured work is ignored.
            count += "get_user_details".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fetchedUserDetailsReachTheUpload() throws Exception {
        // A copy is iterated so that work added to the shadow's list while an intent is handled
        // cannot disturb the loop.
        for (Intent intent : new ArrayList<>(QGUploadTest.ShadowJobIntentService.work)) {
            Robolectric.buildService(NotificationJobIntentService.class).create().get().onHandleWork(intent);
        }

        JSONObject details = upload().getJSONObject("user_details");
        assertEquals(SdkUtils.getSdkVersion(), details.getString("sdkVersion"));
        assertTrue(details.has("deviceInfo"));
    }

    @Test
    public void userDetailsAreFetchedAtMostOnceIn12Hours() throws Exception {
        // QG's start in setUp already queued one fetch.
        assertEquals(1, userDetailsFetches());
        // Clearing the static singleton makes getInstance build QG again. Because the last fetch
        // was just now, the restart must not queue a second fetch.
        setStatic(QG.class, "qg", null);
        QG.getInstance(app);
        assertEquals(1, userDetailsFetches());

        // 43200 s is 12 hours; dating the last fetch exactly that far back makes the next start
        // fetch again, so the count becomes 2.
        SdkUtils.putPref("lastGetUserDetailsTime", SdkUtils.now() - 43200, app);
        setStatic(QG.class, "qg", null);
        QG.getInstance(app);
        assertEquals(2, userDetailsFetches());
    }

    @Test
    public void eventInsideTheAttributionWindowCarriesNotificationIdAndOneOutsideDoesNot() throws Exception {
        // Records notification 77 as of now, so the event that follows falls inside the window and
        // carries its id.
        qg.setNotificationAndTime("lastNotification", 77);
        qg.logEvent("inside");
        // The default window is one hour.
        SdkUtils.putPref("lastNotification", new JSONObject().put("id", 78).put("time", SdkUtils.now() - 3600).toString(), app);
        // The stored time is exactly 3600 s back, at the edge of the one-hour window, and the
        // event logged now must carry no notificationId.
        qg.logEvent("outside");

        JSONObject batch = upload();
        assertEquals(77, event(batch, "inside").getLong("notificationId"));
        assertFalse(event(batch, "outside").has("notificationId"));
    }

    @Test
    public void nestedParameterValueIsRefused() throws Exception {
        JSONObject nested = new JSONObject().put("city", "Pune");
        qg.logEvent("nested", new JSONObject().put("address", nested));
        // Nested values are tried by all three routes: single events, a batch built with
        // createEvent, and profile parameters.
        qg.logEvents(new JSONArray().put(qg.createEvent("nestedInBatch", new JSONObject().put("address", nested))));
        qg.setCustomUserParameters(new JSONObject().put("address", nested));
        qg.logEvent("flat", new JSONObject().put("city", "Pune"));

        JSONObject batch = upload();
        // Of the four calls only the flat event survives, so the batch holds one event.
        assertEquals(1, batch.getJSONArray("events").length());
        assertEquals("Pune", event(batch, "flat").getJSONObject("parameters").getString("city"));
        // The profile part is uploaded, but the nested address key is left out of it.
        assertFalse(batch.getJSONObject("profiles").has("address"));
    }
}
