package app.device;

import com.box.satrizon.netservice.NetMessage;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Excerpt from the DeviceRecord class. It shows the nested value types this part keeps,
// and the loadFrom overloads that fill the record from each kind of network message.
// Used here, declared in other parts:
//   public static class Header implements Serializable
//   public static class ChannelConfig implements Serializable
public class DeviceRecord implements Serializable
{
	/**
	 * Five int fields. copy and copyFrom move all of them and matches compares all of them, so a
	 * copy always matches its source.
	 */
	public static class Counters implements Serializable
	{

		public int mon;
		public int yr;
		public int hr;
		public int min;
		public int sec;

		public Counters copy()
		{
			Counters cp = new Counters();
			cp.mon = mon;
			cp.yr = yr;
			cp.hr = hr;
			cp.min = min;
			cp.sec = sec;
			return cp;
		}

		public boolean matches(Counters o)
		{
			if (o == null)
				return false;
			if (mon != o.mon)
				return false;
			if (yr != o.yr)
				return false;
			if (hr != o.hr)
				return false;
			if (min != o.min)
				return false;
			return sec == o.sec;
		}

		/**
		 * Overwrites this instance in place, so every holder of it sees the new values. p must not
		 * be null.
		 */
		public void copyFrom(Counters p)
		{
			mon = p.mon;
			yr = p.yr;
			hr = p.hr;
			min = p.min;
			sec = p.sec;
		}
	}
	/**
	 * copy yields an independent instance, because both fields are primitives.
	 */
	public static class FloatPair implements Serializable
	{
		public float aValue;
		public float bValue;

		public FloatPair copy()
		{
			FloatPair cp = new FloatPair();
			cp.aValue = aValue;
			cp.bValue = bValue;
			return cp;
		}

		/**
		 * Plain float comparison: NaN never matches, even itself, so a copy holding NaN does not
		 * match its source. 0.0f and -0.0f do match.
		 */
		public boolean matches(FloatPair o)
		{
			if (o == null)
				return false;
			if (aValue != o.aValue)
				return false;
			return bValue == o.bValue;
		}

		public void copyFrom(FloatPair p)
		{
			aValue = p.aValue;
			bValue = p.bValue;
		}
	}
	public static class BoolFlag implements Serializable
	{
		public boolean flag;

		public BoolFlag copy()
		{
			BoolFlag cp = new BoolFlag();
			cp.flag = flag;
			return cp;
		}

		public boolean matches(BoolFlag o)
		{
			if (o == null)
				return false;
			return flag == o.flag;
		}

		public void copyFrom(BoolFlag p)
		{
			flag = p.flag;
		}
	}

	public static class Marker2 implements Serializable
	{
		public boolean marked;

		public Marker2 copy()
		{
			Marker2 cp = new Marker2();
			cp.marked = marked;
			return cp;
		}

		public boolean matches(Marker2 o)
		{
			if (o == null) return false;
			return marked == o.marked;
		}

		public void copyFrom(Marker2 p)
		{
			marked = p.marked;
		}
	}
	public static class Attributes implements Serializable
	{
		public byte tailFlag;
		public byte depth;
		public int price;
		public byte cost;
		public byte kind;

		public Attributes copy()
		{
			Attributes cp = new Attributes();
			cp.tailFlag = tailFlag;
			cp.depth = depth;
			cp.price = price;
			cp.cost = cost;
			cp.kind = kind;
			return cp;
		}

		public void copyFrom(Attributes p)
		{
			tailFlag = p.tailFlag;
			depth = p.depth;
			price = p.price;
			cost = p.cost;
			kind = p.kind;
		}
	}

	/**
	 * Set from the message header by every overload except StatusBlock.
	 */
	public long sequence;
	public long endTime;
	public byte	kind;
	public short code2;
	public int count;

	public byte	channel2;
	public byte	level;
	public byte	channel3;
	public byte	group;
	public byte	slot;
	public byte	group2;

	public byte	flagT;
	public byte	flagU;
	public byte	flagV2;
	public byte	flagW2;
	public short count2;

	/**
	 * reserved is filled only by the ExtendedInfo overload. payload is filled by every overload
	 * except StatusBlock and Header.
	 */
	public byte[] reserved = new byte[10];
	public byte[] payload = new byte[13];

	/**
	 * Holds the creation time until a loadFrom parses a date from a message.
	 */
	public Date timestamp = new Date();

	public String name = "";
	public Header headerInfo;
	public ChannelConfig channelConfig;
	public Attributes attributes;

	public void loadFrom(NetMessage.ExtendedInfo p)
	{
		if (p == null)
			return;

		if (p.details != null)
		{
			int k;
			// Find the first NUL within the fixed 32-byte field, then zero every byte after it, so
			// bytes left behind the terminator cannot reach the decoded name. trim then strips the
			// trailing NULs, since they are below U+0020. The array is changed in place and must
			// hold at least 32 bytes unless a NUL comes earlier.
			for (k = 0; k < 32; k++)
			{
				if (p.details[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.details[m] = 0;
				}
			}
		}

		String str = null;

		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch below is not taken
			// in practice. If it were, name would be set to null.
			str = new String(p.details, "UTF8");
			str = str.trim();

		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		name = str;

		sequence = p.prefix.sessionId;
		endTime = p.prefix.timestamp;
		kind = p.prefix.flags;
		code2 = p.prefix.port;
		// p.labels must hold at least ten bytes and p.extra at least 13.
		for (int k = 0; k < 10; k++)
		{
			reserved[k] = p.labels[k];
		}
		channel2 = p.rank;
		level = p.mode;
		channel3 = p.stage;
		group = p.group;
		slot = p.slot;
		group2 = p.zone;
		flagT = p.weight;
		flagU = p.gear;
		flagV2 = p.tier;
		flagW2 = p.mark;
		count = p.width;
		count2 = p.height;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.extra[k];
		}

		// Each part is zero-padded to fit the parse pattern below. For example, month 7, hour 5
		// and minute 3 become "07", "05" and "03". Locale.US keeps the digits ASCII whatever the
		// default locale is.
		String s = String.format(Locale.US, "%04d", p.limit) + "/" + String.format(Locale.US, "%02d", p.bonus) + "/"+String.format(Locale.US, "%02d", p.region) + " "
				+String.format(Locale.US, "%02d", p.channel) + ":"+String.format(Locale.US, "%02d", p.status) + ":"+String.format(Locale.US, "%02d", p.trailer);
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
		if (attributes == null)
		{
			attributes = new Attributes();
		}
		attributes.depth = p.depth;
		attributes.price = p.price;
		attributes.cost = p.cost;
		attributes.kind = p.kind2;

	}


	public void loadFrom(NetMessage.ExtendedRecord2 p)
	{
		// The same NUL cleanup as for ExtendedInfo, repeated for each 32-byte text field. Unlike
		// that overload, this one needs p to be non-null.
		if (p.keyBlock != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.keyBlock[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.keyBlock[m] = 0;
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
			s = new String(p.keyBlock, "UTF8");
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

		sequence = p.stream.sessionId;
		endTime = p.stream.timestamp;
		kind = p.stream.flags;
		code2 = p.stream.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.nameBytes[k];
		}
		channel2 = p.mode;
		level = p.status;
		channel3 = p.channel;
		group = p.level;
		slot = p.group;
		group2 = p.slot;
		flagT = p.priority;
		flagU = p.rank;
		flagV2 = p.scale;
		flagW2 = p.region;
		count = p.offsetA;

		String str = String.format(Locale.US, "%04d", p.offsetB) + "/" + String.format(Locale.US, "%02d", p.tag) + "/"+String.format(Locale.US, "%02d", p.unitA) + " "
				+String.format(Locale.US, "%02d", p.unitB) + ":"+String.format(Locale.US, "%02d", p.unitC) + ":"+String.format(Locale.US, "%02d", p.unitD);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(str);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		if (headerInfo == null)
		{
			headerInfo = new Header();
		}
		headerInfo.unitE = p.unitE;
		headerInfo.unitF = p.unitF;
		headerInfo.unitG = p.unitG;
		headerInfo.unitH = p.unitH;
		headerInfo.unitI = p.unitI;
		headerInfo.unitJ = p.unitJ;
		// count2 is a field of this record, not of headerInfo.
		count2 = p.extraCount;
		headerInfo.unitK = p.unitK;

		headerInfo.pairCode = p.pairCode;

		headerInfo.digestA = s1;
		headerInfo.digestB = s2;
		headerInfo.digestC = s3;

		headerInfo.checksum = p.checksum;

		headerInfo.blockKind = p.subBlock.kind;
		headerInfo.blockCount = p.subBlock.count;

		headerInfo.beginYear = p.subBlock.begin.year;
		headerInfo.beginMonth = p.subBlock.begin.month;
		headerInfo.beginDay = p.subBlock.begin.day;
		headerInfo.beginHour = p.subBlock.begin.hour;
		headerInfo.beginMinute = p.subBlock.begin.minute;
		headerInfo.beginSecond = p.subBlock.begin.second;

		headerInfo.endYear = p.subBlock.end.year;
		headerInfo.endMonth = p.subBlock.end.month;
		headerInfo.endDay = p.subBlock.end.day;
		headerInfo.endHour = p.subBlock.end.hour;
		headerInfo.endMinute = p.subBlock.end.minute;
		headerInfo.endSecond = p.subBlock.end.second;

		headerInfo.count = p.count;
		headerInfo.tailA = p.tailA;
		headerInfo.tailB = p.tailB;
		headerInfo.tailC = p.tailC;
	}

	public void loadFrom(NetMessage.StatusBlock p)
	{
		// The same NUL cleanup, but these text fields are 24 bytes long.
		if (p.nameBytes != null)
		{
			int k;
			for (k = 0; k < 24; k++)
			{
				if (p.nameBytes[k] == 0)
					break;
			}

			if (k < 24)
			{
				for (int m = k; m < 24; m++)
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
		channelConfig.seat1Str = s;
		channelConfig.seat1Mode = p.stateA;
		channelConfig.seat2Str = s1;
		channelConfig.seat2Mode = p.stateB;


		channelConfig.seat3Str = s2;
		channelConfig.seat3Mode = p.stateC;
		channelConfig.seat4Str = s3;
		channelConfig.mode4 = p.stateD;
		channelConfig.readyStr = s4;
		channelConfig.readyMode = p.stateE;


		// Each of the six slots pairs itemsX[i] with blocksX[i], so itemsA, itemsB, blocksA and
		// blocksB must each hold at least three entries.
		channelConfig.staData = p.itemsA[0].kind;
		channelConfig.hours = p.itemsA[0].count;
		channelConfig.miniutes = p.blocksA[0].code;
		channelConfig.seconds = p.itemsA[0].stamp;


		channelConfig.staData1 = p.itemsA[1].kind;
		channelConfig.hours1 = p.itemsA[1].count;
		channelConfig.miniutes1 = p.blocksA[1].code;
		channelConfig.seconds1 = p.itemsA[1].stamp;


		channelConfig.staData2 = p.itemsA[2].kind;
		channelConfig.hours2 = p.itemsA[2].count;
		channelConfig.miniutes2 = p.blocksA[2].code;
		channelConfig.seconds2 = p.itemsA[2].stamp;


		channelConfig.staData3 = p.itemsB[0].kind;
		channelConfig.hours3 = p.itemsB[0].count;
		channelConfig.miniutes3 = p.blocksB[0].code;
		channelConfig.seconds3 = p.itemsB[0].stamp;


		channelConfig.staData4 = p.itemsB[1].kind;
		channelConfig.hours4 = p.itemsB[1].count;
		channelConfig.miniutes4 = p.blocksB[1].code;
		channelConfig.seconds4 = p.itemsB[1].stamp;


		channelConfig.staData5 = p.itemsB[2].kind;
		channelConfig.hours5 = p.itemsB[2].count;
		channelConfig.miniutes5 = p.blocksB[2].code;
		channelConfig.seconds5 = p.itemsB[2].stamp;

		// Every block's data array and each target array in channelConfig must hold at least five
		// bytes.
		for (int k = 0; k < 5; k++)
		{
			channelConfig.bBytes[k] = p.blocksA[0].data[k];
			channelConfig.cBytes[k] = p.blocksA[1].data[k];
			channelConfig.cBytes2[k] = p.blocksA[2].data[k];
			channelConfig.cBytes3[k] = p.blocksB[0].data[k];
			channelConfig.cBytes4[k] = p.blocksB[1].data[k];
			channelConfig.cBytes5[k] = p.blocksB[2].data[k];
		}


	}


	public void loadFrom(NetMessage.CharacterBrief p)
	{
		if (p.guildBytes != null)
		{
			int k;
			for (k = 0; k < 32; k++)
			{
				if (p.guildBytes[k] == 0)
					break;
			}

			if (k < 32)
			{
				for (int m = k; m < 32; m++)
				{
					p.guildBytes[m] = 0;
				}
			}
		}

		String s = null;
		try
		{
			s = new String(p.guildBytes, "UTF8");
			s = s.trim();

		}
		catch (java.io.UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		name = s;

		sequence = p.header.sessionId;
		endTime = p.header.timestamp;
		kind = p.header.flags;
		code2 = p.header.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.spareBytes[k];
		}
		channel2 = p.classCode;
		level = p.levelCode;
		channel3 = p.raceCode;
		group = p.faceCode;
		slot = p.hairCode;
		group2 = p.eyeCode;
		flagT = p.bodyCode;
		flagU = p.skinCode;
		flagV2 = p.genderCode;
		flagW2 = p.jobCode;
		count = p.mapId;

		String str = String.format(Locale.US, "%04d", p.posCode) + "/" + String.format(Locale.US, "%02d", p.dirCode) + "/"+String.format(Locale.US, "%02d", p.moodCode) + " "
				+String.format(Locale.US, "%02d", p.statusCode) + ":"+String.format(Locale.US, "%02d", p.flagY) + ":"+String.format(Locale.US, "%02d", p.flagZ);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try
		{
			timestamp = sdf.parse(str);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		if (attributes == null)
		{
			attributes = new Attributes();
		}
		attributes.tailFlag = p.tailFlag;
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
		endTime = p.header.timestamp;
		kind = p.header.flags;
		code2 = p.header.port;
		for (int k = 0; k < 13; k++)
		{
			payload[k] = p.skillValues[k];
		}
		channel2 = p.classCode;
		level = p.levelCode;
		channel3 = p.raceCode;
		group = p.faceCode;
		slot = p.hairCode;
		group2 = p.eyeCode;
		flagT = p.bodyCode;
		flagU = p.skinCode;
		flagV2 = p.genderCode;
		flagW2 = p.jobCode;
		count = p.mapId;

		// The date parts come from different fields than in CharacterBrief, although both messages
		// fill the other code fields the same way.
		String str = String.format(Locale.US, "%04d", p.sizeY) + "/" + String.format(Locale.US, "%02d", p.posX) + "/"+String.format(Locale.US, "%02d", p.posY) + " "
				+String.format(Locale.US, "%02d", p.dirCode) + ":"+String.format(Locale.US, "%02d", p.moodCode) + ":"+String.format(Locale.US, "%02d", p.statusCode);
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
		count2 = p.dataOffset;

		channelConfig.flagY = p.flagY;
		channelConfig.mon = p.flagZ;
		channelConfig.tailFlag = p.tailFlag;
		channelConfig.dataLength = p.dataLength;
		channelConfig.tailByte = p.tailByte;

		// slotBytes must hold at least eight bytes.
		for (int r = 0; r < 8; r++)
		{
			channelConfig.extraBytes[r] = p.slotBytes[r];
		}

		channelConfig.ready = p.finalByte;
		channelConfig.bagName = s1;
		channelConfig.equipName = s2;
		channelConfig.storageName = s3;
	}

	/**
	 * Updates only the four header-derived fields and leaves the rest of the record as it was.
	 */
	public void loadFrom(NetMessage.Header p)
	{
		if (p == null)
			return;

		sequence = p.sessionId;
		endTime = p.timestamp;
		kind = p.flags;
		code2 = p.port;
	}

}
