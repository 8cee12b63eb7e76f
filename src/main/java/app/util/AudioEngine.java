/*
 * Runs two-way 8000 Hz PCM audio on Android: byte buffers given to enqueueData are played through
 * an AudioTrack, and microphone audio read from an AudioRecord goes to the DataListener. start()
 * routes audio and opens both devices. It then sets up echo handling by echoMode: none, the
 * platform AcousticEchoCanceler and NoiseSuppressor, a bank of MobileAEC objects plus SpeexJNI, or
 * WebRtcJni objects behind two TaskQueues. Finally it starts one or two loop threads. stop() sets
 * the shared stopped flag, releases the devices and frees what that echoMode created. Every loop
 * takes playback from pendingPlayQueue, exits on stopped and shares hasVoice's talk-state fields,
 * and echoMode and vadSensitivity are read by start(), so they are set before it.
 */
package app.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;

import com.android.webrtc.audio.MobileAEC;
import com.box.satrizon.Native.SpeexJNI;
import com.google.webrtc.apm.WebRtcJni;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class AudioEngine {
    /**
     * Used for every AudioRecord and AudioTrack and to turn sample counts into milliseconds in
     * processLoop, e.g. 640 samples give 640*1000/8000 = 80 ms.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * Created only in echoModes 7 and 8: processQueue runs ProcessTask frames in order, and
     * sendQueue runs DataTask so the listener is called on a thread other than the one processing
     * frames.
     */
    private TaskQueue processQueue;
    private TaskQueue sendQueue;
    /**
     * Modes 7 and 8: playback bytes wait here between processLoop moving them out of
     * pendingPlayQueue and each frame's 320-byte reference read.
     */
    private RingBuffer ringBuffer;
    /**
     * Voiced ProcessTask output gathered until a silent frame arrives or it reaches 2048 bytes;
     * start() and stop() reset it to null.
     */
    private byte[] pendingData;
    private SpeexJNI speexAec;
    /**
     * Length of the play and record buffers in milliseconds, computed in start(); ProcessTask
     * passes their sum to nsProcessor.
     */
    private int playDelayMs;
    private int recordDelayMs;
    private WebRtcJni.b aecProcessor;
    private WebRtcJni.a nsProcessor;
    /**
     * 0 plays audio unchanged; levels 1 to 5 select factors 2, 4, 6, 8 and 10 in applyVolume and
     * applyVolumeShort.
     */
    private int volumeLevel = 0;
    /**
     * AudioManager mode read before start() switched to MODE_IN_COMMUNICATION; stop() and a failed
     * start() write it back.
     */
    private int savedAudioMode = -1;
    /**
     * Set by start() for echoModes 2, 4, 6 and 8; it selects the VOICE_COMMUNICATION source, the
     * voice-call stream and speakerphone routing.
     */
    private boolean useSpeaker = false;
    /**
     * True selects mono record and play channels, false stereo; both are 16-bit PCM, so the flag
     * moves the byte rate in the delay sums between 16000 and 32000 bytes per second.
     */
    private boolean use16Bit = false;
    /**
     * echoLoop writes this many 160-byte frames before it begins pairing queued reference frames
     * with microphone frames, which sets how far the reference lags playback.
     */
    private int echoDelayFrames = 20;
    /**
     * When true, echoLoop writes its play frames and microphone frames, before and after
     * processing, to the four streams opened by openDumps().
     */
    private boolean dumpEnabled = false;

    /** Runs queued tasks one after another on its own thread. */
    public static class TaskQueue {
        /**
         * Takes tasks in FIFO order and runs them, blocking in take() while the deque is empty. A
         * QuitException ends the thread; any other exception, including an interrupt during
         * take(), is printed and the outer loop goes back to taking tasks.
         */
        private Runnable worker = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            TaskQueue.this.tasks.take().run();
                        }
                    } catch (QuitException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        private Thread thread = new Thread(worker);
        private LinkedBlockingDeque<Task> tasks = new LinkedBlockingDeque<>();

        /**
         * The worker starts here, so each TaskQueue owns a live thread until shutdown() is called.
         */
        public TaskQueue() {
            thread.start();
        }

        /**
         * Drops tasks not yet taken; a task already running still finishes.
         */
        public void clear() {
            tasks.clear();
        }

        /**
         * The deque has no capacity bound, so put() does not wait for space; the task runs after
         * every task queued before it.
         */
        public void submit(Task task) {
            try {
                tasks.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * The quit task goes behind pending ones and the caller joins, so earlier tasks still run
         * first unless clear() removed them. Nulling thread makes any later call, including the
         * one from finalize(), return at once.
         */
        public void shutdown() {
            if (thread != null) {
                try {
                    // a task that throws QuitException ends the worker loop
                    tasks.put(new Task() {
                        @Override
                        public void run() throws QuitException {
                            throw new QuitException("\u4efb\u52d9\u5217\u968a\u9000\u51fa");
                        }
                    });
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            shutdown();
        }

        /**
         * Unit of work for TaskQueue; throwing QuitException from run() is what stops the worker.
         */
        public interface Task {
            void run() throws QuitException;
        }

        public static class QuitException extends Exception {
            public QuitException(String message) {
                super(message);
            }
        }
    }

    /** Cuts a stream of samples into frames of a fixed size. */
    public static class FrameSplitter {
        /**
         * One array reused for every frame: the callback receives the same instance each time, so
         * it must copy any samples it keeps after returning.
         */
        private short[] frame = null;
        /**
         * Samples already in frame; kept between split() calls so the next call completes a
         * partial frame.
         */
        private int filled = 0;
        private int frameSize;

        public FrameSplitter(int frameSize) {
            this.frameSize = frameSize;
            frame = new short[frameSize];
        }

        /**
         * Copies samples into frame chunk by chunk and calls back each time frame reaches
         * frameSize; leftovers wait for the next call. The timestamp scales the frame's start
         * offset into durationMs: with frameSize 160, an empty frame, count 320 and durationMs 40,
         * the first frame gets startTime and the second startTime + 160*40/320 = startTime + 20.
         */
        public void split(short[] samples, int count, int startTime, int durationMs, FrameCallback callback) {
            int remaining = count;
            while (remaining > 0) {
                int filledBefore = filled;
                int chunk = Math.min(remaining - filledBefore, frameSize - filledBefore);
                int offset = count - remaining;
                int filledNow = filled;
                int timestamp = (offset - filledNow) * durationMs / count + startTime;
                // Returns without copying when a chunk would read past the end of samples, leaving
                // filled as it was.
                if (offset + chunk > samples.length) {
                    return;
                }
                System.arraycopy(samples, offset, frame, filledNow, chunk);
                int filledAfter = filled += chunk;
                remaining -= chunk;
                if (filledAfter == frameSize) {
                    callback.onFrame(frame, timestamp);
                    // Reset only after the callback returns, so the next chunk overwrites frame
                    // from index 0.
                    filled = 0;
                }
            }
        }

        public interface FrameCallback {
            void onFrame(short[] frame, int timestamp);
        }
    }

    /**
     * Values outside 0 to 8 become 0, e.g. 9 or -1. In start() and stop(), 3 and 4 use platform
     * effects, 5 and 6 the MobileAEC bank with echoLoop, and 7 and 8 WebRtcJni with processLoop;
     * 2, 4, 6 and 8 also route to the speaker.
     */
    public void setEchoMode(byte mode) {
        this.echoMode = (mode < 0 || mode >= 9) ? 0 : mode;
    }

    /**
     * 0 or less turns off voice gating in hasVoice; 1 to 30 select rising amplitude thresholds,
     * and larger values act as 10. In modes 5 to 8, a value of 0 also makes start() run
     * captureLoop and playLoop in place of echoLoop or processLoop.
     */
    public void setVadSensitivity(int sensitivity) {
        this.vadSensitivity = sensitivity;
    }

    /**
     * Called with captured audio on the capture thread, or on the sendQueue thread when
     * processLoop is running.
     */
    public interface DataListener {
        void onData(byte[] data, int length);
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void setUse16Bit(boolean use16Bit) {
        this.use16Bit = use16Bit;
    }

    public boolean isRunning() {
        return this.running;
    }

    private String tag = AudioEngine.class.getSimpleName();
    private Context context = null;
    private AudioTrack audioTrack = null;
    private AudioRecord audioRecord = null;
    /**
     * Bytes requested for the AudioRecord buffer; captureLoop reads this many bytes per pass and
     * processLoop half as many shorts.
     */
    private int recordBufferSize = 0;
    private int playBufferSize = 0;
    /**
     * Filled by enqueueData and drained by whichever loop start() started.
     */
    private volatile ConcurrentLinkedQueue<byte[]> pendingPlayQueue = new ConcurrentLinkedQueue<>();
    /**
     * Time of the latest playback write; in echoMode 1 captureLoop ignores the microphone until
     * 300 ms after it.
     */
    private volatile long lastPlayTime = 0;
    private Thread captureThread = null;
    private Thread playThread = null;
    /**
     * Exit flag of every loop, checked between steps; start() clears it only when it creates a new
     * loop thread.
     */
    private volatile boolean stopped = true;
    private DataListener dataListener = null;
    /**
     * Guards enqueueData and repeated start() calls; cleared partway through stop().
     */
    private boolean running = false;
    private int vadSensitivity = 10;
    private byte echoMode = 1;
    /**
     * 25 MobileAEC instances for echoModes 5 and 6; each channel receives the playback reference
     * one frame later than the channel before it, and echoLoop keeps the output with the least
     * energy.
     */
    private MobileAEC[] aecChannels = new MobileAEC[25];
    /**
     * Talk state of hasVoice, shared by whichever loop or task calls it: voiceStartTime marks the
     * start of the current voiced run, lastVoiceTime the last frame that passed the loudness test.
     */
    private long lastVoiceTime = 0;
    private boolean voiceActive = false;
    private long voiceStartTime = 0;
    /**
     * Loop for echoModes 0 to 4, and for 5 to 8 when vadSensitivity is 0. Every 10 ms it reads up
     * to recordBufferSize bytes and passes them to the listener, gated by hasVoice when
     * sensitivity is above 0.
     */
    Runnable captureLoop = new Runnable() {
        @Override
        public void run() {
            byte[] bufPlay;
            // Allocated once and reused: when a read fills it, the listener gets this same array,
            // which the next read overwrites.
            byte[] bufRecord = null;
            while (true) {
                if (Thread.interrupted() || AudioEngine.this.stopped) {
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                // Checked again after the sleep so a stop() that came during it ends the loop
                // before another read.
                if (AudioEngine.this.stopped) {
                    return;
                }
                // Reads only once start() has set a buffer size above 100 bytes and the record
                // exists.
                if (AudioEngine.this.recordBufferSize > 100 && AudioEngine.this.audioRecord != null) {
                    int numBytesCapturedPlay = AudioEngine.this.recordBufferSize;
                    if (bufRecord == null) {
                        bufRecord = new byte[numBytesCapturedPlay];
                    }
                    int numBytesRead;
                    try {
                        numBytesRead = AudioEngine.this.audioRecord.read(bufRecord, 0, numBytesCapturedPlay);
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                        numBytesRead = -3;
                    }
                    // -3 and -2 are AudioRecord.ERROR_INVALID_OPERATION and ERROR_BAD_VALUE; on
                    // them nothing is delivered.
                    if (numBytesRead != -3 && numBytesRead != -2) {
                        // A short read is copied to its exact length so the listener gets only
                        // captured bytes.
                        if (numBytesRead != numBytesCapturedPlay) {
                            bufPlay = Arrays.copyOf(bufRecord, numBytesRead);
                        } else {
                            bufPlay = bufRecord;
                        }
                        // Sensitivity 0: everything read goes to the listener without a voice
                        // check.
                        if (AudioEngine.this.vadSensitivity == 0) {
                            if (AudioEngine.this.dataListener != null) {
                                AudioEngine.this.dataListener.onData(bufPlay, numBytesRead);
                            }
                            if (AudioEngine.this.stopped) {
                                return;
                            }
                        } else if (AudioEngine.this.echoMode != 1 || System.currentTimeMillis() - AudioEngine.this.lastPlayTime > 300) {
                            boolean voice = AudioEngine.this.hasVoice(bufPlay, numBytesRead);
                            if (voice && AudioEngine.this.dataListener != null) {
                                AudioEngine.this.dataListener.onData(bufPlay, numBytesRead);
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Partner of captureLoop: after each 10 ms sleep it writes at most one queued buffer to the
     * track, whose write blocks in stream mode until the data fits.
     */
    Runnable playLoop = new Runnable() {
        @Override
        public void run() {
            long delayTime = 0;
            while (true) {
                if (Thread.interrupted() || AudioEngine.this.stopped) {
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                if (AudioEngine.this.stopped) {
                    return;
                }
                if (AudioEngine.this.pendingPlayQueue == null || AudioEngine.this.pendingPlayQueue.isEmpty()) {
                    // nothing queued for more than 100 ms after the first write: start timing again
                    if (delayTime > 0 && System.currentTimeMillis() - delayTime > 100) {
                        delayTime = 0;
                    }
                } else if (AudioEngine.this.audioTrack != null) {
                    // A track that is stopped, as a newly built one is, is started before the
                    // write.
                    if (AudioEngine.this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        try {
                            AudioEngine.this.audioTrack.play();
                        } catch (IllegalStateException e2) {
                            e2.printStackTrace();
                        } catch (NullPointerException e3) {
                            e3.printStackTrace();
                        }
                    }
                    byte[] data = AudioEngine.this.pendingPlayQueue.poll();
                    // Both branches write the same way; only the voice-gated branch records
                    // lastPlayTime, which captureLoop relies on in echoMode 1.
                    if (AudioEngine.this.vadSensitivity == 0) {
                        byte[] bufPlay = AudioEngine.this.applyVolume(data);
                        try {
                            AudioEngine.this.audioTrack.write(bufPlay, 0, bufPlay.length);
                        } catch (IllegalStateException e4) {
                            e4.printStackTrace();
                        } catch (NullPointerException e5) {
                            e5.printStackTrace();
                        }
                    } else {
                        byte[] bufPlay2 = AudioEngine.this.applyVolume(data);
                        try {
                            AudioEngine.this.audioTrack.write(bufPlay2, 0, bufPlay2.length);
                            AudioEngine.this.lastPlayTime = System.currentTimeMillis();
                            if (delayTime == 0) {
                                delayTime = AudioEngine.this.lastPlayTime;
                            }
                        } catch (IllegalStateException e6) {
                            e6.printStackTrace();
                        } catch (NullPointerException e7) {
                            e7.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * Single thread for echoModes 5 and 6 with voice gating. Each pass plays one 160-byte frame
     * from pendingPlayQueue and reads one 160-byte microphone frame. It runs that frame through
     * every aecChannels entry against delayed copies of what was played, keeps the quietest result
     * and sends voiced audio to the listener in blocks.
     */
    Runnable echoLoop = new Runnable() {
        @Override
        public void run() {
            long lastTime = 0;
            // Staging buffer between the queue and the 160-byte play frames; isFlip_echo tracks
            // its mode, true meaning flipped for reading and false compacted for writing, and each
            // put or get first switches to the right mode.
            ByteBuffer byteBuffer = ByteBuffer.allocate(128000);
            // 160 bytes hold 80 16-bit samples, which is 10 ms of mono audio at 8000 samples per
            // second.
            byte[] playBuffer = new byte[160];
            byte[] recordBuffer = new byte[160];
            // Played frames in play order, waiting to be paired with later microphone frames as
            // references.
            Queue<byte[]> mqueueSoundData_echo = new LinkedList<>();
            // Row c holds the reference frame given to aecChannels[c] in this pass.
            byte[][] mqueueSoundData_echo_refSoundData = (byte[][]) Array.newInstance(Byte.TYPE, AudioEngine.this.aecChannels.length, 160);
            if (AudioEngine.this.dumpEnabled) {
                AudioEngine.this.openDumps();
            }
            // Android's urgent-audio thread priority, -19, also used by processLoop.
            android.os.Process.setThreadPriority(-19);
            mqueueSoundData_echo.clear();
            // Counts writes up to 100; it is only compared with echoDelayFrames, and the cap keeps
            // the count bounded.
            int tempWriteCount = 0;
            boolean isFlip_echo = false;
            // Voiced output gathered here until it is handed to the listener.
            byte[] mqueue = null;
            while (!Thread.interrupted() && !AudioEngine.this.stopped) {
                // Waits in 10 ms steps until start() has created both devices.
                if (AudioEngine.this.audioTrack == null || AudioEngine.this.audioRecord == null) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                    if (AudioEngine.this.stopped) {
                        break;
                    }
                } else {
                    if (AudioEngine.this.stopped) {
                        break;
                    }
                    if (!isFlip_echo) {
                        byteBuffer.flip();
                        isFlip_echo = true;
                    }
                    long currentTime;
                    // refill the play buffer from the queue at most every 10 ms
                    if (byteBuffer.limit() < 160 && (currentTime = System.currentTimeMillis()) - lastTime > 10) {
                        // Drains the queue until it is empty, 81920 bytes have been added, the
                        // buffer overflows or stopped is set.
                        int buffSize_send = 0;
                        if (AudioEngine.this.pendingPlayQueue != null) {
                            while (!AudioEngine.this.pendingPlayQueue.isEmpty()) {
                                if (isFlip_echo) {
                                    byteBuffer.compact();
                                    isFlip_echo = false;
                                }
                                byte[] bufPlay = AudioEngine.this.pendingPlayQueue.poll();
                                try {
                                    byteBuffer.put(bufPlay);
                                    buffSize_send += bufPlay.length;
                                } catch (BufferOverflowException e2) {
                                    e2.printStackTrace();
                                    break;
                                }
                                if (buffSize_send >= 81920 || AudioEngine.this.stopped) {
                                    break;
                                }
                            }
                        }
                        // A refill of 1800 bytes or fewer, an empty queue included, clears the
                        // buffer, dropping those bytes and any leftover, so this pass plays
                        // silence; e.g. one 1600-byte buffer is dropped, while two of them (3200
                        // bytes) are kept.
                        if (buffSize_send <= 1800) {
                            byteBuffer.clear();
                            isFlip_echo = false;
                        }
                    } else {
                        // No refill ran, so lastTime keeps its value and the 10 ms refill timer
                        // counts from the last refill.
                        currentTime = lastTime;
                    }
                    if (AudioEngine.this.stopped) {
                        break;
                    }
                    if (!isFlip_echo) {
                        byteBuffer.flip();
                        isFlip_echo = true;
                    }
                    // Zeroed first, so a short or empty buffer is padded with silence and a full
                    // 160-byte frame is written.
                    Arrays.fill(playBuffer, (byte) 0);
                    if (byteBuffer.limit() > 0) {
                        byteBuffer.get(playBuffer, 0, byteBuffer.limit() < 160 ? byteBuffer.limit() : 160);
                        byteBuffer.compact();
                        isFlip_echo = false;
                    }
                    // The unscaled copy is the echo reference; the volume-scaled version goes to
                    // the speaker.
                    byte[] mqueueSoundData_echo_refSoundData_ch0_temp = Arrays.copyOf(playBuffer, 160);
                    byte[] bufPlay2 = AudioEngine.this.applyVolume(mqueueSoundData_echo_refSoundData_ch0_temp);
                    if (AudioEngine.this.audioTrack != null && AudioEngine.this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        try {
                            AudioEngine.this.audioTrack.play();
                        } catch (IllegalStateException e3) {
                            e3.printStackTrace();
                        } catch (NullPointerException e4) {
                            e4.printStackTrace();
                        }
                    }
                    try {
                        AudioEngine.this.audioTrack.write(bufPlay2, 0, bufPlay2.length);
                        AudioEngine.this.lastPlayTime = System.currentTimeMillis();
                        if (tempWriteCount < 100) {
                            tempWriteCount++;
                        }
                        // Only frames that were written are queued as references.
                        mqueueSoundData_echo.offer(mqueueSoundData_echo_refSoundData_ch0_temp);
                        if (AudioEngine.this.dumpEnabled) {
                            try {
                                AudioEngine.this.playBeforeStream.write(mqueueSoundData_echo_refSoundData_ch0_temp);
                            } catch (IOException e5) {
                                e5.printStackTrace();
                            }
                        }
                    } catch (IllegalStateException e6) {
                        e6.printStackTrace();
                    } catch (NullPointerException e7) {
                        e7.printStackTrace();
                    }
                    if (AudioEngine.this.stopped) {
                        break;
                    }
                    Arrays.fill(recordBuffer, (byte) 0);
                    if (mqueueSoundData_echo_refSoundData[0] == null) {
                        mqueueSoundData_echo_refSoundData[0] = new byte[160];
                    }
                    // each canceller channel gets the reference delayed by one more frame
                    for (int c = AudioEngine.this.aecChannels.length - 1; c >= 1; c--) {
                        mqueueSoundData_echo_refSoundData[c] = mqueueSoundData_echo_refSoundData[c - 1];
                    }
                    // Row 0 stays silent unless a queued frame replaces it. The first poll comes
                    // after 20 writes (echoDelayFrames); when each pass writes, channel 0 then
                    // gets the frame played 19 passes earlier and channel c the one played 19 + c
                    // passes earlier.
                    mqueueSoundData_echo_refSoundData[0] = new byte[160];
                    int numBytesRead;
                    try {
                        numBytesRead = AudioEngine.this.audioRecord.read(recordBuffer, 0, 160);
                    } catch (NullPointerException e8) {
                        e8.printStackTrace();
                        numBytesRead = -3;
                    }
                    // On -3 or -2 the microphone frame is skipped with a warning, while the frame
                    // played this pass stays queued as a reference.
                    if (numBytesRead != -3 && numBytesRead != -2) {
                        if (!mqueueSoundData_echo.isEmpty() && tempWriteCount >= AudioEngine.this.echoDelayFrames) {
                            byte[] mqueueSoundData_echo_refSoundData_ch0_temp2 = mqueueSoundData_echo.poll();
                            if (mqueueSoundData_echo_refSoundData_ch0_temp2 != null) {
                                mqueueSoundData_echo_refSoundData[0] = mqueueSoundData_echo_refSoundData_ch0_temp2;
                            } else {
                                AppLogger.logWarning(AudioEngine.this.tag, "mqueueSoundData_echo empty!");
                            }
                        }
                        // Each channel is given its own reference frame and then the same
                        // microphone frame; an exception in one channel is printed and the rest
                        // still run.
                        for (int ch = 0; ch < AudioEngine.this.aecChannels.length; ch++) {
                            try {
                                AudioEngine.this.aecChannels[ch].a(mqueueSoundData_echo_refSoundData[ch], mqueueSoundData_echo_refSoundData[ch].length);
                            } catch (Exception e9) {
                                e9.printStackTrace();
                            }
                        }
                        if (AudioEngine.this.dumpEnabled) {
                            try {
                                AudioEngine.this.playAnalysisStream.write(mqueueSoundData_echo_refSoundData[0]);
                            } catch (IOException e10) {
                                e10.printStackTrace();
                            }
                        }
                        byte[][] mfarend_aec_mqueue_echoSoundData = (byte[][]) Array.newInstance(Byte.TYPE, AudioEngine.this.aecChannels.length, 160);
                        for (int ch = 0; ch < AudioEngine.this.aecChannels.length; ch++) {
                            try {
                                AudioEngine.this.aecChannels[ch].a(recordBuffer, null, mfarend_aec_mqueue_echoSoundData[ch], (short) 160, (short) 10);
                            } catch (Exception e11) {
                                e11.printStackTrace();
                            }
                        }
                        // Each output is read as 80 little-endian 16-bit samples for the energy
                        // sum.
                        short[][] mfarend_aec_mqueue_echoSoundData_short = (short[][]) Array.newInstance(Short.TYPE, AudioEngine.this.aecChannels.length, 80);
                        for (int ch = 0; ch < AudioEngine.this.aecChannels.length; ch++) {
                            ByteBuffer.wrap(mfarend_aec_mqueue_echoSoundData[ch]).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mfarend_aec_mqueue_echoSoundData_short[ch]);
                        }
                        // keep the channel output with the least energy
                        byte[] rawBuf = mfarend_aec_mqueue_echoSoundData[0];
                        long[] pEnergySum = new long[AudioEngine.this.aecChannels.length];
                        for (int ch = 0; ch < AudioEngine.this.aecChannels.length; ch++) {
                            for (int s = 0; s < 80; s++) {
                                pEnergySum[ch] = pEnergySum[ch] + Math.abs(mfarend_aec_mqueue_echoSoundData_short[ch][s]);
                            }
                        }
                        long pMinEnergySum = pEnergySum[0];
                        for (int ch = 1; ch < AudioEngine.this.aecChannels.length; ch++) {
                            // <= lets a later channel win ties: with sums 500, 300 and 300 for
                            // channels 0 to 2, channel 2's output is kept.
                            if (pEnergySum[ch] <= pMinEnergySum) {
                                pMinEnergySum = pEnergySum[ch];
                                rawBuf = mfarend_aec_mqueue_echoSoundData[ch];
                            }
                        }
                        // The chosen output passes through speexAec before it is dumped and sent.
                        AudioEngine.this.speexAec.AudioDeNose8K(rawBuf);
                        if (AudioEngine.this.dumpEnabled) {
                            try {
                                AudioEngine.this.micBeforeStream.write(recordBuffer);
                                AudioEngine.this.micAfterStream.write(rawBuf);
                            } catch (IOException e12) {
                                e12.printStackTrace();
                            }
                        }
                        // With a null first argument concatBytes returns a copy of rawBuf, so the
                        // block does not share the channel's output array.
                        byte[] bufSend2 = AudioEngine.this.concatBytes(null, rawBuf);
                        if (bufSend2 != null) {
                            // Voiced frames are appended; the block goes out on the first frame
                            // judged silent or once it reaches 2048 bytes, which takes 13 voiced
                            // 160-byte frames (2080 bytes). hasVoice's 1000 ms hangover keeps
                            // short pauses counted as voice.
                            boolean hasVoice = AudioEngine.this.hasVoice(bufSend2, bufSend2.length);
                            if (hasVoice) {
                                mqueue = AudioEngine.this.concatBytes(mqueue, bufSend2);
                            }
                            if (mqueue != null && (!hasVoice || mqueue.length >= 2048)) {
                                if (AudioEngine.this.dataListener != null) {
                                    AudioEngine.this.dataListener.onData(mqueue, mqueue.length);
                                }
                                mqueue = null;
                            }
                        }
                    } else {
                        AppLogger.logWarning(AudioEngine.this.tag, "An error occured with the AudioRecord API !");
                    }
                    if (AudioEngine.this.stopped) {
                        break;
                    }
                    lastTime = currentTime;
                }
            }
            // The dump streams opened at loop start are closed whichever way the loop ends.
            if (AudioEngine.this.dumpEnabled) {
                AudioEngine.this.closeDumps();
            }
        }
    };
    /**
     * Loop for echoModes 7 and 8 with voice gating. It moves all queued playback into ringBuffer,
     * reads a block of microphone samples and cuts it into 160-sample frames. Each frame is
     * submitted to processQueue with 160 ring-buffer samples as its reference, and ProcessTask
     * then plays, processes and delivers it.
     */
    Runnable processLoop = new Runnable() {
        @Override
        public void run() {
            // Kept across reads, so a partial frame left by one read is completed by the next.
            FrameSplitter splitter = new FrameSplitter(160);
            android.os.Process.setThreadPriority(-19);
            while (!Thread.interrupted() && !AudioEngine.this.stopped) {
                if (AudioEngine.this.audioTrack != null && AudioEngine.this.audioRecord != null) {
                    if (AudioEngine.this.stopped) {
                        return;
                    }
                    // Empties pendingPlayQueue into ringBuffer before each microphone read,
                    // stopping early only when stopped is set.
                    if (AudioEngine.this.pendingPlayQueue != null) {
                        do {
                            if (AudioEngine.this.pendingPlayQueue.isEmpty()) {
                                break;
                            }
                            byte[] playData = AudioEngine.this.pendingPlayQueue.poll();
                            RingBuffer.BufferIo.writeAll(playData, AudioEngine.this.ringBuffer);
                        } while (!AudioEngine.this.stopped);
                    }
                    if (AudioEngine.this.stopped) {
                        return;
                    }
                    // recordBufferSize is in bytes, so half as many 16-bit samples fill it; this
                    // short[] read blocks until they arrive, which paces the loop without a sleep.
                    int numBytesCapturedPlay = AudioEngine.this.recordBufferSize / 2;
                    short[] recordBuffer = new short[numBytesCapturedPlay];
                    int numShortsRead = 0;
                    try {
                        numShortsRead = AudioEngine.this.audioRecord.read(recordBuffer, 0, numBytesCapturedPlay);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Zero or negative results, including the 0 left by a NullPointerException,
                    // produce no frames.
                    if (numShortsRead > 0) {
                        // The duration argument is the time the read covers, e.g. 640 samples give
                        // 640*1000/8000 = 80 ms, which split() spreads over the frames'
                        // timestamps.
                        splitter.split(recordBuffer, numShortsRead, (int) System.currentTimeMillis(), (numShortsRead * 1000) / SAMPLE_RATE, new FrameSplitter.FrameCallback() {
                            @Override
                            public void onFrame(short[] frame, int timestamp) {
                                if (AudioEngine.this.stopped) {
                                    return;
                                }
                                // The splitter reuses its frame array and the task runs later on
                                // processQueue, so the samples are copied first.
                                short[] nearEnd = new short[frame.length];
                                System.arraycopy(frame, 0, nearEnd, 0, frame.length);
                                // 320 ring-buffer bytes become 160 little-endian samples, one
                                // reference sample for each microphone sample.
                                byte[] farEndBuf = new byte[320];
                                short[] farEnd = new short[160];
                                RingBuffer.BufferIo.readInto(AudioEngine.this.ringBuffer, farEndBuf);
                                ByteBuffer.wrap(farEndBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(farEnd);
                                ProcessTask task = new ProcessTask();
                                task.micSamples = nearEnd;
                                task.refSamples = farEnd;
                                AudioEngine.this.processQueue.submit(task);
                            }
                        });
                    }
                } else {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e2) {
                    }
                    if (AudioEngine.this.stopped) {
                        return;
                    }
                }
            }
        }
    };
    /**
     * Platform effects attached to the record session in echoModes 3 and 4; a non-null field makes
     * enableAec or enableNs return false until released.
     */
    AcousticEchoCanceler acousticEchoCanceler = null;
    NoiseSuppressor noiseSuppressor = null;
    /**
     * Dump outputs opened by openDumps() and closed and nulled by closeDumps().
     */
    DataOutputStream micBeforeStream = null;
    DataOutputStream micAfterStream = null;
    DataOutputStream playBeforeStream = null;
    DataOutputStream playAnalysisStream = null;

    public AudioEngine(Context context) {
        this.context = context;
    }

    /**
     * Queues buff for playback, copied to exactly length bytes when the sizes differ
     * (Arrays.copyOf pads with zeros when length is larger). Null, length 0 or less, or a call
     * while not running drops the data. When length equals buff.length the caller's own array is
     * queued, so it must not be reused before it is played.
     */
    public void enqueueData(byte[] buff, int length) {
        if (buff != null && length > 0 && this.running) {
            if (buff.length != length) {
                buff = Arrays.copyOf(buff, length);
            }
            if (buff != null) {
                this.pendingPlayQueue.offer(buff);
            }
        }
    }

    /**
     * Sets stopped first so each loop exits at its next check, then interrupts each thread up to
     * six times without waiting; a thread is joined only in echoModes 5 and 6.
     */
    public void stop() {
        this.stopped = true;
        Thread capture = this.captureThread;
        if (capture != null) {
            capture.interrupt();
            if (this.captureThread.isAlive()) {
                int count = 0;
                while (count < 5 && this.captureThread.isAlive()) {
                    this.captureThread.interrupt();
                    count++;
                }
            }
        }
        Thread play = this.playThread;
        if (play != null) {
            play.interrupt();
            if (this.playThread.isAlive()) {
                int count2 = 0;
                while (count2 < 5 && this.playThread.isAlive()) {
                    this.playThread.interrupt();
                    count2++;
                }
            }
        }
        this.captureThread = null;
        this.playThread = null;
        this.running = false;
        // Device release holds the same lock as start(), so creation and release on different
        // threads do not interleave.
        synchronized (this) {
            AudioRecord audioRecord = this.audioRecord;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.audioRecord.release();
            }
            this.audioRecord = null;
            AudioTrack audioTrack = this.audioTrack;
            if (audioTrack != null) {
                try {
                    // 1 is AudioTrack.PLAYSTATE_STOPPED; a track already stopped is not stopped
                    // again.
                    if (audioTrack.getPlayState() != 1) {
                        this.audioTrack.stop();
                    }
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
                this.audioTrack.release();
            }
            this.audioTrack = null;
            // echoMode selects what is released, so it must still hold the value start() used.
            // Buffers left in pendingPlayQueue stay there for the next start.
            switch (this.echoMode) {
                case 3:
                case 4:
                    releaseAec();
                    releaseNs();
                    break;
                case 5:
                case 6:
                    // echoLoop uses aecChannels and speexAec, so they are released only after the
                    // capture thread has ended; the join is skipped when stop() runs on that
                    // thread, which cannot wait for itself.
                    if (capture != null && capture != Thread.currentThread()) {
                        try {
                            capture.join();
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
                    }
                    int i = 0;
                    while (true) {
                        MobileAEC[] mobileAECArr = this.aecChannels;
                        if (i >= mobileAECArr.length) {
                            break;
                        } else {
                            if (mobileAECArr[i] != null) {
                                mobileAECArr[i].a();
                                this.aecChannels[i] = null;
                            }
                            i++;
                        }
                    }
                    SpeexJNI speexJNI = this.speexAec;
                    if (speexJNI != null) {
                        speexJNI.ExitAudioDeNose();
                        break;
                    }
                    break;
                case 7:
                case 8:
                    // Pending tasks are cleared before shutdown(), so only a task already running
                    // completes before each worker ends.
                    TaskQueue taskQueue = this.processQueue;
                    if (taskQueue != null) {
                        taskQueue.clear();
                        this.processQueue.shutdown();
                        this.processQueue = null;
                    }
                    if (this.aecProcessor != null) {
                        this.aecProcessor.a();
                        this.aecProcessor = null;
                    }
                    if (this.nsProcessor != null) {
                        this.nsProcessor.a();
                        this.nsProcessor = null;
                    }
                    TaskQueue sendQueue = this.sendQueue;
                    if (sendQueue != null) {
                        sendQueue.clear();
                        this.sendQueue.shutdown();
                        this.sendQueue = null;
                    }
                    RingBuffer ringBuffer = this.ringBuffer;
                    if (ringBuffer != null) {
                        ringBuffer.clear();
                        this.ringBuffer = null;
                    }
                    this.pendingData = null;
                    break;
            }
        }
        // Restores the mode saved by start(); only done when start() changed the routing.
        if (this.useSpeaker) {
            AudioManager audioMng = (AudioManager) this.context.getSystemService("audio");
            audioMng.setMode(this.savedAudioMode);
            audioMng.setSpeakerphoneOn(false);
        }
        if (this.dumpEnabled) {
            closeDumps();
        }
    }

    /**
     * Returns true at once when already running. Otherwise it routes audio by echoMode, creates
     * and starts the AudioRecord, sets up that mode's echo processing, creates the AudioTrack and
     * starts the loop threads. It returns false, with the record released and the audio mode
     * restored, only when recording cannot start.
     */
    public boolean start() {
        if (this.running) {
            return true;
        }
        this.lastPlayTime = 0L;
        this.useSpeaker = false;
        if (this.echoMode == 2 || this.echoMode == 4 || this.echoMode == 6 || this.echoMode == 8) {
            this.useSpeaker = true;
        }
        synchronized (this) {
            if (this.useSpeaker) {
                AudioManager audioMng = (AudioManager) this.context.getSystemService("audio");
                this.savedAudioMode = audioMng.getMode();
                audioMng.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioMng.setSpeakerphoneOn(true);
            }
            if (this.audioRecord == null) {
                // use16Bit picks a mono input, otherwise stereo, both 16-bit; modes 0 to 4 then
                // double the minimum size.
                this.recordBufferSize = this.use16Bit ? AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) : AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (this.echoMode == 0 || this.echoMode == 1 || this.echoMode == 2 || this.echoMode == 3 || this.echoMode == 4) {
                    this.recordBufferSize *= 2;
                }
                int bytesPerSecond = 16000 * (this.use16Bit ? 1 : 2);
                // E.g. a 640-byte mono minimum doubled to 1280 bytes gives 1280*1000/16000 = 80
                // ms.
                this.recordDelayMs = (this.recordBufferSize * 1000) / bytesPerSecond;
                if (this.useSpeaker) {
                    if (this.use16Bit) {
                        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize);
                    } else {
                        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize);
                    }
                } else if (this.use16Bit) {
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize);
                } else {
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize);
                }
            }
            boolean startRecording_OK = false;
            // 1 is STATE_INITIALIZED. A record in any other state is released and start() returns
            // false.
            if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    this.audioRecord.startRecording();
                    startRecording_OK = true;
                } catch (IllegalStateException e) {
                }
            }
            if (!startRecording_OK) {
                this.audioRecord.release();
                this.audioRecord = null;
                if (this.useSpeaker) {
                    AudioManager audioMng = (AudioManager) this.context.getSystemService("audio");
                    audioMng.setMode(this.savedAudioMode);
                    audioMng.setSpeakerphoneOn(false);
                }
                return false;
            }
            // The effects of modes 3 and 4 attach to this session id, so they act on this record.
            int audioSessionId = this.audioRecord.getAudioSessionId();
            switch (this.echoMode) {
                case 3:
                case 4:
                    if (enableAec(audioSessionId)) {
                        AppLogger.logInfo(getClass().getSimpleName(), "AEC Open");
                    } else {
                        AppLogger.logInfo(getClass().getSimpleName(), "AEC Unsupport");
                    }
                    if (enableNs(audioSessionId)) {
                        AppLogger.logInfo(getClass().getSimpleName(), "NS Open");
                    } else {
                        AppLogger.logInfo(getClass().getSimpleName(), "NS Unsupport");
                    }
                    break;
                case 5:
                case 6:
                    // Every channel is built and set up the same way; they differ only in the
                    // reference delay echoLoop feeds them.
                    for (int i = 0; i < this.aecChannels.length; i++) {
                        MobileAEC[] mobileAECArr = this.aecChannels;
                        mobileAECArr[i] = new MobileAEC(MobileAEC.c.b);
                        mobileAECArr[i].a(MobileAEC.b.c);
                        mobileAECArr[i].b();
                    }
                    this.speexAec = new SpeexJNI();
                    this.speexAec.init();
                    this.speexAec.InitAudioDeNose();
                    break;
                case 7:
                case 8:
                    this.aecProcessor = new WebRtcJni.b(SAMPLE_RATE, 1);
                    this.nsProcessor = new WebRtcJni.a(SAMPLE_RATE, true, 3);
                    this.processQueue = new TaskQueue();
                    this.sendQueue = new TaskQueue();
                    // The ring buffer and both task queues live until stop() in mode 7 or 8
                    // releases them.
                    this.ringBuffer = new RingBuffer(409600);
                    this.pendingData = null;
                    break;
            }
            if (this.audioTrack == null) {
                this.playBufferSize = this.use16Bit ? AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) : AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (this.echoMode == 0 || this.echoMode == 1 || this.echoMode == 2 || this.echoMode == 3 || this.echoMode == 4) {
                    this.playBufferSize *= 2;
                }
                int bytesPerSecond2 = 16000 * (this.use16Bit ? 1 : 2);
                this.playDelayMs = (this.playBufferSize * 1000) / bytesPerSecond2;
                // Speaker modes play on the voice-call stream, the rest on the music stream.
                int streamType = AudioManager.STREAM_VOICE_CALL;
                if (this.echoMode != 2 && this.echoMode != 4 && this.echoMode != 6 && this.echoMode != 8) {
                    streamType = AudioManager.STREAM_MUSIC;
                }
                if (this.use16Bit) {
                    this.audioTrack = new AudioTrack(streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, this.playBufferSize, AudioTrack.MODE_STREAM);
                } else {
                    this.audioTrack = new AudioTrack(streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.playBufferSize, AudioTrack.MODE_STREAM);
                }
            }
            // Modes 5 and 6 with sensitivity above 0 run echoLoop alone, modes 7 and 8 with
            // sensitivity above 0 run processLoop alone, and every other case runs captureLoop and
            // playLoop. A thread still alive from before is kept rather than started twice.
            if ((this.echoMode != 5 && this.echoMode != 6) || this.vadSensitivity <= 0) {
                if ((this.echoMode != 7 && this.echoMode != 8) || this.vadSensitivity <= 0) {
                    Thread capture = this.captureThread;
                    if (capture == null || !capture.isAlive()) {
                        this.captureThread = null;
                        this.stopped = false;
                        this.captureThread = new Thread(this.captureLoop);
                        this.captureThread.start();
                    }
                    Thread play = this.playThread;
                    if (play == null || !play.isAlive()) {
                        this.playThread = null;
                        this.stopped = false;
                        this.playThread = new Thread(this.playLoop);
                        this.playThread.start();
                    }
                } else {
                    Thread capture = this.captureThread;
                    if (capture == null || !capture.isAlive()) {
                        this.captureThread = null;
                        this.stopped = false;
                        this.captureThread = new Thread(this.processLoop);
                        this.captureThread.start();
                    }
                    this.playThread = null;
                }
            } else {
                Thread capture = this.captureThread;
                if (capture == null || !capture.isAlive()) {
                    this.captureThread = null;
                    this.stopped = false;
                    this.captureThread = new Thread(this.echoLoop);
                    this.captureThread.start();
                }
                this.playThread = null;
            }
            this.running = true;
            return true;
        }
    }

    /**
     * Returns src itself when volumeLevel is 0 or less; otherwise returns a new array whose bytes
     * are each multiplied by the level's factor and truncated to 8 bits. A level above 5 keeps
     * factor 1, so it only copies.
     */
    private byte[] applyVolume(byte[] src) {
        if (src == null) {
            return null;
        }
        int i = this.volumeLevel;
        if (i > 0) {
            int ratio = 1;
            switch (i) {
                case 1:
                    ratio = 2;
                    break;
                case 2:
                    ratio = 4;
                    break;
                case 3:
                    ratio = 6;
                    break;
                case 4:
                    ratio = 8;
                    break;
                case 5:
                    ratio = 10;
                    break;
            }
            byte[] result = new byte[src.length];
            for (int n = 0; n < src.length; n++) {
                result[n] = (byte) ((src[n] * ratio) & 255);
            }
            return result;
        }
        return src;
    }

    /**
     * Same level-to-factor mapping on 16-bit samples, each product truncated to 16 bits;
     * ProcessTask uses it because it plays short[] frames.
     */
    private short[] applyVolumeShort(short[] src) {
        if (src == null) {
            return null;
        }
        int i = this.volumeLevel;
        if (i > 0) {
            int ratio = 1;
            switch (i) {
                case 1:
                    ratio = 2;
                    break;
                case 2:
                    ratio = 4;
                    break;
                case 3:
                    ratio = 6;
                    break;
                case 4:
                    ratio = 8;
                    break;
                case 5:
                    ratio = 10;
                    break;
            }
            short[] result = new short[src.length];
            for (int n = 0; n < src.length; n++) {
                result[n] = (short) ((src[n] * ratio) & 65535);
            }
            return result;
        }
        return src;
    }

    /**
     * Returns a new array holding a followed by b, or null when the total length is 0, as with
     * both null or both empty.
     */
    private byte[] concatBytes(byte[] a, byte[] b) {
        int totalLength = 0;
        if (a != null) {
            totalLength = 0 + a.length;
        }
        if (b != null) {
            totalLength += b.length;
        }
        if (totalLength == 0) {
            return null;
        }
        byte[] result = new byte[totalLength];
        if (a == null) {
            System.arraycopy(b, 0, result, 0, b.length);
        } else if (b == null) {
            System.arraycopy(a, 0, result, 0, a.length);
        } else {
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length);
        }
        return result;
    }

    /**
     * Voice activity check on 16-bit little-endian PCM. The longer the current
     * speech lasts, the higher the amplitude limits and the number of loud samples needed.
     */
    private boolean hasVoice(byte[] src, int length) {
        if (src == null || length <= 0) {
            this.voiceActive = false;
            return false;
        } else if (this.vadSensitivity <= 0) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            // Sensitivities above 30 keep this default of 2500, the same as 10.
            int rawThreshold = 2500;
            switch (this.vadSensitivity) {
                case 1:
                    rawThreshold = 100;
                    break;
                case 2:
                    rawThreshold = 500;
                    break;
                case 3:
                    rawThreshold = 750;
                    break;
                case 4:
                    rawThreshold = 1000;
                    break;
                case 5:
                    rawThreshold = 1250;
                    break;
                case 6:
                    rawThreshold = 1500;
                    break;
                case 7:
                    rawThreshold = 1750;
                    break;
                case 8:
                    rawThreshold = 2000;
                    break;
                case 9:
                    rawThreshold = 2250;
                    break;
                case 10:
                    rawThreshold = 2500;
                    break;
                case 11:
                    rawThreshold = 2750;
                    break;
                case 12:
                    rawThreshold = 3000;
                    break;
                case 13:
                    rawThreshold = 3500;
                    break;
                case 14:
                    rawThreshold = 4000;
                    break;
                case 15:
                    rawThreshold = 4500;
                    break;
                case 16:
                    rawThreshold = 5000;
                    break;
                case 17:
                    rawThreshold = 5500;
                    break;
                case 18:
                    rawThreshold = 6000;
                    break;
                case 19:
                    rawThreshold = 7000;
                    break;
                case 20:
                    rawThreshold = 8000;
                    break;
                case 21:
                    rawThreshold = 9000;
                    break;
                case 22:
                    rawThreshold = 10000;
                    break;
                case 23:
                    rawThreshold = 11000;
                    break;
                case 24:
                    rawThreshold = 12000;
                    break;
                case 25:
                    rawThreshold = 13000;
                    break;
                case 26:
                    rawThreshold = 14000;
                    break;
                case 27:
                    rawThreshold = 15000;
                    break;
                case 28:
                    rawThreshold = 16000;
                    break;
                case 29:
                    rawThreshold = 17000;
                    break;
                case 30:
                    rawThreshold = 18000;
                    break;
            }
            if (rawThreshold == 0) {
                return true;
            }
            int vadHi = (short) rawThreshold;
            int vadLo = (short) (rawThreshold * -1);
            // Long talk raises the limits, e.g. sensitivity 10 (2500) after 7 s of continuous
            // voice becomes 2500*4 = 10000, and after 12 s 15000; results outside 16 bits are
            // clamped.
            if (this.voiceActive && this.voiceStartTime > 0) {
                long talkDuration = currentTime - this.voiceStartTime;
                if (talkDuration > 12000) {
                    vadHi *= 6;
                    vadLo *= 6;
                } else if (talkDuration > 6000) {
                    vadHi *= 4;
                    vadLo *= 4;
                } else if (talkDuration > 2000) {
                    vadHi = (vadHi * 3) / 2;
                    vadLo = (vadLo * 3) / 2;
                }
                vadHi = vadHi > 32768 ? Short.MAX_VALUE : (short) vadHi;
                vadLo = vadLo < -32768 ? -32767 : (short) vadLo;
            }
            int samples = length / 2;
            // A 160-byte frame has 80 samples, so by default more than 80/6 = 13 must exceed the
            // limits, and after 12 s of talk more than 40.
            int needLoud = samples / 6;
            if (this.voiceActive && this.voiceStartTime > 0) {
                long talkDuration2 = currentTime - this.voiceStartTime;
                if (talkDuration2 > 12000) {
                    needLoud = samples / 2;
                } else if (talkDuration2 > 6000) {
                    needLoud = samples / 3;
                } else if (talkDuration2 > 3000) {
                    needLoud = samples / 5;
                }
            }
            int loudCount = 0;
            for (int i = 0; i < samples; i++) {
                // Little-endian decode with an unsigned low byte and signed high byte, e.g. 0x10
                // then 0xF0 gives 0xF010 = -4080.
                int lo = src[i * 2] & 255;
                short v = (short) ((src[(i * 2) + 1] << 8) | lo);
                if (v > vadHi || v < vadLo) {
                    loudCount++;
                }
            }
            // A frame passing the test starts a new voiced run when none was active.
            if (loudCount > needLoud) {
                this.lastVoiceTime = System.currentTimeMillis();
                if (!this.voiceActive) {
                    this.voiceStartTime = System.currentTimeMillis();
                }
                this.voiceActive = true;
                return true;
            } else if (currentTime - this.lastVoiceTime <= 1000) {
                this.voiceActive = true;
                return true;
            } else {
                this.voiceActive = false;
                return false;
            }
        }
    }

    /**
     * Returns false before API 16, when the device has no echo canceler, or when one is already
     * attached, so repeated calls keep the first; otherwise it reports whether enabling took
     * effect.
     */
    private boolean enableAec(int audioSession) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (!AcousticEchoCanceler.isAvailable() || this.acousticEchoCanceler != null) {
            return false;
        }
        this.acousticEchoCanceler = AcousticEchoCanceler.create(audioSession);
        this.acousticEchoCanceler.setEnabled(true);
        return this.acousticEchoCanceler.getEnabled();
    }

    /**
     * Nulling the field after release lets a later enableAec attach a new one.
     */
    private void releaseAec() {
        AcousticEchoCanceler acousticEchoCanceler = this.acousticEchoCanceler;
        if (acousticEchoCanceler == null) {
            return;
        }
        acousticEchoCanceler.release();
        this.acousticEchoCanceler = null;
    }

    /**
     * Same checks and result as enableAec, for the noise suppressor.
     */
    private boolean enableNs(int audioSession) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (!NoiseSuppressor.isAvailable() || this.noiseSuppressor != null) {
            return false;
        }
        this.noiseSuppressor = NoiseSuppressor.create(audioSession);
        this.noiseSuppressor.setEnabled(true);
        return this.noiseSuppressor.getEnabled();
    }

    private void releaseNs() {
        NoiseSuppressor noiseSuppressor = this.noiseSuppressor;
        if (noiseSuppressor == null) {
            return;
        }
        noiseSuppressor.release();
        this.noiseSuppressor = null;
    }

    /**
     * Recreates four empty PCM files under the external storage directory and opens a buffered
     * stream on each, returning false at the first file that cannot be created or opened.
     */
    private boolean openDumps() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File mic_before = new File(filePath + "/SampleApp/Temp/mic_before.pcm");
        File mic_after = new File(filePath + "/SampleApp/Temp/mic_after.pcm");
        File play_before = new File(filePath + "/SampleApp/Temp/play_before.pcm");
        File play_analysis = new File(filePath + "/SampleApp/Temp/play_analysis.pcm");
        if (mic_before.exists()) {
            mic_before.delete();
        }
        if (mic_after.exists()) {
            mic_after.delete();
        }
        if (play_before.exists()) {
            play_before.delete();
        }
        if (play_analysis.exists()) {
            play_analysis.delete();
        }
        try {
            mic_before.createNewFile();
        } catch (IOException e) {
            String strErrMsg = "Failed to create " + mic_before.toString();
            return false;
        }
        try {
            mic_after.createNewFile();
        } catch (IOException e) {
            String strErrMsg = "Failed to create " + mic_after.toString();
            return false;
        }
        try {
            play_before.createNewFile();
        } catch (IOException e) {
            String strErrMsg = "Failed to create " + play_before.toString();
            return false;
        }
        try {
            play_analysis.createNewFile();
        } catch (IOException e) {
            String strErrMsg = "Failed to create " + play_analysis.toString();
            return false;
        }
        try {
            this.micBeforeStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mic_before)));
        } catch (Throwable tx) {
            String strErrMsg = "Failed to dos " + mic_before.toString();
            return false;
        }
        try {
            this.micAfterStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mic_after)));
        } catch (Throwable tx) {
            String strErrMsg = "Failed to dos " + mic_after.toString();
            return false;
        }
        try {
            this.playBeforeStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(play_before)));
        } catch (Throwable tx) {
            String strErrMsg = "Failed to dos " + play_before.toString();
            return false;
        }
        try {
            this.playAnalysisStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(play_analysis)));
            return true;
        } catch (Throwable tx) {
            String strErrMsg = "Failed to dos " + play_analysis.toString();
            return false;
        }
    }

    /**
     * Closing also flushes each buffered stream; every field is nulled even when a close fails.
     */
    private void closeDumps() {
        if (this.micBeforeStream != null) {
            try {
                this.micBeforeStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.micAfterStream != null) {
            try {
                this.micAfterStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        if (this.playBeforeStream != null) {
            try {
                this.playBeforeStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        if (this.playAnalysisStream != null) {
            try {
                this.playAnalysisStream.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }
        this.micBeforeStream = null;
        this.micAfterStream = null;
        this.playBeforeStream = null;
        this.playAnalysisStream = null;
    }

    /** Hands a collected block of processed audio to the listener. */
    class DataTask implements TaskQueue.Task {
        public byte[] data;

        @Override
        public void run() {
            // Runs on the sendQueue thread, so the listener's time is not spent on the
            // frame-processing thread.
            if (AudioEngine.this.dataListener != null) {
                DataListener listener = AudioEngine.this.dataListener;
                byte[] data = this.data;
                listener.onData(data, data.length);
            }
        }
    }

    /** Processes one microphone frame against its playback reference and plays the reference. */
    class ProcessTask implements TaskQueue.Task {
        public short[] micSamples;
        public short[] refSamples;

        @Override
        public void run() {
            // A task taken after stop() does nothing, so its frame is neither played nor sent.
            boolean isStopped = AudioEngine.this.stopped;
            int voice = 1;
            if (isStopped) {
                return;
            }
            // The microphone frame goes to aecProcessor. Its result, the same frame and the summed
            // record and play buffer delay then go to nsProcessor, and that call's result replaces
            // processed below unless it is null.
            short[] processed = AudioEngine.this.aecProcessor.a(this.micSamples, 20);
            WebRtcJni.a processor = AudioEngine.this.nsProcessor;
            short[] micSamples = this.micSamples;
            short[] cleaned = processor.a(micSamples, processed, micSamples.length, AudioEngine.this.recordDelayMs + AudioEngine.this.playDelayMs);
            WebRtcJni.a processor2 = AudioEngine.this.nsProcessor;
            short[] refSamples = this.refSamples;
            processor2.a(refSamples, refSamples.length);
            if (AudioEngine.this.audioTrack != null && AudioEngine.this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    AudioEngine.this.audioTrack.play();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
            }
            // Playback advances one 160-sample reference per processed microphone frame, the same
            // frame the reference was paired with.
            short[] bufPlay = AudioEngine.this.applyVolumeShort(this.refSamples);
            try {
                AudioEngine.this.audioTrack.write(bufPlay, 0, bufPlay.length);
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
            } catch (NullPointerException e4) {
                e4.printStackTrace();
            }
            if (cleaned != null) {
                processed = cleaned;
            }
            // Packs samples little-endian, low byte first, the byte order hasVoice decodes and the
            // listener receives.
            int byteLength = processed.length * 2;
            byte[] bytes = new byte[byteLength];
            for (int i = 0; i < processed.length; i++) {
                int pos = i * 2;
                bytes[pos] = (byte) (processed[i] & 255);
                bytes[pos + 1] = (byte) ((processed[i] >> 8) & 255);
            }
            if (!AudioEngine.this.hasVoice(bytes, byteLength)) {
                voice = 0;
            } else {
                AudioEngine engine = AudioEngine.this;
                engine.pendingData = engine.concatBytes(engine.pendingData, bytes);
            }
            // A 160-sample frame is 320 bytes, so 2048 is passed after 7 voiced frames (2240
            // bytes); a silent frame flushes whatever was gathered. Without a listener the
            // gathered bytes are dropped.
            if (AudioEngine.this.pendingData != null && AudioEngine.this.pendingData.length > 0 && (voice == 0 || AudioEngine.this.pendingData.length >= 2048)) {
                if (AudioEngine.this.dataListener != null) {
                    DataTask task = new DataTask();
                    task.data = AudioEngine.this.pendingData;
                    AudioEngine.this.pendingData = null;
                    AudioEngine.this.sendQueue.submit(task);
                }
                AudioEngine.this.pendingData = null;
            }
        }
    }
}
