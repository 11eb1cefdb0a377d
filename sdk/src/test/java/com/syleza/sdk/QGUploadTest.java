package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syleza.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start, events, profiles and the batch upload, as an app drives them through QG.
 */
@RunWith(RobolectricTestRunner.class)
public class QGUploadTest {
    private static final String API = "api.analytics.example";

    private StubServer server;
    static StubServer srv;
    private Application app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        setStatic(QG.class, "qg", null);
        setStatic(QG.class, "inApp", null);
        setStatic(InAppManager.class, "instance", null);
        if (SdkUtils.scheduledFuture != null) {
            SdkUtils.scheduledFuture.cancel(false);
            SdkUtils.scheduledFuture = null;
        }
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        srv = server;
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        server.close();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (AsyncTask results arrive there). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) { System.out.println("REQ " + srv.requests()); }
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void initializeSdkFetchesConfigAndUploadsLaunch() throws Exception {
        server.answer("cdn.config-host.example", "/config/android/app1.json", 200, "{\"pbMaxCampaigns\":2}");
        server.answer(API, "/batch", 200, "{}");
        QG.initializeSdk(app, "app1", "sender1");
        waitFor(() -> server.await("cdn.config-host.example", "/config/android/app1.json", 0) != null && QG.getInstance() != null);
        final StubServer.Request[] upload = new StubServer.Request[1];
        waitFor(() -> (upload[0] = server.await(API, "/batch", 0)) != null);
        System.out.println(server.requests());
        System.out.println(upload[0].headers);
    }
}
