/*
 * Contract the car library uses to drive authentication: register and unregister callbacks with a
 * context, start or release PIN pairing, supply the local car info and the show state, and list,
 * check, delete or connect trusted peers by MAC.
 */
package com.huawei.authagent.inf;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;

import java.util.List;

/**
 * The authentication library as the car library calls it.
 */
public interface HiCarAuthentication {
    boolean registerAuthentication(Context context, AuthCallbackMethods authCallbackMethods);

    boolean unregisterAuthentication(AuthCallbackMethods authCallbackMethods);

    boolean startPinAuthentication();

    void releasePinAuthentication();

    void setLocalCarInfo(CarInfo carInfo);

    void setIsShowRunning(boolean isFront);

    boolean isTrustPeerDevice(String deviceMac);

    List<DeviceInfo> getTrustPeerDeviceList();

    boolean deleteTrustPeerDevice(String mac);

    boolean startConnectTrustPeerDevice(String mac);

    String getQrPinCode();

    void setDfxCallback(DfxCallbackMethods dfxCallback);
}
