package com.box.satrizon.netservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.widget.CSTBApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.NetClient;
import com.box.satrizon.iotshomeplus.StandInRule;

/** NetClient as the screens use it, through CSTBNetService, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CSTBApplication.class)
public class NetClientStandInTest {

    private Application app;
    @Rule
    public final StandInRule standIn = new StandInRule();
    private SessionData connected;
    private int failCode;
    private byte[] reply;
    private volatile String lostHost;

    private final NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        public void onConnectComplete(SessionData node, int kind) { connected = node; }
        public void onConnectFail(int code, SessionData node, int kind) { failCode = code; }
        public void onLargeDataFail(String ip, int port) { lostHost = ip; }
    };
    private final NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        public void onRecv(byte[] data, SessionData node, int kind, int keyno) {
            if (reply == null && kind == 1 && data[1] == 0 && data[2] == 0x1c) reply = data;
        }
        public void onLargeDataRecv(String ip, int port, byte[] datas) { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void connectReachesTheBoxAndItsStatusComesBack() throws Exception {
        SessionData box = new SessionData();
        box.timestamp = 1002L;
        NetClient client = NetClient.getInstance();
        client.connect(app, box, 1, recvListener, connectListener);
        waitFor(() -> connected != null);
        assertEquals(1002L, connected.timestamp);
        assertTrue(connected.active);

        NetMessage request = new NetMessage();
        request.flags2 = 0x1b;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = connected.timestamp;
        request.buffer = header.toBytes();
        request.subtype = 0x13;
        client.sendData(request.toBytes(), connected, 1);
        waitFor(() -> reply != null);

        NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
        status.fromBytes(new NetMessage(reply).buffer);
        assertEquals(1002L, status.header.sessionId);
        assertEquals(connected.lineItems.get(0).macAddress, status.header.timestamp);
    }

    @Test
    public void withTheStandInStoppedConnectFailsWithItsText() throws Exception {
        standIn.stop();
        SessionData box = new SessionData();
        box.timestamp = 1002L;
        NetClient.getInstance().connect(app, box, 2, recvListener, connectListener);
        waitFor(() -> failCode != 0);
        assertEquals(app.getString(R.string.dialog_content_disconnect_noconnect),
                ConnectFailText.getConnectFailText(app, failCode));
    }

    @Test
    public void aDataPortWhoseHostDoesNotResolveIsReportedLost() throws Exception {
        NetClient client = NetClient.getInstance();
        client.setConnectListener(connectListener);
        client.addTask((byte) 0, "box.invalid", 51502);
        waitFor(() -> lostHost != null);
        assertEquals("box.invalid", lostHost);
    }

    @Test
    public void aDataPortWhosePeerHangsUpIsReportedLost() throws Exception {
        try (java.net.ServerSocket peer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            NetClient client = NetClient.getInstance();
            client.setConnectListener(connectListener);
            client.addTask((byte) 0, "127.0.0.1", peer.getLocalPort());
            peer.accept().close();
            waitFor(() -> lostHost != null);
            assertEquals("127.0.0.1", lostHost);
        }
    }

    /** A node-list frame whose bytes hold a class that no node list has is refused, not built. */
    @Test(expected = java.io.InvalidClassException.class)
    public void aNodeListOfAnotherClassIsRefused() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(new java.util.ArrayList<Object>(java.util.Collections.singletonList(new java.util.HashMap<String, String>())));
        }
        GuardedConnection.unpackNodes(bytes.toByteArray());
    }
}
