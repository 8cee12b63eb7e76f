/*
 * STAND-IN for the native video renderer (README: Stand-ins): a GLSurfaceView that shows the
 * last frame handed to showFrame as a texture filling the view. The stand-in players FFRTSP,
 * FFRTSPManual and FFVideo feed it. It reports its start to the status listener when it shows
 * its first frame (again after a black screen), and a capture request returns the next frame.
 */
package com.box.satrizon.Native.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FFGLRender implements GLSurfaceView.Renderer {

    public interface OnRenderStatusListener {
        default void onStart() {
        }

        void onCaptureFinish(Bitmap bitmap);

        void onExceptionFinish(int code);
    }

    private GLSurfaceView view;
    private OnRenderStatusListener listener;
    private volatile Bitmap frame;
    private volatile boolean newFrame, captureRequested, started;
    private int program = -1, texture = -1;
    private FloatBuffer quad;

    public GLSurfaceView createRender(Context context) {
        if (view == null) {
            view = new GLSurfaceView(context);
            view.setEGLContextClientVersion(2);
            view.setRenderer(this);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        return view;
    }

    public GLSurfaceView getView() {
        return view;
    }

    public void setStatusListener(OnRenderStatusListener listener) {
        this.listener = listener;
    }

    public void requestFresh() {
        if (view != null)
            view.requestRender();
    }

    public boolean isBufferAvailable() {
        return frame != null;
    }

    public void setCaptureRequest(boolean request) {
        captureRequested = request;
    }

    /** Forgets the frame, so the view shows black. */
    public void setBlackScreen() {
        frame = null;
        newFrame = true;
        started = false;
    }

    public void clearRender() {
        setBlackScreen();
        requestFresh();
    }

    /** Called by the players with each decoded frame. */
    public void showFrame(Bitmap bmp) {
        frame = bmp;
        newFrame = true;
        if (!started && listener != null) {
            started = true;
            listener.onStart();
        }
        if (captureRequested && listener != null) {
            captureRequested = false;
            listener.onCaptureFinish(bmp.copy(Bitmap.Config.ARGB_8888, false));
        }
        requestFresh();
    }

    /** Called by the players when the stream fails. */
    public void reportException(int code) {
        if (listener != null)
            listener.onExceptionFinish(code);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String vs = "attribute vec2 p; varying vec2 t; void main(){ t = vec2((p.x+1.0)/2.0, (1.0-p.y)/2.0); gl_Position = vec4(p, 0.0, 1.0); }";
        String fs = "precision mediump float; varying vec2 t; uniform sampler2D s; void main(){ gl_FragColor = texture2D(s, t); }";
        program = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {vs, fs};
        for (int i = 0; i < 2; i++) {
            int sh = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(sh, sources[i]);
            GLES20.glCompileShader(sh);
            GLES20.glAttachShader(program, sh);
        }
        GLES20.glLinkProgram(program);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        texture = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        float[] pts = {-1, -1, 1, -1, -1, 1, 1, 1};
        quad = ByteBuffer.allocateDirect(pts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(pts).position(0);
        newFrame = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Bitmap bmp = frame;
        if (bmp == null)
            return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (newFrame) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
            newFrame = false;
        }
        GLES20.glUseProgram(program);
        int p = GLES20.glGetAttribLocation(program, "p");
        GLES20.glEnableVertexAttribArray(p);
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
