package com.box.satrizon.widget.view.dvr;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the split-screen camera screens. Their pager fragments reach the channels through it:
 * the live pages (Render/Channel fragments) through renderer, the playback pages (Monitor and
 * Channel4x4Fragment2) through cameraManager, and they report clicks and page changes to the
 * handler the screen sets.
 */
public abstract class BaseActivitySplit extends FragmentActivity {
    public RtspChannelPool renderer;
    public LiveCameraManager cameraManager;
    private Handler handler;

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
