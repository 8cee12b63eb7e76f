package app.device;

import com.box.satrizon.netservice.AccessoryInfo;
import com.box.satrizon.netservice.AddCamAccount;
import com.box.satrizon.netservice.model.Header;

import java.io.Serializable;
import java.util.Date;

/**
 * A device record made of flat fields plus nested holders. Each holder implements Serializable
 * because Java serialization writes the whole object graph with the record. A non-null field whose
 * type is not serializable makes writing the record fail.
 */
public class DeviceRecord implements Serializable {
    public byte recordState;
    public byte recordKind;
    public String remark;
    public long deviceId;
    public long userId;
    public byte deviceType;
    public short port;
    public int firmwareVersion;
    public byte armState;
    public byte alarmState;
    public byte powerState;
    public byte batteryLevel;
    public byte signalLevel;
    public byte linkState;
    public byte volume;
    public byte language;
    public byte timeZone;
    public byte sceneMode;
    public short channelCount;
    public byte zoneCount;
    public byte[] serialCode = new byte[10];
    public byte[] uidBytes = new byte[13];
    public Date updateTime = new Date();
    public String deviceName = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    public HostInfo hostInfo;
    public LinkSettings linkSettings;
    public IndicatorSettings indicatorSettings;
    public NotifySettings notifySettings;
    public DetailInfo detailInfo;
    public ShortInfo shortInfo;
    public ChannelConfig channelConfig;
    public Attributes attributes;
    public ScheduleSettings scheduleSettings;
    public KeySettings keySettings;
    public DeviceStatus deviceStatus;
    public AlarmSettings alarmSettings;
    public BasicSettings basicSettings;
    public OutputSettings outputSettings;
    public Counters counters;
    public FloatPair floatPair;
    public BoolFlag boolFlag;
    public Marker2 marker;
    public String accountName;
    public byte extraState;
    public byte extraMode;
    public short extraPort;
    public byte extraType;
    public String hostName;
    public String description;

    /**
     * Five int counters. copy gives an independent instance. copyFrom overwrites this one in
     * place, so anyone holding a reference to it sees the new values.
     */
    public static class Counters implements Serializable {
        public int total;
        public int used;
        public int free;
        public int errors;
        public int pending;

        /**
         * Returns a new instance with the same values. Changes to either afterwards do not affect
         * the other.
         */
        public Counters copy() {
            Counters c = new Counters();
            c.total = this.total;
            c.used = this.used;
            c.free = this.free;
            c.errors = this.errors;
            c.pending = this.pending;
            return c;
        }

        /**
         * Null returns false rather than throwing, so a missing holder never matches a present
         * one.
         */
        public boolean matches(Counters other) {
            if (other == null) return false;
            if (this.total != other.total) return false;
            if (this.used != other.used) return false;
            if (this.free != other.free) return false;
            if (this.errors != other.errors) return false;
            if (this.pending != other.pending) return false;
            return true;
        }

        /**
         * Unlike matches, a null argument here throws NullPointerException. Callers must check
         * first.
         */
        public void copyFrom(Counters other) {
            this.total = other.total;
            this.used = other.used;
            this.free = other.free;
            this.errors = other.errors;
            this.pending = other.pending;
        }
    }

    /**
     * Two floats, copied and compared field by field.
     */
    public static class FloatPair implements Serializable {
        public float first;
        public float second;

        public FloatPair copy() {
            FloatPair c = new FloatPair();
            c.first = this.first;
            c.second = this.second;
            return c;
        }

        public boolean matches(FloatPair other) {
            if (other == null) return false;
            // Floats are compared with !=, so a NaN never equals itself. A pair holding NaN fails
            // to match even its own copy. By the same rule, -0.0f and 0.0f count as equal.
            if (this.first != other.first) return false;
            if (this.second != other.second) return false;
            return true;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void copyFrom(FloatPair other) {
            this.first = other.first;
            this.second = other.second;
        }
    }

    /**
     * A single boolean holder with the same copy, matches and copyFrom contract as the other
     * holders.
     */
    public static class BoolFlag implements Serializable {
        public boolean enabled;

        public BoolFlag copy() {
            BoolFlag c = new BoolFlag();
            c.enabled = this.enabled;
            return c;
        }

        public boolean matches(BoolFlag other) {
            if (other == null) return false;
            if (this.enabled != other.enabled) return false;
            return true;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void copyFrom(BoolFlag other) {
            this.enabled = other.enabled;
        }
    }

    /**
     * Same shape and contract as BoolFlag, with its own field name.
     */
    public static class Marker2 implements Serializable {
        public boolean active;

        public Marker2 copy() {
            Marker2 c = new Marker2();
            c.active = this.active;
            return c;
        }

        public boolean matches(Marker2 other) {
            if (other == null) return false;
            if (this.active != other.active) return false;
            return true;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void copyFrom(Marker2 other) {
            this.active = other.active;
        }
    }

    /**
     * Holds scalars, strings, a values array and four fixed-size arrays of nested objects. copy
     * and copyFrom take each nested entry through its copy(), so no element reference is shared
     * between the two objects.
     */
    public static class DetailInfo implements Serializable {
        public byte type;
        public byte mode;
        public byte status;
        public byte level;
        public byte option;
        public byte flags;
        public byte zone;
        public byte channel;
        public String name = "";
        public String model = "";
        public String version = "";
        public String note = "";
        public long[] values = new long[8];
        public AccessoryInfo[] accessories = new AccessoryInfo[63];
        public AddCamAccount[] camAccounts = new AddCamAccount[20];
        public Header[] headers = new Header[6];
        public String[] headerNames = new String[6];

        /**
         * Every header and header name is filled, so a fresh DetailInfo has no null in those two
         * arrays. The accessories (63 slots) and camAccounts (20 slots) start all null. copy,
         * copyFrom and matches treat a null there as an empty slot.
         */
        public DetailInfo() {
            for (int _i = 0; _i < 6; _i++) {
                this.headers[_i] = new Header();
                this.headerNames[_i] = "";
            }
        }

        /**
         * Starting from new DetailInfo() means the target arrays already exist at their
         * constructor lengths. The loops below fill them by index instead of allocating new ones.
         */
        public DetailInfo copy() {
            DetailInfo c = new DetailInfo();
            c.type = this.type;
            c.mode = this.mode;
            c.status = this.status;
            c.level = this.level;
            c.option = this.option;
            c.flags = this.flags;
            c.zone = this.zone;
            c.channel = this.channel;
            // Strings are shared by reference. This is harmless because String is immutable.
            c.name = this.name;
            c.model = this.model;
            c.version = this.version;
            c.note = this.note;
            for (int _i = 0; _i < this.values.length; _i++) {
                c.values[_i] = this.values[_i];
            }
            // Each entry is taken through its own copy() rather than by reference. Null slots stay
            // null, so the empty pattern is kept position for position.
            for (int _i = 0; _i < this.accessories.length; _i++) {
                if (this.accessories[_i] != null) {
                    c.accessories[_i] = this.accessories[_i].copy();
                } else {
                    c.accessories[_i] = null;
                }
            }
            for (int _i = 0; _i < this.camAccounts.length; _i++) {
                if (this.camAccounts[_i] != null) {
                    c.camAccounts[_i] = this.camAccounts[_i].copy();
                } else {
                    c.camAccounts[_i] = null;
                }
            }
            // A null header in the source is not carried over as null. The copy keeps the blank
            // Header its constructor made, so every header slot in the result is non-null. The
            // name is copied either way.
            for (int _i = 0; _i < this.headers.length; _i++) {
                if (this.headers[_i] != null) {
                    c.headers[_i] = this.headers[_i].copy();
                }
                c.headerNames[_i] = this.headerNames[_i];
            }
            return c;
        }

        public boolean matches(DetailInfo other) {
            if (other == null) return false;
            if (this.type != other.type) return false;
            if (this.mode != other.mode) return false;
            if (this.status != other.status) return false;
            if (this.level != other.level) return false;
            if (this.option != other.option) return false;
            if (this.flags != other.flags) return false;
            if (this.zone != other.zone) return false;
            if (this.channel != other.channel) return false;
            // String fields start as "" and must stay non-null on this side: a null here throws
            // NullPointerException from equals. A null on the other side only makes the match
            // fail.
            if (!this.name.equals(other.name)) return false;
            if (!this.model.equals(other.model)) return false;
            if (!this.version.equals(other.version)) return false;
            if (!this.note.equals(other.note)) return false;
            // Loop bounds come from this object's arrays, and the other object's arrays are read
            // at the same index. If the other array is shorter, for example after a public array
            // field is replaced, this throws ArrayIndexOutOfBoundsException instead of returning
            // false. Arrays must keep the lengths given at construction.
            for (int _i = 0; _i < this.values.length; _i++) {
                if (this.values[_i] != other.values[_i]) return false;
            }
            // A null entry matches only a null entry in the same slot. A non-null entry is judged
            // by its own matches against whatever the other slot holds.
            for (int _i = 0; _i < this.accessories.length; _i++) {
                if (this.accessories[_i] != null) {
                    if (!this.accessories[_i].matches(other.accessories[_i])) return false;
                } else {
                    if (other.accessories[_i] != null) return false;
                }
            }
            for (int _i = 0; _i < this.camAccounts.length; _i++) {
                if (this.camAccounts[_i] != null) {
                    if (!this.camAccounts[_i].matches(other.camAccounts[_i])) return false;
                } else {
                    if (other.camAccounts[_i] != null) return false;
                }
            }

            return true;
        }

        /**
         * The other object must be non-null and have arrays at least as long as this one's.
         * Anything shorter throws ArrayIndexOutOfBoundsException partway through, after some
         * fields were already overwritten.
         */
        public void copyFrom(DetailInfo other) {
            this.type = other.type;
            this.mode = other.mode;
            this.status = other.status;
            this.level = other.level;
            this.option = other.option;
            this.flags = other.flags;
            this.zone = other.zone;
            this.channel = other.channel;
            this.name = other.name;
            this.model = other.model;
            this.version = other.version;
            this.note = other.note;
            // Values are written into this object's existing array, not by taking the other's
            // array. The two objects therefore never share an array, and later writes to one do
            // not show in the other.
            for (int _i = 0; _i < this.values.length; _i++) {
                this.values[_i] = other.values[_i];
            }
            for (int _i = 0; _i < this.accessories.length; _i++) {
                if (other.accessories[_i] != null) {
                    this.accessories[_i] = other.accessories[_i].copy();
                } else {
                    this.accessories[_i] = null;
                }
            }
            for (int _i = 0; _i < this.camAccounts.length; _i++) {
                if (other.camAccounts[_i] != null) {
                    this.camAccounts[_i] = other.camAccounts[_i].copy();
                } else {
                    this.camAccounts[_i] = null;
                }
            }
            // Unlike accessories and camAccounts, a null source header leaves this object's
            // existing Header in place rather than clearing it. headerNames is still overwritten,
            // so a null name in the source does become null here.
            for (int _i = 0; _i < this.headers.length; _i++) {
                if (other.headers[_i] != null) {
                    this.headers[_i] = other.headers[_i].copy();
                }
                this.headerNames[_i] = other.headerNames[_i];
            }
        }
    }

    /**
     * Only scalars and strings, so plain field assignment makes copy and copyFrom complete. No
     * array or nested object is left shared.
     */
    public static class ShortInfo implements Serializable {
        public byte type;
        public byte mode;
        public byte status;
        public byte level;
        public byte option;
        public short port;
        public String name = "";
        public String address = "";
        public String note = "";

        public ShortInfo copy() {
            ShortInfo c = new ShortInfo();
            c.type = this.type;
            c.mode = this.mode;
            c.status = this.status;
            c.level = this.level;
            c.option = this.option;
            c.name = this.name;
            c.address = this.address;
            c.note = this.note;
            c.port = this.port;
            return c;
        }

        /**
         * A null name, address or note on this side throws NullPointerException. A null on the
         * other side only fails the match.
         */
        public boolean matches(ShortInfo other) {
            if (other == null) return false;
            if (this.type != other.type) return false;
            if (this.mode != other.mode) return false;
            if (this.status != other.status) return false;
            if (this.level != other.level) return false;
            if (this.option != other.option) return false;
            if (!this.name.equals(other.name)) return false;
            if (!this.address.equals(other.address)) return false;
            if (!this.note.equals(other.note)) return false;
            if (this.port != other.port) return false;
            return true;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void copyFrom(ShortInfo other) {
            this.type = other.type;
            this.mode = other.mode;
            this.status = other.status;
            this.level = other.level;
            this.option = other.option;
            this.name = other.name;
            this.address = other.address;
            this.note = other.note;
            this.port = other.port;
        }
    }

    /**
     * Status snapshot with six slot groups. Each group's mode, start and end are copied and
     * compared as separate fields. Each group's five values live in their own array, copied
     * element by element so no array is shared.
     */
    public static class DeviceStatus implements Serializable {
        // Six repeated slots, each a mode, a start, an end and five values.
        public byte slot2Mode;
        public short slot2Start;
        public short slot2End;
        public byte slot3Mode;
        public short slot3Start;
        public short slot3End;
        public byte slot4Mode;
        public short slot4Start;
        public short slot4End;
        public byte slot5Mode;
        public short slot5Start;
        public short slot5End;
        public byte slot6Mode;
        public short slot6Start;
        public short slot6End;
        public byte type;
        public byte mode;
        public byte status;
        public short port;
        public byte armState;
        public byte alarmState;
        public byte powerState;
        public byte signalLevel;
        public byte batteryLevel;
        public short channel;
        public byte slot1Mode;
        public short slot1Start;
        public short slot1End;
        public String name = "";
        public String model = "";
        public String version = "";
        public String address = "";
        public String account = "";
        public String host = "";
        public String note = "";
        public String remark = "";
        public long[] values = new long[3];
        public byte[] slot1Values = new byte[5];
        public byte[] slot2Values = new byte[5];
        public byte[] slot3Values = new byte[5];
        public byte[] slot4Values = new byte[5];
        public byte[] slot5Values = new byte[5];
        public byte[] slot6Values = new byte[5];

        /**
         * The new instance brings its own arrays from the field initializers, and the loops copy
         * into them.
         */
        public DeviceStatus copy() {
            DeviceStatus c = new DeviceStatus();
            c.type = this.type;
            c.mode = this.mode;
            c.status = this.status;
            c.port = this.port;
            c.name = this.name;
            c.model = this.model;
            c.version = this.version;
            c.address = this.address;
            c.account = this.account;
            c.host = this.host;
            c.note = this.note;
            c.remark = this.remark;
            c.armState = this.armState;
            c.alarmState = this.alarmState;
            c.powerState = this.powerState;
            c.signalLevel = this.signalLevel;
            c.batteryLevel = this.batteryLevel;
            c.channel = this.channel;
            // The count of 3 is fixed to the length the values array is created with.
            for (int _i = 0; _i < 3; _i++) {
                c.values[_i] = this.values[_i];
            }
            c.slot1Mode = this.slot1Mode;
            c.slot1Start = this.slot1Start;
            c.slot1End = this.slot1End;
            c.slot2Mode = this.slot2Mode;
            c.slot2Start = this.slot2Start;
            c.slot2End = this.slot2End;
            c.slot3Mode = this.slot3Mode;
            c.slot3Start = this.slot3Start;
            c.slot3End = this.slot3End;
            c.slot4Mode = this.slot4Mode;
            c.slot4Start = this.slot4Start;
            c.slot4End = this.slot4End;
            c.slot5Mode = this.slot5Mode;
            c.slot5Start = this.slot5Start;
            c.slot5End = this.slot5End;
            c.slot6Mode = this.slot6Mode;
            c.slot6Start = this.slot6Start;
            c.slot6End = this.slot6End;
            for (int _i = 0; _i < 5; _i++) {
                c.slot1Values[_i] = this.slot1Values[_i];
                c.slot2Values[_i] = this.slot2Values[_i];
                c.slot3Values[_i] = this.slot3Values[_i];
                c.slot4Values[_i] = this.slot4Values[_i];
                c.slot5Values[_i] = this.slot5Values[_i];
                c.slot6Values[_i] = this.slot6Values[_i];
            }
            return c;
        }

        /**
         * Every field that copy writes is compared here. A value copy therefore always matches its
         * source unless a String field on this side is null.
         */
        public boolean matches(DeviceStatus other) {
            if (other == null) return false;
            if (this.type != other.type) return false;
            if (this.mode != other.mode) return false;
            if (this.status != other.status) return false;
            if (this.port != other.port) return false;
            if (!this.name.equals(other.name)) return false;
            if (!this.model.equals(other.model)) return false;
            if (!this.version.equals(other.version)) return false;
            if (!this.address.equals(other.address)) return false;
            if (!this.account.equals(other.account)) return false;
            if (!this.host.equals(other.host)) return false;
            if (!this.note.equals(other.note)) return false;
            if (!this.remark.equals(other.remark)) return false;
            if (this.armState != other.armState) return false;
            if (this.alarmState != other.alarmState) return false;
            if (this.powerState != other.powerState) return false;
            if (this.signalLevel != other.signalLevel) return false;
            if (this.batteryLevel != other.batteryLevel) return false;
            if (this.channel != other.channel) return false;
            for (int _i = 0; _i < 3; _i++) {
                if (this.values[_i] != other.values[_i]) return false;
            }
            if (this.slot1Mode != other.slot1Mode) return false;
            if (this.slot1Start != other.slot1Start) return false;
            if (this.slot1End != other.slot1End) return false;
            if (this.slot2Mode != other.slot2Mode) return false;
            if (this.slot2Start != other.slot2Start) return false;
            if (this.slot2End != other.slot2End) return false;
            if (this.slot3Mode != other.slot3Mode) return false;
            if (this.slot3Start != other.slot3Start) return false;
            if (this.slot3End != other.slot3End) return false;
            if (this.slot4Mode != other.slot4Mode) return false;
            if (this.slot4Start != other.slot4Start) return false;
            if (this.slot4End != other.slot4End) return false;
            if (this.slot5Mode != other.slot5Mode) return false;
            if (this.slot5Start != other.slot5Start) return false;
            if (this.slot5End != other.slot5End) return false;
            if (this.slot6Mode != other.slot6Mode) return false;
            if (this.slot6Start != other.slot6Start) return false;
            if (this.slot6End != other.slot6End) return false;
            for (int _i = 0; _i < 5; _i++) {
                if (this.slot1Values[_i] != other.slot1Values[_i]) return false;
                if (this.slot2Values[_i] != other.slot2Values[_i]) return false;
                if (this.slot3Values[_i] != other.slot3Values[_i]) return false;
                if (this.slot4Values[_i] != other.slot4Values[_i]) return false;
                if (this.slot5Values[_i] != other.slot5Values[_i]) return false;
                if (this.slot6Values[_i] != other.slot6Values[_i]) return false;
            }

            return true;
        }

        /**
         * Overwrites in place and reuses this object's arrays. A null argument throws
         * NullPointerException before anything is changed.
         */
        public void copyFrom(DeviceStatus other) {
            this.type = other.type;
            this.mode = other.mode;
            this.status = other.status;
            this.port = other.port;
            this.name = other.name;
            this.model = other.model;
            this.version = other.version;
            this.address = other.address;
            this.account = other.account;
            this.host = other.host;
            this.note = other.note;
            this.remark = other.remark;
            this.armState = other.armState;
            this.alarmState = other.alarmState;
            this.powerState = other.powerState;
            this.signalLevel = other.signalLevel;
            this.batteryLevel = other.batteryLevel;
            this.channel = other.channel;
            for (int _i = 0; _i < 3; _i++) {
                this.values[_i] = other.values[_i];
            }
            this.slot1Mode = other.slot1Mode;
            this.slot1Start = other.slot1Start;
            this.slot1End = other.slot1End;
            this.slot2Mode = other.slot2Mode;
            this.slot2Start = other.slot2Start;
            this.slot2End = other.slot2End;
            this.slot3Mode = other.slot3Mode;
            this.slot3Start = other.slot3Start;
            this.slot3End = other.slot3End;
            this.slot4Mode = other.slot4Mode;
            this.slot4Start = other.slot4Start;
            this.slot4End = other.slot4End;
            this.slot5Mode = other.slot5Mode;
            this.slot5Start = other.slot5Start;
            this.slot5End = other.slot5End;
            this.slot6Mode = other.slot6Mode;
            this.slot6Start = other.slot6Start;
            this.slot6End = other.slot6End;
            for (int _i = 0; _i < 5; _i++) {
                this.slot1Values[_i] = other.slot1Values[_i];
                this.slot2Values[_i] = other.slot2Values[_i];
                this.slot3Values[_i] = other.slot3Values[_i];
                this.slot4Values[_i] = other.slot4Values[_i];
                this.slot5Values[_i] = other.slot5Values[_i];
                this.slot6Values[_i] = other.slot6Values[_i];
            }
        }
    }

    /**
     * Like DeviceStatus, but each slot also carries a long time. values holds 8 entries rather
     * than 3, and there is an extra selected byte.
     */
    public static class ChannelConfig implements Serializable {
        // Six repeated slots, each a mode, a start, an end, five values and a time.
        public short slot1End;
        public long slot1Time;
        public byte slot2Mode;
        public short slot2Start;
        public short slot2End;
        public long slot2Time;
        public byte slot3Mode;
        public short slot3Start;
        public short slot3End;
        public long slot3Time;
        public byte slot4Mode;
        public short slot4Start;
        public short slot4End;
        public long slot4Time;
        public byte slot5Mode;
        public short slot5Start;
        public short slot5End;
        public long slot5Time;
        public byte slot6Mode;
        public short slot6Start;
        public short slot6End;
        public long slot6Time;
        public byte type;
        public byte mode;
        public byte status;
        public short port;
        public byte reserved;
        public byte armState;
        public byte alarmState;
        public byte powerState;
        public byte signalLevel;
        public byte batteryLevel;
        public byte slot1Mode;
        public short slot1Start;
        public long[] values = new long[8];
        /**
         * Starts at -1, not 0. A fresh config and one whose selected is 0 differ under matches.
         */
        public byte selected = -1;
        public String name = "";
        public String model = "";
        public String version = "";
        public String address = "";
        public String account = "";
        public String host = "";
        public String note = "";
        public String remark = "";
        public byte[] slot1Values = new byte[5];
        public byte[] slot2Values = new byte[5];
        public byte[] slot3Values = new byte[5];
        public byte[] slot4Values = new byte[5];
        public byte[] slot5Values = new byte[5];
        public byte[] slot6Values = new byte[5];

        /**
         * All eight values and all five entries of each slot array are copied into arrays the new
         * instance already holds.
         */
        public ChannelConfig copy() {
            ChannelConfig c = new ChannelConfig();
            c.type = this.type;
            c.mode = this.mode;
            c.status = this.status;
            c.port = this.port;
            // Both counts are fixed, 8 here and 5 for the slot arrays, rather than taken from the
            // arrays. A replaced array of another length breaks copy, copyFrom and matches alike.
            for (int _i = 0; _i < 8; _i++) {
                c.values[_i] = this.values[_i];
            }
            c.selected = this.selected;
            c.name = this.name;
            c.model = this.model;
            c.version = this.version;
            c.address = this.address;
            c.account = this.account;
            c.host = this.host;
            c.note = this.note;
            c.remark = this.remark;
            c.armState = this.armState;
            c.alarmState = this.alarmState;
            c.powerState = this.powerState;
            c.signalLevel = this.signalLevel;
            c.batteryLevel = this.batteryLevel;
            c.slot1Mode = this.slot1Mode;
            c.slot1Start = this.slot1Start;
            c.slot1End = this.slot1End;
            c.slot1Time = this.slot1Time;
            c.slot2Mode = this.slot2Mode;
            c.slot2Start = this.slot2Start;
            c.slot2End = this.slot2End;
            c.slot2Time = this.slot2Time;
            c.slot3Mode = this.slot3Mode;
            c.slot3Start = this.slot3Start;
            c.slot3End = this.slot3End;
            c.slot3Time = this.slot3Time;
            c.slot4Mode = this.slot4Mode;
            c.slot4Start = this.slot4Start;
            c.slot4End = this.slot4End;
            c.slot4Time = this.slot4Time;
            c.slot5Mode = this.slot5Mode;
            c.slot5Start = this.slot5Start;
            c.slot5End = this.slot5End;
            c.slot5Time = this.slot5Time;
            c.slot6Mode = this.slot6Mode;
            c.slot6Start = this.slot6Start;
            c.slot6End = this.slot6End;
            c.slot6Time = this.slot6Time;
            for (int _i = 0; _i < 5; _i++) {
                c.slot1Values[_i] = this.slot1Values[_i];
                c.slot2Values[_i] = this.slot2Values[_i];
                c.slot3Values[_i] = this.slot3Values[_i];
                c.slot4Values[_i] = this.slot4Values[_i];
                c.slot5Values[_i] = this.slot5Values[_i];
                c.slot6Values[_i] = this.slot6Values[_i];
            }
            return c;
        }

        public boolean matches(ChannelConfig other) {
            if (other == null) return false;
            if (this.type != other.type) return false;
            if (this.mode != other.mode) return false;
            if (this.status != other.status) return false;
            if (this.port != other.port) return false;
            // Checks stop at the first difference, so their order affects only cost, not the
            // result.
            for (int _i = 0; _i < 8; _i++) {
                if (this.values[_i] != other.values[_i]) return false;
            }

            if (this.selected != other.selected) return false;
            if (!this.name.equals(other.name)) return false;
            if (!this.model.equals(other.model)) return false;
            if (!this.version.equals(other.version)) return false;
            if (!this.address.equals(other.address)) return false;
            if (!this.account.equals(other.account)) return false;
            if (!this.host.equals(other.host)) return false;
            if (!this.note.equals(other.note)) return false;
            if (!this.remark.equals(other.remark)) return false;
            if (this.armState != other.armState) return false;
            if (this.alarmState != other.alarmState) return false;
            if (this.powerState != other.powerState) return false;
            if (this.signalLevel != other.signalLevel) return false;
            if (this.batteryLevel != other.batteryLevel) return false;
            if (this.slot1Mode != other.slot1Mode) return false;
            if (this.slot1Start != other.slot1Start) return false;
            if (this.slot1End != other.slot1End) return false;
            if (this.slot1Time != other.slot1Time) return false;
            if (this.slot2Mode != other.slot2Mode) return false;
            if (this.slot2Start != other.slot2Start) return false;
            if (this.slot2End != other.slot2End) return false;
            if (this.slot2Time != other.slot2Time) return false;
            if (this.slot3Mode != other.slot3Mode) return false;
            if (this.slot3Start != other.slot3Start) return false;
            if (this.slot3End != other.slot3End) return false;
            if (this.slot3Time != other.slot3Time) return false;
            if (this.slot4Mode != other.slot4Mode) return false;
            if (this.slot4Start != other.slot4Start) return false;
            if (this.slot4End != other.slot4End) return false;
            if (this.slot4Time != other.slot4Time) return false;
            if (this.slot5Mode != other.slot5Mode) return false;
            if (this.slot5Start != other.slot5Start) return false;
            if (this.slot5End != other.slot5End) return false;
            if (this.slot5Time != other.slot5Time) return false;
            if (this.slot6Mode != other.slot6Mode) return false;
            if (this.slot6Start != other.slot6Start) return false;
            if (this.slot6End != other.slot6End) return false;
            if (this.slot6Time != other.slot6Time) return false;
            for (int _i = 0; _i < 5; _i++) {
                if (this.slot1Values[_i] != other.slot1Values[_i]) return false;
                if (this.slot2Values[_i] != other.slot2Values[_i]) return false;
                if (this.slot3Values[_i] != other.slot3Values[_i]) return false;
                if (this.slot4Values[_i] != other.slot4Values[_i]) return false;
                if (this.slot5Values[_i] != other.slot5Values[_i]) return false;
                if (this.slot6Values[_i] != other.slot6Values[_i]) return false;
            }

            return true;
        }

        /**
         * A null argument throws NullPointerException before any field is changed, since the first
         * statement reads from it.
         */
        public void copyFrom(ChannelConfig other) {
            this.type = other.type;
            this.mode = other.mode;
            this.status = other.status;
            this.port = other.port;
            for (int _i = 0; _i < 8; _i++) {
                this.values[_i] = other.values[_i];
            }
            this.selected = other.selected;
            this.name = other.name;
            this.model = other.model;
            this.version = other.version;
            this.address = other.address;
            this.account = other.account;
            this.host = other.host;
            this.note = other.note;
            this.remark = other.remark;
            this.armState = other.armState;
            this.alarmState = other.alarmState;
            this.powerState = other.powerState;
            this.signalLevel = other.signalLevel;
            this.batteryLevel = other.batteryLevel;
            this.slot1Mode = other.slot1Mode;
            this.slot1Start = other.slot1Start;
            this.slot1End = other.slot1End;
            this.slot1Time = other.slot1Time;
            this.slot2Mode = other.slot2Mode;
            this.slot2Start = other.slot2Start;
            this.slot2End = other.slot2End;
            this.slot2Time = other.slot2Time;
            this.slot3Mode = other.slot3Mode;
            this.slot3Start = other.slot3Start;
            this.slot3End = other.slot3End;
            this.slot3Time = other.slot3Time;
            this.slot4Mode = other.slot4Mode;
            this.slot4Start = other.slot4Start;
            this.slot4End = other.slot4End;
            this.slot4Time = other.slot4Time;
            this.slot5Mode = other.slot5Mode;
            this.slot5Start = other.slot5Start;
            this.slot5End = other.slot5End;
            this.slot5Time = other.slot5Time;
            this.slot6Mode = other.slot6Mode;
            this.slot6Start = other.slot6Start;
            this.slot6End = other.slot6End;
            this.slot6Time = other.slot6Time;
            for (int _i = 0; _i < 5; _i++) {
                this.slot1Values[_i] = other.slot1Values[_i];
                this.slot2Values[_i] = other.slot2Values[_i];
                this.slot3Values[_i] = other.slot3Values[_i];
                this.slot4Values[_i] = other.slot4Values[_i];
                this.slot5Values[_i] = other.slot5Values[_i];
                this.slot6Values[_i] = other.slot6Values[_i];
            }
        }
    }

    /**
     * Five scalar fields with copy and copyFrom only. It has no matches method, so comparing two
     * instances needs the fields checked directly.
     */
    public static class Attributes implements Serializable {
        public byte type;
        public byte mode;
        public int value;
        public byte status;
        public byte level;

        public Attributes copy() {
            Attributes c = new Attributes();
            c.type = this.type;
            c.mode = this.mode;
            c.value = this.value;
            c.status = this.status;
            c.level = this.level;
            return c;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void copyFrom(Attributes other) {
            this.type = other.type;
            this.mode = other.mode;
            this.value = other.value;
            this.status = other.status;
            this.level = other.level;
        }
    }

}
