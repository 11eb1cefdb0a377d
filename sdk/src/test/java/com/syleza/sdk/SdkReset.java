package com.syleza.sdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.syleza.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's singletons, upload timer and background work outlive a test's Application, and the
 * JVM's default exception handler and the stand-in's routing are shared by every test class: each
 * test starts with reset() and ends with drain(), so nothing of one test reaches into the next.
 */
final class SdkReset {
    private static Thread.UncaughtExceptionHandler handler;

    /** Starts the SDK's singletons anew, with no upload timer, and the stand-in server. */
    static StubServer reset() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        setStatic(QG.class, "qg", null);
        setStatic(QG.class, "inApp", null);
        setStatic(QG.class, "requestInFlight", false);
        setStatic(InAppManager.class, "instance", null);
        setStatic(AIQP.class, "initialized", false);
        setStatic(AIQP.class, "fetchConfigRunnable", null);
        // JobIntentService keeps the JobScheduler of the first test that enqueued to a service.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        NotificationJobIntentService.clearData();
        AiqInbox.clearAiqInbox();
        QG.enablePushBooster = false;
        AiqInbox.recordLimit = 50;
        SdkUtils.scheduledFuture = SdkUtils.getScheduler().schedule(() -> { }, 1, TimeUnit.DAYS);
        return StubServer.start();
    }

    /**
     * Stops the upload timer and the notification frame loops, and waits for the SDK's background
     * work (AIQP's fetch, a running upload tick, AsyncTasks) while the stand-in still answers. What
     * that work posted to the main looper is dropped with the looper after the test.
     */
    static void drain() throws Exception {
        // Left cancelled, not null, so that no QG or job made meanwhile starts another timer.
        if (SdkUtils.scheduledFuture != null) {
            SdkUtils.scheduledFuture.cancel(false);
        }
        Field aiqp = AIQP.class.getDeclaredField("handler");
        aiqp.setAccessible(true);
        CountDownLatch fetched = new CountDownLatch(1);
        if (aiqp.get(null) != null && ((Handler) aiqp.get(null)).post(fetched::countDown)) {
            fetched.await(30, TimeUnit.SECONDS);
        }
        SdkUtils.getScheduler().submit(() -> { }).get(30, TimeUnit.SECONDS);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; pool.getActiveCount() > 0 || !pool.getQueue().isEmpty(); i++) {
            // Again each time: work still running may start a frame loop, setting its flag anew.
            NotificationJobIntentService.clearData();
            if (i == 1500) {
                throw new AssertionError("the SDK's background work is still running");
            }
            Thread.sleep(20);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
