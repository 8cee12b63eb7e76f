/*
 * Shows, for one device record, a table of per-day counts for a chosen month from three sources
 * labelled FF, BF and 7F, with a daily sum. The counts are fetched by sending the month over
 * NetClient. onCreate reads the NODE, KIND and DEVICE extras, binds 31 rows of views and pre-fills
 * the current month. onResume registers the foreground receiver and, when kind is non-zero,
 * connects; onPause undoes both. The send button sends a StatusFrame request, and netListener
 * stores a matching StatusFrame reply in status and calls refreshStatus to redraw. Disconnect
 * notices for this node or device show an alert whose dismissal finishes with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.Calendar;

public class ActivityUserHGBoxWASetting433SensorTestTable extends Activity {
    /**
     * Session node passed in through the "NODE" extra; it is handed to NetClient.connect and its
     * timestamp is compared against incoming 0x7E records.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from the "KIND" extra, 0 by default. A value of 0 skips connect and
     * disconnect, and onRecv drops any message whose runKind differs from it.
     */
    private int kind;
    /**
     * Device this table is for; its macAddress, sequence and stamp are used to build requests and
     * to filter replies, so it must be non-null after onCreate.
     */
    private DeviceRecord device;
    /**
     * Last StatusFrame accepted from the network; stays null until the first matching 0x4A reply,
     * and refreshStatus does nothing while it is null.
     */
    private NetMessage.StatusFrame status;
    EditText monthInput;
    TextView ffExistView;
    TextView bfExistView;
    TextView sevenFExistView;
    /**
     * These four arrays are indexed by day minus one (index 0 is day 1, index 30 is day 31) and
     * are filled in onCreate before refreshStatus can touch them.
     */
    TextView[] ffNoLineViews;
    TextView[] bfNoLineViews;
    TextView[] sevenFNoLineViews;
    TextView[] totalViews;
    private DialogHelper dialog;
    private Receive_Foreground foreground;

    /**
     * True once onResume has run and no onActivityResult has arrived since. Resuming while it is
     * still true makes the screen close with -77.
     */
    private boolean resultPending;

    /**
     * -1 until the first configuration change is delivered.
     */
    private int orientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the new orientation value is recorded; no layout is rebuilt here.
        int o = newConfig.orientation;
        if(orientation != o) {
            orientation = o;
        }
    }

    /**
     * Redraws the exists labels and all 31 rows from status. Each source flagged as absent shows
     * "-" and adds 0 to that day's total.
     */
    private void refreshStatus() {
        if(status == null) {
            return;
        }

        // A non-zero flag counts as present; only 0 means absent.
        if(status.ffExists != 0) {
            ffExistView.setText("FF是否存在 : 存在");
        } else {
            ffExistView.setText("FF是否存在 : 不存在");
        }
        if(status.bfExists != 0) {
            bfExistView.setText("BF是否存在 : 存在");
        } else {
            bfExistView.setText("BF是否存在 : 不存在");
        }
        if(status.sevenFExists != 0) {
            sevenFExistView.setText("7F是否存在 : 存在");
        } else {
            sevenFExistView.setText("7F是否存在 : 不存在");
        }

        // Reads indices 0 to 30 of each day array, so a present source's array must hold at least
        // 31 bytes.
        for(int i = 0; i < 31; i++) {
            // The & 0xFF reads the byte as unsigned, so a stored byte of -56 is shown as 200
            // instead of a negative count.
            int ff = (status.ffExists == 0) ? 0 : status.ffDays[i] & 0xFF;
            if(status.ffExists == 0) ffNoLineViews[i].setText("-");
            else ffNoLineViews[i].setText(Integer.toString(ff));
            int bf = (status.bfExists == 0) ? 0 : status.bfDays[i] & 0xFF;
            if(status.bfExists == 0) bfNoLineViews[i].setText("-");
            else bfNoLineViews[i].setText(Integer.toString(bf));
            int sevenF = (status.sevenFExists == 0) ? 0 : status.sevenFDays[i] & 0xFF;
            if(status.sevenFExists == 0) sevenFNoLineViews[i].setText("-");
            else sevenFNoLineViews[i].setText(Integer.toString(sevenF));
            // Example: FF present with 3, BF absent, 7F present with byte 0xC8 gives 3 + 0 + 200 =
            // 203 in the total column, while the BF cell shows "-".
            int total = ff + bf + sevenF;
            totalViews[i].setText(Integer.toString(total));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes of -77 or lower are passed up unchanged and close this screen too, so a
        // chain of screens can unwind together. Any other result only clears resultPending, so the
        // onResume that follows keeps this screen open.
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            resultPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_setting_433sensortesttable);

        // NODE may be absent; node is then null and is still passed to connect.
        node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
        // With no DEVICE extra a fresh DeviceRecord is built from the short 310, so later device
        // fields are never read from a null reference.
        if(device == null) {
            device = new DeviceRecord((short) 310);
        }

        monthInput = (EditText) findViewById(R.id.editMonth_hgboxwa_setting_433sensortesttable);
        ffExistView = (TextView) findViewById(R.id.txtFFExist_hgboxwa_setting_433sensortesttable);
        bfExistView = (TextView) findViewById(R.id.txtBFExist_hgboxwa_setting_433sensortesttable);
        sevenFExistView = (TextView) findViewById(R.id.txt7FExist_hgboxwa_setting_433sensortesttable);
        Button sendBtn = (Button) findViewById(R.id.btnSend_hgboxwa_setting_433sensortesttable);
        ImageView backBtn = (ImageView) findViewById(R.id.imgBack_hgboxwa_setting_433sensortesttable);

        // Each array holds one view per calendar day, 31 in all; refreshStatus relies on every
        // slot being bound below.
        ffNoLineViews = new TextView[31];
        bfNoLineViews = new TextView[31];
        sevenFNoLineViews = new TextView[31];
        totalViews = new TextView[31];
        ffNoLineViews[0] = (TextView) findViewById(R.id.txtFFNoLineDay01_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[0] = (TextView) findViewById(R.id.txtBFNoLineDay01_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[0] = (TextView) findViewById(R.id.txt7FNoLineDay01_hgboxwa_setting_433sensortesttable);
        totalViews[0] = (TextView) findViewById(R.id.txtTotalDay01_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[1] = (TextView) findViewById(R.id.txtFFNoLineDay02_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[1] = (TextView) findViewById(R.id.txtBFNoLineDay02_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[1] = (TextView) findViewById(R.id.txt7FNoLineDay02_hgboxwa_setting_433sensortesttable);
        totalViews[1] = (TextView) findViewById(R.id.txtTotalDay02_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[2] = (TextView) findViewById(R.id.txtFFNoLineDay03_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[2] = (TextView) findViewById(R.id.txtBFNoLineDay03_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[2] = (TextView) findViewById(R.id.txt7FNoLineDay03_hgboxwa_setting_433sensortesttable);
        totalViews[2] = (TextView) findViewById(R.id.txtTotalDay03_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[3] = (TextView) findViewById(R.id.txtFFNoLineDay04_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[3] = (TextView) findViewById(R.id.txtBFNoLineDay04_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[3] = (TextView) findViewById(R.id.txt7FNoLineDay04_hgboxwa_setting_433sensortesttable);
        totalViews[3] = (TextView) findViewById(R.id.txtTotalDay04_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[4] = (TextView) findViewById(R.id.txtFFNoLineDay05_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[4] = (TextView) findViewById(R.id.txtBFNoLineDay05_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[4] = (TextView) findViewById(R.id.txt7FNoLineDay05_hgboxwa_setting_433sensortesttable);
        totalViews[4] = (TextView) findViewById(R.id.txtTotalDay05_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[5] = (TextView) findViewById(R.id.txtFFNoLineDay06_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[5] = (TextView) findViewById(R.id.txtBFNoLineDay06_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[5] = (TextView) findViewById(R.id.txt7FNoLineDay06_hgboxwa_setting_433sensortesttable);
        totalViews[5] = (TextView) findViewById(R.id.txtTotalDay06_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[6] = (TextView) findViewById(R.id.txtFFNoLineDay07_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[6] = (TextView) findViewById(R.id.txtBFNoLineDay07_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[6] = (TextView) findViewById(R.id.txt7FNoLineDay07_hgboxwa_setting_433sensortesttable);
        totalViews[6] = (TextView) findViewById(R.id.txtTotalDay07_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[7] = (TextView) findViewById(R.id.txtFFNoLineDay08_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[7] = (TextView) findViewById(R.id.txtBFNoLineDay08_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[7] = (TextView) findViewById(R.id.txt7FNoLineDay08_hgboxwa_setting_433sensortesttable);
        totalViews[7] = (TextView) findViewById(R.id.txtTotalDay08_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[8] = (TextView) findViewById(R.id.txtFFNoLineDay09_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[8] = (TextView) findViewById(R.id.txtBFNoLineDay09_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[8] = (TextView) findViewById(R.id.txt7FNoLineDay09_hgboxwa_setting_433sensortesttable);
        totalViews[8] = (TextView) findViewById(R.id.txtTotalDay09_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[9] = (TextView) findViewById(R.id.txtFFNoLineDay10_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[9] = (TextView) findViewById(R.id.txtBFNoLineDay10_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[9] = (TextView) findViewById(R.id.txt7FNoLineDay10_hgboxwa_setting_433sensortesttable);
        totalViews[9] = (TextView) findViewById(R.id.txtTotalDay10_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[10] = (TextView) findViewById(R.id.txtFFNoLineDay11_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[10] = (TextView) findViewById(R.id.txtBFNoLineDay11_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[10] = (TextView) findViewById(R.id.txt7FNoLineDay11_hgboxwa_setting_433sensortesttable);
        totalViews[10] = (TextView) findViewById(R.id.txtTotalDay11_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[11] = (TextView) findViewById(R.id.txtFFNoLineDay12_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[11] = (TextView) findViewById(R.id.txtBFNoLineDay12_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[11] = (TextView) findViewById(R.id.txt7FNoLineDay12_hgboxwa_setting_433sensortesttable);
        totalViews[11] = (TextView) findViewById(R.id.txtTotalDay12_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[12] = (TextView) findViewById(R.id.txtFFNoLineDay13_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[12] = (TextView) findViewById(R.id.txtBFNoLineDay13_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[12] = (TextView) findViewById(R.id.txt7FNoLineDay13_hgboxwa_setting_433sensortesttable);
        totalViews[12] = (TextView) findViewById(R.id.txtTotalDay13_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[13] = (TextView) findViewById(R.id.txtFFNoLineDay14_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[13] = (TextView) findViewById(R.id.txtBFNoLineDay14_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[13] = (TextView) findViewById(R.id.txt7FNoLineDay14_hgboxwa_setting_433sensortesttable);
        totalViews[13] = (TextView) findViewById(R.id.txtTotalDay14_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[14] = (TextView) findViewById(R.id.txtFFNoLineDay15_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[14] = (TextView) findViewById(R.id.txtBFNoLineDay15_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[14] = (TextView) findViewById(R.id.txt7FNoLineDay15_hgboxwa_setting_433sensortesttable);
        totalViews[14] = (TextView) findViewById(R.id.txtTotalDay15_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[15] = (TextView) findViewById(R.id.txtFFNoLineDay16_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[15] = (TextView) findViewById(R.id.txtBFNoLineDay16_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[15] = (TextView) findViewById(R.id.txt7FNoLineDay16_hgboxwa_setting_433sensortesttable);
        totalViews[15] = (TextView) findViewById(R.id.txtTotalDay16_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[16] = (TextView) findViewById(R.id.txtFFNoLineDay17_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[16] = (TextView) findViewById(R.id.txtBFNoLineDay17_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[16] = (TextView) findViewById(R.id.txt7FNoLineDay17_hgboxwa_setting_433sensortesttable);
        totalViews[16] = (TextView) findViewById(R.id.txtTotalDay17_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[17] = (TextView) findViewById(R.id.txtFFNoLineDay18_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[17] = (TextView) findViewById(R.id.txtBFNoLineDay18_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[17] = (TextView) findViewById(R.id.txt7FNoLineDay18_hgboxwa_setting_433sensortesttable);
        totalViews[17] = (TextView) findViewById(R.id.txtTotalDay18_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[18] = (TextView) findViewById(R.id.txtFFNoLineDay19_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[18] = (TextView) findViewById(R.id.txtBFNoLineDay19_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[18] = (TextView) findViewById(R.id.txt7FNoLineDay19_hgboxwa_setting_433sensortesttable);
        totalViews[18] = (TextView) findViewById(R.id.txtTotalDay19_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[19] = (TextView) findViewById(R.id.txtFFNoLineDay20_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[19] = (TextView) findViewById(R.id.txtBFNoLineDay20_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[19] = (TextView) findViewById(R.id.txt7FNoLineDay20_hgboxwa_setting_433sensortesttable);
        totalViews[19] = (TextView) findViewById(R.id.txtTotalDay20_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[20] = (TextView) findViewById(R.id.txtFFNoLineDay21_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[20] = (TextView) findViewById(R.id.txtBFNoLineDay21_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[20] = (TextView) findViewById(R.id.txt7FNoLineDay21_hgboxwa_setting_433sensortesttable);
        totalViews[20] = (TextView) findViewById(R.id.txtTotalDay21_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[21] = (TextView) findViewById(R.id.txtFFNoLineDay22_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[21] = (TextView) findViewById(R.id.txtBFNoLineDay22_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[21] = (TextView) findViewById(R.id.txt7FNoLineDay22_hgboxwa_setting_433sensortesttable);
        totalViews[21] = (TextView) findViewById(R.id.txtTotalDay22_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[22] = (TextView) findViewById(R.id.txtFFNoLineDay23_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[22] = (TextView) findViewById(R.id.txtBFNoLineDay23_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[22] = (TextView) findViewById(R.id.txt7FNoLineDay23_hgboxwa_setting_433sensortesttable);
        totalViews[22] = (TextView) findViewById(R.id.txtTotalDay23_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[23] = (TextView) findViewById(R.id.txtFFNoLineDay24_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[23] = (TextView) findViewById(R.id.txtBFNoLineDay24_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[23] = (TextView) findViewById(R.id.txt7FNoLineDay24_hgboxwa_setting_433sensortesttable);
        totalViews[23] = (TextView) findViewById(R.id.txtTotalDay24_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[24] = (TextView) findViewById(R.id.txtFFNoLineDay25_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[24] = (TextView) findViewById(R.id.txtBFNoLineDay25_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[24] = (TextView) findViewById(R.id.txt7FNoLineDay25_hgboxwa_setting_433sensortesttable);
        totalViews[24] = (TextView) findViewById(R.id.txtTotalDay25_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[25] = (TextView) findViewById(R.id.txtFFNoLineDay26_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[25] = (TextView) findViewById(R.id.txtBFNoLineDay26_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[25] = (TextView) findViewById(R.id.txt7FNoLineDay26_hgboxwa_setting_433sensortesttable);
        totalViews[25] = (TextView) findViewById(R.id.txtTotalDay26_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[26] = (TextView) findViewById(R.id.txtFFNoLineDay27_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[26] = (TextView) findViewById(R.id.txtBFNoLineDay27_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[26] = (TextView) findViewById(R.id.txt7FNoLineDay27_hgboxwa_setting_433sensortesttable);
        totalViews[26] = (TextView) findViewById(R.id.txtTotalDay27_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[27] = (TextView) findViewById(R.id.txtFFNoLineDay28_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[27] = (TextView) findViewById(R.id.txtBFNoLineDay28_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[27] = (TextView) findViewById(R.id.txt7FNoLineDay28_hgboxwa_setting_433sensortesttable);
        totalViews[27] = (TextView) findViewById(R.id.txtTotalDay28_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[28] = (TextView) findViewById(R.id.txtFFNoLineDay29_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[28] = (TextView) findViewById(R.id.txtBFNoLineDay29_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[28] = (TextView) findViewById(R.id.txt7FNoLineDay29_hgboxwa_setting_433sensortesttable);
        totalViews[28] = (TextView) findViewById(R.id.txtTotalDay29_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[29] = (TextView) findViewById(R.id.txtFFNoLineDay30_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[29] = (TextView) findViewById(R.id.txtBFNoLineDay30_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[29] = (TextView) findViewById(R.id.txt7FNoLineDay30_hgboxwa_setting_433sensortesttable);
        totalViews[29] = (TextView) findViewById(R.id.txtTotalDay30_hgboxwa_setting_433sensortesttable);
        ffNoLineViews[30] = (TextView) findViewById(R.id.txtFFNoLineDay31_hgboxwa_setting_433sensortesttable);
        bfNoLineViews[30] = (TextView) findViewById(R.id.txtBFNoLineDay31_hgboxwa_setting_433sensortesttable);
        sevenFNoLineViews[30] = (TextView) findViewById(R.id.txt7FNoLineDay31_hgboxwa_setting_433sensortesttable);
        totalViews[30] = (TextView) findViewById(R.id.txtTotalDay31_hgboxwa_setting_433sensortesttable);

        // Cleared so the first onResume after creation does not treat the screen as returning
        // without a result.
        resultPending = false;

        dialog = new DialogHelper(this);
        // Dismissing any alert through the negative button runs dismissListener, which closes the
        // screen with -77.
        dialog.setNegativeListener(dismissListener);

        foreground = new Receive_Foreground(this);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, so January (0) becomes 1 and December (11) becomes 12,
        // matching the 1..12 range the send button accepts.
        int m = cal.get(Calendar.MONTH) + 1;
        monthInput.setText(Integer.toString(m));

        // status is still null at this point, so this call returns at once and the table keeps its
        // layout defaults until a reply arrives.
        refreshStatus();

        // One listener serves both buttons and branches on the view id.
        backBtn.setOnClickListener(clickListener);
        sendBtn.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress spinner and any alert are dismissed so none stays on screen while paused.
        dialog.dismissProgress();
        // Mirrors onResume: a connection is opened only when kind is non-zero, so only then is it
        // closed.
        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foreground.unregister();
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reaching here with the flag still set means the screen came back to the front without
        // onActivityResult clearing it. The screen then closes with -77 instead of reconnecting.
        if(resultPending) {
            setResult(-77);
            finish();
            return;
        }
        // Set before connecting so that the next resume counts as a return unless a child result
        // clears it first.
        resultPending = true;
        foreground.register();
        if(kind != 0) {
            // The connection call takes the node time as a one-element array holding the device's
            // macAddress.
            long nodeTime[] = new long[1];
            nodeTime[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, nodeTime, netListener, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receives NetClient traffic for this screen; all work is done in onRecv, and large-data
     * callbacks are ignored.
     */
    NetClient.RecvListener netListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String largeKey, int progress, byte[] data) {

        }

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData nodeInfo, int runKind, int connStat) {
            // Messages for another connection kind are dropped. Kinds 1 and 3 also need a node
            // object to be present.
            if(runKind != kind) return;
            if(runKind == 1 && nodeInfo == null) return;
            if(runKind == 3 && nodeInfo == null) return;
            // byte 1 selects the message subtype, byte 2 the command
            int subtype = 0xFF & data[1];
            switch(subtype) {
                case 0:
                    int command = 0xFF & data[2];
                    // 0x7E is acted on only for kind 2; for other kinds the message falls through
                    // to the break with no effect.
                    if(command == 0x7E) {
                        if(kind == 2) {
                            NetMessage msg = new NetMessage(data);
                            NetMessage.LargeRecord item = new NetMessage.LargeRecord();
                            item.fromBytes(msg.buffer);
                            // Only records with minor 1 whose id equals this session node's
                            // timestamp trigger the alert; all others are ignored.
                            if(item.minor != 1) {
                                break;
                            }
                            if(item.id != node.timestamp) {
                                break;
                            }
                            // Listeners are reset before showing the alert so that dismissing it
                            // always runs dismissListener and there is no positive action.
                            dialog.dismissProgress();
                            dialog.setNegativeListener(dismissListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                        }
                    } else if(command == 0x76) {
                        // This shows the same disconnect alert as 0x7E, but only when the flag is
                        // 0 and both sequence and macAddress match this screen's device.
                        NetMessage msg = new NetMessage(data);
                        NetMessage.FlagBlock item = new NetMessage.FlagBlock();
                        item.fromBytes(msg.buffer);
                        // A flag of 1 or any other non-zero value is not treated as a disconnect
                        // for this screen.
                        if(item.flag != 0) {
                            break;
                        }
                        if(device.sequence != item.header.sessionId) {
                            break;
                        }
                        if(device.macAddress != item.header.timestamp) {
                            break;
                        }
                        dialog.dismissProgress();
                        dialog.setNegativeListener(dismissListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;
                case 3:
                    // command was declared in case 0 and is still in scope here. It must be assigned
                    // again because case 0's assignment does not run on this path.
                    command = 0xFF & data[2];
                    // This is the reply type that fills the table after the send button's request.
                    if(command == 0x4A) {
                        // The spinner is dismissed before the device check, so a reply for a
                        // different device still stops it but leaves the table unchanged.
                        dialog.dismissProgress();
                        NetMessage msg = new NetMessage(data);
                        NetMessage.StatusFrame rsp = new NetMessage.StatusFrame();
                        rsp.fromBytes(msg.buffer);
                        // Only a frame whose device equals this screen's device replaces status; a
                        // frame for another device is discarded.
                        if(!device.equals(rsp.device)) {
                            break;
                        }
                        status = rsp;
                        refreshStatus();
                    }
                    break;
            }
        }
    };

    /**
     * Handles the send button and the back image.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnSend_hgboxwa_setting_433sensortesttable:
                {
                    // Parse failures such as an empty field or "5a" leave m at 0, which the range
                    // check then rejects. They are logged but not shown to the user.
                    String mStr = (monthInput.getText()).toString();
                    int m = 0;
                    try {
                        m = Integer.parseInt(mStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Accepts months 1 to 12 only; for example "13" or "0" shows a short
                    // invalid-input toast and sends nothing.
                    if(m <= 0 || m > 12) {
                        Toast.makeText(getApplicationContext(), "~請勿亂輸入~", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Builds the request: an outer NetMessage with flags 3, flags2 0x49 and
                    // subtype 116 carries a StatusFrame holding this device's stamp and the month
                    // as its payload.
                    NetMessage msg = new NetMessage();
                    msg.flags = 3;
                    msg.flags2 = 0x49;
                    // This local shadows the status field, so building the request does not touch
                    // the table data shown on screen.
                    NetMessage.StatusFrame status = new NetMessage.StatusFrame();
                    device.storeStamp(status.device);
                    // The month fits in a byte because it is at most 12 after the range check.
                    status.month = (byte) m;
                    byte[] buffer = status.toBytes();
                    msg.buffer = buffer;
                    msg.subtype = 116;
                    NetClient.getInstance().sendData(msg.toBytes());
                    // Shows a spinner for 8000 ms; a 0x4A reply dismisses it earlier.
                    dialog.showSpinnerTimed(8000L);
                }
                    break;
                case R.id.imgBack_hgboxwa_setting_433sensortesttable:
                    // The back image takes the same path as the system back key.
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Closes the screen with -77, a value in the range that onActivityResult here forwards and
     * finishes on.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
}
