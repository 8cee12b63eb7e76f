/*
 * Shows one camera channel full size in a single HiGLMonitor. onCreateView connects the camera
 * through the activity's cameraManager with mode 1 and puts a new monitor in the layout's
 * container. onStart then hands that monitor to cameraManager.bindMonitor, so the view has to
 * exist before the bind. When cameraManager is null nothing is connected and monitor stays null.
 * onDestroy empties the container again.
 */
package com.box.satrizon.widget.view.dvr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.box.satrizon.iotshomeplus.R;
import com.velrevia.control.HiGLMonitor;

public class MonitorFragment1x1 extends Fragment {

    private BaseActivitySplit activity;
    /**
     * Indexes cameraManager.streamTypes directly, so it must be set through the int constructor,
     * which also keeps it in the arguments for onCreate to read back when the system recreates the
     * fragment through the no-arg form; without arguments it stays -1.
     */
    private int channelIndex=-1;
    LinearLayout container;

    public MonitorFragment1x1(int channelIndex)
    {
        this.channelIndex=channelIndex;
        Bundle args=new Bundle();
        args.putInt("channelIndex",channelIndex);
        setArguments(args);
    }

    /**
     * Created in onCreateView only when cameraManager exists, and passed on as it is in onStart;
     * it sits in the container until onDestroy removes all views.
     */
    HiGLMonitor monitor;

    public MonitorFragment1x1()
    {}

    public void refresh(){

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
        // The host must be a BaseActivitySplit or this cast throws. onStart and onDestroy read
        // this field too, so they rely on onCreateView having run first.
        activity=(BaseActivitySplit)getActivity();
        this.container = root.findViewById(R.id.llayout1_fagment_channel1x1);
        if (activity.cameraManager!=null) {
            // Passes 1 as the second argument, where MonitorFragment2x2 passes 2 for its grid
            // slots.
            activity.cameraManager.connectCamera(channelIndex,1);
            monitor = new HiGLMonitor(activity);

            this.container.addView(monitor);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String logMessage = "onDestroy "+channelIndex;
        int sType=-1;
        if (activity.cameraManager!=null && channelIndex>=0)
            sType=activity.cameraManager.streamTypes[channelIndex];
        container.removeAllViews();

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
        if (activity.cameraManager!=null) activity.cameraManager.bindMonitor(channelIndex,monitor);
    }

    @Override
    public void onStop() {
        super.onStop();
        String logMessage = "onStop "+channelIndex;
    }




}
