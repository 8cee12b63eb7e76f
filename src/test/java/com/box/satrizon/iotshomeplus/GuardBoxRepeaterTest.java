package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.DeviceRecord;

/** The guard box's repeater screen renames its device through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GuardBoxRepeaterTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void bindService() throws Exception {
        CSTBNetService service = Robolectric.setupService(CSTBNetService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CSTBNetService.class), service.onBind(null));
    }

    @Test
    public void renameIsSentAndAcknowledged() throws Exception {
        GuardedConnection.SessionData box = new GuardedConnection.SessionData();
        box.timestamp = 1001L;
        box.label = CSTBNetService.SERVER_ADDRESSES[1];
        box.kind = 1;
        DeviceRecord device = new DeviceRecord((short) 306);
        device.sequence = 1001L;
        device.macAddress = 100101L;
        device.kind = 1;
        device.name = "Guard box";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserHGBoxWASettingRepeater.class)
                .putExtra("NODE", box).putExtra("KIND", 1).putExtra("DEVICE", device);
        ActivityController<ActivityUserHGBoxWASettingRepeater> controller =
                Robolectric.buildActivity(ActivityUserHGBoxWASettingRepeater.class, intent).setup();
        Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.editName_user_hgboxwa_setting_repeater)).setText("Hall");
        screen.onBackPressed();
        // The confirm dialog's negative button starts the sender.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        StartApp.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        DeviceRecord saved = (DeviceRecord) shadowOf(screen).getResultIntent().getSerializableExtra("DEVICE");
        assertEquals("Hall", saved.name);
    }
}
