package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.DeviceRecord;
import app.device.NetClient;
import standin.DeviceStandIn;

/** The lock's main screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LockEyeConfigTest {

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

    /** It shows the lock it is given, then the lock as the box reports it (its DeviceReport). */
    @Test
    public void showsTheLockThenTheBoxsRecord() throws Exception {
        SessionData box = new SessionData();
        box.timestamp = 1002L;
        DeviceRecord lock = new DeviceRecord((short) 330);
        lock.sequence = 100203L;
        lock.endTime = 1002L;
        lock.kind = 1;
        lock.code2 = 330;
        lock.name = "Front door";
        lock.extInfo.nameA = "Window";
        lock.extInfo.lockFlags = 1;
        Intent intent = new Intent(app, ActivityUserLockEyeConfig.class)
                .putExtra("DEVICE", lock).putExtra("NODE", box).putExtra("KIND", 1);
        ActivityUserLockEyeConfig screen = Robolectric.buildActivity(ActivityUserLockEyeConfig.class, intent).setup().get();
        TextView title = screen.findViewById(R.id.txtTitle_user_lockeye_config);
        assertEquals("Front door", title.getText().toString());
        TextView sensor1 = screen.findViewById(R.id.txtSensor1_user_lockeye_config);
        assertEquals("Window", sensor1.getText().toString());
        assertTrue(((ToggleButton) screen.findViewById(R.id.tbtnLockSW_user_lockeye_config)).isChecked());

        for (int i = 0; i < 300 && !sensor1.getText().toString().equals("Door contact"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Lock", title.getText().toString());
        assertEquals("Door contact", sensor1.getText().toString());
    }
}
