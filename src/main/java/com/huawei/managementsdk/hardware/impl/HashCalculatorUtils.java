package com.huawei.managementsdk.hardware.impl;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Management SDK HashCalculatorUtils.
 *
 */
public class HashCalculatorUtils {
    /**
     * TAG
     */
    private static final String TAG = "HashCalculatorUtils ";

    /**
     * BITS_FIFTEEN
     */
    private static final int BITS_FIFTEEN = 15;

    /**
     * RIGHT_MOVE_FOUR_BITS
     */
    private static final int RIGHT_MOVE_FOUR_BITS = 4;

    /**
     * BUFFER_SIZE
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * HEX_CHARS
     */
    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F'};

    /**
     * constructor for HashCalculatorUtils
     */
    private HashCalculatorUtils() {
    }

    /**
     * Calculate the hash value of the signature digest.
     *
     * @param textSignature signature text.
     * @return Hash value.
     */
    public static String hashSignatureText(String textSignature) {
        // Null or empty text returns "" rather than the hash of an empty input.
        if (TextUtils.isEmpty(textSignature)) {
            return "";
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "hashCalculator NoSuchAlgorithmException fail");
            return "";
        }
        if (messageDigest == null) {
            LogUtils.w(TAG, "getSignatureTextHash fail, mMessageDigest null");
            return "";
        }
        // The bytes depend on the default charset, which is UTF-8 on Android. A peer hashing the
        // same text in another charset gets a different digest for non-ASCII fields.
        messageDigest.update(textSignature.getBytes(Charset.defaultCharset()));
        byte[] digest = messageDigest.digest();
        messageDigest.reset();

        // SHA-256 yields 32 bytes, which become 64 uppercase hex characters.
        return bufferToHex(digest, 0, digest.length);
    }

    /**
     * Convert the binary object list to the hexadecimal result.
     *
     * @param byteArr The object list needs to be converted.
     * @param offset value start index
     * @param length The data length.
     * @return The converted result is a string.
     */
    private static String bufferToHex(byte[] byteArr, int offset, int length) {
        // 2048 is only the initial capacity; a SHA-256 digest needs 64 characters.
        final StringBuilder buf = new StringBuilder(BUFFER_SIZE);
        for (int i = offset; i < offset + length; i++) {
            appendHexPair(byteArr[i], buf);
        }
        return buf.toString();
    }

    /**
     * AppendHexPair
     *
     * @param value byte
     * @param buf StringBuilder
     */
    private static void appendHexPair(byte value, final StringBuilder buf) {
        // The byte widens to an int with sign extension, and the mask keeps only the high nibble.
        // For example, 0xAB (-85) gives 'A' here and 'B' below.
        char charHi = HEX_CHARS[(value >>> RIGHT_MOVE_FOUR_BITS) & BITS_FIFTEEN];
        char charLo = HEX_CHARS[value & BITS_FIFTEEN];
        buf.append(charHi);
        buf.append(charLo);
    }
}
