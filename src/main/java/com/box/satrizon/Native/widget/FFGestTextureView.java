/*
 * Draws RGB byte frames onto a TextureView and lets the user pan with one finger and pinch-zoom
 * with two. The touch listener updates the shared scale factors, reference point and last finger
 * position. drawSurface reads those fields through a Matrix, so a gesture shows on the next frame
 * drawn. On the first frame, updateSizeInfo derives the frame size, container size and zoom
 * limits, and the view starts at the minimum scale with no offset.
 */
package com.box.satrizon.Native.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

@SuppressLint("ClickableViewAccessibility")
public class FFGestTextureView extends FFTextureView{

    /**
     * Fingers currently down: ACTION_DOWN sets 1, pointer down and up events adjust it, and
     * ACTION_UP resets it to 0. Only the values 1 and 2 drive a gesture in ACTION_MOVE.
     */
    private int         mintPointNum    = 0;

    /**
     * Position of pointer 0 at the previous handled event, used as the origin of the next
     * one-finger pan delta.
     */
    float 		mLastPosX0;
    float 		mLastPosY0;

    float		mfVideoWidth    = 0.0f;
    float		mfVideoHeigh    = 0.0f;

    float		mfScreenWidth   = 0.0f;
    float		mfScreenHeigh   = 0.0f;

    /**
     * Top-left offset of the scaled frame on the canvas. Both gestures clamp it between the
     * negative overflow (scaled frame size minus container size) and 0.
     */
    float		mfReferencePointX   = 0.0f;
    float		mfReferencePointY   = 0.0f;
    /**
     * Current zoom per axis, clamped by both gestures to the min and max limits set in
     * updateSizeInfo.
     */
    float		mfScaleFactorX      = 1.0f;
    float		mfScaleFactorY      = 1.0f;
    float		mfScaleMinLimitX    = 1.0f;
    float		mfScaleMinLimitY    = 1.0f;
    float		mfScaleMaxLimitX    = 1.0f;
    float		mfScaleMaxLimitY    = 1.0f;
    float		mfScaleDist_org     = 0.0f; // 兩個指頭的距離(原始)
    
    public FFGestTextureView(Context context) {
        super(context);
        // Field initializers such as onTouch run after super() returns, so onTouch is already
        // non-null when it is registered here.
        setSurfaceTextureListener(this);
        setOnTouchListener(onTouch);
        isReady = false;
    }

    public FFGestTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        setOnTouchListener(onTouch);
        isReady = false;
    }

    public FFGestTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        setOnTouchListener(onTouch);
        isReady = false;
    }

    private float getDistance(float x0, float y0, float x1, float y1) {
        float squx = (x0 - x1)*(x0 - x1);
        float squy = (y0 - y1)*(y0 - y1);
        
        return (float) Math.sqrt(squx + squy);
    }

    View.OnTouchListener onTouch = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer-index bits, so a second or later finger of any index
            // reaches the POINTER_DOWN and POINTER_UP cases.
            int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
            
            switch (maskedAction) {
                case MotionEvent.ACTION_DOWN: {
                    mintPointNum = 1;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mintPointNum++;

                    // Below two counted fingers there is no pair to measure, so the event is
                    // consumed and the stored state is left unchanged.
                    if (mintPointNum < 2) {
                        return true;
                    }
                    
                    // Baseline pinch distance between pointers 0 and 1. A zero distance becomes 1
                    // so that the ratio taken in ACTION_MOVE never divides by zero.
                    mfScaleDist_org = getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    if (mfScaleDist_org <= 0) {
                        mfScaleDist_org = 1.0f;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mintPointNum == 1) {
                        // The delta is measured from the position stored at the end of the
                        // previous DOWN, MOVE or POINTER_UP.
                        float xPos		= event.getX(0) - mLastPosX0;
                        float yPos		= event.getY(0) - mLastPosY0;
                        float maxWidth		= 0.0f;
                        float maxHeight		= 0.0f;

                        // The pan accumulates the delta and is then clamped. Example: an 800-wide
                        // frame at scale 1.5 is 1200 wide; in a 1080-wide container maxWidth is
                        // 120, so reference X stays within [-120, 0].
                        mfReferencePointX += xPos;
                        mfReferencePointY += yPos;
                        
                        maxWidth = mfVideoWidth*mfScaleFactorX-mfScreenWidth;
                        maxHeight = mfVideoHeigh*mfScaleFactorY-mfScreenHeigh;
                        // A frame no wider than the container gives a negative overflow, so it is
                        // raised to 0 and the reference point stays pinned at 0.
                        if (maxWidth < 0) {
                            maxWidth = 0;
                        }
                        if (maxHeight < 0) {
                            maxHeight = 0;
                        }
                        
                        if (mfReferencePointX < -maxWidth) {
                            mfReferencePointX = -maxWidth;
                        }
                        else if (mfReferencePointX > 0) {
                            mfReferencePointX = 0;
                        }
                        
                        if (mfReferencePointY < -maxHeight) {
                            mfReferencePointY = -maxHeight;
                        }
                        else if (mfReferencePointY > 0) {
                            mfReferencePointY = 0;
                        }

                    }
                    else if (mintPointNum == 2) {
                        float	dist = getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        
                        if (dist <= 0) {
                            dist = 1.0f;
                        }
                        
                        // The square root damps the zoom. Fingers spreading from 100 to 144 px
                        // give s = sqrt(1.44) = 1.2. Because the baseline is replaced by the
                        // current distance after each move, the factors compound once per event.
                        float s =  (float) Math.sqrt(dist / mfScaleDist_org);
                        float cx = (event.getX(0) + event.getX(1))/2;
                        float cy = (event.getY(0) + event.getY(1))/2;
                        
                        mfScaleFactorX *= s;
                        mfScaleFactorY *= s;
                        if (mfScaleFactorX > mfScaleMaxLimitX) {
                            mfScaleFactorX = mfScaleMaxLimitX;
                        }
                        else if (mfScaleFactorX < mfScaleMinLimitX) {
                            mfScaleFactorX = mfScaleMinLimitX;
                        }
                        
                        if (mfScaleFactorY > mfScaleMaxLimitY) {
                            mfScaleFactorY = mfScaleMaxLimitY;
                        }
                        else if (mfScaleFactorY < mfScaleMinLimitY) {
                            mfScaleFactorY = mfScaleMinLimitY;
                        }

                        // Places the pinch midpoint, multiplied by the new scale, at the container
                        // centre. Example: scale 2, cx 300 and a 1080-wide container give -(600 -
                        // 540) = -60 before clamping.
                        mfReferencePointX   = -(mfScaleFactorX*cx - mfScreenWidth/2);
                        mfReferencePointY   = -(mfScaleFactorY*cy - mfScreenHeigh/2);
                        
                        // The overflow is recomputed with the new scale, so zooming out pulls the
                        // offset back inside the smaller range.
                        float maxw = mfScaleFactorX*mfVideoWidth - mfScreenWidth;
                        float maxh = mfScaleFactorY*mfVideoHeigh - mfScreenHeigh;
                        if (maxw < 0) {
                            maxw = 0;
                        }
                        if (maxh < 0) {
                            maxh = 0;
                        }

                        if (mfReferencePointX < -maxw) {
                            mfReferencePointX = -maxw;
                        }
                        else if (mfReferencePointX > 0) {
                            mfReferencePointX = 0;
                        }
                        
                        if (mfReferencePointY < -maxh) {
                            mfReferencePointY = -maxh;
                        }
                        else if (mfReferencePointY > 0) {
                            mfReferencePointY = 0;
                        }
                        // The next move measures its ratio against this distance, not against the
                        // distance at pointer down.
                        mfScaleDist_org = dist;
                    }
                    else {
                        // With three or more fingers, this returns before the last position is
                        // stored.
                        return true;
                    }
                    
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Records the first finger still down, so the next pan delta starts from it.
                    mintPointNum--;
                    // getActionIndex is the finger leaving. The other of the first two is kept,
                    // and the early return skips the pointer-0 update below.
                    int keepIndex = (event.getActionIndex() == 0) ? 1 : 0;
                    mLastPosX0 = event.getX(keepIndex);
                    mLastPosY0 = event.getY(keepIndex);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    mintPointNum = 0;
                    return true;
                }
                default:
                    return true;
            }

            // Reached only from ACTION_DOWN, a POINTER_DOWN with two or more fingers, and a MOVE
            // with one or two fingers.
            mLastPosX0 = event.getX(0);
            mLastPosY0 = event.getY(0);

            return true;
        }
    };

    /**
     * Takes the frame size from mBmp (800x600 when it is null) and the container size from the
     * parent's measured size, or from the display metrics when there is no parent.
     */
    private void updateSizeInfo() {
        View		parent  = null;
        float       ratioX = 0.0f;
        float       ratioY = 0.0f;

        if (mBmp == null) {
            mfVideoWidth    = 800;
            mfVideoHeigh    = 600;
        }
        else {
            mfVideoWidth    = mBmp.getWidth();
            mfVideoHeigh    = mBmp.getHeight();
        }
        
        parent = (View)(this.getParent());
        if (parent == null) {
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();

            wm.getDefaultDisplay().getMetrics(metrics);
            mfScreenWidth   = metrics.widthPixels;
            mfScreenHeigh   = metrics.heightPixels;
        }
        else {
            mfScreenWidth   = parent.getMeasuredWidth();
            mfScreenHeigh   = parent.getMeasuredHeight();
        }

        // Each axis gets its own fit ratio. Example: a 1080x1920 container and a 640x480 frame
        // give min 1.6875 and 4.0, and max 8.4375 and 20.
        mfScaleMinLimitX    = ratioX = mfScreenWidth / mfVideoWidth;
        mfScaleMinLimitY    = ratioY = mfScreenHeigh / mfVideoHeigh;
        // A zero frame dimension makes the ratio infinite or NaN, so that axis falls back to 1.
        if (Float.isInfinite(ratioX) || Float.isNaN(mfScaleMinLimitX)) {
            mfScaleMinLimitX  = 1.0f;
        }
        if (Float.isInfinite(ratioY) || Float.isNaN(mfScaleMinLimitY)) {
            mfScaleMinLimitY  = 1.0f;
        }
        mfScaleMaxLimitX    = 5.0f * mfScaleMinLimitX;
        mfScaleMaxLimitY    = 5.0f * mfScaleMinLimitY;
    }

    @Override
    public void drawSurface(byte[] data, int width, int height) {
        boolean firstime    = false;

        if (data == null || data.length <= 0) {
            return;
        }

        // mBmp is still null only before the first decoded frame.
        if (mBmp == null) {
            firstime    = true;
        }
        mBmp = createMyBitmap(data, width, height);
        if (mBmp == null) {
            return;
        }
        // Limits and the reset run only on the first frame; later frames keep the current zoom and
        // pan.
        if (firstime == true) {
            updateSizeInfo();

            mfScaleFactorX      = mfScaleMinLimitX;
            mfScaleFactorY      = mfScaleMinLimitY;
            mfReferencePointX   = 0;
            mfReferencePointY   = 0;
        }

        // Scale is applied before the translation, so pixel (x, y) lands at (x*scaleX + refX,
        // y*scaleY + refY).
        Matrix matrix = new Matrix();
        matrix.postScale(mfScaleFactorX, mfScaleFactorY);
        matrix.postTranslate(mfReferencePointX, mfReferencePointY);
        
        // When the surface is unavailable the frame is skipped, but mBmp already holds it.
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
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

}
