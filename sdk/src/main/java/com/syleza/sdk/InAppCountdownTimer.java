/*
 * Waits out a campaign's display delay without acting on ticks, then shows the campaign on the
 * manager's current activity if that activity still exists and isn't hidden.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.os.CountDownTimer;

class InAppCountdownTimer extends CountDownTimer {
    final InAppDisplayTask task;

    InAppCountdownTimer(InAppDisplayTask task, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.task = task;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (task.manager.currentActivityRef == null) return;
        Activity activity = task.manager.currentActivityRef.get();
        if (activity != null && task.manager.isActivityAllowed(activity)) {
            task.manager.showCampaign(activity, task.campaign, true);
        }
    }
}
