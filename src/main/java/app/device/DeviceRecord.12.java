package app.device;

import java.io.Serializable;
import java.util.Date;

/**
 * 设备记录的数据模型（可序列化）。
 * 各子结构都提供 clone()（复制）、isSame()（逐字段比较）和 copyFrom()（赋值）。
 */
public class DeviceRecord implements Serializable {
    public byte kind;
    public byte level;
    public String label;
    public String name;
    public long sequence;
    public short code;
    public long serial;
    public byte channel;
    public byte group;
    public short subCode;
    public int counter;
    public byte mode;
    public byte state;
    public byte slot;
    public byte option;
    public byte grade;
    public byte rank;
    public byte phase;
    public byte style;
    public byte scale;
    public byte tier;
    public short range;
    public byte status;
    public byte[] reserved = new byte[10];
    public byte[] payload = new byte[13];
    public Date timestamp = new Date();
    public String note = "";
    public double ratioA = 0.0;
    public double ratioB = 0.0;
    /**
     * The nested structures below start out null, and nothing in this class assigns them.
     */
    public BasicInfo basicInfo;
    public LinkInfo linkInfo;
    public StateInfo stateInfo;
    public NetworkInfo networkInfo;
    public DeviceInfo deviceInfo;
    public GroupInfo groupInfo;
    public Extra extra;
    public EventInfo eventInfo;
    public CalibrationData calibrationData;
    public AvatarData avatarData;
    public FeatureInfo featureInfo;
    public AuxiliaryInfo auxiliaryInfo;
    public EntryInfo entryInfo;
    public ExtraRecord extraRecord;
    public Counters counters;
    public FloatPair floatPair;
    public Marker2 marker;
    public SwitchFlag switchFlag;
    public String deviceName;
    public byte priority;
    public byte weight;
    public short interval;
    public byte unit;
    public String version;
    public String remark;
    public int total;

    /**
     * clone, isSame and copyFrom each list every field by hand, so a new field has to be added to
     * all three.
     */
    public static class EntryInfo implements Serializable {
        public short code;
        public short number;
        public short startValue;
        public short endValue;
        public byte kind;
        public short interval;
        public byte mode;
        public byte state;
        public String name = "";
        public String remark = "";

        public EntryInfo () {
        }

        public EntryInfo clone() {
            EntryInfo copy = new EntryInfo();
            copy.code = this.code;
            copy.number = this.number;
            copy.startValue = this.startValue;
            copy.endValue = this.endValue;
            copy.name = this.name;
            copy.kind = this.kind;
            copy.interval = this.interval;
            copy.mode = this.mode;
            copy.state = this.state;
            copy.remark = this.remark;
            return copy;
        }

        /**
         * name and remark call equals on this object, so they must be non-null here. A null on the
         * other side just gives false.
         */
        public boolean isSame(EntryInfo other) {
            if (other == null) {
                return false;
            }

            if (this.code != other.code) {
                return false;
            }
            if (this.number != other.number) {
                return false;
            }
            if (this.startValue != other.startValue) {
                return false;
            }
            if (this.endValue != other.endValue) {
                return false;
            }
            if (this.name.equals(other.name) == false) {
                return false;
            }
            if (this.kind != other.kind) {
                return false;
            }
            if (this.interval != other.interval) {
                return false;
            }
            if (this.mode != other.mode) {
                return false;
            }
            if (this.state != other.state) {
                return false;
            }
            if (this.remark.equals(other.remark) == false) {
                return false;
            }
            return true;
        }

        /**
         * param must be non-null. Strings are shared by reference; since String is immutable,
         * neither object can change the other's text.
         */
        public void copyFrom(final EntryInfo param) {
            this.code = param.code;
            this.number = param.number;
            this.startValue = param.startValue;
            this.endValue = param.endValue;
            this.name = param.name;
            this.kind = param.kind;
            this.interval = param.interval;
            this.mode = param.mode;
            this.state = param.state;
            this.remark = param.remark;
        }
    }

    public static class CalibrationData implements Serializable {
        public byte kind;
        public byte mode;
        public short code;
        public String name = "";
        public String label = "";
        public String alias = "";
        public String remark = "";
        public boolean enabled = false;
        public String note = "";
        public String detail = "";
        public String extra = "";

        public CalibrationData () {
        }

        /**
         * enabled is copied even though isSame ignores it, so a clone always compares as the same.
         */
        public CalibrationData clone() {
            CalibrationData copy = new CalibrationData();
            copy.kind = this.kind;
            copy.mode = this.mode;
            copy.name = this.name;
            copy.label = this.label;
            copy.alias = this.alias;
            copy.code = this.code;
            copy.remark = this.remark;
            copy.enabled = this.enabled;
            copy.note = this.note;
            copy.detail = this.detail;
            copy.extra = this.extra;
            return copy;
        }

        // enabled 不参与比较
        public boolean isSame(CalibrationData other) {
            if (other == null) {
                return false;
            }

            if (this.kind != other.kind) {
                return false;
            }
            if (this.mode != other.mode) {
                return false;
            }
            // These four strings are compared null-tolerantly. note, detail and extra below call
            // equals on this object, so those three must be non-null here.
            if (this.name == null ? other.name != null : !this.name.equals(other.name)) {
                return false;
            }
            if (this.label == null ? other.label != null : !this.label.equals(other.label)) {
                return false;
            }
            if (this.alias == null ? other.alias != null : !this.alias.equals(other.alias)) {
                return false;
            }
            if (this.code != other.code) {
                return false;
            }
            if (this.remark == null ? other.remark != null : !this.remark.equals(other.remark)) {
                return false;
            }
            if (this.note.equals(other.note) == false) {
                return false;
            }
            if (this.detail.equals(other.detail) == false) {
                return false;
            }
            if (this.extra.equals(other.extra) == false) {
                return false;
            }

            return true;
        }

        public void copyFrom(final CalibrationData param) {
            this.kind = param.kind;
            this.mode = param.mode;
            this.name = param.name;
            this.label = param.label;
            this.alias = param.alias;
            this.code = param.code;
            this.remark = param.remark;
            this.enabled = param.enabled;
            this.note = param.note;
            this.detail = param.detail;
            this.extra = param.extra;
        }
    }

    /**
     * Fixed loop bounds in clone, isSame and copyFrom depend on each flag array having 5 entries
     * and numbers having 3. Shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    public static class AvatarData implements Serializable {
        public short interval;
        public byte volume;
        public byte brightness;
        public byte contrast;
        public byte sensitivity;
        public byte quality;
        public int counter;
        public byte option;
        public byte flag;
        public byte status;
        public byte grade;
        public byte rank;
        public byte phase;
        public byte style;
        public byte tier;
        public short groupOneFrom;
        public short groupOneTo;
        public short groupTwoFrom;
        public short groupTwoTo;
        public short groupThreeFrom;
        public short groupThreeTo;
        public short groupFourFrom;
        public short groupFourTo;
        public byte kind;
        public byte mode;
        public byte state;
        public short groupFiveFrom;
        public byte level;
        public short groupFiveTo;
        public byte channel;
        public byte group;
        public long serial;
        public short groupSixFrom;
        public short groupSixTo;
        public byte slot;
        public byte position;
        public byte priority;
        public short startValue;
        public short endValue;
        public byte scale;
        public byte unit;
        public byte format;
        public byte layout;
        public byte order;
        public String name = "";
        public String label = "";
        public String alias = "";
        public String remark = "";
        public String note = "";
        // 六组数据：序号（默认 -1）、两个 short 值、5 字节标志
        public byte groupOneIndex = -1;
        public byte groupTwoIndex = -1;
        public byte groupThreeIndex = -1;
        public byte[] groupOneFlags = new byte[5];
        public byte[] groupTwoFlags = new byte[5];
        public byte[] groupThreeFlags = new byte[5];
        public byte groupFourIndex = -1;
        public byte groupFiveIndex = -1;
        public byte groupSixIndex = -1;
        public byte[] groupFourFlags = new byte[5];
        public byte[] groupFiveFlags = new byte[5];
        public byte[] groupSixFlags = new byte[5];
        public String[] numbers;
        public com.box.satrizon.netservice.AccessoryInfo[] accessories;
        public com.box.satrizon.netservice.AddCamAccount[] camAccounts;

        /**
         * This form leaves accessories and camAccounts null.
         */
        public AvatarData () {
            this(false);
        }

        // withLists 为 true 时分配两个列表数组
        public AvatarData (boolean withLists) {
            // All 3 entries start as "0", so isSame can call equals on them without a null check.
            String[] ss = new String[3];
            this.numbers = ss;
            ss[0] = "0";
            ss[1] = "0";
            ss[2] = "0";
            if (withLists) {
                // Both lists are allocated together, with 63 and 20 slots, and every slot starts
                // null.
                this.accessories = new com.box.satrizon.netservice.AccessoryInfo[63];
                this.camAccounts = new com.box.satrizon.netservice.AddCamAccount[20];
            }
        }

        public AvatarData clone() {
            AvatarData w;
            // 有列表时复制品也分配列表
            if (this.accessories != null) {
                // Only accessories decides whether w gets lists; camAccounts is assumed to be null
                // or set along with it.
                w = new AvatarData(true);
            }
            else {
                w = new AvatarData(false);
            }
            w.kind = this.kind;
            w.mode = this.mode;
            w.state = this.state;
            w.level = this.level;
            w.channel = this.channel;
            w.group = this.group;
            w.serial = this.serial;
            w.name = this.name;
            w.label = this.label;
            w.alias = this.alias;
            w.remark = this.remark;
            w.note = this.note;
            w.slot = this.slot;
            w.position = this.position;
            w.priority = this.priority;
            w.startValue = this.startValue;
            w.endValue = this.endValue;
            w.scale = this.scale;
            w.unit = this.unit;
            w.format = this.format;
            w.layout = this.layout;
            w.order = this.order;
            w.interval = this.interval;
            w.volume = this.volume;
            w.brightness = this.brightness;
            w.contrast = this.contrast;
            w.sensitivity = this.sensitivity;
            w.quality = this.quality;
            w.counter = this.counter;
            w.option = this.option;
            w.flag = this.flag;
            w.status = this.status;
            w.grade = this.grade;
            w.rank = this.rank;
            w.phase = this.phase;
            w.style = this.style;
            w.tier = this.tier;
            w.groupOneIndex = this.groupOneIndex;
            w.groupOneFrom = this.groupOneFrom;
            w.groupOneTo = this.groupOneTo;
            w.groupTwoIndex = this.groupTwoIndex;
            w.groupTwoFrom = this.groupTwoFrom;
            w.groupTwoTo = this.groupTwoTo;
            w.groupThreeIndex = this.groupThreeIndex;
            w.groupThreeFrom = this.groupThreeFrom;
            w.groupThreeTo = this.groupThreeTo;
            w.groupFourIndex = this.groupFourIndex;
            w.groupFourFrom = this.groupFourFrom;
            w.groupFourTo = this.groupFourTo;
            w.groupFiveIndex = this.groupFiveIndex;
            w.groupFiveFrom = this.groupFiveFrom;
            w.groupFiveTo = this.groupFiveTo;
            w.groupSixIndex = this.groupSixIndex;
            w.groupSixFrom = this.groupSixFrom;
            w.groupSixTo = this.groupSixTo;
            // Flags are copied element by element into w's own arrays, so the clone does not share
            // them with this object.
            for (int i = 0; i < 5; ++i) {
                w.groupOneFlags[i] = this.groupOneFlags[i];
                w.groupTwoFlags[i] = this.groupTwoFlags[i];
                w.groupThreeFlags[i] = this.groupThreeFlags[i];
                w.groupFourFlags[i] = this.groupFourFlags[i];
                w.groupFiveFlags[i] = this.groupFiveFlags[i];
                w.groupSixFlags[i] = this.groupSixFlags[i];
            }
            // w gets its own array, but the String elements are shared.
            for (int i = 0; i < 3; ++i) {
                w.numbers[i] = this.numbers[i];
            }
            // Each slot is cloned into w's 63-slot array, so this.accessories must not be longer
            // than 63.
            if (this.accessories != null) {
                for (int i = 0; i < this.accessories.length; ++i) {
                    if (this.accessories[i] != null) {
                        w.accessories[i] = this.accessories[i].clone();
                    }
                    else {
                        w.accessories[i] = null;
                    }
                }
            }
            // This writes into w.camAccounts, which exists only when accessories was non-null
            // above. The two lists must be null together or set together.
            if (this.camAccounts != null) {
                for (int i = 0; i < this.camAccounts.length; ++i) {
                    if (this.camAccounts[i] != null) {
                        w.camAccounts[i] = this.camAccounts[i].clone();
                    }
                    else {
                        w.camAccounts[i] = null;
                    }
                }
            }
            return w;
        }

        /**
         * other must be non-null to compare. When both objects have lists, the loop bounds come
         * from this side, so other's lists must be at least as long.
         */
        public boolean isSame(AvatarData other) {
            if (other == null) {
                return false;
            }

            if (this.kind != other.kind) {
                return false;
            }
            if (this.mode != other.mode) {
                return false;
            }
            if (this.state != other.state) {
                return false;
            }
            if (this.level != other.level) {
                return false;
            }
            if (this.channel != other.channel) {
                return false;
            }
            if (this.group != other.group) {
                return false;
            }
            if (this.serial != other.serial) {
                return false;
            }
            if (this.name.equals(other.name) == false) {
                return false;
            }
            if (this.label.equals(other.label) == false) {
                return false;
            }
            if (this.alias.equals(other.alias) == false) {
                return false;
            }
            if (this.remark.equals(other.remark) == false) {
                return false;
            }
            if (this.note.equals(other.note) == false) {
                return false;
            }
            if (this.slot != other.slot) {
                return false;
            }
            if (this.position != other.position) {
                return false;
            }
            if (this.priority != other.priority) {
                return false;
            }
            if (this.startValue != other.startValue) {
                return false;
            }
            if (this.endValue != other.endValue) {
                return false;
            }
            if (this.scale != other.scale) {
                return false;
            }
            if (this.unit != other.unit) {
                return false;
            }
            if (this.format != other.format) {
                return false;
            }
            if (this.layout != other.layout) {
                return false;
            }
            if (this.order != other.order) {
                return false;
            }
            if (this.interval != other.interval) {
                return false;
            }
            if (this.volume != other.volume) {
                return false;
            }
            if (this.brightness != other.brightness) {
                return false;
            }
            if (this.contrast != other.contrast) {
                return false;
            }
            if (this.sensitivity != other.sensitivity) {
                return false;
            }
            if (this.quality != other.quality) {
                return false;
            }
            if (this.counter != other.counter) {
                return false;
            }
            if (this.option != other.option) {
                return false;
            }
            if (this.flag != other.flag) {
                return false;
            }
            if (this.status != other.status) {
                return false;
            }
            if (this.grade != other.grade) {
                return false;
            }
            if (this.rank != other.rank) {
                return false;
            }
            if (this.phase != other.phase) {
                return false;
            }
            if (this.style != other.style) {
                return false;
            }
            if (this.tier != other.tier) {
                return false;
            }
            if (this.groupOneIndex != other.groupOneIndex) {
                return false;
            }
            if (this.groupOneFrom != other.groupOneFrom) {
                return false;
            }
            if (this.groupOneTo != other.groupOneTo) {
                return false;
            }
            if (this.groupTwoIndex != other.groupTwoIndex) {
                return false;
            }
            if (this.groupTwoFrom != other.groupTwoFrom) {
                return false;
            }
            if (this.groupTwoTo != other.groupTwoTo) {
                return false;
            }
            if (this.groupThreeIndex != other.groupThreeIndex) {
                return false;
            }
            if (this.groupThreeFrom != other.groupThreeFrom) {
                return false;
            }
            if (this.groupThreeTo != other.groupThreeTo) {
                return false;
            }
            if (this.groupFourIndex != other.groupFourIndex) {
                return false;
            }
            if (this.groupFourFrom != other.groupFourFrom) {
                return false;
            }
            if (this.groupFourTo != other.groupFourTo) {
                return false;
            }
            if (this.groupFiveIndex != other.groupFiveIndex) {
                return false;
            }
            if (this.groupFiveFrom != other.groupFiveFrom) {
                return false;
            }
            if (this.groupFiveTo != other.groupFiveTo) {
                return false;
            }
            if (this.groupSixIndex != other.groupSixIndex) {
                return false;
            }
            if (this.groupSixFrom != other.groupSixFrom) {
                return false;
            }
            if (this.groupSixTo != other.groupSixTo) {
                return false;
            }
            for (int i = 0; i < 5; ++i) {
                if (this.groupOneFlags[i] != other.groupOneFlags[i]) {
                    return false;
                }
                if (this.groupTwoFlags[i] != other.groupTwoFlags[i]) {
                    return false;
                }
                if (this.groupThreeFlags[i] != other.groupThreeFlags[i]) {
                    return false;
                }
                if (this.groupFourFlags[i] != other.groupFourFlags[i]) {
                    return false;
                }
                if (this.groupFiveFlags[i] != other.groupFiveFlags[i]) {
                    return false;
                }
                if (this.groupSixFlags[i] != other.groupSixFlags[i]) {
                    return false;
                }
            }
            // equals is called on this object's entries, so they must be non-null. A null entry in
            // other gives false.
            for (int i = 0; i < 3; ++i) {
                if (this.numbers[i].equals(other.numbers[i]) == false) {
                    return false;
                }
            }
            // The lists match only when both are null, or both are present and agree slot by slot.
            // A null slot matches only a null slot.
            if (this.accessories != null && other.accessories != null) {
                for (int i = 0; i < this.accessories.length; ++i) {
                    if (this.accessories[i] != null) {
                        if (this.accessories[i].isSame(other.accessories[i]) == false) {
                            return false;
                        }
                    }
                    else if (other.accessories[i] != null) {
                        return false;
                    }
                }
            }
            else {
                if (this.accessories != null && other.accessories == null) {
                    return false;
                }
                if (this.accessories == null && other.accessories != null) {
                    return false;
                }
            }
            if (this.camAccounts != null && other.camAccounts != null) {
                for (int i = 0; i < this.camAccounts.length; ++i) {
                    if (this.camAccounts[i] != null) {
                        if (this.camAccounts[i].isSame(other.camAccounts[i]) == false) {
                            return false;
                        }
                    }
                    else if (other.camAccounts[i] != null) {
                        return false;
                    }
                }
            }
            else {
                if (this.camAccounts != null && other.camAccounts == null) {
                    return false;
                }
                if (this.camAccounts == null && other.camAccounts != null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * copyFrom never allocates the lists. If this object was built without them, param's lists
         * are ignored; if param has none, this object keeps its current slots.
         */
        public void copyFrom(final AvatarData param) {
            this.kind = param.kind;
            this.mode = param.mode;
            this.state = param.state;
            this.level = param.level;
            this.channel = param.channel;
            this.group = param.group;
            this.serial = param.serial;
            this.name = param.name;
            this.label = param.label;
            this.alias = param.alias;
            this.remark = param.remark;
            this.note = param.note;
            this.slot = param.slot;
            this.position = param.position;
            this.priority = param.priority;
            this.startValue = param.startValue;
            this.endValue = param.endValue;
            this.scale = param.scale;
            this.unit = param.unit;
            this.format = param.format;
            this.layout = param.layout;
            this.order = param.order;
            this.interval = param.interval;
            this.volume = param.volume;
            this.brightness = param.brightness;
            this.contrast = param.contrast;
            this.sensitivity = param.sensitivity;
            this.quality = param.quality;
            this.counter = param.counter;
            this.option = param.option;
            this.flag = param.flag;
            this.status = param.status;
            this.grade = param.grade;
            this.rank = param.rank;
            this.phase = param.phase;
            this.style = param.style;
            this.tier = param.tier;
            this.groupOneIndex = param.groupOneIndex;
            this.groupOneFrom = param.groupOneFrom;
            this.groupOneTo = param.groupOneTo;
            this.groupTwoIndex = param.groupTwoIndex;
            this.groupTwoFrom = param.groupTwoFrom;
            this.groupTwoTo = param.groupTwoTo;
            this.groupThreeIndex = param.groupThreeIndex;
            this.groupThreeFrom = param.groupThreeFrom;
            this.groupThreeTo = param.groupThreeTo;
            this.groupFourIndex = param.groupFourIndex;
            this.groupFourFrom = param.groupFourFrom;
            this.groupFourTo = param.groupFourTo;
            this.groupFiveIndex = param.groupFiveIndex;
            this.groupFiveFrom = param.groupFiveFrom;
            this.groupFiveTo = param.groupFiveTo;
            this.groupSixIndex = param.groupSixIndex;
            this.groupSixFrom = param.groupSixFrom;
            this.groupSixTo = param.groupSixTo;
            // This writes into this object's existing flag arrays rather than taking param's, so
            // the two stay independent.
            for (int i = 0; i < 5; ++i) {
                this.groupOneFlags[i] = param.groupOneFlags[i];
                this.groupTwoFlags[i] = param.groupTwoFlags[i];
                this.groupThreeFlags[i] = param.groupThreeFlags[i];
                this.groupFourFlags[i] = param.groupFourFlags[i];
                this.groupFiveFlags[i] = param.groupFiveFlags[i];
                this.groupSixFlags[i] = param.groupSixFlags[i];
            }
            for (int i = 0; i < 3; ++i) {
                this.numbers[i] = param.numbers[i];
            }
            // When both lists exist, each slot becomes a clone of param's slot or null. The loop
            // runs over this side's length, so param's array must be at least as long.
            if (this.accessories != null && param.accessories != null) {
                for (int i = 0; i < this.accessories.length; ++i) {
                    if (param.accessories[i] != null) {
                        this.accessories[i] = param.accessories[i].clone();
                    }
                    else {
                        this.accessories[i] = null;
                    }
                }
            }
            if (this.camAccounts != null && param.camAccounts != null) {
                for (int i = 0; i < this.camAccounts.length; ++i) {
                    if (param.camAccounts[i] != null) {
                        this.camAccounts[i] = param.camAccounts[i].clone();
                    }
                    else {
                        this.camAccounts[i] = null;
                    }
                }
            }
        }
    }

    public static class AuxiliaryInfo implements Serializable {
        public String name = "";
        public String label = "";
        public byte kind;
        public byte mode;
        public byte state;
        public byte level;
        public byte option;
        public String remark = "";
        public short code;
        public boolean enabled;
        public byte channel;
        public byte group;
        public byte slot;
        public long startStamp;
        public long endStamp;
        public short interval;
        public byte status;
        public byte flag;
        public byte[] extras = new byte[11];

        public AuxiliaryInfo () {
        }

        public AuxiliaryInfo clone() {
            AuxiliaryInfo copy = new AuxiliaryInfo();
            copy.name = this.name;
            copy.label = this.label;
            copy.kind = this.kind;
            copy.mode = this.mode;
            copy.state = this.state;
            copy.level = this.level;
            copy.option = this.option;
            copy.remark = this.remark;
            copy.code = this.code;
            copy.enabled = this.enabled;
            copy.channel = this.channel;
            copy.group = this.group;
            copy.slot = this.slot;
            copy.startStamp = this.startStamp;
            copy.endStamp = this.endStamp;
            copy.interval = this.interval;
            copy.status = this.status;
            copy.flag = this.flag;
            // copy.extras is a fresh 11-entry array, so this.extras must not be longer than 11.
            for (int i = 0; i < this.extras.length; ++i) {
                copy.extras[i] = this.extras[i];
            }
            return copy;
        }

        public boolean isSame(AuxiliaryInfo other) {
            if (other == null) {
                return false;
            }

            if (this.name.equals(other.name) == false) {
                return false;
            }
            if (this.label.equals(other.label) == false) {
                return false;
            }
            if (this.kind != other.kind) {
                return false;
            }
            if (this.mode != other.mode) {
                return false;
            }
            if (this.state != other.state) {
                return false;
            }
            if (this.level != other.level) {
                return false;
            }
            if (this.option != other.option) {
                return false;
            }
            if (this.remark.equals(other.remark) == false) {
                return false;
            }
            if (this.code != other.code) {
                return false;
            }
            if (this.enabled != other.enabled) {
                return false;
            }
            if (this.channel != other.channel) {
                return false;
            }
            if (this.group != other.group) {
                return false;
            }
            if (this.slot != other.slot) {
                return false;
            }
            if (this.startStamp != other.startStamp) {
                return false;
            }
            if (this.endStamp != other.endStamp) {
                return false;
            }
            if (this.interval != other.interval) {
                return false;
            }
            if (this.status != other.status) {
                return false;
            }
            if (this.flag != other.flag) {
                return false;
            }
            // The loop bound comes from this.extras, so other.extras must be at least as long.
            for (int i = 0; i < this.extras.length; ++i) {
                if (this.extras[i] != other.extras[i]) {
                    return false;
                }
            }
            return true;
        }

        public void copyFrom(final AuxiliaryInfo param) {
            this.name = param.name;
            this.label = param.label;
            this.kind = param.kind;
            this.mode = param.mode;
            this.state = param.state;
            this.level = param.level;
            this.option = param.option;
            this.remark = param.remark;
            this.code = param.code;
            this.enabled = param.enabled;
            this.channel = param.channel;
            this.group = param.group;
            this.slot = param.slot;
            this.startStamp = param.startStamp;
            this.endStamp = param.endStamp;
            this.interval = param.interval;
            this.status = param.status;
            this.flag = param.flag;
            // param.extras must be at least as long as this.extras; the values are copied into
            // this object's existing array.
            for (int i = 0; i < this.extras.length; ++i) {
                this.extras[i] = param.extras[i];
            }
        }
    }

    public static class ExtraRecord implements Serializable {
        public boolean active = false;
        public float posX;
        public float posY;
        public byte kind;
        public byte mode;
        public byte state;
        public short code;
        public byte level;
        public byte option;
        public byte channel;
        public byte group;
        public short interval;
        public byte status;
        public String name = "";
        public byte[] hourTable = new byte[168];
        public byte slot;
        public boolean enabled;
        public boolean selected;
        public boolean checked;
        public byte flag;

        public ExtraRecord () {
        }

        // active 与 flag 不复制
        public ExtraRecord clone() {
            ExtraRecord copy = new ExtraRecord();
            copy.enabled = this.enabled;
            copy.posX = this.posX;
            copy.posY = this.posY;
            copy.kind = this.kind;
            copy.mode = this.mode;
            copy.state = this.state;
            copy.code = this.code;
            copy.level = this.level;
            copy.option = this.option;
            copy.channel = this.channel;
            copy.group = this.group;
            copy.interval = this.interval;
            copy.status = this.status;
            copy.name = this.name;
            // The bound 168 is fixed, so hourTable must keep at least 168 entries on both objects.
            for (int i = 0; i < 168; ++i) {
                copy.hourTable[i] = this.hourTable[i];
            }
            copy.slot = this.slot;
            copy.selected = this.selected;
            copy.checked = this.checked;
            return copy;
        }

        /**
         * isSame ignores active, slot, selected, checked and flag, so records that differ only
         * there count as the same.
         */
        public boolean isSame(ExtraRecord other) {
            if (other == null) {
                return false;
            }

            if (this.enabled != other.enabled) {
                return false;
            }
            // Float != treats NaN as unequal to itself, so a NaN position makes a record differ
            // even from its own clone. 0.0f and -0.0f compare equal.
            if (this.posX != other.posX) {
                return false;
            }
            if (this.posY != other.posY) {
                return false;
            }
            if (this.kind != other.kind) {
                return false;
            }
            if (this.mode != other.mode) {
                return false;
            }
            if (this.state != other.state) {
                return false;
            }
            if (this.code != other.code) {
                return false;
            }
            if (this.level != other.level) {
                return false;
            }
            if (this.option != other.option) {
                return false;
            }
            if (this.channel != other.channel) {
                return false;
            }
            if (this.group != other.group) {
                return false;
            }
            if (this.interval != other.interval) {
                return false;
            }
            if (this.status != other.status) {
                return false;
            }
            if (this.name.equals(other.name) == false) {
                return false;
            }
            for (int i = 0; i < 168; ++i) {
                if (this.hourTable[i] != other.hourTable[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Unlike clone, copyFrom also carries flag. Neither method ever copies active.
         */
        public void copyFrom(final ExtraRecord param) {
            this.posX = param.posX;
            this.posY = param.posY;
            this.kind = param.kind;
            this.mode = param.mode;
            this.state = param.state;
            this.code = param.code;
            this.level = param.level;
            this.option = param.option;
            this.channel = param.channel;
            this.group = param.group;
            this.interval = param.interval;
            this.status = param.status;
            this.name = param.name;
            for (int i = 0; i < 168; ++i) {
                this.hourTable[i] = param.hourTable[i];
            }
            this.slot = param.slot;
            this.enabled = param.enabled;
            this.selected = param.selected;
            this.checked = param.checked;
            this.flag = param.flag;
        }
    }

    public static class Counters implements Serializable {
        public int count;
        public int index;
        public int offset;
        public int length;
        public int limit;

        public Counters () {
        }

        public Counters clone() {
            Counters counters = new Counters();
            counters.count = this.count;
            counters.index = this.index;
            counters.offset = this.offset;
            counters.length = this.length;
            counters.limit = this.limit;
            return counters;
        }

        /**
         * null counts as different; the comparison never throws for it.
         */
        public boolean isSame(Counters otherCounters) {
            if (otherCounters == null) {
                return false;
            }

            if (this.count != otherCounters.count) {
                return false;
            }
            if (this.index != otherCounters.index) {
                return false;
            }
            if (this.offset != otherCounters.offset) {
                return false;
            }
            if (this.length != otherCounters.length) {
                return false;
            }
            if (this.limit != otherCounters.limit) {
                return false;
            }
            return true;
        }

        public void copyFrom(final Counters param) {
            this.count = param.count;
            this.index = param.index;
            this.offset = param.offset;
            this.length = param.length;
            this.limit = param.limit;
        }
    }

    public static class FloatPair implements Serializable {
        public float x;
        public float y;

        public FloatPair () {
        }

        public FloatPair clone() {
            FloatPair copy = new FloatPair();
            copy.x = this.x;
            copy.y = this.y;
            return copy;
        }

        public boolean isSame(FloatPair other) {
            if (other == null) {
                return false;
            }

            // A NaN in x or y makes the pair differ from any pair, itself included, because != is
            // used.
            if (this.x != other.x) {
                return false;
            }
            if (this.y != other.y) {
                return false;
            }
            return true;
        }

        public void copyFrom(final FloatPair param) {
            this.x = param.x;
            this.y = param.y;
        }
    }

    public static class Marker2 implements Serializable {
        public boolean value;

        public Marker2 () {
        }

        public Marker2 clone() {
            Marker2 copy = new Marker2();
            copy.value = this.value;
            return copy;
        }

        public boolean isSame(Marker2 other) {
            if (other == null) {
                return false;
            }

            if (this.value != other.value) {
                return false;
            }
            return true;
        }

        public void copyFrom(final Marker2 param) {
            this.value = param.value;
        }
    }

    public static class SwitchFlag implements Serializable {
        public boolean value;

        public SwitchFlag () {
        }

        public SwitchFlag clone() {
            SwitchFlag copy = new SwitchFlag();
            copy.value = this.value;
            return copy;
        }

        public boolean isSame(SwitchFlag other) {
            if (other == null) {
                return false;
            }

            if (this.value != other.value) {
                return false;
            }
            return true;
        }

        public void copyFrom(final SwitchFlag param) {
            this.value = param.value;
        }
    }
}
