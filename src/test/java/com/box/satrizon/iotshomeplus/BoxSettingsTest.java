package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.alertText;
import static com.box.satrizon.iotshomeplus.StartApp.answer;
import static com.box.satrizon.iotshomeplus.StartApp.listed;
import static com.box.satrizon.iotshomeplus.StartApp.next;
import static com.box.satrizon.iotshomeplus.StartApp.settle;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.NetMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.device.NetClient;
import app.util.NetworkUtils;

/** A box's own settings from the main page's long-press 系統設定, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class BoxSettingsTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** From the start: long-press the first box's device, 系統設定. */
    private static Activity boxMenu() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> list.getCount() > 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        main.onContextItemSelected(new RoboMenuItem(3));
        return next(main);
    }

    /** The box menu's entry opened. */
    private static Activity boxMenu(int entry) throws Exception {
        Activity menu = boxMenu();
        menu.findViewById(entry).performClick();
        return next(menu);
    }

    // The box's own Wi-Fi name and password show as the box keeps them; a change (after a
    // password the screen refuses) reads back at the next start.
    @Test
    public void aBoxSettingChangeReadsBackAfterANewStart() throws Exception {
        Activity setup = boxMenu(R.id.btnBoxSetting_user_midway_menu);
        EditText ssid = setup.findViewById(R.id.editSSIDName_user_midway_setup);
        EditText password = setup.findViewById(R.id.editSSIDPassword_user_midway_setup);
        waitFor(() -> ssid.getText().toString().equals("1001"));
        assertEquals("12345678", password.getText().toString());

        ssid.setText("客廳盒");
        password.setText("abc");
        setup.findViewById(R.id.imgNext_user_midway_setup).performClick();
        assertEquals(setup.getString(R.string.dialog_content_midway_warning_wifi_password), alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        password.setText("abcdefgh");
        setup.findViewById(R.id.imgNext_user_midway_setup).performClick();
        answer(setup.getString(R.string.dialog_content_midway_confirm));
        answer(setup.getString(R.string.dialog_content_reset));
        assertTrue(setup.isFinishing());

        Activity again = boxMenu(R.id.btnBoxSetting_user_midway_menu);
        EditText ssidAgain = again.findViewById(R.id.editSSIDName_user_midway_setup);
        waitFor(() -> ssidAgain.getText().toString().equals("客廳盒"));
        assertEquals("abcdefgh", ((EditText) again.findViewById(R.id.editSSIDPassword_user_midway_setup)).getText().toString());
    }

    // The manager right moves to the number given; the old manager can then no longer move it.
    @Test
    public void theManagerRightMovesToTheNumberGiven() throws Exception {
        Activity transfer = boxMenu(R.id.btnTranRight_user_midway_menu);
        ((EditText) transfer.findViewById(R.id.editPhone_user_midway_tranright)).setText("0922333444");
        transfer.findViewById(R.id.imgNext_user_midway_tranright).performClick();
        answer("將號碼變更為886922333444\n變更管理者可能會讓之前設定的分享資訊消失  是否繼續");
        answer("變更管理者成功");

        Activity again = boxMenu(R.id.btnTranRight_user_midway_menu);
        ((EditText) again.findViewById(R.id.editPhone_user_midway_tranright)).setText("0933555666");
        again.findViewById(R.id.imgNext_user_midway_tranright).performClick();
        answer("將號碼變更為886933555666\n變更管理者可能會讓之前設定的分享資訊消失  是否繼續");
        waitFor(() -> alertText().equals("設定失敗"));
    }

    // The network information of a box's device shows the device's name and the box's own values:
    // its LAN address and connect mode (DHCP is mode 5) with the gateway, mask and DNS it was
    // given, its SSID and six-byte MAC; no 下一步 shows, as nothing follows it.
    @Test
    public void netInfoShowsTheBoxValues() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        shadowOf(list).performItemClick(listed(list, "Motor controller"));
        Activity config = next(main);
        config.findViewById(R.id.imgSetup_user_motor_config).performClick();
        Activity setting = next(config);
        setting.findViewById(R.id.llayoutNetInfo_user_motor_setting).performClick();
        Activity info = next(setting);
        TextView text = info.findViewById(R.id.txtVersion_user_aboutapp);
        waitFor(() -> text.getText().toString().contains("SSID:SK-1003"));
        String shown = text.getText().toString();
        assertTrue(shown, shown.contains(info.getString(R.string.act_user_device_netinfo_connecttype) + "5"));
        assertTrue(shown, shown.contains(info.getString(R.string.act_user_device_netinfo_ip) + CSTBNetService.SERVER_ADDRESSES[1]));
        String gateway = CSTBNetService.SERVER_ADDRESSES[1].replaceAll("\\d+$", "1");
        assertTrue(shown, shown.contains(info.getString(R.string.act_user_device_netinfo_gateway) + gateway + "\n"
                + info.getString(R.string.act_user_device_netinfo_submask) + "255.255.255.0\nDNS1:" + gateway + "\n"));
        assertTrue(shown, shown.contains(info.getString(R.string.act_user_device_netinfo_mac) + "00:1A:2B:3C:03:EB\n"));
        assertTrue(shown, shown.contains(info.getString(R.string.act_user_device_netinfo_devname) + "Motor controller\n"));
        assertFalse(info.findViewById(R.id.imgNext_user_aboutapp).isShown());
    }

    // The share screen's rows name the devices they share, as the main page names them; its title
    // row (返回, the title, 確定) stands at its top, above the account's fields.
    @Test
    public void theShareRowsNameTheirDevices() throws Exception {
        Activity list = boxMenu(R.id.btnRightSetting_user_midway_menu);
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Activity config = next(list);
        int[] field = new int[2], top = new int[2];
        config.findViewById(R.id.txtUserZone_user_shareaccount_config).getLocationInWindow(field);
        for (int id : new int[] {R.id.imgBack_user_shareaccount_config, R.id.txtTitle_user_shareaccount_config, R.id.imgFinish_user_shareaccount_config}) {
            config.findViewById(id).getLocationInWindow(top);
            assertTrue(top[1] < field[1]);
        }
        ListView devices = config.findViewById(R.id.listviewDeviceList_user_shareaccount_config);
        waitFor(() -> devices.getAdapter().getCount() > 1);
        String[] names = {"Guard box", "Hall camera"};
        for (int i = 0; i < names.length; i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.txtName_item_sharedevice)).getText().toString());
        }
    }

    // A transfer by the box's QR code, read from a picture by the phone camera, with the phone
    // on the box's Wi-Fi: the scanner becomes the manager, and the used code is then refused.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theManagerRightMovesByTheBoxQrCode() throws Exception {
        // The code box 1001 shows from its start: its id and its first one-time code (id * 7919).
        BitMatrix matrix = new QRCodeWriter().encode("{\"Fun\":\"1\",\"ID1\":\"1001\",\"ID2\":\"" + 1001L * 7919 + "\"}",
                BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(320, 280, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                if (matrix.get(x, y)) picture.setPixel(40 + x, 20 + y, Color.BLACK);
            }
        }
        File file = File.createTempFile("boxqr", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraManager.PICTURE_PROPERTY, file.getPath());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("SK-1001".getBytes()).build());

        for (String answer : new String[]{"變更管理者成功", "QRCode失效"}) {
            Activity menu = boxMenu();
            menu.findViewById(R.id.btnTranRightQuickQR_user_midway_menu).performClick();
            Intent toScan = shadowOf(menu).getNextStartedActivity();
            Activity scan = StartApp.open(toScan);
            SurfaceView preview = scan.findViewById(R.id.preview_view);
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
            }
            waitFor(scan::isFinishing);
            shadowOf(menu).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            Activity transfer = next(menu);
            waitFor(() -> NetClient.getInstance().getNodes().stream().anyMatch(node -> node.active));
            assertTrue(transfer.findViewById(R.id.imgNext_user_aboutapp).isShown());
            transfer.findViewById(R.id.imgNext_user_aboutapp).performClick();
            waitFor(() -> alertText().equals(answer));
        }
    }

    /** Adds an account on the share list's config screen with these rights on its first devices. */
    private static Activity addAccount(Activity list, String phone, String nickName, int... rights) throws Exception {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Intent toConfig = shadowOf(list).getNextStartedActivity();
        Activity config = StartApp.open(toConfig);
        ListView devices = config.findViewById(R.id.listviewDeviceList_user_shareaccount_config);
        waitFor(() -> devices.getAdapter().getCount() > 1);
        ((EditText) config.findViewById(R.id.editPhone_user_shareaccount_config)).setText(phone);
        ((EditText) config.findViewById(R.id.editNickName_user_user_shareaccount_config)).setText(nickName);
        for (int i = 0; i < rights.length; i++) {
            if (rights[i] == 0) continue;
            View row = devices.getAdapter().getView(i, null, devices);
            row.findViewById(R.id.imgCheck_item_sharedevice).performClick();     // use and set
            if (rights[i] == 3) row.findViewById(R.id.imgCheck2_item_sharedevice).performClick(); // use only
        }
        config.findViewById(R.id.imgFinish_user_shareaccount_config).performClick();
        if (!phone.isEmpty()) {
            waitFor(config::isFinishing);
            shadowOf(list).receiveResult(toConfig, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        }
        return config;
    }

    /** The check pictures of a device row on the config screen: its right, 0 none, 2 use and set, 3 use only. */
    private static int rightShown(ListView devices, int position) {
        View row = devices.getAdapter().getView(position, null, devices);
        int first = shadowOf(((ImageView) row.findViewById(R.id.imgCheck_item_sharedevice)).getDrawable()).getCreatedFromResId();
        int second = shadowOf(((ImageView) row.findViewById(R.id.imgCheck2_item_sharedevice)).getDrawable()).getCreatedFromResId();
        return first != R.drawable.img_checkbox2_c ? 0 : second == R.drawable.img_checkbox2_c ? 2 : 3;
    }

    // Two accounts shared (an empty account is refused), listed with their rights after a new
    // start; one deleted is gone at the next.
    @Test
    public void sharedAccountsAreListedWithTheirRights() throws Exception {
        Activity list = boxMenu(R.id.btnRightSetting_user_midway_menu);
        addAccount(list, "", "nobody", 2);
        assertEquals("帳號請勿為空", ShadowToast.getTextOfLatestToast());
        addAccount(list, "0922111222", "媽媽", 2);
        addAccount(list, "0933222333", "爸爸", 0, 0, 3); // the second device, the box's camera, has no "use only"

        Activity again = boxMenu(R.id.btnRightSetting_user_midway_menu);
        ListView accounts = again.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> accounts.getAdapter().getCount() == 2);
        String[] names = {"886922111222", "886933222333"};
        int[][] rights = {{2, 0}, {0, 3}};
        for (int a = 0; a < 2; a++) {
            NetMessage.Slot slot = (NetMessage.Slot) accounts.getAdapter().getItem(a);
            assertEquals(names[a], NetworkUtils.bytesToString(slot.name));
            shadowOf(accounts).performItemClick(a);
            Activity config = next(again);
            ListView devices = config.findViewById(R.id.listviewDeviceList_user_shareaccount_config);
            waitFor(() -> devices.getAdapter().getCount() > 2);
            assertEquals(rights[a][0], rightShown(devices, 0));
            assertEquals(rights[a][1], rightShown(devices, 2));
        }

        again.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView last = boxMenu(R.id.btnRightSetting_user_midway_menu).findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> last.getAdapter().getCount() == 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, last.getAdapter().getCount());
        assertEquals("886922111222", NetworkUtils.bytesToString(((NetMessage.Slot) last.getAdapter().getItem(0)).name));
    }

    // In the debug mode, a device's type changed on the box/kit screen shows on the main page at
    // the next start.
    @Test
    public void aDeviceTypeChangedInTheDebugModeReadsBack() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ApplicationIOTNoGroup.getInstance().mainActive = true; // the debug mode
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        list.getOnItemLongClickListener().onItemLongClick(list, null, listed(list, "Smart plug"), 0);
        main.onContextItemSelected(new RoboMenuItem(6));
        Activity change = next(main);
        settle(); // the screen's own link to the box comes up
        ((EditText) change.findViewById(R.id.editDevType_user_device_change_boxkit)).setText("303");
        change.findViewById(R.id.imgSure_user_device_change_boxkit).performClick();
        waitFor(change::isFinishing);

        ListView again = StartApp.openStartPage(0).findViewById(R.id.listviewDevice_user_nobox_main);
        String light = DeviceLabels.getDeviceTypeName(main, (short) 303) + " Smart plug";
        waitFor(() -> {
            for (int i = 0; i < again.getCount(); i++) {
                if (again.getItemAtPosition(i).toString().equals(light)) return true;
            }
            return false;
        });
    }

    /** A repeater's IP address screen: long-press 'more' on the main page, then five long presses on the version text. */
    private Activity repeaterAddress() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        list.getOnItemLongClickListener().onItemLongClick(list, null, listed(list, "Repeater"), 0);
        main.onContextItemSelected(new RoboMenuItem(7));
        Activity version = next(main);
        for (int i = 0; i < 5; i++) version.findViewById(R.id.txtVersion_user_common_version).performLongClick();
        return next(version);
    }

    // A repeater's network address: its own (on its box's network, numbered as the device in its
    // box) on the first open, an address the screen refuses, then one set reads back at the next
    // start.
    @Test
    public void aRepeaterAddressReadsBack() throws Exception {
        Activity repeater = repeaterAddress();
        TextView status = repeater.findViewById(R.id.txtStatus_user_repeater_setting_ipaddr);
        String own = CSTBNetService.SERVER_ADDRESSES[1].replaceAll("\\d+$", "7");
        waitFor(() -> status.getText().toString().equals("連線狀態:已連線\n網路位址:" + own));
        EditText ip = repeater.findViewById(R.id.editIP_user_repeater_setting_ipaddr);
        ip.setText("192.168.1.256");
        repeater.findViewById(R.id.btnSend_user_repeater_setting_ipaddr).performClick();
        assertEquals("請輸入合法IP", ShadowToast.getTextOfLatestToast());
        ip.setText("192.168.1.50");
        repeater.findViewById(R.id.btnSend_user_repeater_setting_ipaddr).performClick();
        waitFor(() -> alertText().equals("設定成功"));

        TextView again = repeaterAddress().findViewById(R.id.txtStatus_user_repeater_setting_ipaddr);
        waitFor(() -> again.getText().toString().equals("連線狀態:已連線\n網路位址:192.168.1.50"));
    }
}
