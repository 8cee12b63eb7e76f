package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.StartApp;

import app.device.SettingsStore;
import app.util.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Camera sharing through the web stand-in (stubs/web, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class HiCameraShareAccountTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Adds a share of the camera to the account number from the share list; the list takes it back. */
    private static void share(ActivityUserHicameraShareAccountList list, String number, String nickname) throws Exception {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Intent toConfig = shadowOf(list).getNextStartedActivity();
        ActivityUserHicameraShareAccountConfig config = Robolectric.buildActivity(ActivityUserHicameraShareAccountConfig.class, toConfig).setup().get();
        // Its title row, 確定 in it, stands at the top, above the account's fields.
        shadowOf(Looper.getMainLooper()).idle();
        int[] field = new int[2], finish = new int[2];
        config.findViewById(R.id.txtUserZone_user_hicamera_use_shareaccount_config).getLocationInWindow(field);
        config.findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config).getLocationInWindow(finish);
        assertTrue(finish[1] < field[1]);
        ((EditText) config.findViewById(R.id.editPhone_user_hicamera_use_shareaccount_config)).setText(number);
        ((EditText) config.findViewById(R.id.editNickName_user_hicamera_use_user_shareaccount_config)).setText(nickname);
        ListView cameras = config.findViewById(R.id.listviewDeviceList_user_hicamera_use_shareaccount_config);
        assertEquals(1, cameras.getAdapter().getCount());
        cameras.getAdapter().getView(0, null, cameras).findViewById(R.id.imgCheck_item_sharedevice).performClick();
        config.findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config).performClick();
        idleUntil(config::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        shadowOf(list).receiveResult(toConfig, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
    }

    private static String number(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.txtName_item_shareaccount)).getText().toString();
    }

    /** The company camera, synced from the camera list, shared to two accounts; one share deleted. */
    @Test
    public void sharesToTwoAccountsAreListedAndOneIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).setUserPhoneNumber("8869" + System.nanoTime());
        AppDatabase.Camera2 camera = new AppDatabase.Camera2();
        camera.hicamId = "HICM-000002-SATRZ";
        // One camera id per run: the web stand-in keeps a bound camera for as long as it runs.
        camera.kitMac = -1L - System.nanoTime();
        camera.nickname = "gate";
        camera.cameraType = 2;
        camera.localType = 2;
        AppDatabase store = new AppDatabase(app);
        store.saveCamera(camera);
        // The camera list sends the waiting camera to the service at start; opened again, it lists it from there.
        StartApp.openStartPage(2);
        idleUntil(() -> store.queryLocalCameras(2) == null);
        Activity cameras = Robolectric.buildActivity(ActivityUserHiCameraManualList.class).setup().get();
        ListView cameraRows = cameras.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> cameraRows.getAdapter().getCount() == 1
                && ((AppDatabase.Camera2) cameraRows.getAdapter().getItem(0)).localType == 1);

        cameras.findViewById(R.id.imgTool2_user_common_list).performClick();
        ActivityUserHicameraShareAccountList list = Robolectric.buildActivity(ActivityUserHicameraShareAccountList.class,
                shadowOf(cameras).getNextStartedActivity()).setup().get();
        share(list, "912345678", "Mom");
        share(list, "987654321", "Dad");
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("886912345678", number(rows, 0));
        assertEquals("Mom", ((TextView) row.findViewById(R.id.txtNickName_item_shareaccount)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtPeriod_item_shareaccount)).getText().toString()
                .endsWith("1900/01/01 00:00 - 2900/12/31 23:59"));

        // Long-pressed, the first one is deleted.
        list.onContextItemSelected(new RoboMenuItem(1) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows.getAdapter().getCount() == 1);

        ActivityUserHicameraShareAccountList again = Robolectric.buildActivity(ActivityUserHicameraShareAccountList.class).setup().get();
        ListView rows2 = again.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> rows2.getAdapter().getCount() == 1);
        assertEquals("886987654321", number(rows2, 0));
    }

    /** A share to a Hong Kong number, its nickname edited afterwards, stays with that number. */
    @Test
    public void editedShareKeepsItsAccount() throws Exception {
        new SettingsStore(RuntimeEnvironment.getApplication()).setUserPhoneNumber("8869" + System.nanoTime());
        ActivityUserHicameraShareAccountList list = Robolectric.buildActivity(ActivityUserHicameraShareAccountList.class).setup().get();
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Intent toConfig = shadowOf(list).getNextStartedActivity();
        ActivityUserHicameraShareAccountConfig config = Robolectric.buildActivity(ActivityUserHicameraShareAccountConfig.class, toConfig).setup().get();
        ((Spinner) config.findViewById(R.id.spinnerPhone_user_hicamera_use_shareaccount_config)).setSelection(2);
        ((EditText) config.findViewById(R.id.editPhone_user_hicamera_use_shareaccount_config)).setText("912345678");
        ((EditText) config.findViewById(R.id.editNickName_user_hicamera_use_user_shareaccount_config)).setText("Aunt");
        config.findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config).performClick();
        idleUntil(config::isFinishing);
        shadowOf(list).receiveResult(toConfig, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals("852912345678", number(rows, 0));

        shadowOf(rows).performItemClick(0);
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        ActivityUserHicameraShareAccountConfig edit = Robolectric.buildActivity(ActivityUserHicameraShareAccountConfig.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.editNickName_user_hicamera_use_user_shareaccount_config)).setText("Auntie");
        edit.findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config).performClick();
        idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("852912345678", number(rows, 0));
    }
}
