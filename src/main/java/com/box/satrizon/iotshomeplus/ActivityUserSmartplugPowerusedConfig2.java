/*
 * Shows a smart plug's power use as a line chart for a chosen day, week, month or year, and opens
 * the limit settings screen. Tapping a tab or arrow updates viewMode and selectedTime.
 * restartPolling then starts a worker thread that sends a history query built from them, and
 * resends it until a packet with 87 in byte 2 reaches receiveCallback. That packet fills
 * lstPowerUsed, stops the worker and redraws the chart and labels through refreshAll. onResume
 * opens the connection when kind is non-zero, connect completion starts the first query, and
 * onPause stops the worker and closes the connection. The stopped flag is shared by the UI and
 * worker threads, and taps are ignored while it is false.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.view.PowerLineChart;
import com.github.mikephil.charting.charts.LineChart;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityUserSmartplugPowerusedConfig2 extends Activity
{
    /**
     * resetTabHighlight puts inactiveIcon on every tab, then highlightPeriod puts activeIcon on
     * the selected one, so exactly one tab looks active for modes 0 to 4.
     */
    int inactiveIcon = R.drawable.img_smartplug_powerused_select_inactive;
    int activeIcon = R.drawable.img_smartplug_powerused_select_active;

    TextView dayTab = null;
    TextView weekTab = null;
    TextView monthTab = null;
    TextView yearTab = null;
    TextView customTab = null;

    TextView yearRangeTitle = null;
    TextView rangeDescription = null;

    TextView powerUsedValue = null;

    /**
     * device is the record shown and handed back to the caller. deviceState is a copy used only to
     * tell whether an incoming status packet differs, so the two are always replaced together.
     */
    DeviceRecord device;
    DeviceRecord deviceState;
    /**
     * node and kind come from the intent and are replaced on connect completion. With kind 0,
     * onResume opens no connection.
     */
    GuardedConnection.SessionData node;
    private int kind;
    /**
     * When this is non-null, its message is loaded into each device record accepted from a status
     * packet.
     */
    NetMessage.BigRecord localFile;
    /**
     * Set on every resume and cleared in onActivityResult. A resume that finds it still set did
     * not come back through onActivityResult, and the screen closes with -77.
     */
    private boolean resultPending;



    /**
     * Only recorded by onConfigurationChanged; it is -1 until the first change.
     */
    private int lastOrientation = -1;
    PowerLineChart lineChart;

    /**
     * The tabs set 0 day, 1 week, 2 month, 3 year and 4 custom. Modes 28 to 31 are handled as
     * month in every switch on this field.
     */
    int viewMode = 0;

    /** 關鍵：用毫秒存 selectedTime */
    long selectedTime = 0;

    /** 週模式下的週索引 */
    int periodIndex = 0;



    /**
     * Values from the last reply, one per slot. In week mode it is indexed by day of month minus
     * one, because week queries ask for the same range type as month.
     */
    ArrayList<Double> lstPowerUsed = new ArrayList<>();
    /**
     * Rebuilt by refreshChart. In week mode it holds nulls for padding days, and updateTotalText
     * skips them.
     */
    ArrayList<Float> chartValues = new ArrayList<>();

    /**
     * True when no query is running. The UI thread writes it and the worker reads it on every
     * tick; setPeriod and shiftPeriod return at once while it is false.
     */
    private boolean stopped;
    private Thread worker;
    /**
     * Ticks since the last send. A value of 0 tells the worker to send on its next tick.
     */
    private int pollCount;
    /**
     * Worker tick length in milliseconds.
     */
    private static final int POLL_INTERVAL = 65;

    /**
     * The body is empty, so calls to it have no effect.
     */
    private void logDebug(String msg) {
    }

    /**
     * Only builds the timeout listener. The listener reads dialog when it fires, so dialog must be
     * set in onCreate before any timed spinner is shown.
     */
    public ActivityUserSmartplugPowerusedConfig2()
    {
        createDialogListeners();
    }
    private DialogHelper dialog;
    private DialogHelper.TimeoutListener timeoutListener;
    private void createDialogListeners() {
        // Fires when the 15 s spinner from restartPolling runs out without a reply. It stops the
        // worker and shows a timeout alert whose close button finishes with -77.
        timeoutListener = new DialogHelper.TimeoutListener() {
            @Override
            public void onTimeout() {
                stopped = true;
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                }
                dialog.dismissProgress();

                dialog.setNegativeListener(dialogCloseListener);
                dialog.setNeutralListener(null);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
            }
        };
    }
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private Receive_Foreground foregroundReceiver;
    /**
     * Its cache is cleared in onPause and onDestroy, and its bitmap is released in onDestroy.
     */
    private DeviceIconLoader statusMonitor;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_smartplug_powerused_config);

        // NODE, KIND and DATA come from the caller. DATA must be present, because copy() is called
        // on it two lines below.
        node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) this.getIntent().getSerializableExtra("DATA");
        deviceState = device.copy();
        pollCount = 0;
        dialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        statusMonitor = new DeviceIconLoader();
        this.resultPending = false;

        ImageView backIcon = (ImageView) findViewById(R.id.imgBack_user_smartplug_powerused_config);
        ImageView homeIcon = (ImageView) findViewById(R.id.imgHome_user_smartplug_powerused_config);
        ImageView setupIcon = (ImageView) findViewById(R.id.imgSetup_user_smartplug_powerused_config);

        dayTab = (TextView) findViewById(R.id.textDay_user_smartplug_powerused_config);
        weekTab = (TextView) findViewById(R.id.textWeek_user_smartplug_powerused_config);
        monthTab = (TextView) findViewById(R.id.textMonth_user_smartplug_powerused_config);
        yearTab = (TextView) findViewById(R.id.textYear_user_smartplug_powerused_config);
        customTab = (TextView) findViewById(R.id.textCustom_user_smartplug_powerused_config);

        ImageView leftArrow = (ImageView) findViewById(R.id.imgSelectYearLeft_user_smartplug_powerused_config);
        ImageView rightArrow = (ImageView) findViewById(R.id.imgSelectYearRight_user_smartplug_powerused_config);

        yearRangeTitle = (TextView) findViewById(R.id.textTimeYearRangeTitle);
        rangeDescription = (TextView) findViewById(R.id.textTimeRangeDescription);

        powerUsedValue = (TextView) findViewById(R.id.textPowerUsedValue);

        LineChart chart = (LineChart) findViewById(R.id.chart_smartplug_powerused);
        // Wraps the layout's LineChart; refreshChart passes it viewMode and the values to draw.
        lineChart = new PowerLineChart(ActivityUserSmartplugPowerusedConfig2.this);
        lineChart.setLineChartView(chart);

        backIcon.setClickable(true);
        backIcon.setOnClickListener(clickListener);
        homeIcon.setClickable(true);
        homeIcon.setOnClickListener(clickListener);
        setupIcon.setClickable(true);
        setupIcon.setOnClickListener(clickListener);

        dayTab.setClickable(true);
        dayTab.setOnClickListener(clickListener);
        weekTab.setClickable(true);
        weekTab.setOnClickListener(clickListener);
        monthTab.setClickable(true);
        monthTab.setOnClickListener(clickListener);
        yearTab.setClickable(true);
        yearTab.setOnClickListener(clickListener);
        customTab.setClickable(true);
        customTab.setOnClickListener(clickListener);

        leftArrow.setClickable(true);
        leftArrow.setOnClickListener(clickListener);
        rightArrow.setClickable(true);
        rightArrow.setOnClickListener(clickListener);


        // No query is sent here. The first one starts when the connection completes, or on a tap
        // once onResume has set stopped.
        viewMode = 0;
        selectedTime = Calendar.getInstance().getTimeInMillis();
        // Week mode starts on the row that contains today.
        periodIndex = getCurrentWeekIndex();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent;

            switch ((Integer) v.getId())
            {
                case R.id.imgBack_user_smartplug_powerused_config: onBackPressed();break;
                case R.id.imgHome_user_smartplug_powerused_config:
                    // onActivityResult of this screen answers a -77 from the limit screen the same
                    // way, so the code is passed on up.
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSetup_user_smartplug_powerused_config:
                    intent = new Intent(ActivityUserSmartplugPowerusedConfig2.this, ActivityUserSmartplugPowerusedLimit.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // Request 42 is the only request whose RESULT_OK reply replaces device in
                    // onActivityResult.
                    startActivityForResult(intent, 42);
                    break;

                case R.id.textDay_user_smartplug_powerused_config:setPeriod(0);break;
                case R.id.textWeek_user_smartplug_powerused_config:setPeriod(1);break;
                case R.id.textMonth_user_smartplug_powerused_config:setPeriod(2);break;
                case R.id.textYear_user_smartplug_powerused_config:setPeriod(3);break;
                case R.id.textCustom_user_smartplug_powerused_config:setPeriod(4);break;

                case R.id.imgSelectYearLeft_user_smartplug_powerused_config:
                    // shiftPeriod moves selectedTime, then setPeriod queries again in the same
                    // mode. Both return at once while a query is running, so an arrow tap during
                    // loading does nothing.
                    shiftPeriod(-1);setPeriod(viewMode);

                    break;
                case R.id.imgSelectYearRight_user_smartplug_powerused_config:shiftPeriod(1);setPeriod(viewMode);

                    break;
            }
        }
    };

    /** ========================= 模式設定 ========================= */

    private int getWeekCount()
    {
        // Counts Monday-first week rows in the selected month. Example: a 31-day month starting on
        // Wednesday has firstDayOfWeek 3, offset 1 and 32 cells, so 32 / 7 + 1 = 5 rows (days 1–5,
        // 6–12, 13–19, 20–26, 27–31).
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        int firstDayOfWeek = getFirstDayOfWeek(); // 1~7

        // 本月總天數
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 本月第一天在 week row 中的偏移量
        int offset = firstDayOfWeek - 2;

        int totalCells = offset + daysInMonth;
        // A 28-day month starting on Monday gives offset -1 and 27 cells, so 27 / 7 + 1 = 4 rows.
        int weekCount = totalCells / 7 + 1;

        return weekCount;
    }

    private int getWeekStartDay(int weekIndex)
    {
        // Returns the Monday of row weekIndex as a day of month, clamped to 1 for the partial
        // first row. For a month starting Wednesday, shift is -1: row 0 gives -1, which becomes 1,
        // and row 1 gives 6.
        int firstDayOfWeek = getFirstDayOfWeek(); // 1=Monday, ..., 7=Sunday

        int shift = 2 - firstDayOfWeek;

        int add = weekIndex * 7;
        int day = shift + add;
        if (day < 1)
        {
            day = 1;
        }

        return day;
    }

    private int getCurrentWeekIndex()
    {
        // Finds the row of selectedTime's day with the same Monday-first layout. For a month
        // starting Wednesday: day 5 gives (5 + 1) / 7 = 0, day 6 gives 1, and day 31 gives 4.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        int firstDayOfWeek = getFirstDayOfWeek();
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int shift = firstDayOfWeek - 2;
        int idx = (day + shift) / 7;

        return idx;
    }


    private int getWeekEndDay(int weekIndex)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        int firstDayOfWeek = getFirstDayOfWeek();
        int shift = 2 - firstDayOfWeek;
        int add = weekIndex * 7;
        // Returns the Sunday of the row, clamped to the month's last day. For a month starting
        // Wednesday, row 0 ends on day 5, and row 4 gives 33, which becomes 31.
        int day = shift + add + 6;

        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day > maxDay)
        {
            day = maxDay;
        }

        return day;
    }

    private int getFirstDayOfWeek()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        // Converts Calendar's Sunday=1 numbering to Monday=1 through Sunday=7 for the 1st of the
        // selected month. A Wednesday (4) becomes 3 and a Sunday (1) becomes 7. Every week helper
        // depends on this value.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int first = cal.get(Calendar.DAY_OF_WEEK); // 1=Sunday
        if (first == 1)
        {
            first = 7;
        }
        else
        {
            first = first - 1;
        }

        return first;
    }

    private void highlightPeriod(int mode)
    {
        resetTabHighlight();

        switch (mode)
        {
            case 0:
                dayTab.setBackgroundResource(activeIcon);
                break;
            case 1:
                weekTab.setBackgroundResource(activeIcon);
                break;
            case 2:
            // Modes 28 to 31 share the month tab.
            case 28:
            case 29:
            case 30:
            case 31:
                monthTab.setBackgroundResource(activeIcon);
                break;
            case 3:
                yearTab.setBackgroundResource(activeIcon);
                break;
            case 4:
                customTab.setBackgroundResource(activeIcon);
                break;
        }
    }

    private void resetTabHighlight()
    {
        dayTab.setBackgroundResource(inactiveIcon);
        weekTab.setBackgroundResource(inactiveIcon);
        monthTab.setBackgroundResource(inactiveIcon);
        yearTab.setBackgroundResource(inactiveIcon);
        customTab.setBackgroundResource(inactiveIcon);
    }

    private void setPeriod(int mode)
    {
        // Returns at once while a query runs. Otherwise it stores the mode, highlights its tab and
        // starts a fresh query. Connect completion also enters here.
        if(stopped == false)return;
        viewMode = mode;

        highlightPeriod(mode);
        restartPolling();
    }
    private void restartPolling()
    {
        // The old worker is interrupted, then waited on in a spin loop. This keeps pollCount and
        // stopped from being reset while that worker can still touch them.
        if (worker != null && worker.isAlive())
        {
            worker.interrupt();
            stopped = true;
            // 等待舊線程結束
            while (worker.isAlive())
            {
            }
        }

        // 重置狀態
        pollCount = 0;
        // stopped must be false before start, or the new worker's first check would exit.
        stopped = false;
        worker = null;

        // 建立新線程
        worker = new Thread(pollTask);
        worker.start();
        // The listener is set before the timed spinner is shown. If no reply arrives within 15000
        // ms, it stops this worker and shows the timeout alert.
        dialog.setTimeoutListener(timeoutListener);
        dialog.showSpinnerTimed(15000);
    }


    private void shiftPeriod(int offset)
    {
        // Ignored while a query runs, like setPeriod.
        if(stopped == false)return;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        switch (viewMode)
        {
            case 0: // DAY
            {
                // Moves by offset days only if the result stays inside the current month. A -1
                // step on day 1 leaves selectedTime unchanged.
                int day = cal.get(Calendar.DAY_OF_MONTH) + offset;
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                if (day < 1)
                {

                }
                else
                {
                    if (day > maxDay)
                    {

                    }
                    else
                    {
                        cal.add(Calendar.DAY_OF_MONTH, offset);
                    }
                }
                break;
            }

            case 1: // WEEK
            {
                // Steps 7 days and clamps to the current month, so a week shift never crosses
                // months. Day 3 with -1 becomes -4, clamped to 1; day 28 of a 30-day month with +1
                // becomes 35, clamped to 30.
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                if (offset > 0)
                {
                    day = day + 7;
                }
                else
                {
                    if (offset < 0)
                    {
                        day = day - 7;
                    }
                }

                if (day < 1)
                {
                    day = 1;
                }

                if (day > maxDay)
                {
                    day = maxDay;
                }

                cal.set(Calendar.DAY_OF_MONTH, day);
                break;
            }

            case 2: // MONTH
            case 28:
            case 29:
            case 30:
            case 31:
            {
                // The month is 1-based here, and a shift is applied only when it stays within
                // 1–12, so January with -1 and December with +1 do nothing. Calendar.add keeps the
                // day inside the new month: March 31 minus one month lands on the last day of
                // February.
                int month = cal.get(Calendar.MONTH) + 1 + offset;

                if (month < 1)
                {

                }
                else
                {
                    if (month > 12)
                    {

                    }
                    else
                    {
                        cal.add(Calendar.MONTH, offset);
                    }
                }
                break;
            }

            case 3: // YEAR
            {
                // A shift to a year before 1970 stores the unchanged time and leaves the switch.
                // Otherwise the year moves by offset, and Calendar.add turns February 29 into
                // February 28 in a non-leap year.
                int year = cal.get(Calendar.YEAR) + offset;

                if (year < 1970)
                {
                    selectedTime = cal.getTimeInMillis();
                    periodIndex = getCurrentWeekIndex();
                    break;
                }

                cal.add(Calendar.YEAR, offset);
                break;
            }

            default: // CUSTOM or others
                break;
        }

        // periodIndex is recomputed from the new date, so week mode shows the row that contains
        // it.
        selectedTime = cal.getTimeInMillis();
        periodIndex = getCurrentWeekIndex();

    }

    /** ========================= Polling ========================= */

    private void stopPolling()
    {
        // Called when the reply arrives. Setting stopped first makes the worker exit at its next
        // check and lets taps through again.
        stopped = true;
        if (worker != null && worker.isAlive())
        {
            worker.interrupt();
        }
        dialog.dismissProgress();
    }

    Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // 超過 25 次未收到資料就重送查詢，直到被中斷或停止
            while (true)
            {
                // Each pass sends the query once and then waits 25 more 65 ms ticks for a reply
                // before resending. That makes a resend about every 26 × 65 = 1690 ms, until a
                // reply calls stopPolling, the 15 s timeout fires or the activity pauses.
                pollCount = 0;

                while (true)
                {
                    // The catch below swallows the interrupt without setting it again. Leaving the
                    // loop after an interrupt therefore relies on stopped, which every path that
                    // interrupts also sets.
                    if (Thread.interrupted() || stopped) return;

                    try
                    {
                        Thread.sleep(POLL_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    if (stopped) return;

                    // A pollCount of 0 means a query is due. The send happens on the first tick
                    // after the sleep, so the first query goes out about 65 ms after start.
                    if (pollCount == 0)
                    {
                        pollCount = pollCount + 1;

                        NetMessage frame = new NetMessage();
                        frame.flags2 = 86;

                        NetMessage.SettingsBlock dataFrame = new NetMessage.SettingsBlock();
                        device.fillPacket(dataFrame, 4);
                        // Power history query payload: year/month/day + range type
                        NetMessage.ChannelTable qry = new NetMessage.ChannelTable();

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(selectedTime);
                        // The query carries the year, the 1-based month and the day of
                        // selectedTime; March is sent as 3.
                        qry.code = (short) cal.get(Calendar.YEAR);
                        qry.flagA = (byte) (cal.get(Calendar.MONTH) + 1);
                        qry.flagB = (byte) cal.get(Calendar.DAY_OF_MONTH);
                        qry.flagC = 0;
                        qry.flagD = 0;
                        qry.flagE = 0;

                        // Range type for each mode: 3 for day and custom, 2 for week and month, 1
                        // for year. Week asks for the whole month, and refreshChart cuts one row
                        // out of it.
                        switch (viewMode)
                        {
                            case 0: // Day
                                qry.flagF = 3;
                                break;
                            case 1: // Week
                            case 2: // Month
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                                qry.flagF = 2;
                                break;
                            case 3: // Year
                                qry.flagF = 1;
                                break;
                            default:
                                qry.flagF = 3;
                                break;
                        }

                        // The query is written at the start of the block's payload before the
                        // block is serialized into frame.buffer.
                        qry.writeTo(dataFrame.payload, 0);

                        dataFrame.length = -123;
                        frame.buffer = dataFrame.toBytes();
                        frame.subtype = -5;

                        NetClient.getInstance().sendData(frame.toBytes());

                        // continue skips the count below, so the send tick is the first of the 26
                        // in each pass.
                        continue;
                    }

                    pollCount = pollCount + 1;
                    if (pollCount > 25)
                    {
                        break;
                    }
                }
            }
        }
    };

    /** ========================= 畫圖 ========================= */

    private void updateTotalText()
    {
        // Sums the non-null chart values, so week mode totals only the shown week. The sum is
        // formatted with up to two decimals in the default locale: 1.234 + 2.1 shows as 3.33.
        float total = 0.0f;

        for (int i = 0; i < chartValues.size(); i++)
        {
            Float val = chartValues.get(i);
            if (val != null)
            {
                total = total + val.floatValue();
            }
        }

        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(2);
        String s = fmt.format(total);

        powerUsedValue.setText("約已使用 " + s + " kwh");
    }

    private void refreshChart()
    {
        int i;

        // An empty reply still redraws, which gives an empty chart and a total of 0.
        if (lstPowerUsed.size() == 0)
        {
            logDebug("lstPowerUsed.size = 0");
        }

        // A new list is built each time. updateTotalText reads this field afterwards, so
        // refreshChart must run first, as it does in refreshAll.
        chartValues = new ArrayList<>();

        // Custom mode (4) matches no case here, so chartValues stays empty and the chart is not
        // redrawn.
        switch (viewMode)
        {
            case 0: // DAY
            case 2: // MONTH
            case 3: // YEAR
            case 28:
            case 29:
            case 30:
            case 31:
            {
                for (i = 0; i < lstPowerUsed.size(); i++)
                {
                    chartValues.add((float)(double)lstPowerUsed.get(i));
                }
                lineChart.updateChart(viewMode, chartValues);
                break;
            }

            case 1: // WEEK
            {
                // 只有第一週需要補齊前置 null
                if (periodIndex == 0)
                {
                    // For the first row, pads the weekdays before the 1st with firstDayOfWeek - 1
                    // nulls. A month starting Wednesday gets two, so day 1 sits in the Wednesday
                    // slot.
                    for (int k = 1; k < getFirstDayOfWeek(); k++)
                    {
                        chartValues.add(null);
                    }
                }

                int sday = getWeekStartDay(periodIndex);
                int eday = getWeekEndDay(periodIndex);

                // 從 sday~eday 放入資料
                for (i = sday - 1; i < eday && i < lstPowerUsed.size(); i++)
                {
                    // Copies days sday to eday from the month list (index = day - 1), stopping
                    // early if the reply has fewer values. For a month starting Wednesday, row 1
                    // copies indices 5 to 11.
                    chartValues.add(Float.valueOf((float)(double)lstPowerUsed.get(i)));
                }


                // 最後一週補 null 至 7 天
                if (periodIndex == getWeekCount() - 1)
                {
                    // The last row is padded after its days up to 7 slots: days 27–31 give 5
                    // values and 2 nulls.
                    for (int j = chartValues.size(); j < 7; j++)
                    {
                        chartValues.add(null);
                    }
                }

                lineChart.updateChart(viewMode, chartValues);
                break;
            }
        }
    }



    /**
     * Runs on each accepted reply; refreshChart must precede updateTotalText, which sums the list
     * it builds.
     */
    private void refreshAll()
    {
        refreshChart();
        updateYearTitle();
        updateRangeDescription();
        updateTotalText();
    }

    /** ========================= UI 文字 ========================= */

    private void updateRangeDescription()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        String msg;
        switch (viewMode)
        {
            case 0: // DAY
                // Day mode shows the month and day of selectedTime.
                msg = (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DAY_OF_MONTH) + " 日";
                rangeDescription.setText(msg);
                break;

            case 1: // WEEK
            {
                int sday = getWeekStartDay(periodIndex);
                int eday = getWeekEndDay(periodIndex);
                int mon = cal.get(Calendar.MONTH) + 1;

                // Both ends use selectedTime's month, since a week row never leaves it. Row 1 of a
                // month starting Wednesday reads 6 to 12.
                msg = mon + "月" + sday + "日 - " + mon + "月" + eday + "日";
                rangeDescription.setText(msg);
                break;
            }

            case 2: // MONTH
            case 28:
            case 29:
            case 30:
            case 31:
                // The end day is the actual last day of the selected month, for example 29 for a
                // leap-year February.
                msg = (cal.get(Calendar.MONTH) + 1) + " 月 1 日 - " +
                        (cal.get(Calendar.MONTH) + 1) + " 月" +
                        cal.getActualMaximum(Calendar.DAY_OF_MONTH) + " 日";
                rangeDescription.setText(msg);
                break;

            case 3: // YEAR
                msg = cal.get(Calendar.YEAR) + " 年 1 月 - 12 月";
                rangeDescription.setText(msg);
                break;

            // Custom mode leaves the previous text in place.
            default: // CUSTOM
                break;
        }
    }

    private void updateYearTitle()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        String msg;
        switch (viewMode)
        {
            case 0: // DAY
                msg = (cal.get(Calendar.MONTH) + 1) + " 月 " +
                        cal.get(Calendar.DAY_OF_MONTH) + " 日";
                yearRangeTitle.setText(msg);
                break;
            case 1: // WEEK
                int sday = getWeekStartDay(periodIndex);
                int eday = getWeekEndDay(periodIndex);
                int mon = cal.get(Calendar.MONTH) + 1;

                // The title drops the month on the end day, unlike the range description.
                msg = mon + "月" + sday + "日 - " + eday + "日";
                yearRangeTitle.setText(msg);
                break;

            case 2: // MONTH
            case 28:
            case 29:
            case 30:
            case 31:
                msg = (cal.get(Calendar.MONTH) + 1) + " 月 ";
                yearRangeTitle.setText(msg);
                break;

            case 3: // YEAR
                msg = cal.get(Calendar.YEAR) + " 年 ";
                yearRangeTitle.setText(msg);
                break;

            // Custom mode leaves the previous title in place.
            default: // CUSTOM
                break;
        }
    }

    /** ========================= Activity 生命週期 ========================= */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A -77 from the limit screen closes this screen too, with the same code.
        if(resultCode == -77)
        {
            setResult(-77);
            finish();
        }
        else
        {
            // Returning from a child clears resultPending before onResume runs, so that resume
            // does not close the screen.
            resultPending = false;
            if(requestCode == 42 && resultCode == RESULT_OK && data != null)
            {
                DeviceRecord dev = (DeviceRecord) data.getSerializableExtra("DEVICE");
                if(dev != null)
                {
                    // The record returned by the limit screen replaces both device and its
                    // comparison copy.
                    device = dev;
                    deviceState = device.copy();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        statusMonitor.clearCache();
        statusMonitor.releaseBitmap();
    }

    @Override
    public void onBackPressed()
    {
        // Hands back the current device, including changes taken from status packets or from the
        // limit screen.
        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The new orientation is only recorded; no layout or chart is rebuilt.
        if (lastOrientation != newConfig.orientation)
        {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the worker and spinner as stopPolling does, then releases what onResume set up:
        // the connection when kind is non-zero, the receiver and any pending reconnect.
        stopped = true;
        if (worker != null && worker.isAlive())
        {
            worker.interrupt();
        }
        dialog.dismissProgress();

        if(this.kind != 0)
        {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        statusMonitor.clearCache();
        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }
        dialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // stopped is true on resume, so the paths from taps and from connect completion into
        // setPeriod are open.
        stopped = true;
        if (resultPending) {
            setResult(-77);
            finish();
            return;
        }
        resultPending = true;
        foregroundReceiver.register();
        if(this.kind != 0)
        {
            long[] ids = new long[1];
            ids[0] = device.macAddress;
            // Connects for this device's macAddress. Completion and failure come back through
            // connectCallback, and packets through receiveCallback.
            NetClient.getInstance().connect(getApplicationContext(), node, this.kind, ids, this.receiveCallback, this.connectCallback);
        }
    }
    NetClient.RecvListener receiveCallback = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] rawPacket, GuardedConnection.SessionData nd, int knd, int size)
        {
            // Packets for another connection kind are dropped. For kind 1, a packet with a null
            // session is dropped as well.
            if(knd != kind)return;
            if(knd == 1)
            {
                if(nd == null)return;
            }
            // Only packets with 0 in byte 1 are handled, and byte 2 selects the message.
            if(rawPacket[1] == 0)
            {
                if(rawPacket[2] == 87)
                {
                    NetMessage msg = new NetMessage(rawPacket);
                    NetMessage.SettingsBlock data = new NetMessage.SettingsBlock();
                    data.fromBytes(msg.buffer);
                    // Only a block whose type is 4 is read as power data.
                    if(data.type != 4)return;
                    NetMessage.ChannelTable tbl = new NetMessage.ChannelTable();
                    tbl.readFrom(data.payload, 0);

                    // Extract power data segments
                    lstPowerUsed = new ArrayList<>();
                    for (int i = 0; i < tbl.flagG && i < tbl.slots.length; i++)
                    {
                        // Each value is the slot's offset plus its size in hundredths: offset 3
                        // and size 45 give 3.45. At most flagG values are read, also limited by
                        // the slot array's length.
                        double segment = tbl.slots[i].offset + (tbl.slots[i].size / 100.0);
                        lstPowerUsed.add(segment);
                    }
                    // Stopping first sets stopped, so the tabs and arrows work again once the
                    // chart is drawn.
                    stopPolling();
                    refreshAll();
                    return;
                }
                if(rawPacket[2] == 30)return;
                if(rawPacket[2] == 28 || rawPacket[2] == 66)
                {
                    NetMessage msg = new NetMessage(rawPacket);
                    NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
                    status.fromBytes(msg.buffer);
                    NetMessage.Header hdr = status.header;
                    // Status packets for other devices are dropped: sessionId, timestamp and flags
                    // must equal the stored sequence, macAddress and kind.
                    if(hdr.sessionId != deviceState.sequence || hdr.timestamp != deviceState.macAddress || hdr.flags != deviceState.kind)return;
                    // Only status ports 5, 8, 9 and 304 are considered.
                    if(hdr.port != 5 && hdr.port != 8 && hdr.port != 9 && hdr.port != 304)return;
                    DeviceRecord newDevice = new DeviceRecord((short) 0);
                    newDevice.loadFromExtendedStatus(status);
                    boolean changed = false;
                    // For codes 5, 9 and 304, a change in switchOn, temperature or powerWatts counts
                    // even when matchesRecord agrees. Code 8 only adds switchOn. Other codes
                    // never replace the device.
                    switch(newDevice.deviceTypeCode)
                    {
                        case 5:
                        case 9:
                        case 304:
                            if(newDevice.matches(deviceState) == false)
                            {
                                changed = true;
                            }
                            else
                            {
                                if(newDevice.extras.switchOn != deviceState.extras.switchOn || newDevice.extras.temperature != deviceState.extras.temperature || newDevice.extras.powerWatts != deviceState.extras.powerWatts)
                                {
                                    changed = true;
                                }
                            }
                            break;
                        case 8:
                            if(newDevice.matches(deviceState) == false || newDevice.extras.switchOn != deviceState.extras.switchOn)
                            {
                                changed = true;
                            }
                            break;
                    }
                    if(changed)
                    {
                        device = newDevice;
                        // A set localFile is loaded into the new record before it is copied.
                        if(localFile != null)
                        {
                            device.loadMessage(localFile);
                        }
                        // deviceState is copied again from the accepted record, so the next status
                        // is compared against it.
                        deviceState = device.copy();

                    }
                    return;
                }
                if(rawPacket[2] == 126 && kind == 2)
                {
                    NetMessage msg = new NetMessage(rawPacket);
                    NetMessage.SessionNotice notice = new NetMessage.SessionNotice();
                    notice.fromBytes(msg.buffer);
                    // A notice with state 1 for the current node ends the query and shows
                    // connection failure text 4, whose close button finishes with -77.
                    if(notice.state == 1 && notice.timestamp == node.timestamp)
                    {
                        dialog.dismissProgress();
                        stopped = true;
                        if(worker != null && worker.isAlive())
                            worker.interrupt();
                        dialog.setNegativeListener(dialogCloseListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    }
                }
            }
        }
        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes)
        {
        }
    };

    NetClient.ConnectListener connectCallback = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData nd, int n)
        {
            // A null session is ignored. Otherwise the reconnect task is dropped and the returned
            // node and kind replace the stored ones, so later failures and notices are matched
            // against them.
            if(nd == null)return;
            reconnectTask = null;
            dialog.dismissProgress();
            node = nd;
            kind = n;
            int ss = NetClient.getInstance().getServiceState();
            // Service states other than 2 and 3 end in an error alert instead of a query.
            if(ss != 2 && ss != 3)
            {
                stopped = true;
                if(worker != null && worker.isAlive())
                    worker.interrupt();
                dialog.setNegativeListener(dialogCloseListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }

            logDebug("OK" + String.valueOf(node.timestamp));
            // Queries again for the current view. This only runs a query if stopped is true, as
            // onResume leaves it.
            setPeriod(viewMode);
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData nd, int n)
        {
            // Failures for another node or kind are ignored.
            if (nd == null || nd.timestamp != node.timestamp || kind != n) return;

            stopped = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            // Adding 10000 marks a failure that is not retried here. With a reconnect task already
            // present, code 3 becomes 10003, and the alert then shows code 3. A code already at or
            // above 10000 with no task is shown the same way after subtracting 10000.
            int reconnectCode = code;
            if (reconnectTask != null) {
                reconnectCode = reconnectCode + 10000;
            }

            if (reconnectCode >= 10000) {
                reconnectCode = reconnectCode - 10000;
                dialog.dismissProgress();

                dialog.setNegativeListener(dialogCloseListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), reconnectCode));
                return;
            }

            if (reconnectTask != null && reconnectTask.isRunning())
            {
                return;
            }

            // Otherwise a spinner is shown, and a ConnectWaiter retries with the same node, kind,
            // device id and callbacks; its result returns to this listener.
            if (dialog.isProgressShowing() == false)
            {
                dialog.showSpinner();
            }
            long[] ids;
            ids = new long[1];
            ids[0] = device.macAddress;
            reconnectTask = new ConnectWaiter(ActivityUserSmartplugPowerusedConfig2.this, reconnectCode, node, kind, ids, receiveCallback, connectCallback);
            reconnectTask.start();
        }
        @Override
        public void onLargeDataFail(String s, int i)
        {
        }
    };
    private ConnectWaiter reconnectTask;
    /**
     * The close button of every alert on this screen: it finishes with -77.
     */
    DialogInterface.OnClickListener dialogCloseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int id) {
            setResult(-77);
            finish();
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(this.device != null)
        {
            // The notification id is the device's macAddress cast to int, which keeps only its low 32
            // bits.
            nm.cancel((int)this.device.macAddress);
        }
        else
            nm.cancel(1);
    }
}
