/*
 * STAND-IN for the mobile echo canceller library (README: Stand-ins; its names are those the
 * caller uses). It cancels nothing: the far-end sound is taken and dropped, and the near-end
 * sound is passed on unchanged.
 */
package com.android.webrtc.audio;

public class MobileAEC {
    /** Sampling frequencies. */
    public enum c { a, b }

    /** Aggressiveness. */
    public enum b { a, b, c, d }

    private boolean running = true;

    public MobileAEC(c frequency) {
    }

    public MobileAEC a(b mode) {
        return this;
    }

    public MobileAEC b() {
        return this;
    }

    /** Far-end sound. */
    public void a(byte[] farEnd, int length) {
    }

    /** Near-end sound in, echo-cancelled sound out (count samples). */
    public void a(byte[] nearEnd, byte[] noiseFree, byte[] out, short count, short delayMs) {
        if (running)
            System.arraycopy(nearEnd, 0, out, 0, Math.min(Math.min(nearEnd.length, out.length), count * 2));
    }

    public void a() {
        running = false;
    }
}
