package app.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A GLES 2 program that draws a texture through a texture matrix: a plain 2D texture or an
 * external one (a camera's SurfaceTexture).
 */
public class ShaderProgram {
    public enum ShaderType { TEXTURE_2D, TEXTURE_EXT }

    private static final String VERTEX =
            "uniform mat4 uTexMatrix; attribute vec4 aPosition; attribute vec4 aTexCoord; varying vec2 vTexCoord;\n"
            + "void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }\n";
    private static final String FRAGMENT_2D =
            "precision mediump float; varying vec2 vTexCoord; uniform sampler2D sTexture;\n"
            + "void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }\n";
    private static final String FRAGMENT_EXT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 vTexCoord; uniform samplerExternalOES sTexture;\n"
            + "void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }\n";

    final int target;
    int program;
    final int aPosition, aTexCoord, uTexMatrix;

    public ShaderProgram(ShaderType type) {
        target = type == ShaderType.TEXTURE_EXT ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, type == ShaderType.TEXTURE_EXT ? FRAGMENT_EXT : FRAGMENT_2D));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
            throw new RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(program));
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    private static int compile(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            throw new RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
