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
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** The row's menu entry (0 編輯, 1 刪除裝置) chosen. */
    private static void choose(ActivityController<ActivityUserJuPad433RegDeviceList> list, int entry, int position) {
        list.get().onContextItemSelected(new RoboMenuItem(entry) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** The link a row shows. */
    private static String link(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.txtDeviceID_item_433device)).getText().toString();
    }

    /** 編輯 opens with the device's 433 ID, and the name it is given reads back after a new start. */
    @Test
    public void a433DeviceRenamedReadsBackAfterANewStart() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceList> list = deviceList();
        waitFor(() -> row(rows(list), "JuPad PIR") >= 0);
        choose(list, 0, row(rows(list), "JuPad PIR"));
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        ActivityController<ActivityUserJuPad433RegDeviceAdd> edit = Robolectric.buildActivity(ActivityUserJuPad433RegDeviceAdd.class, open).setup();
        ((EditText) edit.get().findViewById(R.id.editDeviceName_user_433_deviceadd)).setText("Hall PIR");
        edit.get().findViewById(R.id.imgSure_user_433_deviceadd).performClick();
        waitFor(edit.get()::isFinishing);
        edit.pause().stop().destroy();

        ActivityController<ActivityUserJuPad433RegDeviceList> after = deviceList();
        ListView rows = rows(after);
        waitFor(() -> row(rows, "Hall PIR") >= 0);
        assertTrue(row(rows, "JuPad door sensor") >= 0);
        assertEquals("433無線模式/ID:3", link(rows, row(rows, "Hall PIR")));
        after.pause();
    }

    /**
     * A device added stays listed when the list comes back after 確定, each row showing a link the
     * screen offers; it is listed after a new start too, and removed.
     */
    @Test
    public void a433DeviceRegisteredIsListedAndRemoved() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceList> list = deviceList();
        waitFor(() -> rows(list).getAdapter().getCount() == 2); // its connection made, the box's devices listed
        ActivityController<ActivityUserJuPad433RegDeviceAdd> add =
                next(list, R.id.imgAdd_user_433_devicelist, ActivityUserJuPad433RegDeviceAdd.class);
        ((EditText) add.get().findViewById(R.id.editDeviceName_user_433_deviceadd)).setText("Back door");
        ((EditText) add.get().findViewById(R.id.editDeviceID_user_433_devicead)).setText("777");
        add.get().findViewById(R.id.imgSure_user_433_deviceadd).performClick();
        waitFor(add.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        shadowOf(list.get()).receiveResult(add.get().getIntent(), shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        add.pause().stop().destroy();
        list.resume();
        ListView listed = rows(list);
        waitFor(() -> row(listed, "433 sensor 3") >= 0); // the list rebuilt from what the box reported
        assertEquals(3, listed.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertTrue(link(listed, i), link(listed, i).matches("433無線模式/ID:[1-9][0-9]*|有線模式/埠號:[1-5]"));
        list.pause();

        // After a new start the panel lists the door sensor it learnt beside its own two.
        ActivityController<ActivityUserJuPad433RegDeviceList> shown = deviceList();
        ListView rows = rows(shown);
        waitFor(() -> row(rows, "433 sensor 3") >= 0);
        assertTrue(row(rows, "JuPad door sensor") >= 0 && row(rows, "JuPad PIR") >= 0);
        int position = row(rows, "433 sensor 3");
        assertEquals(101, ((DeviceRecord) rows.getAdapter().getItem(position)).deviceTypeCode);
        choose(shown, 1, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        shown.pause();

        ActivityController<ActivityUserJuPad433RegDeviceList> after = deviceList();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, row(rows(after), "433 sensor 3"));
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

    /** A wired device (有線模式, its port picked, no 433 ID) is saved from the add screen. */
    @Test
    public void aWiredDeviceIsSavedWithoutAnId() throws Exception {
        ActivityController<ActivityUserJuPad433RegDeviceAdd> add = next(next(openDevice("JuPad panel"),
                R.id.imgSetup_user_jupad_config, ActivityUserJuPad433RegDeviceList.class),
                R.id.imgAdd_user_433_devicelist, ActivityUserJuPad433RegDeviceAdd.class);
        ((EditText) add.get().findViewById(R.id.editDeviceName_user_433_deviceadd)).setText("Garage door");
        ((Spinner) add.get().findViewById(R.id.spinnerLan_user_433_deviceadd)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        add.get().findViewById(R.id.imgSure_user_433_deviceadd).performClick();
        waitFor(add.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        add.pause().stop().destroy();
    }
}
