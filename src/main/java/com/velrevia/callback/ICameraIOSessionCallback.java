package com.velrevia.callback;

import com.velrevia.control.HiCamera;

/**
 * Connection states (0 disconnected, 1 connecting, 2 connected, 3 wrong password, 4 logged in)
 * and command replies of a camera.
 */
public interface ICameraIOSessionCallback {
    void receiveSessionState(HiCamera camera, int state);

    void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int size);
}
