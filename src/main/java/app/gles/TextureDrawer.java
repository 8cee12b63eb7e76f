package app.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a ShaderProgram, applying the texture matrix
 * (such as a SurfaceTexture's).
 */
public class TextureDrawer {
    private static final float[] POSITIONS = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

    private ShaderProgram program;
    private final FloatBuffer positions = buffer(POSITIONS), texCoords = buffer(TEX_COORDS);

    public TextureDrawer(ShaderProgram program) {
        this.program = program;
    }

    private static FloatBuffer buffer(float[] v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(v).position(0);
        return b;
    }

    /** A new texture of the program's kind, with linear filtering and edges clamped. */
    public int createTextureObject() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(program.target, tex[0]);
        GLES20.glTexParameterf(program.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(program.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(program.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(program.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(program.target, textureId);
        GLES20.glUniformMatrix4fv(program.uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(program.aPosition);
        GLES20.glVertexAttribPointer(program.aPosition, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(program.aTexCoord);
        GLES20.glVertexAttribPointer(program.aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.aPosition);
        GLES20.glDisableVertexAttribArray(program.aTexCoord);
        GLES20.glBindTexture(program.target, 0);
        GLES20.glUseProgram(0);
    }

    /** With doEglCleanup the program is deleted too (the EGL context must still be current). */
    public void release(boolean doEglCleanup) {
        if (program != null && doEglCleanup)
            program.release();
        program = null;
    }
}
