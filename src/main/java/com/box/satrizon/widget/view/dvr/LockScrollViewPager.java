/*
 * A ViewPager whose swipe paging can be switched off at run time through setPagingEnabled. While
 * it is off, both touch hooks return false without calling the ViewPager versions, so drags never
 * move the page.
 */
package com.box.satrizon.widget.view.dvr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockScrollViewPager extends ViewPager {
    /**
     * Starts true, so the pager swipes like a plain ViewPager until told otherwise.
     */
    private boolean pagingEnabled=true;
    public LockScrollViewPager(Context context) {
        super(context);
    }

    public LockScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled)
    {
        this.pagingEnabled=enabled;
    }
}
