package app.device;

import app.util.NetworkUtils;
import com.box.satrizon.netservice.NetMessage;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data item for a device.
 * The device data can be stored in this object.
 */
public class DeviceRecord implements Serializable {

    /**
     * copy() returns a separate instance, while copyFrom() overwrites this one in place so that
     * holders of the reference see the change. copyFrom(null) throws NullPointerException, but
     * matches(null) returns false.
     */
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
         * Two instances match only when all five fields are equal.
         */
        public boolean matches(Counters other) {
            if (other == null)
                return false;
            if (this.first != other.first)
                return false;
            if (this.second != other.second)
                return false;
            if (this.third != other.third)
                return false;
            if (this.fourth != other.fourth)
                return false;
            if (this.fifth != other.fifth)
                return false;
            return true;
        }

        public void copyFrom(Counters other) {
            this.first = other.first;
            this.second = other.second;
            this.third = other.third;
            this.fourth = other.fourth;
            this.fifth = other.fifth;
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

        /**
         * The != test means NaN never matches, not even itself, while 0.0f and -0.0f do match.
         */
        public boolean matches(FloatPair other) {
            if (other == null)
                return false;
            if (this.offsetX != other.offsetX)
                return false;
            if (this.offsetY != other.offsetY)
                return false;
            return true;
        }

        public void copyFrom(FloatPair other) {
            this.offsetX = other.offsetX;
            this.offsetY = other.offsetY;
        }
    }

    /**
     * This follows the same copy, match and copyFrom rules as Counters, for a single flag.
     */
    public static class BoolFlag implements Serializable {
        public boolean enabled;

        public BoolFlag copy() {
            BoolFlag c = new BoolFlag();
            c.enabled = this.enabled;
            return c;
        }

        public boolean matches(BoolFlag other) {
            if (other == null)
                return false;
            if (this.enabled != other.enabled)
                return false;
            return true;
        }

        public void copyFrom(BoolFlag other) {
            this.enabled = other.enabled;
        }
    }

    /**
     * This follows the same copy, match and copyFrom rules, for a single flag.
     */
    public static class Marker2 implements Serializable {
        public boolean active;

        public Marker2 copy() {
            Marker2 c = new Marker2();
            c.active = this.active;
            return c;
        }

        public boolean matches(Marker2 other) {
            if (other == null)
                return false;
            if (this.active != other.active)
                return false;
            return true;
        }

        public void copyFrom(Marker2 other) {
            this.active = other.active;
        }
    }

    //----------------------------- public member -------------------------------

    public long sequence;
    public long endTime;
    public byte kind;
    public short code2;
    /**
     * payload has a fixed size of 13 bytes. The loads write indices 0 to 12 and never replace the
     * array.
     */
    public byte[] payload = new byte[13];
    public byte channel2;
    public byte level;
    public byte channel3;
    public byte group;
    public byte slot;
    public byte group2;
    public byte flagT;
    public byte flagU;
    public byte flagV2;
    public byte flagW2;
    public int count;
    public short count2;

    /**
     * The default is the construction time. It is replaced only when a parse succeeds.
     */
    public Date timestamp = new Date();

    /**
     * name starts empty, but a load can set it to null when decoding fails.
     */
    public String name = "";

    public ExtendedInfo extInfo;

    public Profile alarmInfo;

    public ShortInfo dataG2;

    public ExtraRecord extras;

    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.ItemState packet) {
        // This load fills name, the header fields, payload, the single-byte fields, count,
        // timestamp, count2 and dataG2. It leaves extInfo, alarmInfo and extras as they are.
        int i, len;

        //clear every byte after the first zero byte
        if (packet.bio != null) {
            // Bytes after the first zero are zeroed so the decode below ends in NUL characters,
            // which trim() strips because it drops every char up to U+0020. Example:
            // {'A','B',0,'C'} decodes to "AB\0C", which trim() leaves whole; once zeroed to
            // {'A','B',0,0} it becomes "AB". The scan needs at least 32 bytes and changes the
            // caller's packet array in place.
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.bio[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.bio[i] = 0;
            }
        }

        if (packet.notes != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.notes[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.notes[i] = 0;
            }
        }

        if (packet.guild != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.guild[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.guild[i] = 0;
            }
        }

        if (packet.title != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.title[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.title[i] = 0;
            }
        }

        String name = null;
        String info1 = null;
        String info2 = null;
        String info3 = null;

        try {
            // trim() also removes leading spaces and control characters. If a decode throws, this
            // string and the later ones stay null, and null is then stored into name and the text
            // fields.
            name = new String(packet.bio, "UTF8");
            name = name.trim();

            info1 = new String(packet.notes, "UTF8");
            info1 = info1.trim();

            info2 = new String(packet.guild, "UTF8");
            info2 = info2.trim();

            info3 = new String(packet.title, "UTF8");
            info3 = info3.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //update the data to be stored
        this.name = name;

        this.sequence = packet.cursor.sessionId;
        this.endTime = packet.cursor.timestamp;
        this.kind = packet.cursor.flags;
        this.code2 = packet.cursor.port;

        // Exactly 13 bytes are copied, matching the size of payload. The source array needs at
        // least 13 entries.
        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.hair[i];
        }

        this.channel2 = packet.strength;
        this.level = packet.agility;
        this.channel3 = packet.intellect;
        this.group = packet.stamina;
        this.slot = packet.luck;
        this.group2 = packet.charm;
        this.flagT = packet.wisdom;
        this.flagU = packet.speed;
        this.flagV2 = packet.rank;
        this.flagW2 = packet.job;
        this.count = packet.hp;

        //compute the timestamp from the packet
        String strTimeInfo;

        // The year is padded to four digits and every other part to two, to fit the pattern below.
        // For example, month 5 becomes "05" and hour 9 becomes "09". Locale.US keeps the digits
        // ASCII whatever the default locale is.
        strTimeInfo = String.format(Locale.US, "%04d", packet.mp) + "/" +
                String.format(Locale.US, "%02d", packet.attack) + "/" +
                String.format(Locale.US, "%02d", packet.defense) + " " +
                String.format(Locale.US, "%02d", packet.magic) + ":" +
                String.format(Locale.US, "%02d", packet.resist) + ":" +
                String.format(Locale.US, "%02d", packet.crit);

        //the format of time string to be parsed
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        Date date;

        // A failed parse keeps the previous timestamp, or the construction-time Date if none was
        // parsed yet. SimpleDateFormat is lenient by default, so an out-of-range part such as
        // month 13 rolls into the next year instead of failing. The result is read in the JVM
        // default time zone. A new formatter per call avoids sharing one, since SimpleDateFormat
        // is not thread-safe.
        try {
            date = fmt.parse(strTimeInfo);
            this.timestamp = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // dataG2 is created once and then reused, so each load overwrites only the fields listed
        // here. Every other field of dataG2 and of this record keeps its earlier value.
        if (this.dataG2 == null) {
            this.dataG2 = new ShortInfo();
        }

        this.dataG2.codeA = packet.exp;
        this.count2 = packet.gold;

        this.dataG2.modeA = packet.dodge;
        this.dataG2.modeB = packet.accuracy;

        this.dataG2.modeC = packet.rgb[0];
        this.dataG2.modeD = packet.rgb[1];
        this.dataG2.modeE = packet.rgb[2];

       this.dataG2.nameA = info1;
       this.dataG2.nameB = info2;
       this.dataG2.nameC = info3;
    }

    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.DeviceReport packet) {
        // This load fills extInfo along with the fields shared by every packet load. It leaves
        // dataG2, alarmInfo and extras as they are.
        int i, j, len;

        //clear every byte after the first zero byte
        if (packet.nameBytes != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.nameBytes[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.nameBytes[i] = 0;
            }
        }

        // Each of the three text fields is scanned as a zero-terminated block of 16 bytes. A null
        // entry skips the clearing.
        for (i = 0; i < 3; i++) {
            if (packet.textFields[i] != null) {
                len = 0;
                for (j = 0; j < 16; j++) {
                    if (packet.textFields[i][j] != 0)
                        len++;
                    else
                        break;
                }

                if (len < 16) {
                    for (j = len; j < 16; j++)
                        packet.textFields[i][j] = 0;
                }
            }
        }

        // The same clearing is applied to the five label fields, 16 bytes each.
        for (i = 0; i < 5; i++) {
            if (packet.labelFields[i] != null) {
                len = 0;
                for (j = 0; j < 16; j++) {
                    if (packet.labelFields[i][j] != 0)
                        len++;
                    else
                        break;
                }

                if (len < 16) {
                    for (j = len; j < 16; j++)
                        packet.labelFields[i][j] = 0;
                }
            }
        }

        String name = null;
        String data1 = null;
        String data2 = null;
        String data3 = null;

        String data4 = null;
        String data5 = null;
        String data6 = null;
        String data7 = null;
        String data8 = null;

        try {
            name = new String(packet.nameBytes, "UTF8");
            name = name.trim();

            data1 = new String(packet.textFields[0], "UTF8");
            data1 = data1.trim();

            data2 = new String(packet.textFields[1], "UTF8");
            data2 = data2.trim();

            data3 = new String(packet.textFields[2], "UTF8");
            data3 = data3.trim();

            data4 = new String(packet.labelFields[0], "UTF8");
            data4 = data4.trim();

            data5 = new String(packet.labelFields[1], "UTF8");
            data5 = data5.trim();

            data6 = new String(packet.labelFields[2], "UTF8");
            data6 = data6.trim();

            data7 = new String(packet.labelFields[3], "UTF8");
            data7 = data7.trim();

            data8 = new String(packet.labelFields[4], "UTF8");
            data8 = data8.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //update the data to be stored
        this.name = name;

        this.sequence = packet.node.sessionId;
        this.endTime = packet.node.timestamp;
        this.kind = packet.node.flags;
        this.code2 = packet.node.port;

        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.payloadBytes[i];
        }

        this.channel2 = packet.channelA;
        this.level = packet.levelA;
        this.channel3 = packet.channelB;
        this.group = packet.groupA;
        this.slot = packet.slotA;
        this.group2 = packet.groupB;
        this.flagT = packet.flagTA;
        this.flagU = packet.flagUA;
        this.flagV2 = packet.flagVA;
        this.flagW2 = packet.flagWA;
        this.count = packet.countA;

        String strTimeInfo;

        //compute the time string
        strTimeInfo = String.format(Locale.US, "%04d", packet.yearShort) + "/" +
                String.format(Locale.US, "%02d", packet.monthByte) + "/" +
                String.format(Locale.US, "%02d", packet.dayByte) + " " +
                String.format(Locale.US, "%02d", packet.hourByte) + ":" +
                String.format(Locale.US, "%02d", packet.minuteByte) + ":" +
                String.format(Locale.US, "%02d", packet.secondByte);

        //the format of time string to be parsed
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        Date date;

        try {
            date = fmt.parse(strTimeInfo);
            this.timestamp = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.count2 = packet.countShort;

        // extInfo is created once and then reused, so fields not assigned below keep their earlier
        // values.
        if (this.extInfo == null) {
            this.extInfo = new ExtendedInfo();
        }

        this.extInfo.rankA = packet.rankByteA;
        this.extInfo.rankB = packet.tierByteA;
        this.extInfo.rankC = packet.rankByteB;
        this.extInfo.rankD = packet.tierByteB;

        // Values are copied into arrays that extInfo already holds, so those arrays must have at
        // least 2 elements.
        this.extInfo.longs[0] = packet.ids[0];
        this.extInfo.longs[1] = packet.ids[1];

        this.extInfo.nameA = data1;
        this.extInfo.nameB = data2;

        this.extInfo.nameC = data3;
        // This assigns the array reference rather than copying it, so later changes to the
        // packet's array show through extInfo.data.
        this.extInfo.data = packet.dataBytes;

        this.extInfo.nameD = data4;
        this.extInfo.nameE = data5;
        this.extInfo.nameF = data6;
        this.extInfo.nameG = data7;
        this.extInfo.nameH = data8;

        this.extInfo.blockS = packet.blockI;
        this.extInfo.codeT = packet.codeJ;
        // extInfo.codes must already have at least 5 elements. packet.codes must also have at
        // least 5.
        for (i = 0; i < 5; i++) {
            this.extInfo.codes[i] = packet.codes[i];
        }

        this.extInfo.valueV = packet.valueL;
        this.extInfo.valueW = packet.valueM;
        this.extInfo.valueX = packet.valueN;
        this.extInfo.valueY = packet.valueO;
        this.extInfo.valueZ = packet.valueP;

        this.extInfo.valueA2 = packet.valueQ;
        this.extInfo.valueB2 = packet.valueR;
        this.extInfo.valueC2 = packet.valueS;
        this.extInfo.valueD2 = packet.valueT;
    }

    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.FullRecord packet) {
        // This load fills alarmInfo and name2 along with the shared fields. count2 is not written
        // here.
        int i, len;

        //clear every byte after the first zero byte
        if (packet.blockQ != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.blockQ[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.blockQ[i] = 0;
            }
        }

        if (packet.blockA != null) {
            len = 0;
            for (i = 0; i < 16; i++) {
                if (packet.blockA[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 16) {
                for (i = len; i < 16; i++)
                    packet.blockA[i] = 0;
            }
        }

        if (packet.blockB != null) {
            len = 0;
            for (i = 0; i < 16; i++) {
                if (packet.blockB[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 16) {
                for (i = len; i < 16; i++)
                    packet.blockB[i] = 0;
            }
        }

        if (packet.blockC != null) {
            len = 0;
            for (i = 0; i < 16; i++) {
                if (packet.blockC[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 16) {
                for (i = len; i < 16; i++)
                    packet.blockC[i] = 0;
            }
        }

        if (packet.blockD != null) {
            len = 0;
            for (i = 0; i < 16; i++) {
                if (packet.blockD[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 16) {
                for (i = len; i < 16; i++)
                    packet.blockD[i] = 0;
            }
        }

        // blockH is scanned over 20 bytes, unlike the 16-byte blocks above.
        if (packet.blockH != null) {
            len = 0;
            for (i = 0; i < 20; i++) {
                if (packet.blockH[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 20) {
                for (i = len; i < 20; i++)
                    packet.blockH[i] = 0;
            }
        }

        String name = null;
        String data1 = null;
        String data2 = null;
        String data3 = null;

        String data4 = null;
        String data5 = null;

        try {
            name = new String(packet.blockQ, "UTF8");
            name = name.trim();

            data1 = new String(packet.blockA, "UTF8");
            data1 = data1.trim();

            data2 = new String(packet.blockB, "UTF8");
            data2 = data2.trim();

            data3 = new String(packet.blockC, "UTF8");
            data3 = data3.trim();

            data4 = new String(packet.blockD, "UTF8");
            data4 = data4.trim();

            data5 = new String(packet.blockH, "UTF8");
            data5 = data5.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //update the data to be stored
        this.name = name;

        this.sequence = packet.node.sessionId;
        this.endTime = packet.node.timestamp;
        this.kind = packet.node.flags;
        this.code2 = packet.node.port;

        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.blockY[i];
        }

        this.channel2 = packet.typeG;
        this.level = packet.typeH;
        this.channel3 = packet.typeI;
        this.group = packet.typeJ;
        this.slot = packet.typeK;
        this.group2 = packet.typeL;
        this.flagT = packet.typeM;
        this.flagU = packet.typeN;
        this.flagV2 = packet.typeO;
        this.flagW2 = packet.typeP;

        this.count = packet.shortR;

        String strTimeInfo;

        //compute the time string
        strTimeInfo = String.format(Locale.US, "%04d", packet.shortS) + "/" +
                String.format(Locale.US, "%02d", packet.byteT) + "/" +
                String.format(Locale.US, "%02d", packet.byteU) + " " +
                String.format(Locale.US, "%02d", packet.byteV) + ":" +
                String.format(Locale.US, "%02d", packet.byteW) + ":" +
                String.format(Locale.US, "%02d", packet.byteX);

        //the format of time string to be parsed
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        Date date;

        try {
            date = fmt.parse(strTimeInfo);
            this.timestamp = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // alarmInfo is created once and reused in the same way as extInfo.
        if (this.alarmInfo == null) {
            this.alarmInfo = new Profile();
        }

        this.alarmInfo.mode = packet.byteZ;

        this.alarmInfo.textA = data1;
        this.alarmInfo.textB = data2;
        this.alarmInfo.textC = data3;
        this.alarmInfo.textD = data4;

        // The loop is bounded by alarmInfo.ids, so packet.longs must be at least that long.
        for (i = 0; i < this.alarmInfo.ids.length; i++) {
            this.alarmInfo.ids[i] = packet.longs[i];
        }

        this.alarmInfo.optionA = packet.flagF;
        this.alarmInfo.optionB = packet.flagG;
        // name2 comes from blockH here and from textBytes in the ShortRecord load. The other loads
        // leave it unchanged.
        this.name2 = data5;
        this.alarmInfo.optionC = packet.flagI;

        this.alarmInfo.scheduleKind = packet.address.kind;
        this.alarmInfo.scheduleCount = packet.address.count;

        this.alarmInfo.beginYear = packet.address.begin.year;
        this.alarmInfo.beginMonth = packet.address.begin.month;
        this.alarmInfo.beginDay = packet.address.begin.day;
        this.alarmInfo.beginHour = packet.address.begin.hour;
        this.alarmInfo.beginMinute = packet.address.begin.minute;
        this.alarmInfo.beginSecond = packet.address.begin.second;

        this.alarmInfo.endYear = packet.address.end.year;
        this.alarmInfo.endMonth = packet.address.end.month;
        this.alarmInfo.endDay = packet.address.end.day;
        this.alarmInfo.endHour = packet.address.end.hour;
        this.alarmInfo.endMinute = packet.address.end.minute;
        this.alarmInfo.endSecond = packet.address.end.second;

        this.alarmInfo.number = packet.number;
        this.alarmInfo.optionD = packet.flagL;
        this.alarmInfo.optionE = packet.flagM;
        this.alarmInfo.optionF = packet.flagN;
        // blockO goes through NetworkUtils.bytesToString, not through the zero-fill and trim steps
        // above, so it is not cleared here.
        this.alarmInfo.textE = NetworkUtils.bytesToString(packet.blockO);
        this.alarmInfo.optionG = packet.flagP;
    }

    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.ShortRecord packet) {
        // Only name, the header fields, payload, count, timestamp and name2 are written here.
        // channel2 through flagW2 and count2 keep whatever an earlier load stored.
        int i, len;

        //clear every byte after the first zero byte
        if (packet.nameBytes != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.nameBytes[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.nameBytes[i] = 0;
            }
        }

        if (packet.textBytes != null) {
            len = 0;
            // textBytes is scanned over 30 bytes.
            for (i = 0; i < 30; i++) {
                if (packet.textBytes[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 30) {
                for (i = len; i < 30; i++)
                    packet.textBytes[i] = 0;
            }
        }

        String name = null;
        String building = null;

        try {
            name = new String(packet.nameBytes, "UTF8");
            name = name.trim();

            building = new String(packet.textBytes, "UTF8");
            building = building.trim();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //update the data to be stored
        this.name = name;

        this.sequence = packet.node.sessionId;
        this.endTime = packet.node.timestamp;
        this.kind = packet.node.flags;
        this.code2 = packet.node.port;

        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.payloadBytes[i];
        }

        this.count = packet.countInt;

        String strTimeInfo;

        //compute the time string
        strTimeInfo = String.format(Locale.US, "%04d", packet.yearShort) + "/" +
                String.format(Locale.US, "%02d", packet.monthByte) + "/" +
                String.format(Locale.US, "%02d", packet.dayByte) + " " +
                String.format(Locale.US, "%02d", packet.hourByte) + ":" +
                String.format(Locale.US, "%02d", packet.minuteByte) + ":" +
                String.format(Locale.US, "%02d", packet.secondByte);

        //the format of time string to be parsed
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        Date date;

        try {
            date = fmt.parse(strTimeInfo);
            this.timestamp = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.name2 = building;
    }

    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.MixedRecord packet) {
        // This load touches only extras. name, timestamp and the header fields stay unchanged.
        if (this.extras == null) {
            this.extras = new ExtraRecord();
        }

        this.extras.seasonByte = packet.season;

        this.extras.widthShort = packet.width;

        this.extras.tileByte = packet.tile;

        this.extras.layerByte = packet.layer;

        this.extras.flagByte = packet.flag;

        this.extras.portalByte = packet.portal;

        this.extras.spawnShort = packet.spawn;

        this.extras.lightByte = packet.light;
    }

    //------------------------- public member -------------------------

    public String name2;
}
