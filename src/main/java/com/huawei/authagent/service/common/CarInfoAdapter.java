package com.huawei.authagent.service.common;

import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.service.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Holds the local car info and whether the projection is showing.
 */
public class CarInfoAdapter {
    private static final String TAG = "CarInfoAdapter ";

    private static final CarInfoAdapter INSTANCE = new CarInfoAdapter();

    private volatile CarInfo mCarInfo;

    private volatile boolean mIsShowRunning;

    private CarInfoAdapter() {
    }

    public static CarInfoAdapter getInstance() {
        return INSTANCE;
    }

    public CarInfo getCarInfo() {
        return mCarInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        mCarInfo = carInfo;
    }

    public boolean isShowRunning() {
        return mIsShowRunning;
    }

    public void setIsShowRunning(boolean isShowRunning) {
        mIsShowRunning = isShowRunning;
    }

    /**
     * The car info as the handshake's data: the details under their keys, with deviceId and
     * devicename as the phone sends its own.
     */
    public String transCarInfoToStr() {
        JSONObject jsonObject = new JSONObject();
        CarInfo carInfo = mCarInfo;
        if (carInfo == null) {
            return jsonObject.toString();
        }
        try {
            for (Map.Entry<String, Object> entry : carInfo.getCarDetails().entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            jsonObject.put("deviceId", carInfo.getDeviceId());
            jsonObject.put("devicename", carInfo.getCarName());
        } catch (JSONException ex) {
            LogUtils.e(TAG, "trans car info fail.");
        }
        return jsonObject.toString();
    }
}
