package com.box.satrizon.iotshomeplus.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseInitTaskTest {
    // ActivityUserLogo2 runs the task on start; the first run imports the bundled camera list.
    @Test
    public void firstRunImportsTheBundledCameraListOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new DatabaseInitTask(context).doInBackground("ver"));

        AvailableCamera camera = new IotDeviceDatabase(context).getCameraByHiUid("TEST-000001-AAAAA");
        assertEquals(1L, camera.camId);
        assertEquals(1, camera.companyId);
        assertEquals(20240105L, new SettingsStore(context).getAvailCameraReqNo());

        assertFalse(new DatabaseInitTask(context).doInBackground("ver"));
    }
}
