package app.device;

import static org.junit.Assert.assertEquals;

import com.box.satrizon.netservice.NetMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The guard box's camera ids reach the box and come back: the sensor screen's channel link in the
 * status block (0xb4), the camera screen's list in the profile (0x1d). One byte each on the wire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GuardBoxCameraIdsTest {

    @Test
    public void cameraIdsGoOutAndComeBack() {
        DeviceRecord box = new DeviceRecord((short) 306);
        box.channelConfig.sensor2LinkOffCameraId = box.channelConfig.sensor2LinkCameraId = 7;
        box.channelConfig.cameraIds[3] = 9;
        NetMessage.StatusBlock status = new NetMessage.StatusBlock();
        box.storeStatus(status);
        NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
        box.storeToPlayerProfile(profile);

        DeviceRecord kept = new DeviceRecord((short) 306);
        NetMessage.StatusBlock statusIn = new NetMessage.StatusBlock();
        statusIn.fromBytes(status.toBytes());
        kept.loadFrom(statusIn);
        NetMessage.PlayerProfile profileIn = new NetMessage.PlayerProfile();
        profileIn.fromBytes(profile.toBytes());
        kept.loadFrom(profileIn);
        assertEquals(7, kept.channelConfig.sensor2LinkCameraId);
        assertEquals(9, kept.channelConfig.cameraIds[3]);
    }
}
