/*
 * Singleton that stores host hardware details and answers commands arriving on the
 * hardware-manager data type. A client first supplies a HardwareInfo and Context through
 * feedbackHardwareInfo, and produceDataListener supplies the listener that handles incoming
 * commands. Command "1" sends back a hash of the hardware values. Command "2" sends back the
 * remote and local IPs. Commands "3" and "4" hand their JSON to DataSocketMgr for the log and
 * event ports. The first two replies go out at most once each until setInitStates clears their
 * flags.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.common.version.VersionManager;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datachannel.IDataListenerManager;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.hardware.IHardwareManager;
import com.huawei.managementsdk.hardware.data.HardwareInfo;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Management SDK HardwareManagerImpl.
 *
 */
public class HardwareManagerImpl implements IHardwareManager, IDataListenerManager {
    /**
     * TAG
     */
    private static final String TAG = "HardwareManagerImpl ";

    /**
     * Instance
     */
    private static HardwareManagerImpl sInstance = null;

    /**
     * Send Hardware DataListener
     */
    private static final String FEATURE_COMMAND = "1";

    /**
     * Send Network  DataListener
     */
    private static final String NETWORK_COMMAND = "2";

    /**
     * Send log request command
     */
    private static final String LOG_PORT_COMMAND = "3";

    /**
     * Send event request command
     */
    private static final String EVENT_PORT_COMMAND = "4";

    /**
     * Invalid command
     */
    private static final String INVALID_RESPONSE = "-1";

    /**
     * Hardware key includes HardwareInfo.
     */
    private HardwareInfo mHardwareInfo;

    /**
     * The client application context
     */
    private Context mContext;

    /**
     * Whether the replied information contains Hardware.
     */
    private boolean mIsFeatureReply = false;

    /**
     * Whether the replied information contains network.
     */
    private boolean mIsNetWorkReply = false;

    /**
     * Gets the unique global instance.
     *
     * @return Returns instance.
     */
    public static synchronized HardwareManagerImpl getInstance() {
        // Lazy creation guarded by the class lock, so concurrent first calls still share one
        // instance.
        if (sInstance == null) {
            LogUtils.i(TAG, "init Hardware Manager.");
            sInstance = new HardwareManagerImpl();
        }

        return sInstance;
    }

    @Override
    public void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        if (context == null) {
            LogUtils.w(TAG, "context is null.");
            return;
        }

        if (hardwareInfo == null) {
            LogUtils.w(TAG, "hardwareInfo is null.");
            return;
        }

        // Both arguments must be non-null to replace the stored values; a null argument keeps
        // whatever was stored earlier.
        mHardwareInfo = hardwareInfo;
        mContext = context;

        mHardwareInfo.printDetails();
    }

    @Override
    public DataListener produceDataListener() {
        return new HardwareDataListener();
    }

    /**
     * reply hardware info to client app
     */
    private void replyFeatureToClient() {
        // On a JSON failure queryHardwareInfo returns "-1", and that string is sent as the reply.
        String content = queryHardwareInfo();

        // Replies go out on the same data type that the listener accepts commands on.
        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                content.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
    }

    /**
     * reply network info to client app
     */
    private void replyNetworkToClient() {
        LogUtils.i(TAG, "reply network");
        String networkInfo = getNetworkInfo();

        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                networkInfo.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
    }

    /**
     * get hardware info command.
     *
     * @return hardware info string
     */
    private String queryHardwareInfo() {
        // Car model, BT chip and WiFi chip come only from the stored configuration. The other
        // values prefer the live HardwareUtils reading and fall back to the configuration through
        // getValue.
        String carModel = getDetail("CAR_MODEL");
        String manufacturer = getValue(HardwareUtils.getManufacturer(),
                getDetail("MANUFACTURER"));
        String centralControlModel = getValue(HardwareUtils.getCentralControlModel(),
                getDetail("CENTRAL_CONTROL_MODEL"));
        String osVersion = getValue(HardwareUtils.getOsVersion(),
                getDetail("OS_VERSION"));
        String cpu = getValue(HardwareUtils.getCpu(), getDetail("CPU"));
        String ram = getValue(HardwareUtils.getRam(), getDetail("RAM"));
        String rom = getValue(HardwareUtils.getRom(), getDetail("ROM"));

        ScreenInfo screenInfo = HardwareUtils.getScreenInfo(mContext);
        String screenSize = getDetail("SCREEN_SIZE");
        String screenMetrics = getDetail("SCREEN_METRICS");
        // With no ScreenInfo, the configured screen size and metrics set above are used unchanged.
        if (screenInfo != null) {
            screenSize = getValue(screenInfo.getScreenSizeStr(),
                    getDetail("SCREEN_SIZE"));
            screenMetrics = getValue(screenInfo.getScreenResolution(),
                    getDetail("SCREEN_METRICS"));
        }

        String linuxKernel = getValue(HardwareUtils.getLinuxKernel(),
                getDetail("LINUX_KERNEL"));

        String btChip = getDetail("BT_CHIP");
        String wifiChip = getDetail("WIFI_CHIP");

        // The capacity of 5 is only a starting size, and the buffer grows as needed. The values
        // are joined with no separators, so their order is part of the hash input. Reordering them
        // changes the hash the receiver gets.
        StringBuffer signature = new StringBuffer(5);
        signature
                .append(carModel)
                .append(manufacturer)
                .append(centralControlModel)
                .append(cpu)
                .append(ram)
                .append(rom)
                .append(screenSize)
                .append(screenMetrics)
                .append(btChip)
                .append(wifiChip)
                .append(osVersion)
                .append(linuxKernel);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ManagementConstant.CMD_ID, FEATURE_COMMAND);
            jsonObject.put(ManagementConstant.VERSION, VersionManager.HARDWARE_VERSION);
            // Only the digest leaves the device, never the raw values. HashCalculatorUtils returns
            // uppercase hex SHA-256, or "" when the joined text is empty.
            jsonObject.put(ManagementConstant.HASH,
                    HashCalculatorUtils.hashSignatureText(signature.toString()));

            return jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException");
        }
        return INVALID_RESPONSE;
    }

    /**
     * get network info command.
     *
     * @return network info string
     */
    private String getNetworkInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The remote IP goes under the car key and the local IP under the phone key. Both are
            // nested under INFO_KEY in the outer command object.
            jsonObject.put(ManagementConstant.CARIP_KEY,
                    ConnectionController.getInstance().getRemoteIp());
            jsonObject.put(ManagementConstant.PHONEIP_KEY,
                    ConnectionController.getInstance().getLocalIp());

            JSONObject networkJsonObject = new JSONObject();
            networkJsonObject.put(ManagementConstant.CMD_ID, NETWORK_COMMAND);
            networkJsonObject.put(ManagementConstant.VERSION, VersionManager.HARDWARE_VERSION);
            networkJsonObject.put(ManagementConstant.INFO_KEY, jsonObject);

            return networkJsonObject.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException");
        }
        return INVALID_RESPONSE;
    }

    /**
     * check string is validate
     *
     * @param gotValue gotValue
     * @param specValue specValue
     * @return string of value
     */
    private String getValue(String gotValue, String specValue) {
        // Example: getValue("", "X") gives "X", and getValue(null, null) gives "".
        if (!TextUtils.isEmpty(gotValue)) {
            return gotValue;
        }

        if (!TextUtils.isEmpty(specValue)) {
            return specValue;
        }

        return "";
    }

    /**
     * Gets the values in the configuration file.
     *
     * @param key key
     * @return value
     */
    private String getDetail(String key) {
        // Before feedbackHardwareInfo has run, every configured value resolves to "".
        if (mHardwareInfo == null) {
            LogUtils.i(TAG, "mHardwareInfo is null.");
            return "";
        }

        return mHardwareInfo.getValue(key);
    }

    /**
     * Reset the reply states
     */
    public void setInitStates() {
        // Clearing both flags lets the next "1" and "2" commands be answered again.
        LogUtils.i(TAG, "reset states");
        mIsFeatureReply = false;
        mIsNetWorkReply = false;
    }

    private class HardwareDataListener implements DataListener {
        @Override
        public void onDataReceive(DMSDPDevice device, int port, byte[] data) {
            if (port != ManagementConstant.DATA_TYPE_HARDWARE_MANAGER) {
                LogUtils.i(TAG, "it is not hardware manager.");
                return;
            }
            // The payload is first tried as a JSON object. A plain legacy payload such as "1"
            // fails to parse, so the raw string stays as cmdId and jsonObject stays an empty
            // object.
            String cmdId = CommonUtils.bytesToString(data);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject(cmdId);
                // A JSON payload without the command key yields "", which ends in the
                // invalid-command branch.
                cmdId = jsonObject.optString(ManagementConstant.CMD_ID);
            } catch (JSONException e) {
                LogUtils.i(TAG, "old command, decode error");
            }
            LogUtils.i(TAG, "cmd id = " + cmdId);
            // A repeated "1" or "2" after its reply matches no later branch and is logged as
            // invalid.
            if (FEATURE_COMMAND.equals(cmdId) && !mIsFeatureReply) {
                mIsFeatureReply = true;
                replyFeatureToClient();
            } else if (NETWORK_COMMAND.equals(cmdId) && !mIsNetWorkReply) {
                mIsNetWorkReply = true;
                replyNetworkToClient();
            } else if (LOG_PORT_COMMAND.equals(cmdId) || EVENT_PORT_COMMAND.equals(cmdId)) {
                DataSocketMgr.getInstance();
                handleSocketPort(cmdId, jsonObject);
            } else {
                LogUtils.w(TAG, "Invalid command, not send to client.");
            }
        }
    }

    /**
     * Any socketType other than "3" is treated as the event port. From the listener, jsonObject is
     * never null, though it may be empty.
     */
    private void handleSocketPort(String socketType, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        if (LOG_PORT_COMMAND.equals(socketType)) {
            DataSocketMgr.getInstance().setHiLogPort(jsonObject);
        } else {
            DataSocketMgr.getInstance().setHiEventPort(jsonObject);
        }
    }
}
