/*
 * STAND-IN for the camera push service (README: Stand-ins): binding a phone token to a camera
 * gives a new session id, reported with result 0; unbinding forgets it.
 */
package com.velrevia.push;

import java.util.HashMap;
import java.util.Map;

public class HiPushSDK {

    public interface OnPushResult {
        void pushBindResult(int sessionId, int result, int devId);
    }

    private static final Map<Integer, String> bindings = new HashMap<>();
    private static int nextSession = 1;

    private final String token, uid;
    private final OnPushResult listener;

    public HiPushSDK(String token, String uid, String company, OnPushResult listener, String url) {
        this.token = token;
        this.uid = uid;
        this.listener = listener;
    }

    public void bind() {
        new Thread(() -> {
            int id;
            synchronized (bindings) {
                id = nextSession++;
                bindings.put(id, uid + "/" + token);
            }
            if (listener != null)
                listener.pushBindResult(id, 0, 0);
        }).start();
    }

    public void unbind(int sessionId) {
        synchronized (bindings) {
            bindings.remove(sessionId);
        }
    }
}
