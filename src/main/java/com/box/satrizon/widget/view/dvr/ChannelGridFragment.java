/*
 * Shows up to nine video channels in a 3x3 grid, with the channel numbers held in a nine-slot
 * array where -1 marks an empty cell. A constructor builds the array, stores it in the fragment
 * arguments, and onCreate reads it back. onCreateView asks the host activity's renderer to open
 * each shown channel and places that channel's render view in the matching cell. Tapping a filled
 * cell posts its channel number to the activity's handler. The number of cells set up in
 * onCreateView also bounds the loops in onStart, onPause and onDestroy, which refresh and finally
 * release the same renders.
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

import java.util.Arrays;

public class ChannelGridFragment extends Fragment {

    /**
     * How many leading cells onCreateView set up; onStart, onPause and onDestroy loop over exactly
     * this many, so they touch the same cells and channels.
     */
    private int shownCount;

    /**
     * Host activity, assigned only in onCreateView; every lifecycle callback below reads its
     * renderer through this field, so each one depends on onCreateView having run first.
     */
    BaseActivitySplit activity;

    /**
     * Turns a tap into a channel number by mapping the tapped cell's id to its grid index; an
     * empty cell (-1) or an unknown id returns without sending anything.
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
            // what and arg1 are fixed at 1 and arg2 carries the channel, so tapping index 4 while
            // it holds channel 7 sends (1, 1, 7) to the activity's handler.
            m.what = 1;
            m.arg1 = 1;
            m.arg2 = channel;
            activity.getHandler().sendMessage(m);
        }
    };
    /**
     * Channel for each grid cell in reading order, with -1 for an empty cell; onCreate replaces
     * the whole array with the copy stored in the arguments.
     */
    private int[] channels = new int[9];
    /**
     * The nine cell layouts, index-aligned with channels.
     */
    LinearLayout[] cells = new LinearLayout[9];

    public ChannelGridFragment() {
        // A fragment built this way without arguments shows an empty grid.
        Arrays.fill(channels, -1);
    }

    /**
     * Cells past a shorter array are set to -1, so {5, 6} becomes {5, 6, -1, -1, ...}. A longer
     * array is cut to nine entries, and a null array throws.
     */
    public ChannelGridFragment(int[] chns) {
        channels = Arrays.copyOf(chns, 9);
        Arrays.fill(channels, Math.min(chns.length, 9), 9, -1);
        // A channel repeated later in the grid is blanked out
        for (int i = 0; i < channels.length; i++) {
            for (int j = i + 1; j < channels.length; j++) {
                // For example, {2, 5, 2, 5} becomes {2, 5, -1, -1, ...}; -1 entries match each
                // other but are only set to -1 again.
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
        // When no arguments were set, the all -1 array from the no-arg constructor stays in place.
        if (getArguments() != null) channels = getArguments().getIntArray("channels");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String s = "onCreateView " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];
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

        // Number of cells to fill, clamped to the 3x3 grid
        int available = activity.renderer.maxChannels - channels[0];
        // The count starts from the first cell's channel. With maxChannels 16, a first channel of
        // 12 gives 4 cells. A first channel of 3 gives 13, which is cut to 9.
        if (available < 0) available = 0;
        if (available >= 9) available = 9;

        shownCount = available;
        if (shownCount < 0) shownCount = 0;

        // Only the first shownCount cells are filled; a -1 among them stays empty and gets no
        // click listener.
        for (int i = 0; i < shownCount; i++)
        {
            if (channels[i] < 0) continue;
            // The channel is cleared and then opened with 3; onDestroy checks for this same value
            // 3 before it releases the render.
            activity.renderer.clearChannel(channels[i]);
            activity.renderer.openChannel(activity.getApplicationContext(), channels[i], 3);
            // The view is attached only when the renderer holds a render for this channel.
            if (activity.renderer.renders[channels[i]] != null) {
                 cells[i].addView(activity.renderer.renders[channels[i]].getView());
            }

            // The cell is made clickable even when no view was attached to it.
            cells[i].setClickable(true);
            cells[i].setOnClickListener(clickListener);
            activity.renderer.renders[channels[i]].requestFresh();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String s = "onDestroy " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];
        // Empties every cell filled in onCreateView. A render is cleared only while the renderer
        // still reports 3 for its channel, so a channel whose value has changed since then is left
        // alone.
        for (int i = 0; i < shownCount; i++) {
            cells[i].removeAllViews();
            if (channels[i] >= 0 && activity.renderer.channels[channels[i]] == 3) {
                activity.renderer.renders[channels[i]].clearRender();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        String s = "onPause " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];
        // Asks each shown channel's render to refresh as the fragment pauses, walking the same
        // cells as onStart.
        for (int i = 0; i < shownCount; i++)
        {
            if (channels[i] >= 0) activity.renderer.renders[channels[i]].requestFresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String s = "onResume " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];
    }

    @Override
    public void onStart() {
        super.onStart();
        String s = "onStart " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];

        // Refreshes each shown render every time the fragment starts, including when it comes back
        // after onStop.
        for (int i = 0; i < shownCount; i++)
        {
            if (channels[i] >= 0) activity.renderer.renders[channels[i]].requestFresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String s = "onStop " + channels[0] + " " + channels[1] + " " + channels[2] + " " + channels[3] + " "+
                channels[4] + " " + channels[5] + " " + channels[6] + " "+ channels[7] + " " + channels[8];
    }

}
