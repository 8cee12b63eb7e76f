package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.LockEyeConfigTest.open;
import static com.box.satrizon.iotshomeplus.LockEyeConfigTest.openDevice;
import static com.box.satrizon.iotshomeplus.LockEyeConfigTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import app.device.NetClient;
import standin.DeviceStandIn;

/** The motor controller's jobs from the start, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MotorConfigTest {

    private DeviceStandIn standIn;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678")
                .putInt("FIRST_SERVER_ADDR_NO", 1).commit(); // .ci/run's stand-in holds the first address
        standIn = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[1]);
        standIn.start();
    }

    @After
    public void tearDown() {
        LockEyeConfigTest.closeScreens();
        NetClient.getInstance().disconnect();
        standIn.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runAndStopAreCarriedOutAndListedInTheHistory() throws Exception {
        ActivityUserMotorConfig motor = (ActivityUserMotorConfig) openDevice(316, false);
        ToggleButton run = motor.findViewById(R.id.tbtnRelay01_user_motor_config);
        assertFalse(run.isChecked());
        run.performClick();
        waitFor(run::isChecked);
        motor.findViewById(R.id.imgRelayStop_user_motor_config).performClick(); // the motor's report clears the run
        waitFor(() -> !run.isChecked());
        motor.finish();

        Activity more = openDevice(316, true); // its 'more' screen locks the buttons
        more.findViewById(R.id.tbtnSW01_user_motor_config).performClick();
        for (int i = 0; i < 25; i++) { // the lock reaches the motor before the history is asked
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        more.findViewById(R.id.imgHistory_user_motor_config).performClick();
        Activity history = open(shadowOf(more).getNextStartedActivity());
        ListView list = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> list.getAdapter().getCount() == 3);
        ArrayList<String> events = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            events.add(((ActivityUserMotorHistory.HistoryItem) list.getAdapter().getItem(i)).event);
        }
        Collections.sort(events); // events of one second come in any order
        assertEquals("[鎖定, 開關停, 開關開]", events.toString());
    }

    /** Run time, reverse and the button layout, saved, read back after reopening from the start. */
    @Test
    public void settingsReadBackAfterReopening() throws Exception {
        Activity setting = LockEyeConfigTest.click(openDevice(316, false), R.id.imgSetup_user_motor_config);
        ((ToggleButton) setting.findViewById(R.id.togglebtnReverseOC_user_motor_setting)).setChecked(true);
        ((EditText) setting.findViewById(R.id.editRelay1_user_motor_setting)).setText("30");
        ((Spinner) setting.findViewById(R.id.spinHorizontal_user_motor_setting)).setSelection(1);
        setting.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(setting::isFinishing);

        Activity again = LockEyeConfigTest.click(openDevice(316, false), R.id.imgSetup_user_motor_config);
        assertTrue(((ToggleButton) again.findViewById(R.id.togglebtnReverseOC_user_motor_setting)).isChecked());
        assertEquals("30", ((EditText) again.findViewById(R.id.editRelay1_user_motor_setting)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinHorizontal_user_motor_setting)).getSelectedItemPosition());
    }
}
