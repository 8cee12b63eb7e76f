/*
 * STAND-IN for the camera SDK's video view (README: Stand-ins): a GLSurfaceView that shows the
 * live and played frames of the stand-in HiCamera, filling the view or in the rectangle given by
 * setMatrix. It draws them with the stand-in renderer FFGLRender.
 */
package com.velrevia.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.box.satrizon.Native.widget.FFGLRender;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HiGLMonitor extends GLSurfaceView {
    private final FFGLRender frames = new FFGLRender();
    private volatile Rect matrix;
    private volatile int viewHeight;

    public HiGLMonitor(Context context) {
        super(context);
        init();
    }

    public HiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                frames.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                viewHeight = height;
                frames.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                Rect m = matrix;
                if (m != null)
                    GLES20.glViewport(m.left, viewHeight - m.bottom, m.width(), m.height());
                frames.onDrawFrame(gl);
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Draws the picture at (x, y) with the given size instead of filling the view. */
    public void setMatrix(int x, int y, int width, int height) {
        matrix = new Rect(x, y, x + width, y + height);
        requestRender();
    }

    void showFrame(Bitmap frame) {
        frames.showFrame(frame);
        requestRender();
    }
}
