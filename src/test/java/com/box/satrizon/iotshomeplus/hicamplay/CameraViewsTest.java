package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.ActivityUserNoBoxMain;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.StartApp;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewPlaybackBar;
import com.box.satrizon.iotshomeplus.test.ActivityTestOnvifCamList;
import com.box.satrizon.iotshomeplus.test.ActivityTestOnvifCamMedia;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.control.HiCamera;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.function.BooleanSupplier;

import app.util.AppDatabase;

/** The camera views on the stand-in camera and the stand-in RTSP player. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraViewsTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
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

    /** The live view of a camera in the list, opened from start page 2. */
    static ActivityUserHicameraUseLiveScreen liveView() throws Exception {
        return liveView("HICM-000001-SATRZ", 71);
    }

    static ActivityUserHicameraUseLiveScreen liveView(String uid, long id) throws Exception {
        return next(cameraClicked(uid, id), ActivityUserHicameraUseLiveScreen.class);
    }

    /** Start page 2's camera list with this one camera, its row clicked (the list starts its live view). */
    private static Activity cameraClicked(String uid, long id) throws Exception {
        AppDatabase.Camera2 camera = new AppDatabase.Camera2();
        camera.hicamId = uid;
        camera.kitMac = id;
        camera.user = "admin";
        camera.password = "admin";
        camera.nickname = "door";
        camera.cameraType = 1;
        new AppDatabase(RuntimeEnvironment.getApplication()).saveCamera(camera);
        Activity list = StartApp.openStartPage(2);
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        return list;
    }

    @Test
    public void liveViewShowsFramesAtOnceSavesTheThumbnailAndCarriesTalk() throws Exception {
        // The connecting message goes as soon as the stream starts, long before its 15 s. Setup idles
        // the main looper, so the camera must not log in before the screen is shown: the stand-in
        // looks the camera up under HiCamera's class lock, held here until then.
        Activity list = cameraClicked("HICM-000001-SATRZ", 71);
        ActivityUserHicameraUseLiveScreen live;
        synchronized (HiCamera.class) {
            live = next(list, ActivityUserHicameraUseLiveScreen.class);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(HiCamManager.getInstance().camera.getSnapshot() != null);
        File thumbnail = new File(live.getFilesDir(), "pic_for_device_101-101_HICM-000001-SATRZ.png");
        idleUntil(thumbnail::exists);

        // Talk: the phone's microphone (a tone) reaches the camera; tapped again, talk stops and
        // the camera's sound plays.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2)
                    data[offset + i + 1] = (byte) (i % 32 < 16 ? 40 : -40);
                return size;
            }
        });
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data)
                if (b != 0)
                    played.incrementAndGet();
        });
        // The mic button of the screen's talk page.
        View mic = live.imgMic;
        mic.performClick();
        idleUntil(() -> HiCamera.soundHeard("HICM-000001-SATRZ") > 0);
        mic.performClick();
        idleUntil(() -> played.get() > 0);
        int heard = HiCamera.soundHeard("HICM-000001-SATRZ");
        Thread.sleep(200);
        assertEquals(heard, HiCamera.soundHeard("HICM-000001-SATRZ"));
    }

    // Left for another app and come back to, the live view closes, as on every return but from its own screens.
    @Test
    public void liveViewComeBackToFromAnotherAppCloses() throws Exception {
        ActivityUserHicameraUseLiveScreen live = liveView();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(live);
        phone.callActivityOnStop(live);
        phone.callActivityOnRestart(live);
        phone.callActivityOnStart(live);
        phone.callActivityOnResume(live);
        assertTrue(live.isFinishing());
        assertEquals(-77, shadowOf(live).getResultCode());
        phone.callActivityOnPause(live);
        phone.callActivityOnStop(live);
        phone.callActivityOnDestroy(live);
    }

    /** The views under this one that have none under them. */
    private static void leaves(View view, java.util.List<View> found) {
        if (!(view instanceof android.view.ViewGroup) || ((android.view.ViewGroup) view).getChildCount() == 0) found.add(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            leaves(((android.view.ViewGroup) view).getChildAt(i), found);
    }

    // Each page of the live view's control pager shows every one of its controls whole, in reach of a finger.
    @Test
    public void eachControlPageShowsAllItsControls() throws Exception {
        ActivityUserHicameraUseLiveScreen live = liveView();
        androidx.viewpager.widget.ViewPager pager = live.findViewById(R.id.viewpager_user_hicamera_use_livescreen);
        for (int page = 0; page < live.pageViews.size(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            java.util.List<View> controls = new java.util.ArrayList<>();
            leaves(live.pageViews.get(page), controls);
            for (View control : controls) {
                android.graphics.Rect shown = new android.graphics.Rect();
                String name = page + ": " + (control instanceof TextView ? ((TextView) control).getText() : control.getContentDescription());
                assertTrue(name, control.getGlobalVisibleRect(shown) && control.getHeight() > 0
                        && shown.width() == control.getWidth() && shown.height() == control.getHeight());
            }
        }
    }

    // The person the camera reports (its moving shape) is boxed on the picture, and the pager, the
    // picture, the tools and the page buttons all show on the one screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void livePictureBoxesThePersonAndEveryButtonShows() throws Exception {
        ActivityUserHicameraUseLiveScreen live = liveView();
        View picture = live.findViewById(R.id.himonitorMedia_user_hicamera_use_livescreen);
        View boxes = live.findViewById(R.id.humanRectView_user_hicamera_use_livescreen);
        Bitmap drawn = Bitmap.createBitmap(boxes.getWidth(), boxes.getHeight(), Bitmap.Config.ARGB_8888);
        Rect box = new Rect();
        idleUntil(() -> {
            drawn.eraseColor(0);
            boxes.draw(new Canvas(drawn));
            box.setEmpty();
            for (int y = 0; y < drawn.getHeight(); y++)
                for (int x = 0; x < drawn.getWidth(); x++)
                    if (drawn.getPixel(x, y) == Color.GREEN)
                        box.union(x, y, x + 1, y + 1);
            return !box.isEmpty();
        });
        int[] at = new int[2], pictureAt = new int[2];
        boxes.getLocationOnScreen(at);
        picture.getLocationOnScreen(pictureAt);
        box.offset(at[0], at[1]);
        Rect shown = new Rect(pictureAt[0], pictureAt[1], pictureAt[0] + picture.getWidth(), pictureAt[1] + picture.getHeight());
        assertTrue(box + " on " + shown, picture.getHeight() > 0 && shown.contains(box));
        for (int id : new int[]{R.id.viewpager_user_hicamera_use_livescreen, R.id.himonitorMedia_user_hicamera_use_livescreen,
                R.id.btnPlay_user_hicamera_use_livescreen, R.id.btnSound_user_hicamera_use_livescreen,
                R.id.btnSnapshot_user_hicamera_use_livescreen, R.id.btnPlayback_user_hicamera_use_livescreen,
                R.id.imgdot01_user_hicamera_use_livescreen, R.id.imgdot02_user_hicamera_use_livescreen,
                R.id.imgdot03_user_hicamera_use_livescreen, R.id.imgdot04_user_hicamera_use_livescreen,
                R.id.imgdot05_user_hicamera_use_livescreen, R.id.btnLogo_user_hicamera_use_livescreen}) {
            View v = live.findViewById(id);
            assertTrue(v.getContentDescription() + " " + id, v.getGlobalVisibleRect(shown) && v.getHeight() > 0
                    && shown.width() == v.getWidth() && shown.height() == v.getHeight());
        }
    }

    /** The live view's playback list, showing the last day's recordings (at least two). */
    private static ActivityUserHicameraUsePlaybackList lastDayRecordings() throws Exception {
        ActivityUserHicameraUseLiveScreen live = liveView();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        live.findViewById(R.id.btnPlayback_user_hicamera_use_livescreen).performClick();
        ActivityUserHicameraUsePlaybackList list = next(live, ActivityUserHicameraUsePlaybackList.class);
        list.onContextItemSelected(new RoboMenuItem(2));   // the last day
        ListView rows = list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
        idleUntil(() -> rows.getAdapter().getCount() >= 2);
        return list;
    }

    /** The playback list reads the camera's list on its other list commands (16701, 16685) as well: each adds a day's three. */
    @Test
    public void playbackListReadsTheOtherListCommands() throws Exception {
        ActivityUserHicameraUsePlaybackList list = lastDayRecordings();
        ListView rows = list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
        int shown = rows.getAdapter().getCount();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -3);
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        long from = day.getTimeInMillis(), to = from + 24 * 3600 * 1000L - 1000; // its 08:00, 12:30 and 19:45
        list.camera.sendIOCtrl(16701, com.velrevia.content.VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, from, to, (byte) 0, 1));
        idleUntil(() -> rows.getAdapter().getCount() == shown + 3);
        list.camera.sendIOCtrl(16685, com.velrevia.content.VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, from, to, (byte) 0, 1));
        idleUntil(() -> rows.getAdapter().getCount() == shown + 6);
    }

    @Test
    public void recordingOfTheLastDayPlaysDownloadsAndLandsInTheVideoLibrary() throws Exception {
        ActivityUserHicameraUsePlaybackList list = lastDayRecordings();
        ListView rows = list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
        // One recording of each of the day's three times, in the order of the hour it is now (one
        // still being recorded is listed once it ends): two of 2 min and one of 90 s, in MB. The
        // first of 2 min is played and downloaded.
        java.util.List<String> sizes = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            sizes.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtSize_item_hicamera_playback)).getText().toString());
        int longest = sizes.indexOf("2MB");
        sizes.sort(null);
        assertTrue(sizes.toString(), java.util.List.of("[1MB, 2MB, 2MB]", "[1MB, 2MB]", "[2MB, 2MB]").contains(sizes.toString()));
        View row = rows.getAdapter().getView(longest, null, rows);

        shadowOf(rows).performItemClick(longest);
        ActivityUserHicameraUsePlaybackPlay play = next(list, ActivityUserHicameraUsePlaybackPlay.class);
        SeekBar position = play.findViewById(R.id.seekbarPos_user_hicamera_use_playback_play);
        idleUntil(() -> position.getProgress() > 0);

        // Downloaded from the row's menu, converted and written into the phone's video library.
        ShadowContentResolver resolver = shadowOf(list.getContentResolver());
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // The first insert into the library takes id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), video);
        list.onContextItemSelected(new RoboMenuItem(10) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, longest, 0);
            }
        });
        idleUntil(() -> "成功產生影片檔案".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(120 * 20000, video.size());
        assertEquals("Movies/Satrizon/Camera/HICM-000001-SATRZ",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.RELATIVE_PATH));
    }

    // Back on the playback list from a recording's player, a recording is downloaded.
    @Test
    public void recordingDownloadsAfterComingBackFromItsPlayer() throws Exception {
        ActivityUserHicameraUsePlaybackList list = lastDayRecordings();
        ListView rows = list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
        shadowOf(rows).performItemClick(0);
        Intent toPlay = shadowOf(list).getNextStartedActivity();
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(list);
        phone.callActivityOnStop(list);
        shadowOf(list).receiveResult(toPlay, Activity.RESULT_CANCELED, null);
        phone.callActivityOnRestart(list);
        phone.callActivityOnStart(list);
        phone.callActivityOnResume(list);

        shadowOf(list.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
        View row = rows.getAdapter().getView(0, null, rows);
        list.onContextItemSelected(new RoboMenuItem(10) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        idleUntil(() -> "成功產生影片檔案".equals(ShadowToast.getTextOfLatestToast()));
    }

    // A recording's player left for a moment (paused) and come back to plays on: its time moves again.
    @Test
    public void recordingPlaysOnWhenItsPlayerIsLeftAndComeBackTo() throws Exception {
        ActivityUserHicameraUsePlaybackList list = lastDayRecordings();
        shadowOf((ListView) list.findViewById(R.id.listviewMain_user_hicamera_use_playback_list)).performItemClick(0);
        ActivityUserHicameraUsePlaybackPlay play = next(list, ActivityUserHicameraUsePlaybackPlay.class);
        TextView time = play.findViewById(R.id.txtPlayTime_user_hicamera_use_playback_play);
        idleUntil(() -> time.getText().length() > 0);
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(play);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String left = time.getText().toString();
        phone.callActivityOnResume(play);
        idleUntil(() -> !time.getText().toString().equals(left));
        phone.callActivityOnPause(play); // its playback stops before the next test
    }

    // The playback list's timeline is measured at its bar's height, with no size-state bits.
    @Test
    public void timelineBarIsMeasuredAtItsHeight() throws Exception {
        ActivityUserHicameraUsePlaybackList list = lastDayRecordings();
        list.findViewById(R.id.imgTimePlay_user_hicamera_use_playback_list).performClick();
        ActivityUserHicameraUsePlaybackTimePlay timeline = next(list, ActivityUserHicameraUsePlaybackTimePlay.class);
        View bar = timeline.findViewById(R.id.viewPlaybackBar_user_hicamera_use_playback_timeplay);
        idleUntil(() -> bar.getHeight() > 0);
        assertEquals(bar.getHeight(), bar.getMeasuredHeightAndState());
    }

    // A timeline bar in hourly mode keeps its hourly width when its margins are set again.
    @Test
    public void hourlyTimelineBarKeepsItsWidthWhenItsMarginsAreSet() {
        ViewPlaybackBar bar = new ViewPlaybackBar(RuntimeEnvironment.getApplication(), null);
        bar.setBarMode(1);
        bar.measure(0, 0);
        int hourly = bar.getMeasuredWidth();
        bar.setSpaceDistance(bar.getSpaceDistance());
        bar.measure(0, 0);
        assertEquals(hourly, bar.getMeasuredWidth());
    }

    @Test
    public void rtspViewShowsTheStreamOfTheOnvifCamera() throws Exception {
        // From the main page's menu (攝影機測試), the first scan with a login lists the ONVIF camera.
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        main.onContextItemSelected(new RoboMenuItem(2));
        ActivityTestOnvifCamList scan = next(main, ActivityTestOnvifCamList.class);
        ((EditText) scan.findViewById(R.id.editUser_test_onvifcam_list)).setText("admin");
        ((EditText) scan.findViewById(R.id.editPassword_test_onvifcam_list)).setText("admin");
        scan.findViewById(R.id.btnScan_test_onvifcam_list).performClick();
        ListView found = scan.findViewById(R.id.listviewMain_test_onvifcam_list);
        // The scan waits for the probe's answers under its spinner, which closes as the scan
        // completes, with the camera listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, found.getAdapter().getCount());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("127.0.0.1", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        ActivityTestOnvifCamMedia media = next(scan, ActivityTestOnvifCamMedia.class);
        java.lang.reflect.Field render = ActivityTestOnvifCamMedia.class.getDeclaredField("glRender");
        render.setAccessible(true);
        FFGLRender view = (FFGLRender) render.get(media);
        idleUntil(view::isBufferAvailable);
    }
}
