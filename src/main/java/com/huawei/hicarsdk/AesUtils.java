/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text without line breaks. The key sits in a static field that initSecretKey
 * fills from the brMac value of the DmsdpAdapter car config. Until that key is set, and whenever a
 * cipher call fails, encrypt and decrypt return an empty string instead of throwing.
 */
package com.huawei.hicarsdk;

import android.text.TextUtils;
import android.util.Base64;

import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.common.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AesUtils {
    public static final String EMPTY_STRING = "";

    private static final int SESSION_KEY_LENGTH = 16;

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final String TAG = "AesUtils";

    /**
     * Null until initSecretKey succeeds, and shared by every encrypt and decrypt call.
     */
    private static SecretKeySpec sKeySpec;

    private AesUtils() {
    }

    protected static void initSecretKey() {
        CarConfig carConfig = DmsdpAdapter.getInstance().getCarConfig();
        if (carConfig == null) {
            HwLog.warn(TAG, "initSecretKey carConfig is null");
            // Returning early leaves sKeySpec unchanged, including any key built by an earlier
            // call.
            return;
        }

        if (TextUtils.isEmpty(carConfig.getBrMac())) {
            HwLog.warn(TAG, "initSecretKey brMac is null");
            return;
        }

        // The first 16 characters become the key bytes, so 16 ASCII characters give a 128-bit AES
        // key. brMac must hold at least 16 characters for substring.
        byte[] key = carConfig.getBrMac().substring(0, SESSION_KEY_LENGTH).getBytes(StandardCharsets.UTF_8);
        sKeySpec = new SecretKeySpec(key, "AES");
    }

    protected static String encrypt(String text) {
        if (sKeySpec == null) {
            return EMPTY_STRING;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
            // The text is encoded as UTF-8 before encryption, and the ciphertext is Base64-encoded
            // with NO_WRAP, matching the decoding in decrypt.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "encrypt failed");
            return EMPTY_STRING;
        }
    }

    protected static String decrypt(String cipherText) {
        if (sKeySpec == null) {
            return EMPTY_STRING;
        }

        // Expects the NO_WRAP Base64 that encrypt produces.
        byte[] encryptedData = Base64.decode(cipherText, Base64.NO_WRAP);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "decrypt failed");
            return EMPTY_STRING;
        }
    }
}
