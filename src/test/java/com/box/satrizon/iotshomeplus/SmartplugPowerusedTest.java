package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import app.device.DeviceRecord;

/** The smart plug's power-use chart against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmartplugPowerusedTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartApp.bindNetService();
    }

    /** The day view asks the plug for today's hourly use and draws each hour's figure. */
    @Test
    public void todaysHourlyUseIsDrawn() throws Exception {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        standIn.device.addUse(100201L, year, month, day, 9, 0.25f);
        standIn.device.addUse(100201L, year, month, day, 10, 1.5f);
        standIn.device.addUse(100201L, year, month, day, 10, 0.125f);
        standIn.device.addUse(100201L, year, month, day == 1 ? 2 : 1, 10, 7f);

        SessionData box = new SessionData();
        box.timestamp = 1002L;
        DeviceRecord plug = new DeviceRecord((short) 304);
        plug.sequence = 1002L;
        plug.endTime = 100201L;
        plug.kind = 1;
        plug.code2 = 304;
        Intent intent = new Intent(app, ActivityUserSmartplugPowerusedConfig.class)
                .putExtra("DATA", plug).putExtra("NODE", box).putExtra("KIND", 1);
        ActivityUserSmartplugPowerusedConfig screen =
                Robolectric.buildActivity(ActivityUserSmartplugPowerusedConfig.class, intent).setup().get();
        LineChart chart = screen.findViewById(R.id.chart_smartplug_powerused);
        waitFor(() -> chart.getData() != null);

        List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(24, entries.size());
        assertEquals(0f, entries.get(8).getVal(), 0.0005f);
        assertEquals(0.25f, entries.get(9).getVal(), 0.0005f);
        assertEquals(1.625f, entries.get(10).getVal(), 0.0005f);
    }
}
