package com.huawei.authagent.service.connect;

import android.content.Context;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.utils.CommonUtil;

import org.json.JSONObject;

/**
 * Facade of the pairing connection: creates the nearby connection control and drives it for the
 * authentication library.
 */
public class DevicePairAdapter {
    /**
     * Operation type of the HiChain exchange, as the phone sends it.
     */
    private static final int OPER_TYPE_AUTH = 3;

    private static DevicePairAdapter sInstance;

    private final NearbyConnectControl mNearbyConnectControl = new NearbyConnectControl();

    private DevicePairAdapter() {
    }

    public static synchronized DevicePairAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DevicePairAdapter();
        }
        return sInstance;
    }

    /**
     * Binds the nearby service; its listeners for USB and Bluetooth are registered once it is got.
     */
    public void initConnection(Context context) {
        mNearbyConnectControl.initConnectControl(context);
    }

    /**
     * Closes the channel, stops the pairing timeout and releases the nearby service.
     */
    public void disConnection(Context context) {
        mNearbyConnectControl.clearCountRunnable();
        mNearbyConnectControl.destroyConnect();
    }

    /**
     * A new PIN, which the next HiChain exchange checks.
     */
    public String getPinCode() {
        return mNearbyConnectControl.getNewPinCode();
    }

    public void releasePinCode() {
        mNearbyConnectControl.clearPinCode();
    }

    public boolean startConnect(DeviceInfo deviceInfo) {
        return mNearbyConnectControl.startNearbyConnect(deviceInfo);
    }

    public void clearCountTime() {
        mNearbyConnectControl.clearCountRunnable();
    }

    /**
     * The HiChain pass-through data wrapped in the message the phone expects, or null.
     */
    public byte[] getAuthData(String passThroughData) {
        JSONObject jsonObject = mNearbyConnectControl.getSendData(OPER_TYPE_AUTH, passThroughData);
        return jsonObject == null ? null : CommonUtil.stringToBytes(jsonObject.toString());
    }

    public void handleSendDataToRemote(byte[] data) {
        mNearbyConnectControl.handleNearbySendData(data);
    }
}
