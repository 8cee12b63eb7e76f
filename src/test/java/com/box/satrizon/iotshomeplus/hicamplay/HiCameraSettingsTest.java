package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddWifiList;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The camera's settings screens, opened from the live view of a camera in the list (start page
 * 2): two values of each, saved on the stand-in camera, read back when the screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class HiCameraSettingsTest {

    private ActivityUserHicameraUseSetting settings;

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the camera answer what the screen asked for. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The settings screen of the live view, from start page 2. */
    private void openSettings() throws Exception {
        openSettings(CameraViewsTest.liveView());
    }

    private void openSettings(ActivityUserHicameraUseLiveScreen live) throws Exception {
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        live.pageViews.get(0).findViewById(R.id.imgSetting_view_livescreen_page_setup).performClick();
        settings = next(live, ActivityUserHicameraUseSetting.class);
    }

    /** Opens a screen from its row of the settings screen, with the camera's values shown. */
    private <T extends Activity> T open(int row, Class<T> type) throws Exception {
        settings.findViewById(row).performClick();
        T screen = next(settings, type);
        settle();
        return screen;
    }

    private static void save(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        idleUntil(screen::isFinishing);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    @Test
    public void alarmSettingsReadBack() throws Exception {
        openSettings();
        int alarm = R.id.llayoutAlarm_user_hicamera_use_setting;
        int motion = R.id.sb_sensitivity_user_hicamera_use_setting_alarm_ext;
        int sound = R.id.seekbarSoundSensi_user_hicamera_use_setting_alarm_ext;
        Activity ext = open(alarm, ActivityUserHicameraUseSettingAlarmExt.class);
        ((ToggleButton) ext.findViewById(R.id.tbtnMotionDetection_user_hicamera_use_setting_alarm_ext)).setChecked(true);
        ((SeekBar) ext.findViewById(motion)).setProgress(59);
        ((SeekBar) ext.findViewById(sound)).setProgress(4);
        save(ext, R.id.imgSetup_user_hicamera_use_setting_alarm_ext);
        Activity ext2 = open(alarm, ActivityUserHicameraUseSettingAlarmExt.class);
        idleUntil(() -> ((SeekBar) ext2.findViewById(motion)).getProgress() == 59
                && ((SeekBar) ext2.findViewById(sound)).getProgress() == 4);

        int human = R.id.llayoutHuman_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingHuman person = open(human, ActivityUserHicameraUseSettingHuman.class);
        person.humanToggle.setChecked(true);
        person.linkSpinner.setSelection(1);
        save(person, R.id.imgSetup_user_hicamera_use_setting_human);
        ActivityUserHicameraUseSettingHuman person2 = open(human, ActivityUserHicameraUseSettingHuman.class);
        idleUntil(() -> person2.humanToggle.isChecked() && person2.linkSpinner.getSelectedItemPosition() == 1);

        // The alarm sound's time and type are chosen on their own screens.
        int action = R.id.llayoutAlarmAction_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingAlarmAction act = open(action, ActivityUserHicameraUseSettingAlarmAction.class);
        act.findViewById(R.id.tbtnAlarmSound_user_hicamera_use_setting_alarmaction).performClick();
        act.findViewById(R.id.llayoutAlarmSoundTime_user_hicamera_use_setting_alarmaction).performClick();
        Intent toTime = shadowOf(act).getNextStartedActivity();
        Activity time = Robolectric.buildActivity(ActivityUserHicameraUseSettingAlarmActionSoundTime.class, toTime).setup().get();
        time.findViewById(R.id.llayoutSec20_user_hicamera_use_setting_alarmaction_soundtime).performClick();
        shadowOf(act).receiveResult(toTime, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        act.findViewById(R.id.llayoutAlarmSoundType_user_hicamera_use_setting_alarmaction).performClick();
        Intent toType = shadowOf(act).getNextStartedActivity();
        Activity type = Robolectric.buildActivity(ActivityUserHicameraUseSettingAlarmActionSoundType.class, toType).setup().get();
        type.findViewById(R.id.llayoutSoundDog_user_hicamera_use_setting_alarmaction_soundtype).performClick();
        shadowOf(act).receiveResult(toType, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        act.sdRecToggle.setChecked(true);
        save(act, R.id.imgSetup_user_hicamera_use_setting_alarmaction);
        ActivityUserHicameraUseSettingAlarmAction act2 = open(action, ActivityUserHicameraUseSettingAlarmAction.class);
        idleUntil(() -> "20秒".equals(text(act2, R.id.txtAlarmSoundTime_user_hicamera_use_setting_alarmaction)));
        assertEquals("犬吠", text(act2, R.id.txtAlarmSoundType_user_hicamera_use_setting_alarmaction));
        assertTrue(act2.sdRecToggle.isChecked());

        int schedule = R.id.llayoutRecoedSchedule_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingSchedule rec = open(schedule, ActivityUserHicameraUseSettingSchedule.class);
        rec.recordEnableToggle.setChecked(true);
        rec.scheduleToggle.setChecked(true);
        rec.durationBar.setProgress(45);
        save(rec, R.id.imgSetup_user_hicamera_use_setting_schedule);
        ActivityUserHicameraUseSettingSchedule rec2 = open(schedule, ActivityUserHicameraUseSettingSchedule.class);
        idleUntil(() -> rec2.durationBar.getProgress() == 45 && rec2.scheduleToggle.isChecked());
        // The schedule stays as chosen when recording is switched off.
        rec2.recordEnableToggle.setChecked(false);
        save(rec2, R.id.imgSetup_user_hicamera_use_setting_schedule);
        ActivityUserHicameraUseSettingSchedule rec3 = open(schedule, ActivityUserHicameraUseSettingSchedule.class);
        idleUntil(() -> rec3.durationBar.getProgress() == 45 && !rec3.recordEnableToggle.isChecked() && rec3.scheduleToggle.isChecked());
    }

    /** The older model's alarm screen. */
    @Test
    public void olderModelAlarmSettingsReadBack() throws Exception {
        openSettings(CameraViewsTest.liveView("HICM-000003-SATRZ", 7003));
        int alarm = R.id.llayoutAlarm_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingAlarm old = open(alarm, ActivityUserHicameraUseSettingAlarm.class);
        old.motionDetectionToggle.setChecked(true);
        old.sensitivitySpinner.setSelection(1);
        old.soundSensiSeekBar.setProgress(6);
        save(old, R.id.imgSetup_user_hicamera_use_setting_alarm);
        ActivityUserHicameraUseSettingAlarm old2 = open(alarm, ActivityUserHicameraUseSettingAlarm.class);
        idleUntil(() -> old2.sensitivitySpinner.getSelectedItemPosition() == 1 && old2.soundSensiSeekBar.getProgress() == 6);
    }

    @Test
    public void connectionSettingsReadBack() throws Exception {
        openSettings();
        int setIp = R.id.llayoutIP_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingSetIP ip = open(setIp, ActivityUserHicameraUseSettingSetIP.class);
        ip.dhcpSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        setText(ip, R.id.editIP_user_hicamera_use_setting_setip, "300.1.1.1");
        setText(ip, R.id.editSubmask_user_hicamera_use_setting_setip, "255.255.255.0");
        setText(ip, R.id.editGateway_user_hicamera_use_setting_setip, "192.168.7.1");
        setText(ip, R.id.editDNS1_user_hicamera_use_setting_setip, "192.168.7.1");
        setText(ip, R.id.editDNS2_user_hicamera_use_setting_setip, "8.8.8.8");
        // The manual fields are checked: an address out of range is refused and nothing is sent.
        ip.findViewById(R.id.imgSetup_user_hicamera_use_setting_setip).performClick();
        assertEquals("IP格式不合法", ShadowToast.getTextOfLatestToast());
        assertFalse(ip.isFinishing());
        setText(ip, R.id.editIP_user_hicamera_use_setting_setip, "192.168.7.20");
        save(ip, R.id.imgSetup_user_hicamera_use_setting_setip);
        // The camera's information shows the address it now has.
        Activity info = open(R.id.llayoutInformation_user_hicamera_use_setting, ActivityUserHicameraUseSettingInformation.class);
        idleUntil(() -> "192.168.7.20".equals(text(info, R.id.txtIP_user_hicamera_use_setting_information)));
        assertEquals("255.255.255.0", text(info, R.id.txtSubnetMask_user_hicamera_use_setting_information));
        // Back on automatic, the camera (the first, 127.0.0.1) takes its own address again.
        ActivityUserHicameraUseSettingSetIP auto = open(setIp, ActivityUserHicameraUseSettingSetIP.class);
        idleUntil(() -> auto.dhcpSpinner.getSelectedItemPosition() == 1);
        auto.dhcpSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        save(auto, R.id.imgSetup_user_hicamera_use_setting_setip);
        Activity info2 = open(R.id.llayoutInformation_user_hicamera_use_setting, ActivityUserHicameraUseSettingInformation.class);
        idleUntil(() -> "127.0.0.1".equals(text(info2, R.id.txtIP_user_hicamera_use_setting_information)));
        assertEquals("255.0.0.0", text(info2, R.id.txtSubnetMask_user_hicamera_use_setting_information));
        // Rows the screens hide for this camera are gone, label and value: the settings' source,
        // the information's vendor, version and MAC rows, the alarm action's push sound and name.
        assertFalse(settings.findViewById(R.id.spinSource_user_hicamera_use_setting).isShown());
        for (int hidden : new int[] {R.id.txtVendor_user_hicamera_use_setting_information,
                R.id.txtSWVersion_user_hicamera_use_setting_information, R.id.txtWifiMac_user_hicamera_use_setting_information}) {
            assertFalse(info.findViewById(hidden).isShown());
        }
        Activity action = open(R.id.llayoutAlarmAction_user_hicamera_use_setting, ActivityUserHicameraUseSettingAlarmAction.class);
        assertFalse(action.findViewById(R.id.tbtnNotificationSound_user_hicamera_use_setting_alarmaction).isShown());
        assertFalse(action.findViewById(R.id.editNotifyName_user_hicamera_use_setting_alarmaction).isShown());

        int email = R.id.llayoutEMail_user_hicamera_use_setting;
        Activity mail = open(email, ActivityUserHicameraUseSettingEMail.class);
        setText(mail, R.id.editSMTP_user_hicamera_use_setting_email, "smtp.home.example");
        // A cleared port sends nothing and the screen stays.
        setText(mail, R.id.editSMTPPort_user_hicamera_use_setting_email, "");
        mail.findViewById(R.id.imgSetup_user_hicamera_use_setting_email).performClick();
        assertFalse(mail.isFinishing());
        setText(mail, R.id.editSMTPPort_user_hicamera_use_setting_email, "587");
        save(mail, R.id.imgSetup_user_hicamera_use_setting_email);
        Activity mail2 = open(email, ActivityUserHicameraUseSettingEMail.class);
        idleUntil(() -> "smtp.home.example".equals(text(mail2, R.id.editSMTP_user_hicamera_use_setting_email)));
        assertEquals("587", text(mail2, R.id.editSMTPPort_user_hicamera_use_setting_email));

        int ftp = R.id.llayoutFTP_user_hicamera_use_setting;
        Activity file = open(ftp, ActivityUserHicameraUseSettingFTP.class);
        setText(file, R.id.editFTP_user_hicamera_use_setting_ftp, "ftp.home.example");
        setText(file, R.id.editFPTPPort_user_hicamera_use_setting_ftp, "2121");
        save(file, R.id.imgSetup_user_hicamera_use_setting_ftp);
        Activity file2 = open(ftp, ActivityUserHicameraUseSettingFTP.class);
        idleUntil(() -> "ftp.home.example".equals(text(file2, R.id.editFTP_user_hicamera_use_setting_ftp)));
        assertEquals("2121", text(file2, R.id.editFPTPPort_user_hicamera_use_setting_ftp));

        // A network the camera sees, picked from its list, with its password.
        int wifi = R.id.llayoutWIFI_user_hicamera_use_setting;
        Activity net = open(wifi, ActivityUserHicameraUseSettingWifi.class);
        net.findViewById(R.id.llayoutWIFI_user_hicamera_use_setting_wifi).performClick();
        Intent toList = shadowOf(net).getNextStartedActivity();
        // The list asks the camera when created and fills on the camera's thread; it is shown
        // once filled, as over a real link, where the answer takes longer than the first drawing.
        ActivityController<ActivityUserHicameraAddWifiList> listing = Robolectric.buildActivity(ActivityUserHicameraAddWifiList.class, toList).create();
        ListView networks = listing.get().findViewById(R.id.listviewMain_user_common_list);
        for (int i = 0; i < 100 && networks.getAdapter().getCount() < 2; i++)
            Thread.sleep(10);
        Thread.sleep(50);
        Activity list = listing.start().resume().visible().get();
        assertEquals(2, networks.getAdapter().getCount());
        shadowOf(networks).performItemClick(1);
        shadowOf(net).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        setText(net, R.id.editPassword_user_hicamera_use_setting_wifi, "garage-key");
        save(net, R.id.imgSetup_user_hicamera_use_setting_wifi);
        assertEquals(Activity.RESULT_OK, shadowOf(net).getResultCode());
        Activity net2 = open(wifi, ActivityUserHicameraUseSettingWifi.class);
        idleUntil(() -> "Garage".equals(text(net2, R.id.txtSSID_user_hicamera_use_setting_wifi)));
        assertEquals("garage-key", text(net2, R.id.editPassword_user_hicamera_use_setting_wifi));
    }

    @Test
    public void systemSettingsReadBack() throws Exception {
        openSettings();
        int audio = R.id.llayoutAudio_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingAudio sound = open(audio, ActivityUserHicameraUseSettingAudio.class);
        sound.inVolumeSeekBar.setProgress(41);
        sound.outVolumeSeekBar.setProgress(7);
        save(sound, R.id.imgSetup_user_hicamera_use_setting_audio);
        ActivityUserHicameraUseSettingAudio sound2 = open(audio, ActivityUserHicameraUseSettingAudio.class);
        idleUntil(() -> sound2.inVolumeSeekBar.getProgress() == 41 && sound2.outVolumeSeekBar.getProgress() == 7);

        // Timed reboot is on the system screen.
        int system = R.id.llayoutSystem_user_hicamera_use_setting;
        Activity menu = open(system, ActivityUserHicameraUseSettingSystem.class);
        menu.findViewById(R.id.btnMenu01_user_common_menu).performClick();
        ActivityUserHicameraUseSettingTimerReboot reboot = next(menu, ActivityUserHicameraUseSettingTimerReboot.class);
        settle();
        reboot.enableToggle.setChecked(true);
        reboot.daySpinner.setSelection(3);
        reboot.hourSpinner.setSelection(4);
        save(reboot, R.id.imgSetup_user_hicamera_use_setting_timerreboot);
        menu.findViewById(R.id.btnMenu01_user_common_menu).performClick();
        ActivityUserHicameraUseSettingTimerReboot reboot2 = next(menu, ActivityUserHicameraUseSettingTimerReboot.class);
        idleUntil(() -> reboot2.daySpinner.getSelectedItemPosition() == 3 && reboot2.hourSpinner.getSelectedItemPosition() == 4);

        int ptz = R.id.llayoutPTZ_user_hicamera_use_setting;
        ActivityUserHicameraUseSettingInvPTZ inv = open(ptz, ActivityUserHicameraUseSettingInvPTZ.class);
        inv.invertHorizontalButton.setChecked(true);
        inv.smartTrackButton.setChecked(true);
        save(inv, R.id.imgSetup_user_hicamera_use_setting_invptz);
        ActivityUserHicameraUseSettingInvPTZ inv2 = open(ptz, ActivityUserHicameraUseSettingInvPTZ.class);
        idleUntil(() -> inv2.invertHorizontalButton.isChecked() && inv2.smartTrackButton.isChecked());

        // The card's size and free space; formatted, all of it is free.
        int sd = R.id.llayoutSDCard_user_hicamera_use_setting;
        int total = R.id.txtTotalSize_user_hicamera_use_setting_sdcard, free = R.id.txtFreeSize_user_hicamera_use_setting_sdcard;
        Activity card = open(sd, ActivityUserHicameraUseSettingSDCard.class);
        assertEquals("32768 MB", text(card, total));
        assertTrue(Integer.parseInt(text(card, free).split(" ")[0]) < 32768);
        card.findViewById(R.id.llayoutFormat_user_hicamera_use_setting_sdcard).performClick();
        idleUntil(() -> "32768 MB".equals(text(card, free)));
        card.onBackPressed();
        Activity card2 = open(sd, ActivityUserHicameraUseSettingSDCard.class);
        idleUntil(() -> "32768 MB".equals(text(card2, free)));

        // A wrong old password and a blank new one are refused; the new one is the camera's login afterwards.
        int password = R.id.llayoutChangePassword_user_hicamera_use_setting;
        Activity change = open(password, ActivityUserHicameraUseSettingChangePassword.class);
        setText(change, R.id.editOldPassword_user_hicamera_use_setting_changepassword, "admin0");
        setText(change, R.id.editNewPassword_user_hicamera_use_setting_changepassword, "door42");
        setText(change, R.id.editConfirmPassword_user_hicamera_use_setting_changepassword, "door42");
        change.findViewById(R.id.imgSetup_user_hicamera_use_setting_changepassword).performClick();
        assertEquals("原密碼不相符", ShadowToast.getTextOfLatestToast());
        setText(change, R.id.editOldPassword_user_hicamera_use_setting_changepassword, "admin");
        setText(change, R.id.editNewPassword_user_hicamera_use_setting_changepassword, "");
        setText(change, R.id.editConfirmPassword_user_hicamera_use_setting_changepassword, "");
        change.findViewById(R.id.imgSetup_user_hicamera_use_setting_changepassword).performClick();
        assertEquals("密碼請勿留空", ShadowToast.getTextOfLatestToast());
        setText(change, R.id.editNewPassword_user_hicamera_use_setting_changepassword, "door42");
        setText(change, R.id.editConfirmPassword_user_hicamera_use_setting_changepassword, "door42");
        change.findViewById(R.id.imgSetup_user_hicamera_use_setting_changepassword).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        try {
            assertEquals(4, loginState("door42"));
            assertEquals(3, loginState("admin"));
        } finally {
            // The camera's password back for the other tests.
            HiCamera camera = new HiCamera(RuntimeEnvironment.getApplication(), "HICM-000001-SATRZ", "admin", "door42");
            camera.connect();
            idleUntil(() -> camera.getConnectState() == 4);
            camera.sendIOCtrl(28934, VelreViaDefines.HI_P2P_SET_AUTH.parseContent(
                    VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, "admin", "admin"),
                    VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, "admin", "door42")));
            idleUntil(() -> "admin".equals(camera.getPassword()));
        }
    }

    /**
     * A camera's own values show on the first open of its screens: its video settings (which save
     * unchanged), sound, alarm, a clock that runs in its time zone, and its identity and address.
     */
    @Test
    public void cameraShowsItsOwnValuesOnFirstOpen() throws Exception {
        openSettings(CameraViewsTest.liveView("HICM-000002-SATRZ", 72));
        Activity video = open(R.id.llayoutVideo_user_hicamera_use_setting, ActivityUserHicameraUseSettingVideo.class);
        idleUntil(() -> "15".equals(text(video, R.id.editS1FPS_user_hicamera_use_setting_video)));
        assertEquals("2048 25 3 512 3", text(video, R.id.editMBitRate_user_hicamera_use_setting_video) + " "
                + text(video, R.id.editMFPS_user_hicamera_use_setting_video) + " " + text(video, R.id.editMQuality_user_hicamera_use_setting_video)
                + " " + text(video, R.id.editS1BitRate_user_hicamera_use_setting_video) + " " + text(video, R.id.editS1Quality_user_hicamera_use_setting_video));
        video.findViewById(R.id.imgSetup_user_hicamera_use_setting_video).performClick();
        for (int i = 0; i < 300 && !video.isFinishing(); i++) { // it closes a second after the camera's answer
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(video.isFinishing());

        ActivityUserHicameraUseSettingAudio sound = open(R.id.llayoutAudio_user_hicamera_use_setting, ActivityUserHicameraUseSettingAudio.class);
        idleUntil(() -> sound.inVolumeSeekBar.getProgress() == 49 && sound.outVolumeSeekBar.getProgress() == 79);
        ActivityUserHicameraUseSettingAlarm alarm = open(R.id.llayoutAlarm_user_hicamera_use_setting, ActivityUserHicameraUseSettingAlarm.class);
        idleUntil(() -> alarm.motionDetectionToggle.isChecked() && alarm.sensitivitySpinner.getSelectedItemPosition() == 0
                && alarm.soundSensiSeekBar.getProgress() == 49);
        Activity action = open(R.id.llayoutAlarmAction_user_hicamera_use_setting, ActivityUserHicameraUseSettingAlarmAction.class);
        idleUntil(() -> "5秒".equals(text(action, R.id.txtAlarmSoundTime_user_hicamera_use_setting_alarmaction)));

        // The camera's clock runs, showing the time of its zone (Taipei): opened again a second
        // later, it shows a later time.
        SimpleDateFormat taipei = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        taipei.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        long[] shown = new long[2];
        for (int i = 0; i < 2; i++) {
            Activity time = open(R.id.llayoutTime_user_hicamera_use_setting, ActivityUserHicameraUseSettingTime.class);
            idleUntil(() -> text(time, R.id.txtTime_user_hicamera_use_setting_time).length() > 0);
            shown[i] = taipei.parse(text(time, R.id.txtTime_user_hicamera_use_setting_time)).getTime();
            assertTrue(Math.abs(shown[i] - System.currentTimeMillis()) < 60000);
            assertEquals("GMT+08:00 台北", text(time, R.id.txtTimeZone_user_hicamera_use_setting_time));
            time.onBackPressed();
            Thread.sleep(1100);
        }
        assertTrue(shown[1] > shown[0]);

        Activity info = open(R.id.llayoutInformation_user_hicamera_use_setting, ActivityUserHicameraUseSettingInformation.class);
        idleUntil(() -> "127.0.0.2".equals(text(info, R.id.txtIP_user_hicamera_use_setting_information)));
        assertEquals("HICM-000002-SATRZ", text(info, R.id.txtDeviceID_user_hicamera_use_setting_information));
        assertEquals("IPC-A1", text(info, R.id.txtDeviceType_user_hicamera_use_setting_information));
    }

    /** The session state a login to the camera with this password ends in (4 in, 3 refused). */
    private static int loginState(String password) throws Exception {
        HiCamera camera = new HiCamera(RuntimeEnvironment.getApplication(), "HICM-000001-SATRZ", "admin", password);
        camera.connect();
        idleUntil(() -> camera.getConnectState() >= 3);
        return camera.getConnectState();
    }
}
