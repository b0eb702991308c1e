/*
 * Keeps a persistent set of Bluetooth MAC strings that can be added, removed and looked up. The
 * set is stored under one preference key as a JSON object whose array holds the MACs, encrypted
 * with AesUtils. Every operation reloads and decrypts the set, and each change rewrites the whole
 * encrypted string. The singleton's constructor builds the AES key, so encryption depends on the
 * car config being available when getInstance first runs.
 */
package com.huawei.hicarsdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hicarsdk.hiview.HwLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hi Car支持列表类
 */
class HiCarSupportAdapter {
    private static final String TAG = "HiCarSupportAdapter ";

    private static final String STORAGE_KEY = "device_support_list";

    private static final String JSON_KEY = "deviceMac";

    private static final int INIT_SIZE = 3;

    /**
     * Created lazily under the class lock in getInstance and never cleared.
     */
    private static HiCarSupportAdapter sInstance;

    private HiCarSupportAdapter() {
        AesUtils.initSecretKey();
    }

    public static synchronized HiCarSupportAdapter getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        sInstance = new HiCarSupportAdapter();
        return sInstance;
    }

    protected void saveDeviceMac(String bluetoothMac) {
        if (TextUtils.isEmpty(bluetoothMac)) {
            HwLog.warn(TAG, "bluetoothMac is null");
            return;
        }

        HwLog.info(TAG, "saveDeviceMac");
        Set<String> deviceMacSet = getDeviceMac();
        // Adding a MAC that is already present leaves the set unchanged, but the store is still
        // rewritten.
        deviceMacSet.add(bluetoothMac);

        JSONObject macJson = new JSONObject();
        // The set is serialized to a JSON array under deviceMac before the whole object is
        // encrypted.
        macJson.put(JSON_KEY, JSONArray.parseArray(JSON.toJSONString(deviceMacSet)));
        String encryString = AesUtils.encrypt(macJson.toJSONString());

        // If no key is set or encryption fails, the empty string is stored and replaces the
        // previous list.
        PreferenceUtil.getInstance().putString(STORAGE_KEY, encryString);
    }

    protected void removeDeviceMac(String bluetoothMac) {
        if (TextUtils.isEmpty(bluetoothMac)) {
            HwLog.warn(TAG, "bluetoothMac is null");
            return;
        }

        Set<String> deviceMacSet = getDeviceMac();
        if (!deviceMacSet.contains(bluetoothMac)) {
            // A MAC that is not in the set returns without rewriting the store.
            return;
        }

        deviceMacSet.remove(bluetoothMac);
        JSONObject macJson = new JSONObject();
        macJson.put(JSON_KEY, JSONArray.parseArray(JSON.toJSONString(deviceMacSet)));
        String encryString = AesUtils.encrypt(macJson.toJSONString());

        PreferenceUtil.getInstance().putString(STORAGE_KEY, encryString);
    }

    protected boolean isMacExist(String bluetoothMac) {
        Set<String> deviceMacSet = getDeviceMac();
        if (isSetEmpty(deviceMacSet)) {
            HwLog.warn(TAG, "device mac is not exist");
            return false;
        }
        return deviceMacSet.contains(bluetoothMac);
    }

    private Set<String> getDeviceMac() {
        HwLog.info(TAG, "getDeviceMac");
        Set<String> deviceMacSet = new HashSet<>(INIT_SIZE);
        String decryptString = AesUtils.decrypt(PreferenceUtil.getInstance().getString(STORAGE_KEY, AesUtils.EMPTY_STRING));
        // An empty result, caused for example by a missing key or a decryption failure, yields an
        // empty set.
        if (TextUtils.isEmpty(decryptString)) {
            return deviceMacSet;
        }

        JSONObject macJson = JSONObject.parseObject(decryptString);
        // Expects the deviceMac array written by saveDeviceMac and removeDeviceMac.
        List<String> macList = macJson.getJSONArray(JSON_KEY).toJavaList(String.class);
        deviceMacSet.addAll(macList);
        return deviceMacSet;
    }

    private boolean isSetEmpty(Set<String> set) {
        return set != null ? set.isEmpty() : true;
    }
}
