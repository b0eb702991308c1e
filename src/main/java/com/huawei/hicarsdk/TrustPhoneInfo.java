package com.huawei.hicarsdk;

/**
 * A trusted phone as the app sees it: the hashed phone id that DeviceIdManager hands out, its
 * name, its Bluetooth MAC and when it last connected.
 */
public class TrustPhoneInfo {
    private final String mPhoneId;

    private final String mPhoneName;

    private final String mPhoneBrMac;

    private final long mLastConnectTime;

    public TrustPhoneInfo(String phoneId, String phoneName, String phoneBrMac, long lastConnectTime) {
        mPhoneId = phoneId;
        mPhoneName = phoneName;
        mPhoneBrMac = phoneBrMac;
        mLastConnectTime = lastConnectTime;
    }

    public String getPhoneId() {
        return mPhoneId;
    }

    public String getPhoneName() {
        return mPhoneName;
    }

    public String getPhoneBrMac() {
        return mPhoneBrMac;
    }

    public long getLastConnectTime() {
        return mLastConnectTime;
    }
}
