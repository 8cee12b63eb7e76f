/*
 * Shows up to sixteen channel renders in a 4x4 grid of layout cells and passes taps on filled
 * cells to the host activity's handler. The array constructor normalizes the channel list to
 * sixteen entries, where -1 means an empty cell, and stores it in the fragment arguments for
 * onCreate to read back. onCreateView finds the cells, opens each channel through the activity's
 * renderer and attaches its view. onStart asks those renders for a refresh, and onDestroy detaches
 * the views and clears renders the renderer still records with the value 4 given to openChannel.
 * The cells and channels arrays share one index, and visibleCount, set in onCreateView, bounds
 * every later loop over them.
 */
package com.box.satrizon.widget.view.dvr;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.R;

import java.util.Arrays;

/**
 * Fragment showing up to sixteen channels in a 4x4 grid. It opens each channel's render through
 * the host activity's renderer and reports taps to the activity's handler.
 */
public class Channel4x4Fragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView; the click listener, onStart and onDestroy read it,
     * so they depend on onCreateView having run first.
     */
    BaseActivitySplit activity;

    /**
     * One channel number per cell in grid order, with a negative value for an empty cell; index i
     * matches cells[i] and the layout id numbered i+1.
     */
    private int[] channels = new int[16];
    /**
     * Count of leading cells opened in onCreateView, clamped to 0..16; onStart and onDestroy only
     * touch cells below it.
     */
    private int visibleCount;


    /**
     * With no arguments, all sixteen cells stay empty; onCreate replaces this array when arguments
     * exist.
     */
    public Channel4x4Fragment() {
        Arrays.fill(channels, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments written by the array constructor hold sixteen padded, de-duplicated entries,
        // and the loops below index the array up to 15.
        if (getArguments() != null) channels = getArguments().getIntArray("channels");
    }

    /**
     * A null array makes Arrays.copyOf throw NullPointerException.
     */
    public Channel4x4Fragment(int[] channels) {
        super();
        // Arrays.copyOf drops entries past 16, and cells past a shorter array are set to -1. So
        // [3, 5] becomes 3, 5, and the other fourteen cells hold -1.
        this.channels = Arrays.copyOf(channels, 16);
        Arrays.fill(this.channels, Math.min(channels.length, 16), 16, -1);
        // Later duplicates of a channel are blanked out so each channel is shown once
        for (int i=0; i< this.channels.length;i++){
            for (int j=i+1;j<this.channels.length;j++){
                if (this.channels[j]==this.channels[i]){
                    this.channels[j]=-1;
                }
            }
        }
        // Kept in the arguments, so a fragment the system recreates through the no-arg form gets
        // its cells back in onCreate.
        Bundle args = new Bundle();
        args.putIntArray("channels", this.channels);
        setArguments(args);
    }

    /**
     * Maps the tapped cell's id to its index, ignores empty cells and unknown ids, and sends a
     * pooled Message with what 1, arg1 1 and the channel number in arg2. Example: a tap on
     * llayout3 while channels[2] is 9 sends what 1, arg1 1, arg2 9.
     */
    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Message msg;
            // Each case does the same step for the cell whose id number is its index plus one; an
            // early return happens before msg is obtained, so nothing is sent.
            switch (view.getId()) {
                case R.id.llayout1_fagment_channel4x4:
                    if (channels[0] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[0];
                    break;
                case R.id.llayout2_fagment_channel4x4:
                    if (channels[1] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[1];
                    break;
                case R.id.llayout3_fagment_channel4x4:
                    if (channels[2] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[2];
                    break;
                case R.id.llayout4_fagment_channel4x4:
                    if (channels[3] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[3];
                    break;
                case R.id.llayout5_fagment_channel4x4:
                    if (channels[4] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[4];
                    break;
                case R.id.llayout6_fagment_channel4x4:
                    if (channels[5] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[5];
                    break;
                case R.id.llayout7_fagment_channel4x4:
                    if (channels[6] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[6];
                    break;
                case R.id.llayout8_fagment_channel4x4:
                    if (channels[7] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[7];
                    break;
                case R.id.llayout9_fagment_channel4x4:
                    if (channels[8] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[8];
                    break;
                case R.id.llayout10_fagment_channel4x4:
                    if (channels[9] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[9];
                    break;
                case R.id.llayout11_fagment_channel4x4:
                    if (channels[10] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[10];
                    break;
                case R.id.llayout12_fagment_channel4x4:
                    if (channels[11] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[11];
                    break;
                case R.id.llayout13_fagment_channel4x4:
                    if (channels[12] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[12];
                    break;
                case R.id.llayout14_fagment_channel4x4:
                    if (channels[13] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[13];
                    break;
                case R.id.llayout15_fagment_channel4x4:
                    if (channels[14] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[14];
                    break;
                case R.id.llayout16_fagment_channel4x4:
                    if (channels[15] < 0) return;
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.arg2 = channels[15];
                    break;
                default:
                    return;
            }
            // Set after the switch because it is the same for every cell.
            msg.arg1 = 1;
            // The Message comes from Message.obtain's shared pool and is handed to the activity's
            // handler queue.
            activity.getHandler().sendMessage(msg);
        }
    };

    /**
     * Filled in onCreateView in grid order, on the same index as channels.
     */
    LinearLayout cells[] = new LinearLayout[16];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {
        String log = "onCreateView "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];


        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_channel_4x4, container, false);
        // The cast needs a BaseActivitySplit host; any other activity makes it throw
        // ClassCastException.
        activity = (BaseActivitySplit) getActivity();

        // Cell index i gets the id numbered i+1, the same pairing the click listener's switch
        // uses.
        cells[0] = view.findViewById(R.id.llayout1_fagment_channel4x4);
        cells[1] = view.findViewById(R.id.llayout2_fagment_channel4x4);
        cells[2] = view.findViewById(R.id.llayout3_fagment_channel4x4);
        cells[3] = view.findViewById(R.id.llayout4_fagment_channel4x4);
        cells[4] = view.findViewById(R.id.llayout5_fagment_channel4x4);
        cells[5] = view.findViewById(R.id.llayout6_fagment_channel4x4);
        cells[6] = view.findViewById(R.id.llayout7_fagment_channel4x4);
        cells[7] = view.findViewById(R.id.llayout8_fagment_channel4x4);
        cells[8] = view.findViewById(R.id.llayout9_fagment_channel4x4);
        cells[9] = view.findViewById(R.id.llayout10_fagment_channel4x4);
        cells[10] = view.findViewById(R.id.llayout11_fagment_channel4x4);
        cells[11] = view.findViewById(R.id.llayout12_fagment_channel4x4);
        cells[12] = view.findViewById(R.id.llayout13_fagment_channel4x4);
        cells[13] = view.findViewById(R.id.llayout14_fagment_channel4x4);
        cells[14] = view.findViewById(R.id.llayout15_fagment_channel4x4);
        cells[15] = view.findViewById(R.id.llayout16_fagment_channel4x4);


        // The count is the renderer's maxChannels minus the first cell's channel, clamped to
        // 0..16. Example: maxChannels 16 with channels[0] 4 gives 12, so only cells 0 to 11 are
        // opened; channels[0] 0 with maxChannels 32 gives 32, clamped to 16.
        visibleCount = activity.renderer.maxChannels - channels[0];
        if (visibleCount < 0) visibleCount = 0;
        if (visibleCount >= 16) visibleCount = 16;

        visibleCount = visibleCount >= 0 ? visibleCount : 0;
        for (int i = 0; i < visibleCount; i++) {
            // Empty cells are skipped, so they get no view and stay unclickable.
            if (channels[i] < 0) continue;
            // The channel is cleared before being opened again with 4; onDestroy later compares
            // renderer.channels with that same 4.
            activity.renderer.clearChannel(channels[i]);
            activity.renderer.openChannel(activity.getApplicationContext(), channels[i], 4);
            // The render view is added only when renderer holds a render for the channel;
            // the cell is made clickable either way.
            if (activity.renderer.renders[channels[i]] != null) {
                cells[i].addView(activity.renderer.renders[channels[i]].getView());
            }
            // Only cells opened here get the listener, so cells at or past visibleCount never send
            // messages.
            cells[i].setClickable(true);
            cells[i].setOnClickListener(cellClickListener);
            activity.renderer.renders[channels[i]].requestFresh();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String log = "onDestroy "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];
        // The loop is bounded by the visibleCount from onCreateView, matching the cells that were
        // filled there.
        for (int i = 0; i < visibleCount; i++) {
            // Detaching the render views matters because they belong to the shared renderer: an
            // Android view can have only one parent, and adding a view that still has a parent
            // throws IllegalStateException.
            cells[i].removeAllViews();
            // The render is cleared only while the renderer still records this channel with 4, the
            // value onCreateView opened it with; a channel recorded with another value is left
            // alone.
            if (channels[i] >= 0 && activity.renderer.channels[channels[i]] == 4) {
                activity.renderer.renders[channels[i]].clearRender();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String log = "onPause "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];

    }

    @Override
    public void onResume() {
        super.onResume();
        String log = "onResume "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];
    }

    @Override
    public void onStart() {
        super.onStart();
        String log = "onStart "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];
        // Each time the fragment starts again, every opened non-empty cell below visibleCount asks
        // its render for a refresh.
        for (int i = 0; i < visibleCount; i++) {
            if (channels[i] >= 0) activity.renderer.renders[channels[i]].requestFresh();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        String log = "onStop "
                + channels[0] + " "
                + channels[1] + " "
                + channels[2] + " "
                + channels[3] + " "
                + channels[4] + " "
                + channels[5] + " "
                + channels[6] + " "
                + channels[7] + " "
                + channels[8] + " "
                + channels[9] + " "
                + channels[10] + " "
                + channels[11] + " "
                + channels[12] + " "
                + channels[13] + " "
                + channels[14] + " "
                + channels[15];
    }
}
