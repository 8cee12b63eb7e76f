/*
 * Shows a list of accessories that a hub device reports during a search, and hands the one the
 * user taps to a setup screen. onCreate reads the session node, link kind, device record,
 * accessory type and up to four camera records from the intent. onResume opens the link through
 * the NetClient singleton, and once the connection completes the search request goes out. Replies
 * arrive in packetListener, which either fills the parallel deviceIds and deviceCodes lists behind
 * the list view or shows a disconnect alert. A tap builds an accessory record and starts the
 * sensor or relay setting screen with request code 62, and that screen's result is forwarded to
 * this activity's caller.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserHGBoxWASearchACC extends Activity {
    private int lastOrientation = -1;
    /**
     * Only the back image is given this listener, and it defers to onBackPressed, which just runs
     * the default behaviour.
     */
    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int ID = v.getId();
            if (ID == R.id.imgBack_user_common_list)
            {
                onBackPressed();
            }
        }
    };
    /**
     * Set as the alert's negative listener, so answering the disconnect alert ends this screen
     * with -77, the same code onResume returns when it finds the screen already resumed.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface Sender, int Which) {
            setResult(-77);
            finish();
        }
    };

    private DialogManager loadingDialog;
    /**
     * Request tag. onCreate sets it to 16 and sendSearchRequest increments it before each send, so
     * the first search carries 17. Being a byte, it wraps from 127 to -128.
     */
    private byte sequence;
    /**
     * Set by the first onResume; a later onResume while it is still set finishes the screen.
     * onActivityResult clears it, and on its early-return path the screen stays open so the next
     * onResume reconnects.
     */
    private boolean resumed;
    NetClient.RecvListener packetListener = new NetClient.RecvListener()
    {
        @Override
        public void onLargeDataRecv(String tag, int len, byte[] data)
        {
        }

        @Override
        public void onRecv( byte[] Data, GuardedConnection.SessionData Node, int Kind, int Level )
        {
            // Packets from a link of another kind are dropped. For kinds 1 and 3 a reply must also
            // carry a session node, while kind 2 passes with a null node.
            if( Kind!=kind )
            {
                return;
            }

            if (Kind == 1)
            {
                if( Node==null )
                {
                    return;
                }
            }

            if( Kind==3 )
            {
                if( Node==null)
                {
                    return;
                }
            }

            // Data[1] selects the message family and Data[2] the message within it; the packet
            // must hold at least three bytes or this indexing throws.
            switch( Data[1] )
            {
            case 0:
                switch( Data[2] )
                {
                    case 28:
                    case 66:
                    {
                        // Status packets are parsed but not acted on here
                        NetMessage nMsg = new NetMessage(Data);
                        NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                        statusPacket.fromBytes(nMsg.buffer);

                        if (statusPacket.header.sessionId != device.sequence || statusPacket.header.timestamp != device.macAddress || statusPacket.header.flags == device.kind)
                        {
                            break;
                        }
                    }
                    break;
                    case 126:
                    {
                        // This disconnect notice counts only on kind 2 links, and only when minor
                        // is 1 and its id equals the node's timestamp.
                        if( kind!=2 )
                        {
                            return;
                        }
                        NetMessage nMsg = new NetMessage(Data);
                        NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                        largeRecord.fromBytes(nMsg.buffer);

                        if (largeRecord.minor   != 1)
                        {
                            return;
                        }
                        if (largeRecord.id != node.timestamp)
                        {
                            return;
                        }

                        // The progress gives way to an alert whose positive listener is cleared
                        // and whose negative one is cancelListener, so answering it ends this
                        // screen with result -77.
                        loadingDialog.dismissProgress();
                        loadingDialog.setNegativeListener(cancelListener);
                        loadingDialog.setPositiveListener(null);
                        loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;
                    case 118:
                    {
                        NetMessage nMsg = new NetMessage(Data);
                        NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                        flagBlock.fromBytes(nMsg.buffer);

                        // Only a flag of 0 leads to the disconnect alert below.
                        if (flagBlock.flag != 0)
                        {
                            return;
                        }
                        // The header must match both the device sequence and macAddress of this
                        // device.
                        if(device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp)
                        {
                            return;
                        }

                        loadingDialog.dismissProgress();
                        loadingDialog.setNegativeListener(cancelListener);
                        loadingDialog.setPositiveListener(null);
                        loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;
                }
                break;
                case 3:
                    switch (Data[2])
                    {
                        case 20:
                        {
                            NetMessage nMsg   = new NetMessage(Data);
                            NetMessage.MatrixPairRecord pairRecord = new NetMessage.MatrixPairRecord();
                            pairRecord.fromBytes(nMsg.buffer);

                            // Only replies whose tail matches the tag of the latest request are
                            // used, so answers to earlier requests are ignored. pairRecord.kind is the
                            // entry count; with zero entries the progress stays up.
                            if( pairRecord.tail==sequence && pairRecord.kind>0 )
                            {
                                loadingDialog.dismissProgress();
                                // pairRecord.kind bounds the loop over gridA and gridB; their i-th
                                // entries form one id and code pair.
                                for( int i=0; i<pairRecord.kind; i++ )
                                {
                                    String strDeviceId = NetworkUtils.bytesToString( pairRecord.gridA[ i ] );

                                    String strMac = NetworkUtils.bytesToString(pairRecord.gridB[i]);
                                    // An id already listed is skipped together with its code, so
                                    // both lists keep the same length and index i in one matches
                                    // index i in the other. For example, replies carrying A,B and
                                    // then A,C leave [A,B,C].
                                    if (!deviceIds.contains(strDeviceId))
                                    {
                                        deviceIds.add(strDeviceId);
                                        deviceCodes.add(strMac);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    }

                break;
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // The search is sent only after the link is up. Connect failures are not handled here,
            // so the timed progress is left to run out.
            sendSearchRequest();
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
        }

        @Override
        public void onLargeDataFail(String ip, int port) {
        }
    };

    private ListView listView;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            String strDeviceId = "";
            String strDeviceCode = "";

            // Both lists are read at the tapped position. If it is out of range, the exception is
            // printed and the empty defaults make the checks below return.
            try
            {
                strDeviceId = deviceIds.get(position);
                strDeviceCode = deviceCodes.get(position);
            }catch (IndexOutOfBoundsException err)
            {
                err.printStackTrace();
            }
            if (strDeviceId == null || strDeviceId.isEmpty())
                return;
            if (strDeviceCode == null || strDeviceCode.isEmpty())
                return;

            Intent intent;
            // accType 2 goes to the relay setting screen with an AddCamAccount. Every other value
            // goes to the sensor setting screen with an AccessoryInfo plus the camera records.
            if (accType != 2)
            {
                NetMessage.AccessoryInfo accessory=new NetMessage.AccessoryInfo();
                device.storeStamp(accessory.header);
                accessory.accType=accType;
                // copyOf pads with zero bytes or truncates to exactly 11; for example, a 4-byte id
                // becomes those 4 bytes followed by 7 zeros. The code is fixed to 7 bytes the same
                // way. getBytes uses the platform's default charset.
                accessory.accountBytes= Arrays.copyOf(strDeviceId.getBytes(),11);
                accessory.codeBytes= Arrays.copyOf(strDeviceCode.getBytes(),7);

                intent = new Intent(ActivityUserHGBoxWASearchACC.this, ActivityUserHGBoxWASettingSensor.class);
                intent.putExtra("DEVICE", device);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                intent.putExtra("DEVICE_NO", -1);
                intent.putExtra("ADD_ACC", accessory);
                if (devCameras != null && devCameras.length > 0)
                {
                    int camIndex = 0;
                    for (DeviceRecord deviceRecord :devCameras)
                    {
                        if (deviceRecord == null)
                        {
                            continue;
                        }
                        // camIndex counts only non-null records, so cameras go out as DEV_CAM_0,
                        // DEV_CAM_1 and so on without gaps, the same keys onCreate reads.
                        String deviceRecordKey = "DEV_CAM_" + Integer.toString( camIndex++ );
                        intent.putExtra(deviceRecordKey, deviceRecord);
                    }
                }
            }
            else
            {
                NetMessage.AddCamAccount camAccount=new NetMessage.AddCamAccount();
                device.storeStamp(camAccount.header);
                camAccount.accType=accType;
                camAccount.accountBytes= Arrays.copyOf(strDeviceId.getBytes(),11);
                camAccount.codeBytes= Arrays.copyOf(strDeviceCode.getBytes(),7);

                intent = new Intent(ActivityUserHGBoxWASearchACC.this, ActivityUserHGBoxWASettingRelay.class);
                intent.putExtra("DEVICE", device);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                intent.putExtra("DEVICE_NO", -1);
                intent.putExtra("ADD_ACC", camAccount);
            }

            // onActivityResult forwards the child's data only for this request code, 62.
            startActivityForResult(intent, 62);
        }
    };

    private Receive_Foreground foregroundReceiver;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> deviceIds;
    private ArrayList<String> deviceCodes;
    GuardedConnection.SessionData node;
    private int kind;
    private DeviceRecord device;
    private byte accType;
    private DeviceRecord[] devCameras;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserHGBoxWASearchACC","onCreate");

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra( "NODE" );
        kind = getIntent().getIntExtra("KIND",0);
        device = (DeviceRecord)getIntent().getSerializableExtra( "DEVICE" );
        // A missing ACC_TYPE defaults to 3, which takes the sensor route on tap.
        accType=getIntent().getByteExtra("ACC_TYPE", (byte) 3);
        DeviceRecord[] dev_cams = new DeviceRecord[4];
        int devCount = 0;
        // Up to four cameras are read from DEV_CAM_0 to DEV_CAM_3 and compacted without gaps. For
        // example, if only keys 0 and 2 are present, devCount is 2 and devCameras has length 2.
        // With none present, devCameras stays null.
        for (int i = 0; i < 4; ++i)
        {
            String deviceRecordKey = "DEV_CAM_" + Integer.toString( i );
            dev_cams[i] = (DeviceRecord) getIntent().getSerializableExtra( deviceRecordKey );
            if (dev_cams[i] != null)
            {
                ++devCount;
            }
        }
        if (devCount > 0)
        {
            this.devCameras = new DeviceRecord[devCount];
            int index = 0;
            for (int i = 0; i < 4; ++i) {
                if (dev_cams[i] != null)
                {
                    this.devCameras[index] = dev_cams[i];
                    ++index;
                }
            }
        }
        // A placeholder record keeps fillPacket and the macAddress read in onResume from hitting
        // null.
        if(device==null)
        {
            device=new DeviceRecord((short)0);
        }

        TextView topTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
        ImageView back = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView refresh = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView create = (ImageView)findViewById(R.id.imgTool3_user_common_list);

        listView = (ListView)findViewById(R.id.listviewMain_user_common_list);

        refresh.setVisibility(View.INVISIBLE);
        create.setVisibility(View.INVISIBLE);
        topTitle.setText("收尋裝置");
        loadingDialog=new DialogManager(this);
        foregroundReceiver=new Receive_Foreground(this);
        sequence=16;
        resumed=false;
        deviceIds=new ArrayList<>();
        deviceCodes=new ArrayList<>();
        // The adapter is backed by deviceIds itself, so adding to that list and calling
        // notifyDataSetChanged refreshes the view.
        adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1 ,deviceIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setDivider(new ColorDrawable(0xFFFFFFFF));
        listView.setDividerHeight(5);

        back.setClickable(true);
        back.setOnClickListener(backClickListener);

        // The search goes out once the link is up (connectListener). The progress message times
        // out after 30000 ms, 30 seconds.
        loadingDialog.showMessageTimed("搜尋中",30000);
    }
    private void sendSearchRequest()
    {
        // Kind 0 means onResume opened no link, so nothing is sent.
        if (kind == 0)
        {
            return;
        }
        // The tag is incremented before the packet is built, so packetListener checks replies
        // against this request's tag.
        ++sequence;
        NetMessage NetMsg = new NetMessage();
        NetMsg.flags = 3;
        NetMsg.flags2 = 0x13;
        NetMessage.StatusRecord2 NR = new NetMessage.StatusRecord2();
        device.storeStamp(NR.header);
        // kindA carries accType and kindB the tag, which packetListener expects back as
        // pairRecord.tail.
        NR.kindA = accType;
        NR.kindB = sequence;
        NetMsg.buffer = NR.toBytes();
        NetMsg.subtype = 21;
        NetClient.getInstance().sendData(NetMsg.toBytes(), node, kind);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // A -77 from the child is passed straight on to this activity's caller. Otherwise, any
        // result other than an OK reply to request 62 with data returns early and leaves this
        // screen open. An OK reply is copied into a new intent and returned to the caller.
        if( resultCode==-77 )
        {
            setResult( -77);
        }
        else
        {
            resumed=false;
            if( requestCode!=62 || resultCode!=RESULT_OK || data==null )
            {
                return;
            }
            Intent rData = new Intent(data);
            setResult(RESULT_OK, rData);
        }
        finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
        // Leaving the foreground drops the progress and the alert, closes the link when one was
        // opened and unregisters the receiver. onResume redoes the receiver and link steps.
        loadingDialog.dismissProgress();
        if (kind != 0)
        {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reaching onResume again without onActivityResult clearing the flag, for example after a
        // pause that did not come from the setting screen, ends this screen with -77.
        if( resumed )
        {
            setResult( -77);
            finish();
        }
        else
        {
            resumed = true;
            foregroundReceiver.register();
            if (kind != 0)
            {
                // Only this device's macAddress is passed as the device list.
                long[] deviceList = new long[]{
                        device.macAddress
                };
                NetClient.getInstance().connect(getApplicationContext(), node, kind, deviceList, packetListener, connectListener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (lastOrientation != newConfig.orientation)
        {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
