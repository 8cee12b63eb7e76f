package com.velrevia.callback;

import com.velrevia.control.HiCamera;

/**
 * Download of a recording: result 0 started, 1 progress, 2 done, other values failed.
 */
public interface ICameraDownloadCallback {
    void callbackDownloadState(HiCamera camera, int allSize, int curSize, int result, String filename);

    void callbackDownloadSnapData(HiCamera camera, int result, byte[] data, int width, int height);
}
