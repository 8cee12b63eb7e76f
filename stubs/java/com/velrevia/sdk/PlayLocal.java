/*
 * STAND-IN for the camera SDK's local player (README: Stand-ins): "converts" a downloaded
 * recording of the stand-in HiCamera into the video file by copying it, reporting 10 (started),
 * 12 (progress), 13 (done) or -11 (failed).
 */
package com.velrevia.sdk;

import com.velrevia.callback.PlayLocalFileCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayLocal {
    private final List<PlayLocalFileCallback> listeners = new CopyOnWriteArrayList<>();
    private volatile Thread worker;

    public void registerPlayLocalStateListener(PlayLocalFileCallback listener) {
        listeners.add(listener);
    }

    public void unregisterPlayLocalStateListener(PlayLocalFileCallback listener) {
        listeners.remove(listener);
    }

    private void report(int fileTime, int type) {
        for (PlayLocalFileCallback l : listeners)
            l.callbackplaylocal(0, 0, fileTime, fileTime * 1000L, 0, type);
    }

    /** Returns 0 when the conversion starts, -1 when the source is missing. */
    public int Start2Mp4(String src, String dst) {
        File in = new File(src);
        if (!in.isFile())
            return -1;
        Thread t = new Thread(() -> {
            int fileTime = (int) (in.length() / 20000);
            report(fileTime, 10);
            byte[] buf = new byte[8192];
            try (FileInputStream is = new FileInputStream(in); FileOutputStream os = new FileOutputStream(dst)) {
                int n;
                while ((n = is.read(buf)) > 0 && worker == Thread.currentThread()) {
                    os.write(buf, 0, n);
                    report(fileTime, 12);
                }
            } catch (IOException e) {
                report(fileTime, -11);
                return;
            }
            if (worker == Thread.currentThread())
                report(fileTime, 13);
        });
        worker = t;
        t.start();
        return 0;
    }

    public void Stop2Mp4() {
        worker = null;
    }
}
