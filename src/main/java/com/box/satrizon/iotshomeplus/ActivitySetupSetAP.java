/*
 * Lets the user pick a target Wi-Fi access point and enter its password during device setup. The
 * choice is stored in the ConnectionState passed in through the intent and forwarded to the next
 * setup page. While resumed, unless remote scanning is turned off for one device model, the page
 * connects through NetClient; once connected with an empty list, it asks the device for an AP
 * scan, and the receive listener collects each reply record into apList. The Wi-Fi button hands
 * apList to ActivitySetupAPList, whose result replaces the list and names the chosen entry. That
 * entry is copied into primaryTimer or primaryCredential depending on the work mode in
 * deviceSettings.minor, and the Next button writes the password into the same group and opens the
 * device or SSID page.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySetupSetAP extends Activity
{
    /**
     * Connection kind from the intent; received packets of a different kind are dropped, and it is
     * passed on to every child activity.
     */
    private int kind;
    /**
     * Starts at -1, so the first configuration change always records the new value.
     */
    private int orientation = -1;

    /**
     * Setting pack received as "SETTINGPACK"; onCreate and onActivityResult change it in place,
     * and the Next button passes it on.
     */
    ConnectionState settings;
    GuardedConnection.SessionData node;

    LinearLayout wifiLayout;
    ImageView nextButton;
    Button wifiButton;
    EditTextByteLength passwordEdit;
    CheckBox showPassCheck;

    private DialogHelper dialogHelper;
    /**
     * Candidate access points, filled from device replies, from a local scan or from the AP list
     * page's result; nameBytes holds the SSID, major the channel, minor a signal bucket (local
     * scan) and extra a security string.
     */
    private ArrayList<NetMessage.TimedRecord2> apList;
    /**
     * False only on one device model, set in onCreate; the page then never connects to NetClient
     * and fills apList from the phone's own Wi-Fi scan instead.
     */
    private boolean scanEnabled;

    public void requestScan()
    {
        // Sends a scan request with flags2 0x21 and subtype 0 over the shared NetClient; the
        // answers arrive one record per packet in onRecv.
        NetMessage msg = new NetMessage();
        msg.flags2 = 0x21;
        msg.subtype = 0;
        byte[] packet = msg.toBytes();
        NetClient.getInstance().sendData(packet);
    }

    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int arg)
        {
            // Packets for another connection kind are not for this page; for kind 1 a session node
            // is also required.
            if (kind != ActivitySetupSetAP.this.kind)
                return;
            if (kind == 1 && node == null)
                return;
            // Only packets whose second byte is 0 and third byte is 34 are handled, each carrying
            // one access point record in its payload.
            if (data[1] == 0)
            {
                switch (data[2])
                {
                    case 34:
                    {
                        // Creates the list if it does not exist yet, even when scanning is off, so
                        // the checks below and the Wi-Fi button always have a list to work with.
                        if (apList == null)
                        {
                            apList = new ArrayList<NetMessage.TimedRecord2>();
                        }
                        if (!scanEnabled)
                        {
                            // ignore it
                            break;
                        }

                        NetMessage msg = new NetMessage(data);
                        NetMessage.TimedRecord2 rec = new NetMessage.TimedRecord2();
                        rec.fromBytes(msg.buffer);

                        String name = NetworkUtils.bytesToString(rec.nameBytes, true);
                        // A record counts as a duplicate only when both its name and its major
                        // (channel) match an existing entry, so the same SSID seen on channel 1
                        // and on channel 6 is kept twice.
                        boolean alreadyHave = false;
                        for (NetMessage.TimedRecord2 each : apList)
                        {
                            if (NetworkUtils.bytesToString(each.nameBytes, true).equals(name) && each.major == rec.major)
                            {
                                alreadyHave = true;
                                break;
                            }
                        }
                        // Empty names and names starting with "SIOTSetting_" are skipped, so they
                        // never reach the list offered to the user.
                        if (!alreadyHave && !name.equals("") && !name.startsWith("SIOTSetting_"))
                        {
                            apList.add(rec);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String guardKey, int kind, byte[] packet)
        {

        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int arg)
        {
            // Service state 1 is treated as usable; any other state shows an alert whose only
            // button finishes the page with result -78.
            if (NetClient.getInstance().getServiceState() == 1)
            {
                // Scans only when nothing is known yet, so reconnecting in onResume while apList
                // already holds entries, for example after returning from the AP list page, sends
                // no new request.
                if (scanEnabled && (apList == null || apList.size() == 0))
                {
                    requestScan();
                }
            }
            else
            {
                dialogHelper.setNegativeListener(finishListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind)
        {

        }

        @Override
        public void onLargeDataFail(String guardKey, int kind)
        {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            switch (v.getId())
            {
                case R.id.btnWiFi_setup_set_ap:
                    // The list travels as "APNUM" plus one serializable extra per entry; three
                    // entries give APNUM 3 and keys AP-0 to AP-2. The answer comes back in
                    // onActivityResult under request code 40.
                    Intent intent = new Intent(ActivitySetupSetAP.this, ActivitySetupAPList.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // With device scanning on, the current work mode goes along as WORKMODE;
                    // without it, apList is first rebuilt from the phone's own scan and WORKMODE
                    // is sent as 0.
                    if (scanEnabled)
                    {
                        intent.putExtra("WORKMODE", settings.deviceSettings.minor);
                    }
                    else
                    {
                        scanWifiNetworks();
                        intent.putExtra("WORKMODE", (byte) 0);
                    }
                    intent.putExtra("SKIPFIRST", true);
                    intent.putExtra("SCANALL", true);
                    intent.putExtra("APNUM", apList.size());
                    for (int i = 0; i < apList.size(); i++)
                    {
                        intent.putExtra("AP-" + i, (Serializable) apList.get(i));
                    }
                    startActivityForResult(intent, 40);
                    break;
                case R.id.imgBack_setup_set_ap:
                    onBackPressed();
                    break;
                case R.id.imgHelp_setup_set_ap:
                    Toast.makeText(getApplicationContext(), "請參閱操作手冊", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.imgNext_setup_set_ap:
                    // In work mode 2 the password goes into primaryTimer.secondBlock, and a target
                    // AP must already be chosen, otherwise an alert is shown and the page stays;
                    // every other mode writes primaryCredential.password with no such check.
                    if (settings.deviceSettings.minor == 2)
                    {
                        // Arrays.copyOf cuts or zero-pads to exactly 26 bytes, so the stored field
                        // has a fixed length whatever was typed.
                        settings.primaryTimer.secondBlock = Arrays.copyOf(passwordEdit.getText().toString().getBytes(), 26);
                        if (NetworkUtils.bytesToString(settings.primaryTimer.nameBytes, true).equals(""))
                        {
                            dialogHelper.setNegativeListener(noopListener);
                            dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_noTargetAP));
                            break;
                        }
                    }
                    else
                    {
                        settings.primaryCredential.password = Arrays.copyOf(passwordEdit.getText().toString().getBytes(), 26);
                    }

                    Intent intent2;
                    // Mode 2 continues to ActivitySetupSetDevice and all other modes to
                    // ActivitySetupSetSSID; a result of -77 or less from either also closes this
                    // page through onActivityResult.
                    if (settings.deviceSettings.minor == 2)
                    {
                        intent2 = new Intent(ActivitySetupSetAP.this, ActivitySetupSetDevice.class);
                    }
                    else
                    {
                        intent2 = new Intent(ActivitySetupSetAP.this, ActivitySetupSetSSID.class);
                    }
                    intent2.putExtra("NODE", node);
                    intent2.putExtra("KIND", kind);
                    intent2.putExtra("SETTINGPACK", settings);
                    startActivityForResult(intent2, 0);

                    break;
                case R.id.imgRefresh_setup_set_ap:
                    // Refresh only shows a spinner for 1000 ms; it neither requests a scan nor
                    // changes apList.
                    dialogHelper.showSpinnerTimed(1000L);
                    break;
                default:
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (buttonView.getId() == R.id.chkAPShowPass_setup_set_ap)
            {
                // The caret position is saved and restored around the input type change, so
                // toggling password visibility keeps the cursor where it was.
                int selection = passwordEdit.getSelectionEnd();
                if (isChecked)
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else
                {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordEdit.setSelection(selection);
            }
        }
    };

    /**
     * Fills apList from the phone's own Wi-Fi scan, converting each ScanResult into the same
     * record shape the device sends. When Wi-Fi is off or no results are held, the list is left as
     * it was; otherwise the old entries are discarded first. startScan only requests a scan, so
     * the results read straight after are whatever the system holds at that moment.
     */
    public void scanWifiNetworks()
    {
        if (apList == null)
        {
            apList = new ArrayList<NetMessage.TimedRecord2>();
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean ready = wifiManager.isWifiEnabled();
        if (!ready)
        {
            // If Wi-Fi is disabled, return immediately
            return;
        }

        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults.size() <= 0)
        {
            return;
        }
        // Otherwise, rebuild the list.
        apList.clear();
        for (int i = 0; i < scanResults.size(); i++)
        {
            ScanResult scanResult = scanResults.get(i);
            NetMessage.TimedRecord2 eachAP = new NetMessage.TimedRecord2();
            eachAP.nameBytes = Arrays.copyOf(scanResult.SSID.getBytes(), 32);
            // Signal level in dBm is bucketed into 0 to 3: above -40 gives 3, above -70 gives 2,
            // above -100 gives 1, else 0; for example -55 dBm lands in bucket 2.
            if (scanResult.level > -40)
            {
                eachAP.minor = 3;
            }
            else if (scanResult.level > -70)
            {
                eachAP.minor = 2;
            }
            else if (scanResult.level > -100)
            {
                eachAP.minor = 1;
            }
            else
            {
                eachAP.minor = 0;
            }

            // Frequency in MHz becomes a channel at 5 MHz per step: 2412 gives channel 1 and 2437
            // gives 1 + 25/5 = 6; 4915 starts at 183; from 5035 up, 5180 gives 7 + 145/5 = 36.
            // Frequencies outside these ranges leave major unset here.
            if (scanResult.frequency >= 2412 && scanResult.frequency < 2485)
            {
                eachAP.major = (byte) (1 + (scanResult.frequency - 2412) / 5);
            }
            else if (scanResult.frequency >= 4915 && scanResult.frequency < 4981)
            {
                eachAP.major = (byte) (183 + (scanResult.frequency - 4915) / 5);
            }
            else if (scanResult.frequency >= 5035)
            {
                eachAP.major = (byte) (7 + (scanResult.frequency - 5035) / 5);
            }

            // WPA2 is tested before WPA because "WPA" is also a substring of "WPA2"; the cipher
            // suffix prefers TKIP over CCMP, so "[WPA2-PSK-CCMP+TKIP]" yields "WPA2PSK/TKIP". A
            // network with none of these keeps an empty string.
            String securityModes = "";
            if (scanResult.capabilities.contains("WPA2"))
            {
                securityModes = "WPA2PSK";
                if (scanResult.capabilities.contains("TKIP"))
                {
                    securityModes += "/TKIP";
                }
                else if (scanResult.capabilities.contains("CCMP"))
                {
                    securityModes += "/AES";
                }
            }
            else if (scanResult.capabilities.contains("WPA"))
            {
                securityModes = "WPAPSK";
                if (scanResult.capabilities.contains("TKIP"))
                {
                    securityModes += "/TKIP";
                }
                else if (scanResult.capabilities.contains("CCMP"))
                {
                    securityModes += "/AES";
                }
            }
            else if (scanResult.capabilities.contains("WEP"))
            {
                securityModes = "WEP";
                if (scanResult.capabilities.contains("TKIP"))
                {
                    securityModes += "/TKIP";
                }
                else if (scanResult.capabilities.contains("CCMP"))
                {
                    securityModes += "/AES";
                }
            }

            // Stored as exactly 26 bytes, zero padded or cut.
            eachAP.extra = Arrays.copyOf(securityModes.getBytes(), 26);

            String name = scanResult.SSID.trim();
            // Only non-empty SSIDs that do not start with "SIOTSetting_" and sit at or below 4900
            // MHz are added; with the ranges above that leaves the 2.4 GHz channels.
            boolean discoverAP = !name.equals("") && !name.startsWith("SIOTSetting_") && scanResult.frequency <= 4900;
            if (discoverAP)
            {
                // Unlike onRecv, duplicates here are matched by SSID alone, so an SSID heard from
                // several access points is listed once, as its first scan result.
                for (int j = 0; j < apList.size(); j++)
                {
                    if (NetworkUtils.bytesToString(apList.get(j).nameBytes, true).equals(scanResult.SSID))
                    {
                        discoverAP = false;
                        break;
                    }
                }
            }
            if (discoverAP)
            {
                apList.add(eachAP);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode <= -77)
        { // 考慮跳離本階層到更上層
            // The same code is handed to this page's caller before finishing, so a deeper page can
            // unwind more than one level at once.
            setResult(resultCode);
            finish();
        }
        else if (requestCode == 40 && data != null)
        {
            // A missing APNUM reads as -1 and keeps the current list; otherwise the list is
            // rebuilt in order from the "AP-i" extras, so positions match the list page.
            int apCount = data.getExtras().getInt("APNUM", -1);
            if (apCount >= 0)
            {
                if (apList == null)
                {
                    apList = new ArrayList<NetMessage.TimedRecord2>();
                }
                else
                {
                    apList.clear();
                }
                for (int i = 0; i < apCount; i++)
                {
                    apList.add((NetMessage.TimedRecord2) data.getExtras().getSerializable("AP-" + i));
                }
            }

            if (resultCode == RESULT_OK)
            {
                // POS indexes the list just rebuilt. An SSID starting with "SK-" switches the work
                // mode to 2; otherwise the mode becomes 1 when deviceSettings.major is 0 and 3 for
                // any other value.
                int pos = data.getExtras().getInt("POS", -1);
                if (pos >= 0)
                {
                    NetMessage.TimedRecord2 eachAP = apList.get(pos);
                    String apname = NetworkUtils.bytesToString(eachAP.nameBytes, true);
                    if (apname.startsWith("SK-"))
                    {
                        settings.deviceSettings.minor = 2;
                    }
                    else
                    {
                        if (settings.deviceSettings.major == 0)
                            settings.deviceSettings.minor = 1;
                        else
                            settings.deviceSettings.minor = 3;
                    }

                    // Mode 2 stores the pick in primaryTimer, with the channel as kindB and the
                    // security string as firstBlock; other modes fill primaryCredential, set its
                    // state to 1 and copy the channel into primaryRule when one exists. The arrays
                    // are assigned, not copied, so they are shared with the list entry.
                    if (settings.deviceSettings.minor == 2)
                    {
                        settings.primaryTimer.nameBytes = eachAP.nameBytes;
                        settings.primaryTimer.kindB = eachAP.major;
                        settings.primaryTimer.firstBlock = eachAP.extra;
                    }
                    else
                    {
                        settings.primaryCredential.state = 1;
                        settings.primaryCredential.ssid = eachAP.nameBytes;

                        settings.primaryCredential.channel = eachAP.major;
                        settings.primaryCredential.authMode = eachAP.extra;

                        settings.primaryCredential.security = eachAP.minor;
                        if (settings.primaryRule != null)
                        {
                            settings.primaryRule.channel = settings.primaryCredential.channel;
                        }
                    }

                    // Update button
                    if (apname.equals(""))
                    {
                        wifiButton.setText("");
                    }
                    else
                    {
                        wifiButton.setText(apname);
                    }
                }
            }


        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        int tryOrientation = newConfig.orientation;
        // Only stores the new orientation; nothing else on the page reacts to it.
        if (orientation != tryOrientation)
        {
            orientation = tryOrientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_set_ap);
        AppLogger.logInfo("ActivitySetupSetAP", "onCreate");

        // settings is read throughout onCreate without a null check, so the caller must supply
        // SETTINGPACK.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        settings = (ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

        apList = new ArrayList<NetMessage.TimedRecord2>();

        // 華碩P022 機型停用連線與遠端掃描
        if (Build.BRAND.equalsIgnoreCase("asus") && Build.MODEL.equalsIgnoreCase("P022"))
        {
            // With scanning off, onResume and onPause also skip the NetClient connect and
            // disconnect.
            scanEnabled = false;
        }
        else
        {
            scanEnabled = true;
        }

        dialogHelper = new DialogHelper(ActivitySetupSetAP.this);

        LinearLayout lanEnableLayout = (LinearLayout) findViewById(R.id.llayoutLANEnable_setup_set_ap);
        LinearLayout wifiEnableLayout = (LinearLayout) findViewById(R.id.llayoutWifiEnable_setup_set_ap);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_setup_set_ap);
        ImageView refreshButton = (ImageView) findViewById(R.id.imgRefresh_setup_set_ap);
        ImageView helpButton = (ImageView) findViewById(R.id.imgHelp_setup_set_ap);

        wifiLayout = (LinearLayout) findViewById(R.id.llayoutWifi_setup_set_ap);
        nextButton = (ImageView) findViewById(R.id.imgNext_setup_set_ap);
        wifiButton = (Button) findViewById(R.id.btnWiFi_setup_set_ap);
        passwordEdit = (EditTextByteLength) findViewById(R.id.editPassword_setup_set_ap);

        final CheckBox lanEnabledCheckBox = (CheckBox) findViewById(R.id.chkLANEnable_setup_set_ap);
        final CheckBox wifiEnabledCheckBox = (CheckBox) findViewById(R.id.chkWiFiEnable_setup_set_ap);
        showPassCheck = (CheckBox) findViewById(R.id.chkAPShowPass_setup_set_ap);

        // Caps the password at 25 bytes, one below the 26-byte fields the Next button copies it
        // into.
        passwordEdit.setMaxByteLength(25);

        // Clear target AP name and password following WorkMode
        if (settings.deviceSettings.minor == 2)
        {
            // Mode 2 zeroes the target name and password in primaryTimer, while other modes zero
            // the SSID and password in primaryCredential; both reset primaryCredential.state, so
            // each visit starts with no AP chosen.
            for (int i = 0; i < settings.primaryTimer.nameBytes.length; i++)
            {
                settings.primaryTimer.nameBytes[i] = 0;
            }

            for (int i = 0; i < settings.primaryTimer.secondBlock.length; i++)
            {
                settings.primaryTimer.secondBlock[i] = 0;
            }
            settings.primaryCredential.state = 0;
        }
        else
        {
            for (int i = 0; i < settings.primaryCredential.ssid.length; i++)
            {
                settings.primaryCredential.ssid[i] = 0;
            }
            for (int i = 0; i < settings.primaryCredential.password.length; i++)
            {
                settings.primaryCredential.password[i] = 0;
            }
            settings.primaryCredential.state = 0;
        }

        // primaryScene.state is reset whatever the mode.
        settings.primaryScene.state = 0;

        String wifiInfo = "";
        // The button and password field are filled from the fields just cleared, with a different
        // default button text and hint for mode 2 and for the other modes.
        if (settings.deviceSettings.minor == 2)
        {
            wifiInfo = NetworkUtils.bytesToString(settings.primaryTimer.nameBytes, true);
            if (wifiInfo.equals(""))
            {
                wifiButton.setText(getString(R.string.act_setup_set_ap_btnWifi));
            }
            else
            {
                wifiButton.setText(wifiInfo);
            }
            wifiInfo = NetworkUtils.bytesToString(settings.primaryTimer.secondBlock, true);
            passwordEdit.setHint(getString(R.string.act_setup_set_ap_edistPassword));
        }
        else
        {
            wifiInfo = NetworkUtils.bytesToString(settings.primaryCredential.ssid, true);
            if (wifiInfo.equals(""))
            {
                wifiButton.setText(getString(R.string.act_setup_set_ap_btnWifi_modeAP));
            }
            else
            {
                wifiButton.setText(wifiInfo);
            }
            wifiInfo = NetworkUtils.bytesToString(settings.primaryCredential.password, true);
            passwordEdit.setHint(getString(R.string.act_setup_set_ap_edistPassword_modeAP));
        }
        passwordEdit.setText(wifiInfo);


        // Activate layouts
        lanEnableLayout.setVisibility(View.GONE);
        // Only the Wi-Fi section is shown; the LAN and Wi-Fi enable rows stay hidden.
        wifiEnableLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.VISIBLE);

        // Setup clicking
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener); // just finish this Activity
        nextButton.setClickable(true);
        nextButton.setOnClickListener(clickListener); // pack settings then open the next setup page
        refreshButton.setClickable(true);
        refreshButton.setOnClickListener(clickListener); // show a timed spinner
        helpButton.setClickable(true);
        helpButton.setOnClickListener(clickListener); // show a toast
        wifiButton.setOnClickListener(clickListener); // Starts another new activity for select router
        showPassCheck.setOnCheckedChangeListener(checkListener); // set password mode
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // When another activity for result starts, this activity may pause instead of stop
    @Override
    protected void onPause()
    {
        // Disconnecting on pause and reconnecting on resume means opening the AP list or a next
        // page drops the NetClient connection until this page returns to the front.
        super.onPause();
        if (scanEnabled)
            NetClient.getInstance().disconnect();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reconnects with the same node and kind each time, and the listeners above then decide
        // whether a scan is needed.
        if(scanEnabled)
            NetClient.getInstance().connect(getApplicationContext(), node, kind, recvListener, connectListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Closes the alert without any action, leaving the user on this page to pick an AP.
     */
    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        { // NOOP

        }
    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // -78 falls in the range that onActivityResult here treats as leaving the level, so
            // the page closes and passes that code to its caller.
            setResult(-78);
            finish();
        }
    };
}
