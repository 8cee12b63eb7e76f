package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceRecord;
import app.device.NetClient;

/** The motor controller's screen shows the relay state the motor reports. */
@RunWith(RobolectricTestRunner.class)
public class MotorConfigTest {

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void relayStateReportedByTheMotorIsShown() {
        // The screen connects through the app's service; nothing answers on the test's loopback.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));

        DeviceRecord motor = new DeviceRecord((short) 316);
        motor.sequence = 100303L;
        motor.endTime = 1003L;
        motor.kind = 1;
        motor.code2 = 316;
        SessionData box = new SessionData();
        box.timestamp = 1003L;
        Intent intent = new Intent(app, ActivityUserMotorConfig.class)
                .putExtra("NODE", box).putExtra("KIND", 1).putExtra("DEVICE", motor);
        ActivityUserMotorConfig screen = Robolectric.buildActivity(ActivityUserMotorConfig.class, intent).setup().get();
        ToggleButton relay1 = screen.findViewById(R.id.tbtnRelay01_user_motor_config);
        ToggleButton relay2 = screen.findViewById(R.id.tbtnRelay02_user_motor_config);
        assertFalse(relay1.isChecked());

        // The motor reports relay 2 on in its status record (0x1c).
        DeviceRecord state = motor.copy();
        state.footerSection.faceIndex = 2;
        NetMessage.ExtendedRecord2 record = new NetMessage.ExtendedRecord2();
        state.fillPacket(record);
        NetMessage reply = new NetMessage();
        reply.flags2 = 0x1c;
        reply.buffer = java.util.Arrays.copyOf(record.toBytes(), reply.buffer.length);
        screen.receiveListener.onRecv(reply.toBytes(), box, 1, 0);

        assertFalse(relay1.isChecked());
        assertTrue(relay2.isChecked());
    }
}
