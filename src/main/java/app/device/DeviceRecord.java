package app.device;

import android.text.format.Time;

import com.box.satrizon.netservice.DataBlock2;
import com.box.satrizon.netservice.message.DeviceInfo;
import com.box.satrizon.netservice.DeviceReport;
import com.box.satrizon.netservice.FullRecord;
import com.box.satrizon.netservice.FullStatus;
import com.box.satrizon.netservice.message.GateBlock;
import com.box.satrizon.netservice.ItemState;
import com.box.satrizon.netservice.PlayerState;
import com.box.satrizon.netservice.message.PortalBlock;
import com.box.satrizon.netservice.message.ZoneBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

// Device record with its small value holders, a copy routine and routines that fill
// network messages from the record.
public class DeviceRecord implements Serializable{
    /**
     * Serializable because DeviceRecord holds it. Serializing a DeviceRecord needs every non-null
     * sub-record to be serializable.
     */
    public static class Attributes implements Serializable {
        public byte kind;
        public byte level;
        public int count;
        public byte flagA;
        public byte flag;

        public Attributes copy() {
            Attributes c = new Attributes();
            c.kind = this.kind;
            c.level = this.level;
            c.count = this.count;
            c.flagA = this.flagA;
            c.flag = this.flag;
            return c;
        }

        /**
         * Throws NullPointerException on a null r before any field changes.
         */
        public void copyFrom(Attributes r) {
            this.kind = r.kind;
            this.level = r.level;
            this.count = r.count;
            this.flagA = r.flagA;
            this.flag = r.flag;
        }
    }

    public static class Counters implements Serializable {
        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;

        public Counters copy() {
            Counters c = new Counters();
            c.first = this.first;
            c.second = this.second;
            c.third = this.third;
            c.fourth = this.fourth;
            c.fifth = this.fifth;
            return c;
        }

        /**
         * Field-by-field equality, and null gives false. Object.equals is not overridden, so
         * hash-based collections still compare by identity.
         */
        public boolean matches(Counters x) {
            if (x == null) {
                return false;
            }
            if (this.first != x.first) {
                return false;
            } else if (this.second != x.second) {
                return false;
            } else if (this.third != x.third) {
                return false;
            } else if (this.fourth != x.fourth) {
                return false;
            } else if (this.fifth != x.fifth) {
                return false;
            } else {
                return true;
            }
        }

        public void copyFrom(Counters r) {
            this.first = r.first;
            this.second = r.second;
            this.third = r.third;
            this.fourth = r.fourth;
            this.fifth = r.fifth;
        }
    }

    public static class FloatPair implements Serializable {
        public float offsetX;
        public float offsetY;

        public FloatPair copy() {
            FloatPair c = new FloatPair();
            c.offsetX = this.offsetX;
            c.offsetY = this.offsetY;
            return c;
        }

        public boolean matches(FloatPair x) {
            if (x == null) {
                return false;
            }
            // Compared with !=, so a NaN offset never matches, even against itself, while 0.0f and
            // -0.0f do match.
            if (this.offsetX != x.offsetX) {
                return false;
            } else if (this.offsetY != x.offsetY) {
                return false;
            } else {
                return true;
            }
        }

        public void copyFrom(FloatPair r) {
            this.offsetX = r.offsetX;
            this.offsetY = r.offsetY;
        }
    }

    public static class BoolFlag implements Serializable {
        public boolean enabled;

        public BoolFlag copy() {
            BoolFlag c = new BoolFlag();
            c.enabled = this.enabled;
            return c;
        }

        public boolean matches(BoolFlag x) {
            if (x == null) {
                return false;
            }
            if (this.enabled != x.enabled) {
                return false;
            } else {
                return true;
            }
        }

        public void copyFrom(BoolFlag r) {
            this.enabled = r.enabled;
        }
    }

    public static class Marker2 implements Serializable {
        public boolean active;

        public Marker2 copy() {
            Marker2 c = new Marker2();
            c.active = this.active;
            return c;
        }

        public boolean matches(Marker2 x) {
            if (x == null) {
                return false;
            }
            if (this.active != x.active) {
                return false;
            } else {
                return true;
            }
        }

        public void copyFrom(Marker2 r) {
            this.active = r.active;
        }
    }


    /**
     * Written into every packet header as port. copy() also passes it to the constructor to choose
     * the sub-record.
     */
    public short code2;
    public byte kind;
    public long sequence;
    public long endTime;
    public long experience;
    public String name;
    public String name2;
    public int count;
    public short count2;
    public int counter;
    public byte flagV;
    public byte flagW;
    public short code;
    public byte flagY;
    public byte flagZ;
    public short auxCode;
    public byte level;
    public byte slot;
    public byte group;
    public byte group2;
    public byte channel;
    public byte channel2;
    public byte channel3;
    public byte flagT;
    public byte flagU;
    public byte flagV2;
    public byte flagW2;
    /**
     * fillPacket and copy() rely on these lengths of 10 and 13. A shorter array replaced here
     * makes them throw.
     */
    public byte[] reserved = new byte[10];
    public byte[] payload = new byte[13];
    public double ratioA;
    public double ratioB;
    public String host;
    public String aText;
    public byte batteryLevel;
    public byte statusByte;
    public Date timestamp;
    public String label;
    public String deviceName;
    public AvatarData bootsBlock;
    public Extra beltBlock;
    public Attributes amuletBlock;
    public AuxiliaryInfo auxiliaryInfo;
    public ExtraRecord extras;
    public Counters counters;
    public FloatPair position;
    public BoolFlag flagInfo;
    public Marker2 toggleInfo;
    public CalibrationData buffBlock;
    public ChannelConfig channelConfig;
    public DeviceStatus calibration;
    public ExtendedInfo extInfo;
    public Profile alarmInfo;
    public ItemList itemList;
    public ShortInfo dataG2;
    public DetailInfo dataD2;
    public Header footerSection;

    /**
     * The type selects at most one sub-record to create. It is not stored, so code2 stays 0 until
     * the caller sets it.
     */
    public DeviceRecord(short type) {
        this.timestamp = new Date();
        this.name = "";
        this.ratioA = 0.0;
        this.ratioB = 0.0;
        this.experience = 0L;
        // Only the sub-record that belongs to the record type is created.
        switch (type) {
            case 1:
                this.toggleInfo = new Marker2();
                break;
            case 2:
                this.flagInfo = new BoolFlag();
                break;
            case 3:
                this.position = new FloatPair();
                break;
            case 4:
                this.counters = new Counters();
                break;
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 16:
            case 18:
            case 303:
            case 304:
                this.extras = new ExtraRecord();
                break;
            case 7:
            case 10:
            case 11:
            case 26:
            case 28:
            case 204:
            case 301:
            case 327:
                this.auxiliaryInfo = new AuxiliaryInfo();
                break;
            case 15:
            case 307:
            case 326:
            case 340:
            case 346:
            case 347:
                this.calibration = new DeviceStatus();
                break;
            case 17:
            case 29:
            case 302:
            case 305:
            case 308:
            case 312:
            case 313:
            case 314:
            case 317:
            case 324:
            case 338:
            case 342:
            case 348:
            case 349:
                this.bootsBlock = new AvatarData();
                break;
            case 335:
            case 336:
            case 337:
            case 345:
            case 350:
                this.bootsBlock = new AvatarData(true);
                break;
            case 19:
                this.buffBlock = new CalibrationData();
                break;
            case 21:
            case 22:
            case 343:
            case 344:
                this.beltBlock = new Extra();
                break;
            case 24:
            case 25:
            case 101:
            case 102:
            case 103:
            case 202:
            case 203:
            case 205:
                this.amuletBlock = new Attributes();
                break;
            case 27:
            case 306:
                this.channelConfig = new ChannelConfig();
                break;
            case 309:
                this.dataG2 = new ShortInfo();
                break;
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
            case 351:
                this.dataD2 = new DetailInfo();
                break;
            case 315:
            case 323:
                this.itemList = new ItemList();
                break;
            case 316:
                this.footerSection = new Header();
                break;
            case 318:
                this.alarmInfo = new Profile();
                break;
            case 328:
            case 329:
            case 330:
            case 331:
            case 339:
                this.extInfo = new ExtendedInfo();
                break;
            // A type not listed leaves every sub-record null, so each fillPacket skips the part
            // that reads one.
            default:
                break;
        }
        this.name2 = "";
        this.flagV = 0;
        this.flagW = 0;
        this.code = 0;
        this.flagY = 0;
        this.host = "";
        this.aText = "";
        this.counter = 0;
    }

    /**
     * Returns a separate record. Arrays and the timestamp get new storage, sub-records present
     * here are copied through their own copy(), and strings are shared because they are immutable.
     * Fields not assigned below, such as counter, level, slot, group, the channel bytes and flagT
     * to flagW2, keep the constructor's defaults in the copy.
     */
    public DeviceRecord copy() {
        // The constructor gets code2, so the copy starts with the sub-record that belongs to this
        // type. If that sub-record is null here, the copy still holds a fresh default one rather
        // than null.
        DeviceRecord r = new DeviceRecord(this.code2);
        r.sequence = this.sequence;
        r.endTime = this.endTime;
        r.kind = this.kind;
        r.experience = this.experience;
        r.name = this.name;
        r.name2 = this.name2;
        r.count = this.count;
        r.code2 = this.code2;
        // Bounded by the copy's own 10-byte array, so this.reserved must hold at least 10 bytes.
        for (int i = 0; i < r.reserved.length; i++) {
            r.reserved[i] = this.reserved[i];
        }
        byte[] b = new byte[13];
        // Throws ArrayIndexOutOfBoundsException if this.payload holds fewer than 13 bytes. Bytes
        // past the 13th are not copied.
        System.arraycopy(this.payload, 0, b, 0, b.length);
        r.payload = b;
        // Cloned so that changing the copy's Date leaves this record's Date unchanged.
        r.timestamp = (Date) this.timestamp.clone();
        r.count2 = this.count2;
        r.flagZ = this.flagZ;
        r.ratioA = this.ratioA;
        r.ratioB = this.ratioB;
        if (this.toggleInfo != null) {
            r.toggleInfo = this.toggleInfo.copy();
        }
        if (this.flagInfo != null) {
            r.flagInfo = this.flagInfo.copy();
        }
        if (this.position != null) {
            r.position = this.position.copy();
        }
        if (this.counters != null) {
            r.counters = this.counters.copy();
        }
        if (this.extras != null) {
            r.extras = this.extras.copy();
        }
        if (this.auxiliaryInfo != null) {
            r.auxiliaryInfo = this.auxiliaryInfo.copy();
        }
        if (this.bootsBlock != null) {
            r.bootsBlock = this.bootsBlock.copy();
        }
        if (this.buffBlock != null) {
            r.buffBlock = this.buffBlock.copy();
        }
        if (this.beltBlock != null) {
            r.beltBlock = this.beltBlock.copy();
        }
        if (this.amuletBlock != null) {
            r.amuletBlock = this.amuletBlock.copy();
        }
        if (this.channelConfig != null) {
            r.channelConfig = this.channelConfig.copy();
        }
        if (this.calibration != null) {
            r.calibration = this.calibration.copy();
        }
        if (this.dataG2 != null) {
            r.dataG2 = this.dataG2.copy();
        }
        if (this.dataD2 != null) {
            r.dataD2 = this.dataD2.copy();
        }
        if (this.itemList != null) {
            r.itemList = this.itemList.copy();
        }
        if (this.footerSection != null) {
            r.footerSection = this.footerSection.copy();
        }
        if (this.alarmInfo != null) {
            r.alarmInfo = this.alarmInfo.copy();
        }
        if (this.extInfo != null) {
            r.extInfo = this.extInfo.copy();
        }
        r.flagV = this.flagV;
        r.flagW = this.flagW;
        r.code = this.code;
        r.flagY = this.flagY;
        r.host = this.host;
        r.aText = this.aText;
        r.name2 = this.name2;
        return r;
    }

    /**
     * Header fields come from sequence, endTime, kind and code2. The date and time fields are the
     * device clock at the moment of the call, not timestamp or endTime.
     */
    public void fillPacket(PlayerState pa) {
        pa.cursor.sessionId = this.sequence;
        pa.cursor.timestamp = this.endTime;
        pa.cursor.flags = this.kind;
        pa.cursor.port = this.code2;
        pa.strength = this.channel2;
        pa.agility = this.level;
        pa.intellect = this.channel3;
        pa.stamina = this.group;
        pa.luck = this.slot;
        pa.charm = this.group2;
        pa.wisdom = this.flagT;
        pa.speed = this.flagU;
        pa.rank = this.flagV2;
        pa.job = this.flagW2;
        // getBytes uses the platform default charset. Arrays.copyOf cuts to exactly 32 bytes or
        // pads with zeros, so "abc" becomes 3 bytes then 29 zeros. A 40-byte name keeps only its
        // first 32 bytes, which can split a multi-byte character. A null name throws
        // NullPointerException.
        pa.title = Arrays.copyOf(this.name.getBytes(), 32);
        // The narrowing cast keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes
        // -25536.
        pa.hp = (short) this.count;
        // Needs at least 13 bytes in both payload and pa.hair.
        for (int i = 0; i < 13; i++) {
            pa.hair[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.mp = (short) t.year;
        // Time.month counts from 0, so adding 1 gives 1 for January. Time.year is the full year,
        // for example 2024, which fits in a short.
        pa.attack = (byte) (t.month + 1);
        pa.defense = (byte) t.monthDay;
        pa.magic = (byte) t.hour;
        pa.resist = (byte) t.minute;
        pa.crit = (byte) t.second;
        pa.exp = this.count2;
        // With no calibration, these fields of pa keep whatever values they already held.
        if (this.calibration != null) {
            pa.dodge = this.calibration.modeA;
            pa.accuracy = this.calibration.modeB;
            pa.evade = this.calibration.modeC;
            pa.gold = this.calibration.codeA;
            pa.notes = Arrays.copyOf(this.calibration.nameA.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.calibration.nameB.getBytes(), 32);
            pa.motto = Arrays.copyOf(this.calibration.nameC.getBytes(), 32);
            pa.score = this.calibration.codeB;
        }
    }

    public void fillPacket(FullStatus pa) {
        pa.preamble.sessionId = this.sequence;
        pa.preamble.timestamp = this.endTime;
        pa.preamble.flags = this.kind;
        pa.preamble.port = this.code2;
        pa.strength = this.channel2;
        pa.agility = this.level;
        pa.intellect = this.channel3;
        pa.stamina = this.group;
        pa.luck = this.slot;
        pa.charm = this.group2;
        pa.wisdom = this.flagT;
        pa.speed = this.flagU;
        pa.rank = this.flagV2;
        pa.job = this.flagW2;
        pa.title = Arrays.copyOf(this.name.getBytes(), 32);
        pa.hp = (short) this.count;
        for (int i = 0; i < 13; i++) {
            pa.hair[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.mp = (short) t.year;
        pa.attack = (byte) (t.month + 1);
        pa.defense = (byte) t.monthDay;
        pa.magic = (byte) t.hour;
        pa.resist = (byte) t.minute;
        pa.crit = (byte) t.second;
        pa.exp = this.count2;
        if (this.calibration != null) {
            pa.dodge = this.calibration.modeA;
            pa.accuracy = this.calibration.modeB;
            pa.evade = this.calibration.modeC;
            pa.gold = this.calibration.codeA;
            pa.notes = Arrays.copyOf(this.calibration.nameA.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.calibration.nameB.getBytes(), 32);
            pa.motto = Arrays.copyOf(this.calibration.nameC.getBytes(), 32);
            pa.score = this.calibration.codeB;
            // pa.trophies must be at least as long as stamps, or the loop throws.
            for (int i = 0; i < this.calibration.stamps.length; i++) {
                pa.trophies[i] = this.calibration.stamps[i];
            }
        }
    }

    public void fillPacket(ItemState pa) {
        pa.cursor.sessionId = this.sequence;
        pa.cursor.timestamp = this.endTime;
        pa.cursor.flags = this.kind;
        pa.cursor.port = this.code2;
        pa.strength = this.channel2;
        pa.agility = this.level;
        pa.intellect = this.channel3;
        pa.stamina = this.group;
        pa.luck = this.slot;
        pa.charm = this.group2;
        pa.wisdom = this.flagT;
        pa.speed = this.flagU;
        pa.rank = this.flagV2;
        pa.job = this.flagW2;
        // In this packet the record name goes to bio. title is set only from dataG2 below and
        // otherwise keeps its prior value.
        pa.bio = Arrays.copyOf(this.name.getBytes(), 32);
        pa.hp = (short) this.count;
        for (int i = 0; i < 13; i++) {
            pa.hair[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.mp = (short) t.year;
        pa.attack = (byte) (t.month + 1);
        pa.defense = (byte) t.monthDay;
        pa.magic = (byte) t.hour;
        pa.resist = (byte) t.minute;
        pa.crit = (byte) t.second;
        // Here count2 goes to gold, while exp comes from dataG2.
        pa.gold = this.count2;
        if (this.dataG2 != null) {
            pa.dodge = this.dataG2.modeA;
            pa.accuracy = this.dataG2.modeB;
            pa.rgb[0] = this.dataG2.modeC;
            pa.rgb[1] = this.dataG2.modeD;
            pa.rgb[2] = this.dataG2.modeE;
            pa.notes = Arrays.copyOf(this.dataG2.nameA.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.dataG2.nameB.getBytes(), 32);
            pa.title = Arrays.copyOf(this.dataG2.nameC.getBytes(), 32);
            pa.exp = this.dataG2.codeA;
        }
    }

    public void fillPacket(DeviceReport pa) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.endTime;
        pa.header.flags = this.kind;
        pa.header.port = this.code2;
        pa.channel2 = this.channel2;
        pa.level = this.level;
        pa.channel3 = this.channel3;
        pa.group = this.group;
        pa.slot = this.slot;
        pa.group2 = this.group2;
        pa.flagT = this.flagT;
        pa.flagU = this.flagU;
        pa.flagV2 = this.flagV2;
        pa.flagW2 = this.flagW2;
        pa.name = Arrays.copyOf(this.name.getBytes(), 32);
        pa.count = (short) this.count;
        for (int i = 0; i < 13; i++) {
            pa.payload[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.year = (short) t.year;
        pa.month = (byte) (t.month + 1);
        pa.day = (byte) t.monthDay;
        pa.hour = (byte) t.hour;
        pa.minute = (byte) t.minute;
        pa.second = (byte) t.second;
        pa.count2 = this.count2;
        if (this.extInfo != null) {
            pa.modeA = this.extInfo.modeA;
            pa.modeB = this.extInfo.modeB;
            pa.modeC = this.extInfo.modeC;
            pa.modeD = this.extInfo.modeD;
            pa.ids[0] = this.extInfo.ids[0];
            pa.ids[1] = this.extInfo.ids[1];
            // Each name is cut to 16 bytes or padded with zeros.
            pa.names[0] = Arrays.copyOf(this.extInfo.nameA.getBytes(), 16);
            pa.names[1] = Arrays.copyOf(this.extInfo.nameB.getBytes(), 16);
            pa.names[2] = Arrays.copyOf(this.extInfo.nameC.getBytes(), 16);
            pa.flagsA = this.extInfo.flagsA;
            pa.extraNames[0] = Arrays.copyOf(this.extInfo.nameD.getBytes(), 16);
            pa.extraNames[1] = Arrays.copyOf(this.extInfo.nameE.getBytes(), 16);
            pa.extraNames[2] = Arrays.copyOf(this.extInfo.nameF.getBytes(), 16);
            pa.extraNames[3] = Arrays.copyOf(this.extInfo.nameG.getBytes(), 16);
            pa.extraNames[4] = Arrays.copyOf(this.extInfo.nameH.getBytes(), 16);
            pa.levelA = this.extInfo.levelA;
            pa.levelB = this.extInfo.levelB;
            // The count is fixed at 5, so both stats arrays need at least 5 entries.
            for (int i = 0; i < 5; i++) {
                pa.stats[i] = this.extInfo.stats[i];
            }

            pa.codeA = this.extInfo.codeA;
            pa.codeB = this.extInfo.codeB;
            pa.codeC = this.extInfo.codeC;
            pa.codeD = this.extInfo.codeD;
            pa.codeE = this.extInfo.codeE;
            pa.codeF = this.extInfo.codeF;
            pa.codeG = this.extInfo.codeG;
            pa.codeH = this.extInfo.codeH;
            pa.codeI = this.extInfo.codeI;
        }
    }

    public void fillPacket(FullRecord pa) {
        pa.cursor.sessionId = this.sequence;
        pa.cursor.timestamp = this.endTime;
        pa.cursor.flags = this.kind;
        pa.cursor.port = this.code2;
        pa.typeG = this.channel2;
        pa.typeH = this.level;
        pa.typeI = this.channel3;
        pa.typeJ = this.group;
        pa.typeK = this.slot;
        pa.typeL = this.group2;
        pa.typeM = this.flagT;
        pa.typeN = this.flagU;
        pa.typeO = this.flagV2;
        pa.typeP = this.flagW2;
        pa.blockQ = Arrays.copyOf(this.name.getBytes(), 32);
        pa.shortR = (short) this.count;
        for (int i = 0; i < 13; i++) {
            pa.blockY[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.shortS = (short) t.year;
        pa.byteT = (byte) (t.month + 1);
        pa.byteU = (byte) t.monthDay;
        pa.byteV = (byte) t.hour;
        pa.byteW = (byte) t.minute;
        pa.byteX = (byte) t.second;
        // With no alarmInfo, every field below keeps its prior value except blockH, which is set
        // afterwards regardless.
        if (this.alarmInfo != null) {
            pa.byteZ = this.alarmInfo.tag;
            pa.blockA = Arrays.copyOf(this.alarmInfo.nameOne.getBytes(), 16);
            pa.blockB = Arrays.copyOf(this.alarmInfo.nameTwo.getBytes(), 16);
            pa.blockC = Arrays.copyOf(this.alarmInfo.nameThree.getBytes(), 16);
            pa.blockD = Arrays.copyOf(this.alarmInfo.nameFour.getBytes(), 16);
            // pa.longs must be at least as long as levels.
            for (int i = 0; i < this.alarmInfo.levels.length; i++) {
                pa.longs[i] = this.alarmInfo.levels[i];
            }

            pa.flagF = this.alarmInfo.flagOne;
            pa.flagG = this.alarmInfo.flagTwo;
            pa.flagI = this.alarmInfo.flagThree;
            pa.address.kind = this.alarmInfo.scheduleKind;
            pa.address.count = this.alarmInfo.scheduleCount;
            pa.address.begin.year = this.alarmInfo.beginYear;
            pa.address.begin.month = this.alarmInfo.beginMonth;
            pa.address.begin.day = this.alarmInfo.beginDay;
            pa.address.begin.hour = this.alarmInfo.beginHour;
            pa.address.begin.minute = this.alarmInfo.beginMinute;
            pa.address.begin.second = this.alarmInfo.beginSecond;
            pa.address.end.year = this.alarmInfo.endYear;
            pa.address.end.month = this.alarmInfo.endMonth;
            pa.address.end.day = this.alarmInfo.endDay;
            pa.address.end.hour = this.alarmInfo.endHour;
            pa.address.end.minute = this.alarmInfo.endMinute;
            pa.address.end.second = this.alarmInfo.endSecond;
            pa.number = this.alarmInfo.number;
            pa.flagL = this.alarmInfo.flagFour;
            pa.flagM = this.alarmInfo.flagFive;
            pa.flagN = this.alarmInfo.flagSix;
            // Cut to 11 bytes or padded with zeros.
            pa.blockO = Arrays.copyOf(this.alarmInfo.blockOText.getBytes(), 11);
            pa.flagP = this.alarmInfo.flagSeven;
        }

        // Written whether or not alarmInfo exists, and cut to 20 bytes or padded with zeros.
        pa.blockH = Arrays.copyOf(this.name2.getBytes(), 20);
    }

    /**
     * blockType chooses which block is encoded into buffer at offset 0. code is reset to 0 first,
     * so a blockType other than 1 to 3 leaves code at 0 and buffer untouched.
     */
    public void fillPacket(DataBlock2 pa, int blockType) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.endTime;
        pa.header.flags = this.kind;
        pa.header.port = this.code2;
        // Narrowed to a byte, so 257 stores 1 in mode. The switch still sees 257 and writes no
        // block.
        pa.mode = (byte) blockType;
        pa.code = 0;
        switch (blockType) {
            case 1:
                ZoneBlock z = new ZoneBlock();
                // Without extras the block is still written, carrying ZoneBlock's default field
                // values.
                if (this.extras != null) {
                    z.season = this.extras.seasonByte;
                    z.width = this.extras.widthShort;
                    z.tile = this.extras.tileByte;
                    z.layer = this.extras.layerByte;
                }
                z.writeTo(pa.buffer, 0);
                pa.code = 5;
                break;
            case 2:
                PortalBlock pt = new PortalBlock();
                // Same rule as above: with no extras a default PortalBlock is written.
                if (this.extras != null) {
                    pt.flag = this.extras.flagByte;
                    pt.portal = this.extras.portalByte;
                    pt.spawn = this.extras.spawnShort;
                }
                pt.writeTo(pa.buffer, 0);
                pa.code = 4;
                break;
            case 3:
                GateBlock g = new GateBlock();
                if (this.extras != null) {
                    g.gate = this.extras.gateByte;
                    // mapName is cut to 24 bytes or padded with zeros. extras.tileBytes must be at
                    // least as long as g.tiles.
                    g.mapName = Arrays.copyOf(this.extras.mapName.getBytes(), 24);
                    for (int i = 0; i < g.tiles.length; i++) {
                        g.tiles[i] = this.extras.tileBytes[i];
                    }
                }
                g.writeTo(pa.buffer, 0);
                pa.code = -63;
                break;
        }
    }

    /**
     * Uses the same header, name, count and payload layout as the other packets but reads no
     * sub-record. The clock fields are taken at call time.
     */
    public void fillPacket(DeviceInfo di) {
        di.header.sessionId = this.sequence;
        di.header.timestamp = this.endTime;
        di.header.flags = this.kind;
        di.header.port = this.code2;
        di.name = Arrays.copyOf(this.name.getBytes(), 32);
        di.count = (short) this.count;
        for (int i = 0; i < 13; i++) {
            di.payload[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        di.year = (short) t.year;
        di.month = (byte) (t.month + 1);
        di.day = (byte) t.monthDay;
        di.hour = (byte) t.hour;
        di.minute = (byte) t.minute;
        di.second = (byte) t.second;
        // Cut to 30 bytes or padded with zeros.
        di.name2 = Arrays.copyOf(this.name2.getBytes(), 30);
    }

}
