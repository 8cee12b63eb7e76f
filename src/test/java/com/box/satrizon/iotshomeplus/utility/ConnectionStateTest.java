package com.box.satrizon.iotshomeplus.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.box.satrizon.netservice.NetMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionStateTest {
    // Each setup screen hands the pack on as the SETTINGPACK extra: the SSID block that
    // ActivitySetupInit stores and ActivitySetupSetSSID/ActivitySetupEnd read (primaryRule), the
    // Wi-Fi block whose channel it follows (primaryCredential) and the device flags arrive as stored.
    @Test
    public void setupScreensHandThePackOnAsStored() {
        ConnectionState pack = new ConnectionState();
        pack.primaryRule = new NetMessage.RelaySettings();
        pack.primaryRule.ssid = Arrays.copyOf("SK-home".getBytes(), 32);
        pack.primaryCredential = new NetMessage.SoftApSettings();
        pack.primaryCredential.channel = 6;
        pack.primaryRule.channel = pack.primaryCredential.channel;
        pack.secondaryRule = pack.primaryRule.copy();
        pack.verified = true;

        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("SETTINGPACK", pack).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ConnectionState read = (ConnectionState) Intent.CREATOR.createFromParcel(parcel)
                .getSerializableExtra("SETTINGPACK");

        assertEquals("SK-home", NetworkUtils.bytesToString(read.primaryRule.ssid));
        assertEquals(6, read.primaryRule.channel);
        assertEquals(6, read.primaryCredential.channel);
        assertEquals("SK-home", NetworkUtils.bytesToString(read.secondaryRule.ssid));
        assertTrue(read.verified);
    }
}
