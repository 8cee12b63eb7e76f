package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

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

/** The security box's main screen shows the zone names of the box's status record. */
@RunWith(RobolectricTestRunner.class)
public class HGBoxWAConfigTest {

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusRecordOfTheBoxIsShown() {
        // The screen connects through the app's service; nothing answers on the test's loopback.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));

        DeviceRecord box = new DeviceRecord((short) 310);
        box.sequence = 100403L;
        box.endTime = 1004L;
        box.kind = 1;
        box.code2 = 310;
        box.name = "Home";
        SessionData node = new SessionData();
        node.timestamp = 1004L;
        node.kind = 1;
        Intent intent = new Intent(app, ActivityUserHGBoxWAConfigExpandList.class)
                .putExtra("DEVICE", box).putExtra("NODE", node).putExtra("KIND", 1);
        ActivityUserHGBoxWAConfigExpandList screen =
                Robolectric.buildActivity(ActivityUserHGBoxWAConfigExpandList.class, intent).setup().get();

        // The box reports zone 1 as "Garden" in its status record (command 28).
        DeviceRecord state = box.copy();
        state.dataD2.nameA = "Garden";
        NetMessage.StatusPacket record = new NetMessage.StatusPacket();
        state.storeToStatusPacket(record);
        NetMessage reply = new NetMessage();
        reply.flags2 = 28;
        reply.buffer = java.util.Arrays.copyOf(record.toBytes(), reply.buffer.length);
        screen.receiveCallback.onRecv(reply.toBytes(), node, 1, 0);

        assertEquals("Garden", ((TextView) screen.findViewById(R.id.txtRelay2_user_hgboxwa_config_expandlist)).getText().toString());
    }
}
