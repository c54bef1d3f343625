/*
 * Static helpers that turn int, short and float values into 4- or 2-byte arrays and back, in
 * little- or big-endian order. Others pad or convert strings using the platform default charset,
 * reverse and print arrays, and check round trips. Each method is self-contained. The LE and BE
 * variants differ only in which end index receives the low byte.
 */
package com.nd.analytics.core;

/**
 * 字节工具类，充斥着位运算
 */
public class ByteUtils {
    /** integer转byte array（小字节序） */
    public static byte[] intToBytesLE(int value) {
        byte[] b = new byte[4];
        // Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);
        return b;
    }

    /** integer转byte array（大字节序） */
    public static byte[] intToBytesBE(int value) {
        byte[] b = new byte[4];
        // High byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}. >> keeps the sign, but &
        // 0xff drops those bits.
        b[3] = (byte) (value & 0xff);
        b[2] = (byte) (value >> 8 & 0xff);
        b[1] = (byte) (value >> 16 & 0xff);
        b[0] = (byte) (value >> 24 & 0xff);
        return b;
    }

    /** short 转byte array（小字节序） */
    public static byte[] shortToBytesLE(short value) {
        byte[] b = new byte[2];
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        return b;
    }

    /** short 转byte array（大字节序） */
    public static byte[] shortToBytesBE(short value) {
        byte[] b = new byte[2];
        b[1] = (byte) (value & 0xff);
        b[0] = (byte) (value >> 8 & 0xff);
        return b;
    }

    /** float 转byte array（小字节序） */
    public static byte[] floatToBytesLE(float value) {
        // floatToRawIntBits keeps the exact bit pattern, NaN payload included. For example, 1.0f
        // becomes 0x3F800000 before byte splitting.
        int i = Float.floatToRawIntBits(value);
        return intToBytesLE(i);
    }

    /** float 转byte array（大字节序） */
    public static byte[] floatToBytesBE(float value) {
        int i = Float.floatToRawIntBits(value);
        return intToBytesBE(i);
    }

    /** 字符串右侧补空格至指定字节长度后转byte array */
    public static byte[] padString(String value, int len) {
        // Pads by encoded byte length, not char count, using the default charset. A string already
        // at or over len comes back unchanged, never truncated. For example, "ab" with len 4 gives
        // "ab  ".
        while (value.getBytes().length < len)
            value += " ";
        return value.getBytes();
    }

    /** byte array转字符串（每个字节一个字符） */
    public static String bytesToString(byte[] b) {
        StringBuffer buf = new StringBuffer("");
        // & 0xFF maps each byte to a char from 0 to 255, e.g. byte -1 becomes char 255. No charset
        // decoding happens.
        for (byte ch : b)
            buf.append((char) (ch & 0xFF));
        return buf.toString();
    }

    /** 字符串转byte array */
    public static byte[] stringToBytes(String str) {
        return str.getBytes();
    }

    /** byte array转integer（大字节序） */
    public static int bytesToIntBE(byte[] bArr) {
        int result = 0;
        for (int count = 0; count < 4; ++count) {
            // Negative bytes are lifted into 0..255 by adding 256. Multiplying by 256 after each
            // of the first three bytes moves them up one place. For example, {0, 0, 1, 2} gives 1
            // * 256 + 2 = 258. Only indices 0 to 3 are read, so a shorter array throws
            // ArrayIndexOutOfBoundsException.
            result += bArr[count] >= 0 ? bArr[count] : 256 + bArr[count];
            if (count < 3)
                result *= 256;
        }
        return result;
    }

    /** byte array转integer（小字节序） */
    public static int bytesToIntLE(byte[] bArr) {
        int result = 0;
        for (int count = 0; count < 4; ++count) {
            // Same accumulation as bytesToIntBE but reading index 3 down to 0, so {2, 1, 0, 0}
            // gives 258.
            result += bArr[3 - count] >= 0 ? bArr[3 - count] : 256 + bArr[3 - count];
            if (count < 3)
                result *= 256;
        }
        return result;
    }

    /** byte array转short（大字节序） */
    public static short bytesToShortBE(byte[] bArr) {
        int result = 0;
        result += bArr[0] >= 0 ? bArr[0] : 256 + bArr[0];
        result *= 256;
        result += bArr[1] >= 0 ? bArr[1] : 256 + bArr[1];
        // The cast keeps the low 16 bits: {0xFF, 0xFF} accumulates to 65535 and becomes -1.
        return (short) result;
    }

    /** byte array转short（小字节序） */
    public static short bytesToShortLE(byte[] bArr) {
        int result = 0;
        result += bArr[1] >= 0 ? bArr[1] : 256 + bArr[1];
        result *= 256;
        result += bArr[0] >= 0 ? bArr[0] : 256 + bArr[0];
        return (short) result;
    }

    /** byte array转float（大字节序） */
    public static float bytesToFloatBE(byte[] arr) {
        int accum = 0;
        // Builds high byte first, shifting left 8 after each of the first three. & 0xFF stops sign
        // extension from a negative byte.
        accum |= (arr[0] & 0xFF) << 8;
        accum = (accum | (arr[1] & 0xFF)) << 8;
        accum = (accum | (arr[2] & 0xFF)) << 8;
        accum = accum | (arr[3] & 0xFF);
        return Float.intBitsToFloat(accum);
    }

    /** byte array转float（小字节序） */
    public static float bytesToFloatLE(byte[] arr) {
        int accum = 0;
        // Mirror of bytesToFloatBE, starting from index 3 so index 0 ends up as the lowest byte.
        accum |= (arr[3] & 0xFF) << 8;
        accum = (accum | (arr[2] & 0xFF)) << 8;
        accum = (accum | (arr[1] & 0xFF)) << 8;
        accum = accum | (arr[0] & 0xFF);
        return Float.intBitsToFloat(accum);
    }

    /** 反转byte array */
    public static byte[] reverseBytes(byte[] b) {
        int size = b.length;
        byte[] bR = new byte[size];

        // Fills a new array, leaving the input untouched; an empty array gives an empty array.
        for (int iCounter = 0; iCounter < size; iCounter++)
            bR[size - iCounter - 1] = b[iCounter];
        return bR;
    }

    /** 打印byte array用于测试 */
    public static void printBytes(byte[] b) {
        int size = b.length;
        for (int iCounter = 0; iCounter < size; iCounter++)
            System.out.print(b[iCounter] + " ");
        System.out.println("");
    }

    /** 字符串化byte array */
    public static String buildBytesString(byte[] b) {
        int size = b.length;
        String result = "";
        for (int iCounter = 0; iCounter < size; iCounter++)
            result += b[iCounter] + " ";
        return result;
    }

    /** 结构化integer转换测试 */
    public static int roundTripInt(int value) {
        // Little-endian encode then decode. For example, -1 becomes {-1, -1, -1, -1}, and the int
        // arithmetic wraps back to -1.
        return ByteUtils.bytesToIntLE(intToBytesLE(value));
    }

    /** 结构化short转换测试 */
    public static short roundTripShort(short value) {
        return ByteUtils.bytesToShortLE(shortToBytesLE(value));
    }

    /** 结构化float转换测试 */
    public static float roundTripFloat(float value) {
        // Raw bits pass through unchanged, so compare results with floatToRawIntBits rather than
        // ==, since NaN never equals itself.
        return ByteUtils.bytesToFloatLE(floatToBytesLE(value));
    }

    /** integer按字节掩码转byte array（大字节序） */
    public static byte[] intToBytesMasked(int value) {
        // Produces the same bytes as intToBytesBE. Masking before the shift and the byte cast both
        // keep just 8 bits, so 0x80000000 gives {-128, 0, 0, 0}.
        byte[] b = new byte[4];

        b[3] = (byte) (value & 0xFF);
        b[2] = (byte) ((value & 0xFF00) >> 8);
        b[1] = (byte) ((value & 0xFF0000) >> 16);
        b[0] = (byte) ((value & 0xFF000000) >> 24);
        return b;
    }

}
