package com.syleza.sdk;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Cycles through the notification views until the time budget runs out or
 * GcmNotificationIntentService.running is cleared.
 */
class AnimationTask extends AsyncTask {
    final GcmNotificationIntentService service;

    AnimationTask(GcmNotificationIntentService service) {
        this.service = service;
    }

    protected Void runAnimation(JSONObject... jsonObjects) {
        try {
                // Only the first payload is used.
                JSONObject payloadDataObject = jsonObjects[0];
                NotificationView v = new NotificationView(service, service.layout, "basic");
                v.configure(payloadDataObject);

                // If the payload has no "animation" object, the calls below throw, and the catch
                // ends the task.
                JSONObject animationInfo = payloadDataObject.optJSONObject("animation");

                // The defaults are 15 seconds and 200 ms per frame.
                int animationTime = animationInfo.optInt("secondsToRun", 15);
                int millisecondsToRefresh = animationInfo.optInt("millisecondsToRefresh", 200);

                List<NotificationView> list = service.createViews(payloadDataObject);

                if (GcmNotificationIntentService.running) {
                    v.update();
                }
                SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION,"running animation");

                // Example: 15 s, 200 ms and 3 views give 15000 / 600 = 25 cycles, about 15 s in
                // total. An empty list divides by zero here, and the catch ends the task.
                int cycles = (animationTime * 1000) / (list.size() * millisecondsToRefresh);
                // running is checked before every frame, so clearing it elsewhere stops the
                // animation within one frame.
                for (int token = 0; token < cycles && GcmNotificationIntentService.running; token++) {
                    for (int i = 0; i < list.size() && GcmNotificationIntentService.running; i++) {
                        NotificationView v1 = list.get(i);
                        v1.update();
                        try {
                            Thread.sleep(millisecondsToRefresh);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and the loop keeps going.
                            SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION,"Thread interrupted");
                        }
                    }
                }
                // Clears the flag so other code can see that the animation has finished.
                GcmNotificationIntentService.running = false;
        }
        catch (Exception e)
        {
            SdkUtils.log(LogType.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION, "exception " + e);

        }
        return null;
    }



    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only if the caller passed an array whose runtime type is JSONObject[].
        return runAnimation((JSONObject[]) params);
    }
}
