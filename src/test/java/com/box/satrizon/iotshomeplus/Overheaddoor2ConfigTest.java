package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.box.satrizon.netservice.NetMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.device.DeviceRecord;
import app.device.NetClient;

/** The shutter door's screen shows the switch and sensor state the door reports. */
@RunWith(RobolectricTestRunner.class)
public class Overheaddoor2ConfigTest {

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateReportedByTheDoorIsShown() {
        // The screen connects through the app's service; nothing answers on the test's loopback.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));

        DeviceRecord door = new DeviceRecord((short) 302);
        door.sequence = 100202L;
        door.endTime = 1002L;
        door.kind = 1;
        door.code2 = 302;
        door.name = "Shutter door";
        SessionData box = new SessionData();
        box.timestamp = 1002L;
        box.kind = 1;
        Intent intent = new Intent(app, ActivityUserOverheaddoor2Config.class)
                .putExtra("NODE", box).putExtra("KIND", 1).putExtra("DEVICE", door);
        ActivityUserOverheaddoor2Config screen =
                Robolectric.buildActivity(ActivityUserOverheaddoor2Config.class, intent).setup().get();
        ToggleButton switch1 = screen.findViewById(R.id.togglebtnSW_user_overheaddoor_config);
        ToggleButton switch2 = screen.findViewById(R.id.togglebtnSW2_user_overheaddoor_config);
        assertFalse(switch1.isChecked());

        // The door reports switch 2 on and names its first sensor (0x1c status record).
        DeviceRecord state = door.copy();
        state.bootsBlock.faceIndex = 2;
        state.bootsBlock.nameText = "Window";
        state.bootsBlock.classByte = 5; // the stop-reset delay the setting screen edits
        NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
        state.fillPacket(record);
        NetMessage reply = new NetMessage();
        reply.flags2 = 0x1c;
        reply.buffer = Arrays.copyOf(record.toBytes(), reply.buffer.length);
        screen.largeDataCallback.onRecv(reply.toBytes(), box, 1, 0);

        assertFalse(switch1.isChecked());
        assertTrue(switch2.isChecked());
        assertEquals("Window", ((TextView) screen.findViewById(R.id.txtSensor1_user_overheaddoor_config)).getText().toString());
        assertEquals(5, screen.device.bootsBlock.classByte);
    }
}
