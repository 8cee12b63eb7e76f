package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen for the check of one program of ActivityUserIotProgramSetting2: after the action, after
 * a delay in seconds and up to a number of times, which device channel must be in which state. The
 * check is info.detailC, kept the way ActivityUserIotProgramSetting2 shows it (mode 2 relay, 1
 * sensor; state; delay; checkTimes; mainKey the channel position as text, activeKey its name), and
 * is returned as PROG_FEEDBACK with the checked device as PROG_REF_DEV.
 */
public class ActivityUserIotProgramSettingCheck2 extends Activity {

    private LegacyCameraSlotStore progList;
    private LegacyCameraSlotStore.LegacySlotItem progUnit;
    private DeviceIconLoader iconLoader;
    private Receive_Foreground foregroundReceiver;
    private boolean resultPending;
    private GuardedConnection.SessionData node;
    /** The checked device's channels in device spinner order, each {mode, position}. */
    private ArrayList<int[]> channels = new ArrayList<int[]>();

    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] buf, GuardedConnection.SessionData node, int length, int channel) {
        }

        @Override
        public void onLargeDataRecv(String uuid, int key, byte[] buf) {
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectFail(int length, GuardedConnection.SessionData node, int channel) {
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int channel) {
        }

        @Override
        public void onLargeDataFail(String uuid, int key) {
        }
    };

    ImageView conditionIcon;
    TextView conditionName;
    Spinner actDeviceSpinner;
    EditText actTimeInput;
    EditText actTimeCountInput;
    Spinner actSpinner;

    ArrayAdapter<String> unknownAdapter;
    ArrayAdapter<String> onOffAdapter;
    ArrayAdapter<String> triggerAdapter;

    /**
     * Shows the checked device, its channels, the delay fields and the stored channel and state.
     */
    private void refreshView()
    {
        channels.clear();
        NetMessage.Signature check = progUnit.info.detailC;
        DeviceRecord device = progUnit.subStream;
        if(device == null)
        {   //未設定
            conditionIcon.setImageResource(R.drawable.img_select_icon00);
            conditionName.setText("未選定裝置");
            actDeviceSpinner.setAdapter(unknownAdapter);
            return;
        }
        iconLoader.loadIcon(this, conditionIcon, device);
        String deviceName = device.name;
        if(deviceName.equals(""))
            deviceName = DeviceLabels.getDeviceTypeName(getApplicationContext(), device.deviceTypeCode);
        conditionName.setText(deviceName);

        // The delays are single bytes, shown as 0-255.
        actTimeInput.setText(Integer.toString(check.delay & 0xff));
        actTimeCountInput.setText(Integer.toString(check.checkTimes & 0xff));

        ArrayList<String> names = new ArrayList<String>();
        ActivityUserIotProgramSettingCondition2.listChannels(getApplicationContext(), device, names, channels);
        if(names.isEmpty())
        {
            actDeviceSpinner.setAdapter(unknownAdapter);
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, names);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actDeviceSpinner.setAdapter(adapter);
        String key = NetworkUtils.bytesToString(check.mainKey);
        int row = 0;
        for(int i = 0; i < channels.size(); i++)
        {
            if(channels.get(i)[0] == check.mode && Integer.toString(channels.get(i)[1]).equals(key))
                row = i;
        }
        actDeviceSpinner.setSelection(row);
        spinnerListener.onItemSelected(null, actDeviceSpinner, row, actDeviceSpinner.getId());
    }

    /**
     * Relay rows get the off/on list, sensor rows the release/trigger list; the stored state is
     * selected again because swapping adapters resets it.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if(i < 0 || i >= channels.size())
                return;
            actSpinner.setAdapter(channels.get(i)[0] == 2 ? onOffAdapter : triggerAdapter);
            actSpinner.setSelection(progUnit.info.detailC.state > 0 ? 1 : 0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   //子視窗回傳
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resultPending = false;
        // 61: the device picker.
        if(requestCode == 61 && resultCode == Activity.RESULT_OK && data != null)
        {
            LegacyCameraSlotStore.LegacySlotItem slotOne = (LegacyCameraSlotStore.LegacySlotItem) data.getSerializableExtra("PROG_UNITONE");
            if(slotOne != null)
            {   //設定檢查裝置
                // The check's node names the picked device, so the caller can find it again.
                slotOne.key.key.storeStamp(progUnit.info.detailC.node);
                progUnit.subStream = slotOne.key.key;
                refreshView();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram_setting_check);
        AppLogger.logInfo("ActivityUserIotProgramSettingCheck2", "onCreate");
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        progList = (LegacyCameraSlotStore)getIntent().getSerializableExtra("PROG_LIST");
        progUnit = (LegacyCameraSlotStore.LegacySlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
        resultPending = false;

        iconLoader = new DeviceIconLoader();
        foregroundReceiver = new Receive_Foreground(this);
        conditionIcon = findViewById(R.id.imgConditionIcon_user_iotprogram_setting_check);
        conditionName = findViewById(R.id.txtConditionName_user_iotprogram_setting_check);
        actDeviceSpinner = findViewById(R.id.spinActDevice_user_iotprogram_setting_check);
        actTimeInput = findViewById(R.id.editActTime_user_iotprogram_setting_check);
        actTimeCountInput = findViewById(R.id.editActTimeCount_user_iotprogram_setting_check);
        actSpinner = findViewById(R.id.spinActAct_user_iotprogram_setting_check);
        LinearLayout llayoutCondition = findViewById(R.id.llayoutCondition_user_iotprogram_setting_check);
        ImageView imgBack = findViewById(R.id.imgBack_user_iotprogram_setting_check);
        ImageView imgHome = findViewById(R.id.imgHome_user_iotprogram_setting_check);
        ImageView imgImg = findViewById(R.id.imgSetup_user_iotprogram_setting_check);

        imgHome.setVisibility(View.INVISIBLE);
        imgImg.setImageResource(R.drawable.img_sure);

        unknownAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"未知"});
        onOffAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"關閉", "開啟"});
        triggerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"解除", "觸發"});
        unknownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        onOffAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        triggerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        actDeviceSpinner.setOnItemSelectedListener(spinnerListener);
        actSpinner.setAdapter(unknownAdapter);
        refreshView();

        imgImg.setClickable(true);
        imgImg.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        llayoutCondition.setClickable(true);
        llayoutCondition.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        iconLoader.clearCache();
        iconLoader.releaseBitmap();
    }

    @Override
    public void onPause()
    {   //待機
        super.onPause();
        if(node != null)
        {
            NetClient.getInstance().disconnect();
            foregroundReceiver.unregister();
        }
        iconLoader.clearCache();
    }

    @Override
    protected void onResume()
    {   //恢復運作
        super.onResume();
        // Still pending means no child result came back: close with -77.
        if(resultPending) {
            setResult(-77);
            finish();
            return;
        }
        resultPending = true;
        if(node != null) {
            foregroundReceiver.register();
            NetClient.getInstance().connect(getApplicationContext(), new GuardedConnection.SessionData(),
                    0, recvListener, connectListener);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imgBack_user_iotprogram_setting_check)
            {   //回上一頁
                onBackPressed();
            }
            else if (id == R.id.imgSetup_user_iotprogram_setting_check)
            {   //確認設定
                int row = actDeviceSpinner.getSelectedItemPosition();
                if(progUnit.subStream == null || row < 0 || row >= channels.size())
                {
                    Toast.makeText(getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT).show();
                    return;
                }
                int delayTime, delayTimeCount;
                try
                {
                    delayTime = Integer.parseInt(actTimeInput.getText().toString());
                    delayTimeCount = Integer.parseInt(actTimeCountInput.getText().toString());
                }
                catch(NumberFormatException e)
                {
                    Toast.makeText(getApplicationContext(), "數字格式不正確", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(delayTime < 0 || delayTime > 255)
                {
                    Toast.makeText(getApplicationContext(), "數字範圍請0-255之間", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(delayTimeCount < 0 || delayTimeCount > 255)
                {
                    Toast.makeText(getApplicationContext(), "次數範圍請0-255之間", Toast.LENGTH_SHORT).show();
                    return;
                }
                NetMessage.Signature check = progUnit.info.detailC;
                int[] channel = channels.get(row);
                // One check per program; a count of 1 makes ActivityUserIotProgramSetting2 show it.
                check.count = 1;
                check.delay = (byte)(delayTime & 0xff);
                check.checkTimes = (byte)(delayTimeCount & 0xff);
                check.mode = (byte) channel[0];
                check.state = (byte) actSpinner.getSelectedItemPosition();
                check.mainKey = Arrays.copyOf(Integer.toString(channel[1]).getBytes(), 11);
                check.activeKey = Arrays.copyOf(((String) actDeviceSpinner.getSelectedItem()).getBytes(), 32);
                //返回
                Intent intent = new Intent();
                intent.putExtra("PROG_FEEDBACK", check);
                intent.putExtra("PROG_REF_DEV", progUnit.subStream);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else if (id == R.id.llayoutCondition_user_iotprogram_setting_check)
            {   //選擇裝置
                Intent intent = new Intent(ActivityUserIotProgramSettingCheck2.this, ActivityUserIotProgramSettingSelectDevice2.class);
                intent.putExtra("NODE", node);
                intent.putExtra("PROG_LIST", progList);
                startActivityForResult(intent, 61);
            }
        }
    };
}
