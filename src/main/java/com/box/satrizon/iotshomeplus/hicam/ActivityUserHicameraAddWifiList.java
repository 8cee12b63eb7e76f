/*
 * Lets the user pick a Wi-Fi network and returns its name to the calling screen. In phone mode it
 * lists access points from the device's own scan results with a signal icon. When the HICAMSEARCH
 * extra is true it instead asks the shared camera for its scan with IO control command 16645 and
 * fills the rows from the reply, showing a percentage text. The rows live in parallel lists that
 * the adapter reads by position, so the lists must keep the same order and length. A tap puts the
 * SSID into the result, plus the raw access point fields in camera mode, and finishes.
 */
package com.box.satrizon.iotshomeplus.hicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserHicameraAddWifiList extends Activity {
    /**
     * Result code passed along the chain: getting it from a child, or resuming after leaving,
     * makes this screen finish with the same code.
     */
    private static final int RESULT_EXIT = -77;

    /**
     * returnedFromChild is set on each resume and cleared only by a child result, so a later
     * resume with no child result in between finds it true and exits. searchMode picks camera scan
     * over phone scan for the life of the screen.
     */
    private boolean returnedFromChild, searchMode;
    private HiCamera camera;

    private int orientation = -1;

    private ListView listView;
    private DialogManager waitDialog;

    private WifiListAdapter adapter;
    /**
     * Row data by index: ssidList, signalLevels and signalTexts share positions, and wifiApList
     * does too in camera mode. signalTexts is filled only in camera mode, and wifiApList stays
     * null in phone mode.
     */
    private ArrayList<String> ssidList;
    private ArrayList<Byte> signalLevels;
    private ArrayList<String> signalTexts;
    private ArrayList<VelreViaDefines.SWifiAp> wifiApList;


    /**
     * Appends each SSID not already in names, with its signal bucketed into a level, to the two
     * parallel lists. Nothing is added when Wi-Fi is off or there are no results. startScan only
     * requests a scan, so getScanResults returns the latest results the system holds, which may
     * come from an earlier scan.
     */
    private void getSKIOTWifiList(ArrayList<String> names, ArrayList<Byte> signals) {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) return;
        int WIFI_SIGNAL_LEVEL = 4;
        wifiMgr.startScan();
        List<ScanResult> results = wifiMgr.getScanResults();
        int recordCount = results.size();
        if (recordCount <= 0) return;
        for (ScanResult result : results) {
            // Duplicate SSIDs keep the first result's level: if two access points named "home"
            // report -50 and -80 dBm in that order, only one row with the -50 level is kept.
            if (!names.contains(result.SSID)) {
                names.add(result.SSID);
                // With 4 levels calculateSignalLevel yields 0 to 3, which matches the four icons
                // chosen in getView.
                signals.add((byte) (WifiManager.calculateSignalLevel(result.level, WIFI_SIGNAL_LEVEL)));
            }
        }
    }

    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;

                // The second toolbar tool refreshes the rows, from the camera or from the phone
                // depending on the mode.
                case R.id.imgTool2_user_common_list:
                    if (searchMode) {
                        // Without a camera nothing is sent and the current rows stay.
                        if (camera == null) break;
                        // The reply handler dismisses this spinner, and 8000 ms is passed as its
                        // time limit in case no reply comes.
                        waitDialog.showSpinnerTimed(8000L);
                        camera.sendIOCtrl(16645, new byte[0]);
                    } else {
                        // All three lists are cleared together so indexes stay aligned before the
                        // rescan refills ssidList and signalLevels.
                        ssidList.clear();
                        signalLevels.clear();
                        signalTexts.clear();
                        getSKIOTWifiList(ssidList, signalLevels);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Position i indexes wifiApList and ssidList alike because the reply handler fills
            // them in the same order.
            if (searchMode) {
                VelreViaDefines.SWifiAp apItem = wifiApList.get(i);
                bundle.putString("SSID", ssidList.get(i));
                bundle.putByteArray("W_SSID", apItem.strSSID);
                bundle.putByte("W_ENCTYPE", apItem.EncType);
                bundle.putByte("W_MODE", apItem.Mode);
                bundle.putByte("W_SIGNAL", apItem.Signal);
                bundle.putByte("W_STATUS", apItem.Status);
            } else {
                bundle.putString("SSID", ssidList.get(i));
            }
            intent.putExtras(bundle);
            // RESULT_OK with the SSID extra is what the sound screen reads to set its SSID button.
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Replies are posted to the UI thread before they touch the lists, so this callback does no
     * view work itself.
     */
    ICameraIOSessionCallback cameraCallback = new ICameraIOSessionCallback() {

        @Override
        public void receiveSessionState(HiCamera hiCamera, int i) {
        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] bytes, int i2) {
            switch (type) {
                // Reply layout as read here: a little-endian int count at offset 0, then records
                // of RESET_ONE_SIZE bytes starting at offset 4. Each record is a 32-byte SSID
                // followed by the EncType, Mode, Signal and Status bytes.
                case 16645:
                    int searchCount = Packet.byteArrayToInt_Little(bytes, 0);
                    int RESET_ONE_SIZE = VelreViaDefines.SWifiAp.getTotalSize();
                    // The reply is parsed into new lists that replace the shown lists on the UI
                    // thread, so a zero count or a too-short reply leaves an empty list.
                    final ArrayList<VelreViaDefines.SWifiAp> newAps = new ArrayList<>();
                    final ArrayList<String> newSsids = new ArrayList<>();
                    final ArrayList<Byte> newLevels = new ArrayList<>();
                    final ArrayList<String> newTexts = new ArrayList<>();
                    // The 40-byte minimum is the count plus one 36-byte record. The loop stops at
                    // the count or at the first record whose 36 bytes would run past the array;
                    // for example, record 2 is read only if 2*RESET_ONE_SIZE+40 <= bytes.length.
                    if (searchCount > 0 && bytes.length >= 40) {
                        for (int i = 0; i < searchCount && i * RESET_ONE_SIZE + 4 + 36 <= bytes.length; i++) {
                            byte[] strSSID = new byte[32];
                            //ENCTYPE, Mode, Signal, Status
                            System.arraycopy(bytes, i * RESET_ONE_SIZE + 4, strSSID, 0, 32);
                            byte EncType = bytes[i * RESET_ONE_SIZE + 4 + 32];
                            byte Mode = bytes[i * RESET_ONE_SIZE + 4 + 33];
                            byte Signal = bytes[i * RESET_ONE_SIZE + 4 + 34];
                            byte Status = bytes[i * RESET_ONE_SIZE + 4 + 35];

                            String tempSSID = NetworkUtils.bytesToString(strSSID);
                            // Duplicate SSIDs keep only the first record, so all four new lists
                            // grow together.
                            if (!newSsids.contains(tempSSID)) {
                                VelreViaDefines.SWifiAp wifiAp = new VelreViaDefines.SWifiAp(strSSID, Mode, EncType, Signal, Status);
                                newAps.add(wifiAp);
                                newSsids.add(tempSSID);
                                final int WATCH_LEVELS = 4;
                                // This level is stored, but a camera-mode row shows the percentage
                                // text instead.
                                Byte level = (byte) (WifiManager.calculateSignalLevel(Signal, WATCH_LEVELS));
                                newLevels.add(level);
                                // Signal is shown as a percentage, so a byte of 72 reads "72%".
                                String signalTxt = wifiAp.Signal + "%";
                                newTexts.add(signalTxt);
                            }
                        }
                    }
                    // Swapping the contents in one UI-thread step keeps the adapter from seeing
                    // half-updated lists. The spinner is dismissed even when the reply yields no
                    // rows.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            wifiApList.clear();
                            ssidList.clear();
                            signalLevels.clear();
                            signalTexts.clear();
                            wifiApList.addAll(newAps);
                            ssidList.addAll(newSsids);
                            signalLevels.addAll(newLevels);
                            signalTexts.addAll(newTexts);
                            waitDialog.dismissProgress();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child's exit code is passed on by finishing with the same code. Otherwise clearing the
        // flag lets the next onResume treat the return as normal.
        if (resultCode == RESULT_EXIT) {
            setResult(RESULT_EXIT);
            finish();
        } else {
            returnedFromChild = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; nothing else in this screen reads it.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserHicameraAddWifiList", "onCreate");

        // Without the HICAMSEARCH extra the camera stays null, so every camera call below is
        // skipped.
        searchMode = getIntent().getBooleanExtra("HICAMSEARCH", false);
        camera = searchMode ? HiCamManager.getInstance().camera : null;

        TextView titleText = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView btnTool = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView btnTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
        btnTool3.setVisibility(View.INVISIBLE);

        titleText.setText(getString(R.string.act_setup_set_ap_btnWifi_modeAP));
        listView.setDivider(new ColorDrawable(0xffffffff));
        listView.setDividerHeight(1);

        waitDialog = new DialogManager(this);
        ssidList = new ArrayList<>();
        signalLevels = new ArrayList<>();
        signalTexts = new ArrayList<>();
        // Camera mode starts empty and waits for the reply, while phone mode fills the rows at
        // once from the current scan results.
        if (searchMode) {
            wifiApList = new ArrayList<>();
        } else {
            getSKIOTWifiList(ssidList, signalLevels);
        }
        adapter = new WifiListAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        btnBack.setClickable(true);
        btnBack.setOnClickListener(toolbarClickListener);
        btnTool.setClickable(true);
        btnTool.setOnClickListener(toolbarClickListener);

        // The listener is registered before the request is sent so its reply is handled here.
        if (searchMode && (camera != null)) {
            camera.registerIOSessionListener(cameraCallback);
            waitDialog.showSpinnerTimed(8000L);
            camera.sendIOCtrl(16645, new byte[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered on pause and registered again on resume, so camera replies that arrive
        // while paused are not applied.
        if (camera != null) camera.unregisterIOSessionListener(cameraCallback);
        waitDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume sets the flag. Any later resume with no child result in between ends
        // the screen with RESULT_EXIT.
        if (returnedFromChild) {
            setResult(RESULT_EXIT);
            finish();
        } else {
            returnedFromChild = true;
            if (camera != null) camera.registerIOSessionListener(cameraCallback);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Renders rows straight from the activity's lists, so notifyDataSetChanged must follow every
     * change to them.
     */
    public class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ssidList.size();
        }

        @Override
        public Object getItem(int position) {
            return ssidList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position.
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder tag, so findViewById runs once per inflated
            // row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_aplist, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txtName_item_aplist);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.imgSignal_item_aplist);
                holder.signalText = (TextView) convertView.findViewById(R.id.txtSignal_item_aplist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String ssid = ssidList.get(position);
            holder.nameText.setText(ssid);
            // Both visibilities are set on each bind because a recycled row keeps whatever the
            // last bind left.
            if (searchMode) {
                String sigx = signalTexts.get(position);
                holder.signalIcon.setVisibility(View.GONE);
                holder.signalText.setVisibility(View.VISIBLE);
                holder.signalText.setText(sigx);
            } else {
                byte level = signalLevels.get(position);
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalText.setVisibility(View.GONE);
                // A level outside 0 to 3 keeps the recycled view's previous icon.
                switch (level) {
                    case 0:
                        holder.signalIcon.setImageResource(R.drawable.img_wifi_signal_0);
                        break;
                    case 1:
                        holder.signalIcon.setImageResource(R.drawable.img_wifi_signal_1);
                        break;
                    case 2:
                        holder.signalIcon.setImageResource(R.drawable.img_wifi_signal_2);
                        break;
                    case 3:
                        holder.signalIcon.setImageResource(R.drawable.img_wifi_signal_3);
                        break;
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            ImageView signalIcon;
            TextView signalText;
        }
    }
}
