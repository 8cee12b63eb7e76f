package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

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

/** The door's sensor-link settings: the door's reply, the link screen, and what is sent back. */
@RunWith(RobolectricTestRunner.class)
public class Overheaddoor2SetLinkTest {

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkReadFromTheDoorIsShownEditedAndSent() {
        // The screen connects through the app's service; nothing answers on the test's loopback.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));

        // The door reports sensor 2 linked to relay 1, direction up (0xb3 reply).
        NetMessage.ComplexBlock reply = new NetMessage.ComplexBlock();
        reply.slotsA[1].kind = 1;
        reply.slotsA[1].count = 1;
        reply.blocksA[1].code = 1;
        NetMessage.ComplexBlock received = new NetMessage.ComplexBlock();
        received.fromBytes(reply.toBytes());
        DeviceRecord door = new DeviceRecord((short) 302);
        door.loadMessage2(received);
        // Its status (0x1c) after them reports the same links and keeps them.
        NetMessage.FullRecord2 status = new NetMessage.FullRecord2();
        status.boolB = 1;
        status.shortU = 1;
        status.shortUQ = 1;
        door.loadMessage2(status.copy());

        Intent intent = new Intent(app, ActivityUserOverheaddoor2SetLink.class)
                .putExtra("NODE", new SessionData()).putExtra("KIND", 1).putExtra("DEVICE", door);
        ActivityUserOverheaddoor2SetLink screen =
                Robolectric.buildActivity(ActivityUserOverheaddoor2SetLink.class, intent).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.chkS2Enable_user_overheaddoor_setlink)).isChecked());
        Spinner relay1 = screen.findViewById(R.id.spinnerS2Relay1_user_overheaddoor_setlink);
        assertEquals(1, relay1.getSelectedItemPosition());

        relay1.setSelection(2);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        DeviceRecord edited = (DeviceRecord) shadowOf(screen).getResultIntent().getSerializableExtra("DEVICE");
        NetMessage.ComplexBlock sent = new NetMessage.ComplexBlock();
        edited.fillPacket(sent);
        assertEquals(1, sent.slotsA[1].kind);
        assertEquals(1, sent.slotsA[1].count & 1);
        assertEquals(0, sent.blocksA[1].code & 1);
    }
}
