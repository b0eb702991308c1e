/*
 * Keeps a process-wide table from each trusted phone's raw device ID to a TrustPhoneInfo built
 * around the SHA-256 hex hash of that ID. getPhoneInfo rebuilds the table from a list of
 * DeviceInfo, and the other methods look entries up by raw ID or by stored phone ID, or remove
 * them. Every method that touches the table takes LOCK, so a clear-and-refill is seen as one step
 * even though the map is also concurrent.
 */
package com.huawei.hicarsdk;

import com.huawei.authagent.data.DeviceInfo;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DeviceIdManager {
    private static final String TAG = "DeviceIdManager";

    /**
     * Makes compound steps atomic, such as scan-then-remove and clear-then-refill, which the
     * concurrent map alone would not.
     */
    private static final Object LOCK = new Object();

    private static Map<String, TrustPhoneInfo> mPhonesInfos = new ConcurrentHashMap<>(0);

    private DeviceIdManager() {
    }

    /**
     * getDeviceId
     *
     * @param phoneId phoneId
     * @return String
     */
    public static String getDeviceId(String phoneId) {
        if (phoneId == null) {
            return null;
        }
        synchronized (LOCK) {
            // Linear scan returning the raw device ID key of the first entry whose phone ID equals
            // the argument; null if none matches.
            Iterator<Map.Entry<String, TrustPhoneInfo>> entries = mPhonesInfos.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, TrustPhoneInfo> entry = entries.next();
                if (phoneId.equals(entry.getValue().getPhoneId())) {
                    return entry.getKey();
                }
            }
        }
        HwLog.e(TAG, "not find device id");
        return null;
    }

    /**
     * getDeviceIdKey 用于查找key 如果找不到则直接生成一个key
     *
     * @param deviceKey deviceKey
     * @return String
     */
    public static String getDeviceIdKey(String deviceKey) {
        if (deviceKey == null) {
            return null;
        }
        synchronized (LOCK) {
            // If found, returns the stored phone ID. If not, the hash is computed and returned but
            // not added, so getDeviceId on that hash still finds nothing until getPhoneInfo adds
            // the device.
            TrustPhoneInfo find = mPhonesInfos.get(deviceKey);
            if (find != null) {
                return find.getPhoneId();
            }
            HwLog.i(TAG, "not find key create one");
            return createDeviceIdKey(deviceKey);
        }
    }

    /**
     * removeDeviceId
     *
     * @param phoneId phoneId
     */
    public static void removeDeviceId(String phoneId) {
        if (phoneId == null) {
            return;
        }
        synchronized (LOCK) {
            Iterator<Map.Entry<String, TrustPhoneInfo>> entries = mPhonesInfos.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, TrustPhoneInfo> entry = entries.next();
                if (phoneId.equals(entry.getValue().getPhoneId())) {
                    // Removes only the first match and returns at once, so the iterator is not
                    // used after the map changes.
                    mPhonesInfos.remove(entry.getKey());
                    return;
                }
            }
        }
        HwLog.e(TAG, "not find remove device id");
    }

    /**
     * clearMap
     */
    public static void clearMap() {
        synchronized (LOCK) {
            mPhonesInfos.clear();
        }
    }

    /**
     * getPhoneInfo 会清空并重建键值对
     *
     * @param phoneInfos phoneInfos
     * @return List<TrustPhoneInfo>
     */
    public static List<TrustPhoneInfo> getPhoneInfo(List<DeviceInfo> phoneInfos) {
        List<TrustPhoneInfo> phoneInfoList = new ArrayList<>(0);
        // A null or empty list returns an empty result and leaves the current table untouched;
        // only a non-empty list clears it.
        if (phoneInfos == null || phoneInfos.size() == 0) {
            HwLog.e(TAG, "trustDeviceLists is invalid");
            return phoneInfoList;
        }
        synchronized (LOCK) {
            mPhonesInfos.clear();
            for (DeviceInfo trustDevice : phoneInfos) {
                String deviceId = trustDevice.getDeviceId();
                // Entries with a null or empty device ID are skipped, as are those whose hash
                // could not be made.
                if (deviceId == null || deviceId.length() == 0) {
                    continue;
                }
                String keyId = createDeviceIdKey(deviceId);
                if (keyId != null) {
                    TrustPhoneInfo tempInfo = new TrustPhoneInfo(keyId, trustDevice.getDeviceName(),
                        trustDevice.getDeviceMac(), trustDevice.getSaveTime());
                    // Keyed by raw device ID: if the list holds one ID twice, the later entry
                    // replaces the earlier in the table, yet both appear in the returned list.
                    mPhonesInfos.put(deviceId, tempInfo);
                    phoneInfoList.add(tempInfo);
                }
            }
        }
        return phoneInfoList;
    }

    /**
     * Returns the upper-case 64-character SHA-256 hex of the ID's UTF-8 bytes, or null if the
     * algorithm is unavailable; deviceId must be non-null, which both callers check first.
     */
    private static String createDeviceIdKey(String deviceId) {
        MessageDigest digest;
        String keyId;
        try {
            digest = MessageDigest.getInstance("SHA256");
            digest.update(deviceId.getBytes(Charset.forName("UTF-8")));
            keyId = byte2HexFormatted(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            HwLog.e(TAG, "MessageDigest throw Exception!");
            keyId = null;
        }
        return keyId;
    }

    /**
     * 将字节转换成16进制格式
     *
     * @param bytes bytes
     * @return String
     */
    private static String byte2HexFormatted(byte[] bytes) {
        // Same conversion as in DeviceId: mask each byte to 0..255, pad single digits with 0, then
        // upper-case.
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
