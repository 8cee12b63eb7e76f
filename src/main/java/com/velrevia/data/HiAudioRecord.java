/*
 * Captures 8 kHz mono 16-bit PCM from the microphone and returns it raw or encoded by HiAudioSDK
 * as G.726 or G.711. init opens and starts the AudioRecord, prepares the encoder and buffers, and
 * sets mInitAudio. record reads and encodes one block per call and returns null until init has
 * succeeded. uninit stops the recorder, releases the G.726 encoder and clears the flag so init can
 * run again.
 */
package com.velrevia.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velrevia.base.HiLog;
import com.velrevia.coder.HiAudioSDK;

public class HiAudioRecord {
    private int audioType = 0;
    private AudioRecord record = null;
    /**
     * 输入采样率
     */
    private static final int SAMPLE_RATE_IN_HZ = 8000;

    /**
     * 输入单声道
     */
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    /***
     * 输入采样位数，16位
     */
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 输出返回的字节
     */
    private byte[] outBuffer;
    /**
     * Holds one 320-byte PCM block: 160 16-bit samples, which is 20 ms at 8000 Hz.
     */
    private byte[] pcmBuffer;

    private boolean mInitAudio = false;


    private int[] g726len = new int[1];

    public int getAudioType() {
        return audioType;
    }

    public int getDataLen() {
        // Valid only after a successful init, since the buffers are created there.
        return audioType == 0 || audioType == 1 ? outBuffer.length : pcmBuffer.length;
    }

    // audiotype: 1 = G726, 0 = G711, otherwise raw PCM
    public boolean init(int audiotype) {
        // A second init without uninit is refused rather than opening another recorder.
        if (mInitAudio) return false;
        HiLog.e("HiAudioRecord init bruce audiotype " + audiotype, 1, 0);
        this.audioType = audiotype;
        try {
            int inputBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                    CHANNEL_CONFIG, AUDIO_FORMAT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, inputBufferSize);
            record.startRecording();

        } catch (IllegalStateException e) {
            e.printStackTrace();
            // If startRecording fails, the recorder is released so no microphone handle is left
            // open.
            if (record != null) {
                record.release();
                record = null;
            }
            return false;
        }
        if (record == null) {
            return false;
        }


        if (audiotype == 1) {
            HiLog.e("HiAudioRecord init bruce audiotype g726", 1, 0);
            HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);
            outBuffer = new byte[40];
        } else if (audiotype == 0) {
            // G.711 uses one byte per sample, so the 160 samples of a block fill 160 bytes.
            outBuffer = new byte[160];
        }

        pcmBuffer = new byte[320];

        mInitAudio = true;
        return true;
    }

    // 8k, 单声道
    public byte[] record() {
        if (!mInitAudio) return null;
        int size = record.read(pcmBuffer, 0, pcmBuffer.length);

        // Short reads and negative error codes are dropped, so each returned block is a full 320
        // bytes.
        if (size != 320) {
            return null;
        }

        if (audioType == 1) {
            if (size <= 0) {
                return null;
            }
            HiAudioSDK.G726Encode(pcmBuffer, size, outBuffer, g726len);
            return outBuffer;

        } else if (audioType == 0) {
            if (size <= 0) {
                return null;
            }
            HiAudioSDK.G711Encode(pcmBuffer, outBuffer, 160);
            return outBuffer;
        }
        // The returned array is reused and overwritten by the next call, so callers must use or
        // copy it first.
        return pcmBuffer;
    }

    public void uninit() {
        if (mInitAudio) {
            HiLog.e("HiAudioRecord uninit bruce audiotype " + audioType, 1, 0);
            if (record != null) {
                try {
                    record.stop();
                    record.release();
                    record = null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Matches init, where only the G.726 path sets up encoder state.
            if (audioType == 1) {
                HiLog.e("HiAudioRecord uninit bruce audiotype g726 ", 1, 0);
                HiAudioSDK.G726DeInit();
            }
            mInitAudio = false;
        }

    }

}
