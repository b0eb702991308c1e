package com.huawei.hicarsdk;

import android.content.Context;
import android.view.Surface;

import java.util.List;

/**
 * The car library's one entry for the app: each call is a thin call into DmsdpAdapter or
 * CarAuthentication.
 */
public class HiCarAdapter {
    private static final String TAG = "HiCarAdapter";

    private final Context mContext;

    private CarConfig mCarConfig;

    private CarListener mCarListener;

    // the base listener answers null until the app registers its own
    private CarAudioListener mCarAudioListener = new CarAudioListener();

    public HiCarAdapter(Context context) {
        mContext = context;
        Util.setContext(context);
    }

    /**
     * Init in the order the library needs: the device id before anything reads it, the config,
     * authentication, then the DMSDP service and, once it answers, the listeners, the device
     * properties and the nearby registration.
     *
     * @param config         car config; its mode id must be 8 hex digits and its MAC "AA:BB:CC:DD:EE:FF"
     * @param listener       receives the phone's events, data and the secure-file requests
     * @param resultListener told true once all is registered, false when init failed
     */
    public void init(CarConfig config, CarListener listener, ResultListener resultListener) {
        if (config == null || listener == null || !DeviceId.isModeIdValid(config.getModelId())
                || !DeviceId.isBrMacValid(config.getBrMac())) {
            HwLog.e(TAG, "init: invalid config or listener");
            tell(resultListener, false);
            return;
        }
        mCarConfig = config;
        mCarListener = listener;
        DeviceId.setDeviceId(config.getModelId(), config.getBrMac());
        final DmsdpAdapter dmsdpAdapter = DmsdpAdapter.getInstance();
        dmsdpAdapter.setCarConfig(config);
        if (!CarAuthentication.getInstance().initCarAuth(mContext, listener, config)) {
            HwLog.e(TAG, "init: car authentication failed");
            tell(resultListener, false);
            return;
        }
        dmsdpAdapter.initDmsdpService(mContext, isSuccess -> {
            boolean result = isSuccess
                    && dmsdpAdapter.registerDmsdpListener(listener) == 0
                    && dmsdpAdapter.updateDeviceInfo(config) == 0
                    && dmsdpAdapter.registerNearby() == 0
                    && dmsdpAdapter.registerDmsdpCarAudioListener(mCarAudioListener) == 0;
            HwLog.d(TAG, "init result:" + result);
            tell(resultListener, result);
        }, new HiCarInitCallbackTransport(resultListener));
    }

    private static void tell(ResultListener resultListener, boolean isSuccess) {
        if (resultListener != null) {
            resultListener.onExecutionResult(isSuccess);
        }
    }

    /**
     * Starts advertising and hands the pairing PIN to CarListener.onPinCode.
     */
    public int startAdv() {
        CarAuthentication.getInstance().startPinAuthentication();
        return DmsdpAdapter.getInstance().startAdv();
    }

    public int stopAdv() {
        return DmsdpAdapter.getInstance().stopAdv();
    }

    /**
     * Sets the surface and its size in the config and pushes it to DMSDP.
     *
     * @return true when DMSDP accepted it
     */
    public boolean updateConfig(Surface surface, int width, int height) {
        if (mCarConfig == null) {
            HwLog.e(TAG, "updateConfig before init");
            return false;
        }
        mCarConfig.updateSurface(surface).updateVideoWidth(width).updateVideoHeight(height);
        return DmsdpAdapter.getInstance().updateDeviceInfo(mCarConfig) == 0;
    }

    public int startProjection() {
        return DmsdpAdapter.getInstance().startProjection();
    }

    public int pauseProjection() {
        return DmsdpAdapter.getInstance().pauseProjection();
    }

    public int stopProjection() {
        return DmsdpAdapter.getInstance().stopProjection();
    }

    public int sendKeyEvent(int action, int keyCode) {
        return DmsdpAdapter.getInstance().sendKeyEvent(action, keyCode);
    }

    public int sendHotWord(String hotWord) {
        return DmsdpAdapter.getInstance().sendHotWord(hotWord);
    }

    public int sendCarData(int dataType, byte[] data) {
        return DmsdpAdapter.getInstance().sendCarData(dataType, data);
    }

    /**
     * Disconnects the connected phone; only one phone is connected at a time.
     */
    public int disconnectDevice(String deviceId) {
        HwLog.d(TAG, "disconnectDevice");
        return DmsdpAdapter.getInstance().disconnect();
    }

    public List<TrustPhoneInfo> getTrustDeviceList() {
        return CarAuthentication.getInstance().getTrustDeviceList();
    }

    /**
     * @return 0 deleted, -1 bad id or delete failed, -2 id unknown
     */
    public int deleteTrustDevice(String deviceId) {
        return CarAuthentication.getInstance().deleteTrustDevice(deviceId);
    }

    public int registerCarAudioListener(CarAudioListener listener) {
        if (listener != null) {
            mCarAudioListener = listener;
        }
        return DmsdpAdapter.getInstance().registerDmsdpCarAudioListener(listener);
    }

    /**
     * Disconnects, unregisters everything and releases the DMSDP service.
     */
    public void release() {
        DmsdpAdapter dmsdpAdapter = DmsdpAdapter.getInstance();
        dmsdpAdapter.unRegisterDmsdpListener(mCarListener);
        dmsdpAdapter.unRegisterDmsdpCarAudioListener(mCarAudioListener);
        // the DMSDP listener is gone, so no disconnect ends the phone's show: end it as one does
        CarAuthentication.getInstance().setIsShowRunning(false);
        CarAuthentication.getInstance().unRegisterAuthentication(mCarListener);
        dmsdpAdapter.releaseAdapter();
        mCarListener = null;
    }

    /**
     * Told by DmsdpAdapter when the DMSDP service dies; init no longer holds, so the init's
     * listener is told false and the app may init again.
     */
    public static class HiCarInitCallbackTransport {
        private final ResultListener mResultListener;

        HiCarInitCallbackTransport(ResultListener resultListener) {
            mResultListener = resultListener;
        }

        public void onBinderDied() {
            HwLog.e(TAG, "DMSDP service died");
            tell(mResultListener, false);
        }
    }
}
