package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import app.device.DeviceRecord;
import app.device.NetClient;
import standin.DeviceStandIn;

/** The smart plug's power-use chart against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmartplugPowerusedTest {

    private Application app;
    private DeviceStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        standIn = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[1]);
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));
        standIn.start();
    }

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        standIn.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day view asks the plug for today's hourly use and draws each hour's figure. */
    @Test
    public void todaysHourlyUseIsDrawn() throws Exception {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        standIn.addUse(100201L, year, month, day, 9, 0.25f);
        standIn.addUse(100201L, year, month, day, 10, 1.5f);
        standIn.addUse(100201L, year, month, day, 10, 0.125f);
        standIn.addUse(100201L, year, month, day == 1 ? 2 : 1, 10, 7f);

        SessionData box = new SessionData();
        box.timestamp = 1002L;
        DeviceRecord plug = new DeviceRecord((short) 304);
        plug.sequence = 100201L;
        plug.endTime = 1002L;
        plug.kind = 1;
        plug.code2 = 304;
        Intent intent = new Intent(app, ActivityUserSmartplugPowerusedConfig.class)
                .putExtra("DATA", plug).putExtra("NODE", box).putExtra("KIND", 1);
        ActivityUserSmartplugPowerusedConfig screen =
                Robolectric.buildActivity(ActivityUserSmartplugPowerusedConfig.class, intent).setup().get();
        LineChart chart = screen.findViewById(R.id.chart_smartplug_powerused);
        for (int i = 0; i < 300 && chart.getData() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(chart.getData() != null);

        List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(24, entries.size());
        assertEquals(0f, entries.get(8).getVal(), 0.0005f);
        assertEquals(0.25f, entries.get(9).getVal(), 0.0005f);
        assertEquals(1.625f, entries.get(10).getVal(), 0.0005f);
    }
}
