/*
 * Decodes H.264 (video/avc) packets with MediaCodec and renders them to a Surface. queueFrame adds
 * packets to a concurrent queue, and a thread started by start() feeds them to the codec and
 * releases each ready output buffer for rendering. state is 0 when stopped, 1 while starting or
 * tearing down and 2 while running; frames are accepted only at 2. stop() ends the thread and then
 * releases the codec, and the loop releases the codec itself if the codec throws.
 */
package app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoDecoder {
    private Thread decodeThread;
    private Surface surface;

    private volatile ConcurrentLinkedQueue<Packet2> inputQueue = new ConcurrentLinkedQueue<>();
    private MediaCodec codec = null;
    private volatile int state = 0;
    private volatile boolean stopRequested;

    private int frameCount = 0;
    Runnable decodeLoop = new Runnable() {
        @Override
        public void run() {
            boolean stopRelease = false;
            // Each pass sleeps 10 ms, so an empty queue is polled about a hundred times a second.
            // The loop leaves on an interrupt, a stop request or a state below 2.
            while (!Thread.interrupted() && !stopRequested) {
                try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
                if (stopRequested || codec==null || state<2) {
                    break;
                }
                if (inputQueue.isEmpty()) continue;

                // Feed input
                ByteBuffer[] codecInputBuffers;
                int inputBufferIndex;
                try {
                    codecInputBuffers = codec.getInputBuffers();
                    // A timeout of -1 waits without limit for a free input buffer.
                    inputBufferIndex = codec.dequeueInputBuffer(-1); // timeout - us
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stopRelease = true;
                    break;
                }
                if (inputBufferIndex >= 0 && !inputQueue.isEmpty()) {
                    Packet2 frame = inputQueue.poll();
                    if (frame!=null && frame.data!=null && frame.length>0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(frame.data, 0, frame.length);

                        codec.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            frame.length,
                            frameCount * 1000000L / 15,
                            0);
                        ++frameCount;
                    } else {
                        // An empty or null packet still returns the dequeued buffer to the codec
                        // as a zero-length input, so the buffer is not lost.
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outputBufferIndex;
                try {
                    // Output is polled without waiting, and each ready buffer is released with
                    // render set to true, which draws it to the surface.
                    outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stopRelease = true;
                    break;
                }
                while (outputBufferIndex >= 0) {
                    codec.releaseOutputBuffer(outputBufferIndex, true);
                    outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
                }
            }
            if (stopRelease) {
                // After a codec error the loop exits on its own, so it releases the codec here
                // under the same lock that stop() and start() use.
                synchronized (VideoDecoder.this) {
                    releaseCodec();
                }
            }
        }
    };

    public void queueFrame(byte[] data, int length) {
        if (state < 2) return;

        Packet2 frame = new Packet2();
        // The array is kept by reference until the loop copies it into a codec buffer, so the
        // caller must not reuse it before then.
        frame.data = data;
        frame.length = length;
        inputQueue.offer(frame);
    }

    private void releaseCodec() {
        if (state < 2) return;

        // Setting state to 1 during teardown makes queueFrame and the loop stop at once; 0
        // afterwards lets start() run again.
        state = 1;

        inputQueue.clear();
        if (codec!=null) {
            try { codec.stop(); }
            catch (IllegalStateException e) { e.printStackTrace(); }
            // The surface handed to start() is released together with the codec.
            surface.release();
            codec.release();
        }
        codec = null;
        state = 0;
    }

    public boolean isRunning() { return state>0; }

    public boolean start(Surface surface, int width, int height) throws IOException {
        synchronized (this) {
            // A decoder that is already starting or running counts as success.
            if (state != 0) return true;
            state = 1;

            if (codec != null) {
                codec.stop();
                codec.release();
            }
            codec = null;

            if (width<=0 || height<=0) {
                state = 0;
                return false;
            }

            this.surface = surface;
            codec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

            boolean fail = true;
            try {
                codec.configure(format, this.surface, null, 0);
                fail = false;
            } catch (IllegalArgumentException e) { e.printStackTrace(); }
            catch (IllegalStateException e) { e.printStackTrace(); }
            // On failure only the codec is released, and the state is forced back to 0, so that a
            // later start() can retry on the same surface.
            if(fail) {
                // Here stop() only ends a leftover thread. Its releaseCodec returns early because
                // state is 1, so the codec is released directly below.
                stop();
                codec.release();
                codec = null;
                state = 0;
                return false;
            }

            fail = true;
            try {
                codec.start();
                fail = false;
            }
            catch (IllegalStateException e) { e.printStackTrace(); }
            if (fail) {
                stop();
                codec.release();
                codec = null;
                state = 0;
                return false;
            }

            stopRequested = false;
            decodeThread = new Thread(decodeLoop);
            decodeThread.start();
            state = 2;
        }
        return true;
    }

    public void stop() {
        if (decodeThread != null) {
            stopRequested = true;

            decodeThread.interrupt();
            while (decodeThread.isAlive());
            decodeThread = null;
        }

        synchronized (this) {
            releaseCodec();
        }
    }

    private class Packet2 {
        byte[] data;
        int length;
    }
}
