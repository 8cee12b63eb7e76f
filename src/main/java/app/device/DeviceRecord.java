package app.device;

import android.text.format.Time;
import com.box.satrizon.netservice.NetMessage.SettingsBlock;
import com.box.satrizon.netservice.NetMessage.DeviceInfo;
import com.box.satrizon.netservice.NetMessage.DeviceReport;
import com.box.satrizon.netservice.NetMessage.FullRecord;
import com.box.satrizon.netservice.NetMessage.FullStatus;
import com.box.satrizon.netservice.NetMessage.WeekScheduleBlock;
import com.box.satrizon.netservice.NetMessage.ItemState;
import com.box.satrizon.netservice.NetMessage.PlayerState;
import com.box.satrizon.netservice.NetMessage.TemperatureBlock;
import com.box.satrizon.netservice.NetMessage.PowerLimitBlock;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import com.box.satrizon.netservice.NetMessage.BigRecord;
import com.box.satrizon.netservice.NetMessage.ChannelRecord;
import com.box.satrizon.netservice.NetMessage.CharacterBrief;
import com.box.satrizon.netservice.NetMessage.ComplexBlock;
import com.box.satrizon.netservice.NetMessage.ExtendedRecord;
import com.box.satrizon.netservice.NetMessage.ExtendedRecord2;
import com.box.satrizon.netservice.NetMessage.ExtendedRecordV3;
import com.box.satrizon.netservice.NetMessage.FullRecord2;
import com.box.satrizon.netservice.NetMessage.InfoRecord;
import com.box.satrizon.netservice.NetMessage.MixedRecord;
import com.box.satrizon.netservice.NetMessage.PlayerInfo;
import com.box.satrizon.netservice.NetMessage.SessionHeader;
import com.box.satrizon.netservice.NetMessage.ShortRecord2;
import app.util.NetworkUtils;
import com.box.satrizon.netservice.NetMessage;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import com.box.satrizon.netservice.NetPacket;
import com.box.satrizon.netservice.NetMessage.HeaderListRecord;
import com.box.satrizon.netservice.NetMessage.AccessoryInfo;
import com.box.satrizon.netservice.NetMessage.AddCamAccount;
import com.box.satrizon.netservice.NetMessage.DeviceEntry;

// Device record with its small value holders, a copy routine and routines that fill
// network messages from the record.
public class DeviceRecord implements Serializable{
    /**
     * Serializable because DeviceRecord holds it. Serializing a DeviceRecord needs every non-null
     * sub-record to be serializable.
     */
    public static class Attributes implements Serializable {
        public byte kind;
        public byte alarmLevel;
        public int idOrPort;
        public byte ncnoFlag;
        public byte wirelessMode;
        public byte tailFlag;
        public byte depth;
        public int price;
        public byte cost;
        public byte type;
        public byte mode;
        public int value;
        public byte status;

        public Attributes copy() {
            Attributes c = new Attributes();
            c.kind = this.kind;
            c.alarmLevel = this.alarmLevel;
            c.idOrPort = this.idOrPort;
            c.ncnoFlag = this.ncnoFlag;
            c.wirelessMode = this.wirelessMode;
            c.tailFlag = this.tailFlag;
            c.depth = this.depth;
            c.price = this.price;
            c.cost = this.cost;
            c.type = this.type;
            c.mode = this.mode;
            c.value = this.value;
            c.status = this.status;
            return c;
        }

        /**
         * Throws NullPointerException on a null other before any field changes.
         */
        public void copyFrom(Attributes other) {
            this.kind = other.kind;
            this.alarmLevel = other.alarmLevel;
            this.idOrPort = other.idOrPort;
            this.ncnoFlag = other.ncnoFlag;
            this.wirelessMode = other.wirelessMode;
            this.tailFlag = other.tailFlag;
            this.depth = other.depth;
            this.price = other.price;
            this.cost = other.cost;
            this.type = other.type;
            this.mode = other.mode;
            this.value = other.value;
            this.status = other.status;
        }
    }

    /**
     * Five plain int counters, with copy helpers that hold no references to the source.
     */
    public static class Counters implements Serializable {
        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;
        public int mon;
        public int yr;
        public int hr;
        public int min;
        public int sec;
        public int total;
        public int used;
        public int free;
        public int errors;
        public int pending;
        public int count;
        public int index;
        public int offset;
        public int length;
        public int limit;

        public Counters () {
        }

        public Counters copy() {
            Counters c = new Counters();
            c.first = this.first;
            c.second = this.second;
            c.third = this.third;
            c.fourth = this.fourth;
            c.fifth = this.fifth;
            c.mon = this.mon;
            c.yr = this.yr;
            c.hr = this.hr;
            c.min = this.min;
            c.sec = this.sec;
            c.total = this.total;
            c.used = this.used;
            c.free = this.free;
            c.errors = this.errors;
            c.pending = this.pending;
            c.count = this.count;
            c.index = this.index;
            c.offset = this.offset;
            c.length = this.length;
            c.limit = this.limit;
            return c;
        }

        /**
         * Field-by-field equality, and null gives false. Object.equals is not overridden, so
         * hash-based collections still compare by identity.
         */
        public boolean matches(Counters other) {
            if (other == null) return false;
            if (this.first != other.first) return false;
            if (this.second != other.second) return false;
            if (this.third != other.third) return false;
            if (this.fourth != other.fourth) return false;
            if (this.fifth != other.fifth) return false;
            if (this.mon != other.mon) return false;
            if (this.yr != other.yr) return false;
            if (this.hr != other.hr) return false;
            if (this.min != other.min) return false;
            if (this.sec != other.sec) return false;
            if (this.total != other.total) return false;
            if (this.used != other.used) return false;
            if (this.free != other.free) return false;
            if (this.errors != other.errors) return false;
            if (this.pending != other.pending) return false;
            if (this.count != other.count) return false;
            if (this.index != other.index) return false;
            if (this.offset != other.offset) return false;
            if (this.length != other.length) return false;
            if (this.limit != other.limit) return false;
            return true;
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
            this.mon = other.mon;
            this.yr = other.yr;
            this.hr = other.hr;
            this.min = other.min;
            this.sec = other.sec;
            this.total = other.total;
            this.used = other.used;
            this.free = other.free;
            this.errors = other.errors;
            this.pending = other.pending;
            this.count = other.count;
            this.index = other.index;
            this.offset = other.offset;
            this.length = other.length;
            this.limit = other.limit;
        }
    }

    public static class FloatPair implements Serializable {
        public float offsetX;
        public float offsetY;
        public float aValue;
        public float bValue;
        public float first;
        public float second;
        public float x;
        public float y;

        public FloatPair () {
        }

        public FloatPair copy() {
            FloatPair c = new FloatPair();
            c.offsetX = this.offsetX;
            c.offsetY = this.offsetY;
            c.aValue = this.aValue;
            c.bValue = this.bValue;
            c.first = this.first;
            c.second = this.second;
            c.x = this.x;
            c.y = this.y;
            return c;
        }

        public boolean matches(FloatPair other) {
            if (other == null) return false;
            // Floats are compared with !=, so a NaN never equals itself. A pair holding NaN fails
            // to match even its own copy. By the same rule, -0.0f and 0.0f count as equal.
            if (this.offsetX != other.offsetX) return false;
            if (this.offsetY != other.offsetY) return false;
            if (this.aValue != other.aValue) return false;
            if (this.bValue != other.bValue) return false;
            if (this.first != other.first) return false;
            if (this.second != other.second) return false;
            if (this.x != other.x) return false;
            if (this.y != other.y) return false;
            return true;
        }

        public void copyFrom(FloatPair other) {
            this.offsetX = other.offsetX;
            this.offsetY = other.offsetY;
            this.aValue = other.aValue;
            this.bValue = other.bValue;
            this.first = other.first;
            this.second = other.second;
            this.x = other.x;
            this.y = other.y;
        }
    }

    public static class BoolFlag implements Serializable {
        public boolean enabled;
        public boolean flag;

        public BoolFlag copy() {
            BoolFlag c = new BoolFlag();
            c.enabled = this.enabled;
            c.flag = this.flag;
            return c;
        }

        public boolean matches(BoolFlag other) {
            if (other == null) return false;
            if (this.enabled != other.enabled) return false;
            if (this.flag != other.flag) return false;
            return true;
        }

        public void copyFrom(BoolFlag other) {
            this.enabled = other.enabled;
            this.flag = other.flag;
        }
    }

    public static class Marker2 implements Serializable {
        public boolean active;
        public boolean marked;
        public boolean value;

        public Marker2 () {
        }

        public Marker2 copy() {
            Marker2 c = new Marker2();
            c.active = this.active;
            c.marked = this.marked;
            c.value = this.value;
            return c;
        }

        public boolean matches(Marker2 other) {
            if (other == null) return false;
            if (this.active != other.active) return false;
            if (this.marked != other.marked) return false;
            if (this.value != other.value) return false;
            return true;
        }

        public void copyFrom(Marker2 other) {
            this.active = other.active;
            this.marked = other.marked;
            this.value = other.value;
        }
    }


    /**
     * The buildingInfo sub-record (record types 21, 22, 343 and 344): the values the PlayerInfo
     * packet carries.
     */
    public static class Extra implements Serializable {
        public short primaryShort;
        public short secondaryShort;
        public short thirdShort;
        public short fourthShort;
        public String labelText = "";
        public byte kindByte;
        public short sizeShort;
        public byte stateByte;
        public byte typeByte;
        public String noteText = "";

        public Extra copy() {
            Extra c = new Extra();
            c.copyFrom(this);
            return c;
        }

        public boolean matches(Extra other) {
            if (other == null) return false;
            if (this.primaryShort != other.primaryShort) return false;
            if (this.secondaryShort != other.secondaryShort) return false;
            if (this.thirdShort != other.thirdShort) return false;
            if (this.fourthShort != other.fourthShort) return false;
            if (!java.util.Objects.equals(this.labelText, other.labelText)) return false;
            if (this.kindByte != other.kindByte) return false;
            if (this.sizeShort != other.sizeShort) return false;
            if (this.stateByte != other.stateByte) return false;
            if (this.typeByte != other.typeByte) return false;
            return java.util.Objects.equals(this.noteText, other.noteText);
        }

        public void copyFrom(Extra other) {
            this.primaryShort = other.primaryShort;
            this.secondaryShort = other.secondaryShort;
            this.thirdShort = other.thirdShort;
            this.fourthShort = other.fourthShort;
            this.labelText = other.labelText;
            this.kindByte = other.kindByte;
            this.sizeShort = other.sizeShort;
            this.stateByte = other.stateByte;
            this.typeByte = other.typeByte;
            this.noteText = other.noteText;
        }
    }

	public static class RecordFlag implements Serializable
	{
		public boolean value= false;

		/**
		 * Returns a new instance, so later changes to either side do not affect the other.
		 */
		public RecordFlag copy()
		{
			RecordFlag that= new RecordFlag();
			that.value= this.value;
			return that;
		}// copy

		public boolean match(RecordFlag that)
		{
			// A null argument never matches.
			if (that == null)
			{
				return false;
			}// end if
			return this.value == that.value;
		}// match

		/**
		 * Copies in place; unlike match, a null argument throws NullPointerException.
		 */
		public void load(RecordFlag that)
		{
			this.value= that.value;
		}// load
	}
// RecordFlag

	public static class RecordBoolFlag implements Serializable
	{
		public boolean bool= false; // bool value

		public RecordBoolFlag copy()
		{
			RecordBoolFlag that= new RecordBoolFlag();
			that.bool= this.bool;
			return that;
		}// copy

		public boolean match(RecordBoolFlag that)
		{
			if (that == null)
			{
				return false;
			}// end if
			if (this.bool != that.bool)
			{
				return false;
			}// end if
			return true;
		}// match

		public void load(RecordBoolFlag that)
		{
			this.bool= that.bool;
		}// load

	}
// RecordBoolFlag

	public static class RecordFloatPair implements Serializable
	{
		public float x= 0;
		public float y= 0;

		public RecordFloatPair copy()
		{
			RecordFloatPair that= new RecordFloatPair();
			that.x= this.x;
			that.y= this.y;
			return that;
		}// copy

		public boolean match(RecordFloatPair that)
		{
			if (that == null)
			{
				return false;
			}// end if
			// Floats are compared with !=, so a NaN never matches, while 0.0 and -0.0 do match.
			if (this.x != that.x)
			{
				return false;
			}// end if
			if (this.y != that.y)
			{
				return false;
			}// end if
			return true;
		}// match

		public void load(RecordFloatPair that)
		{
			this.x= that.x;
			this.y= that.y;
		}// load

	}
// RecordFloatPair

	public static class RecordInt5List implements Serializable
	{
		public int a= 0;
		public int b= 0;
		public int c= 0;
		public int d= 0;
		public int e= 0;

		public RecordInt5List copy()
		{
			RecordInt5List that= new RecordInt5List();
			that.a= this.a;
			that.b= this.b;
			that.c= this.c;
			that.d= this.d;
			that.e= this.e;
			return that;
		}// copy

		public boolean match(RecordInt5List that)
		{
			if (that == null)
			{
				return false;
			}// end if
			if (this.a != that.a)
			{
				return false;
			}// end if
			if (this.b != that.b)
			{
				return false;
			}// end if
			if (this.c != that.c)
			{
				return false;
			}// end if
			if (this.d != that.d)
			{
				return false;
			}// end if
			if (this.e != that.e)
			{
				return false;
			}// end if

			return true;
		}// match

		public void load(RecordInt5List that)
		{
			this.a= that.a;
			this.b= that.b;
			this.c= that.c;
			this.d= that.d;
			this.e= that.e;
		}// load
	}


  public static class ExtendedInfo implements Serializable {
    public byte modeC;
    public short codeA;
    public long[] cameraIds;
    public String sensor1Name;
    public String sensor2Name;
    public String sensor3Name;
    public byte flagA;
    public String relay1Name;
    public String relay2Name;
    public String relay3Name;
    public String relay4Name;
    public String relay5Name;
    public byte flagB;
    public byte flagC;
    public byte[] relayRestoreTimes;
    public byte flagD;
    public byte flagE;
    public byte flagF;
    public byte flagG;
    public byte flagH;
    public byte codeB;
    public short codeC;
    public short codeD;
    public byte flagI;

    /**
     * Arrays get fixed lengths, 2 camera ids and 5 restore times, and names start as empty strings. copy,
     * sameAs and assign index these arrays directly and call equals on the names, so both sides
     * must keep these lengths and non-null names.
     */
    public ExtendedInfo() {
      Arrays.fill(cameraIds = new long[2], 0L);
      sensor1Name = "";
      sensor2Name = "";
      sensor3Name = "";
      relay1Name = "";
      relay2Name = "";
      relay3Name = "";
      relay4Name = "";
      relay5Name = "";
      relayRestoreTimes = new byte[5];
    }

    /**
     * The copy gets fresh arrays from the constructor and values are written into them, so
     * changing the copy's cameraIds or relayRestoreTimes never touches this instance.
     */
    public ExtendedInfo copy() {
      ExtendedInfo copy = new ExtendedInfo();
      copy.modeC = modeC;
      copy.codeA = codeA;
      long[] target = copy.cameraIds;
      long[] source = cameraIds;
      int idx = 0;
      target[0] = source[0];
      target[1] = source[1];
      copy.sensor1Name = sensor1Name;
      copy.sensor2Name = sensor2Name;
      copy.sensor3Name = sensor3Name;
      copy.flagA = flagA;
      copy.relay1Name = relay1Name;
      copy.relay2Name = relay2Name;
      copy.relay3Name = relay3Name;
      copy.relay4Name = relay4Name;
      copy.relay5Name = relay5Name;
      copy.flagB = flagB;
      copy.flagC = flagC;
      for (; idx < 5; idx++) {
        copy.relayRestoreTimes[idx] = relayRestoreTimes[idx];
      }
      copy.flagD = flagD;
      copy.flagE = flagE;
      copy.flagF = flagF;
      copy.flagG = flagG;
      copy.flagH = flagH;
      copy.codeB = codeB;
      copy.codeC = codeC;
      copy.codeD = codeD;
      copy.flagI = flagI;
      copy.lockFlag = this.lockFlag;
      copy.lockFlags = this.lockFlags;
      copy.batteryState = this.batteryState;
      copy.sensorBits = this.sensorBits;
      copy.sensorFlags = this.sensorFlags;
      copy.switchFlags = this.switchFlags;
      copy.dismissFlags = this.dismissFlags;
      copy.guardState = this.guardState;
      copy.guardAlarm = this.guardAlarm;
      copy.alarmMask = this.alarmMask;
      copy.alertFlags = this.alertFlags;
      copy.modeIndex = this.modeIndex;
      copy.lockerTypeCode = this.lockerTypeCode;
      copy.relayFlags = this.relayFlags;
      copy.ncnoFlags = this.ncnoFlags;
      copy.triggerFlags = this.triggerFlags;
      copy.flagBytes = this.flagBytes.clone();
      return copy;
    }

    /**
     * Compares every field including array contents; the name fields must be non-null on this
     * side, because equals is called on them directly.
     */
    public boolean sameAs(ExtendedInfo other) {
      if (other == null) {
        return false;
      }
      if (modeC != other.modeC) {
        return false;
      }
      if (codeA != other.codeA) {
        return false;
      }
      long[] mine = cameraIds;
      long first = mine[0];
      long[] theirs = other.cameraIds;
      if (first != theirs[0]) {
        return false;
      }
      if (mine[1] != theirs[1]) {
        return false;
      }
      if (!sensor1Name.equals(other.sensor1Name)) {
        return false;
      }
      if (!sensor2Name.equals(other.sensor2Name)) {
        return false;
      }
      if (!sensor3Name.equals(other.sensor3Name)) {
        return false;
      }
      if (flagA != other.flagA) {
        return false;
      }
      if (!relay1Name.equals(other.relay1Name)) {
        return false;
      }
      if (!relay2Name.equals(other.relay2Name)) {
        return false;
      }
      if (!relay3Name.equals(other.relay3Name)) {
        return false;
      }
      if (!relay4Name.equals(other.relay4Name)) {
        return false;
      }
      if (!relay5Name.equals(other.relay5Name)) {
        return false;
      }
      if (flagB != other.flagB) {
        return false;
      }
      if (flagC != other.flagC) {
        return false;
      }
      for (int idx = 0; idx < 5; idx++) {
        if (relayRestoreTimes[idx] != other.relayRestoreTimes[idx]) {
          return false;
        }
      }
      if (flagD != other.flagD) {
        return false;
      }
      if (flagE != other.flagE) {
        return false;
      }
      if (flagF != other.flagF) {
        return false;
      }
      if (flagG != other.flagG) {
        return false;
      }
      if (flagH != other.flagH) {
        return false;
      }
      if (codeB != other.codeB) {
        return false;
      }
      if (codeC != other.codeC) {
        return false;
      }
      if (codeD != other.codeD) {
        return false;
      }
      if (this.lockFlag != other.lockFlag) return false;
      if (this.lockFlags != other.lockFlags) return false;
      if (this.batteryState != other.batteryState) return false;
      if (this.sensorBits != other.sensorBits) return false;
      if (this.sensorFlags != other.sensorFlags) return false;
      if (this.switchFlags != other.switchFlags) return false;
      if (this.dismissFlags != other.dismissFlags) return false;
      if (this.guardState != other.guardState) return false;
      if (this.guardAlarm != other.guardAlarm) return false;
      if (this.alarmMask != other.alarmMask) return false;
      if (this.alertFlags != other.alertFlags) return false;
      if (this.modeIndex != other.modeIndex) return false;
      if (this.lockerTypeCode != other.lockerTypeCode) return false;
      if (this.relayFlags != other.relayFlags) return false;
      if (this.ncnoFlags != other.ncnoFlags) return false;
      if (this.triggerFlags != other.triggerFlags) return false;
      if (!java.util.Arrays.equals(this.flagBytes, other.flagBytes)) return false;
      return flagI == other.flagI;
    }

    /**
     * Array contents are copied into this instance's own arrays, which keeps them unshared; the
     * string fields are assigned as references.
     */
    public void assign(ExtendedInfo other) {
      modeC = other.modeC;
      codeA = other.codeA;
      long[] mine = cameraIds;
      long[] theirs = other.cameraIds;
      int idx = 0;
      mine[0] = theirs[0];
      mine[1] = theirs[1];
      sensor1Name = other.sensor1Name;
      sensor2Name = other.sensor2Name;
      sensor3Name = other.sensor3Name;
      flagA = other.flagA;
      relay1Name = other.relay1Name;
      relay2Name = other.relay2Name;
      relay3Name = other.relay3Name;
      relay4Name = other.relay4Name;
      relay5Name = other.relay5Name;
      flagB = other.flagB;
      flagC = other.flagC;
      for (; idx < 5; idx++) {
        relayRestoreTimes[idx] = other.relayRestoreTimes[idx];
      }
      flagD = other.flagD;
      flagE = other.flagE;
      flagF = other.flagF;
      flagG = other.flagG;
      flagH = other.flagH;
      codeB = other.codeB;
      codeC = other.codeC;
      codeD = other.codeD;
      flagI = other.flagI;
        this.lockFlag = other.lockFlag;
        this.lockFlags = other.lockFlags;
        this.batteryState = other.batteryState;
        this.sensorBits = other.sensorBits;
        this.sensorFlags = other.sensorFlags;
        this.switchFlags = other.switchFlags;
        this.dismissFlags = other.dismissFlags;
        this.guardState = other.guardState;
        this.guardAlarm = other.guardAlarm;
        this.alarmMask = other.alarmMask;
        this.alertFlags = other.alertFlags;
        this.modeIndex = other.modeIndex;
        this.lockerTypeCode = other.lockerTypeCode;
        this.relayFlags = other.relayFlags;
        this.ncnoFlags = other.ncnoFlags;
        this.triggerFlags = other.triggerFlags;
        this.flagBytes = other.flagBytes.clone();
    }
    public byte lockFlag;
    public byte lockFlags;
    public byte batteryState;
    public byte sensorBits;
    public byte sensorFlags;
    public byte switchFlags;
    public short dismissFlags;
    public byte guardState;
    public byte guardAlarm;
    public byte alarmMask;
    public byte alertFlags;
    public byte modeIndex;
    public byte lockerTypeCode;
    public byte relayFlags;
    public byte[] flagBytes = new byte[5];
    public byte ncnoFlags;
    public byte triggerFlags;
  }


  public static class Profile implements Serializable {
    public byte modeA;
    public byte modeB;
    public byte modeC;
    public String nameA;
    public String nameB;
    public String nameC;
    public String nameD;
    public long[] counts;
    public byte flagA;
    public byte flagB;
    public short codeA;
    public short codeB;
    public byte flagC;
    public byte flagD;
    public byte flagE;
    public byte flagF;
    public byte flagG;
    public short codeC;
    public byte flagH;
    public byte flagI;
    public byte flagJ;
    public byte flagK;
    public byte flagL;
    public int valueA;
    public byte codeD;
    public byte codeE;
    public byte codeF;
    public byte codeG;
    public String textA;
    public AccessoryInfo[] accessories;
    public AddCamAccount[] addCams;
    public byte beginDay;
    public byte beginHour;
    public byte beginMinute;
    public byte beginMonth;
    public byte beginSecond;
    public byte beginYear;
    public String blockOText = "";
    public byte endDay;
    public byte endHour;
    public byte endMinute;
    public byte endMonth;
    public byte endSecond;
    public byte endYear;
    public byte flagFive;
    public byte flagFour;
    public byte flagOne;
    public byte flagSeven;
    public byte flagSix;
    public byte flagThree;
    public byte flagTwo;
    public byte[] ids = new byte[8];
    public byte[] levels = new byte[8];
    public byte mode;
    public String nameFour = "";
    public String nameOne = "";
    public String nameThree = "";
    public String nameTwo = "";
    public byte number;
    public byte optionA;
    public byte optionB;
    public byte optionC;
    public byte optionD;
    public byte optionE;
    public byte optionF;
    public byte optionG;
    public short scheduleCount;
    public byte scheduleKind;
    public byte tag;
    public String textB = "";
    public String textC = "";
    public String textD = "";
    public String sensor3Name = "";

    /**
     * Fixed sizes: 2 counts, 18 accessory slots and 20 camera slots. Empty slots stay null until
     * assigned, and every loop below runs to this instance's array length.
     */
    public Profile() {
      nameA = "";
      nameB = "";
      nameC = "";
      nameD = "";
      counts = new long[2];
      textA = "";
      accessories = new AccessoryInfo[18];
      addCams = new AddCamAccount[20];
    }

    /**
     * Deep copy: each non-null accessory and camera entry is copied through its own copy(), and
     * null slots stay null, so the result shares no entry objects with this one.
     */
    public Profile copy() {
      Profile copy = new Profile();
      copy.modeA = modeA;
      copy.modeB = modeB;
      copy.modeC = modeC;
      copy.nameA = nameA;
      copy.nameB = nameB;
      copy.nameC = nameC;
      copy.nameD = nameD;
      int camIndex = 0;
      int countIndex = 0;
      // Bound by this instance's counts length; the new instance's array comes from the
      // constructor with the same length of 2.
      while (true) {
        long[] countsSrc = counts;
        if (countIndex >= countsSrc.length) {
          break;
        }
        copy.counts[countIndex] = countsSrc[countIndex];
        countIndex++;
      }
      copy.flagA = flagA;
      copy.flagB = flagB;
      copy.codeA = codeA;
      copy.codeB = codeB;
      copy.flagC = flagC;
      copy.flagD = flagD;
      copy.flagE = flagE;
      copy.flagF = flagF;
      copy.flagG = flagG;
      copy.codeC = codeC;
      copy.flagH = flagH;
      copy.flagI = flagI;
      copy.flagJ = flagJ;
      copy.flagK = flagK;
      copy.flagL = flagL;
      copy.valueA = valueA;
      copy.codeD = codeD;
      copy.codeE = codeE;
      copy.codeF = codeF;
      copy.codeG = codeG;
      copy.textA = textA;
      copy.flag = flag;
      int accIndex = 0;
      while (true) {
        AccessoryInfo[] accs = accessories;
        if (accIndex >= accs.length) {
          break;
        }
        if (accs[accIndex] != null) {
          copy.accessories[accIndex] = accs[accIndex].copy();
        } else {
          copy.accessories[accIndex] = null;
        }
        accIndex++;
      }
      while (true) {
        AddCamAccount[] cams = addCams;
        if (camIndex >= cams.length) {
          copy.beginDay = this.beginDay;
          copy.beginHour = this.beginHour;
          copy.beginMinute = this.beginMinute;
          copy.beginMonth = this.beginMonth;
          copy.beginSecond = this.beginSecond;
          copy.beginYear = this.beginYear;
          copy.blockOText = this.blockOText;
          copy.endDay = this.endDay;
          copy.endHour = this.endHour;
          copy.endMinute = this.endMinute;
          copy.endMonth = this.endMonth;
          copy.endSecond = this.endSecond;
          copy.endYear = this.endYear;
          copy.flagFive = this.flagFive;
          copy.flagFour = this.flagFour;
          copy.flagOne = this.flagOne;
          copy.flagSeven = this.flagSeven;
          copy.flagSix = this.flagSix;
          copy.flagThree = this.flagThree;
          copy.flagTwo = this.flagTwo;
          copy.ids = this.ids.clone();
          copy.levels = this.levels.clone();
          copy.mode = this.mode;
          copy.nameFour = this.nameFour;
          copy.nameOne = this.nameOne;
          copy.nameThree = this.nameThree;
          copy.nameTwo = this.nameTwo;
          copy.number = this.number;
          copy.optionA = this.optionA;
          copy.optionB = this.optionB;
          copy.optionC = this.optionC;
          copy.optionD = this.optionD;
          copy.optionE = this.optionE;
          copy.optionF = this.optionF;
          copy.optionG = this.optionG;
          copy.scheduleCount = this.scheduleCount;
          copy.scheduleKind = this.scheduleKind;
          copy.tag = this.tag;
          copy.textB = this.textB;
          copy.textC = this.textC;
          copy.textD = this.textD;
          copy.sensor3Name = this.sensor3Name;
          return copy;
        }
        if (cams[camIndex] != null) {
          copy.addCams[camIndex] = cams[camIndex].copy();
        } else {
          copy.addCams[camIndex] = null;
        }
        camIndex++;
      }
    }

    /**
     * Slot-by-slot comparison. A null slot matches only a null slot, and a non-null one defers to
     * its entry's matches. The other profile's arrays must be at least as long as this one's.
     */
    public boolean sameAs(Profile other) {
      if (other == null) {
        return false;
      }
      if (modeA != other.modeA) {
        return false;
      }
      if (modeB != other.modeB) {
        return false;
      }
      if (modeC != other.modeC) {
        return false;
      }
      if (!nameA.equals(other.nameA)) {
        return false;
      }
      if (!nameB.equals(other.nameB)) {
        return false;
      }
      if (!nameC.equals(other.nameC)) {
        return false;
      }
      if (!nameD.equals(other.nameD)) {
        return false;
      }
      int countIndex = 0;
      while (true) {
        long[] countsSrc = counts;
        if (countIndex >= countsSrc.length) {
          break;
        }
        if (countsSrc[countIndex] != other.counts[countIndex]) {
          return false;
        }
        countIndex++;
      }
      if (flagA != other.flagA) {
        return false;
      }
      if (flagB != other.flagB) {
        return false;
      }
      if (codeA != other.codeA) {
        return false;
      }
      if (codeB != other.codeB) {
        return false;
      }
      if (flagC != other.flagC) {
        return false;
      }
      if (flagD != other.flagD) {
        return false;
      }
      if (flagE != other.flagE) {
        return false;
      }
      if (flagF != other.flagF) {
        return false;
      }
      if (flagG != other.flagG) {
        return false;
      }
      if (codeC != other.codeC) {
        return false;
      }
      if (flagH != other.flagH) {
        return false;
      }
      if (flagI != other.flagI) {
        return false;
      }
      if (flagJ != other.flagJ) {
        return false;
      }
      if (flagK != other.flagK) {
        return false;
      }
      if (flagL != other.flagL) {
        return false;
      }
      if (valueA != other.valueA) {
        return false;
      }
      if (codeD != other.codeD) {
        return false;
      }
      if (codeE != other.codeE) {
        return false;
      }
      if (codeF != other.codeF) {
        return false;
      }
      // textA is compared before codeG here, unlike the declaration order; the result is the same,
      // only the early exit differs.
      if (!textA.equals(other.textA)) {
        return false;
      }
      if (codeG != other.codeG) {
        return false;
      }
      int accIndex = 0;
      while (true) {
        AccessoryInfo[] accs = accessories;
        if (accIndex >= accs.length) {
          break;
        }
        if (accs[accIndex] != null) {
          if (!accs[accIndex].matches(other.accessories[accIndex])) {
            return false;
          }
        } else if (other.accessories[accIndex] != null) {
          return false;
        }
        accIndex++;
      }
      int camIndex = 0;
      while (true) {
        AddCamAccount[] cams = addCams;
        if (camIndex >= cams.length) {
          if (this.beginDay != other.beginDay) return false;
          if (this.beginHour != other.beginHour) return false;
          if (this.beginMinute != other.beginMinute) return false;
          if (this.beginMonth != other.beginMonth) return false;
          if (this.beginSecond != other.beginSecond) return false;
          if (this.beginYear != other.beginYear) return false;
          if (!java.util.Objects.equals(this.blockOText, other.blockOText)) return false;
          if (this.endDay != other.endDay) return false;
          if (this.endHour != other.endHour) return false;
          if (this.endMinute != other.endMinute) return false;
          if (this.endMonth != other.endMonth) return false;
          if (this.endSecond != other.endSecond) return false;
          if (this.endYear != other.endYear) return false;
          if (this.flagFive != other.flagFive) return false;
          if (this.flagFour != other.flagFour) return false;
          if (this.flagOne != other.flagOne) return false;
          if (this.flagSeven != other.flagSeven) return false;
          if (this.flagSix != other.flagSix) return false;
          if (this.flagThree != other.flagThree) return false;
          if (this.flagTwo != other.flagTwo) return false;
          if (!java.util.Arrays.equals(this.ids, other.ids)) return false;
          if (!java.util.Arrays.equals(this.levels, other.levels)) return false;
          if (this.mode != other.mode) return false;
          if (!java.util.Objects.equals(this.nameFour, other.nameFour)) return false;
          if (!java.util.Objects.equals(this.nameOne, other.nameOne)) return false;
          if (!java.util.Objects.equals(this.nameThree, other.nameThree)) return false;
          if (!java.util.Objects.equals(this.nameTwo, other.nameTwo)) return false;
          if (this.number != other.number) return false;
          if (this.optionA != other.optionA) return false;
          if (this.optionB != other.optionB) return false;
          if (this.optionC != other.optionC) return false;
          if (this.optionD != other.optionD) return false;
          if (this.optionE != other.optionE) return false;
          if (this.optionF != other.optionF) return false;
          if (this.optionG != other.optionG) return false;
          if (this.scheduleCount != other.scheduleCount) return false;
          if (this.scheduleKind != other.scheduleKind) return false;
          if (this.tag != other.tag) return false;
          if (!java.util.Objects.equals(this.textB, other.textB)) return false;
          if (!java.util.Objects.equals(this.textC, other.textC)) return false;
          if (!java.util.Objects.equals(this.textD, other.textD)) return false;
          if (!java.util.Objects.equals(this.sensor3Name, other.sensor3Name)) return false;
          return true;
        }
        if (cams[camIndex] != null) {
          if (!cams[camIndex].matches(other.addCams[camIndex])) {
            return false;
          }
        } else if (other.addCams[camIndex] != null) {
          return false;
        }
        camIndex++;
      }
    }

    /**
     * Replaces every slot with a fresh copy of the other's entry or with null, so the two profiles
     * never share entry objects. Arrays keep this instance's lengths, and the other's must be at
     * least that long.
     */
    public void assign(Profile other) {
      modeA = other.modeA;
      modeB = other.modeB;
      modeC = other.modeC;
      nameA = other.nameA;
      nameB = other.nameB;
      nameC = other.nameC;
      nameD = other.nameD;
      int camIndex = 0;
      int countIndex = 0;
      while (true) {
        long[] countsMine = counts;
        if (countIndex >= countsMine.length) {
          break;
        }
        countsMine[countIndex] = other.counts[countIndex];
        countIndex++;
      }
      flagA = other.flagA;
      flagB = other.flagB;
      codeA = other.codeA;
      codeB = other.codeB;
      flagC = other.flagC;
      flagD = other.flagD;
      flagE = other.flagE;
      flagF = other.flagF;
      flagG = other.flagG;
      codeC = other.codeC;
      flagH = other.flagH;
      flagI = other.flagI;
      flagJ = other.flagJ;
      flagK = other.flagK;
      flagL = other.flagL;
      valueA = other.valueA;
      codeD = other.codeD;
      codeE = other.codeE;
      codeF = other.codeF;
      codeG = other.codeG;
      textA = other.textA;
      int accIndex = 0;
      while (true) {
        AccessoryInfo[] accsMine = accessories;
        if (accIndex >= accsMine.length) {
          break;
        }
        AccessoryInfo[] accsTheirs = other.accessories;
        if (accsTheirs[accIndex] != null) {
          accsMine[accIndex] = accsTheirs[accIndex].copy();
        } else {
          accsMine[accIndex] = null;
        }
        accIndex++;
      }
      while (true) {
        AddCamAccount[] camsMine = addCams;
        if (camIndex >= camsMine.length) {
          break;
        }
        AddCamAccount[] camsTheirs = other.addCams;
        if (camsTheirs[camIndex] != null) {
          camsMine[camIndex] = camsTheirs[camIndex].copy();
        } else {
          camsMine[camIndex] = null;
        }
        camIndex++;
      }
        this.beginDay = other.beginDay;
        this.beginHour = other.beginHour;
        this.beginMinute = other.beginMinute;
        this.beginMonth = other.beginMonth;
        this.beginSecond = other.beginSecond;
        this.beginYear = other.beginYear;
        this.blockOText = other.blockOText;
        this.endDay = other.endDay;
        this.endHour = other.endHour;
        this.endMinute = other.endMinute;
        this.endMonth = other.endMonth;
        this.endSecond = other.endSecond;
        this.endYear = other.endYear;
        this.flagFive = other.flagFive;
        this.flagFour = other.flagFour;
        this.flagOne = other.flagOne;
        this.flagSeven = other.flagSeven;
        this.flagSix = other.flagSix;
        this.flagThree = other.flagThree;
        this.flagTwo = other.flagTwo;
        this.ids = other.ids.clone();
        this.levels = other.levels.clone();
        this.mode = other.mode;
        this.nameFour = other.nameFour;
        this.nameOne = other.nameOne;
        this.nameThree = other.nameThree;
        this.nameTwo = other.nameTwo;
        this.number = other.number;
        this.optionA = other.optionA;
        this.optionB = other.optionB;
        this.optionC = other.optionC;
        this.optionD = other.optionD;
        this.optionE = other.optionE;
        this.optionF = other.optionF;
        this.optionG = other.optionG;
        this.scheduleCount = other.scheduleCount;
        this.scheduleKind = other.scheduleKind;
        this.tag = other.tag;
        this.textB = other.textB;
        this.textC = other.textC;
        this.textD = other.textD;
        this.sensor3Name = other.sensor3Name;
    }
    public byte flag;
  }


  /**
   * All-scalar block apart from three strings that start empty; sameAs calls equals on them, so
   * they must stay non-null on this side.
   */
  public static class Header implements Serializable {
    public byte kindA;
    public byte kindB;
    public byte kindC;
    public byte kindD;
    public byte kindE;
    public byte kindF;
    public byte kindG;
    public long stampA;
    public String textA;
    public String textB;
    public String textC;
    public byte flagA;
    public byte flagB;
    public short codeA;
    public short codeB;
    public byte flagC;
    public byte flagD;
    public byte flagE;
    public byte flagF;
    public byte flagG;
    public short codeC;
    public byte flagH;
    public byte flagI;
    public byte flagJ;
    public byte flagK;
    public byte flagL;
    public int valueA;
    public byte flagM;
    public byte flagN;
    public byte flagO;
    public byte beginHour;
    public byte bodyIndex;
    public byte relayOneTime;
    public byte colorA;
    public byte periodKind;
    public byte endHour;
    public byte relayStates;
    public byte footIndex;
    public byte endMinute;
    public byte beginDay;
    public String guildText = "";
    public byte hairIndex;
    public byte handIndex;
    public byte switchState;
    public byte legIndex;
    public byte layoutMode;
    public byte endSecond;
    public String nameText = "";
    public short beginYear;
    public short pairCode;
    public byte beginSecond;
    public byte reverseOc;
    public short periodCount;
    public int scoreInt;
    public byte beginMonth;
    public long cameraId;
    public byte endDay;
    public byte endMonth;
    public byte beginMinute;
    public String titleText = "";
    public byte unitK;
    public short endYear;

    public Header() {
      textA = "";
      textB = "";
      textC = "";
    }

    /**
     * Strings are shared by reference; every other field is a primitive, so the copy is otherwise
     * independent.
     */
    public Header copy() {
      Header copy = new Header();
      copy.kindA = kindA;
      copy.kindB = kindB;
      copy.kindC = kindC;
      copy.kindD = kindD;
      copy.kindE = kindE;
      copy.kindF = kindF;
      copy.kindG = kindG;
      copy.stampA = stampA;
      copy.textA = textA;
      copy.textB = textB;
      copy.textC = textC;
      copy.flagA = flagA;
      copy.flagB = flagB;
      copy.codeA = codeA;
      copy.codeB = codeB;
      copy.flagC = flagC;
      copy.flagD = flagD;
      copy.flagE = flagE;
      copy.flagF = flagF;
      copy.flagG = flagG;
      copy.codeC = codeC;
      copy.flagH = flagH;
      copy.flagI = flagI;
      copy.flagJ = flagJ;
      copy.flagK = flagK;
      copy.flagL = flagL;
      copy.valueA = valueA;
      copy.flagM = flagM;
      copy.flagN = flagN;
      copy.flagO = flagO;
      copy.beginHour = this.beginHour;
      copy.bodyIndex = this.bodyIndex;
      copy.relayOneTime = this.relayOneTime;
      copy.colorA = this.colorA;
      copy.periodKind = this.periodKind;
      copy.endHour = this.endHour;
      copy.relayStates = this.relayStates;
      copy.footIndex = this.footIndex;
      copy.endMinute = this.endMinute;
      copy.beginDay = this.beginDay;
      copy.guildText = this.guildText;
      copy.hairIndex = this.hairIndex;
      copy.handIndex = this.handIndex;
      copy.switchState = this.switchState;
      copy.legIndex = this.legIndex;
      copy.layoutMode = this.layoutMode;
      copy.endSecond = this.endSecond;
      copy.nameText = this.nameText;
      copy.beginYear = this.beginYear;
      copy.pairCode = this.pairCode;
      copy.beginSecond = this.beginSecond;
      copy.reverseOc = this.reverseOc;
      copy.periodCount = this.periodCount;
      copy.scoreInt = this.scoreInt;
      copy.beginMonth = this.beginMonth;
      copy.cameraId = this.cameraId;
      copy.endDay = this.endDay;
      copy.endMonth = this.endMonth;
      copy.beginMinute = this.beginMinute;
      copy.titleText = this.titleText;
      copy.unitK = this.unitK;
      copy.endYear = this.endYear;
      return copy;
    }

    public boolean sameAs(Header other) {
      if (other == null) {
        return false;
      }
      if (kindA != other.kindA) {
        return false;
      }
      if (kindB != other.kindB) {
        return false;
      }
      if (kindC != other.kindC) {
        return false;
      }
      if (kindD != other.kindD) {
        return false;
      }
      if (kindE != other.kindE) {
        return false;
      }
      if (kindF != other.kindF) {
        return false;
      }
      if (kindG != other.kindG) {
        return false;
      }
      if (stampA != other.stampA) {
        return false;
      }
      if (!textA.equals(other.textA)) {
        return false;
      }
      if (!textB.equals(other.textB)) {
        return false;
      }
      if (!textC.equals(other.textC)) {
        return false;
      }
      if (flagA != other.flagA) {
        return false;
      }
      if (flagB != other.flagB) {
        return false;
      }
      if (codeA != other.codeA) {
        return false;
      }
      if (codeB != other.codeB) {
        return false;
      }
      if (flagC != other.flagC) {
        return false;
      }
      if (flagD != other.flagD) {
        return false;
      }
      if (flagE != other.flagE) {
        return false;
      }
      if (flagF != other.flagF) {
        return false;
      }
      if (flagG != other.flagG) {
        return false;
      }
      if (codeC != other.codeC) {
        return false;
      }
      if (flagH != other.flagH) {
        return false;
      }
      if (flagI != other.flagI) {
        return false;
      }
      if (flagJ != other.flagJ) {
        return false;
      }
      if (flagK != other.flagK) {
        return false;
      }
      if (flagL != other.flagL) {
        return false;
      }
      if (valueA != other.valueA) {
        return false;
      }
      if (flagM != other.flagM) {
        return false;
      }
      if (flagN != other.flagN) {
        return false;
      }
      if (this.beginHour != other.beginHour) return false;
      if (this.bodyIndex != other.bodyIndex) return false;
      if (this.relayOneTime != other.relayOneTime) return false;
      if (this.colorA != other.colorA) return false;
      if (this.periodKind != other.periodKind) return false;
      if (this.endHour != other.endHour) return false;
      if (this.relayStates != other.relayStates) return false;
      if (this.footIndex != other.footIndex) return false;
      if (this.endMinute != other.endMinute) return false;
      if (this.beginDay != other.beginDay) return false;
      if (!java.util.Objects.equals(this.guildText, other.guildText)) return false;
      if (this.hairIndex != other.hairIndex) return false;
      if (this.handIndex != other.handIndex) return false;
      if (this.switchState != other.switchState) return false;
      if (this.legIndex != other.legIndex) return false;
      if (this.layoutMode != other.layoutMode) return false;
      if (this.endSecond != other.endSecond) return false;
      if (!java.util.Objects.equals(this.nameText, other.nameText)) return false;
      if (this.beginYear != other.beginYear) return false;
      if (this.pairCode != other.pairCode) return false;
      if (this.beginSecond != other.beginSecond) return false;
      if (this.reverseOc != other.reverseOc) return false;
      if (this.periodCount != other.periodCount) return false;
      if (this.scoreInt != other.scoreInt) return false;
      if (this.beginMonth != other.beginMonth) return false;
      if (this.cameraId != other.cameraId) return false;
      if (this.endDay != other.endDay) return false;
      if (this.endMonth != other.endMonth) return false;
      if (this.beginMinute != other.beginMinute) return false;
      if (!java.util.Objects.equals(this.titleText, other.titleText)) return false;
      if (this.unitK != other.unitK) return false;
      if (this.endYear != other.endYear) return false;
      return flagO == other.flagO;
    }

    public void assign(Header other) {
      kindA = other.kindA;
      kindB = other.kindB;
      kindC = other.kindC;
      kindD = other.kindD;
      kindE = other.kindE;
      kindF = other.kindF;
      kindG = other.kindG;
      stampA = other.stampA;
      textA = other.textA;
      textB = other.textB;
      textC = other.textC;
      flagA = other.flagA;
      flagB = other.flagB;
      codeA = other.codeA;
      codeB = other.codeB;
      flagC = other.flagC;
      flagD = other.flagD;
      flagE = other.flagE;
      flagF = other.flagF;
      flagG = other.flagG;
      codeC = other.codeC;
      flagH = other.flagH;
      flagI = other.flagI;
      flagJ = other.flagJ;
      flagK = other.flagK;
      flagL = other.flagL;
      valueA = other.valueA;
      flagM = other.flagM;
      flagN = other.flagN;
      flagO = other.flagO;
        this.beginHour = other.beginHour;
        this.bodyIndex = other.bodyIndex;
        this.relayOneTime = other.relayOneTime;
        this.colorA = other.colorA;
        this.periodKind = other.periodKind;
        this.endHour = other.endHour;
        this.relayStates = other.relayStates;
        this.footIndex = other.footIndex;
        this.endMinute = other.endMinute;
        this.beginDay = other.beginDay;
        this.guildText = other.guildText;
        this.hairIndex = other.hairIndex;
        this.handIndex = other.handIndex;
        this.switchState = other.switchState;
        this.legIndex = other.legIndex;
        this.layoutMode = other.layoutMode;
        this.endSecond = other.endSecond;
        this.nameText = other.nameText;
        this.beginYear = other.beginYear;
        this.pairCode = other.pairCode;
        this.beginSecond = other.beginSecond;
        this.reverseOc = other.reverseOc;
        this.periodCount = other.periodCount;
        this.scoreInt = other.scoreInt;
        this.beginMonth = other.beginMonth;
        this.cameraId = other.cameraId;
        this.endDay = other.endDay;
        this.endMonth = other.endMonth;
        this.beginMinute = other.beginMinute;
        this.titleText = other.titleText;
        this.unitK = other.unitK;
        this.endYear = other.endYear;
    }
  }


  /**
   * Eight fixed slots; null marks an empty slot.
   */
  public static class ItemList implements Serializable {
    public DeviceEntry[] slots = new DeviceEntry[8];
    public NetMessage.Header[] headers = new NetMessage.Header[8];
    public SessionHeader[] routingHeaders = new SessionHeader[8];

    /**
     * Non-null entries are deep-copied through DeviceEntry.copy(), so the copy shares no entries
     * with this list.
     */
    public ItemList copy() {
      ItemList copy = new ItemList();
      int idx = 0;
      while (true) {
        DeviceEntry[] current = slots;
        if (idx >= current.length) {
          copy.headers = this.headers.clone();
          copy.routingHeaders = this.routingHeaders.clone();
          return copy;
        }
        if (current[idx] != null) {
          copy.slots[idx] = current[idx].copy();
        } else {
          copy.slots[idx] = null;
        }
        idx++;
      }
    }

    /**
     * Empty slots must line up exactly; a filled slot defers to DeviceEntry.matches for the entry
     * in the same position.
     */
    public boolean sameAs(ItemList other) {
      if (other == null) {
        return false;
      }
      int idx = 0;
      while (true) {
        DeviceEntry[] current = slots;
        if (idx >= current.length) {
          if (!java.util.Arrays.equals(this.headers, other.headers)) return false;
          if (!java.util.Arrays.equals(this.routingHeaders, other.routingHeaders)) return false;
          return true;
        }
        if (current[idx] != null) {
          if (!current[idx].matches(other.slots[idx])) {
            return false;
          }
        } else if (other.slots[idx] != null) {
          return false;
        }
        idx++;
      }
    }

    /**
     * Every slot is overwritten with a copy or with null, so entries that are absent in the other
     * list are cleared here too. This differs from DeviceRecord.assign, which leaves blocks alone
     * when the source has none.
     */
    public void assign(ItemList other) {
      int idx = 0;
      while (true) {
        DeviceEntry[] mine = slots;
        if (idx >= mine.length) {
          break;
        }
        DeviceEntry[] theirs = other.slots;
        if (theirs[idx] != null) {
          mine[idx] = theirs[idx].copy();
        } else {
          mine[idx] = null;
        }
        idx++;
      }
        this.headers = other.headers.clone();
        this.routingHeaders = other.routingHeaders.clone();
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
        public byte armedZones;
        public byte flagB;
        public byte armGroup;
        public byte armVoiceTime;
        public byte armBellType;
        public byte armBellEnable;
        public byte disarmVoiceTime;
        public byte sosVoiceTime;
        public long[] cameraIds = new long[8];
        public String zone1Name = "";
        public String zone2Name = "";
        public String zone3Name = "";
        public String zone4Name = "";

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
            c.armedZones = this.armedZones;
            c.flagB = this.flagB;
            c.armGroup = this.armGroup;
            c.armVoiceTime = this.armVoiceTime;
            c.armBellType = this.armBellType;
            c.armBellEnable = this.armBellEnable;
            c.disarmVoiceTime = this.disarmVoiceTime;
            c.sosVoiceTime = this.sosVoiceTime;
            c.cameraIds = this.cameraIds.clone();
            c.zone1Name = this.zone1Name;
            c.zone2Name = this.zone2Name;
            c.zone3Name = this.zone3Name;
            c.zone4Name = this.zone4Name;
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

            if (this.armedZones != other.armedZones) return false;
            if (this.flagB != other.flagB) return false;
            if (this.armGroup != other.armGroup) return false;
            if (this.armVoiceTime != other.armVoiceTime) return false;
            if (this.armBellType != other.armBellType) return false;
            if (this.armBellEnable != other.armBellEnable) return false;
            if (this.disarmVoiceTime != other.disarmVoiceTime) return false;
            if (this.sosVoiceTime != other.sosVoiceTime) return false;
            if (!java.util.Arrays.equals(this.cameraIds, other.cameraIds)) return false;
            if (!java.util.Objects.equals(this.zone1Name, other.zone1Name)) return false;
            if (!java.util.Objects.equals(this.zone2Name, other.zone2Name)) return false;
            if (!java.util.Objects.equals(this.zone3Name, other.zone3Name)) return false;
            if (!java.util.Objects.equals(this.zone4Name, other.zone4Name)) return false;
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
            this.armedZones = other.armedZones;
            this.flagB = other.flagB;
            this.armGroup = other.armGroup;
            this.armVoiceTime = other.armVoiceTime;
            this.armBellType = other.armBellType;
            this.armBellEnable = other.armBellEnable;
            this.disarmVoiceTime = other.disarmVoiceTime;
            this.sosVoiceTime = other.sosVoiceTime;
            this.cameraIds = other.cameraIds.clone();
            this.zone1Name = other.zone1Name;
            this.zone2Name = other.zone2Name;
            this.zone3Name = other.zone3Name;
            this.zone4Name = other.zone4Name;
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
        public short relayScheduleBits;
        public byte modeA;
        public byte modeB;
        public byte relay3Mode;
        public byte relay4Mode;
        public byte relay5Mode;
        public String relay3Name = "";
        public String relay4Name = "";
        public String relay5Name = "";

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
            c.relayScheduleBits = this.relayScheduleBits;
            c.modeA = this.modeA;
            c.modeB = this.modeB;
            c.relay3Mode = this.relay3Mode;
            c.relay4Mode = this.relay4Mode;
            c.relay5Mode = this.relay5Mode;
            c.relay3Name = this.relay3Name;
            c.relay4Name = this.relay4Name;
            c.relay5Name = this.relay5Name;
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
            if (this.relayScheduleBits != other.relayScheduleBits) return false;
            if (this.modeA != other.modeA) return false;
            if (this.modeB != other.modeB) return false;
            if (this.relay3Mode != other.relay3Mode) return false;
            if (this.relay4Mode != other.relay4Mode) return false;
            if (this.relay5Mode != other.relay5Mode) return false;
            if (!java.util.Objects.equals(this.relay3Name, other.relay3Name)) return false;
            if (!java.util.Objects.equals(this.relay4Name, other.relay4Name)) return false;
            if (!java.util.Objects.equals(this.relay5Name, other.relay5Name)) return false;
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
            this.relayScheduleBits = other.relayScheduleBits;
            this.modeA = other.modeA;
            this.modeB = other.modeB;
            this.relay3Mode = other.relay3Mode;
            this.relay4Mode = other.relay4Mode;
            this.relay5Mode = other.relay5Mode;
            this.relay3Name = other.relay3Name;
            this.relay4Name = other.relay4Name;
            this.relay5Name = other.relay5Name;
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
        public byte[] sensor1LinkDelays = new byte[5];
        public byte[] sensor2LinkDelays = new byte[5];
        public byte[] sensor3LinkDelays = new byte[5];
        public byte[] sensor1LinkOffDelays = new byte[8];
        public byte[] sensor2LinkOffDelays = new byte[8];
        public byte[] sensor3LinkOffDelays = new byte[8];
        public short relayOnBits;
        public short relayScheduleBits;
        public int sensor1LinkRelayMask;
        public int sensor1LinkRelayStates;
        public int sensor2LinkRelayMask;
        public int sensor2LinkRelayStates;
        public int sensor3LinkRelayMask;
        public int sensor3LinkRelayStates;
        public int sensor1LinkOffRelayMask;
        public int sensor1LinkOffRelayStates;
        public int sensor2LinkOffRelayMask;
        public int sensor2LinkOffRelayStates;
        public int sensor3LinkOffRelayMask;
        public int sensor3LinkOffRelayStates;
        public byte relay1RestoreTime;
        public byte relay2RestoreTime;
        public byte relay3RestoreTime;
        public byte relay4RestoreTime;
        public byte relay5RestoreTime;
        public byte sensor1LinkEnabled;
        public byte sensor2LinkEnabled;
        public byte sensor3LinkEnabled;
        public byte sensor1LinkOffEnabled;
        public byte sensor2LinkOffEnabled;
        public byte sensor3LinkOffEnabled;
        public byte sensorStateBits;
        public byte modeB;
        public byte notifyBits;
        public String name1 = "";
        public String name2 = "";
        public String name3 = "";
        public String name4 = "";
        public String name5 = "";
        public String sensor1Name = "";
        public String sensor2Name = "";
        public String sensor3Name = "";
        public String relay1Name = "";
        public String relay2Name = "";
        public String relay3Name = "";
        public String relay4Name = "";
        public String relay5Name = "";
        public byte[] primary1Bytes = new byte[5];
        public byte primary1First;
        public byte primary1Second;
        public byte primary1Value;
        public byte[] primary2Bytes = new byte[5];
        public byte primary2First;
        public byte primary2Second;
        public byte primary2Value;
        public byte[] primary3Bytes = new byte[5];
        public byte primary3First;
        public byte primary3Second;
        public byte primary3Value;
        public byte[] secondary1Bytes = new byte[5];
        public byte secondary1First;
        public byte secondary1Second;
        public byte secondary1Value;
        public byte[] secondary2Bytes = new byte[8];
        public byte secondary2First;
        public byte secondary2Second;
        public byte secondary2Value;
        public byte[] secondary3Bytes = new byte[8];
        public byte secondary3First;
        public byte secondary3Second;
        public byte secondary3Value;
        public long[] cameraIds = new long[3];
        public byte value1;
        public byte value2;
        public byte value3;
        public byte value4;
        public byte value5;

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
            c.sensor1LinkDelays = this.sensor1LinkDelays.clone();
            c.sensor2LinkDelays = this.sensor2LinkDelays.clone();
            c.sensor3LinkDelays = this.sensor3LinkDelays.clone();
            c.sensor1LinkOffDelays = this.sensor1LinkOffDelays.clone();
            c.sensor2LinkOffDelays = this.sensor2LinkOffDelays.clone();
            c.sensor3LinkOffDelays = this.sensor3LinkOffDelays.clone();
            c.relayOnBits = this.relayOnBits;
            c.relayScheduleBits = this.relayScheduleBits;
            c.sensor1LinkRelayMask = this.sensor1LinkRelayMask;
            c.sensor1LinkRelayStates = this.sensor1LinkRelayStates;
            c.sensor2LinkRelayMask = this.sensor2LinkRelayMask;
            c.sensor2LinkRelayStates = this.sensor2LinkRelayStates;
            c.sensor3LinkRelayMask = this.sensor3LinkRelayMask;
            c.sensor3LinkRelayStates = this.sensor3LinkRelayStates;
            c.sensor1LinkOffRelayMask = this.sensor1LinkOffRelayMask;
            c.sensor1LinkOffRelayStates = this.sensor1LinkOffRelayStates;
            c.sensor2LinkOffRelayMask = this.sensor2LinkOffRelayMask;
            c.sensor2LinkOffRelayStates = this.sensor2LinkOffRelayStates;
            c.sensor3LinkOffRelayMask = this.sensor3LinkOffRelayMask;
            c.sensor3LinkOffRelayStates = this.sensor3LinkOffRelayStates;
            c.relay1RestoreTime = this.relay1RestoreTime;
            c.relay2RestoreTime = this.relay2RestoreTime;
            c.relay3RestoreTime = this.relay3RestoreTime;
            c.relay4RestoreTime = this.relay4RestoreTime;
            c.relay5RestoreTime = this.relay5RestoreTime;
            c.sensor1LinkEnabled = this.sensor1LinkEnabled;
            c.sensor2LinkEnabled = this.sensor2LinkEnabled;
            c.sensor3LinkEnabled = this.sensor3LinkEnabled;
            c.sensor1LinkOffEnabled = this.sensor1LinkOffEnabled;
            c.sensor2LinkOffEnabled = this.sensor2LinkOffEnabled;
            c.sensor3LinkOffEnabled = this.sensor3LinkOffEnabled;
            c.sensorStateBits = this.sensorStateBits;
            c.modeB = this.modeB;
            c.notifyBits = this.notifyBits;
            c.name1 = this.name1;
            c.name2 = this.name2;
            c.name3 = this.name3;
            c.name4 = this.name4;
            c.name5 = this.name5;
            c.sensor1Name = this.sensor1Name;
            c.sensor2Name = this.sensor2Name;
            c.sensor3Name = this.sensor3Name;
            c.relay1Name = this.relay1Name;
            c.relay2Name = this.relay2Name;
            c.relay3Name = this.relay3Name;
            c.relay4Name = this.relay4Name;
            c.relay5Name = this.relay5Name;
            c.primary1Bytes = this.primary1Bytes.clone();
            c.primary1First = this.primary1First;
            c.primary1Second = this.primary1Second;
            c.primary1Value = this.primary1Value;
            c.primary2Bytes = this.primary2Bytes.clone();
            c.primary2First = this.primary2First;
            c.primary2Second = this.primary2Second;
            c.primary2Value = this.primary2Value;
            c.primary3Bytes = this.primary3Bytes.clone();
            c.primary3First = this.primary3First;
            c.primary3Second = this.primary3Second;
            c.primary3Value = this.primary3Value;
            c.secondary1Bytes = this.secondary1Bytes.clone();
            c.secondary1First = this.secondary1First;
            c.secondary1Second = this.secondary1Second;
            c.secondary1Value = this.secondary1Value;
            c.secondary2Bytes = this.secondary2Bytes.clone();
            c.secondary2First = this.secondary2First;
            c.secondary2Second = this.secondary2Second;
            c.secondary2Value = this.secondary2Value;
            c.secondary3Bytes = this.secondary3Bytes.clone();
            c.secondary3First = this.secondary3First;
            c.secondary3Second = this.secondary3Second;
            c.secondary3Value = this.secondary3Value;
            c.cameraIds = this.cameraIds.clone();
            c.value1 = this.value1;
            c.value2 = this.value2;
            c.value3 = this.value3;
            c.value4 = this.value4;
            c.value5 = this.value5;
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

            if (!java.util.Arrays.equals(this.sensor1LinkDelays, other.sensor1LinkDelays)) return false;
            if (!java.util.Arrays.equals(this.sensor2LinkDelays, other.sensor2LinkDelays)) return false;
            if (!java.util.Arrays.equals(this.sensor3LinkDelays, other.sensor3LinkDelays)) return false;
            if (!java.util.Arrays.equals(this.sensor1LinkOffDelays, other.sensor1LinkOffDelays)) return false;
            if (!java.util.Arrays.equals(this.sensor2LinkOffDelays, other.sensor2LinkOffDelays)) return false;
            if (!java.util.Arrays.equals(this.sensor3LinkOffDelays, other.sensor3LinkOffDelays)) return false;
            if (this.relayOnBits != other.relayOnBits) return false;
            if (this.relayScheduleBits != other.relayScheduleBits) return false;
            if (this.sensor1LinkRelayMask != other.sensor1LinkRelayMask) return false;
            if (this.sensor1LinkRelayStates != other.sensor1LinkRelayStates) return false;
            if (this.sensor2LinkRelayMask != other.sensor2LinkRelayMask) return false;
            if (this.sensor2LinkRelayStates != other.sensor2LinkRelayStates) return false;
            if (this.sensor3LinkRelayMask != other.sensor3LinkRelayMask) return false;
            if (this.sensor3LinkRelayStates != other.sensor3LinkRelayStates) return false;
            if (this.sensor1LinkOffRelayMask != other.sensor1LinkOffRelayMask) return false;
            if (this.sensor1LinkOffRelayStates != other.sensor1LinkOffRelayStates) return false;
            if (this.sensor2LinkOffRelayMask != other.sensor2LinkOffRelayMask) return false;
            if (this.sensor2LinkOffRelayStates != other.sensor2LinkOffRelayStates) return false;
            if (this.sensor3LinkOffRelayMask != other.sensor3LinkOffRelayMask) return false;
            if (this.sensor3LinkOffRelayStates != other.sensor3LinkOffRelayStates) return false;
            if (this.relay1RestoreTime != other.relay1RestoreTime) return false;
            if (this.relay2RestoreTime != other.relay2RestoreTime) return false;
            if (this.relay3RestoreTime != other.relay3RestoreTime) return false;
            if (this.relay4RestoreTime != other.relay4RestoreTime) return false;
            if (this.relay5RestoreTime != other.relay5RestoreTime) return false;
            if (this.sensor1LinkEnabled != other.sensor1LinkEnabled) return false;
            if (this.sensor2LinkEnabled != other.sensor2LinkEnabled) return false;
            if (this.sensor3LinkEnabled != other.sensor3LinkEnabled) return false;
            if (this.sensor1LinkOffEnabled != other.sensor1LinkOffEnabled) return false;
            if (this.sensor2LinkOffEnabled != other.sensor2LinkOffEnabled) return false;
            if (this.sensor3LinkOffEnabled != other.sensor3LinkOffEnabled) return false;
            if (this.sensorStateBits != other.sensorStateBits) return false;
            if (this.modeB != other.modeB) return false;
            if (this.notifyBits != other.notifyBits) return false;
            if (!java.util.Objects.equals(this.name1, other.name1)) return false;
            if (!java.util.Objects.equals(this.name2, other.name2)) return false;
            if (!java.util.Objects.equals(this.name3, other.name3)) return false;
            if (!java.util.Objects.equals(this.name4, other.name4)) return false;
            if (!java.util.Objects.equals(this.name5, other.name5)) return false;
            if (!java.util.Objects.equals(this.sensor1Name, other.sensor1Name)) return false;
            if (!java.util.Objects.equals(this.sensor2Name, other.sensor2Name)) return false;
            if (!java.util.Objects.equals(this.sensor3Name, other.sensor3Name)) return false;
            if (!java.util.Objects.equals(this.relay1Name, other.relay1Name)) return false;
            if (!java.util.Objects.equals(this.relay2Name, other.relay2Name)) return false;
            if (!java.util.Objects.equals(this.relay3Name, other.relay3Name)) return false;
            if (!java.util.Objects.equals(this.relay4Name, other.relay4Name)) return false;
            if (!java.util.Objects.equals(this.relay5Name, other.relay5Name)) return false;
            if (!java.util.Arrays.equals(this.primary1Bytes, other.primary1Bytes)) return false;
            if (this.primary1First != other.primary1First) return false;
            if (this.primary1Second != other.primary1Second) return false;
            if (this.primary1Value != other.primary1Value) return false;
            if (!java.util.Arrays.equals(this.primary2Bytes, other.primary2Bytes)) return false;
            if (this.primary2First != other.primary2First) return false;
            if (this.primary2Second != other.primary2Second) return false;
            if (this.primary2Value != other.primary2Value) return false;
            if (!java.util.Arrays.equals(this.primary3Bytes, other.primary3Bytes)) return false;
            if (this.primary3First != other.primary3First) return false;
            if (this.primary3Second != other.primary3Second) return false;
            if (this.primary3Value != other.primary3Value) return false;
            if (!java.util.Arrays.equals(this.secondary1Bytes, other.secondary1Bytes)) return false;
            if (this.secondary1First != other.secondary1First) return false;
            if (this.secondary1Second != other.secondary1Second) return false;
            if (this.secondary1Value != other.secondary1Value) return false;
            if (!java.util.Arrays.equals(this.secondary2Bytes, other.secondary2Bytes)) return false;
            if (this.secondary2First != other.secondary2First) return false;
            if (this.secondary2Second != other.secondary2Second) return false;
            if (this.secondary2Value != other.secondary2Value) return false;
            if (!java.util.Arrays.equals(this.secondary3Bytes, other.secondary3Bytes)) return false;
            if (this.secondary3First != other.secondary3First) return false;
            if (this.secondary3Second != other.secondary3Second) return false;
            if (this.secondary3Value != other.secondary3Value) return false;
            if (!java.util.Arrays.equals(this.cameraIds, other.cameraIds)) return false;
            if (this.value1 != other.value1) return false;
            if (this.value2 != other.value2) return false;
            if (this.value3 != other.value3) return false;
            if (this.value4 != other.value4) return false;
            if (this.value5 != other.value5) return false;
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
            this.sensor1LinkDelays = other.sensor1LinkDelays.clone();
            this.sensor2LinkDelays = other.sensor2LinkDelays.clone();
            this.sensor3LinkDelays = other.sensor3LinkDelays.clone();
            this.sensor1LinkOffDelays = other.sensor1LinkOffDelays.clone();
            this.sensor2LinkOffDelays = other.sensor2LinkOffDelays.clone();
            this.sensor3LinkOffDelays = other.sensor3LinkOffDelays.clone();
            this.relayOnBits = other.relayOnBits;
            this.relayScheduleBits = other.relayScheduleBits;
            this.sensor1LinkRelayMask = other.sensor1LinkRelayMask;
            this.sensor1LinkRelayStates = other.sensor1LinkRelayStates;
            this.sensor2LinkRelayMask = other.sensor2LinkRelayMask;
            this.sensor2LinkRelayStates = other.sensor2LinkRelayStates;
            this.sensor3LinkRelayMask = other.sensor3LinkRelayMask;
            this.sensor3LinkRelayStates = other.sensor3LinkRelayStates;
            this.sensor1LinkOffRelayMask = other.sensor1LinkOffRelayMask;
            this.sensor1LinkOffRelayStates = other.sensor1LinkOffRelayStates;
            this.sensor2LinkOffRelayMask = other.sensor2LinkOffRelayMask;
            this.sensor2LinkOffRelayStates = other.sensor2LinkOffRelayStates;
            this.sensor3LinkOffRelayMask = other.sensor3LinkOffRelayMask;
            this.sensor3LinkOffRelayStates = other.sensor3LinkOffRelayStates;
            this.relay1RestoreTime = other.relay1RestoreTime;
            this.relay2RestoreTime = other.relay2RestoreTime;
            this.relay3RestoreTime = other.relay3RestoreTime;
            this.relay4RestoreTime = other.relay4RestoreTime;
            this.relay5RestoreTime = other.relay5RestoreTime;
            this.sensor1LinkEnabled = other.sensor1LinkEnabled;
            this.sensor2LinkEnabled = other.sensor2LinkEnabled;
            this.sensor3LinkEnabled = other.sensor3LinkEnabled;
            this.sensor1LinkOffEnabled = other.sensor1LinkOffEnabled;
            this.sensor2LinkOffEnabled = other.sensor2LinkOffEnabled;
            this.sensor3LinkOffEnabled = other.sensor3LinkOffEnabled;
            this.sensorStateBits = other.sensorStateBits;
            this.modeB = other.modeB;
            this.notifyBits = other.notifyBits;
            this.name1 = other.name1;
            this.name2 = other.name2;
            this.name3 = other.name3;
            this.name4 = other.name4;
            this.name5 = other.name5;
            this.sensor1Name = other.sensor1Name;
            this.sensor2Name = other.sensor2Name;
            this.sensor3Name = other.sensor3Name;
            this.relay1Name = other.relay1Name;
            this.relay2Name = other.relay2Name;
            this.relay3Name = other.relay3Name;
            this.relay4Name = other.relay4Name;
            this.relay5Name = other.relay5Name;
            this.primary1Bytes = other.primary1Bytes.clone();
            this.primary1First = other.primary1First;
            this.primary1Second = other.primary1Second;
            this.primary1Value = other.primary1Value;
            this.primary2Bytes = other.primary2Bytes.clone();
            this.primary2First = other.primary2First;
            this.primary2Second = other.primary2Second;
            this.primary2Value = other.primary2Value;
            this.primary3Bytes = other.primary3Bytes.clone();
            this.primary3First = other.primary3First;
            this.primary3Second = other.primary3Second;
            this.primary3Value = other.primary3Value;
            this.secondary1Bytes = other.secondary1Bytes.clone();
            this.secondary1First = other.secondary1First;
            this.secondary1Second = other.secondary1Second;
            this.secondary1Value = other.secondary1Value;
            this.secondary2Bytes = other.secondary2Bytes.clone();
            this.secondary2First = other.secondary2First;
            this.secondary2Second = other.secondary2Second;
            this.secondary2Value = other.secondary2Value;
            this.secondary3Bytes = other.secondary3Bytes.clone();
            this.secondary3First = other.secondary3First;
            this.secondary3Second = other.secondary3Second;
            this.secondary3Value = other.secondary3Value;
            this.cameraIds = other.cameraIds.clone();
            this.value1 = other.value1;
            this.value2 = other.value2;
            this.value3 = other.value3;
            this.value4 = other.value4;
            this.value5 = other.value5;
        }
    }


    /**
     * Like DeviceStatus, but each slot also carries a long time. cameraIds holds 8 entries rather
     * than 3, and there is an extra selected byte.
     */
    public static class ChannelConfig implements Serializable {
        // Six repeated slots, each a mode, a start, an end, five values and a time.
        public short sensor1LinkRelayStates;
        public long sensor1LinkCameraId;
        public byte sensor2LinkEnabled;
        public short sensor2LinkRelayMask;
        public short sensor2LinkRelayStates;
        public long sensor2LinkCameraId;
        public byte sensor3LinkEnabled;
        public short sensor3LinkRelayMask;
        public short sensor3LinkRelayStates;
        public long sensor3LinkCameraId;
        public byte sensor1LinkOffEnabled;
        public short sensor1LinkOffRelayMask;
        public short sensor1LinkOffRelayStates;
        public long sensor1LinkOffCameraId;
        public byte sensor2LinkOffEnabled;
        public short sensor2LinkOffRelayMask;
        public short sensor2LinkOffRelayStates;
        public long sensor2LinkOffCameraId;
        public byte sensor3LinkOffEnabled;
        public short sensor3LinkOffRelayMask;
        public short sensor3LinkOffRelayStates;
        public long sensor3LinkOffCameraId;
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
        public byte sensor1LinkEnabled;
        public short sensor1LinkRelayMask;
        public long[] cameraIds = new long[8];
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
        public byte[] sensor1LinkDelays = new byte[5];
        public byte[] sensor2LinkDelays = new byte[5];
        public byte[] sensor3LinkDelays = new byte[5];
        public byte[] sensor1LinkOffDelays = new byte[5];
        public byte[] sensor2LinkOffDelays = new byte[5];
        public byte[] sensor3LinkOffDelays = new byte[5];
        public byte relayOnBits;
        public String fifthLabel = "";
        public String firstLabel = "";
        public byte flagA;
        public byte flagValue;
        public String fourthLabel = "";
        public byte indexA;
        public byte levelValue;
        public byte relay4RestoreTime;
        public byte sensorStateBits;
        public byte modeB;
        public byte modeC;
        public byte modeValue;
        public String sensor1Name = "";
        public String sensor2Name = "";
        public String sensor3Name = "";
        public byte relay5RestoreTime;
        public byte relay1RestoreTime;
        public byte relay2RestoreTime;
        public byte relay3RestoreTime;
        public String secondLabel = "";
        public byte slotACode;
        public byte slotACount;
        public byte[] slotAData = new byte[5];
        public byte slotAFlag;
        public byte slotAKind;
        public byte slotBCode;
        public byte slotBCount;
        public byte[] slotBData = new byte[5];
        public byte slotBFlag;
        public byte slotBKind;
        public byte slotCCode;
        public byte slotCCount;
        public byte[] slotCData = new byte[5];
        public byte slotCFlag;
        public byte slotCKind;
        public byte slotDCode;
        public byte slotDCount;
        public byte[] slotDData = new byte[5];
        public byte slotDFlag;
        public byte slotDKind;
        public byte slotECode;
        public byte slotECount;
        public byte[] slotEData = new byte[8];
        public byte slotEFlag;
        public byte slotEKind;
        public byte slotFCode;
        public byte slotFCount;
        public byte[] slotFData = new byte[8];
        public byte slotFFlag;
        public byte slotFKind;
        public byte stateValue;
        public String thirdLabel = "";
        public byte typeValue;
        public String relay1Name = "";
        public String relay2Name = "";
        public String relay3Name = "";
        public String relay4Name = "";
        public String relay5Name = "";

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
                c.cameraIds[_i] = this.cameraIds[_i];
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
            c.sensor1LinkEnabled = this.sensor1LinkEnabled;
            c.sensor1LinkRelayMask = this.sensor1LinkRelayMask;
            c.sensor1LinkRelayStates = this.sensor1LinkRelayStates;
            c.sensor1LinkCameraId = this.sensor1LinkCameraId;
            c.sensor2LinkEnabled = this.sensor2LinkEnabled;
            c.sensor2LinkRelayMask = this.sensor2LinkRelayMask;
            c.sensor2LinkRelayStates = this.sensor2LinkRelayStates;
            c.sensor2LinkCameraId = this.sensor2LinkCameraId;
            c.sensor3LinkEnabled = this.sensor3LinkEnabled;
            c.sensor3LinkRelayMask = this.sensor3LinkRelayMask;
            c.sensor3LinkRelayStates = this.sensor3LinkRelayStates;
            c.sensor3LinkCameraId = this.sensor3LinkCameraId;
            c.sensor1LinkOffEnabled = this.sensor1LinkOffEnabled;
            c.sensor1LinkOffRelayMask = this.sensor1LinkOffRelayMask;
            c.sensor1LinkOffRelayStates = this.sensor1LinkOffRelayStates;
            c.sensor1LinkOffCameraId = this.sensor1LinkOffCameraId;
            c.sensor2LinkOffEnabled = this.sensor2LinkOffEnabled;
            c.sensor2LinkOffRelayMask = this.sensor2LinkOffRelayMask;
            c.sensor2LinkOffRelayStates = this.sensor2LinkOffRelayStates;
            c.sensor2LinkOffCameraId = this.sensor2LinkOffCameraId;
            c.sensor3LinkOffEnabled = this.sensor3LinkOffEnabled;
            c.sensor3LinkOffRelayMask = this.sensor3LinkOffRelayMask;
            c.sensor3LinkOffRelayStates = this.sensor3LinkOffRelayStates;
            c.sensor3LinkOffCameraId = this.sensor3LinkOffCameraId;
            for (int _i = 0; _i < 5; _i++) {
                c.sensor1LinkDelays[_i] = this.sensor1LinkDelays[_i];
                c.sensor2LinkDelays[_i] = this.sensor2LinkDelays[_i];
                c.sensor3LinkDelays[_i] = this.sensor3LinkDelays[_i];
                c.sensor1LinkOffDelays[_i] = this.sensor1LinkOffDelays[_i];
                c.sensor2LinkOffDelays[_i] = this.sensor2LinkOffDelays[_i];
                c.sensor3LinkOffDelays[_i] = this.sensor3LinkOffDelays[_i];
            }
            c.relayOnBits = this.relayOnBits;
            c.fifthLabel = this.fifthLabel;
            c.firstLabel = this.firstLabel;
            c.flagA = this.flagA;
            c.flagValue = this.flagValue;
            c.fourthLabel = this.fourthLabel;
            c.indexA = this.indexA;
            c.levelValue = this.levelValue;
            c.relay4RestoreTime = this.relay4RestoreTime;
            c.sensorStateBits = this.sensorStateBits;
            c.modeB = this.modeB;
            c.modeC = this.modeC;
            c.modeValue = this.modeValue;
            c.sensor1Name = this.sensor1Name;
            c.sensor2Name = this.sensor2Name;
            c.sensor3Name = this.sensor3Name;
            c.relay5RestoreTime = this.relay5RestoreTime;
            c.relay1RestoreTime = this.relay1RestoreTime;
            c.relay2RestoreTime = this.relay2RestoreTime;
            c.relay3RestoreTime = this.relay3RestoreTime;
            c.secondLabel = this.secondLabel;
            c.slotACode = this.slotACode;
            c.slotACount = this.slotACount;
            c.slotAData = this.slotAData.clone();
            c.slotAFlag = this.slotAFlag;
            c.slotAKind = this.slotAKind;
            c.slotBCode = this.slotBCode;
            c.slotBCount = this.slotBCount;
            c.slotBData = this.slotBData.clone();
            c.slotBFlag = this.slotBFlag;
            c.slotBKind = this.slotBKind;
            c.slotCCode = this.slotCCode;
            c.slotCCount = this.slotCCount;
            c.slotCData = this.slotCData.clone();
            c.slotCFlag = this.slotCFlag;
            c.slotCKind = this.slotCKind;
            c.slotDCode = this.slotDCode;
            c.slotDCount = this.slotDCount;
            c.slotDData = this.slotDData.clone();
            c.slotDFlag = this.slotDFlag;
            c.slotDKind = this.slotDKind;
            c.slotECode = this.slotECode;
            c.slotECount = this.slotECount;
            c.slotEData = this.slotEData.clone();
            c.slotEFlag = this.slotEFlag;
            c.slotEKind = this.slotEKind;
            c.slotFCode = this.slotFCode;
            c.slotFCount = this.slotFCount;
            c.slotFData = this.slotFData.clone();
            c.slotFFlag = this.slotFFlag;
            c.slotFKind = this.slotFKind;
            c.stateValue = this.stateValue;
            c.thirdLabel = this.thirdLabel;
            c.typeValue = this.typeValue;
            c.relay1Name = this.relay1Name;
            c.relay2Name = this.relay2Name;
            c.relay3Name = this.relay3Name;
            c.relay4Name = this.relay4Name;
            c.relay5Name = this.relay5Name;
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
                if (this.cameraIds[_i] != other.cameraIds[_i]) return false;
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
            if (this.sensor1LinkEnabled != other.sensor1LinkEnabled) return false;
            if (this.sensor1LinkRelayMask != other.sensor1LinkRelayMask) return false;
            if (this.sensor1LinkRelayStates != other.sensor1LinkRelayStates) return false;
            if (this.sensor1LinkCameraId != other.sensor1LinkCameraId) return false;
            if (this.sensor2LinkEnabled != other.sensor2LinkEnabled) return false;
            if (this.sensor2LinkRelayMask != other.sensor2LinkRelayMask) return false;
            if (this.sensor2LinkRelayStates != other.sensor2LinkRelayStates) return false;
            if (this.sensor2LinkCameraId != other.sensor2LinkCameraId) return false;
            if (this.sensor3LinkEnabled != other.sensor3LinkEnabled) return false;
            if (this.sensor3LinkRelayMask != other.sensor3LinkRelayMask) return false;
            if (this.sensor3LinkRelayStates != other.sensor3LinkRelayStates) return false;
            if (this.sensor3LinkCameraId != other.sensor3LinkCameraId) return false;
            if (this.sensor1LinkOffEnabled != other.sensor1LinkOffEnabled) return false;
            if (this.sensor1LinkOffRelayMask != other.sensor1LinkOffRelayMask) return false;
            if (this.sensor1LinkOffRelayStates != other.sensor1LinkOffRelayStates) return false;
            if (this.sensor1LinkOffCameraId != other.sensor1LinkOffCameraId) return false;
            if (this.sensor2LinkOffEnabled != other.sensor2LinkOffEnabled) return false;
            if (this.sensor2LinkOffRelayMask != other.sensor2LinkOffRelayMask) return false;
            if (this.sensor2LinkOffRelayStates != other.sensor2LinkOffRelayStates) return false;
            if (this.sensor2LinkOffCameraId != other.sensor2LinkOffCameraId) return false;
            if (this.sensor3LinkOffEnabled != other.sensor3LinkOffEnabled) return false;
            if (this.sensor3LinkOffRelayMask != other.sensor3LinkOffRelayMask) return false;
            if (this.sensor3LinkOffRelayStates != other.sensor3LinkOffRelayStates) return false;
            if (this.sensor3LinkOffCameraId != other.sensor3LinkOffCameraId) return false;
            for (int _i = 0; _i < 5; _i++) {
                if (this.sensor1LinkDelays[_i] != other.sensor1LinkDelays[_i]) return false;
                if (this.sensor2LinkDelays[_i] != other.sensor2LinkDelays[_i]) return false;
                if (this.sensor3LinkDelays[_i] != other.sensor3LinkDelays[_i]) return false;
                if (this.sensor1LinkOffDelays[_i] != other.sensor1LinkOffDelays[_i]) return false;
                if (this.sensor2LinkOffDelays[_i] != other.sensor2LinkOffDelays[_i]) return false;
                if (this.sensor3LinkOffDelays[_i] != other.sensor3LinkOffDelays[_i]) return false;
            }

            if (this.relayOnBits != other.relayOnBits) return false;
            if (!java.util.Objects.equals(this.fifthLabel, other.fifthLabel)) return false;
            if (!java.util.Objects.equals(this.firstLabel, other.firstLabel)) return false;
            if (this.flagA != other.flagA) return false;
            if (this.flagValue != other.flagValue) return false;
            if (!java.util.Objects.equals(this.fourthLabel, other.fourthLabel)) return false;
            if (this.indexA != other.indexA) return false;
            if (this.levelValue != other.levelValue) return false;
            if (this.relay4RestoreTime != other.relay4RestoreTime) return false;
            if (this.sensorStateBits != other.sensorStateBits) return false;
            if (this.modeB != other.modeB) return false;
            if (this.modeC != other.modeC) return false;
            if (this.modeValue != other.modeValue) return false;
            if (!java.util.Objects.equals(this.sensor1Name, other.sensor1Name)) return false;
            if (!java.util.Objects.equals(this.sensor2Name, other.sensor2Name)) return false;
            if (!java.util.Objects.equals(this.sensor3Name, other.sensor3Name)) return false;
            if (this.relay5RestoreTime != other.relay5RestoreTime) return false;
            if (this.relay1RestoreTime != other.relay1RestoreTime) return false;
            if (this.relay2RestoreTime != other.relay2RestoreTime) return false;
            if (this.relay3RestoreTime != other.relay3RestoreTime) return false;
            if (!java.util.Objects.equals(this.secondLabel, other.secondLabel)) return false;
            if (this.slotACode != other.slotACode) return false;
            if (this.slotACount != other.slotACount) return false;
            if (!java.util.Arrays.equals(this.slotAData, other.slotAData)) return false;
            if (this.slotAFlag != other.slotAFlag) return false;
            if (this.slotAKind != other.slotAKind) return false;
            if (this.slotBCode != other.slotBCode) return false;
            if (this.slotBCount != other.slotBCount) return false;
            if (!java.util.Arrays.equals(this.slotBData, other.slotBData)) return false;
            if (this.slotBFlag != other.slotBFlag) return false;
            if (this.slotBKind != other.slotBKind) return false;
            if (this.slotCCode != other.slotCCode) return false;
            if (this.slotCCount != other.slotCCount) return false;
            if (!java.util.Arrays.equals(this.slotCData, other.slotCData)) return false;
            if (this.slotCFlag != other.slotCFlag) return false;
            if (this.slotCKind != other.slotCKind) return false;
            if (this.slotDCode != other.slotDCode) return false;
            if (this.slotDCount != other.slotDCount) return false;
            if (!java.util.Arrays.equals(this.slotDData, other.slotDData)) return false;
            if (this.slotDFlag != other.slotDFlag) return false;
            if (this.slotDKind != other.slotDKind) return false;
            if (this.slotECode != other.slotECode) return false;
            if (this.slotECount != other.slotECount) return false;
            if (!java.util.Arrays.equals(this.slotEData, other.slotEData)) return false;
            if (this.slotEFlag != other.slotEFlag) return false;
            if (this.slotEKind != other.slotEKind) return false;
            if (this.slotFCode != other.slotFCode) return false;
            if (this.slotFCount != other.slotFCount) return false;
            if (!java.util.Arrays.equals(this.slotFData, other.slotFData)) return false;
            if (this.slotFFlag != other.slotFFlag) return false;
            if (this.slotFKind != other.slotFKind) return false;
            if (this.stateValue != other.stateValue) return false;
            if (!java.util.Objects.equals(this.thirdLabel, other.thirdLabel)) return false;
            if (this.typeValue != other.typeValue) return false;
            if (!java.util.Objects.equals(this.relay1Name, other.relay1Name)) return false;
            if (!java.util.Objects.equals(this.relay2Name, other.relay2Name)) return false;
            if (!java.util.Objects.equals(this.relay3Name, other.relay3Name)) return false;
            if (!java.util.Objects.equals(this.relay4Name, other.relay4Name)) return false;
            if (!java.util.Objects.equals(this.relay5Name, other.relay5Name)) return false;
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
                this.cameraIds[_i] = other.cameraIds[_i];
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
            this.sensor1LinkEnabled = other.sensor1LinkEnabled;
            this.sensor1LinkRelayMask = other.sensor1LinkRelayMask;
            this.sensor1LinkRelayStates = other.sensor1LinkRelayStates;
            this.sensor1LinkCameraId = other.sensor1LinkCameraId;
            this.sensor2LinkEnabled = other.sensor2LinkEnabled;
            this.sensor2LinkRelayMask = other.sensor2LinkRelayMask;
            this.sensor2LinkRelayStates = other.sensor2LinkRelayStates;
            this.sensor2LinkCameraId = other.sensor2LinkCameraId;
            this.sensor3LinkEnabled = other.sensor3LinkEnabled;
            this.sensor3LinkRelayMask = other.sensor3LinkRelayMask;
            this.sensor3LinkRelayStates = other.sensor3LinkRelayStates;
            this.sensor3LinkCameraId = other.sensor3LinkCameraId;
            this.sensor1LinkOffEnabled = other.sensor1LinkOffEnabled;
            this.sensor1LinkOffRelayMask = other.sensor1LinkOffRelayMask;
            this.sensor1LinkOffRelayStates = other.sensor1LinkOffRelayStates;
            this.sensor1LinkOffCameraId = other.sensor1LinkOffCameraId;
            this.sensor2LinkOffEnabled = other.sensor2LinkOffEnabled;
            this.sensor2LinkOffRelayMask = other.sensor2LinkOffRelayMask;
            this.sensor2LinkOffRelayStates = other.sensor2LinkOffRelayStates;
            this.sensor2LinkOffCameraId = other.sensor2LinkOffCameraId;
            this.sensor3LinkOffEnabled = other.sensor3LinkOffEnabled;
            this.sensor3LinkOffRelayMask = other.sensor3LinkOffRelayMask;
            this.sensor3LinkOffRelayStates = other.sensor3LinkOffRelayStates;
            this.sensor3LinkOffCameraId = other.sensor3LinkOffCameraId;
            for (int _i = 0; _i < 5; _i++) {
                this.sensor1LinkDelays[_i] = other.sensor1LinkDelays[_i];
                this.sensor2LinkDelays[_i] = other.sensor2LinkDelays[_i];
                this.sensor3LinkDelays[_i] = other.sensor3LinkDelays[_i];
                this.sensor1LinkOffDelays[_i] = other.sensor1LinkOffDelays[_i];
                this.sensor2LinkOffDelays[_i] = other.sensor2LinkOffDelays[_i];
                this.sensor3LinkOffDelays[_i] = other.sensor3LinkOffDelays[_i];
            }
            this.relayOnBits = other.relayOnBits;
            this.fifthLabel = other.fifthLabel;
            this.firstLabel = other.firstLabel;
            this.flagA = other.flagA;
            this.flagValue = other.flagValue;
            this.fourthLabel = other.fourthLabel;
            this.indexA = other.indexA;
            this.levelValue = other.levelValue;
            this.relay4RestoreTime = other.relay4RestoreTime;
            this.sensorStateBits = other.sensorStateBits;
            this.modeB = other.modeB;
            this.modeC = other.modeC;
            this.modeValue = other.modeValue;
            this.sensor1Name = other.sensor1Name;
            this.sensor2Name = other.sensor2Name;
            this.sensor3Name = other.sensor3Name;
            this.relay5RestoreTime = other.relay5RestoreTime;
            this.relay1RestoreTime = other.relay1RestoreTime;
            this.relay2RestoreTime = other.relay2RestoreTime;
            this.relay3RestoreTime = other.relay3RestoreTime;
            this.secondLabel = other.secondLabel;
            this.slotACode = other.slotACode;
            this.slotACount = other.slotACount;
            this.slotAData = other.slotAData.clone();
            this.slotAFlag = other.slotAFlag;
            this.slotAKind = other.slotAKind;
            this.slotBCode = other.slotBCode;
            this.slotBCount = other.slotBCount;
            this.slotBData = other.slotBData.clone();
            this.slotBFlag = other.slotBFlag;
            this.slotBKind = other.slotBKind;
            this.slotCCode = other.slotCCode;
            this.slotCCount = other.slotCCount;
            this.slotCData = other.slotCData.clone();
            this.slotCFlag = other.slotCFlag;
            this.slotCKind = other.slotCKind;
            this.slotDCode = other.slotDCode;
            this.slotDCount = other.slotDCount;
            this.slotDData = other.slotDData.clone();
            this.slotDFlag = other.slotDFlag;
            this.slotDKind = other.slotDKind;
            this.slotECode = other.slotECode;
            this.slotECount = other.slotECount;
            this.slotEData = other.slotEData.clone();
            this.slotEFlag = other.slotEFlag;
            this.slotEKind = other.slotEKind;
            this.slotFCode = other.slotFCode;
            this.slotFCount = other.slotFCount;
            this.slotFData = other.slotFData.clone();
            this.slotFFlag = other.slotFFlag;
            this.slotFKind = other.slotFKind;
            this.stateValue = other.stateValue;
            this.thirdLabel = other.thirdLabel;
            this.typeValue = other.typeValue;
            this.relay1Name = other.relay1Name;
            this.relay2Name = other.relay2Name;
            this.relay3Name = other.relay3Name;
            this.relay4Name = other.relay4Name;
            this.relay5Name = other.relay5Name;
        }
    }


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

        public EntryInfo copy() {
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
        public boolean matches(EntryInfo other) {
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
        public short rtspPort;
        public String rtspPath = "";
        public String endText = "";
        public String iconText = "";
        public String nameText = "";
        public String prefixText = "";
        public byte rankByte;
        public String startText = "";
        public String rtspHost = "";
        public byte tierByte;

        public CalibrationData () {
        }

        /**
         * enabled is copied even though isSame ignores it, so a clone always compares as the same.
         */
        public CalibrationData copy() {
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
            copy.rtspPort = this.rtspPort;
            copy.rtspPath = this.rtspPath;
            copy.endText = this.endText;
            copy.iconText = this.iconText;
            copy.nameText = this.nameText;
            copy.prefixText = this.prefixText;
            copy.rankByte = this.rankByte;
            copy.startText = this.startText;
            copy.rtspHost = this.rtspHost;
            copy.tierByte = this.tierByte;
            return copy;
        }

        // enabled 不参与比较
        public boolean matches(CalibrationData other) {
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

            if (this.rtspPort != other.rtspPort) return false;
            if (!java.util.Objects.equals(this.rtspPath, other.rtspPath)) return false;
            if (!java.util.Objects.equals(this.endText, other.endText)) return false;
            if (!java.util.Objects.equals(this.iconText, other.iconText)) return false;
            if (!java.util.Objects.equals(this.nameText, other.nameText)) return false;
            if (!java.util.Objects.equals(this.prefixText, other.prefixText)) return false;
            if (this.rankByte != other.rankByte) return false;
            if (!java.util.Objects.equals(this.startText, other.startText)) return false;
            if (!java.util.Objects.equals(this.rtspHost, other.rtspHost)) return false;
            if (this.tierByte != other.tierByte) return false;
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
            this.rtspPort = param.rtspPort;
            this.rtspPath = param.rtspPath;
            this.endText = param.endText;
            this.iconText = param.iconText;
            this.nameText = param.nameText;
            this.prefixText = param.prefixText;
            this.rankByte = param.rankByte;
            this.startText = param.startText;
            this.rtspHost = param.rtspHost;
            this.tierByte = param.tierByte;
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
        public NetMessage.AccessoryInfo[] accessories;
        public NetMessage.AddCamAccount[] camAccounts;
        public byte accentFlag;
        public byte ageByte;
        public short agilityShort;
        public byte auraByte;
        public byte bodyIndex;
        public short charmShort;
        public byte classByte;
        public byte colorA;
        public byte colorB;
        public byte colorC;
        public byte cropFlag;
        public short defenseShort;
        public byte emoteByte;
        public byte faceIndex;
        public byte frameFlag;
        public byte genderByte;
        public byte gestureByte;
        public byte glowByte;
        public byte gradeFlag;
        public String sensor2Name = "";
        public byte hairIndex;
        public byte handIndex;
        public byte headIndex;
        public String[] labelList = {"", "", ""};
        public byte legIndex;
        public byte levelByte;
        public short lineShort;
        public short luckShort;
        public String relay1Name = "";
        public byte moodByte;
        public byte motionByte;
        public String sensor1Name = "";
        public short offsetShort;
        public short powerShort;
        public byte primaryFlag;
        public byte pulseByte;
        public byte raceByte;
        public byte rankByte;
        public short scaleShort;
        public int scoreInt;
        public byte shadeByte;
        public byte shapeFlag;
        public String relay2Name = "";
        public short sizeShort;
        public byte skillKey;
        public short skillShort;
        public byte[] slotBlocks = new byte[5];
        public byte[] slotCodes = new byte[5];
        public byte[] slotLevels = new byte[5];
        public byte[] slotMarks = new byte[8];
        public byte[] slotSeeds = new byte[5];
        public byte[] slotTints = new byte[8];
        public short speedShort;
        public short spiritShort;
        public long stampTime;
        public byte stanceByte;
        public byte statusByte;
        public byte tierByte;
        public byte tintByte;
        public String sensor3Name = "";
        public short vigorShort;
        public short weightShort;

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
                this.accessories = new NetMessage.AccessoryInfo[63];
                this.camAccounts = new NetMessage.AddCamAccount[20];
            }
        }

        public AvatarData copy() {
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
                        w.accessories[i] = this.accessories[i].copy();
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
                        w.camAccounts[i] = this.camAccounts[i].copy();
                    }
                    else {
                        w.camAccounts[i] = null;
                    }
                }
            }
            w.accentFlag = this.accentFlag;
            w.ageByte = this.ageByte;
            w.agilityShort = this.agilityShort;
            w.auraByte = this.auraByte;
            w.bodyIndex = this.bodyIndex;
            w.charmShort = this.charmShort;
            w.classByte = this.classByte;
            w.colorA = this.colorA;
            w.colorB = this.colorB;
            w.colorC = this.colorC;
            w.cropFlag = this.cropFlag;
            w.defenseShort = this.defenseShort;
            w.emoteByte = this.emoteByte;
            w.faceIndex = this.faceIndex;
            w.frameFlag = this.frameFlag;
            w.genderByte = this.genderByte;
            w.gestureByte = this.gestureByte;
            w.glowByte = this.glowByte;
            w.gradeFlag = this.gradeFlag;
            w.sensor2Name = this.sensor2Name;
            w.hairIndex = this.hairIndex;
            w.handIndex = this.handIndex;
            w.headIndex = this.headIndex;
            w.labelList = this.labelList.clone();
            w.legIndex = this.legIndex;
            w.levelByte = this.levelByte;
            w.lineShort = this.lineShort;
            w.luckShort = this.luckShort;
            w.relay1Name = this.relay1Name;
            w.moodByte = this.moodByte;
            w.motionByte = this.motionByte;
            w.sensor1Name = this.sensor1Name;
            w.offsetShort = this.offsetShort;
            w.powerShort = this.powerShort;
            w.primaryFlag = this.primaryFlag;
            w.pulseByte = this.pulseByte;
            w.raceByte = this.raceByte;
            w.rankByte = this.rankByte;
            w.scaleShort = this.scaleShort;
            w.scoreInt = this.scoreInt;
            w.shadeByte = this.shadeByte;
            w.shapeFlag = this.shapeFlag;
            w.relay2Name = this.relay2Name;
            w.sizeShort = this.sizeShort;
            w.skillKey = this.skillKey;
            w.skillShort = this.skillShort;
            w.slotBlocks = this.slotBlocks.clone();
            w.slotCodes = this.slotCodes.clone();
            w.slotLevels = this.slotLevels.clone();
            w.slotMarks = this.slotMarks.clone();
            w.slotSeeds = this.slotSeeds.clone();
            w.slotTints = this.slotTints.clone();
            w.speedShort = this.speedShort;
            w.spiritShort = this.spiritShort;
            w.stampTime = this.stampTime;
            w.stanceByte = this.stanceByte;
            w.statusByte = this.statusByte;
            w.tierByte = this.tierByte;
            w.tintByte = this.tintByte;
            w.sensor3Name = this.sensor3Name;
            w.vigorShort = this.vigorShort;
            w.weightShort = this.weightShort;
            w.guardOn = this.guardOn;
            w.relayMode = this.relayMode;
            w.alertFlags = this.alertFlags;
            w.auxiliaryInfo = this.auxiliaryInfo;
            w.guardAlarm = this.guardAlarm;
            w.sensorDelay = this.sensorDelay;
            w.longTimeAlarm = this.longTimeAlarm;
            w.guardDelay = this.guardDelay;
            return w;
        }

        /**
         * other must be non-null to compare. When both objects have lists, the loop bounds come
         * from this side, so other's lists must be at least as long.
         */
        public boolean matches(AvatarData other) {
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
                        if (this.accessories[i].matches(other.accessories[i]) == false) {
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
                        if (this.camAccounts[i].matches(other.camAccounts[i]) == false) {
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
            if (this.accentFlag != other.accentFlag) return false;
            if (this.ageByte != other.ageByte) return false;
            if (this.agilityShort != other.agilityShort) return false;
            if (this.auraByte != other.auraByte) return false;
            if (this.bodyIndex != other.bodyIndex) return false;
            if (this.charmShort != other.charmShort) return false;
            if (this.classByte != other.classByte) return false;
            if (this.colorA != other.colorA) return false;
            if (this.colorB != other.colorB) return false;
            if (this.colorC != other.colorC) return false;
            if (this.cropFlag != other.cropFlag) return false;
            if (this.defenseShort != other.defenseShort) return false;
            if (this.emoteByte != other.emoteByte) return false;
            if (this.faceIndex != other.faceIndex) return false;
            if (this.frameFlag != other.frameFlag) return false;
            if (this.genderByte != other.genderByte) return false;
            if (this.gestureByte != other.gestureByte) return false;
            if (this.glowByte != other.glowByte) return false;
            if (this.gradeFlag != other.gradeFlag) return false;
            if (!java.util.Objects.equals(this.sensor2Name, other.sensor2Name)) return false;
            if (this.hairIndex != other.hairIndex) return false;
            if (this.handIndex != other.handIndex) return false;
            if (this.headIndex != other.headIndex) return false;
            if (!java.util.Arrays.equals(this.labelList, other.labelList)) return false;
            if (this.legIndex != other.legIndex) return false;
            if (this.levelByte != other.levelByte) return false;
            if (this.lineShort != other.lineShort) return false;
            if (this.luckShort != other.luckShort) return false;
            if (!java.util.Objects.equals(this.relay1Name, other.relay1Name)) return false;
            if (this.moodByte != other.moodByte) return false;
            if (this.motionByte != other.motionByte) return false;
            if (!java.util.Objects.equals(this.sensor1Name, other.sensor1Name)) return false;
            if (this.offsetShort != other.offsetShort) return false;
            if (this.powerShort != other.powerShort) return false;
            if (this.primaryFlag != other.primaryFlag) return false;
            if (this.pulseByte != other.pulseByte) return false;
            if (this.raceByte != other.raceByte) return false;
            if (this.rankByte != other.rankByte) return false;
            if (this.scaleShort != other.scaleShort) return false;
            if (this.scoreInt != other.scoreInt) return false;
            if (this.shadeByte != other.shadeByte) return false;
            if (this.shapeFlag != other.shapeFlag) return false;
            if (!java.util.Objects.equals(this.relay2Name, other.relay2Name)) return false;
            if (this.sizeShort != other.sizeShort) return false;
            if (this.skillKey != other.skillKey) return false;
            if (this.skillShort != other.skillShort) return false;
            if (!java.util.Arrays.equals(this.slotBlocks, other.slotBlocks)) return false;
            if (!java.util.Arrays.equals(this.slotCodes, other.slotCodes)) return false;
            if (!java.util.Arrays.equals(this.slotLevels, other.slotLevels)) return false;
            if (!java.util.Arrays.equals(this.slotMarks, other.slotMarks)) return false;
            if (!java.util.Arrays.equals(this.slotSeeds, other.slotSeeds)) return false;
            if (!java.util.Arrays.equals(this.slotTints, other.slotTints)) return false;
            if (this.speedShort != other.speedShort) return false;
            if (this.spiritShort != other.spiritShort) return false;
            if (this.stampTime != other.stampTime) return false;
            if (this.stanceByte != other.stanceByte) return false;
            if (this.statusByte != other.statusByte) return false;
            if (this.tierByte != other.tierByte) return false;
            if (this.tintByte != other.tintByte) return false;
            if (!java.util.Objects.equals(this.sensor3Name, other.sensor3Name)) return false;
            if (this.vigorShort != other.vigorShort) return false;
            if (this.weightShort != other.weightShort) return false;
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
                        this.accessories[i] = param.accessories[i].copy();
                    }
                    else {
                        this.accessories[i] = null;
                    }
                }
            }
            if (this.camAccounts != null && param.camAccounts != null) {
                for (int i = 0; i < this.camAccounts.length; ++i) {
                    if (param.camAccounts[i] != null) {
                        this.camAccounts[i] = param.camAccounts[i].copy();
                    }
                    else {
                        this.camAccounts[i] = null;
                    }
                }
            }
            this.accentFlag = param.accentFlag;
            this.ageByte = param.ageByte;
            this.agilityShort = param.agilityShort;
            this.auraByte = param.auraByte;
            this.bodyIndex = param.bodyIndex;
            this.charmShort = param.charmShort;
            this.classByte = param.classByte;
            this.colorA = param.colorA;
            this.colorB = param.colorB;
            this.colorC = param.colorC;
            this.cropFlag = param.cropFlag;
            this.defenseShort = param.defenseShort;
            this.emoteByte = param.emoteByte;
            this.faceIndex = param.faceIndex;
            this.frameFlag = param.frameFlag;
            this.genderByte = param.genderByte;
            this.gestureByte = param.gestureByte;
            this.glowByte = param.glowByte;
            this.gradeFlag = param.gradeFlag;
            this.sensor2Name = param.sensor2Name;
            this.hairIndex = param.hairIndex;
            this.handIndex = param.handIndex;
            this.headIndex = param.headIndex;
            this.labelList = param.labelList.clone();
            this.legIndex = param.legIndex;
            this.levelByte = param.levelByte;
            this.lineShort = param.lineShort;
            this.luckShort = param.luckShort;
            this.relay1Name = param.relay1Name;
            this.moodByte = param.moodByte;
            this.motionByte = param.motionByte;
            this.sensor1Name = param.sensor1Name;
            this.offsetShort = param.offsetShort;
            this.powerShort = param.powerShort;
            this.primaryFlag = param.primaryFlag;
            this.pulseByte = param.pulseByte;
            this.raceByte = param.raceByte;
            this.rankByte = param.rankByte;
            this.scaleShort = param.scaleShort;
            this.scoreInt = param.scoreInt;
            this.shadeByte = param.shadeByte;
            this.shapeFlag = param.shapeFlag;
            this.relay2Name = param.relay2Name;
            this.sizeShort = param.sizeShort;
            this.skillKey = param.skillKey;
            this.skillShort = param.skillShort;
            this.slotBlocks = param.slotBlocks.clone();
            this.slotCodes = param.slotCodes.clone();
            this.slotLevels = param.slotLevels.clone();
            this.slotMarks = param.slotMarks.clone();
            this.slotSeeds = param.slotSeeds.clone();
            this.slotTints = param.slotTints.clone();
            this.speedShort = param.speedShort;
            this.spiritShort = param.spiritShort;
            this.stampTime = param.stampTime;
            this.stanceByte = param.stanceByte;
            this.statusByte = param.statusByte;
            this.tierByte = param.tierByte;
            this.tintByte = param.tintByte;
            this.sensor3Name = param.sensor3Name;
            this.vigorShort = param.vigorShort;
            this.weightShort = param.weightShort;
        }
        public byte guardOn;
        public byte relayMode;
        public byte alertFlags;
        public byte auxiliaryInfo;
        public byte guardAlarm;
        public byte sensorDelay;
        public byte longTimeAlarm;
        public byte guardDelay;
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
        public byte switchRestoreTime;
        public byte auraByte;
        public byte motionSensorOn;
        public byte faceByte;
        public long linkedBoxId;
        public byte genderByte;
        public String guildName = "";
        public boolean switchOn;
        public String heroName = "";
        public long linkedDeviceId;
        public byte pushOn;
        public String switchName = "";
        public short powerShort;
        public byte raceByte;
        public short linkedDeviceCode;
        public byte hasLinkedDevice;
        public byte linkedDeviceKind;
        public byte[] trophyBytes = new byte[8];
        public byte linkOn;

        public AuxiliaryInfo () {
        }

        public AuxiliaryInfo copy() {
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
            copy.switchRestoreTime = this.switchRestoreTime;
            copy.auraByte = this.auraByte;
            copy.motionSensorOn = this.motionSensorOn;
            copy.faceByte = this.faceByte;
            copy.linkedBoxId = this.linkedBoxId;
            copy.genderByte = this.genderByte;
            copy.guildName = this.guildName;
            copy.switchOn = this.switchOn;
            copy.heroName = this.heroName;
            copy.linkedDeviceId = this.linkedDeviceId;
            copy.pushOn = this.pushOn;
            copy.switchName = this.switchName;
            copy.powerShort = this.powerShort;
            copy.raceByte = this.raceByte;
            copy.linkedDeviceCode = this.linkedDeviceCode;
            copy.hasLinkedDevice = this.hasLinkedDevice;
            copy.linkedDeviceKind = this.linkedDeviceKind;
            copy.trophyBytes = this.trophyBytes.clone();
            copy.linkOn = this.linkOn;
            return copy;
        }

        public boolean matches(AuxiliaryInfo other) {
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
            if (this.switchRestoreTime != other.switchRestoreTime) return false;
            if (this.auraByte != other.auraByte) return false;
            if (this.motionSensorOn != other.motionSensorOn) return false;
            if (this.faceByte != other.faceByte) return false;
            if (this.linkedBoxId != other.linkedBoxId) return false;
            if (this.genderByte != other.genderByte) return false;
            if (!java.util.Objects.equals(this.guildName, other.guildName)) return false;
            if (this.switchOn != other.switchOn) return false;
            if (!java.util.Objects.equals(this.heroName, other.heroName)) return false;
            if (this.linkedDeviceId != other.linkedDeviceId) return false;
            if (this.pushOn != other.pushOn) return false;
            if (!java.util.Objects.equals(this.switchName, other.switchName)) return false;
            if (this.powerShort != other.powerShort) return false;
            if (this.raceByte != other.raceByte) return false;
            if (this.linkedDeviceCode != other.linkedDeviceCode) return false;
            if (this.hasLinkedDevice != other.hasLinkedDevice) return false;
            if (this.linkedDeviceKind != other.linkedDeviceKind) return false;
            if (!java.util.Arrays.equals(this.trophyBytes, other.trophyBytes)) return false;
            if (this.linkOn != other.linkOn) return false;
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
            this.switchRestoreTime = param.switchRestoreTime;
            this.auraByte = param.auraByte;
            this.motionSensorOn = param.motionSensorOn;
            this.faceByte = param.faceByte;
            this.linkedBoxId = param.linkedBoxId;
            this.genderByte = param.genderByte;
            this.guildName = param.guildName;
            this.switchOn = param.switchOn;
            this.heroName = param.heroName;
            this.linkedDeviceId = param.linkedDeviceId;
            this.pushOn = param.pushOn;
            this.switchName = param.switchName;
            this.powerShort = param.powerShort;
            this.raceByte = param.raceByte;
            this.linkedDeviceCode = param.linkedDeviceCode;
            this.hasLinkedDevice = param.hasLinkedDevice;
            this.linkedDeviceKind = param.linkedDeviceKind;
            this.trophyBytes = param.trophyBytes.clone();
            this.linkOn = param.linkOn;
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
        public float temperature;
        public byte exp;
        public byte extraByte;
        public byte flagB;
        public byte temperatureControlOn;
        public String flagC = "";
        public byte scheduleOn;
        public byte gold;
        public byte guid;
        public byte hp;
        public byte accountingDay;
        public byte scheduleWeekdays;
        public boolean lockedFlag;
        public String scheduleName = "";
        public short mp;
        public byte overheatProtectionOn;
        public boolean pvpFlag;
        public byte rank;
        public byte seasonByte;
        public byte[] secret = new byte[168];
        public short targetTemperature;
        public byte tileByte;
        public byte[] scheduleHours = new byte[168];
        public byte notifyOnSwitchOff;
        public boolean switchOn;
        public byte notifyOnSwitchOn;
        public short widthShort;
        public float powerWatts;

        public ExtraRecord () {
        }

        // active 与 flag 不复制
        public ExtraRecord copy() {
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
            copy.temperature = this.temperature;
            copy.exp = this.exp;
            copy.extraByte = this.extraByte;
            copy.flagB = this.flagB;
            copy.temperatureControlOn = this.temperatureControlOn;
            copy.flagC = this.flagC;
            copy.scheduleOn = this.scheduleOn;
            copy.gold = this.gold;
            copy.guid = this.guid;
            copy.hp = this.hp;
            copy.accountingDay = this.accountingDay;
            copy.scheduleWeekdays = this.scheduleWeekdays;
            copy.lockedFlag = this.lockedFlag;
            copy.scheduleName = this.scheduleName;
            copy.mp = this.mp;
            copy.overheatProtectionOn = this.overheatProtectionOn;
            copy.pvpFlag = this.pvpFlag;
            copy.rank = this.rank;
            copy.seasonByte = this.seasonByte;
            copy.secret = this.secret.clone();
            copy.targetTemperature = this.targetTemperature;
            copy.tileByte = this.tileByte;
            copy.scheduleHours = this.scheduleHours.clone();
            copy.notifyOnSwitchOff = this.notifyOnSwitchOff;
            copy.switchOn = this.switchOn;
            copy.notifyOnSwitchOn = this.notifyOnSwitchOn;
            copy.widthShort = this.widthShort;
            copy.powerWatts = this.powerWatts;
            return copy;
        }

        /**
         * isSame ignores active, slot, selected, checked and flag, so records that differ only
         * there count as the same.
         */
        public boolean matches(ExtraRecord other) {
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
            if (this.temperature != other.temperature) return false;
            if (this.exp != other.exp) return false;
            if (this.extraByte != other.extraByte) return false;
            if (this.flagB != other.flagB) return false;
            if (this.temperatureControlOn != other.temperatureControlOn) return false;
            if (!java.util.Objects.equals(this.flagC, other.flagC)) return false;
            if (this.scheduleOn != other.scheduleOn) return false;
            if (this.gold != other.gold) return false;
            if (!java.util.Objects.equals(this.guid, other.guid)) return false;
            if (this.hp != other.hp) return false;
            if (this.accountingDay != other.accountingDay) return false;
            if (this.scheduleWeekdays != other.scheduleWeekdays) return false;
            if (this.lockedFlag != other.lockedFlag) return false;
            if (!java.util.Objects.equals(this.scheduleName, other.scheduleName)) return false;
            if (this.mp != other.mp) return false;
            if (this.overheatProtectionOn != other.overheatProtectionOn) return false;
            if (this.pvpFlag != other.pvpFlag) return false;
            if (this.rank != other.rank) return false;
            if (this.seasonByte != other.seasonByte) return false;
            if (!java.util.Arrays.equals(this.secret, other.secret)) return false;
            if (this.targetTemperature != other.targetTemperature) return false;
            if (this.tileByte != other.tileByte) return false;
            if (!java.util.Arrays.equals(this.scheduleHours, other.scheduleHours)) return false;
            if (this.notifyOnSwitchOff != other.notifyOnSwitchOff) return false;
            if (this.switchOn != other.switchOn) return false;
            if (this.notifyOnSwitchOn != other.notifyOnSwitchOn) return false;
            if (this.widthShort != other.widthShort) return false;
            if (this.powerWatts != other.powerWatts) return false;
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
            this.temperature = param.temperature;
            this.exp = param.exp;
            this.extraByte = param.extraByte;
            this.flagB = param.flagB;
            this.temperatureControlOn = param.temperatureControlOn;
            this.flagC = param.flagC;
            this.scheduleOn = param.scheduleOn;
            this.gold = param.gold;
            this.guid = param.guid;
            this.hp = param.hp;
            this.accountingDay = param.accountingDay;
            this.scheduleWeekdays = param.scheduleWeekdays;
            this.lockedFlag = param.lockedFlag;
            this.scheduleName = param.scheduleName;
            this.mp = param.mp;
            this.overheatProtectionOn = param.overheatProtectionOn;
            this.pvpFlag = param.pvpFlag;
            this.rank = param.rank;
            this.seasonByte = param.seasonByte;
            this.secret = param.secret.clone();
            this.targetTemperature = param.targetTemperature;
            this.tileByte = param.tileByte;
            this.scheduleHours = param.scheduleHours.clone();
            this.notifyOnSwitchOff = param.notifyOnSwitchOff;
            this.switchOn = param.switchOn;
            this.notifyOnSwitchOn = param.notifyOnSwitchOn;
            this.widthShort = param.widthShort;
            this.powerWatts = param.powerWatts;
        }
        public boolean showFahrenheit;
    }


    public static class SwitchFlag implements Serializable {
        public boolean value;

        public SwitchFlag () {
        }

        public SwitchFlag copy() {
            SwitchFlag copy = new SwitchFlag();
            copy.value = this.value;
            return copy;
        }

        public boolean matches(SwitchFlag other) {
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


    /**
     * Written into every packet header as port. copy() also passes it to the constructor to choose
     * the sub-record.
     */
    public short deviceTypeCode;
    public byte kind;
    public long sequence;
    public long macAddress;
    public long experience;
    public String name;
    public String name2;
    public int count;
    public short count2;
    public int counter;
    public byte userRight;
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
    public double placeLongitude;
    public double placeLatitude;
    public String host;
    public String keyText;
    public byte batteryLevel;
    public byte statusByte;
    public Date timestamp;
    public String label;
    public String deviceName;
    public AvatarData doorInfo;
    public Extra buildingInfo;
    public Attributes juPadInfo;
    public AuxiliaryInfo auxiliaryInfo;
    public ExtraRecord extras;
    public Counters counters;
    public FloatPair position;
    public BoolFlag flagInfo;
    public Marker2 toggleInfo;
    public CalibrationData cameraInfo;
    public ChannelConfig channelConfig;
    public DeviceStatus calibration;
    public ExtendedInfo extInfo;
    public Profile alarmInfo;
    public ItemList itemList;
    public ShortInfo blindInfo;
    public DetailInfo wirelessBoxInfo;
    public Header motorInfo;

    public short flagWord = 0;


    public AvatarData avatarData;




    public ExtraRecord extraRecord;

    public Extra extra;

    public Header header;

	/**
	 * Each loader sets only the fields its message carries and keeps the rest, so one instance can
	 * merge several messages.
	 */
	public String	extraText;

	public short	extraShort;

	public byte		extraByte;

	public byte		flagByte;





	public String	note;


	public short			auxIndex;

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

    public double latitude = 0.0;

    public double longitude = 0.0;

    public DeviceStatus deviceStatus;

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

    public long serial;

    public short subCode;

    public byte mode;

    public byte state;

    public byte option;

    public byte grade;

    public byte rank;

    public byte phase;

    public byte style;

    public byte scale;

    public byte tier;

    public short range;

    public byte status;

    public DeviceInfo deviceInfo;

    public CalibrationData calibrationData;

    public EntryInfo entryInfo;

    public SwitchFlag switchFlag;

    public byte priority;

    public byte weight;

    public short interval;

    public byte unit;

    public String version;

    public int total;

    /**
     * The type selects at most one sub-record to create. It is not stored, so deviceTypeCode stays 0 until
     * the caller sets it.
     */
    public DeviceRecord(short type) {
        this.timestamp = new Date();
        this.name = "";
        this.placeLongitude = 0.0;
        this.placeLatitude = 0.0;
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
                this.doorInfo = new AvatarData();
                break;
            case 335:
            case 336:
            case 337:
            case 345:
            case 350:
                this.doorInfo = new AvatarData(true);
                break;
            case 19:
                this.cameraInfo = new CalibrationData();
                break;
            case 21:
            case 22:
            case 343:
            case 344:
                this.buildingInfo = new Extra();
                break;
            case 24:
            case 25:
            case 101:
            case 102:
            case 103:
            case 202:
            case 203:
            case 205:
                this.juPadInfo = new Attributes();
                break;
            case 27:
            case 306:
                this.channelConfig = new ChannelConfig();
                break;
            case 309:
                this.blindInfo = new ShortInfo();
                break;
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
            case 351:
                this.wirelessBoxInfo = new DetailInfo();
                break;
            case 315:
            case 323:
                this.itemList = new ItemList();
                break;
            case 316:
                this.motorInfo = new Header();
                break;
            case 318:
                this.alarmInfo = new Profile();
                // Its setting screens (RSWASetting and the door setting screens it opens) edit the
                // door settings in doorInfo, as for the other doors.
                this.doorInfo = new AvatarData();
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
        this.userRight = 0;
        this.flagW = 0;
        this.code = 0;
        this.flagY = 0;
        this.host = "";
        this.keyText = "";
        this.counter = 0;
    }

    /**
     * Returns a separate record. Arrays and the timestamp get new storage, sub-records present
     * here are copied through their own copy(), and strings are shared because they are immutable.
     * Fields not assigned below, such as counter, level, slot, group, the channel bytes and flagT
     * to flagW2, keep the constructor's defaults in the copy.
     */
    public DeviceRecord copy() {
        // The constructor gets deviceTypeCode, so the copy starts with the sub-record that belongs to this
        // type. If that sub-record is null here, the copy still holds a fresh default one rather
        // than null.
        DeviceRecord r = new DeviceRecord(this.deviceTypeCode);
        r.sequence = this.sequence;
        r.macAddress = this.macAddress;
        r.kind = this.kind;
        r.experience = this.experience;
        r.name = this.name;
        r.name2 = this.name2;
        r.count = this.count;
        r.deviceTypeCode = this.deviceTypeCode;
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
        r.slot = this.slot;
        r.group = this.group;
        r.group2 = this.group2;
        r.placeLongitude = this.placeLongitude;
        r.placeLatitude = this.placeLatitude;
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
        if (this.doorInfo != null) {
            r.doorInfo = this.doorInfo.copy();
        }
        if (this.cameraInfo != null) {
            r.cameraInfo = this.cameraInfo.copy();
        }
        if (this.buildingInfo != null) {
            r.buildingInfo = this.buildingInfo.copy();
        }
        if (this.juPadInfo != null) {
            r.juPadInfo = this.juPadInfo.copy();
        }
        if (this.channelConfig != null) {
            r.channelConfig = this.channelConfig.copy();
        }
        if (this.calibration != null) {
            r.calibration = this.calibration.copy();
        }
        if (this.blindInfo != null) {
            r.blindInfo = this.blindInfo.copy();
        }
        if (this.wirelessBoxInfo != null) {
            r.wirelessBoxInfo = this.wirelessBoxInfo.copy();
        }
        if (this.itemList != null) {
            r.itemList = this.itemList.copy();
        }
        if (this.motorInfo != null) {
            r.motorInfo = this.motorInfo.copy();
        }
        if (this.alarmInfo != null) {
            r.alarmInfo = this.alarmInfo.copy();
        }
        if (this.extInfo != null) {
            r.extInfo = this.extInfo.copy();
        }
        r.userRight = this.userRight;
        r.flagW = this.flagW;
        r.code = this.code;
        r.flagY = this.flagY;
        r.host = this.host;
        r.keyText = this.keyText;
        r.name2 = this.name2;
        return r;
    }

    /**
     * Header fields come from sequence, macAddress, kind and deviceTypeCode. The date and time fields are the
     * device clock at the moment of the call, not timestamp or macAddress.
     */
    public void fillPacket(PlayerState pa) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.macAddress;
        pa.header.flags = this.kind;
        pa.header.port = this.deviceTypeCode;
        pa.channel2 = this.channel2;
        pa.agility = this.level;
        pa.channel3 = this.channel3;
        pa.group = this.group;
        pa.slot = this.slot;
        pa.group2 = this.group2;
        pa.flagT = this.flagT;
        pa.flagU = this.flagU;
        pa.flagV2 = this.flagV2;
        pa.flagW2 = this.flagW2;
        // getBytes uses the platform default charset. Arrays.copyOf cuts to exactly 32 bytes or
        // pads with zeros, so "abc" becomes 3 bytes then 29 zeros. A 40-byte name keeps only its
        // first 32 bytes, which can split a multi-byte character. A null name throws
        // NullPointerException.
        pa.name = Arrays.copyOf(this.name.getBytes(), 32);
        // The narrowing cast keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes
        // -25536.
        pa.count = (short) this.count;
        // Needs at least 13 bytes in both payload and pa.payload.
        for (int i = 0; i < 13; i++) {
            pa.payload[i] = this.payload[i];
        }

        Time t = new Time();
        t.setToNow();
        pa.year = (short) t.year;
        // Time.month counts from 0, so adding 1 gives 1 for January. Time.year is the full year,
        // for example 2024, which fits in a short.
        pa.month = (byte) (t.month + 1);
        pa.day = (byte) t.monthDay;
        pa.hour = (byte) t.hour;
        pa.minute = (byte) t.minute;
        pa.second = (byte) t.second;
        pa.count2 = this.count2;
        // With no calibration, these fields of pa keep whatever values they already held.
        if (this.calibration != null) {
            pa.dodge = this.calibration.sensorStateBits;
            pa.accuracy = this.calibration.modeB;
            pa.evade = this.calibration.notifyBits;
            pa.gold = this.calibration.relayOnBits;
            pa.notes = Arrays.copyOf(this.calibration.sensor1Name.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.calibration.sensor2Name.getBytes(), 32);
            pa.motto = Arrays.copyOf(this.calibration.sensor3Name.getBytes(), 32);
            pa.score = this.calibration.relayScheduleBits;
        }
    }

    public void fillPacket(FullStatus pa) {
        pa.preamble.sessionId = this.sequence;
        pa.preamble.timestamp = this.macAddress;
        pa.preamble.flags = this.kind;
        pa.preamble.port = this.deviceTypeCode;
        pa.channel2 = this.channel2;
        pa.agility = this.level;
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
        if (this.calibration != null) {
            pa.dodge = this.calibration.sensorStateBits;
            pa.accuracy = this.calibration.modeB;
            pa.evade = this.calibration.notifyBits;
            pa.gold = this.calibration.relayOnBits;
            pa.notes = Arrays.copyOf(this.calibration.sensor1Name.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.calibration.sensor2Name.getBytes(), 32);
            pa.motto = Arrays.copyOf(this.calibration.sensor3Name.getBytes(), 32);
            pa.score = this.calibration.relayScheduleBits;
            // pa.stamps must be at least as long as cameraIds, or the loop throws.
            for (int i = 0; i < this.calibration.cameraIds.length; i++) {
                pa.stamps[i] = this.calibration.cameraIds[i];
            }
        }
    }

    public void fillPacket(ItemState pa) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.macAddress;
        pa.header.flags = this.kind;
        pa.header.port = this.deviceTypeCode;
        pa.channel2 = this.channel2;
        pa.agility = this.level;
        pa.channel3 = this.channel3;
        pa.group = this.group;
        pa.slot = this.slot;
        pa.group2 = this.group2;
        pa.flagT = this.flagT;
        pa.flagU = this.flagU;
        pa.flagV2 = this.flagV2;
        pa.flagW2 = this.flagW2;
        // In this packet the record name goes to pa.name. title is set only from blindInfo below and
        // otherwise keeps its prior value.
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
        // Here count2 goes to gold, while exp comes from blindInfo.
        pa.count2 = this.count2;
        if (this.blindInfo != null) {
            pa.dodge = this.blindInfo.modeA;
            pa.accuracy = this.blindInfo.modeB;
            pa.rgb[0] = this.blindInfo.relay3Mode;
            pa.rgb[1] = this.blindInfo.relay4Mode;
            pa.rgb[2] = this.blindInfo.relay5Mode;
            pa.notes = Arrays.copyOf(this.blindInfo.relay3Name.getBytes(), 32);
            pa.guild = Arrays.copyOf(this.blindInfo.relay4Name.getBytes(), 32);
            pa.title = Arrays.copyOf(this.blindInfo.relay5Name.getBytes(), 32);
            pa.exp = this.blindInfo.relayScheduleBits;
        }
    }

    public void fillPacket(DeviceReport pa) {
        pa.node.sessionId = this.sequence;
        pa.node.timestamp = this.macAddress;
        pa.node.flags = this.kind;
        pa.node.port = this.deviceTypeCode;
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
            pa.lockFlag = this.extInfo.lockFlag;
            pa.lockFlags = this.extInfo.lockFlags;
            pa.modeC = this.extInfo.modeC;
            pa.modeD = (byte) this.extInfo.codeA;
            pa.ids[0] = this.extInfo.cameraIds[0];
            pa.ids[1] = this.extInfo.cameraIds[1];
            // Each name is cut to 16 bytes or padded with zeros.
            pa.names[0] = Arrays.copyOf(this.extInfo.sensor1Name.getBytes(), 16);
            pa.names[1] = Arrays.copyOf(this.extInfo.sensor2Name.getBytes(), 16);
            pa.names[2] = Arrays.copyOf(this.extInfo.sensor3Name.getBytes(), 16);
            pa.flagsA = this.extInfo.flagA;
            pa.extraNames[0] = Arrays.copyOf(this.extInfo.relay1Name.getBytes(), 16);
            pa.extraNames[1] = Arrays.copyOf(this.extInfo.relay2Name.getBytes(), 16);
            pa.extraNames[2] = Arrays.copyOf(this.extInfo.relay3Name.getBytes(), 16);
            pa.extraNames[3] = Arrays.copyOf(this.extInfo.relay4Name.getBytes(), 16);
            pa.extraNames[4] = Arrays.copyOf(this.extInfo.relay5Name.getBytes(), 16);
            pa.levelA = this.extInfo.flagB;
            pa.levelB = this.extInfo.flagC;
            // The count is fixed at 5, so both arrays need at least 5 entries.
            for (int i = 0; i < 5; i++) {
                pa.stats[i] = this.extInfo.relayRestoreTimes[i];
            }

            pa.alarmMask = this.extInfo.alarmMask;
            pa.relayFlags = this.extInfo.relayFlags;
            pa.codeC = this.extInfo.flagBytes[2];
            pa.codeD = this.extInfo.flagBytes[3];
            pa.codeE = this.extInfo.flagBytes[4];
            pa.codeF = this.extInfo.codeB;
            pa.codeG = this.extInfo.codeC;
            pa.codeH = this.extInfo.codeD;
            pa.codeI = this.extInfo.flagI;
        }
    }

    public void fillPacket(FullRecord pa) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.macAddress;
        pa.header.flags = this.kind;
        pa.header.port = this.deviceTypeCode;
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
     * blockType chooses which block is encoded into payload at offset 0. length is reset to 0 first,
     * so a blockType other than 1 to 3 leaves length at 0 and payload untouched.
     */
    public void fillPacket(SettingsBlock pa, int blockType) {
        pa.header.sessionId = this.sequence;
        pa.header.timestamp = this.macAddress;
        pa.header.flags = this.kind;
        pa.header.port = this.deviceTypeCode;
        // Narrowed to a byte, so 257 stores 1 in type. The switch still sees 257 and writes no
        // block.
        pa.type = (byte) blockType;
        pa.length = 0;
        switch (blockType) {
            case 1:
                PowerLimitBlock z = new PowerLimitBlock();
                // Without extras the block is still written, carrying PowerLimitBlock's default field
                // values.
                if (this.extras != null) {
                    z.limitEnabled = this.extras.seasonByte;
                    z.useLimit = this.extras.widthShort;
                    z.alertType = this.extras.tileByte;
                    z.accountingDay = this.extras.accountingDay;
                }
                z.writeTo(pa.payload, 0);
                pa.length = 5;
                break;
            case 2:
                TemperatureBlock pt = new TemperatureBlock();
                // Same rule as above: with no extras a default TemperatureBlock is written.
                if (this.extras != null) {
                    pt.enabled = this.extras.temperatureControlOn;
                    pt.overheat = this.extras.overheatProtectionOn;
                    pt.targetTemperature = this.extras.targetTemperature;
                }
                pt.writeTo(pa.payload, 0);
                pa.length = 4;
                break;
            case 3:
                WeekScheduleBlock g = new WeekScheduleBlock();
                if (this.extras != null) {
                    g.enabled = this.extras.scheduleOn;
                    // name is cut to 24 bytes or padded with zeros. extras.scheduleHours must be at
                    // least as long as g.hours.
                    g.name = Arrays.copyOf(this.extras.scheduleName.getBytes(), 24);
                    for (int i = 0; i < g.hours.length; i++) {
                        g.hours[i] = this.extras.scheduleHours[i];
                    }
                }
                g.writeTo(pa.payload, 0);
                pa.length = -63;
                break;
        }
    }

    /**
     * Uses the same header, name, count and payload layout as the other packets but reads no
     * sub-record. The clock fields are taken at call time.
     */
    public void fillPacket(DeviceInfo di) {
        di.header.sessionId = this.sequence;
        di.header.timestamp = this.macAddress;
        di.header.flags = this.kind;
        di.header.port = this.deviceTypeCode;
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



    /**
     * Fills nothing, not even a header, unless extras is set.
     */
    public void fillPacket(MixedRecord p) {
        if (this.extras != null) {
            p.kind = this.extras.seasonByte;
            p.count = this.extras.widthShort;
            p.flagA = this.extras.tileByte;
            p.flagB = this.extras.accountingDay;
            p.flagC = this.extras.temperatureControlOn;
            p.flagD = this.extras.overheatProtectionOn;
            p.revision = this.extras.targetTemperature;
            // Checksum comes from scheduleWeekdays here, while the BigRecord overload takes scheduleOn.
            p.checksum = this.extras.scheduleWeekdays;
        }
    }


    /**
     * Header, ten byte fields, name, count, payload, current local time and count2 are always
     * written. The auxiliaryInfo fields are written only when that block is present.
     */
    public void fillPacket(ExtendedRecord p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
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
        // When auxiliaryInfo is set, switchName, heroName and guildName must be non-null, because
        // getBytes is called on each.
        if (this.auxiliaryInfo != null) {
            p.raceByte = this.auxiliaryInfo.raceByte;
            p.genderByte = this.auxiliaryInfo.genderByte;
            p.faceByte = this.auxiliaryInfo.faceByte;
            p.levelByte = this.auxiliaryInfo.pushOn;
            p.classByte = this.auxiliaryInfo.motionSensorOn;
            p.motto = Arrays.copyOf(this.auxiliaryInfo.switchName.getBytes(), 32);
            p.powerShort = this.auxiliaryInfo.powerShort;
            // Encodes the boolean as 1 for true and 0 for false.
            p.hardcoreFlag = auxiliaryInfo.switchOn ? (byte)1 : (byte)0;
            p.armorByte = this.auxiliaryInfo.switchRestoreTime;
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
            p.flagB = this.extras.accountingDay;
            p.flagC = this.extras.temperatureControlOn;
            p.flagD = this.extras.overheatProtectionOn;
            p.revision = this.extras.targetTemperature;
            // Checksum here is taken from scheduleOn, not scheduleWeekdays as in the MixedRecord overload.
            p.checksum = this.extras.scheduleOn;
            p.labels = Arrays.copyOf(this.extras.scheduleName.getBytes(), 24);
            // The loop length comes from the source, so p.payload must be at least as long as
            // extras.scheduleHours.
            for (int j = 0; j < this.extras.scheduleHours.length; j++) {
                p.payload[j] = this.extras.scheduleHours[j];
            }
        }
    }


    /**
     * The header is always written. Equipment, the seen times and trophies are written only when
     * auxiliaryInfo is present.
     */
    public void fillPacket(ShortRecord2 p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        if(this.auxiliaryInfo != null) {
            p.weaponByte = auxiliaryInfo.linkOn;
            p.shieldByte = auxiliaryInfo.hasLinkedDevice;
            // The seen sub-header reuses the header layout. First-seen millis go into sessionId
            // and last-seen millis into timestamp.
            p.seen.sessionId = auxiliaryInfo.linkedBoxId;
            p.seen.timestamp = auxiliaryInfo.linkedDeviceId;
            p.seen.flags = auxiliaryInfo.linkedDeviceKind;
            p.seen.port = auxiliaryInfo.linkedDeviceCode;
            p.auraByte = auxiliaryInfo.auraByte;
            // p.trophyBytes must be at least as long as the source array.
            for(int i = 0; i < auxiliaryInfo.trophyBytes.length; i++) {
                p.trophyBytes[i] = auxiliaryInfo.trophyBytes[i];
            }
        }
    }


    /**
     * The leading part matches the ExtendedRecord overload. After it, the doorInfo appearance
     * and schedule fields follow.
     */
    public void fillPacket(FullRecord2 p) {
        p.header.sessionId = sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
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
        if(this.doorInfo != null) {
            p.headIndex = this.doorInfo.headIndex;
            p.bodyIndex = this.doorInfo.bodyIndex;
            p.handIndex = this.doorInfo.handIndex;
            p.legIndex = this.doorInfo.legIndex;
            p.faceIndex = this.doorInfo.faceIndex;
            p.hairIndex = this.doorInfo.hairIndex;
            p.stampTime = this.doorInfo.stampTime;
            p.nameText = Arrays.copyOf(this.doorInfo.sensor1Name.getBytes(), 32);
            p.guildText = Arrays.copyOf(this.doorInfo.sensor2Name.getBytes(), 32);
            p.titleText = Arrays.copyOf(this.doorInfo.sensor3Name.getBytes(), 32);
            p.colorA = this.doorInfo.colorA;
            // The begin and end parts of the schedule are filled field by field from separate
            // doorInfo values. No date check is made on them.
            p.schedule.kind = this.doorInfo.colorC;
            p.schedule.count = this.doorInfo.scaleShort;
            p.schedule.begin.year = this.doorInfo.offsetShort;
            p.schedule.begin.month = this.doorInfo.shadeByte;
            p.schedule.begin.day = this.doorInfo.glowByte;
            p.schedule.begin.hour = this.doorInfo.auraByte;
            p.schedule.begin.minute = this.doorInfo.tintByte;
            p.schedule.begin.second = this.doorInfo.pulseByte;
            p.schedule.end.year = this.doorInfo.weightShort;
            p.schedule.end.month = this.doorInfo.tierByte;
            p.schedule.end.day = this.doorInfo.stanceByte;
            p.schedule.end.hour = this.doorInfo.emoteByte;
            p.schedule.end.minute = this.doorInfo.gestureByte;
            p.schedule.end.second = this.doorInfo.motionByte;
            p.scoreInt = this.doorInfo.scoreInt;
            p.rankByte = this.doorInfo.rankByte;
            p.levelByte = this.doorInfo.levelByte;
            p.classByte = this.doorInfo.classByte;
            p.raceByte = this.doorInfo.raceByte;
            p.genderByte = this.doorInfo.genderByte;
            p.ageByte = this.doorInfo.ageByte;
            p.statusByte = this.doorInfo.statusByte;  //byte型
            p.moodByte = this.doorInfo.moodByte;
        }
    }


    /**
     * Always resets count to 0. Every other body field depends on doorInfo.
     */
    public void fillPacket(ComplexBlock p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        // Count is always 0 here, whether or not doorInfo is present.
        p.count = 0;
        if(this.doorInfo != null) {
            p.keyA = Arrays.copyOf(this.doorInfo.relay1Name.getBytes(), 32);
            p.keyB = Arrays.copyOf(this.doorInfo.relay2Name.getBytes(), 32);
            p.typeA = this.doorInfo.colorA;
            p.typeB = this.doorInfo.colorB;
            // slotsA, slotsB, blocksA and blocksB must each hold at least three non-null elements
            // before this call.
            p.slotsA[0].kind = this.doorInfo.primaryFlag;
            p.slotsA[0].count  = this.doorInfo.skillShort;
            p.blocksA[0].code = this.doorInfo.skillKey;
            p.slotsA[1].kind = this.doorInfo.accentFlag;
            p.slotsA[1].count  = this.doorInfo.sizeShort;
            p.blocksA[1].code = this.doorInfo.lineShort;
            p.slotsA[2].kind = this.doorInfo.gradeFlag;
            p.slotsA[2].count  = this.doorInfo.powerShort;
            p.blocksA[2].code = this.doorInfo.speedShort;
            p.slotsB[0].kind = this.doorInfo.cropFlag;
            p.slotsB[0].count  = this.doorInfo.defenseShort;
            p.blocksB[0].code = this.doorInfo.agilityShort;
            p.slotsB[1].kind = this.doorInfo.shapeFlag;
            p.slotsB[1].count  = this.doorInfo.luckShort;
            p.blocksB[1].code = this.doorInfo.charmShort;
            p.slotsB[2].kind = this.doorInfo.frameFlag;
            p.slotsB[2].count  = this.doorInfo.vigorShort;
            p.blocksB[2].code = this.doorInfo.spiritShort;
            // Each blocks data array and each of the six source slot arrays must hold at least 5
            // entries.
            for(int i = 0; i < 5; i++) {
                p.blocksA[0].data[i] = this.doorInfo.slotCodes[i];
                p.blocksA[1].data[i] = this.doorInfo.slotSeeds[i];
                p.blocksA[2].data[i] = this.doorInfo.slotBlocks[i];
                p.blocksB[0].data[i] = this.doorInfo.slotLevels[i];
                p.blocksB[1].data[i] = this.doorInfo.slotTints[i];
                p.blocksB[2].data[i] = this.doorInfo.slotMarks[i];
            }
//填充 matrix 数组
            for (int i = 0; i < 3; i++) {
                // labelList needs at least three non-null strings. Each row is zero-padded or cut
                // to 11 bytes.
                p.matrix[i] = Arrays.copyOf(this.doorInfo.labelList[i].getBytes(), 11);
            }
        }
    }


    /**
     * Carries the same values as the ExtendedRecord overload, in the same order. entries replaces
     * count2 and the optional blocks.
     */
    public void fillPacket(ExtendedRecordV3 p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        // Same source order as ExtendedRecord: channel2, level, channel3, group, slot, group2,
        // then flagT to flagW2.
        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        // Sized by the packet's own name array, so p.name must be non-null before this call.
        p.name = Arrays.copyOf(this.name.getBytes(), p.name.length);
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
        // With no entries, subBlocks is left as the packet already holds it.
        if(this.itemList != null) {
            // missing entries are sent as empty headers
            for (int i = 0; i < this.itemList.routingHeaders.length; i++) {
                if (this.itemList.routingHeaders[i] != null) {
                    // Stores the same SessionHeader object, not a copy, so later changes to the
                    // item also appear in the packet. p.subBlocks must be at least as long as
                    // itemList.routingHeaders.
                    p.subBlocks[i] = this.itemList.routingHeaders[i];
                } else {
                    p.subBlocks[i] = new SessionHeader();
                }
            }
        }
    }


    /**
     * Name is padded or cut to 32 bytes, and count is narrowed to short as rank. The buildingInfo
     * fields are written only when that block is present.
     */
    public void fillPacket(PlayerInfo p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;

        byte[] nameBytes = this.name.getBytes();
        p.name = Arrays.copyOf(nameBytes, 32);
        p.count = (short)(this.count);
        for(int i=0 ; i<13; i++){
            p.payload[i] = payload[i];
        }

        if(this.buildingInfo != null) {
            p.hp = this.buildingInfo.primaryShort;
            p.mp = this.buildingInfo.secondaryShort;
            p.exp = this.buildingInfo.thirdShort;
            p.gold = this.buildingInfo.fourthShort;
            // guid and secret are each zero-padded or cut to 16 bytes. labelText and noteText must
            // be non-null.
            p.guid = Arrays.copyOf(this.buildingInfo.labelText.getBytes(), 16);
            p.flagA = this.buildingInfo.kindByte;
            p.posX = this.buildingInfo.sizeShort;
            p.flagB = this.buildingInfo.stateByte;
            p.flagC = this.buildingInfo.typeByte;
            p.secret = Arrays.copyOf(this.buildingInfo.noteText.getBytes(), 16);
        }
    }


    /**
     * Carries the same leading values as ExtendedRecord.
     * Four juPadInfo fields are added when that block is present.
     */
    public void fillPacket(NetMessage.ExtendedInfo p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        p.name = Arrays.copyOf(this.name.getBytes(), 32);
        p.count = (short)this.count;
        p.count2 = count2;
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
        // The juPadInfo kind is not used here. The CharacterBrief overload sends only that
        // field.
        if(this.juPadInfo != null) {
            p.depth = this.juPadInfo.alarmLevel;
            p.price = this.juPadInfo.idOrPort;
            p.cost = this.juPadInfo.ncnoFlag;
            p.kind2 = this.juPadInfo.wirelessMode;
        }
    }


    /**
     * Same leading values as the ExtendedRecordV3 overload, except name is fixed at 32 bytes,
     * count goes into offsetA and count2 is sent too.
     */
    public void fillPacket(ExtendedRecord2 p) {
        p.header.sessionId = this.sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        p.name = Arrays.copyOf(this.name.getBytes(), 32);
        p.offsetA = (short)count;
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
        p.count2 = count2;
        // When motorInfo is set, nameText, guildText and titleText must be non-null.
        if(motorInfo != null) {
            p.unitE = this.motorInfo.switchState;
            p.unitF = this.motorInfo.bodyIndex;
            p.unitG = this.motorInfo.handIndex;
            p.unitH = this.motorInfo.legIndex;
            p.unitI = this.motorInfo.footIndex;
            p.unitJ = this.motorInfo.relayStates;
            p.trailer = this.motorInfo.hairIndex;
            p.timestamp = motorInfo.cameraId;
            p.digestA = Arrays.copyOf(motorInfo.nameText.getBytes(), 32);
            p.digestB = Arrays.copyOf(motorInfo.guildText.getBytes(), 32);
            p.digestC = Arrays.copyOf(motorInfo.titleText.getBytes(), 32);
            p.checksum = motorInfo.colorA;
            p.subBlock.kind = motorInfo.periodKind;
            p.subBlock.count = motorInfo.periodCount;
            p.subBlock.begin.year = motorInfo.beginYear;
            p.subBlock.begin.month = motorInfo.beginMonth;
            p.subBlock.begin.day = motorInfo.beginDay;
            p.subBlock.begin.hour = motorInfo.beginHour;
            p.subBlock.begin.minute = motorInfo.beginMinute;
            p.subBlock.begin.second = motorInfo.beginSecond;
            p.subBlock.end.year = motorInfo.endYear;
            p.subBlock.end.month = motorInfo.endMonth;
            p.subBlock.end.day = motorInfo.endDay;
            p.subBlock.end.hour = motorInfo.endHour;
            p.subBlock.end.minute = motorInfo.endMinute;
            p.subBlock.end.second = motorInfo.endSecond;
            // The packet's count is taken from scoreInt, not from this record's count, which
            // already went into offsetA.
            p.count = motorInfo.scoreInt;
            p.tailA = motorInfo.reverseOc;
            p.tailB = motorInfo.layoutMode;
            p.tailC = motorInfo.relayOneTime;
        }
    }


    /**
     * Always resets count to 0. Everything below the header depends on channelConfig.
     */
    public void fillPacket(ChannelRecord p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;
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
     * Same leading values as ExtendedRecord, the clock's minute and second in the front. Only
     * juPadInfo.kind is added, in tailFlag.
     */
    public void fillPacket(CharacterBrief p)
    {
        p.header.sessionId = sequence;
        p.header.timestamp = this.macAddress;
        p.header.flags = this.kind;
        p.header.port = this.deviceTypeCode;

        p.channel2 = channel2; //byte型
        p.level = level;      //byte型
        p.channel3 = channel3; //byte型
        p.group = group;      //byte型
        p.slot = slot;        //byte型
        p.group2  = group2;    //byte型
        p.flagT = flagT;       //byte型
        p.flagU = flagU;       //byte型
        p.flagV2 = flagV2;     //byte型
        p.flagW2 = flagW2;     //byte型
        p.name = Arrays.copyOf(this.name.getBytes(), 32);
        p.count = (short)count;
        for(int i=0 ; i<13; i++){
            p.payload[i] = payload[i];
        }
        Time t = new Time();
        t.setToNow();
        // The current local time is stored in these date and time fields, in the same year,
        // month+1, day, hour, minute, second order.
        p.year = (short) t.year;
        p.month = (byte) (t.month + 1);
        p.day = (byte) t.monthDay;
        p.hour = (byte) t.hour;
        p.minute = (byte) t.minute;
        p.second = (byte) t.second;
        if(this.juPadInfo != null) {
            p.tailFlag = this.juPadInfo.kind;
        }
    }


	public void loadFromDetailedStatus(NetMessage.DetailedStatus recordPart) {
		if (recordPart == null) {
			return;
		}

		// clear everything after the first NUL byte
		if (recordPart.nameBytes != null) {
			int length = 0;
			// String.trim drops U+0000 along with whitespace. Clearing every byte after the first
			// NUL leaves only NULs at the end for trim to strip, so leftover bytes past the
			// terminator never reach the name.
			for (int i = 0; i < 32 && recordPart.nameBytes[i] != 0; i++) {
				length++;
			}
			if (length < 32) {
				for (int i = length; i < 32; i++) {
					recordPart.nameBytes[i] = 0;
				}
			}
		}
		String nameString = null;
		try {
			nameString = new String(recordPart.nameBytes, "UTF8");
			nameString = nameString.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		name = nameString;

		// Only these four header fields are read back. storeStamp and the store methods write the
		// same four.
		sequence = recordPart.preamble.sessionId;
		macAddress = recordPart.preamble.timestamp;
		kind = recordPart.preamble.flags;
		deviceTypeCode = recordPart.preamble.port;

		for (int i = 0; i < 10; i++) {
			reserved[i] = recordPart.idBytes[i];
		}

		channel2 = recordPart.channel2;
		level = recordPart.level;
		channel3 = recordPart.channel3;
		group = recordPart.group;
		slot = recordPart.slot;
		group2 = recordPart.group2;
		flagT = recordPart.flagT;
		flagU = recordPart.flagU;
		flagV2 = recordPart.flagV2;
		flagW2 = recordPart.flagW2;

		count = recordPart.count;
		count2 = recordPart.count2;
		for (int i = 0; i < 13; i++) {
			payload[i] = recordPart.payload[i];
		}

		// Builds the text, for example 2023/07/04 09:05:00, and parses it back. SimpleDateFormat
		// is lenient by default, so month 13 rolls into the next year instead of failing. On a
		// ParseException, timestamp keeps its previous value.
		String dateString =
				String.format(Locale.US, "%04d", recordPart.year) + "/"
						+ String.format(Locale.US, "%02d", recordPart.month) + "/"
						+ String.format(Locale.US, "%02d", recordPart.day) + " "
						+ String.format(Locale.US, "%02d", recordPart.hour) + ":"
						+ String.format(Locale.US, "%02d", recordPart.minute) + ":"
						+ String.format(Locale.US, "%02d", recordPart.second);
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try {
			timestamp = dateParser.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Created lazily and then updated in place. juPadInfo.kind is never set here, so it
		// keeps whatever value it already had.
		if (juPadInfo == null) {
			juPadInfo = new Attributes();
		}
		juPadInfo.alarmLevel = recordPart.levelValue;
		juPadInfo.idOrPort = recordPart.countValue;
		juPadInfo.ncnoFlag = recordPart.flagValue;
		juPadInfo.wirelessMode = recordPart.flagS;
	}


	public void storeToPlayerProfile(NetMessage.PlayerProfile recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;
		recordPart.channel2 = channel2;
		recordPart.level = level;
		recordPart.channel3 = channel3;
		recordPart.group = group;
		recordPart.slot = slot;
		recordPart.group2 = group2;
		recordPart.flagT = flagT;
		recordPart.flagU = flagU;
		recordPart.flagV2 = flagV2;
		recordPart.flagW2 = flagW2;

		// 32-byte field. A name shorter than 32 bytes is padded with zero bytes.
		recordPart.nameBytes = Arrays.copyOf(name.getBytes(), 32);


		// Narrowed to short, so a count above 32767 wraps.
		recordPart.count = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.payload[i] = payload[i];
		}

		// The date written here is the current local time, not the timestamp field. Time.month
		// counts from 0, hence the +1, for example July becomes 7.
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.year = (short) currentTime.year;
		recordPart.month = (byte) (currentTime.month + 1);
		recordPart.day = (byte) currentTime.monthDay;
		recordPart.hour = (byte) currentTime.hour;
		recordPart.minute = (byte) currentTime.minute;
		recordPart.second = (byte) currentTime.second;
		recordPart.count2 = count2;

		// Without channelConfig, all of these fields keep whatever the message already held.
		if (channelConfig != null) {
			recordPart.flagY = channelConfig.sensorStateBits;
			recordPart.flagZ = channelConfig.modeB;
			recordPart.tailFlag = channelConfig.modeC;
			recordPart.dataLength = channelConfig.relayOnBits;
			recordPart.tailByte = channelConfig.flagA;
			for (int i = 0; i < 8; i++) {
				recordPart.skillValues[i] = (byte) channelConfig.cameraIds[i];
			}
			recordPart.finalByte = channelConfig.indexA;

			recordPart.bagBytes = Arrays.copyOf(channelConfig.sensor1Name.getBytes(), 32);
			recordPart.equipBytes = Arrays.copyOf(channelConfig.sensor2Name.getBytes(), 32);
			recordPart.storageBytes = Arrays.copyOf(channelConfig.sensor3Name.getBytes(), 32);
		}

	}



	/**
	 * Writes only the four header fields.
	 */
	public void storeStamp(NetMessage.Header recordPart) {
		recordPart.sessionId = sequence;
		recordPart.timestamp = macAddress;
		recordPart.flags = kind;
		recordPart.port = deviceTypeCode;
	}


	public void loadFromExtendedRecord(NetMessage.ExtendedRecord3 recordPart) {

		// clear everything after the first NUL byte of each text field
		if (recordPart.name != null) {
			int length = 0;
			for (int i = 0; i < 20 && recordPart.name[i] != 0; i++) {
				length++;
			}
			if (length < 20) {
				for (int i = length; i < 20; i++) {
					recordPart.name[i] = 0;
				}
			}
		}

		if (recordPart.key != null) {
			int length = 0;
			for (int i = 0; i < 32 && recordPart.key[i] != 0; i++) {
				length++;
			}
			if (length < 32) {
				for (int i = length; i < 32; i++) {
					recordPart.key[i] = 0;
				}
			}
		}

		if (recordPart.digest != null) {
			int length = 0;
			for (int i = 0; i < 32 && recordPart.digest[i] != 0; i++) {
				length++;
			}
			if (length < 32) {
				for (int i = length; i < 32; i++) {
					recordPart.digest[i] = 0;
				}
			}
		}

		String nameString = null;
		String keyString = null;
		String digestString = null;
		try {
			nameString = new String(recordPart.name, "UTF8");
			nameString = nameString.trim();
			keyString = new String(recordPart.key, "UTF8");
			keyString = keyString.trim();
			digestString = new String(recordPart.digest, "UTF8");
			digestString = digestString.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		name = digestString;

		sequence = recordPart.header.sessionId;
		macAddress = recordPart.header.timestamp;
		kind = recordPart.header.flags;
		deviceTypeCode = recordPart.header.port;

		// In this message the year comes from block.node.
		String dateString =
				String.format(Locale.US, "%04d", recordPart.block.node) + "/"
						+ String.format(Locale.US, "%02d", recordPart.block.month) + "/"
						+ String.format(Locale.US, "%02d", recordPart.block.day) + " "
						+ String.format(Locale.US, "%02d", recordPart.block.hour) + ":"
						+ String.format(Locale.US, "%02d", recordPart.block.minute) + ":"
						+ String.format(Locale.US, "%02d", recordPart.block.second);
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try {
			timestamp = dateParser.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		count2 = recordPart.count;


		host = nameString;
		keyText = keyString;

		// Marks the record as loaded from this message type. loadFromSessionStatus uses 0x02.
		flagY = 0x01;
	}


	public void storeToStatusRecord(NetMessage.StatusRecord recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;
		recordPart.channel2 = channel2;
		recordPart.level = level;
		recordPart.channel3 = channel3;
		recordPart.group = group;
		recordPart.slot = slot;
		recordPart.group2 = group2;
		recordPart.flagT = flagT;
		recordPart.flagU = flagU;
		recordPart.flagV2 = flagV2;
		recordPart.flagW2 = flagW2;

		recordPart.nameBytes = Arrays.copyOf(name.getBytes(), 32);


		recordPart.count = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.payload[i] = payload[i];
		}
		// the code selects which block layout is written into the key bytes
		switch (deviceTypeCode) {
			case 0x00:
				break;
			case 0x04:
				// With counters null, a freshly constructed block is still written. Each counter
				// is narrowed to a byte, so 300 becomes 44.
				NetMessage.CounterBlock counterBlock = new NetMessage.CounterBlock();
				if (counters != null) {
					counterBlock.first = (byte) counters.first;
					counterBlock.second = (byte) counters.second;
					counterBlock.third = (byte) counters.third;
					counterBlock.fourth = (byte) counters.fourth;
					counterBlock.fifth = (byte) counters.fifth;
				}
				counterBlock.writeTo(recordPart.keyBytes, 0);
				break;
			case 0x02:
				NetMessage.FlagWordA flagBlock = new NetMessage.FlagWordA();
				if (flagInfo != null) {
					flagBlock.value = flagInfo.enabled == false ? (byte) 0 : (byte) 1;
				}
				flagBlock.writeTo(recordPart.keyBytes, 0);
				break;
			case 0x01:
				NetMessage.SingleFlagBlock singleFlagBlock = new NetMessage.SingleFlagBlock();
				if (toggleInfo != null) {
					singleFlagBlock.value = toggleInfo.active == false ? (byte) 0 : (byte) 1;
				}
				singleFlagBlock.writeTo(recordPart.keyBytes, 0);
				break;
			case 0x03:
				NetMessage.PositionBlock positionBlock = new NetMessage.PositionBlock();
				if (position != null) {
					// Splits each offset into a whole part and tenths, both truncated toward zero.
					// For example, 3.75 gives 3 and 7, and -2.5 gives -2 and -5. Whole parts
					// outside -128..127 wrap when cast to byte.
					positionBlock.wholeX = (short) (byte) position.offsetX;
					positionBlock.tenthsX = (byte) ((position.offsetX - positionBlock.wholeX) * 10);
					positionBlock.wholeY = (byte) position.offsetY;
					positionBlock.tenthsY = (byte) ((position.offsetY - positionBlock.wholeY) * 10);
				}
				positionBlock.writeTo(recordPart.keyBytes, 0);
				break;
			default:
				for (int i = 0; i < 10; i++) {
					recordPart.keyBytes[i] = reserved[i];
				}
				break;
		}
	}


	public void storeToExtendedStatus(NetMessage.ExtendedStatus recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;
		recordPart.channel2 = channel2;
		recordPart.level = level;
		recordPart.channel3 = channel3;
		recordPart.group = group;
		recordPart.slot = slot;
		recordPart.group2 = group2;
		recordPart.flagT = flagT;
		recordPart.flagU = flagU;
		recordPart.flagV2 = flagV2;
		recordPart.flagW2 = flagW2;

		recordPart.name = Arrays.copyOf(name.getBytes(), 32);


		recordPart.count = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.payload[i] = payload[i];
		}
		// As in storeToPlayerProfile, the date fields carry the moment of sending.
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.year = (short) currentTime.year;
		recordPart.month = (byte) (currentTime.month + 1);
		recordPart.day = (byte) currentTime.monthDay;
		recordPart.hour = (byte) currentTime.hour;
		recordPart.minute = (byte) currentTime.minute;
		recordPart.second = (byte) currentTime.second;
		recordPart.count2 = count2;

		if (extras != null) {
			// indexB holds the integer part of zoom and indexC the first three decimals. For
			// example, 1.5 gives 1 and 500. Float rounding can make indexC one lower than
			// expected.
			recordPart.indexA = (short) extras.temperature;
			recordPart.indexB = (short) extras.powerWatts;
			recordPart.indexC = (short) (extras.powerWatts * 1000 % 1000);
			recordPart.endFlag = extras.notifyOnSwitchOn;
			recordPart.endFlagB = extras.notifyOnSwitchOff;

			// reserveF is written only when extras is present and deviceTypeCode is one of the cases below.
			byte stateFlags = 0;
			switch (deviceTypeCode) {
				case 8:
				case 9: {
					stateFlags = (byte) (extras.switchOn ? 0x01 : 0x00);
					break;
				}
				case 303:
				case 18: {
					stateFlags = (byte) (extras.lockedFlag ? 0x01 : 0x00);
					break;
				}
				case 304:
				case 5: {
					stateFlags = (byte) (extras.switchOn ? 0x01 : 0x00);
					break;
				}
				case 12: {
					stateFlags = extras.extraByte;
					break;
				}
				case 16:
				// Bit 0 is locked and bit 1 is pvp, so both set gives 0x03.
				case 13: {
					if (extras.lockedFlag)
						stateFlags |= 0x01;
					if (extras.pvpFlag)
						stateFlags |= 0x02;
					break;
				}
				default:
					// other codes leave reserveF untouched
					return;
			}
			recordPart.reserveF = stateFlags;
		}
	}


	public void storeToStatusPacket(NetMessage.StatusPacket recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;
		recordPart.channel2 = channel2;
		recordPart.kindB = level;
		recordPart.channel3 = channel3;
		recordPart.group = group;
		recordPart.slot = slot;
		recordPart.group2 = group2;
		recordPart.flagT = flagT;
		recordPart.flagU = flagU;
		recordPart.flagV2 = flagV2;
		recordPart.flagW2 = flagW2;

		recordPart.name = Arrays.copyOf(name.getBytes(), 32);

		recordPart.count = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.payload[i] = payload[i];
		}
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.year = (short) currentTime.year;
		recordPart.month = (byte) (currentTime.month + 1);
		recordPart.day = (byte) currentTime.monthDay;
		recordPart.hour = (byte) currentTime.hour;
		recordPart.minute = (byte) currentTime.minute;
		recordPart.second = (byte) currentTime.second;

		if (wirelessBoxInfo != null) {
			recordPart.tagF = wirelessBoxInfo.armedZones;
			// Each of these name fields is 16 bytes wide. token below is 20.
			recordPart.blockA = Arrays.copyOf(wirelessBoxInfo.zone1Name.getBytes(), 16);
			recordPart.blockB = Arrays.copyOf(wirelessBoxInfo.zone2Name.getBytes(), 16);
			recordPart.blockC = Arrays.copyOf(wirelessBoxInfo.zone3Name.getBytes(), 16);
			recordPart.blockD = Arrays.copyOf(wirelessBoxInfo.zone4Name.getBytes(), 16);
			for (int i = 0; i < 8; i++) {
				recordPart.stamps[i] = wirelessBoxInfo.cameraIds[i];
			}
			recordPart.flagOne = wirelessBoxInfo.flagB;
			recordPart.flagTwo = wirelessBoxInfo.armGroup;
			recordPart.mode = wirelessBoxInfo.armVoiceTime;
			recordPart.level = wirelessBoxInfo.armBellType;
			recordPart.channel = wirelessBoxInfo.armBellEnable;
			recordPart.priority = wirelessBoxInfo.disarmVoiceTime;
			recordPart.retries = wirelessBoxInfo.sosVoiceTime;
		}
		// Written even when wirelessBoxInfo is null.
		recordPart.token = Arrays.copyOf(name2.getBytes(), 20);
	}


	public void loadFromSessionStatus(NetMessage.SessionStatus recordPart) {

		// clear everything after the first NUL byte of each text field
		if (recordPart.name != null) {
			int length = 0;
			for (int i = 0; i < 32 && recordPart.name[i] != 0; i++) {
				length++;
			}
			if (length < 32) {
				for (int i = length; i < 32; i++) {
					recordPart.name[i] = 0;
				}
			}
		}

		if (recordPart.node != null) {
			int length = 0;
			for (int i = 0; i < 32 && recordPart.node[i] != 0; i++) {
				length++;
			}
			if (length < 32) {
				for (int i = length; i < 32; i++) {
					recordPart.node[i] = 0;
				}
			}
		}

		if (recordPart.nameB != null) {
			int length = 0;
			for (int i = 0; i < 20 && recordPart.nameB[i] != 0; i++) {
				length++;
			}
			if (length < 20) {
				for (int i = length; i < 20; i++) {
					recordPart.nameB[i] = 0;
				}
			}
		}

		String nameString = null;
		String nameString2 = null;
		String nameString3 = null;
		try {
			nameString = new String(recordPart.name, "UTF8");
			nameString = nameString.trim();
			nameString2 = new String(recordPart.node, "UTF8");
			nameString2 = nameString2.trim();
			nameString3 = new String(recordPart.nameB, "UTF8");
			nameString3 = nameString3.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		name = nameString;

		sequence = recordPart.header.sessionId;
		macAddress = recordPart.header.timestamp;
		kind = recordPart.header.flags;
		deviceTypeCode = recordPart.header.port;

		String dateString =
				String.format(Locale.US, "%04d", recordPart.year) + "/"
						+ String.format(Locale.US, "%02d", recordPart.month) + "/"
						+ String.format(Locale.US, "%02d", recordPart.day) + " "
						+ String.format(Locale.US, "%02d", recordPart.hour) + ":"
						+ String.format(Locale.US, "%02d", recordPart.minute) + ":"
						+ String.format(Locale.US, "%02d", recordPart.second);
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try {
			timestamp = dateParser.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Created lazily. accessories[0] is replaced with a fresh AccessoryInfo on every call.
		if (wirelessBoxInfo == null) {
			wirelessBoxInfo = new DetailInfo();
		}


		count2 = (short) recordPart.count;
		wirelessBoxInfo.zone1Name = nameString2;
		wirelessBoxInfo.zone2Name = nameString3;

		wirelessBoxInfo.armedZones = recordPart.flagA;
		flagZ = recordPart.flagZ;

		NetMessage.AccessoryInfo accessoryInfo = new NetMessage.AccessoryInfo();
		wirelessBoxInfo.accessories[0] = accessoryInfo;
		accessoryInfo.typeCode = recordPart.typeCode;
		accessoryInfo.subtypeCode = recordPart.subtypeCode;
		accessoryInfo.lengthCode = recordPart.lengthCode;
		accessoryInfo.tagCode = recordPart.tagCode;
		accessoryInfo.valueCode = recordPart.valueCode;
		accessoryInfo.indexCode = recordPart.indexCode;

		// For these codes flagY keeps its previous value. Every other code sets it to 0x02.
		switch (deviceTypeCode) {
			case 310:
			case 319:
			case 320:
			case 341:
			case 321:
			case 322:
			case 311:
				break;
			default:
				flagY = 0x02;
				break;
		}


	}


	public void storeToExtendedInfo(NetMessage.ExtendedInfo2 recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;
		// 32-byte field. The byte arrays below are 32, 32, 16 and 100 bytes wide.
		recordPart.key = Arrays.copyOf(name.getBytes(), 32);

		recordPart.version = (short) count;

		// Without cameraInfo, these fields keep their prior contents.
		if (cameraInfo != null) {
			recordPart.flagA = cameraInfo.rankByte;
			recordPart.flagB = cameraInfo.tierByte;
			recordPart.hashA = Arrays.copyOf(cameraInfo.nameText.getBytes(), 32);
			recordPart.hashB = Arrays.copyOf(cameraInfo.prefixText.getBytes(), 32);
			recordPart.salt = Arrays.copyOf(cameraInfo.rtspHost.getBytes(), 16);
			recordPart.length = cameraInfo.rtspPort;
			recordPart.payload = Arrays.copyOf(cameraInfo.rtspPath.getBytes(), 100);
		}
	}


	public void loadFromBulkBlock(NetMessage.BulkBlock recordPart) {
		recordPart.name = NetworkUtils.trimAtNul(recordPart.name);
		recordPart.data = NetworkUtils.trimAtNul(recordPart.data);
		recordPart.extra = NetworkUtils.trimAtNul(recordPart.extra);

		String str1 = null;
		String str2 = null;
		String str3 = null;

		try {
			str1 = new String(recordPart.name, "UTF8").trim();
			str2 = new String(recordPart.data, "UTF8").trim();
			str3 = new String(recordPart.extra, "UTF8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (cameraInfo == null)
			cameraInfo = new CalibrationData();

		// An empty name keeps the previous startText. endText and iconText are always overwritten,
		// even with empty text.
		if (!str1.equals(""))
			cameraInfo.startText = str1;

		cameraInfo.endText = str2;
		cameraInfo.iconText = str3;
	}


	public void storeToKeyBlock(NetMessage.KeyBlock recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = macAddress;
		recordPart.header.flags = kind;
		recordPart.header.port = deviceTypeCode;

		// Double.toString gives text such as 0.5, which is padded to 16 bytes. A longer form such
		// as 1.2345678901234567E-5 (21 characters) loses its exponent when cut to 16.
		String longitudeText = Double.toString(placeLongitude);
		String latitudeText = Double.toString(placeLatitude);

		recordPart.keyA = Arrays.copyOf(longitudeText.getBytes(), 16);
		recordPart.keyB = Arrays.copyOf(latitudeText.getBytes(), 16);
	}


    public void readCharacterInfo(NetPacket.CharacterInfo dd) {
        // Clear everything after the first NUL so the 24-byte names decode cleanly
        if (dd.name1 != null) {
            int i = 0;
            // The scan relies on each name array being at least 24 bytes long; a shorter array
            // throws ArrayIndexOutOfBoundsException before the NUL is found.
            while (i < 24 && dd.name1[i] != 0) { i++; }
            // Zeroing everything after the first NUL lets trim() strip the whole tail, since
            // trim() removes every char up to a space, NUL included. For example, "AB\0X\0..."
            // becomes "AB\0\0..." and then "AB". Without the fill the stray "X" would sit behind
            // an inner NUL and survive the trim.
            if (i < 24) Arrays.fill(dd.name1, i, 24, (byte) 0);
        }
        if (dd.name2 != null) {
            int i = 0;
            while (i < 24 && dd.name2[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name2, i, 24, (byte) 0);
        }
        if (dd.name3 != null) {
            int i = 0;
            while (i < 24 && dd.name3[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name3, i, 24, (byte) 0);
        }
        if (dd.name4 != null) {
            int i = 0;
            while (i < 24 && dd.name4[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name4, i, 24, (byte) 0);
        }
        if (dd.name5 != null) {
            int i = 0;
            while (i < 24 && dd.name5[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name5, i, 24, (byte) 0);
        }

        String name1 = null, name2 = null, name3 = null, name4 = null, name5 = null;
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. If it did, that name and every later one would stay null and be stored that way.
        try {
            name1 = new String(dd.name1, "UTF8").trim();
            name2 = new String(dd.name2, "UTF8").trim();
            name3 = new String(dd.name3, "UTF8").trim();
            name4 = new String(dd.name4, "UTF8").trim();
            name5 = new String(dd.name5, "UTF8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The DeviceStatus is created once and then reused, so every field below overwrites the
        // previous packet's value.
        if (calibration == null) calibration = new DeviceStatus();
        calibration.name1 = name1;
        calibration.value1 = dd.value1;
        calibration.name2 = name2;
        calibration.value2 = dd.value2;
        calibration.name3 = name3;
        calibration.value3 = dd.value3;
        calibration.name4 = name4;
        calibration.value4 = dd.value4;
        calibration.name5 = name5;
        calibration.value5 = dd.value5;
        // The first three pair and entry slots are read here, and so are five bytes of each entry
        // below. The packet arrays need at least three elements and five bytes each, and the
        // calibration byte arrays need at least five.
        calibration.primary1First = dd.primaryPairs[0].first; calibration.primary1Second = dd.primaryPairs[0].second;
        calibration.primary1Value = dd.primaryEntries[0].value;
        calibration.primary2First = dd.primaryPairs[1].first; calibration.primary2Second = dd.primaryPairs[1].second;
        calibration.primary2Value = dd.primaryEntries[1].value;
        calibration.primary3First = dd.primaryPairs[2].first; calibration.primary3Second = dd.primaryPairs[2].second;
        calibration.primary3Value = dd.primaryEntries[2].value;
        calibration.secondary1First = dd.secondaryPairs[0].first; calibration.secondary1Second = dd.secondaryPairs[0].second;
        calibration.secondary1Value = dd.secondaryEntries[0].value;
        calibration.secondary2First = dd.secondaryPairs[1].first; calibration.secondary2Second = dd.secondaryPairs[1].second;
        calibration.secondary2Value = dd.secondaryEntries[1].value;
        calibration.secondary3First = dd.secondaryPairs[2].first; calibration.secondary3Second = dd.secondaryPairs[2].second;
        calibration.secondary3Value = dd.secondaryEntries[2].value;
        for (int si = 0; si < 5; si++) {
            calibration.primary1Bytes[si] = dd.primaryEntries[0].bytes[si];
            calibration.primary2Bytes[si] = dd.primaryEntries[1].bytes[si];
            calibration.primary3Bytes[si] = dd.primaryEntries[2].bytes[si];
            calibration.secondary1Bytes[si] = dd.secondaryEntries[0].bytes[si];
            calibration.secondary2Bytes[si] = dd.secondaryEntries[1].bytes[si];
            calibration.secondary3Bytes[si] = dd.secondaryEntries[2].bytes[si];
        }
    }


    public void writeCharacterInfo(NetPacket.CharacterInfoUpdate dt) {
        dt.header.sessionId = sequence;
        dt.header.timestamp = macAddress;
        dt.header.flags = kind;
        dt.header.port = deviceTypeCode;
        // Status is always sent as 0, whatever the record holds.
        dt.status = 0;
        // With no calibration, only the header and status are set, and the name, value and entry
        // fields of dt keep whatever they held.
        if (calibration != null) {
            // copyOf pads with zero bytes or cuts to exactly 24 bytes, which matches the fixed
            // name width readCharacterInfo expects. A name longer than 24 bytes can lose the tail
            // of a multi-byte character. getBytes() uses the platform default charset, while
            // readCharacterInfo decodes as UTF-8.
            dt.name1 = Arrays.copyOf(calibration.name1.getBytes(), 24);
            dt.name2 = Arrays.copyOf(calibration.name2.getBytes(), 24);
            dt.name3 = Arrays.copyOf(calibration.name3.getBytes(), 24);
            dt.name4 = Arrays.copyOf(calibration.name4.getBytes(), 24);
            dt.name5 = Arrays.copyOf(calibration.name5.getBytes(), 24);
            dt.value1 = calibration.value1;
            dt.value2 = calibration.value2;
            dt.value3 = calibration.value3;
            dt.value4 = calibration.value4;
            dt.value5 = calibration.value5;
            dt.primaryPairs[0].first = calibration.primary1First; dt.primaryPairs[0].second = calibration.primary1Second;
            dt.primaryEntries[0].value = calibration.primary1Value;
            dt.primaryPairs[1].first = calibration.primary2First; dt.primaryPairs[1].second = calibration.primary2Second;
            dt.primaryEntries[1].value = calibration.primary2Value;
            dt.primaryPairs[2].first = calibration.primary3First; dt.primaryPairs[2].second = calibration.primary3Second;
            dt.primaryEntries[2].value = calibration.primary3Value;
            dt.secondaryPairs[0].first = calibration.secondary1First; dt.secondaryPairs[0].second = calibration.secondary1Second;
            dt.secondaryEntries[0].value = calibration.secondary1Value;
            dt.secondaryPairs[1].first = calibration.secondary2First; dt.secondaryPairs[1].second = calibration.secondary2Second;
            dt.secondaryEntries[1].value = calibration.secondary2Value;
            dt.secondaryPairs[2].first = calibration.secondary3First; dt.secondaryPairs[2].second = calibration.secondary3Second;
            dt.secondaryEntries[2].value = calibration.secondary3Value;
            for (int si = 0; si < 5; si++) {
                dt.primaryEntries[0].bytes[si] = calibration.primary1Bytes[si];
                dt.primaryEntries[1].bytes[si] = calibration.primary2Bytes[si];
                dt.primaryEntries[2].bytes[si] = calibration.primary3Bytes[si];
                dt.secondaryEntries[0].bytes[si] = calibration.secondary1Bytes[si];
                dt.secondaryEntries[1].bytes[si] = calibration.secondary2Bytes[si];
                dt.secondaryEntries[2].bytes[si] = calibration.secondary3Bytes[si];
            }
        }
    }


    /** The screens hand over the received frame: its body is the packet. */
    public void handlePacket(NetMessage message) {
        NetPacket packet = new NetPacket();
        packet.data = message.buffer;
        handlePacket(packet);
    }

    /**
     * Ignores a null packet. The command number picks the message type, and several commands share
     * one message type. fromBytes must run before the loader so the loader sees the filled-in message.
     */
    public void handlePacket(NetPacket packet) {
        if (packet == null) return;
        short cmd = NetPacket.getCommand(packet.data);
        switch (cmd) {
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 16:
            case 18:
            case 303:
            case 304:
            {
                NetMessage.ExtendedStatus dt = new NetMessage.ExtendedStatus();
                dt.fromBytes(packet.data);
                loadFromExtendedStatus(dt);
            } break;
            case 7:
            case 10:
            case 11:
            case 26:
            case 28:
            case 204:
            case 301:
            case 327:
            {
                ExtendedRecord dt = new ExtendedRecord();
                dt.fromBytes(packet.data);
                loadMessage2(dt);
            } break;
            case 15:
            case 307:
            case 326:
            case 340:
            case 346:
            case 347:
            {
                NetMessage.FullStatus dt = new NetMessage.FullStatus();
                dt.fromBytes(packet.data);
                readFrom(dt);
            } break;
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
            case 335:
            case 336:
            case 337:
            case 338:
            case 342:
            case 345:
            case 348:
            case 349:
            case 350:
            {
                FullRecord2 dt = new FullRecord2();
                dt.fromBytes(packet.data);
                loadMessage2(dt);
            } break;
            case 19:
            {
                NetMessage.ExtendedInfo2 dt = new NetMessage.ExtendedInfo2();
                dt.fromBytes(packet.data);
                loadFromExtendedInfo(dt);
            } break;
            case 20:
            case 332:
            case 333:
            case 334:
            {
                ComplexBlock dt = new ComplexBlock();
                dt.fromBytes(packet.data);
                loadMessage2(dt);
            } break;
            case 21:
            case 22:
            case 343:
            case 344:
            {
                PlayerInfo dt = new PlayerInfo();
                dt.fromBytes(packet.data);
                loadMessage(dt);
            } break;
            case 24:
            case 25:
            {
                NetMessage.CharacterBrief dt = new NetMessage.CharacterBrief();
                dt.fromBytes(packet.data);
                loadFrom(dt);
            } break;
            case 27:
            case 306:
            {
                NetMessage.StatusBlock dt = new NetMessage.StatusBlock();
                dt.fromBytes(packet.data);
                loadFrom(dt);
            } break;
            case 101:
            case 102:
            case 103:
            {
                NetMessage.DetailedStatus dt = new NetMessage.DetailedStatus();
                dt.fromBytes(packet.data);
                loadFromDetailedStatus(dt);
            } break;
            // This group fills juPadInfo from the ExtendedInfo message.
            case 202:
            case 203:
            case 205:
            {
                NetMessage.ExtendedInfo dt = new NetMessage.ExtendedInfo();
                dt.fromBytes(packet.data);
                loadFrom(dt);
            } break;
            case 309:
            {
                NetMessage.ItemState dt = new NetMessage.ItemState();
                dt.fromBytes(packet.data);
                loadFromPacket(dt);
            } break;
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
            case 351:
            {
                NetMessage.StatusPacket dt = new NetMessage.StatusPacket();
                dt.fromBytes(packet.data);
                loadFromStatusPacket(dt);
            } break;
            case 315:
            case 323:
            {
                NetMessage.ExtendedRecordV3 dt = new NetMessage.ExtendedRecordV3();
                dt.fromBytes(packet.data);
                loadFrom(dt);
            } break;
            case 316:
            {
                NetMessage.ExtendedRecord2 dt = new NetMessage.ExtendedRecord2();
                dt.fromBytes(packet.data);
                loadFrom(dt);
            } break;
            case 318:
            {
                NetMessage.FullRecord dt = new NetMessage.FullRecord();
                dt.fromBytes(packet.data);
                loadFromPacket(dt);
            } break;
            case 328:
            case 329:
            case 330:
            case 331:
            case 339:
            {
                NetMessage.DeviceReport dt = new NetMessage.DeviceReport();
                dt.fromBytes(packet.data);
                loadFromPacket(dt);
            } break;
            // Any command not listed here is read as a StatusRecord rather than dropped.
            default:
            {
                NetMessage.StatusRecord dt = new NetMessage.StatusRecord();
                dt.fromBytes(packet.data);
                loadFromStatusRecord(dt);
            }
        }
    }


    /**
     * Delegates with a second argument of 0.
     */
    public boolean matches(DeviceRecord other) {
        return matchesByCode(other, 0);
    }

    
    // Compares the common fields, then the section that belongs to the given code.
    public boolean matchesByCode( DeviceRecord o, int intCode ) {
        // o must be non-null, and this.name and this.name2 must be non-null, or the comparisons
        // below throw. name2 has no default value and neither readFrom assigns it. Both payload
        // arrays need at least 13 bytes.
        if( this.sequence != o.sequence ) { return false; }
        if( this.macAddress != o.macAddress ) { return false; }
        if( this.kind != o.kind ) { return false; }
        if( !this.name.equals(o.name) ) { return false; }
        if( !this.name2.equals(o.name2) ) { return false; }
        if( this.count != o.count ) { return false; }
        if( this.deviceTypeCode != o.deviceTypeCode ) { return false; }
        for( int i = 0 ; i < 13 ; i++ ) {
            if( this.payload[i] != o.payload[i] ) { return false; }
        }

        if( intCode == 1 ) {
            // A section missing on either side makes the records unequal, even when both sides
            // lack it. The same holds for every code below.
            if( this.toggleInfo == null || o.toggleInfo == null ) { return false; }
            if( !this.toggleInfo.matches(o.toggleInfo) ) { return false; }
            return true;
        }
        if( intCode == 2 ) {
            if( this.flagInfo == null || o.flagInfo == null ) { return false; }
            if( !this.flagInfo.matches(o.flagInfo) ) { return false; }
            return true;
        }

        if( intCode == 3 ) {
            if( this.position == null || o.position == null ) { return false; }
            if( !this.position.matches(o.position) ) { return false; }
            return true;
        }
        if( intCode == 4 ) {
            if( this.counters == null || o.counters == null ) { return false; }
            if( !this.counters.matches(o.counters) ) { return false; }
            return true;
        }
        
        if( intCode == 5 || intCode == 9 || intCode == 304 ) {
            if( this.extras == null || o.extras == null ) { return false; }
            if( !this.extras.matches(o.extras) ) { return false; }
            return true;
        }

        // Codes 8, 13, 16, 18 and 303 compare a chosen subset of extras fields instead of calling
        // extras.matches. A difference in any other extras field does not make the records differ
        // under these codes.
        if( intCode == 8 ) {
            if( this.extras == null || o.extras == null ) { return false; }
            if( this.extras.switchOn != o.extras.switchOn ) { return false; }
            if( this.extras.scheduleOn != o.extras.scheduleOn ) { return false; }
            if( !this.extras.scheduleName.equals(o.extras.scheduleName) ) { return false; }
            // Both scheduleHours arrays must hold at least 168 bytes.
            for( int i = 0 ; i < 168 ; i++ ) {
                if( this.extras.scheduleHours[i] != o.extras.scheduleHours[i] ) { return false; }
            }
            return true;
        }
        
        if( intCode == 13 || intCode == 16 || intCode == 18 || intCode == 303 ) {
            if( this.extras == null || o.extras == null ) { return false; }
            if( this.extras.lockedFlag != o.extras.lockedFlag ) { return false; }
            if( this.extras.pvpFlag != o.extras.pvpFlag ) { return false; }
            if( this.extras.temperature != o.extras.temperature ) { return false; }
            if( this.extras.powerWatts != o.extras.powerWatts ) { return false; }
            if( this.extras.notifyOnSwitchOn != o.extras.notifyOnSwitchOn ) { return false; }
            if( this.extras.notifyOnSwitchOff != o.extras.notifyOnSwitchOff ) { return false; }
            if( this.extras.seasonByte != o.extras.seasonByte ) { return false; }
            if( this.extras.widthShort != o.extras.widthShort ) { return false; }
            if( this.extras.tileByte != o.extras.tileByte ) { return false; }
            if( this.extras.accountingDay != o.extras.accountingDay ) { return false; }
            if( this.extras.temperatureControlOn != o.extras.temperatureControlOn ) { return false; }
            if( this.extras.overheatProtectionOn != o.extras.overheatProtectionOn ) { return false; }
            if( this.extras.targetTemperature != o.extras.targetTemperature ) { return false; }
            if( this.extras.scheduleOn != o.extras.scheduleOn ) { return false; }
            if( !this.extras.scheduleName.equals(o.extras.scheduleName) ) { return false; }
            for( int i = 0 ; i < 168 ; i++ ) {
                if( this.extras.scheduleHours[i] != o.extras.scheduleHours[i] ) { return false; }
            }
            return true;
        }
        
        if( intCode == 12 ) {
            if( this.extras == null || o.extras == null ) { return false; }
            if( this.extras.extraByte != o.extras.extraByte ) { return false; }
            return true;
        }        
        if( intCode == 7 || intCode == 10 || intCode == 26 || intCode == 28 || intCode == 301 || intCode == 327 || intCode == 204 ) {
            if( this.auxiliaryInfo == null || o.auxiliaryInfo == null ) { return false; }
            if( !this.auxiliaryInfo.matches( o.auxiliaryInfo ) ) { return false; }
            return true;
        }
        if( intCode == 11 ) {
            if( this.auxiliaryInfo == null || o.auxiliaryInfo == null ) { return false; }
            if( !this.auxiliaryInfo.guildName.equals( o.auxiliaryInfo.guildName) ) { return false; }
            return true;
        }
        if( intCode == 17 || intCode == 29 || intCode == 302 || intCode == 305 || intCode == 342 || intCode == 338 || intCode == 308 || intCode == 312 || intCode == 313 || 
                intCode == 314 || intCode == 317 || intCode == 324 || intCode == 335 || intCode == 336 || intCode == 337 || 
                intCode == 345 || intCode == 348 || intCode == 349 || intCode == 350 ) {
            if( this.doorInfo == null || o.doorInfo == null ) { return false; }
            if( !this.doorInfo.matches( o.doorInfo ) ) { return false; }
            return true;
        }
        if( intCode == 19 ) {
            if( this.cameraInfo == null || o.cameraInfo == null ) { return false; }
            if( !this.cameraInfo.matches( o.cameraInfo ) ) { return false; }
            return true;
        }
        if( intCode == 21 || intCode == 22 || intCode == 343 || intCode == 344 ) {
            if( this.buildingInfo == null || o.buildingInfo == null ) { return false; }
            if( !this.buildingInfo.matches( o.buildingInfo ) ) { return false; }
            return true;
        }
        // Codes 24 and 25 compare only juPadInfo.kind. Codes 101, 102, 103, 202 and 203 compare
        // every Attributes field except kind.
        if( intCode == 24 || intCode == 25 ) {
            if( this.juPadInfo == null || o.juPadInfo == null ) { return false; }
            if( this.juPadInfo.kind != o.juPadInfo.kind ) { return false; }
            return true;
        }
        if( intCode == 101 || intCode == 102 || intCode == 103 || intCode == 202 || intCode == 203 ) {
            if( this.juPadInfo == null || o.juPadInfo == null ) { return false; }
            if( this.juPadInfo.alarmLevel != o.juPadInfo.alarmLevel ) { return false; }
            if( this.juPadInfo.idOrPort != o.juPadInfo.idOrPort ) { return false; }
            if( this.juPadInfo.ncnoFlag != o.juPadInfo.ncnoFlag ) { return false; }
            if( this.juPadInfo.wirelessMode != o.juPadInfo.wirelessMode ) { return false; }
            return true;
        }
        
        if( intCode == 27 || intCode == 306 ) {
            if( this.channelConfig == null || o.channelConfig == null ) { return false; }
            if( !this.channelConfig.matches( o.channelConfig ) ) { return false; }
            return true;
        }
        
        if( intCode == 307 || intCode == 326 || intCode == 340 ||
                intCode == 346 || intCode == 347 ||
                intCode == 15 ) {
            if( this.calibration == null || o.calibration == null ) { return false; }
            if( !this.calibration.matches( o.calibration ) ) { return false; }
            return true;
        }
        
        if( intCode == 309 ) {
            if( this.blindInfo == null || o.blindInfo == null ) { return false; }
            if( !this.blindInfo.matches( o.blindInfo ) ) { return false; }
            return true;
        }
        
        if( intCode == 310 || intCode == 311 ||
                intCode == 319 || intCode == 320 ||
                intCode == 341 ||
                intCode == 321 || intCode == 322 ||
                intCode == 351 ) {
            if( this.wirelessBoxInfo == null || o.wirelessBoxInfo == null ) { return false; }
            if( !this.wirelessBoxInfo.matches( o.wirelessBoxInfo ) ) { return false; }
            return true;
        }
        
        if( intCode == 315 || intCode == 323 ) {
            if( this.itemList == null || o.itemList == null ) { return false; }
            if( !this.itemList.sameAs( o.itemList ) ) { return false; }
            return true;
        }
        
        if( intCode == 316 ) {
            if( this.motorInfo == null || o.motorInfo == null ) { return false; }
            if( !this.motorInfo.sameAs( o.motorInfo ) ) { return false; }
            return true;
        }
        
        if( intCode == 318 ) {
            if( this.alarmInfo == null || o.alarmInfo == null ) { return false; }
            if( !this.alarmInfo.sameAs( o.alarmInfo ) ) { return false; }
            return true;
        }
        
        if( intCode == 328 || intCode == 339 || intCode == 329 || intCode == 330 || intCode == 331 ) {
            if( this.extInfo == null || o.extInfo == null ) { return false; }
            if( !this.extInfo.sameAs( o.extInfo ) ) { return false; }
            return true;
        }
        
        // A code not listed above compares only the common fields, so any unknown code yields true
        // once those match. timestamp, count2, level and the byte fields from channel2 to flagW2
        // are never compared under any code.
        return true;
    }


    /**
     * Fills this record from a player state message. The text arrays of p are changed in place.
     */
    public void readFrom( NetMessage.PlayerState p ) {
        // Zero every byte after the first terminator so the decoded text carries no leftovers.
        if( p.name != null ) {
            // Only the first 32 bytes are scanned, so each text array must hold at least 32. If
            // there is no zero among them, nothing is cleared, and bytes past index 31 are never
            // cleared.
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.name[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.name[i] = (byte) 0;
             }
            }
        }
        if( p.notes != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.notes[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.notes[i] = (byte) 0;
             }
            }
        }
        if( p.guild != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.guild[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.guild[i] = (byte) 0;
             }
            }
        }
        if( p.motto != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.motto[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.motto[i] = (byte) 0;
             }
            }
        }
        String newName = null;
        String newTodo = null;
        String newGuild = null;
        String newMotto = null;
        // A failure leaves that string and all later ones null. Every JVM supports UTF-8, so this
        // is not expected in practice. trim drops the zeros cleared above along with any leading
        // or trailing spaces and control characters.
        try {
            newName  = new String( p.name, "UTF8" );
            newName = newName.trim();
            newTodo = new String( p.notes, "UTF8" );
            newTodo = newTodo.trim();
            newGuild = new String( p.guild, "UTF8" );
            newGuild = newGuild.trim();
            newMotto = new String( p.motto, "UTF8" );
            newMotto = newMotto.trim();
        } catch( UnsupportedEncodingException uee ) {
            uee.printStackTrace();
        }
        // name is null here if decoding failed. matchesByCode calls name.equals, so such a record
        // must not be the receiving side.
        this.name = newName;
        this.sequence = p.header.sessionId;
        this.macAddress = p.header.timestamp;
        this.kind = p.header.flags;
        this.deviceTypeCode = p.header.port;
        for( int i = 0 ; i < 13 ; i++ ) {
            this.payload[i] = p.payload[i];
        }
        this.channel2 = p.channel2;
        this.level = p.agility;
        this.channel3 = p.channel3;
        this.group = p.group;
        this.slot = p.slot;
        this.group2 = p.group2;
        this.flagT = p.flagT;
        this.flagU = p.flagU;
        this.flagV2 = p.flagV2;
        this.flagW2 = p.flagW2;
        this.count = p.count;
        // Builds yyyy/MM/dd HH:mm:ss from year, month, day, hour, minute and second, in that
        // order. For example, 1, 2, 3, 4, 5 and 6 give 0001/02/03 04:05:06. Locale.US keeps the
        // digits ASCII so the parse below accepts them.
        String dateString = "" +
                java.lang.String.format( Locale.US, "%04d", p.year ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.month ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.day ) +
                " " + java.lang.String.format( Locale.US, "%02d", p.hour ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.minute ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.second );
        
        // SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls
        // over into the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss", Locale.US );
        try {
            // On a parse failure timestamp keeps its previous value.
            this.timestamp = sdf.parse( dateString );
        } catch( ParseException pe ) {
            pe.printStackTrace();
        }
        
        // The object is created only when absent. An existing DeviceStatus is reused, so any of
        // its fields not written below keep their earlier values.
        if( this.calibration == null ) {
            this.calibration = new DeviceStatus();
        }
        this.count2 = p.count2;
        this.calibration.sensorStateBits = p.dodge;
        this.calibration.modeB = p.accuracy;
        this.calibration.notifyBits = p.evade;
        this.calibration.relayOnBits = p.gold;
        this.calibration.sensor1Name = newTodo;
        this.calibration.sensor2Name = newGuild;
        this.calibration.sensor3Name = newMotto;
        this.calibration.relayScheduleBits = p.score;

    }

    
    /**
     * Uses the same decoding as the PlayerState overload, but reads the header from preamble
     * instead of header and also copies stamps.
     */
    public void readFrom( NetMessage.FullStatus p ) {
        // Zero every byte after the first terminator so the decoded text carries no leftovers.
        if( p.name != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.name[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.name[i] = (byte) 0;
             }
            }
        }
        if( p.notes != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.notes[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.notes[i] = (byte) 0;
             }
            }
        }

        if( p.guild != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.guild[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.guild[i] = (byte) 0;
             }
            }
        }
        if( p.motto != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.motto[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.motto[i] = (byte) 0;
             }
            }
        }

        String newName = null;
        String newTodo = null;
        String newGuild = null;
        String newMotto = null;
        try {
            newName  = new String( p.name, "UTF8" );
            newName = newName.trim();

            newTodo = new String( p.notes, "UTF8" );
            newTodo = newTodo.trim();

            newGuild = new String( p.guild, "UTF8" );
            newGuild = newGuild.trim();
            newMotto = new String( p.motto, "UTF8" );
            newMotto = newMotto.trim();

        } catch( UnsupportedEncodingException uee ) {
            uee.printStackTrace();
        }
        this.name = newName;
        this.sequence = p.preamble.sessionId;
        this.macAddress = p.preamble.timestamp;
        this.kind = p.preamble.flags;
        this.deviceTypeCode = p.preamble.port;
        for( int i = 0 ; i < 13 ; i++ ) {
            this.payload[i] = p.payload[i];
        }
        this.channel2 = p.channel2;
        this.level = p.agility;
        this.channel3 = p.channel3;
        this.group = p.group;
        this.slot = p.slot;
        this.group2 = p.group2;
        this.flagT = p.flagT;
        this.flagU = p.flagU;
        this.flagV2 = p.flagV2;
        this.flagW2 = p.flagW2;
        this.count = p.count;
        String dateString = "" +
                java.lang.String.format( Locale.US, "%04d", p.year ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.month ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.day ) +
                " " + java.lang.String.format( Locale.US, "%02d", p.hour ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.minute ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.second );
        
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss", Locale.US );
        try {
            this.timestamp = sdf.parse( dateString );
        } catch( ParseException pe ) {
            pe.printStackTrace();
        }
        
        if( this.calibration == null ) {
            this.calibration = new DeviceStatus();
        }
        this.count2 = p.count2;
        this.calibration.sensorStateBits = p.dodge;
        this.calibration.modeB = p.accuracy;
        this.calibration.notifyBits = p.evade;
        this.calibration.relayOnBits = p.gold;
        this.calibration.sensor1Name = newTodo;
        this.calibration.sensor2Name = newGuild;
        this.calibration.sensor3Name = newMotto;
        this.calibration.relayScheduleBits = p.score;
        
        // Copies as many entries as calibration.cameraIds holds, so p.stamps must be at least that
        // long. Extra entries in p.stamps are ignored.
        for( int i = 0 ; i < this.calibration.cameraIds.length ; i++ ) {
            this.calibration.cameraIds[i] =  p.stamps[i];
        }

    }


    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.ItemState packet) {
        // This load fills name, the header fields, payload, the single-byte fields, count,
        // timestamp, count2 and blindInfo. It leaves extInfo, alarmInfo and extras as they are.
        int i, len;

        //clear every byte after the first zero byte
        if (packet.name != null) {
            // Bytes after the first zero are zeroed so the decode below ends in NUL characters,
            // which trim() strips because it drops every char up to U+0020. Example:
            // {'A','B',0,'C'} decodes to "AB\0C", which trim() leaves whole; once zeroed to
            // {'A','B',0,0} it becomes "AB". The scan needs at least 32 bytes and changes the
            // caller's packet array in place.
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.name[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.name[i] = 0;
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
            name = new String(packet.name, "UTF8");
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

        this.sequence = packet.header.sessionId;
        this.macAddress = packet.header.timestamp;
        this.kind = packet.header.flags;
        this.deviceTypeCode = packet.header.port;

        // Exactly 13 bytes are copied, matching the size of payload. The source array needs at
        // least 13 entries.
        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.payload[i];
        }

        this.channel2 = packet.channel2;
        this.level = packet.agility;
        this.channel3 = packet.channel3;
        this.group = packet.group;
        this.slot = packet.slot;
        this.group2 = packet.group2;
        this.flagT = packet.flagT;
        this.flagU = packet.flagU;
        this.flagV2 = packet.flagV2;
        this.flagW2 = packet.flagW2;
        this.count = packet.count;

        //compute the timestamp from the packet
        String strTimeInfo;

        // The year is padded to four digits and every other part to two, to fit the pattern below.
        // For example, month 5 becomes "05" and hour 9 becomes "09". Locale.US keeps the digits
        // ASCII whatever the default locale is.
        strTimeInfo = String.format(Locale.US, "%04d", packet.year) + "/" +
                String.format(Locale.US, "%02d", packet.month) + "/" +
                String.format(Locale.US, "%02d", packet.day) + " " +
                String.format(Locale.US, "%02d", packet.hour) + ":" +
                String.format(Locale.US, "%02d", packet.minute) + ":" +
                String.format(Locale.US, "%02d", packet.second);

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

        // blindInfo is created once and then reused, so each load overwrites only the fields listed
        // here. Every other field of blindInfo and of this record keeps its earlier value.
        if (this.blindInfo == null) {
            this.blindInfo = new ShortInfo();
        }

        this.blindInfo.relayScheduleBits = packet.exp;
        this.count2 = packet.count2;

        this.blindInfo.modeA = packet.dodge;
        this.blindInfo.modeB = packet.accuracy;

        this.blindInfo.relay3Mode = packet.rgb[0];
        this.blindInfo.relay4Mode = packet.rgb[1];
        this.blindInfo.relay5Mode = packet.rgb[2];

       this.blindInfo.relay3Name = info1;
       this.blindInfo.relay4Name = info2;
       this.blindInfo.relay5Name = info3;
    }


    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.DeviceReport packet) {
        // This load fills extInfo along with the fields shared by every packet load. It leaves
        // blindInfo, alarmInfo and extras as they are.
        int i, j, len;

        //clear every byte after the first zero byte
        if (packet.name != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.name[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.name[i] = 0;
            }
        }

        // Each of the three text fields is scanned as a zero-terminated block of 16 bytes. A null
        // entry skips the clearing.
        for (i = 0; i < 3; i++) {
            if (packet.names[i] != null) {
                len = 0;
                for (j = 0; j < 16; j++) {
                    if (packet.names[i][j] != 0)
                        len++;
                    else
                        break;
                }

                if (len < 16) {
                    for (j = len; j < 16; j++)
                        packet.names[i][j] = 0;
                }
            }
        }

        // The same clearing is applied to the five label fields, 16 bytes each.
        for (i = 0; i < 5; i++) {
            if (packet.extraNames[i] != null) {
                len = 0;
                for (j = 0; j < 16; j++) {
                    if (packet.extraNames[i][j] != 0)
                        len++;
                    else
                        break;
                }

                if (len < 16) {
                    for (j = len; j < 16; j++)
                        packet.extraNames[i][j] = 0;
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
            name = new String(packet.name, "UTF8");
            name = name.trim();

            data1 = new String(packet.names[0], "UTF8");
            data1 = data1.trim();

            data2 = new String(packet.names[1], "UTF8");
            data2 = data2.trim();

            data3 = new String(packet.names[2], "UTF8");
            data3 = data3.trim();

            data4 = new String(packet.extraNames[0], "UTF8");
            data4 = data4.trim();

            data5 = new String(packet.extraNames[1], "UTF8");
            data5 = data5.trim();

            data6 = new String(packet.extraNames[2], "UTF8");
            data6 = data6.trim();

            data7 = new String(packet.extraNames[3], "UTF8");
            data7 = data7.trim();

            data8 = new String(packet.extraNames[4], "UTF8");
            data8 = data8.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //update the data to be stored
        this.name = name;

        this.sequence = packet.node.sessionId;
        this.macAddress = packet.node.timestamp;
        this.kind = packet.node.flags;
        this.deviceTypeCode = packet.node.port;

        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.payload[i];
        }

        this.channel2 = packet.channel2;
        this.level = packet.level;
        this.channel3 = packet.channel3;
        this.group = packet.group;
        this.slot = packet.slot;
        this.group2 = packet.group2;
        this.flagT = packet.flagT;
        this.flagU = packet.flagU;
        this.flagV2 = packet.flagV2;
        this.flagW2 = packet.flagW2;
        this.count = packet.count;

        String strTimeInfo;

        //compute the time string
        strTimeInfo = String.format(Locale.US, "%04d", packet.year) + "/" +
                String.format(Locale.US, "%02d", packet.month) + "/" +
                String.format(Locale.US, "%02d", packet.day) + " " +
                String.format(Locale.US, "%02d", packet.hour) + ":" +
                String.format(Locale.US, "%02d", packet.minute) + ":" +
                String.format(Locale.US, "%02d", packet.second);

        //the format of time string to be parsed
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        Date date;

        try {
            date = fmt.parse(strTimeInfo);
            this.timestamp = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.count2 = packet.count2;

        // extInfo is created once and then reused, so fields not assigned below keep their earlier
        // values.
        if (this.extInfo == null) {
            this.extInfo = new ExtendedInfo();
        }

        this.extInfo.lockFlag = packet.lockFlag;
        this.extInfo.lockFlags = packet.lockFlags;
        this.extInfo.modeC = packet.modeC;
        this.extInfo.codeA = packet.modeD;

        // Values are copied into arrays that extInfo already holds, so those arrays must have at
        // least 2 elements.
        this.extInfo.cameraIds[0] = packet.ids[0];
        this.extInfo.cameraIds[1] = packet.ids[1];

        this.extInfo.sensor1Name = data1;
        this.extInfo.sensor2Name = data2;

        this.extInfo.sensor3Name = data3;
        this.extInfo.flagA = packet.flagsA;

        this.extInfo.relay1Name = data4;
        this.extInfo.relay2Name = data5;
        this.extInfo.relay3Name = data6;
        this.extInfo.relay4Name = data7;
        this.extInfo.relay5Name = data8;

        this.extInfo.flagB = packet.levelA;
        this.extInfo.flagC = packet.levelB;
        // extInfo.relayRestoreTimes must already have at least 5 elements. packet.stats must also have at
        // least 5.
        for (i = 0; i < 5; i++) {
            this.extInfo.relayRestoreTimes[i] = packet.stats[i];
        }

        this.extInfo.alarmMask = packet.alarmMask;
        this.extInfo.relayFlags = packet.relayFlags;
        this.extInfo.flagBytes[2] = packet.codeC;
        this.extInfo.flagBytes[3] = packet.codeD;
        this.extInfo.flagBytes[4] = packet.codeE;

        this.extInfo.codeB = packet.codeF;
        this.extInfo.codeC = packet.codeG;
        this.extInfo.codeD = packet.codeH;
        this.extInfo.flagI = packet.codeI;
    }


    /*
     * Load the data from packet
     */
    public void loadFromPacket(NetMessage.FullRecord packet) {
        // This load fills alarmInfo and name2 along with the shared fields. count2 is not written
        // here.
        int i, len;

        //clear every byte after the first zero byte
        if (packet.name != null) {
            len = 0;
            for (i = 0; i < 32; i++) {
                if (packet.name[i] != 0)
                    len++;
                else
                    break;
            }

            if (len < 32) {
                for (i = len; i < 32; i++)
                    packet.name[i] = 0;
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
            name = new String(packet.name, "UTF8");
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

        this.sequence = packet.header.sessionId;
        this.macAddress = packet.header.timestamp;
        this.kind = packet.header.flags;
        this.deviceTypeCode = packet.header.port;

        for (i = 0; i < 13; i++) {
            this.payload[i] = packet.payload[i];
        }

        this.channel2 = packet.channel2;
        this.level = packet.level;
        this.channel3 = packet.channel3;
        this.group = packet.group;
        this.slot = packet.slot;
        this.group2 = packet.group2;
        this.flagT = packet.flagT;
        this.flagU = packet.flagU;
        this.flagV2 = packet.flagV2;
        this.flagW2 = packet.flagW2;

        this.count = packet.count;

        String strTimeInfo;

        //compute the time string
        strTimeInfo = String.format(Locale.US, "%04d", packet.year) + "/" +
                String.format(Locale.US, "%02d", packet.month) + "/" +
                String.format(Locale.US, "%02d", packet.day) + " " +
                String.format(Locale.US, "%02d", packet.hour) + ":" +
                String.format(Locale.US, "%02d", packet.minute) + ":" +
                String.format(Locale.US, "%02d", packet.second);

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
        // blockO names the accessory the 318's screen shows as its sensor 3. It goes through
        // NetworkUtils.bytesToString, as that screen reads the accessories' names, not through the
        // zero-fill and trim steps above, so it is not cleared here.
        this.alarmInfo.sensor3Name = NetworkUtils.bytesToString(packet.blockO);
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
        this.macAddress = packet.node.timestamp;
        this.kind = packet.node.flags;
        this.deviceTypeCode = packet.node.port;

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

        this.extras.seasonByte = packet.kind;

        this.extras.widthShort = packet.count;

        this.extras.tileByte = packet.flagA;

        this.extras.accountingDay = packet.flagB;

        this.extras.temperatureControlOn = packet.flagC;

        this.extras.overheatProtectionOn = packet.flagD;

        this.extras.targetTemperature = packet.revision;

        this.extras.scheduleWeekdays = packet.checksum;
    }
// RecordInt5List

	/**
	 * 扩展记录的消息
	 * 
	 * @param msg = 消息内容
	 */
	public void loadMessage2(ExtendedRecord msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		// 头部的基本内容
		String name= null;
		String phrase= null;
		String hint= null;
		String barge= null;

		int i;

		// 长度约束
		if (msg.nameBytes != null)
		{
			i= 0;
			// Scans for the first NUL in the first 32 bytes, then zeroes everything after it, so
			// leftover bytes behind the terminator cannot reach the decoded string. If no NUL is
			// found within 32 bytes, nothing is changed. This modifies the message's own array.
			while ((i < 32) && (msg.nameBytes[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.nameBytes[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.motto != null)
		{
			i= 0;
			while ((i < 32) && (msg.motto[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{ // 填充零字节到固定长度
					msg.motto[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		// These two fields are bounded at 24 bytes here, while loadMessage2(FullRecord2) bounds
		// the same-named fields at 32.
		if (msg.heroName != null)
		{
			i= 0;
			while ((i < 24) && (msg.heroName[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					msg.heroName[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.guildName != null)
		{
			i= 0;
			while ((i < 24) && (msg.guildName[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					msg.guildName[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		try
		{
			// trim() drops leading and trailing chars at or below U+0020, NUL included, so "AB"
			// followed by 30 NUL bytes decodes to "AB". If an encoding exception were thrown, the
			// strings not yet decoded stay null and are stored as null below.
			name= new String(msg.nameBytes, "UTF8");
			name= name.trim();
			phrase= new String(msg.motto, "UTF8");
			phrase= phrase.trim();
			hint= new String(msg.heroName, "UTF8");
			hint= hint.trim();
			barge= new String(msg.guildName, "UTF8");
			barge= barge.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// 记录的基本内容
		this.label= name;
		this.sequence= msg.header.sessionId;
		this.macAddress= msg.header.timestamp;
		this.kind= msg.header.flags;
		this.deviceTypeCode= msg.header.port;
		// Copies exactly 13 bytes into payload; msg.payload needs at least 13 entries.
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.payload[i];
		}// end for

		this.statusByte= msg.mode;
		this.level= msg.level;
		this.channel2= msg.channel2;
		this.channel3= msg.channel3;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.group2;
		this.flagT= msg.flagT;
		this.flagU= msg.flagU;
		this.flagV2= msg.flagV2;
		this.count= msg.count;
		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.year) + "/"
				+ String.format(Locale.US, "%02d", msg.month) + "/"
				+ String.format(Locale.US, "%02d", msg.day) + " "
				+ String.format(Locale.US, "%02d", msg.hour) + ":"
				+ String.format(Locale.US, "%02d", msg.minute) + ":"
				+ String.format(Locale.US, "%02d", msg.second);
		// Each part is zero-padded to fit the pattern, e.g. year 5 and month 3 give "0005/03".
		// SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll into
		// the next year instead of failing. The text is read in the JVM's default time zone.
		java.text.SimpleDateFormat sdf= //
				new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

		try
		{
			// On ParseException, timestamp keeps its previous value, which is the creation time if
			// no loader has set it.
			this.timestamp= sdf.parse(s);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}

		// 扩展数据
		if (this.auxiliaryInfo == null)
		{
			this.auxiliaryInfo= new AuxiliaryInfo();
		} // end if
		// originalName4 is created only when absent, so the fields set by
		// loadMessage2(ShortRecord2) survive. Both messages fill the same object.
		this.auxiliaryInfo.heroName= hint;
		this.auxiliaryInfo.guildName= barge;
		this.auxiliaryInfo.pushOn= msg.levelByte;
		this.auxiliaryInfo.motionSensorOn= msg.classByte;
		this.flagWord= msg.statusShort;
		this.auxiliaryInfo.raceByte= msg.raceByte;
		this.auxiliaryInfo.genderByte= msg.genderByte;
		this.auxiliaryInfo.faceByte= msg.faceByte;
		this.auxiliaryInfo.switchName= phrase;
		this.auxiliaryInfo.powerShort= msg.powerShort;
		// Only a positive hardcoreFlag sets the flag; zero and negative values give false.
		this.auxiliaryInfo.switchOn= (msg.hardcoreFlag > 0);
		this.auxiliaryInfo.switchRestoreTime= msg.armorByte;
	}
// loadMessage2

	public void loadMessage(BigRecord rec) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		if (this.extras == null)
		{
			this.extras= new ExtraRecord();
		} // end if
		this.extras.seasonByte= rec.kind;
		this.extras.widthShort= rec.count;
		this.extras.tileByte= rec.flagA;
		this.extras.accountingDay= rec.flagB;
		this.extras.temperatureControlOn= rec.flagC;
		this.extras.overheatProtectionOn= rec.flagD;
		this.extras.targetTemperature= rec.revision;
		this.extras.scheduleOn= rec.checksum;
		// 长度约束
		int i= 0;
		if (rec.labels != null)
		{
			while ((i < 24) && (rec.labels[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					rec.labels[i]= 0;
					i++;
				}// end while
			}// end if
		} // end if
		try
		{
			this.extras.scheduleName= new String(rec.labels, "UTF8");
			this.extras.scheduleName= this.extras.scheduleName.trim();
		}
		catch (UnsupportedEncodingException ex2)
		{
			ex2.printStackTrace();
		}
		// The source length sets the bound, so scheduleHours must be at least as long as payload.
		for (i= 0; i < rec.payload.length; i++)
		{
			this.extras.scheduleHours[i]= rec.payload[i];
		}// end for
	}
// loadMessage

	public void loadMessage2(ShortRecord2 msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		// Shares originalName4 with loadMessage2(ExtendedRecord); only the fields below are
		// replaced.
		if (this.auxiliaryInfo == null)
		{
			this.auxiliaryInfo= new AuxiliaryInfo();
		}// end if
		this.auxiliaryInfo.linkOn= msg.weaponByte;
		this.auxiliaryInfo.hasLinkedDevice= msg.shieldByte;
		this.auxiliaryInfo.linkedBoxId= msg.seen.sessionId;
		this.auxiliaryInfo.linkedDeviceId= msg.seen.timestamp;
		this.auxiliaryInfo.linkedDeviceCode= msg.seen.port;
		this.auxiliaryInfo.linkedDeviceKind= msg.seen.flags;
		this.auxiliaryInfo.auraByte= msg.auraByte;
		// The source length sets the bound, so trophyBytes on originalName4 must be at least as
		// long as the message's.
		for (int i= 0; i < msg.trophyBytes.length; i++)
		{
			this.auxiliaryInfo.trophyBytes[i]= msg.trophyBytes[i];
		}// end for
	}
// loadMessage2

	public void loadMessage2(FullRecord2 msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		// 头部的基本内容
		String name= null;
		String phrase= null;
		String hint= null;
		String barge= null;

		// 长度约束
		int i;

		if (msg.nameBytes != null)
		{
			i= 0;
			while ((i < 32) && (msg.nameBytes[i] != 0))
			{ // 读取直到NUL字节
				i++;
			}// end while
			if (i < 32)
			{ // 其余字节全部置为NUL
				while (i < 32)
				{
					msg.nameBytes[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.nameText != null)
		{
			i= 0;
			while ((i < 32) && (msg.nameText[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.nameText[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		// All four text fields of FullRecord2 are bounded at 32 bytes.
		if (msg.guildText != null)
		{
			i= 0;
			while ((i < 32) && (msg.guildText[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.guildText[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.titleText != null)
		{
			i= 0;
			while ((i < 32) && (msg.titleText[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.titleText[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		// 将字符串修剪字符只保留NUL前的
		try
		{
			name= new String(msg.nameBytes, "UTF8");
			name= name.trim();
			phrase= new String(msg.nameText, "UTF8");
			phrase= phrase.trim();
			hint= new String(msg.guildText, "UTF8");
			hint= hint.trim();
			barge= new String(msg.titleText, "UTF8");
			barge= barge.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// 记录的基本内容
		this.label= name;
		this.sequence= msg.header.sessionId;
		this.macAddress= msg.header.timestamp;
		this.kind= msg.header.flags;
		this.deviceTypeCode= msg.header.port;
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.payload[i];
		}// end for
		this.statusByte= msg.mode;
		this.level= msg.level;
		this.channel2= msg.channel2;
		this.channel3= msg.channel3;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.group2;
		this.flagT= msg.flagT;
		this.flagU= msg.flagU;
		this.flagV2= msg.flagV2;
		this.count= msg.count;


		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.year) + "/"
				+ String.format(Locale.US, "%02d", msg.month) + "/"
				+ String.format(Locale.US, "%02d", msg.day) + " "
				+ String.format(Locale.US, "%02d", msg.hour) + ":"
				+ String.format(Locale.US, "%02d", msg.minute) + ":"
				+ String.format(Locale.US, "%02d", msg.second);
		java.text.SimpleDateFormat sdf= //
				new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

		try
		{
			this.timestamp= sdf.parse(s);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}

		// 扩展数据
		if (this.doorInfo == null)
		{
			this.doorInfo= new AvatarData();
		} // end if
		// lastOrientation is also filled by loadMessage2(ComplexBlock); each message replaces only
		// its own fields.
		this.doorInfo.headIndex= msg.headIndex;
		this.doorInfo.bodyIndex= msg.bodyIndex;
		this.doorInfo.handIndex= msg.handIndex;
		this.doorInfo.legIndex= msg.legIndex;
		this.doorInfo.faceIndex= msg.faceIndex;
		this.flagWord= msg.statusShort;
		this.doorInfo.hairIndex= msg.hairIndex;
		this.doorInfo.stampTime= msg.stampTime;
		this.doorInfo.sensor1Name= phrase;
		this.doorInfo.sensor2Name= hint;
		this.doorInfo.sensor3Name= barge;
		this.doorInfo.colorA= msg.colorA;
		this.doorInfo.colorC= msg.schedule.kind;
		this.doorInfo.scaleShort= msg.schedule.count;
		this.doorInfo.offsetShort= msg.schedule.begin.year;
		this.doorInfo.shadeByte= msg.schedule.begin.month;
		this.doorInfo.glowByte= msg.schedule.begin.day;
		this.doorInfo.auraByte= msg.schedule.begin.hour;
		this.doorInfo.tintByte= msg.schedule.begin.minute;
		this.doorInfo.pulseByte= msg.schedule.begin.second;
		this.doorInfo.weightShort= msg.schedule.end.year;
		this.doorInfo.tierByte= msg.schedule.end.month;
		this.doorInfo.stanceByte= msg.schedule.end.day;
		this.doorInfo.emoteByte= msg.schedule.end.hour;
		this.doorInfo.gestureByte= msg.schedule.end.minute;
		this.doorInfo.motionByte= msg.schedule.end.second;
		this.doorInfo.scoreInt= msg.scoreInt;
		this.doorInfo.rankByte= msg.rankByte;
		this.doorInfo.levelByte= msg.levelByte;
		this.doorInfo.classByte= msg.classByte;
		this.doorInfo.raceByte= msg.raceByte;
		this.doorInfo.genderByte= msg.genderByte;
		this.doorInfo.ageByte= msg.ageByte;
		this.doorInfo.statusByte= msg.statusByte;
		this.doorInfo.moodByte= msg.moodByte;
		this.doorInfo.skillShort= msg.shortS;
		this.doorInfo.accentFlag= msg.boolB;
		this.doorInfo.sizeShort= msg.shortU;
		this.doorInfo.lineShort= msg.shortUQ;
		this.doorInfo.gradeFlag= msg.boolC;
		this.doorInfo.powerShort= msg.shortS2;
		// The cast keeps only the low 8 bits, e.g. intS 300 becomes 44 and 200 becomes -56.
		this.flagByte= (byte) msg.intS;
	}
// loadMessage2

	public void loadMessage2(ComplexBlock msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		String p0= null;
		String p1= null;
		String p2= null;
		String p3= null;
		String p4= null;

		int i; // 长度约束

		if (msg.keyA != null)
		{
			i= 0;
			while ((i < 32) && (msg.keyA[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.keyA[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.keyB != null)
		{
			i= 0;
			while ((i < 32) && (msg.keyB[i] != 0))
			{ // 读取直到NUL字节
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{ // 其余字节全部置为NUL
					msg.keyB[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		// Each of the three matrix rows is bounded at 11 bytes; a null row is skipped here.
		for (int y= 0; y < 3; y++)
		{
			if (msg.matrix[y] != null)
			{
				i= 0;
				while ((i < 11) && (msg.matrix[y][i] != 0))
				{
					i++;
				}// end while
				if (i < 11)
				{
					while (i < 11)
					{
						msg.matrix[y][i]= 0;
						i++;
					}// end while
				}// end if
			}// end if
		}// end for y

		// 将字符串修剪字符只保留NUL前的
		try
		{
			p0= new String(msg.keyA, "UTF8");
			p0= p0.trim();
			p1= new String(msg.keyB, "UTF8");
			p1= p1.trim();
			p2= new String(msg.matrix[0], "UTF8");
			p2= p2.trim();
			p3= new String(msg.matrix[1], "UTF8");
			p3= p3.trim();
			p4= new String(msg.matrix[2], "UTF8");
			p4= p4.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		if (this.doorInfo == null)
		{
			this.doorInfo= new AvatarData();
		}// end if
		this.doorInfo.relay1Name= p0;
		this.doorInfo.relay2Name= p1;
		this.doorInfo.colorB= msg.typeB;
		// Slots and blocks are read at indexes 0 to 2 and their data at 0 to 4; shorter arrays
		// throw ArrayIndexOutOfBoundsException.
		this.doorInfo.primaryFlag= msg.slotsA[0].kind;
		this.doorInfo.skillShort= msg.slotsA[0].count;
		this.doorInfo.skillKey= (byte) msg.blocksA[0].code;
		this.doorInfo.accentFlag= msg.slotsA[1].kind;
		this.doorInfo.sizeShort= msg.slotsA[1].count;
		this.doorInfo.lineShort= msg.blocksA[1].code;
		this.doorInfo.gradeFlag= msg.slotsA[2].kind;
		this.doorInfo.powerShort= msg.slotsA[2].count;
		this.doorInfo.speedShort= msg.blocksA[2].code;
		this.doorInfo.cropFlag= msg.slotsB[0].kind;
		this.doorInfo.defenseShort= msg.slotsB[0].count;
		this.doorInfo.agilityShort= msg.blocksB[0].code;
		this.doorInfo.shapeFlag= msg.slotsB[1].kind;
		this.doorInfo.luckShort= msg.slotsB[1].count;
		this.doorInfo.charmShort= msg.blocksB[1].code;
		this.doorInfo.frameFlag= msg.slotsB[2].kind;
		this.doorInfo.vigorShort= msg.slotsB[2].count;
		this.doorInfo.spiritShort= msg.blocksB[2].code;

		for (i= 0; i < 5; i++)
		{
			this.doorInfo.slotCodes[i]= msg.blocksA[0].data[i];
			this.doorInfo.slotSeeds[i]= msg.blocksA[1].data[i];
			this.doorInfo.slotBlocks[i]= msg.blocksA[2].data[i];
			this.doorInfo.slotLevels[i]= msg.blocksB[0].data[i];
			this.doorInfo.slotTints[i]= msg.blocksB[1].data[i];
			this.doorInfo.slotMarks[i]= msg.blocksB[2].data[i];
		}// end for i

		this.doorInfo.labelList[0]= p2;
		this.doorInfo.labelList[1]= p3;
		this.doorInfo.labelList[2]= p4;
	}
// loadMessage2

	public void loadMessage2(HeaderListRecord msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		String name= null;

		int i;

		// 长度约束
		if (msg.bytes != null)
		{
			i= 0;
			// The bound is the array's own length, not a fixed size, so every byte after the first
			// NUL is cleared.
			while ((i < msg.bytes.length) && (msg.bytes[i] != 0))
			{ // 读取直到NUL字节
				i++;
			}// end while
			if (i < msg.bytes.length)
			{
				while (i < msg.bytes.length)
				{ // 其余字节全部置为NUL
					msg.bytes[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		try
		{
			name= new String(msg.bytes, "UTF8");
			name= name.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// 记录的基本内容
		this.label= name;
		this.sequence= msg.header.sessionId;
		this.macAddress= msg.header.timestamp;
		this.kind= msg.header.flags;
		this.deviceTypeCode= msg.header.port;
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.payload[i];
		}// end for
		this.statusByte= msg.mode;
		this.level= msg.level;
		this.channel2= msg.channel2;
		this.channel3= msg.channel3;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.group2;
		this.flagT= msg.flagT;
		this.flagU= msg.flagU;
		this.flagV2= msg.flagV2;
		this.count= msg.count;

		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.year) + "/"
				+ String.format(Locale.US, "%02d", msg.month) + "/"
				+ String.format(Locale.US, "%02d", msg.day) + " "
				+ String.format(Locale.US, "%02d", msg.hour) + ":"
				+ String.format(Locale.US, "%02d", msg.minute) + ":"
				+ String.format(Locale.US, "%02d", msg.second);
		java.text.SimpleDateFormat sdf= //
				new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

		try
		{
			this.timestamp= sdf.parse(s);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}

		// 扩展数据：空项以新的头部填充
		if (this.itemList == null)
		{
			this.itemList= new ItemList();
		}// end if
		// itemList.headers.length sets how many entries are taken, so msg.headers must be at least
		// that long. Null entries become new empty Header objects, so itemList.headers holds no
		// null after this. Non-null headers are stored by reference and stay shared with the
		// message.
		for (i= 0; i < this.itemList.headers.length; i++)
		{
			if (msg.headers[i] != null)
			{
				this.itemList.headers[i]= msg.headers[i];
			}
			else
			{
				this.itemList.headers[i]= new NetMessage.Header();
			}// end if
		}// end for
	}
// loadMessage2

	public void loadMessage(PlayerInfo msg) //将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		String name= //
				null;
		String guid= null;
		String score= //
				null;

		// The message's name and guid arrays are replaced by the trimmed results before decoding.
		msg.name= NetworkUtils.trimAtNul(msg.name);
		msg.guid= NetworkUtils.trimAtNul(msg.guid);

		try
		{
			name= new String(msg.name, "UTF8").trim();
			guid= new String(msg.guid, "UTF8").trim();
			// secret goes only through trim(), which removes NUL and spaces at its ends but not
			// inside.
			score= new String(msg.secret, "UTF8").trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		this.label= name;
		this.sequence= msg.header.sessionId;
		this.macAddress= msg.header.timestamp;
		this.kind= msg.header.flags;
		this.deviceTypeCode= msg.header.port;
		for (int i= 0; i < 13; i++)
		{
			this.payload[i]= msg.payload[i];
		}// end for
		this.count= msg.count;

		if (this.buildingInfo == null)
		{
			this.buildingInfo= new Extra();
		}// end if
		this.buildingInfo.primaryShort= msg.hp;
		this.buildingInfo.secondaryShort= msg.mp;
		this.buildingInfo.thirdShort= msg.exp;
		this.buildingInfo.fourthShort= msg.gold;
		this.buildingInfo.labelText= guid;
		this.buildingInfo.kindByte= msg.flagA;
		this.buildingInfo.sizeShort= msg.posX;
		this.buildingInfo.stateByte= msg.flagB;
		this.buildingInfo.typeByte= msg.flagC;
		this.buildingInfo.noteText= score;
	}


	public void loadFrom(NetMessage.ExtendedInfo p)
	{
		if (p == null)
			return;

		if (p.name != null)
		{
			int k;
			// Find the first NUL within the fixed 32-byte field, then zero every byte after it, so
			// bytes left behind the terminator cannot reach the decoded name. trim then strips the
			// trailing NULs, since they are below U+0020. The array is changed in place and must
			// hold at least 32 bytes unless a NUL comes earlier.
			for (k = 0; k < 32; k++)
			{
				if (p.name[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.name[m] = 0;
				}
			}
		}

		String str = null;

		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch below is not taken
			// in practice. If it were, name would be set to null.
			str = new String(p.name, "UTF8");
			str = str.trim();

		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		name = str;

		sequence = p.header.sessionId;
		macAddress = p.header.timestamp;
		kind = p.header.flags;
		deviceTypeCode = p.header.port;
		// p.labels must hold at least ten bytes and p.extra at least 13.
		for (int k = 0; k < 10; k++)
		{
			reserved[k] = p.labels[k];
		}
		channel2 = p.channel2;
		level = p.level;
		channel3 = p.channel3;
		group = p.group;
		slot = p.slot;
		group2 = p.group2;
		flagT = p.flagT;
		flagU = p.flagU;
		flagV2 = p.flagV2;
		flagW2 = p.flagW2;
		count = p.count;
		count2 = p.count2;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.payload[k];
		}

		// Each part is zero-padded to fit the parse pattern below. For example, month 7, hour 5
		// and minute 3 become "07", "05" and "03". Locale.US keeps the digits ASCII whatever the
		// default locale is.
		String s = String.format(Locale.US, "%04d", p.year) + "/" + String.format(Locale.US, "%02d", p.month) + "/"+String.format(Locale.US, "%02d", p.day) + " "
				+String.format(Locale.US, "%02d", p.hour) + ":"+String.format(Locale.US, "%02d", p.minute) + ":"+String.format(Locale.US, "%02d", p.second);
		// SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls
		// into the next year instead of failing. The result is read in the default time zone, and
		// on a ParseException the previous timestamp is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(s);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		// Created on first use and only partly written here. Fields this message does not carry
		// keep their earlier values, so the record accumulates across messages.
		if (juPadInfo == null)
		{
			juPadInfo = new Attributes();
		}
		juPadInfo.depth = p.depth;
		juPadInfo.price = p.price;
		juPadInfo.cost = p.cost;
		juPadInfo.kind = p.kind2;

	}



	public void loadFrom(NetMessage.ExtendedRecord2 p)
	{
		// The same NUL cleanup as for ExtendedInfo, repeated for each 32-byte text field. Unlike
		// that overload, this one needs p to be non-null.
		if (p.name != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.name[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.name[m] = 0;
				}
			}
		}

		if (p.digestA != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.digestA[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.digestA[m] = 0;
				}
			}
		}

		if (p.digestB != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.digestB[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.digestB[m] = 0;
				}
			}
		}

		if (p.digestC != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.digestC[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.digestC[m] = 0;
				}
			}
		}

		String s = null;
		String s1 = null;
		String s2 = null;
		String s3 = null;
		try
		{
			s = new String(p.name, "UTF8");
			s = s.trim();

			s1 = new String(p.digestA, "UTF8");
			s1 = s1.trim();

			s2 = new String(p.digestB, "UTF8");
			s2 = s2.trim();

			s3 = new String(p.digestC, "UTF8");
			s3 = s3.trim();
		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		// Only the key block becomes the name; the three digests go to headerInfo below.
		name = s;

		sequence = p.header.sessionId;
		macAddress = p.header.timestamp;
		kind = p.header.flags;
		deviceTypeCode = p.header.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.payload[k];
		}
		channel2 = p.channel2;
		level = p.level;
		channel3 = p.channel3;
		group = p.group;
		slot = p.slot;
		group2 = p.group2;
		flagT = p.flagT;
		flagU = p.flagU;
		flagV2 = p.flagV2;
		flagW2 = p.flagW2;
		count = p.offsetA;

		String str = String.format(Locale.US, "%04d", p.year) + "/" + String.format(Locale.US, "%02d", p.month) + "/"+String.format(Locale.US, "%02d", p.day) + " "
				+String.format(Locale.US, "%02d", p.hour) + ":"+String.format(Locale.US, "%02d", p.minute) + ":"+String.format(Locale.US, "%02d", p.second);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(str);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		if (motorInfo == null)
		{
			motorInfo = new Header();
		}
		motorInfo.switchState = p.unitE;
		motorInfo.bodyIndex = p.unitF;
		motorInfo.handIndex = p.unitG;
		motorInfo.legIndex = p.unitH;
		motorInfo.footIndex = p.unitI;
		motorInfo.relayStates = p.unitJ;
		motorInfo.hairIndex = p.trailer;
		motorInfo.cameraId = p.timestamp;
		// count2 is a field of this record, not of headerInfo.
		count2 = p.count2;
		motorInfo.unitK = p.unitK;

		motorInfo.pairCode = p.pairCode;

		motorInfo.nameText = s1;
		motorInfo.guildText = s2;
		motorInfo.titleText = s3;

		motorInfo.colorA = p.checksum;

		motorInfo.periodKind = p.subBlock.kind;
		motorInfo.periodCount = p.subBlock.count;

		motorInfo.beginYear = p.subBlock.begin.year;
		motorInfo.beginMonth = p.subBlock.begin.month;
		motorInfo.beginDay = p.subBlock.begin.day;
		motorInfo.beginHour = p.subBlock.begin.hour;
		motorInfo.beginMinute = p.subBlock.begin.minute;
		motorInfo.beginSecond = p.subBlock.begin.second;

		motorInfo.endYear = p.subBlock.end.year;
		motorInfo.endMonth = p.subBlock.end.month;
		motorInfo.endDay = p.subBlock.end.day;
		motorInfo.endHour = p.subBlock.end.hour;
		motorInfo.endMinute = p.subBlock.end.minute;
		motorInfo.endSecond = p.subBlock.end.second;

		motorInfo.scoreInt = p.count;
		motorInfo.reverseOc = p.tailA;
		motorInfo.layoutMode = p.tailB;
		motorInfo.relayOneTime = p.tailC;
	}


	public void loadFrom(NetMessage.StatusBlock p)
	{
		// The same NUL cleanup; nameBytes is 32 bytes long, the other text fields 24.
		if (p.nameBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.nameBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.nameBytes[m] = 0;
				}
			}
		}

		if (p.descBytes != null)
		{
			int k;
			for (k = 0; k < 24; k++)
			{
				if (p.descBytes[k] == 0)
					break;
			}

			if (k < 24)
			{
				for (int m = k; m < 24; m++)
				{
					p.descBytes[m] = 0;
				}
			}
		}

		if (p.extraBytes != null)
		{
			int k;
			for (k = 0; k < 24; k++)
			{
				if (p.extraBytes[k] == 0)
					break;
			}

			if (k < 24)
			{
				for (int m = k; m < 24; m++)
				{
					p.extraBytes[m] = 0;
				}
			}
		}


		if (p.dataBytes != null)
		{
			int k;
			for (k = 0; k < 24; k++)
			{
				if (p.dataBytes[k] == 0)
					break;
			}

			if (k < 24)
			{
				for (int m = k; m < 24; m++)
				{
					p.dataBytes[m] = 0;
				}
			}
		}


		if (p.tailBytes != null)
		{
			int k;
			for (k = 0; k < 24; k++)
			{
				if (p.tailBytes[k] == 0)
					break;
			}

			if (k < 24)
			{
				for (int m = k; m < 24; m++)
				{
					p.tailBytes[m] = 0;
				}
			}
		}


		String s = null;
		String s1 = null;
		String s2 = null;
		String s3 = null;
		String s4 = null;
		try
		{
			s = new String(p.nameBytes, "UTF8");
			s = s.trim();

			s1 = new String(p.descBytes, "UTF8");
			s1 = s1.trim();

			s2 = new String(p.extraBytes, "UTF8");
			s2 = s2.trim();

			s3 = new String(p.dataBytes, "UTF8");
			s3 = s3.trim();

			s4 = new String(p.tailBytes, "UTF8");
			s4 = s4.trim();
		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		if (channelConfig == null)
		{
			channelConfig = new ChannelConfig();
		}
		channelConfig.relay1Name = s;
		channelConfig.relay1RestoreTime = p.stateA;
		channelConfig.relay2Name = s1;
		channelConfig.relay2RestoreTime = p.stateB;


		channelConfig.relay3Name = s2;
		channelConfig.relay3RestoreTime = p.stateC;
		channelConfig.relay4Name = s3;
		channelConfig.relay4RestoreTime = p.stateD;
		channelConfig.relay5Name = s4;
		channelConfig.relay5RestoreTime = p.stateE;


		// Each of the six slots pairs itemsX[i] with blocksX[i], so itemsA, itemsB, blocksA and
		// blocksB must each hold at least three entries.
		channelConfig.sensor1LinkEnabled = p.itemsA[0].kind;
		channelConfig.sensor1LinkRelayMask = p.itemsA[0].count;
		channelConfig.sensor1LinkRelayStates = p.blocksA[0].code;
		channelConfig.sensor1LinkCameraId = p.itemsA[0].stamp;


		channelConfig.sensor2LinkEnabled = p.itemsA[1].kind;
		channelConfig.sensor2LinkRelayMask = p.itemsA[1].count;
		channelConfig.sensor2LinkRelayStates = p.blocksA[1].code;
		channelConfig.sensor2LinkCameraId = p.itemsA[1].stamp;


		channelConfig.sensor3LinkEnabled = p.itemsA[2].kind;
		channelConfig.sensor3LinkRelayMask = p.itemsA[2].count;
		channelConfig.sensor3LinkRelayStates = p.blocksA[2].code;
		channelConfig.sensor3LinkCameraId = p.itemsA[2].stamp;


		channelConfig.sensor1LinkOffEnabled = p.itemsB[0].kind;
		channelConfig.sensor1LinkOffRelayMask = p.itemsB[0].count;
		channelConfig.sensor1LinkOffRelayStates = p.blocksB[0].code;
		channelConfig.sensor1LinkOffCameraId = p.itemsB[0].stamp;


		channelConfig.sensor2LinkOffEnabled = p.itemsB[1].kind;
		channelConfig.sensor2LinkOffRelayMask = p.itemsB[1].count;
		channelConfig.sensor2LinkOffRelayStates = p.blocksB[1].code;
		channelConfig.sensor2LinkOffCameraId = p.itemsB[1].stamp;


		channelConfig.sensor3LinkOffEnabled = p.itemsB[2].kind;
		channelConfig.sensor3LinkOffRelayMask = p.itemsB[2].count;
		channelConfig.sensor3LinkOffRelayStates = p.blocksB[2].code;
		channelConfig.sensor3LinkOffCameraId = p.itemsB[2].stamp;

		// Every block's data array and each target array in channelConfig must hold at least five
		// bytes.
		for (int k = 0; k < 5; k++)
		{
			channelConfig.sensor1LinkDelays[k] = p.blocksA[0].data[k];
			channelConfig.sensor2LinkDelays[k] = p.blocksA[1].data[k];
			channelConfig.sensor3LinkDelays[k] = p.blocksA[2].data[k];
			channelConfig.sensor1LinkOffDelays[k] = p.blocksB[0].data[k];
			channelConfig.sensor2LinkOffDelays[k] = p.blocksB[1].data[k];
			channelConfig.sensor3LinkOffDelays[k] = p.blocksB[2].data[k];
		}


	}



	public void loadFrom(NetMessage.CharacterBrief p)
	{
		if (p.name != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.name[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.name[m] = 0;
				}
			}
		}

		String s = null;
		try
		{
			s = new String(p.name, "UTF8");
			s = s.trim();

		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		name = s;

		sequence = p.header.sessionId;
		macAddress = p.header.timestamp;
		kind = p.header.flags;
		deviceTypeCode = p.header.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.payload[k];
		}
		channel2 = p.channel2;
		level = p.level;
		channel3 = p.channel3;
		group = p.group;
		slot = p.slot;
		group2 = p.group2;
		flagT = p.flagT;
		flagU = p.flagU;
		flagV2 = p.flagV2;
		flagW2 = p.flagW2;
		count = p.count;

		String str = String.format(Locale.US, "%04d", p.year) + "/" + String.format(Locale.US, "%02d", p.month) + "/"+String.format(Locale.US, "%02d", p.day) + " "
				+String.format(Locale.US, "%02d", p.hour) + ":"+String.format(Locale.US, "%02d", p.minute) + ":"+String.format(Locale.US, "%02d", p.second);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(str);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		if (juPadInfo == null)
		{
			juPadInfo = new Attributes();
		}
		juPadInfo.tailFlag = p.tailFlag;
	}


	public void loadFrom(NetMessage.PlayerProfile p)
	{
		if (p.nameBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.nameBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.nameBytes[m] = 0;
				}
			}
		}


		if (p.bagBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.bagBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.bagBytes[m] = 0;
				}
			}
		}


		if (p.equipBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.equipBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.equipBytes[m] = 0;
				}
			}
		}


		if (p.storageBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.storageBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.storageBytes[m] = 0;
				}
			}
		}


		String s = null;
		String s1 = null;
		String s2 = null;
		String s3 = null;
		try
		{
			s = new String(p.nameBytes, "UTF8");
			s = s.trim();

			s1 = new String(p.bagBytes, "UTF8");
			s1 = s1.trim();

			s2 = new String(p.equipBytes, "UTF8");
			s2 = s2.trim();

			s3 = new String(p.storageBytes, "UTF8");
			s3 = s3.trim();
		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		name = s;

		sequence = p.header.sessionId;
		macAddress = p.header.timestamp;
		kind = p.header.flags;
		deviceTypeCode = p.header.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.payload[k];
		}
		channel2 = p.channel2;
		level = p.level;
		channel3 = p.channel3;
		group = p.group;
		slot = p.slot;
		group2 = p.group2;
		flagT = p.flagT;
		flagU = p.flagU;
		flagV2 = p.flagV2;
		flagW2 = p.flagW2;
		count = p.count;

		// The date parts come from different fields than in CharacterBrief, although both messages
		// fill the other code fields the same way.
		String str = String.format(Locale.US, "%04d", p.year) + "/" + String.format(Locale.US, "%02d", p.month) + "/"+String.format(Locale.US, "%02d", p.day) + " "
				+String.format(Locale.US, "%02d", p.hour) + ":"+String.format(Locale.US, "%02d", p.minute) + ":"+String.format(Locale.US, "%02d", p.second);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(str);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}


		if (channelConfig == null)
		{
			channelConfig = new ChannelConfig();
		}

		// As in ExtendedRecord2, count2 belongs to this record, not to channelConfig.
		count2 = p.count2;

		channelConfig.sensorStateBits = p.flagY;
		channelConfig.modeB = p.flagZ;
		channelConfig.modeC = p.tailFlag;
		channelConfig.relayOnBits = p.dataLength;
		channelConfig.flagA = p.tailByte;

		// skillValues must hold at least eight bytes.
		for (int r = 0; r < 8; r++)
		{
			channelConfig.cameraIds[r] = p.skillValues[r];
		}

		channelConfig.indexA = p.finalByte;
		channelConfig.sensor1Name = s1;
		channelConfig.sensor2Name = s2;
		channelConfig.sensor3Name = s3;
	}


	/**
	 * Updates only the four header-derived fields and leaves the rest of the record as it was.
	 */
	public void loadFrom(NetMessage.Header p)
	{
		if (p == null)
			return;

		sequence = p.sessionId;
		macAddress = p.timestamp;
		kind = p.flags;
		deviceTypeCode = p.port;
	}

	
	
	public void loadFromStatusRecord(NetMessage.StatusRecord packet)
	{
		// A null packet leaves every field unchanged.
		if(packet == null)
			return;
		
		if(packet.nameBytes != null)
		{
			int cntNonZero = 0;
			// Everything after the first NUL is zeroed, so no leftover bytes reach the decoded
			// string. The array must hold at least 32 bytes.
			for(int x = 0;x < 32;x++)
			{
				if(packet.nameBytes[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					packet.nameBytes[x] = 0;
				}
			}
		}
		
		String nameString = null;
		try {
			// "UTF8" is a standard alias for a charset every Java platform must support.
			nameString = new String(packet.nameBytes, "UTF8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		// This name is not trimmed, so the zero padding stays in it as trailing NUL characters. It
		// stays null if decoding throws.
		this.name = nameString;
		
		this.sequence = packet.header.sessionId;
		this.macAddress = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.deviceTypeCode = packet.header.port;
		
		// The same keyBytes fill reserved (first 10 bytes) and feed the per-code parse below.
		for(int x = 0; x < 10;x++)
			this.reserved[x] = packet.keyBytes[x];

		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.payload[x];

		

		this.channel2 = packet.channel2;
		this.level = packet.level;
		this.channel3 = packet.channel3;
		
		this.group = packet.group;
		this.slot = packet.slot;
		this.group2 = packet.group2;
		
		this.flagT = packet.flagT;
		this.flagU = packet.flagU;
		this.flagV2 = packet.flagV2;
		this.flagW2 = packet.flagW2;
		
		this.count = packet.count;
		
		// Invoke dynamic-parsing according to code.
		switch(deviceTypeCode)
		{
		case 1:
			{
				NetMessage.FlagWordB parsed = new NetMessage.FlagWordB();
				parsed.parseAt(packet.keyBytes,0);
				
				if(toggleInfo == null)
					toggleInfo = new Marker2();
				
				toggleInfo.active = parsed.value > 0;
			}
			break;
		case 2:
			{
				NetMessage.FlagWordA parsed = new NetMessage.FlagWordA();
				parsed.parseAt(packet.keyBytes,0);
				
				if(flagInfo == null)
					flagInfo = new BoolFlag();
				
				flagInfo.enabled = parsed.value > 0;
			}
			break;
		case 3:
			{
				NetMessage.ScaledPair parsed = new NetMessage.ScaledPair();
				parsed.parseAt(packet.keyBytes,0);
				
				if(position == null)
					position = new FloatPair();
				
				// X applies the sign of whole to the tenths too: whole -3 with tenths 5 gives
				// -3.5, and whole 2 with tenths 5 gives 2.5. When whole is 0 the result is never
				// negative.
				position.offsetX = parsed.whole >= 0 ? (parsed.whole + parsed.tenths / 10.0f) : (parsed.whole - parsed.tenths / 10.0f);
				// Y always adds the tenths: wholeSecond -3 with tenthsSecond 5 gives -2.5.
				position.offsetY = parsed.wholeSecond + parsed.tenthsSecond / 10.0f;
			}
			break;
		case 4:
			{
				NetMessage.Quintet parsed = new NetMessage.Quintet();
				parsed.parseAt(packet.keyBytes,0);
				
				if(counters == null)
					counters = new Counters();

				counters.first = parsed.first;
				counters.second = parsed.second;
				counters.third = parsed.third;
				counters.fourth = parsed.fourth;
				counters.fifth = parsed.fifth;
			}
			break;
		default:
			break;
		}
	}


	/**
	 * packet must be non-null. Here keyBytes carries the name and needs at least 32 bytes; trim()
	 * also strips the zero padding.
	 */
	public void loadFromExtendedStatus(NetMessage.ExtendedStatus packet)
	{
		if(packet.name != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 32;x++)
			{
				if(packet.name[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					packet.name[x] = 0;
				}
			}
		}
		
		String nameString = null;
		try {
			nameString = new String(packet.name, "UTF8");
			nameString = nameString.trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		this.name = nameString;
		
		this.sequence = packet.header.sessionId;
		this.macAddress = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.deviceTypeCode = packet.header.port;
		
		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.payload[x];

		

		this.channel2 = packet.channel2;
		this.level = packet.level;
		this.channel3 = packet.channel3;
		
		this.group = packet.group;
		this.slot = packet.slot;
		this.group2 = packet.group2;
		
		this.flagT = packet.flagT;
		this.flagU = packet.flagU;
		this.flagV2 = packet.flagV2;
		this.flagW2 = packet.flagW2;
		
		this.count = packet.count;

		// Locale.US keeps the formatted digits ASCII so the US-locale pattern below can parse
		// them.
		String sDateTime = 
				String.format(Locale.US, "%04d", packet.year) + "/" +
	                   String.format(Locale.US, "%02d", packet.month) + "/" +
	                   String.format(Locale.US, "%02d", packet.day) + " " +
	                   String.format(Locale.US, "%02d", packet.hour) + ":" +
	                   String.format(Locale.US, "%02d", packet.minute) + ":" +
	                   String.format(Locale.US, "%02d", packet.second);

		// SimpleDateFormat is lenient by default, so out-of-range fields roll over (month 13 lands
		// in the next year) instead of failing. On ParseException the previous timestamp is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try 
		{
			timestamp = sdf.parse(sDateTime);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		if(extras == null)
			extras = new ExtraRecord();
		
		extras.temperature = packet.indexA;
		// indexC counts thousandths: indexB 2 with indexC 250 gives 2.25.
		extras.powerWatts = packet.indexB + (packet.indexC / 1000.0F);
		this.count2 = packet.count2;
		extras.notifyOnSwitchOn = packet.endFlag;
		extras.notifyOnSwitchOff = packet.endFlagB;
		
		// Interpret the extra byte according to code.
		switch(deviceTypeCode)
		{
		case 5:
			extras.switchOn = ((packet.reserveF > 0));
			break;
		case 9:
		case 8:
			extras.switchOn = ((packet.reserveF > 0));
			break;
		case 12:
			extras.extraByte = packet.reserveF;
			break;
		case 13:
			extras.lockedFlag = ((packet.reserveF & 0x01) > 0);
			extras.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		case 303:
			extras.lockedFlag = ((packet.reserveF & 0x01) > 0);
			extras.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		case 304:
			extras.switchOn = ((packet.reserveF > 0));
			break;
		case 16:
		case 18:
			extras.lockedFlag = ((packet.reserveF & 0x01) > 0);
			extras.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		}
	}


	/**
	 * packet must be non-null. Six NUL-padded text fields are decoded: name (32 bytes) becomes
	 * name, token (20) becomes name2, and blockA to blockD (16 each) become the detailInfo names.
	 */
	public void loadFromStatusPacket(NetMessage.StatusPacket packet)
	{
		if(packet.name != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 32;x++)
			{
				if(packet.name[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					packet.name[x] = 0;
				}
			}
		}
		if(packet.blockA != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.blockA[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.blockA[x] = 0;
				}
			}
		}
		if(packet.blockB != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.blockB[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.blockB[x] = 0;
				}
			}
		}
		if(packet.blockC != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.blockC[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.blockC[x] = 0;
				}
			}
		}
		if(packet.blockD != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.blockD[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.blockD[x] = 0;
				}
			}
		}
		if(packet.token != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 20;x++)
			{
				if(packet.token[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 20)
			{
				for(int x = cntNonZero;x < 20;x++)
				{
					packet.token[x] = 0;
				}
			}
		}
		
		
		String strNonce = null;
		String strA = null;
		String strB = null;
		String strC = null;
		String strD = null;
		String strToken = null;
		try {
			strNonce = new String(packet.name, "UTF8");
			strNonce = strNonce.trim();
			strA     = new String(packet.blockA, "UTF8");
			strA	 = strA.trim();
			strB     = new String(packet.blockB, "UTF8");
			strB	 = strB.trim();
			strC     = new String(packet.blockC, "UTF8");
			strC	 = strC.trim();
			strD     = new String(packet.blockD, "UTF8");
			strD	 = strD.trim();
			
			strToken = new String(packet.token, "UTF8");
			strToken = strToken.trim();
			
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		// Stays null if decoding throws.
		this.name = strNonce;
		

		this.sequence = packet.header.sessionId;
		this.macAddress = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.deviceTypeCode = packet.header.port;
		
		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.payload[x];

		

		this.channel2 = packet.channel2;
		this.level = packet.kindB;
		this.channel3 = packet.channel3;
		
		this.group = packet.group;
		this.slot = packet.slot;
		this.group2 = packet.group2;
		
		this.flagT = packet.flagT;
		this.flagU = packet.flagU;
		this.flagV2 = packet.flagV2;
		this.flagW2 = packet.flagW2;
		
		this.count = packet.count;

		String sDateTime = 
				String.format(Locale.US, "%04d", packet.year) + "/" +
	                   String.format(Locale.US, "%02d", packet.month) + "/" +
	                   String.format(Locale.US, "%02d", packet.day) + " " +
	                   String.format(Locale.US, "%02d", packet.hour) + ":" +
	                   String.format(Locale.US, "%02d", packet.minute) + ":" +
	                   String.format(Locale.US, "%02d", packet.second);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try 
		{
			timestamp = sdf.parse(sDateTime);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		if(wirelessBoxInfo == null)
			wirelessBoxInfo = new DetailInfo();
		
		wirelessBoxInfo.armedZones = packet.tagF;
		wirelessBoxInfo.zone1Name = strA;
		wirelessBoxInfo.zone2Name = strB;
		wirelessBoxInfo.zone3Name = strC;
		wirelessBoxInfo.zone4Name = strD;
		
		// stamps and cameraIds must each hold at least 8 entries.
		for(int x = 0;x < 8;x++)
			wirelessBoxInfo.cameraIds[x] = packet.stamps[x];
		
		wirelessBoxInfo.flagB = packet.flagOne;
		wirelessBoxInfo.armGroup = packet.flagTwo;
		wirelessBoxInfo.armVoiceTime = packet.mode;
		wirelessBoxInfo.armBellType = packet.level;
		wirelessBoxInfo.armBellEnable = packet.channel;
		wirelessBoxInfo.disarmVoiceTime = packet.priority;
		wirelessBoxInfo.sosVoiceTime = packet.retries;

		this.name2 = strToken;
		
	}

	

	public void loadFromExtendedInfo(NetMessage.ExtendedInfo2 packet)
	{
		packet.key = NetworkUtils.trimAtNul(packet.key);
		packet.hashA = NetworkUtils.trimAtNul(packet.hashA);
		packet.hashB = NetworkUtils.trimAtNul(packet.hashB);
		packet.salt = NetworkUtils.trimAtNul(packet.salt);
		packet.payload = NetworkUtils.trimAtNul(packet.payload);
		
		
		// This local shadows the name field; the field is set through this.name below.
		String name = null;
		String aa = null;
		String bb = null;
		String cc = null;
		String dd = null;
		try {
			name = (new String(packet.key, "UTF8")).trim();
			aa = (new String(packet.hashA, "UTF8")).trim();
			bb = (new String(packet.hashB, "UTF8")).trim();
			cc = (new String(packet.salt, "UTF8")).trim();
			dd = (new String(packet.payload, "UTF8")).trim();
			
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		this.sequence = packet.header.sessionId;
		this.macAddress = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.deviceTypeCode = packet.header.port;
		this.name = name;
		this.count = packet.version;

		if(cameraInfo == null)
			cameraInfo = new CalibrationData();
		cameraInfo.rankByte = packet.flagA;
		cameraInfo.tierByte = packet.flagB;
		cameraInfo.nameText = aa;
		cameraInfo.prefixText = bb;
		cameraInfo.rtspHost = cc;
		cameraInfo.rtspPort = packet.length;
		cameraInfo.rtspPath = dd;
		
	}


	public void loadFromKeyBlock(NetMessage.KeyBlock packet)
	{
		if(packet.keyA != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.keyA[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.keyA[x] = 0;
				}
			}
		}
		if(packet.keyB != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 16;x++)
			{
				if(packet.keyB[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 16)
			{
				for(int x = cntNonZero;x < 16;x++)
				{
					packet.keyB[x] = 0;
				}
			}
		}
		
		String longitudeText = null;
		String latitudeText = null;
		try {
			longitudeText     = new String(packet.keyA, "UTF8");
			longitudeText	 = longitudeText.trim();
			latitudeText     = new String(packet.keyB, "UTF8");
			latitudeText	 = latitudeText.trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		double parsedLongitude = 0;
		double parsedLatitude = 0;

		// Text that isn't a number leaves the coordinate at 0: "1.5" gives 1.5 and "abc" gives 0. Both
		// coordinates are always overwritten.
		try
		{
			parsedLongitude = Double.parseDouble(longitudeText);
		}
		catch(NumberFormatException nfe)
		{
		}
		try
		{
			parsedLatitude = Double.parseDouble(latitudeText);
		}
		catch(NumberFormatException nfe)
		{
		}
		placeLongitude = parsedLongitude;
		placeLatitude = parsedLatitude;
	}

	
	/**
	 * Decodes five names (nameB 32 bytes, the others 24) and six level/code groups into
	 * calibration. pairsA to pairsD must each have at least three entries, and each bytesBlock
	 * at least five bytes.
	 */
	public void loadFromExtendedRecord(NetMessage.ExtendedRecord5 rec5)
	{
		if(rec5.nameA != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 24;x++)
			{
				if(rec5.nameA[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 24)
			{
				for(int x = cntNonZero;x < 24;x++)
				{
					rec5.nameA[x] = 0;
				}
			}
		}
		if(rec5.nameB != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 32;x++)
			{
				if(rec5.nameB[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					rec5.nameB[x] = 0;
				}
			}
		}
		if(rec5.nameC != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 24;x++)
			{
				if(rec5.nameC[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 24)
			{
				for(int x = cntNonZero;x < 24;x++)
				{
					rec5.nameC[x] = 0;
				}
			}
		}
		if(rec5.nameD != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 24;x++)
			{
				if(rec5.nameD[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 24)
			{
				for(int x = cntNonZero;x < 24;x++)
				{
					rec5.nameD[x] = 0;
				}
			}
		}
		if(rec5.nameE != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 24;x++)
			{
				if(rec5.nameE[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 24)
			{
				for(int x = cntNonZero;x < 24;x++)
				{
					rec5.nameE[x] = 0;
				}
			}
		}
		
		String strA = null;
		String strB = null;
		String strC = null;
		String strD = null;
		String strE = null;
		try {
			strA     = new String(rec5.nameA, "UTF8");
			strA	 = strA.trim();
			strB     = new String(rec5.nameB, "UTF8");
			strB	 = strB.trim();
			strC = new String(rec5.nameC, "UTF8");
			strC = strC.trim();
			strD = new String(rec5.nameD, "UTF8");
			strD = strD.trim();
			strE = new String(rec5.nameE, "UTF8");
			strE = strE.trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		if(calibration == null)
			calibration = new DeviceStatus();
		
		DeviceStatus hs = calibration;
		
		hs.relay1Name = strA;
		hs.relay1RestoreTime = rec5.flagA;
		
		hs.relay2Name = strB;
		hs.relay2RestoreTime = rec5.flagB;
		
		hs.relay3Name = strC;
		hs.relay3RestoreTime = rec5.flagC;
		
		hs.relay4Name = strD;
		hs.relay4RestoreTime = rec5.flagD;
		
		hs.relay5Name = strE;
		hs.relay5RestoreTime = rec5.flagE;
		

		// pairsA and pairsC supply a level byte and a first code. The pairsB or pairsD entry at
		// the same index supplies the second code here and its five bytes in the loop below.
		hs.sensor1LinkEnabled = rec5.pairsA[0].byteValue;
		hs.sensor1LinkRelayMask = rec5.pairsA[0].shortValue;
		hs.sensor1LinkRelayStates = rec5.pairsB[0].shortValue;
		
		hs.sensor2LinkEnabled = rec5.pairsA[1].byteValue;
		hs.sensor2LinkRelayMask = rec5.pairsA[1].shortValue;
		hs.sensor2LinkRelayStates = rec5.pairsB[1].shortValue;
		
		hs.sensor3LinkEnabled = rec5.pairsA[2].byteValue;
		hs.sensor3LinkRelayMask = rec5.pairsA[2].shortValue;
		hs.sensor3LinkRelayStates = rec5.pairsB[2].shortValue;

		hs.sensor1LinkOffEnabled = rec5.pairsC[0].byteValue;
		hs.sensor1LinkOffRelayMask = rec5.pairsC[0].shortValue;
		hs.sensor1LinkOffRelayStates = rec5.pairsD[0].shortValue;
		
		hs.sensor2LinkOffEnabled = rec5.pairsC[1].byteValue;
		hs.sensor2LinkOffRelayMask = rec5.pairsC[1].shortValue;
		hs.sensor2LinkOffRelayStates = rec5.pairsD[1].shortValue;
		
		hs.sensor3LinkOffEnabled = rec5.pairsC[2].byteValue;
		hs.sensor3LinkOffRelayMask = rec5.pairsC[2].shortValue;
		hs.sensor3LinkOffRelayStates = rec5.pairsD[2].shortValue;
		
		for(int x = 0; x < 5;x++)
		{
			hs.sensor1LinkDelays[x] = rec5.pairsB[0].bytesBlock[x];
			hs.sensor2LinkDelays[x] = rec5.pairsB[1].bytesBlock[x];
			hs.sensor3LinkDelays[x] = rec5.pairsB[2].bytesBlock[x];
			
			hs.sensor1LinkOffDelays[x] = rec5.pairsD[0].bytesBlock[x];
			hs.sensor2LinkOffDelays[x] = rec5.pairsD[1].bytesBlock[x];
			hs.sensor3LinkOffDelays[x] = rec5.pairsD[2].bytesBlock[x];
		}
	}


  /**
   * Merges src into this record. Sub-blocks that are null in src leave this record's block
   * untouched rather than clearing it, and existing blocks are updated in place, so references
   * held elsewhere see the new values.
   */
  public void assign(DeviceRecord src) {
    sequence = src.sequence;
    macAddress = src.macAddress;
    kind = src.kind;
    // A zero experience in src never overwrites; this record keeps its current value, so a copy
    // from a source that has not set experience does not reset it.
    long experience = src.experience;
    if (experience != 0L) {
      this.experience = experience;
    }
    name = src.name;
    name2 = src.name2;
    count = src.count;
    deviceTypeCode = src.deviceTypeCode;
    int payloadIndex = 0;
    // Element-wise copy keeps this record's own array rather than sharing src's. Both arrays must
    // hold at least 10 bytes or this throws.
    for (int reservedIndex = 0; reservedIndex < 10; reservedIndex++) {
      reserved[reservedIndex] = src.reserved[reservedIndex];
    }
    // Same for payload: at least 13 bytes on both sides, and the array object stays this record's
    // own.
    for (; payloadIndex < 13; payloadIndex++) {
      payload[payloadIndex] = src.payload[payloadIndex];
    }
    // Cloned so the two records never share one mutable Date; a null src.timestamp throws here.
    timestamp = (Date) src.timestamp.clone();
    count2 = src.count2;
    flagZ = src.flagZ;
    placeLongitude = src.placeLongitude;
    placeLatitude = src.placeLatitude;
    if (src.toggleInfo != null) {
      if (toggleInfo == null) {
        toggleInfo = new Marker2();
      }
      toggleInfo.copyFrom(src.toggleInfo);
    }
    if (src.flagInfo != null) {
      if (flagInfo == null) {
        flagInfo = new BoolFlag();
      }
      flagInfo.copyFrom(src.flagInfo);
    }
    if (src.position != null) {
      if (position == null) {
        position = new FloatPair();
      }
      position.copyFrom(src.position);
    }
    if (src.counters != null) {
      if (counters == null) {
        counters = new Counters();
      }
      counters.copyFrom(src.counters);
    }
    if (src.extras != null) {
      if (extras == null) {
        extras = new ExtraRecord();
      }
      extras.copyFrom(src.extras);
    }
    if (src.auxiliaryInfo != null) {
      if (auxiliaryInfo == null) {
        auxiliaryInfo = new AuxiliaryInfo();
      }
      auxiliaryInfo.copyFrom(src.auxiliaryInfo);
    }
    if (src.doorInfo != null) {
      // The block type is picked from src.deviceTypeCode only when a new block has to be created; an
      // existing block keeps the layout it was built with, whatever src.deviceTypeCode is now.
      if (doorInfo == null) {
        // these device codes use the alternate block layout
        short code = src.deviceTypeCode;
        doorInfo = code != 335 && code != 336 && code != 337 && code != 345 && code != 350 ? new AvatarData() : new AvatarData(true);
      }
      doorInfo.copyFrom(src.doorInfo);
    }
    if (src.cameraInfo != null) {
      if (cameraInfo == null) {
        cameraInfo = new CalibrationData();
      }
      cameraInfo.copyFrom(src.cameraInfo);
    }
    if (src.buildingInfo != null) {
      if (buildingInfo == null) {
        buildingInfo = new Extra();
      }
      buildingInfo.copyFrom(src.buildingInfo);
    }
    if (src.juPadInfo != null) {
      if (juPadInfo == null) {
        juPadInfo = new Attributes();
      }
      juPadInfo.copyFrom(src.juPadInfo);
    }
    if (src.channelConfig != null) {
      if (channelConfig == null) {
        channelConfig = new ChannelConfig();
      }
      channelConfig.copyFrom(src.channelConfig);
    }
    if (src.calibration != null) {
      if (calibration == null) {
        calibration = new DeviceStatus();
      }
      calibration.copyFrom(src.calibration);
    }
    if (src.blindInfo != null) {
      if (blindInfo == null) {
        blindInfo = new ShortInfo();
      }
      blindInfo.copyFrom(src.blindInfo);
    }
    if (src.wirelessBoxInfo != null) {
      if (wirelessBoxInfo == null) {
        wirelessBoxInfo = new DetailInfo();
      }
      wirelessBoxInfo.copyFrom(src.wirelessBoxInfo);
    }
    if (src.itemList != null) {
      if (itemList == null) {
        itemList = new ItemList();
      }
      itemList.assign(src.itemList);
    }
    if (src.motorInfo != null) {
      if (motorInfo == null) {
        motorInfo = new Header();
      }
      motorInfo.assign(src.motorInfo);
    }
    if (src.alarmInfo != null) {
      if (alarmInfo == null) {
        alarmInfo = new Profile();
      }
      alarmInfo.assign(src.alarmInfo);
    }
    if (src.extInfo != null) {
      if (extInfo == null) {
        extInfo = new ExtendedInfo();
      }
      extInfo.assign(src.extInfo);
    }
    // Of the trailing single-byte fields only userRight and flagW are copied, plus code; label, the
    // channel, group, level and slot fields and the other flags keep this record's values.
    userRight = src.userRight;
    flagW = src.flagW;
    code = src.code;
  }


  // Identity is macAddress, code and kind; a DeviceEntry with the same values counts as equal.
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    // Stays -1 for any other type, which makes the result false. Equality covers only macAddress,
    // deviceTypeCode and kind, so two records differing in every other field are still equal.
    int source = -1;
    byte otherKind;
    long otherEnd;
    short otherCode;
    if (other instanceof DeviceRecord) {
      DeviceRecord src = (DeviceRecord) other;
      long sequence = src.sequence;
      otherEnd = src.macAddress;
      otherCode = src.deviceTypeCode;
      otherKind = src.kind;
      source = 0;
    } else if (other instanceof NetMessage.Header) {
      NetMessage.Header entry = (NetMessage.Header) other;
      long sessionId = entry.sessionId;
      // A message Header is matched by timestamp against macAddress, port against deviceTypeCode and flags
      // against kind.
      otherEnd = entry.timestamp;
      otherCode = entry.port;
      otherKind = entry.flags;
      source = 1;
    } else {
      otherEnd = 0L;
      otherKind = 0;
      otherCode = 0;
    }
    if (source < 0) {
      return false;
    }
    return macAddress == otherEnd && deviceTypeCode == otherCode && kind == otherKind;
  }

	/** The values fillPacket(ExtendedRecordV3) writes, read back: the name from name, the icon from count. */
	public void loadFrom(NetMessage.ExtendedRecordV3 p)
	{
		name = new String(NetworkUtils.trimAtNul(p.name), java.nio.charset.StandardCharsets.UTF_8).trim();
		sequence = p.header.sessionId;
		macAddress = p.header.timestamp;
		kind = p.header.flags;
		deviceTypeCode = p.header.port;
		for (int k = 0; k < 13; k++)
			payload[k] = p.payload[k];
		channel2 = p.channel2;
		level = p.level;
		channel3 = p.channel3;
		group = p.group;
		slot = p.slot;
		group2 = p.group2;
		flagT = p.flagT;
		flagU = p.flagU;
		flagV2 = p.flagV2;
		flagW2 = p.flagW2;
		count = p.count;
		if (itemList == null)
			itemList = new ItemList();
		for (int i = 0; i < p.subBlocks.length; i++)
			itemList.routingHeaders[i] = p.subBlocks[i];
	}

	/** The reverse of loadFromExtendedRecord(ExtendedRecord5): identity into preamble, names and level/code groups from calibration. */
	public void writeCharacterInfo(NetMessage.ExtendedRecord5 rec5)
	{
		storeStamp(rec5.preamble);
		if (calibration == null) return;
		DeviceStatus hs = calibration;
		rec5.nameA = Arrays.copyOf(hs.relay1Name.getBytes(), 24);
		rec5.flagA = hs.relay1RestoreTime;
		rec5.nameB = Arrays.copyOf(hs.relay2Name.getBytes(), 32);
		rec5.flagB = hs.relay2RestoreTime;
		rec5.nameC = Arrays.copyOf(hs.relay3Name.getBytes(), 24);
		rec5.flagC = hs.relay3RestoreTime;
		rec5.nameD = Arrays.copyOf(hs.relay4Name.getBytes(), 24);
		rec5.flagD = hs.relay4RestoreTime;
		rec5.nameE = Arrays.copyOf(hs.relay5Name.getBytes(), 24);
		rec5.flagE = hs.relay5RestoreTime;
		byte[] levels = { hs.sensor1LinkEnabled, hs.sensor2LinkEnabled, hs.sensor3LinkEnabled, hs.sensor1LinkOffEnabled, hs.sensor2LinkOffEnabled, hs.sensor3LinkOffEnabled };
		int[] firsts = { hs.sensor1LinkRelayMask, hs.sensor2LinkRelayMask, hs.sensor3LinkRelayMask, hs.sensor1LinkOffRelayMask, hs.sensor2LinkOffRelayMask, hs.sensor3LinkOffRelayMask };
		int[] seconds = { hs.sensor1LinkRelayStates, hs.sensor2LinkRelayStates, hs.sensor3LinkRelayStates, hs.sensor1LinkOffRelayStates, hs.sensor2LinkOffRelayStates, hs.sensor3LinkOffRelayStates };
		byte[][] blocks = { hs.sensor1LinkDelays, hs.sensor2LinkDelays, hs.sensor3LinkDelays, hs.sensor1LinkOffDelays, hs.sensor2LinkOffDelays, hs.sensor3LinkOffDelays };
		for (int i = 0; i < 6; i++)
		{
			NetMessage.ValuePair first = (i < 3 ? rec5.pairsA : rec5.pairsC)[i % 3];
			NetMessage.ValuePair second = (i < 3 ? rec5.pairsB : rec5.pairsD)[i % 3];
			first.byteValue = levels[i];
			first.shortValue = (byte) firsts[i];
			second.shortValue = (byte) seconds[i];
			for (int x = 0; x < 5; x++)
				second.bytesBlock[x] = blocks[i][x];
		}
	}

	/**
	 * The inverse of loadFrom(StatusBlock): the relay names and times and the six link slots of
	 * channelConfig, under this record's header.
	 */
	public void storeStatus(NetMessage.StatusBlock p) {
		storeStamp(p.header);
		if (channelConfig == null)
			return;
		ChannelConfig c = channelConfig;
		p.nameBytes = Arrays.copyOf(c.relay1Name.getBytes(), 32);
		p.descBytes = Arrays.copyOf(c.relay2Name.getBytes(), 24);
		p.extraBytes = Arrays.copyOf(c.relay3Name.getBytes(), 24);
		p.dataBytes = Arrays.copyOf(c.relay4Name.getBytes(), 24);
		p.tailBytes = Arrays.copyOf(c.relay5Name.getBytes(), 24);
		p.stateA = c.relay1RestoreTime;
		p.stateB = c.relay2RestoreTime;
		p.stateC = c.relay3RestoreTime;
		p.stateD = c.relay4RestoreTime;
		p.stateE = c.relay5RestoreTime;
		byte[] kinds = {c.sensor1LinkEnabled, c.sensor2LinkEnabled, c.sensor3LinkEnabled, c.sensor1LinkOffEnabled, c.sensor2LinkOffEnabled, c.sensor3LinkOffEnabled};
		short[] counts = {c.sensor1LinkRelayMask, c.sensor2LinkRelayMask, c.sensor3LinkRelayMask, c.sensor1LinkOffRelayMask, c.sensor2LinkOffRelayMask, c.sensor3LinkOffRelayMask};
		short[] codes = {c.sensor1LinkRelayStates, c.sensor2LinkRelayStates, c.sensor3LinkRelayStates, c.sensor1LinkOffRelayStates, c.sensor2LinkOffRelayStates, c.sensor3LinkOffRelayStates};
		long[] stamps = {c.sensor1LinkCameraId, c.sensor2LinkCameraId, c.sensor3LinkCameraId, c.sensor1LinkOffCameraId, c.sensor2LinkOffCameraId, c.sensor3LinkOffCameraId};
		byte[][] data = {c.sensor1LinkDelays, c.sensor2LinkDelays, c.sensor3LinkDelays, c.sensor1LinkOffDelays, c.sensor2LinkOffDelays, c.sensor3LinkOffDelays};
		for (int i = 0; i < 6; i++) {
			NetMessage.SlotEntry item = i < 3 ? p.itemsA[i] : p.itemsB[i - 3];
			NetMessage.CodeBlock block = i < 3 ? p.blocksA[i] : p.blocksB[i - 3];
			item.kind = kinds[i];
			item.count = counts[i];
			item.stamp = (byte) stamps[i];
			block.code = codes[i];
			System.arraycopy(data[i], 0, block.data, 0, 5);
		}
	}
    public int authLevel;
}
