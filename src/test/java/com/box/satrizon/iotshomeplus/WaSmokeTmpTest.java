package com.box.satrizon.iotshomeplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceRecord;
import app.device.NetClient;

@RunWith(RobolectricTestRunner.class)
public class WaSmokeTmpTest {
    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Class<? extends Activity> c, short type) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));
        DeviceRecord d = new DeviceRecord(type);
        d.sequence = 1; d.endTime = 2; d.kind = 1; d.code2 = type; d.name = "X";
        SessionData node = new SessionData(); node.timestamp = 2; node.kind = 1;
        Intent intent = new Intent(app, c).putExtra("DEVICE", d).putExtra("NODE", node).putExtra("KIND", 1);
        try {
            Robolectric.buildActivity(c, intent).setup().get();
            System.out.println("WASMOKE OK " + c.getSimpleName());
        } catch (Throwable t) {
            System.out.println("WASMOKE FAIL " + c.getSimpleName() + " " + t);
            StackTraceElement[] st = t.getStackTrace();
            for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("WASMOKE   " + st[i]);
            Throwable cause = t.getCause();
            if (cause != null) { System.out.println("WASMOKE  cause " + cause); for (int i = 0; i < Math.min(8, cause.getStackTrace().length); i++) System.out.println("WASMOKE   " + cause.getStackTrace()[i]); }
        }
    }

    @Test public void t0() { open(ActivityUserHGBoxWAConfigDragList.class, (short) 310); }
    @Test public void t1() { open(ActivityUserHGBoxWAHistory.class, (short) 310); }
    @Test public void t2() { open(ActivityUserHGBoxWASearchACC.class, (short) 310); }
    @Test public void t3() { open(ActivityUserHGBoxWASetGuardList.class, (short) 310); }
    @Test public void t4() { open(ActivityUserHGBoxWASetting433SensorTestTable.class, (short) 310); }
    @Test public void t5() { open(ActivityUserHGBoxWASettingAddDeviceI01.class, (short) 310); }
    @Test public void t6() { open(ActivityUserHGBoxWASettingAddDeviceI02.class, (short) 310); }
    @Test public void t7() { open(ActivityUserHGBoxWASettingAddRepeat433Device.class, (short) 310); }
    @Test public void t8() { open(ActivityUserHGBoxWASettingAddRepeat433List.class, (short) 310); }
    @Test public void t9() { open(ActivityUserHGBoxWASettingRelay.class, (short) 310); }
    @Test public void t10() { open(ActivityUserHGBoxWASettingSensor.class, (short) 310); }
    @Test public void t11() { open(ActivityUserLCBoxConfig_1cam.class, (short) 15); }
    @Test public void t12() { open(ActivityUserLCBoxHistory.class, (short) 15); }
    @Test public void t13() { open(ActivityUserLCBoxSchedule2List.class, (short) 15); }
    @Test public void t14() { open(ActivityUserLCBoxSettingRelay.class, (short) 15); }
    @Test public void t15() { open(ActivityUserLCBoxSettingSensor.class, (short) 15); }
    @Test public void t16() { open(ActivityUserLCSBLDSchedule2List.class, (short) 309); }
    @Test public void t17() { open(ActivityUserLCSBLDSettingRelay.class, (short) 309); }
}

