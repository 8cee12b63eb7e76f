/*
 * Moves byte arrays between the app and one remote host and port over TCP or UDP on background
 * threads. start picks a mode from type and launches one or two loops from the Runnable fields,
 * while send only enqueues into sendQueue, which the TCP or UDP-send loop drains one array per
 * pass. Received bytes and loss of the connection are reported through DataPortListener, on the
 * worker thread. All loops share stopRequested, host, port and the socket fields, so stop, or a
 * later start, ends them by setting the flag and interrupting the threads.
 */
package com.box.satrizon.netservice;

import app.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataPortDevice {
    private String host;
    /**
     * Stays -1 until start stores a port, so getPort returns -1 before the first start.
     */
    private int port = -1;
    /**
     * Chosen by start: 0 is TCP, 1 is UDP send and receive, 2 is UDP send only, 3 is UDP receive
     * only.
     */
    private byte type = 0;

    private Socket tcpSocket = null;
    private DatagramSocket udpSendSocket = null;
    private DatagramSocket udpReceiveSocket = null;

    /**
     * Read by every loop after each 7 ms sleep and before each step; stop sets it, and start sets
     * it briefly while checking for old threads.
     */
    private boolean stopRequested;
    /**
     * Runs the TCP or UDP-send loop, or the receive loop in type 3; secondaryThread is only
     * started for the receive loop in type 1.
     */
    private Thread workerThread = null;
    private Thread secondaryThread = null;

    /**
     * Holds the array the send loop is handling; the TCP loop clears it only after a successful
     * write.
     */
    private volatile byte[] pendingData = null;
    private volatile ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<byte[]>();

    private DataPortListener listener;

    /**
     * Each pass sleeps 7 ms, connects if needed, writes at most one queued array, then waits up to
     * 1 ms for input; the loop ends on stop, on hang-up, or when connecting keeps failing.
     */
    Runnable tcpRunnable = new Runnable() {
        @Override
        public void run() {
            // Consecutive connect failures; with the > 10 check, failures seen at counts 0 to 10
            // retry, so the 12th in a row reports onDisconnected and ends the loop, each attempt
            // taking up to 1000 ms.
            int connectCount = 0;
            int writeFailCount = 0;

            while (!Thread.interrupted() && !stopRequested) {
                try {
                    // An interrupt during the sleep is swallowed and clears the interrupt flag, so
                    // stopping depends on stopRequested, which stop sets before interrupting.
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                }

                if (stopRequested)
                    break;

                if (tcpSocket == null) {
                    tcpSocket = new Socket();
                }

                if (!tcpSocket.isConnected()) {
                    try {
                        tcpSocket.connect(new InetSocketAddress(host, port), 1000);
                        // readTcp waits at most 1 ms for data
                        tcpSocket.setSoTimeout(1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Dropping the reference makes the next pass build a new Socket for the
                        // next attempt.
                        tcpSocket = null;
                        AppLogger.logInfo("CSTBDataPortDevice", "LargeData Port Connected Fail : " + connectCount);
                        if (connectCount > 10) {
                            if (listener != null)
                                listener.onDisconnected(host, port);
                            break;
                        }
                        connectCount++;
                        continue;
                    }
                }

                if (stopRequested || Thread.interrupted()) {// check that work is still needed
                    break; // stopRequested or interrupted
                }

                // isClosed() only turns true after a local close(); readTcp closes the socket when
                // the peer hangs up, which leads to the else branch.
                if (!tcpSocket.isClosed()) {
                    if (!sendQueue.isEmpty()) {
                        // send data
                        pendingData = sendQueue.poll();
                        if (!writeTcp(tcpSocket, pendingData)) {
                            AppLogger.logInfo("CSTBDataPortDevice", "LargeData Port Send Fail : " + writeFailCount);
                            writeFailCount++;
                        } else {
                            pendingData = null;
                            writeFailCount = 0;
                        }

                        // writeFailCount counts failures in a row; the sixth makes it 6 > 5, so
                        // the socket is closed and dropped and the next pass reconnects.
                        if (writeFailCount > 5) {
                            try {
                                tcpSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            tcpSocket = null;
                            // reconnect with fresh counters
                            connectCount = 0;
                            writeFailCount = 0;
                            continue;
                        }
                    }

                    if (stopRequested || Thread.interrupted()) {// check that work is still needed
                        break;// stopRequested or interrupted
                    }

                    // receive data
                    byte[] data = null;
                    if (listener != null) {
                        // readTcp waits at most 1 ms, so the loop keeps sending while nothing arrives.
                        // Without a listener, incoming bytes are left unread in the socket.
                        data = readTcp(tcpSocket);
                        if (data != null) {
                            listener.onDataReceived(host, port, data);
                        }
                    }
                    // A pass that reaches here has an open socket, so later connect failures count
                    // from zero again.
                    connectCount = 0;
                } else {
                    // Reached after readTcp saw end of stream and closed the socket.
                    if (listener != null) {
                        listener.onDisconnected(host, port);
                    }
                    break;
                }
            }

            //  close tcp socket
            if (tcpSocket != null && !tcpSocket.isClosed()) {
                try {
                    tcpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tcpSocket = null;
        }
    };

    /**
     * Each pass sends at most one queued array as one datagram to host and port; this loop is the
     * only reader of sendQueue in UDP modes.
     */
    Runnable udpSendRunnable = new Runnable() {

        @Override
        public void run() {
            int connectCount = 0;
            while (!Thread.interrupted() && !stopRequested) {
                try {
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                }

                if (stopRequested)
                    break;

                if (udpSendSocket == null || udpSendSocket.isClosed()) {
                    try {
                        // Binds to any free local port; a creation failure counts toward the same
                        // 12-attempt limit as a TCP connect.
                        udpSendSocket = new DatagramSocket();
                        AppLogger.logInfo("CSTBDataPortDevice", "UDP-Send Socket Bulid:(" + host + ":" + port + ")");
                    } catch (SocketException e) {
                        e.printStackTrace();
                        udpSendSocket = null;
                        AppLogger.logInfo("CSTBDataPortDevice", "LargeData Port Connected Fail : " + connectCount);
                        if (connectCount > 10) {
                            if (listener != null)
                                listener.onDisconnected(host, port);
                            break;
                        }
                        connectCount++;
                        continue;
                    }
                }

                if (stopRequested || Thread.interrupted()) {// check that work is still needed
                    break; // stopRequested or interrupted
                }

                if (udpSendSocket != null && !udpSendSocket.isClosed()) {
                    if (!sendQueue.isEmpty()) {
                        pendingData = sendQueue.poll();
                        InetAddress address = null;
                        try {
                            // The host is resolved again for every datagram; if resolution fails,
                            // the polled array is dropped and the next pass takes the next one.
                            address = InetAddress.getByName(host);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            continue;
                        }

                        DatagramPacket datagramPacket = new DatagramPacket(pendingData, pendingData.length, address, port);
                        try {
                            // A failed send is only printed; the array is not put back in the
                            // queue.
                            udpSendSocket.send(datagramPacket);
                            AppLogger.logInfo("CSTBDataPortDevice", "UDPMessage Send (" + port + "): " + pendingData.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectCount = 0;
            }
            if (udpSendSocket != null && !udpSendSocket.isClosed())
                udpSendSocket.close();
            udpSendSocket = null;
        }
    };

    /**
     * Listens on port on all local addresses and hands each non-empty datagram to the listener.
     */
    Runnable udpReceiveRunnable = new Runnable() {

        @Override
        public void run() {
            int connectCount = 0;
            while (!Thread.interrupted() && !stopRequested) {
                try {
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                }

                if (stopRequested)
                    break;

                if (udpReceiveSocket == null || udpReceiveSocket.isClosed()) {
                    try {
                        // Creating the socket unbound lets SO_REUSEADDR be set before bind, which
                        // is when it takes effect.
                        udpReceiveSocket = new DatagramSocket(null);
                        udpReceiveSocket.setReuseAddress(true);
                        udpReceiveSocket.bind(new InetSocketAddress(port));
                        // receive blocks at most 1000 ms, so the loop rechecks stopRequested about
                        // once a second.
                        udpReceiveSocket.setSoTimeout(1000);
                    } catch (SocketException e) {
                        e.printStackTrace();
                        // A socket that was created but failed to bind is closed before the
                        // reference is dropped.
                        if (udpReceiveSocket != null)
                            udpReceiveSocket.close();
                        udpReceiveSocket = null;
                        AppLogger.logInfo("CSTBDataPortDevice", "LargeData Port Connected Fail : " + connectCount);
                        if (connectCount > 10) {
                            if (listener != null)
                                listener.onDisconnected(host, port);
                            break;
                        }
                        connectCount++;
                        continue;
                    }
                }

                if (stopRequested || Thread.interrupted()) {
                    break; // stopRequested or interrupted
                }

                if (!udpReceiveSocket.isClosed()) {
                    // A fresh 102400-byte buffer each pass; a longer datagram is cut to this size.
                    byte[] cbuffer = new byte[102400];
                    DatagramPacket datagramPacket = new DatagramPacket(cbuffer, cbuffer.length);
                    boolean received = false;
                    try {
                        udpReceiveSocket.receive(datagramPacket);
                        received = true;
                    } catch (SocketTimeoutException e) {
                        // no packet within the timeout
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (received) {
                        if (datagramPacket.getLength() > 0) {
                            AppLogger.logInfo("CSTBDataPortDevice", "UDPMessage Recv (" + port + "):" + datagramPacket.getLength());
                            if (listener != null) {
                                // Copies exactly getLength bytes from getOffset, so a 300-byte
                                // datagram yields a 300-byte array; the listener receives the
                                // configured host and port, not the sender's address.
                                byte[] buff = datagramPacket.getData();
                                byte[] dbuff = new byte[datagramPacket.getLength()];
                                for (int i = 0; i < datagramPacket.getLength(); i++)
                                    dbuff[i] = buff[datagramPacket.getOffset() + i];
                                listener.onDataReceived(host, port, dbuff);
                            }
                        }
                    }
                }
                connectCount = 0;
            }
            if (udpReceiveSocket != null && !udpReceiveSocket.isClosed())
                udpReceiveSocket.close();
            udpReceiveSocket = null;
        }
    };

    /**
     * Returns false for a null socket, null or empty bytes, or a stream error; the finally block
     * logs the length whether or not the write succeeded.
     */
    private boolean writeTcp(Socket socket, byte[] bytes) {
        if (socket == null)
            return false;
        if (bytes == null)
            return false;
        if (bytes.length <= 0)
            return false;

        OutputStream os = null;
        try {
            os = socket.getOutputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (os == null) {
            return false;
        }

        try {
            os.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            AppLogger.logInfo("CSTBDataPortDevice", "TCPMessage Send (" + port + "): " + bytes.length);
        }
        return true;
    }

    /**
     * Returns a copy of the bytes read, or null on timeout, error or end of stream.
     */
    private byte[] readTcp(Socket socket) {
        if (socket == null)
            return null;

        InputStream is = null;
        try {
            is = socket.getInputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (is == null) {
            return null;
        }

        // One read takes up to 102400 bytes; if 3000 bytes are waiting, read may return 3000 and
        // the result is a 3000-byte array.
        byte[] buffer = new byte[1024 * 100];
        int size = 0;
        byte[] bytes = null;
        try {
            // Waits at most the 1 ms read timeout. A result may hold part of a message or several
            // messages. End of stream (the peer hung up) closes the socket.
            size = is.read(buffer);
            if(size < 0) socket.close();
            else {
                AppLogger.logInfo("CSTBDataPortDevice", "TCPMessage Recv (" + port + "):" + size);
                bytes = Arrays.copyOf(buffer, size);
            }
        } catch (SocketTimeoutException e) {
            // nothing arrived
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    // ===================================================================
    // Data Receive Listener
    public interface DataPortListener {
        /**
         * Called on a worker thread when retries run out or the TCP peer hangs up; that loop exits
         * right after.
         */
        void onDisconnected(String host, int port);
        /**
         * Called on a worker thread; data is a new array for each call.
         */
        void onDataReceived(String host, int port, byte[] data);
    }

    public void setListener(DataPortListener listener) {
        this.listener = listener;
    }

    /**
     * Setting the flag before interrupting lets a loop whose sleep swallowed the interrupt still
     * exit; it does not wait for the threads and always returns true.
     */
    public boolean stop() {
        stopRequested = true;
        if (workerThread != null && workerThread.isAlive())
            workerThread.interrupt();
        if (secondaryThread != null && secondaryThread.isAlive())
            secondaryThread.interrupt();
        return true;
    }

    public boolean start(Byte type, String host, int port) {
        // Raising the flag makes any running loop exit at its next check; the start is then
        // refused, so a caller must retry once the old threads have ended.
        stopRequested = true;
        this.host = host;
        this.port = port;
        this.type = type;
        // a previous run is still alive: ask it to stop and refuse this start
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            return false;
        }
        if (secondaryThread != null && secondaryThread.isAlive()) {
            secondaryThread.interrupt();
            return false;
        }
        // Cleared only after both threads are known to be dead, so new loops do not exit at once.
        stopRequested = false;

        if (this.type == 0) { // TCP
            workerThread = new Thread(tcpRunnable);
            workerThread.start();
        } else if (this.type == 1) { // UDP send and receive
            workerThread = new Thread(udpSendRunnable);
            secondaryThread = new Thread(udpReceiveRunnable);
            workerThread.start();
            secondaryThread.start();
        } else if (this.type == 2) { // UDP send only
            workerThread = new Thread(udpSendRunnable);
            workerThread.start();
        } else if (this.type == 3) { // UDP receive only
            workerThread = new Thread(udpReceiveRunnable);
            workerThread.start();
        } else {
            // An unknown type starts nothing, yet host, port and type stay stored.
            return false;
        }
        return true;
    }

    public boolean send(byte[] data) {
        // Null or empty data is refused; anything else is queued and true is returned, even if no
        // send loop is running.
        if (data == null || data.length <= 0)
            return false;
        sendQueue.offer(data);
        return true;
    }

    public int getPort() {
        return this.port;
    }
}
