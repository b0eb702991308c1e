/*
 * Exposes the car-side authentication entry points as a lazily created singleton that hands each
 * call to shared adapter singletons for callbacks, car info, device storage and pairing. A host
 * first sets the car info with setLocalCarInfo, then calls registerAuthentication. That call
 * validates the car info, stores the host callback and starts the connection, trust list and
 * parameters. Later calls read or update that shared adapter state: PIN flow, trust list lookups,
 * connecting to a trusted device and the foreground flag. unregisterAuthentication disconnects and
 * clears the stored context and callback.
 */
package com.huawei.authagent.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.inf.HiCarAuthentication;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.List;

/**
 * authentication implement class.
 *
 */
public class HiCarAuthenticationImpl implements HiCarAuthentication {
    private static final String TAG = "HiCarAuthenticationImpl ";

    /**
     * Created on the first getInstance call; the class-level lock stops two threads from each
     * building an instance.
     */
    private static HiCarAuthenticationImpl sInstance;

    /**
     * Set by registerAuthentication and used by unregisterAuthentication to disconnect, then reset
     * to null.
     */
    private Context mContext;

    public static synchronized HiCarAuthenticationImpl getInstance() {
        if (sInstance == null) {
            sInstance = new HiCarAuthenticationImpl();
        }
        LogUtils.infoDfx(TAG, "get instance");
        return sInstance;
    }

    @Override
    public boolean registerAuthentication(Context context, AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "registerAuthentication: HiCarAuthenticationImpl");
        mContext = context;
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(authCallbackMethods);
        if (!checkCarInfoValid()) {
            DfxWrapper.getInstance().initAuthFailByParams();
            return false;
        }

        try {
            LogUtils.i(TAG, "registerAuthentication: initConnection");
            DevicePairAdapter.getInstance().initConnection(context);
            DeviceStorageAdapter.getInstance().initTrustDeviceList();
            ParamHandler.getInstance().initParam(context);
        } catch (IllegalArgumentException exception) {
            LogUtils.e(TAG, "register Authentication failed.");
            return false;
        }
        LogUtils.i(TAG, "register Authentication success.");
        return true;
    }

    /**
     * Requires car info that is non-null and has a non-null device id of at most 64 characters.
     * For example, a 64-character id passes, a 65-character id fails, and an empty id passes.
     */
    private boolean checkCarInfoValid() {
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo == null) {
            LogUtils.w(TAG, "car info is null.");
            return false;
        }
        if (carInfo.getDeviceId() == null) {
            LogUtils.w(TAG, "car device id is null.");
            return false;
        }
        if (carInfo.getDeviceId().length() > 64) {
            LogUtils.w(TAG, "car device id length is too long.");
            return false;
        }
        return true;
    }

    @Override
    public boolean unregisterAuthentication(AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "unregisterAuthentication");
        DevicePairAdapter.getInstance().disConnection(mContext);
        mContext = null;
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(null);
        return true;
    }

    @Override
    public boolean startPinAuthentication() {
        LogUtils.i(TAG, "startPinAuthentication: ");
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance()
            .getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return false;
        }
        return authCallbackMethods.isAllowPinAuthentication(DevicePairAdapter.getInstance()
            .getPinCode());
    }

    @Override
    public void releasePinAuthentication() {
        LogUtils.i(TAG, "releasePinAuthentication: ");
        AuthCallbackMethods authCallbackMethods = AuthCallbackAdapter.getInstance()
                .getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "authCallbackMethods is null. ");
            return;
        }

        DevicePairAdapter.getInstance().releasePinCode();
    }

    @Override
    public void setLocalCarInfo(CarInfo carInfo) {
        LogUtils.i(TAG, "setLocalCarInfo");
        CarInfoAdapter.getInstance().setCarInfo(carInfo);
    }

    @Override
    public void setIsShowRunning(boolean isFront) {
        LogUtils.i(TAG, "setIsShowRunning:" + isFront);
        boolean isDeleteDevice = false;
        if (CarInfoAdapter.getInstance().isShowRunning()) {
            isDeleteDevice = DeviceStorageAdapter.getInstance().isDeleteLinkDevice();
        }
        if (CarInfoAdapter.getInstance().isShowRunning() != isFront && !isDeleteDevice) {
            DeviceInfo linkInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
            if (linkInfo != null) {
                linkInfo.setConnected(isFront);
                linkInfo.setSaveTime(System.currentTimeMillis());
                DeviceStorageAdapter.getInstance().recordDevice(linkInfo);
            }
        }
        CarInfoAdapter.getInstance().setIsShowRunning(isFront);
    }

    @Override
    public boolean isTrustPeerDevice(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            LogUtils.w(TAG, "isTrustPeerDevice : false");
            return false;
        }

        List<DeviceInfo> trustDeviceList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (CommonUtil.isListEmpty(trustDeviceList)) {
            LogUtils.w(TAG, "isTrustPeerDevice: false");
            return false;
        }

        for (DeviceInfo deviceInfo : trustDeviceList) {
            if (deviceMac.equals(deviceInfo.getDeviceMac())) {
                LogUtils.i(TAG, "isTrustPeerDevice: true");
                return true;
            }
        }
        LogUtils.i(TAG, "isTrustPeerDevice: false");
        return false;
    }

    @Override
    public List<DeviceInfo> getTrustPeerDeviceList() {
        LogUtils.i(TAG, "getTrustPeerDeviceList");
        return DeviceStorageAdapter.getInstance().getTrustDeviceList();
    }

    @Override
    public boolean deleteTrustPeerDevice(String mac) {
        boolean result = DeviceStorageAdapter.getInstance().deleteDevice(mac);
        LogUtils.i(TAG, "deleteTrustPeerDevice: " + result);
        return result;
    }

    @Override
    public boolean startConnectTrustPeerDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "mac is empty.");
            return false;
        }

        List<DeviceInfo> trustDeviceList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (CommonUtil.isListEmpty(trustDeviceList)) {
            LogUtils.w(TAG, "device list is empty.");
            return false;
        }

        DeviceInfo foundDevice = null;
        for (DeviceInfo deviceInfo : trustDeviceList) {
            if (mac.equals(deviceInfo.getDeviceMac())) {
                foundDevice = deviceInfo;
            }
        }

        if (foundDevice == null) {
            LogUtils.w(TAG, "no device found by mac.");
            return false;
        }
        LogUtils.i(TAG, "startConnectTrustPeerDevice: start connect");
        return DevicePairAdapter.getInstance().startConnect(foundDevice);
    }

    @Override
    public String getQrPinCode() {
        return DevicePairAdapter.getInstance().getPinCode();
    }

    @Override
    public void setDfxCallback(DfxCallbackMethods dfxCallback) {
        if (dfxCallback != null) {
            LogUtils.infoDfx(TAG, "set dfx methods");
            DfxWrapper.getInstance().setDfxCallbackMethods(dfxCallback);
        }
    }
}
