package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.SeekBar;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HiCameraSettingsTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static HiCamera connectedCamera() throws InterruptedException {
        HiCamera camera = new HiCamera(RuntimeEnvironment.getApplication(), "HICM-000001-SATRZ", "admin", "admin");
        CountDownLatch loggedIn = new CountDownLatch(1);
        camera.registerIOSessionListener(new ICameraIOSessionCallback() {
            public void receiveSessionState(HiCamera c, int state) {
                if (state == 4)
                    loggedIn.countDown();
            }

            public void receiveIOCtrlData(HiCamera c, int type, byte[] data, int size) {
            }
        });
        camera.connect();
        assertTrue(loggedIn.await(2, TimeUnit.SECONDS));
        return camera;
    }

    /** The audio screen saves its volumes; opened again, it shows what the camera kept. */
    @Test
    public void audioVolumesSetOnTheScreenAreReadBack() throws Exception {
        HiCamManager.getInstance().camera = connectedCamera();

        ActivityUserHicameraUseSettingAudio first = Robolectric.buildActivity(ActivityUserHicameraUseSettingAudio.class).setup().get();
        SeekBar in = first.findViewById(R.id.seekbarInVolume_user_hicamera_use_setting_audio);
        SeekBar out = first.findViewById(R.id.seekbarOutVolume_user_hicamera_use_setting_audio);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        in.setProgress(41);
        out.setProgress(7);
        first.findViewById(R.id.imgSetup_user_hicamera_use_setting_audio).performClick();
        idleUntil(first::isFinishing);

        ActivityUserHicameraUseSettingAudio second = Robolectric.buildActivity(ActivityUserHicameraUseSettingAudio.class).setup().get();
        SeekBar in2 = second.findViewById(R.id.seekbarInVolume_user_hicamera_use_setting_audio);
        SeekBar out2 = second.findViewById(R.id.seekbarOutVolume_user_hicamera_use_setting_audio);
        idleUntil(() -> in2.getProgress() == 41);
        assertEquals(7, out2.getProgress());
    }
}
