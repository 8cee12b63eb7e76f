package app.device;

import com.box.satrizon.netservice.AccessoryInfo;
import com.box.satrizon.netservice.AddCamAccount;
import com.box.satrizon.netservice.packet.DeviceEntry;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Serializable device record with a fixed header of scalars and arrays plus optional sub-blocks,
 * each null until set or created by assign.
 */
public class DeviceRecord implements Serializable {
  public long sequence;
  public byte kind;
  public long experience = 0L;
  public String name = "";
  public int count;
  public short code2;
  public byte[] reserved = new byte[10];
  public byte[] payload = new byte[13];
  public long endTime;
  public Date timestamp = new Date();
  public short count2;
  public byte flagZ;
  public double ratioA = 0.0;
  public double ratioB = 0.0;
  public ExtendedInfo extInfo;
  public Profile alarmInfo;
  public Header footerSection;
  public ItemList itemList;
  public DetailInfo detailInfo;
  public ShortInfo shortInfo;
  public DeviceStatus calibration;
  public ChannelConfig channelConfig;
  public Attributes amuletBlock;
  public Extra beltBlock;
  public CalibrationData buffBlock;
  public AvatarData bootsBlock;
  public AuxiliaryInfo auxiliaryInfo;
  public ExtraRecord extras;
  public Counters counters;
  public FloatPair position;
  public BoolFlag flagInfo;
  public Marker2 toggleInfo;
  public String name2;
  public String label;
  public byte channel;
  public byte flagV;
  public byte channel2;
  public byte level;
  public byte channel3;
  public byte flagW;
  public byte flagT;
  public byte group;
  public short code;
  public byte flagU;
  public byte slot;
  public byte group2;
  public byte flagV2;
  public byte flagW2;

  public static class Attributes implements Serializable {
    public byte kind;
    public byte level;
    public int count;
    public byte flagA;
    public byte flag;

    /**
     * Returns an independent copy; all fields are primitives, so nothing is shared.
     */
    public Attributes copy() {
      Attributes copy = new Attributes();
      copy.kind = kind;
      copy.level = level;
      copy.count = count;
      copy.flagA = flagA;
      copy.flag = flag;
      return copy;
    }

    public void copyFrom(Attributes other) {
      kind = other.kind;
      level = other.level;
      count = other.count;
      flagA = other.flagA;
      flag = other.flag;
    }
  }

  public static class Counters implements Serializable {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;

    public Counters copy() {
      Counters copy = new Counters();
      copy.first = first;
      copy.second = second;
      copy.third = third;
      copy.fourth = fourth;
      copy.fifth = fifth;
      return copy;
    }

    /**
     * Field-by-field equality; a null argument gives false instead of throwing.
     */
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

    /**
     * Overwrites all five counters in place; a null argument throws.
     */
    public void copyFrom(Counters other) {
      first = other.first;
      second = other.second;
      third = other.third;
      fourth = other.fourth;
      fifth = other.fifth;
    }
  }

  public static class FloatPair implements Serializable {
    public float offsetX;
    public float offsetY;

    public FloatPair copy() {
      FloatPair copy = new FloatPair();
      copy.offsetX = offsetX;
      copy.offsetY = offsetY;
      return copy;
    }

    /**
     * Compared with != on floats, so a NaN offset never matches, not even itself, while 0.0f and
     * -0.0f count as equal.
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

    /**
     * Overwrites both offsets in place; a null argument throws.
     */
    public void copyFrom(FloatPair other) {
      offsetX = other.offsetX;
      offsetY = other.offsetY;
    }
  }

  public static class BoolFlag implements Serializable {
    public boolean enabled;

    public BoolFlag copy() {
      BoolFlag copy = new BoolFlag();
      copy.enabled = enabled;
      return copy;
    }

    /**
     * A null argument gives false; otherwise only the enabled flag is compared.
     */
    public boolean matches(BoolFlag other) {
      if (other == null) {
        return false;
      }
      return enabled == other.enabled;
    }

    public void copyFrom(BoolFlag other) {
      enabled = other.enabled;
    }
  }

  public static class Marker2 implements Serializable {
    public boolean active;

    public Marker2 copy() {
      Marker2 copy = new Marker2();
      copy.active = active;
      return copy;
    }

    /**
     * A null argument gives false; otherwise only the active flag is compared.
     */
    public boolean matches(Marker2 other) {
      if (other == null) {
        return false;
      }
      return active == other.active;
    }

    public void copyFrom(Marker2 other) {
      active = other.active;
    }
  }

  /**
   * Merges src into this record. Sub-blocks that are null in src leave this record's block
   * untouched rather than clearing it, and existing blocks are updated in place, so references
   * held elsewhere see the new values.
   */
  public void assign(DeviceRecord src) {
    sequence = src.sequence;
    endTime = src.endTime;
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
    code2 = src.code2;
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
    ratioA = src.ratioA;
    ratioB = src.ratioB;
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
    if (src.bootsBlock != null) {
      // The block type is picked from src.code2 only when a new block has to be created; an
      // existing block keeps the layout it was built with, whatever src.code2 is now.
      if (bootsBlock == null) {
        // these device codes use the alternate block layout
        short code = src.code2;
        bootsBlock = code != 335 && code != 336 && code != 337 && code != 345 && code != 350 ? new AvatarData() : new AvatarData(true);
      }
      bootsBlock.copyFrom(src.bootsBlock);
    }
    if (src.buffBlock != null) {
      if (buffBlock == null) {
        buffBlock = new CalibrationData();
      }
      buffBlock.copyFrom(src.buffBlock);
    }
    if (src.beltBlock != null) {
      if (beltBlock == null) {
        beltBlock = new Extra();
      }
      beltBlock.copyFrom(src.beltBlock);
    }
    if (src.amuletBlock != null) {
      if (amuletBlock == null) {
        amuletBlock = new Attributes();
      }
      amuletBlock.copyFrom(src.amuletBlock);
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
    if (src.shortInfo != null) {
      if (shortInfo == null) {
        shortInfo = new ShortInfo();
      }
      shortInfo.copyFrom(src.shortInfo);
    }
    if (src.detailInfo != null) {
      if (detailInfo == null) {
        detailInfo = new DetailInfo();
      }
      detailInfo.copyFrom(src.detailInfo);
    }
    if (src.itemList != null) {
      if (itemList == null) {
        itemList = new ItemList();
      }
      itemList.assign(src.itemList);
    }
    if (src.footerSection != null) {
      if (footerSection == null) {
        footerSection = new Header();
      }
      footerSection.assign(src.footerSection);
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
    // Of the trailing single-byte fields only flagV and flagW are copied, plus code; label, the
    // channel, group, level and slot fields and the other flags keep this record's values.
    flagV = src.flagV;
    flagW = src.flagW;
    code = src.code;
  }

  // Identity is endTime, code and kind; a DeviceEntry with the same values counts as equal.
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    // Stays -1 for any other type, which makes the result false. Equality covers only endTime,
    // code2 and kind, so two records differing in every other field are still equal.
    int source = -1;
    byte otherKind;
    long otherEnd;
    short otherCode;
    if (other instanceof DeviceRecord) {
      DeviceRecord src = (DeviceRecord) other;
      long sequence = src.sequence;
      otherEnd = src.endTime;
      otherCode = src.code2;
      otherKind = src.kind;
      source = 0;
    } else if (other instanceof DeviceEntry) {
      DeviceEntry entry = (DeviceEntry) other;
      long sessionId = entry.sessionId;
      // A DeviceEntry is matched by timestamp against endTime, port against code2 and flags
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
    return endTime == otherEnd && code2 == otherCode && kind == otherKind;
  }

  public static class ExtendedInfo implements Serializable {
    public byte modeA;
    public byte modeB;
    public byte modeC;
    public short codeA;
    public long[] stamps;
    public String nameA;
    public String nameB;
    public String nameC;
    public byte flagA;
    public String nameD;
    public String nameE;
    public String nameF;
    public String nameG;
    public String nameH;
    public byte flagB;
    public byte flagC;
    public byte[] bytesA;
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
     * Arrays get fixed lengths, 2 stamps and 5 bytes, and names start as empty strings. copy,
     * sameAs and assign index these arrays directly and call equals on the names, so both sides
     * must keep these lengths and non-null names.
     */
    public ExtendedInfo() {
      Arrays.fill(stamps = new long[2], 0L);
      nameA = "";
      nameB = "";
      nameC = "";
      nameD = "";
      nameE = "";
      nameF = "";
      nameG = "";
      nameH = "";
      bytesA = new byte[5];
    }

    /**
     * The copy gets fresh arrays from the constructor and values are written into them, so
     * changing the copy's stamps or bytesA never touches this instance.
     */
    public ExtendedInfo copy() {
      ExtendedInfo copy = new ExtendedInfo();
      copy.modeA = modeA;
      copy.modeB = modeB;
      copy.modeC = modeC;
      copy.codeA = codeA;
      long[] target = copy.stamps;
      long[] source = stamps;
      int idx = 0;
      target[0] = source[0];
      target[1] = source[1];
      copy.nameA = nameA;
      copy.nameB = nameB;
      copy.nameC = nameC;
      copy.flagA = flagA;
      copy.nameD = nameD;
      copy.nameE = nameE;
      copy.nameF = nameF;
      copy.nameG = nameG;
      copy.nameH = nameH;
      copy.flagB = flagB;
      copy.flagC = flagC;
      for (; idx < 5; idx++) {
        copy.bytesA[idx] = bytesA[idx];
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
      if (modeA != other.modeA) {
        return false;
      }
      if (modeB != other.modeB) {
        return false;
      }
      if (modeC != other.modeC) {
        return false;
      }
      if (codeA != other.codeA) {
        return false;
      }
      long[] mine = stamps;
      long first = mine[0];
      long[] theirs = other.stamps;
      if (first != theirs[0]) {
        return false;
      }
      if (mine[1] != theirs[1]) {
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
      if (flagA != other.flagA) {
        return false;
      }
      if (!nameD.equals(other.nameD)) {
        return false;
      }
      if (!nameE.equals(other.nameE)) {
        return false;
      }
      if (!nameF.equals(other.nameF)) {
        return false;
      }
      if (!nameG.equals(other.nameG)) {
        return false;
      }
      if (!nameH.equals(other.nameH)) {
        return false;
      }
      if (flagB != other.flagB) {
        return false;
      }
      if (flagC != other.flagC) {
        return false;
      }
      for (int idx = 0; idx < 5; idx++) {
        if (bytesA[idx] != other.bytesA[idx]) {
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
      return flagI == other.flagI;
    }

    /**
     * Array contents are copied into this instance's own arrays, which keeps them unshared; the
     * string fields are assigned as references.
     */
    public void assign(ExtendedInfo other) {
      modeA = other.modeA;
      modeB = other.modeB;
      modeC = other.modeC;
      codeA = other.codeA;
      long[] mine = stamps;
      long[] theirs = other.stamps;
      int idx = 0;
      mine[0] = theirs[0];
      mine[1] = theirs[1];
      nameA = other.nameA;
      nameB = other.nameB;
      nameC = other.nameC;
      flagA = other.flagA;
      nameD = other.nameD;
      nameE = other.nameE;
      nameF = other.nameF;
      nameG = other.nameG;
      nameH = other.nameH;
      flagB = other.flagB;
      flagC = other.flagC;
      for (; idx < 5; idx++) {
        bytesA[idx] = other.bytesA[idx];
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
    }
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
          return;
        }
        AddCamAccount[] camsTheirs = other.addCams;
        if (camsTheirs[camIndex] != null) {
          camsMine[camIndex] = camsTheirs[camIndex].copy();
        } else {
          camsMine[camIndex] = null;
        }
        camIndex++;
      }
    }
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
    }
  }

  /**
   * Eight fixed slots; null marks an empty slot.
   */
  public static class ItemList implements Serializable {
    public DeviceEntry[] slots = new DeviceEntry[8];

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
          return;
        }
        DeviceEntry[] theirs = other.slots;
        if (theirs[idx] != null) {
          mine[idx] = theirs[idx].copy();
        } else {
          mine[idx] = null;
        }
        idx++;
      }
    }
  }
}
