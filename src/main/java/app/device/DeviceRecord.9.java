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
 * Target for several packet loaders. Each loader overwrites the shared header fields and fills one
 * sub-object, creating it only when absent. Sub-objects are reused across calls and never cleared,
 * so fields a loader doesn't write keep earlier values.
 */
public class DeviceRecord implements Serializable
{
	public long sequence;
	public long endTime;
	public byte kind;
	public short code2;

	
	public byte[] reserved = new byte[10];
	
	public byte[] payload = new byte[13];
	
	public Date				timestamp 	= new Date();
	public String 			name	  	= "";
	public int				count;
	
	public byte				channel2;
	public byte				level;
	public byte				channel3;
	public byte				group;
	public byte				slot;
	public byte				group2;
	public byte				flagT;
	public byte				flagU;
	public byte				flagV2;
	public byte				flagW2;
	public short			auxIndex;

	public DetailInfo		detailInfo 				= null;
	public CalibrationData	buffBlock				= null;
	public DeviceStatus 	calibration				= null;
	public ExtraRecord		auxiliaryInfo			= null;
	public Counters 		counters				= null;		// cmd 4
	public FloatPair 		position				= null;		// cmd 3
	public BoolFlag 		flagInfo				= null;		// cmd 2
	public Marker2			toggleInfo				= null;		// cmd 1
	
	public String name2;
	public double ratioA = 0;
	public double ratioB = 0;
	

	/**
	 * Counter set for cmd #4
	 */
	public static class Counters implements Serializable
	{
		public int first;
		public int second;
		public int third;
		public int fourth;
		public int fifth;
		
		public Counters copy()
		{
			Counters cpy = new Counters();
			cpy.first = first;
			cpy.second = second;
			cpy.third = third;
			cpy.fourth = fourth;
			cpy.fifth = fifth;
			return cpy;
		}
		
		/**
		 * A null argument never matches. All five counters must be equal.
		 */
		public boolean matches(Counters shadow)
		{
			if(shadow == null)
				return false;
			
			if(first != shadow.first)
				return false;
			
			if(second != shadow.second)
				return false;

			if(third != shadow.third)
				return false;

			if(fourth != shadow.fourth)
				return false;

			if(fifth != shadow.fifth)
				return false;
			
			return true;
		}
	
		/**
		 * cpySrc must be non-null.
		 */
		public void copyFrom(Counters cpySrc)
		{
			first = cpySrc.first;
			second = cpySrc.second;
			third = cpySrc.third;
			fourth = cpySrc.fourth;
			fifth = cpySrc.fifth;
		}
	}
	public static class FloatPair implements Serializable
	{
		public float offsetX;
		public float offsetY;
		
		public FloatPair copy()
		{
			FloatPair cpy = new FloatPair();
			cpy.offsetX = this.offsetX;
			cpy.offsetY = this.offsetY;
			return cpy;
		}
		
		/**
		 * Floats compare with !=, so NaN never matches itself and 0.0 matches -0.0.
		 */
		public boolean matches(FloatPair shadow)
		{
			if(shadow == null)
				return false;
			
			if(offsetX != shadow.offsetX)
				return false;
			if(offsetY != shadow.offsetY)
				return false;
			
			return true;
		}
		
		public void copyFrom(FloatPair cpySrc)
		{
			this.offsetX = cpySrc.offsetX;
			this.offsetY = cpySrc.offsetY;
		}
	}
	public static class BoolFlag implements Serializable
	{
		public boolean enabled;
		
		public BoolFlag copy()
		{
			BoolFlag cpy = new BoolFlag();
			cpy.enabled = this.enabled;
			return cpy;
		}
		
		public boolean matches(BoolFlag shadow)
		{
			if(shadow == null)
				return false;
			if(enabled != shadow.enabled)
				return false;
			return true;
		}
		
		public void copyFrom(BoolFlag cpySrc)
		{
			enabled = cpySrc.enabled;
		}
	}
	public static class Marker2 implements Serializable
	{
		public boolean active;
		
		public Marker2 copy()
		{
			Marker2 cpy = new Marker2();
			cpy.active = this.active;
			return cpy;
		}
		
		public boolean matches(Marker2 shadow)
		{
			if(shadow == null)
				return false;
			if(active != shadow.active)
				return false;
			return true;
		}
		
		public void copyFrom(Marker2 cpySrc)
		{
			active = cpySrc.active;
		}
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
		this.endTime = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.code2 = packet.header.port;
		
		// The same keyBytes fill reserved (first 10 bytes) and feed the per-code parse below.
		for(int x = 0; x < 10;x++)
			this.reserved[x] = packet.keyBytes[x];

		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.tag[x];

		

		this.channel2 = packet.channel;
		this.level = packet.slot;
		this.channel3 = packet.priority;
		
		this.group = packet.mode;
		this.slot = packet.level;
		this.group2 = packet.group;
		
		this.flagT = packet.flagsA;
		this.flagU = packet.flagsB;
		this.flagV2 = packet.flagsC;
		this.flagW2 = packet.flagsD;
		
		this.count = packet.counter;
		
		// Invoke dynamic-parsing according to code.
		switch(code2)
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
		if(packet.keyBytes != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 32;x++)
			{
				if(packet.keyBytes[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					packet.keyBytes[x] = 0;
				}
			}
		}
		
		String nameString = null;
		try {
			nameString = new String(packet.keyBytes, "UTF8");
			nameString = nameString.trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		this.name = nameString;
		
		this.sequence = packet.header.sessionId;
		this.endTime = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.code2 = packet.header.port;
		
		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.tag[x];

		

		this.channel2 = packet.channel;
		this.level = packet.slot;
		this.channel3 = packet.priority;
		
		this.group = packet.mode;
		this.slot = packet.level;
		this.group2 = packet.group;
		
		this.flagT = packet.flagsA;
		this.flagU = packet.flagsB;
		this.flagV2 = packet.flagsC;
		this.flagW2 = packet.flagsD;
		
		this.count = packet.counterA;

		// Locale.US keeps the formatted digits ASCII so the US-locale pattern below can parse
		// them.
		String sDateTime = 
				String.format(Locale.US, "%04d", packet.counterB) + "/" +
	                   String.format(Locale.US, "%02d", packet.reserveA) + "/" +
	                   String.format(Locale.US, "%02d", packet.reserveB) + " " +
	                   String.format(Locale.US, "%02d", packet.reserveC) + ":" +
	                   String.format(Locale.US, "%02d", packet.reserveD) + ":" +
	                   String.format(Locale.US, "%02d", packet.reserveE);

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
		
		if(auxiliaryInfo == null)
			auxiliaryInfo = new ExtraRecord();
		
		auxiliaryInfo.brightnessFloat = packet.indexA;
		// indexC counts thousandths: indexB 2 with indexC 250 gives 2.25.
		auxiliaryInfo.zoomFloat = packet.indexB + (packet.indexC / 1000.0F);
		this.auxIndex = packet.indexD;
		auxiliaryInfo.weatherByte = packet.endFlag;
		auxiliaryInfo.timeByte = packet.endFlagB;
		
		// Interpret the extra byte according to code.
		switch(code2)
		{
		case 5:
			auxiliaryInfo.visibleFlag = ((packet.reserveF > 0));
			break;
		case 9:
		case 8:
			auxiliaryInfo.visibleFlag = ((packet.reserveF > 0));
			break;
		case 12:
			auxiliaryInfo.extraByte = packet.reserveF;
			break;
		case 13:
			auxiliaryInfo.lockedFlag = ((packet.reserveF & 0x01) > 0);
			auxiliaryInfo.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		case 303:
			auxiliaryInfo.lockedFlag = ((packet.reserveF & 0x01) > 0);
			auxiliaryInfo.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		case 304:
			auxiliaryInfo.visibleFlag = ((packet.reserveF > 0));
			break;
		case 16:
		case 18:
			auxiliaryInfo.lockedFlag = ((packet.reserveF & 0x01) > 0);
			auxiliaryInfo.pvpFlag = ((packet.reserveF & 0x02) > 0);
			break;
		}
	}

	/**
	 * packet must be non-null. Six NUL-padded text fields are decoded: nonce (32 bytes) becomes
	 * name, token (20) becomes name2, and blockA to blockD (16 each) become the detailInfo names.
	 */
	public void loadFromStatusPacket(NetMessage.StatusPacket packet)
	{
		if(packet.nonce != null)
		{
			int cntNonZero = 0;
			for(int x = 0;x < 32;x++)
			{
				if(packet.nonce[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 32)
			{
				for(int x = cntNonZero;x < 32;x++)
				{
					packet.nonce[x] = 0;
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
			strNonce = new String(packet.nonce, "UTF8");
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
		this.endTime = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.code2 = packet.header.port;
		
		for(int x = 0; x < 13;x++)
			this.payload[x] = packet.label[x];

		

		this.channel2 = packet.kindA;
		this.level = packet.kindB;
		this.channel3 = packet.kindC;
		
		this.group = packet.kindD;
		this.slot = packet.kindE;
		this.group2 = packet.kindF;
		
		this.flagT = packet.kindG;
		this.flagU = packet.kindH;
		this.flagV2 = packet.kindI;
		this.flagW2 = packet.kindJ;
		
		this.count = packet.size;

		String sDateTime = 
				String.format(Locale.US, "%04d", packet.limit) + "/" +
	                   String.format(Locale.US, "%02d", packet.tagA) + "/" +
	                   String.format(Locale.US, "%02d", packet.tagB) + " " +
	                   String.format(Locale.US, "%02d", packet.tagC) + ":" +
	                   String.format(Locale.US, "%02d", packet.tagD) + ":" +
	                   String.format(Locale.US, "%02d", packet.tagE);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try 
		{
			timestamp = sdf.parse(sDateTime);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		if(detailInfo == null)
			detailInfo = new DetailInfo();
		
		detailInfo.flagA = packet.tagF;
		detailInfo.nameA = strA;
		detailInfo.nameB = strB;
		detailInfo.nameC = strC;
		detailInfo.nameD = strD;
		
		// stamps and ids must each hold at least 8 entries.
		for(int x = 0;x < 8;x++)
			detailInfo.ids[x] = packet.stamps[x];
		
		detailInfo.flagB = packet.flagOne;
		detailInfo.flagC = packet.flagTwo;
		detailInfo.flagD = packet.mode;
		detailInfo.flagE = packet.level;
		detailInfo.flagF = packet.channel;
		detailInfo.flagG = packet.priority;
		detailInfo.flagH = packet.retries;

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
		this.endTime = packet.header.timestamp;
		this.kind = packet.header.flags;
		this.code2 = packet.header.port;
		this.name = name;
		this.count = packet.version;

		if(buffBlock == null)
			buffBlock = new CalibrationData();
		buffBlock.rankByte = packet.flagA;
		buffBlock.tierByte = packet.flagB;
		buffBlock.nameText = aa;
		buffBlock.prefixText = bb;
		buffBlock.suffixText = cc;
		buffBlock.codeShort = packet.length;
		buffBlock.colorText = dd;
		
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
		
		String strA = null;
		String strB = null;
		try {
			strA     = new String(packet.keyA, "UTF8");
			strA	 = strA.trim();
			strB     = new String(packet.keyB, "UTF8");
			strB	 = strB.trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		double rA = 0;
		double rB = 0;

		// Text that isn't a number leaves the ratio at 0: "1.5" gives 1.5 and "abc" gives 0. Both
		// ratios are always overwritten.
		try
		{
			rA = Double.parseDouble(strA);
		}
		catch(NumberFormatException nfe)
		{
		}
		try
		{
			rB = Double.parseDouble(strB);
		}
		catch(NumberFormatException nfe)
		{
		}
		ratioA = rA;
		ratioB = rB;
	}
	
	/**
	 * Decodes five 24-byte names and six level/code groups into calibration. pairsA to pairsD must
	 * each have at least three entries, and each bytesBlock at least five bytes.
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
			for(int x = 0;x < 24;x++)
			{
				if(rec5.nameB[x] == 0)
					break;
					
				cntNonZero++;
			}
			
			if(cntNonZero < 24)
			{
				for(int x = cntNonZero;x < 24;x++)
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
		
		hs.nameD = strA;
		hs.flagA = rec5.flagA;
		
		hs.nameE = strB;
		hs.flagB = rec5.flagB;
		
		hs.nameF = strC;
		hs.flagC = rec5.flagC;
		
		hs.nameG = strD;
		hs.flagD = rec5.flagD;
		
		hs.nameH = strE;
		hs.flagE = rec5.flagE;
		

		// pairsA and pairsC supply a level byte and a first code. The pairsB or pairsD entry at
		// the same index supplies the second code here and its five bytes in the loop below.
		hs.levelA = rec5.pairsA[0].byteValue;
		hs.codeC = rec5.pairsA[0].shortValue;
		hs.codeD = rec5.pairsB[0].shortValue;
		
		hs.levelB = rec5.pairsA[1].byteValue;
		hs.codeE = rec5.pairsA[1].shortValue;
		hs.codeF = rec5.pairsB[1].shortValue;
		
		hs.levelC = rec5.pairsA[2].byteValue;
		hs.codeG = rec5.pairsA[2].shortValue;
		hs.codeH = rec5.pairsB[2].shortValue;

		hs.levelD = rec5.pairsC[0].byteValue;
		hs.codeI = rec5.pairsC[0].shortValue;
		hs.codeJ = rec5.pairsD[0].shortValue;
		
		hs.levelE = rec5.pairsC[1].byteValue;
		hs.codeK = rec5.pairsC[1].shortValue;
		hs.codeL = rec5.pairsD[1].shortValue;
		
		hs.levelF = rec5.pairsC[2].byteValue;
		hs.codeM = rec5.pairsC[2].shortValue;
		hs.codeN = rec5.pairsD[2].shortValue;
		
		for(int x = 0; x < 5;x++)
		{
			hs.bytesA[x] = rec5.pairsB[0].bytesBlock[x];
			hs.bytesB[x] = rec5.pairsB[1].bytesBlock[x];
			hs.bytesC[x] = rec5.pairsB[2].bytesBlock[x];
			
			hs.bytesD[x] = rec5.pairsD[0].bytesBlock[x];
			hs.bytesE[x] = rec5.pairsD[1].bytesBlock[x];
			hs.bytesF[x] = rec5.pairsD[2].bytesBlock[x];
		}
	}
}
