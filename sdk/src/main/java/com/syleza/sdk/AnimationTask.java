/*
 * Runs a timed notification animation on a background thread. It first renders a "basic"
 * notification from the payload, then repeatedly renders the frame list that the service builds
 * from the same payload. It sleeps the configured refresh interval between frames. Every frame
 * checks the static NotificationJobIntentService.taskRunning flag, which is shared with the
 * service, and the task clears that flag when it finishes. runAnimation repeats the same steps
 * under a different log tag.
 */
package com.syleza.sdk;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs a notification animation off the main thread, cycling the service's frames until time runs
 * out or the service's shared taskRunning flag is cleared.
 */
class AnimationTask extends AsyncTask<JSONObject, Void, Void> {

    @Override
    protected Void doInBackground(JSONObject... jsonObject) {
        try {
            // Only the first JSONObject passed to execute is used. If the payload has no
            // "animation" object, or the frame list is empty, the resulting exception is caught
            // and logged and taskRunning is left as it was.
            JSONObject payload = jsonObject[0];

            NotificationRenderer notificationAnimator = new NotificationRenderer(service, "basic");


            notificationAnimator.setData(payload);

            JSONObject animationPayload = payload.optJSONObject("animation");

            int totalTime = animationPayload.optInt("secondsToRun", 15);
            int refreshRate = animationPayload.optInt("millisecondsToRefresh", 200);
            List<NotificationRenderer> animationLoop = NotificationJobIntentService.buildImageList(service, payload);

            // The static frame is drawn only while the shared flag is still set, so a cleared flag
            // skips even the first render.
            if(NotificationJobIntentService.taskRunning) {
                notificationAnimator.render();
            }

            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "running animation");

            //Total time defaults to 15 seconds and time for each frame to 200ms
            int iterations = (totalTime * 1000) / (refreshRate * animationLoop.size());


            for (int i = 0; i < iterations && NotificationJobIntentService.taskRunning; i++) {

                for (int j = 0; j < animationLoop.size() && NotificationJobIntentService.taskRunning; j++) {
                    animationLoop.get(j).render();
                    try {
                        Thread.sleep(refreshRate);
                    } catch (InterruptedException ex) {
                        SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "Thread interrupted");
                    }
                }
            }
            // Clearing the flag here tells every reader of taskRunning that the animation has
            // ended, whether it ran out of passes or was stopped.
            NotificationJobIntentService.taskRunning = false;
        } catch (Exception e) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkConstants.TAG, "exception "+ e);
        }
        return null;
    }

    /**
     * Passed both to the renderers and to buildImageList, so each frame is drawn through this
     * service.
     */
    final NotificationJobIntentService service;

    AnimationTask(NotificationJobIntentService s) {
        service = s;
    }

    protected Void runAnimation(JSONObject... jsonObjects) {
        try {
                JSONObject payloadDataObject = jsonObjects[0];
                NotificationRenderer renderer = new NotificationRenderer(service, "basic");
                renderer.setData(payloadDataObject);

                JSONObject animationInfo = payloadDataObject.optJSONObject("animation");

                int animationTime = animationInfo.optInt("secondsToRun", 15);
                int millisecondsToRefresh = animationInfo.optInt("millisecondsToRefresh", 200);

                List<NotificationRenderer> list = NotificationJobIntentService.buildImageList(service, payloadDataObject);

                if (NotificationJobIntentService.taskRunning) {
                    renderer.render();
                }
                SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION,"running animation");

                // Same pass count as in doInBackground; 10 s at 250 ms with 4 frames gives 10000 /
                // 1000 = 10 passes.
                int cycles = (animationTime * 1000) / (list.size() * millisecondsToRefresh);
                // taskRunning is checked before every frame, so clearing it elsewhere stops the
                // animation within one frame.
                for (int cycle = 0; cycle < cycles && NotificationJobIntentService.taskRunning; cycle++) {
                    for (int i = 0; i < list.size() && NotificationJobIntentService.taskRunning; i++) {
                        list.get(i).render();
                        try {
                            Thread.sleep(millisecondsToRefresh);
                        } catch (InterruptedException e) {
                            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION,"Thread interrupted");
                        }
                    }
                }
                NotificationJobIntentService.taskRunning = false;
        }
        catch (Exception e)
        {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, Keys.TAG_ANIMATION, "exception " + e);

        }
        return null;
    }

}
