package com.box.satrizon.widget.view.dvr;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.box.satrizon.iotshomeplus.R;

/**
 * Shows one render channel full size; the GL view comes from activity.renderer and is
 * detached again in onDestroy.
 */
public class RenderFragment1x1 extends Fragment {

    private BaseActivitySplit activity;
    @SuppressWarnings("unused")
    private TouchHandler touchHandler;
    /**
     * Indexes renderer arrays directly, so it must be set through the int constructor, which also
     * keeps it in the arguments for onCreate to read back when the system recreates the fragment
     * through the no-arg form; without arguments it stays -1.
     */
    private int channelIndex=-1;
    LinearLayout container;

    public RenderFragment1x1(int channelIndex)
    {
        this.channelIndex=channelIndex;
        Bundle args=new Bundle();
        args.putInt("channelIndex",channelIndex);
        setArguments(args);
    }


    public class TouchHandler implements View.OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            return false;
        }

        public void release(){


        }

    }

    public RenderFragment1x1()
    {}

    // As in MonitorFragment1x1, stopPage has nothing more to stop here.
    public void refresh(){

    }

    public void clearTouchHandler(){
        if (touchHandler!=null) touchHandler.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) channelIndex=getArguments().getInt("channelIndex",-1);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String logMessage = "onCreateView "+channelIndex;
        View root=inflater.inflate(R.layout.fragment_channel_1x1, container, false);
        // The host must be a BaseActivitySplit, or this cast throws.
        activity=(BaseActivitySplit)getActivity();
        this.container = root.findViewById(R.id.llayout1_fagment_channel1x1);
        if (channelIndex<0) return root;
        activity.renderer.clearChannel(channelIndex);
        // Mode 1 here is what the channels[channelIndex]==1 check in onDestroy looks for.
        activity.renderer.openChannel(activity.getApplicationContext(), channelIndex,1);
        GLSurfaceView V=activity.renderer.renders[channelIndex].getView();
        this.container.addView(V);
        activity.renderer.renders[channelIndex].requestFresh();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String logMessage = "onDestroy "+channelIndex;

        container.removeAllViews();
        // If another layout has reopened this channel in a different mode, its render is left
        // alone.
        if (channelIndex>=0 && activity.renderer.channels[channelIndex]==1) activity.renderer.renders[channelIndex].clearRender();

    }

    @Override
    public void onPause() {
        super.onPause();
        String logMessage = "onPause "+channelIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        String logMessage = "onResume "+channelIndex;
    }

    @Override
    public void onStart() {
        super.onStart();
        String logMessage = "onStart "+channelIndex;
        if (channelIndex>=0) activity.renderer.renders[channelIndex].requestFresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        String logMessage = "onStop "+channelIndex;
    }




}
