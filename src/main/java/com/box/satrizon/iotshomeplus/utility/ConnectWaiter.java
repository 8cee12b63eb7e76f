/*
 * Waits on a background thread for a target session to appear in the shared network client, then
 * reports the outcome to a listener on the activity's UI thread. start launches the polling loop,
 * which sleeps 100 ms per tick and classifies each looked-up session; stop sets a cancel flag,
 * interrupts the thread and drops it. The polling thread writes the result, result type and
 * deadline before posting the UI callback that reads them.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.app.Activity;

import app.device.NetClient;

import com.box.satrizon.netservice.GuardedConnection.SessionData;

public class ConnectWaiter {
    public int timeoutMs;
    private SessionData target;
    private SessionData result;
    private int resultType;
    private Activity activity;
    private NetClient.ConnectListener listener;
    /**
     * Identifies the current poll; a loop whose thread no longer matches after a stop or a restart
     * exits without posting any callback.
     */
    private volatile Thread thread;
    private volatile boolean cancelled;
    private int deadlineMs;
    private int fallbackType;

    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            result = null;
            deadlineMs = 0;
            resultType = 0;
            int outcome = -1;
            SessionData inspected = null;
            NetClient client = NetClient.getInstance();
            // Because the counter starts at 30, the first lookup runs on tick 17, about 1.7 s in,
            // and the regular 46-tick spacing follows from there.
            int lookupInterval = 30;
            int elapsedTicks = 0;
            // Poll the client every 46 ticks until a usable session appears or 460 ticks have passed
            while (!Thread.interrupted() && !cancelled && outcome < 0 && thread == Thread.currentThread()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (cancelled || outcome >= 0) break;
                if (lookupInterval == 0) {
                    inspected = client.findNode(target);
                    if (inspected != null) {
                        // The checks run in this order, so a session that is active and visible
                        // reports 1 even if it is also enabled. A found session that matches none
                        // of them leaves the loop polling.
                        if (inspected.active && inspected.visible) {
                            outcome = 1;
                        } else if (inspected.selected && inspected.hidden) {
                            outcome = 3;
                        } else if (inspected.enabled) {
                            outcome = 2;
                        }
                    }
                    if (cancelled || outcome >= 0) break;
                }
                lookupInterval++;
                if (lookupInterval > 30+15) lookupInterval = 0;
                elapsedTicks++;
                // After 461 ticks, roughly 46 s, the wait ends with outcome 0, which takes the
                // fallback path.
                if (elapsedTicks > 460) outcome = 0;
                if (cancelled || outcome >= 0) break;
            }
            if (outcome >= 0 && thread == Thread.currentThread()) {
                if (outcome > 0) {
                    result = inspected;
                    deadlineMs = timeoutMs+10000;
                    resultType = outcome;
                    if (activity == null) return;
                    activity.runOnUiThread(successTask);
                } else {
                    // On timeout the listener gets the original target and the caller's fallback
                    // type, with a deadline 10000 ms past timeoutMs.
                    result = target;
                    deadlineMs = timeoutMs+10000;
                    resultType = fallbackType;
                    if (activity == null) return;
                    activity.runOnUiThread(failTask);
                }
            }
        }
    };
    Runnable successTask = new Runnable() {
        @Override
        public void run() {
            if (listener!=null)
                listener.onConnectComplete(result, resultType);
        }
    };
    Runnable failTask = new Runnable() {
        @Override
        public void run() {
            if (listener!=null)
                listener.onConnectFail(deadlineMs, result, resultType);
        }
    };

    public ConnectWaiter(Activity activity, int timeout_ms, SessionData target_data, int fallback_type, long[] target_uids, NetClient.RecvListener recv_listener, NetClient.ConnectListener conn_listener) {
        this.activity = activity;
        timeoutMs = timeout_ms;
        target = target_data;
        result = null;
        fallbackType = fallback_type;
        listener = conn_listener;
    }
    public boolean isRunning() {
        return (thread!=null && thread.isAlive());
    }
    /**
     * Refuses to start without an activity or a target, or while a previous poll thread is still
     * alive; otherwise it clears the cancel flag and starts a fresh thread.
     */
    public boolean start() {
        if (activity==null||target==null) return false;
        if (thread!=null && thread.isAlive()) return false;
        cancelled = false;
        thread = new Thread(pollTask);
        thread.start();
        return true;
    }
    public void stop() {
        if (thread!=null && thread.isAlive()) {
            cancelled = true;
            thread.interrupt();
        }
        thread = null;
    }
}
