/*
 * STAND-IN for the native RTSP player (README: Stand-ins). start checks the rtsp:// URL it is
 * given. Where the URL's host and port answer, it sends a request line ("PLAY url") and shows the
 * pictures the stream sends (each a 4-byte length and a PNG or JPEG), decoded by FFVideo on its
 * FFGLRender. Otherwise, or if no picture comes within 3 s, it draws, ten times a second, a frame
 * naming that stream (host, port and path; no login) and the time.
 */
package com.box.satrizon.Native;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.Native.widget.FFSound;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class FFRTSP {
    private final FFGLRender render;
    private final int channel;
    private volatile Thread player;
    private volatile Socket stream;

    public FFRTSP(FFGLRender render, FFSound sound, int channel) {
        this.render = render;
        this.channel = channel;
    }

    /** The stream's name as drawn on its frames: host, port and path, without the login. */
    static String streamName(String url) {
        if (url == null || !url.startsWith("rtsp://"))
            return null;
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null)
            return null;
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("(?i)password=[^_/]*", "password=***");
        return uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + path;
    }

    /** A frame of the stand-in stream: the stream's name, the channel and the time. */
    static Bitmap frame(String name, int channel, long time) {
        Bitmap bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(20, 70, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 120, 40));
        int x = (int) (time / 100 % 640);
        canvas.drawRect(x, 300, x + 40, 340, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(22);
        canvas.drawText("RTSP " + channel + "  " + name, 20, 50, paint);
        canvas.drawText(String.format(Locale.US, "%tF %<tT", time), 20, 90, paint);
        return bmp;
    }

    public boolean start(String url, String bitrate) {
        String name = streamName(url);
        if (name == null || render == null)
            return false;
        stop();
        Uri uri = Uri.parse(url);
        Thread t = new Thread(() -> {
            if (play(uri.getHost(), uri.getPort(), url))
                return;
            while (player == Thread.currentThread()) {
                render.showFrame(frame(name, channel, System.currentTimeMillis()));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        player = t;
        t.start();
        return true;
    }

    /** Shows the stream's pictures; false if its host and port don't answer or send none. */
    private boolean play(String host, int port, String url) {
        stream = null;
        boolean shown = false;
        if (port <= 0)
            return false;
        FFVideo video = new FFVideo();
        long handle = video.FFVideoGLInit(render, 0, 0);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
            stream = socket;
            socket.getOutputStream().write(("PLAY " + url + "\r\n").getBytes());
            socket.setSoTimeout(3000); // a stream that sends no picture is not played
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (player == Thread.currentThread()) {
                byte[] picture = new byte[in.readInt()];
                in.readFully(picture);
                video.FFVideoSetFrameData(handle, picture, picture.length);
                shown = true;
            }
        } catch (IOException e) {
            return shown;
        } finally {
            video.FFVideoRelease(handle);
        }
        return true;
    }

    public boolean isStart() {
        return player != null;
    }

    public void stop() {
        player = null;
        Socket socket = stream;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
