package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.DoorbellTest.next;
import static com.box.satrizon.iotshomeplus.DoorbellTest.openDevice;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceRecord;
import app.device.NetClient;

/** The JuPad from the main page: its call starts, and its panel's 433 devices are registered and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class JuPadTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The call is accepted; the JuPad's status, read as its own record, keeps its name in the title. */
    @Test
    public void callIsAcceptedAndTheMediaStarts() throws Exception {
        ActivityController<? extends Activity> media = openDevice("JuPad");
        TextView info = media.get().findViewById(R.id.txtInfo_user_jupad_config);
        waitFor(() -> "接通中".contentEquals(info.getText()));
        StartApp.settle(); // its status came
        assertEquals("JuPad", ((TextView) media.get().findViewById(R.id.textDeviceName_user_jupad_config)).getText().toString());
        media.pause();
    }

    /** 返回 ends the call and leaves the media screen; 首頁 leaves it for the main page. */
    @Test
    public void backAndHomeLeaveTheMedia() throws Exception {
        ActivityController<? extends Activity> media = openDevice("JuPad");
        media.get().findViewById(R.id.imgBack_user_jupad_config).performClick();
        waitFor(media.get()::isFinishing);
        media.pause().stop().destroy();
        ActivityController<? extends Activity> again = openDevice("JuPad");
        again.get().findViewById(R.id.imgHome_user_jupad_config).performClick();
        assertTrue(again.get().isFinishing());
        assertEquals(-77, shadowOf(again.get()).getResultCode());
        again.pause().stop().destroy();
    }

    /** The panel's 433 device list, opened from the main page after a new start. */
    private static ActivityController<ActivityUserJuPad433RegDeviceList> deviceList() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceList> list =
                next(openDevice("JuPad panel"), R.id.imgSetup_user_jupad_config, ActivityUserJuPad433RegDeviceList.class);
        waitFor(() -> NetClient.getInstance().isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static ListView rows(ActivityController<ActivityUserJuPad433RegDeviceList> list) {
        return list.get().findViewById(R.id.listviewDevice_user_433_devicelist);
    }

    private static int row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((DeviceRecord) rows.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void a433DeviceRegisteredIsListedAndRemoved() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceList> list =
                next(openDevice("JuPad panel"), R.id.imgSetup_user_jupad_config, ActivityUserJuPad433RegDeviceList.class);
        ActivityController<ActivityUserJuPad433RegDeviceAdd> add =
                next(list, R.id.imgAdd_user_433_devicelist, ActivityUserJuPad433RegDeviceAdd.class);
        ((EditText) add.get().findViewById(R.id.editDeviceName_user_433_deviceadd)).setText("Back door");
        ((EditText) add.get().findViewById(R.id.editDeviceID_user_433_devicead)).setText("777");
        add.get().findViewById(R.id.imgSure_user_433_deviceadd).performClick();
        waitFor(add.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        add.pause().stop().destroy();

        // After a new start the panel lists the door sensor it learnt beside its own two.
        ActivityController<ActivityUserJuPad433RegDeviceList> shown = deviceList();
        ListView rows = rows(shown);
        waitFor(() -> row(rows, "433 sensor 1") >= 0);
        assertTrue(row(rows, "JuPad door sensor") >= 0 && row(rows, "JuPad PIR") >= 0);
        int position = row(rows, "433 sensor 1");
        assertEquals(101, ((DeviceRecord) rows.getAdapter().getItem(position)).code2);
        shown.get().onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        shown.pause();

        ActivityController<ActivityUserJuPad433RegDeviceList> after = deviceList();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, row(rows(after), "433 sensor 1"));
        after.pause();
    }

    /** The add screen refuses a 433 ID of 0 with its own message and stays open. */
    @Test
    public void aZeroIdIsRefused() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceAdd> add = next(next(openDevice("JuPad panel"),
                R.id.imgSetup_user_jupad_config, ActivityUserJuPad433RegDeviceList.class),
                R.id.imgAdd_user_433_devicelist, ActivityUserJuPad433RegDeviceAdd.class);
        ((EditText) add.get().findViewById(R.id.editDeviceName_user_433_deviceadd)).setText("Back door");
        ((EditText) add.get().findViewById(R.id.editDeviceID_user_433_devicead)).setText("0");
        add.get().findViewById(R.id.imgSure_user_433_deviceadd).performClick();
        assertEquals("請輸入有效ID", ShadowToast.getTextOfLatestToast());
        assertFalse(add.get().isFinishing());
        add.pause().stop().destroy();
    }
}
