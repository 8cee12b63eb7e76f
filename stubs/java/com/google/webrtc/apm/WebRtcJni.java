/*
 * STAND-IN for the WebRTC audio processing library (README: Stand-ins; its names are those the
 * caller uses). b is the echo canceller and a the noise suppressor; both pass the microphone
 * sound on unchanged.
 */
package com.google.webrtc.apm;

public class WebRtcJni {

    /** Noise suppressor. */
    public static class a {
        public a(int sampleRate, boolean enabled, int level) {
        }

        public short[] a(short[] mic, short[] processed, int length, int delayMs) {
            return (processed != null ? processed : mic).clone();
        }

        /** Far-end (played) sound. */
        public void a(short[] ref, int length) {
        }

        public void a() {
        }
    }

    /** Echo canceller. */
    public static class b {
        public b(int sampleRate, int mode) {
        }

        public short[] a(short[] mic, int delayMs) {
            return mic.clone();
        }

        public void a() {
        }
    }
}
