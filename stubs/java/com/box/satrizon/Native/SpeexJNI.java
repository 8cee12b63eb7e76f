/*
 * STAND-IN for the native Speex noise suppressor (README: Stand-ins): a noise gate on 8 kHz
 * 16-bit sound, silencing samples quieter than a small threshold, in place.
 */
package com.box.satrizon.Native;

public class SpeexJNI {
    private static final int THRESHOLD = 200;
    private boolean ready;

    public void init() {
    }

    public void InitAudioDeNose() {
        ready = true;
    }

    public void AudioDeNose8K(byte[] pcm) {
        if (!ready)
            return;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) (pcm[i] & 0xFF | pcm[i + 1] << 8);
            if (Math.abs(s) < THRESHOLD) {
                pcm[i] = 0;
                pcm[i + 1] = 0;
            }
        }
    }

    public void ExitAudioDeNose() {
        ready = false;
    }
}
