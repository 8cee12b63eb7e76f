/*
 * Draws RGB byte frames on a TextureView and keeps the last decoded frame in the public mBmp.
 * Bytes are packed into opaque ARGB colours, wrapped in a bitmap by the protected createMyBitmap,
 * and drawn unscaled at the top-left. FFGestTextureView overrides drawSurface, reuses
 * createMyBitmap and reads mBmp to add zoom and pan.
 */
package com.box.satrizon.Native.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.Arrays;

public class FFTextureView extends TextureView implements TextureView.SurfaceTextureListener  {

    /**
     * Set in onSurfaceTextureAvailable.
     */
    public boolean      isReady;
    /**
     * Replaced on each successful decode. The subclass treats null as meaning that no frame has
     * been drawn yet.
     */
    public Bitmap       mBmp;

    public FFTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        isReady = false;
    }

    public FFTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        isReady = false;
    }

    public FFTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        isReady = false;
    }

    private int[] convertByteToColor(byte[] buf) {
        int length = buf.length;
        if (length == 0) {
            return null;
        }

        // 由於是 RGB 所以一個顏色要3個byte 所以/3, 如果不是剛好就另算一個顏色.
        int size = (length % 3 != 0) ? (length / 3 + 1) : (length / 3);
        int[] ret = new int[size];

        for (int i = 0; i < length / 3; i++) {
            // 或 0xff000000 保證透明度為0xff是完全不透明的才設定
            ret[i] = (0xff << 24) | ((buf[3 * i + 0] & 0xff) << 16) | ((buf[3 * i + 1] & 0xff) << 8) | ((buf[3 * i + 2] & 0xff) << 0);
        }

        // 如果 length 不是剛好則後面給他預設黑色, alpha=0xff(不透明)
        if ((length % 3 != 0)) {
            ret[size - 1] = 0xff << 24 | (0x00 << 16) | (0x00 << 8) | (0x00 << 0);
        }

        return ret;
    }

    protected Bitmap createMyBitmap(byte[] buf, int width, int height)
    {
        int     colornum;
        int []  colors = convertByteToColor(buf);

        if (colors == null) return null;
        
        // Too few colours for width*height are zero-padded by Arrays.copyOf, and extra colours are
        // passed unchanged.
        colornum = width * height; 
        Bitmap  mBmp = Bitmap.createBitmap((colornum > colors.length) ? Arrays.copyOf(colors, colornum) : colors, width,  height, Bitmap.Config.ARGB_8888);
        
        return mBmp;
    }

    public void drawSurface(byte[] frame, int width, int height) {
        if(frame == null || frame.length <= 0) {
            return;
        }

        // mBmp is updated before the canvas is locked, so a frame that cannot be drawn still
        // becomes the current bitmap.
        mBmp = createMyBitmap(frame, width, height);
        if (mBmp == null) {
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(1.0f, 1.0f);
        
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(mBmp, matrix, null);
        unlockCanvasAndPost(canvas);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        isReady = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

}
