package app.device;

import android.text.format.Time;

import com.box.satrizon.netservice.BigRecord;
import com.box.satrizon.netservice.packet.ChannelRecord;
import com.box.satrizon.netservice.CharacterBrief;
import com.box.satrizon.netservice.ComplexBlock;
import com.box.satrizon.netservice.packet.ExtendedRecord;
import com.box.satrizon.netservice.ExtendedRecord2;
import com.box.satrizon.netservice.ExtendedRecordV3;
import com.box.satrizon.netservice.FullRecord2;
import com.box.satrizon.netservice.packet.InfoRecord;
import com.box.satrizon.netservice.MixedRecord;
import com.box.satrizon.netservice.PlayerInfo;
import com.box.satrizon.netservice.packet.SessionHeader;
import com.box.satrizon.netservice.ShortRecord2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds one record's state and copies it into each packet type through the fillPacket overloads.
 * Each overload writes only the packet fields it names. When an optional block is null, its fields
 * stay as they were in the packet.
 */
public class DeviceRecord implements Serializable{


    public String name = "";
    public int count = 0;
    /**
     * Every fillPacket overload copies exactly the first 13 bytes. This array must hold at least
     * 13 entries, or those loops throw ArrayIndexOutOfBoundsException.
     */
    public byte[] payload = new byte[13];
    public String deviceName;
    public Date timestamp = new Date();
    public long sequence = 0;
    public long endTime = 0;
    public byte channel = 0;
    public byte group = 0;
    public byte level = 0;
    public byte slot = 0;
    public byte kind = 0;
    public byte group2 = 0;
    public byte channel2 = 0;
    public byte channel3 = 0;
    public byte flagT = 0;
    public byte flagU = 0;
    public byte flagV2 = 0;
    public byte flagW2 = 0;
    public short count2 = 0;
    public short code2 = 0;
    public String label;
    public double ratioA = 0.0;
    public double ratioB = 0.0;
    public long experience = 0;
    public short flagWord = 0;
    public byte batteryLevel = 0;
    public byte statusByte = 0;
    public byte[] reserved = new byte[10];
    public ExtendedInfo extInfo;
    public Profile alarmInfo;
    public Header footerSection;
    public ItemList entries;
    public DetailInfo dataD2;
    public ShortInfo dataG2;
    public ChannelConfig channelConfig;
    public Attributes amuletBlock;
    public CalibrationData buffBlock;
    public AvatarData bootsBlock;

    public DeviceStatus calibration;
    public AuxiliaryInfo auxiliaryInfo;
    public Extra beltBlock;
    public ExtraRecord extras;
    /**
     * Five plain int counters, with copy helpers that hold no references to the source.
     */
    public static class Counters implements Serializable {
        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;

        public Counters copy() {
            Counters copy = new Counters();
            copy.first = this.first;
            copy.second = this.second;
            copy.third = this.third;
            copy.fourth = this.fourth;
            copy.fifth = this.fifth;
            return copy;
        }

        /**
         * Returns false for null, otherwise true only when all five counters are equal.
         */
        public boolean matches(Counters other) {
            if (other == null) {
                return false;
            }
            if (this.first != other.first) {
                return false;
            }
            if (this.second != other.second) {
                return false;
            }
            if (this.third != other.third) {
                return false;
            }
            if (this.fourth != other.fourth) {
                return false;
            }
            return this.fifth == other.fifth;
        }

        /**
         * Unlike matches, this throws NullPointerException when other is null.
         */
        public void copyFrom(Counters other) {
            this.first = other.first;
            this.second = other.second;
            this.third = other.third;
            this.fourth = other.fourth;
            this.fifth = other.fifth;
        }
    }

    public Counters counters;
    public static class FloatPair implements Serializable {
        public float offsetX;
        public float offsetY;

        public FloatPair copy() {
            FloatPair copy = new FloatPair();
            copy.offsetX = this.offsetX;
            copy.offsetY = this.offsetY;
            return copy;
        }

        /**
         * Uses primitive float comparison. A NaN offset therefore never matches, not even itself,
         * and 0.0f matches -0.0f.
         */
        public boolean matches(FloatPair other) {
            if (other == null) {
                return false;
            }
            if (this.offsetX != other.offsetX) {
                return false;
            }
            return this.offsetY == other.offsetY;
        }

        public void copyFrom(FloatPair other) {
            this.offsetX = other.offsetX;
            this.offsetY = other.offsetY;
        }
    }

    public FloatPair position;
    public static class BoolFlag implements Serializable {
        public boolean enabled = false;

        public BoolFlag copy() {
            BoolFlag copy = new BoolFlag();
            copy.enabled = this.enabled;
            return copy;
        }

        public boolean matches(BoolFlag other) {
            if (other == null) {
                return false;
            }
            return this.enabled == other.enabled;
        }

        public void copyFrom(BoolFlag other) {
            this.enabled = other.enabled;
        }
    }

    public BoolFlag flagInfo;
    public static class Marker2 implements Serializable {
        public boolean active = false;

        public Marker2 copy() {
            Marker2 copy = new Marker2();
            copy.active = this.active;
            return copy;
        }

        public boolean matches(Marker2 other) {
            if (other == null) {
                return false;
            }
            return this.active == other.active;
        }

        public void copyFrom(Marker2 other) {
            this.active = other.active;
        }
    }

    public Marker2 toggleInfo;

    public static class Attributes implements Serializable {
        public byte kind = 0;
        public byte level = 0;
        public int count = 0;
        public byte flagA = 0;
        public byte flag = 0;

        public Attributes copy() {
            Attributes copy = new Attributes();
            copy.kind = this.kind;
            copy.level = this.level;
            copy.count = this.count;
            copy.flagA = this.flagA;
            copy.flag = this.flag;
            return copy;
        }

        public void copyFrom(Attributes other) {
            this.kind = other.kind;
            this.level = other.level;
            this.count = other.count;
            this.flagA = other.flagA;
            this.flag = other.flag;
        }
    }

    public String host;
    public String name2;
    public short code = 0;
    public byte flagV = 0;
    public byte flagW = 0;
    public byte flagY = 0;
    public byte flagZ = 0;
    public int counter;
    public String aText;

    /**
     * Fills nothing, not even a header, unless extras is set.
     */
    public void fillPacket(MixedRecord p) {
        if (this.extras != null) {
            p.kind = this.extras.seasonByte;
            p.count = this.extras.widthShort;
            p.flagA = this.extras.tileByte;
            p.flagB = this.extras.layerByte;
            p.flagC = this.extras.flagByte;
            p.flagD = this.extras.portalByte;
            p.revision = this.extras.spawnShort;
            // Checksum comes from lightByte here, while the BigRecord overload takes gateByte.
            p.checksum = this.extras.lightByte;
        }
    }

    /**
     * Header, ten byte fields, name, count, payload, current local time and count2 are always
     * written. The auxiliaryInfo fields are written only when that block is present.
     */
    public void fillPacket(ExtendedRecord p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;
        p.channelA = channel2; //byte型
        p.levelA = level;      //byte型
        p.channelB = channel3; //byte型
        p.groupA = group;      //byte型
        p.slotA = slot;        //byte型
        p.groupB  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        // Zero-pads the name to exactly 32 bytes or cuts it there, using the platform default
        // charset. A null name throws.
        p.nameBytes = Arrays.copyOf(this.name.getBytes(), 32);
        // Narrowing keeps the low 16 bits, so a count of 40000 is sent as -25536.
        p.count = (short)this.count;
        // The target packet array must also hold at least 13 bytes.
        for(int i=0 ; i<13; i++){
            p.payload[i] = this.payload[i];
        }
        // Reads the clock on every call, in the device's local time zone. Two packets filled
        // moments apart can carry different times.
        Time t = new Time();
        t.setToNow();
        p.year = (short) t.year;
        // Time.month runs from 0 to 11, so January (0) is sent as 1. monthDay is already 1-based
        // and needs no shift.
        p.month = (byte) (t.month + 1);
        p.day = (byte) t.monthDay;
        p.hour = (byte) t.hour;
        p.minute = (byte) t.minute;
        p.second = (byte) t.second;
        p.count2 = this.count2;
        // When auxiliaryInfo is set, motto, heroName and guildName must be non-null, because
        // getBytes is called on each.
        if (this.auxiliaryInfo != null) {
            p.raceByte = this.auxiliaryInfo.raceByte;
            p.genderByte = this.auxiliaryInfo.genderByte;
            p.faceByte = this.auxiliaryInfo.faceByte;
            p.levelByte = this.auxiliaryInfo.levelByte;
            p.classByte = this.auxiliaryInfo.classByte;
            p.motto = Arrays.copyOf(this.auxiliaryInfo.motto.getBytes(), 32);
            p.powerShort = this.auxiliaryInfo.powerShort;
            // Encodes the boolean as 1 for true and 0 for false.
            p.hardcoreFlag = auxiliaryInfo.hardcoreFlag ? (byte)1 : (byte)0;
            p.armorByte = this.auxiliaryInfo.armorByte;
            p.heroName = Arrays.copyOf(this.auxiliaryInfo.heroName.getBytes(), 24);
            p.guildName = Arrays.copyOf(this.auxiliaryInfo.guildName.getBytes(), 24);
        }
    }

    /**
     * Writes nothing unless extras is set. The header is not touched in any case.
     */
    public void fillPacket(BigRecord p) {
        if(this.extras != null) {
            p.kind = this.extras.seasonByte;
            p.count = this.extras.widthShort;
            p.flagA = this.extras.tileByte;
            p.flagB = this.extras.layerByte;
            p.flagC = this.extras.flagByte;
            p.flagD = this.extras.portalByte;
            p.revision = this.extras.spawnShort;
            // Checksum here is taken from gateByte, not lightByte as in the MixedRecord overload.
            p.checksum = this.extras.gateByte;
            p.labels = Arrays.copyOf(this.extras.mapName.getBytes(), 24);
            // The loop length comes from the source, so p.payload must be at least as long as
            // extras.tileBytes.
            for (int j = 0; j < this.extras.tileBytes.length; j++) {
                p.payload[j] = this.extras.tileBytes[j];
            }
        }
    }

    /**
     * The header is always written. Equipment, the seen times and trophies are written only when
     * auxiliaryInfo is present.
     */
    public void fillPacket(ShortRecord2 p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;
        if(this.auxiliaryInfo != null) {
            p.weaponByte = auxiliaryInfo.weaponByte;
            p.shieldByte = auxiliaryInfo.shieldByte;
            // The seen sub-header reuses the header layout. First-seen millis go into sessionId
            // and last-seen millis into timestamp.
            p.seen.sessionId = auxiliaryInfo.firstSeenMillis;
            p.seen.timestamp = auxiliaryInfo.lastSeenMillis;
            p.seen.flags = auxiliaryInfo.stanceByte;
            p.seen.port = auxiliaryInfo.scoreShort;
            p.auraByte = auxiliaryInfo.auraByte;
            // p.trophyBytes must be at least as long as the source array.
            for(int i = 0; i < auxiliaryInfo.trophyBytes.length; i++) {
                p.trophyBytes[i] = auxiliaryInfo.trophyBytes[i];
            }
        }
    }

    /**
     * The leading part matches the ExtendedRecord overload. After it, the bootsBlock appearance
     * and schedule fields follow.
     */
    public void fillPacket(FullRecord2 p) {
        p.header.sessionId = sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;
        p.channelA = channel2; //byte型
        p.levelA = level;      //byte型
        p.channelB = channel3; //byte型
        p.groupA = group;      //byte型
        p.slotA = slot;        //byte型
        p.groupB  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        p.nameBytes = Arrays.copyOf(this.name.getBytes(), 32);
        p.count = (short)count;
        for(int i=0 ; i<13; i++){
            p.payload[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        p.year = (short) t.year;
        p.month = (byte) (t.month + 1);
        p.day = (byte) t.monthDay;
        p.hour = (byte) t.hour;
        p.minute = (byte) t.minute;
        p.second = (byte) t.second;
        p.count2 = this.count2;
        if(this.bootsBlock != null) {
            p.headIndex = this.bootsBlock.headIndex;
            p.bodyIndex = this.bootsBlock.bodyIndex;
            p.handIndex = this.bootsBlock.handIndex;
            p.legIndex = this.bootsBlock.legIndex;
            p.faceIndex = this.bootsBlock.faceIndex;
            p.hairIndex = this.bootsBlock.hairIndex;
            p.stampTime = this.bootsBlock.stampTime;
            p.nameText = Arrays.copyOf(this.bootsBlock.nameText.getBytes(), 32);
            p.guildText = Arrays.copyOf(this.bootsBlock.guildText.getBytes(), 32);
            p.titleText = Arrays.copyOf(this.bootsBlock.titleText.getBytes(), 32);
            p.colorA = this.bootsBlock.colorA;
            // The begin and end parts of the schedule are filled field by field from separate
            // bootsBlock values. No date check is made on them.
            p.schedule.kind = this.bootsBlock.colorC;
            p.schedule.count = this.bootsBlock.scaleShort;
            p.schedule.begin.year = this.bootsBlock.offsetShort;
            p.schedule.begin.month = this.bootsBlock.shadeByte;
            p.schedule.begin.day = this.bootsBlock.glowByte;
            p.schedule.begin.hour = this.bootsBlock.auraByte;
            p.schedule.begin.minute = this.bootsBlock.tintByte;
            p.schedule.begin.second = this.bootsBlock.pulseByte;
            p.schedule.end.year = this.bootsBlock.weightShort;
            p.schedule.end.month = this.bootsBlock.tierByte;
            p.schedule.end.day = this.bootsBlock.stanceByte;
            p.schedule.end.hour = this.bootsBlock.emoteByte;
            p.schedule.end.minute = this.bootsBlock.gestureByte;
            p.schedule.end.second = this.bootsBlock.motionByte;
            p.scoreInt = this.bootsBlock.scoreInt;
            p.rankByte = this.bootsBlock.rankByte;
            p.levelByte = this.bootsBlock.levelByte;
            p.classByte = this.bootsBlock.classByte;
            p.raceByte = this.bootsBlock.raceByte;
            p.genderByte = this.bootsBlock.genderByte;
            p.ageByte = this.bootsBlock.ageByte;
            p.statusByte = this.bootsBlock.statusByte;  //byte型
            p.moodByte = this.bootsBlock.moodByte;
        }
    }

    /**
     * Always resets count to 0. Every other body field depends on bootsBlock.
     */
    public void fillPacket(ComplexBlock p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;
        // Count is always 0 here, whether or not bootsBlock is present.
        p.count = 0;
        if(this.bootsBlock != null) {
            p.keyA = Arrays.copyOf(this.bootsBlock.memoText.getBytes(), 32);
            p.keyB = Arrays.copyOf(this.bootsBlock.signText.getBytes(), 32);
            p.typeA = this.bootsBlock.colorA;
            p.typeB = this.bootsBlock.colorB;
            // slotsA, slotsB, blocksA and blocksB must each hold at least three non-null elements
            // before this call.
            p.slotsA[0].kind = this.bootsBlock.primaryFlag;
            p.slotsA[0].count  = this.bootsBlock.skillShort;
            p.blocksA[0].code = this.bootsBlock.skillKey;
            p.slotsA[1].kind = this.bootsBlock.accentFlag;
            p.slotsA[1].count  = this.bootsBlock.sizeShort;
            p.blocksA[1].code = this.bootsBlock.lineShort;
            p.slotsA[2].kind = this.bootsBlock.gradeFlag;
            p.slotsA[2].count  = this.bootsBlock.powerShort;
            p.blocksA[2].code = this.bootsBlock.speedShort;
            p.slotsB[0].kind = this.bootsBlock.cropFlag;
            p.slotsB[0].count  = this.bootsBlock.defenseShort;
            p.blocksB[0].code = this.bootsBlock.agilityShort;
            p.slotsB[1].kind = this.bootsBlock.shapeFlag;
            p.slotsB[1].count  = this.bootsBlock.luckShort;
            p.blocksB[1].code = this.bootsBlock.charmShort;
            p.slotsB[2].kind = this.bootsBlock.frameFlag;
            p.slotsB[2].count  = this.bootsBlock.vigorShort;
            p.blocksB[2].code = this.bootsBlock.spiritShort;
            // Each blocks data array and each of the six source slot arrays must hold at least 5
            // entries.
            for(int i = 0; i < 5; i++) {
                p.blocksA[0].data[i] = this.bootsBlock.slotCodes[i];
                p.blocksA[1].data[i] = this.bootsBlock.slotSeeds[i];
                p.blocksA[2].data[i] = this.bootsBlock.slotBlocks[i];
                p.blocksB[0].data[i] = this.bootsBlock.slotLevels[i];
                p.blocksB[1].data[i] = this.bootsBlock.slotTints[i];
                p.blocksB[2].data[i] = this.bootsBlock.slotMarks[i];
            }
//填充 matrix 数组
            for (int i = 0; i < 3; i++) {
                // labelList needs at least three non-null strings. Each row is zero-padded or cut
                // to 11 bytes.
                p.matrix[i] = Arrays.copyOf(this.bootsBlock.labelList[i].getBytes(), 11);
            }
        }
    }

    /**
     * Carries the same values as the ExtendedRecord overload under other field names, in the same
     * order. entries replaces count2 and the optional blocks.
     */
    public void fillPacket(ExtendedRecordV3 p) {
        p.stream.sessionId = this.sequence;
        p.stream.timestamp = this.endTime;
        p.stream.flags = this.kind;
        p.stream.port = this.code2;
        // Same source order as ExtendedRecord: channel2, level, channel3, group, slot, group2,
        // then flagT to flagW2.
        p.mode = channel2; //byte型
        p.status = level;      //byte型
        p.channel = channel3; //byte型
        p.level = group;      //byte型
        p.group = slot;        //byte型
        p.slot  = group2;    //byte型
        p.priority = flagT;       //byte型
        p.rank = flagU;       //byte型
        p.scale = flagV2;     //byte型
        p.region = flagW2;     //byte型
        // Sized by the packet's own keyBlock, so p.keyBlock must be non-null before this call.
        p.keyBlock = Arrays.copyOf(this.name.getBytes(), p.keyBlock.length);
        p.offsetA = (short)count;
        for(int i=0 ; i<13; i++){
            // The 13 payload bytes go into nameBytes here. The name itself goes into keyBlock.
            p.nameBytes[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        p.offsetB = (short) t.year;
        p.tag = (byte) (t.month + 1);
        p.unitA = (byte) t.monthDay;
        p.unitB = (byte) t.hour;
        p.unitC = (byte) t.minute;
        p.unitD = (byte) t.second;
        // With no entries, subBlocks is left as the packet already holds it.
        if(this.entries != null) {
            // missing entries are sent as empty headers
            for (int i = 0; i < this.entries.items.length; i++) {
                if (this.entries.items[i] != null) {
                    // Stores the same SessionHeader object, not a copy, so later changes to the
                    // item also appear in the packet. p.subBlocks must be at least as long as
                    // entries.items.
                    p.subBlocks[i] = this.entries.items[i];
                } else {
                    p.subBlocks[i] = new SessionHeader();
                }
            }
        }
    }

    /**
     * Name is padded or cut to 32 bytes, and count is narrowed to short as rank. The beltBlock
     * fields are written only when that block is present.
     */
    public void fillPacket(PlayerInfo p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;

        byte[] nameBytes = this.name.getBytes();
        p.name = Arrays.copyOf(nameBytes, 32);
        p.rank = (short)(this.count);
        for(int i=0 ; i<13; i++){
            p.tag[i] = payload[i];
        }

        if(this.beltBlock != null) {
            p.hp = this.beltBlock.primaryShort;
            p.mp = this.beltBlock.secondaryShort;
            p.exp = this.beltBlock.thirdShort;
            p.gold = this.beltBlock.fourthShort;
            // guid and secret are each zero-padded or cut to 16 bytes. labelText and noteText must
            // be non-null.
            p.guid = Arrays.copyOf(this.beltBlock.labelText.getBytes(), 16);
            p.flagA = this.beltBlock.kindByte;
            p.posX = this.beltBlock.sizeShort;
            p.flagB = this.beltBlock.stateByte;
            p.flagC = this.beltBlock.typeByte;
            p.secret = Arrays.copyOf(this.beltBlock.noteText.getBytes(), 16);
        }
    }

    /**
     * Carries the same leading values as ExtendedRecord under other names, with count2 in height.
     * Four amuletBlock fields are added when that block is present.
     */
    public void fillPacket(InfoRecord p) {
        p.prefix.sessionId = this.sequence;
        p.prefix.timestamp = this.endTime;
        p.prefix.flags = this.kind;
        p.prefix.port = this.code2;
        p.rank = channel2; //byte型
        p.mode = level;      //byte型
        p.stage = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.zone  = group2;    //byte型
        p.weight = flagT;       //byte型
        p.gear = flagU;       //byte型
        p.tier = flagV2;     //byte型
        p.mark = flagW2;     //byte型
        p.details = Arrays.copyOf(this.name.getBytes(), 32);
        p.width = (short)this.count;
        p.height = count2;
        for(int i=0 ; i<13; i++){
            p.extra[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        p.limit = (short) t.year;
        p.bonus = (byte) (t.month + 1);
        p.region = (byte) t.monthDay;
        p.channel = (byte) t.hour;
        p.status = (byte) t.minute;
        p.trailer = (byte) t.second;
        // The amuletBlock kind is not used here. The CharacterBrief overload sends only that
        // field.
        if(this.amuletBlock != null) {
            p.depth = this.amuletBlock.level;
            p.price = this.amuletBlock.count;
            p.cost = this.amuletBlock.flagA;
            p.kind2 = this.amuletBlock.flag;
        }
    }

    /**
     * Same leading values as the ExtendedRecordV3 overload, except keyBlock is fixed at 32 bytes
     * and count2 goes into pairCode.
     */
    public void fillPacket(ExtendedRecord2 p) {
        p.stream.sessionId = this.sequence;
        p.stream.timestamp = this.endTime;
        p.stream.flags = this.kind;
        p.stream.port = this.code2;
        p.mode = channel2; //byte型
        p.status = level;      //byte型
        p.channel = channel3; //byte型
        p.level = group;      //byte型
        p.group = slot;        //byte型
        p.slot  = group2;    //byte型
        p.priority = flagT;       //byte型
        p.rank = flagU;       //byte型
        p.scale = flagV2;     //byte型
        p.region = flagW2;     //byte型
        p.keyBlock = Arrays.copyOf(this.name.getBytes(), 32);
        p.offsetA = (short)count;
        for(int i=0 ; i<13; i++){
            p.nameBytes[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        p.offsetB = (short) t.year;
        p.tag = (byte) (t.month + 1);
        p.unitA = (byte) t.monthDay;
        p.unitB = (byte) t.hour;
        p.unitC = (byte) t.minute;
        p.unitD = (byte) t.second;
        p.pairCode = count2;
        // When footerSection is set, nameText, guildText and titleText must be non-null.
        if(footerSection != null) {
            p.unitE = this.footerSection.headIndex;
            p.unitF = this.footerSection.bodyIndex;
            p.unitG = this.footerSection.handIndex;
            p.unitH = this.footerSection.legIndex;
            p.unitI = this.footerSection.footIndex;
            p.unitJ = this.footerSection.faceIndex;
            p.trailer = this.footerSection.hairIndex;
            p.timestamp = footerSection.stampTime;
            p.digestA = Arrays.copyOf(footerSection.nameText.getBytes(), 32);
            p.digestB = Arrays.copyOf(footerSection.guildText.getBytes(), 32);
            p.digestC = Arrays.copyOf(footerSection.titleText.getBytes(), 32);
            p.checksum = footerSection.colorA;
            p.subBlock.kind = footerSection.colorC;
            p.subBlock.count = footerSection.scaleShort;
            p.subBlock.begin.year = footerSection.offsetShort;
            p.subBlock.begin.month = footerSection.shadeByte;
            p.subBlock.begin.day = footerSection.glowByte;
            p.subBlock.begin.hour = footerSection.auraByte;
            p.subBlock.begin.minute = footerSection.tintByte;
            p.subBlock.begin.second = footerSection.pulseByte;
            p.subBlock.end.year = footerSection.weightShort;
            p.subBlock.end.month = footerSection.tierByte;
            p.subBlock.end.day = footerSection.stanceByte;
            p.subBlock.end.hour = footerSection.emoteByte;
            p.subBlock.end.minute = footerSection.gestureByte;
            p.subBlock.end.second = footerSection.motionByte;
            // The packet's count is taken from scoreInt, not from this record's count, which
            // already went into offsetA.
            p.count = footerSection.scoreInt;
            p.tailA = footerSection.rankByte;
            p.tailB = footerSection.levelByte;
            p.tailC = footerSection.classByte;
        }
    }

    /**
     * Always resets count to 0. Everything below the header depends on channelConfig.
     */
    public void fillPacket(ChannelRecord p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;
        // Count is always 0 here, whether or not channelConfig is present.
        p.count = 0;
        if(this.channelConfig != null) {
            // Each of the five labels is zero-padded or cut to 24 bytes and must be non-null.
            p.firstLabel = Arrays.copyOf(this.channelConfig.firstLabel.getBytes(), 24);
            p.secondLabel = Arrays.copyOf(this.channelConfig.secondLabel.getBytes(), 24);
            p.thirdLabel = Arrays.copyOf(this.channelConfig.thirdLabel.getBytes(), 24);
            p.fourthLabel = Arrays.copyOf(this.channelConfig.fourthLabel.getBytes(), 24);
            p.fifthLabel = Arrays.copyOf(this.channelConfig.fifthLabel.getBytes(), 24);
            p.modeValue = this.channelConfig.modeValue;
            p.typeValue = this.channelConfig.typeValue;
            p.stateValue = this.channelConfig.stateValue;
            p.levelValue = this.channelConfig.levelValue;
            p.flagValue = this.channelConfig.flagValue;
            p.slotsA[0].kind = this.channelConfig.slotAKind;
            p.slotsA[0].count = this.channelConfig.slotACount;
            p.blocksA[0].code = this.channelConfig.slotACode;
            p.slotsA[0].flag = this.channelConfig.slotAFlag;
            p.slotsA[1].kind = this.channelConfig.slotBKind;
            p.slotsA[1].count = this.channelConfig.slotBCount;
            p.blocksA[1].code = this.channelConfig.slotBCode;
            p.slotsA[1].flag = this.channelConfig.slotBFlag;
            p.slotsA[2].kind = this.channelConfig.slotCKind;
            p.slotsA[2].count = this.channelConfig.slotCCount;
            p.blocksA[2].code = this.channelConfig.slotCCode;
            p.slotsA[2].flag = this.channelConfig.slotCFlag;
            p.slotsB[0].kind = this.channelConfig.slotDKind;
            p.slotsB[0].count = this.channelConfig.slotDCount;
            p.blocksB[0].code = this.channelConfig.slotDCode;
            p.slotsB[0].flag = this.channelConfig.slotDFlag;
            p.slotsB[1].kind = this.channelConfig.slotEKind;
            p.slotsB[1].count = this.channelConfig.slotECount;
            p.blocksB[1].code = this.channelConfig.slotECode;
            p.slotsB[1].flag = this.channelConfig.slotEFlag;
            p.slotsB[2].kind = this.channelConfig.slotFKind;
            p.slotsB[2].count = this.channelConfig.slotFCount;
            p.blocksB[2].code = this.channelConfig.slotFCode;
            p.slotsB[2].flag = this.channelConfig.slotFFlag;
            // Every blocks data array and every slot data array must hold at least 5 entries.
            for(int i = 0; i < 5; i++) {
                p.blocksA[0].data[i] = this.channelConfig.slotAData[i];
                p.blocksA[1].data[i] = this.channelConfig.slotBData[i];
                p.blocksA[2].data[i] = this.channelConfig.slotCData[i];
                p.blocksB[0].data[i] = this.channelConfig.slotDData[i];
                p.blocksB[1].data[i] = this.channelConfig.slotEData[i];
                p.blocksB[2].data[i] = this.channelConfig.slotFData[i];
            }
        }
    }

    /**
     * Same leading values as ExtendedRecord under appearance-style names. Only amuletBlock.kind is
     * added, in tailFlag.
     */
    public void fillPacket(CharacterBrief p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.endTime;
        p.header.flags = this.kind;
        p.header.port = this.code2;

        p.classCode = channel2; //byte型
        p.levelCode = level;      //byte型
        p.raceCode = channel3; //byte型
        p.faceCode = group;      //byte型
        p.hairCode = slot;        //byte型
        p.eyeCode  = group2;    //byte型
        p.bodyCode = flagT;       //byte型
        p.skinCode = flagU;       //byte型
        p.genderCode = flagV2;     //byte型
        p.jobCode = flagW2;     //byte型
        p.guildBytes = Arrays.copyOf(this.name.getBytes(), 32);
        p.mapId = (short)count;
        for(int i=0 ; i<13; i++){
            p.spareBytes[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        // The current local time is stored in these position and status fields, in the same year,
        // month+1, day, hour, minute, second order.
        p.posCode = (short) t.year;
        p.dirCode = (byte) (t.month + 1);
        p.moodCode = (byte) t.monthDay;
        p.statusCode = (byte) t.hour;
        p.flagY = (byte) t.minute;
        p.flagZ = (byte) t.second;
        if(this.amuletBlock != null) {
            p.tailFlag = this.amuletBlock.kind;
        }
    }
}
