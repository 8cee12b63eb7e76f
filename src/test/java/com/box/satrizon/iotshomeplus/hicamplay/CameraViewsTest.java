package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.test.ActivityTestOnvifCamMedia;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.function.BooleanSupplier;

/** The camera views on the stand-in camera and the stand-in RTSP player. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraViewsTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void liveViewConnectsAndARecordingOfTheLastDayPlays() throws Exception {
        // The extras the camera list passes for a camera added by UID.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityUserHicameraUseLiveScreen.class)
                .putExtra("HICAM_UID", "HICM-000001-SATRZ").putExtra("HICAM_USER", "admin")
                .putExtra("HICAM_PASSWORD", "admin");
        ActivityUserHicameraUseLiveScreen live = Robolectric.buildActivity(ActivityUserHicameraUseLiveScreen.class, open).setup().get();
        // Connected, the screen started the live stream on its monitor: the camera draws frames.
        idleUntil(() -> HiCamManager.getInstance().camera.getSnapshot() != null);

        live.findViewById(R.id.btnPlayback_user_hicamera_use_livescreen).performClick();
        ActivityUserHicameraUsePlaybackList list = next(live, ActivityUserHicameraUsePlaybackList.class);
        list.onContextItemSelected(new RoboMenuItem(2));   // the last day
        ListView rows = list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
        idleUntil(() -> rows.getAdapter().getCount() >= 3);

        shadowOf(rows).performItemClick(0);
        ActivityUserHicameraUsePlaybackPlay play = next(list, ActivityUserHicameraUsePlaybackPlay.class);
        SeekBar position = play.findViewById(R.id.seekbarPos_user_hicamera_use_playback_play);
        idleUntil(() -> position.getProgress() > 0);
    }

    @Test
    public void rtspViewShowsTheStreamOfTheOnvifCamera() throws Exception {
        // The extras the ONVIF camera list passes for a camera it found.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityTestOnvifCamMedia.class)
                .putExtra("USER", "admin").putExtra("PASSWORD", "admin").putExtra("IP", "127.0.0.1")
                .putExtra("PORT", 554).putExtra("TAIL", "onvif1");
        ActivityTestOnvifCamMedia media = Robolectric.buildActivity(ActivityTestOnvifCamMedia.class, open).setup().get();
        java.lang.reflect.Field render = ActivityTestOnvifCamMedia.class.getDeclaredField("glRender");
        render.setAccessible(true);
        FFGLRender view = (FFGLRender) render.get(media);
        idleUntil(view::isBufferAvailable);
    }
}
