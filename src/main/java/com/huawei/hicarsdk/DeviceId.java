/*
 * Derives this head unit's device ID by hashing the model ID joined with the Bluetooth address,
 * colons removed, and writing the digest as upper-case hex. The ID and model ID live in static
 * fields shared across the process, so setDeviceId must run before getDeviceId or getModeId, which
 * return null until then. The two validators check format separately; setDeviceId does not call
 * them.
 */
package com.huawei.hicarsdk;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 本设备的标识
 */
class DeviceId {
    /**
     * Fallback used when no digest can be made; at 64 characters it matches the length of a
     * SHA-256 hex digest.
     */
    private static final String DEFAULT_DEVICE_ID =
        "0123456789012345678901234567891201234567890123456789012345678912";

    private static final int MODE_ID_LEN = 6;

    private static final int SUB_MODE_ID_LEN = 2;

    private static final String TAG = "DeviceId";

    // 车机型号ID
    private static String mModeId;

    // 本设备的ID
    private static String mDeviceId;

    private DeviceId() {
    }

    /**
     * isModeIdValid
     *
     * @param modeId modeId
     * @return boolean
     */
    public static boolean isModeIdValid(String modeId) {
        // A valid model ID has exactly 8 characters (6 + 2); Util.isHexString then decides on the
        // content.
        if (modeId == null || modeId.length() != MODE_ID_LEN + SUB_MODE_ID_LEN) {
            return false;
        }
        return Util.isHexString(modeId);
    }

    /**
     * isBrMacValid
     *
     * @param brMac brMac
     * @return boolean
     */
    public static boolean isBrMacValid(String brMac) {
        if (brMac == null || brMac.length() == 0) {
            return false;
        }
        // Requires six pairs of upper-case hex digits joined by colons, so lower-case input fails.
        return brMac.matches("([A-F0-9]{2}[:]){5}[A-F0-9]{2}");
    }

    /**
     * setDeviceId
     *
     * @param modeId modeId
     * @param brMac  brMac
     */
    public static void setDeviceId(String modeId, String brMac) {
        // brMac must be non-null because replace is called on it; the model ID is stored before
        // hashing, so getModeId reflects it even when the digest fails.
        HwLog.d(TAG, "getDeviceID");
        mModeId = modeId;
        String infos = mModeId;
        infos += brMac.replace(":", "");
        String devID;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA256");
            digest.update(infos.getBytes(Charset.forName("UTF-8")));
            devID = byte2HexFormatted(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            HwLog.e(TAG, "MessageDigest throw Exception!");
            devID = DEFAULT_DEVICE_ID;
        }
        HwLog.d(TAG, "DeviceID length:" + devID.length());
        mDeviceId = devID;
    }

    /**
     * getDeviceId
     *
     * @return String
     */
    public static String getDeviceId() {
        return mDeviceId;
    }

    /**
     * getModeId
     *
     * @return String
     */
    public static String getModeId() {
        return mModeId;
    }

    /**
     * 将字节转换成16进制格式
     *
     * @param bytes bytes
     * @return String
     */
    private static String byte2HexFormatted(byte[] bytes) {
        // Masking with 0xff maps each byte to 0..255, so -1 becomes "ff"; one-digit values get a
        // leading 0 (10 gives "0a"), and a 32-byte digest yields 64 upper-case characters.
        StringBuilder result = new StringBuilder(0);
        for (byte temp : bytes) {
            String tempHex = Integer.toHexString(temp & 0xff);
            if (tempHex.length() == 1) {
                result.append("0");
            }
            result.append(tempHex);
        }
        return result.toString().toUpperCase(Locale.ENGLISH);
    }
}
