package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;

import app.device.CacheItem;
import app.device.NetClient;

/**
 * The ONVIF and Wi-Fi cameras of the main page (start page 0) play through the box's stream
 * tunnel, which the device stand-in's box carries, on the phone's local port 5999.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraStreamTunnelTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The main page's last row of the device of this kind (box 1004's; box 1002 has the door's camera), or -1. */
    private static int rowOf(int kind) {
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = devices.size() - 1; i >= 0; i--)
            if (devices.get(i).key.deviceTypeCode == kind)
                return i;
        return -1;
    }

    /**
     * Taps the main page's device of this kind and waits until its screen plays from 127.0.0.1:5999,
     * shown the screen's width across, then watches it play on for this long with no alert over it.
     */
    private void showsTheStreamOfKind(ActivityUserNoBoxMain main, int kind, String render, long playMillis) throws Exception {
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> rowOf(kind) >= 0 && list.getAdapter().getCount() > rowOf(kind));
        int row = rowOf(kind);
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<? extends Activity> screen =
                Robolectric.buildActivity(StartApp.classOf(intent), intent).setup();
        Activity media = screen.get();
        Field field = media.getClass().getDeclaredField(render);
        field.setAccessible(true);
        Field frame = FFGLRender.class.getDeclaredField("frame");
        frame.setAccessible(true);
        // The box's tunnel carries the camera's stream to the phone's local port: the view shows the box's pictures (320x240).
        waitFor(() -> {
            try {
                FFGLRender view = (FFGLRender) field.get(media);
                android.graphics.Bitmap shown = view == null ? null : (android.graphics.Bitmap) frame.get(view);
                return shown != null && shown.getWidth() == 320;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The picture takes the screen's width at a height it can be seen at.
        android.view.View picture = ((FFGLRender) field.get(media)).getView();
        waitFor(() -> picture.getHeight() >= 200 && picture.getWidth() == media.getWindow().getDecorView().getWidth());
        for (long until = System.currentTimeMillis() + playMillis; System.currentTimeMillis() < until; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", StartApp.alertText());
        }
        // The player's side of the tunnel: the phone's bridge listens on 5999.
        new Socket("127.0.0.1", 5999).close();
        media.finish();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause(); // left, its bridge frees 5999
    }

    /**
     * Over the box's LAN link (opened on the box's Wi-Fi) from another Wi-Fi, the ONVIF camera
     * plays through the tunnel too (mediaMode 1): its player starts only once the box has answered
     * the tunnel's opening.
     */
    @Test
    public void overTheLanLinkTheOnvifCameraPlaysOnceTheTunnelIsOpen() throws Exception {
        System.setProperty("wifi.ssid", "SK-1004");
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        try {
            ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
            waitFor(() -> rowOf(19) >= 0 && list.getAdapter().getCount() > rowOf(19));
            list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(19), rowOf(19));
            main.onContextItemSelected(new RoboMenuItem(3));
            Intent toMenu = shadowOf(main).getNextStartedActivity();
            Activity menu = Robolectric.buildActivity(StartApp.classOf(toMenu), toMenu).setup().get();
            menu.findViewById(R.id.btnBoxSetting_user_midway_menu).performClick();
            Intent toBox = shadowOf(menu).getNextStartedActivity();
            Robolectric.buildActivity(StartApp.classOf(toBox), toBox).setup();
            waitFor(() -> NetClient.getInstance().getTasks().get(rowOf(19)).flags == 1);
        } finally {
            System.setProperty("wifi.ssid", "HomeNet");
            StartApp.setWifi();
            System.clearProperty("wifi.ssid");
        }
        main.refreshList();
        showsTheStreamOfKind(main, 19, "glRender", 0);
    }

    /** A screen's bridge stopped and started again at once (the screen left and came back) serves its player each time. */
    @Test
    public void aBridgeStartedAgainAtOnceServesThePlayer() throws Exception {
        TcpBridge bridge = new TcpBridge(5999);
        bridge.start();
        try {
            for (int time = 0; time < 20; time++) {
                try (Socket player = new Socket("127.0.0.1", 5999)) {
                    player.setSoTimeout(5000);
                    bridge.requestAccept(); // as the screen asks when its player's stream has ended
                    bridge.send(new byte[]{1, 2, 3});
                    assertEquals(3, player.getInputStream().read(new byte[8]));
                    bridge.stop();
                    bridge.start();
                }
            }
        } finally {
            bridge.stop();
        }
    }

    @Test
    public void onvifAndWifiCamerasShowTheirStreamThroughTheBox() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        showsTheStreamOfKind(main, 19, "glRender", 0);
        // The Wi-Fi camera's screen waits 5 s for its first picture before it alerts.
        showsTheStreamOfKind(main, 11, "renderer", 8000);
    }
}
