/*
 * Plays back one day of a camera's recordings and keeps a scrollable 24-hour bar in step with
 * playback. Opening the screen or picking a date sends a list request. The IO callback parses the
 * returned file records into fileInfos and marks each covered minute in the 1440-entry slots
 * array, then the handler paints the bar and starts the first file. When a scroll stops on a
 * recorded minute, a seek is sent using that slot's percent. The play-state callback moves on to
 * the next file when one ends, and UTC callbacks turn playback time into a minute of day that the
 * handler uses to move the bar.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicamplay.widget.CBSupportHorizontalScrollView;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewPlaybackBar;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The camera callbacks write the playback and position fields below, and the handler reads them to
 * update the views.
 */
public class ActivityUserHicameraUsePlayback extends Activity {
    /**
     * Holds the last orientation seen, so the layout is redone only when it changes; starting at
     * -1 means the first reported orientation always triggers it.
     */
    private int orientation = -1;
    private HiCamera camera;
    private HiCamManager.CameraUnit camDataUnit;
    private Calendar calendar;
    /**
     * One entry per minute of the day, indexed by hour*60+minute; onCreate fills every entry, so
     * no element is null.
     */
    private MinuteSlot[] slots;
    /**
     * File records of the selected day in arrival order; slot fileIndex values point into this
     * list, so clearing it goes together with resetting those indices.
     */
    private ArrayList<VelreViaDefines.HI_P2P_FILE_INFO> fileInfos;

    /**
     * True between a scroll starting and stopping; UTC updates are ignored meanwhile so they don't
     * move the bar under the user.
     */
    private boolean scrolling;
    private boolean playing;
    /**
     * Set after a seek request and cleared by the seek-position state; while it is set, UTC
     * updates are ignored and an end state does not advance to another file.
     */
    private boolean seekPending;
    /**
     * The UTC value taken as the moment playback stood at the start of baseMinute; -1 means the
     * next UTC becomes the base, and other negatives are an offset still to be added.
     */
    private long playBaseTime;
    /**
     * The minute of day that playBaseTime refers to, so the current minute is the elapsed whole
     * minutes plus baseMinute.
     */
    private int baseMinute;
    /**
     * Current minute of day on the bar, 0 to 1439, written both from scroll reads and from
     * playback time.
     */
    private int minutePos;
    /**
     * Index into fileInfos of the file being played; -1 when none is chosen.
     */
    private int fileIndex;

    TextView titleText;
    TextView barTime;
    ViewPlaybackBar playbackBar;
    ImageView barPoint;
    CBSupportHorizontalScrollView playbackScroll;
    ToggleButton barTimeUnitToggle;
    HiGLMonitor monitor;
    ImageView playButton;
    ImageView calendarButton;
    ImageView logoImage;
    ImageView snapshotButton;
    ImageView liveButton;
    RelativeLayout titleLayout;
    LinearLayout renderLayout;
    LinearLayout toolLayout;
    RelativeLayout bottomLayout;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgCalendar_user_hicamera_use_playback:
                    int currYear = calendar.get(Calendar.YEAR);
                    int currMonth = calendar.get(Calendar.MONTH);
                    int currDay = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog;
                    datePickerDialog = new DatePickerDialog(ActivityUserHicameraUsePlayback.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // Reuses calendar to build the whole-day window 00:00:00 to 23:59:59
                            // of the picked date; afterwards calendar is left at 23:59:59 of that
                            // day.
                            calendar.set(year, month, day);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            long tstart = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.SECOND, 59);
                            long tstop = calendar.getTimeInMillis();

                            // Clearing playing also makes a later end state skip the next-file
                            // search, which would otherwise read slots of the new, empty day.
                            if (playing) {
                                try {
                                    camera.stopPlayback();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                                playing = false;
                            }

                            // Drops the old day's records and unmarks every minute; because
                            // fileIndex is -1, the handler will pick the first recorded minute of
                            // the new reply.
                            fileInfos.clear();
                            fileIndex = -1;
                            for (int i = 0; i < slots.length; i++) {
                                slots[i].fileIndex = -1;
                            }

                            playBaseTime = -1;
                            // The reply arrives in receiveIOCtrlData under the same type 8193 and
                            // refills fileInfos and slots.
                            camera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, tstart, tstop, (byte) 0, 1));

                            // Calendar months are zero-based, hence the +1 for display.
                            int[] date = new int[]{
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH) + 1,
                                    calendar.get(Calendar.DAY_OF_MONTH)
                            };

                            titleText.setText(" 回放 " + String.valueOf(date[0]) + "-" + String.valueOf(date[1]) + "-" + String.valueOf(date[2]));
                        }
                    }, currYear, currMonth, currDay);
                    datePickerDialog.show();

                    break;
                case R.id.imgSnapshot_user_hicamera_use_playback:
                    // Creates the Satrizon folder and its ScreenShot subfolder on external storage
                    // if missing; mkdirs results are not checked, so a failure only shows as
                    // saveImage returning false.
                    String extDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Satrizon" + File.separator;
                    String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Satrizon" + File.separator + "ScreenShot" + File.separator;
                    File extDirFile = new File(extDir);
                    File saveDirFile = new File(saveDir);

                    if (!extDirFile.exists()) {
                        extDirFile.mkdirs();
                    }

                    if (!saveDirFile.exists()) {
                        saveDirFile.mkdirs();
                    }

                    if (camera != null) {
                        // Writes the current frame as IOTCam_ followed by the current millis and
                        // .jpg; the toast with the full path only appears when saving succeeded.
                        Bitmap bmp = camera.getSnapshot();
                        String name = "IOTCam_" + Long.toString(System.currentTimeMillis()) + ".jpg";
                        name = saveDir + name;
                        if (saveImage(name, bmp)) {
                            Toast.makeText(getApplicationContext(), "圖片儲存於:" + name, Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case R.id.togglebtnBarTimeUnit_user_hicamera_use_playback:
                    // Reads the minute under the marker in the old mode first, because the bar
                    // width changes with the mode and the same scrollX would map to another minute
                    // afterwards.
                    minutePos = getTimeMinute(playbackBar.getBarMode());

                    if (barTimeUnitToggle.isChecked()) {
                        playbackBar.setBarMode(1);
                    } else {
                        playbackBar.setBarMode(0);
                    }

                    // restore the scroll position once the bar has been laid out in the new mode
                    playbackBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            setTimeMinute(minutePos);
                            // Removed after its first run so later layouts don't keep snapping the
                            // scroll back to the saved minute.
                            playbackBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });

                    break;
                case R.id.imgLive_user_hicamera_use_playback:
                    // The live button only leaves this screen; onPause then stops playback.
                    onBackPressed();
                    break;
            }
        }
    };

    CBSupportHorizontalScrollView.OnScrollStateChangedListener scrollListener = new CBSupportHorizontalScrollView.OnScrollStateChangedListener() {
        @Override
        public void onScrollStateChanged(int scrollState) {
            // State 0 is handled as the end of a scroll, where the final minute decides on a seek;
            // states 1 and 2 only refresh the label and mark scrolling.
            switch (scrollState) {
                case 0: {
                    int minutePos;

                    if (scrolling) {
                        if (camera != null) {
                            minutePos = getTimeMinute(playbackBar.getBarMode());
                            // On a recorded minute, seeks inside that minute's file to the slot's
                            // percent, e.g. minute 10:15 of a 10:00-10:30 file has percent 50.
                            if (playbackBar.getIsRecData(minutePos)) {
                                MinuteSlot slot = slots[minutePos];

                                if (slot.fileIndex >= 0) {
                                    fileIndex = slot.fileIndex;
                                    ActivityUserHicameraUsePlayback.this.minutePos = minutePos;
                                    VelreViaDefines.HI_P2P_FILE_INFO fileInfo = fileInfos.get(fileIndex);
                                    camera.sendIOCtrl(16677, VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, slot.percent, fileInfo.sStartTime.parseContent()));

                                    // Start and end are turned into milliseconds of the day; e.g.
                                    // 10:00:00 to 10:30:00 spans 1,800,000 ms, so percent 50 gives
                                    // an offset of 900,000.
                                    long begin = (long) (fileInfo.sStartTime.hour * 3600 + fileInfo.sStartTime.minute * 60 + fileInfo.sStartTime.second) * 1000;
                                    long end = (long) (fileInfo.sEndTime.hour * 3600 + fileInfo.sEndTime.minute * 60 + fileInfo.sEndTime.second) * 1000;
                                    playBaseTime = (end - begin) * slot.percent / 100;

                                    // a negative base holds the seek offset until the next UTC callback
                                    if (playBaseTime > 0) {
                                        playBaseTime = -playBaseTime;
                                    } else if (playBaseTime == 0) {
                                        playBaseTime = -1;
                                    }

                                    // The offset counts from the file start, so baseMinute is the
                                    // file's start minute, not the scrolled minute.
                                    baseMinute = fileInfo.sStartTime.hour * 60 + fileInfo.sStartTime.minute;
                                    // Blocks UTC updates and file advancing until the
                                    // seek-position state clears this flag.
                                    seekPending = true;
                                }
                            } else {
                                // Landing on an empty minute: 65535 makes the next same-minute UTC
                                // callback exceed the 30-repeat limit and redraw the bar at once.
                                skipCount = 65535;

                                // minutePos still holds the last played or seeked minute, so the
                                // seek below returns playback to it; the range check keeps an
                                // out-of-range value from indexing slots.
                                int currentPos = ActivityUserHicameraUsePlayback.this.minutePos;
                                if ((currentPos >= 0) && (currentPos < slots.length)) {
                                    MinuteSlot slot = slots[currentPos];

                                    if (slot.fileIndex >= 0) {
                                        VelreViaDefines.HI_P2P_FILE_INFO fileInfo = fileInfos.get(slot.fileIndex);
                                        camera.sendIOCtrl(16677, VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, slot.percent, fileInfo.sStartTime.parseContent()));

                                        long begin = (long) (fileInfo.sStartTime.hour * 3600 + fileInfo.sStartTime.minute * 60 + fileInfo.sStartTime.second) * 1000;
                                        long end = (long) (fileInfo.sEndTime.hour * 3600 + fileInfo.sEndTime.minute * 60 + fileInfo.sEndTime.second) * 1000;
                                        playBaseTime = (end - begin) * slot.percent / 100;

                                        if (playBaseTime > 0) {
                                            playBaseTime = -playBaseTime;
                                        } else if (playBaseTime == 0) {
                                            playBaseTime = -1;
                                        }

                                        baseMinute = fileInfo.sStartTime.hour * 60 + fileInfo.sStartTime.minute;
                                    }
                                }
                            }
                        }
                    }

                    // The label is refreshed from the final scroll position whether or not a seek
                    // was sent.
                    barTime.setText(getTimeString(playbackBar.getBarMode()));
                    scrolling = false;
                    return;
                }
                case 1:
                case 2: {
                    barTime.setText(getTimeString(playbackBar.getBarMode()));
                    scrolling = true;
                    return;
                }
            }
        }
    };

    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] b, int size) {
            switch (type) {
                case 8193: {
                    showMessage("onIOSession:HI_P2P_PB_QUERY_START");
                    // Needs at least the 12-byte header; b[9] is read as a signed byte, so a count
                    // above 127 reads as negative and no record is parsed.
                    if (b.length >= 12) {
                        byte num = b[9];

                        if (num > 0) {
                            for (int i = 0; i < num; i++) {
                                // Records start at byte 12 and are spaced by
                                // HI_P2P_FILE_INFO.sizeof(), while 24 bytes of each are copied;
                                // the offset check stops at the first record that would run past
                                // the buffer.
                                int len = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
                                byte[] data = new byte[24];

                                int offset = 12 + (len * i);
                                if ((offset < 0) || (offset > b.length - data.length)) {
                                    break;
                                }

                                System.arraycopy(b, offset, data, 0, 24);
                                VelreViaDefines.HI_P2P_FILE_INFO fileInfo = new VelreViaDefines.HI_P2P_FILE_INFO(data);
                                fileInfos.add(fileInfo);

                                int index = fileInfos.size() - 1;
                                // len2 is taken before clamping, so percent stays relative to the
                                // whole file even when begin or end is clamped.
                                int begin = fileInfo.sStartTime.hour * 60 + fileInfo.sStartTime.minute;
                                int end = fileInfo.sEndTime.hour * 60 + fileInfo.sEndTime.minute;
                                int len2 = end - begin;
                                if (begin < 0) {
                                    begin = 0;
                                }

                                // With end clamped to 1439 and the loop stopping before end, the
                                // last minute of a file is not marked; e.g. 10:00-10:30 marks
                                // minutes 600 to 629. A file whose end is not after its begin
                                // marks nothing, so len2 is never zero inside the loop.
                                if (end >= 1440) {
                                    end = 1439;
                                }

                                for (int k = begin; k < end; k++) {
                                    // Later records overwrite earlier ones in minutes they share.
                                    slots[k].fileIndex = index;
                                    slots[k].startTime = fileInfo.sStartTime;
                                    slots[k].endTime = fileInfo.sEndTime;
                                    // e.g. minute 615 in a 600-630 file gives 15*100/30 = 50.
                                    slots[k].percent = (k - begin) * 100 / len2;
                                }
                            }

                            // Sent once per reply that has records, after all are parsed, so the
                            // repaint and first playback run on the handler's thread.
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        }
    };

    /**
     * Counts UTC callbacks that stayed in the same minute; the bar is redrawn on a minute change
     * or after 30 such repeats.
     */
    int skipCount = 0;

    ICameraPlayStateCallback playStateCallback = new ICameraPlayStateCallback() {
        @Override
        public void callbackState(HiCamera camera, int state, int total, int play) {
            switch (state) {
                case 0: {
                    playing = true;
                    showMessage("callbackState:PLAY_STATE_START w=" + total + " h=" + play);
                    break;
                }
                // The seek has landed, so UTC updates resume and the negative playBaseTime offset
                // is applied on the next one.
                case 2: {
                    seekPending = false;
                    playing = true;
                    showMessage("callbackState:PLAY_STATE_POS w=" + total + " h=" + play);
                    break;
                }
                // End of a file: unless playback was stopped or a seek is pending, this searches
                // forward from minutePos for the first minute of a different file and starts it;
                // with none left, playing is cleared.
                case 1: {
                    boolean isDone = true;

                    if (playing) {
                        if (!seekPending) {
                            // continue with the next recorded file after the current one
                            if (minutePos < slots.length) {
                                for (int i = minutePos; i < slots.length; i++) {
                                    MinuteSlot minuteSlot = slots[i];
                                    if ((minuteSlot.fileIndex >= 0) && (minuteSlot.fileIndex != fileIndex)) {
                                        fileIndex = minuteSlot.fileIndex;
                                        minutePos = i;
                                        isDone = false;
                                        break;
                                    }
                                }
                            }

                            if (!isDone) {
                                try {
                                    VelreViaDefines.HI_P2P_FILE_INFO fileInfo = fileInfos.get(fileIndex);
                                    ActivityUserHicameraUsePlayback.this.camera.startPlayback(fileInfo.sStartTime, monitor);
                                    // A fresh base, with baseMinute set to the first minute found
                                    // for the new file, so the bar continues from there.
                                    playBaseTime = -1;
                                    baseMinute = minutePos;
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                playing = false;
                            }
                        }
                    }

                    showMessage("callbackState:PLAY_STATE_EDN w=" + total + " h=" + play);
                    break;
                }
            }
        }

        @Override
        public void callbackPlayUTC(HiCamera camera, int utc) {
            if (!playing) {
                return;
            }

            if (scrolling) {
                return;
            }

            if (seekPending) {
                return;
            }

            // Masking to 32 unsigned bits keeps a UTC value above Integer.MAX_VALUE from turning
            // negative.
            long time = (long) utc & 0x0ffffffffL;

            // -1 means no base yet; other negative values carry a pending seek offset
            if (playBaseTime < 0) {
                if (playBaseTime == -1) {
                    playBaseTime = time;
                } else {
                    // e.g. a pending offset of -900,000 with time 5,000,000 gives base 4,100,000,
                    // so the first computed minute is baseMinute + 15.
                    playBaseTime += time;
                }

                showMessage("rec_play_minpos=" + Integer.toString(minutePos) + " rec_play_timer_base=" + Long.toString(playBaseTime));
            }

            // e.g. base 4,100,000, time 4,220,000 and baseMinute 600: 120 s is 2 whole minutes,
            // giving 602.
            int pos = (int) ((time - playBaseTime) / 1000) / 60 + baseMinute;

            // Positions past the end of the day are dropped, so minutePos stays below 1440.
            if (pos >= slots.length) {
                return;
            }

            if (pos != minutePos) {
                minutePos = pos;
                handler.sendEmptyMessage(0);
                skipCount = 0;
            } else {
                // The same minute is redrawn only every 30th callback, which keeps handler
                // messages down while the scroll still gets nudged back periodically.
                if (++skipCount < 30) {
                    return;
                }

                minutePos = pos;
                handler.sendEmptyMessage(0);
                skipCount = 0;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updatePlayInfo();
                    break;
                case 1:
                    // Rebuilds the bar's recorded-minute flags from slots; the first recorded
                    // minute also becomes the play start when no file is chosen yet.
                    boolean[] array = new boolean[1440];

                    for (int i = 0; i < array.length; i++) {
                        if (slots[i].fileIndex >= 0) {
                            array[i] = true;
                            if (fileIndex < 0) {
                                fileIndex = slots[i].fileIndex;
                                minutePos = i;
                            }
                        } else {
                            array[i] = false;
                        }
                    }

                    playbackBar.setRecDataArray(array);

                    // Starts the first recorded file only when nothing is playing; with no records
                    // fileIndex stays -1, get throws, and the catch leaves playback off.
                    if (!playing) {
                        try {
                            VelreViaDefines.HI_P2P_FILE_INFO fileInfo = fileInfos.get(fileIndex);
                            camera.startPlayback(fileInfo.sStartTime, monitor);
                            playing = true;
                            playBaseTime = -1;
                            baseMinute = minutePos;
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A display narrower than it is tall counts as handset layout.
     */
    private boolean getIsHandset() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (dm.widthPixels < dm.heightPixels);
    }

    /**
     * Moves the bar to minutePos first, then reads the label from the new scroll position, so
     * label and bar agree.
     */
    private void updatePlayInfo() {
        setTimeMinute(minutePos);
        barTime.setText(getTimeString(playbackBar.getBarMode()));
    }

    /**
     * Maps scrollX to a minute over the drawable width, which is the child's width minus the
     * spacing on both sides; e.g. width 3080 with spacing 100 gives 2880, and scrollX 1440 gives
     * minute 720. In mode 1, an offset within 3 pixels of the end reads as 1439. Returns -1 before
     * the views exist, and needs a laid-out bar so the width is positive.
     */
    public int getTimeMinute(int barMode) {
        int x = 0;
        int infoWidth = 0;
        int minute = 0;

        if (playbackScroll == null) {
            return -1;
        }

        x = playbackScroll.getScrollX();
        infoWidth = playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2;

        if ((barMode == 1) && ((infoWidth - x) < 3)) {
            minute = 1439;
        } else {
            minute = (x * 1440) / infoWidth;
        }

        return minute;
    }

    /**
     * Inverse of getTimeMinute: minute 720 over width 2880 gives scrollX 1440. Negative minutes
     * leave the scroll unchanged.
     */
    public void setTimeMinute(int minute) {
        int x = 0;
        int infoWidth = 0;

        if (playbackScroll == null) {
            return;
        }

        if ((minute < 0)) {
            return;
        }

        infoWidth = playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2;
        x = (minute * infoWidth) / 1440;
        playbackScroll.setScrollX(x);
    }

    /**
     * Uses the same mapping as getTimeMinute and formats the result as zero-padded hours and
     * minutes, e.g. minute 725 gives 12:05.
     */
    public String getTimeString(int barMode) {
        int infoWidth = 0;
        int x = 0;

        if (playbackScroll == null) {
            return "";
        }

        x = playbackScroll.getScrollX();
        infoWidth = playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2;

        int minutePos;
        int h = 0;
        int m = 0;
        String h_str = "00";
        String m_str = "00";
        String t_str = "";

        if ((barMode == 1) && ((infoWidth - x) < 3)) {
            minutePos = 1439;
        } else {
            minutePos = (x * 1440) / infoWidth;
        }

        h = minutePos / 60;
        m = minutePos % 60;

        h_str = String.format("%02d", h);
        m_str = String.format("%02d", m);

        t_str = h_str + ":" + m_str;
        return t_str;
    }

    /**
     * In portrait the title, tool and bottom bars show and the render area gets height 0 with
     * weight 0.5, sharing space by weight; otherwise the bars are hidden and the render area fills
     * the parent. Without layout params it returns after the visibility changes.
     */
    private void updateComponentStatus() {
        LinearLayout.LayoutParams l;
        float weight;

        if (getIsHandset()) {
            titleLayout.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            l = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (l == null) {
                return;
            }

            l.height = 0;
            weight = 0.5f;
        } else {
            titleLayout.setVisibility(View.GONE);
            toolLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            l = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (l == null) {
                return;
            }

            l.height = LinearLayout.LayoutParams.MATCH_PARENT;
            weight = 0.f;
        }

        l.weight = weight;
        renderLayout.setLayoutParams(l);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            updateComponentStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_playback);

        // Expects HiCamManager to already hold a camera; its UID selects the data unit that, when
        // present, takes the IO listener in place of the camera.
        camera = HiCamManager.getInstance().camera;
        camDataUnit = HiCamManager.getInstance().getHiCamDataUnit(camera.getUid());

        if (camDataUnit != null) {
            camDataUnit.registerIOSessionListener(ioSessionCallback);
        } else {
            camera.registerIOSessionListener(ioSessionCallback);
        }

        camera.registerPlayStateListener(playStateCallback);

        titleText = (TextView) findViewById(R.id.txtTitle_user_hicamera_use_playback);
        barTime = (TextView) findViewById(R.id.txtBarTime_user_hicamera_use_playback);
        playbackBar = (ViewPlaybackBar) findViewById(R.id.viewPlaybackBar_user_hicamera_use_playback);
        barPoint = (ImageView) findViewById(R.id.imgBarPoint_user_hicamera_use_playback);
        playbackScroll = (CBSupportHorizontalScrollView) findViewById(R.id.scrollPlaybackBar_user_hicamera_use_playback);
        barTimeUnitToggle = (ToggleButton) findViewById(R.id.togglebtnBarTimeUnit_user_hicamera_use_playback);
        monitor = (HiGLMonitor) findViewById(R.id.himonitorMedia_user_hicamera_use_playback);
        playButton = (ImageView) findViewById(R.id.imgPlay_user_hicamera_use_playback);
        calendarButton = (ImageView) findViewById(R.id.imgCalendar_user_hicamera_use_playback);
        logoImage = (ImageView) findViewById(R.id.imgLogo_user_hicamera_use_playback);
        snapshotButton = (ImageView) findViewById(R.id.imgSnapshot_user_hicamera_use_playback);
        liveButton = (ImageView) findViewById(R.id.imgLive_user_hicamera_use_playback);
        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_hicamera_use_playback);
        renderLayout = (LinearLayout) findViewById(R.id.llayoutRender_user_hicamera_use_playback);
        toolLayout = (LinearLayout) findViewById(R.id.llayoutTool_user_hicamera_use_playback);
        bottomLayout = (RelativeLayout) findViewById(R.id.rlayoutBottom_user_hicamera_use_playback);

        // Starting state: no base, no file, bar at minute 0.
        scrolling = false;
        playBaseTime = -1;
        minutePos = 0;
        baseMinute = 0;
        fileIndex = -1;

        fileInfos = new ArrayList<>();
        slots = new MinuteSlot[1440];

        for (int i = 0; i < slots.length; i++) {
            slots[i] = new MinuteSlot();
        }

        new DialogManager(this);

        // playButton and logoImage share clickListener but have no case in it, so clicking them
        // does nothing.
        playButton.setClickable(true);
        playButton.setOnClickListener(clickListener);

        calendarButton.setClickable(true);
        calendarButton.setOnClickListener(clickListener);

        logoImage.setClickable(true);
        logoImage.setOnClickListener(clickListener);

        snapshotButton.setClickable(true);
        snapshotButton.setOnClickListener(clickListener);

        liveButton.setClickable(true);
        liveButton.setOnClickListener(clickListener);

        barTimeUnitToggle.setClickable(true);
        barTimeUnitToggle.setOnClickListener(clickListener);

        playbackScroll.setScrollViewListener(scrollListener);
    }

    @Override
    protected void onPause() {
        // Stops playback and detaches both listeners; for a data unit, null is passed in place of
        // an unregister call.
        super.onPause();

        if (playing) {
            try {
                camera.stopPlayback();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            playing = false;
        }

        if (camDataUnit != null) {
            camDataUnit.registerIOSessionListener(null);
        } else {
            camera.unregisterIOSessionListener(ioSessionCallback);
        }

        camera.unregisterPlayStateListener(playStateCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a seek flag that a pause may have cut short, so UTC updates are not blocked after
        // returning.
        seekPending = false;

        if (camDataUnit != null) {
            camDataUnit.registerIOSessionListener(ioSessionCallback);
        } else {
            camera.registerIOSessionListener(ioSessionCallback);
        }

        camera.registerPlayStateListener(playStateCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (camDataUnit != null) {
            camDataUnit.registerIOSessionListener(ioSessionCallback);
        } else {
            camera.registerIOSessionListener(ioSessionCallback);
        }

        camera.registerPlayStateListener(playStateCallback);

        // Sets calendar to today's midnight in the default time zone; the list request below
        // covers midnight up to now.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int[] date = new int[]{
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        };

        titleText.setText(" 回放 " + String.valueOf(date[0]) + "-" + String.valueOf(date[1]) + "-" + String.valueOf(date[2]));

        camera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, calendar.getTimeInMillis(), System.currentTimeMillis(), (byte) 0, 1));

        // The marker's horizontal centre becomes the bar's side spacing, measured after the first
        // layout and then the listener is removed.
        barPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int spaceDistance = 0;
                spaceDistance = (barPoint.getLeft() + barPoint.getRight()) / 2;
                playbackBar.setSpaceDistance(spaceDistance);
                barPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        updateComponentStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Logging hook with an empty body, so the calls to it throughout have no effect.
     */
    private void showMessage(String message) {
    }

    /**
     * Minute of day at baseOffset percent between start and end, e.g. 10:00 to 10:30 at 50 gives
     * 615; a null end returns start's minute.
     */
    private int getSTimeDay_Minute_Base(VelreViaDefines.STimeDay start, VelreViaDefines.STimeDay end, int baseOffset) {
        int m = 0;

        if (end == null) {
            return start.hour * 60 + start.minute;
        }

        m = start.hour * 60 + start.minute;
        m += ((end.hour * 60 + end.minute) - m) * baseOffset / 100;

        return m;
    }

    /**
     * Returns false for a null or empty path or on any exception, including a null bitmap;
     * otherwise writes a JPEG at quality 90 over any existing file and returns true.
     */
    private boolean saveImage(String savePath, Bitmap data) {
        if ((savePath == null) || (savePath.length() <= 0)) {
            return false;
        }

        FileOutputStream fs = null;

        boolean s = false;

        try {
            fs = new FileOutputStream(savePath, false);
            data.compress(Bitmap.CompressFormat.JPEG, 90, fs);
            fs.flush();
            fs.close();
            s = true;
        } catch (Exception e) {
            s = false;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    /**
     * Per-minute record of which file covers that minute and how far into it, as a percent, the
     * minute lies; fileIndex -1 means no recording.
     */
    class MinuteSlot {
        public int percent;
        public int fileIndex = -1;
        public VelreViaDefines.STimeDay startTime;
        public VelreViaDefines.STimeDay endTime;
    }
}
