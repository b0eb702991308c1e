/*
 * Wraps one shared authentication engine to run PIN pairing and manage trusted phones for the car
 * side. initCarAuth must run first. It registers management and diagnostic callbacks, reports
 * hardware details and builds the car's description. It then registers an anonymous callback
 * object whose file, PIN and success hooks forward to the caller's CarListener. All state lives in
 * static fields, so the singleton and the callbacks share one engine and one listener. Later calls
 * check the engine for null and return failure values, and unRegisterAuthentication clears the
 * engine, listener and callback, so init is needed again afterwards.
 */
package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.hiview.HiView;
import com.huawei.managementsdk.api.ManagementApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 认证类，实现认证功能
 *
 */
class CarAuthentication {
    private static final String TAG = "CarAuthentication";
    /**
     * Connect ability used when the config supports neither wireless nor USB.
     */
    private static final int INVALID_VALUE = -1;
    private static CarAuthentication mCarAuthInstance = null;
    /**
     * Caller-supplied listener that backs secure file storage and receives PIN codes; it is set in
     * initCarAuth and cleared on unregister, so every path that uses it checks it for null.
     */
    private static CarListener mCarListener = null;
    /**
     * Kept so the same callback object registered in initCarAuth is passed back when
     * unregistering.
     */
    private static AuthCallbackMethods mCarAuthListener = null;
    private static Context mContext = null;
    /**
     * Engine fetched in initCarAuth; it is null before init and after unregister, which makes the
     * public methods return failure values.
     */
    private static HiCarAuthenticationImpl mCarAuth = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private CarAuthentication() {
    }

    /**
     * 读接口
     *
     * @param fileName 文件名
     * @return 数据
     */
    private static byte[] readSecureData(String fileName) {
        // A null name or a missing listener yields null rather than an exception, so the engine
        // sees a failed read.
        if (fileName == null) {
            HwLog.e(TAG, "fileName is null when read secure data ");
            return null;
        }

        if (mCarListener != null) {
            return mCarListener.readSecureFile(fileName);
        }
        HwLog.e(TAG, "CarListener is null when read secure data ");
        return null;
    }

    /**
     * 写接口
     *
     * @param fileName 文件名
     * @param data     数据
     * @return true 成功
     */
    private static boolean writeSecureData(String fileName, byte[] data) {
        if (fileName == null) {
            HwLog.e(TAG, "fileName is null when write secure data ");
            return false;
        }

        // Zero-length payloads are refused as well as null ones, so they report false without
        // reaching the listener.
        if (data == null || data.length == 0) {
            HwLog.e(TAG, "data is invalid when write secure data ");
            return false;
        }

        if (mCarListener != null) {
            return mCarListener.writeSecureFile(fileName, data);
        }
        HwLog.e(TAG, "CarListener is null when write secure data ");
        return false;
    }

    /**
     * 是否允许PIN码认证，回调PIN码
     *
     * @param pinCode PIN码
     * @return true 允许
     */
    private static boolean isAllowAuth(String pinCode) {
        HwLog.i(TAG, "generate pin code");
        // Permission depends only on a listener being present; the listener receives the PIN, and
        // nothing it returns from onPinCode is used.
        if (mCarListener != null) {
            mCarListener.onPinCode(pinCode);
            return true;
        }
        HwLog.e(TAG, "mCarListener is null when isAllowAuth");
        return false;
    }

    /**
     * Returns null when no listener is set; initCarAuth calls it only after storing the listener.
     */
    private AuthCallbackMethods getAuthListener() {
        if (mCarListener == null) {
            HwLog.e(TAG, "mCarListener is null when getAuthListener");
            return null;
        }
        // Each hook reads the static mCarListener at call time, so after unregister the hooks log
        // and return failure values instead of using a stale listener.
        return new AuthCallbackMethods() {
            @Override
            public long getSecureFileSize(String fileName) {
                if (mCarListener != null) {
                    return mCarListener.getSecureFileSize(fileName);
                } else {
                    HwLog.e(TAG, "read file length when mCarListener is null");
                    // -1 reports an unknown size back to the engine.
                    return -1;
                }
            }

            @Override
            public boolean removeSecureFile(String fileName) {
                if (mCarListener != null) {
                    return mCarListener.removeSecureFile(fileName);
                } else {
                    HwLog.e(TAG, "remove secure file when mCarListener is null");
                    return false;
                }
            }

            @Override
            public byte[] readSecureFile(String fileName) {
                return readSecureData(fileName);
            }

            @Override
            public boolean writeSecureFile(String fileName, byte[] data) {
                return writeSecureData(fileName, data);
            }

            @Override
            public boolean isAllowPinAuthentication(String pinCode) {
                return isAllowAuth(pinCode);
            }

            @Override
            public void authenticationSuccess(DeviceInfo deviceInfo, byte[] key) {
                HwLog.i(TAG, "authentication success.");
                // 如果认证结束，会话密钥不为空，则需要把会话密钥写入到DeviceInfo和ManagementApi
                if (key == null || key.length <= 0) {
                    // With no session key there is nothing to pass on, so a success is only
                    // logged.
                    return;
                }
                HwLog.i(TAG, "set device info with session key");
                // The key is attached under the phone's MAC in a device record built with this
                // car's own id, then handed to both the DMSDP adapter and ManagementApi, so both
                // hold the same session key.
                com.huawei.dmsdpsdk.DeviceInfo dmsdpDeviceInfo =
                        new com.huawei.dmsdpsdk.DeviceInfo(DeviceId.getDeviceId());
                dmsdpDeviceInfo.setSessionKey(deviceInfo.getDeviceMac(), key);
                DmsdpAdapter.getInstance().setDeviceInfo(dmsdpDeviceInfo);
                ManagementApi.getInstance().setSessionKey(key);
            }

            @Override
            public void notifyBluetoothCallback(boolean isSuccess) {
                // Reconnection is stopped whether the Bluetooth step succeeded or failed; the flag
                // is only logged.
                HwLog.d(TAG, "notify bluetooth callback " + isSuccess);
                // 停止重连
                DmsdpAdapter.getInstance().stopReconnect();
            }
        };
    }

    /**
     * 获取类的实例
     *
     * @return 类的实例
     */
    public static CarAuthentication getInstance() {
        // Locking on the class makes the lazy creation happen once when threads race; the fields
        // are static, so the instance itself carries no state.
        synchronized (CarAuthentication.class) {
            if (mCarAuthInstance == null) {
                mCarAuthInstance = new CarAuthentication();
            }
            return mCarAuthInstance;
        }
    }

    /**
     * 初始化认证Manager
     *
     * @param context   上下文
     * @param listener  认证监听
     * @param carConfig 车机配置
     * @return true 初始化成功
     */
    public boolean initCarAuth(Context context, CarListener listener, CarConfig carConfig) {
        HwLog.d(TAG, "init car auth");
        // The engine is stored before the listener check, so a null listener still leaves mCarAuth
        // set for later calls.
        mCarAuth = HiCarAuthenticationImpl.getInstance();
        if (mCarAuth == null) {
            HwLog.e(TAG, "carAuth is null when initCarAuth");
            return false;
        }
        if (listener == null) {
            HwLog.e(TAG, "listener is null when initCarAuth");
            return false;
        }
        // 设置dfx回调
        DfxLogCallbackImpl callback = new DfxLogCallbackImpl();
        // One DfxLogCallbackImpl instance serves as the log callback for both the engine and
        // ManagementApi.
        mCarAuth.setDfxCallback(callback);
        ManagementApi.getInstance().registerManagement(context);
        ManagementApi.getInstance().setDfxLogCallbackMethods(callback);
        ManagementApi.getInstance().setDfxFileCallbackMethods(new DfxFileCallbackImpl());
        // 反馈车机硬件信息
        com.huawei.managementsdk.hardware.data.HardwareInfo hardwareInfo =
                new com.huawei.managementsdk.hardware.data.HardwareInfo();
        // carConfig and its hardware info are dereferenced without checks, so both must be
        // non-null.
        hardwareInfo.addValue("CAR_MODEL", carConfig.getHardwareInfo().getCarModel());
        hardwareInfo.addValue("BT_CHIP", carConfig.getHardwareInfo().getBtChip());
        hardwareInfo.addValue("WIFI_CHIP", carConfig.getHardwareInfo().getWifiChip());
        hardwareInfo.addValue("SCREEN_SIZE", String.valueOf(carConfig.getScreenSize()));
        // Metrics are sent as width x height; for example, 1920 and 720 give 1920x720.
        hardwareInfo.addValue("SCREEN_METRICS", carConfig.getScreenWidth() + "x"
                + carConfig.getScreenHeight());
        ManagementApi.getInstance().getHardwareManager()
                .feedbackHardwareInfo(context, hardwareInfo);
        HwLog.d(TAG, "feed back hardware info:" + carConfig.getHardwareInfo());
        // 读取可信设备记录到Map
        getTrustDeviceList();

        // Listener and context are stored only after the checks and hardware report, so an early
        // return leaves any earlier listener in place.
        mContext = context;
        mCarListener = listener;
        CarInfo carInfo = new CarInfo();
        carInfo.setCarName("car");
        carInfo.setDeviceId(DeviceId.getDeviceId());
        // 连接能力：3 无线和USB，1 仅无线，2 仅USB
        int connectAbility = INVALID_VALUE;
        // Example: wireless true and USB false reach the second branch and give 1; with neither
        // supported the value stays INVALID_VALUE, -1.
        if (carConfig.isSupportWireless() && carConfig.isSupportUsb()) {
            connectAbility = 3;
        } else if (carConfig.isSupportWireless()) {
            connectAbility = 1;
        } else if (carConfig.isSupportUsb()) {
            connectAbility = 2;
        }
        carInfo.setCarDetail("CONNECT_ABILITY_KEY", connectAbility);
        carInfo.setCarDetail("CAR_MODE_ID", DeviceId.getModeId());
        // Caller entries are passed to setCarDetail after the fixed keys CONNECT_ABILITY_KEY and
        // CAR_MODE_ID.
        setCarDetail(carInfo, carConfig);

        // The car description is set on the engine before the callbacks are registered.
        mCarAuth.setLocalCarInfo(carInfo);

        // 注册监听回调
        mCarAuthListener = getAuthListener();
        // On failure, mCarAuth and mCarListener stay set, so later calls still reach the engine.
        if (!mCarAuth.registerAuthentication(mContext, mCarAuthListener)) {
            HwLog.e(TAG, "registerAuthentication fail");
            return false;
        }
        HwLog.i(TAG, "registerAuthentication is success");
        return true;
    }

    private void setCarDetail(CarInfo carInfo, CarConfig carConfig) {
        Map<String, String> initialConfig = carConfig.getInitialConfig();
        if (initialConfig != null) {
            for (Map.Entry<String, String> entry : initialConfig.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null or empty key or value are skipped silently.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    carInfo.setCarDetail(key, value);
                }
            }
        }
    }

    /**
     * 设置认证变量的值
     * @param isShowRunning 是否展开
     * @return 状态结果
     */
    public boolean setIsShowRunning(boolean isShowRunning) {
        // Returns false only when init has not run or unregister has cleared the engine.
        if (mCarAuth != null) {
            mCarAuth.setIsShowRunning(isShowRunning);
            return true;
        }
        return false;
    }

    /**
     * 开始认证，生成PIN码
     *
     * @return true 成功
     */
    public boolean startPinAuthentication() {
        HwLog.i(TAG, "startPinAuthentication");
        if (mCarAuth != null) {
            return mCarAuth.startPinAuthentication();
        }
        HwLog.e(TAG, "startPinAuthentication when carAuth is null");
        return false;
    }

    /**
     * 中断PIN码认证
     */
    public void releasePinAuthentication() {
        if (mCarAuth != null) {
            HwLog.d(TAG, "release pin");
            mCarAuth.releasePinAuthentication();
        } else {
            HwLog.e(TAG, "release pin when carAuth is null");
        }
    }

    /**
     * 移除可信设备
     *
     * @param deviceId 手机id
     * @return 0 为成功
     */
    public int deleteTrustDevice(String deviceId) {
        // Return codes: 0 when the device is deleted or no trusted devices exist, and -2 when no
        // real id is mapped. It returns -1 for a bad id, a missing engine, a failed engine delete
        // or no matching device.
        if (deviceId == null || deviceId.length() == 0) {
            HwLog.e(TAG, "deleteTrustDevice deviceId is invalid");
            return -1;
        }

        if (mCarAuth == null) {
            HwLog.e(TAG, "getTrustDeviceList mCarAuth is null");
            return -1;
        }
        List<DeviceInfo> trustDeviceList = mCarAuth.getTrustPeerDeviceList();
        if (trustDeviceList == null || trustDeviceList.size() == 0) {
            return 0;
        }
        // The given id is mapped to the engine's real id, and the mapping is removed before the
        // result is checked, so it is dropped even when the delete below fails.
        String realDeviceId = DeviceIdManager.getDeviceId(deviceId);
        DeviceIdManager.removeDeviceId(deviceId);
        if (realDeviceId == null) {
            HwLog.e(TAG, "realDeviceId is null");
            return -2;
        }
        HwLog.d(TAG, "trustDeviceLists size:" + trustDeviceList.size());
        for (DeviceInfo deviceInfo : trustDeviceList) {
            // Only the first trusted record with a matching id is deleted, and its result is
            // returned.
            if (realDeviceId.equals(deviceInfo.getDeviceId())) {
                if (mCarAuth.deleteTrustPeerDevice(realDeviceId)) {
                    HwLog.i(TAG, "deleteTrustDevice realDeviceId success");
                    return 0;
                } else {
                    HwLog.e(TAG, "deleteTrustDevice fail");
                    return -1;
                }
            }
        }
        HwLog.e(TAG, "deleteTrustDevice not find deviceId");
        return -1;
    }

    /**
     * 获取可信设备的列表
     *
     * @return 可信设备列表
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        if (mCarAuth == null) {
            HwLog.e(TAG, "getTrustDeviceList mCarAuth is null");
            // The id map is cleared whenever there is no engine or no trusted device, so
            // deleteTrustDevice cannot resolve ids from an earlier list.
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        List<DeviceInfo> trustDevices = mCarAuth.getTrustPeerDeviceList();
        if (trustDevices == null || trustDevices.size() == 0) {
            HwLog.i(TAG, "getTrustDeviceList size:0");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        // Conversion of the engine's records to TrustPhoneInfo is done by DeviceIdManager.
        return DeviceIdManager.getPhoneInfo(trustDevices);
    }

    /**
     * 注销认证服务
     *
     * @param listener 监听
     * @return true 成功
     */
    public boolean unRegisterAuthentication(CarListener listener) {
        if (mCarAuth == null) {
            HwLog.e(TAG, "unRegisterAuthentication mCarAuth is null");
            return false;
        }
        // Management is torn down before the stored callback is unregistered; the fields are
        // cleared even when unregistering fails, and that result is still returned.
        ManagementApi.getInstance().destroyManagement();
        boolean ret = mCarAuth.unregisterAuthentication(mCarAuthListener);
        HiView.onDestroy();
        mCarListener = null;
        mCarAuthListener = null;
        mCarAuth = null;
        return ret;
    }

    /**
     * 判断是否是可信设备
     *
     * @param deviceId 手机ID
     * @return true 成功
     */
    public boolean isAuthHiCar(String deviceId) {
        if (mCarAuth == null) {
            HwLog.e(TAG, "isAuthHiCar mCarAuth is null");
            return false;
        }
        // The id goes to the engine as given, without the DeviceIdManager mapping that
        // deleteTrustDevice applies.
        return mCarAuth.isTrustPeerDevice(deviceId);
    }

    /**
     * 开始建链
     *
     * @param deviceId 设备id
     */
    public void startConnectTrustPeerDevice(String deviceId) {
        if (mCarAuth == null) {
            HwLog.e(TAG, "startConnectTrustPeerDevice mCarAuth is null");
            return;
        }
        // The engine singleton is called directly; after init it is the same instance held in
        // mCarAuth.
        HiCarAuthenticationImpl.getInstance().startConnectTrustPeerDevice(deviceId);
    }
}
