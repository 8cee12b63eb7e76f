/*
 * Lets the user pick the weekdays of a schedule as a bit mask and hands the mask back to the
 * calling activity, while keeping a network session open that can end the screen. onCreate reads
 * the node, kind, starting mask and device from the intent, draws the seven checkboxes and routes
 * every tap to dayClickListener, which flips one bit and redraws through updateCheckBoxes.
 * onResume connects NetClient with recvListener on the first resume only, and onPause disconnects,
 * so a later resume finishes the screen with result -77 instead of reconnecting. Back returns the
 * mask with RESULT_OK, while two kinds of received message raise an alert whose button finishes
 * with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

public class ActivityUserLCBoxSchedule2SelectWeek extends Activity {

    /**
     * Session node taken from the NODE extra; it is passed to connect when kind is non-zero, and
     * its timestamp is matched against incoming record ids.
     */
    GuardedConnection.SessionData node;

    /**
     * Value of the KIND extra, 0 when absent; it chooses how onResume connects and is also the
     * only recvLength the listener accepts.
     */
    private int kind;

    // bit mask: 0x01 = Sunday, 0x02 = Monday ... 0x40 = Saturday
    private byte weekdays;
    /**
     * Optional DEVICE extra; when present its macAddress is sent on connect, and both its sequence
     * and macAddress must match a type-118 message.
     */
    private DeviceRecord device;

    /**
     * False until the first onResume; any later resume means the screen was paused and its
     * connection dropped.
     */
    private boolean resumed;

    /**
     * -1 until onConfigurationChanged records an orientation.
     */
    private int orientation = -1;

    /**
     * Checkbox images for each day; updateCheckBoxes sets their checked or unchecked drawable from
     * the mask bits.
     */
    ImageView monCheckBox;
    ImageView tueCheckBox;
    ImageView wedCheckBox;
    ImageView thuCheckBox;
    ImageView friCheckBox;
    ImageView satCheckBox;
    ImageView sunCheckBox;

    private DialogManager dialog;

    private Receive_Foreground foreground;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {

        // Narrows incoming packets down to two message types that both end in the same disconnect
        // alert; every other packet is dropped without a response.
        @Override
        public void onRecv(byte[] recvBytes, GuardedConnection.SessionData nodeInfo, int recvLength, int session) {

            // Only packets whose recvLength equals kind go on; for kinds 1 and 3 a null nodeInfo
            // also drops the packet.
            if (recvLength != kind)
                return;
            if (recvLength == 1 && nodeInfo == null)
                return;
            if (recvLength == 3 && nodeInfo == null)
                return;

            // Byte 1 must be 0, and byte 2 then picks the type, 126 or 118; any other value falls
            // through and is ignored.
            if (recvBytes[1] == 0) {
                if (recvBytes[2] == 126) {
                    // Type 126 is handled only in kind 2, and it reads node.timestamp, so a caller
                    // passing KIND 2 must also pass NODE.
                    if (kind != 2)
                        return;
                    NetMessage recvMessage = new NetMessage(recvBytes);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(recvMessage.buffer);

                    // Only a stage-1 record whose id equals the intent node's timestamp raises the
                    // alert; with node.timestamp 500, a record with id 501 is ignored.
                    if (record.stage != 1)
                        return;

                    if (record.id != node.timestamp)
                        return;

                    // Any progress dialog is closed first; only the negative button is wired, to
                    // dialogClickListener, and the message is the disconnect text with (4)
                    // appended.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogClickListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    return;
                }
                if (recvBytes[2] == 118) {

                    NetMessage recvMessage = new NetMessage(recvBytes);
                    NetMessage.FlagBlock flag = new NetMessage.FlagBlock();
                    flag.fromBytes(recvMessage.buffer);

                    // Only flag 0 counts. It also needs a device whose sequence and macAddress match
                    // the header's experience and sequence fields.
                    if (flag.flag != 0)
                        return;

                    if (device == null)
                        return;

                    // The header's sessionId is compared with device.sequence and its timestamp
                    // with device.macAddress; without a DEVICE extra no type-118 packet can raise
                    // the alert.
                    if (device.sequence != flag.header.sessionId)
                        return;

                    if (device.macAddress != flag.header.timestamp)
                        return;

                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogClickListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    return;

                }
            }
        }

        // Large data transfers are not acted on by this screen.
        @Override
        public void onLargeDataRecv(String filename, int envirronment, byte[] datas) {
        }
    };

    /**
     * Shared by every checkbox image, every day row and the back arrow; a day's image and row
     * share one case, so tapping either toggles the same bit.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgBack_user_lcbox_schedule2_selectweek:
                    onBackPressed();
                    break;
                case R.id.imgWeekMon_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekMon_user_lcbox_schedule2_selectweek:
                    // Each day case flips one bit and redraws: with weekdays 0x03 (Sunday and
                    // Monday), a Monday tap clears 0x02 and leaves 0x01, and a second tap sets it
                    // again, giving 0x03. Bit 0x80 is never touched and is returned as it came.
                    if ((weekdays & 0x02) > 0)
                        weekdays = (byte) (weekdays & ~0x02);
                    else
                        weekdays = (byte) (weekdays | 0x02);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekTus_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekTus_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x04) > 0)
                        weekdays = (byte) (weekdays & ~0x04);
                    else
                        weekdays = (byte) (weekdays | 0x04);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekWed_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekWed_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x08) > 0)
                        weekdays = (byte) (weekdays & ~0x08);
                    else
                        weekdays = (byte) (weekdays | 0x08);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekThu_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekThu_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x10) > 0)
                        weekdays = (byte) (weekdays & ~0x10);
                    else
                        weekdays = (byte) (weekdays | 0x10);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekFri_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekFri_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x20) > 0)
                        weekdays = (byte) (weekdays & ~0x20);
                    else
                        weekdays = (byte) (weekdays | 0x20);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekSat_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekSat_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x40) > 0)
                        weekdays = (byte) (weekdays & ~0x40);
                    else
                        weekdays = (byte) (weekdays | 0x40);
                    updateCheckBoxes();
                    break;
                case R.id.imgWeekSun_user_lcbox_schedule2_selectweek:
                case R.id.llayoutWeekSun_user_lcbox_schedule2_selectweek:
                    if ((weekdays & 0x01) > 0)
                        weekdays = (byte) (weekdays & ~0x01);
                    else
                        weekdays = (byte) (weekdays | 0x01);
                    updateCheckBoxes();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Redraws all seven boxes from the current mask, so it runs after each toggle and once in
     * onCreate to show the incoming WEEKDAY value; a negative byte does not matter because each
     * test masks a single low bit.
     */
    private void updateCheckBoxes() {
        if ((weekdays & 0x02) > 0)
            monCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            monCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x04) > 0)
            tueCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            tueCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x08) > 0)
            wedCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            wedCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x10) > 0)
            thuCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            thuCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x20) > 0)
            friCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            friCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x40) > 0)
            satCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            satCheckBox.setImageResource(R.drawable.img_checkbox1_u);
        if ((weekdays & 0x01) > 0)
            sunCheckBox.setImageResource(R.drawable.img_checkbox2_c);
        else
            sunCheckBox.setImageResource(R.drawable.img_checkbox1_u);
    }


    /**
     * Ends the screen with result code -77 and no data intent, so the caller gets no WEEKDAY extra
     * on this path; onResume uses the same code on a second resume.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            setResult(-77);
            finish();
        }
    };


    /**
     * Reached from the system back key and from the back arrow via dayClickListener; it is the
     * only path that returns the selection.
     */
    @Override
    public void onBackPressed() {

        Intent data = new Intent();

        // Stored as a byte extra, so the caller must read it with getByteExtra; Monday through
        // Friday gives 0x3E.
        data.putExtra("WEEKDAY", weekdays);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (orientation != config.orientation) {
            orientation = config.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lcbox_schedule2_selectweek);
        AppLogger.logInfo("ActivityUserLCBoxSchedule2SelectWeek", "onCreate");

        dialog = new DialogManager(this);
        foreground = new Receive_Foreground(this);

        // Missing extras give a null node and device, kind 0, and a mask of 0 with no days
        // checked.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        weekdays = getIntent().getByteExtra("WEEKDAY", (byte) 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        resumed = false;

        monCheckBox = (ImageView) findViewById(R.id.imgWeekMon_user_lcbox_schedule2_selectweek);
        tueCheckBox = (ImageView) findViewById(R.id.imgWeekTus_user_lcbox_schedule2_selectweek);
        wedCheckBox = (ImageView) findViewById(R.id.imgWeekWed_user_lcbox_schedule2_selectweek);
        thuCheckBox = (ImageView) findViewById(R.id.imgWeekThu_user_lcbox_schedule2_selectweek);
        friCheckBox = (ImageView) findViewById(R.id.imgWeekFri_user_lcbox_schedule2_selectweek);
        satCheckBox = (ImageView) findViewById(R.id.imgWeekSat_user_lcbox_schedule2_selectweek);
        sunCheckBox = (ImageView) findViewById(R.id.imgWeekSun_user_lcbox_schedule2_selectweek);
        LinearLayout mon = (LinearLayout) findViewById(R.id.llayoutWeekMon_user_lcbox_schedule2_selectweek);
        LinearLayout tue = (LinearLayout) findViewById(R.id.llayoutWeekTus_user_lcbox_schedule2_selectweek);
        LinearLayout wed = (LinearLayout) findViewById(R.id.llayoutWeekWed_user_lcbox_schedule2_selectweek);
        LinearLayout thu = (LinearLayout) findViewById(R.id.llayoutWeekThu_user_lcbox_schedule2_selectweek);
        LinearLayout fri = (LinearLayout) findViewById(R.id.llayoutWeekFri_user_lcbox_schedule2_selectweek);
        LinearLayout sat = (LinearLayout) findViewById(R.id.llayoutWeekSat_user_lcbox_schedule2_selectweek);
        LinearLayout sun = (LinearLayout) findViewById(R.id.llayoutWeekSun_user_lcbox_schedule2_selectweek);
        ImageView back = (ImageView) findViewById(R.id.imgBack_user_lcbox_schedule2_selectweek);

        // Shows the incoming mask before any listener is attached.
        updateCheckBoxes();

        // Both the image and its surrounding row are made clickable, so a tap anywhere on a day's
        // row reaches dayClickListener.
        monCheckBox.setClickable(true);
        monCheckBox.setOnClickListener(dayClickListener);
        tueCheckBox.setClickable(true);
        tueCheckBox.setOnClickListener(dayClickListener);
        wedCheckBox.setClickable(true);
        wedCheckBox.setOnClickListener(dayClickListener);
        thuCheckBox.setClickable(true);
        thuCheckBox.setOnClickListener(dayClickListener);
        friCheckBox.setClickable(true);
        friCheckBox.setOnClickListener(dayClickListener);
        satCheckBox.setClickable(true);
        satCheckBox.setOnClickListener(dayClickListener);
        sunCheckBox.setClickable(true);
        sunCheckBox.setOnClickListener(dayClickListener);

        mon.setClickable(true);
        mon.setOnClickListener(dayClickListener);
        tue.setClickable(true);
        tue.setOnClickListener(dayClickListener);
        wed.setClickable(true);
        wed.setOnClickListener(dayClickListener);
        thu.setClickable(true);
        thu.setOnClickListener(dayClickListener);
        fri.setClickable(true);
        fri.setOnClickListener(dayClickListener);
        sat.setClickable(true);
        sat.setOnClickListener(dayClickListener);
        sun.setClickable(true);
        sun.setOnClickListener(dayClickListener);

        back.setClickable(true);
        back.setOnClickListener(dayClickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes what onResume set up; because resumed stays true, the next onResume finishes the
        // screen rather than reconnecting.
        NetClient.getInstance().disconnect();
        foreground.unregister();

        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second resume finishes with -77, since the connection was dropped in onPause and is
        // not reopened here.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        // Registered on each connecting resume and unregistered in onPause, so the two calls stay
        // paired.
        foreground.register();

        // A non-zero kind connects with the node from the intent. With a device, its macAddress is
        // passed as the single data value.
        if (kind != 0) {

            if (device != null) {
                long[] data = new long[1];
                data[0] = device.macAddress;
                NetClient.getInstance().connect(getApplicationContext(), node, kind, data, recvListener, null);
            } else {
                NetClient.getInstance().connect(getApplicationContext(), node, kind, recvListener, null);
            }

        } else {

            // With kind 0 a new empty SessionData is used in place of the intent node, and no
            // device data is sent.
            GuardedConnection.SessionData emptyNode = new GuardedConnection.SessionData();

            NetClient.getInstance().connect(getApplicationContext(), emptyNode, 0, recvListener, null);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
