package com.huawei.managementsdk.datasocket.tools;

import com.huawei.managementsdk.common.LogUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Management SDK MsgCryptTool.
 *
 */
public class MsgCryptTool {
    /**
     * TAG
     */
    private static final String TAG = "MsgCryptUtils ";

    /**
     * Message Crypt Transformation.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * session key length.
     */
    private static final int SESSION_KEY_LENGTH = 16;

    /**
     * Local encryption transmission parameters.
     */
    private byte[] mLocalIvs;

    /**
     * Message encryption transmission parameters.
     */
    private byte[] mMsgIvs;

    /**
     * session key.
     */
    private byte[] mSessionKey = new byte[SESSION_KEY_LENGTH];

    /**
     * Security key.
     */
    private SecretKeySpec mSecretKeySpec;

    /**
     * GCM tag length.
     */
    private static final int GCM_TAG_LENGTH = 16;

    /**
     * Message head iv length
     */
    private static final int MSG_HEAD_IV_LENGTH = 12;

    /**
     * GCM tag length for bits.
     */
    private static final int GCM_TAG_LENGTH_BITS = GCM_TAG_LENGTH * 8;

    /**
     * constructor for MsgCryptTool
     */
    public MsgCryptTool(byte [] bytes) {

        // A null key or a key of the wrong length returns early and leaves mSecretKeySpec null. A
        // valid key is copied into a private array.
        if (bytes == null || bytes.length != SESSION_KEY_LENGTH) {
            return;
        }

        System.arraycopy(bytes, 0, mSessionKey, 0, SESSION_KEY_LENGTH);

        mSecretKeySpec = new SecretKeySpec(mSessionKey, "AES");
    }

    /**
     * encrypt message body.
     *
     * @param data message body data.
     * @return encryption result.
     */
    private byte[] encrypt(byte[] data) {
        if (data == null || mSessionKey == null) {
            LogUtils.w(TAG, "data or session is null");
            // Every failure path returns a 16-byte zero array rather than null.
            return new byte[GCM_TAG_LENGTH];
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider generates a fresh IV for each encryption. It is
            // read back straight after init because the receiver needs it to decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);

            mLocalIvs = cipher.getIV();
            // GCM output is the ciphertext followed by the 16-byte tag, so its length is
            // data.length + 16.
            return cipher.doFinal(data);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.e(TAG, "encrypt error");
        }

        return new byte[GCM_TAG_LENGTH];
    }

    /**
     * decrypt message body.
     *
     * @param data message body data.
     * @return decryption result.
     */
    private byte[] decrypt(byte[] data) {
        if (data == null || mSessionKey == null || mMsgIvs == null) {
            LogUtils.w(TAG, "data or session or iv is null");
            return new byte[0];
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length must match the sender's. A tag mismatch throws
            // AEADBadTagException, a BadPaddingException, which is caught below and turned into an
            // empty result.
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, mMsgIvs);

            cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, spec);

            return cipher.doFinal(data);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException| BadPaddingException
                | IllegalBlockSizeException e) {
            LogUtils.e(TAG, "decrypt error");
        }

        return new byte[0];
    }

    /**
     * pack message data and return.
     *
     * @param body message body data.
     * @return Message encryption result.
     */
    public byte[] packMsgData(byte[] body) {

        byte[] encrypt = encrypt(body);
        if (encrypt == null || mLocalIvs == null) {
            LogUtils.w(TAG, "iv is null");
            return new byte[GCM_TAG_LENGTH];
        }

        // The wire format is a 12-byte IV followed by the ciphertext and tag. For example, a
        // 20-byte body gives 12 + 20 + 16 = 48 bytes.
        byte[] sendData = new byte[encrypt.length + MSG_HEAD_IV_LENGTH];

        // Only the first 12 bytes of the IV are copied, which relies on the provider's GCM IV
        // being 12 bytes long.
        System.arraycopy(mLocalIvs, 0, sendData, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(encrypt, 0, sendData, MSG_HEAD_IV_LENGTH, encrypt.length);

        return sendData;
    }

    /**
     * unpack message data and return.
     *
     * @param msg message data.
     * @return message body result.
     */
    public byte[] unPackMsgData(byte[] msg) {
        // The minimum is 28 bytes: a 12-byte IV plus a 16-byte tag, which is the size for an empty
        // plaintext.
        if (msg == null || msg.length < (MSG_HEAD_IV_LENGTH + GCM_TAG_LENGTH)) {
            LogUtils.w(TAG, "msg is not enough");
            return new byte[0];
        }

        byte[] ivs = new byte[MSG_HEAD_IV_LENGTH];
        byte[] ctrs = new byte[msg.length - MSG_HEAD_IV_LENGTH];
        System.arraycopy(msg, 0, ivs, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(msg, MSG_HEAD_IV_LENGTH, ctrs, 0, msg.length - MSG_HEAD_IV_LENGTH);

        // decrypt reads the IV from this field, so the field must be set before decrypt is called.
        mMsgIvs = ivs;

        return decrypt(ctrs);
    }
}
