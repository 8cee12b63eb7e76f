/*
 * Shows the wireless access points a device reports over a NetClient connection and hands the
 * chosen row, or the whole list, back to the caller. onResume connects with the NODE and KIND
 * extras. A successful connect starts a background thread that sends a list request and then
 * counts 50 ms ticks in `tick`, sending again whenever the counter is back at 0. recvListener
 * parses each reply, filters it, drops duplicates and adds it to apList, which ApListAdapter
 * draws. The list enters and leaves through Bundle extras under APNUM and AP-0 to AP-(n-1), and
 * onPause stops the thread and disconnects, so every resume starts the cycle again.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivitySetupAPList extends Activity {
    /**
     * From the KIND extra. Callbacks whose runKind differs are ignored, and 0 means onResume and
     * onPause neither connect nor disconnect.
     */
    private int kind;
    GuardedConnection.SessionData node;

    private ImageView imgBack;
    private ImageView imgRefresh;
    private ListView listView;

    /**
     * From WORKMODE. 0 turns off scanning and list results, 2 keeps only names starting "SK-", and
     * other nonzero values drop those names unless scanAll is set.
     */
    private byte workMode;
    private boolean skipFirst;
    private boolean scanAll;
    /**
     * Shared by the poll thread and UI callbacks: 0 means send a request on the next pass, and any
     * other value counts 50 ms passes since the last one.
     */
    private volatile int tick;
    private Thread worker;
    private volatile boolean stopFlag;
    private DialogManager progressView;
    private int orientation = -1;

    private ApListAdapter adapter;
    private ArrayList<NetMessage.TimedRecord2> apList;
    /**
     * Number of entries passed in through APNUM, or -1 when none were. onStop only clears the list
     * while this is negative.
     */
    private int apCount;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int runKind, int uid) {
            if (runKind != kind) return;
            if (runKind == 1 && node == null) return;
            // Only messages with bytes 1 and 2 equal to 0x00 and 0x22 are access-point reports,
            // and all others fall through untouched.
            if ((data[1] == 0x00) && (data[2] == 0x22)) {
                if (workMode == 0) return;
                if (apList == null) apList = new ArrayList<>();
                NetMessage response = new NetMessage(data);
                NetMessage.TimedRecord2 accessPoint = new NetMessage.TimedRecord2();
                accessPoint.fromBytes(response.buffer);
                String szName = NetworkUtils.bytesToString(accessPoint.nameBytes, true);
                boolean isNew = true;
                // An entry counts as already listed only when both its name and its major match,
                // so one name with two different majors shows as two rows.
                for (NetMessage.TimedRecord2 listed : apList) {
                    if (NetworkUtils.bytesToString(listed.nameBytes, true).equals(szName) && (listed.major == accessPoint.major)) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    // Filters run only for new entries: empty names and names starting
                    // "SIOTSetting_" are never added.
                    if (szName.equals("")) return;
                    if (szName.startsWith("SIOTSetting_")) return;
                    if (!scanAll) {
                        if (workMode == 2) {
                            if (!szName.startsWith("SK-")) return;
                        } else {
                            if (szName.startsWith("SK-")) return;
                        }
                    }
                    String encryption = NetworkUtils.bytesToString(accessPoint.extra, true);
                    // "WPATKIPAES"-style text becomes "WPAAES", and Arrays.copyOf pads with zeros
                    // or cuts to exactly 26 bytes.
                    if (encryption.contains("TKIPAES")) {
                        accessPoint.extra = Arrays.copyOf(encryption.replace("TKIPAES", "AES").getBytes(), 26);
                    }
                    apList.add(accessPoint);
                    // The first accepted entry closes any progress dialog, and later ones only
                    // refresh the list.
                    progressView.dismissProgress();
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String s, int length, byte[] data) {

        }
    };

    /**
     * Takes the low 6 bytes of `mac`, least significant byte first, and ignores the top two bytes.
     * For example, 0x0000665544332211 gives "11:22:33:44:55:66".
     */
    private String formatMac(long mac) {
        byte[] b = new byte[6];
        for (int x = 0; x < 6; x++) {
            b[x] = (byte) ((mac >> (x * 8)) & 0xFF);
        }
        String[] hexParts = new String[6];
        for (int x = 0; x < 6; x++) {
            // For %X, Formatter treats a Byte as unsigned 8-bit, so a negative byte such as (byte)
            // 0xAA still prints as "AA".
            hexParts[x] = String.format("%02X", b[x]);
        }
        return String.join(":", hexParts);
    }

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int runKind) {
            if (runKind != kind) return;
            if (node == null) return;
            // Kept so the next onResume reconnects to the same node.
            ActivitySetupAPList.this.node = node;
            if (NetClient.getInstance().getServiceState() != 0) {
                // Any earlier poll thread is stopped and waited for before a new one starts, so
                // only one thread sends requests. The flag is needed because the thread's sleep
                // catch clears the interrupt.
                if (worker != null) {
                    if (worker.isAlive()) {
                        worker.interrupt();
                        stopFlag = true;
                        while (worker.isAlive()) ;
                    }
                }
                if (workMode == 0) return;
                // With skipFirst the counter starts at 10 and no dialog is shown, so the first
                // request waits until the counter passes 1000, about 50 seconds.
                if (skipFirst) {
                    tick = 10;
                } else {
                    tick = 0;
                    progressView.showProgress(4500L);
                }
                stopFlag = false;
                worker = null;
                worker = new Thread(pollRunnable);
                worker.start();
            }
        }

        @Override
        public void onConnectFail(int errno, GuardedConnection.SessionData node, int runKind) {
            if (runKind != kind) return;
            // On failure polling stops and a message dialog appears. Its only button runs
            // cancelListener, which ends the activity with result code -78.
            stopFlag = true;
            if (worker != null) {
                if (worker.isAlive()) {
                    worker.interrupt();
                }
            }
            progressView.dismissProgress();
            progressView.setPositiveListener(cancelListener);
            progressView.setNegativeListener(null);
            progressView.setNeutralListener(null);
            progressView.showMessage(true, "訊息", "連線失敗(" + errno + ")");
        }

        @Override
        public void onLargeDataFail(String s, int errno) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_setup_aplist:
                    onBackPressed();
                    break;
                case R.id.imgRefresh_setup_aplist:
                    // Refresh does nothing while the dialog is up. If more than 60 ticks (about 3
                    // s) have passed since the last request, the list is emptied and tick reset so
                    // the poll thread asks again. At tick 40 only the dialog is shown.
                    if (progressView.isProgressShowing()) break;
                    if ((tick > 60) || (tick < 0)) {
                        apList.clear();
                        adapter.notifyDataSetChanged();
                        tick = 0;
                    }
                    progressView.showProgress(4500L);
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Returns RESULT_OK with the tapped index in POS. When workMode is nonzero the whole
            // list is added too, so the caller can look up POS in it.
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("POS", i);
            if (workMode != 0) {
                b.putInt("APNUM", apList.size());
                for (int x = 0; x < apList.size(); x++) {
                    String key = "AP-" + x;
                    b.putSerializable(key, apList.get(x));
                }
            }
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            setResult(-78);
            finish();
        }
    };

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycle: tick 0 sends a request (flags2 0x21, subtype 0) and becomes 1, and each 50 ms
            // pass adds one up to 1001. The next pass resets it to 0 and the pass after sends
            // again, so requests repeat about every 1002 passes, roughly 50 seconds.
            while (true) {
                if (Thread.interrupted()) return;
                if (stopFlag) return;
                if (tick == 0) {
                    NetMessage msg = new NetMessage();
                    msg.flags2 = 0x21;
                    msg.subtype = 0x00;
                    NetClient.getInstance().sendData(msg.toBytes());
                    AppLogger.logInfo("ActivitySSetupAPList", "Get AP-List");
                    tick++;
                } else if ((tick > 1000) || (tick < 0)) {
                    // out of range: start over with a new request
                    tick = 0;
                } else tick++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt status, so an interrupt during
                    // sleep is not seen by Thread.interrupted. stopFlag is what ends the loop in
                    // that case.
                    e.printStackTrace();
                }
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Back is a cancel, but the current list still goes back as APNUM and AP-n entries, the
        // same form onCreate reads.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        if (workMode != 0) {
            b.putInt("APNUM", apList.size());
            for (int x = 0; x < apList.size(); x++) {
                String key = "AP-" + x;
                b.putSerializable(key, apList.get(x));
            }
        }
        intent.putExtras(b);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is recorded, and nothing is laid out again.
        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_ap_list);
        AppLogger.logInfo("ActivitySSetupAPList", "onCreate");
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        workMode = getIntent().getByteExtra("WORKMODE", (byte) 0x00);
        skipFirst = getIntent().getBooleanExtra("SKIPFIRST", false);
        scanAll = getIntent().getBooleanExtra("SCANALL", false);
        Bundle b = getIntent().getExtras();
        // -1 when the caller passed no list, which also keeps onStop from clearing the list.
        apCount = getIntent().getIntExtra("APNUM", -1);

        imgBack = this.findViewById(R.id.imgBack_setup_aplist);
        imgRefresh = this.findViewById(R.id.imgRefresh_setup_aplist);
        listView = this.findViewById(R.id.listviewMain_setup_aplist);

        if (apList == null) apList = new ArrayList<>();
        if (apCount >= 0) {
            for (int x = 0; x < apCount; x++) {
                // Fills the list from AP-0 to AP-(apCount-1). The extras Bundle is present
                // whenever APNUM was found.
                apList.add((NetMessage.TimedRecord2) b.getSerializable("AP-" + x));
            }
        }
        // The adapter reads apList directly, so the list must exist before setAdapter.
        adapter = new ApListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgRefresh.setClickable(true);
        imgRefresh.setOnClickListener(clickListener);

        // Created last. Connection callbacks use it, but they only arrive after onResume connects.
        progressView = new DialogManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a connecting activity (kind and workMode both nonzero) stops polling and
        // disconnects here, mirroring the connect in onResume.
        if (kind != 0) {
            if (workMode != 0) {
                progressView.dismissProgress();
                stopFlag = true;
                if (worker != null) {
                    if (worker.isAlive()) worker.interrupt();
                }
                NetClient.getInstance().disconnect();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before connecting so the thread started by onConnectComplete is not stopped at
        // once.
        stopFlag = false;
        if (kind != 0) {
            if (workMode != 0) {
                NetClient.getInstance().connect(getApplicationContext(), node, kind, recvListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In a work mode other than 0 with no list passed in, the list is emptied whenever the
        // screen is hidden, so a scan after returning starts from an empty list.
        if ((apList != null) && (workMode != 0) && (apCount < 0)) {
            apList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    public class ApListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ApListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads apList live, so every change to it needs notifyDataSetChanged before the list
            // redraws.
            return apList.size();
        }

        @Override
        public Object getItem(int i) {
            return apList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ApListViewHolder holder;
            NetMessage.TimedRecord2 record = apList.get(i);
            // A new row inflates its layout and stores its views in a holder tag, and a recycled
            // row reuses that holder.
            if (view == null) {
                view = inflater.inflate(R.layout.item_aplist, viewGroup, false);
                holder = new ApListViewHolder();
                holder.nameView = view.findViewById(R.id.txtName_item_aplist);
                holder.macView = view.findViewById(R.id.txtMac_item_aplist);
                holder.signalIcon = view.findViewById(R.id.imgSignal_item_aplist);
                holder.signalText = view.findViewById(R.id.txtSignal_item_aplist);
                view.setTag(holder);
            } else {
                holder = (ApListViewHolder) view.getTag();
            }
            String ssid = NetworkUtils.bytesToString(record.nameBytes, true);
            holder.nameView.setText(ssid);
            // The MAC text is filled from timestamp but kept invisible.
            holder.macView.setVisibility(View.INVISIBLE);
            holder.macView.setText(formatMac(record.timestamp));
            // A minor of 0 to 3 picks a bar icon. Any other value, for example -60, hides the icon
            // and shows the number "-60" as text.
            if ((record.minor < 0) || (record.minor > 3)) {
                holder.signalIcon.setVisibility(View.GONE);
                holder.signalText.setVisibility(View.VISIBLE);
                holder.signalText.setText(Byte.toString(record.minor));
            } else {
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalText.setVisibility(View.GONE);
                switch (record.minor) {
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
            return view;
        }

        /**
         * Caches a row's child views so they are not looked up again when the row is recycled.
         */
        class ApListViewHolder {
            TextView nameView;
            TextView macView;
            ImageView signalIcon;
            TextView signalText;
        }
    }
}
