package com.syleza.sdk;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs a notification animation off the main thread, cycling the service's frames until time runs
 * out or the service's shared animationRunning flag is cleared.
 */
class AnimationTask extends AsyncTask<JSONObject, Void, Void> {

    @Override
    protected Void doInBackground(JSONObject... jsonObject) {
        try {
            JSONObject payload = jsonObject[0];

            NotificationAnimator notificationAnimator = new NotificationAnimator(service, service.notificationId,
                    "basic");


            notificationAnimator.build(payload);

            JSONObject animationPayload = payload.optJSONObject("animation");

            // Payload must hold an "animation" object; without it the exception is only logged and
            // nothing animates.
            int totalTime = animationPayload.optInt("secondsToRun", 15);
            int refreshRate = animationPayload.optInt("millisecondsToRefresh", 200);
            List<NotificationAnimator> animationLoop = service.buildAnimationFrames(payload);

            if(GcmNotificationIntentService.animationRunning) {
                notificationAnimator.show();
            }

            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "running animation");

            //Total time defaults to 15 seconds and time for each frame to 200ms
            int iterations = (totalTime * 1000) / (refreshRate * animationLoop.size());


            for (int i = 0; i < iterations && GcmNotificationIntentService.animationRunning; i++) {

                for (int j = 0; j < animationLoop.size() && GcmNotificationIntentService.animationRunning; j++) {
                    animationLoop.get(j).show();
                    try {
                        Thread.sleep(refreshRate);
                    } catch (InterruptedException ex) {
                        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "Thread interrupted");
                    }
                }
            }
            GcmNotificationIntentService.animationRunning = false;
        } catch (Exception e) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "exception "+ e);
        }
        return null;
    }

    final GcmNotificationIntentService service;

    AnimationTask(GcmNotificationIntentService s) {
        service = s;
    }

}
