/*
 * Tests the push path end to end, from a received payload to the notification posted in
 * Robolectric's NotificationManager shadow, and what each tap then does. The RecordingJobScheduler
 * shadow captures every JobWorkItem that NotificationJobIntentService enqueues. runJobs then binds
 * the service and feeds it those items through a fake IJobCallback, in the same order and manner
 * as JobScheduler. Taps fire the posted PendingIntents and run the work that follows. Uploads are
 * checked among the requests the StubServer received. The static work list is shared by the
 * shadow, the job callbacks and the tests, so setUp clears it and every access to it is
 * synchronized.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;
import com.syleza.sdk.setup.SdkInitializer;
import com.syleza.stubs.StubServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Push notifications from the message to what is posted, and what each tap does, with the work
 * run by NotificationJobIntentService as JobScheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.RecordingJobScheduler.class)
public class PushTest {
    /**
     * The batch host receives analytics uploads; the assets host serves the images, GIFs and
     * dynamic configs the pushes point at.
     */
    private static final String BATCH_HOST = "api.analytics.example";
    private static final String ASSETS_HOST = "cdn.config-host.example";
    // The stand-in's text bodies are sent as UTF-8: a 1x1 BMP is plain ASCII. The GIF goes as bytes:
    // two 1x1 frames of 100 ms each (a graphic control block, then the image), black, then grey
    // (\114 codes colour 1 where \104 codes 0).
    private static final String BMP = "BM:\0\0\0\0\0\0\0\66\0\0\0(\0\0\0\1\0\0\0\1\0\0\0\1\0\30\0"
            + "\0\0\0\0\4\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0 @`\0";
    private static final String GIF_FRAME = "\41\371\4\0\12\0\7\0" + "\54\0\0\0\0\1\0\1\0\0\2\2\104\1\0";
    /**
     * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the octal escapes become
     * those byte values; UTF-8 would turn any char above 127 into two bytes.
     */
    private static final byte[] GIF = ("GIF89a\1\0\1\0\302\0\0" + "\0\0\0\177\177\177" + "\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0" + GIF_FRAME + GIF_FRAME.replace('\104', '\114') + ";").getBytes(StandardCharsets.ISO_8859_1);

    /** JobScheduler keeps the work enqueued to it; runJobs() hands it out as Android does. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the scheduler shadow and the test's callbacks see the same list. The service
         * dequeues on its own thread, so each access locks on the list itself.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        /**
         * enqueue(JobInfo, JobWorkItem) exists from API 26, so the shadow applies only from there.
         */
        @Implementation(minSdk = 26)
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(item);
            }
            // The item is still passed to the base shadow, so the scheduler's own record of the
            // job stays as usual.
            return super.enqueue(job, item);
        }
    }

    private StubServer server;
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        server = SdkReset.reset();
        // The list is static and outlives each test, so work left by an earlier test would
        // otherwise run here.
        RecordingJobScheduler.work.clear();
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        SdkReset.drain();
        server.close();
    }

    /**
     * Binds a new service and starts a job whose parameters hand out the recorded work until none
     * is left; work enqueued after that gets a new job, as with JobScheduler.
     */
    private void runJobs() throws Exception {
        // Each pass runs one job to exhaustion. Work enqueued after that job's dequeue returned
        // null is left over, and the loop starts a new job for it.
        while (!RecordingJobScheduler.work.isEmpty()) {
            // JobIntentService's onBind returns its job engine's binder from API 26; wrapping it
            // as IJobService lets the test call startJob as the system would.
            IJobService service = IJobService.Stub.asInterface(
                    Robolectric.buildService(NotificationJobIntentService.class).create().get().onBind(new Intent()));
            // Counted down when a dequeue finds the list empty, which is the service's sign that
            // it has taken every item.
            final CountDownLatch drained = new CountDownLatch(1);
            IJobCallback callback = new JobCallback() {
                @Override
                public JobWorkItem dequeueWork(int jobId) {
                    synchronized (RecordingJobScheduler.work) {
                        if (RecordingJobScheduler.work.isEmpty()) {
                            drained.countDown();
                            return null;
                        }
                        // Items are handed out oldest first, in the order they were enqueued.
                        return RecordingJobScheduler.work.remove(0);
                    }
                }
            };
            // The callback's binder is how the service's dequeueWork and completeWork calls reach
            // the fake; 1000 is the job id passed back in those calls.
            service.startJob(new JobParameters(callback.asBinder(), null, 1000, PersistableBundle.EMPTY, null,
                    null, 0, false, false, false, null, null, null));
            // Polls every 10 ms while idling the main looper, so main-thread tasks posted by the
            // work can run. After 2000 polls, at least 20 s, the test fails with "work not done".
            for (int i = 0; !drained.await(10, TimeUnit.MILLISECONDS); i++) {
                assertTrue("work not done", i < 2000);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A last idle runs what the final items posted to the main thread after the drain.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * completeWork returns true and the other callbacks do nothing; dequeueWork stays abstract so
     * each job supplies its own.
     */
    private abstract static class JobCallback extends IJobCallback.Stub {
        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int policy) {
        }
    }

    /** Starts the SDK as an app does, and waits for its defaults, which follow the remote config. */
    private void initializeSdk() throws Exception {
        // Waits for the appId pref, polling up to 100 times with an idle and 50 ms between, about
        // 5 s. It returns without failing if the pref is never set.
        QG.initializeSdk(app, "app1", "sender1");
        for (int i = 0; i < 100 && SdkUtils.getStringPref(app, "appId", "").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Title and message are derived from the id, so push(1, ...) shows "Title 1" and "Message 1".
     */
    private static JSONObject push(long id, String type) throws Exception {
        return new JSONObject().put("source", "QG").put("notificationId", id).put("type", type)
                .put("title", "Title " + id).put("message", "Message " + id);
    }

    private void receive(JSONObject payload) throws Exception {
        // The payload goes in as a JSON string; runJobs then runs the work this enqueues, so the
        // notification is posted before receive returns.
        QG.getInstance(app).handleRemoteMessagePayload(payload.toString());
        runJobs();
    }

    /** A tap as the notification shade makes it: the PendingIntent's broadcast, then its work. */
    private void tap(PendingIntent intent) throws Exception {
        // Sending delivers the broadcast; the idle lets its receiver run and enqueue work, and
        // runJobs runs that work.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
    }

    private static String deepLink(Notification notification) {
        // The deep link is read from the Intent saved inside the content PendingIntent's shadow.
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("deepLink");
    }

    /** The notification once it is posted under this id, as animations post from their own thread. */
    private Notification posted(int id) throws Exception {
        // Polls up to 100 times, 50 ms apart, and returns null if nothing is posted under the id.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(id) == null; i++) {
            Thread.sleep(50);
        }
        return shadowOf(manager).getNotification(id);
    }

    private static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        // A null actions array gives ""; otherwise the titles are joined with commas, as in
        // "Prev,Next".
        for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
            titles.append(i == 0 ? "" : ",").append(notification.actions[i].title);
        }
        return titles.toString();
    }

    /** Flushes the batch until an upload carries the text. */
    private StubServer.Request uploaded(String text) throws Exception {
        // Each attempt flushes, idles and searches every request recorded so far on the batch
        // host. There are up to 100 attempts 100 ms apart; null means no upload ever carried the
        // text.
        for (int i = 0; i < 100; i++) {
            QG.getInstance(app).flush();
            shadowOf(Looper.getMainLooper()).idle();
            for (StubServer.Request request : server.requests()) {
                if (request.host.equals(BATCH_HOST) && request.body.contains(text)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void remoteMessageIsShownByTheJobServiceAndLogged() throws Exception {
        initializeSdk();
        Bundle data = new Bundle();
        // "from" names the same sender id given to initializeSdk, and the push JSON rides under
        // "message", as it arrives from Firebase.
        data.putString("from", "sender1");
        data.putString("message", push(1, "basic").toString());
        assertTrue(QG.getInstance(app).handleRemoteMessage(new RemoteMessage(data)));
        runJobs();

        // A basic push is posted under its own notificationId, here 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(uploaded("notification_displayed"));
    }

    @Test
    public void everyTypePostsItsNotification() throws Exception {
        server.answer(ASSETS_HOST, "/img.bmp", 200, BMP);
        server.answer(ASSETS_HOST, "/a.gif", 200, GIF);
        String image = "https://" + ASSETS_HOST + "/img.bmp";
        // The dynamic config served for case 111 names screen v1, and its views map includes u1 as
        // the BMP address.
        JSONObject dynamic = new JSONObject().put("screens", new JSONArray().put("v1"))
                .put("values", new JSONObject().put("v1", "0_0_0_0_0_i_0_0_k1"))
                .put("views", new JSONObject().put("k1", "url_u1").put("u1", image));
        server.answer(ASSETS_HOST, "/dynamic.json", 200, dynamic.toString());
        JSONArray items = new JSONArray();
        for (int i = 0; i < 3; i++) {
            items.put(new JSONObject().put("image", image).put("title", "Item " + i));
        }
        JSONObject frames = new JSONObject().put("images", new JSONArray().put(image).put(image))
                .put("secondsToRun", 30).put("millisecondsToRefresh", 100);
        JSONArray buy = new JSONArray().put(new JSONObject().put("id", "1").put("text", "Buy"));
        // Each case pairs a payload with the comma-joined action titles its notification must
        // show; "" means no actions.
        Object[][] cases = {
                {push(100, "basic").put("bigImageUrl", image).put("actions", buy), "Buy"},
                {push(101, "basic").put("bigImageUrl", "https://" + ASSETS_HOST + "/a.gif"), ""},
                {push(102, "banner").put("imageUrl", image), ""},
                {push(103, "copyText"), ""},
                {push(104, "fetchEmail"), ""},
                {push(105, "fetchPhone"), ""},
                {push(106, "carousel").put("carousel", items), "Prev,Next"},
                {push(107, "slider").put("slider", items), "Prev,Next"},
                {push(108, "animation").put("animation", frames), ""},
                {push(109, "internalGif").put("internalGif", frames), "Pause"},
                {push(110, "gif").put("gif", frames), "Play"},
                {push(111, "dynamic").put("dynamic", "https://" + ASSETS_HOST + "/dynamic.json"), "Next,Dismiss"},
        };
        for (Object[] test : cases) {
            JSONObject payload = (JSONObject) test[0];
            String type = payload.getString("type");
            receive(payload);
            // The rich types share RICH_NOTIFICATION_ID; the five listed types post under their
            // notificationId.
            boolean rich = !Arrays.asList("basic", "banner", "copyText", "fetchEmail", "fetchPhone").contains(type);
            // A picture is expected for every type but carousel when the payload has an image key,
            // its own type key or a dynamic URL. For example, banner has imageUrl, so true;
            // copyText has none, so false; slider has its "slider" key, so true.
            boolean picture = !type.equals("carousel") && (payload.has("bigImageUrl") || payload.has("imageUrl")
                    || payload.has(type) || payload.has("dynamic"));
            // Animations post from their own thread, the animation type a still first.
            Notification notification = null;
            // Waits up to 100×50 ms for a posted notification whose picture presence matches, so
            // the animation's first still does not satisfy a case that expects a picture later.
            for (int i = 0; i < 100; i++) {
                notification = shadowOf(manager).getNotification(rich ? NotificationRenderer.RICH_NOTIFICATION_ID : payload.getInt("notificationId"));
                if (notification != null && picture == (notification.extras.get(Notification.EXTRA_PICTURE) != null)) {
                    break;
                }
                Thread.sleep(50);
            }
            assertNotNull(type, notification);
            assertEquals(type, test[1], actions(notification));
            assertEquals(type, picture, notification.extras.get(Notification.EXTRA_PICTURE) != null);
            // Only case 101 puts a GIF in bigImageUrl.
            if (payload.optString("bigImageUrl").endsWith(".gif")) {
                // A GIF in a basic push draws each of its frames.
                Set<Integer> colours = new HashSet<>();
                // Samples pixel (0,0) of the posted picture every 20 ms, up to 100 times, until
                // two different colours have been seen; one colour means the frames were not
                // cycled.
                for (int i = 0; i < 100 && colours.size() < 2; i++) {
                    colours.add(((Bitmap) shadowOf(manager).getNotification(101).extras.get(Notification.EXTRA_PICTURE)).getPixel(0, 0));
                    Thread.sleep(20);
                }
                assertEquals(2, colours.size());
            }
            // Stops the frame loops, which look at their flag between frames.
            NotificationJobIntentService.clearData();
            // Gives running frame loops 300 ms to see the cleared flag before every notification
            // is cancelled for the next case.
            Thread.sleep(300);
            manager.cancelAll();
        }
    }

    @Test
    public void gifPlaysAndPausesThroughTheReceiver() throws Exception {
        JSONObject frames = new JSONObject().put("images", new JSONArray().put("https://" + ASSETS_HOST + "/1.png"))
                .put("secondsToRun", 30).put("millisecondsToRefresh", 1000);
        receive(push(12, "gif").put("gif", frames));
        Notification notification = posted(NotificationRenderer.RICH_NOTIFICATION_ID);
        // The GIF type first posts with Play as its only action.
        assertEquals("Play", actions(notification));

        // Tapping Play reposts the notification with Pause; the notification is re-read on each
        // poll because the old object keeps the old actions.
        tap(notification.actions[0].actionIntent);
        for (int i = 0; i < 100 && !"Pause".equals(actions(notification)); i++) {
            Thread.sleep(50);
            notification = shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID);
        }
        assertEquals("Pause", actions(notification));

        // After Pause is tapped, waiting 1500 ms, longer than the 1000 ms refresh, shows that no
        // frame update has brought back Pause.
        tap(notification.actions[0].actionIntent);
        Thread.sleep(1500);
        assertEquals("Play", actions(shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID)));
    }

    @Test
    public void phoneFormFromTheNotificationSetsTheNumberAndClosesIt() throws Exception {
        initializeSdk();
        receive(push(13, "fetchPhone"));
        // Tapping opens the reply form but leaves the notification posted.
        tap(shadowOf(manager).getNotification(13).contentIntent);
        assertNotNull(shadowOf(manager).getNotification(13));

        Intent form = shadowOf(app).getNextStartedActivity();
        // The form is built from the exact Intent that the tap started.
        QuickReplyActivity activity = Robolectric.buildActivity(QuickReplyActivity.class, form).setup().get();
        ((EditText) activity.findViewById(R.id.qg_reply_input)).setText("+15550100");
        activity.findViewById(R.id.qg_reply_send).performClick();
        // Sending finishes the form, cancels notification 13 and queues the number for upload.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(manager).getNotification(13));
        assertNotNull(uploaded("+15550100"));
    }

    @Test
    public void pushTokenReachesTheUploadedProfileAsGcmId() throws Exception {
        // Made before the SDK registers, so the SDK's task reads this token instead of racing to make one.
        String token = InstanceID.getInstance(app).getToken("sender1", "GCM", null);
        initializeSdk();
        // uploaded searches for the exact JSON fragment "gcmId":"<token>", so the token must be
        // uploaded under that key.
        QG.logFcmId(app);
        assertNotNull(uploaded("\"gcmId\":\"" + token + "\""));
    }

    @Test
    public void oldGcmRegistrationCallUploadsTheTokenAsGcmId() throws Exception {
        // Stored ids, without a launch whose own registration would replace the gcmId queued here.
        QGUploadTest.start(app);
        // A token for sender5 is made before the call, so logGCMId can read it; the test then
        // looks for it under gcmId.
        String token = InstanceID.getInstance(app).getToken("sender5", "GCM", null);
        Utility.logGCMId(app, "sender5", "app1", SdkUtils.getUserId(app));
        assertNotNull(uploaded("\"gcmId\":\"" + token + "\""));
    }

    @Test
    public void screenUnlockResumesTheStoredGif() throws Exception {
        // SdkInitializer's static initialized flag persists across tests; it is set to false
        // through reflection before QG.getInstance is called.
        Field initialized = SdkInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        server.answer(ASSETS_HOST, "/a.gif", 200, GIF);
        // A GIF push stored under the "bgn" key must be posted again, under its id 14, when the
        // screen is unlocked.
        SdkUtils.putString("bgn", push(14, "basic").put("bigImageUrl", "https://" + ASSETS_HOST + "/a.gif").toString(), app);
        QG.getInstance(app);

        // ACTION_USER_PRESENT is what Android broadcasts on unlock. The idle delivers it, and
        // runJobs runs the work its receiver enqueues.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        assertNotNull(posted(14));
    }

    @Test
    public void repeatedNotificationIdAndRnoIsShownOnce() throws Exception {
        receive(push(2, "basic"));
        // All notifications are cancelled, so a count of 0 after the second receipt shows that the
        // repeat was not posted.
        manager.cancelAll();
        receive(push(2, "basic"));
        assertEquals(0, shadowOf(manager).size());

        // Adding rno 1 makes a new id and rno pair, so it is shown.
        receive(push(2, "basic").put("rno", 1));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void pushForAFasterNetworkIsDroppedOrShownAsTextOnly() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected mobile EDGE link, which is slower than the wifi
        // these pushes ask for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        // A push that needs wifi, without showTextOnly, is not posted at all.
        receive(push(3, "basic").put("networkType", "wifi"));
        assertEquals(0, shadowOf(manager).size());

        // With showTextOnly the push is posted without its picture.
        receive(push(4, "basic").put("networkType", "wifi").put("showTextOnly", true)
                .put("bigImageUrl", "https://" + ASSETS_HOST + "/big.bmp"));
        Notification notification = shadowOf(manager).getNotification(4);
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The big image was never even requested.
        for (StubServer.Request request : server.requests()) {
            assertFalse(request.path.equals("/big.bmp"));
        }
    }

    @Test
    public void carouselPagesWrapBothWays() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 3; i++) {
            items.put(new JSONObject().put("image", "https://" + ASSETS_HOST + "/" + i + ".png").put("title", "Item " + i));
        }
        receive(push(5, "carousel").put("carousel", items));
        Notification page = shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID);
        // The carousel opens at pos=0. Prev, the first action, wraps back to the last of the three
        // items, pos=2; Next, the second, then wraps from 2 to 0.
        assertTrue(deepLink(page).contains("pos=0"));

        tap(page.actions[0].actionIntent);
        page = shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID);
        assertTrue(deepLink(page).contains("pos=2"));

        tap(page.actions[1].actionIntent);
        page = shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID);
        assertTrue(deepLink(page).contains("pos=0"));
    }

    @Test
    public void clickLogsItSetsClickAttributionAndOpensTheDeepLink() throws Exception {
        initializeSdk();
        // With GA tracking on, a click must send a hit that carries this tracking id and the push
        // campaign source.
        QG.getInstance(app).enableGATrackingWithGAID("UA-1");
        receive(push(6, "basic").put("deepLink", "app://offer/6"));

        tap(shadowOf(manager).getNotification(6).contentIntent);
        // The click cancels the notification, opens the deep link as the started activity's data
        // and stores id 6 as the last clicked notification.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(Uri.parse("app://offer/6"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(6, new JSONObject(SdkUtils.getStringPref(app, "lastClickNotification", "{}")).getLong("id"));
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getSentHits();
        // Only the newest GA hit is checked; it must be the one the click sent.
        assertEquals("UA-1", hits.get(hits.size() - 1).get("&tid"));
        assertEquals("QGAndroidPushNotification", hits.get(hits.size() - 1).get("&cs"));
        assertNotNull(uploaded("notification_clicked"));
    }

    @Test
    public void dismissAndDeleteCancelTheRichNotificationAndItsChannel() throws Exception {
        JSONObject dynamic = new JSONObject().put("screens", new JSONArray().put("v1"))
                .put("values", new JSONObject().put("v1", "0_0_0_0_0_t_0_0_k1"))
                .put("views", new JSONObject().put("k1", "text"));
        server.answer(ASSETS_HOST, "/dynamic/7.json", 200, dynamic.toString());
        receive(push(7, "dynamic").put("dynamic", "https://" + ASSETS_HOST + "/dynamic/7.json"));
        Notification notification = shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID);
        // actions[1] is Dismiss, the second action of the dynamic type; it cancels the
        // notification and deletes channel AIQUA_ plus the notificationId.
        tap(notification.actions[1].actionIntent);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(manager).isChannelDeleted("AIQUA_7"));

        receive(push(8, "slider").put("slider", new JSONArray().put(new JSONObject().put("title", "Only"))));
        // The deleteIntent fires as when the user swipes the notification away, with the same
        // effect on notification and channel.
        tap(shadowOf(manager).getNotification(NotificationRenderer.RICH_NOTIFICATION_ID).deleteIntent);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(manager).isChannelDeleted("AIQUA_8"));
    }

    @Test
    public void storageKeepsTheNewestUpToTheLimitAndDropsExpired() throws Exception {
        QG qg = QG.getInstance(app);
        qg.enablePushNotificationStorage();
        qg.setMaxNumStoredNotifications(2);
        // Expiry is in epoch seconds, 60 s in the past, so push 10 is not stored. Of 11 to 13 the
        // limit of 2 keeps 12 and 13, oldest first.
        receive(push(10, "basic").put("expiry", System.currentTimeMillis() / 1000 - 60));
        for (long id = 11; id <= 13; id++) {
            receive(push(id, "basic"));
        }

        JSONArray stored = qg.getStoredNotifications();
        assertEquals(2, stored.length());
        assertEquals(12, stored.getJSONObject(0).getLong("notificationId"));
        assertEquals(13, stored.getJSONObject(1).getLong("notificationId"));
        // Deleting index 0 removes 12, which moves 13 to the front.
        qg.deleteNotificationAtIndex(0);
        assertEquals(13, qg.getStoredNotifications().getJSONObject(0).getLong("notificationId"));
    }
}
