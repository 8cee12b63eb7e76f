/*
 * STAND-IN for the native video encoder (README: Stand-ins): each NV21 frame is encoded as a
 * JPEG picture (which the stand-in FFVideo decodes) and handed to the FFEncoderAgent.
 */
package com.box.satrizon.Native;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class FFEncoder {
    private FFEncoderAgent agent;
    private int width, height;

    public int FFInit(FFEncoderAgent agent, int width, int height) {
        this.agent = agent;
        this.width = width;
        this.height = height;
        return 0;
    }

    /** Returns the encoded length, 0 when the frame was not encoded. */
    public int FFGetEncodeFrame(byte[] frame, int length) {
        if (agent == null || length < width * height * 3 / 2)
            return 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!new YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 70, out))
            return 0;
        byte[] jpeg = out.toByteArray();
        agent.deliver(jpeg, jpeg.length);
        return jpeg.length;
    }

    public void FFRelease() {
        agent = null;
    }
}
