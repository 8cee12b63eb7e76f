/*
 * STAND-IN for the camera SDK's native audio coders (README: Stand-ins). G711Encode is mu-law;
 * G726Encode packs each 16-bit sample into a 2-bit step of a simple adaptive quantiser, standing
 * in for G.726 at 16 kbit/s (4 samples a byte).
 */
package com.velrevia.coder;

public class HiAudioSDK {
    public static final int G726_16 = 2;
    public static final int AUDIO_ENCODING_LINEAR = 3;

    private static int step = 64;
    private static int predicted = 0;

    public static int G726Init(int rate, int encoding) {
        step = 64;
        predicted = 0;
        return 0;
    }

    public static int G726DeInit() {
        return 0;
    }

    /** Encodes size bytes of 16-bit PCM into out; the length written goes to outLen[0]. */
    public static int G726Encode(byte[] pcm, int size, byte[] out, int[] outLen) {
        int samples = size / 2, n = 0;
        for (int i = 0; i < samples && i / 4 < out.length; i++) {
            int s = (short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8);
            int diff = s - predicted;
            int code = (diff < 0 ? 2 : 0) | (Math.abs(diff) > step ? 1 : 0);
            predicted += (diff < 0 ? -1 : 1) * ((code & 1) != 0 ? step * 2 : step / 2);
            step = Math.max(16, Math.min(8192, (code & 1) != 0 ? step * 3 / 2 : step * 7 / 8));
            if (i % 4 == 0)
                out[i / 4] = 0;
            out[i / 4] |= (byte) (code << (2 * (i % 4)));
            n = i / 4 + 1;
        }
        if (outLen != null && outLen.length > 0)
            outLen[0] = n;
        return n;
    }

    /** Mu-law: one byte for each of the count 16-bit samples. */
    public static int G711Encode(byte[] pcm, byte[] out, int count) {
        for (int i = 0; i < count; i++) {
            int s = (short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8);
            int sign = s < 0 ? 0x80 : 0;
            int m = Math.min(Math.abs(s), 32635) + 0x84;
            int exp = 7;
            for (int mask = 0x4000; (m & mask) == 0 && exp > 0; mask >>= 1)
                exp--;
            out[i] = (byte) ~(sign | exp << 4 | (m >> (exp + 3)) & 0x0F);
        }
        return count;
    }
}
