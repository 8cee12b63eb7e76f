/*
 * STAND-IN for the camera SDK's sound-wave Wi-Fi setup (README: Stand-ins): plays the network
 * name and password as a tone sequence, one tone for each character, until stopped.
 */
package com.velrevia.tools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class HiSinVoiceData {
    private String text = "";
    private volatile Thread player;

    public HiSinVoiceData(Context context) {
    }

    public void setValue(String ssid, String password) {
        text = ssid + "\n" + password;
    }

    public void startSinVoice() {
        stopSinVoice();
        final String toSend = text;
        Thread t = new Thread(() -> {
            int rate = 16000;
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, rate, AudioTrack.MODE_STREAM);
            track.play();
            short[] tone = new short[rate / 10];
            while (player == Thread.currentThread()) {
                for (int c = 0; c < toSend.length() && player == Thread.currentThread(); c++) {
                    double freq = 1000 + (toSend.charAt(c) & 0x7F) * 30;
                    for (int i = 0; i < tone.length; i++)
                        tone[i] = (short) (Math.sin(2 * Math.PI * freq * i / rate) * 12000);
                    track.write(tone, 0, tone.length);
                }
            }
            track.stop();
            track.release();
        });
        player = t;
        t.start();
    }

    public void stopSinVoice() {
        player = null;
    }
}
