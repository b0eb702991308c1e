package com.huawei.authagent.service.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Byte, text and list helpers.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * UTF-8 bytes of the text; null gives an empty array.
     */
    public static byte[] stringToBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The UTF-8 text of the bytes, or null for null.
     */
    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The first array followed by the first len bytes of the second.
     */
    public static byte[] byteMerger(byte[] first, byte[] second, int len) {
        byte[] merged = new byte[first.length + len];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, len);
        return merged;
    }
}
