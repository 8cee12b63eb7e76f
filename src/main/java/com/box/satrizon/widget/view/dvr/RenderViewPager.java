/*
 * A ViewPager that leaves horizontal drags to any GLSurfaceView tagged with a TextHolder whose
 * text is "1", by reporting that view as scrollable. Other views, and GL views with no tag or with
 * other text, get the default ViewPager check.
 */
package com.box.satrizon.widget.view.dvr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class RenderViewPager extends ViewPager {

    public RenderViewPager(Context context){
        super(context);
    }
    public RenderViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    // GL views tagged "1" keep the horizontal scroll for themselves
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof GLSurfaceView) {
            TextHolder holder=(TextHolder)v.getTag();
            // A missing tag gives null here, which falls through to the default check.
            String channelMode=holder==null?null:holder.text;
            if (channelMode!=null && channelMode.equals("1")) return true;
        }

        return super.canScroll(v, checkV, dx, x, y);
    }
}
