package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.CSTBApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.DeviceRecord;
import app.device.NetClient;

/** The smart plug's notify setting screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CSTBApplication.class)
public class SmartplugSettingTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private Application app;
    private byte[] status;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartApp.bindNetService();
    }

    /** Turning the plug's "notify on" on and leaving sends it; the plug then reports it back. */
    @Test
    public void notifySettingIsSentToThePlugAndReportedBack() throws Exception {
        SessionData box = new SessionData();
        box.timestamp = 1002L;
        DeviceRecord plug = new DeviceRecord((short) 304);
        plug.sequence = 1002L;
        plug.macAddress = 100201L;
        plug.kind = 1;
        Intent intent = new Intent(app, ActivityUserSmartplugSetting.class)
                .putExtra("NODE", box).putExtra("KIND", 1).putExtra("DEVICE", plug);
        ActivityUserSmartplugSetting screen = Robolectric.buildActivity(ActivityUserSmartplugSetting.class, intent).setup().get();
        waitFor(NetClient.getInstance()::isConnected);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        ((ToggleButton) screen.findViewById(R.id.togglebtnNotifyOn_user_smartplug_setting)).setChecked(true);
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Ask the box for its devices' status the way the app does, and read the plug's back.
        SessionData[] connected = new SessionData[1];
        NetClient.getInstance().connect(app, box, 1, new NetClient.RecvListener() {
            public void onRecv(byte[] data, SessionData node, int kind, int keyno) {
                if (data[2] != 0x1c) return;
                NetMessage.ExtendedStatus s = new NetMessage.ExtendedStatus();
                s.fromBytes(new NetMessage(data).buffer);
                if (s.header.timestamp == 100201L) status = data;
            }
            public void onLargeDataRecv(String ip, int port, byte[] datas) { }
        }, new NetClient.ConnectListener() {
            public void onConnectComplete(SessionData node, int kind) { connected[0] = node; }
            public void onConnectFail(int code, SessionData node, int kind) { }
            public void onLargeDataFail(String ip, int port) { }
        });
        waitFor(() -> connected[0] != null);
        NetMessage request = new NetMessage();
        request.flags2 = 0x1b;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = connected[0].timestamp;
        request.buffer = header.toBytes();
        request.subtype = 0x13;
        NetClient.getInstance().sendData(request.toBytes(), connected[0], 1);
        waitFor(() -> status != null);
        NetMessage.ExtendedStatus reported = new NetMessage.ExtendedStatus();
        reported.fromBytes(new NetMessage(status).buffer);
        DeviceRecord read = new DeviceRecord((short) 304);
        read.loadFromExtendedStatus(reported);
        assertEquals(1, read.extras.notifyOnSwitchOn);
        assertEquals(0, read.extras.notifyOnSwitchOff);
    }
}
