/*
 * STAND-IN for the native video decoder (README: Stand-ins): a frame that is a JPEG or PNG
 * picture is decoded and shown on the FFGLRender it was set up with; any other data shows a
 * stand-in frame counting the frames received.
 */
package com.box.satrizon.Native;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.box.satrizon.Native.widget.FFGLRender;

import java.util.HashMap;
import java.util.Map;

public class FFVideo {
    private final Map<Long, FFGLRender> players = new HashMap<>();
    private final Map<Long, Integer> counts = new HashMap<>();
    private long next = 1;

    public synchronized long FFVideoGLInit(FFGLRender render, int width, int height) {
        long h = next++;
        players.put(h, render);
        counts.put(h, 0);
        return h;
    }

    public void FFVideoSetFrameData(long handle, byte[] data, int length) {
        FFGLRender render;
        int n;
        synchronized (this) {
            render = players.get(handle);
            if (render == null)
                return;
            n = counts.get(handle) + 1;
            counts.put(handle, n);
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length);
        render.showFrame(bmp != null ? bmp : FFRTSP.frame("video frame " + n, 0, System.currentTimeMillis()));
    }

    public synchronized boolean FFVideoRelease(long handle) {
        players.remove(handle);
        counts.remove(handle);
        return true;
    }
}
