/*
 * Plays back one day of a HiCamera's recordings against a scrollable 24-hour time bar. Handler
 * message 3 clears the per-second table and sends request 16779 for the calendar date, and each
 * reply fills timeSlots (86400 entries, one per second of day, each pointing into fileInfos)
 * before message 1 repaints the bar and, if nothing is playing, starts playback from the first
 * recorded second. Playback timestamps from callbackPlayUTC become a second of day through baseSec
 * plus the time elapsed since lastPlayUtc, and message 0 scrolls the bar there. When a scroll
 * stops during playback, playback restarts at the chosen second. timeSlots and fileInfos are
 * shared between the camera callbacks and the handler, guarded by slotLock.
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
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewPlaybackBar86400;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.CalendarDialog;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.content.VelreViaDefines.HI_P2P_FILE_INFO;
import com.velrevia.content.VelreViaDefines.SD_FILEDAY;
import com.velrevia.content.VelreViaDefines.SD_YEARMONTH;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ActivityUserHicameraUsePlaybackTimePlay86400 extends Activity {

    /**
     * One entry per second of the day; fileIndex stays -1 where no recording covers that second,
     * otherwise it indexes fileInfos. percent is the second's position inside its file, from 0 up
     * to below 100: a file from 10:00:00 to 10:01:40 has a range of 100 s, so 10:00:50 gets 50.
     */
    class TimeSlot {
        public VelreViaDefines.STimeDay startTime;
        public VelreViaDefines.STimeDay endTime;
        public int                    percent;
        public int                    fileIndex;

        public TimeSlot() {
            fileIndex = -1;
        }
    }

    private Calendar         calendar;
    private CalendarDialog   datePicker;                          // 日期選擇
    private SD_FILEDAY       dayRecordInfo;                        // 存放每月檔案資訊
    private int              orientation = -1;                     // 畫面螢幕方向

    /**
     * Written by receiveIOCtrlData under slotLock and reset (fileIndex back to -1) by handler case
     * 3.
     */
    private TimeSlot[]       timeSlots;
    /**
     * Files in the order their records arrived; TimeSlot.fileIndex values are positions in this
     * list, and startPlaybackNew is given the count from the chosen file to the end of the list.
     */
    private ArrayList<HI_P2P_FILE_INFO> fileInfos;
    private final Object slotLock = new Object();
    /**
     * Second of day that matches lastPlayUtc; the current second is baseSec + (utc - lastPlayUtc)
     * / 1000, e.g. baseSec 36000, lastPlayUtc 5000 and utc 12500 give 36007.
     */
    private long baseSec;
    /**
     * Second of day the bar is moved to by updatePlayInfo.
     */
    private int currentSlot;
    private int currentFileIndex;
    /**
     * Previous timestamp, kept so a backward or large forward jump in the stream can be detected.
     */
    private long lastUtc;
    /**
     * -1 means playback is not yet anchored; the first timestamp after a start sets it.
     */
    private long lastPlayUtc;
    private boolean pendingSeek;           // set when the player reports the seek state
    private long seekTargetSec;            // second of day chosen by scrolling the time bar
    /** 播放中手動滑動時間軸 */
    private boolean userScrolling;

    HiCamera camera;
    HiGLMonitor monitor; // 這是華驍提供的繪圖在螢幕上的元件
    ImageView barPointImage; // 螢幕正中央的線
    ViewPlaybackBar86400 playbackBar; // 播放時間軸
    CBSupportHorizontalScrollView scrollView;
    RelativeLayout titleLayout; // 螢幕上方顯示標題的區域
    LinearLayout renderLayout; // 切換橫向/直向時，顯示畫面的區域，在直向時使用彈性尺寸以填滿顯示區域
    RelativeLayout toolLayout; // 工具列區域
    RelativeLayout bottomLayout; // 螢幕下方時間線顯示
    TextView dateText;
    TextView barTimeText;

    private boolean playing; // 代表錄影播放的狀況 (TRUE: Start ; FALSE: Stop)

    // 判斷是否是手機
    private boolean getIsHandset() {
        // True whenever the display is taller than wide, so the answer follows rotation rather
        // than device type; updateComponentStatus picks its layout from it.
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels < metrics.heightPixels;
    }

    /***********************
     * Button 回上頁面/日期選擇 監聽事件
     ***********************/
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The back image leaves the screen; the date text opens a calendar at the current date
            // and also asks the camera for that month's recording days.
            switch (view.getId()) {
                case R.id.imgFilePlay_user_hicamera_use_playback_timeplay: // 按下回上頁
                    onBackPressed();
                    break;
                case R.id.txtDate_user_hicamera_use_playback_timeplay: {
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // A new dialog is built on every click, and dateSelectListener and handler
                    // case 2 act on whichever one is showing.
                    datePicker = new CalendarDialog(ActivityUserHicameraUsePlaybackTimePlay86400.this, null);

                    datePicker.setOnItemSelectedListener(dateSelectListener);
                    datePicker.setCalendarDate(year, month, day);
                    datePicker.show();

                    // The reply (16777) is parsed into dayRecordInfo and applied by handler case 2
                    // only if the dialog is still open.
                    sendRecoedAllday(year, month);
                }
                    break;
            }
        }
    };

    CBSupportHorizontalScrollView.OnScrollStateChangedListener scrollListener = new CBSupportHorizontalScrollView.OnScrollStateChangedListener() {
        @Override
        public void onScrollStateChanged(int state) {
            // State 0 means scrolling stopped; states 1 and 2 are treated as scrolling in progress
            // and, during playback, set userScrolling so callbackPlayUTC stops moving the bar
            // while the user drags.
            switch (state) {
                case 0: { // 捲動停止
                    if (playing) {
                        if (userScrolling) {
                            if (camera != null) {
                                // Converts the scroll offset where the bar stopped into a second
                                // of day.
                                int scrollSec = getTimeSec();
                                if (playbackBar.getIsRecData(scrollSec)) {
                                    int fileIdx = timeSlots[scrollSec].fileIndex;
                                    if (fileIdx >= 0) {
                                        currentFileIndex = fileIdx;
                                        currentSlot = scrollSec;
                                        HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);
                                        // fileStartSec is the file's start as a second of day;
                                        // with a file starting at 10:00:00 (36000) and a stop at
                                        // 36125, relSec becomes 125 seconds into that file.
                                        int fileStartSec = info.sStartTime.hour*60*60 + info.sStartTime.minute*60 + info.sStartTime.second;
                                        // A nonzero seekTargetSec makes callbackPlayUTC re-anchor
                                        // baseSec at this second; clearing pendingSeek means that
                                        // anchoring repeats on every timestamp until the player
                                        // reports state 2.
                                        seekTargetSec = scrollSec;
                                        pendingSeek = false;
                                        int relSec = scrollSec - fileStartSec;
                                        if (relSec < 0) relSec = 0;
                                        // Restarts from the file under the chosen second, starting
                                        // relSec into it, with the number of files from this one
                                        // to the end of the list.
                                        camera.startPlaybackNew(info.sStartTime,
                                                info.sStartTime.getTimeInMillis2(),
                                                info.sEndTime.getTimeInMillis2(),
                                                relSec, fileInfos.size() - currentFileIndex, 1, 0, monitor);
                                    }
                                } else {
                                    // No recording under the stop point: a counter far above
                                    // HANDLER_SCOPE makes the next timestamp redraw at once,
                                    // moving the bar back to the playing position.
                                    frameCounter = 0xFFFF;
                                }
                            }
                        }

                        barTimeText.setText(getTimeString());
                        // Cleared only after any seek was issued, so bar tracking resumes from the
                        // new position.
                        userScrolling = false;
                    }
                }
                break;
                case 1:
                    // The label follows the bar while it is being dragged or flung.
                    barTimeText.setText(getTimeString());
                    if (playing) userScrolling = true;
                    break;
                case 2:
                    barTimeText.setText(getTimeString());
                    if (playing) userScrolling = true;
                    break;
            }
        }
    };

    CalendarDialog.CalendarDialogListener dateSelectListener = new CalendarDialog.CalendarDialogListener() {

        @Override
        public void OnItemSelected(int action, byte kind, final NetMessage.DateTime date) {

            if ((datePicker != null) && (datePicker.isShowing())) {
                // Month navigation only requests that month's recording days; kind 2 loads the
                // chosen day, kind 3 just closes the dialog, and any other kind shows a short
                // toast and closes it.
                if (action == -1 || action == -2) { // 上/下個月顯示更新
                    sendRecoedAllday(date.year, date.month);
                } else if (kind == 2) { // 若選擇的是可運作的日期
                    /*** 更新日期顯示/錄影時間資訊 ***/
                    if ((datePicker != null) && (datePicker.isShowing())) {
                        datePicker.dismiss();
                    }

                    // Calendar months are zero-based while date.month is one-based.
                    calendar.set(date.year, date.month - 1, date.day);

                    /*** 停止繪圖顯示 ***/
                    if (playing) { // 若SDK正播放螢幕顯示，則停止播放
                        try {
                            camera.stopPlaybackNew();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                        playing = false;
                    }

                    /*** 送出查詢指令 ***/
                    handler.sendEmptyMessageDelayed(3, 800);
                } else {
                    if (kind == 3) {
                        if ((datePicker != null) && (datePicker.isShowing())) {
                            datePicker.dismiss();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "\u67e5\u7121\u8cc7\u6599", Toast.LENGTH_SHORT).show();

                        if ((datePicker != null) && (datePicker.isShowing())) {
                            datePicker.dismiss();
                        }
                    }
                }
            }
        }
    };

    // 華驍提供的狀態改變/接收資料的監聽物件
    ICameraIOSessionCallback ioSessionListener = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state) {
        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int resultId, byte[] data, int size) {

            // Replies 8193 and 16779 carry file lists in the same layout and differ only in where
            // the count is read: one byte at data[9], or a little-endian 16-bit value at
            // data[10..11] (0x2C, 0x01 gives 300).
            switch (resultId) {
                case 8193: {

                    // The first 12 bytes are a header; file records follow it.
                    if (data.length < 12) {
                        return;
                    }

                    int fileCount = data[9];
                    HI_P2P_FILE_INFO fileInfo;

                    if (fileCount <= 0) return;
                    synchronized (slotLock) {

                    for (int index = 0; index < fileCount; index++) {
                        int fileInfoLength = HI_P2P_FILE_INFO.sizeof();
                        // Record n starts at 12 + n * sizeof(); the loop stops at the first record
                        // that does not fit in the array, so a truncated tail is dropped.
                        int offset = (index * fileInfoLength) + 12;
                        if (offset < 0 || offset + 24 > data.length) break;
                        byte[] tempFileInfo = new byte[24];
                        System.arraycopy(data, offset, tempFileInfo, 0, 24);

                        fileInfo = new HI_P2P_FILE_INFO(tempFileInfo);
                        fileInfos.add(fileInfo);
                        int fileIndex = fileInfos.size()-1;
                        // Start and end become seconds of day; timeRange uses the values before
                        // clamping.
                        int fileStartSec = fileInfo.sStartTime.hour*60*60 + fileInfo.sStartTime.minute*60 + fileInfo.sStartTime.second;
                        int fileEndSec = fileInfo.sEndTime.hour*60*60 + fileInfo.sEndTime.minute*60 + fileInfo.sEndTime.second;
                        int timeRange = fileEndSec - fileStartSec;

                        // Clamped to the table bounds; since the end is exclusive, second 86399
                        // itself is never marked.
                        if (fileStartSec < 0)     fileStartSec = 0;
                        if (fileEndSec >= 86400)  fileEndSec = 86399;

                        // Each covered second is overwritten, so where files overlap, the later
                        // record in the list wins.
                        for (int i = fileStartSec; i< fileEndSec; i++) {
                            timeSlots[i].fileIndex  = fileIndex;
                            timeSlots[i].startTime  = fileInfo.sStartTime;
                            timeSlots[i].endTime    = fileInfo.sEndTime;
                            timeSlots[i].percent    = (i - fileStartSec) * 100 / timeRange;
                        }
                    }
                    }
                    // Handler case 1 repaints after every reply batch, so the bar fills in as
                    // batches arrive.
                    handler.sendEmptyMessage(1);
                }
                break;
                case 16779: {
                    if (data.length < 12) {
                        return;
                    }

                    // Same parsing as reply 8193; this is the reply to the request sent by handler
                    // case 3.
                    int fileCount = data[10] & 0xFF | data[11] << 8 & 0xFF00;
                    HI_P2P_FILE_INFO fileInfo;

                    if(fileCount <= 0) return;
                    synchronized (slotLock) {

                    for (int index = 0; index < fileCount; index++) {
                        int fileInfoLength = HI_P2P_FILE_INFO.sizeof();
                        int offset = (index * fileInfoLength) + 12;
                        // Records that would run past the end of the data are not read.
                        if (offset < 0 || offset + 24 > data.length) break;
                        byte[] tempFileInfo = new byte[24];
                        System.arraycopy(data, offset, tempFileInfo, 0, 24);

                        fileInfo = new HI_P2P_FILE_INFO(tempFileInfo);
                        fileInfos.add(fileInfo);
                        int fileIndex = fileInfos.size()-1;
                        int fileStartSec = fileInfo.sStartTime.hour*60*60 + fileInfo.sStartTime.minute*60 + fileInfo.sStartTime.second;
                        int fileEndSec = fileInfo.sEndTime.hour*60*60 + fileInfo.sEndTime.minute*60 + fileInfo.sEndTime.second;
                        int timeRange = fileEndSec - fileStartSec;

                        if (fileStartSec < 0)     fileStartSec = 0;
                        if (fileEndSec >= 86400)  fileEndSec = 86399;

                        // Marks seconds from start up to but not including end, as in reply 8193.
                        for (int i = fileStartSec; i< fileEndSec; i++) {
                            timeSlots[i].fileIndex  = fileIndex;
                            timeSlots[i].startTime  = fileInfo.sStartTime;
                            timeSlots[i].endTime    = fileInfo.sEndTime;
                            timeSlots[i].percent    = (i - fileStartSec) * 100 / timeRange;
                        }
                    }
                    }
                    // Repaints the bar and, if nothing is playing yet, starts playback from the
                    // first recorded second.
                    handler.sendEmptyMessage(1);
                }
                break;

                case 16777: { // 查詢ＳＤ卡月份錄影記事
                    // Per-day recording flags for the requested month; handler case 2 passes them
                    // to the open calendar.
                    dayRecordInfo = new SD_FILEDAY(data);
                    handler.sendEmptyMessage(2);
                }
                break;

            }
        }
    };


    // 華驍提供的狀態改變/接收資料的監聽物件
    ICameraPlayStateCallback playStateListener = new ICameraPlayStateCallback() {
        @Override
        public void callbackState(HiCamera hiCamera, int state, int type, int err) {
            // State 1 clears playing, which makes callbackPlayUTC ignore further timestamps and
            // lets handler case 1 start playback again on the next file list.
            switch (state) {
                case 1:
                    if (playing) {
                        playing = false;
                    }
                    break;
                case 2:
                    // Arms the one-time re-anchor in callbackPlayUTC after a scroll seek.
                    pendingSeek = true;
                    break;
            }
        }

        @Override
        public void callbackPlayUTC(HiCamera hiCamera, int pts) {
            if(!playing) return;

            // The timestamp is read as an unsigned 32-bit value and treated as milliseconds (1000
            // per second).
            long utc = pts & 0xFFFFFFFFL;
            long diff = utc - lastUtc;
            boolean advancedSlot = false;

            if(lastPlayUtc >= 0){
                // A scroll seek is pending: baseSec is pinned to the scrolled second, and the bar
                // is redrawn once state 2 has been reported, after which seekTargetSec is cleared.
                if(seekTargetSec > 0){
                    if(!pendingSeek){
                        // Playback restarted from the scrolled position: record baseline
                        lastPlayUtc = utc;
                        baseSec = seekTargetSec;
                    } else {
                        pendingSeek = false;
                        lastPlayUtc = utc;
                        baseSec = seekTargetSec;
                        seekTargetSec = 0;
                        handler.sendEmptyMessage(0);
                    }
                    advancedSlot = true;
                }else {
                    boolean found = false;
                    // Normal playback: a backward timestamp or a forward jump over one second
                    // moves to the next recorded second after currentSlot.
                    if (diff < 0) {               //PTS 跳回, 尋找下一段錄影
                        for (int i = currentSlot + 1; i < timeSlots.length; i++) {
                            if (timeSlots[i].fileIndex >= 0) {
                                currentFileIndex = timeSlots[i].fileIndex;
                                currentSlot = i;
                                found = true;
                                break;
                            }
                        }
                    } else if (diff > 1000) { // 往後跳超過 1 秒
                        // shouldSec is where the clock says playback is; anything other than the
                        // current or next second forces a re-search. For example, baseSec 36000,
                        // lastPlayUtc 0 and utc 3000 give 36003, and with currentSlot 36001 the
                        // search starts at 36002.
                        int shouldSec = (int) baseSec + (int) ((utc - lastPlayUtc) / 1000);
                        boolean forceReseek = (currentSlot != shouldSec && shouldSec != currentSlot + 1);
                        if (shouldSec < 0 || shouldSec >= timeSlots.length
                                || timeSlots[shouldSec].fileIndex < 0 || forceReseek) {
                            for (int i = currentSlot + 1; i < timeSlots.length; i++) {
                                if (timeSlots[i].fileIndex >= 0) {
                                    currentFileIndex = timeSlots[i].fileIndex;
                                    currentSlot = i;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Re-anchors the clock to the new slot so later timestamps count from there,
                    // and redraws immediately.
                    if(found) {
                        lastPlayUtc = utc;
                        HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);
                        baseSec = currentSlot;
                        frameCounter = 0;
                        handler.sendEmptyMessage(0);
                        advancedSlot = true;
                    }
                }
            }
            else{
                // Position not yet anchored
                lastPlayUtc = utc;
                // A counter above HANDLER_SCOPE makes the first anchored pass below redraw without
                // waiting for 30 frames.
                frameCounter = 0xFFFA;
            }
            lastUtc = utc;

            // Advance the time bar only when the user is not scrolling
            if(userScrolling) return;
            if(advancedSlot) return; // Slot already updated above
            // Example: baseSec 36000 and 2500 ms since the anchor give slot 36002.
            int slot = (int) ((utc - lastPlayUtc) / 1000) + (int) baseSec;
            if(slot >= timeSlots.length) return;
            // Within the same second, redraws happen only once every HANDLER_SCOPE timestamps; a
            // new second redraws at once and resets the count.
            if(slot == currentSlot) {
                frameCounter++;

                if(frameCounter < HANDLER_SCOPE) return;
            }

            currentSlot = slot;
            handler.sendEmptyMessage(0);
            frameCounter = 0;
        }
    };


    /***************************
     * 畫面元件更新處理
     ***************************/
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 0 moves the bar to currentSlot; 1 rebuilds the bar and may start playback; 2
            // fills the calendar; 3 resets state and requests the day's files.
            switch (msg.what) {
                case 0:
                    updatePlayInfo();
                    break;
                case 1: {
                    // 更新播放時間軸
                    boolean[] recInfoDay = new boolean[86400];

                    boolean isRecorded = false;

                    // Takes a snapshot of recorded seconds under the lock, so the bar gets a plain
                    // boolean array.
                    synchronized (slotLock) {
                    for (int i=0; i<86400; i++) {
                        if (timeSlots[i].fileIndex >= 0) {
                            isRecorded = true;
                            recInfoDay[i] = true;
                            // With no file chosen yet, the earliest recorded second selects the
                            // starting file; baseSec is set only if it is still 0.
                            if (currentFileIndex < 0) {
                                currentFileIndex = timeSlots[i].fileIndex;
                                currentSlot = i;
                                if (baseSec == 0)
                                    baseSec = i;
                            }
                        } else
                            recInfoDay[i] = false;
                    }
                    }

                    playbackBar.setRecDataArray(recInfoDay);

                    // Only the first reply batch starts playback; later batches just repaint the
                    // bar.
                    if (!playing) {

                        if (isRecorded) {
                            try {

                                HI_P2P_FILE_INFO info = fileInfos.get(currentFileIndex);
                                // Starts at offset 0 of the chosen file, passing the full list
                                // size as the file count.
                                int ret = camera.startPlaybackNew(info.sStartTime,
                                        info.sStartTime.getTimeInMillis2(),
                                        info.sEndTime.getTimeInMillis2(),
                                        0, fileInfos.size(), 0, 0, monitor);

                                if (ret < 1)
                                    Toast.makeText(getApplicationContext(), "\u64ad\u653e\u5931\u6557", Toast.LENGTH_SHORT).show();

                                playing = true;
                                // Unanchored until the first timestamp; baseSec is the file's
                                // start second, so the bar begins at that file.
                                lastPlayUtc = -1;
                                baseSec = info.sStartTime.hour*60*60 + info.sStartTime.minute*60 + info.sStartTime.second;
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "\u67e5\u7121\u8cc7\u6599", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                case 2: { // 顯示日期
                    // The reply is dropped if the calendar was closed before it arrived.
                    if (datePicker == null || !datePicker.isShowing())
                        return;

                    if (dayRecordInfo == null) // 若有資料不存在
                        return;

                    // Copies the day flags before handing them to the dialog.
                    byte[] day = new byte[dayRecordInfo.day.length];
                    for (int i = 0; i < dayRecordInfo.day.length; i++) {

                        day[i] = dayRecordInfo.day[i];
                    }

                    datePicker.setData(dayRecordInfo.year, dayRecordInfo.month, day);
                }
                break;
                case 3:{

                    // Locked because receiveIOCtrlData writes the same structures.
                    synchronized (slotLock) {
                        fileInfos.clear();
                        for(int i=0; i<timeSlots.length; i++)
                            timeSlots[i].fileIndex = -1;
                    }
                    // Same initial state as in onCreate: unanchored, no file chosen, no pending
                    // seek.
                    lastPlayUtc = -1;
                    baseSec = 0;
                    currentSlot = 0;
                    currentFileIndex = -1;
                    pendingSeek = false;

                    // 查詢該日期的錄影檔資訊
                    int[] date = new int[3];
                    date[0] = calendar.get(Calendar.YEAR);
                    date[1] = calendar.get(Calendar.MONTH)+1;
                    date[2] = calendar.get(Calendar.DAY_OF_MONTH);

                    int xyear	= date[0];
                    int xmonth	= date[1];
                    int xday	= date[2];

                    int startTime = 0;
                    // Requests every file for the date; the reply is handled in ioSessionListener
                    // case 16779.
                    camera.sendIOCtrl(16779, VelreViaDefines.RECORD_ALLFILE.parseContent(startTime, xyear, xmonth, xday, (byte)0));

                    // Shown without zero padding, so month 7 day 5 gives year/7/5.
                    String strTmp = String.valueOf(xyear) +"/"+ String.valueOf(xmonth) +"/"+ String.valueOf(xday);
                    dateText.setText(strTmp);
                    break;
                }
            }
        }
    };

    /**
     * Number of same-second timestamps between bar redraws in callbackPlayUTC.
     */
    private static final int HANDLER_SCOPE = 30;
    int frameCounter = 0;

    /**
     * month is one-based; does nothing while there is no camera.
     */
    private void sendRecoedAllday(int year, int month) {
        if (camera == null)
            return;

        camera.sendIOCtrl(16777, SD_YEARMONTH.parseContent(year, month));
    }

    /***********************
     * 畫面資訊元件初始化 & 監聽物件設定
     ***********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_user_hicamera_use_playback_timeplay86400);

        // Used without a null check, so HiCamManager must already hold a camera when this activity
        // is created.
        camera = HiCamManager.getInstance().camera;
        camera.registerIOSessionListener(ioSessionListener); // 設定監聽,用以接收由華驍模組回應的資料

        camera.registerPlayStateListener(playStateListener); // 設定狀態監聽

        ImageView playButton = (ImageView) findViewById(R.id.imgFilePlay_user_hicamera_use_playback_timeplay);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_hicamera_use_playback_timeplay);
        barTimeText = (TextView) findViewById(R.id.txtBarTime_user_hicamera_use_playback_timeplay);

        playbackBar = (ViewPlaybackBar86400) findViewById(R.id.viewPlaybackBar_user_hicamera_use_playback_timeplay);
        barPointImage = (ImageView) findViewById(R.id.imgBarPoint_user_hicamera_use_playback_timeplay);
        scrollView = (CBSupportHorizontalScrollView) findViewById(R.id.scrollPlaybackBar_user_hicamera_use_playback_timeplay);
        monitor = (HiGLMonitor) findViewById(R.id.himonitorMedia_user_hicamera_use_playback_timeplay);
        dateText = (TextView) findViewById(R.id.txtDate_user_hicamera_use_playback_timeplay);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_hicamera_use_playback_timeplay);
        renderLayout = (LinearLayout) findViewById(R.id.llayoutRender_user_hicamera_use_playback_timeplay);
        toolLayout = (RelativeLayout) findViewById(R.id.rlayoutTool_user_hicamera_use_playback_timeplay);
        bottomLayout = (RelativeLayout) findViewById(R.id.rlayoutBottom_user_hicamera_use_playback_timeplay);

        // RGB color for the recorded segments of the bar.
        playbackBar.setBarColor(125, 196, 231); // 錄影區段顯示的線顏色

        userScrolling = false;

        lastPlayUtc = -1;
        baseSec = 0;
        currentSlot = 0;
        currentFileIndex = -1;
        pendingSeek = false;

        fileInfos = new ArrayList<HI_P2P_FILE_INFO>();
        // One TimeSlot per second of a day, all starting with no file.
        timeSlots = new TimeSlot[86400];
        for(int i=0; i<timeSlots.length; i++)
            timeSlots[i] = new TimeSlot();

        new DialogHelper(this);

        /** 設定按鈕監聽事件 **/
        playButton.setClickable(true);
        playButton.setOnClickListener(clickListener);

        dateText.setClickable(true);
        dateText.setOnClickListener(clickListener);

        scrollView.setScrollViewListener(scrollListener); // 利用準備的scrollListenser 來觸發是否有拖動時間線,進而設定播放其他影片
    }

    @Override
    protected void onPause() {
        // Stops playback and drops both listeners; onResume registers them again and reloads the
        // day, so playback restarts from the first recording.
        super.onPause();

        /** 若SDK正播放螢幕顯示，則停止播放 **/
        if (playing) {
            try {
                camera.stopPlaybackNew();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            playing = false;
        }

        camera.unregisterPlayStateListener(playStateListener);
        camera.unregisterIOSessionListener(ioSessionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        camera.registerIOSessionListener(ioSessionListener); // 設定監聽,用以接收由華驍模組回應的資料
        camera.registerPlayStateListener(playStateListener); // 設定狀態監聽

        // Created only once, so a date picked earlier survives pause and resume; the time of day
        // is zeroed.
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }

        int[] date = new int[3];
        date[0] = calendar.get(Calendar.YEAR);
        date[1] = calendar.get(Calendar.MONTH) + 1;
        date[2] = calendar.get(Calendar.DAY_OF_MONTH);

        String strDate = String.valueOf(date[0]) + "/" + String.valueOf(date[1]) + "/" + String.valueOf(date[2]);
        dateText.setText(strDate);

        // Clears and reloads the file list for the current date.
        handler.sendEmptyMessage(3);

        // playbackBar設定, 設定播放時間軸正中央的時間線位置
        barPointImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // After layout, the horizontal midpoint of the centre line becomes the bar's space
                // distance; the listener removes itself, so it runs once per registration.
                int halfWidth = (barPointImage.getLeft() + barPointImage.getRight())/2;
                playbackBar.setSpaceDistance(halfWidth);

                barPointImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        updateComponentStatus();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    /* Android Activity 生命週期處理 */
    @Override
    protected void onStop() {
        super.onStop();
    }

    // 處理更新
    private void updatePlayInfo(){

        // Scrolling to currentSlot also makes getTimeString read the new position for the label.
        setTimeSec( currentSlot );
        barTimeText.setText(getTimeString());
    }

    public int getTimeSec() {
        if (scrollView == null)
            return -1;

        // The scroll range (child width minus twice the space distance) maps linearly onto 86400
        // s: width 8840 and space 200 give a range of 8440, so scrollX 4220 is 43200 (12:00:00).
        int totalSec = scrollView.getScrollX()*86400 / (scrollView.getChildAt(0).getWidth() - playbackBar.getSpaceDistance()*2);
        return totalSec;
    }

    public String getTimeString() {
        if (scrollView == null)
            return "";

        // Same mapping, then split into h:m:s: 45296 gives 754 min 56 s, then 12:34:56.
        int totalSec = scrollView.getScrollX()*86400 / (scrollView.getChildAt(0).getWidth() - playbackBar.getSpaceDistance()*2);
        int totalMin = totalSec/60;
        int second = totalSec%60;
        int minute = totalMin%60;
        int hour = totalMin/60;

        String strHour = String.format("%02d", hour);
        String strMinute = String.format("%02d", minute);
        String strSecond = String.format("%02d", second);

        return strHour + ":" + strMinute + ":" + strSecond;
    }

    String message="";

    /**
     * Stores the text in a field and shows it on the UI thread, so it can be called from callback
     * threads.
     */
    private void showMessage(String msg) {
        message = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setTimeSec( int sec ) {

        if (scrollView == null)
            return;

        if( sec < 0 )
            return;

        // Inverse of getTimeSec, with integer truncation both ways, so a round trip can land one
        // second early: 43201 maps to 4220, which reads back as 43200.
        int x = sec * (scrollView.getChildAt( 0 ).getWidth() - playbackBar.getSpaceDistance()*2) / 86400;

        scrollView.setScrollX( x );
    }

    /** 當螢幕方向被更改時,會觸發此處的事件,讓各元件也調整 **/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // orientation starts at -1, so the first change is always applied.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            updateComponentStatus();
        }
    }

    // 直向時顯示標題/工具/時間軸區域,並將顯示區域設定成彈性高度
    // 橫向時隱藏這些區域,並將顯示區域設定成填滿顯示
    private void updateComponentStatus() {

        LinearLayout.LayoutParams layoutParams;

        // Portrait shows the title, tool and bar areas, and the video gets height 0 with weight
        // 0.5; landscape hides them and lets the video fill the parent.
        if (getIsHandset()) {
            titleLayout.setVisibility(View.VISIBLE);
            toolLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            layoutParams = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (layoutParams == null)
                return;

            layoutParams.height = 0;
            layoutParams.weight = 0.5f;

        } else {
            titleLayout.setVisibility(View.GONE);
            toolLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            layoutParams = (LinearLayout.LayoutParams) renderLayout.getLayoutParams();
            if (layoutParams == null)
                return;

            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.weight = 0.0f;

        }
        renderLayout.setLayoutParams(layoutParams);
    }
}
