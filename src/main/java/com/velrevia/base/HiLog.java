package com.velrevia.base;

import android.util.Log;

/**
 * The camera SDK's log: level methods taking the message, a flag and a type; a zero flag keeps
 * the message out of the log.
 */
public class HiLog {
    private static final String TAG = "HiSDK";

    public static void e(String msg, int flag, int type) {
        if (flag != 0)
            Log.e(TAG, msg);
    }

    public static void i(String msg, int flag, int type) {
        if (flag != 0)
            Log.i(TAG, msg);
    }

    public static void v(String msg, int flag, int type) {
        if (flag != 0)
            Log.v(TAG, msg);
    }
}
