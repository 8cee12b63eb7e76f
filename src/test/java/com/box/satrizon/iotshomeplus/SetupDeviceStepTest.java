package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.DeviceRecord;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetupDeviceStepTest {

    // The name typed on the device step goes into the block the end step sends, where the
    // record's loader of that block reads it back.
    @Test
    public void theNameTypedReachesTheBlockTheEndStepSends() {
        StartApp.bindNetService();
        ConnectionState pack = new ConnectionState();
        pack.paired = true;
        pack.primaryGroup = new NetMessage.ExtendedStatus();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivitySetupSetDevice.class)
                .putExtra("NODE", new GuardedConnection.SessionData()).putExtra("KIND", 1)
                .putExtra("SETTINGPACK", pack);
        ActivitySetupSetDevice step = Robolectric.buildActivity(ActivitySetupSetDevice.class, start).setup().get();

        ((EditText) step.findViewById(R.id.editDeviceName_setup_set_device)).setText("客廳插座");
        step.findViewById(R.id.imgNext_setup_set_device).performClick();

        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(ActivitySetupEnd.class.getName(), next.getComponent().getClassName());
        DeviceRecord sent = new DeviceRecord((short) 0);
        sent.loadFromExtendedStatus(((ConnectionState) next.getSerializableExtra("SETTINGPACK")).primaryGroup);
        assertEquals("客廳插座", sent.name);
    }
}
