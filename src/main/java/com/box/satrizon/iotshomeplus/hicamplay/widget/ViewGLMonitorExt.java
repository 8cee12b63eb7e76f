/*
 * Extends the camera video surface with touch control. One-finger flings, when not zoomed and
 * enabled, become pan-tilt commands to the attached camera; two-finger pinches grow or shrink the
 * drawn picture; one-finger drags pan the enlarged picture. The internal touch listener receives
 * every event, passes it to any listener set through setOnTouchListener, then routes by pointer
 * count to the GestureDetector (which calls onFling) or to the zoom and pan code. matrixX,
 * matrixY, monitorWidth and monitorHeight hold the rectangle given to setMatrix, and zoomed, set
 * in reSizeMonitor, picks the one-finger path.
 */
package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

public class ViewGLMonitorExt extends HiGLMonitor implements GestureDetector.OnGestureListener {
    /**
     * Top-left of the drawn picture in view pixels; every update in this class leaves it at zero
     * or below, so the picture covers the view's top-left corner.
     */
    public int matrixX;
    public int matrixY;
    /**
     * Size of the drawn picture; both stay zero until the first pinch, when reSizeMonitor seeds
     * them from the screen size.
     */
    public int monitorWidth;
    public int monitorHeight;
    public float screenWidth;
    public float screenHeight;

    private Context context;
    private HiCamera camera = null;
    /**
     * Time of the last accepted fling, used to act on at most one fling per 500 ms.
     */
    private long lastFlingTime = 0L;
    /**
     * True only while monitorWidth is wider than the screen; chooses panning over gesture
     * detection for one finger.
     */
    private boolean zoomed = false;
    /**
     * lastRawX and lastRawY are the screen point of the last accepted pan step, so each move is
     * measured from it.
     */
    private float rawX = 0.0F, rawY = 0.0F, lastRawX = 0.0F, lastRawY = 0.0F;
    private int touchSlop = 20;//判断滑动的距离(可根据自己的需求修改)

    private boolean touchPtzEnabled;
    private View.OnTouchListener userTouchListener;
    private GestureDetector gestureDetector;

    @Override
    public boolean onDown(MotionEvent e) { return false; }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without a camera no fling is handled, not even the scroll.
        if(camera == null) return false;
        long current = System.currentTimeMillis();
        long delta = current - lastFlingTime;
        // Throttle: a fling 300 ms after the previous accepted one is dropped; one 600 ms after is
        // handled and restarts the timer.
        if (delta > 500) {
            lastFlingTime = current;
            scrollTo((int) velocityX, (int) velocityY);
            invalidate();
            // 全局状态判定：需要zoom in/out/pan，滑动只做zoom/pan，不做ptz操作
            if (!zoomed) {
                // A direction needs more than 50 px of travel along an axis and a velocity mostly
                // along that axis; each direction passes a different second value to parseContent,
                // and a diagonal fling with equal velocities sends nothing.
                if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > Math.abs(velocityY)) {// 向左
                    camera.sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(
                            0, 1, 1, (short) 25, (short) 25));
                } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > Math.abs(velocityY)) {// 向右
                    camera.sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(
                            0, 2, 1, (short) 25, (short) 25));
                } else if (e1.getY() - e2.getY() > 50 && Math.abs(velocityY) > Math.abs(velocityX)) {// 向上
                    camera.sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(
                            0, 3, 1, (short) 25, (short) 25));
                } else if (e2.getY() - e1.getY() > 50 && Math.abs(velocityY) > Math.abs(velocityX)) {// 向下
                    camera.sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(
                            0, 4, 1, (short) 25, (short) 25));
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) { return false; }

    @SuppressLint("ClickableViewAccessibility")
    public ViewGLMonitorExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.touchPtzEnabled = false;
        this.userTouchListener = null;
        this.gestureDetector = new GestureDetector(context, this);
        // Installs the internal listener through super, because this class's own
        // setOnTouchListener only stores the caller's listener.
        super.setOnTouchListener(touchListener);
        this.setFocusable(true);
        this.setClickable(true);
        this.setLongClickable(true);
        reScanScreenSize();
    }

    public void setCamera(HiCamera camera) {
        this.camera = camera;
    }

    public void setEnableTouchPTZFunction(boolean touchPtzEnabled) {
        this.touchPtzEnabled = touchPtzEnabled;
    }

    /**
     * Keeps the internal zoom and pan listener in place; the given listener is called first on
     * each event and its result is ignored.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        this.userTouchListener = l;
    }

    // 滑动为控制ptz操作，Pinch为zoom/pan操作
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(userTouchListener != null) userTouchListener.onTouch(v, event);
            int pointerCount = event.getPointerCount();
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (pointerCount) {
                case 1:// 单点触摸操作
                    if (!zoomed) {
                        // Gesture detection, and so flings, run only when not zoomed and touch PTZ
                        // was enabled; otherwise the event is left unconsumed.
                        return touchPtzEnabled ? gestureDetector.onTouchEvent(event) : false;
                    } else {
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                rawX = event.getRawX();
                                rawY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                rawX = event.getRawX();
                                rawY = event.getRawY();
                                float dx = rawX - lastRawX;
                                float dy = rawY - lastRawY;
                                // Returning here skips updating lastRawX and lastRawY, so small
                                // moves add up: three 8 px steps stay under 20, and the fourth
                                // step, measured from the old point, reaches 32 and pans.
                                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return false; // 判断移动的距离
                                // Finger motion shifts the picture along; the y sign is flipped as
                                // setMatrix takes y the other way from touch coordinates.
                                matrixX += dx; matrixY -= dy;
                                if(matrixX > 0) matrixX = 0;
                                if(matrixY > 0) matrixY = 0;
                                // Clamps the picture so it still covers the screen: with a screen
                                // 1080 wide and picture 2160, matrixX stays in -1080..0, so -1200
                                // becomes -1080.
                                if(matrixX + monitorWidth < screenWidth) matrixX = (int) (screenWidth - monitorWidth);
                                if(matrixY + monitorHeight < screenHeight) matrixY = (int) (screenHeight - monitorHeight);
                                if(matrixX <= -monitorWidth) matrixX = -monitorWidth;
                                if(matrixY <= -monitorHeight) matrixY = -monitorHeight;
                                setMatrix(matrixX, matrixY, monitorWidth, monitorHeight);
                                break;
                            default:
                                return false;
                        }
                        lastRawX = rawX;
                        lastRawY = rawY;
                    }
                    break;
                case 2:// 双点触摸操作
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            int spanX = Math.abs((int)event.getX(0) - (int)event.getX(1));
                            int spanY = Math.abs((int)event.getY(0) - (int)event.getY(1));
                            int deltaX = Math.abs(spanX - lastSpanX);
                            int deltaY = Math.abs(spanY - lastSpanY);
                            double span = Math.sqrt((double) spanX * spanX + (double) spanY * spanY);
                            // Both span changes must reach 20 px before a resize, which keeps
                            // finger jitter from zooming.
                            if(deltaX < 20 && deltaY < 20) return false;
                            // The direction comes from the span change, but the step size comes
                            // from the current span itself, so wider-apart fingers zoom in bigger
                            // steps.
                            if(span > lastSpan) reSizeMonitor(true, span);
                            else reSizeMonitor(false, span);
                            lastSpanX = spanX; lastSpanY = spanY; lastSpan = span;
                            return true;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Refreshes the screen size at the start of each pinch, then records
                            // the starting spans as the baseline for the first move.
                            reScanScreenSize();
                            lastSpanX = Math.abs((int)event.getX(0) - (int)event.getX(1));
                            lastSpanY = Math.abs((int)event.getY(0) - (int)event.getY(1));
                            lastSpan = Math.sqrt((double) lastSpanX * lastSpanX + (double) lastSpanY * lastSpanY);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // The remaining finger becomes the baseline for one-finger panning.
                            int keep = 1 - event.getActionIndex();
                            // getRawX minus getX gives the view's screen offset, and adding the
                            // kept pointer's view x yields that pointer's screen position.
                            lastRawX = event.getRawX() - event.getX(0) + event.getX(keep);
                            lastRawY = event.getRawY() - event.getY(0) + event.getY(keep);
                            break;
                    }
                    break;
            }
            // Pinch moves return true; every other handled event falls through to false.
            return false;
        }
    };
    int lastSpanX = 0, lastSpanY = 0; double lastSpan = 0;

    private void reSizeMonitor(boolean plus, double span) {
        // First pinch: the picture starts as exactly the screen at the origin.
        if (monitorHeight == 0 && monitorWidth == 0) {
            matrixX = 0; matrixY = 0;
            monitorWidth = (int) screenWidth;
            monitorHeight = (int) screenHeight;
        }

        // The picture step keeps the screen aspect ratio. Example: screen 1000x500 and span 400
        // give spanX 200 and spanY 100; zooming in from 0,0,1000,500 moves the origin by half of
        // each, to -100,-50, and grows the size to 1200x600.
        int spanX = (int) (span / 2), spanY = (int) (span * screenHeight / screenWidth / 2);
        if (plus) {
            // Above twice the screen size a zoom-in changes nothing, but the clamp and setMatrix
            // below still run.
            if(monitorWidth > screenWidth *2 || monitorHeight > screenHeight *2){
                // 定义缩放的上限
            }else{
                matrixX -= spanX / 2; matrixY -= spanY / 2;
                monitorWidth += spanX; monitorHeight += spanY;
            }
        } else {
            matrixX += spanX / 2; matrixY += spanY / 2;
            monitorWidth -= spanX; monitorHeight -= spanY;
        }
        // Any result not larger than the screen on both axes with a negative origin snaps back to
        // full screen, which also clears zoomed below.
        if (matrixX < 0 && matrixY < 0 && monitorWidth > (int) screenWidth && monitorHeight > (int) screenHeight) {
            // Keeps the far edges on or beyond the screen edges after a shrink.
            if(matrixX + monitorWidth < screenWidth) matrixX = (int) (screenWidth - monitorWidth);
            if(matrixY + monitorHeight < screenHeight) matrixY = (int) (screenHeight - monitorHeight);
        } else {
            matrixX = 0; matrixY = 0;
            monitorWidth = (int) screenWidth; monitorHeight = (int) screenHeight;
        }

        if(monitorWidth > (int) screenWidth) zoomed = true;
        else zoomed = false;

        setMatrix(matrixX, matrixY, monitorWidth, monitorHeight);
    }

    public int getState(){
        if(zoomed) return 1;
        else return 0;
    }

    public void reScanScreenSize(){
        int screen_with = this.getWidth();
        int screen_hight = this.getHeight();
        // Before layout the view reports zero size, as it does in the constructor, so the display
        // size is used instead; this needs the context to be an Activity.
        if(screen_with == 0 || screen_hight == 0) {
            DisplayMetrics metric = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
            screen_with = metric.widthPixels;
            screen_hight = metric.heightPixels;
        }
        this.screenWidth = screen_with;
        this.screenHeight = screen_hight;
        String info = "ScanSize screen_width=" + this.screenWidth + " screen_height=" + this.screenHeight;
    }
}
