/*
 * Shows the user's controllable devices as a list whose rows carry relay toggles, shutter
 * up/stop/down buttons and a page icon, and sends each control action over the NetClient singleton
 * as soon as it is clicked. onResume opens a connection. onConnectComplete fills the list from
 * NetClient's cached tasks and starts a polling thread. onPause stops that thread and disconnects.
 * The list is always rebuilt the same way: updateFilterFlags copies the drawer's group selections
 * into deviceLoader, then filterAndSort produces a new list for the adapter in the spinner's sort
 * mode. The shared pollState counter sets when the next rebuild happens: the poll thread advances
 * it, while network replies and the refresh button move it forward to bring the rebuild sooner.
 * The sort mode and the group selections are stored in SharedPreferences between visits.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.DeviceStateStore;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 快捷控制頁
 */
public class ActivityUserQuickCtrlDeviceList extends Activity
{
    /**
     * Only result codes of -78 or lower are passed on: this page takes the child's code as its own
     * result and finishes, so a child that ends the whole flow with such a code closes this page
     * as well. Ordinary codes such as RESULT_OK (-1) and RESULT_CANCELED (0), and -77 (the code
     * exitListener sets), leave this page open. The request code is not checked, so children
     * started with request code 0 and with request code 1 are treated the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
       if( resultCode <= -78)
       {
           setResult(resultCode);
           finish();
       }
    }

    /**
     * Records the new orientation and nothing else; the list is neither reloaded nor re-laid out
     * here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if( lastOrientation != newConfig.orientation )
        {
            lastOrientation = newConfig.orientation ;
        }
    }

    /**
     * Adapter over the filtered device list. The activity swaps in a whole new list from
     * deviceLoader.filterAndSort and then calls notifyDataSetChanged, which is the only way the
     * rows change. Each device type group has its own row layout. Each control in a row gets its
     * own ItemClickHandler bound to that row's CacheItem, so a click changes that cached item
     * directly.
     */
    public class DeviceListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * Public so the activity can replace it before each notifyDataSetChanged; getCount,
         * getItem and getView all read it, so it must never be left null.
         */
        public ArrayList<CacheItem> devices;


        /**
         * A null list becomes an empty one, so getCount returns 0. onCreate passes null, and the
         * page stays empty until onConnectComplete supplies the first real list.
         */
        public DeviceListAdapter( Context context, ArrayList<CacheItem> devices ) {
            inflater = LayoutInflater.from(context);
            if (devices != null)
                this.devices = devices;
            else
                this.devices = new ArrayList<>();
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        /**
         * The row position is used as the id, so ids change whenever the list is re-sorted; the
         * row click listener ignores the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Click listener for a single control in a single row, holding that row's CacheItem;
         * onClick picks the action from the clicked view's id. On every command path, when the
         * item's flags equal 2 a device-id packet is sent first through sendDeviceIdCommand and
         * then the command itself. On a path that completes, the item's timestamp is refreshed,
         * and in sort mode 2 (latest operation time) the list is re-sorted at once so the touched
         * device moves to its new place.
         */
        public class ItemClickHandler implements View.OnClickListener
        {
            private CacheItem device ;

            public ItemClickHandler( CacheItem device)
            {
                this.device = device;
            }
            @Override
            public void onClick(View v)
            {
                switch(v.getId())
                {
                    // Shutter down sends command 2 with argument 1; stop below sends 4 and up
                    // sends 1, both also with argument 1.
                    case R.id.imgDown_item_quickctrl_rs:
                    {
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        sendDeviceCommand(device,(short)2,(short)1);
                        // The timestamp is what sort mode 2 orders by. The re-sort after it runs
                        // only when that mode is selected, so in mode 0 or 1 the row stays where
                        // it is.
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            // The literal 2 matches the spinner position that was just checked, so
                            // this equals re-sorting in the current mode.
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case R.id.imgStop_item_quickctrl_rs:
                    {
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        sendDeviceCommand(device,(short)4,(short)1);
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case R.id.imgUp_item_quickctrl_rs :
                    {
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        // 上升指令送出後不重新排序
                        sendDeviceCommand(device,(short)1,(short)1);
                        device.timestamp = System.currentTimeMillis();
                        break;
                    }

                    // The page icon of each of the three control layouts opens the configuration
                    // screen; openDeviceConfig does nothing when flags is 0, when payload or key
                    // is missing, or when the type code has no case.
                    case R.id.imgPage_item_quickctrl_lc:
                    case R.id.imgPage_item_quickctrl_lcb:
                    case R.id.imgPage_item_quickctrl_rs:
                    {
                        openDeviceConfig(device);
                        break;
                    }

                    case R.id.tbtnRelay1_item_quickctrl_lc :
                    case R.id.tbtnRelay1_item_quickctrl_lcb :
                    case R.id.tbtnRelay1_item_quickctrl_rs :
                    {
                        // ToggleButton flips its checked state before it calls click listeners, so
                        // this is the state the user just chose. The branches below write it into
                        // the cached device, so a later getView shows it even before the device
                        // answers.
                        boolean checked = ((ToggleButton)v).isChecked();
                        switch (device.key.deviceTypeCode)
                        {
                            case 301 :
                            {
                                // Type 301 keeps its single relay in auxiliaryInfo.switchOn and
                                // sends command 1, with 1 for on and 0 for off.
                                device.key.auxiliaryInfo.switchOn = checked;
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)1,(short)(device.key.auxiliaryInfo.switchOn ? 1 : 0));
                                break;
                            }
                            // 302 and 308 keep relay 1 in bit 0 of doorInfo.faceIndex and send
                            // command 8, with 1 for on and 0 for off.
                            case 302 :
                            case 308 :
                            {
                                short newCode = 1 ;
                                if(checked)
                                {
                                    device.key.doorInfo.faceIndex |= 0x01;
                                }
                                else
                                {
                                    device.key.doorInfo.faceIndex &= (~0x01);
                                    newCode = 0 ;
                                }
                                // The inner &= already writes faceIndex with 0x20 cleared, and the
                                // outer assignment then stores that value with 0x10 added. The
                                // relay 2 branch does the reverse, so after relay 1 is toggled
                                // only 0x10 of the pair is set, and after relay 2 only 0x20.
                                // Example: 0x22 checked becomes 0x23, then 0x03, then 0x13.
                                device.key.doorInfo.faceIndex =
                                        (byte)((device.key.doorInfo.faceIndex &= (~0x20)) | 0x10);
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)8,newCode);
                                break;
                            }
                            case 303 :
                            {
                                // 303 stores the toggle in extras.lockedFlag and clears pvpFlag.
                                // It sends no sendDeviceCommand; instead it pushes the device's
                                // whole extended status.
                                device.key.extras.lockedFlag = checked;
                                device.key.extras.pvpFlag = false;
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }

                                // 此狀態在APP有顯示
                                NetMessage reply
                                     = new NetMessage();
                                // Message with flags2 29 and subtype 96 that carries an
                                // ExtendedStatus of type 2.
                                reply.flags2 = 29 ;
                                NetMessage.ExtendedStatus status
                                = new NetMessage.ExtendedStatus();
                                // Must come after the flag writes above, because the status is
                                // copied from the device record at this point; moving it earlier
                                // would send the old state.
                                device.key.storeToExtendedStatus(status);
                                status.type = 2 ;
                                reply.buffer = status.toBytes();
                                reply.subtype = 96 ;
                                // Sent over the row's own node, with its flags as the transport
                                // kind, which is the same pair sendDeviceCommand uses.
                                NetClient.getInstance().sendData(reply.toBytes(),device.payload, device.flags );
                                break;
                            }
                            case 304 :
                            {
                                // Type 304 stores the toggle as switchOn and sends the same
                                // extended status as 303.
                                device.key.extras.switchOn = checked;
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }

                                NetMessage reply
                                        = new NetMessage();
                                // Same message layout as the 303 branch: flags2 29, status type 2,
                                // subtype 96, with the status copied after switchOn was updated.
                                reply.flags2 = 29;
                                NetMessage.ExtendedStatus status
                                        = new NetMessage.ExtendedStatus();
                                device.key.storeToExtendedStatus(status);
                                status.type = 2;
                                reply.buffer = status.toBytes();
                                reply.subtype = 96;
                                NetClient.getInstance().sendData(reply.toBytes(), device.payload, device.flags);
                                break;
                            }
                            case 306 :
                            {
                                // 306 keeps five relays as bits 0x01 to 0x10 of
                                // channelConfig.relayOnBits; relay 1 sends command 1, with newCode
                                // 1 for on and 0 for off.
                                short newCode = 0 ;
                                if(checked)
                                {
                                    // The inner &= writes relayOnBits back with only its low byte
                                    // kept, and the outer assignment adds bit 0 and stores the
                                    // result narrowed to a byte.
                                    device.key.channelConfig.relayOnBits =
                                            (byte)
                                                    ((device.key.channelConfig.relayOnBits&=0xff)|0x01);
                                    newCode = 1 ;
                                }
                                else
                                {
                                    // Unchecking clears bit 0 together with bits 8 to 15 of the
                                    // value; for example 0x13 becomes 0x12, and newCode stays 0.
                                    device.key.channelConfig.relayOnBits &= (~0xff01);
                                }
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)1,newCode);
                                break;
                            }
                            case 15 :
                            case 307 :
                            {
                                // Types 15 and 307 use the five-relay layout with the same bit
                                // layout and the same command codes as 306, but on
                                // calibration.relayOnBits.
                                short newCode = 0 ;
                                if(checked)
                                {
                                    // This follows the same rule as the 306 branch but on
                                    // calibration. The high byte is cleared and bit 0 is set.
                                    // Example: 0x0110 becomes 0x0011.
                                    device.key.calibration.relayOnBits =
                                            (byte)
                                            ((device.key.calibration.relayOnBits&=0xff)|0x01);
                                    newCode = 1 ;
                                }
                                else
                                {
                                    // Same clearing rule as the 306 branch: bit 0 and the high
                                    // byte go, and the other low bits stay.
                                    device.key.calibration.relayOnBits &= (~0xff01);
                                }
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)1,newCode);
                                break;
                            }
                            // Any other type code has no relay 1 handled here, so it returns
                            // before the timestamp and the re-sort below; 305 never reaches this
                            // point because getView hides its toggles.
                            default:
                                return;
                        }
                        // Runs only for the handled types, so the row's place in sort mode 2
                        // changes only when a command (or, for 303 and 304, a status) was actually
                        // sent.
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Relay 2. For the five-relay types the command code equals the relay's bit
                    // value (2), just as relays 3, 4 and 5 send 4, 8 and 16.
                    case R.id.tbtnRelay2_item_quickctrl_lcb :
                    case R.id.tbtnRelay2_item_quickctrl_rs :
                    {
                        // Starts at 1 and drops to 0 only in the unchecked branches, so it always
                        // matches the toggle's new state.
                        short newCode = 1 ;
                        switch (device.key.deviceTypeCode)
                        {
                            case 15 :
                            case 307 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    // Checked: keep the low byte of calibration.relayOnBits and
                                    // set bit 1 (0x02); the relays in the other bits keep their
                                    // state.
                                    device.key.calibration.relayOnBits =
                                            (byte)((device.key.calibration.relayOnBits&=0xff)|0x02);
                                }
                                else
                                {
                                    // Unchecked clears bit 1 along with the high byte; for example
                                    // 0x07 becomes 0x05.
                                    device.key.calibration.relayOnBits &= (~0xff02);
                                    newCode = 0 ;
                                }
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)2,newCode);
                                break;
                            }
                            // 302's second relay is bit 1 of faceIndex and sends command 16, and
                            // the marker pair is swapped: 0x10 cleared, 0x20 set. Example: 0x11
                            // checked becomes 0x13, then 0x03, then 0x23.
                            case 302 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.doorInfo.faceIndex |= 0x02;
                                }
                                else
                                {
                                    device.key.doorInfo.faceIndex &= (~0x02);
                                    newCode = 0 ;
                                }
                                device.key.doorInfo.faceIndex =
                                        (byte)((device.key.doorInfo.faceIndex &= (~0x10)) | 0x20);
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)16,newCode);
                                break;
                            }
                            // 306's second relay is bit 1 of channelConfig.relayOnBits and sends
                            // command 2, with the same set and clear rules as relay 1.
                            case 306 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.channelConfig.relayOnBits =
                                            (byte)
                                                    ((device.key.channelConfig.relayOnBits&=0xff)|0x02);
                                }
                                else
                                {
                                    device.key.channelConfig.relayOnBits &= (~0xff02);
                                    newCode = 0 ;
                                }
                                if (device.flags == 2)
                                {
                                    sendDeviceIdCommand(device);
                                }
                                sendDeviceCommand(device,(short)2,newCode);
                                break;
                            }
                            // 308 and the single-relay types have no relay 2 branch; 308's second
                            // toggle is hidden in getView, and any type that lands here returns
                            // without sending or stamping.
                            default:
                                return;
                        }
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Relays 3 to 5 exist only on the five-relay layout. Unlike relays 1 and 2,
                    // the id packet and the command are sent once, after the inner switch, so each
                    // branch only updates the bits and newCode. Unlisted types return before
                    // anything is sent.
                    case R.id.tbtnRelay3_item_quickctrl_lcb :
                    {
                        short newCode = 1 ;
                        switch (device.key.deviceTypeCode)
                        {
                            case 15 :
                            case 307 :
                            {
                                // Checked keeps the low byte and sets bit 2 (0x04); unchecked
                                // clears bit 2 together with the high byte.
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.calibration.relayOnBits =
                                            (byte)((device.key.calibration.relayOnBits&=0xff)|0x04);
                                }
                                else
                                {
                                    device.key.calibration.relayOnBits &= (~0xff04);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            case 306 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.channelConfig.relayOnBits =
                                            (byte)
                                                    ((device.key.channelConfig.relayOnBits&=0xff)|0x04);
                                }
                                else
                                {
                                    device.key.channelConfig.relayOnBits &= (~0xff04);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            default:
                                return;
                        }
                        // Shared send for both inner cases: the id packet first when flags is 2,
                        // then command 4, which is relay 3's bit value.
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        sendDeviceCommand(device,(short)4,newCode);
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case R.id.tbtnRelay4_item_quickctrl_lcb :
                    {
                        // Relay 4 follows the relay 3 pattern with bit 0x08 and command 8.
                        short newCode = 1 ;
                        switch (device.key.deviceTypeCode)
                        {
                            case 15 :
                            case 307 :
                            {
                                // Example: calibration.relayOnBits 0x03 with relay 4 checked
                                // becomes 0x0B, and unchecking it later returns it to 0x03.
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.calibration.relayOnBits =
                                            (byte)((device.key.calibration.relayOnBits&=0xff)|0x08);
                                }
                                else
                                {
                                    device.key.calibration.relayOnBits &= (~0xff08);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            case 306 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.channelConfig.relayOnBits =
                                            (byte)
                                                    ((device.key.channelConfig.relayOnBits&=0xff)|0x08);
                                }
                                else
                                {
                                    device.key.channelConfig.relayOnBits &= (~0xff08);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            default:
                                return;
                        }
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        sendDeviceCommand(device,(short)8,newCode);
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case R.id.tbtnRelay5_item_quickctrl_lcb :
                    {
                        // Relay 5 follows the same pattern with bit 0x10 and command 16, the
                        // highest of the five relay bits.
                        short newCode = 1 ;
                        switch (device.key.deviceTypeCode)
                        {
                            case 15 :
                            case 307 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.calibration.relayOnBits =
                                            (byte)((device.key.calibration.relayOnBits&=0xff)|0x10);
                                }
                                else
                                {
                                    device.key.calibration.relayOnBits &= (~0xff10);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            case 306 :
                            {
                                if(((ToggleButton)v).isChecked())
                                {
                                    device.key.channelConfig.relayOnBits =
                                            (byte)
                                                    ((device.key.channelConfig.relayOnBits&=0xff)|0x10);
                                }
                                else
                                {
                                    device.key.channelConfig.relayOnBits &= (~0xff10);
                                    newCode = 0 ;
                                }
                                break;
                            }
                            default:
                                return;
                        }
                        if (device.flags == 2)
                        {
                            sendDeviceIdCommand(device);
                        }
                        // Command 16, equal to relay 5's bit, sent after the optional id packet.
                        sendDeviceCommand(device,(short)16,newCode);
                        device.timestamp = System.currentTimeMillis();
                        if( sortSpinner.getSelectedItemPosition() == 2 )
                        {
                            adapter.devices = deviceLoader.filterAndSort(2,groupEnabled);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    // Clicks from any other view id change nothing and send nothing.
                    default:
                        break ;
                }
            }
        }

        /**
         * Builds a new row on every call: convertView is never reused, and a layout chosen by the
         * device's type code is inflated. The holders therefore only carry view references from
         * the first switch to the second. The two switches must cover the same type groups,
         * because the second writes through the holder that the first created; a type handled in
         * the second switch but not the first would meet a null holder. Example: type 306 inflates
         * the five-relay layout, and its toggles then show bits 0x01 to 0x10 of
         * channelConfig.relayOnBits.
         */
        @Override
        @SuppressLint({ "InflateParams", "ViewHolder" })
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CacheItem devicePtr = devices.get(position);
            RsHolder rsReference = null ;
            LcHolder lcReference = null ;
            LcBoxHolder lcBoxReference = null ;

            DebugDeviceHolder debugReference = null ;
            // Layout groups: the shutter layout for 302, 305 and 308; the single-relay layout for
            // 301, 303 and 304; the five-relay layout for 15, 306 and 307; the debug layout for
            // every other code.
            switch(devicePtr.key.deviceTypeCode)
            {
                case 302 :
                case 305 :
                case 308 :
                {
                    convertView = inflater.inflate(R.layout.item_quickctrl_rs, parent, false);
                    rsReference = new RsHolder();
                    rsReference.nameText = (TextView) convertView.findViewById(R.id.txtName_item_quickctrl_rs);
                    rsReference.upImage = (ImageView) convertView.findViewById(R.id.imgUp_item_quickctrl_rs);
                    rsReference.stopImage = (ImageView) convertView.findViewById(R.id.imgStop_item_quickctrl_rs);
                    rsReference.downImage = (ImageView) convertView.findViewById(R.id.imgDown_item_quickctrl_rs);
                    rsReference.relay1Toggle= (ToggleButton) convertView.findViewById(R.id.tbtnRelay1_item_quickctrl_rs);
                    rsReference.relay2Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay2_item_quickctrl_rs);
                    rsReference.pageImage = (ImageView) convertView.findViewById(R.id.imgPage_item_quickctrl_rs);
                    convertView.setTag(rsReference);
                    break;
                }
                case 301 :
                case 303 :
                case 304 :
                {
                    convertView = inflater.inflate(R.layout.item_quickctrl_lc, parent, false);
                    lcReference = new LcHolder();
                    lcReference.nameText = (TextView) convertView.findViewById(R.id.txtName_item_quickctrl_lc);
                    lcReference.relay1Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay1_item_quickctrl_lc);
                    lcReference.pageImage = (ImageView) convertView.findViewById(R.id.imgPage_item_quickctrl_lc);
                    convertView.setTag(lcReference);
                    break;
                }
                case 15 :
                case 306 :
                case 307 :
                {
                    convertView = inflater.inflate(R.layout.item_quickctrl_lcb, parent, false);
                    lcBoxReference= new LcBoxHolder();
                    lcBoxReference.nameText = (TextView) convertView.findViewById(R.id.txtName_item_quickctrl_lcb);
                    lcBoxReference.relay1Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay1_item_quickctrl_lcb);
                    lcBoxReference.relay2Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay2_item_quickctrl_lcb);
                    lcBoxReference.relay3Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay3_item_quickctrl_lcb);
                    lcBoxReference.relay4Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay4_item_quickctrl_lcb);
                    lcBoxReference.relay5Toggle = (ToggleButton) convertView.findViewById(R.id.tbtnRelay5_item_quickctrl_lcb);
                    lcBoxReference.pageImage = (ImageView) convertView.findViewById(R.id.imgPage_item_quickctrl_lcb);
                    convertView.setTag(lcBoxReference);
                    break;
                }
                default :
                {
                    // The debug layout is inflated without a parent, unlike the three control
                    // layouts, which take the list as parent but are not attached.
                    convertView = inflater.inflate(R.layout.item_debugdevice,null);
                    debugReference= new DebugDeviceHolder();
                    debugReference.boxMacText  = (TextView) convertView.findViewById(R.id.txtBoxMac_item_debugdevice);
                    debugReference.kitMacText  = (TextView) convertView.findViewById(R.id.txtKitMac_item_debugdevice);
                    debugReference.kindText  = (TextView) convertView.findViewById(R.id.txtKind_item_debugdevice);
                    debugReference.nameText= (TextView) convertView.findViewById(R.id.txtName_item_debugdevice);
                    convertView.setTag(debugReference);
                    break;
                }
            }

            // Title prefix: the type name from DeviceLabels in parentheses, followed directly by
            // the device name, for every control layout.
            String devicekind = "("+DeviceLabels.getDeviceTypeName(getApplicationContext(),devicePtr.key.deviceTypeCode) + ")" ;
            switch(devicePtr.key.deviceTypeCode)
            {
                case 15 :
                case 307 :
                {
                    lcBoxReference.nameText.setText( devicekind+devicePtr.key.name);
                    // Relay n shows bit n-1 of calibration.relayOnBits; for example 0x05 shows
                    // relays 1 and 3 on and the rest off.
                    lcBoxReference.relay1Toggle.setChecked((devicePtr.key.calibration.relayOnBits&0x01)>0);
                    lcBoxReference.relay2Toggle.setChecked((devicePtr.key.calibration.relayOnBits&0x02)>0) ;
                    lcBoxReference.relay3Toggle.setChecked((devicePtr.key.calibration.relayOnBits&0x04)>0) ;
                    lcBoxReference.relay4Toggle.setChecked((devicePtr.key.calibration.relayOnBits&0x08)>0) ;
                    lcBoxReference.relay5Toggle.setChecked((devicePtr.key.calibration.relayOnBits&0x10)>0) ;

                    // Each control gets its own new ItemClickHandler bound to devicePtr, so a
                    // click always acts on the CacheItem this row was built from.
                    lcBoxReference.relay1Toggle.setClickable(true);
                    lcBoxReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay2Toggle.setClickable(true);
                    lcBoxReference.relay2Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay3Toggle.setClickable(true);
                    lcBoxReference.relay3Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay4Toggle.setClickable(true);
                    lcBoxReference.relay4Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay5Toggle.setClickable(true);
                    lcBoxReference.relay5Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.pageImage.setClickable(true);
                    lcBoxReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 301 :
                {
                    lcReference.nameText.setText( devicekind+devicePtr.key.name);
                    // 301's single toggle shows auxiliaryInfo.switchOn, the same field its click
                    // branch writes.
                    lcReference.relay1Toggle.setChecked(devicePtr.key.auxiliaryInfo.switchOn);
                    lcReference.relay1Toggle.setClickable(true);
                    lcReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcReference.pageImage.setClickable(true);
                    lcReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 302 : {
                    rsReference.nameText.setText(devicekind+devicePtr.key.name );

                    // 302 shows both relays from faceIndex bits 0x01 and 0x02, the bits its click
                    // branches set and clear.
                    rsReference.relay1Toggle.setChecked((devicePtr.key.doorInfo.faceIndex&0x01)>0);
                    rsReference.relay2Toggle.setChecked((devicePtr.key.doorInfo.faceIndex&0x02)>0) ;
                    // A positive doorInfo.headIndex disables up, stop and down; 0 or a negative
                    // value enables them. Both branches set all three buttons explicitly.
                    if( devicePtr.key.doorInfo.headIndex > 0 )
                    {
                        rsReference.upImage.setEnabled(false);
                        rsReference.stopImage.setEnabled(false);
                        rsReference.downImage.setEnabled(false);
                    } else
                    {
                        rsReference.upImage.setEnabled(true);
                        rsReference.stopImage.setEnabled(true);
                        rsReference.downImage.setEnabled(true);

                    }
                    rsReference.relay1Toggle.setClickable(true);
                    rsReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.relay2Toggle.setClickable(true);
                    rsReference.relay2Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.upImage.setClickable(true);
                    rsReference.upImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.stopImage.setClickable(true);
                    rsReference.stopImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.downImage.setClickable(true);
                    rsReference.downImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.pageImage.setClickable(true);
                    rsReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 303 :
                {
                    lcReference.nameText.setText( devicekind+devicePtr.key.name);
                    // 303's toggle shows extras.lockedFlag, which its click branch sets before
                    // sending the extended status.
                    lcReference.relay1Toggle.setChecked(devicePtr.key.extras.lockedFlag);
                    lcReference.relay1Toggle.setClickable(true);
                    lcReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcReference.pageImage.setClickable(true);
                    lcReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 304 :
                {
                    lcReference.nameText.setText( devicekind+devicePtr.key.name);
                    // 304's toggle shows extras.switchOn, which its click branch writes.
                    lcReference.relay1Toggle.setChecked(devicePtr.key.extras.switchOn);
                    lcReference.relay1Toggle.setClickable(true);
                    lcReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcReference.pageImage.setClickable(true);
                    lcReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 305 : {
                    rsReference.nameText.setText(devicekind+devicePtr.key.name );
                    // 305 has no relays, so both toggles are removed from the layout and get no
                    // listener; only the shutter buttons and the page icon work.
                    rsReference.relay1Toggle.setVisibility(View.GONE);
                    rsReference.relay2Toggle.setVisibility(View.GONE);
                    if( devicePtr.key.doorInfo.headIndex > 0 )
                    {
                        rsReference.upImage.setEnabled(false);
                        rsReference.stopImage.setEnabled(false);
                        rsReference.downImage.setEnabled(false);
                    } else
                    {
                        rsReference.upImage.setEnabled(true);
                        rsReference.stopImage.setEnabled(true);
                        rsReference.downImage.setEnabled(true);
                    }
                    rsReference.upImage.setClickable(true);
                    rsReference.upImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.stopImage.setClickable(true);
                    rsReference.stopImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.downImage.setClickable(true);
                    rsReference.downImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.pageImage.setClickable(true);
                    rsReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 306 :
                {
                    lcBoxReference.nameText.setText( devicekind+devicePtr.key.name);
                    // Same bit-per-relay display as types 15 and 307, but read from
                    // channelConfig.relayOnBits.
                    lcBoxReference.relay1Toggle.setChecked((devicePtr.key.channelConfig.relayOnBits&0x01)>0);
                    lcBoxReference.relay2Toggle.setChecked((devicePtr.key.channelConfig.relayOnBits&0x02)>0) ;
                    lcBoxReference.relay3Toggle.setChecked((devicePtr.key.channelConfig.relayOnBits&0x04)>0) ;
                    lcBoxReference.relay4Toggle.setChecked((devicePtr.key.channelConfig.relayOnBits&0x08)>0) ;
                    lcBoxReference.relay5Toggle.setChecked((devicePtr.key.channelConfig.relayOnBits&0x10)>0) ;

                    lcBoxReference.relay1Toggle.setClickable(true);
                    lcBoxReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay2Toggle.setClickable(true);
                    lcBoxReference.relay2Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay3Toggle.setClickable(true);
                    lcBoxReference.relay3Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay4Toggle.setClickable(true);
                    lcBoxReference.relay4Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.relay5Toggle.setClickable(true);
                    lcBoxReference.relay5Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    lcBoxReference.pageImage.setClickable(true);
                    lcBoxReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }
                case 308 : {
                    rsReference.nameText.setText(devicekind+devicePtr.key.name );
                    // 308 shows a single relay from faceIndex bit 0x01; its second toggle is
                    // hidden and gets no listener.
                    rsReference.relay1Toggle.setChecked((devicePtr.key.doorInfo.faceIndex&0x01)>0);
                    rsReference.relay2Toggle.setVisibility(View.GONE);
                    if( devicePtr.key.doorInfo.headIndex > 0 )
                    {
                        rsReference.upImage.setEnabled(false);
                        rsReference.stopImage.setEnabled(false);
                        rsReference.downImage.setEnabled(false);
                    } else
                    {
                        rsReference.upImage.setEnabled(true);
                        rsReference.stopImage.setEnabled(true);
                        rsReference.downImage.setEnabled(true);
                    }
                    rsReference.relay1Toggle.setClickable(true);
                    rsReference.relay1Toggle.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.upImage.setClickable(true);
                    rsReference.upImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.stopImage.setClickable(true);
                    rsReference.stopImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.downImage.setClickable(true);
                    rsReference.downImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    rsReference.pageImage.setClickable(true);
                    rsReference.pageImage.setOnClickListener(new ItemClickHandler(devicePtr));
                    break;
                }

                default :
                {
                    // The debug row shows the raw sequence and macAddress values.
                    debugReference.boxMacText.setText("(box)"+Long.toString(devicePtr.key.sequence));

                    // Both values are printed as signed decimal longs.
                    debugReference.kitMacText.setText("(kit)"+Long.toString(devicePtr.key.macAddress));
                    debugReference.nameText.setText("(名稱)"+devicePtr.key.name);
                    // Type names for the debug row; a code without a case falls to the default and
                    // prints the number itself, e.g. code 400 shows (類型)400.
                    switch (devicePtr.key.deviceTypeCode)
                    {
                        case 0 :
                        {
                            debugReference.kindText.setText("(類型)未知");
                            break;
                        }
                        case 1 :
                        {
                            debugReference.kindText.setText("(類型)自動開關");
                            break;
                        }
                        case 2 :
                        {
                            debugReference.kindText.setText("(類型)雨水感應器");
                            break;
                        }
                        case 3 :
                        {
                            debugReference.kindText.setText("(類型)溫溼度感應器");
                            break;
                        }
                        case 4 :
                        {
                            debugReference.kindText.setText("(類型)聖誕燈");
                            break;
                        }
                        case 5 :
                        {
                            debugReference.kindText.setText("(類型)SmartPlug");
                            break;
                        }
                        case 6 :
                        {
                            debugReference.kindText.setText("(類型)WifiAudio");
                            break;
                        }
                        case 7 :
                        {
                            debugReference.kindText.setText("(類型)Doorbell");
                            break;
                        }
                        case 8 :
                        {
                            debugReference.kindText.setText("(類型)SmartPlugLite");
                            break;
                        }
                        case 9 :
                        {
                            debugReference.kindText.setText("(類型)SmartPlugII");
                            break;
                        }
                        case 10 :
                        {
                            debugReference.kindText.setText("(類型)DoorbellII");
                            break;
                        }
                        case 11 :
                        {
                            debugReference.kindText.setText("(類型)WifiCamera");
                            break;
                        }
                        case 12 :
                        {
                            debugReference.kindText.setText("(類型)鐵捲門");
                            break;
                        }
                        case 13 :
                        {
                            debugReference.kindText.setText("(類型)LC");
                            break;
                        }
                        case 14 :
                        {
                            debugReference.kindText.setText("(類型)紅外線");
                            break;
                        }
                        case 15 :
                        {
                            debugReference.kindText.setText("(類型)IOT控制器");
                            break;
                        }
                        case 16 :
                        {
                            debugReference.kindText.setText("(類型)LCLocker");
                            break;
                        }
                        case 17 :
                        {
                            debugReference.kindText.setText("(類型)門神");
                            break;
                        }
                        case 18 :
                        {
                            debugReference.kindText.setText("(類型)LCII");
                            break;
                        }
                        case 19 :
                        {
                            debugReference.kindText.setText("(類型)OnvifCamera");
                            break;
                        }
                        case 20 :
                        {
                            debugReference.kindText.setText("(類型)門口機");
                            break;
                        }
                        case 21 :
                        {
                            debugReference.kindText.setText("(類型)家用平板");
                            break;
                        }
                        case 22 :
                        {
                            debugReference.kindText.setText("(類型)家用平板基座");
                            break;
                        }
                        case 23 :
                        {
                            debugReference.kindText.setText("(類型)外圍機");
                            break;
                        }
                        case 24 :
                        {
                            debugReference.kindText.setText("(類型)小家優平板");
                            break;
                        }
                        case 25 :
                        {
                            debugReference.kindText.setText("(類型)小家優基座");
                            break;
                        }
                        case 26 :
                        {
                            debugReference.kindText.setText("(類型) 小家優門鈴");
                            break;
                        }
                        case 27 :
                        {
                            debugReference.kindText.setText("(類型)居家衛士盒");
                            break;
                        }
                        case 28 :
                        {
                            debugReference.kindText.setText("(類型)居家衛士警報鈴");
                            break;
                        }
                        case 29 :
                        {
                            debugReference.kindText.setText("(類型)鐵捲門二代簡易型");
                            break;
                        }
                        case 101 :
                        {
                            debugReference.kindText.setText("(類型)門磁感應器");
                            break;
                        }
                        case 102 :
                        {
                            debugReference.kindText.setText("(類型)紅外線動態偵測器");
                            break;
                        }
                        case 103 :
                        {
                            debugReference.kindText.setText("(類型)煙霧偵測器");
                            break;
                        }
                        case 201 :
                        {
                            debugReference.kindText.setText("(類型)感應器中繼站");
                            break;
                        }
                        case 202 :
                        {
                            debugReference.kindText.setText("(類型)磁磺感應器");
                            break;
                        }
                        case 203 :
                        {
                            debugReference.kindText.setText("(類型)紅外線感應器");
                            break;
                        }
                        case 204 :
                        {
                            debugReference.kindText.setText("(類型)緊急壓扣");
                            break;
                        }
                        case 205 :
                        {
                            debugReference.kindText.setText("(類型)感應器閘道");
                            break;
                        }
                        case 301 :
                        {
                            debugReference.kindText.setText("(類型)權限版門鈴");
                            break;
                        }
                        case 302 :
                        {
                            debugReference.kindText.setText("(類型)權限版鐵捲門二代");
                            break;
                        }
                        case 303 :
                        {
                            debugReference.kindText.setText("(類型)權限版燈光控制器二代");
                            break;
                        }
                        case 304 :
                        {
                            debugReference.kindText.setText("(類型)權限版智慧開關二代");
                            break;
                        }
                        case 305 :
                        {
                            debugReference.kindText.setText("(類型)權限版鐵捲門二代簡易型");
                            break;
                        }
                        case 306 :
                        {
                            debugReference.kindText.setText("(類型)權限版居家衛士盒");
                            break;
                        }
                        case 307 :
                        {
                            debugReference.kindText.setText("(類型)權限版燈光控制盒");
                            break;
                        }
                        case 308 :
                        {
                            debugReference.kindText.setText("(類型)權限版鐵捲門防壓型");
                            break;
                        }
                        case 309 :
                        {
                            debugReference.kindText.setText("(類型)權限版智能控制器給示範客戶");
                            break;
                        }

                        default: {
                            debugReference.kindText.setText("(類型)" + Short.toString(devicePtr.key.deviceTypeCode));
                            break;
                        }
                    }

                    break;
                }
            }

            return convertView ;
        }
    }


    /**
     * View references for the shutter layout: name, up, stop and down images, two relay toggles
     * and the page icon.
     */
    class RsHolder
    {
        TextView nameText ;
        ImageView upImage ;
        ImageView stopImage ;
        ImageView downImage ;
        ToggleButton relay1Toggle ;
        ToggleButton relay2Toggle ;
        ImageView pageImage ;

    }
    /**
     * View references for the single-relay layout used by 301, 303 and 304.
     */
    class LcHolder
    {
        TextView nameText ;
        ToggleButton relay1Toggle ;
        ImageView pageImage ;
    }
    /**
     * View references for the five-relay layout used by 15, 306 and 307.
     */
    class LcBoxHolder
    {
        TextView nameText ;
        ToggleButton relay1Toggle ;
        ToggleButton relay2Toggle ;
        ToggleButton relay3Toggle ;
        ToggleButton relay4Toggle ;
        ToggleButton relay5Toggle ;
        ImageView pageImage ;
    }
    /**
     * View references for the debug row shown for types without a control layout.
     */
    class DebugDeviceHolder
    {
        TextView nameText ;
        TextView kindText ;
        TextView kitMacText ;
        TextView boxMacText ;
    }

    /**
     * Stays -1 until the first configuration change; only onConfigurationChanged reads or writes
     * it.
     */
    private int lastOrientation = -1 ;

    /**
     * Supplies the user's phone number, the login identifier and the saved page index; it is
     * closed in onDestroy.
     */
    private SettingsStore userState ;

    /**
     * Holds the device list and the enabledTypes filter indexed by type code, which
     * updateFilterFlags writes and filterAndSort reads; it saves its state in onDestroy.
     */
    private DeviceStateStore deviceLoader ;

    private DrawerLayout drawerLayout ;
    private LinearLayout drawerContent ;

    /**
     * Sort mode selector: 0 unsorted, 1 by device type, 2 by latest operation time. Position 2
     * also makes every control click re-sort the list at once.
     */
    private Spinner sortSpinner ;

    /**
     * Drawer group toggles. A click copies each toggle's state into the matching *Selected flag,
     * and updateFilterFlags maps that flag to type codes.
     */
    private ToggleButton bellToggle ;
    private ToggleButton lcToggle ;
    private ToggleButton smartPlugToggle ;
    private ToggleButton rsToggle ;
    private ToggleButton hgBoxToggle ;
    private ToggleButton lcBoxToggle ;
    private ToggleButton iotCtrlToggle ;

    private DeviceListAdapter adapter ;

    /**
     * Tapping this area opens the popup that switches to another main page.
     */
    LinearLayout pageSwitcher ;

    /**
     * Tick counter shared by the poll thread, the receive callback and the refresh button. The
     * poll thread adds 1 every 200 ms, wraps any value above 50 or below 0 back to 0, and reloads
     * the list when it reads 0. Writers jump it forward to bring a reload sooner: 48 leads to a
     * reload four ticks later, 35 to one seventeen ticks later.
     */
    private volatile int pollState  ;

    /**
     * Runs pollRunner. onConnectComplete starts it only when none is alive, and onPause interrupts
     * it.
     */
    private Thread pollThread ;

    /**
     * Set in onPause and cleared just before a new poll thread starts. The loop tests it before
     * and after each sleep, and that test is what ends the loop, because an interrupt during sleep
     * is caught and the interrupt flag is cleared.
     */
    private volatile boolean stopped ;

    /**
     * Runs refreshRunnable; the refresh button starts a new one only when the previous one has
     * finished.
     */
    private Thread refreshThread ;

    /**
     * Shows the refresh spinner and alerts; its negative button runs exitListener, and onPause
     * closes its alert.
     */
    private DialogManager timeoutWatcher ;

    /**
     * Keeps QUICK_CTRL_SORT_MODE and the QUICK_CTRL_DEVGROUP_SELECT bit mask between visits.
     */
    SharedPreferences prefs ;

    /**
     * Copied once in onCreate from ApplicationIOTNoGroup.mainActive and passed to every
     * filterAndSort call.
     */
    private boolean groupEnabled ;

    /**
     * Group selections, stored as bits: bellSelected 0x01, lcSelected 0x02, smartPlugSelected
     * 0x04, rsSelected 0x08, hgBoxSelected 0x10, lcBoxSelected 0x20, iotCtrlSelected 0x40.
     */
    private boolean bellSelected ;
    private boolean lcSelected ;
    private boolean smartPlugSelected ;
    private boolean rsSelected ;
    private boolean hgBoxSelected ;
    private boolean lcBoxSelected ;
    private boolean iotCtrlSelected ;

    /**
     * Sets result -77 and finishes. This page's own onActivityResult only passes on codes of -78
     * or lower, so -77 is a distinct code.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    } ;

    public ActivityUserQuickCtrlDeviceList()
    {
        // 逾時監聽器（建立後未註冊）
        new DialogManager.TimeoutListener()
        {

            @Override
            public void onTimeout() {
                timeoutWatcher.dismissProgress();
            }
        };
    }


    /**
     * Wires views and listeners and restores the saved sort mode and group selections. The device
     * list itself stays empty until onResume's connection completes and onConnectComplete fills
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_quick_ctrl_device_list);

        Intent caller = getIntent();
        // Callers can hide the system-setting icon; INVISIBLE keeps its space in the layout.
        boolean hideSystemSetting = caller.getBooleanExtra(
                "HIDE_SYSTEM_SETTING", false);

        deviceLoader = new DeviceStateStore(this);

        timeoutWatcher = new DialogManager(this);
        timeoutWatcher.setNegativeListener(exitListener);

        userState = new SettingsStore(getApplicationContext());
        prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        LinearLayout drawerCallLayout = (LinearLayout) findViewById(R.id.llayoutCallDrawer_user_quickctrldev_list) ;
        ListView devices = (ListView) findViewById(R.id.listviewMain_user_quickctrldev_list);
        ImageView backSettingsHandler = (ImageView) findViewById(R.id.imgBack_user_quickctrldev_list);
        ImageView refreshButton = (ImageView) findViewById(R.id.imgRefresh_user_quickctrldev_list);
        ImageView systemSettingsHandler= (ImageView) findViewById(R.id.imgSetup_user_quickctrldev_list);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout_user_quickctrldev_list) ;
        drawerContent= (LinearLayout) findViewById(R.id.llayoutDrawerContext_user_quickctrldev_list);

        sortSpinner = (Spinner) findViewById(R.id.spinDrawerSort_user_quickctrldev_list);

        bellToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpBell_user_quickctrldev_list);
        lcToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpLC_user_quickctrldev_list);
        smartPlugToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpSPlug_user_quickctrldev_list);
        rsToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpRS_user_quickctrldev_list);
        hgBoxToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpHGBox_user_quickctrldev_list);
        lcBoxToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpLCBox_user_quickctrldev_list);
        iotCtrlToggle = (ToggleButton) findViewById(R.id.tbtnDrawerGrpIOTCtrl_user_quickctrldev_list);

        pageSwitcher = (LinearLayout) findViewById(R.id.llayoutChangePage_user_main);
        if (hideSystemSetting)
            systemSettingsHandler.setVisibility(View.INVISIBLE);

        // Read once here, so a later change to mainActive affects this page only after it is
        // recreated.
        groupEnabled = ApplicationIOTNoGroup.getInstance().mainActive ;
        int sortSelected = prefs.getInt("QUICK_CTRL_SORT_MODE",0);
        // The default 255 has all seven group bits set, so the first visit shows every group.
        // Example: a stored 0x0B sets bellSelected, lcSelected and rsSelected only. Bits above
        // 0x40 are ignored.
        long quickControllSelected =
                prefs.getLong("QUICK_CTRL_DEVGROUP_SELECT",255L);
        if( (quickControllSelected&0x01) > 0)
            bellSelected = true ;
        if( (quickControllSelected&0x02) > 0)
            lcSelected = true ;
        if( (quickControllSelected&0x04) > 0)
             smartPlugSelected = true ;
        if( (quickControllSelected&0x08) > 0)
            rsSelected = true ;
        if( (quickControllSelected&0x10) > 0)
             hgBoxSelected = true ;
        if( (quickControllSelected&0x20) > 0)
            lcBoxSelected = true ;
        if( (quickControllSelected&0x40) > 0)
             iotCtrlSelected = true ;

        // setChecked does not call the click listeners attached below, so restoring the states
        // triggers no filtering.
        bellToggle.setChecked(bellSelected);
        lcToggle.setChecked(lcSelected);
        smartPlugToggle.setChecked(smartPlugSelected);
        rsToggle.setChecked(rsSelected);
        hgBoxToggle.setChecked(hgBoxSelected);
        lcBoxToggle.setChecked(lcBoxSelected);
        iotCtrlToggle.setChecked(iotCtrlSelected);


        // Starts with an empty list; the first real list arrives in onConnectComplete.
        adapter = new DeviceListAdapter(getApplicationContext(),null);
        devices.setAdapter(adapter);
        devices.setOnItemClickListener(itemClickListener);


        // The order of these labels defines the sort modes passed to filterAndSort, and position 2
        // is the one ItemClickHandler checks before re-sorting.
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {"不排序","依裝置類型","依最新操作時間" } );
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sortSpinner.setAdapter(spinnerAdapter);
        // The saved mode is restored before the listener is attached.
        sortSpinner.setSelection(sortSelected);
        sortSpinner.setOnItemSelectedListener(sortSelectedListener);

        drawerCallLayout.setClickable(true);
        drawerCallLayout.setOnClickListener(clickListener);

        backSettingsHandler.setClickable(true);
        backSettingsHandler.setOnClickListener(clickListener);

        refreshButton.setClickable(true);
        refreshButton.setOnClickListener(clickListener);

        systemSettingsHandler.setClickable(true);
        systemSettingsHandler.setOnClickListener(clickListener);

        // Group toggles go through clickListener, which copies the new state and rebuilds the
        // list.
        bellToggle.setOnClickListener(clickListener);
        lcToggle.setOnClickListener(clickListener);
        smartPlugToggle.setOnClickListener(clickListener);
        rsToggle.setOnClickListener(clickListener);
        hgBoxToggle.setOnClickListener(clickListener);
        lcBoxToggle.setOnClickListener(clickListener);
        iotCtrlToggle.setOnClickListener(clickListener);

        pageSwitcher.setClickable(true);
        pageSwitcher
                .setOnClickListener(clickListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Saves the spinner position and a bit mask rebuilt from the seven group flags, then closes
     * the settings store and saves the device list. Example: everything selected except
     * smartPlugSelected gives 0x7F minus 0x04, that is 0x7B. commit writes synchronously, so both
     * values are stored before the method goes on.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The view fields are still set after super.onDestroy, so the spinner position can be read
        // here.
        int selected = sortSpinner.getSelectedItemPosition() ;
        long groupFlag = 0 ;
        if( bellSelected )
            groupFlag|=0x01;
        if( lcSelected )
            groupFlag|=0x02;
        if( smartPlugSelected )
            groupFlag|=0x04;
        if( rsSelected )
            groupFlag|=0x08;
        if( hgBoxSelected )
            groupFlag|=0x10;
        if( lcBoxSelected )
            groupFlag|=0x20;
        if( iotCtrlSelected )
            groupFlag|=0x40;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("QUICK_CTRL_SORT_MODE",selected);
        edit.putLong("QUICK_CTRL_DEVGROUP_SELECT",groupFlag);
        edit.commit();

        // userState can be null only if onCreate did not reach its creation, hence the checks.
        if( userState != null)
            userState.close();
        if (deviceLoader != null)
        {
            deviceLoader.saveAll();
        }
    }

    /**
     * Stops polling by setting the flag first and then interrupting, so the loop ends when it
     * wakes from sleep. It then drops the connection and closes any open alert.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        stopped = true;
        if (pollThread != null && pollThread.isAlive())
        {
            pollThread.interrupt();
        }
        // onResume opens a new connection, so every pause and resume pair rebuilds the connection
        // and the polling.
        NetClient.getInstance().disconnect();
        timeoutWatcher.dismissAlert();
    }

    /**
     * Connects with a new empty SessionData, kind 0 and a final argument of 2. The result arrives
     * in connectListener, which loads the list and starts polling.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        GuardedConnection.SessionData node
                = new GuardedConnection.SessionData();
        NetClient.getInstance().connect(getApplicationContext(), node, 0, recvListener, connectListener, 2);
    }

    /**
     * This receive callback decides whether a reply warrants a list reload; a device status is
     * applied to that device's record first.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onLargeDataRecv(String uid, int type, byte[] data)
        {

        }

        // Kinds 1 and 3 need a node and are dropped without one. Only packets with data[1] equal
        // to 0 and data[2] other than 30 are examined; any other packet leaves handled false and
        // changes nothing. The packet must hold at least three bytes. An accepted packet sets
        // pollState to 48, so the poll thread reloads about four ticks (about 800 ms) later, and
        // several replies within that window lead to a single reload.
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int extra)
        {
            boolean handled = false;
            if (kind == 1
                    && node == null)
                return;

            if (kind == 3
                    && node == null)
                return;

            if (data[1] == 0 && data[2] != 30)
            {
                switch (data[2])
                {
                    // Message 118 counts only when its FlagBlock flag is 0; any other flag drops
                    // the packet.
                    case 118:
                    {
                        NetMessage msg
                                = new NetMessage(data);
                        NetMessage.FlagBlock status
                                = new NetMessage.FlagBlock();
                        status.fromBytes(msg.buffer);
                        if (status.flag != 0)
                            return;
                        handled = true;
                        break;
                    }
                    case 66:
                    {
                        NetMessage msg
                                = new NetMessage(data);

                        // The packet is parsed into a temporary record only to learn its type
                        // code; result becomes 1 only for the nine types this page has controls
                        // for.
                        int result = 0;
                        DeviceRecord record = new DeviceRecord((short) 0);
                        record.handlePacket(msg);
                        switch (record.deviceTypeCode)
                        {
                            case 15:
                            case 301:
                            case 302:
                            case 303:
                            case 304:
                            case 305:
                            case 306:
                            case 307:
                            case 308:
                                result = 1;
                                break;
                        }

                        if (result != 1)
                            return;
                        // The status is applied to the device's record, which the reload shows.
                        for (CacheItem item : NetClient.getInstance().getTasks())
                        {
                            // Matching uses CacheItem.equals against the parsed record. Every
                            // matching item gets the packet, not only the first one.
                            if (item.equals(record))
                                item.key.handlePacket(msg);
                        }
                        handled = true;
                        break;
                    }

                    // Message 126 counts only when the report's result is 1.
                    case 126:
                    {
                        NetMessage msg
                                = new NetMessage(data);
                        NetMessage.ReportBlock report
                                = new NetMessage.ReportBlock();
                        report.fromBytes(msg.buffer);
                        if (report.result != 1)
                        {
                            return;
                        }

                        handled = true;
                        break;
                    }
                    // Any other message code is ignored and does not touch pollState.
                    default:
                        return;
                }
            }

            if (handled)
            {
                // From 48 the counter goes 49, 50, then 51, which wraps to 0, and the tick after
                // that reloads.
                pollState = 48;
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        // Service state 1 opens ActivitySetupInit, with a node whose timestamp is 1 and KIND 1,
        // and skips loading the list. In any other state the filters are pushed to deviceLoader,
        // the cached tasks are loaded, the list is rebuilt in the current sort mode, and a poll
        // thread is started if none is running.
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind)
        {
            if (NetClient.getInstance().getServiceState() == 1)
            {
                GuardedConnection.SessionData target = new GuardedConnection.SessionData();
                target.timestamp = 1L;
                // Request code 0; onActivityResult reacts only to a result code of -78 or lower,
                // whatever the request code.
                Intent gotoUser = new Intent(ActivityUserQuickCtrlDeviceList.this, ActivitySetupInit.class);
                gotoUser.putExtra("NODE", target);
                gotoUser.putExtra("KIND", 1);
                ActivityUserQuickCtrlDeviceList.this.startActivityForResult(gotoUser, 0);
            } else
            {

                updateFilterFlags();
                // The full cached task list goes to deviceLoader, and filterAndSort then applies
                // the enabledTypes set just above.
                deviceLoader.setCameras(NetClient.getInstance().getTasks());
                adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                adapter.notifyDataSetChanged();

                if ((pollThread == null || !pollThread.isAlive()))
                {
                    stopped = false;
                    // Starting at 1 means the first periodic reload comes 51 ticks (about 10 s)
                    // later, since the list was just loaded.
                    pollState = 1;
                    pollThread = new Thread(pollRunner);
                    pollThread.start();
                }
            }
        }

        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int kind)
        {
            // Reason 5 shows a short network-change toast; other failure reasons are silent.
            if (reason == 5)
            {
                Toast t = Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_content_disconnect_netchange),Toast.LENGTH_SHORT);
                t.show();
            }

        }

        @Override
        public void onLargeDataFail(String uid, int type) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.llayoutCallDrawer_user_quickctrldev_list: {
                    drawerLayout.openDrawer(drawerContent);
                    break;
                }
                // Each group toggle copies its new state, pushes all seven filters into
                // deviceLoader and rebuilds the list in the current sort mode.
                case R.id.tbtnDrawerGrpBell_user_quickctrldev_list: {
                    bellSelected = bellToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpLC_user_quickctrldev_list: {
                    lcSelected = lcToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpSPlug_user_quickctrldev_list: {
                    smartPlugSelected = smartPlugToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpRS_user_quickctrldev_list: {
                    rsSelected = rsToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpHGBox_user_quickctrldev_list: {
                    hgBoxSelected = hgBoxToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpLCBox_user_quickctrldev_list: {
                    lcBoxSelected = lcBoxToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.tbtnDrawerGrpIOTCtrl_user_quickctrldev_list: {
                    iotCtrlSelected = iotCtrlToggle.isChecked();
                    updateFilterFlags();
                    adapter.devices = deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }

                // Shows a 3 s spinner with no timeout listener and starts the refresh sequence
                // unless one is still running. pollState 35 schedules a reload 17 ticks (about 3.4
                // s) later, after the sequence's three 600 ms pauses. While a refresh is still
                // running, only the spinner is shown again.
                case R.id.imgRefresh_user_quickctrldev_list: {
                    timeoutWatcher
                            .setTimeoutListener(null);

                    timeoutWatcher
                            .showSpinnerTimed(3000L);
                    if (refreshThread == null || !refreshThread.isAlive()) {
                        refreshThread = new Thread(refreshRunnable);
                        refreshThread.start();
                        pollState = 35;
                    }
                    break;
                }
                // Opens the system app-details screen for this package and closes this page.
                case R.id.imgSetup_user_quickctrldev_list: {
                    Uri packageURI = Uri.parse("package:"
                            + getApplicationContext().getPackageName());
                    Intent settingsIntent = new Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            packageURI);
                    startActivity(settingsIntent);
                    finish();
                    break;
                }
                case R.id.imgBack_user_quickctrldev_list: {
                    onBackPressed();
                    break;
                }
                // Popup with three other pages. The chosen index is stored through setIntReserve01
                // before switching, and this page finishes after starting the next one; only the
                // camera list gets HIDE_SYSTEM_SETTING.
                case R.id.llayoutChangePage_user_main: {
                    ArrayAdapter<String> pageAdapter = new ArrayAdapter<String>(
                            ActivityUserQuickCtrlDeviceList.this,
                            android.R.layout.simple_dropdown_item_1line,
                            new String[]{
                                    "IOT控制頁",
                                    "情境",
                                    "攝影機管理"});
                    ListPopupDialog display = new ListPopupDialog(
                            ActivityUserQuickCtrlDeviceList.this, pageSwitcher,
                            R.id.llayoutRoot_user_main,
                            pageAdapter
                    );

                    display.setItemSelectedListener(new ListPopupDialog.ItemSelectedListener() {
                        @Override
                        public void OnItemSelected(int selection) {
                            Intent jmpReg = null;
                            switch (selection) {
                                case 0: {
                                    userState.setIntReserve01(0);
                                    jmpReg = new Intent(
                                            ActivityUserQuickCtrlDeviceList.this,
                                            ActivityUserNoBoxMain.class);
                                    break;
                                }
                                case 1: {
                                    userState.setIntReserve01(1);
                                    jmpReg = new Intent(
                                            ActivityUserQuickCtrlDeviceList.this,
                                            ActivityUserNoBoxScene.class);
                                    break;
                                }
                                case 2: {
                                    userState.setIntReserve01(2);
                                    jmpReg = new Intent(
                                            ActivityUserQuickCtrlDeviceList.this,
                                            ActivityUserHiCameraManualList.class);
                                    jmpReg.putExtra("HIDE_SYSTEM_SETTING", true);
                                    break;
                                }
                                // A selection outside 0 to 2 leaves the current page as it is.
                                default:
                                    return;
                            }
                            ActivityUserQuickCtrlDeviceList.this
                                    .startActivityForResult(jmpReg, 0);
                            finish();
                        }
                    });
                    display.show();
                    break;
                }
            }
        }
    } ;

    /**
     * Whole-row clicks do nothing; the controls inside each row handle their own clicks.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        }
    } ;

    /**
     * The spinner position is used directly as the sort mode, so the label order in onCreate must
     * match what filterAndSort expects.
     */
    AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            adapter.devices = deviceLoader.filterAndSort(position,groupEnabled);
                adapter.notifyDataSetChanged();

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    } ;

    /**
     * Created while the activity is being constructed on the main thread, so messages are handled
     * there. The poll thread sends what 0 because the adapter must be changed on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0: {
                    adapter.devices =
                            deviceLoader.filterAndSort(sortSpinner.getSelectedItemPosition(), groupEnabled);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * Ticks every 200 ms until stopped. When pollState is 0 it loads the task list into
     * deviceLoader and asks the handler to rebuild the rows; otherwise it only advances the
     * counter. Full cycle: the reload leaves 1, fifty ticks bring it to 51, which wraps to 0, so
     * without outside writes a reload comes every 51 ticks, about 10.2 s.
     */
    Runnable pollRunner = new Runnable()
    {
        @Override
        public void run()
        {
            while (!Thread.interrupted() && !stopped)
            {
                try
                {
                    // An interrupt during sleep lands in this catch, which clears the interrupt
                    // flag; the stopped check below then ends the loop.
                    Thread.sleep(200);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                if (stopped)
                {
                    break;
                }
                switch (pollState)
                {
                    case 0: {
                        // setCameras runs on this background thread; only the adapter update is
                        // passed to the main thread.
                        deviceLoader.setCameras(NetClient.getInstance().getTasks());
                        handler.sendEmptyMessage(0);
                        pollState++;
                        break;
                    }
                    default: {
                        pollState++;
                        // Wraps any value above 50, and any negative one, back to 0, so the next
                        // tick reloads.
                        if (pollState < 0 || pollState > 50)
                            pollState = 0;
                    }
                }
            }
        }
    };


    /**
     * Writes the seven selections into deviceLoader.enabledTypes, indexed by device type code, so
     * filterAndSort keeps only groups that are on. rsSelected controls three codes (302, 305 and
     * 308), and each other flag controls one. It must run before filterAndSort whenever a
     * selection changes, and enabledTypes needs at least 309 entries.
     */
    private void updateFilterFlags()
    {
        if( bellSelected )
            deviceLoader.enabledTypes[301] = true ;
        else
            deviceLoader.enabledTypes[301] = false ;

        if( lcSelected )
            deviceLoader.enabledTypes[303] = true ;
        else
            deviceLoader.enabledTypes[303] = false ;

        if( smartPlugSelected )
             deviceLoader.enabledTypes[304] = true ;
        else
            deviceLoader.enabledTypes[304] = false ;

        if( rsSelected )
        {
            deviceLoader.enabledTypes[302] = true ;
            deviceLoader.enabledTypes[305] = true ;
            deviceLoader.enabledTypes[308] = true ;
        }
        else
        {
            deviceLoader.enabledTypes[302] = false ;
            deviceLoader.enabledTypes[305] = false ;
            deviceLoader.enabledTypes[308] = false ;
        }

        if( hgBoxSelected )
            deviceLoader.enabledTypes[306] = true ;
        else
            deviceLoader.enabledTypes[306] = false ;

        if( lcBoxSelected )
             deviceLoader.enabledTypes[307] = true ;
        else
            deviceLoader.enabledTypes[307] = false ;

        if( iotCtrlSelected )
            deviceLoader.enabledTypes[15] = true ;
        else
            deviceLoader.enabledTypes[15] = false ;
    }

    /**
     * Refresh sequence on a background thread. It asks NetClient for status, and then, if a phone
     * number is stored, sends a signed request with flags2 15 to a new default session (kind 2).
     * After 600 ms it sends the same request to every active node (kind 1) and every selected node
     * (kind 3). After another 600 ms it sends a flags2 17 request to those nodes. After a third
     * pause it sends status requests to those nodes and to the default session. A run takes about
     * 1.8 s plus send time.
     */
    Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run() {

            NetClient app = NetClient.getInstance();
            app.requestStatus();
            long digest = userState
                    .getAppLoginIdentifyIdLong();
            String identity = userState
                    .getUserPhoneNumber();

            // An empty phone number ends the sequence after requestStatus, before any signed
            // message is built.
            if( identity.equals("") )
                return ;

            byte[] identify
                    = identity.getBytes();
            // The identity is always 20 bytes: shorter numbers are padded with zero bytes and
            // longer ones are cut. For example, a 10-digit number gives its 10 digit bytes
            // followed by 10 zeros.
            identify = Arrays.copyOf(identify, 20);

            NetMessage func
                    = new NetMessage();
            // Signed request: flags 4, flags2 15, subtype 29, carrying a SignedKey with the
            // identity, the login identifier and flag 106. This first copy goes to the default
            // session only.
            func.flags = 4;
            func.flags2 = 15;
            NetMessage.SignedKey key
                    = new NetMessage.SignedKey();
            key.data = identify;
            key.value = digest;
            key.flag = 106;
            func.buffer = key.toBytes();
            func.subtype = 29;

            GuardedConnection.SessionData node
                    = new GuardedConnection.SessionData();
            app.sendData(func.toBytes(), node, 2);

            // An interrupted pause is ignored, and the sequence carries on at once.
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {

            }

            ArrayList<GuardedConnection.SessionData> nodes
                    = NetClient.getInstance().getNodes();
            // Active nodes get kind 1 and selected nodes kind 3; a node that is both receives the
            // request twice, once for each kind.
            for (GuardedConnection.SessionData nodeptr : nodes)
            {
                if (!nodeptr.active)
                    continue;

                func = new NetMessage();
                func.flags = 4;
                func.flags2 = 15;
                key = new NetMessage.SignedKey();
                key.data = identify;
                key.value = digest;
                key.flag = 106;
                func.buffer = key.toBytes();
                func.subtype = 29;

                app.sendData(func.toBytes(), nodeptr, 1);
            }

            for (GuardedConnection.SessionData nodeptr : nodes) {
                if (!nodeptr.selected)
                    continue;

                func = new NetMessage();
                func.flags = 4;
                func.flags2 = 15;
                key = new NetMessage.SignedKey();
                key.data = identify;
                key.value = digest;
                key.flag = 106;
                func.buffer = key.toBytes();
                func.subtype = 29;

                app.sendData(func.toBytes(), nodeptr, 3);
            }

            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {

            }

            for (GuardedConnection.SessionData nodeptr : nodes)
            {
                if (!nodeptr.active)
                    continue;

                func = new NetMessage();
                func.flags = 4;
                // Same signed request with flags2 17, sent only to nodes and not to the default
                // session.
                func.flags2 = 17;
                key = new NetMessage.SignedKey();
                key.data = identify;
                key.value = digest;
                key.flag = 106;
                func.buffer = key.toBytes();
                func.subtype = 29;

                app.sendData(func.toBytes(), nodeptr, 1);
            }

            for (GuardedConnection.SessionData nodeptr : nodes) {
                if (!nodeptr.selected)
                    continue;

                func = new NetMessage();
                func.flags = 4;
                func.flags2 = 17;
                key = new NetMessage.SignedKey();
                key.data = identify;
                key.value = digest;
                key.flag = 106;
                func.buffer = key.toBytes();
                func.subtype = 29;

                app.sendData(func.toBytes(), nodeptr, 3);
            }

            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {

            }

            // Last step: one status request to each active node, one to each selected node, and
            // one to a new default session.
            for (GuardedConnection.SessionData nodeptr : nodes)
            {
                if (!nodeptr.active)
                    continue;

                sendStatusRequest(nodeptr, 1);
            }

            for (GuardedConnection.SessionData nodeptr : nodes) {
                if (!nodeptr.selected)
                    continue;

                sendStatusRequest(nodeptr, 3);
            }

            GuardedConnection.SessionData target
                    = new GuardedConnection.SessionData();
            sendStatusRequest(target, 2);
        }
    } ;

    /**
     * Builds a message with flags2 27 and subtype 19 whose Header carries the node's timestamp as
     * the session id (0 when the node is null), with timestamp, port and flags all 0, and sends it
     * with the given kind.
     */
    private void sendStatusRequest(GuardedConnection.SessionData node, int type) {
        NetMessage func
                = new NetMessage();
        func.flags2 = 27;
        NetMessage.Header hd
                = new NetMessage.Header();
        hd.sessionId = ((node == null) ? 0L : (node.timestamp));
        hd.timestamp = 0L;
        hd.port = 0;
        hd.flags = 0;
        func.buffer = hd.toBytes();
        func.subtype = 19;
        NetClient.getInstance().sendData(func.toBytes(), node, type);
    }

    /**
     * Opens the configuration screen for the item's device type, passing key as DEVICE, payload as
     * NODE and flags as KIND, with request code 1. It does nothing for a null item, flags 0, a
     * missing payload or key, or a type code without a case.
     */
    private void openDeviceConfig(CacheItem listItem)
    {
        if (listItem == null)
            return;

        if (listItem.flags == 0)
            return;

        if (listItem.payload == null || listItem.key == null)
            return;

        // When mainActive is set, the payload's kind, level and flags are set to 1 wherever
        // active, selected and enabled are set, and key.userRight is always set to 1. This happens
        // before the key and payload are put into the intent.
        if( ApplicationIOTNoGroup.getInstance().mainActive )
        {
            if( listItem.payload.active )
            listItem.payload.kind = 1 ;
            if( listItem.payload.selected )
            listItem.payload.level = 1;
            if(listItem.payload.enabled)
            listItem.payload.flags = 1 ;
             listItem.key.userRight = 1 ;
        }


        Intent gotoUser = null;
        // Several older type codes share screens with the newer ones; for example 5, 8, 9 and 304
        // all open the smart plug screen.
        switch (listItem.key.deviceTypeCode) {
            case 5:
            case 8:
            case 9:
            case 304:
            {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserSmartplugConfig.class);
                break;
            }
            case 12: {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserOverheaddoorConfig.class);
                break;
            }
            case 7:
            case 10:
            case 26:
            case 28:
            case 301:
            {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserDoorbellMedia.class);
                break;
            }
            case 13:
            case 18:
            case 303:
            {
                gotoUser = new Intent(ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserLightCtrlConfig.class);
                break;
            }

            case 14: {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserIRConfig.class);
                break;
            }

            case 11:
            {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserWifiCamMedia.class);
                break;
            }
            case 17 :
            case 29 :
            case 302 :
            case 305 :
            case 308 :
            {
                gotoUser = new Intent(ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserOverheaddoor2ConfigPre.class);
                break;
            }
            // Type 24 adds THIEF=false and starts its screen here, returning before the shared
            // extras below.
            case 24 :
            {
                gotoUser = new Intent(ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserJuPadMedia.class);
                gotoUser.putExtra("DEVICE",listItem.key);
                gotoUser.putExtra("NODE", listItem.payload);
                gotoUser.putExtra("KIND", listItem.flags);
                gotoUser.putExtra("THIEF", false);
                startActivityForResult(gotoUser, 1);
                return;
            }
            case 25 :
            {
                gotoUser = new Intent(ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserJuPadConfig.class);
                break;
            }
            case 15:
            case 307:
            {
                gotoUser = new Intent( ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserLCBoxConfig.class);
                break;
            }
            case 306 :
            {
                gotoUser = new Intent(
                        ActivityUserQuickCtrlDeviceList.this,
                        ActivityUserHomeGuardBoxConfig_hicam.class);
                break;
            }
            case 309 :
            {
                gotoUser = new Intent(this,ActivityUserLCSBLDConfig.class);
                break;
            }
            // Type codes without a case open nothing.
            default: {

                return;
            }
        }

        // Every case except 24 reaches this point with gotoUser set.
        gotoUser.putExtra("DEVICE", listItem.key);
        gotoUser.putExtra("NODE", listItem.payload);
        gotoUser.putExtra("KIND", listItem.flags);
        startActivityForResult(gotoUser, 1);
    }

    /**
     * Sends one control command: an AddressInfo with the device's stamp in its header, code as
     * address, additional as beta and the user's phone number as host. It is wrapped in flags 4,
     * flags2 21 and subtype 43 and sent over the item's node with its flags as the kind. It has
     * the same guards as openDeviceConfig, so a null item, flags 0 or a missing payload or key
     * sends nothing. Example: shutter stop gives address 4 and beta 1.
     */
    private void sendDeviceCommand(CacheItem listItem, short code, short additional)
    {
        if (listItem == null)
            return;

        if (listItem.flags == 0)
            return;

        if (listItem.payload == null || listItem.key == null)
            return;

        NetMessage
                func = new NetMessage();
        func.flags = 4;
        func.flags2 = 21;
        NetMessage.AddressInfo device = new NetMessage.AddressInfo();
        listItem.key.storeStamp(device.header);
        device.address = code;
        device.beta = additional;

        byte[] whoAmI = userState
                .getUserPhoneNumber().getBytes();
        // The host field is always 20 bytes, padded with zero bytes or cut, as in refreshRunnable.
        whoAmI = Arrays.copyOf(whoAmI, 20);
        device.host = whoAmI;
        func.buffer = device.toBytes();
        func.subtype = 43;
        NetClient.getInstance().sendData(func.toBytes(), listItem.payload,
                listItem.flags);
    }

    /**
     * Sends the device's sequence number in a message with flags2 122 and subtype 8, kind 2 and
     * the node's mode. Callers send it just before a command when the item's flags equal 2. It
     * writes into NetMessage's default buffer, which must hold at least 8 bytes, and item.payload
     * must be non-null.
     */
    private void sendDeviceIdCommand(CacheItem item) {
        NetMessage func
                = new NetMessage();
        func.flags2 = 122;
        func.subtype = 8;
        long sequence = item.key.sequence;

        byte[] data
                = func.buffer;
        // Little-endian: byte 0 holds the lowest 8 bits. Example: 0x0102030405060708 is written as
        // 08 07 06 05 04 03 02 01.
        data[0] = (byte) ((sequence) & 0xff);
        data[1] = (byte) ((sequence >> (8)) & 0xff);
        data[2] = (byte) ((sequence >> (16)) & 0xff);
        data[3] = (byte) ((sequence >> (24)) & 0xff);
        data[4] = (byte) ((sequence >> (32)) & 0xff);
        data[5] = (byte) ((sequence >> (40)) & 0xff);
        data[6] = (byte) ((sequence >> (48)) & 0xff);
        data[7] = (byte) ((sequence >> (56)) & 0xff);
        GuardedConnection.SessionData payload = item.payload;
        NetClient.getInstance().sendData(func.toBytes(), payload, 2, payload.mode);
    }

}
