package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.BoxSettingsTest.alertText;
import static com.box.satrizon.iotshomeplus.BoxSettingsTest.answer;
import static com.box.satrizon.iotshomeplus.BoxSettingsTest.listed;
import static com.box.satrizon.iotshomeplus.BoxSettingsTest.next;
import static com.box.satrizon.iotshomeplus.BoxSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.NetClient;
import standin.DeviceStandIn;

/**
 * A new device set up from the main page: the phone is on the access point ("SK-1090") of the
 * stand-in's box in setup mode, the chain runs through to ActivitySetupEnd, and the device is
 * listed on the main page after a new start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class SetupDeviceStepTest {

    private DeviceStandIn standIn;

    @Before
    public void onTheBoxAccessPoint() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678")
                .putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        standIn = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[1]);
        standIn.start();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("SK-1090".getBytes()).build());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0200007f; // the box is the access point's gateway: 127.0.0.2, where the stand-in runs
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        StartApp.closeScreens();
        NetClient.getInstance().disconnect();
        standIn.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens 新增裝置 from the main page; the box's queries bring the connect-mode screen. */
    private static Activity addDevice() throws Exception {
        Activity main = StartApp.openStartPage(0);
        waitFor(() -> NetClient.getInstance().getServiceState() == 1);
        main.findViewById(R.id.btnPageMenu_user_main).performClick();
        main.onContextItemSelected(new RoboMenuItem(0));
        Activity init = next(main);
        assertTrue(init instanceof ActivitySetupInit);
        return next(init);
    }

    /** Names the device, runs the end step until the box asks to be reset, and starts again. */
    private static void nameAndFinish(Activity ssid, String name) throws Exception {
        Activity device = next(ssid);
        type(device, R.id.editDeviceName_setup_set_device, name);
        device.findViewById(R.id.imgNext_setup_set_device).performClick();
        Activity end = next(device);
        answer(end.getString(R.string.dialog_content_reset));
        assertTrue(end.isFinishing());
        listed(StartApp.openStartPage(0).findViewById(R.id.listviewDevice_user_nobox_main), name);
    }

    // Over the LAN (DHCP): the box's own Wi-Fi name and password; a password under 8 characters is
    // refused with the screen's own message.
    @Test
    public void aDeviceSetUpOverTheLanIsListedOnTheMainPage() throws Exception {
        Activity mode = addDevice();
        mode.findViewById(R.id.llayoutArea3_setup_set_connectmode).performClick();
        Activity lan = next(mode);
        lan.findViewById(R.id.btnDHCP_setup_set_lan).performClick();
        Activity ssid = next(lan);

        type(ssid, R.id.editSSID_setup_set_ssid, "客廳");
        type(ssid, R.id.editPassword_setup_set_ssid, "1234");
        ssid.findViewById(R.id.imgNext_setup_set_ssid).performClick();
        assertEquals(ssid.getString(R.string.act_setup_set_ssid_passwordShort), alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        type(ssid, R.id.editPassword_setup_set_ssid, "87654321");
        ssid.findViewById(R.id.imgNext_setup_set_ssid).performClick();
        nameAndFinish(ssid, "客廳插座");
    }

    // Over an access point: the one the box sees, picked from its list, with its password.
    @Test
    public void aDeviceSetUpOnAnAccessPointIsListedOnTheMainPage() throws Exception {
        Activity mode = addDevice();
        mode.findViewById(R.id.llayoutArea2_setup_set_connectmode).performClick();
        Activity ap = next(mode);
        // The box's list of access points comes in; then the list screen offers both.
        Intent[] toList = new Intent[1];
        waitFor(() -> {
            ap.findViewById(R.id.btnWiFi_setup_set_ap).performClick();
            toList[0] = shadowOf(ap).getNextStartedActivity();
            return toList[0].getIntExtra("APNUM", 0) == 2;
        });
        Activity list = StartApp.open(toList[0]);
        ListView aps = list.findViewById(R.id.listviewMain_setup_aplist);
        shadowOf(aps).performItemClick(0);
        shadowOf(ap).receiveResult(toList[0], Activity.RESULT_OK, shadowOf(list).getResultIntent());
        type(ap, R.id.editPassword_setup_set_ap, "homepass1");
        ap.findViewById(R.id.imgNext_setup_set_ap).performClick();

        Activity ssid = next(ap);
        type(ssid, R.id.editPassword_setup_set_ssid, "87654321");
        ssid.findViewById(R.id.imgNext_setup_set_ssid).performClick();
        nameAndFinish(ssid, "臥室插座");
    }
}
