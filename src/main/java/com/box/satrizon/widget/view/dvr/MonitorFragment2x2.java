/*
 * Shows up to four camera channels in a 2x2 grid of HiGLMonitor views, one slot per entry of
 * channelIndices, where -1 marks an empty slot. onCreateView works out how many slots to fill,
 * connects each filled slot's camera with mode 2, adds a monitor and makes the slot clickable.
 * onStart binds those monitors through cameraManager, and onDestroy empties the same slots. A
 * click on a filled slot sends a message with that slot's channel to the activity's handler.
 */
package com.box.satrizon.widget.view.dvr;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.box.satrizon.iotshomeplus.R;
import com.velrevia.control.HiGLMonitor;

import java.util.Arrays;

public class MonitorFragment2x2 extends Fragment {
    BaseActivitySplit activity;
    /**
     * Holds four entries after either constructor. Each entry is a channel number that indexes
     * cameraManager.streamTypes, or -1 when the slot is empty.
     */
    private int[] channelIndices;
    /**
     * Number of leading slots that onCreateView worked on, clamped to 0..4. onStart and onDestroy
     * loop over only these slots.
     */
    private int visibleCount;

    /**
     * Indexed by slot, not by channel. A slot left empty, or one past visibleCount, keeps null.
     */
    HiGLMonitor[] monitors=new HiGLMonitor[4];

    LinearLayout[] containers=new LinearLayout[4];
    /**
     * Each of the four slot ids maps to its slot's channel. The message carries what 1, arg1 1 and
     * the channel in arg2. A click on an empty slot, or on any other view, sends nothing.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg;
            switch (v.getId())
            {
                case R.id.llayout1_fagment_channel2x2:
                    if (channelIndices[0]>=0){
                        msg = Message.obtain();
                        msg.what=1;msg.arg1=1;msg.arg2=channelIndices[0];
                    } else return;
                    break;
                case R.id.llayout2_fagment_channel2x2:
                    if (channelIndices[1]>=0){
                        msg = Message.obtain();
                        msg.what=1;msg.arg1=1;msg.arg2=channelIndices[1];
                    } else return;
                    break;
                case R.id.llayout3_fagment_channel2x2:
                    if (channelIndices[2]>=0){
                        msg = Message.obtain();
                        msg.what=1;msg.arg1=1;msg.arg2=channelIndices[2];
                    } else return;
                    break;
                case R.id.llayout4_fagment_channel2x2:
                    if (channelIndices[3]>=0){
                        msg = Message.obtain();
                        msg.what=1;msg.arg1=1;msg.arg2=channelIndices[3];
                    } else return;
                    break;
                default:return;
            }
            activity.getHandler().sendMessage(msg);
        }
    };

    public MonitorFragment2x2()
    {
        channelIndices=new int[4];
        Arrays.fill(channelIndices,-1);
    }

    public MonitorFragment2x2(int[] indices)
    {
        // Shorter arrays are padded with -1, and longer ones are cut to four; e.g. {5,6}
        // becomes {5,6,-1,-1}.
        this.channelIndices= Arrays.copyOf(indices,4); //clone
        // Needed because Arrays.copyOf pads with zeros, which would read as channel 0. {5,6} first
        // becomes {5,6,0,0}, and this fill from index 2 turns it into {5,6,-1,-1}.
        Arrays.fill(channelIndices,Math.min(indices.length,4),4,-1);
        // a channel shown twice keeps only its first slot
        for (int i=0;i<channelIndices.length;i++)
            for (int j=i+1;j<channelIndices.length;j++)
            {
                if (channelIndices[j]==channelIndices[i]) channelIndices[j]=-1;;
            }
        // Kept in the arguments, so a fragment the system recreates through the no-arg form gets
        // its slots back in onCreate.
        Bundle args=new Bundle();
        args.putIntArray("channelIndices",channelIndices);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the constructor's array with the stored copy. When the fragment was made with
        // the no-arg form and given no arguments, the four -1 entries set there stay.
        if (getArguments()!=null) channelIndices=getArguments().getIntArray("channelIndices");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String logMessage = "onCreateView "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];
        View root=inflater.inflate(R.layout.fragment_channel_2x2, container, false);

        activity=(BaseActivitySplit)getActivity();
        containers[0]=(LinearLayout)root.findViewById(R.id.llayout1_fagment_channel2x2);
        containers[1]=(LinearLayout)root.findViewById(R.id.llayout2_fagment_channel2x2);
        containers[2]=(LinearLayout)root.findViewById(R.id.llayout3_fagment_channel2x2);
        containers[3]=(LinearLayout)root.findViewById(R.id.llayout4_fagment_channel2x2);
        // Counts the cameras from the first slot's channel up to cameraCount. With 6 cameras and a
        // first channel of 4 it gives 2, so only slots 0 and 1 are filled. With 10 cameras from
        // channel 0 it gives 10, which is cut to 4. A null cameraManager counts as 0 cameras.
        visibleCount=(activity.cameraManager!=null?activity.cameraManager.cameraCount:0)-channelIndices[0];
        if (visibleCount<0)visibleCount=0;
        if (visibleCount>=4)visibleCount=4;
        if (visibleCount<0)visibleCount=0;

        if (activity.cameraManager!=null) {
            for (int i = 0; i < visibleCount; i++) {
                // Empty slots inside the visible range are skipped and get no monitor or click
                // listener.
                if (channelIndices[i]<0) continue;
                activity.cameraManager.connectCamera(channelIndices[i], 2);
                monitors[i] = new HiGLMonitor(activity);

                containers[i].addView(monitors[i]);
                containers[i].setClickable(true);
                containers[i].setOnClickListener(this.clickListener);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String logMessage = "onDestroy "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];

        // Stops at visibleCount, matching the slots onCreateView could fill, so containers past it
        // are left as inflated.
        for (int i=0;i<visibleCount;i++) {
            int sType=-1;
            if (activity.cameraManager!=null && channelIndices[i]>=0)
                sType=activity.cameraManager.streamTypes[channelIndices[i]];
            containers[i].removeAllViews();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        String logMessage = "onPause "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];
    }

    @Override
    public void onResume() {
        super.onResume();
        String logMessage = "onResume "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];
    }

    @Override
    public void onStart() {
        super.onStart();
        String logMessage = "onStart "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];
        if (activity.cameraManager!=null) {
            for (int i=0;i<visibleCount;i++)
                activity.cameraManager.bindMonitor(channelIndices[i], monitors[i]);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String logMessage = "onStop "+channelIndices[0]+" " +channelIndices[1]+" " +channelIndices[2]+" " +channelIndices[3];
    }

}
