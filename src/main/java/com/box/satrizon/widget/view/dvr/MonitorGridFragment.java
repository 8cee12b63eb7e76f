/*
 * Lays out up to nine camera feeds in the same 3x3 cell layout, with camera numbers in a nine-slot
 * array where -1 marks an empty cell. A constructor sets the array and stores it in the fragment
 * arguments, and onCreate restores it from there. onCreateView connects each shown camera through
 * the host activity's camera manager and puts a new HiGLMonitor view in its cell. onStart binds
 * those monitors to their cameras, and onDestroy empties the cells. Tapping a filled cell posts
 * its camera number to the activity's handler.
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

public class MonitorGridFragment extends Fragment {

    /**
     * Cells set up in onCreateView; onStart and onDestroy walk exactly this many.
     */
    private int shownCount;

    /**
     * Host activity, assigned in onCreateView; its camera manager may be null, and every use of it
     * below checks for that first.
     */
    BaseActivitySplit activity;

    /**
     * Turns a tap into the tapped cell's camera number; a tap on an empty cell or an unknown id
     * sends nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message m;
            int channel = -1;
            switch (v.getId()) {
                case R.id.llayout1_fagment_channel3x3:
                    if (channels[0] >= 0) {
                        channel = channels[0];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout2_fagment_channel3x3:
                    if (channels[1] >= 0) {
                        channel = channels[1];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout3_fagment_channel3x3:
                    if (channels[2] >= 0) {
                        channel = channels[2];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout4_fagment_channel3x3:
                    if (channels[3] >= 0) {
                        channel = channels[3];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout5_fagment_channel3x3:
                    if (channels[4] >= 0) {
                        channel = channels[4];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout6_fagment_channel3x3:
                    if (channels[5] >= 0) {
                        channel = channels[5];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout7_fagment_channel3x3:
                    if (channels[6] >= 0) {
                        channel = channels[6];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout8_fagment_channel3x3:
                    if (channels[7] >= 0) {
                        channel = channels[7];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                case R.id.llayout9_fagment_channel3x3:
                    if (channels[8] >= 0) {
                        channel = channels[8];
                        m = Message.obtain();
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // what and arg1 are fixed at 1 and arg2 carries the camera, so tapping index 2 while
            // it holds camera 8 sends (1, 1, 8) to the activity's handler.
            m.what = 1;
            m.arg1 = 1;
            m.arg2 = channel;
            activity.getHandler().sendMessage(m);
        }
    };

    /**
     * Camera for each cell in reading order, with -1 for empty; onCreate swaps in the copy stored
     * in the arguments.
     */
    private int[] channels = new int[9];
    /**
     * One monitor view per cell index, created in onCreateView and handed to the camera manager in
     * onStart.
     */
    HiGLMonitor[] monitors = new HiGLMonitor[9];
    /**
     * The nine cell layouts, index-aligned with channels and monitors.
     */
    LinearLayout[] cells = new LinearLayout[9];

    public MonitorGridFragment() {
        // With no arguments set, this all -1 grid is what onCreateView works from.
        Arrays.fill(channels, -1);
    }

    /**
     * Cells past a shorter array are set to -1, so {5, 6} ends up as {5, 6, -1, -1, ...}. A longer
     * array is cut to nine entries, and a null array throws.
     */
    public MonitorGridFragment(int[] chns) {
        channels = Arrays.copyOf(chns, 9);
        Arrays.fill(channels, Math.min(chns.length, 9), 9, -1);
        // A channel repeated later in the grid is blanked out
        for (int i = 0; i < channels.length; i++) {
            for (int j = i + 1; j < channels.length; j++) {
                // For example, {3, 3, 1} turns into {3, -1, 1, -1, ...}.
                if (channels[j] == channels[i]) channels[j] = -1;
            }
        }
        // Kept in the arguments, so a fragment the system recreates through the no-arg form gets
        // its cells back in onCreate.
        Bundle args = new Bundle();
        args.putIntArray("channels", channels);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the cell setup there sees the argument array
        // whenever one was stored.
        if (getArguments() != null) channels = getArguments().getIntArray("channels");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String s = "onCreateView " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];
        View v = inflater.inflate(R.layout.fragment_channel_3x3, container, false);
        // The host must be a BaseActivitySplit; with any other activity this cast throws.
        activity = (BaseActivitySplit) getActivity();

        // This order fixes which grid index each layout id stands for, and it matches the case
        // order in clickListener.
        cells[0] = (LinearLayout) v.findViewById(R.id.llayout1_fagment_channel3x3);
        cells[1] = (LinearLayout) v.findViewById(R.id.llayout2_fagment_channel3x3);
        cells[2] = (LinearLayout) v.findViewById(R.id.llayout3_fagment_channel3x3);
        cells[3] = (LinearLayout) v.findViewById(R.id.llayout4_fagment_channel3x3);
        cells[4] = (LinearLayout) v.findViewById(R.id.llayout5_fagment_channel3x3);
        cells[5] = (LinearLayout) v.findViewById(R.id.llayout6_fagment_channel3x3);
        cells[6] = (LinearLayout) v.findViewById(R.id.llayout7_fagment_channel3x3);
        cells[7] = (LinearLayout) v.findViewById(R.id.llayout8_fagment_channel3x3);
        cells[8] = (LinearLayout) v.findViewById(R.id.llayout9_fagment_channel3x3);

        int totalCams = 0;
        // Without a camera manager the count stays 0, and the connect loop below is skipped
        // entirely.
        if (activity.cameraManager != null) totalCams = activity.cameraManager.cameraCount;

        // Number of cells to fill, clamped to the 3x3 grid
        int available = totalCams - channels[0];
        // For example, 6 cameras with a first camera of 4 give 2 cells, while 20 cameras with a
        // first camera of 0 give 20, which is cut to 9.
        if (available < 0) available = 0;
        if (available >= 9) available = 9;

        shownCount = available;
        if (shownCount < 0) shownCount = 0;

        if (activity.cameraManager != null) {
            for (int i = 0; i < shownCount; i++) {
                // Empty cells and camera numbers at or above the manager's count are skipped, and
                // such a cell gets neither a monitor nor a click listener.
                if (channels[i] < 0 || channels[i] >= totalCams) continue;
                // The camera is connected with 3 before its monitor view exists; the monitor is
                // tied to the camera only later, in onStart.
                activity.cameraManager.connectCamera(channels[i], 3);
                monitors[i] = new HiGLMonitor(activity);
                cells[i].addView(monitors[i]);

                cells[i].setClickable(true);
                cells[i].setOnClickListener(clickListener);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String s = "onDestroy " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];

        // Clears every cell filled in onCreateView, which drops the monitor views from the layout.
        for (int i = 0; i < shownCount; i++) {
            if (activity.cameraManager != null && channels[i] >= 0) {
                int streamType = activity.cameraManager.streamTypes[channels[i]];
            }
            cells[i].removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String s = "onPause " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];
    }

    @Override
    public void onResume() {
        super.onResume();
        String s = "onResume " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];
    }

    @Override
    public void onStart() {
        super.onStart();
        String s = "onStart " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];

        // Binds each shown cell's monitor to its camera every time the fragment starts, so a
        // return after onStop binds again.
        if (activity.cameraManager != null) {
            for (int i = 0; i < shownCount; i++) {
                activity.cameraManager.bindMonitor(channels[i], monitors[i]);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String s = "onStop " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " " +
                channels[4] + " " + channels[5] + " " + channels[6] + " " + channels[7] + " " + channels[8];
    }

}
