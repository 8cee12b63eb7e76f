package com.velrevia.content;

import com.velrevia.tools.Packet;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The camera's command structures as they travel in IO control messages: ints little-endian,
 * strings as fixed-size zero-padded byte arrays. A constructor reads a reply, parseContent writes
 * a request.
 */
public class VelreViaDefines {

    static int getInt(byte[] b, int off) {
        return off + 4 <= b.length ? Packet.byteArrayToInt_Little(b, off) : 0;
    }

    static void putInt(byte[] b, int off, int v) {
        System.arraycopy(Packet.intToByteArray_Little(v), 0, b, off, 4);
    }

    static short getShort(byte[] b, int off) {
        return off + 2 <= b.length ? (short) (b[off] & 0xFF | (b[off + 1] & 0xFF) << 8) : 0;
    }

    static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static byte getByte(byte[] b, int off) {
        return off < b.length ? b[off] : 0;
    }

    static byte[] getBytes(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        if (off < b.length)
            System.arraycopy(b, off, out, 0, Math.min(len, b.length - off));
        return out;
    }

    static void putBytes(byte[] b, int off, byte[] v, int len) {
        if (v != null)
            System.arraycopy(v, 0, b, off, Math.min(len, v.length));
    }

    static byte[] fixed(String s, int len) {
        byte[] out = new byte[len];
        if (s != null)
            putBytes(out, 0, s.getBytes(), len - 1);
        return out;
    }

    /** A moment of a recording: year, month, day, weekday, hour, minute, second (8 bytes). */
    public static class STimeDay implements Serializable {
        public short year;
        public byte month, day, wday, hour, minute, second;

        public STimeDay(byte[] data, int off) {
            year = getShort(data, off);
            month = getByte(data, off + 2);
            day = getByte(data, off + 3);
            wday = getByte(data, off + 4);
            hour = getByte(data, off + 5);
            minute = getByte(data, off + 6);
            second = getByte(data, off + 7);
        }

        public STimeDay(long millis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            year = (short) c.get(Calendar.YEAR);
            month = (byte) (c.get(Calendar.MONTH) + 1);
            day = (byte) c.get(Calendar.DAY_OF_MONTH);
            wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
            hour = (byte) c.get(Calendar.HOUR_OF_DAY);
            minute = (byte) c.get(Calendar.MINUTE);
            second = (byte) c.get(Calendar.SECOND);
        }

        public static int sizeof() {
            return 8;
        }

        public byte[] parseContent() {
            byte[] b = new byte[8];
            putShort(b, 0, year);
            b[2] = month;
            b[3] = day;
            b[4] = wday;
            b[5] = hour;
            b[6] = minute;
            b[7] = second;
            return b;
        }

        /** This moment in the phone's time zone, in milliseconds. */
        public long getTimeInMillis2() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }
    }

    /** One recording: start, end, event type and size (24 bytes). */
    public static class HI_P2P_FILE_INFO implements Serializable {
        public STimeDay sStartTime;
        public STimeDay sEndTime;
        public int EventType;
        public int u32size;

        public HI_P2P_FILE_INFO(byte[] data) {
            sStartTime = new STimeDay(data, 0);
            sEndTime = new STimeDay(data, 8);
            EventType = getInt(data, 16);
            u32size = getInt(data, 20);
        }

        public static int sizeof() {
            return 24;
        }

        public static byte[] parseContent(STimeDay start, STimeDay end, int eventType, int size) {
            byte[] b = new byte[24];
            putBytes(b, 0, start.parseContent(), 8);
            putBytes(b, 8, end.parseContent(), 8);
            putInt(b, 16, eventType);
            putInt(b, 20, size);
            return b;
        }
    }

    /** Asks for the recordings between two moments: channel, start, end, event type, send count. */
    public static class HI_P2P_S_PB_LIST_REQ {
        public int u32Chn;
        public STimeDay sStartTime;
        public STimeDay sEndTime;
        public byte EventType;
        public int u32SendCount;

        public HI_P2P_S_PB_LIST_REQ(byte[] data) {
            u32Chn = getInt(data, 0);
            sStartTime = new STimeDay(data, 4);
            sEndTime = new STimeDay(data, 12);
            EventType = getByte(data, 20);
            u32SendCount = getInt(data, 24);
        }

        public static byte[] parseContent(int chn, long start, long end, byte eventType, int sendCount) {
            byte[] b = new byte[28];
            putInt(b, 0, chn);
            putBytes(b, 4, new STimeDay(start).parseContent(), 8);
            putBytes(b, 12, new STimeDay(end).parseContent(), 8);
            b[20] = eventType;
            putInt(b, 24, sendCount);
            return b;
        }
    }

    /** Plays a recording: channel, command, start time. */
    public static class HI_P2P_S_PB_PLAY_REQ {
        public static byte[] parseContent(int chn, short command, byte[] startTime) {
            byte[] b = new byte[16];
            putInt(b, 0, chn);
            putShort(b, 4, command);
            putBytes(b, 8, startTime, 8);
            return b;
        }
    }

    /** Moves playback of the recording that starts at startTime to a position in percent. */
    public static class HI_P2P_PB_SETPOS_REQ {
        public static byte[] parseContent(int chn, int pos, byte[] startTime) {
            byte[] b = new byte[16];
            putInt(b, 0, chn);
            putInt(b, 4, pos);
            putBytes(b, 8, startTime, 8);
            return b;
        }
    }

    /** Asks which days of a month have recordings. */
    public static class SD_YEARMONTH {
        public static byte[] parseContent(int year, int month) {
            byte[] b = new byte[4];
            putShort(b, 0, (short) year);
            b[2] = (byte) month;
            return b;
        }
    }

    /** Days of a month with recordings: year, month, then one flag for each day (34 bytes). */
    public static class SD_FILEDAY {
        public short year;
        public byte month;
        public byte[] day;

        public SD_FILEDAY(byte[] data) {
            year = getShort(data, 0);
            month = getByte(data, 2);
            day = getBytes(data, 3, 31);
        }

        public static byte[] parseContent(int year, int month, byte[] day) {
            byte[] b = new byte[34];
            putShort(b, 0, (short) year);
            b[2] = (byte) month;
            putBytes(b, 3, day, 31);
            return b;
        }
    }

    /** Asks for all recordings of one day. */
    public static class RECORD_ALLFILE {
        public static byte[] parseContent(int chn, int year, int month, int day, byte eventType) {
            byte[] b = new byte[12];
            putInt(b, 0, chn);
            putShort(b, 4, (short) year);
            b[6] = (byte) month;
            b[7] = (byte) day;
            b[8] = eventType;
            return b;
        }
    }

    /** Header of a media frame (16 bytes). */
    public static class HI_P2P_S_AVFrame {
        public int u32AVFrameFlag;
        public int u32AVFrameLen;
        public int u32AVFramePTS;
        public int u32VFrameType;

        public HI_P2P_S_AVFrame(byte[] data) {
            u32AVFrameFlag = getInt(data, 0);
            u32AVFrameLen = getInt(data, 4);
            u32AVFramePTS = getInt(data, 8);
            u32VFrameType = getInt(data, 12);
        }
    }

    /** Head of a piece of a downloaded file: the byte range [u32Start, u32End) it covers. */
    public static class HI_Oss_DownLoad2File implements Serializable {
        public int u32Start;
        public int u32End;

        public HI_Oss_DownLoad2File(byte[] data) {
            u32Start = getInt(data, 0);
            u32End = getInt(data, 4);
        }
    }

    /** User name and password (4 + 64 + 64 bytes). */
    public static class HI_P2P_S_AUTH {
        public static byte[] parseContent(int type, String username, String password) {
            byte[] b = new byte[132];
            putInt(b, 0, type);
            putBytes(b, 4, fixed(username, 64), 64);
            putBytes(b, 68, fixed(password, 64), 64);
            return b;
        }
    }

    /** Changes the login: the new HI_P2P_S_AUTH then the old one. */
    public static class HI_P2P_SET_AUTH {
        public static byte[] parseContent(byte[] newAuth, byte[] oldAuth) {
            byte[] b = new byte[264];
            putBytes(b, 0, newAuth, 132);
            putBytes(b, 132, oldAuth, 132);
            return b;
        }
    }

    /** Pan/tilt command: channel, control, mode, speed, step. */
    public static class HI_P2P_S_PTZ_CTRL {
        public static byte[] parseContent(int chn, int ctrl, int mode, short speed, short step) {
            byte[] b = new byte[16];
            putInt(b, 0, chn);
            putInt(b, 4, ctrl);
            putInt(b, 8, mode);
            putShort(b, 12, speed);
            putShort(b, 14, step);
            return b;
        }
    }

    /** Preset point command: channel, action, number. */
    public static class HI_P2P_S_PTZ_PRESET {
        public static byte[] parseContent(int chn, int action, int number) {
            byte[] b = new byte[12];
            putInt(b, 0, chn);
            putInt(b, 4, action);
            putInt(b, 8, number);
            return b;
        }
    }

    /** Audio: channel, enable, stream, type, input source, input and output volume. */
    public static class HI_P2P_S_AUDIO_ATTR {
        public int u32Channel, u32Enable, u32Stream, u32AudioType, u32InMode, u32InVol, u32OutVol;

        public HI_P2P_S_AUDIO_ATTR(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Enable = getInt(data, 4);
            u32Stream = getInt(data, 8);
            u32AudioType = getInt(data, 12);
            u32InMode = getInt(data, 16);
            u32InVol = getInt(data, 20);
            u32OutVol = getInt(data, 24);
        }

        public static byte[] parseContent(int channel, int enable, int stream, int audioType, int inMode, int inVol, int outVol) {
            byte[] b = new byte[28];
            int[] v = {channel, enable, stream, audioType, inMode, inVol, outVol};
            for (int i = 0; i < v.length; i++)
                putInt(b, i * 4, v[i]);
            return b;
        }
    }

    /** Video stream: channel, stream, CBR, frame rate, bit rate, quality, I-frame interval. */
    public static class HI_P2P_S_VIDEO_PARAM {
        public int u32Channel, u32Stream, u32Cbr, u32Frame, u32BitRate, u32Quality, u32IFrmInter;

        public HI_P2P_S_VIDEO_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Stream = getInt(data, 4);
            u32Cbr = getInt(data, 8);
            u32Frame = getInt(data, 12);
            u32BitRate = getInt(data, 16);
            u32Quality = getInt(data, 20);
            u32IFrmInter = getInt(data, 24);
        }

        public static byte[] parseContent(int channel, int stream, int cbr, int frame, int bitRate, int quality, int iFrmInter) {
            byte[] b = new byte[28];
            int[] v = {channel, stream, cbr, frame, bitRate, quality, iFrmInter};
            for (int i = 0; i < v.length; i++)
                putInt(b, i * 4, v[i]);
            return b;
        }
    }

    /** Resolution of a stream: channel, stream, resolution. */
    public static class HI_P2P_RESOLUTION {
        public int u32Channel, u32Stream, u32Resolution;

        public HI_P2P_RESOLUTION(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Stream = getInt(data, 4);
            u32Resolution = getInt(data, 8);
        }

        public static byte[] parseContent(int channel, int stream) {
            byte[] b = new byte[12];
            putInt(b, 0, channel);
            putInt(b, 4, stream);
            return b;
        }

        public byte[] parseContent() {
            byte[] b = parseContent(u32Channel, u32Stream);
            putInt(b, 8, u32Resolution);
            return b;
        }
    }

    /** Encoder: channel, mains frequency, profile. */
    public static class HI_P2P_CODING_PARAM {
        public int u32Channel, u32Frequency, u32Profile;

        public HI_P2P_CODING_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Frequency = getInt(data, 4);
            u32Profile = getInt(data, 8);
        }

        public static byte[] parseContent(int channel, int frequency, int profile) {
            byte[] b = new byte[12];
            putInt(b, 0, channel);
            putInt(b, 4, frequency);
            putInt(b, 8, profile);
            return b;
        }
    }

    /** A motion detection area (7 ints). */
    public static class HI_P2P_S_MD_AREA {
        public int u32Area, u32Enable, u32X, u32Y, u32Width, u32Height, u32Sensi;

        public HI_P2P_S_MD_AREA(int area, int enable, int x, int y, int width, int height, int sensi) {
            u32Area = area;
            u32Enable = enable;
            u32X = x;
            u32Y = y;
            u32Width = width;
            u32Height = height;
            u32Sensi = sensi;
        }

        HI_P2P_S_MD_AREA(byte[] data, int off) {
            this(getInt(data, off), getInt(data, off + 4), getInt(data, off + 8), getInt(data, off + 12),
                    getInt(data, off + 16), getInt(data, off + 20), getInt(data, off + 24));
        }

        void write(byte[] b, int off) {
            int[] v = {u32Area, u32Enable, u32X, u32Y, u32Width, u32Height, u32Sensi};
            for (int i = 0; i < v.length; i++)
                putInt(b, off + i * 4, v[i]);
        }
    }

    /** Motion detection of one area: channel then the area (32 bytes). */
    public static class HI_P2P_S_MD_PARAM {
        public int u32Channel;
        public HI_P2P_S_MD_AREA struArea;

        public HI_P2P_S_MD_PARAM(int channel, HI_P2P_S_MD_AREA area) {
            u32Channel = channel;
            struArea = area;
        }

        public HI_P2P_S_MD_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            struArea = new HI_P2P_S_MD_AREA(data, 4);
        }

        public byte[] parseContent() {
            byte[] b = new byte[32];
            putInt(b, 0, u32Channel);
            struArea.write(b, 4);
            return b;
        }
    }

    /** Sound detection: enable, sensitivity. */
    public static class HI_P2P_S_ALM_PARAM {
        public int enable, sensi;

        public HI_P2P_S_ALM_PARAM(byte[] data) {
            enable = getInt(data, 0);
            sensi = getInt(data, 4);
        }

        public byte[] parseContent() {
            byte[] b = new byte[8];
            putInt(b, 0, enable);
            putInt(b, 4, sensi);
            return b;
        }
    }

    /** What an alarm does: SD recording, e-mail snapshot, FTP snapshot, FTP recording. */
    public static class HI_P2P_S_ALARM_PARAM {
        public int u32SDRec, u32EmailSnap, u32FtpSnap, u32FtpRec;

        public HI_P2P_S_ALARM_PARAM(byte[] data) {
            u32SDRec = getInt(data, 0);
            u32EmailSnap = getInt(data, 4);
            u32FtpSnap = getInt(data, 8);
            u32FtpRec = getInt(data, 12);
        }

        public byte[] parseContent() {
            byte[] b = new byte[16];
            int[] v = {u32SDRec, u32EmailSnap, u32FtpSnap, u32FtpRec};
            for (int i = 0; i < v.length; i++)
                putInt(b, i * 4, v[i]);
            return b;
        }
    }

    /** Alarm snapshots: channel, number, interval. */
    public static class HI_P2P_SNAP_ALARM {
        public int u32Channel, u32Number, u32Interval;

        public HI_P2P_SNAP_ALARM(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Number = getInt(data, 4);
            u32Interval = getInt(data, 8);
        }

        public byte[] parseContent() {
            byte[] b = new byte[12];
            putInt(b, 0, u32Channel);
            putInt(b, 4, u32Number);
            putInt(b, 8, u32Interval);
            return b;
        }
    }

    /** Alarm sound: enable, sound type, seconds (3 bytes). */
    public static class ALARMTOSOUND_TYPE {
        public byte enable, SoundType, TimeLast;

        public ALARMTOSOUND_TYPE(byte[] data) {
            enable = getByte(data, 0);
            SoundType = getByte(data, 1);
            TimeLast = getByte(data, 2);
        }

        public static byte[] parseContent(byte enable, byte soundType, byte timeLast) {
            return new byte[]{enable, soundType, timeLast, 0};
        }
    }

    /** Picture flip and mirror: channel, flip, mirror. */
    public static class HI_P2P_S_DISPLAY {
        public int u32Channel, u32Flip, u32Mirror;

        public HI_P2P_S_DISPLAY(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Flip = getInt(data, 4);
            u32Mirror = getInt(data, 8);
        }

        public byte[] parseContent() {
            byte[] b = new byte[12];
            putInt(b, 0, u32Channel);
            putInt(b, 4, u32Flip);
            putInt(b, 8, u32Mirror);
            return b;
        }
    }

    /** A light: channel, state. */
    public static class HI_P2P_WHITE_LIGHT_INFO {
        public int u32Chn, u32State;

        public HI_P2P_WHITE_LIGHT_INFO(byte[] data) {
            u32Chn = getInt(data, 0);
            u32State = getInt(data, 4);
        }

        public static byte[] parseContent(int chn, int state) {
            byte[] b = new byte[8];
            putInt(b, 0, chn);
            putInt(b, 4, state);
            return b;
        }
    }

    /** The extended light and the audible alarm: channel, state. */
    public static class HI_P2P_WHITE_LIGHT_INFO_EXT extends HI_P2P_WHITE_LIGHT_INFO {
        public HI_P2P_WHITE_LIGHT_INFO_EXT(byte[] data) {
            super(data);
        }
    }

    /** The light mode: state. */
    public static class ABSOLUTE_LIGHT_TYPE {
        public int s32State;

        public ABSOLUTE_LIGHT_TYPE(byte[] data) {
            s32State = getInt(data, 0);
        }

        public static byte[] parseContent(int state) {
            return Packet.intToByteArray_Little(state);
        }
    }

    /** Smart tracking: on or off. */
    public static class HI_P2P_SMART_MOTO {
        public int bSmartTrack;

        public HI_P2P_SMART_MOTO(byte[] data) {
            bSmartTrack = getInt(data, 0);
        }

        public static byte[] parseContent(int smartTrack) {
            return Packet.intToByteArray_Little(smartTrack);
        }
    }

    /** Camera clock: year, month, day, hour, minute, second. */
    public static class HI_P2P_S_TIME_PARAM {
        public int u32Year, u32Month, u32Day, u32Hour, u32Minute, u32Second;

        public HI_P2P_S_TIME_PARAM(byte[] data) {
            u32Year = getInt(data, 0);
            u32Month = getInt(data, 4);
            u32Day = getInt(data, 8);
            u32Hour = getInt(data, 12);
            u32Minute = getInt(data, 16);
            u32Second = getInt(data, 20);
        }

        public static byte[] parseContent(int year, int month, int day, int hour, int minute, int second) {
            byte[] b = new byte[24];
            int[] v = {year, month, day, hour, minute, second};
            for (int i = 0; i < v.length; i++)
                putInt(b, i * 4, v[i]);
            return b;
        }
    }

    /** Time zone as an offset: channel, offset, daylight saving. */
    public static class HI_P2P_S_TIME_ZONE {
        public int u32Channel, s32TimeZone, u32DstMode;

        public HI_P2P_S_TIME_ZONE(byte[] data) {
            u32Channel = getInt(data, 0);
            s32TimeZone = getInt(data, 4);
            u32DstMode = getInt(data, 8);
        }

        public static byte[] parseContent(int channel, int timeZone, int dstMode) {
            byte[] b = new byte[12];
            putInt(b, 0, channel);
            putInt(b, 4, timeZone);
            putInt(b, 8, dstMode);
            return b;
        }
    }

    /** Time zone by name: 32 name bytes, daylight saving. */
    public static class HI_P2P_S_TIME_ZONE_EXT {
        public byte[] sTimeZone;
        public int u32DstMode;

        public HI_P2P_S_TIME_ZONE_EXT(byte[] data) {
            sTimeZone = getBytes(data, 0, 32);
            u32DstMode = getInt(data, 32);
        }

        public static byte[] parseContent(byte[] timeZone, int dstMode) {
            byte[] b = new byte[36];
            putBytes(b, 0, timeZone, 32);
            putInt(b, 32, dstMode);
            return b;
        }
    }

    /** A Wi-Fi network seen by the camera: 32 SSID bytes, mode, encryption, signal, status. */
    public static class SWifiAp {
        public byte[] strSSID;
        public byte Mode, EncType, Signal, Status;

        public SWifiAp(byte[] strSSID, byte mode, byte encType, byte signal, byte status) {
            this.strSSID = strSSID;
            Mode = mode;
            EncType = encType;
            Signal = signal;
            Status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }

    /** The camera's Wi-Fi: channel, enable, mode, encryption, 32 SSID bytes, 64 key bytes. */
    public static class HI_P2P_S_WIFI_PARAM {
        public int u32Channel, u32Enable;
        public byte Mode, EncType;
        public byte[] strSSID, strKey;

        public HI_P2P_S_WIFI_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Enable = getInt(data, 4);
            Mode = getByte(data, 8);
            EncType = getByte(data, 9);
            strSSID = getBytes(data, 12, 32);
            strKey = getBytes(data, 44, 64);
        }

        public static byte[] parseContent(int channel, int enable, byte mode, byte encType, byte[] ssid, byte[] key) {
            byte[] b = new byte[108];
            putInt(b, 0, channel);
            putInt(b, 4, enable);
            b[8] = mode;
            b[9] = encType;
            putBytes(b, 12, ssid, 32);
            putBytes(b, 44, key, 64);
            return b;
        }
    }

    /** Network settings: channel, five 64-byte addresses, port, DHCP flag, DNS flag (336 bytes). */
    public static class HI_P2P_S_NET_PARAM {
        public int u32Channel;
        public byte[] strIPAddr, strNetMask, strGateWay, strFDNSIP, strSDNSIP;
        public int u32Port, u32DhcpFlag, u32DnsDynFlag;

        public HI_P2P_S_NET_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            strIPAddr = getBytes(data, 4, 64);
            strNetMask = getBytes(data, 68, 64);
            strGateWay = getBytes(data, 132, 64);
            strFDNSIP = getBytes(data, 196, 64);
            strSDNSIP = getBytes(data, 260, 64);
            u32Port = getInt(data, 324);
            u32DhcpFlag = getInt(data, 328);
            u32DnsDynFlag = getInt(data, 332);
        }
    }

    /** Device information: user count, net type, 64 software version bytes. */
    public static class HI_P2P_S_DEV_INFO {
        public int sUserNum, u32NetType;
        public byte[] strSoftVer;

        public HI_P2P_S_DEV_INFO(byte[] data) {
            sUserNum = getInt(data, 0);
            u32NetType = getInt(data, 4);
            strSoftVer = getBytes(data, 8, 64);
        }
    }

    /** Extended device information: names, versions and MAC addresses. */
    public static class HI_P2P_GET_DEV_INFO_EXT {
        public int sUserNum, u32NetType;
        public byte[] aszSystemName, aszSystemModel, aszSystemSoftVersion, strWifiMAC, strCableMAC;

        public HI_P2P_GET_DEV_INFO_EXT(byte[] data) {
            sUserNum = getInt(data, 0);
            u32NetType = getInt(data, 4);
            aszSystemName = getBytes(data, 8, 64);
            aszSystemModel = getBytes(data, 72, 64);
            aszSystemSoftVersion = getBytes(data, 136, 64);
            strWifiMAC = getBytes(data, 200, 32);
            strCableMAC = getBytes(data, 232, 32);
        }
    }

    /** Vendor and product names (64 bytes each). */
    public static class HI_P2P_S_VENDOR {
        public byte[] strVendor, strProduct;

        public HI_P2P_S_VENDOR(byte[] data) {
            strVendor = getBytes(data, 0, 64);
            strProduct = getBytes(data, 64, 64);
        }
    }

    /** SD card: total and free space. */
    public static class HI_P2P_S_SD_INFO {
        public int u32Status, u32Space, u32LeftSpace;

        public HI_P2P_S_SD_INFO(byte[] data) {
            u32Status = getInt(data, 0);
            u32Space = getInt(data, 4);
            u32LeftSpace = getInt(data, 8);
        }
    }

    /** Recording: channel, enable, file length, stream. */
    public static class HI_P2P_S_REC_AUTO_PARAM {
        public int u32Channel, u32Enable, u32FileLen, u32Stream;

        public HI_P2P_S_REC_AUTO_PARAM(byte[] data) {
            u32Channel = getInt(data, 0);
            u32Enable = getInt(data, 4);
            u32FileLen = getInt(data, 8);
            u32Stream = getInt(data, 12);
        }

        public byte[] parseContent() {
            byte[] b = new byte[16];
            int[] v = {u32Channel, u32Enable, u32FileLen, u32Stream};
            for (int i = 0; i < v.length; i++)
                putInt(b, i * 4, v[i]);
            return b;
        }
    }

    /** Recording schedule: channel, type, then 48 half-hour marks for each weekday. */
    public static class HI_P2P_QUANTUM_TIME {
        public int u32QtChannel, u32QtType;
        public byte[][] sDayData = new byte[7][48];

        public HI_P2P_QUANTUM_TIME(byte[] data) {
            u32QtChannel = getInt(data, 0);
            u32QtType = getInt(data, 4);
            for (int i = 0; i < 7; i++)
                sDayData[i] = getBytes(data, 8 + i * 48, 48);
        }

        public byte[] parseContent() {
            byte[] b = new byte[8 + 7 * 48];
            putInt(b, 0, u32QtChannel);
            putInt(b, 4, u32QtType);
            for (int i = 0; i < 7; i++)
                putBytes(b, 8 + i * 48, sDayData[i], 48);
            return b;
        }
    }

    /** E-mail: server, port, security, login, addresses, subject and text. */
    public static class HI_P2P_S_EMAIL_PARAM {
        public byte[] strSvr = new byte[64];
        public int u32Port, u32Auth, u32LoginType;
        public byte[] strUsernm = new byte[64];
        public byte[] strPasswd = new byte[64];
        public byte[] strFrom = new byte[64];
        public byte[][] strTo = new byte[3][64];
        public byte[] strSubject = new byte[128];
        public byte[] strText = new byte[256];

        static final int SIZE = 64 + 12 + 64 * 3 + 64 * 3 + 128 + 256;

        public HI_P2P_S_EMAIL_PARAM(byte[] data) {
            strSvr = getBytes(data, 0, 64);
            u32Port = getInt(data, 64);
            u32Auth = getInt(data, 68);
            u32LoginType = getInt(data, 72);
            strUsernm = getBytes(data, 76, 64);
            strPasswd = getBytes(data, 140, 64);
            strFrom = getBytes(data, 204, 64);
            for (int i = 0; i < 3; i++)
                strTo[i] = getBytes(data, 268 + i * 64, 64);
            strSubject = getBytes(data, 460, 128);
            strText = getBytes(data, 588, 256);
        }

        byte[] parseContent() {
            byte[] b = new byte[SIZE];
            putBytes(b, 0, strSvr, 64);
            putInt(b, 64, u32Port);
            putInt(b, 68, u32Auth);
            putInt(b, 72, u32LoginType);
            putBytes(b, 76, strUsernm, 64);
            putBytes(b, 140, strPasswd, 64);
            putBytes(b, 204, strFrom, 64);
            for (int i = 0; i < 3; i++)
                putBytes(b, 268 + i * 64, strTo[i], 64);
            putBytes(b, 460, strSubject, 128);
            putBytes(b, 588, strText, 256);
            return b;
        }

        public void setStrSvr(String s) { strSvr = fixed(s, 64); }
        public void setStrUsernm(String s) { strUsernm = fixed(s, 64); }
        public void setStrPasswd(String s) { strPasswd = fixed(s, 64); }
        public void setStrFrom(String s) { strFrom = fixed(s, 64); }
        public void setStrTo(String s) { strTo[0] = fixed(s, 64); }
        public void setStrSubject(String s) { strSubject = fixed(s, 128); }
        public void setStrText(String s) { strText = fixed(s, 256); }
    }

    /** E-mail settings followed by a check flag (1: send a test mail). */
    public static class HI_P2P_S_EMAIL_PARAM_EXT {
        public static byte[] parseContent(HI_P2P_S_EMAIL_PARAM param, int check) {
            byte[] b = new byte[HI_P2P_S_EMAIL_PARAM.SIZE + 4];
            putBytes(b, 0, param.parseContent(), HI_P2P_S_EMAIL_PARAM.SIZE);
            putInt(b, HI_P2P_S_EMAIL_PARAM.SIZE, check);
            return b;
        }
    }

    /** FTP: server, port, mode, login, path, check flag. */
    public static class HI_P2P_S_FTP_PARAM_EXT {
        public byte[] strSvr;
        public int u32Port, u32Mode;
        public byte[] strUsernm, strPasswd, strFilePath;
        public int u32Check;

        public HI_P2P_S_FTP_PARAM_EXT(byte[] data) {
            strSvr = getBytes(data, 0, 64);
            u32Port = getInt(data, 64);
            u32Mode = getInt(data, 68);
            strUsernm = getBytes(data, 72, 64);
            strPasswd = getBytes(data, 136, 64);
            strFilePath = getBytes(data, 200, 256);
            u32Check = getInt(data, 456);
        }

        public byte[] parseContent() {
            byte[] b = new byte[460];
            putBytes(b, 0, strSvr, 64);
            putInt(b, 64, u32Port);
            putInt(b, 68, u32Mode);
            putBytes(b, 72, strUsernm, 64);
            putBytes(b, 136, strPasswd, 64);
            putBytes(b, 200, strFilePath, 256);
            putInt(b, 456, u32Check);
            return b;
        }

        public void setStrSvr(String s) { strSvr = fixed(s, 64); }
        public void setStrUsernm(String s) { strUsernm = fixed(s, 64); }
        public void setStrPasswd(String s) { strPasswd = fixed(s, 64); }
        public void setStrFilePath(String s) { strFilePath = fixed(s, 256); }
    }
}
