/*
 * Reconfigures a connected box from the phone: it connects through the NetClient singleton, reads
 * the box's settings in a fixed order, shows them in a form, and writes the edited Wi-Fi and SSID
 * blocks back. Work is split between setupRunnable, which resends the request for the current
 * setupStep on a fixed tick, and boxRecvListener, which parses each reply and advances setupStep.
 * The two share setupStep, retryCount, the done flags and the decoded settings objects. Reads run
 * from step 0 to step 8 (firmware version, LAN MAC, box id, status, network enable, Wi-Fi, LAN,
 * PPPoE, SSID); after that messageHandler fills the form and the loop idles at step 9. Pressing
 * next checks the form in applySettings, and confirming jumps to step 10, which sends the enable
 * flag, the Wi-Fi and SSID blocks, and then a completion command whose reply ends the session.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityUserMidwaySetup extends Activity {
    TextView versionText;
    EditTextByteLength ssidEdit, ssidPasswordEdit;
    EditTextByteLength wifiPasswordEdit;
    CheckBox ssidShowPassBox, enableNetBox, wifiBox, wifiShowPassBox;
    Button wifiNameButton;
    TextView macText, ipText, connectModeText;
    LinearLayout wifiContentLayout, enableNetLayout, wifiLayout, externalLayout;
    private DialogManager waitDialog;
    /**
     * Networks offered in the AP picker. Entries come from box replies of type 34, deduplicated by
     * name and channel, from the phone's own scan in scanWifiList, or from the extras the picker
     * returns.
     */
    public ArrayList<NetMessage.TimedRecord2> apList;
    /**
     * False only for the single brand and model pair tested in onCreate. When false, AP entries
     * sent by the box are ignored and the phone's own Wi-Fi scan fills apList.
     */
    private boolean scanSupported;
    /**
     * Starts as the NODE extra and is replaced by the session given to onConnectComplete. Its
     * timestamp is sent as the node address in step 4 and compared with the ids in status and
     * disconnect replies.
     */
    GuardedConnection.SessionData nodeInfo;
    /**
     * kind is the KIND extra. With 0 no connection is opened and next only cancels; any reply or
     * connect event whose retcode differs from kind is dropped. boxId comes from the step 2 reply
     * and is sent, cast to a byte, as the target of every later write block.
     */
    private int kind, boxId;
    /**
     * Set by the first onResume. A later onResume that finds it still set finishes the activity;
     * onActivityResult clears it, so returning from the AP picker does not.
     */
    private boolean resumed;
    public NetMessage.VersionRecord firmwareInfo;
    // LAN MAC
    public NetMessage.SessionKey lanMacInfo;
    /**
     * Guards against a second firmware-version reply being decoded again.
     */
    private boolean firmwareReceived;
    /**
     * Set when an acknowledgement names block 2 or block 16, or forced true in steps 11 and 12
     * when that block was not edited. They decide where a set reply sends the loop next.
     */
    private boolean wifiDone, ssidDone;
    /**
     * Decoded from the -111 reply. The checkbox shows enableFlag inverted: a flag of 0 is shown
     * checked, and step 10 writes it back the same way.
     */
    public NetMessage.ChunkRecord enableNetInfo;
    /**
     * Each pair holds the live block, which the form edits and sends back, and a copy taken when
     * its reply was decoded; pppoeSnapshot and lanSnapshot decide whether the Wi-Fi section is
     * hidden.
     */
    private NetMessage.RelaySettings ssidInfo, ssidSnapshot;
    private NetMessage.SoftApSettings wifiInfo, wifiSnapshot;
    private NetMessage.StaConfig pppoeInfo, pppoeSnapshot;
    private NetMessage.ApConfig lanInfo, lanSnapshot;
    /**
     * Set once the SSID block arrives. From then on, further type-20 replies are dropped, so a
     * late answer to an earlier poll cannot overwrite the form's edits.
     */
    private boolean settingsReceived;
    /**
     * wifiChanged and ssidChanged are set only when applySettings returns 1; while they are false,
     * steps 11 and 12 mark their block done without sending it.
     */
    private boolean wifiChanged;
    private boolean ssidChanged;
    /**
     * Set only when the picker returns a chosen AP. applySettings then checks that the chosen name
     * is still in apList.
     */
    private boolean apSelected;
    private Thread setupThread;
    /**
     * Every place that interrupts setupThread also sets this flag, and the loop exits on it.
     */
    private boolean stopRequested;
    /**
     * Rounds since the current step last sent its request; 0 means send on the next round. It is
     * volatile because the loop thread, the receive callback and the dialog listeners all write
     * it.
     */
    private volatile int retryCount;
    /**
     * Current position in the request sequence, described at setupRunnable. It is advanced by the
     * receive callback for reads and by the loop itself for steps 1, 4, 10, 11 and 12.
     */
    private volatile int setupStep;

    /**
     * Only recorded in onConfigurationChanged; nothing in this class reads it back.
     */
    private int lastOrientation = -1;

    @Override
    public void onBackPressed() {
        // The back image and the cancel path of next call this; unless a result was set first, the
        // caller gets the default result.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String brand, modelName;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_midway_setup);
        AppLogger.logInfo("ActivityUserMidwaySetup", "onCreate");
        // NODE and KIND are the only extras read; everything else starts from the flags reset
        // below.
        nodeInfo = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        resumed = false;
        setupThread = null;
        stopRequested = false;
        retryCount = 0;
        boxId = 0;
        firmwareReceived = false;
        wifiDone = false;
        ssidDone = false;
        settingsReceived = false;
        wifiChanged = false;
        ssidChanged = false;
        apSelected = false;
        apList = new ArrayList<NetMessage.TimedRecord2>();
        brand = Build.BRAND;
        modelName = Build.MODEL;
        // On this one device, box-reported AP lists are not used. The AP button then scans locally
        // and opens the picker in work mode 0.
        if ((brand.equalsIgnoreCase("asus")) && (modelName.equalsIgnoreCase("P022"))) {
            scanSupported = false;
        } else {
            scanSupported = true;
        }
        waitDialog = new DialogManager(this);
        // Every timed wait shown through waitDialog ends in timeoutListener if it is not dismissed
        // first.
        waitDialog.setTimeoutListener(timeoutListener);
        // 控制項
        ImageView backImgBtn = (ImageView) findViewById(R.id.imgBack_user_midway_setup);
        ImageView infoImgBtn = (ImageView) findViewById(R.id.imgInfo_user_midway_setup);
        ImageView nextImgBtn = (ImageView) findViewById(R.id.imgNext_user_midway_setup);
        // 控制項
        versionText = (TextView) findViewById(R.id.txtVersion_user_midway_setup);
        // 控制項
        ssidEdit = (EditTextByteLength) findViewById(R.id.editSSIDName_user_midway_setup);
        ssidPasswordEdit = (EditTextByteLength) findViewById(R.id.editSSIDPassword_user_midway_setup);
        wifiPasswordEdit = (EditTextByteLength) findViewById(R.id.editWiFiPassword_user_midway_setup);
        // 控制項
        ssidShowPassBox = (CheckBox) findViewById(R.id.chkSSIDShowPass_user_midway_setup);
        enableNetBox = (CheckBox) findViewById(R.id.chkEnableNet_user_midway_setup);
        wifiBox = (CheckBox) findViewById(R.id.chkWiFi_user_midway_setup);
        wifiShowPassBox = (CheckBox) findViewById(R.id.chkWiFiShowPass_user_midway_setup);
        // 控制項
        wifiNameButton = (Button) findViewById(R.id.btnWiFiName_user_midway_setup);
        Button connectModeButton = (Button) findViewById(R.id.btnConnectMode_user_midway_setup);
        // 控制項
        macText = (TextView) findViewById(R.id.txtMacAddress_user_midway_setup);
        ipText = (TextView) findViewById(R.id.txtIPAddress_user_midway_setup);
        connectModeText = (TextView) findViewById(R.id.txtConnectMode_user_midway_setup);
        // 控制項
        wifiContentLayout = (LinearLayout) findViewById(R.id.llayoutWiFiContent_user_midway_setup);
        enableNetLayout = (LinearLayout) findViewById(R.id.llayoutEnableNet_user_midway_setup);
        wifiLayout = (LinearLayout) findViewById(R.id.llayoutWiFi_user_midway_setup);
        externalLayout = (LinearLayout) findViewById(R.id.llayoutExternal_user_midway_setup);
        // 控制項設定
        ssidEdit.setMaxByteLength(28);
        ssidPasswordEdit.setMaxByteLength(25);
        wifiPasswordEdit.setMaxByteLength(25);
        // Stays hidden until refreshViews finds the Wi-Fi block enabled or the Wi-Fi checkbox is
        // ticked.
        wifiLayout.setVisibility(View.GONE);
        // 控制項顯示
        versionText.setText(getString(R.string.act_setup_set_mode_software_version) +
                "_S2IOT020601");
        // 事件
        backImgBtn.setClickable(true);
        backImgBtn.setOnClickListener(clickListener);
        infoImgBtn.setClickable(true);
        infoImgBtn.setOnClickListener(clickListener);
        nextImgBtn.setClickable(true);
        nextImgBtn.setOnClickListener(clickListener);
        wifiNameButton.setOnClickListener(clickListener);
        connectModeButton.setOnClickListener(clickListener);
        ssidShowPassBox.setOnCheckedChangeListener(checkChangeListener);
        wifiBox.setOnCheckedChangeListener(checkChangeListener);
        wifiShowPassBox.setOnCheckedChangeListener(checkChangeListener);
        // Resume in onResume
    }

    @Override
    protected void onPause() {
        // Stops the loop and drops the connection. onResume only reconnects on the first resume,
        // so leaving the screen for anything but the AP picker ends it on return.
        super.onPause();
        // Cancel all network task
        waitDialog.dismissProgress();
        stopRequested = true;
        if ((setupThread != null) && (setupThread.isAlive())) {
            setupThread.interrupt();
        }
        // With kind 0 no connection was made, so there is nothing to close.
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stop flag and retry counter are cleared before the resumed check so that a first
        // resume starts the loop fresh.
        stopRequested = false;
        retryCount = 0;
        if (resumed) {
            // A second resume without onActivityResult in between finds no connection, because
            // onPause closed it, so the screen closes with -77.
            setResult(-77);
            finish();
            return;
        } else {
            resumed = true;
        }
        if (kind != 0) {
            // Both listeners ignore events whose retcode differs from kind. onConnectComplete
            // starts setupThread.
            NetClient.getInstance().connect(getApplicationContext(), nodeInfo, kind, boxRecvListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The 90-second wait covers only the reads. Reaching step 9 dismisses it; otherwise
        // timeoutListener fires.
        if (kind != 0) {
            if (setupStep == 0) {
                waitDialog.showMessageTimed("", 90000L);
            }
        }
    }

    /**
     * Handles the back, info and next images and the AP and connect-mode buttons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int targetIndex;

            switch (v.getId()) {
                case R.id.imgBack_user_midway_setup:
                    onBackPressed();
                    break;
                case R.id.imgInfo_user_midway_setup:
                    String str = getString(R.string.act_setup_set_mode_software_version) +
                            "_S2IOT020601";

                    // The firmware version is known only after the step 0 reply has been decoded.
                    if (firmwareInfo != null) {
                        str += "\n" + getString(R.string.act_setup_set_mode_firmware_version)
                                + NetworkUtils.bytesToString(firmwareInfo.label);
                    }
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.imgNext_user_midway_setup:
                    // Without a connection, or before both the Wi-Fi and SSID blocks have arrived,
                    // next leaves with RESULT_CANCELED instead of validating.
                    if ((kind == 0)
                            || (wifiInfo == null) || (ssidInfo == null)) {
                        setResult(RESULT_CANCELED);
                        onBackPressed();
                    } else {
                        // 1 leads to the confirm dialog whose negative button starts writing. -1
                        // (chosen AP no longer listed) and -2 (SSID password under 8 characters)
                        // show warnings where the negative button returns to the form and the
                        // positive button closes the screen.
                        targetIndex = applySettings();
                        if (targetIndex == 0) {
                            waitDialog.setNegativeListener(abortListener);
                            waitDialog.setNeutralListener(closeListener);
                            waitDialog.setPositiveListener(dismissListener);
                            waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_midway_confirm));
                        } else {
                            if (targetIndex == -1) {
                                // No WiFi
                                waitDialog.setNegativeListener(dismissListener);
                                waitDialog.setNeutralListener(null);
                                waitDialog.setPositiveListener(closeListener);
                                waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_midway_warning_wifi));
                            } else {
                                if (targetIndex == -2) {
                                    // Wrong WiFi Password
                                    waitDialog.setNegativeListener(dismissListener);
                                    waitDialog.setNeutralListener(null);
                                    waitDialog.setPositiveListener(closeListener);
                                    waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_midway_warning_wifi_password));
                                } else {
                                    // retryListener is the only path into the write steps; it
                                    // jumps the loop to step 10.
                                    waitDialog.setNegativeListener(retryListener);
                                    waitDialog.setNeutralListener(closeListener);
                                    waitDialog.setPositiveListener(dismissListener);
                                    waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_midway_confirm));
                                }
                            }
                        }
                    }
                    break;
                // Opens the picker with the session, kind, a work mode and the current apList; the
                // result comes back under request code 40.
                case R.id.btnWiFiName_user_midway_setup:    // 選擇SSID
                    Intent intent00 = new Intent(ActivityUserMidwaySetup.this, ActivitySetupAPList.class);
                    intent00.putExtra("NODE", nodeInfo);
                    intent00.putExtra("KIND", kind);
                    if (scanSupported) {
                        intent00.putExtra("WORKMODE", (byte) 1);
                        intent00.putExtra("SKIPFIRST", false);
                    } else {
                        // The phone's scan fills apList before it is packed into the extras, so
                        // the picker starts with local results.
                        scanWifiList();
                        intent00.putExtra("WORKMODE", (byte) 0);
                        intent00.putExtra("SKIPFIRST", true);
                    }
                    // The list is passed as APNUM plus AP-0 to AP-(n-1), the same keys
                    // onActivityResult reads back.
                    intent00.putExtra("APNUM", apList.size());
                    for (int i = 0; i < apList.size(); i++)
                        intent00.putExtra("AP-" + i, apList.get(i));
                    startActivityForResult(intent00, 40);
                    break;
                case R.id.btnConnectMode_user_midway_setup: // 連接模式
                    new ConnectModeDialog(ActivityUserMidwaySetup.this).show();
                    break;
            }
        } // onClick()
    };

    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int selection;
            EditText editor;

            switch (buttonView.getId()) {
                case R.id.chkSSIDShowPass_user_midway_setup:
                    // The caret position is saved before the input type changes and restored
                    // after, so toggling visibility leaves the caret where it was.
                    selection = ssidPasswordEdit.getSelectionEnd();
                    if (isChecked) {
                        ssidPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        ssidPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    editor = ssidPasswordEdit;
                    editor.setSelection(selection);
                    break;
                case R.id.chkWiFiShowPass_user_midway_setup:
                    selection = wifiPasswordEdit.getSelectionEnd();
                    if (isChecked) {
                        wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    editor = wifiPasswordEdit;
                    editor.setSelection(selection);
                    break;
                case R.id.chkWiFi_user_midway_setup:
                    // Keeps wifiInfo.enabled in step with the box. refreshViews' setChecked also
                    // lands here and writes the same value back.
                    if (isChecked) {
                        if (wifiInfo != null)
                            wifiInfo.enabled = 1;
                        wifiLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (wifiInfo != null)
                            wifiInfo.enabled = 0;
                        wifiLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        } // onCheckedChanged()
    };

    /**
     * Runs on setupThread, one round every 65 ms. Each round acts on setupStep, and most steps
     * send their request only when retryCount is 0. After sending, retryCount counts rounds until
     * it passes a limit and is reset to 0, which resends the request. Replies handled in
     * boxRecvListener move setupStep forward and reset retryCount, so the next request goes out on
     * the next round.
     */
    Runnable setupRunnable = new Runnable() {
        @Override
        public void run() {
            NetMessage netTx;
            NetMessage.ByteBlock byteBlock;
            NetMessage.BlobMessage blob;
            NetMessage.ChunkRecord chunk;
            String msg;

            // Thread.interrupted also clears the flag, but the sleep's catch clears it first in
            // most cases, so stopRequested is what normally ends the loop.
            while (!Thread.interrupted() && (!stopRequested)) {
                // Set when a request was sent in this round
                msg = null;
                switch (setupStep) {
                    // case 0 Idl/GetUpVersion
                    case 0:
                        // The receive callback already sets step 1 when the version arrives; this
                        // branch covers the flag being seen first.
                        if (firmwareReceived) {
                            setupStep = 1;
                            retryCount = 0;
                        } else {
                            // Resend pattern used by steps 0, 2, 3 and 5 to 8: send at 0, which
                            // the tail of the loop bumps to 1, then count 2 to 16. At 16 the count
                            // exceeds 15 and is reset, so the request repeats every 16 rounds,
                            // about 1.04 s at 65 ms per round.
                            if (retryCount == 0) {
                                netTx = new NetMessage();
                                netTx.flags2 = 76;
                                netTx.subtype = 0;
                                NetClient.getInstance().sendData(netTx.toBytes());
                                msg = "Get Work Mode";
                            } else {
                                retryCount++;
                                if (retryCount > 15) {
                                    retryCount = 0;
                                }
                            }
                        }
                        break;
                    // case 1 GetLanMac
                    case 1:
                        // The LAN MAC request is sent once and the loop moves on without waiting.
                        // If the reply never comes, refreshViews hides the external-network
                        // section.
                        netTx = new NetMessage();
                        netTx.flags2 = -98;
                        netTx.subtype = 0;
                        NetClient.getInstance().sendData(netTx.toBytes());
                        AppLogger.logInfo("ActivityUserMidwaySetup", "Get Box Lan Mac Address");
                        setupStep = 2;
                        break;
                    // case 2 GetId
                    case 2:
                        // boxId is set only by the reply, which also moves the loop to step 3, so
                        // every write after this carries the box's id.
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 13;
                            netTx.subtype = 0;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Get Kit Number";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 3 BoxStatus
                    case 3:
                        // The first payload byte, 2, is the value the status reply must echo in
                        // payload[0] before the loop can leave step 3.
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 116;
                            netTx.subtype = 4;
                            netTx.buffer[0] = (byte) 2;
                            netTx.buffer[1] = (byte) 0;
                            netTx.buffer[2] = (byte) 0;
                            netTx.buffer[3] = (byte) 0;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Box status";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 4 EnableNet
                    case 4:
                        // Sent twice at most: at count 0 and again at 8. For example, 0 sends and
                        // becomes 1; rounds count to 8 and resend, becoming 9; counting on to 16
                        // passes 15, and the loop skips to step 5. The network-enable row then
                        // stays as it is.
                        if ((retryCount == 0) || (retryCount == 8)) {
                            netTx = new NetMessage();
                            netTx.flags2 = -112;
                            netTx.flags = 0;
                            blob = new NetMessage.BlobMessage();
                            blob.code = 4112;
                            blob.kind = (byte) boxId;
                            chunk = new NetMessage.ChunkRecord();
                            // The node address is the session timestamp, the same value the status
                            // and disconnect replies are compared against.
                            chunk.address.node = nodeInfo.timestamp;
                            chunk.encodeInto(blob.body, 0);
                            netTx.buffer = blob.toBytes();
                            netTx.subtype = -3;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Box enable Network";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                                setupStep = 5;
                            }
                        }
                        break;
                    // case 5 GetWifiSetting
                    case 5:
                        // buffer[0] selects the block to read: 2 for Wi-Fi here, then 4 for LAN, 1
                        // for PPPoE and 16 for SSID. The reply's byteBlock.kind carries the same
                        // number.
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 19;
                            netTx.buffer[0] = 2;
                            netTx.subtype = 1;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Get Box WIFI";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 6 GetLanSetting
                    case 6:
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 19;
                            netTx.buffer[0] = 4;
                            netTx.subtype = 1;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Get Box LAN";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 7 GetPppoeSetting
                    case 7:
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 19;
                            netTx.buffer[0] = 1;
                            netTx.subtype = 1;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Get Box PPPOE";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 8 GetSsid
                    case 8:
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags2 = 19;
                            netTx.buffer[0] = 16;
                            netTx.subtype = 1;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Get Box SSID";
                        } else {
                            retryCount++;
                            if (retryCount > 15) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 9 GetApList
                    case 9:
                        // Nothing is sent in this step. It only logs every 21 rounds while the
                        // form waits for the user, because the count is reset only after passing
                        // 20.
                        if (retryCount == 0) {
                            msg = "Get AP-List";
                        } else {
                            retryCount++;
                            if (retryCount > 20) {
                                retryCount = 0;
                            }
                        }
                        break;
                    // case 10 SetEnableNet
                    case 10:
                        // Skipped when no -111 reply arrived. The flag is written inverted: a
                        // checked box sends 0.
                        if (enableNetInfo != null) {
                            if (enableNetBox.isChecked())
                                enableNetInfo.enableFlag = 0;
                            else
                                enableNetInfo.enableFlag = 1;
                            netTx = new NetMessage();
                            netTx.flags2 = -110;
                            blob = new NetMessage.BlobMessage();
                            blob.code = 4112;
                            blob.kind = (byte) boxId;
                            enableNetInfo.encodeInto(blob.body, 0);
                            netTx.buffer = blob.toBytes();
                            netTx.subtype = -3;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            AppLogger.logInfo("ActivityUserMidwaySetup", "Set EnableNetwork");
                        }
                        // The loop moves on at once; no reply is awaited for the enable flag.
                        setupStep = 11;
                        break;
                    // case 11 SetWiFi
                    case 11:
                        // An unedited block counts as done, so the loop falls through to the next
                        // step without sending it.
                        if (!wifiChanged)
                            wifiDone = true;
                        if (wifiDone) {
                            setupStep = 12;
                        } else {
                            // retryListener sets the count to 1000, so the first round here bumps
                            // it to 1001, passes 30 and resets it; the block goes out one round
                            // later. Later resends come every 31 rounds, about 2 s.
                            if (retryCount == 0) {
                                netTx = new NetMessage();
                                netTx.flags2 = 21;
                                netTx.subtype = -4;
                                byteBlock = new NetMessage.ByteBlock();
                                byteBlock.kind = 2;
                                byteBlock.flag = (byte) boxId;
                                // wifiInfo is non-null here because next only reaches the write
                                // steps after both blocks have been decoded.
                                wifiInfo.encodeInto(byteBlock.body, 0);
                                netTx.buffer = byteBlock.toBytes();
                                NetClient.getInstance().sendData(netTx.toBytes());
                                msg = "Set Wifi";
                            } else {
                                retryCount++;
                                if (retryCount > 30) {
                                    retryCount = 0;
                                }
                            }
                        }
                        break;
                    // case 12 SetSsid
                    case 12:
                        if (!ssidChanged) {
                            ssidDone = true;
                        }
                        if (ssidDone) {
                            setupStep = 13;
                        } else {
                            if (retryCount == 0) {
                                netTx = new NetMessage();
                                netTx.flags2 = 21;
                                netTx.subtype = -4;
                                byteBlock = new NetMessage.ByteBlock();
                                // Block kind 16 is the id the acknowledgement returns in ids[0] to
                                // set ssidDone.
                                byteBlock.kind = 16;
                                byteBlock.flag = (byte) boxId;
                                ssidInfo.encodeInto(byteBlock.body, 0);
                                netTx.buffer = byteBlock.toBytes();
                                NetClient.getInstance().sendData(netTx.toBytes());
                                msg = "Set SSID";
                            } else {
                                retryCount++;
                                if (retryCount > 30) {
                                    retryCount = 0;
                                }
                            }
                        }
                        break;
                    // case 13 SetComplete
                    case 13:
                        // The completion command repeats every 61 rounds, about 4 s, until a
                        // type-48 reply stops the loop.
                        if (retryCount == 0) {
                            netTx = new NetMessage();
                            netTx.flags = 0;
                            netTx.flags2 = 47;
                            netTx.subtype = 0;
                            NetClient.getInstance().sendData(netTx.toBytes());
                            msg = "Set Complete";
                        } else {
                            retryCount++;
                            if (retryCount > 60) {
                                retryCount = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Only rounds that sent a request bump the counter from 0 to 1; the step branches
                // handle every later increment.
                if (msg != null) {
                    AppLogger.logInfo("ActivityUserMidwaySetup", msg);
                    ++retryCount;
                }
                try {
                    // The interrupt sent by the stop paths breaks this sleep early. The exception
                    // is swallowed and the loop then ends on stopRequested.
                    Thread.sleep(65L);
                } catch (InterruptedException e) {
                }
            } // while()
        } // run()
    };

    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Starts the write sequence at step 10. The 1000 count makes step 11 wait one round
            // before sending; see step 11. A fresh 90-second timed spinner covers the writes.
            setupStep = 10;
            retryCount = 1000;
            waitDialog.showSpinnerTimed(90000L);
        }
    };
    /**
     * abortListener, exitListener and leaveListener all finish with -77; closeListener finishes
     * with RESULT_CANCELED.
     */
    DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    /**
     * Takes no action of its own, which leaves the user on the form.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        } // do nothing
    };
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    DialogInterface.OnClickListener leaveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Fires when a timed wait is not dismissed in time. It stops the loop and shows a cancelable
     * alert whose only button exits with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            stopRequested = true;
            if ((setupThread != null) && (setupThread.isAlive())) {
                setupThread.interrupt();
            }
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(exitListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        } // onTimeout()
    };

    /**
     * Decodes each reply from the box and advances setupStep. Most handled types fall through to
     * the retryCount reset at the end; types 22, 113, 48, 126 and SSID blocks return early and
     * manage the counter themselves or stop the loop.
     */
    NetClient.RecvListener boxRecvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData session, int retcode, int size) {
            NetMessage.BlobMessage blob;
            NetMessage msg;
            NetMessage.ByteBlock byteBlock;
            NetMessage.TimedRecord2 timeRecord;
            NetMessage.LargeRecord large;

            // Events for another connection kind are ignored, and kinds 1 and 3 also need a
            // session.
            if (retcode != kind) {
                return;
            }
            if ((retcode == 1) && (session == null)) {
                return;
            }
            if ((retcode == 3) && (session == null)) {
                return;
            }
            // Only frames whose second byte is 0 are handled; the third byte selects the reply
            // type.
            if (bytes[1] == 0) {
                switch (bytes[2]) {
                    case 77:                // 取得韌體版本
                        if (firmwareReceived) {
                            return;
                        }
                        msg = new NetMessage(bytes);
                        firmwareInfo = new NetMessage.VersionRecord();
                        firmwareInfo.fromBytes(msg.buffer);
                        firmwareReceived = true;
                        // Jumps straight to step 1 so the loop requests the LAN MAC on its next
                        // round.
                        setupStep = 1;
                        break;
                    // The MAC reply leaves setupStep alone, because step 1 has already moved on to
                    // step 2.
                    case -97:       // 取得Lan Mac
                        msg = new NetMessage(bytes);
                        lanMacInfo = new NetMessage.SessionKey();
                        lanMacInfo.fromBytes(msg.buffer);
                        AppLogger.logInfo("ActivityUserMidwaySetup", "Recv Box Lan Mac Address");
                        break;
                    case 14:    // 取得ID
                        // The id is read from the raw frame at offset 6, not from a decoded
                        // NetMessage.
                        boxId = NumericCodec.readInt(bytes, 6);
                        setupStep = 3;
                        break;
                    case 117:     // 取得狀態
                        msg = new NetMessage(bytes);
                        large = new NetMessage.LargeRecord();
                        large.fromBytes(msg.buffer);
                        // A status reply advances the loop only if it echoes the 2 sent in step 3
                        // and names this session's node.
                        if ((large.payload[0] & 0xff) != 2) {
                            return;
                        }
                        if (large.id != nodeInfo.timestamp) {
                            return;
                        }
                        setupStep = 4;
                        break;
                    case 20:           // 查詢參數
                        if (settingsReceived) {
                            return;
                        }
                        msg = new NetMessage(bytes);
                        byteBlock = new NetMessage.ByteBlock();
                        byteBlock.fromBytes(msg.buffer);
                        switch (byteBlock.kind) {
                            case 1:     // PPPOE
                                // The PPPoE reply is the last of the three network reads and moves
                                // the loop to the SSID request at step 8.
                                if (pppoeInfo == null) {
                                    pppoeInfo = new NetMessage.StaConfig();
                                }
                                pppoeInfo.decodeFrom(byteBlock.body, 0);
                                pppoeSnapshot = pppoeInfo.copy();
                                // If PPPoE or LAN is enabled, the Wi-Fi content section is hidden.
                                if (pppoeSnapshot.enabled != 0) {
                                    wifiContentLayout.setVisibility(View.GONE);
                                }
                                setupStep = 8;
                                break;
                            case 4:     // LAN
                                if (lanInfo == null) {
                                    lanInfo = new NetMessage.ApConfig();
                                }
                                lanInfo.decodeFrom(byteBlock.body, 0);
                                lanSnapshot = lanInfo.copy();
                                if (lanSnapshot.enabled != 0) {
                                    wifiContentLayout.setVisibility(View.GONE);
                                }
                                // LAN reply, moving the loop to the PPPoE request at step 7.
                                setupStep = 7;
                                break;
                            case 2:     // WIFI
                                if (wifiInfo == null) {
                                    wifiInfo = new NetMessage.SoftApSettings();
                                }
                                wifiInfo.decodeFrom(byteBlock.body, 0);
                                wifiSnapshot = wifiInfo.copy();
                                // The SSID block takes its channel from the Wi-Fi block; with the
                                // normal order, the copy made when the SSID arrives is the one
                                // that applies.
                                if (wifiInfo != null && ssidInfo != null)
                                    ssidInfo.channel = wifiInfo.channel;
                                // Wi-Fi reply, moving the loop to the LAN request at step 6.
                                setupStep = 6;
                                break;
                            case 16:    // SSID
                                if (ssidInfo == null) {
                                    ssidInfo = new NetMessage.RelaySettings();
                                }
                                ssidInfo.decodeFrom(byteBlock.body, 0);
                                ssidSnapshot = ssidInfo.copy();
                                if (wifiInfo != null && ssidInfo != null)
                                    ssidInfo.channel = wifiInfo.channel;
                                // Last read: the loop parks at step 9, the form is filled on the
                                // handler's thread, and the 90-second wait is dismissed.
                                setupStep = 9;
                                retryCount = 0;
                                settingsReceived = true;
                                messageHandler.sendEmptyMessage(0);
                                waitDialog.dismissProgress();
                                return;
                            // Unknown block kinds return before the retry counter is reset, so the
                            // pending request still repeats.
                            default:
                                return;
                        }
                        break;
                    case -111:   // 取得網路啟用設定
                        msg = new NetMessage(bytes);
                        blob = new NetMessage.BlobMessage();
                        blob.fromBytes(msg.buffer);
                        // Only blobs with code 4112, the code sent in step 4, are accepted.
                        if (blob.code != 4112)
                            return;
                        if (enableNetInfo == null) {
                            enableNetInfo = new NetMessage.ChunkRecord();
                        }
                        enableNetInfo.decodeFrom(blob.body, 0);
                        enableNetLayout.setVisibility(View.VISIBLE);
                        if (enableNetInfo.enableFlag != 0)
                            enableNetBox.setChecked(false);
                        else
                            enableNetBox.setChecked(true);
                        // Whether or not the enable flag arrived, step 5 follows; step 4 also
                        // reaches it after two unanswered sends.
                        setupStep = 5;
                        break;
                    case 126:   // 斷線通知
                        // Disconnect notices are handled only for kind 2, and only when minor is 1
                        // and the id is this session's node.
                        if (kind != 2) {
                            return;
                        }
                        msg = new NetMessage(bytes);
                        large = new NetMessage.LargeRecord();
                        large.fromBytes(msg.buffer);
                        if (large.minor == 1) {
                            if (large.id != nodeInfo.timestamp)
                                return;
                            waitDialog.dismissProgress();
                            stopRequested = true;
                            if ((setupThread != null) && (setupThread.isAlive())) {
                                setupThread.interrupt();
                            }
                            waitDialog.setNegativeListener(exitListener);
                            waitDialog.setPositiveListener(null);
                            // The "(4)" suffix sets this message apart from other disconnect
                            // texts; the only button exits with -77.
                            waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(4)");
                        }
                        return;
                    case 22:    // 設定回覆
                        msg = new NetMessage(bytes);
                        NetMessage.BlockReply blockReply = new NetMessage.BlockReply();
                        blockReply.parse(msg.buffer);
                        // Logs the result and first id of a set acknowledgement before choosing
                        // the next step.
                        AppLogger.logInfo("ActivityUserMidwaySetup", "Set BoxSetting Back:Result=" + blockReply.result + ",id=" + blockReply.ids[0]);
                        // ids[0] names the block being acknowledged, as ActivitySetupEnd reads it. It
                        // matches the ByteBlock kinds sent in step 11 (2) and step 12 (16).
                        switch ((int) blockReply.ids[0]) {
                            case 2:
                                wifiDone = true;
                                break;
                            case 16:
                                ssidDone = true;
                                break;
                        }
                        // Routes to the first unfinished write: Wi-Fi missing goes back to step
                        // 10, which resends the enable flag too; SSID missing goes to step 12;
                        // both done goes to step 13. For example, an acknowledgement with id 2 and
                        // an SSID still pending sends the loop to step 12.
                        retryCount = 0;
                        if (!wifiDone) {
                            setupStep = 10;
                            return;
                        } else {
                            if (!ssidDone) {
                                setupStep = 12;
                                return;
                            }
                        }
                        setupStep = 13;
                        return;
                    // Uses the same routing as a set acknowledgement but marks no block done.
                    case 113:
                        retryCount = 0;
                        if (!wifiDone) {
                            setupStep = 10;
                            return;
                        } else {
                            if (!ssidDone) {
                                setupStep = 12;
                                return;
                            }
                        }
                        setupStep = 13;
                        return;
                    case 48:    // 設定完成
                        AppLogger.logInfo("ActivityUserMidwaySetup", "Set Complete Back");
                        // The reply to the completion command ends the loop and shows a
                        // non-cancelable alert whose only button leaves with -77.
                        stopRequested = true;
                        if ((setupThread != null) && (setupThread.isAlive())) {
                            setupThread.interrupt();
                        }
                        waitDialog.dismissProgress();
                        waitDialog.setNegativeListener(leaveListener);
                        waitDialog.setNeutralListener(null);
                        waitDialog.setPositiveListener(null);
                        waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_reset));
                        return;
                    case 34:    // AP List
                        if (apList == null) {
                            apList = new ArrayList<NetMessage.TimedRecord2>();
                        }
                        // When the box's AP list is not used, its entries are dropped; apList is
                        // still created first if it is missing.
                        if (!scanSupported) {
                            return;
                        }
                        msg = new NetMessage(bytes);
                        timeRecord = new NetMessage.TimedRecord2();
                        timeRecord.fromBytes(msg.buffer);
                        boolean exist = false;
                        for (NetMessage.TimedRecord2 known : apList) {
                            // An entry counts as already listed if both its name bytes and its
                            // channel match, so the same name on another channel is added.
                            if ((Arrays.equals(known.nameBytes, timeRecord.nameBytes)) && (known.major == timeRecord.major)) {
                                exist = true;
                                break;
                            }
                        } // for()
                        if (!exist) {
                            apList.add(timeRecord);
                        }
                        break;
                    default:
                        return;
                }
                // Clears the counter so the request for the step just set goes out on the next
                // round.
                retryCount = 0;
            }
        } // onRecv()

        @Override
        public void onLargeDataRecv(String address, int retcode, byte[] data) {
        }
    };

    /**
     * Starts the loop only when the connection succeeds and the service state is 2 or 3; any other
     * state ends the screen with an error.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int retcode) {
            int sk;

            if (retcode != kind) {
                return;
            }
            if (session == null) {
                return;
            }
            // Connection Success
            nodeInfo = session;
            sk = NetClient.getInstance().getServiceState();
            // Any other service state stops the loop and shows an alert whose only button exits
            // with -77.
            if ((sk != 2) && (sk != 3)) {
                stopRequested = true;
                if ((setupThread != null) && (setupThread.isAlive())) {
                    setupThread.interrupt();
                }
                waitDialog.dismissProgress();
                waitDialog.setNegativeListener(exitListener);
                waitDialog.setNeutralListener(null);
                waitDialog.setPositiveListener(null);
                waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            } else {
                // A loop still running from an earlier connection is interrupted and waited for
                // before a new one starts, so two loops never drive setupStep at the same time.
                if ((setupThread != null) && (setupThread.isAlive())) {
                    setupThread.interrupt();
                    stopRequested = true;
                    while (setupThread.isAlive()) {
                    }
                }
                // Cleared after the old loop has ended; otherwise the new loop would exit on its
                // first check.
                stopRequested = false;
                setupThread = null;
                setupThread = new Thread(setupRunnable);
                setupThread.start(); // RUN
            }
        } // onConnectComplete()

        @Override
        public void onConnectFail(int errno, GuardedConnection.SessionData session, int retcode) {
            if (retcode != kind) {
                return;
            }
            // Connection Fail
            stopRequested = true;
            if ((setupThread != null) && (setupThread.isAlive())) {
                setupThread.interrupt();
            }
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(exitListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            waitDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errno));
        } // onConnectFail()

        @Override
        public void onLargeDataFail(String address, int retcode) {
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity. The
     * receive callback sends message 0 so that refreshViews runs there.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshViews();
                    break;
            }
        }
    };

    /**
     * Fills the form from the decoded blocks. It is only called after the SSID block arrives, so
     * ssidInfo is non-null.
     */
    private void refreshViews() {    // 介面更新
        versionText.setText(" ");
        String boxSsid = NetworkUtils.bytesToString(ssidInfo.ssid);
        // The prefix is stripped for display; applySettings adds "SK-" back before sending.
        if (boxSsid.startsWith("SK-")) {
            boxSsid = boxSsid.substring(3);
        }
        ssidEdit.setText(boxSsid);
        ssidPasswordEdit.setText(NetworkUtils.bytesToString(ssidInfo.password));
        // setChecked triggers checkChangeListener, which writes the same enabled value back into
        // wifiInfo.
        if ((wifiInfo != null) && (wifiInfo.enabled > 0)) {
            wifiLayout.setVisibility(View.VISIBLE);
            wifiBox.setChecked(true);
        } else {
            wifiLayout.setVisibility(View.GONE);
            wifiBox.setChecked(false);
        }
        if (wifiInfo != null) {
            // An empty Wi-Fi name shows the prompt text instead.
            String wifiSsid = NetworkUtils.bytesToString(wifiInfo.ssid, true);
            if (wifiSsid.equals("")) {
                wifiNameButton.setText(getString(R.string.act_user_midway_setup_Wifi_src));
            } else {
                wifiNameButton.setText(wifiSsid);
            }
            wifiPasswordEdit.setText(NetworkUtils.bytesToString(wifiInfo.password));
        } else {
            wifiNameButton.setText(getString(R.string.act_user_midway_setup_Wifi_src));
        }
        // External Network info
        if ((lanMacInfo != null) && (lanMacInfo.versionMajor > 0)) {
            StringBuilder macBuilder = new StringBuilder();
            macBuilder.append("MAC : ").append(formatMacAddress(lanMacInfo.mac));
            macText.setText(macBuilder.toString());
            if ((lanMacInfo != null) && (lanMacInfo.token != null)) {
                // The IP line is shown only when the token decodes to a non-blank string.
                String lanIp = NetworkUtils.bytesToString(lanMacInfo.token).trim();
                if (!lanIp.equals("")) {
                    StringBuilder ipBuilder = new StringBuilder();
                    ipBuilder.append("IP : ").append(lanIp);
                    ipText.setVisibility(View.VISIBLE);
                    ipText.setText(ipBuilder.toString());
                } else {
                    ipText.setVisibility(View.GONE);
                }
            } else {
                ipText.setVisibility(View.GONE);
            }
            StringBuilder modeBuilder = new StringBuilder();
            String strConnectMode = getString(R.string.act_user_midway_setup_show_connectmode);
            modeBuilder.append(strConnectMode);
            // Connect mode is chosen by priority: PPPoE, then LAN (DHCP, static or "-"), then
            // Wi-Fi, else "-".
            if ((pppoeInfo != null) && (pppoeInfo.enabled > 0)) {
                connectModeText.setVisibility(View.VISIBLE);
                modeBuilder.append("PPPOE");
            } else if ((lanInfo != null) && (lanInfo.enabled > 0)) {
                if (lanInfo.dhcp > 0) {
                    connectModeText.setVisibility(View.VISIBLE);
                    modeBuilder.append("DHCP");
                } else if (lanInfo.staticIp > 0) {
                    connectModeText.setVisibility(View.VISIBLE);
                    modeBuilder.append(getString(R.string.act_setup_set_lan_staticip_title));
                } else {
                    connectModeText.setVisibility(View.VISIBLE);
                    modeBuilder.append("-");
                }
            } else if ((wifiInfo != null) && (wifiInfo.enabled > 0)) {
                connectModeText.setVisibility(View.VISIBLE);
                modeBuilder.append("WIFI");
            } else {
                connectModeText.setVisibility(View.VISIBLE);
                modeBuilder.append("-");
            }
            connectModeText.setText(modeBuilder.toString());
        } else {
            externalLayout.setVisibility(View.GONE);
        }
    }

    // 將畫面輸入寫回RelaySettings/SoftApSettings
    //  回傳 0:尚未取得設定 / -2:SSID密碼過短 / -1:找不到選擇的WiFi / 1:可送出
    private int applySettings() {
        // Both checks are repeated here although next already leaves when either block is missing.
        if (ssidInfo == null) {
            return 0;
        }
        if (wifiInfo == null) {
            return 0;
        }
        // SSID以SK-前綴儲存
        String wifiSsidOld = "SK-" + ssidEdit.getText().toString();
        // Arrays.copyOf truncates or zero-pads to 32 bytes; for example "Home" becomes the 7 bytes
        // of "SK-Home" followed by 25 zeros. The SSID block is overwritten before any check, so it
        // keeps these edits even when -2 is returned.
        ssidInfo.ssid = Arrays.copyOf(wifiSsidOld.getBytes(), 32);
        ssidInfo.password = Arrays.copyOf(ssidPasswordEdit.getText().toString().getBytes(), 26);
        // 判斷SSID密碼是否至少8個字元
        if (ssidPasswordEdit.getText().toString().length() < 8) {
            return -2;
        }
        wifiInfo.password = Arrays.copyOf(wifiPasswordEdit.getText().toString().getBytes(), 26);
        // Only a network newly chosen in the picker is checked against apList; an unchanged Wi-Fi
        // name is sent as it is.
        if (apSelected) {   // 重新選擇AP List
            if (wifiInfo.enabled > 0) {
                int targetIndex = -1;
                String wifiSsid = NetworkUtils.bytesToString(wifiInfo.ssid, true);
                // On the device without box AP lists, a fresh local scan is taken so the check
                // uses current results.
                if (!scanSupported) {
                    scanWifiList();
                }
                // 判斷WiFi Name是否存在
                for (int i = 0; i < apList.size(); i++) {
                    NetMessage.TimedRecord2 wifiListItem = apList.get(i);
                    String wifiListName = NetworkUtils.bytesToString(wifiListItem.nameBytes, true);
                    if (wifiSsid.equals(wifiListName)) {
                        targetIndex = i;
                        // The match's name, channel, security text and signal level replace the
                        // stored ones.
                        wifiInfo.ssid = wifiListItem.nameBytes;
                        wifiInfo.channel = wifiListItem.major;
                        wifiInfo.extra = wifiListItem.extra;
                        wifiInfo.rssi = wifiListItem.minor;
                        break;
                    }
                } // for()
                if (targetIndex < 0) {
                    return -1;
                }
            }
        } // if()
        // Both blocks are marked edited even if only one field changed, so steps 11 and 12 will
        // both send.
        wifiChanged = true;
        ssidChanged = true;
        return 1;
    }

    /**
     * Rebuilds apList from the phone's last Wi-Fi scan results as TimedRecord2 entries: name in 32
     * bytes, signal level in minor, channel in major, security text in extra.
     */
    public void scanWifiList() {
        String ssid, capability;

        if (apList == null) {
            apList = new ArrayList<NetMessage.TimedRecord2>();
        }
        Context appContext = getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off or no results, it returns without clearing, so the previous list is kept.
        if (!wifiManager.isWifiEnabled()) {
            return;
        }
        List<ScanResult> scanList = wifiManager.getScanResults();
        if (scanList.size() <= 0) {
            return;
        }
        apList.clear();
        for (int i = 0; i < scanList.size(); i++) {
            ScanResult item = scanList.get(i);
            NetMessage.TimedRecord2 target = new NetMessage.TimedRecord2();
            target.nameBytes = Arrays.copyOf(item.SSID.getBytes(), 32);
            // 訊號強度 3:>-40 / 2:-70~-40 / 1:-100~-70 / 0:<=-100
            if (item.level > -40) {
                target.minor = 3;
            } else if (item.level <= -70) {
                if (item.level > -100) {
                    target.minor = 1;
                } else {
                    target.minor = 0;
                }
            } else {
                target.minor = 2;
            }
            // Channel
            if ((item.frequency >= 2412) && (item.frequency < 2485)) {
                target.major = (byte) (((item.frequency - 2412) / 5) + 1);
            } else if ((item.frequency >= 4915) && (item.frequency < 4981)) {
                target.major = (byte) (((item.frequency - 4915) / 5) + 183);
            } else if (item.frequency >= 5035) {
                target.major = (byte) (((item.frequency - 5035) / 5) + 7);
            }
            // Security
            capability = "WEP";
            // WPA2 is tested before WPA because "WPA2" also contains "WPA". When both TKIP and
            // CCMP appear, TKIP wins.
            if (item.capabilities.contains("WPA2")) {
                capability = "WPA2PSK";
                if (item.capabilities.contains("TKIP")) {
                    capability += "/TKIP";
                } else if (item.capabilities.contains("CCMP")) {
                    capability += "/AES";
                }
            } else if (item.capabilities.contains("WPA")) {
                capability = "WPAPSK";
                if (item.capabilities.contains("TKIP")) {
                    capability += "/TKIP";
                } else if (item.capabilities.contains("CCMP")) {
                    capability += "/AES";
                }
            } else if (item.capabilities.contains("WEP")) {
                capability = "WEP";
                if (item.capabilities.contains("TKIP")) {
                    capability += "/TKIP";
                } else if (item.capabilities.contains("CCMP")) {
                    capability += "/AES";
                }
            } else { // Open
                capability = "";
            }
            // Stored zero-padded to 26 bytes; an open network stores only zeros.
            target.extra = Arrays.copyOf(capability.getBytes(), 26);
            boolean useable = true;
            ssid = item.SSID.trim();
            // Empty names, names starting with "SIOTSetting_" or "SK-", and anything above 4900
            // MHz are left out. 5 GHz entries are therefore dropped even though a channel was
            // computed for them.
            if (ssid.equals("") || ssid.startsWith("SIOTSetting_") || ssid.startsWith("SK-")) {
                useable = false;
            } else if (item.frequency > 4900) { // 5G
                useable = false;
            }
            if (useable) {
                // Duplicates are detected by comparing the decoded stored name with the untrimmed
                // scan SSID.
                for (int j = 0; j < apList.size(); j++) {
                    NetMessage.TimedRecord2 listed = apList.get(j);
                    String listedSsid = NetworkUtils.bytesToString(listed.nameBytes, true);
                    if (listedSsid.equals(item.SSID)) {
                        useable = false;
                        break;
                    }
                } // for()
            }
            if (useable)
                apList.add(target);
        } // for()
    }

    /**
     * Handles the AP picker's answer on request code 40.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower are passed on to this activity's caller, which also closes this
        // screen.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        // Cleared so the onResume that follows this return reconnects instead of finishing.
        resumed = false;
        int target;
        if (requestCode == 40) {
            if (data != null) {
                // Read AP-List
                target = data.getExtras().getInt("APNUM", -1);
                if (target >= 0) {
                    if (apList == null) {
                        apList = new ArrayList<NetMessage.TimedRecord2>();
                    } else {
                        apList.clear();
                    }
                    for (int i = 0; i < target; i++) {
                        apList.add((NetMessage.TimedRecord2) data.getExtras().getSerializable("AP-" + i));
                    }
                }
                if (resultCode == RESULT_OK) {
                    // Read AP Position
                    target = data.getExtras().getInt("POS", -1);
                    if (target >= 0) {
                        NetMessage.TimedRecord2 item = apList.get(target);
                        if (wifiInfo == null) {
                            wifiInfo = new NetMessage.SoftApSettings();
                        }
                        wifiInfo.ssid = item.nameBytes;
                        byte channel;
                        // The chosen channel goes into both blocks, keeping the SSID block on the
                        // Wi-Fi block's channel, as the receive callback does.
                        wifiInfo.channel = channel = item.major;
                        wifiInfo.extra = item.extra;
                        wifiInfo.rssi = item.minor;
                        if (ssidInfo != null)
                            ssidInfo.channel = channel;
                        String wifi = NetworkUtils.bytesToString(wifiInfo.ssid, true);
                        if (wifi.equals("")) {
                            wifiNameButton.setText("");
                        } else {
                            wifiNameButton.setText(wifi);
                        }
                        // Makes applySettings check that the chosen name is still in apList before
                        // sending.
                        apSelected = true;
                    }
                }
            }
        }
    }

    /**
     * Warning dialog shown by the connect-mode button. It is sized from the screen width and
     * closes when its lower layout is tapped.
     */
    public class ConnectModeDialog extends Dialog {
        private Context context;
        private LinearLayout layout00, layout02;

        @SuppressLint({"RtlHardcoded", "InflateParams"})
        public ConnectModeDialog(Context context) {
            super(context, R.style.dialogRestore);
            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = inflater.inflate(R.layout.dialog_changeconnectmode_warning, null, false);
            setContentView(view);
            layout00 = (LinearLayout) findViewById(R.id.llayout00_dialog_changeconnectmode_warning);
            layout02 = (LinearLayout) findViewById(R.id.llayout02_dialog_changeconnectmode_warning);
            DisplayMetrics dm = new DisplayMetrics();
            ActivityUserMidwaySetup.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The panel's width is always three quarters of the screen, with height in a 430:447
            // ratio. For example, 1080 px gives a ratio of 810/430 ≈ 1.884, so 810 by 842 px.
            float ratio = (dm.widthPixels / 2.0f) * 1.5f / 430.0f;
            layout00.getLayoutParams().width = (int) (430.0f * ratio);
            layout00.getLayoutParams().height = (int) (447.0f * ratio);
            layout02.setClickable(true);
            layout02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Formats the first six bytes as uppercase hex pairs joined by colons, for example
     * 00:1A:2B:3C:4D:5E. %02X prints negative bytes as their unsigned value, so 0xAB shows as AB.
     * Null input or fewer than six bytes gives an empty string.
     */
    private String formatMacAddress(byte[] mac) {
        if ((mac != null) && (mac.length >= 6)) {
            String[] array = new String[6];
            for (int i = 0; i < array.length; i++) {
                array[i] = String.format("%02X", mac[i]);
            }
            return String.join(":", array);
        }
        return "";
    }
}
