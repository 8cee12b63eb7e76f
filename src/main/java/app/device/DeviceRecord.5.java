package app.device;

import com.box.satrizon.netservice.NetMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceRecord implements Serializable{
    public static class FloatPair implements Serializable {
        public float offsetX;
        public float offsetY;
        
        /**
         * Returns an independent instance, so changing the copy never affects this one.
         */
        public FloatPair copy() {
            FloatPair nv = new FloatPair();
            nv.offsetX = this.offsetX;
            nv.offsetY = this.offsetY;
            return nv;
        }
        
        /**
         * Exact float comparison: NaN never matches, not even itself, while 0.0f and -0.0f match.
         */
        public boolean matches(FloatPair o) {
            if( o == null ) { return false; }
            if( this.offsetX != o.offsetX ) { return false; }
            if( this.offsetY != o.offsetY ) { return false; }
            
            return true;
        }

        /**
         * o must be non-null. Unlike matches, there is no null check here.
         */
        public void copyFrom(FloatPair o) {
            this.offsetX = o.offsetX;
            this.offsetY = o.offsetY;
        }
    }
    
    /**
     * Has no matches method. matchesByCode compares its fields directly, and a different set of
     * them depending on the code.
     */
    public static class Attributes implements Serializable {
        public byte kind;
        public byte level;
        public int count;
        public byte flagA;
        public byte flag;
        
        public Attributes copy() {
            Attributes nv = new Attributes();
            nv.kind = this.kind;
            nv.level = this.level;
            nv.count = this.count;
            nv.flagA = this.flagA;
            nv.flag = this.flag;
            return nv;
        }
        
        /**
         * o must be non-null.
         */
        public void copyFrom(Attributes o) {
            this.kind = o.kind;
            this.level = o.level;
            this.count = o.count;
            this.flagA = o.flagA;
            this.flag = o.flag;
        }
    }
    
    public static class Marker2 implements Serializable {
        public boolean active;
        public Marker2 copy() {
            Marker2 nv = new Marker2();
            nv.active = this.active;
            return nv;
        }

        public boolean matches(Marker2 o) {
            if( o == null ) { return false; }
            
            if( this.active != o.active ) { return false; }
            
            return true;
        }
        
        public void copyFrom(Marker2 o) {
            this.active = o.active;
        }
    }
    
    public static class BoolFlag implements Serializable {
        public boolean enabled;
        public BoolFlag copy() {
            BoolFlag nv = new BoolFlag();
            nv.enabled = this.enabled;
            return nv;
        }

        public boolean matches(BoolFlag o) {
            if( o == null ) { return false; }
            
            if( this.enabled != o.enabled ) { return false; }
            
            return true;
        }
        
        public void copyFrom(BoolFlag o) {
            this.enabled = o.enabled;
        }
    }
    
    public static class Counters implements Serializable {
        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;
        public Counters copy() {
            Counters nv = new Counters();
            nv.first = this.first;
            nv.second = this.second;
            nv.third = this.third;
            nv.fourth = this.fourth;
            nv.fifth = this.fifth;
            
            return nv;
        }

        public boolean matches(Counters o) {
            if( o == null ) { return false; }
            
            if( this.first != o.first ) { return false; }
            if( this.second != o.second ) { return false; }
            if( this.third != o.third ) { return false; }
            if( this.fourth != o.fourth ) { return false; }
            if( this.fifth != o.fifth ) { return false; }
            
            return true;
        }
        
        public void copyFrom(Counters o) {
            this.first = o.first;
            this.second = o.second;
            this.third = o.third;
            this.fourth = o.fourth;
            this.fifth = o.fifth;
        }
    }
    
    // Compares the common fields, then the section that belongs to the given code.
    public boolean matchesByCode( DeviceRecord o, int intCode ) {
        // o must be non-null, and this.name and this.name2 must be non-null, or the comparisons
        // below throw. name2 has no default value and neither readFrom assigns it. Both payload
        // arrays need at least 13 bytes.
        if( this.sequence != o.sequence ) { return false; }
        if( this.endTime != o.endTime ) { return false; }
        if( this.kind != o.kind ) { return false; }
        if( !this.name.equals(o.name) ) { return false; }
        if( !this.name2.equals(o.name2) ) { return false; }
        if( this.count != o.count ) { return false; }
        if( this.code2 != o.code2 ) { return false; }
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
            if( this.extras.visibleFlag != o.extras.visibleFlag ) { return false; }
            if( this.extras.gateByte != o.extras.gateByte ) { return false; }
            if( !this.extras.mapName.equals(o.extras.mapName) ) { return false; }
            // Both tileBytes arrays must hold at least 168 bytes.
            for( int i = 0 ; i < 168 ; i++ ) {
                if( this.extras.tileBytes[i] != o.extras.tileBytes[i] ) { return false; }
            }
            return true;
        }
        
        if( intCode == 13 || intCode == 16 || intCode == 18 || intCode == 303 ) {
            if( this.extras == null || o.extras == null ) { return false; }
            if( this.extras.lockedFlag != o.extras.lockedFlag ) { return false; }
            if( this.extras.pvpFlag != o.extras.pvpFlag ) { return false; }
            if( this.extras.brightnessFloat != o.extras.brightnessFloat ) { return false; }
            if( this.extras.zoomFloat != o.extras.zoomFloat ) { return false; }
            if( this.extras.weatherByte != o.extras.weatherByte ) { return false; }
            if( this.extras.timeByte != o.extras.timeByte ) { return false; }
            if( this.extras.seasonByte != o.extras.seasonByte ) { return false; }
            if( this.extras.widthShort != o.extras.widthShort ) { return false; }
            if( this.extras.tileByte != o.extras.tileByte ) { return false; }
            if( this.extras.layerByte != o.extras.layerByte ) { return false; }
            if( this.extras.flagByte != o.extras.flagByte ) { return false; }
            if( this.extras.portalByte != o.extras.portalByte ) { return false; }
            if( this.extras.spawnShort != o.extras.spawnShort ) { return false; }
            if( this.extras.gateByte != o.extras.gateByte ) { return false; }
            if( !this.extras.mapName.equals(o.extras.mapName) ) { return false; }
            for( int i = 0 ; i < 168 ; i++ ) {
                if( this.extras.tileBytes[i] != o.extras.tileBytes[i] ) { return false; }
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
        if( intCode == 17 || intCode == 29 || intCode == 302 || intCode == 305 || intCode == 342 || intCode == 338 || intCode == 308 || intCode == 313 || 
                intCode == 314 || intCode == 317 || intCode == 324 || intCode == 335 || intCode == 336 || intCode == 337 || 
                intCode == 345 || intCode == 348 || intCode == 349 || intCode == 350 ) {
            if( this.bootsBlock == null || o.bootsBlock == null ) { return false; }
            if( !this.bootsBlock.matches( o.bootsBlock ) ) { return false; }
            return true;
        }
        if( intCode == 19 ) {
            if( this.buffBlock == null || o.buffBlock == null ) { return false; }
            if( !this.buffBlock.matches( o.buffBlock ) ) { return false; }
            return true;
        }
        if( intCode == 21 || intCode == 22 || intCode == 343 || intCode == 344 ) {
            if( this.beltBlock == null || o.beltBlock == null ) { return false; }
            if( !this.beltBlock.matches( o.beltBlock ) ) { return false; }
            return true;
        }
        // Codes 24 and 25 compare only amuletBlock.kind. Codes 101, 102, 103, 202 and 203 compare
        // every Attributes field except kind.
        if( intCode == 24 || intCode == 25 ) {
            if( this.amuletBlock == null || o.amuletBlock == null ) { return false; }
            if( this.amuletBlock.kind != o.amuletBlock.kind ) { return false; }
            return true;
        }
        if( intCode == 101 || intCode == 102 || intCode == 103 || intCode == 202 || intCode == 203 ) {
            if( this.amuletBlock == null || o.amuletBlock == null ) { return false; }
            if( this.amuletBlock.level != o.amuletBlock.level ) { return false; }
            if( this.amuletBlock.count != o.amuletBlock.count ) { return false; }
            if( this.amuletBlock.flagA != o.amuletBlock.flagA ) { return false; }
            if( this.amuletBlock.flag != o.amuletBlock.flag ) { return false; }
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
            if( this.dataG2 == null || o.dataG2 == null ) { return false; }
            if( !this.dataG2.matches( o.dataG2 ) ) { return false; }
            return true;
        }
        
        if( intCode == 310 || intCode == 311 ||
                intCode == 319 || intCode == 320 ||
                intCode == 341 ||
                intCode == 321 || intCode == 322 ||
                intCode == 351 ) {
            if( this.dataD2 == null || o.dataD2 == null ) { return false; }
            if( !this.dataD2.matches( o.dataD2 ) ) { return false; }
            return true;
        }
        
        if( intCode == 315 || intCode == 323 ) {
            if( this.itemList == null || o.itemList == null ) { return false; }
            if( !this.itemList.matches( o.itemList ) ) { return false; }
            return true;
        }
        
        if( intCode == 316 ) {
            if( this.footerSection == null || o.footerSection == null ) { return false; }
            if( !this.footerSection.sameAs( o.footerSection ) ) { return false; }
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
        if( p.title != null ) {
            // Only the first 32 bytes are scanned, so each text array must hold at least 32. If
            // there is no zero among them, nothing is cleared, and bytes past index 31 are never
            // cleared.
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.title[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.title[i] = (byte) 0;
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
            newName  = new String( p.title, "UTF8" );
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
        this.sequence = p.cursor.sessionId;
        this.endTime = p.cursor.timestamp;
        this.kind = p.cursor.flags;
        this.code2 = p.cursor.port;
        for( int i = 0 ; i < 13 ; i++ ) {
            this.payload[i] = p.hair[i];
        }
        this.channel2 = p.strength;
        this.level = p.agility;
        this.channel3 = p.intellect;
        this.group = p.stamina;
        this.slot = p.luck;
        this.group2 = p.charm;
        this.flagT = p.wisdom;
        this.flagU = p.speed;
        this.flagV2 = p.rank;
        this.flagW2 = p.job;
        this.count = p.hp;
        // Builds yyyy/MM/dd HH:mm:ss from mp, attack, defense, magic, resist and crit, in that
        // order. For example, 1, 2, 3, 4, 5 and 6 give 0001/02/03 04:05:06. Locale.US keeps the
        // digits ASCII so the parse below accepts them.
        String dateString = "" +
                java.lang.String.format( Locale.US, "%04d", p.mp ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.attack ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.defense ) +
                " " + java.lang.String.format( Locale.US, "%02d", p.magic ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.resist ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.crit );
        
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
        this.count2 = p.exp;
        this.calibration.modeA = p.dodge;
        this.calibration.modeB = p.accuracy;
        this.calibration.modeC = p.evade;
        this.calibration.codeA = p.gold;
        this.calibration.nameA = newTodo;
        this.calibration.nameB = newGuild;
        this.calibration.nameC = newMotto;
        this.calibration.codeB = p.score;

    }
    
    /**
     * Uses the same decoding as the PlayerState overload, but reads the header from preamble
     * instead of cursor and also copies stamps.
     */
    public void readFrom( NetMessage.FullStatus p ) {
        // Zero every byte after the first terminator so the decoded text carries no leftovers.
        if( p.title != null ) {
            int count = 0;
            for( int i = 0 ; i < 32 ; i++ ) {
                if( p.title[i] == 0 ) { break; }
                count++;
            }
            if( count < 32 ) {
             for( int i = count ; i < 32 ; i++ ) {
                 p.title[i] = (byte) 0;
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
            newName  = new String( p.title, "UTF8" );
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
        this.endTime = p.preamble.timestamp;
        this.kind = p.preamble.flags;
        this.code2 = p.preamble.port;
        for( int i = 0 ; i < 13 ; i++ ) {
            this.payload[i] = p.hair[i];
        }
        this.channel2 = p.strength;
        this.level = p.agility;
        this.channel3 = p.intellect;
        this.group = p.stamina;
        this.slot = p.luck;
        this.group2 = p.charm;
        this.flagT = p.wisdom;
        this.flagU = p.speed;
        this.flagV2 = p.rank;
        this.flagW2 = p.job;
        this.count = p.hp;
        String dateString = "" +
                java.lang.String.format( Locale.US, "%04d", p.mp ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.attack ) +
                "/" + java.lang.String.format( Locale.US, "%02d", p.defense ) +
                " " + java.lang.String.format( Locale.US, "%02d", p.magic ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.resist ) +
                ":" + java.lang.String.format( Locale.US, "%02d", p.crit );
        
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss", Locale.US );
        try {
            this.timestamp = sdf.parse( dateString );
        } catch( ParseException pe ) {
            pe.printStackTrace();
        }
        
        if( this.calibration == null ) {
            this.calibration = new DeviceStatus();
        }
        this.count2 = p.exp;
        this.calibration.modeA = p.dodge;
        this.calibration.modeB = p.accuracy;
        this.calibration.modeC = p.evade;
        this.calibration.codeA = p.gold;
        this.calibration.nameA = newTodo;
        this.calibration.nameB = newGuild;
        this.calibration.nameC = newMotto;
        this.calibration.codeB = p.score;
        
        // Copies as many entries as calibration.stamps holds, so p.stamps must be at least that
        // long. Extra entries in p.stamps are ignored.
        for( int i = 0 ; i < this.calibration.stamps.length ; i++ ) {
            this.calibration.stamps[i] =  p.stamps[i];
        }

    }

    public long sequence;
    public long endTime;
    public byte kind;
    public short code2;
    /**
     * Fixed at 13 bytes. readFrom and matchesByCode both walk exactly 13 entries, so a shorter
     * array assigned here throws.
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
    /**
     * Defaults to construction time until readFrom parses a date.
     */
    public Date timestamp = new Date();
    public int count;
    public String name = "";
    public short count2;
    public FloatPair position;
    public Attributes amuletBlock;
    public Marker2 toggleInfo;
    public BoolFlag flagInfo;
    public Counters counters;
    
    public ExtendedInfo extInfo;
    public Profile alarmInfo;
    public Header footerSection;
    public ItemList itemList;
    public DetailInfo dataD2;
    public ShortInfo dataG2;
    public ChannelConfig channelConfig;
    public CalibrationData buffBlock;
    public AvatarData bootsBlock;
    public DeviceStatus calibration;
    public AuxiliaryInfo auxiliaryInfo;
    public Extra beltBlock;
    public ExtraRecord extras;
    /**
     * Starts null, unlike name.
     */
    public String name2;
}
