package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The smart plugs' power use, from the start against the device stand-in, which records at its
 * start each plug's use in each hour of the last week (0.35 kWh an hour from 18 to 23 h, else 0.05).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class SmartplugPowerusedTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The last hour the stand-in recorded: the week's use ends there. */
    private LocalDateTime last;

    /** What the plug recorded from day from (inclusive) to day to (exclusive). */
    private double recorded(LocalDateTime from, LocalDateTime to) {
        double sum = 0;
        for (LocalDateTime hour = from; hour.isBefore(to); hour = hour.plusHours(1)) {
            if (!hour.isAfter(last) && hour.isAfter(last.minusHours(7 * 24)))
                sum += hour.getHour() >= 18 && hour.getHour() < 23 ? 0.35 : 0.05;
        }
        return sum;
    }

    /** Opens the plug of this kind from the start, then its power use, and waits for the chart of n figures. */
    private static LineChart powerUse(int deviceTypeCode, int n) throws Exception {
        Activity plug = StartApp.openDevice(deviceTypeCode, false);
        plug.findViewById(R.id.imgWatt_user_smartplug_config).performClick();
        LineChart chart = StartApp.next(plug).findViewById(R.id.chart_smartplug_powerused);
        return figures(chart, n);
    }

    private static LineChart figures(LineChart chart, int n) throws InterruptedException {
        waitFor(() -> chart.getData() != null && chart.getData().getDataSets().get(0).getEntries().size() == n);
        return chart;
    }

    /** Today's figures, by hour; the last hour with use is the last one recorded. */
    private List<Entry> today(LineChart chart) {
        List<Entry> hours = chart.getData().getDataSets().get(0).getEntries();
        last = LocalDate.now().atStartOfDay().minusHours(1);
        for (Entry hour : hours) if (hour.getVal() > 0) last = LocalDate.now().atTime(hour.getXIndex(), 0);
        for (Entry hour : hours) {
            LocalDateTime from = LocalDate.now().atTime(hour.getXIndex(), 0);
            assertEquals(recorded(from, from.plusHours(1)), hour.getVal(), 0.0005);
        }
        return hours;
    }

    /** The newer plug's screen (hundredths) shows its use by day, month and year as recorded. */
    @Test
    public void useByDayMonthAndYearIsAsRecorded() throws Exception {
        LineChart chart = powerUse(304, 24);
        today(chart);
        LocalDate day = LocalDate.now().withDayOfMonth(1);
        Activity screen = (Activity) chart.getContext();
        screen.findViewById(R.id.textMonth_user_smartplug_powerused_config).performClick();
        for (Entry figure : figures(chart, day.lengthOfMonth()).getData().getDataSets().get(0).getEntries()) {
            LocalDateTime from = day.plusDays(figure.getXIndex()).atStartOfDay();
            assertEquals(from.toString(), recorded(from, from.plusDays(1)), figure.getVal(), 0.006);
        }
        screen.findViewById(R.id.textYear_user_smartplug_powerused_config).performClick();
        for (Entry figure : figures(chart, 12).getData().getDataSets().get(0).getEntries()) {
            LocalDateTime from = day.withMonth(figure.getXIndex() + 1).atStartOfDay();
            assertEquals(from.toString(), recorded(from, from.plusMonths(1)), figure.getVal(), 0.006);
        }
    }

    /** The older plug's screen (thousandths) shows today's use by hour as recorded. */
    @Test
    public void olderPlugsUseIsAsRecorded() throws Exception {
        today(powerUse(5, 24));
    }
}
