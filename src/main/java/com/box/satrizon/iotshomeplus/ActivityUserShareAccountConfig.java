/*
 * Lets the user create or edit one account's device-sharing record: a phone-based account, a
 * nickname, a start and stop date, and a set of checked devices. onResume connects through
 * NetClient and requests the device list. When the connection completes, a poll thread keeps
 * requesting the share list, and receiveListener collects the matching ShareEntry rows until an
 * empty reply makes it rebuild deviceAdapter's rows from NetClient's cached devices. On finish, a
 * send thread sends the account record (sendMode 0) and, once it is accepted, sends the changed
 * device rows in pages of six (sendMode 1), waiting for each acknowledgement before the next. The
 * UI thread, both worker threads and the network callback share submitting, sendMode,
 * retryCounter, pageIndex, pollCounter and the volatile stop flags, and a successful run ends with
 * RESULT_OK carrying SHARE_DATA and EDIT_MODE.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityUserShareAccountConfig extends Activity {

    TextView userZoneLabel;
    TextView nameLabel;
    LinearLayout phoneLayout;
    Spinner phoneZoneSpinner;
    EditTextByteLength phoneEdit;
    TextView nickNameLabel;
    EditTextByteLength nickNameEdit;
    TextView validDateLabel;
    LinearLayout validDateLayout;
    Button startDateButton;
    Button stopDateButton;

    TextView deviceListLabel;
    LinearLayout deviceListHeader;
    LinearLayout deviceListLayout;
    ListView deviceListView;

    /**
     * Entries for the account in phone, taken from share-list replies and added to across several
     * replies. The list is cleared on every onResume and is only read when the empty reply that
     * ends the list arrives.
     */
    private ArrayList<ShareEntry> shareEntries;

    /**
     * Parallel resource arrays: the spinner shows zoneDescriptions, and the selected position
     * indexes zoneNumbers. A zone number that parses to a negative value means the account is
     * typed as plain text and gets no zone prefix.
     */
    private String[] zoneDescriptions;
    private String[] zoneNumbers;

    private ShareDeviceAdapter deviceAdapter;

    /**
     * Expand/collapse state of the two sections, flipped by tapping their labels and applied by
     * updateUserZoneViews and updateDeviceListViews.
     */
    private boolean userZoneExpanded;
    private boolean deviceListExpanded;

    /**
     * Session from the NODE extra. If it is absent, onResume uses the SessionData it passes to
     * connect, so every sendData call has a target.
     */
    GuardedConnection.SessionData node;
    /**
     * In edit mode this comes from the PHONE extra. In create mode onCreate sets it to an empty
     * string and the finish button builds it from the zone and the input. It filters share-list
     * replies and is the name in each item page.
     */
    String phone;
    NetMessage.Slot shareData;
    /**
     * Points at BASIC_FUNCTION_CODES or FULL_FUNCTION_CODES, chosen in onCreate, and decides which
     * device types may appear as rows.
     */
    short[] activeFunctionCodes = null;

    private int orientation = -1;
    /**
     * Set by the first onResume. A second onResume with no onActivityResult in between closes the
     * screen with result -77.
     */
    private boolean resumedOnce;
    private boolean editMode;
    /**
     * True from a finish tap until the next onResume. It blocks repeated finish taps, and while it
     * is false the account and page acknowledgements are ignored.
     */
    private boolean submitting;

    private SettingsStore accountStore;

    private Receive_Foreground foregroundReceiver;

    private DialogManager progressDialog;

    /**
     * The worker loops are started by onConnectComplete and the finish button and stopped by
     * onPause. The volatile flags are written on the UI thread and read by both loops.
     */
    private Thread sendThread;
    private Thread pollThread;
    private volatile boolean sendStopRequested;
    private volatile boolean pollStopRequested;
    /**
     * Tick counter for the send thread. A value of 0 means send now. receiveListener resets it to
     * 0 after an accepted reply, so the next message goes out on the next 50 ms tick instead of
     * waiting for the resend interval.
     */
    private int retryCounter;
    private int sendMode;
    /**
     * Rows chosen for sending at the last finish tap. pageCount is the number of six-row pages
     * (rounded up), and pageIndex is the page currently being sent.
     */
    private ArrayList<DeviceItem> pendingItems;
    private int pageCount;
    private int pageIndex;
    /**
     * Tick counter for the poll thread. A request is sent when it is 0. Each accepted share-list
     * reply lowers it by 10, which pushes the next repeat request later.
     */
    private int pollCounter;
    /**
     * Byte tag put on each share-list request and compared with rank2 in replies. It is
     * incremented before every request and wraps from 127 to -128 like any byte.
     */
    private byte requestSequence;
    /**
     * Copy of shareData taken in onCreate before any user edits. In edit mode, finish compares
     * against it to decide whether the account record must be sent again.
     */
    NetMessage.Slot originalShareData;

    /**
     * Device deviceTypeCode values listed for sharing. FULL_FUNCTION_CODES adds 332, 333, 334, 343 and 344
     * and is used when nearbyEnabled is set.
     */
    public static final short[] BASIC_FUNCTION_CODES = {
            15, 19, 24, 25, 26, 28,
            301, 302, 303, 304, 305, 342, 338,
            306, 307, 340, 346, 308, 309,
            310, 311, 312, 313, 314,
            315, 316, 317, 318, 319, 320, 341,
            321, 322, 323, 324, 325, 326, 327, 328, 339,
            329, 330, 331, 335, 336, 337, 345, 347,
            348, 349, 350, 351
    };

    /**
     * Only membership matters, because the receive loop compares each code by equality; the order
     * of the entries has no effect.
     */
    public static final short[] FULL_FUNCTION_CODES = {
            15, 19, 24, 25, 26, 28,
            301, 302, 303, 304, 305, 342, 338,
            306, 307, 340, 346, 308, 309,
            310, 311, 312, 313, 314,
            315, 316, 317, 318, 319, 320, 341,
            321, 322, 323, 324, 325, 326, 327, 328, 339,
            329, 330, 331, 332, 333, 334, 335, 336, 337, 345, 347,
            348, 349, 350, 351, 343, 344
    };



    /**
     * Handles only frames whose second byte is 4, and the third byte picks the reply kind. Kinds 8
     * and 14 fall through to reset retryCounter, kind 12 always returns before that, and any other
     * kind is dropped.
     */
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buff, GuardedConnection.SessionData node, int groupId, int serverCol) {
            NetMessage msg = null;
            if (buff[1] == (byte)4) {
                switch (buff[2]) {
                    // Reply to the account record sent in sendMode 0. It is ignored unless a
                    // submit is in progress with its pendingItems built.
                    case (byte)8:
                        msg = new NetMessage(buff);
                        NetMessage.LargeRecord reply = new NetMessage.LargeRecord();
                        reply.fromBytes(msg.buffer);
                        if (submitting == false) {
                            return;
                        }
                        if (pendingItems == null) {
                            return;
                        }
                        // A non-positive minor means the account record was refused. The alert's
                        // only button runs cancelListener, which ends the screen with
                        // RESULT_CANCELED.
                        if (reply.minor <= 0) {
                            progressDialog.dismissProgress();
                            progressDialog.setNegativeListener(cancelListener);
                            progressDialog.setPositiveListener(null);
                            progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_serverNewAccountFail));
                            return;
                        }
                        // If no device rows need sending, the screen finishes here. Otherwise
                        // sendMode 1 switches the send thread to pages, and the break lets
                        // retryCounter drop to 0 so page 0 goes out on the next tick.
                        if (pendingItems.isEmpty()) {
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_DATA", shareData);
                            intent.putExtra("EDIT_MODE", editMode);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }else{
                            sendMode = 1;
                        }
                        break;
                    // Share-list reply to a poll request. Entries come in batches, and a reply
                    // with job 0 marks the end.
                    case (byte)12:
                        msg = new NetMessage(buff);
                        NetMessage.CharacterData data12 = new NetMessage.CharacterData();
                        data12.fromBytes(msg.buffer);
                        // A rank2 that differs from the latest requestSequence belongs to an older
                        // poll request, so that reply is dropped.
                        if (requestSequence != data12.rank2) {
                            return;
                        }
                        // Each accepted reply delays the next repeat request by ten 50 ms ticks.
                        // Because the subtraction only happens above 10, the counter stays at 1 or
                        // more and cannot land on 0 and trigger a send early.
                        if (pollCounter > 10) {
                            pollCounter = pollCounter - 10;
                        }
                        // An empty reply ends the share list; build the device list from it
                        if (data12.job == 0) {
                            // The list is complete, so polling stops. Nulling the reference lets a
                            // later onConnectComplete start a fresh poll thread.
                            if (pollThread != null) {
                                pollThread.interrupt();
                                pollStopRequested = true;
                                pollThread = null;
                            }
                            // Rows are rebuilt from scratch on each end-of-list reply, so a
                            // repeated reply never duplicates rows.
                            deviceAdapter.items.clear();
                            for (final CacheItem c : NetClient.getInstance().getTasks()) {
                                DeviceRecord item = c.key;
                                boolean found = false;
                                // Linear search of activeFunctionCodes. A device whose type code
                                // is not listed never becomes a row.
                                for (short code : activeFunctionCodes) {
                                    if (item.deviceTypeCode == code) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    continue;
                                }
                                // Type 19 devices are left out unless dialogShown is set or the
                                // device's cameraInfo is enabled.
                                if (item.deviceTypeCode == (short)19) {
                                    if (!ApplicationIOTNoGroup.getInstance().dialogShown && item.cameraInfo.enabled == false) {
                                        continue;
                                    }
                                }
                                // With mainActive set, every matching device is marked userRight 1 and
                                // listed; otherwise only devices already flagged 1 appear.
                                if (ApplicationIOTNoGroup.getInstance().mainActive) {
                                    item.userRight = 1;
                                }
                                if (item.userRight != 1) {
                                    continue;
                                }
                                // When no entry matches, the new row keeps checkState and
                                // originalCheckState at 0, so it shows unchecked and is not sent
                                // unless the user checks it.
                                DeviceItem newItem = new DeviceItem();
                                newItem.device = item;
                                // An entry applies only when its sessionId, timestamp and flags
                                // equal the device's sequence, macAddress and kind; the first match
                                // wins. checkState and originalCheckState both take the entry's
                                // value, so the row counts as unchanged until the user taps it.
                                for(ShareEntry entry : shareEntries) {
                                    if (item.sequence != entry.device.sessionId) {
                                        continue;
                                    }
                                    if (item.macAddress != entry.device.timestamp) {
                                        continue;
                                    }
                                    if (item.kind != entry.device.flags) {
                                        continue;
                                    }
                                    newItem.checkState = entry.checkState;
                                    newItem.originalCheckState = entry.checkState;
                                    newItem.validDate = entry.validDate;
                                    break;
                                }
                                deviceAdapter.items.add(newItem);
                            }
                            // The adapter's list has already been replaced on this thread. The
                            // redraw is posted to the UI thread because the ListView must only be
                            // touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            });
                            return;
                        }
                        // Only entries addressed to the account being edited are kept; entries for
                        // any other name are skipped.
                        String entryAccount = NetworkUtils.bytesToString(data12.name);
                        if (phone.equals(entryAccount) == false) {
                            return;
                        }
                        // job is the number of entries in this reply. stats, skills and items are
                        // parallel arrays read at the same index. Batches add to shareEntries
                        // until the job 0 reply builds the rows.
                        for (int i = 0; i < data12.job; i++) {
                            ShareEntry entry = new ShareEntry();
                            entry.checkState = data12.stats[i];
                            entry.device = data12.skills[i];
                            entry.validDate = data12.items[i];
                            shareEntries.add(entry);
                        }
                        return;
                    // Acknowledgement of one item page. Each acknowledgement moves on by one page
                    // until pageIndex has reached pageCount.
                    case (byte)14:
                        if (submitting == false) {
                            return;
                        }
                        if (pendingItems == null) {
                            return;
                        }
                        // Example with 8 rows, so pageCount is 2. Page 0 is acknowledged and
                        // pageIndex becomes 1. Page 1 is acknowledged and pageIndex becomes 2. The
                        // send thread then builds a page with no rows, and its acknowledgement,
                        // arriving with pageIndex equal to pageCount, finishes the screen.
                        if (pageIndex < pageCount) {
                            pageIndex = pageIndex + 1;
                        }else{
                            progressDialog.dismissProgress();
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_DATA", shareData);
                            intent.putExtra("EDIT_MODE", editMode);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // Reached only after an accepted account or page reply. Setting the counter to 0
                // makes the send thread transmit its next message right away.
                retryCounter = 0;
            }
        }

        @Override
        public void onLargeDataRecv(String name, int dataType, byte[] buff) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sd, int timeoutSeconds) {
            // Starts polling only if no poll thread is alive. Both stop flags are cleared because
            // the poll loop exits on either one. pollCounter 0 makes the first iteration send a
            // request at once.
            if (pollThread == null ||
                    pollThread.isAlive() == false) {
                sendStopRequested = false;
                pollStopRequested = false;
                pollCounter = 0;
                pollThread = new Thread(pollRunnable);
                pollThread.start();
            }
            // The device list is requested again once the connection is up; onResume already sent
            // one request before the connect finished.
            requestDeviceList();
        }

        @Override
        public void onConnectFail(int mode, GuardedConnection.SessionData sd, int timeoutSeconds) {
            // Only failure modes 1 and 5 raise an alert, with text from ConnectFailText; any other
            // mode is ignored here. The alert's button cancels the screen.
            if ( mode == 1 ||
                    mode == 5) {
                progressDialog.setNegativeListener(cancelListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), mode));
            }
        }

        @Override
        public void onLargeDataFail(String name, int dataType) {
        }

    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dpd;
            switch (v.getId())
            {
                case R.id.imgBack_user_shareaccount_config:
                    ActivityUserShareAccountConfig.this.onBackPressed();
                    break;
                case R.id.imgFinish_user_shareaccount_config:
                {
                    // Prevents a second submit while one is running. submitting only goes back to
                    // false in onResume.
                    if (submitting == true) {
                        return;
                    }
                    // Only create mode reads the account from the input. In edit mode phone stays
                    // as it came from the PHONE extra.
                    if (editMode == false) {
                        String s = phoneEdit.getText().toString();
                        if (s.equals("")) {
                            Toast.makeText(ActivityUserShareAccountConfig.this.getApplicationContext(), "帳號請勿為空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // If the zone number does not parse as an integer, iId stays 0 and the
                        // zone is treated as a phone prefix.
                        String szId = zoneNumbers[phoneZoneSpinner.getSelectedItemPosition()];
                        int iId = 0;
                        try {
                            iId = Integer.parseInt(szId);
                        }catch (NumberFormatException e) {

                        }
                        // A negative zone uses the typed text unchanged as the account. Otherwise
                        // the zone number is put in front of the input and passed through
                        // PhoneNumberFormatter, and an empty result is rejected with a toast.
                        if (iId < 0) {
                            phone = phoneEdit.getText().toString();
                        }else{
                            phone = szId + s;
                            phone = PhoneNumberFormatter.normalizePhoneNumber(phone, iId);
                        }
                        if (phone.equals("")) {
                            Toast.makeText(ActivityUserShareAccountConfig.this.getApplicationContext(), "電話號碼格式有誤", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Set before the rows are scanned, so a quick second tap returns at the guard
                    // above.
                    submitting = true;
                    // Arrays.copyOf fixes the widths at 20 and 32 bytes, padding with zero bytes
                    // or cutting on a byte boundary. getBytes uses the platform default charset.
                    shareData.name = Arrays.copyOf(phone.getBytes(), 20);
                    shareData.payload = Arrays.copyOf(nickNameEdit.getText().toString().getBytes(), 32);
                    // Only items whose permission or valid date changed are sent
                    pendingItems = new ArrayList<>();
                    for (DeviceItem item : deviceAdapter.items) {
                        boolean process = false;
                        // Rules: a changed checkState is sent. An unchanged state of 0 is skipped.
                        // An unchanged checked row is sent only if its validDate no longer matches
                        // the dates now in shareData.meta, so moving the stop date resends every
                        // checked row. Each sent row takes shareData.meta.copy() as its date.
                        if (item.checkState != item.originalCheckState) {
                            process = true;
                        }else{
                            if (item.checkState == 0) {
                                process = false;
                            }else{
                                if (item.validDate.matches(shareData.meta)) {
                                    process = false;
                                }else{
                                    process = true;
                                }
                            }
                        }
                        if (process == true) {
                            item.validDate = shareData.meta.copy();
                            pendingItems.add(item);
                        }
                    }
                    // Items are sent in pages of six
                    int count = pendingItems.size();
                    // Rounds up. For example, 13 rows give 13 / 6 = 2 with remainder 1, so
                    // pageCount is 3.
                    pageCount = count / 6;
                    if (count % 6 != 0) {
                        pageCount = pageCount + 1;
                    }
                    pageIndex = 0;
                    // A new send thread starts only if none is alive. If one is still running, it
                    // reads the new pendingItems and page fields directly.
                    if (sendThread == null ||
                            sendThread.isAlive() == false) {
                        retryCounter = 0;
                        sendStopRequested = false;
                        // In edit mode with an unchanged account record, the account message is
                        // skipped and pages start at once. If no rows changed either, the screen
                        // just backs out without sending anything.
                        if (editMode == true && shareData.isSameAs(originalShareData) == true) {
                            sendMode = 1;
                            if (pendingItems.isEmpty()) {
                                onBackPressed();
                                return;
                            }
                        }else{
                            sendMode = 0;
                        }
                        sendThread = new Thread(sendRunnable);
                        sendThread.start();
                    }
                    // The progress timeout grows with the page count: 1000 per page plus 10000, so
                    // 3 pages give 13000. If it runs out, timeoutListener shows an alert.
                    progressDialog.setTimeoutListener(timeoutListener);
                    progressDialog.showSpinnerTimed(1000 * pageCount + 10000);
                }
                    break;
                case R.id.txtUserZone_user_shareaccount_config:
                    // Toggles the account section, and the arrow prefix on the label is redrawn to
                    // match.
                    userZoneExpanded = userZoneExpanded != true;
                    updateUserZoneViews();
                    break;
                case R.id.txtDeviceList_user_shareaccount_config:
                    deviceListExpanded = deviceListExpanded != true;
                    updateDeviceListViews();
                    break;
                case R.id.btnStartDate_user_shareaccount_config:
                    // DatePickerDialog months are zero-based, so they are opened with month - 1
                    // and stored with month + 1. Only year, month and day of the start change. The
                    // label is zero-padded with Locale.US so the digits stay ASCII.
                    dpd = new DatePickerDialog(ActivityUserShareAccountConfig.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            shareData.meta.year = (short)year;
                            shareData.meta.month = (byte)(month + 1);
                            shareData.meta.day = (byte)dayOfMonth;
                            String szDate = String.format(Locale.US, "%04d",shareData.meta.year) + "/"
                                            + String.format(Locale.US, "%02d",shareData.meta.month) + "/"
                                            + String.format(Locale.US, "%02d",shareData.meta.day)
                                    ;
                            startDateButton.setText(szDate);
                        }
                    }, shareData.meta.year, shareData.meta.month - 1, shareData.meta.day);
                    dpd.show();
                    break;
                case R.id.btnStopDate_user_shareaccount_config:
                    // Same handling as the start date, but it writes the limit fields. limitHour
                    // and limitMinute keep the values set in onCreate.
                    dpd = new DatePickerDialog(ActivityUserShareAccountConfig.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            shareData.meta.limitYear = (short)year;
                            shareData.meta.limitMonth = (byte)(month + 1);
                            shareData.meta.limitDay = (byte)dayOfMonth;
                            String szDate = String.format(Locale.US, "%04d",shareData.meta.limitYear) + "/"
                                            + String.format(Locale.US, "%02d",shareData.meta.limitMonth) + "/"
                                            + String.format(Locale.US, "%02d",shareData.meta.limitDay)
                                    ;
                            stopDateButton.setText(szDate);
                        }
                    }, shareData.meta.limitYear, shareData.meta.limitMonth - 1, shareData.meta.limitDay);
                    dpd.show();
                    break;
            }
        }
    };

    /**
     * Row clicks do nothing here; rows change only through ItemCheckClickListener on their check
     * images.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
        }
    };

    /**
     * Switches the keyboard type to match the chosen zone. The parsing matches the finish button,
     * so a number that does not parse counts as 0 and gets the phone keyboard.
     */
    AdapterView.OnItemSelectedListener zoneSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String szId = zoneNumbers[position];
            int iId = 0;
            try {
                iId = Integer.parseInt(szId);
            }catch (NumberFormatException e) {

            }
            if (iId < 0) {
                phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            }else{
                phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Replaces the progress spinner with a timeout alert whose only button runs cancelListener.
     * The neutral listener is cleared as well so no earlier neutral action stays attached.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(cancelListener);
            progressDialog.setNeutralListener(null);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Closes the screen with RESULT_CANCELED. It is attached to the failure and timeout alerts.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * A message with what 0 hides the progress spinner; every other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:
                    progressDialog.dismissProgress();
                    break;
            }
        }
    };

    /**
     * Loops every 50 ms until it is interrupted or either stop flag is set. One share-list request
     * goes out when pollCounter is 0, and the counter then climbs to 501 and wraps, which is about
     * 502 ticks between unanswered requests.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (pollStopRequested) {
                return;
            }
            if (sendStopRequested) {
                return;
            }
            for (;;) {
                if (Thread.interrupted()) {
                    break;
                }
                if (pollStopRequested) {
                    break;
                }
                if (sendStopRequested) {
                    break;
                }
                // The request carries the stored user phone (20 bytes), the login identifier and
                // the new requestSequence, which replies must echo in rank2.
                if (pollCounter == 0) {
                    ++requestSequence;
                    NetMessage msg = new NetMessage();
                    msg.flags = (byte)4;
                    msg.flags2 = (byte)11;
                    NetMessage.SignedKey head  = new NetMessage.SignedKey();
                    head.data = Arrays.copyOf(accountStore.getUserPhoneNumber().getBytes(), 20);
                    head.value = accountStore.getAppLoginIdentifyIdLong();
                    head.flag = requestSequence;
                    msg.buffer = head.toBytes();
                    msg.subtype = 29;
                    NetClient.getInstance().sendData(msg.toBytes(), node, 2);
                    ++pollCounter;
                }else if(pollCounter > 500) {
                    pollCounter = 0;
                }else{
                    ++pollCounter;
                }
                if (pollStopRequested) {
                    break;
                }
                if (sendStopRequested) {
                    break;
                }
                // An interrupt that lands during sleep is caught here, and that clears the
                // interrupt status. The loop therefore depends on the volatile flags that onPause
                // and receiveListener set next to each interrupt() call.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * One loop serves both phases: sendMode 0 repeats the account record and sendMode 1 repeats
     * the current page. receiveListener moves it forward by changing sendMode, pageIndex and
     * retryCounter.
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // pagePrev starts at -1 so page 0 is built on the first pass. After that, data12 is
            // kept between passes, so a resend repeats the same page.
            int pagePrev = -1;
            NetMessage msg = null;
            NetMessage.Header head = null;
            NetMessage.CharacterData data12 = new NetMessage.CharacterData();
            if (sendStopRequested) {
                return;
            }
            for (;;) {
                if (Thread.interrupted()) {
                    break;
                }
                if (sendStopRequested) {
                    break;
                }
                switch (sendMode)
                {
                    case 0:
                    {
                        // Sends at 0, counts 1 through 61, wraps to 0 and sends again, so an
                        // unanswered account record is repeated every 62 ticks, about 3.1 s. index
                        // is set to 3 in edit mode and 1 in create mode before every send.
                        if (retryCounter == 0) {
                            msg = new NetMessage();
                            msg.flags = (byte)4;
                            msg.flags2 = (byte)7;
                            if (editMode) {
                                shareData.index = 3;
                            }else{
                                shareData.index = 1;
                            }
                            msg.buffer = shareData.toBytes();
                            msg.subtype = 68;
                            NetClient.getInstance().sendData(msg.toBytes(), node, 2);
                            ++retryCounter;
                        }else if (retryCounter <= 60) {
                            ++retryCounter;
                        }else{
                            retryCounter = 0;
                        }
                    }
                    break;
                    case 1:
                    {
                        // With no rows to send, the screen finishes with RESULT_OK from this
                        // worker thread.
                        if (pendingItems == null) {
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_DATA", shareData);
                            intent.putExtra("EDIT_MODE", editMode);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (pendingItems.isEmpty()) {
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_DATA", shareData);
                            intent.putExtra("EDIT_MODE", editMode);
                            setResult(RESULT_OK, intent);
                            finish();
                        }else if (retryCounter == 0) {
                            // An unanswered page is resent after 202 ticks (0, then 1 through 201,
                            // then wrap), about 10 s.
                            msg = new NetMessage();
                            msg.flags = (byte) 4;
                            msg.flags2 = (byte) 13;
                            // The page is rebuilt only when pageIndex has moved, so a resend
                            // carries identical content.
                            if (pageIndex != pagePrev) {
                                data12 = new NetMessage.CharacterData();
                                data12.name = Arrays.copyOf(phone.getBytes(), 20);
                                int pageItemCount = 0;
                                for (int i = 0; i < 6; i++) {
                                    // Page p covers rows p*6 to p*6+5; page 1, for example, is
                                    // rows 6 to 11. The loop stops early at the end of
                                    // pendingItems, so job counts only real rows.
                                    int index = pageIndex * 6 + i;
                                    if (index >= pendingItems.size()) {
                                        break;
                                    }
                                    head = new NetMessage.Header();
                                    DeviceItem item = pendingItems.get(index);
                                    item.device.storeStamp(head);
                                    data12.stats[i] = item.checkState;
                                    data12.items[i] = item.validDate;
                                    data12.skills[i] = head;
                                    pageItemCount = pageItemCount + 1;
                                }
                                data12.job = (byte)pageItemCount;
                                pagePrev = pageIndex;
                            }
                            // An empty page is the one built after the last real page is
                            // acknowledged. Pinning pageIndex to pageCount makes its
                            // acknowledgement take the finish branch.
                            if (data12.job == 0) {
                                pageIndex = pageCount;
                            }
                            msg.buffer = data12.toBytes();
                            msg.subtype = -30;
                            NetClient.getInstance().sendData(msg.toBytes(), node, 2);
                            ++retryCounter;
                        } else if (retryCounter <= 200) {
                            ++retryCounter;
                        } else {
                            retryCounter = 0;
                        }
                    }
                    break;
                }
                // Checked again after sending, so a stop requested during the send ends the loop
                // without another sleep.
                if (sendStopRequested) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Results at or below -77 are passed up and this screen closes too. Any other result clears
     * resumedOnce; onActivityResult runs before onResume, so the resume that follows does not
     * close the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }else{
            resumedOnce = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; the layout is not rebuilt here.
        if(orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_shareaccount_config);

        AppLogger.logInfo("ActivityUserShareAccountConfig", "onCreate");

        // Reads the four extras. In create mode, phone and the date fields of shareData are
        // overwritten just below.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        phone = getIntent().getStringExtra("PHONE");
        shareData = (NetMessage.Slot)getIntent().getSerializableExtra("SHARE_DATA");
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        // nearbyEnabled selects the longer code list and so widens which devices can be listed.
        if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            activeFunctionCodes = FULL_FUNCTION_CODES;
        }else{
            activeFunctionCodes = BASIC_FUNCTION_CODES;
        }

        // Create mode starts with an empty account and a new Slot if none was passed. The default
        // start and stop fields are written over whatever the incoming Slot held.
        if (editMode == false) {
            phone = "";
            if (shareData == null) {
                shareData = new NetMessage.Slot();
            }
            shareData.meta.year = 1900;
            shareData.meta.month = 1;
            shareData.meta.day = 1;
            shareData.meta.reserved1 = 0;
            shareData.meta.reserved2 = 0;
            shareData.meta.limitYear = 2900;
            shareData.meta.limitMonth = 12;
            shareData.meta.limitDay = 31;
            shareData.meta.limitHour = 23;
            shareData.meta.limitMinute = 59;
        }

        // The copy is taken after the defaults but before any user edit, which is the point finish
        // compares against in edit mode.
        if (shareData != null) {
            originalShareData = shareData.copy();
        }

        shareEntries = new ArrayList<>();

        // New accounts open with the account section expanded because its fields must be filled
        // in; edit mode starts it collapsed.
        if (editMode == true) {
            userZoneExpanded = false;
        }else{
            userZoneExpanded = true;
        }

        deviceListExpanded = true;

        zoneDescriptions = getResources().getStringArray(R.array.act_user_share_phone_zone_desc);
        zoneNumbers = getResources().getStringArray(R.array.act_user_share_phone_zone_no);

        resumedOnce = false;

        progressDialog = new DialogManager(this);
        accountStore = new SettingsStore(this.getApplicationContext());
        foregroundReceiver = new Receive_Foreground(this);

        userZoneLabel = (TextView)findViewById(R.id.txtUserZone_user_shareaccount_config);
        nameLabel = (TextView)findViewById(R.id.txtName_user_shareaccount_config);
        phoneLayout = (LinearLayout)findViewById(R.id.llayoutPhone_user_shareaccount_config);
        phoneZoneSpinner = (Spinner)findViewById(R.id.spinnerPhone_user_shareaccount_config);
        phoneEdit = (EditTextByteLength)findViewById(R.id.editPhone_user_shareaccount_config);
        nickNameLabel = (TextView)findViewById(R.id.txtNickName_user_shareaccount_config);
        nickNameEdit = (EditTextByteLength)findViewById(R.id.editNickName_user_user_shareaccount_config);
        validDateLabel = (TextView)findViewById(R.id.txtValidDate_user_shareaccount_config);
        validDateLayout = (LinearLayout)findViewById(R.id.llayoutValidDate_user_shareaccount_config);
        startDateButton = (Button)findViewById(R.id.btnStartDate_user_shareaccount_config);
        stopDateButton = (Button)findViewById(R.id.btnStopDate_user_shareaccount_config);

        deviceListLabel = (TextView)findViewById(R.id.txtDeviceList_user_shareaccount_config);
        deviceListHeader = (LinearLayout)findViewById(R.id.llayoutDeviceListHeader_user_shareaccount_config);
        deviceListLayout = (LinearLayout)findViewById(R.id.llayoutDeviceList_user_shareaccount_config);
        deviceListView = (ListView)findViewById(R.id.listviewDeviceList_user_shareaccount_config);

        TextView title = (TextView)findViewById(R.id.txtTitle_user_shareaccount_config);
        ImageView back = (ImageView)findViewById(R.id.imgBack_user_shareaccount_config);
        ImageView home = (ImageView)findViewById(R.id.imgHome_user_shareaccount_config);
        ImageView finish = (ImageView)findViewById(R.id.imgFinish_user_shareaccount_config);

        title.setText(getString(R.string.act_user_sharedevice_list_title));
        home.setVisibility(ImageView.INVISIBLE);
        finish.setImageResource(R.drawable.img_sure);

        // The adapter starts empty. Rows only appear after the share list ends.
        deviceAdapter = new ShareDeviceAdapter(getApplicationContext(), null);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(itemClickListener);

        ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zoneDescriptions);
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        phoneZoneSpinner.setAdapter(zoneAdapter);
        phoneZoneSpinner.setOnItemSelectedListener(zoneSelectedListener);
        // Selects the first zone as the default.
        phoneZoneSpinner.setSelection(0);

        // Fields are filled before the section views are applied, so their labels and visibility
        // reflect the loaded data.
        fillFields();
        updateUserZoneViews();
        updateDeviceListViews();

        finish.setClickable(true);
        finish.setOnClickListener(clickListener);
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        userZoneLabel.setClickable(true);
        userZoneLabel.setOnClickListener(clickListener);
        startDateButton.setOnClickListener(clickListener);
        stopDateButton.setOnClickListener(clickListener);
        deviceListLabel.setClickable(true);
        deviceListLabel.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Closes the account store opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountStore != null) {
            accountStore.close();
        }
    }

    /**
     * Stops both worker loops and drops the connection, so no request or callback outlives the
     * visible screen. The thread references are kept, and later code checks isAlive before
     * starting new threads.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pollThread != null) {
            pollThread.interrupt();
            pollStopRequested = true;
        }
        if (sendThread != null) {
            sendThread.interrupt();
            sendStopRequested = true;
        }
        progressDialog.dismissProgress();
        NetClient.getInstance().disconnect();

        foregroundReceiver.unregister();
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts clean: no submit in progress and no rows or entries left from
        // before. They are loaded again after reconnecting.
        submitting = false;
        deviceAdapter.items.clear();
        shareEntries.clear();

        // A second resume with no result coming back in between closes the screen with -77.
        if (resumedOnce == true) {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;
        foregroundReceiver.register();

        // A fresh SessionData is passed to connect each time. It becomes node only when no NODE
        // extra was given.
        GuardedConnection.SessionData sd = new GuardedConnection.SessionData();
        NetClient.getInstance().connect(getApplicationContext(), sd, 0, receiveListener, connectListener);
        if (node == null) {
            node = sd;
        }
        // Asks for the device list right away; onConnectComplete asks again once the connection is
        // up.
        requestDeviceList();
    }

    /**
     * Sends a device-list request with an all-zero header. It is called from onResume and again
     * from onConnectComplete.
     */
    private void requestDeviceList() {
        NetMessage msg = new NetMessage();
        msg.flags = (byte)0;
        msg.flags2 = (byte)27;
        NetMessage.Header head = new NetMessage.Header();
        head.sessionId = 0l;
        head.timestamp = 0l;
        head.port = 0;
        head.flags = 0;
        msg.buffer = head.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), node, 2);
    }

    /**
     * Fills the inputs and date labels from shareData, and does nothing when there is no Slot.
     */
    private void fillFields() {
        if (shareData == null) {
            return;
        }
        String szName = NetworkUtils.bytesToString(shareData.name);
        // The phone field shows the name after its first three characters. A name of three
        // characters or fewer is shown whole.
        if (szName.length() > 3) {
            szName = szName.substring(3);
        }
        phoneEdit.setText(szName);
        nickNameEdit.setText(NetworkUtils.bytesToString(shareData.payload));
        String szDate = String.format(Locale.US, "%04d",shareData.meta.year) + "/"
                        + String.format(Locale.US, "%02d",shareData.meta.month) + "/"
                        + String.format(Locale.US, "%02d",shareData.meta.day)
                ;
        startDateButton.setText(szDate);
        szDate = String.format(Locale.US, "%04d",shareData.meta.limitYear) + "/"
                        + String.format(Locale.US, "%02d",shareData.meta.limitMonth) + "/"
                        + String.format(Locale.US, "%02d",shareData.meta.limitDay)
                ;
        stopDateButton.setText(szDate);
    }

    /**
     * Applies one of four states: edit or create mode, collapsed or expanded. The arrow prefix
     * shows the state, and in edit mode the label also shows phone because the phone input stays
     * hidden.
     */
    private void updateUserZoneViews() {
        String szText;
        if (editMode == true) {
            if (userZoneExpanded != true) {
                szText = "→" + getString(R.string.act_user_shareaccount_config_userzone) + "(" + getString(R.string.act_user_shareaccount_config_userzone_phone) + phone + "):";
                userZoneLabel.setText(szText);
                nameLabel.setVisibility(TextView.GONE);
                phoneLayout.setVisibility(LinearLayout.GONE);
                nickNameLabel.setVisibility(TextView.GONE);
                nickNameEdit.setVisibility(LinearLayout.GONE);
                validDateLabel.setVisibility(TextView.GONE);
                validDateLayout.setVisibility(LinearLayout.GONE);
            }else{
                szText = "↓" + getString(R.string.act_user_shareaccount_config_userzone) + "(" + getString(R.string.act_user_shareaccount_config_userzone_phone) + phone + "):";
                userZoneLabel.setText(szText);
                // The phone number is fixed while editing, so its input stays hidden
                nameLabel.setVisibility(TextView.GONE);
                phoneLayout.setVisibility(LinearLayout.GONE);
                nickNameLabel.setVisibility(TextView.VISIBLE);
                nickNameEdit.setVisibility(LinearLayout.VISIBLE);
                validDateLabel.setVisibility(TextView.VISIBLE);
                validDateLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }else{
            if (userZoneExpanded != true) {
                szText = "→" + getString(R.string.act_user_shareaccount_config_userzone) + ":";
                userZoneLabel.setText(szText);
                nameLabel.setVisibility(TextView.GONE);
                phoneLayout.setVisibility(LinearLayout.GONE);
                nickNameLabel.setVisibility(TextView.GONE);
                nickNameEdit.setVisibility(LinearLayout.GONE);
                validDateLabel.setVisibility(TextView.GONE);
                validDateLayout.setVisibility(LinearLayout.GONE);
            }else{
                szText = "↓" + getString(R.string.act_user_shareaccount_config_userzone) + ":";
                userZoneLabel.setText(szText);
                nameLabel.setVisibility(TextView.VISIBLE);
                phoneLayout.setVisibility(LinearLayout.VISIBLE);
                nickNameLabel.setVisibility(TextView.VISIBLE);
                nickNameEdit.setVisibility(LinearLayout.VISIBLE);
                validDateLabel.setVisibility(TextView.VISIBLE);
                validDateLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }
    }

    /**
     * Shows or hides the device list header and body, with an arrow prefix that matches
     * deviceListExpanded.
     */
    private void updateDeviceListViews() {
        String szText;
        if (deviceListExpanded != true) {
            szText = "→" + getString(R.string.act_user_shareaccount_config_devicelist) + ":";
            deviceListLabel.setText(szText);
            deviceListHeader.setVisibility(LinearLayout.GONE);
            deviceListLayout.setVisibility(LinearLayout.GONE);

        }else{
            szText = "↓" + getString(R.string.act_user_shareaccount_config_devicelist) + ":";
            deviceListLabel.setText(szText);
            deviceListHeader.setVisibility(LinearLayout.VISIBLE);
            deviceListLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * One device row. originalCheckState holds the value loaded from the share list and is
     * compared with checkState on finish to find changed rows. validDate is what gets sent for the
     * row.
     */
    class DeviceItem {
        public DeviceRecord device;
        public byte checkState;
        public byte originalCheckState;
        public NetMessage.Payload validDate;

        public DeviceItem() {
            device = new DeviceRecord((short)0);
            validDate = new NetMessage.Payload();
        }
    }

    /**
     * One entry from a share-list reply. device is matched against a DeviceRecord's sequence,
     * macAddress and kind when the rows are built.
     */
    class ShareEntry {
        public NetMessage.Header device;
        public byte checkState;
        public NetMessage.Payload validDate;

        public ShareEntry() {
            device = new NetMessage.Header();
            validDate = new NetMessage.Payload();
        }
    }

    /**
     * List adapter over DeviceItem rows. The activity replaces items directly and then calls
     * notifyDataSetChanged.
     */
    public class ShareDeviceAdapter extends BaseAdapter {

        public ArrayList<DeviceItem> items;
        private LayoutInflater inflater;

        /**
         * A null list becomes a new empty list, so items is never null.
         */
        public ShareDeviceAdapter(Context context, ArrayList<DeviceItem> items) {
            inflater = LayoutInflater.from(context);
            if (items == null) {
                this.items = new ArrayList<DeviceItem>();
            }else{
                this.items = items;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored as the view tag. Click listeners are
         * created again on every bind, so a recycled view always acts on its current position.
         */
        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sharedevice, null);
                holder = new ViewHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.txtName_item_sharedevice);
                holder.checkImage = (ImageView)convertView.findViewById(R.id.imgCheck_item_sharedevice);
                holder.checkImage2 = (ImageView)convertView.findViewById(R.id.imgCheck2_item_sharedevice);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            DeviceItem item = items.get(position);
            holder.position = position;
            holder.nameText.setText(item.device.name);
            // Only the device type and checkState decide which images are shown.
            switch (item.device.deviceTypeCode)
            {
                // These device types have no second check box
                case 19:
                case 305:
                case 338:
                case 335:
                case 314:
                case 313:
                case 317:
                case 330:
                    holder.checkImage2.setVisibility(ImageView.INVISIBLE);
                    // Single-box types: checkState 2 shows the checked image and any other value
                    // shows the empty box. The second image is invisible, so it cannot be tapped.
                    if (item.checkState != 2) {
                        holder.checkImage.setImageResource(R.drawable.img_checkbox1_u);
                    }else{
                        holder.checkImage.setImageResource(R.drawable.img_checkbox2_c);
                    }
                    break;
                default:
                    holder.checkImage2.setVisibility(ImageView.VISIBLE);
                    // State 2 shows both boxes checked. State 3 shows the first checked and the
                    // second empty. Any other value shows the first empty and the second grey and
                    // disabled. Placing default before case 3 changes nothing, because each case
                    // ends with a break.
                    switch (item.checkState)
                    {
                        case 2:
                            holder.checkImage2.setEnabled(true);
                            holder.checkImage.setImageResource(R.drawable.img_checkbox2_c);
                            holder.checkImage2.setImageResource(R.drawable.img_checkbox2_c);
                            break;
                        default:
                            holder.checkImage2.setEnabled(false);
                            holder.checkImage.setImageResource(R.drawable.img_checkbox1_u);
                            holder.checkImage2.setImageResource(R.drawable.img_checkbox1_u_gray);
                            break;
                        case 3:
                            holder.checkImage2.setEnabled(true);
                            holder.checkImage.setImageResource(R.drawable.img_checkbox2_c);
                            holder.checkImage2.setImageResource(R.drawable.img_checkbox1_u);
                            break;
                    }
                    break;
            }
            holder.checkImage.setClickable(true);
            holder.checkImage.setOnClickListener(new ItemCheckClickListener(position));
            holder.checkImage2.setClickable(true);
            holder.checkImage2.setOnClickListener(new ItemCheckClickListener(position));
            return convertView;
        }

        class ViewHolder {
            public int position;
            public TextView nameText;
            public ImageView checkImage;
            public ImageView checkImage2;
        }

        /**
         * Turns a tap on either check image into a new checkState for the row at the position
         * captured at bind time.
         */
        public class ItemCheckClickListener implements View.OnClickListener {

            private int position;

            public ItemCheckClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                DeviceItem item = deviceAdapter.items.get(this.position);
                switch (view.getId()) {
                    case R.id.imgCheck_item_sharedevice:
                        // The first box toggles: 0 or less becomes 2, and any positive state,
                        // including 3, goes back to 0.
                        if (item.checkState <= 0) {
                            item.checkState = 2;
                        } else {
                            item.checkState = 0;
                        }
                        break;

                    case R.id.imgCheck2_item_sharedevice:
                        // The second box is only enabled in states 2 and 3, and a disabled view
                        // does not receive clicks, so in practice this flips 2 to 3 and 3 back to
                        // 2.
                        if (item.checkState != 2) {
                            item.checkState = 2;
                        } else {
                            item.checkState = 3;
                        }
                        break;

                    default:
                        return;
                }
                // Redraws every row so the images match the new state; finish later compares that
                // state with originalCheckState.
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }
}
