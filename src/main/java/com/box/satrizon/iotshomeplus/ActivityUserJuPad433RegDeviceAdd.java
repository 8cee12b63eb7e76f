/*
 * Edits or creates a device record behind a form with a name, an icon, a sensor type, an NC/NO
 * toggle, and a choice of wired or 433 wireless link with its ID or port. onCreate fills the
 * widgets from the record through loadDeviceInfo, and the confirm tap writes them back. When kind
 * is 0 the record goes back to the caller at once. Otherwise onResume connects through NetClient,
 * a background thread resends one request about every 3.1 s, and recvListener returns the record
 * once the matching reply arrives. Timeouts, connection errors and refused replies end in an alert
 * whose button finishes with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

public class ActivityUserJuPad433RegDeviceAdd extends Activity
{
    /**
     * Last orientation seen by onConfigurationChanged; it stays -1 until the first change arrives.
     */
    private int orientation = -1;

    /**
     * Zero means the form works offline and confirm returns the record directly. Any other value
     * turns on connect, disconnect and polling, and is passed to sendData as its index argument.
     */
    private int kind;
    /**
     * True when editing an existing record: the link fields are disabled in onCreate, polling
     * sends the edit request, and onRecv acts only on the edit reply. False selects the add path
     * for each of these.
     */
    private boolean editMode;
    /**
     * Session passed to NetClient.connect and sendData, and forwarded to the icon picker.
     */
    private SessionData node;
    /**
     * Source of sequence and macAddress for a new record; it is read only in add mode.
     */
    private DeviceRecord deviceMaster;
    /**
     * Record that the form loads from and writes back to. On success it is returned to the caller
     * as the DEVICE extra.
     */
    private DeviceRecord device;

    ImageView deviceIcon;
    EditTextByteLength deviceNameEdit;
    Spinner deviceTypeSpinner;
    ToggleButton ncNoToggle;
    Spinner lanSpinner;
    LinearLayout deviceIdLayout;
    EditTextByteLength deviceIdEdit;
    RelativeLayout deviceId2Layout;
    Spinner deviceId2Spinner;

    /**
     * Background sender started from the confirm tap; a new one is made only when none is alive.
     */
    private Thread pollThread;
    /**
     * Volatile because onDestroy writes it on the UI thread while the poll thread reads it.
     */
    private volatile boolean stopPolling;
    /**
     * Tick counter for the poll loop; a value of 0 means send on this tick.
     */
    private int pollCount;
    /**
     * Set by the first onResume and cleared by onActivityResult, so a later onResume without a
     * sub-activity result ends the screen.
     */
    private boolean resumed;

    private DeviceIconLoader iconHelper;
    private DialogHelper dialog;

    /**
     * Handles replies on the open connection. Either matching reply copies the current record into
     * the result and finishes, which leads to onDestroy stopping the poll thread.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onLargeDataRecv(String uuid, int khindex, byte[] data)
        {

        }

        // Other type and sub type pairs fall through untouched, so the poll thread keeps resending
        // until a match, a timeout or the screen closing.
        @Override
        public void onRecv(byte[] data, SessionData node, int khindex, int length)
        {
            // data[1]: message type, data[2]: message sub type
            switch (data[1])
            {
                case 0:
                    if (data[2] == 30)
                    {
                        if (!editMode) break; // 編輯狀態才需要進行後續的工作

                        // Removes the 15-second spinner so its timeout alert does not appear after
                        // success.
                        dialog.dismissProgress();

                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("EDIT_MODE", editMode);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                case 2:
                    if (data[2] == 16)
                    {
                        if (editMode) break; // 新增狀態才需要進行後續的工作

                        dialog.dismissProgress();

                        // The reply is wrapped in a NetMessage and its buffer parsed as a
                        // LargeRecord header. A minor value of 0 or below is treated as a refusal
                        // and shows an alert instead of returning.
                        NetMessage netMsg = new NetMessage(data);
                        NetMessage.LargeRecord head = new NetMessage.LargeRecord();
                        head.fromBytes(netMsg.buffer);
                        if (head.minor <= 0)
                        {
                            // 無法取得設備基本屬性
                            dialog.setNegativeListener(cancelListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), "設定失敗");
                            break;
                        }

                        // Same result shape as the edit branch and the offline path: DEVICE plus
                        // EDIT_MODE with RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("EDIT_MODE", editMode);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Reports connection outcomes for the connect call made in onResume.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(SessionData node, int khindex)
        {
            // A completed connection shows an alert only when getServiceState() returns 1. That
            // alert uses the errormode message, and its only button ends the screen with -77.
            if (NetClient.getInstance().getServiceState() != 1) return;

            dialog.setNegativeListener(cancelListener);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
        }

        @Override
        public void onConnectFail(int reason, SessionData node, int khindex)
        {
            dialog.setNegativeListener(cancelListener);
            dialog.setPositiveListener(null);
            // The reason code is appended in parentheses, so a reason of 5 shows as the disconnect
            // message followed by (5).
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + reason + ")");
        }

        @Override
        public void onLargeDataFail(String uuid, int khindex)
        {

        }
    };

    /**
     * Shared click handler for the back arrow, the icon and the confirm button, dispatched by view
     * id.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.imgBack_user_433_deviceadd:
                {
                    onBackPressed();
                }
                break;
                case R.id.imgDeviceIcon_user_433_deviceadd:
                {
                    // Opens the icon picker with request code 41; onActivityResult reads its POS
                    // extra into device.count.
                    Intent intent = new Intent(ActivityUserJuPad433RegDeviceAdd.this, ActivitySetupSelectIcon.class);

                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", 1);
                    intent.putExtra("MAC", device.macAddress);
                    intent.putExtra("DEVICE_TYPE", device.deviceTypeCode);

                    startActivityForResult(intent, 41);
                }
                break;
                case R.id.imgSure_user_433_deviceadd:
                {
                    // Whitespace-only names trim to empty and are rejected with a toast, and
                    // nothing is written to the record in that case.
                    String deviceName = deviceNameEdit.getText().toString().trim();

                    if (deviceName.equals(""))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_noDeviceName), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    int did = 0;
                    try
                    {
                        did = Integer.parseInt(deviceIdEdit.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    // A parse failure leaves did at 0, so both blank and non-numeric input land
                    // here. Only the 433 wireless choice needs a nonzero value in this field.
                    if (did == 0 && lanSpinner.getSelectedItemPosition() == 0)
                    {
                        Toast.makeText(getApplicationContext(), "請輸入有效ID", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    device.name = deviceName;

                    // Inverse of the mapping in loadDeviceInfo: positions 0, 1 and 2 become type
                    // codes 101, 102 and 103.
                    switch (deviceTypeSpinner.getSelectedItemPosition())
                    {
                        case 0:
                            device.deviceTypeCode = 101;
                            break;
                        case 1:
                            device.deviceTypeCode = 102;
                            break;
                        case 2:
                            device.deviceTypeCode = 103;
                            break;
                    }
                    // Checked stores ncnoFlag 1, unchecked stores 0.
                    if (ncNoToggle.isChecked())
                    {
                        device.juPadInfo.ncnoFlag = 1;
                    }
                    else
                    {
                        device.juPadInfo.ncnoFlag = 0;
                    }
                    // Position 0 (433 wireless) sets wirelessMode 1 and stores the typed ID in idOrPort.
                    // Position 1 (wired) sets wirelessMode 0 and stores the second spinner position plus
                    // one, 1 to 5. loadDeviceInfo reverses this mapping.
                    switch (lanSpinner.getSelectedItemPosition())
                    {
                        case 0:
                            device.juPadInfo.wirelessMode = 1;
                            device.juPadInfo.idOrPort = did;
                            break;
                        case 1:
                            device.juPadInfo.wirelessMode = 0;
                            switch (deviceId2Spinner.getSelectedItemPosition())
                            {
                                case 0:
                                    device.juPadInfo.idOrPort = 1;
                                    break;
                                case 1:
                                    device.juPadInfo.idOrPort = 2;
                                    break;
                                case 2:
                                    device.juPadInfo.idOrPort = 3;
                                    break;
                                case 3:
                                    device.juPadInfo.idOrPort = 4;
                                    break;
                                case 4:
                                    device.juPadInfo.idOrPort = 5;
                                    break;
                            }
                            break;
                    }

                    // The writes to device above happen before the poll thread starts, so the
                    // first request carries the new values. The thread reads device again each
                    // time it sends.
                    if (kind != 0)
                    {
                        // A second tap while the thread is alive reuses it instead of starting
                        // another sender, but it still re-arms the spinner below.
                        if (pollThread == null || pollThread.isAlive() == false)
                        {
                            // Resetting to 0 makes the first loop pass send immediately.
                            pollCount = 0;
                            stopPolling = false;
                            pollThread = new Thread(pollRunnable);
                            pollThread.start();
                        }

                        dialog.setTimeoutListener(timeoutListener);
                        // 15000 ms: if no matching reply arrives by then, timeoutListener replaces
                        // the spinner with an alert. At about 3.1 s per send, this covers roughly
                        // five requests.
                        dialog.showSpinnerTimed(1000*15);
                    }
                    else
                    {
                        // Offline path: there is no network step, and the edited record is
                        // returned at once.
                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("EDIT_MODE", editMode);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            }
        }
    };

    /**
     * Button listener for every error alert. -77 is the code that onActivityResult here treats as
     * a request to close the chain, since any result of -77 or lower is passed up.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            setResult(-77);
            finish();
        }
    };

    /**
     * Fires when the timed spinner expires without a dismissProgress call from onRecv.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            dialog.dismissProgress();

            dialog.setNegativeListener(cancelListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Runs on pollThread until stopPolling is set or the thread sees an interrupt flag, sleeping
     * 50 ms on each pass.
     */
    Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Exits before the first send if onDestroy already ran.
            if (stopPolling) return;

            while (!Thread.interrupted())
            {
                if (stopPolling) break;

                // send the request once per cycle of about 60 ticks
                if (pollCount == 0)
                {
                    // Edit mode sends an ExtendedInfo built from the record with serial 12. onRecv
                    // matches its reply by type 0 and sub type 30.
                    if (editMode)
                    {
                        NetMessage request = new NetMessage();
                        request.flags = 0;
                        request.flags2 = 29;
                        NetMessage.ExtendedInfo wrapper = new NetMessage.ExtendedInfo();
                        device.fillPacket(wrapper);
                        wrapper.serial = 12;
                        request.buffer = wrapper.toBytes();
                        request.subtype = 104;
                        NetClient.getInstance().sendData(request.toBytes(), node, kind);
                    }
                    else
                    {
                        // Add mode sends a FlagMessage holding the record stamp with flag 1.
                        // onRecv matches its reply by type 2 and sub type 16.
                        NetMessage request = new NetMessage();
                        request.flags = 2;
                        request.flags2 = 15;
                        NetMessage.FlagMessage wrapper = new NetMessage.FlagMessage();
                        device.storeStamp(wrapper.wrapper);
                        wrapper.flag = 1;
                        request.buffer = wrapper.toBytes();
                        request.subtype = 85;
                        NetClient.getInstance().sendData(request.toBytes(), node, kind);
                    }
                    pollCount++;
                }
                else if (pollCount > 60)
                {
                    // Trace: the pass with count 0 sends and makes it 1, the passes at 1 to 60
                    // step it to 61, and the pass at 61 resets it to 0. Sends are therefore 62
                    // passes apart, about 3.1 s at 50 ms each.
                    pollCount = 0;
                }
                else
                {
                    pollCount++;
                }

                // Checked again after sending, so a stop set during the send skips the sleep.
                if (stopPolling) break;

                try
                {
                    // stopPolling is the field that ends the loop; an interrupt caught here is
                    // only logged.
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Copies the record into the widgets. onCreate calls it once, before any listener is attached.
     */
    private void loadDeviceInfo()
    {
        // Counts inside iconResIds pick a built-in icon. Anything else, such as -1, tries a custom
        // picture via loadPicture and falls back to the first built-in icon when that returns
        // false.
        if (device.count < 0 || device.count >= DeviceIconLoader.iconResIds.length)
        {
            boolean custom = iconHelper.loadPicture(this,  deviceIcon, device);
            if (custom == false)
            {
                deviceIcon.setImageResource(DeviceIconLoader.iconResIds[0]);
            }
        }
        else
            deviceIcon.setImageResource(DeviceIconLoader.iconResIds[device.count]);

        String name = device.name;
        // An empty name leaves the field as it was laid out.
        if (name.equals("") == false)
        {
            deviceNameEdit.setText(name);
        }

        // Codes other than 101 to 103 show the first type, so saving without changes rewrites such
        // a code as 101.
        switch (device.deviceTypeCode)
        {
            case 101:
                deviceTypeSpinner.setSelection(0);
                break;
            case 102:
                deviceTypeSpinner.setSelection(1);
                break;
            case 103:
                deviceTypeSpinner.setSelection(2);
                break;
            default:
                deviceTypeSpinner.setSelection(0);
                break;
        }
        if (device.juPadInfo.ncnoFlag == 0)
        {
            ncNoToggle.setChecked(false);
        }
        else
        {
            ncNoToggle.setChecked(true);
        }
        // The NC/NO toggle above maps ncnoFlag 0 to unchecked and anything else to checked.
        if (device.juPadInfo.wirelessMode > 0)
        {
            // Any positive wirelessMode selects 433 wireless; 0 or a negative value selects wired.
            lanSpinner.setSelection(0);
            // An idOrPort of 0 leaves the ID field empty rather than showing 0.
            if (device.juPadInfo.idOrPort != 0)
            {
                String did = Integer.toString(device.juPadInfo.idOrPort);
                deviceIdEdit.setText(did);
            }
        }
        else
        {
            lanSpinner.setSelection(1);
            // Only idOrPort values 1 to 5 move the spinner, to position idOrPort - 1. Other values keep its
            // current selection.
            switch (device.juPadInfo.idOrPort)
            {
                case 0:
                    break;
                case 1:
                    deviceId2Spinner.setSelection(0);
                    break;
                case 2:
                    deviceId2Spinner.setSelection(1);
                    break;
                case 3:
                    deviceId2Spinner.setSelection(2);
                    break;
                case 4:
                    deviceId2Spinner.setSelection(3);
                    break;
                case 5:
                    deviceId2Spinner.setSelection(4);
                    break;
            }
        }
    }

    /**
     * Shows the ID field for 433 wireless and the port spinner for wired. It is called from
     * onCreate and whenever lanSpinner changes.
     */
    private void updateLanVisibility()
    {
        switch (lanSpinner.getSelectedItemPosition())
        {
            case 0:
                deviceIdLayout.setVisibility(View.VISIBLE);
                deviceId2Layout.setVisibility(View.GONE);
                break;
            case 1:
                deviceIdLayout.setVisibility(View.GONE);
                deviceId2Layout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Runs before onResume on return from the picker, which is why resumed is cleared first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        resumed = false;

        // Results of -77 or lower are passed up unchanged and close this screen too.
        if (resultCode <= -77)
        {
            setResult(resultCode);
            finish();
            return;
        }

        switch (requestCode)
        {
            case 41:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    Bundle bundle = data.getExtras();
                    // A missing POS gives -1, which is stored and shown through the custom-picture
                    // branch. For example, POS 2 with at least three built-in icons shows
                    // iconResIds[2].
                    int count = bundle.getInt("POS", -1);
                    device.count = count;
                    if (count >= 0  && count < DeviceIconLoader.iconResIds.length)
                    {
                        deviceIcon.setImageResource(DeviceIconLoader.iconResIds[count]);
                    }
                    else
                    {
                        boolean custom = iconHelper.loadPicture(this,  deviceIcon, device);
                        if (custom == false)
                        {
                            deviceIcon.setImageResource(DeviceIconLoader.iconResIds[0]);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Only the default behaviour runs: no result is set here, so unless setResult ran earlier the
     * caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the orientation when it changes; the layout is not reloaded here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_jupad_433_reg_deviceadd);

        dialog = new DialogHelper(this);
        iconHelper = new DeviceIconLoader();

        resumed = false;

        // Intent 傳入的參數
        Intent intent = getIntent();
        // Extras read here are NODE, KIND (default 0), DEVICE_MASTER, EDIT_MODE (default false)
        // and DEVICE.
        node = (SessionData) intent.getSerializableExtra("NODE");
        kind = intent.getIntExtra("KIND", 0);
        deviceMaster = (DeviceRecord) intent.getSerializableExtra("DEVICE_MASTER");
        editMode = intent.getBooleanExtra("EDIT_MODE", false);
        device = (DeviceRecord) intent.getSerializableExtra("DEVICE");
        // With no device passed in, a new record is built here. Add mode then fills its sequence
        // and macAddress from deviceMaster, which must be present.
        if (device == null)
        {
            device = new DeviceRecord((short) 24);
        }

        deviceIcon = (ImageView)findViewById(R.id.imgDeviceIcon_user_433_deviceadd);
        deviceNameEdit = (EditTextByteLength)findViewById(R.id.editDeviceName_user_433_deviceadd);
        deviceTypeSpinner = (Spinner)findViewById(R.id.spinnerDeviceType_user_433_deviceadd);
        ncNoToggle = (ToggleButton)findViewById(R.id.tbtnNCNO_user_433_deviceadd);
        lanSpinner = (Spinner)findViewById(R.id.spinnerLan_user_433_deviceadd);
        deviceIdLayout = (LinearLayout)findViewById(R.id.llayoutDeviceID_user_433_deviceadd);
        deviceIdEdit = (EditTextByteLength)findViewById(R.id.editDeviceID_user_433_devicead);
        deviceId2Layout = (RelativeLayout)findViewById(R.id.rlayoutDeviceID2_user_433_deviceadd);
        deviceId2Spinner = (Spinner)findViewById(R.id.spinnerDeviceID2_user_433_deviceadd);

        ImageView back = (ImageView)findViewById(R.id.imgBack_user_433_deviceadd);
        ImageView sure = (ImageView)findViewById(R.id.imgSure_user_433_deviceadd);

        deviceNameEdit.setMaxByteLength(31);
        deviceIdEdit.setMaxByteLength(9);

        // 設定 Spinner (deviceTypeSpinner)
        String list[] = new String[]{"門磁感應器", "紅外線動態偵測器", "煙霧偵測器"};
        // The item order here must match the position switches in the confirm handler and in
        // loadDeviceInfo.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        deviceTypeSpinner.setAdapter(adapter2);
        // 設定 Spinner (lanSpinner)
        String list2[] = new String[]{"433無線", "有線"};
        // Position 0 is 433 wireless and position 1 is wired, matching updateLanVisibility and the
        // wirelessMode mapping.
        adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        lanSpinner.setAdapter(adapter2);
        // 設定 Spinner (deviceId2Spinner)
        String list3[] = new String[]{"1", "2", "3", "4", "5"};
        // Port choices 1 to 5 sit at positions 0 to 4.
        adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list3);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        deviceId2Spinner.setAdapter(adapter2);

        // In edit mode only the name and the icon stay editable.
        if (editMode)
        {
            deviceTypeSpinner.setEnabled(false);
            lanSpinner.setEnabled(false);
            ncNoToggle.setEnabled(false);
            deviceIdEdit.setEnabled(false);
            deviceId2Spinner.setEnabled(false);
        }
        else
        {
            // Add mode reads deviceMaster here, so it must be present. Defaulting wirelessMode to
            // 1 makes loadDeviceInfo start on 433 wireless.
            device.sequence = deviceMaster.sequence;
            device.macAddress = deviceMaster.macAddress;
            device.juPadInfo.wirelessMode = 1; // default
        }

        loadDeviceInfo();
        // Called directly because the selection listener below is attached only after
        // loadDeviceInfo has set the spinner.
        updateLanVisibility();

        // button listeners ..........................................................
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        sure.setClickable(true);
        sure.setOnClickListener(clickListener);
        deviceIcon.setClickable(true);
        deviceIcon.setOnClickListener(clickListener);

        // item select listeners
        lanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateLanVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the poll thread at its next check, within about one 50 ms sleep.
        stopPolling = true;
        iconHelper.clearCache();
        iconHelper.releaseBitmap();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pairs with the connect in onResume; offline mode (kind 0) never connects.
        if (kind != 0)
        {
            NetClient.getInstance().disconnect();
        }
        iconHelper.clearCache();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // resumed is still true here only when the screen comes back without a sub-activity
        // result, for example from the background. The screen then ends with -77.
        if (resumed) // 從 SubActivity 回來
        {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        if (kind != 0)
        {
            // Connects with both listeners each time the screen resumes; onPause disconnects.
            NetClient.getInstance().connect(this.getApplicationContext(), node, 1, recvListener, connectListener);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }
}
