package app.device;

import android.text.format.Time;

import app.util.NetworkUtils;

import com.box.satrizon.netservice.NetMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Serializable record that is filled from, and written back into, several NetMessage structures.
 * Text goes out as fixed-width byte fields: getBytes uses the platform default charset, and
 * Arrays.copyOf zero-pads short text or cuts long text, possibly inside a multi-byte character.
 */
public class DeviceRecord implements Serializable {
	public static class Marker2 implements Serializable {
		public boolean active;

		public void copyFrom(Marker2 source) {
			active = source.active;
		}

		/**
		 * A null other never matches. Matches and copy compare or duplicate only this one field.
		 */
		public boolean matches(Marker2 other) {
			if (other == null) {
				return false;
			}
			return active == other.active;
		}

		public Marker2 copy() {
			Marker2 copy = new Marker2();
			copy.active = active;
			return copy;
		}
	}

	/**
	 * Same contract as Marker2, over the enabled field.
	 */
	public static class BoolFlag implements Serializable {
		public boolean enabled;

		public void copyFrom(BoolFlag source) {
			enabled = source.enabled;
		}

		public boolean matches(BoolFlag other) {
			if (other == null) {
				return false;
			}
			return enabled == other.enabled;
		}

		public BoolFlag copy() {
			BoolFlag copy = new BoolFlag();
			copy.enabled = enabled;
			return copy;
		}
	}

	public static class FloatPair implements Serializable {
		public float offsetX;
		public float offsetY;

		/**
		 * copyFrom has no null check on source, unlike matches.
		 */
		public void copyFrom(FloatPair source) {
			offsetX = source.offsetX;
			offsetY = source.offsetY;
		}

		/**
		 * Floats compare with ==, so NaN never matches, even against itself.
		 */
		public boolean matches(FloatPair other) {
			if (other == null) {
				return false;
			}
			if (offsetX != other.offsetX) {
				return false;
			}
			return offsetY == other.offsetY;
		}

		public FloatPair copy() {
			FloatPair copy = new FloatPair();
			copy.offsetX = offsetX;
			copy.offsetY = offsetY;
			return copy;
		}
	}

	public static class Counters implements Serializable {
		public int first;
		public int second;
		public int third;
		public int fourth;
		public int fifth;

		public void copyFrom(Counters source) {
			first = source.first;
			second = source.second;
			third = source.third;
			fourth = source.fourth;
			fifth = source.fifth;
		}

		public boolean matches(Counters other) {
			if (other == null) {
				return false;
			}
			if (first != other.first) {
				return false;
			}
			if (second != other.second) {
				return false;
			}
			if (third != other.third) {
				return false;
			}
			if (fourth != other.fourth) {
				return false;
			}
			return fifth == other.fifth;
		}

		public Counters copy() {
			Counters copy = new Counters();
			copy.first = first;
			copy.second = second;
			copy.third = third;
			copy.fourth = fourth;
			copy.fifth = fifth;
			return copy;
		}
	}

	/**
	 * Unlike the other nested types, this one has no matches method.
	 */
	public static class Attributes implements Serializable {
		public byte kind;
		public byte level;
		public int count;
		public byte flagA;
		public byte flag;

		public void copyFrom(Attributes source) {
			kind = source.kind;
			level = source.level;
			count = source.count;
			flagA = source.flagA;
			flag = source.flag;
		}

		public Attributes copy() {
			Attributes copy = new Attributes();
			copy.kind = kind;
			copy.level = level;
			copy.count = count;
			copy.flagA = flagA;
			copy.flag = flag;
			return copy;
		}
	}


	public String deviceName;
	public long sequence;
	public long endTime;
	public byte kind;
	public short code2;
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
	public byte[] reserved = new byte[10];
	public byte[] payload = new byte[13];
	public Date timestamp = new Date();
	public ChannelConfig channelConfig;
	public Attributes amuletBlock;
	public DetailInfo dataD2;
	public String name = "";
	public double ratioA = 0;
	public double ratioB = 0;
	public long experience = 0;
	public CalibrationData buffBlock;
	public AvatarData bootsBlock;
	public Extra beltBlock;
	public FloatPair position;
	public Counters counters;
	public BoolFlag flagInfo;
	public Marker2 toggleInfo;
	public String name2;
	public byte flagY;
	public String host;
	public AuxiliaryInfo auxiliaryInfo;
	public String aText;
	public ExtraRecord extras;
	public byte flagZ;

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
		endTime = recordPart.preamble.timestamp;
		kind = recordPart.preamble.flags;
		code2 = recordPart.preamble.port;

		for (int i = 0; i < 10; i++) {
			reserved[i] = recordPart.idBytes[i];
		}

		channel2 = recordPart.fieldB;
		level = recordPart.fieldC;
		channel3 = recordPart.fieldD;
		group = recordPart.node;
		slot = recordPart.slotIndex;
		group2 = recordPart.groupIndex;
		flagT = recordPart.flagT;
		flagU = recordPart.flagU;
		flagV2 = recordPart.flagV;
		flagW2 = recordPart.flagW;

		count = recordPart.countA;
		count2 = recordPart.countB;
		for (int i = 0; i < 13; i++) {
			payload[i] = recordPart.dateBytes[i];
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

		// Created lazily and then updated in place. amuletBlock.kind is never set here, so it
		// keeps whatever value it already had.
		if (amuletBlock == null) {
			amuletBlock = new Attributes();
		}
		amuletBlock.level = recordPart.levelValue;
		amuletBlock.count = recordPart.countValue;
		amuletBlock.flagA = recordPart.flagValue;
		amuletBlock.flag = recordPart.flagS;
	}

	public void storeToPlayerProfile(NetMessage.PlayerProfile recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;
		recordPart.classCode = channel2;
		recordPart.levelCode = level;
		recordPart.raceCode = channel3;
		recordPart.faceCode = group;
		recordPart.hairCode = slot;
		recordPart.eyeCode = group2;
		recordPart.bodyCode = flagT;
		recordPart.skinCode = flagU;
		recordPart.genderCode = flagV2;
		recordPart.jobCode = flagW2;

		// 32-byte field. A name shorter than 32 bytes is padded with zero bytes.
		recordPart.nameBytes = Arrays.copyOf(name.getBytes(), 32);


		// Narrowed to short, so a count above 32767 wraps.
		recordPart.sizeX = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.reservedBytes[i] = payload[i];
		}

		// The date written here is the current local time, not the timestamp field. Time.month
		// counts from 0, hence the +1, for example July becomes 7.
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.sizeY = (short) currentTime.year;
		recordPart.posX = (byte) (currentTime.month + 1);
		recordPart.posY = (byte) currentTime.monthDay;
		recordPart.dirCode = (byte) currentTime.hour;
		recordPart.moodCode = (byte) currentTime.minute;
		recordPart.statusCode = (byte) currentTime.second;
		recordPart.extraCount = count2;

		// Without channelConfig, all of these fields keep whatever the message already held.
		if (channelConfig != null) {
			recordPart.flagY = channelConfig.modeA;
			recordPart.flagZ = channelConfig.modeB;
			recordPart.tailFlag = channelConfig.modeC;
			recordPart.dataLength = channelConfig.codeA;
			recordPart.tailByte = channelConfig.flagA;
			for (int i = 0; i < 8; i++) {
				recordPart.skillValues[i] = channelConfig.counts[i];
			}
			recordPart.finalByte = channelConfig.indexA;

			recordPart.bagBytes = Arrays.copyOf(channelConfig.nameA.getBytes(), 32);
			recordPart.equipBytes = Arrays.copyOf(channelConfig.nameB.getBytes(), 32);
			recordPart.storageBytes = Arrays.copyOf(channelConfig.nameC.getBytes(), 32);
		}

	}


	/**
	 * Writes only the four header fields.
	 */
	public void storeStamp(NetMessage.Header recordPart) {
		recordPart.sessionId = sequence;
		recordPart.timestamp = endTime;
		recordPart.flags = kind;
		recordPart.port = code2;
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
		endTime = recordPart.header.timestamp;
		kind = recordPart.header.flags;
		code2 = recordPart.header.port;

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
		aText = keyString;

		// Marks the record as loaded from this message type. loadFromSessionStatus uses 0x02.
		flagY = 0x01;
	}

	public void storeToStatusRecord(NetMessage.StatusRecord recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;
		recordPart.channel = channel2;
		recordPart.slot = level;
		recordPart.priority = channel3;
		recordPart.mode = group;
		recordPart.level = slot;
		recordPart.group = group2;
		recordPart.flagsA = flagT;
		recordPart.flagsB = flagU;
		recordPart.flagsC = flagV2;
		recordPart.flagsD = flagW2;

		recordPart.nameBytes = Arrays.copyOf(name.getBytes(), 32);


		recordPart.counter = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.tag[i] = payload[i];
		}
		// the code selects which block layout is written into the key bytes
		switch (code2) {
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
				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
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
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;
		recordPart.channel = channel2;
		recordPart.slot = level;
		recordPart.priority = channel3;
		recordPart.mode = group;
		recordPart.level = slot;
		recordPart.group = group2;
		recordPart.flagsA = flagT;
		recordPart.flagsB = flagU;
		recordPart.flagsC = flagV2;
		recordPart.flagsD = flagW2;

		recordPart.keyBytes = Arrays.copyOf(name.getBytes(), 32);


		recordPart.counterA = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.tag[i] = payload[i];
		}
		// As in storeToPlayerProfile, the date fields carry the moment of sending.
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.counterB = (short) currentTime.year;
		recordPart.reserveA = (byte) (currentTime.month + 1);
		recordPart.reserveB = (byte) currentTime.monthDay;
		recordPart.reserveC = (byte) currentTime.hour;
		recordPart.reserveD = (byte) currentTime.minute;
		recordPart.reserveE = (byte) currentTime.second;
		recordPart.indexD = count2;

		if (extras != null) {
			// indexB holds the integer part of zoom and indexC the first three decimals. For
			// example, 1.5 gives 1 and 500. Float rounding can make indexC one lower than
			// expected.
			recordPart.indexA = (short) extras.brightnessFloat;
			recordPart.indexB = (short) extras.zoomFloat;
			recordPart.indexC = (short) (extras.zoomFloat * 1000 % 1000);
			recordPart.endFlag = extras.weatherByte;
			recordPart.endFlagB = extras.timeByte;

			// reserveF is written only when extras is present and code2 is one of the cases below.
			byte stateFlags = 0;
			switch (code2) {
				case 8:
				case 9: {
					stateFlags = (byte) (extras.visibleFlag ? 0x01 : 0x00);
					break;
				}
				case 303:
				case 18: {
					stateFlags = (byte) (extras.lockedFlag ? 0x01 : 0x00);
					break;
				}
				case 304:
				case 5: {
					stateFlags = (byte) (extras.visibleFlag ? 0x01 : 0x00);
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
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;
		recordPart.kindA = channel2;
		recordPart.kindB = level;
		recordPart.kindC = channel3;
		recordPart.kindD = group;
		recordPart.kindE = slot;
		recordPart.kindF = group2;
		recordPart.kindG = flagT;
		recordPart.kindH = flagU;
		recordPart.kindI = flagV2;
		recordPart.kindJ = flagW2;

		recordPart.nonce = Arrays.copyOf(name.getBytes(), 32);

		recordPart.size = (short) count;
		for (int i = 0; i < 13; i++) {
			recordPart.label[i] = payload[i];
		}
		Time currentTime = new Time();
		currentTime.setToNow();
		recordPart.limit = (short) currentTime.year;
		recordPart.tagA = (byte) (currentTime.month + 1);
		recordPart.tagB = (byte) currentTime.monthDay;
		recordPart.tagC = (byte) currentTime.hour;
		recordPart.tagD = (byte) currentTime.minute;
		recordPart.tagE = (byte) currentTime.second;

		if (dataD2 != null) {
			recordPart.tagF = dataD2.flagA;
			// Each of these name fields is 16 bytes wide. token below is 20.
			recordPart.blockA = Arrays.copyOf(dataD2.nameA.getBytes(), 16);
			recordPart.blockB = Arrays.copyOf(dataD2.nameB.getBytes(), 16);
			recordPart.blockC = Arrays.copyOf(dataD2.nameC.getBytes(), 16);
			recordPart.blockD = Arrays.copyOf(dataD2.nameD.getBytes(), 16);
			for (int i = 0; i < 8; i++) {
				recordPart.stamps[i] = dataD2.ids[i];
			}
			recordPart.flagOne = dataD2.flagB;
			recordPart.flagTwo = dataD2.flagC;
			recordPart.mode = dataD2.flagD;
			recordPart.level = dataD2.flagE;
			recordPart.channel = dataD2.flagF;
			recordPart.priority = dataD2.flagG;
			recordPart.retries = dataD2.flagH;
		}
		// Written even when dataD2 is null.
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
		endTime = recordPart.header.timestamp;
		kind = recordPart.header.flags;
		code2 = recordPart.header.port;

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

		// Created lazily. items[0] is replaced with a fresh AccessoryInfo on every call.
		if (dataD2 == null) {
			dataD2 = new DetailInfo();
		}


		count2 = (short) recordPart.count;
		dataD2.nameA = nameString2;
		dataD2.nameB = nameString3;

		dataD2.flagA = recordPart.flagA;
		flagZ = recordPart.flagZ;

		NetMessage.AccessoryInfo accessoryInfo = new NetMessage.AccessoryInfo();
		dataD2.items[0] = accessoryInfo;
		accessoryInfo.typeCode = recordPart.typeCode;
		accessoryInfo.subtypeCode = recordPart.subtypeCode;
		accessoryInfo.lengthCode = recordPart.lengthCode;
		accessoryInfo.tagCode = recordPart.tagCode;
		accessoryInfo.valueCode = recordPart.valueCode;
		accessoryInfo.indexCode = recordPart.indexCode;

		// For these codes flagY keeps its previous value. Every other code sets it to 0x02.
		switch (code2) {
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
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;
		// 32-byte field. The byte arrays below are 32, 32, 16 and 100 bytes wide.
		recordPart.key = Arrays.copyOf(name.getBytes(), 32);

		recordPart.version = (short) count;

		// Without buffBlock, these fields keep their prior contents.
		if (buffBlock != null) {
			recordPart.flagA = buffBlock.rankByte;
			recordPart.flagB = buffBlock.tierByte;
			recordPart.hashA = Arrays.copyOf(buffBlock.nameText.getBytes(), 32);
			recordPart.hashB = Arrays.copyOf(buffBlock.prefixText.getBytes(), 32);
			recordPart.salt = Arrays.copyOf(buffBlock.suffixText.getBytes(), 16);
			recordPart.length = buffBlock.codeShort;
			recordPart.payload = Arrays.copyOf(buffBlock.colorText.getBytes(), 100);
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

		if (buffBlock == null)
			buffBlock = new CalibrationData();

		// An empty name keeps the previous startText. endText and iconText are always overwritten,
		// even with empty text.
		if (!str1.equals(""))
			buffBlock.startText = str1;

		buffBlock.endText = str2;
		buffBlock.iconText = str3;
	}

	public void storeToKeyBlock(NetMessage.KeyBlock recordPart) {
		recordPart.header.sessionId = sequence;
		recordPart.header.timestamp = endTime;
		recordPart.header.flags = kind;
		recordPart.header.port = code2;

		// Double.toString gives text such as 0.5, which is padded to 16 bytes. A longer form such
		// as 1.2345678901234567E-5 (21 characters) loses its exponent when cut to 16.
		String string1 = Double.toString(ratioA);
		String string2 = Double.toString(ratioB);

		recordPart.keyA = Arrays.copyOf(string1.getBytes(), 16);
		recordPart.keyB = Arrays.copyOf(string2.getBytes(), 16);
	}
}
