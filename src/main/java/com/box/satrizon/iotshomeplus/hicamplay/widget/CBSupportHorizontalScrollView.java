/*
 * Horizontal scroll view that reports scroll state to one listener: 1 while a finger moves, 2
 * while the content keeps moving after release, and 0 once it stops. Releasing or cancelling a
 * touch posts a check that compares scrollX with the value seen 50 ms earlier and posts itself
 * again until the two match.
 */
package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CBSupportHorizontalScrollView extends HorizontalScrollView {

    /**
     * Starts at Integer.MIN_VALUE, so the first check after the first release cannot match and
     * reports 2.
     */
    private int lastScrollX = Integer.MIN_VALUE;
    // 0 = idle, 1 = dragging, 2 = scrolling
    private int scrollState = 0;

    private Runnable scrollCheckRunnable = new Runnable() {

        @Override
        public void run() {
            // Trace: lifted at x=300, with later checks reading 340, 350 and 350, reports states
            // 2, 2, 2, 0.
            if (
                    getScrollX()
                            ==
                            lastScrollX
                    ) {
                scrollState = 0;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(scrollState);
                }
                // Also drops any other queued copy of this check, such as one posted by a second
                // release.
                handler.removeCallbacks(this);
                return;
            }

            scrollState = 2;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(scrollState);
            }
            lastScrollX = getScrollX();
            handler.postDelayed(this, 50);
        }
    };

    private Handler handler = null;
    private OnScrollStateChangedListener scrollListener = null;

    /**
     * The only constructor takes attributes, and the handler it makes carries every check.
     */
    public CBSupportHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new Handler();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                scrollState = 1;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(scrollState);
                }
                // Drops any pending check so an earlier release cannot report idle during a new
                // drag.
                handler.removeCallbacks(scrollCheckRunnable);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Lifting the finger, or a cancelled gesture, starts the checks that track the
                // fling until it stops.
                handler.post(scrollCheckRunnable);
            }
            break;
            default: {
            }
            break;
        }

        // The state tracking never consumes the event; HorizontalScrollView still does the
        // scrolling.
        return super.onTouchEvent(ev);
    }

    public void setScrollViewListener(OnScrollStateChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollStateChangedListener {

        void onScrollStateChanged(int scrollState);
    }
}
