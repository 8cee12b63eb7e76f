/*
 * Wraps a native FFVideo instance that draws onto a GLSurfaceView from FFGLRender. createView
 * builds the renderer and view, init creates the native instance against that renderer, and
 * feedFrame passes frame bytes to it. releaseNative or detachView tear it down; handle is -1
 * whenever no native instance is held, and ready gates frame feeding.
 */
package app.util;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.box.satrizon.Native.FFVideo;
import com.box.satrizon.Native.widget.FFGLRender;

public class NativeVideoPlayer {
    private FFVideo nativePlayer;
    private FFGLRender renderer = null;
    private long handle = -1L;
    private boolean ready;
    private boolean viewAttached = false;

    public NativeVideoPlayer() {
        nativePlayer = new FFVideo();
        ready = false;
    }

    // Must be called before init()
    public GLSurfaceView createView(Context context) {
        if (renderer == null) renderer = new FFGLRender();
        renderer.createRender(context);
        GLSurfaceView view = renderer.getView();
        renderer.requestFresh();
        viewAttached = true;

        return view;
    }

    /**
     * Returns true at once if already initialised, and false if no renderer exists yet.
     */
    public boolean init(int width, int height) {
        if (ready) return true;
        if (renderer==null) return false;
        handle = nativePlayer.FFVideoGLInit(renderer, width, height);
        ready = true;

        return true;
    }

    public void feedFrame(byte[] frame, int frameLength) {
        if (!ready) return;
        // ready is checked again under the lock, because releaseNative clears it under the same
        // lock while the first check runs unlocked.
        synchronized (this) {
            if (ready && nativePlayer != null && renderer!=null)
                nativePlayer.FFVideoSetFrameData(handle, frame, frameLength);
        }
    }

    public boolean isReady() { return ready; }

    public void detachView() {
        if(!viewAttached) return;

        if (ready) releaseNative();
        if (renderer != null) renderer.clearRender();
        renderer = null;

        viewAttached = false;
    }

    public void releaseNative() {
        if (handle < 0) {
            ready = false;
            return;
        }

        synchronized (this) {
            // Native release is retried every millisecond until it reports success, holding the
            // lock so that no frame is fed meanwhile.
            while (nativePlayer != null && !nativePlayer.FFVideoRelease(handle)) {
                try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            handle = -1L;

            ready = false;
        }
    }
}
