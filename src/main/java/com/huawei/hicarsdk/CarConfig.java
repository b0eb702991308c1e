/*
 * Holds the head unit's connection, display, bitrate, audio and radio settings that an app hands
 * to the SDK. Values are gathered through the nested Builder, whose setters silently drop
 * out-of-range input. Anything never set keeps a sentinel: -1 for ints, -1000 for power, 0 for
 * screen size. build() then copies the builder's current state into a new CarConfig. After
 * construction some fields can still be changed in place through the update methods, which apply
 * the same checks as the matching builder setters and return this for chaining. Support flags are
 * stored as ints and read back as booleans, so an unset flag reads as false.
 */
package com.huawei.hicarsdk;

import android.view.Surface;

import com.huawei.dmsdpsdk.camera.CameraCustomDefine;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * CarConfig
 */
public class CarConfig {
    /**
     * Sentinel for an advertising power that was never set; it lies outside the accepted -128..127
     * range, so no setter can store it and a reader seeing -1000 knows no value was given.
     */
    private static final int ADV_POWER_INVALID = -1000;

    /**
     * Inclusive upper bound accepted by withAdvPower and updateAdvPower.
     */
    private static final int ADV_POWER_MAX = 127;

    /**
     * Inclusive lower bound for advertising power; with ADV_POWER_MAX it spans the range of a
     * signed byte.
     */
    private static final int ADV_POWER_MIN = -128;

    /**
     * mDefaultBitrate值不能小于DEFAULT_BITRATE
     */
    private static final int DEFAULT_BITRATE = 2;

    // 车机型号ID
    private String mModelId;

    // 车机经典蓝牙地址
    private String mBrMac;

    // 支持无线连接标示
    private int mSupportWireless;

    // 支持有线USB连接标示
    private int mSupportUsb;

    /**
     * Reconnect flag, held like the other support flags: 1 or 0 once set, -1 from the Builder when
     * never set, read back through a greater-than-zero test.
     */
    private int mSupportReconnect;

    /**
     * Camera settings, stored as given with no check and replaceable later through
     * updateCameraCustomDefine.
     */
    private CameraCustomDefine mCameraCustomDefine;

    /**
     * Display surface handed in by the caller; it can be replaced after construction through
     * updateSurface, and null is accepted.
     */
    private Surface mSurface;

    // 车机显示宽度
    private int mScreenWidth;

    // 车机显示高度
    private int mScreenHeight;

    // 车机屏幕的尺寸, 单位为英寸
    private float mScreenSize;

    // 视频流的宽度
    private int mVideoWidth;

    // 视频流的高度
    private int mVideoHeight;

    // 物理上车机显示宽度
    private int mPhysicsWidth;

    // 物理上车机显示高度
    private int mPhysicsHeight;

    // 平均码率
    private int mDefaultBitrate;

    // 最大码率
    private int mMaxBitrate;

    // 最小码率
    private int mMinBitrate;

    // 默认编码格式, 取值0或1
    private int mDefaultAudioFormat;

    // 默认车机广播功率
    private int mAdvPower;

    // 车机支持5G频道
    private int[] mSupport5gChannel;

    /**
     * Caller-supplied key/value map kept by reference, so later changes the caller makes to it
     * show through getInitialConfig; null when the Builder never received one.
     */
    private Map<String, String> mInitialConfig;

    /**
     * Hardware description from the Builder, null if none was set; HardwareInfo itself rejects
     * null or empty strings when it is built.
     */
    private HardwareInfo mHardwareInfo;

    /**
     * Takes every builder field as it stands, so values that failed a setter's check, or were
     * never set, arrive as the builder's defaults. Only the 5G channel array is copied; the
     * surface, camera settings, map and hardware info are the same objects the builder held, so
     * several configs built from one Builder share them.
     */
    private CarConfig(Builder builder) {
        mModelId = builder.mModelId;
        mBrMac = builder.mBrMac;
        mSupportWireless = builder.mSupportWireless;
        mSupportUsb = builder.mSupportUsb;
        mSupportReconnect = builder.mSupportReconnect;

        mCameraCustomDefine = builder.mCameraCustomDefine;

        mSurface = builder.mSurface;
        mScreenWidth = builder.mScreenWidth;
        mScreenHeight = builder.mScreenHeight;
        mScreenSize = builder.mScreenSize;
        mVideoWidth = builder.mVideoWidth;
        mVideoHeight = builder.mVideoHeight;
        mPhysicsWidth = builder.mPhysicsWidth;
        mPhysicsHeight = builder.mPhysicsHeight;
        mDefaultBitrate = builder.mDefaultBitrate;
        mMaxBitrate = builder.mMaxBitrate;
        mMinBitrate = builder.mMinBitrate;
        mDefaultAudioFormat = builder.mDefaultAudioFormat;
        mAdvPower = builder.mAdvPower;
        // The builder's array is never null, since it starts empty and null input is ignored, so
        // this copy has a valid source and later builder changes cannot reach this instance.
        mSupport5gChannel = Arrays.copyOf(builder.mSupport5gChannel, builder.mSupport5gChannel.length);
        mInitialConfig = builder.mInitialConfig;
        mHardwareInfo = builder.mHardwareInfo;
    }

    /**
     * getModelId
     *
     * @return String
     */
    public String getModelId() {
        return mModelId;
    }

    /**
     * getBrMac
     *
     * @return String
     */
    public String getBrMac() {
        return mBrMac;
    }

    /**
     * getInitialConfig
     *
     * @return Map<String, String>
     */
    public Map<String, String> getInitialConfig() {
        return mInitialConfig;
    }

    /**
     * 获取摄像头自定义配置.
     */
    public CameraCustomDefine getCameraCustomDefine() {
        return mCameraCustomDefine;
    }

    /**
     * 得到车机上视频显示的Surface.
     */
    public Surface getSurface() {
        return mSurface;
    }

    /**
     * 获取支持无线标志.
     */
    public boolean isSupportWireless() {
        // Greater-than-zero test, so both the unset value -1 and an explicit 0 read as false.
        return mSupportWireless > 0;
    }

    /**
     * 获取支持有线USB标志.
     */
    public boolean isSupportUsb() {
        return mSupportUsb > 0;
    }

    /**
     * 获取支持断线重连标志.
     */
    public boolean isSupportReconnect() {
        return mSupportReconnect > 0;
    }

    /**
     * 获取车机屏幕显示宽度.
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * 获取车机屏幕显示高度.
     */
    public int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * 获取车机屏幕的尺寸, 单位为英寸
     */
    public float getScreenSize() {
        return mScreenSize;
    }

    /**
     * 获取默认的视频编码宽度.
     */
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * 获取默认的视频编码高度.
     */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * 获取物理上车机显示宽度.
     */
    public int getPhysicsWidth() {
        return mPhysicsWidth;
    }

    /**
     * 获取物理上车机显示高度
     */
    public int getPhysicsHeight() {
        return mPhysicsHeight;
    }

    /**
     * 获取默认码率
     *
     * @return int
     */
    public int getDefaultBitrate() {
        return mDefaultBitrate;
    }

    /**
     * 获取最大码率
     *
     * @return int
     */
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * 获取最小码率
     *
     * @return int
     */
    public int getMinBitrate() {
        return mMinBitrate;
    }

    /**
     * 默认编码格式, 取值0或1
     *
     * @return int
     */
    public int getDefaultAudioFormat() {
        return mDefaultAudioFormat;
    }

    /**
     * 默认车机广播功率
     *
     * @return int
     */
    public int getAdvPower() {
        return mAdvPower;
    }

    /**
     * 车机支持5G频道
     *
     * @return String
     */
    public String getSupport5gChannel() {
        // Returns a text form rather than the array, so callers cannot change the stored channels;
        // channels {36, 149} give "[36, 149]" and an empty list gives "[]".
        return Arrays.toString(mSupport5gChannel);
    }

    /**
     * getHardwareInfo
     *
     * @return HardwareInfo
     */
    public HardwareInfo getHardwareInfo() {
        return mHardwareInfo;
    }

    /**
     * updateCameraCustomDefine
     *
     * @param customDefine customDefine
     * @return CarConfig
     */
    public CarConfig updateCameraCustomDefine(CameraCustomDefine customDefine) {
        // Update methods change this instance in place and return it for chaining; camera settings
        // and surface are replaced without any check, so null is accepted.
        this.mCameraCustomDefine = customDefine;
        return this;
    }

    /**
     * updateSurface
     *
     * @param surface surface
     * @return CarConfig
     */
    public CarConfig updateSurface(Surface surface) {
        this.mSurface = surface;
        return this;
    }

    /**
     * updateSupportWireless
     *
     * @param supportWireless supportWireless
     * @return CarConfig
     */
    public CarConfig updateSupportWireless(boolean supportWireless) {
        // Stores 1 or 0, replacing a -1 left by the Builder, so after any update the flag has an
        // explicit value.
        this.mSupportWireless = supportWireless ? 1 : 0;
        return this;
    }

    /**
     * updateSupportUsb
     *
     * @param supportUsb supportUsb
     * @return CarConfig
     */
    public CarConfig updateSupportUsb(boolean supportUsb) {
        this.mSupportUsb = supportUsb ? 1 : 0;
        return this;
    }

    /**
     * updateSupportReconnect
     *
     * @param supportReconnect supportReconnect
     * @return CarConfig
     */
    public CarConfig updateSupportReconnect(boolean supportReconnect) {
        this.mSupportReconnect = supportReconnect ? 1 : 0;
        return this;
    }

    /**
     * updateVideoWidth
     *
     * @param videoWidth videoWidth
     * @return CarConfig
     */
    public CarConfig updateVideoWidth(int videoWidth) {
        // Zero or negative widths are ignored and the current width, possibly the unset -1, is
        // kept; updateVideoHeight follows the same rule.
        if (videoWidth > 0) {
            this.mVideoWidth = videoWidth;
        }
        return this;
    }

    /**
     * updateVideoHeight
     *
     * @param videoHeight videoHeight
     * @return CarConfig
     */
    public CarConfig updateVideoHeight(int videoHeight) {
        if (videoHeight > 0) {
            this.mVideoHeight = videoHeight;
        }
        return this;
    }

    /**
     * updateDefaultBitrate
     *
     * @param defaultBitrate defaultBitrate
     * @return CarConfig
     */
    public CarConfig updateDefaultBitrate(int defaultBitrate) {
        // Accepts only values of at least DEFAULT_BITRATE; for example 1 is dropped and the old
        // bitrate stays. Max and min bitrates have no update method and stay as built.
        if (defaultBitrate >= DEFAULT_BITRATE) {
            this.mDefaultBitrate = defaultBitrate;
        }
        return this;
    }

    /**
     * updateAdvPower
     *
     * @param advPower advPower
     * @return CarConfig
     */
    public CarConfig updateAdvPower(int advPower) {
        // Inclusive at both ends: -128 and 127 are stored, while 128 or -129 are ignored and the
        // previous power stays.
        if (advPower >= ADV_POWER_MIN && advPower <= ADV_POWER_MAX) {
            this.mAdvPower = advPower;
        }
        return this;
    }

    /**
     * update5gChannel
     *
     * @param support5gChannel support5gChannel
     * @return CarConfig
     */
    public CarConfig update5gChannel(int[] support5gChannel) {
        // Null leaves the current channels; otherwise the array is copied so the caller can reuse
        // its own array, and an empty array clears the list.
        if (support5gChannel != null) {
            this.mSupport5gChannel = Arrays.copyOf(support5gChannel, support5gChannel.length);
        }
        return this;
    }

    @Override
    public String toString() {
        // The text covers the model ID, flags, sizes, bitrates, audio format, power and channels;
        // the Bluetooth address, surface, camera settings, initial map and hardware info are not
        // included.
        return "CarConfig{" + "mModelId='" + mModelId + '\'' + ", mSupportWireless=" + mSupportWireless
            + ", mSupportUsb=" + mSupportUsb + ", mSupportReconnect=" + mSupportReconnect + ", mScreenWidth="
            + mScreenWidth + ", mScreenHeight=" + mScreenHeight + ", mScreenSize=" + mScreenSize + ", mVideoWidth="
            + mVideoWidth + ", mVideoHeight=" + mVideoHeight + ", mPhysicsWidth=" + mPhysicsWidth
            + ", mPhysicsHeight=" + mPhysicsHeight + ", mDefaultBitrate=" + mDefaultBitrate + ", mMaxBitrate="
            + mMaxBitrate + ", mMinBitrate=" + mMinBitrate + ", mDefaultAudioFormat=" + mDefaultAudioFormat
            + ", mAdvPower=" + mAdvPower + ", mSupport5gChannel=" + Arrays.toString(mSupport5gChannel) + '}';
    }

    /**
     * Builder
     */
    public static class Builder {
        /**
         * Upper limit on the length of the model ID and Bluetooth address; longer strings are
         * ignored, not cut.
         */
        private static final int MAX_STRING_LEN = 256;

        /**
         * Marks an int setting as never set; no setter can store -1, because sizes must be
         * positive, bitrates at least 2 and audio format 0 or 1.
         */
        private static final int INVALID_VALUE = -1;

        // 车机型号ID
        private String mModelId;

        // 车机经典蓝牙地址
        private String mBrMac;

        // 支持无线连接标示
        private int mSupportWireless = INVALID_VALUE;

        // 支持有线USB连接标示
        private int mSupportUsb = INVALID_VALUE;

        private int mSupportReconnect = INVALID_VALUE;

        private CameraCustomDefine mCameraCustomDefine = null;

        private Surface mSurface = null;

        // 车机显示宽度
        private int mScreenWidth = INVALID_VALUE;

        // 车机显示高度
        private int mScreenHeight = INVALID_VALUE;

        // 车机屏幕的尺寸, 单位为英寸
        private float mScreenSize = 0;

        // 视频流的宽度
        private int mVideoWidth = INVALID_VALUE;

        // 视频流的高度
        private int mVideoHeight = INVALID_VALUE;

        // 物理上车机显示宽度
        private int mPhysicsWidth = INVALID_VALUE;

        // 物理上车机显示高度
        private int mPhysicsHeight = INVALID_VALUE;

        // 平均码率
        private int mDefaultBitrate = INVALID_VALUE;

        // 最大码率
        private int mMaxBitrate = INVALID_VALUE;

        // 最小码率
        private int mMinBitrate = INVALID_VALUE;

        // 默认编码格式, 取值0或1
        private int mDefaultAudioFormat = INVALID_VALUE;

        // 默认车机广播功率
        private int mAdvPower = ADV_POWER_INVALID;

        // 车机支持5G频道
        private int[] mSupport5gChannel = new int[0];

        /**
         * Null until withInitialConfig is called; the reference passes through build unchanged.
         */
        private Map<String, String> mInitialConfig = null;

        private HardwareInfo mHardwareInfo = null;

        /**
         * 根据传入的modelId设置车机型号ID
         *
         * @param modelId modelId
         * @return Builder
         */
        public Builder withModeId(String modelId) {
            // Null or strings over 256 characters are ignored, leaving the previous value (null at
            // first). Accepted IDs are upper-cased with an English locale so the result does not
            // depend on the device language; "ab12cd01" becomes "AB12CD01".
            if (modelId != null && modelId.length() <= MAX_STRING_LEN) {
                mModelId = modelId.toUpperCase(Locale.ENGLISH);
            }
            return this;
        }

        /**
         * 根据传入的brMac设置车机经典蓝牙地址
         *
         * @param brMac brMac
         * @return Builder
         */
        public Builder withBrMac(String brMac) {
            // Same null and length rule as the model ID; the format itself is not checked here.
            // Upper-casing matters because DeviceId.isBrMacValid accepts only upper-case hex, so
            // "0a:1b:2c:3d:4e:5f" is stored as "0A:1B:2C:3D:4E:5F" and then passes that check.
            if (brMac != null && brMac.length() <= MAX_STRING_LEN) {
                mBrMac = brMac.toUpperCase(Locale.ENGLISH);
            }
            return this;
        }

        /**
         * withCameraCustomDefine
         *
         * @param customDefine customDefine
         * @return Builder
         */
        public Builder withCameraCustomDefine(CameraCustomDefine customDefine) {
            this.mCameraCustomDefine = customDefine;
            return this;
        }

        /**
         * 根据传入的surface设置车机上视频显示的Surface
         *
         * @param surface surface
         * @return Builder
         */
        public Builder withSurface(Surface surface) {
            this.mSurface = surface;
            return this;
        }

        /**
         * withSupportWireless
         *
         * @param supportWireless supportWireless
         * @return Builder
         */
        public Builder withSupportWireless(boolean supportWireless) {
            // Turns the boolean into 1 or 0, replacing the -1 that marks the flag as unset.
            this.mSupportWireless = supportWireless ? 1 : 0;
            return this;
        }

        /**
         * withSupportUsb
         *
         * @param supportUsb supportUsb
         * @return Builder
         */
        public Builder withSupportUsb(boolean supportUsb) {
            this.mSupportUsb = supportUsb ? 1 : 0;
            return this;
        }

        /**
         * withSupportReconnect
         *
         * @param supportReconnect supportReconnect
         * @return Builder
         */
        public Builder withSupportReconnect(boolean supportReconnect) {
            this.mSupportReconnect = supportReconnect ? 1 : 0;
            return this;
        }

        /**
         * withScreenWidth
         *
         * @param screenWidth screenWidth
         * @return Builder
         */
        public Builder withScreenWidth(int screenWidth) {
            // Only positive widths are taken; 0 or a negative value is dropped, leaving -1 if
            // nothing valid was set before. The height, video and physical size setters follow the
            // same rule.
            if (screenWidth > 0) {
                this.mScreenWidth = screenWidth;
            }
            return this;
        }

        /**
         * withScreenHeight
         *
         * @param screenHeight screenHeight
         * @return Builder
         */
        public Builder withScreenHeight(int screenHeight) {
            if (screenHeight > 0) {
                this.mScreenHeight = screenHeight;
            }
            return this;
        }

        /**
         * withScreenSize
         *
         * @param screenSize screenSize
         * @return Builder
         */
        public Builder withScreenSize(float screenSize) {
            // Screen size uses 0 as its unset value instead of -1, and only sizes above 0 are
            // stored; a NaN input also fails the comparison and is dropped.
            if (screenSize > 0) {
                this.mScreenSize = screenSize;
            }
            return this;
        }

        /**
         * withVideoWidth
         *
         * @param videoWidth videoWidth
         * @return Builder
         */
        public Builder withVideoWidth(int videoWidth) {
            if (videoWidth > 0) {
                this.mVideoWidth = videoWidth;
            }
            return this;
        }

        /**
         * withVideoHeight
         *
         * @param videoHeight videoHeight
         * @return Builder
         */
        public Builder withVideoHeight(int videoHeight) {
            if (videoHeight > 0) {
                this.mVideoHeight = videoHeight;
            }
            return this;
        }

        /**
         * withPhysicsWidth
         *
         * @param phyWidth phyWidth
         * @return Builder
         */
        public Builder withPhysicsWidth(int phyWidth) {
            if (phyWidth > 0) {
                this.mPhysicsWidth = phyWidth;
            }
            return this;
        }

        /**
         * withPhysicsHeight
         *
         * @param phyHeight phyHeight
         * @return Builder
         */
        public Builder withPhysicsHeight(int phyHeight) {
            if (phyHeight > 0) {
                this.mPhysicsHeight = phyHeight;
            }
            return this;
        }

        /**
         * withDefaultBitrate
         *
         * @param defaultBitrate defaultBitrate
         * @return Builder
         */
        public Builder withDefaultBitrate(int defaultBitrate) {
            // Each bitrate must be at least DEFAULT_BITRATE. The default, max and min are each
            // checked alone, not against one another, so any order among them is accepted.
            if (defaultBitrate >= DEFAULT_BITRATE) {
                this.mDefaultBitrate = defaultBitrate;
            }
            return this;
        }

        /**
         * withMaxBitrate
         *
         * @param maxBitrate maxBitrate
         * @return Builder
         */
        public Builder withMaxBitrate(int maxBitrate) {
            if (maxBitrate >= DEFAULT_BITRATE) {
                this.mMaxBitrate = maxBitrate;
            }
            return this;
        }

        /**
         * withMinBitrate
         *
         * @param minBitrate minBitrate
         * @return Builder
         */
        public Builder withMinBitrate(int minBitrate) {
            if (minBitrate >= DEFAULT_BITRATE) {
                this.mMinBitrate = minBitrate;
            }
            return this;
        }

        /**
         * withDefaultAudioFormat
         *
         * @param audioFormat audioFormat
         * @return Builder
         */
        public Builder withDefaultAudioFormat(int audioFormat) {
            // Only 0 or 1 is taken; any other value, such as 2, is dropped and the format stays -1
            // unless set before.
            if (audioFormat == 0 || audioFormat == 1) {
                this.mDefaultAudioFormat = audioFormat;
            }
            return this;
        }

        /**
         * withAdvPower
         *
         * @param advPower advPower
         * @return Builder
         */
        public Builder withAdvPower(int advPower) {
            // Same inclusive -128..127 check as updateAdvPower; if no valid value arrives, the
            // config carries ADV_POWER_INVALID.
            if (advPower >= ADV_POWER_MIN && advPower <= ADV_POWER_MAX) {
                this.mAdvPower = advPower;
            }
            return this;
        }

        /**
         * withSupport5gChannel
         *
         * @param support5gChannel support5gChannel
         * @return Builder
         */
        public Builder withSupport5gChannel(int[] support5gChannel) {
            if (support5gChannel != null) {
                // Copies the array so later changes to the caller's array do not reach the
                // builder; null is ignored and the empty default stays.
                this.mSupport5gChannel = Arrays.copyOf(support5gChannel, support5gChannel.length);
            }
            return this;
        }

        /**
         * withInitialConfig
         *
         * @param initCfg initCfg
         * @return Builder
         */
        public Builder withInitialConfig(Map<String, String> initCfg) {
            // The map is kept by reference and passed on as is; null is accepted and clears any
            // earlier map.
            this.mInitialConfig = initCfg;
            return this;
        }

        /**
         * withHardwareInfo
         *
         * @param hardwareInfo hardwareInfo
         * @return Builder
         */
        public Builder withHardwareInfo(HardwareInfo hardwareInfo) {
            // Stored as given; null is accepted and clears an earlier value.
            this.mHardwareInfo = hardwareInfo;
            return this;
        }

        /**
         * 通过链式建造,生成CarConfig对象
         *
         * @return {@link CarConfig}
         */
        public CarConfig build() {
            // Can be called more than once; each call reads the builder's current state, and only
            // the channel array is separate per config.
            return new CarConfig(this);
        }
    }
}
