package com.box.satrizon.widget.view.dvr;

import android.content.Context;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;

public class RtspChannelPool {
    /**
     * Upper bound used by openChannel, startStream and stopStream; the arrays stay eight long, so
     * these checks only match them while this is 8 or less.
     */
    public int maxChannels = 8;
    public FFGLRender renders[];
    private FFRTSP rtspStreams[];
    private FFGLRender.OnRenderStatusListener statusListener;
    private String[] urls;
    public int[] channels;
    public boolean[] active;

    public RtspChannelPool(FFGLRender.OnRenderStatusListener statusListener) {
        this.statusListener = statusListener;
        this.rtspStreams = new FFRTSP[8];
        this.renders = new FFGLRender[8];
        urls = new String[8];
        channels = new int[8];
        active = new boolean[8];
        for (int i = 0; i < renders.length; i++) {
            renders[i] = new FFGLRender();
        }
    }

    private void stopChannel(int channel) {
        if (channel < 0 || channel >= 8) return;
        if (this.rtspStreams[channel] != null) {
            if (this.rtspStreams[channel].isStart())
                this.rtspStreams[channel].stop();
            this.rtspStreams[channel] = null;
        }
        this.urls[channel] = "";
        clearChannel(channel);
    }

    public void stopAll() {
        for (int i = 0; i < 8; i++) {
            stopChannel(i);
        }
    }

    /**
     * Has no range check, so an index outside 0..7 throws.
     */
    public void clearChannel(int channel) {
        renders[channel].setBlackScreen();
        renders[channel].clearRender();
        active[channel] = false;
        channels[channel] = 0;
    }

    public void openChannel(Context context, int channel, int cameraId) {
        if (channel < 0 || channel >= maxChannels) return;
        renders[channel].createRender(context);
        renders[channel].setStatusListener(statusListener);
        channels[channel] = cameraId;
        active[channel] = false;
    }

    public boolean startStream(int channel, String url) {
        if (channel < 0 || channel >= maxChannels) return false;
        if (url == null || url.equals("") || !url.startsWith("rtsp://")) return false;
        // A slot that is already streaming is refused, so a running stream is never replaced.
        if (isStreaming(channel)) return false;
        this.rtspStreams[channel] = new FFRTSP(renders[channel], null, channel);
        this.urls[channel] = url;
        // Returns the stream's own start result; the url stays stored even when the start fails.
        return rtspStreams[channel].start(url, "4000000");
    }

    public void release() {
        stopAll();
    }

    public boolean isStreaming(int channel) {
        if (this.rtspStreams[channel] == null) return false;
        return this.rtspStreams[channel].isStart();
    }

    public void stopStream(int channel) {
        if (channel < 0 || channel >= maxChannels) return;
        stopChannel(channel);
    }
}
