/*
 * A Runnable posted to the main looper that starts a one-second-interval countdown for a matched
 * campaign and stores it in manager.displayTimer, where a later match can cancel it.
 */
package com.syleza.sdk;

import org.json.JSONObject;

class InAppDisplayTask implements Runnable {
    final InAppManager manager;
    final int delayMillis;
    final JSONObject campaign;

    InAppDisplayTask(InAppManager manager, int delayMillis, JSONObject campaign) {
        this.manager = manager;
        this.delayMillis = delayMillis;
        this.campaign = campaign;
    }

    @Override
    public void run() {
        manager.displayTimer = new InAppCountdownTimer(this, delayMillis, 1000);
        manager.displayTimer.start();
    }
}
