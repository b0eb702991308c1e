/*
 * Stand-in for the nearby connection service's description of a device (not rebuilt: a device
 * service).
 */
package com.huawei.nearbysdk;

public class NearbyDevice {
    private final String mSummary;
    private final String mBluetoothMac;
    private final String mHuaweiIdName;
    private final int mBusinessId;

    private NearbyDevice(Builder builder) {
        mSummary = builder.mSummary;
        mBluetoothMac = builder.mBrMac;
        mHuaweiIdName = builder.mHuaweiIdName;
        mBusinessId = builder.mBusinessId;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getBluetoothMac() {
        return mBluetoothMac;
    }

    public String getHuaweiIdName() {
        return mHuaweiIdName;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    public static class Builder {
        private String mSummary;
        private String mBrMac;
        private String mHuaweiIdName;
        private int mBusinessId;

        public Builder withSummary(String summary) {
            mSummary = summary;
            return this;
        }

        public Builder withBrMac(String brMac) {
            mBrMac = brMac;
            return this;
        }

        public Builder withHuaWeiIdName(String name) {
            mHuaweiIdName = name;
            return this;
        }

        public Builder withBusinessId(int businessId) {
            mBusinessId = businessId;
            return this;
        }

        public Builder withBusinessType(NearbyConfig.BusinessTypeEnum businessType) {
            return this;
        }

        public Builder withIsAvailability(boolean isAvailability) {
            return this;
        }

        public Builder withIsSameHwAccount(boolean isSameHwAccount) {
            return this;
        }

        public NearbyDevice build() {
            return new NearbyDevice(this);
        }
    }
}
