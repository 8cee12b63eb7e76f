/*
 * Converts numbers between byte arrays, hex text and signed or unsigned decimal strings. Reads and
 * writes use little-endian order at a caller-given offset. Each write returns the offset just past
 * its bytes, so calls can be chained to fill a buffer. The string helpers use BigInteger to shift
 * a decimal value between its signed and unsigned two's-complement readings for a given bit width,
 * which lets parseWrappedLong and longToUnsignedString handle unsigned 64-bit values in a long.
 */
package app.util;

import java.math.BigInteger;

public class NumericCodec {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase digits per byte, high nibble first: {0x0A, 0xFF} gives 0AFF. A null array
     * throws.
     */
    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Stores the low byte first, so 0x01020304 is written as 04 03 02 01. Four bytes must fit from
     * offset.
     */
    public static int writeInt(final int value, byte[] bytes, int offset){
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return offset + 4;
    }


    public static int readInt(byte data[], int offset) {
        int value = 0;
        for (int i = offset + 3; i >= offset; i--) {
            // Reads from the highest address down, so data[offset] ends up in the lowest eight
            // bits.
            value = (value << 8) & 0xffffff00 | (data[i] & 0xff);
        }
        return value;
    }

    public static int writeShort(final short value, byte[] bytes, int offset){
        for (int i = 0; i < 2; i++) {
            bytes[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return offset + 2;
    }


    public static short readShort(byte data[], int offset) {
        short value = 0;
        for (int i = offset + 1; i >= offset; i--) {
            // The cast to short keeps the sign, so bytes FF FF read as -1.
            value = (short) ((value << 8) & 0xff00 | (data[i] & 0xff));
        }
        return value;
    }

    public static int writeLong(final long value, byte[] bytes, int offset){
        for (int i = 0; i < 8; i++) {
            bytes[offset + i] = (byte) ((value >> (8 * i)) & 0xffL);
        }
        return offset + 8;
    }


    public static long readLong(byte data[], int offset) {
        long value = 0;
        for (int i = offset + 7; i >= offset; i--) {
            value = (value << 8) & 0xffffffffffffff00L | (data[i] & 0xFFL);
        }
        return value;
    }


    /**
     * Accepts decimals up to 2^64-1 by wrapping values above Long.MAX_VALUE to their negative
     * form, so 18446744073709551615 parses as -1. Null or empty gives 0. Text that is not a
     * number, or is below Long.MIN_VALUE, throws NumberFormatException.
     */
    public static long parseWrappedLong(String val){
        if (val == null || val.equals("")) return 0;
        if (isOutOfRange(val, 64)) {
            val = toSignedString(val, 64);
        }
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            throw e;
        }
    }

    /**
     * Negative values are shown as unsigned, so -1 becomes 18446744073709551615.
     */
    public static String longToUnsignedString(long val){
        String st = Long.toString(val);
        if (val < 0) {
            st = toUnsignedString(st, 64);
        }
        return st;
    }


    /**
     * True when value lies outside the signed range of the width, e.g. 128 for 8 bits. Zero, and
     * any width other than 8, 16, 32 or 64, gives false.
     */
    public static boolean isOutOfRange(String value, int bits){
        BigInteger bi = new BigInteger(value);
        if(bi.compareTo(BigInteger.ZERO) == 0) return false;

        if (bi.compareTo(BigInteger.ZERO) > 0)
        {
            String maxposvalue = null;
            switch (bits)
            {
                case 8:
                    maxposvalue = Byte.toString(Byte.MAX_VALUE);
                    break;
                case 16:
                    maxposvalue = Short.toString(Short.MAX_VALUE);
                    break;
                case 32:
                    maxposvalue = Integer.toString(Integer.MAX_VALUE);
                    break;
                case 64:
                    maxposvalue = Long.toString(Long.MAX_VALUE);
                    break;
            }
            if (maxposvalue == null)
                return false; // unsupported bit size
            return (bi.compareTo(new BigInteger(maxposvalue)) > 0);
        }
        else
        {
            String minnegvalue = null;
            switch (bits)
            {
                case 8:
                    minnegvalue = Byte.toString(Byte.MIN_VALUE);
                    break;
                case 16:
                    minnegvalue = Short.toString(Short.MIN_VALUE);
                    break;
                case 32:
                    minnegvalue = Integer.toString(Integer.MIN_VALUE);
                    break;
                case 64:
                    minnegvalue = Long.toString(Long.MIN_VALUE);
                    break;
            }
            if (minnegvalue == null)
                return false; // unsupported bit size
            return (bi.compareTo(new BigInteger(minnegvalue)) < 0);
        }
    }

    /**
     * Adds 2^bits to negative values: -1 with 16 bits gives 65535.
     */
    public static String toUnsignedString(String value, int bits) {
        BigInteger bi = new BigInteger(value);
        String unsign;
        if (bi.compareTo(BigInteger.ZERO) < 0)
        {
            unsign = bi.add(BigInteger.ONE.shiftLeft(bits)).toString();
        }
        else
        {
            unsign = bi.toString();
        }
        return unsign;
    }


    /**
     * Subtracts 2^bits from every positive value, so callers check isOutOfRange first: 65535 with
     * 16 bits gives -1, while 5 would give -65531.
     */
    public static String toSignedString(String value, int bits) {
        BigInteger bi = new BigInteger(value);
        if (bi.compareTo(BigInteger.ZERO) > 0)
        {
            bi = bi.subtract(BigInteger.ONE.shiftLeft(bits));
        }
        return bi.toString();
    }

    /**
     * FF gives 255; text that is not valid hex gives "".
     */
    public static String hexToDecimal(String hex){
        if(hex == null || hex.equals("")) return "";
        BigInteger bigip = null;
        try{
            bigip = new BigInteger(hex, 16);
        }
        catch(NullPointerException e){
            return "";
        }
        catch(NumberFormatException e){
            return "";
        }
        return bigip.toString();
    }
}
