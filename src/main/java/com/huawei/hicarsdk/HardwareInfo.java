/*
 * Holds three descriptive strings for the head unit's hardware, all required and fixed once built,
 * since there are no setters and the no-argument constructor is private.
 */
package com.huawei.hicarsdk;

/**
 * 车机硬件信息类
 */
public class HardwareInfo {
    private String mCarModel;

    private String mBtChip;

    private String mWifiChip;

    private HardwareInfo() {
    }

    /**
     * init HardwareInfo
     *
     * @param carModel carModel
     * @param btChip   btChip
     * @param wifiChip wifiChip
     */
    public HardwareInfo(String carModel, String btChip, String wifiChip) {
        // Arguments are checked in order; the first null or empty one throws
        // IllegalArgumentException, so no partly filled object is created.
        this.mCarModel = checkNotNull(carModel);
        this.mBtChip = checkNotNull(btChip);
        this.mWifiChip = checkNotNull(wifiChip);
    }

    /**
     * Rejects null and the empty string alike; a string of only spaces passes.
     */
    private String checkNotNull(String parameter) {
        if (parameter == null || parameter.isEmpty()) {
            throw new IllegalArgumentException(parameter + " parameter should not null");
        }

        return parameter;
    }

    /**
     * getCarModel
     *
     * @return String
     */
    public String getCarModel() {
        return mCarModel;
    }

    /**
     * getBtChip
     *
     * @return String
     */
    public String getBtChip() {
        return mBtChip;
    }

    /**
     * getWifiChip
     *
     * @return String
     */
    public String getWifiChip() {
        return mWifiChip;
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "HardwareInfo{" + "mCarModel='" + mCarModel + '\'' + ", mBtChip='" + mBtChip + '\''
            + ", mWifiChip='" + mWifiChip + '\'' + '}';
    }
}
