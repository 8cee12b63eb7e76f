package com.box.satrizon.netservice.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // As ActivityUserExternalAdd saves (new, then edited) and ActivityUserExternalList reads back.
    @Test
    public void externalDeviceListSavedAndReadBack() {
        IotDeviceDatabase store = new IotDeviceDatabase(context);
        DeviceInfo added = new DeviceInfo();
        added.uuid = 77;
        added.name = "gate";
        added.ip = "127.0.0.1";
        added.port = 5170;
        added.password = "pw";
        added.autoLogin = 1;
        assertTrue(store.saveExternalDevice(added) > 0);

        DeviceInfo edited = new DeviceInfo();
        edited.uid = store.getExternalDevices()[0].uid;
        edited.uuid = 77;
        edited.name = "garage";
        edited.ip = "127.0.0.1";
        edited.port = 5170;
        store.saveExternalDevice(edited);
        store.close();

        DeviceInfo[] list = new IotDeviceDatabase(context).getExternalDevices();
        assertEquals(1, list.length);
        assertEquals("garage", list[0].name);
        assertEquals("127.0.0.1", list[0].ip);
        assertEquals(5170, list[0].port);
        assertEquals(77, list[0].uuid);
    }

    // ActivityUserOverheaddoor2Setting stores the near toggle in bit 0 of the record's flags;
    // ActivityUserOverheaddoor2RSWASetting reads it back for the same device.
    @Test
    public void nearFlagWrittenByOneScreenIsReadByAnother() {
        SettingsStore writer = new SettingsStore(context);
        CacheRecord config = writer.getOrCreateDevice(0x1122L, 0x3344L);
        config.flags |= 1;
        assertTrue(writer.containsDevice(config));
        writer.close();

        SettingsStore reader = new SettingsStore(context);
        CacheRecord settings = reader.getOrCreateDevice(0x1122L, 0x3344L);
        assertTrue((settings.flags & 1L) > 0);
        assertEquals(0, (reader.getOrCreateDevice(0x1122L, 0x5566L).flags & 1L));
        reader.close();
    }
}
