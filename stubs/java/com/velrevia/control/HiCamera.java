/*
 * STAND-IN for the IP camera of the camera SDK (README: Stand-ins). There is no P2P link and no
 * real camera: each HiCamera talks to a simulated camera kept in this process, found by its UID.
 * The cameras that exist are named by the system property velrevia.cameras
 * ("UID:password,UID:password", default HICM-000001-SATRZ:admin to HICM-000003-SATRZ:admin);
 * HiSearchSDK finds the same ones on the "LAN". A camera comes with its factory settings and
 * identity, and keeps its settings: a set request stores what the screen sends and the matching get
 * request returns it, with result 0 (OK); set to automatic, it takes its own DHCP address again.
 * Its clock runs with this machine's, read in the time zone it is set to; a time set is kept as
 * an offset from it. A connect while connecting or logged in does nothing, and after a disconnect
 * the camera reports nothing of the connects before it. A live show
 * reports its start (4097, with the frame size), a snapshot ready (-2113929214), with each frame
 * the person it sees (61446: its moving shape) and its stop (4098); talk sends the phone's microphone to the camera, which keeps how much sound it heard,
 * and listening plays the camera's sound (a tone). It lists the Wi-Fi networks it sees and has a
 * 32 GB SD card that its recordings fill; a format frees the card (the recordings stay listed).
 * It has recordings on each of the last days, lists them by time range and by day (sizes in MB),
 * plays them and downloads them, and draws live and played frames on the HiGLMonitor it is given.
 * Camera n of the list has the loopback address 127.0.0.n, where its web page (HiCameraCgi)
 * answers.
 */
package com.velrevia.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velrevia.callback.ICameraDownloadCallback;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.data.HiAudioRecord;
import com.velrevia.tools.Packet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HiCamera {

    /**
     * One simulated camera: its login, address, clock and the settings it keeps, by get request
     * (and key), which start as its factory settings.
     */
    static final class Device {
        final String uid;
        final String address;
        /** Its network settings from DHCP (address, mask, gateway, DNS), taken again when set to automatic. */
        final byte[] dhcp;
        volatile String password;
        volatile int soundHeard;
        volatile boolean sdFormatted;
        /** How far the camera's clock is ahead of this machine's; setting its time moves it. */
        volatile long clockOffset;
        final Map<String, byte[]> settings = new HashMap<>();

        /** Camera n of the list (the first of the newer model), with its factory settings. */
        Device(String uid, String password, int n) {
            this.uid = uid;
            this.password = password;
            this.address = "127.0.0." + n;
            String model = n == 1 ? "IPC-A2" : "IPC-A1";
            String mac = String.format(Locale.US, "02:00:7F:00:00:%02X", n);
            // Factory settings, laid out as the app's readers (VelreViaDefines) read them: the main
            // (1) and sub (0) streams, 60 Hz mains, microphone in, motion detection on the whole
            // picture, no recording, Taipei time, an address by DHCP, and the camera's identity.
            settings.put("12545:1", VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 1, 1, 25, 2048, 3, 50));
            settings.put("12545:0", VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 0, 1, 15, 512, 3, 30));
            settings.put("16650", VelreViaDefines.HI_P2P_CODING_PARAM.parseContent(0, 60, 0));
            settings.put("12561", VelreViaDefines.HI_P2P_S_AUDIO_ATTR.parseContent(0, 1, 0, 1, 1, 50, 80));
            for (int area = 1; area <= 4; area++)
                settings.put("20737:" + area, new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                        new VelreViaDefines.HI_P2P_S_MD_AREA(area, area == 1 ? 1 : 0, 0, 0, 1920, 1080, 75)).parseContent());
            settings.put("20741", put(new byte[8], 4, 50));
            settings.put("16656", put(new byte[12], 4, 1, 8, 5));
            settings.put("16773", VelreViaDefines.ALARMTOSOUND_TYPE.parseContent((byte) 0, (byte) 0, (byte) 5));
            settings.put("24837", put(new byte[16], 8, 300, 12, 1));
            byte[] schedule = put(new byte[8 + 7 * 48], 4, 1);
            Arrays.fill(schedule, 8, schedule.length, (byte) 78); // no recording in any half hour
            settings.put("24839", schedule);
            settings.put("16740", VelreViaDefines.HI_P2P_S_TIME_ZONE_EXT.parseContent("Asia/Taipei".getBytes(), 0));
            dhcp = put(new byte[336], 4, address, 68, "255.0.0.0", 132, "127.0.0.1", 196, "127.0.0.1",
                    324, 80, 328, 1, 332, 1);
            settings.put("16641", dhcp.clone());
            settings.put("16663", put(new byte[264], 0, 1, 8, uid, 72, model, 136, n == 1 ? "V2.0.1" : "V1.3.7",
                    200, mac, 232, mac.replace("02:00", "06:00")));
            settings.put("28948", put(new byte[128], 0, "VelreVia", 64, model));
            settings.put("28931", put(new byte[844], 64, 25));
            settings.put("16654", put(new byte[460], 64, 21));
        }
    }

    /** b with the values put at their offsets: an Integer as a little-endian int, a String as its bytes. */
    private static byte[] put(byte[] b, Object... at) {
        for (int i = 0; i < at.length; i += 2) {
            byte[] v = at[i + 1] instanceof String ? ((String) at[i + 1]).getBytes()
                    : Packet.intToByteArray_Little((Integer) at[i + 1]);
            System.arraycopy(v, 0, b, (Integer) at[i], v.length);
        }
        return b;
    }

    private static final Map<String, Device> devices = new LinkedHashMap<>();

    static {
        for (String entry : System.getProperty("velrevia.cameras",
                "HICM-000001-SATRZ:admin,HICM-000002-SATRZ:admin,HICM-000003-SATRZ:admin").split(",")) {
            String[] p = entry.trim().split(":", 2);
            if (p[0].length() > 0)
                devices.put(p[0].toUpperCase(Locale.US), new Device(p[0], p.length > 1 ? p[1] : "admin",
                        devices.size() + 1));
        }
        for (Device d : devices.values())
            HiCameraCgi.start(d);
    }

    /** The UIDs of the simulated cameras, as the LAN search finds them. */
    public static synchronized List<String> lanCameras() {
        List<String> out = new ArrayList<>();
        for (Device d : devices.values())
            out.add(d.uid);
        return out;
    }

    /** Bytes of sound (not silence) the camera has heard from the phone's talk. */
    public static int soundHeard(String uid) {
        Device d = findDevice(uid);
        return d == null ? 0 : d.soundHeard;
    }

    private static synchronized Device findDevice(String uid) {
        return uid == null ? null : devices.get(uid.toUpperCase(Locale.US));
    }

    /** Set request -> the get request whose answer it changes. */
    private static final Map<Integer, Integer> SETS = new HashMap<>();

    static {
        int[][] pairs = {{12546, 12545}, {12550, 12549}, {12562, 12561}, {16642, 16641}, {16644, 16643},
                {16651, 16650}, {16653, 28931}, {16655, 16654}, {16657, 16656}, {16669, 16668},
                {16679, 16678}, {16683, 16682}, {16735, 16734}, {16741, 16740}, {16751, 16752},
                {16753, 16754}, {16767, 16766}, {16774, 16773}, {16791, 16790}, {16796, 16795},
                {16770, 20737}, {20738, 20737}, {20742, 20741}, {20744, 20743}, {24838, 24837},
                {24840, 24839}, {28936, 28935}, {28950, 28951}};
        for (int[] p : pairs)
            SETS.put(p[0], p[1]);
    }

    /** Get requests whose answer depends on the int at offset 4 of the request (stream, area). */
    private static final List<Integer> KEYED = Arrays.asList(12545, 16668, 20737);
    private static final List<Integer> LISTS = Arrays.asList(8193, 16685, 16701, 16729);
    private static final List<Integer> PAUSE = Arrays.asList(8195, 16733, 16768);
    private static final List<Integer> SEEK = Arrays.asList(16677, 16769);
    private static final int SET_AUTH = 28934, MONTH_DAYS = 16777, DAY_FILES = 16779;
    private static final int WIFI_LIST = 16645, SD_INFO = 28946, SD_FORMAT = 28947;
    private static final int GET_TIME = 28935, SET_TIME = 28936, DEV_INFO_EXT = 16663, SET_NET = 16642;
    /** The Wi-Fi networks each camera sees: SSID, encryption type, signal %. */
    private static final Object[][] NETWORKS = {{"HomeNet", 4, 80}, {"Garage", 2, 45}};
    /** A 32 GB card, in KB. */
    private static final int SD_SPACE_KB = 32 * 1024 * 1024;
    private static final int RECORD_DAYS = 14;
    /** A recording's size: its file has this many bytes a second; the list gives it in MB. */
    private static final int BYTES_PER_SECOND = 20000;

    private final String uid;
    private String username;
    private String password;
    private volatile int state = 0;
    /** Counts the disconnects: a connect reports only while none has come since it was asked for. */
    private int logins;
    private Device device;
    private final List<ICameraIOSessionCallback> ioListeners = new CopyOnWriteArrayList<>();
    private final List<ICameraPlayStateCallback> playListeners = new CopyOnWriteArrayList<>();
    private final List<ICameraDownloadCallback> downloadListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService commands = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HiCamera");
        t.setDaemon(true);
        return t;
    });
    private volatile Bitmap lastFrame;
    private volatile HiGLMonitor liveMonitor;
    private volatile Thread liveThread, playThread, downloadThread, talkThread, listenThread;
    private volatile boolean livePaused, playPaused;
    private volatile long playPos, playEnd, playFrom;

    public HiCamera(Context context, String uid, String username, String password) {
        this.uid = uid;
        this.username = username;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getConnectState() {
        return state;
    }

    public int getChipVersion() {
        return 0;
    }

    /** The first camera of the list is of the newer model (0), with the extended alarm; the others 1. */
    public int getmold() {
        Device d = findDevice(uid);
        return d == null || d.address.equals("127.0.0.1") ? 0 : 1;
    }

    /** The camera's loopback address on this machine; none for an unknown UID. */
    public String getAddr(int index) {
        Device d = findDevice(uid);
        return d == null ? "" : d.address;
    }

    /** The stand-in answers every request of its tables. */
    public boolean getCommandFunction(int command) {
        return SETS.containsKey(command) || SETS.containsValue(command) || LISTS.contains(command)
                || PAUSE.contains(command) || SEEK.contains(command) || command == SET_AUTH
                || command == MONTH_DAYS || command == DAY_FILES || command == WIFI_LIST || command == SD_INFO
                || command == SD_FORMAT || command == DEV_INFO_EXT;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback listener) {
        if (listener != null && !ioListeners.contains(listener))
            ioListeners.add(listener);
    }

    public void unregisterIOSessionListener(ICameraIOSessionCallback listener) {
        ioListeners.remove(listener);
    }

    public void unregisterIOSessionListener() {
        ioListeners.clear();
    }

    public void registerPlayStateListener(ICameraPlayStateCallback listener) {
        if (listener != null && !playListeners.contains(listener))
            playListeners.add(listener);
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback listener) {
        playListeners.remove(listener);
    }

    public void registerDownloadListener(ICameraDownloadCallback listener) {
        if (listener != null && !downloadListeners.contains(listener))
            downloadListeners.add(listener);
    }

    public void unregisterDownloadListener(ICameraDownloadCallback listener) {
        downloadListeners.remove(listener);
    }

    private void setState(int s) {
        state = s;
        for (ICameraIOSessionCallback l : ioListeners)
            l.receiveSessionState(this, s);
    }

    /** Reports a state of this login unless a disconnect has ended it since. */
    private synchronized boolean report(int login, int s) {
        if (login != logins)
            return false;
        setState(s);
        return true;
    }

    /**
     * Connecting, then logged in (4), wrong password (3) or, for an unknown UID, disconnected.
     * While it is connecting or logged in, a connect does nothing.
     */
    public synchronized void connect() {
        if (state == 1 || state == 2 || state == 4)
            return;
        state = 1;
        int login = logins;
        commands.execute(() -> {
            if (!report(login, 1))
                return;
            pause(200);
            Device d = findDevice(uid);
            if (d == null) {
                report(login, 0);
                return;
            }
            if (!report(login, 2))
                return;
            if (!d.password.equals(password)) {
                report(login, 3);
                return;
            }
            device = d;
            report(login, 4);
        });
    }

    /** Ends the session: what a connect has not yet reported is never reported. */
    public synchronized void disconnect(int flag) {
        stopTalk();
        stopListening();
        stopLiveShow();
        stopPlayback();
        stopDownloadRecording();
        logins++;
        device = null;
        if (state != 0) {
            state = 0;
            commands.execute(() -> setState(0));
        }
    }

    /** Answers a request on the command thread, as the camera would over its link. */
    public void sendIOCtrl(int type, byte[] data) {
        final byte[] req = data == null ? new byte[0] : data.clone();
        commands.execute(() -> {
            Device d = device;
            if (d == null || state != 4)
                return;
            for (byte[] reply : answer(d, type, req))
                for (ICameraIOSessionCallback l : ioListeners)
                    l.receiveIOCtrlData(this, type, reply, 0);
        });
    }

    private static String key(int get, byte[] req) {
        return KEYED.contains(get) && req.length >= 8 ? get + ":" + Packet.byteArrayToInt_Little(req, 4) : "" + get;
    }

    private List<byte[]> answer(Device d, int type, byte[] req) {
        List<byte[]> out = new ArrayList<>();
        if (type == WIFI_LIST) {
            byte[] b = new byte[4 + NETWORKS.length * VelreViaDefines.SWifiAp.getTotalSize()];
            System.arraycopy(Packet.intToByteArray_Little(NETWORKS.length), 0, b, 0, 4);
            for (int i = 0; i < NETWORKS.length; i++) {
                int at = 4 + i * VelreViaDefines.SWifiAp.getTotalSize();
                byte[] ssid = ((String) NETWORKS[i][0]).getBytes();
                System.arraycopy(ssid, 0, b, at, ssid.length);
                b[at + 32] = (byte) (int) (Integer) NETWORKS[i][1];
                b[at + 34] = (byte) (int) (Integer) NETWORKS[i][2];
            }
            out.add(b);
        } else if (type == SD_INFO) {
            // The recordings fill the card until it is formatted.
            long usedKb = 0;
            if (!d.sdFormatted)
                for (byte[] f : recordings(0, Long.MAX_VALUE))
                    usedKb += new VelreViaDefines.HI_P2P_FILE_INFO(f).u32size * 1024L;
            byte[] b = new byte[12];
            System.arraycopy(Packet.intToByteArray_Little(1), 0, b, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(SD_SPACE_KB), 0, b, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little((int) (SD_SPACE_KB - usedKb)), 0, b, 8, 4);
            out.add(b);
        } else if (type == SD_FORMAT) {
            d.sdFormatted = true;
            out.add(new byte[4]);
        } else if (LISTS.contains(type)) {
            VelreViaDefines.HI_P2P_S_PB_LIST_REQ q = new VelreViaDefines.HI_P2P_S_PB_LIST_REQ(req);
            List<byte[]> files = recordings(q.sStartTime.getTimeInMillis2(), q.sEndTime.getTimeInMillis2());
            int i = 0;
            do {
                int n = Math.min(20, files.size() - i);
                out.add(listPacket(files.subList(i, i + n), i + n == files.size(), files.size()));
                i += n;
            } while (i < files.size());
        } else if (type == DAY_FILES) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(req[4] & 0xFF | (req[5] & 0xFF) << 8, req[6] - 1, req[7]);
            long from = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 1);
            List<byte[]> files = recordings(from, c.getTimeInMillis() - 1);
            out.add(listPacket(files, true, files.size()));
        } else if (type == MONTH_DAYS) {
            int year = req[0] & 0xFF | (req[1] & 0xFF) << 8, month = req[2];
            byte[] days = new byte[31];
            Calendar c = Calendar.getInstance();
            for (int i = 0; i < RECORD_DAYS; i++) {
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month)
                    days[c.get(Calendar.DAY_OF_MONTH) - 1] = 1;
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
            out.add(VelreViaDefines.SD_FILEDAY.parseContent(year, month, days));
        } else if (PAUSE.contains(type)) {
            playPaused = !playPaused;
            out.add(req);
        } else if (SEEK.contains(type)) {
            int percent = Packet.byteArrayToInt_Little(req, 4);
            playPos = playFrom + (playEnd - playFrom) * percent / 100;
            out.add(req);
            for (ICameraPlayStateCallback l : playListeners)
                l.callbackState(this, 2, 0, 0);
        } else if (type == SET_AUTH) {
            String oldPass = Packet.getString(Arrays.copyOfRange(req, 132 + 68, 132 + 132));
            if (oldPass.equals(d.password)) {
                d.password = Packet.getString(Arrays.copyOfRange(req, 68, 132));
                password = d.password;
            }
            out.add(req);
        } else if (type == SET_TIME) {
            VelreViaDefines.HI_P2P_S_TIME_PARAM t = new VelreViaDefines.HI_P2P_S_TIME_PARAM(req);
            Calendar c = Calendar.getInstance(zone(d));
            c.clear();
            c.set(t.u32Year, t.u32Month - 1, t.u32Day, t.u32Hour, t.u32Minute, t.u32Second);
            d.clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
            out.add(req);
        } else if (type == GET_TIME) {
            Calendar c = Calendar.getInstance(zone(d));
            c.setTimeInMillis(System.currentTimeMillis() + d.clockOffset);
            out.add(VelreViaDefines.HI_P2P_S_TIME_PARAM.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        } else if (type == SET_NET) {
            // Automatic (DHCP flag, DNS flag): the camera takes its own address, mask and gateway, and DNS, again.
            byte[] net = req.clone();
            if (Packet.byteArrayToInt_Little(req, 328) != 0)
                System.arraycopy(d.dhcp, 4, net, 4, 192);
            if (Packet.byteArrayToInt_Little(req, 332) != 0)
                System.arraycopy(d.dhcp, 196, net, 196, 128);
            synchronized (d.settings) {
                d.settings.put("16641", net);
            }
            out.add(req);
        } else if (SETS.containsKey(type)) {
            synchronized (d.settings) {
                d.settings.put(key(SETS.get(type), req), req);
            }
            out.add(req);
        } else {
            byte[] kept;
            synchronized (d.settings) {
                kept = d.settings.get(key(type, req));
            }
            if (kept == null) {
                // No factory value (the zeros of a setting that is off): the request itself
                // (channel, stream, area) followed by zeros.
                kept = Arrays.copyOf(req, 1024);
            }
            out.add(kept);
        }
        return out;
    }

    /** The time zone the camera is set to (16740), in which its clock's date and time are read and set. */
    private static TimeZone zone(Device d) {
        synchronized (d.settings) {
            return TimeZone.getTimeZone(Packet.getString(Arrays.copyOf(d.settings.get("16740"), 32)));
        }
    }

    /** A list reply: channel, total, end flag, count as a byte and as a short, then the files. */
    private static byte[] listPacket(List<byte[]> files, boolean end, int total) {
        int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
        byte[] b = new byte[12 + files.size() * size];
        System.arraycopy(Packet.intToByteArray_Little(total), 0, b, 4, 4);
        b[8] = (byte) (end ? 1 : 0);
        b[9] = (byte) files.size();
        b[10] = (byte) files.size();
        b[11] = (byte) (files.size() >> 8);
        for (int i = 0; i < files.size(); i++)
            System.arraycopy(files.get(i), 0, b, 12 + i * size, size);
        return b;
    }

    /** Recordings of the last days: 08:00 for 2 min, 12:30 for 90 s, 19:45 for 2 min. */
    static List<byte[]> recordings(long from, long to) {
        int[][] slots = {{8, 0, 120}, {12, 30, 90}, {19, 45, 120}};
        List<byte[]> out = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -(RECORD_DAYS - 1));
        long now = System.currentTimeMillis();
        for (int i = 0; i < RECORD_DAYS; i++) {
            for (int s = 0; s < slots.length; s++) {
                Calendar c = (Calendar) day.clone();
                c.set(Calendar.HOUR_OF_DAY, slots[s][0]);
                c.set(Calendar.MINUTE, slots[s][1]);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long start = c.getTimeInMillis(), end = start + slots[s][2] * 1000L;
                if (end <= now && start >= from && start <= to)
                    out.add(VelreViaDefines.HI_P2P_FILE_INFO.parseContent(new VelreViaDefines.STimeDay(start),
                            new VelreViaDefines.STimeDay(end), s % 2, slots[s][2] * BYTES_PER_SECOND >> 20));
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    private static VelreViaDefines.HI_P2P_FILE_INFO recordingAt(long start) {
        List<byte[]> files = recordings(start - 1000, start + 1000);
        return files.isEmpty() ? null : new VelreViaDefines.HI_P2P_FILE_INFO(files.get(0));
    }

    private Bitmap frame(String title, long time) {
        Bitmap bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(30, 60, 90));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 200, 40));
        int x = shapeX(time);
        canvas.drawRect(x, 300, x + 40, 340, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        canvas.drawText(uid + "  " + title, 20, 50, paint);
        canvas.drawText(String.format(Locale.US, "%tF %<tT", time), 20, 90, paint);
        lastFrame = bmp;
        return bmp;
    }

    /** The left edge of the moving shape (40 x 40, at y 300) in the frame of this time. */
    private static int shapeX(long time) {
        return (int) (time / 100 % 640);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Live frames, ten a second, on the given monitor, each followed by the person the camera
     * sees in it (61446): the moving shape's box, the part inside the picture.
     */
    public void startLiveShow(int quality, HiGLMonitor monitor) {
        liveMonitor = monitor;
        if (liveThread != null)
            return;
        livePaused = false;
        liveThread = new Thread(() -> {
            boolean started = false;
            while (liveThread == Thread.currentThread() && device != null) {
                if (!livePaused) {
                    long now = System.currentTimeMillis();
                    Bitmap bmp = frame("LIVE", now);
                    HiGLMonitor m = liveMonitor;
                    if (m != null)
                        m.showFrame(bmp);
                    if (!started) {
                        started = true;
                        byte[] size = new byte[12];
                        System.arraycopy(Packet.intToByteArray_Little(bmp.getWidth()), 0, size, 4, 4);
                        System.arraycopy(Packet.intToByteArray_Little(bmp.getHeight()), 0, size, 8, 4);
                        event(4097, size);
                        event(-2113929214, new byte[4]);
                    }
                    int x = shapeX(now);
                    event(61446, put(new byte[28], 4, 1, 12, x, 16, 300, 20, Math.min(40, bmp.getWidth() - x), 24, 40));
                }
                pause(100);
            }
            event(4098, new byte[4]);
        });
        liveThread.start();
    }

    public void setLiveShowMonitor(HiGLMonitor monitor) {
        liveMonitor = monitor;
    }

    public void PauseLiveShow() {
        livePaused = true;
    }

    public void ResumeLiveShow() {
        livePaused = false;
    }

    public void stopLiveShow() {
        liveThread = null;
    }

    public Bitmap getSnapshot() {
        Bitmap bmp = lastFrame;
        return bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void event(int type, byte[] data) {
        for (ICameraIOSessionCallback l : ioListeners)
            l.receiveIOCtrlData(this, type, data, 0);
    }

    /** The camera's sound: a 440 Hz tone, 8 kHz mono 16-bit, played in 20 ms blocks. */
    public void startListening() {
        if (listenThread != null || device == null)
            return;
        listenThread = new Thread(() -> {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
            track.play();
            byte[] block = new byte[320];
            for (int n = 0; listenThread == Thread.currentThread() && device != null; pause(20)) {
                for (int i = 0; i < block.length; i += 2, n++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
                    block[i] = (byte) v;
                    block[i + 1] = (byte) (v >> 8);
                }
                track.write(block, 0, block.length);
            }
            track.stop();
            track.release();
        });
        listenThread.start();
    }

    public void stopListening() {
        listenThread = null;
    }

    /** The phone's microphone, G.726-coded in 20 ms blocks, goes to the camera. */
    public void startTalk() {
        Device d = device;
        if (talkThread != null || d == null)
            return;
        talkThread = new Thread(() -> {
            HiAudioRecord mic = new HiAudioRecord();
            if (!mic.init(1))
                return;
            while (talkThread == Thread.currentThread()) {
                byte[] coded = mic.record();
                if (coded != null)
                    for (byte b : coded)
                        if (b != 0)
                            d.soundHeard++;
                pause(20);
            }
            mic.uninit();
        });
        talkThread.start();
    }

    public void stopTalk() {
        talkThread = null;
    }

    public void startPlayback(VelreViaDefines.STimeDay start, HiGLMonitor monitor) {
        VelreViaDefines.HI_P2P_FILE_INFO file = recordingAt(start.getTimeInMillis2());
        if (file != null)
            play(file.sStartTime.getTimeInMillis2(), file.sEndTime.getTimeInMillis2(), 0, monitor);
    }

    /** Plays from offsetSec into the recording at start; returns 1 when there is one. */
    public int startPlaybackNew(VelreViaDefines.STimeDay start, long startMs, long endMs, int offsetSec,
                                int count, int a, int b, HiGLMonitor monitor) {
        if (recordingAt(start.getTimeInMillis2()) == null)
            return 0;
        play(startMs, endMs, offsetSec * 1000L, monitor);
        return 1;
    }

    /** State 0, then a frame and its time stamp (ms into the recording) every 100 ms, then state 1 at the end. */
    private void play(long from, long to, long offset, HiGLMonitor monitor) {
        stopPlayback();
        playFrom = from;
        playEnd = to;
        playPos = Math.min(from + offset, to);
        playPaused = false;
        Thread t = new Thread(() -> {
            for (ICameraPlayStateCallback l : playListeners)
                l.callbackState(this, 0, 640, 360);
            while (playThread == Thread.currentThread() && playPos < playEnd) {
                if (!playPaused) {
                    monitor.showFrame(frame("PLAYBACK", playPos));
                    for (ICameraPlayStateCallback l : playListeners)
                        l.callbackPlayUTC(this, (int) (playPos - playFrom));
                    playPos += 100;
                }
                pause(100);
            }
            if (playThread == Thread.currentThread())
                for (ICameraPlayStateCallback l : playListeners)
                    l.callbackState(this, 1, 0, 0);
        });
        playThread = t;
        t.start();
    }

    public void stopPlayback() {
        playThread = null;
    }

    public void stopPlaybackNew() {
        playThread = null;
    }

    /** Writes the recording's frames to dir + name + ".h264", reporting 0, 1 (progress) and 2. */
    public void startDownloadRecording2(VelreViaDefines.STimeDay start, String dir, String name, int type) {
        VelreViaDefines.HI_P2P_FILE_INFO file = recordingAt(start.getTimeInMillis2());
        String path = dir + name + ".h264";
        Thread t = new Thread(() -> {
            if (file == null) {
                for (ICameraDownloadCallback l : downloadListeners)
                    l.callbackDownloadState(this, 0, 0, -1, path);
                return;
            }
            int total = (int) (file.sEndTime.getTimeInMillis2() - file.sStartTime.getTimeInMillis2()) / 1000 * BYTES_PER_SECOND;
            for (ICameraDownloadCallback l : downloadListeners)
                l.callbackDownloadState(this, total, 0, 0, path);
            byte[] chunk = new byte[total / 10];
            try (FileOutputStream out = new FileOutputStream(path)) {
                for (int i = 1; i <= 10 && downloadThread == Thread.currentThread(); i++) {
                    Arrays.fill(chunk, (byte) i);
                    out.write(chunk);
                    for (ICameraDownloadCallback l : downloadListeners)
                        l.callbackDownloadState(this, total, i * chunk.length, 1, path);
                    pause(100);
                }
            } catch (IOException e) {
                for (ICameraDownloadCallback l : downloadListeners)
                    l.callbackDownloadState(this, total, 0, -1, path);
                return;
            }
            if (downloadThread == Thread.currentThread())
                for (ICameraDownloadCallback l : downloadListeners)
                    l.callbackDownloadState(this, total, total, 2, path);
        });
        downloadThread = t;
        t.start();
    }

    public void stopDownloadRecording() {
        downloadThread = null;
    }
}
