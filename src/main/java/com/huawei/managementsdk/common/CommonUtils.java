package com.huawei.managementsdk.common;

import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Provides common utils.
 *
 */
public class CommonUtils {
    /**
     * Utf-8 charset.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int INVALID_VALUE = -1;
    private static final String TAG = "CommonUtils ";
    private static final int BYTE_MASK = 0x00FF;
    private static final int INTEGER_BYTE = 4;
    private static final int BYTE_BIT = 8;

    private CommonUtils() {
    }

    /**
     * Convert bytes to string.
     *
     * @param bytes the bytes need to convert.
     * @return the string converted from bytes.
     */
    public static String bytesToString(byte[] bytes) {
        // Null input gives "" instead of throwing. The result is interned.
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, UTF_8.name()).intern();
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "bytesToString: UnsupportedEncodingException");
            return "";
        }
    }

    /**
     * Convert string to bytes.
     *
     * @param string the string need to convert.
     * @return the bytes converted from string.
     */
    public static byte[] stringToBytes(final String string) {
        // Null and empty strings both yield an empty array.
        if (string == null || string.isEmpty()) {
            return new byte[0];
        }
        return string.getBytes(UTF_8);
    }

    /**
     * Convert int to four bytes.
     *
     * @param i the int need to convert.
     * @return the bytes converted from int value.
     */
    public static byte[] intToFourByte(int i) {
        // Little-endian: index 0 holds the lowest byte. For example, 0x01020304 gives {0x04, 0x03,
        // 0x02, 0x01}.
        byte[] data = new byte[INTEGER_BYTE];
        for (int offset = data.length - 1; offset >= 0; offset--) {
            data[offset] = (byte) ((i >> (offset * BYTE_BIT)) & BYTE_MASK);
        }
        return data;
    }

    /**
     * Convert four byte to int.
     *
     * @param data the four byte data need to convert.
     * @return the int value conveted from four byte.
     */
    public static int fourByteToInt(byte[] data) {
        // Any length other than 4 returns -1. {0xFF, 0xFF, 0xFF, 0xFF} also decodes to -1.
        if (data == null || data.length != INTEGER_BYTE) {
            LogUtils.w(TAG, "invalid value");
            return INVALID_VALUE;
        }

        int i = 0;
        for (int offset = data.length - 1; offset >= 0; offset--) {
            int shift = offset * BYTE_BIT;
            // Masking with 0xFF stops sign extension of negative bytes. For example, (byte) 0x80
            // adds 0x80 << shift, not a negative value.
            i += (data[offset] & BYTE_MASK) << shift;
        }
        return i;
    }

    /**
     * Merge two bytes.
     *
     * @param bt1 byte array 1.
     * @param bt2 byte array 2.
     * @param offset offset of bt2
     * @return two byte merged.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2, int offset) {
        // offset is the number of bytes taken from the start of bt2, not a position. For example,
        // bt1 of 3 bytes with offset 2 gives 5 bytes. This throws if offset exceeds bt2.length or
        // either array is null.
        byte[] bt3 = new byte[bt1.length + offset];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, offset);
        return bt3;
    }

    /**
     * get file size with unit
     *
     * @param size file or directory size
     * @return the size of file
     */
    public static String formatFileSize(long size) {
        float formatSize = size;
        String unit = ManagementConstant.UNIT_B;

        // A unit step happens above 900, not 1024, so the number stays under four digits. For
        // example, 1000 gives "0.98KB" and 900 gives "900.00B". PB is the largest unit, and
        // negative sizes stay in B.
        if (formatSize > ManagementConstant.COMPARE_VOLUME) {
            unit = ManagementConstant.UNIT_KB;
            formatSize = formatSize / ManagementConstant.UNIT_VALUE;
        }
        if (formatSize > ManagementConstant.COMPARE_VOLUME) {
            unit = ManagementConstant.UNIT_MB;
            formatSize = formatSize / ManagementConstant.UNIT_VALUE;
        }
        if (formatSize > ManagementConstant.COMPARE_VOLUME) {
            unit = ManagementConstant.UNIT_GB;
            formatSize = formatSize / ManagementConstant.UNIT_VALUE;
        }
        if (formatSize > ManagementConstant.COMPARE_VOLUME) {
            unit = ManagementConstant.UNIT_TB;
            formatSize = formatSize / ManagementConstant.UNIT_VALUE;
        }
        if (formatSize > ManagementConstant.COMPARE_VOLUME) {
            unit = ManagementConstant.UNIT_PB;
            formatSize = formatSize / ManagementConstant.UNIT_VALUE;
        }

        String value;
        if (formatSize < ManagementConstant.ONE) {
            value = String.format(Locale.ENGLISH, ManagementConstant.TWO_DIGIT_FORMAT, formatSize);
        }
        else if (formatSize < ManagementConstant.TEN) {
            value = String.format(Locale.ENGLISH, ManagementConstant.TWO_DIGIT_FORMAT, formatSize);
        }
        else if (formatSize < ManagementConstant.ONE_HUNDRED) {
            value = String.format(Locale.ENGLISH, ManagementConstant.TWO_DIGIT_FORMAT, formatSize);
        }
        else {
            value = String.format(Locale.ENGLISH, ManagementConstant.TWO_DIGIT_FORMAT, formatSize);
        }

        return String.format(Locale.ENGLISH, ManagementConstant.TWO_STRING_FORMAT, value, unit);
    }
}
