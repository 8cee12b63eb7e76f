package com.velrevia.callback;

import com.velrevia.control.HiCamera;

/**
 * Playback of a recording: state 0 started, 1 ended, 2 moved to a new position; and the time
 * being played, in seconds since 1970.
 */
public interface ICameraPlayStateCallback {
    void callbackState(HiCamera camera, int state, int arg1, int arg2);

    void callbackPlayUTC(HiCamera camera, int utcSecond);
}
