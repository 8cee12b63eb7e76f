package app.gles;

import android.view.Surface;

/**
 * An EGL window surface on a Surface (the screen's or a video encoder's input). When
 * releaseSurface is set, release also releases the Surface.
 */
public class EglSurface {
    private final EglCore core;
    private Surface surface;
    private final boolean releaseSurface;
    private android.opengl.EGLSurface eglSurface;

    public EglSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = core.createWindowSurface(surface);
    }

    public void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return core.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        core.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglSurface != null)
            core.releaseSurface(eglSurface);
        eglSurface = null;
        if (releaseSurface && surface != null)
            surface.release();
        surface = null;
    }
}
