/*
 * Runs a first-login phone verification screen: the user picks a dialling zone, enters a phone
 * number, receives a verification code and submits it to a server over a raw TCP socket. A
 * background thread started in onCreate owns the socket, reconnecting whenever it is closed,
 * sending queued packets as fixed 262-byte frames, reading replies into ring buffers and
 * dispatching each frame by its flags2 value. UI handlers only build NetMessage packets and offer
 * them to outgoingQueue, so the queue, awaitingCode and lastPacket are the state shared between
 * the UI thread and the network thread. The server's replies drive the sequence: a number request,
 * an optional confirmation, a code request, and a code check that either ends the activity with
 * RESULT_OK or shows a failure alert. A second thread counts down 600 seconds before the phone
 * field can be used again.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.DatabaseInitTask;
import com.box.satrizon.iotshomeplus.utility.PermissionUtils;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the views, the shared protocol state and the two worker runnables; all are wired up in
 * onCreate, which must run before any handler or worker touches outgoingQueue, accountStore or
 * dialogHelper.
 */
public class ActivityUserFirstLogin extends Activity {

    /**
     * Last orientation reported to onConfigurationChanged; -1 until the first change arrives, and
     * nothing else reads it.
     */
    private int orientation = -1;

    /**
     * Zone labels shown in the spinner and the matching dialling codes, both indexed by the
     * spinner position.
     */
    private String[] zoneDescriptions;
    private String[] zoneCodes;
    /**
     * Host picked from CSTBNetService.SERVER_ADDRESSES by the stored server index; the socket
     * thread connects to it on port 51392.
     */
    private String serverHost;

    private Spinner phoneZoneSpinner;
    private EditTextByteLength phoneEdit;
    private TextView codeLabel;
    private EditTextByteLength codeEdit;
    private RelativeLayout freeTimeLayout;
    private TextView freeTimeText;

    private Button sendPhoneButton;
    private Button sendCodeButton;
    private Button exitButton;

    private DialogHelper dialogHelper;
    /**
     * Dialog button actions: resendCodeListener queues the confirmation request (flags2 91),
     * noopListener only lets the dialog close.
     */
    private DialogInterface.OnClickListener resendCodeListener;
    private DialogInterface.OnClickListener noopListener;

    /**
     * Random per-screen identifier sent in the flag field of the phone-number and confirmation
     * records.
     */
    private short sessionId;
    /**
     * Zone code plus number after normalization; set by the send-phone button and reused in every
     * later packet.
     */
    private String phoneNumber = "";

    /**
     * Most recent verification-code packet, queued again by the socket thread while awaitingCode
     * is set.
     */
    private byte[] lastPacket;
    /**
     * Set by the UI thread and cleared by the socket thread or the timeout listener; volatile so
     * each thread sees the other's change.
     */
    private volatile boolean awaitingCode;
    /**
     * Producers are the UI-thread handlers and the socket thread itself; the socket thread is the
     * only consumer, taking one packet per loop pass.
     */
    private volatile ConcurrentLinkedQueue<byte[]> outgoingQueue;
    private SettingsStore accountStore;

    /**
     * Set in onDestroy so both worker loops leave at their next check.
     */
    private boolean stopped;
    /**
     * Owned by the socket thread; the send-phone button reads its state only to decide whether the
     * network is ready.
     */
    private Socket socket;
    private Thread connectThread;
    private Thread countdownThread;

    /**
     * Runs when the 20 second spinner from the send-code button expires: clearing awaitingCode
     * stops the periodic re-send of lastPacket, and the toast tells the user no answer came.
     */
    private DialogHelper.TimeoutListener socketTimeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialogHelper.dismissProgress();
            awaitingCode = false;
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_timeout),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Body of connectThread: each pass sleeps briefly, repairs or reopens the connection, sends at
     * most one queued packet, reads whatever bytes are waiting and decodes at most one complete
     * incoming frame. It leaves the loop when interrupted or when stopped is set, then closes the
     * socket.
     */
    Runnable socketLoop = new Runnable() {
        public void run() {

            socket = null;
            int firstFlag = 1;

            // receiveData takes raw reads and sendData holds one outgoing 262-byte frame; the ring
            // buffers stage outgoing frames, accumulate incoming bytes and hold the one frame
            // extracted per pass.
            byte[] receiveData = new byte[2096];
            byte[] sendData = new byte[262];
            RingBuffer outgoingFrame = new RingBuffer(263);
            RingBuffer incomingCombined = new RingBuffer(1049);
            RingBuffer incomingFrame = new RingBuffer(263);

            while (!Thread.interrupted() && !stopped) {
                try {
                    // Sleeps 10 ms plus 40000 ns; when an interrupt ends the sleep the exception
                    // clears the interrupt flag, so the loop then relies on stopped to exit.
                    Thread.sleep(10, 40000);
                } catch (InterruptedException e) {
                }

                if (stopped || Thread.interrupted()) {
                    break;
                }

                // A socket that is open but not connected is closed and dropped, and an already
                // closed one is dropped, so the next step creates a fresh Socket, since a closed
                // java.net.Socket cannot connect again.
                if (socket != null) {
                    if (!socket.isClosed() && !socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        socket = null;
                    } else {
                        if (socket.isClosed()) {
                            socket = null;
                        }
                    }
                }

                if (socket == null) {
                    socket = new Socket();
                }

                // Connects with a 2.5 second timeout; on failure socket becomes null and the whole
                // sequence repeats on the next pass, while clearing sendData[0] drops any frame
                // marked for direct sending by writeSocket.
                if (!socket.isConnected()) {
                    try {
                        socket.connect(new InetSocketAddress(serverHost, 51392), 2500);
                    } catch (UnknownHostException e) {
                        socket = null;
                    } catch (IOException e) {
                        socket = null;
                        sendData[0] = 0;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        sendData[0] = 0;
                        continue;
                    }
                }

                try {
                    if (socket != null) {
                        if (!socket.isClosed() && socket.isConnected()) {
                            // At most one packet leaves per pass. A polled message is framed only
                            // if 262 more bytes fit in outgoingFrame, and writeSocket sends a
                            // frame only once 262 bytes are buffered.
                            if (outgoingQueue != null) {
                                if (!outgoingQueue.isEmpty()) {
                                    byte[] message = outgoingQueue.poll();
                                    if(!outgoingFrame.wouldOverflow(262)) {
                                        RingBuffer.FrameBuffer.writeFrame(message, outgoingFrame);
                                    }
                                    writeSocket(socket, outgoingFrame, sendData);
                                }
                            }

                            // 等待驗證回覆時定期重送上一個封包
                            if (awaitingCode) {
                                // firstFlag counts passes: from 1 it climbs to 181, resets to 0,
                                // and the pass that finds 0 queues lastPacket again, so a re-send
                                // happens once every 181 passes, at least 1.81 seconds apart given
                                // the 10 ms sleep. Leaving the awaiting state resets the count to
                                // 1, so a new code also waits a full cycle before its first
                                // re-send.
                                if (firstFlag == 0) {
                                    if (lastPacket != null) {
                                        outgoingQueue.offer(lastPacket);
                                    }
                                }
                                firstFlag++;
                                if (firstFlag > 180) {
                                    firstFlag = 0;
                                }
                            } else {
                                firstFlag = 1;
                            }

                            // readSocket closes the socket on a read error; dropping it here makes
                            // the next pass reconnect.
                            readSocket(socket, incomingCombined, receiveData);
                            if (socket.isClosed()) {
                                socket = null;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    break;
                }

                // incomingFrame holds only the frame extracted in the current pass; anything left
                // from an earlier pass is discarded first.
                if(!incomingFrame.isEmpty()) {
                    RingBuffer.FrameBuffer.clearBuffer(incomingFrame);
                }

                // A checkHeader result of 0 means a frame is ready and it is moved out; 2 makes
                // the buffer skip ahead to the next sync point; any other non-zero value leaves
                // the bytes in place until more data arrives.
                int frameError = RingBuffer.FrameBuffer.checkHeader(incomingCombined);
                if (frameError != 0) {
                    if (frameError == 2) {
                        RingBuffer.FrameBuffer.skipToSync(incomingCombined);
                    }
                } else {
                    RingBuffer.FrameBuffer.moveFrame(incomingCombined, incomingFrame);
                }

                // Only a full 262-byte frame is decoded; frames whose flags is not 4 are ignored,
                // and continue goes straight to the next pass.
                if (incomingFrame.size() >= 262) {
                    byte[] frameData = new byte[262];
                    RingBuffer.FrameBuffer.readFrame(incomingFrame, frameData);

                    NetMessage recvData = new NetMessage(frameData);
                    if (recvData.flags != 4) {
                        continue;
                    }

                    // flags2 2 only stops the code re-send; the progress spinner stays until its
                    // own timeout or a flags2 4 reply.
                    if (recvData.flags2 == 2) {

                        awaitingCode = false;

                    } else if (recvData.flags2 == 4) {

                        // flags2 4 is the verdict on the submitted code: a positive minor value
                        // stores the phone number, enables the network service and ends the
                        // activity with RESULT_OK; zero or a negative value shows a failure alert
                        // whose only button does nothing.
                        awaitingCode = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogHelper.dismissProgress();
                            }
                        });

                        NetMessage.LargeRecord data = new NetMessage.LargeRecord();
                        data.fromBytes(recvData.buffer);
                        if (data.minor > 0) {
                            accountStore.setUserPhoneNumber(phoneNumber);
                            NetClient.getInstance().setServiceEnabled(true);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogHelper.setNegativeListener(noopListener);
                                    dialogHelper.setNeutralListener(null);
                                    dialogHelper.setPositiveListener(null);
                                    dialogHelper.showAlert(false,
                                            getString(R.string.dialog_title_message), "驗證失敗");
                                }
                            });
                        }
                    } else if (recvData.flags2 == 90) {

                        // flags2 90 answers the phone-number request: minor 0 queues the
                        // confirmation request (flags2 91) at once, any other value asks the user
                        // first, and the dialog's negative button queues that same request through
                        // resendCodeListener while the positive button only closes it.
                        NetMessage.LargeRecord data = new NetMessage.LargeRecord();
                        data.fromBytes(recvData.buffer);
                        if (data.minor == 0) {
                            NetMessage loginMsg = new NetMessage();
                            loginMsg.flags = 4;
                            loginMsg.flags2 = 91;

                            NetMessage.TimedRecord rec = new NetMessage.TimedRecord();
                            // The number is padded with zero bytes or cut to 20 bytes, the width
                            // of the record's number field; its bytes come from the platform
                            // default charset.
                            rec.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                            rec.value = accountStore.getAppLoginIdentifyIdLong();
                            rec.flag = sessionId;
                            loginMsg.buffer = rec.toBytes();
                            loginMsg.subtype = 30;

                            byte[] loginPacket = loginMsg.toBytes();
                            outgoingQueue.offer(loginPacket);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogHelper.setNegativeListener(resendCodeListener);
                                    dialogHelper.setNeutralListener(null);
                                    dialogHelper.setPositiveListener(noopListener);
                                    dialogHelper.showAlert(false,
                                            getString(R.string.dialog_title_message), "此號碼有註冊過,要繼續");
                                }
                            });
                        }
                    } else if (recvData.flags2 == 92) {

                        // flags2 92 leads to the code request (flags2 1) and reveals the code
                        // input, while the phone field and button stay locked until the countdown
                        // ends.
                        new NetMessage.LargeRecord().fromBytes(recvData.buffer);

                        NetMessage loginMsg = new NetMessage();
                        loginMsg.flags = 4;
                        loginMsg.flags2 = 1;

                        NetMessage.TimedRecord rec = new NetMessage.TimedRecord();
                        rec.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                        rec.value = accountStore.getAppLoginIdentifyIdLong();
                        rec.flag = sessionId;
                        loginMsg.buffer = rec.toBytes();
                        loginMsg.subtype = 30;

                        byte[] loginPacket = loginMsg.toBytes();
                        outgoingQueue.offer(loginPacket);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                codeLabel.setVisibility(View.VISIBLE);
                                codeEdit.setVisibility(View.VISIBLE);
                                freeTimeLayout.setVisibility(View.VISIBLE);
                                sendCodeButton.setEnabled(true);
                                sendPhoneButton.setEnabled(false);
                                phoneEdit.setEnabled(false);
                            }
                        });
                    }
                }
            }

            // After the loop a socket that is still open is closed; one already closed is just
            // dropped.
            if (socket != null) {
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (socket.isClosed()) {
                        socket = null;
                    }
                    return;
                }
                socket = null;
            }
        }
    };
    /**
     * Seconds left before the phone number can be sent again; written by the countdown thread and
     * read by the UI updates it posts.
     */
    private int countdownSeconds = 600;
    /**
     * Body of countdownThread: posts the remaining time to freeTimeText once a second while
     * counting 600 down to 0; the update that shows 0 re-enables the phone field and button, and
     * the loop ends right after posting it.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            // Reset on each start so every run counts from the full 600 seconds.
            countdownSeconds = 600;

            while (!Thread.interrupted() && !stopped) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        freeTimeText.setText("剩餘" + Integer.toString(countdownSeconds) + "秒");
                        if (countdownSeconds <= 0) {
                            sendPhoneButton.setEnabled(true);
                            phoneEdit.setEnabled(true);
                        }
                    }
                });

                if (stopped) {
                    break;
                }

                if (countdownSeconds > 0) {
                    countdownSeconds--;
                } else {
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    };

    /**
     * Reads only when available() reports waiting bytes, so the loop never blocks here; it copies
     * up to data.length bytes into comp and returns how many were read, or 0 when the socket is
     * missing or closed, comp is null or nothing is waiting. An IOException closes the socket,
     * which the caller detects through isClosed().
     */
    private int readSocket(Socket sock, RingBuffer comp, byte[] data) {
        int bytesRead = 0;

        if (sock == null || sock.isClosed()) {
            return 0;
        }

        if (comp == null) {
            return 0;
        }

        InputStream inputStream = null;
        try {
            inputStream = sock.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                sock.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            return 0;
        }

        if (inputStream == null) {
            return 0;
        }

        try {
            int availableBytes = inputStream.available();
            if (availableBytes > 0) {
                bytesRead = inputStream.read(data);

                // read returns -1 at end of stream; only non-negative counts are copied, and -1 is
                // returned as is.
                if (bytesRead >= 0) {
                    RingBuffer.FrameBuffer.writeBytes(data, comp, bytesRead);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                sock.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }

        return bytesRead;
    }

    /**
     * Sends one 262-byte frame and returns 262, 0 when there is nothing to send, or -1 when the
     * stream cannot be obtained, no frame can be read from buffer or the write fails, closing the
     * socket on I/O errors. A data[0] of 36 means data already holds a frame to send as it stands;
     * otherwise a frame is taken from buffer only once it holds at least 262 bytes.
     */
    private int writeSocket(Socket socket, RingBuffer buffer, byte[] data) {
        int availableCount = 0;

        if (socket == null) {
            return 0;
        }

        if (socket.isClosed()) {
            return 0;
        }

        if (data[0] != 36) {
            if (buffer == null) {
                return 0;
            }

            availableCount = buffer.size();
            if (availableCount < 262) {
                return 0;
            }
        }

        OutputStream outputStream = null;
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            return -1;
        }

        boolean result = false;
        if (data[0] == 36) {
            result = true;
        } else {
            result = RingBuffer.FrameBuffer.readFrame(buffer, data);
        }

        if (result) {
            if (outputStream == null) {
                return -1;
            }

            try {
                outputStream.write(data, 0, 262);

            } catch (SocketException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                }
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                }
                return -1;
            }
            // Clearing the first byte keeps the frame just sent from counting as a pending direct
            // send on the next call.
            data[0] = 0;
        } else {
            return -1;
        }

        return 262;
    }

    /**
     * Handles the three buttons; send-phone and send-code only queue packets, leaving all network
     * I/O to the socket thread.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] message;
            switch (v.getId()) {

                case R.id.btnSendPhone_user_first_login:

                    // Requires a connected socket at the moment of the click; otherwise the user
                    // is told to try again later.
                    if (socket != null && socket.isConnected() && !socket.isClosed()) {
                        String phone = phoneEdit.getText().toString();
                        if (phone.equals("")) {
                            Toast.makeText(getApplicationContext(), "請輸入電話號碼", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A non-numeric zone code leaves zone at 0 for the formatter, and the code
                        // string is still prefixed to the number; an empty result from
                        // normalization means the number was rejected.
                        int zone = 0;
                        try {
                            zone = Integer.parseInt(zoneCodes[phoneZoneSpinner
                                    .getSelectedItemPosition()]);
                        } catch (NumberFormatException nfe) {
                        }
                        phoneNumber = zoneCodes[phoneZoneSpinner
                                .getSelectedItemPosition()] + phone;
                        phoneNumber = PhoneNumberFormatter.normalizePhoneNumber(phoneNumber, zone);

                        if (phoneNumber.equals("")) {
                            Toast.makeText(getApplicationContext(), "電話號碼格式有誤", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // flags2 89 asks the server about this number; the reply arrives as flags2
                        // 90 in the socket loop.
                        NetMessage msg = new NetMessage();
                        msg.flags = 4;
                        msg.flags2 = 89;

                        NetMessage.TimedRecord rec = new NetMessage.TimedRecord();
                        rec.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                        rec.value = accountStore.getAppLoginIdentifyIdLong();
                        rec.flag = sessionId;
                        msg.buffer = rec.toBytes();
                        msg.subtype = 30;

                        message = msg.toBytes();
                        outgoingQueue.offer(message);

                        // A running countdown is left alone, so sending again within the 600
                        // seconds queues another request without restarting the timer.
                        if (countdownThread != null && countdownThread.isAlive()) {
                            return;
                        }

                        stopped = false;
                        countdownThread = null;
                        countdownThread = new Thread(countdownRunnable);
                        countdownThread.start();

                    } else {
                        Toast.makeText(getApplicationContext(), "網路未就緒" + "  請稍後再試",
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                case R.id.btnSendCode_user_first_login:

                    String code = codeEdit.getText().toString();
                    if (code.equals("")) {
                        Toast.makeText(getApplicationContext(), "請輸入驗證碼", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Input that fails to parse stays at -1 and, like negative input, is rejected;
                    // the field allows at most 5 bytes.
                    int codenum = -1;
                    try {
                        codenum = Integer.parseInt(code);
                    } catch (NumberFormatException nfe) {
                    }

                    if (codenum < 0) {
                        Toast.makeText(getApplicationContext(), "驗證碼格式錯誤", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // flags2 3 submits the code in the record's flag field as a short; the packet
                    // is kept in lastPacket and awaitingCode turns on, so the socket thread
                    // re-sends it until a flags2 2 or 4 reply or the 20 second spinner timeout.
                    NetMessage msg = new NetMessage();
                    msg.flags = 4;
                    msg.flags2 = 3;

                    NetMessage.NumericRecord rec = new NetMessage.NumericRecord();
                    rec.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                    rec.value = accountStore.getAppLoginIdentifyIdLong();
                    rec.flag = (short) codenum;
                    msg.buffer = rec.toBytes();
                    msg.subtype = 30;

                    byte[] sendPacket = msg.toBytes();
                    outgoingQueue.offer(sendPacket);
                    lastPacket = sendPacket;
                    awaitingCode = true;

                    dialogHelper.setTimeoutListener(socketTimeoutListener);
                    dialogHelper.showSpinnerTimed(20000L);

                    break;

                case R.id.btnExit_user_first_login:

                    finish();

                    break;
            }
        }
    };

    /**
     * Used when permissions are refused: ends the activity with result code -78.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-78);
            finish();
        }
    };

    /**
     * Binds the views, hides the code section until the server answers, prepares the shared state
     * and starts the socket thread; the queue, settings store and dialog helper are created before
     * the thread starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_first_login);

        phoneZoneSpinner = (Spinner) findViewById(R.id.spinnerPhone_user_first_login);
        phoneEdit = (EditTextByteLength) findViewById(R.id.editPhone_user_first_login);
        codeLabel = (TextView) findViewById(R.id.txtCode_user_first_login);
        codeEdit = (EditTextByteLength) findViewById(R.id.editCode_user_first_login);
        freeTimeLayout = (RelativeLayout) findViewById(R.id.rlayoutFreeTime_user_first_login);
        freeTimeText = (TextView) findViewById(R.id.txtFreeTime_user_first_login);
        sendPhoneButton = (Button) findViewById(R.id.btnSendPhone_user_first_login);
        sendCodeButton = (Button) findViewById(R.id.btnSendCode_user_first_login);
        exitButton = (Button) findViewById(R.id.btnExit_user_first_login);

        phoneEdit.setMaxByteLength(20);
        codeEdit.setMaxByteLength(5);
        codeLabel.setVisibility(View.GONE);
        codeEdit.setVisibility(View.GONE);
        freeTimeLayout.setVisibility(View.GONE);
        sendCodeButton.setEnabled(false);

        String[] tmpDesc = getResources().getStringArray(R.array.act_user_share_phone_zone_desc);
        String[] tmpNo = getResources().getStringArray(R.array.act_user_share_phone_zone_no);

        // The last entry of each zone resource array is left out, so a 5-entry array gives 4
        // spinner items; labels and codes stay aligned only if both arrays have the same length.
        zoneDescriptions = new String[tmpDesc.length - 1];
        zoneCodes = new String[tmpNo.length - 1];

        System.arraycopy(tmpDesc, 0, zoneDescriptions, 0, zoneDescriptions.length);
        System.arraycopy(tmpNo, 0, zoneCodes, 0, zoneCodes.length);

        // A value from 1 to 65535 before the cast to short, so the 16-bit session identifier is
        // never zero.
        sessionId = (short) (int) (Math.random() * 65535.0 + 1.0);
        outgoingQueue = new ConcurrentLinkedQueue<byte[]>();
        accountStore = new SettingsStore(getApplicationContext());
        dialogHelper = new DialogHelper(this);

        resendCodeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                NetMessage msg = new NetMessage();
                msg.flags = 4;
                msg.flags2 = 91;

                NetMessage.TimedRecord rec = new NetMessage.TimedRecord();
                rec.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                rec.value = accountStore.getAppLoginIdentifyIdLong();
                rec.flag = sessionId;
                msg.buffer = rec.toBytes();
                msg.subtype = 30;

                byte[] message = msg.toBytes();
                outgoingQueue.offer(message);
            }
        };

        noopListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // The stored index must lie within SERVER_ADDRESSES, or the lookup throws.
        int selection = accountStore.getFirstServerAddrNo();

        serverHost = CSTBNetService.SERVER_ADDRESSES[selection];

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, zoneDescriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        phoneZoneSpinner.setAdapter(adapter);
        phoneZoneSpinner.setSelection(0);

        sendPhoneButton.setOnClickListener(buttonClickListener);
        sendCodeButton.setOnClickListener(buttonClickListener);
        exitButton.setOnClickListener(buttonClickListener);

        // Stops any earlier socket thread before starting a new one; stopped is cleared again just
        // before the new thread starts so its loop runs.
        stopped = true;

        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
            while (connectThread.isAlive()) {
            }
        }

        stopped = false;
        connectThread = null;
        connectThread = new Thread(socketLoop);
        connectThread.start();

        PermissionUtils.checkAndRequestPermissions(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Back leaves with RESULT_CANCELED, unlike the -78 used when permissions are refused.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Dismisses both dialogs so neither stays shown while the activity is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dialogHelper.dismissProgress();
        dialogHelper.dismissAlert();
    }

    /**
     * Setting stopped and interrupting lets the socket loop leave at its next check and close the
     * socket; the countdown thread ends through stopped alone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopped = true;

        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }

        if (accountStore != null) {
            accountStore.close();
        }
    }

    /**
     * For request code 66: if any permission is refused, an alert offers a button that ends the
     * activity; otherwise database initialization runs with the argument "ver".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 66) {
            if (!PermissionUtils.arePermissionsGranted(permissions, grantResults)) {
                dialogHelper.setNegativeListener(finishListener);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message),
                        "請開啟相應需要的權限後再使用本程式");
                return;
            }

            DatabaseInitTask initTask = new DatabaseInitTask(getApplicationContext());
            initTask.execute("ver");
        }
    }

}
