/*
 * STAND-IN for the native video encoder's output hook (README: Stand-ins): FFEncoder hands each
 * encoded frame to the listener set here.
 */
package com.box.satrizon.Native;

public class FFEncoderAgent {

    public interface OnEncodeDataListener {
        void OnEncodeData(byte[] buf, int length);
    }

    private static final FFEncoderAgent instance = new FFEncoderAgent();
    private volatile OnEncodeDataListener listener;

    public static FFEncoderAgent getInstance() {
        return instance;
    }

    public void setOnEncodeDataListener(OnEncodeDataListener listener) {
        this.listener = listener;
    }

    void deliver(byte[] buf, int length) {
        OnEncodeDataListener l = listener;
        if (l != null)
            l.OnEncodeData(buf, length);
    }
}
