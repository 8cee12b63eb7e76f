package app.device;

import app.util.NetworkUtils;
import com.box.satrizon.netservice.BigRecord;
import com.box.satrizon.netservice.ComplexBlock;
import com.box.satrizon.netservice.ExtendedRecord;
import com.box.satrizon.netservice.FullRecord2;
import com.box.satrizon.netservice.message.Header;
import com.box.satrizon.netservice.message.HeaderListRecord;
import com.box.satrizon.netservice.PlayerInfo;
import com.box.satrizon.netservice.ShortRecord2;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * 设备记录数据类。
 * 
 * 提供将底层消息结构映射为内部字段的转换方法。
 */
public class DeviceRecord implements Serializable
{
	/**
	 * Each loader sets only the fields its message carries and keeps the rest, so one instance can
	 * merge several messages.
	 */
	public String	extraText;
	public long		sequence;
	public short	extraShort;
	public long		endTime;
	public byte		extraByte;
	public byte		kind;
	public short	code2;
	public int		count;
	public byte		statusByte;
	public byte		level;
	public byte		channel2;
	public byte		channel3;
	public byte		group;
	public byte		slot;
	public byte		group2;
	public byte		flagT;
	public byte		flagU;
	public byte		flagV2;
	public short	flagWord;
	public byte		flagByte;
	/**
	 * Fixed at 13 bytes; every loader copies exactly 13 into it.
	 */
	public byte[]	payload= new byte[13];
	/**
	 * Holds the creation time until a loader parses a date.
	 */
	public Date		timestamp= new Date();
	/**
	 * Starts empty, but a loader may set it to null if decoding fails.
	 */
	public String	label= "";
	public ItemList			itemList;
	public AvatarData		lastOrientation;
	public AuxiliaryInfo	originalName4;
	public Extra			connectListener;
	public ExtraRecord		foregroundReceiver;
	public String	note;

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
	}// RecordFlag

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

	}// RecordBoolFlag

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

	}// RecordFloatPair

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
	}// RecordInt5List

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
		if (msg.bytes != null)
		{
			i= 0;
			// Scans for the first NUL in the first 32 bytes, then zeroes everything after it, so
			// leftover bytes behind the terminator cannot reach the decoded string. If no NUL is
			// found within 32 bytes, nothing is changed. This modifies the message's own array.
			while ((i < 32) && (msg.bytes[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.bytes[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.bytes2 != null)
		{
			i= 0;
			while ((i < 32) && (msg.bytes2[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{ // 填充零字节到固定长度
					msg.bytes2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		// These two fields are bounded at 24 bytes here, while loadMessage2(FullRecord2) bounds
		// the same-named fields at 32.
		if (msg.bytesU2 != null)
		{
			i= 0;
			while ((i < 24) && (msg.bytesU2[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					msg.bytesU2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.bytesUQ2 != null)
		{
			i= 0;
			while ((i < 24) && (msg.bytesUQ2[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					msg.bytesUQ2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		try
		{
			// trim() drops leading and trailing chars at or below U+0020, NUL included, so "AB"
			// followed by 30 NUL bytes decodes to "AB". If an encoding exception were thrown, the
			// strings not yet decoded stay null and are stored as null below.
			name= new String(msg.bytes, "UTF8");
			name= name.trim();
			phrase= new String(msg.bytes2, "UTF8");
			phrase= phrase.trim();
			hint= new String(msg.bytesU2, "UTF8");
			hint= hint.trim();
			barge= new String(msg.bytesUQ2, "UTF8");
			barge= barge.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// 记录的基本内容
		this.label= name;
		this.sequence= msg.stream.sessionId;
		this.endTime= msg.stream.timestamp;
		this.kind= msg.stream.flags;
		this.code2= msg.stream.port;
		// Copies exactly 13 bytes into payload; labelBytes needs at least 13 entries.
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.labelBytes[i];
		}// end for

		this.statusByte= msg.mode;
		this.level= msg.status;
		this.channel2= msg.level;
		this.channel3= msg.channel;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.priority;
		this.flagT= msg.rank;
		this.flagU= msg.scale;
		this.flagV2= msg.region;
		this.count= msg.tag;
		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.offsetB) + "/"
				+ String.format(Locale.US, "%02d", msg.unitA) + "/"
				+ String.format(Locale.US, "%02d", msg.unitB) + " "
				+ String.format(Locale.US, "%02d", msg.unitC) + ":"
				+ String.format(Locale.US, "%02d", msg.unitD) + ":"
				+ String.format(Locale.US, "%02d", msg.unitE);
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
		if (this.originalName4 == null)
		{
			this.originalName4= new AuxiliaryInfo();
		} // end if
		// originalName4 is created only when absent, so the fields set by
		// loadMessage2(ShortRecord2) survive. Both messages fill the same object.
		this.originalName4.heroName= hint;
		this.originalName4.guildName= barge;
		this.originalName4.levelByte= msg.statusByte;
		this.originalName4.classByte= msg.statusByteU;
		this.flagWord= msg.statusShort;
		this.originalName4.raceByte= msg.statusByteUQ5;
		this.originalName4.genderByte= msg.statusByteUQ6;
		this.originalName4.faceByte= msg.statusByteUQ7;
		this.originalName4.motto= phrase;
		this.originalName4.powerShort= msg.shortU;
		// Only a positive intU sets the flag; zero and negative values give false.
		this.originalName4.hardcoreFlag= (msg.intU > 0);
		this.originalName4.armorByte= msg.statusByteUQ8;
	}// loadMessage2

	public void loadMessage(BigRecord rec) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		if (this.foregroundReceiver == null)
		{
			this.foregroundReceiver= new ExtraRecord();
		} // end if
		this.foregroundReceiver.hp= rec.typeByte;
		this.foregroundReceiver.mp= rec.count;
		this.foregroundReceiver.exp= rec.kindByte;
		this.foregroundReceiver.gold= rec.sizeShort;
		this.foregroundReceiver.guid= rec.noteText;
		this.foregroundReceiver.posX= rec.stateColor;
		this.foregroundReceiver.rank= rec.labelText;
		this.foregroundReceiver.flagB= rec.typeByteU;
		// 长度约束
		int i= 0;
		if (rec.labelNamer != null)
		{
			while ((i < 24) && (rec.labelNamer[i] != 0))
			{
				i++;
			}// end while
			if (i < 24)
			{
				while (i < 24)
				{
					rec.labelNamer[i]= 0;
					i++;
				}// end while
			}// end if
		} // end if
		try
		{
			this.foregroundReceiver.flagC= new String(rec.labelNamer, "UTF8");
			this.foregroundReceiver.flagC= this.foregroundReceiver.flagC.trim();
		}
		catch (UnsupportedEncodingException ex2)
		{
			ex2.printStackTrace();
		}
		// The source length sets the bound, so secret must be at least as long as payloadCountS.
		for (i= 0; i < rec.payloadCountS.length; i++)
		{
			this.foregroundReceiver.secret[i]= rec.payloadCountS[i];
		}// end for
	}// loadMessage

	public void loadMessage2(ShortRecord2 msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		// Shares originalName4 with loadMessage2(ExtendedRecord); only the fields below are
		// replaced.
		if (this.originalName4 == null)
		{
			this.originalName4= new AuxiliaryInfo();
		}// end if
		this.originalName4.weaponByte= msg.weaponByte;
		this.originalName4.shieldByte= msg.shieldByte;
		this.originalName4.firstSeenMillis= msg.header.sessionId;
		this.originalName4.lastSeenMillis= msg.header.timestamp;
		this.originalName4.scoreShort= msg.header.port;
		this.originalName4.stanceByte= msg.header.flags;
		this.originalName4.auraByte= msg.auraByte;
		// The source length sets the bound, so trophyBytes on originalName4 must be at least as
		// long as the message's.
		for (int i= 0; i < msg.trophyBytes.length; i++)
		{
			this.originalName4.trophyBytes[i]= msg.trophyBytes[i];
		}// end for
	}// loadMessage2

	public void loadMessage2(FullRecord2 msg) // 将底层消息结构拆解并转换为 DeviceRecord 的内部结构
	{
		// 头部的基本内容
		String name= null;
		String phrase= null;
		String hint= null;
		String barge= null;

		// 长度约束
		int i;

		if (msg.bytes != null)
		{
			i= 0;
			while ((i < 32) && (msg.bytes[i] != 0))
			{ // 读取直到NUL字节
				i++;
			}// end while
			if (i < 32)
			{ // 其余字节全部置为NUL
				while (i < 32)
				{
					msg.bytes[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.bytes2 != null)
		{
			i= 0;
			while ((i < 32) && (msg.bytes2[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.bytes2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		// All four text fields of FullRecord2 are bounded at 32 bytes.
		if (msg.bytesU2 != null)
		{
			i= 0;
			while ((i < 32) && (msg.bytesU2[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.bytesU2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if
		if (msg.bytesUQ2 != null)
		{
			i= 0;
			while ((i < 32) && (msg.bytesUQ2[i] != 0))
			{
				i++;
			}// end while
			if (i < 32)
			{
				while (i < 32)
				{
					msg.bytesUQ2[i]= 0;
					i++;
				}// end while
			}// end if
		}// end if

		// 将字符串修剪字符只保留NUL前的
		try
		{
			name= new String(msg.bytes, "UTF8");
			name= name.trim();
			phrase= new String(msg.bytes2, "UTF8");
			phrase= phrase.trim();
			hint= new String(msg.bytesU2, "UTF8");
			hint= hint.trim();
			barge= new String(msg.bytesUQ2, "UTF8");
			barge= barge.trim();
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		// 记录的基本内容
		this.label= name;
		this.sequence= msg.stream.sessionId;
		this.endTime= msg.stream.timestamp;
		this.kind= msg.stream.flags;
		this.code2= msg.stream.port;
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.labelBytes[i];
		}// end for
		this.statusByte= msg.mode;
		this.level= msg.status;
		this.channel2= msg.level;
		this.channel3= msg.channel;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.priority;
		this.flagT= msg.rank;
		this.flagU= msg.scale;
		this.flagV2= msg.region;
		this.count= msg.tag;


		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.offsetB) + "/"
				+ String.format(Locale.US, "%02d", msg.unitA) + "/"
				+ String.format(Locale.US, "%02d", msg.unitB) + " "
				+ String.format(Locale.US, "%02d", msg.unitC) + ":"
				+ String.format(Locale.US, "%02d", msg.unitD) + ":"
				+ String.format(Locale.US, "%02d", msg.unitE);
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
		if (this.lastOrientation == null)
		{
			this.lastOrientation= new AvatarData();
		} // end if
		// lastOrientation is also filled by loadMessage2(ComplexBlock); each message replaces only
		// its own fields.
		this.lastOrientation.headIndex= msg.statusByte;
		this.lastOrientation.bodyIndex= msg.statusByteU;
		this.lastOrientation.handIndex= msg.statusByteUQ5;
		this.lastOrientation.legIndex= msg.statusByteUQ6;
		this.lastOrientation.faceIndex= msg.statusByteUQ7;
		this.flagWord= msg.statusShort;
		this.lastOrientation.hairIndex= msg.statusByteUQ8;
		this.lastOrientation.stampTime= msg.hexL;
		this.lastOrientation.nameText= phrase;
		this.lastOrientation.guildText= hint;
		this.lastOrientation.titleText= barge;
		this.lastOrientation.colorA= msg.boolA;
		this.lastOrientation.colorC= msg.timeRange.kind;
		this.lastOrientation.scaleShort= msg.timeRange.count;
		this.lastOrientation.weightShort= msg.timeRange.start.year;
		this.lastOrientation.tierByte= msg.timeRange.start.month;
		this.lastOrientation.stanceByte= msg.timeRange.start.day;
		this.lastOrientation.emoteByte= msg.timeRange.start.hour;
		this.lastOrientation.gestureByte= msg.timeRange.start.minute;
		this.lastOrientation.motionByte= msg.timeRange.start.second;
		this.lastOrientation.scoreInt= msg.timeRange.end.year;
		this.lastOrientation.rankByte= msg.timeRange.end.month;
		this.lastOrientation.levelByte= msg.timeRange.end.day;
		this.lastOrientation.classByte= msg.timeRange.end.hour;
		this.lastOrientation.raceByte= msg.timeRange.end.minute;
		this.lastOrientation.genderByte= msg.timeRange.end.second;
		this.lastOrientation.ageByte= msg.ageByte;
		this.lastOrientation.statusByte= msg.statusByteUQ9;
		this.lastOrientation.moodByte= msg.statusByteUQ10;
		this.lastOrientation.skillShort= msg.shortS;
		this.lastOrientation.accentFlag= msg.boolB;
		this.lastOrientation.sizeShort= msg.shortU;
		this.lastOrientation.lineShort= msg.shortUQ;
		this.lastOrientation.gradeFlag= msg.boolC;
		this.lastOrientation.powerShort= msg.shortS2;
		// The cast keeps only the low 8 bits, e.g. intS 300 becomes 44 and 200 becomes -56.
		this.flagByte= (byte) msg.intS;
	}// loadMessage2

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

		if (this.lastOrientation == null)
		{
			this.lastOrientation= new AvatarData();
		}// end if
		this.lastOrientation.memoText= p0;
		this.lastOrientation.signText= p1;
		this.lastOrientation.colorB= msg.typeB;
		// Slots and blocks are read at indexes 0 to 2 and their data at 0 to 4; shorter arrays
		// throw ArrayIndexOutOfBoundsException.
		this.lastOrientation.primaryFlag= msg.slotsA[0].kind;
		this.lastOrientation.primaryCount= msg.slotsA[0].count;
		this.lastOrientation.primaryCode= msg.blocksA[0].code;
		this.lastOrientation.cropFlag= msg.slotsA[1].kind;
		this.lastOrientation.defenseShort= msg.slotsA[1].count;
		this.lastOrientation.agilityShort= msg.blocksA[1].code;
		this.lastOrientation.shapeFlag= msg.slotsA[2].kind;
		this.lastOrientation.luckShort= msg.slotsA[2].count;
		this.lastOrientation.charmShort= msg.blocksA[2].code;
		this.lastOrientation.frameFlag= msg.slotsB[0].kind;
		this.lastOrientation.vigorShort= msg.slotsB[0].count;
		this.lastOrientation.spiritShort= msg.blocksB[0].code;
		this.lastOrientation.tintFlag= msg.slotsB[1].kind;
		this.lastOrientation.tintCount= msg.slotsB[1].count;
		this.lastOrientation.tintCode= msg.blocksB[1].code;
		this.lastOrientation.markFlag= msg.slotsB[2].kind;
		this.lastOrientation.markCount= msg.slotsB[2].count;
		this.lastOrientation.markCode= msg.blocksB[2].code;

		for (i= 0; i < 5; i++)
		{
			this.lastOrientation.slotCodes[i]= msg.blocksA[0].data[i];
			this.lastOrientation.slotSeeds[i]= msg.blocksA[1].data[i];
			this.lastOrientation.slotBlocks[i]= msg.blocksA[2].data[i];
			this.lastOrientation.slotLevels[i]= msg.blocksB[0].data[i];
			this.lastOrientation.slotTints[i]= msg.blocksB[1].data[i];
			this.lastOrientation.slotMarks[i]= msg.blocksB[2].data[i];
		}// end for i

		this.lastOrientation.labelList[0]= p2;
		this.lastOrientation.labelList[1]= p3;
		this.lastOrientation.labelList[2]= p4;
	}// loadMessage2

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
		this.sequence= msg.stream.sessionId;
		this.endTime= msg.stream.timestamp;
		this.kind= msg.stream.flags;
		this.code2= msg.stream.port;
		for (i= 0; i < 13; i++)
		{
			this.payload[i]= msg.labelBytes[i];
		}// end for
		this.statusByte= msg.mode;
		this.level= msg.status;
		this.channel2= msg.level;
		this.channel3= msg.channel;
		this.group= msg.group;
		this.slot= msg.slot;
		this.group2= msg.priority;
		this.flagT= msg.rank;
		this.flagU= msg.scale;
		this.flagV2= msg.region;
		this.count= msg.tag;

		// 根据格式规定，复制日期和时间
		String s= String.format(Locale.US, "%04d", msg.offsetB) + "/"
				+ String.format(Locale.US, "%02d", msg.unitA) + "/"
				+ String.format(Locale.US, "%02d", msg.unitB) + " "
				+ String.format(Locale.US, "%02d", msg.unitC) + ":"
				+ String.format(Locale.US, "%02d", msg.unitD) + ":"
				+ String.format(Locale.US, "%02d", msg.unitE);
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
				this.itemList.headers[i]= new Header();
			}// end if
		}// end for
	}// loadMessage2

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
		this.endTime= msg.header.timestamp;
		this.kind= msg.header.flags;
		this.code2= msg.header.port;
		for (int i= 0; i < 13; i++)
		{
			this.payload[i]= msg.tag[i];
		}// end for
		this.count= msg.rank;

		if (this.connectListener == null)
		{
			this.connectListener= new Extra();
		}// end if
		this.connectListener.primaryShort= msg.hp;
		this.connectListener.secondaryShort= msg.mp;
		this.connectListener.thirdShort= msg.exp;
		this.connectListener.fourthShort= msg.gold;
		this.connectListener.labelText= guid;
		this.connectListener.kindByte= msg.flagA;
		this.connectListener.sizeShort= msg.posX;
		this.connectListener.stateByte= msg.flagB;
		this.connectListener.typeByte= msg.flagC;
		this.connectListener.noteText= score;
	}// loadMessage

}// DeviceRecord
