package com.velrevia.callback;

/**
 * Conversion of a downloaded recording into a video file: type 10 started, 12 progress, 13 done,
 * -11 failed.
 */
public interface PlayLocalFileCallback {
    void callbackplaylocal(int width, int size, int fileTime, long totalTime, int timestamp, int type);
}
