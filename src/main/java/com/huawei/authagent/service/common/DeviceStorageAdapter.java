/*
 * Keeps the trusted-device list in memory and mirrors each change into one secure file through the
 * registered AuthCallbackMethods, as a JSON array with one object per DeviceInfo.
 * initTrustDeviceList needs the callbacks set first, or it finds nothing to read. recordDevice,
 * deleteDevice and resetDeviceInfoStatus each rewrite the whole file. Deletion also removes the
 * peer from HiChainAuthControl, and removeHiChainExtraDeviceId trims the peers HiChain holds
 * beyond the list. The list methods share the instance lock, while the link device and its deleted
 * flag are volatile and read without it.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The trusted devices, kept in a secure file through the car application's callbacks so they
 * survive a restart, and the device of the current link.
 */
public class DeviceStorageAdapter {
    private static final String TAG = "DeviceStorageAdapter ";

    /**
     * This name is passed to both readSecureFile and writeSecureFile; changing it leaves devices
     * saved under the old name unread.
     */
    private static final String TRUST_DEVICE_FILE = "auth_trust_device_list";

    private static final DeviceStorageAdapter INSTANCE = new DeviceStorageAdapter();

    /**
     * Guarded by the instance lock. getTrustDeviceList hands out a copy of the list, but the
     * DeviceInfo objects inside are shared, so a caller's setters change entries that the next
     * save writes.
     */
    private final List<DeviceInfo> mTrustDeviceList = new ArrayList<>();

    private volatile DeviceInfo mLinkDeviceInfo;

    private volatile boolean mIsDeleteLinkDevice;

    private DeviceStorageAdapter() {
    }

    public static DeviceStorageAdapter getInstance() {
        return INSTANCE;
    }

    public DeviceInfo getLinkDeviceInfo() {
        return mLinkDeviceInfo;
    }

    public void setLinkDeviceInfo(DeviceInfo linkDeviceInfo) {
        mLinkDeviceInfo = linkDeviceInfo;
        // A new link starts undeleted; deleteDevice sets the flag only when it removes the entry
        // whose id equals this device's id.
        mIsDeleteLinkDevice = false;
    }

    /**
     * Whether the device of the current link was deleted from the trusted list since it linked.
     */
    public boolean isDeleteLinkDevice() {
        return mIsDeleteLinkDevice;
    }

    /**
     * Reads the trusted list from the secure file; an unreadable file gives an empty list.
     */
    public synchronized void initTrustDeviceList() {
        // Cleared first, so no callbacks, a missing file or an empty file leaves an empty list
        // rather than the previous contents.
        mTrustDeviceList.clear();
        AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        byte[] content = callback == null ? null : callback.readSecureFile(TRUST_DEVICE_FILE);
        if (content == null || content.length == 0) {
            return;
        }
        try {
            JSONArray array = new JSONArray(CommonUtil.bytesToString(content));
            // Entries parsed before a JSONException stay in the list: an array whose third element
            // is not an object yields two devices.
            for (int i = 0; i < array.length(); i++) {
                mTrustDeviceList.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            LogUtils.e(TAG, "trust device file is damaged.");
        }
        LogUtils.i(TAG, "trust device size: " + mTrustDeviceList.size());
    }

    public synchronized List<DeviceInfo> getTrustDeviceList() {
        return new ArrayList<>(mTrustDeviceList);
    }

    /**
     * Adds the device to the trusted list, in place of an entry with the same device id.
     */
    public synchronized void recordDevice(DeviceInfo deviceInfo) {
        // Replacing by id keeps one entry per device id and moves the new entry to the end; two
        // devices with null ids also replace each other.
        removeById(deviceInfo.getDeviceId());
        mTrustDeviceList.add(deviceInfo);
        saveTrustDeviceList();
    }

    /**
     * Deletes the trusted device with this device id or MAC, here and in HiChain.
     *
     * @return false when no trusted device has it
     */
    public synchronized boolean deleteDevice(String idOrMac) {
        if (idOrMac == null) {
            return false;
        }
        DeviceInfo found = null;
        for (DeviceInfo info : mTrustDeviceList) {
            // The first entry in list order whose id or MAC equals the argument is the one
            // removed.
            if (idOrMac.equals(info.getDeviceId()) || idOrMac.equals(info.getDeviceMac())) {
                found = info;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        mTrustDeviceList.remove(found);
        saveTrustDeviceList();
        // HiChain gets the device id even when the match was by MAC.
        HiChainAuthControl.getInstance().deleteTrustPeer(found.getDeviceId());
        DeviceInfo link = mLinkDeviceInfo;
        if (link != null && found.getDeviceId() != null && found.getDeviceId().equals(link.getDeviceId())) {
            mIsDeleteLinkDevice = true;
        }
        return true;
    }

    /**
     * Removes from HiChain the peers it trusts that are not in the trusted list.
     */
    public synchronized void removeHiChainExtraDeviceId() {
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo == null) {
            return;
        }
        // Peers are listed under the car's device id, so nothing happens until CarInfoAdapter
        // holds a car info.
        List<String> peers = HiChainAuthControl.getInstance().getTrustPeerLists(carInfo.getDeviceId());
        if (CommonUtil.isListEmpty(peers)) {
            return;
        }
        for (String peer : peers) {
            boolean isTrusted = false;
            for (DeviceInfo info : mTrustDeviceList) {
                // Compares the peer with every entry without stopping early; the peer is kept when
                // any trusted device has its id.
                isTrusted |= peer.equals(info.getDeviceId());
            }
            if (!isTrusted) {
                LogUtils.i(TAG, "remove extra HiChain peer.");
                HiChainAuthControl.getInstance().deleteTrustPeer(peer);
            }
        }
    }

    /**
     * Marks every trusted device as not connected.
     */
    public synchronized void resetDeviceInfoStatus() {
        boolean isChanged = false;
        for (DeviceInfo info : mTrustDeviceList) {
            // Only an entry that was connected counts as a change, so the file is rewritten only
            // then; three entries with one connected give exactly one save.
            isChanged |= info.isConnected();
            info.setConnected(false);
        }
        if (isChanged) {
            saveTrustDeviceList();
        }
    }

    private void removeById(String deviceId) {
        Iterator<DeviceInfo> iterator = mTrustDeviceList.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next().getDeviceId();
            // Null-aware equality: a null id removes every entry whose id is null.
            if (id == null ? deviceId == null : id.equals(deviceId)) {
                iterator.remove();
            }
        }
    }

    private void saveTrustDeviceList() {
        AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        // Without callbacks the change lives only in memory and is lost at restart.
        if (callback == null) {
            LogUtils.w(TAG, "no callbacks, trust device list not saved.");
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (DeviceInfo info : mTrustDeviceList) {
                array.put(toJson(info));
            }
        } catch (JSONException ex) {
            LogUtils.e(TAG, "trans trust device fail.");
            return;
        }
        // an empty list is written too: the app's removeSecureFile keeps the file
        if (!callback.writeSecureFile(TRUST_DEVICE_FILE, CommonUtil.stringToBytes(array.toString()))) {
            LogUtils.w(TAG, "write trust device list fail.");
        }
    }

    private static JSONObject toJson(DeviceInfo info) throws JSONException {
        return new JSONObject().put("deviceId", info.getDeviceId())
            .put("devicename", info.getDeviceName()).put("mac", info.getDeviceMac())
            .put("save_time", info.getSaveTime()).put("has_pin", info.hasPin())
            .put("usb_connection", info.isUsbConnection()).put("summary", info.getSummary())
            .put("connected", info.isConnected());
    }

    private static DeviceInfo fromJson(JSONObject json) {
        DeviceInfo info = new DeviceInfo();
        // optString with a null fallback leaves a missing key as null; the long and boolean fields
        // fall back to 0 and false.
        info.setDeviceId(json.optString("deviceId", null));
        info.setDeviceName(json.optString("devicename", null));
        info.setDeviceMac(json.optString("mac", null));
        info.setSaveTime(json.optLong("save_time"));
        info.setHasPin(json.optBoolean("has_pin"));
        info.setIsUsbConnection(json.optBoolean("usb_connection"));
        info.setSummary(json.optString("summary", null));
        info.setConnected(json.optBoolean("connected"));
        return info;
    }
}
