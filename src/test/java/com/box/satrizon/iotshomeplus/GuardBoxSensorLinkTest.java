package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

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
import app.device.NetClient;

/**
 * The guard box's sensor link set on the sensor screen is saved through the settings screen to
 * the device stand-in, and the sensor screen shows it again from the box's record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GuardBoxSensorLinkTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void bindService() throws Exception {
        CSTBNetService service = Robolectric.setupService(CSTBNetService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CSTBNetService.class), service.onBind(null));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorLinkIsSavedAndShownAgain() throws Exception {
        GuardedConnection.SessionData box = new GuardedConnection.SessionData();
        box.timestamp = 1001L;
        box.label = CSTBNetService.SERVER_ADDRESSES[1];
        box.kind = 1;

        DeviceRecord device = new DeviceRecord((short) 306);
        device.sequence = 1001L;
        device.macAddress = 100101L;
        device.kind = 1;
        device.deviceTypeCode = 306;
        device.name = "Guard box";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserHomeGuardBoxSetting.class)
                .putExtra("NODE", box).putExtra("KIND", 1).putExtra("DEVICE", device);
        ActivityController<ActivityUserHomeGuardBoxSetting> setting =
                Robolectric.buildActivity(ActivityUserHomeGuardBoxSetting.class, intent).setup();
        waitFor(() -> NetClient.getInstance().isConnected());
        setting.get().findViewById(R.id.llayoutSensor2_user_homeguardbox_setting).performClick();
        Intent toSensor = shadowOf(setting.get()).getNextStartedActivityForResult().intent;
        setting.pause();
        ActivityController<ActivityUserHomeGuardBoxSettingSensor> sensor =
                Robolectric.buildActivity(ActivityUserHomeGuardBoxSettingSensor.class, toSensor).setup();
        ToggleButton link = sensor.get().findViewById(R.id.togglebtnLinkEnable_user_homeguardbox_setting_sensor);
        assertFalse(link.isChecked());
        link.setChecked(true);
        sensor.get().onBackPressed();
        sensor.pause();
        shadowOf(setting.get()).receiveResult(toSensor, Activity.RESULT_OK, shadowOf(sensor.get()).getResultIntent());
        setting.resume();
        waitFor(() -> NetClient.getInstance().isConnected());

        setting.get().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> setting.get().isFinishing());
        assertTrue(setting.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting.get()).getResultCode());
        setting.pause();

        // The box's own record, as it hands it out on a new login, shows channel 2's link on.
        DeviceRecord kept;
        try (Socket socket = new Socket(CSTBNetService.SERVER_ADDRESSES[1], CSTBNetService.BOX_PORT)) {
            GuardedConnection.writeFrame(new DataOutputStream(socket.getOutputStream()), GuardedConnection.FRAME_LOGIN, 1001L, new byte[0]);
            Object[] frame = GuardedConnection.readFrame(new DataInputStream(socket.getInputStream()));
            kept = GuardedConnection.unpackNodes((byte[]) frame[2]).get(0).lineItems.get(0);
        }
        assertEquals(1, kept.channelConfig.sensor2LinkEnabled);
        Intent reopen = new Intent(toSensor).putExtra("DEVICE", kept);
        ActivityUserHomeGuardBoxSettingSensor shown =
                Robolectric.buildActivity(ActivityUserHomeGuardBoxSettingSensor.class, reopen).setup().get();
        assertTrue(((ToggleButton) shown.findViewById(R.id.togglebtnLinkEnable_user_homeguardbox_setting_sensor)).isChecked());
    }
}
