/*
 * STAND-IN for the native RTSP client that hands out frames one by one (README: Stand-ins). Like
 * FFRTSP it opens no connection: after start, each getRGBFrame returns the next stand-in frame
 * (RGB565) naming the stream of that slot, ten a second.
 */
package com.box.satrizon.Native;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FFRTSPManual {

    public static class FrameUnit {
        public int width, height;
        public int data_length;
        public byte[] data;
    }

    private final Map<Integer, String> streams = new HashMap<>();

    public boolean start(String url, String bitrate, int slot) {
        String name = FFRTSP.streamName(url);
        if (name == null)
            return false;
        synchronized (streams) {
            streams.put(slot, name);
        }
        return true;
    }

    public void stop(int slot) {
        synchronized (streams) {
            streams.remove(slot);
        }
    }

    /** The next frame of the slot, or null once the slot is stopped. */
    public FrameUnit getRGBFrame(int slot) {
        String name;
        synchronized (streams) {
            name = streams.get(slot);
        }
        if (name == null)
            return null;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            return null;
        }
        Bitmap bmp = FFRTSP.frame(name, slot, System.currentTimeMillis()).copy(Bitmap.Config.RGB_565, false);
        FrameUnit f = new FrameUnit();
        f.width = bmp.getWidth();
        f.height = bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(buf);
        f.data = buf.array();
        f.data_length = f.data.length;
        return f;
    }

    public Bitmap frameToBitmap(FrameUnit frame) {
        Bitmap bmp = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.RGB_565);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(frame.data, 0, frame.data_length));
        return bmp;
    }
}
