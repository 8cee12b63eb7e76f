/*
 * Plays one day of a camera's SD-card recordings against a 24-hour scroll bar, with one bar slot
 * per minute. On resume it asks for the day's files. File-list replies fill per-minute slots under
 * slotLock, and handler message 1 paints the bar and starts playback at the first recorded minute.
 * Play-time callbacks then move the current minute forward and skip gaps, and message 0 moves the
 * bar to match; when the user stops scrolling, playback restarts at the chosen minute. The date
 * label opens a calendar filled through message 2, and picking a day resets everything and
 * requests that day through message 3.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicamplay.widget.CBSupportHorizontalScrollView;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewPlaybackBar;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.CalendarDialog;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.content.VelreViaDefines.HI_P2P_FILE_INFO;
import com.velrevia.content.VelreViaDefines.SD_FILEDAY;
import com.velrevia.content.VelreViaDefines.STimeDay;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Call order matters: onCreate builds the 1440 slots and the empty file list before any camera
 * callback can index them, and onResume resets them and sends the file request. The UI handler is
 * the only place that starts the first playback or moves the bar.
 */
public class ActivityUserHicameraUsePlaybackTimePlay extends Activity
{
    //region 參數

    //class
    class TimeSlot
    {
        /**
         * Index into fileInfos of the file that covers this minute. If files overlap, the one
         * parsed last wins, because each file overwrites its minutes.
         */
        public int fileIndex;
        public STimeDay startTime;
        public STimeDay endTime;
        /**
         * Position of this minute inside its file, in whole percent, from 0 up to just under 100.
         */
        public int percent;

        public TimeSlot()
        {
            // -1 marks a minute with no recording; every scan of minuteSlots tests fileIndex >= 0.
            fileIndex = -1;
        }
    }

    //velrevia
    HiGLMonitor monitor;
    /**
     * Shared camera from HiCamManager. Both callbacks are registered in onCreate and onResume and
     * unregistered in onPause.
     */
    HiCamera camera;

    //object
    ViewPlaybackBar playbackBar;
    ImageView pointImage;
    CBSupportHorizontalScrollView playbackScroll;
    TextView timeText;
    TextView dateText;

    //Layout
    RelativeLayout titleLayout;
    LinearLayout renderLayout;
    RelativeLayout toolLayout;
    RelativeLayout bottomLayout;

    //data or flag
    private TimeSlot[] minuteSlots;
    /**
     * Files in arrival order across all reply packets; TimeSlot.fileIndex points into this list,
     * so it is only cleared together with the slot reset.
     */
    private ArrayList<HI_P2P_FILE_INFO> fileInfos;
    /**
     * Guards the writes to fileInfos and minuteSlots made by the IO callback, by handler message 3
     * and by onResume, and the handler's scan of the slots.
     */
    private final Object slotLock = new Object();
    /**
     * Last year-month reply, copied into the calendar by handler message 2.
     */
    private SD_FILEDAY dayRecords;
    /**
     * True from the first successful start in handler message 1 until a stop, a pause or play
     * state 1.
     */
    private boolean playing = false;
    /**
     * UTC value of the previous play-time tick, used to spot jumps (difference over 1000) or
     * backward steps.
     */
    private long lastUtc;
    /**
     * UTC value at the moment playbackOffsetSec was last set; -1 means no tick has anchored
     * playback yet.
     */
    private long lastPlayUtc;

    /**
     * Second of the day that corresponds to lastPlayUtc.
     */
    private long playbackOffsetSec;
    /**
     * Minute of day the bar currently shows, 0..1439.
     */
    private int currentMinute;
    private int currentFileIndex;
    /**
     * Set by play state 2 and consumed by the next play-time tick while a seek is in progress.
     */
    private boolean seekPending = false;
    /**
     * Second of the day chosen by the last user seek; above zero only until the tick that follows
     * a state-2 callback.
     */
    private long seekTarget;
    /**
     * True from scroll states 1 or 2 until state 0, so play-time ticks do not move the bar under
     * the user's finger.
     */
    private boolean userScrolling;

    /**
     * -1 so that the first configuration change always relays out.
     */
    private int lastOrientation = -1;
    /**
     * Selected day at local midnight; month is zero-based, so every use adds or subtracts 1.
     */
    private Calendar calendar;
    private CalendarDialog calendarDialog;

    //endregion

    //region 控件調整

    //判斷目前是否為手機
    private boolean getIsHandset()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Portrait test only: a screen wider than it is tall counts as landscape, whatever the
        // device.
        return (dm.widthPixels < dm.heightPixels);
    }

    /**
     * 發送 SD 卡指定年月的錄影日期查詢
     *
     * @param year  目標年份
     * @param month 目標月份
     */
    private void sendRecoedAllday(int year, int month)
    {
        if (camera == null)
            return;
        // The reply arrives in sessionCallback under the same type, 16777, and goes to handler
        // message 2 to mark recorded days.
        camera.sendIOCtrl(16777, VelreViaDefines.SD_YEARMONTH.parseContent(year, month));
    }

    //endregion

    //region 回入程式設定

    public int getTimeMinute(int mode)
    {
        // Converts the scroll position to a minute of day. The scrollable range is the child width
        // minus the space added on both sides, so position 0 is minute 0 and position range is
        // minute 1440. Example: child 3080 px, space 100, range 2880, scrollX 1440 gives
        // 1440*1440/2880 = 720.
        if (playbackScroll == null)
            return -1;
        int pos = playbackScroll.getScrollX();
        int range = playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2;

        if (mode == 1)
        {
            // In bar mode 1, a position within 2 px of the end snaps to 1439, the last minute.
            // Without the snap the end position would yield 1440, one past the last slot.
            if (range - pos < 3)
                return 1439;
        }

        return (pos * 1440 / range);
    }

    /**
     * Same mapping as getTimeMinute, formatted as HH:MM. Example: minute 725 gives hour 12, min 5,
     * so the result is "12:05".
     */
    public String getTimeString(int mode)
    {
        if (playbackScroll == null)
            return "";

        int hour, min;
        int pos = playbackScroll.getScrollX();
        int range = playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2;

        if (mode == 1)
        {
            // Here pos is reused to hold the minute, not the pixel position.
            if (range - pos < 3)
                pos = 1439;
            else
                pos = pos * 1440 / range;
        }
        else
            pos = pos * 1440 / range;

        hour = pos / 60;
        min = pos % 60;

        return String.format("%02d", hour) + ":" + String.format("%02d", min);
    }

    //endregion

    //region 設定按鈕點擊事件

    //控件事件
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Closing image acts like the back key.
                case R.id.imgFilePlay_user_hicamera_use_playback_timeplay:
                    onBackPressed();
                    break;
                // Opens the calendar on the currently selected day and at once queries which days
                // of that month have recordings; the reply fills the open dialog through handler
                // message 2.
                case R.id.txtDate_user_hicamera_use_playback_timeplay:
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    calendarDialog = new CalendarDialog(ActivityUserHicameraUsePlaybackTimePlay.this, null);
                    calendarDialog.setOnItemSelectedListener(dateSelectListener);
                    calendarDialog.setCalendarDate(year, month, day);
                    calendarDialog.show();

                    sendRecoedAllday(year, month);
                    break;
            }
        }
    };

    //捲軸事件
    CBSupportHorizontalScrollView.OnScrollStateChangedListener scrollListener = new CBSupportHorizontalScrollView.OnScrollStateChangedListener()
    {
        @Override
        public void onScrollStateChanged(int scrollState)
        {
            // States 1 and 2 only refresh the time label and flag a user scroll. State 0 acts on
            // that flag, and only while playing.
            switch (scrollState)
            {
                case 1:
                    timeText.setText(getTimeString(playbackBar.getBarMode()));
                    if (!playing)
                        break;

                    // Flagged only during playback, so a scroll while stopped never triggers a
                    // seek.
                    userScrolling = true;
                    break;

                case 2:
                    timeText.setText(getTimeString(playbackBar.getBarMode()));
                    if (!playing)
                        break;

                    userScrolling = true;
                    break;

                case 0:
                    if (!playing)
                        break;

                    //定位播放時間
                    if (userScrolling)
                    {
                        if (camera != null)
                        {
                            // The minute under the pointer; the seek happens only if the bar marks
                            // it as recorded. On an unrecorded minute, stallCount is set very high
                            // instead, so the next play-time tick moves the bar back to the
                            // playing minute.
                            int target = getTimeMinute(playbackBar.getBarMode());

                            if (playbackBar.getIsRecData(target))
                            {
                                // The bar's record flags come from these same slots in handler
                                // message 1, so a recorded minute normally has a file index here;
                                // the check still guards against a reset in between.
                                int index = minuteSlots[target].fileIndex;
                                if (index >= 0)
                                {
                                    currentFileIndex = index;
                                    currentMinute = target;

                                    HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);

                                    // File start as a second of the day. Example: 08:15:20 gives
                                    // 29720.
                                    int start = info.sStartTime.hour * 60 * 60 + info.sStartTime.minute * 60 + info.sStartTime.second;
                                    // Target as a second of the day, using the target minute plus
                                    // the file's start second. Example: minute 500 with start
                                    // second 20 gives 30020.
                                    int end = (currentMinute) * 60 + info.sStartTime.second;

                                    seekTarget = end;

                                    seekPending = false;

                                    // Seconds into the file: 30020 - 29720 = 300 in the example. A
                                    // target before the file start is clamped to 0.
                                    int offset = end - start;
                                    if (offset < 0)
                                        offset = 0;

                                    // Restarts playback from the chosen file. The count passed is
                                    // the number of files from that file to the end of the list.
                                    // seekTarget stays set, so the next ticks anchor playback time
                                    // to it.
                                    camera.startPlaybackNew(
                                            info.sStartTime //時間
                                            , info.sStartTime.getTimeInMillis2()
                                            , info.sEndTime.getTimeInMillis2()
                                            , offset //Offset in first record file
                                            , fileInfos.size() - currentFileIndex
                                            , 1
                                            , 0
                                            , monitor); //播放畫面
                                }
                            }
                            else
                                stallCount = 0xffff;
                        }
                    }

                    // Always refreshes the label and ends the scroll, even when nothing was
                    // seeked.
                    timeText.setText(getTimeString(playbackBar.getBarMode()));
                    userScrolling = false;
                    break;
            }
        }
    };

    //endregion

    //region 訊號函式

    CalendarDialog.CalendarDialogListener dateSelectListener = new CalendarDialog.CalendarDialogListener()
    {
        @Override
        public void OnItemSelected(int id, byte eventType, NetMessage.DateTime selectDate)
        {
            // Ignores events that arrive after the dialog is closed.
            if (calendarDialog == null || !calendarDialog.isShowing())
                return;

            switch (id)
            {
                // Ids -1 and -2 re-query recorded days for the year and month carried in
                // selectDate.
                case -1:
                case -2:
                    sendRecoedAllday(selectDate.year, selectDate.month);
                    break;

                default:
                    switch (eventType)
                    {
                        // Picking a day closes the dialog, stores the day (month - 1 for Calendar)
                        // and stops any playback. The reload is posted 800 ms later as handler
                        // message 3.
                        case 2:
                            //關閉日曆
                            if (calendarDialog != null && calendarDialog.isShowing())
                                calendarDialog.dismiss();

                            //停止播放
                            calendar.set(selectDate.year, selectDate.month - 1, selectDate.day);

                            if (playing)
                            {
                                try
                                {
                                    camera.stopPlaybackNew();
                                }
                                catch (NullPointerException ex)
                                {
                                    ex.printStackTrace();
                                }
                                playing = false;
                            }

                            handler.sendEmptyMessageDelayed(3, 800);

                            break;
                        case 3:
                            if (calendarDialog == null || !calendarDialog.isShowing())
                                break;

                            calendarDialog.dismiss();
                            break;
                        // Any other event type shows the no-data toast and closes the dialog.
                        default:
                            Toast.makeText(getApplicationContext(), "查無資料", Toast.LENGTH_SHORT).show();

                            if (calendarDialog == null || !calendarDialog.isShowing())
                                break;

                            calendarDialog.dismiss();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Parses camera replies. File-list replies (8193 and 16779) fill fileInfos and minuteSlots,
     * then post message 1 so the UI handler repaints and possibly starts playing. The month reply
     * (16777) posts message 2. Unknown types return without posting.
     */
    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int avIOCtrlMsgType, byte[] data, int dataSize)
        {
            switch (avIOCtrlMsgType)
            {
                case 8193:
                    if (data.length < 12)
                        return;

                    // File count is a single signed byte here, so values above 127 read as
                    // negative and the packet is dropped.
                    int fileCount = data[9];

                    if (fileCount <= 0)
                        return;
                    // Holds slotLock across the whole packet so the handler never scans a
                    // half-written file.
                    synchronized (slotLock)
                    {

                    for (int i = 0; i < fileCount; i++)
                    {
                        // Records start after a 12-byte header and are spaced by
                        // HI_P2P_FILE_INFO.sizeof(). Each copies 24 bytes, and the loop stops once
                        // a record would run past the packet end.
                        int offset = 12 + (HI_P2P_FILE_INFO.sizeof() * i);
                        if (offset < 0 || offset + 24 > data.length)
                            break;

                        byte[] buffer = new byte[24];
                        System.arraycopy(data, offset, buffer, 0, 24);

                        HI_P2P_FILE_INFO fileInfo = new HI_P2P_FILE_INFO(buffer);
                        fileInfos.add(fileInfo);

                        int index = fileInfos.size() - 1;

                        // Start and end converted to minutes of day. Example: 08:15 to 08:45 gives
                        // 495 and 525, so minutes 495..524 get this file and the end minute does
                        // not.
                        int startSpan = fileInfo.sStartTime.hour * 60 + fileInfo.sStartTime.minute;
                        int endSpan = fileInfo.sEndTime.hour * 60 + fileInfo.sEndTime.minute;
                        int totalTime = endSpan - startSpan;

                        if (startSpan < 0) startSpan = 0;
                        if (endSpan >= 1440) endSpan = 1439;

                        // If start and end fall in the same minute, or end is earlier, the loop
                        // body never runs, so a zero or negative totalTime is never divided by.
                        for (int t = startSpan; t < endSpan; t++)
                        {
                            minuteSlots[t].fileIndex = index;
                            minuteSlots[t].startTime = fileInfo.sStartTime;
                            minuteSlots[t].endTime = fileInfo.sEndTime;
                            // Example: minute 510 of the 495..525 file gives 15*100/30 = 50.
                            minuteSlots[t].percent = (t - startSpan) * 100 / totalTime;
                        }
                    }
                    }
                    break;

                case 16779:
                    if (data.length < 12)
                        return;

                    // Little-endian 16-bit count from bytes 10 and 11. The masks strip sign
                    // extension; bytes 0x05 and 0x01 give 0x0105 = 261.
                    int fileCountExtend = data[10] & 0xFF | data[11] << 8 & 0xFF00;

                    if (fileCountExtend <= 0)
                        return;
                    synchronized (slotLock)
                    {

                    for (int i = 0; i < fileCountExtend; i++)
                    {
                        int offset = 12 + (HI_P2P_FILE_INFO.sizeof() * i);
                        if (offset < 0 || offset + 24 > data.length)
                            break;

                        byte[] buffer = new byte[24];
                        System.arraycopy(data, offset, buffer, 0, 24);

                        HI_P2P_FILE_INFO fileInfo = new HI_P2P_FILE_INFO(buffer);
                        fileInfos.add(fileInfo);

                        int index = fileInfos.size() - 1;

                        int startSpan = fileInfo.sStartTime.hour * 60 + fileInfo.sStartTime.minute;
                        int endSpan = fileInfo.sEndTime.hour * 60 + fileInfo.sEndTime.minute;
                        int totalTime = endSpan - startSpan;

                        if (startSpan < 0) startSpan = 0;
                        if (endSpan >= 1440) endSpan = 1439;

                        for (int t = startSpan; t < endSpan; t++)
                        {
                            minuteSlots[t].fileIndex = index;
                            minuteSlots[t].startTime = fileInfo.sStartTime;
                            minuteSlots[t].endTime = fileInfo.sEndTime;
                            minuteSlots[t].percent = (t - startSpan) * 100 / totalTime;
                        }
                    }
                    }
                    break;

                // Answer to sendRecoedAllday; only parsed here and shown by the handler.
                case 16777:
                    dayRecords = new SD_FILEDAY(data);
                    handler.sendEmptyMessage(2);
                    return;
                default:
                    return;
            }
            // Reached only after a file-list packet; each packet repaints the bar, and once
            // playing, message 1 changes only the bar.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int resultCode)
        {
            switch (resultCode)
            {
                default:
                    break;
            }
        }
    };

    /**
     * Counts play-time ticks whose minute equals currentMinute; the bar is repositioned when it
     * reaches 30, or at once when the minute changes.
     */
    int stallCount = 0;

    /**
     * Turns play-time ticks into the current minute. Playback time is lastPlayUtc as an anchor
     * plus playbackOffsetSec, with the UTC difference divided by 1000. Backward steps and jumps of
     * more than 1000 move playback to the next recorded minute. Other ticks move the bar when the
     * minute changes.
     */
    ICameraPlayStateCallback playStateCallback = new ICameraPlayStateCallback()
    {
        @Override
        public void callbackPlayUTC(HiCamera hiCamera, int utcSecond)
        {
            if (!playing)
                return;

            // Reads the int as an unsigned 32-bit value so large values do not go negative.
            long utc = utcSecond & 0xffffffffL;
            long utcDiff = utc - lastUtc;
            boolean needSeek = false;

            // The first tick after a start only anchors. The large stallCount makes the
            // same-minute check below fail, so the bar is placed at once.
            if (lastPlayUtc < 0)
            {
                lastPlayUtc = utc;
                stallCount = 0xFFFA;
            }
            else if (seekTarget > 0)
            {
                // While a seek is in progress, each tick re-anchors at seekTarget. The first tick
                // after play state 2 anchors one last time, clears seekTarget and moves the bar,
                // so later ticks count forward from the seek.
                if (!seekPending)
                {
                    lastPlayUtc = utc;
                    playbackOffsetSec = seekTarget;
                }
                else
                {
                    seekPending = false;
                    lastPlayUtc = utc;
                    playbackOffsetSec = seekTarget;
                    seekTarget = 0;
                    handler.sendEmptyMessage(0);
                }

                needSeek = true;
            }
            else if (utcDiff < 0)
            {
                // UTC went backwards: advance to the first recorded minute after the current one,
                // if any.
                int t = currentMinute + 1;
                boolean success = false;

                if (t < minuteSlots.length)
                {
                    for (; t < minuteSlots.length; t++)
                    {
                        if (minuteSlots[t].fileIndex >= 0)
                        {
                            currentFileIndex = minuteSlots[t].fileIndex;
                            currentMinute = t;
                            success = true;
                            break;
                        }
                    }
                }

                if (success != true)
                    needSeek = false;
                else
                {
                    lastPlayUtc = utc;

                    HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);
                    // New anchor is the start of the found minute, offset by the file's start
                    // second. Example: minute 600 with start second 20 gives 36020.
                    playbackOffsetSec = currentMinute * 60 + info.sStartTime.second;
                    stallCount = 0;
                    handler.sendEmptyMessage(0);
                    needSeek = true;
                }
            }
            else if (utcDiff > 1000)
            {
                // Same time calculation as below. Example: anchor 1,000,000, utc 1,065,000, offset
                // 29720: elapse 65, time 29785, minute 496.
                int elapse = (int) ((utc - lastPlayUtc) / 1000);
                int time = elapse + (int) playbackOffsetSec;
                int min = time / 60;


                boolean jump = false;
                // Moving to the next minute is normal; any other change counts as a jump. Example:
                // current 495, computed 497 is a jump, so the search starts at 496.
                if (currentMinute != min)
                    if (min != currentMinute + 1)//allow normal 1m advance
                        jump = true;

                boolean success = false;

                // Out of range, unrecorded or jumped minutes search forward from currentMinute +
                // 1. If nothing is found, nothing is moved.
                if (min < 0 || min >= minuteSlots.length || minuteSlots[min].fileIndex < 0 || jump)//try to jump to be able next file
                {
                    int t = currentMinute + 1;
                    if (t < minuteSlots.length)
                    {
                        for (; t < minuteSlots.length; t++)
                        {
                            if (minuteSlots[t].fileIndex >= 0)
                            {
                                currentFileIndex = minuteSlots[t].fileIndex;
                                currentMinute = t;
                                success = true;
                                break;
                            }
                        }
                    }
                }

                if (success != true)
                    needSeek = false;
                else
                {
                    lastPlayUtc = utc;

                    HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);
                    playbackOffsetSec = currentMinute * 60 + info.sStartTime.second;
                    stallCount = 0;
                    handler.sendEmptyMessage(0);
                    needSeek = true;
                }
            }


            // Always updated, including on branches that seeked.
            lastUtc = utc;

            // Normal advance, skipped during a user scroll or right after a seek. A minute past
            // 1439 is ignored, and the bar moves when the minute changes or after 30 ticks in the
            // same minute.
            if (!userScrolling && needSeek != true)
            {
                int elapse = (int) ((utc - lastPlayUtc) / 1000);
                int time = elapse + (int) playbackOffsetSec;
                int min = time / 60;

                if (min >= minuteSlots.length)
                    return;

                if (min == currentMinute)
                {
                    if (++stallCount < 30)
                        return;
                }

                currentMinute = min;
                handler.sendEmptyMessage(0);

                stallCount = 0;
            }
        }

        @Override
        public void callbackState(HiCamera hiCamera, int state, int msgType, int param)
        {
            switch (state)
            {
                // Play state 1 only clears playing; any later ticks are then ignored.
                case 1:
                    if (playing)
                    {
                        playing = false;
                    }
                    break;
                case 2:
                    // Marks that the next play-time tick ends the seek started by a scroll.
                    seekPending = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread. Message 0 moves the bar, 1 repaints it and starts the first playback,
     * 2 fills the calendar and 3 resets for a new day.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    updatePlayInfo();
                    break;
                case 1:
                    // Rebuilds the bar's 1440 record flags from the slots. The first recorded
                    // minute becomes the current file if none is selected yet.
                    boolean[] dataArray = new boolean[1440];
                    boolean foundRecord = false;

                    synchronized (slotLock)
                    {
                    for (int i = 0; i < 1440; i++)
                    {
                        if (minuteSlots[i].fileIndex >= 0)
                        {
                            dataArray[i] = true;
                            foundRecord = true;

                            if (currentFileIndex < 0)
                            {
                                currentFileIndex = minuteSlots[i].fileIndex;
                                currentMinute = i;

                                if (playbackOffsetSec == 0)
                                {
                                    playbackOffsetSec = i;
                                }
                            }
                        }
                        else
                        {
                            dataArray[i] = false;
                        }
                    }
                    }

                    playbackBar.setRecDataArray(dataArray);

                    // Once playing, new packets only extend the bar and never restart playback.
                    if (playing)
                        break;

                    if (!foundRecord)
                    {
                        Toast.makeText(getApplicationContext(), "查無資料", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            HI_P2P_FILE_INFO fileInfo = fileInfos.get(currentFileIndex);

                            // Starts at the first recorded file with offset 0, passing the full
                            // file count. The index lookup throws if currentFileIndex is still -1,
                            // and the catch below swallows that.
                            int isSuccess = camera.startPlaybackNew(fileInfo.sStartTime //時間
                                    , fileInfo.sStartTime.getTimeInMillis2()
                                    , fileInfo.sEndTime.getTimeInMillis2()
                                    , 0 //偏移量
                                    , fileInfos.size()
                                    , 0
                                    , 0
                                    , monitor); //播放畫面

                            if (isSuccess < 1)
                            {
                                Toast.makeText(getApplicationContext(), "播放失敗", Toast.LENGTH_SHORT).show();
                            }

                            playing = true;
                            // Anchor is cleared so the first UTC tick sets it; the offset is the
                            // file start as a second of the day, matching the ticks' time scale.
                            lastPlayUtc = -1;

                            playbackOffsetSec = fileInfo.sStartTime.hour * 60 * 60 + fileInfo.sStartTime.minute * 60 + fileInfo.sStartTime.second;
                        }
                        catch (IndexOutOfBoundsException ex)
                        {
                            ex.printStackTrace();
                        }

                    }

                    break;

                case 2:
                    // Ignores month replies if the calendar was closed before they arrived.
                    if (dayRecords == null)
                        break;

                    if (calendarDialog == null || !calendarDialog.isShowing())
                        break;

                    // Hands the dialog its own array, a byte-for-byte copy of the reply's day
                    // flags.
                    byte[] day = new byte[dayRecords.day.length];
                    for (int i = 0; i < dayRecords.day.length; i++)
                    {
                        day[i] = dayRecords.day[i];
                    }
                    calendarDialog.setData(dayRecords.year, dayRecords.month, day);
                    break;

                case 3:
                    // Clears files and slots before the new request, so replies for the new day
                    // never mix with the old one.
                    synchronized (slotLock)
                    {
                        fileInfos.clear();

                        for (int i = 0; i < minuteSlots.length; i++)
                        {
                            minuteSlots[i].fileIndex = -1;
                        }
                    }

                    lastPlayUtc = -1;
                    playbackOffsetSec = 0;
                    currentMinute = 0;
                    currentFileIndex = -1;
                    seekPending = false;

                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day2 = calendar.get(Calendar.DAY_OF_MONTH);
                    // Same day-file request as onResume, for the newly chosen calendar day; the
                    // reply goes through sessionCallback and then message 1.
                    camera.sendIOCtrl(16779, VelreViaDefines.RECORD_ALLFILE.parseContent(0, year, month, day2, (byte) 0x00));

                    // Label format is year/month/day with no zero padding, e.g. month 3 shows as
                    // 3.
                    dateText.setText(String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day2));
                    break;
            }
        }
    };

    String toastMessage = "";

    /**
     * The text is stored in a field and read when the Runnable runs, so two quick calls can both
     * show the later text.
     */
    private void showMessage(String s)
    {
        toastMessage = s;

        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Portrait shows the title, tool and bottom bars and gives the video half the height by
     * weight; landscape hides them and lets the video fill the parent.
     */
    private void updateComponentStatus()
    {
        if (getIsHandset()) //直立螢幕
        {
            titleLayout.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams param;
            param = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (param == null)
                return;

            // Height 0 with a weight lets the LinearLayout divide space by weight.
            param.height = 0;
            param.weight = 0.5f;
            renderLayout.setLayoutParams(param);

        }
        else //横屏
        {
            titleLayout.setVisibility(View.GONE);
            toolLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            LinearLayout.LayoutParams param;
            param = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (param == null)
                return;

            param.height = LinearLayout.LayoutParams.MATCH_PARENT;
            param.weight = 0;
            renderLayout.setLayoutParams(param);
        }
    }

    /**
     * Moves the scroll to currentMinute, then reads the label back from the new scroll position.
     */
    private void updatePlayInfo()
    {
        setTimeMinute(currentMinute);
        timeText.setText(getTimeString(playbackBar.getBarMode()));
    }

    public void setTimeMinute(int min)
    {
        if (playbackScroll == null)
            return;

        if (min < 0)
            return;

        // Inverse of getTimeMinute. Example: minute 720 with range 2880 gives scroll 720*2880/1440
        // = 1440.
        int pos = min * (playbackScroll.getChildAt(0).getWidth() - playbackBar.getSpaceDistance() * 2) / 1440;

        playbackScroll.setScrollX(pos);
    }

    //endregion

    //region 生命週期

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Relays out only when the orientation actually changes.
        if (lastOrientation != newConfig.orientation)
        {
            lastOrientation = newConfig.orientation;

            updateComponentStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_playback_timeplay);

        //region Var. assign
        camera = HiCamManager.getInstance().camera;
        // Registered here and again in onResume.
        camera.registerIOSessionListener(sessionCallback);
        camera.registerPlayStateListener(playStateCallback);

        //Object
        ImageView closeImage = (ImageView) findViewById(R.id.imgFilePlay_user_hicamera_use_playback_timeplay);
        TextView titleText = (TextView) findViewById(R.id.txtTitle_user_hicamera_use_playback_timeplay);
        timeText = (TextView) findViewById(R.id.txtBarTime_user_hicamera_use_playback_timeplay);
        playbackBar = (ViewPlaybackBar) findViewById(R.id.viewPlaybackBar_user_hicamera_use_playback_timeplay);
        pointImage = (ImageView) findViewById(R.id.imgBarPoint_user_hicamera_use_playback_timeplay);
        playbackScroll = (CBSupportHorizontalScrollView) findViewById(R.id.scrollPlaybackBar_user_hicamera_use_playback_timeplay);
        monitor = (HiGLMonitor) findViewById(R.id.himonitorMedia_user_hicamera_use_playback_timeplay);
        dateText = (TextView) findViewById(R.id.txtDate_user_hicamera_use_playback_timeplay);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_hicamera_use_playback_timeplay);
        renderLayout = (LinearLayout) findViewById(R.id.llayoutRender_user_hicamera_use_playback_timeplay);
        toolLayout = (RelativeLayout) findViewById(R.id.rlayoutTool_user_hicamera_use_playback_timeplay);
        bottomLayout = (RelativeLayout) findViewById(R.id.rlayoutBottom_user_hicamera_use_playback_timeplay);

        playbackBar.setBarColor(125, 196, 231);

        int i;

        userScrolling = false;
        lastPlayUtc = -1;
        playbackOffsetSec = 0;
        currentMinute = 0;
        currentFileIndex = -1;
        seekPending = false;

        fileInfos = new ArrayList<>();

        // One slot per minute of day; the callbacks index this array directly, so it must exist
        // before the first reply.
        minuteSlots = new TimeSlot[1440];
        for (i = 0; i < minuteSlots.length; i++)
        {
            minuteSlots[i] = new TimeSlot();
        }

        new DialogManager(this);

        //endregion

        //Other object
        closeImage.setClickable(true);
        closeImage.setOnClickListener(clickListener);

        dateText.setClickable(true);
        dateText.setOnClickListener(clickListener);

        // Scroll states drive the label and the seek in scrollListener.
        playbackScroll.setScrollViewListener(scrollListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops playback and drops the callbacks, so no tick or reply reaches the activity while
        // it is paused.
        if (playing)
        {
            try
            {
                camera.stopPlaybackNew();
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
            playing = false;
        }

        camera.unregisterIOSessionListener(sessionCallback);
        camera.unregisterPlayStateListener(playStateCallback);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        int year, month, day;

        // Registered again because onPause unregisters them.
        camera.registerIOSessionListener(sessionCallback);
        camera.registerPlayStateListener(playStateCallback);

        // Every resume returns to today at midnight, discarding any day picked before the pause.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        dateText.setText(String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day));

        // Full reset of files, slots, bar and play state before the new request, so replies from
        // before the pause cannot remain mixed in.
        synchronized (slotLock)
        {
            fileInfos.clear();
            for (int i = 0; i < minuteSlots.length; i++)
            {
                minuteSlots[i].fileIndex = -1;
            }
        }
        playbackBar.setRecDataArray(new boolean[1440]);

        lastPlayUtc = -1;
        playbackOffsetSec = 0;
        currentMinute = 0;
        currentFileIndex = -1;
        seekPending = false;

        // Asks for today's file list; the reply fills the slots in sessionCallback and triggers
        // playback through handler message 1.
        camera.sendIOCtrl(16779, VelreViaDefines.RECORD_ALLFILE.parseContent(0, year, month, day, (byte) 0x00));

        pointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The pointer's centre x becomes the bar's side space, so minute 0 lines up under
                // the pointer at scroll 0. The listener removes itself after the first layout.
                int x = (pointImage.getLeft() + pointImage.getRight()) / 2;
                playbackBar.setSpaceDistance(x);
                pointImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Applies the portrait or landscape layout for the current screen.
        updateComponentStatus();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    //endregion

}
