/*
 * Shows up to sixteen camera channels in a 4x4 grid of layout cells, each cell holding one channel
 * id or -1 for none. The id array comes from the constructor or, when the system recreates the
 * fragment, from its arguments in onCreate. onCreateView finds the sixteen cells and works out how
 * many leading cells are visible from the host activity's cameraManager count. onStart then binds
 * each visible cell's channel to the monitor slot of the same index, and onDestroy empties those
 * cells. A click handler turns a tapped cell into a message that carries its channel id to the
 * host's handler.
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

public class Channel4x4Fragment2 extends Fragment {
    /**
     * One channel id per grid cell, in cell order, where -1 marks an empty cell; both constructors
     * leave it sixteen entries long.
     */
    private int[] channelIds;
    /**
     * Cell i holds the layout found for id llayout(i+1); filled in onCreateView and later emptied
     * by onDestroy.
     */
    LinearLayout channelViews[] = new LinearLayout[16];
    /**
     * Host activity, set in onCreateView; onStart, onDestroy and the click handler reach
     * cameraManager or the handler through it, so they rely on onCreateView having run first.
     */
    BaseActivitySplit activity;
    /**
     * Monitor slots passed to cameraManager.bindMonitor in onStart, index for index with the
     * cells.
     */
    HiGLMonitor monitors[] = new HiGLMonitor[16];
    /**
     * Number of leading cells that onStart binds and onDestroy empties; onCreateView keeps it
     * within 0..16.
     */
    private int visibleCount;

    /**
     * Every cell starts empty (-1) and no arguments are set, so onCreate leaves this array as it
     * is.
     */
    public Channel4x4Fragment2() {
        channelIds = new int[16];
        Arrays.fill(channelIds, -1);
    }

    /**
     * Arrays.copyOf keeps at most sixteen entries, and cells past a shorter array are set to -1.
     * For example, {3,5,3} becomes {3,5,3,-1,-1,...}, and after the pass below it is
     * {3,5,-1,-1,-1,...}. A null array throws.
     */
    public Channel4x4Fragment2(int[] channelIds) {
        this.channelIds = Arrays.copyOf(channelIds, 16);
        Arrays.fill(this.channelIds, Math.min(channelIds.length, 16), 16, -1);
        // a channel shown more than once keeps only its first cell
        for (int i = 0; i < this.channelIds.length; i++) {
            // Each later cell with the same id as cell i is emptied; empty cells also match each
            // other, which only sets them to -1 again.
            for (int j = i + 1; j < this.channelIds.length; j++) {
                if (this.channelIds[j] == this.channelIds[i]) {
                    this.channelIds[j] = -1;
                }
            }
        }
        // Kept in the arguments, so a fragment the system recreates through the no-arg form gets
        // its cells back in onCreate.
        Bundle args = new Bundle();
        args.putIntArray("channelIds", this.channelIds);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments' array replaces the field: with the array-taking constructor it is the
        // same deduplicated array, and for a recreated fragment it restores the cells.
        if (getArguments() != null) channelIds = getArguments().getIntArray("channelIds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String msg = "onCreateView " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_channel_4x4, container, false);
        // Throws ClassCastException if the host activity is not a BaseActivitySplit.
        activity = (BaseActivitySplit) getActivity();

        // Cells are stored by index so that cell i lines up with channelIds[i] and monitors[i].
        channelViews[0] = rootView.findViewById(R.id.llayout1_fagment_channel4x4);
        channelViews[1] = rootView.findViewById(R.id.llayout2_fagment_channel4x4);
        channelViews[2] = rootView.findViewById(R.id.llayout3_fagment_channel4x4);
        channelViews[3] = rootView.findViewById(R.id.llayout4_fagment_channel4x4);
        channelViews[4] = rootView.findViewById(R.id.llayout5_fagment_channel4x4);
        channelViews[5] = rootView.findViewById(R.id.llayout6_fagment_channel4x4);
        channelViews[6] = rootView.findViewById(R.id.llayout7_fagment_channel4x4);
        channelViews[7] = rootView.findViewById(R.id.llayout8_fagment_channel4x4);
        channelViews[8] = rootView.findViewById(R.id.llayout9_fagment_channel4x4);
        channelViews[9] = rootView.findViewById(R.id.llayout10_fagment_channel4x4);
        channelViews[10] = rootView.findViewById(R.id.llayout11_fagment_channel4x4);
        channelViews[11] = rootView.findViewById(R.id.llayout12_fagment_channel4x4);
        channelViews[12] = rootView.findViewById(R.id.llayout13_fagment_channel4x4);
        channelViews[13] = rootView.findViewById(R.id.llayout14_fagment_channel4x4);
        channelViews[14] = rootView.findViewById(R.id.llayout15_fagment_channel4x4);
        channelViews[15] = rootView.findViewById(R.id.llayout16_fagment_channel4x4);

        // The visible cell count is the number of cameras from the first cell's channel onward,
        // kept within 0..16. With cameraCount 10 and a first channel of 4 it is 6. With
        // cameraCount 20 and a first channel of 0 it is 16. Without cameraManager and with a first
        // channel of 0 it is 0.
        int count = (activity.cameraManager != null ? activity.cameraManager.cameraCount : 0) - channelIds[0];
        // A first channel past the camera count gives a negative result that becomes 0, so no cell
        // is bound; for example, cameraCount 4 and a first channel of 6 give -2, which becomes 0.
        if (count < 0) count = 0;
        if (count >= 16) count = 16;
        visibleCount = count;
        if (visibleCount < 0) visibleCount = 0;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String msg = "onDestroy " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
        // Only the visible cells are emptied; cells at or past visibleCount keep any child views
        // they hold.
        for (int i = 0; i < visibleCount; i++) {
            // The guard keeps channelIds[i] a usable index into streamTypes, so empty cells and a
            // missing cameraManager skip the read.
            if (activity.cameraManager != null && channelIds[i] >= 0) {
                int streamType = activity.cameraManager.streamTypes[channelIds[i]];
            }
            channelViews[i].removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String msg = "onPause " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
    }

    @Override
    public void onResume() {
        super.onResume();
        String msg = "onResume " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
    }

    @Override
    public void onStart() {
        super.onStart();
        String msg = "onStart " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
        // This runs after onCreateView, so visibleCount is set by now. Nothing is bound while
        // cameraManager is null. Cells at or past visibleCount are never bound.
        if (activity.cameraManager != null) {
            for (int i = 0; i < visibleCount; i++) {
                // Cell i's channel id and monitor slot i are passed together; a cell inside the
                // visible range that was emptied as a duplicate passes -1.
                activity.cameraManager.bindMonitor(channelIds[i], monitors[i]);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String msg = "onStop " + channelIds[0] + " " + channelIds[1] + " " + channelIds[2] + " " + channelIds[3] + " "
                + channelIds[4] + " " + channelIds[5] + " " + channelIds[6] + " " + channelIds[7] + " " + channelIds[8] + " "
                + channelIds[9] + " " + channelIds[10] + " " + channelIds[11] + " " + channelIds[12] + " " + channelIds[13] +
                " " + channelIds[14] + " " + channelIds[15];
    }

    // click handler for the grid cells; it is built but never attached to a view
    {
        // Each of the sixteen cell ids maps to its index, and channelIds is read at click time, so
        // the handler sees the array as onCreate left it.
        new View.OnClickListener() {
            public void onClick(View v) {
                Message msg;
                switch (v.getId()) {
                    case R.id.llayout1_fagment_channel4x4:
                        // An empty cell returns before a Message is taken from the pool, so
                        // nothing is sent.
                        if (channelIds[0] < 0) return;
                        msg = Message.obtain();
                        // Every cell sends the same what and arg1 of 1, and only arg2 differs; for
                        // example, a first cell holding channel 7 sends arg2 = 7.
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[0];
                        break;

                    case R.id.llayout2_fagment_channel4x4:
                        if (channelIds[1] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[1];
                        break;

                    case R.id.llayout3_fagment_channel4x4:
                        if (channelIds[2] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[2];
                        break;

                    case R.id.llayout4_fagment_channel4x4:
                        if (channelIds[3] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[3];
                        break;

                    case R.id.llayout5_fagment_channel4x4:
                        if (channelIds[4] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[4];
                        break;

                    case R.id.llayout6_fagment_channel4x4:
                        if (channelIds[5] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[5];
                        break;

                    case R.id.llayout7_fagment_channel4x4:
                        if (channelIds[6] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[6];
                        break;

                    case R.id.llayout8_fagment_channel4x4:
                        if (channelIds[7] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[7];
                        break;

                    case R.id.llayout9_fagment_channel4x4:
                        if (channelIds[8] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[8];
                        break;

                    case R.id.llayout10_fagment_channel4x4:
                        if (channelIds[9] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[9];
                        break;

                    case R.id.llayout11_fagment_channel4x4:
                        if (channelIds[10] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[10];
                        break;

                    case R.id.llayout12_fagment_channel4x4:
                        if (channelIds[11] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[11];
                        break;
                    case R.id.llayout13_fagment_channel4x4:
                        if (channelIds[12] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[12];
                        break;

                    case R.id.llayout14_fagment_channel4x4:
                        if (channelIds[13] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[13];
                        break;
                    case R.id.llayout15_fagment_channel4x4:
                        if (channelIds[14] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[14];
                        break;
                    case R.id.llayout16_fagment_channel4x4:
                        if (channelIds[15] < 0) return;
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = channelIds[15];
                        break;
                    default:
                        // Any view id other than the sixteen cells sends nothing.
                        return;
                }
                // Reached only after a case has set msg; once sent, the pooled Message belongs to
                // the handler's queue.
                activity.getHandler().sendMessage(msg);
            }
        };
    }

}
