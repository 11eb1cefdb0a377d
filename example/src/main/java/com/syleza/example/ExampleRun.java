package com.syleza.example;

import android.os.Looper;

import com.syleza.sdk.QG;
import com.syleza.stubs.StubServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example app under Robolectric against the stand-in server (com.syleza.stubs.StubServer)
 * and prints the requests the server received. Not a test: README.md names the command that runs it
 * (mvn -q -pl example -am verify -Pexample).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Before the Application starts: initializeSdk fetches the remote config at once.
        server = StubServer.start();
        server.answer("cdn.config-host.example", "/config/android/" + ExampleApp.APP_ID + ".json", 200, "{}");
        server.answer("api.analytics.example", "/qga/batch/", 200, "{}");
    }

    @Test
    public void run() throws InterruptedException {
        // ExampleApp has called initializeSdk: the launch events are logged a second after the
        // remote config has come, then the user opens MainActivity.
        awaitUpload("app_launched");
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitUpload("product_viewed");

        System.out.println();
        System.out.println("Requests the stand-in server received:");
        for (StubServer.Request request : server.requests()) {
            System.out.println(request.method + " " + request.host + request.path
                    + (request.query == null ? "" : "?" + request.query));
            if (!request.body.isEmpty()) {
                System.out.println("    " + request.body);
            }
        }
        server.close();
        Assert.assertTrue("the stand-in server got no launch events", uploaded("app_launched"));
        Assert.assertTrue("the stand-in server got no product_viewed", uploaded("product_viewed"));
    }

    /** Waits until an upload holds text; flush uploads what is queued instead of the 15-second tick. */
    private static void awaitUpload(String text) throws InterruptedException {
        for (int wait = 0; wait < 60 && !uploaded(text); wait++) {
            runLooper(500);
            // QG.getInstance before initializeSdk has stored the ids reports a developer error; AIQP's
            // fetch starts only once they are stored.
            if (server.await("config.vendor.example", "/api/v1.0/user_config", 0) != null) {
                QG.getInstance(RuntimeEnvironment.getApplication()).flush();
            }
        }
    }

    private static boolean uploaded(String text) {
        for (StubServer.Request request : server.requests()) {
            if (request.path.equals("/qga/batch/") && request.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, its clock in step with real time, for millis. */
    private static void runLooper(long millis) throws InterruptedException {
        for (long run = 0; run < millis; run += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
