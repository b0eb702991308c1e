package com.huawei.managementsdk.hardware.data;

import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.util.Locale;

/**
 * Screen figures: pixel size and diagonal in inches.
 */
public class ScreenInfo {
    private final int mWidth;

    private final int mHeight;

    private final float mScreenSize;

    public ScreenInfo(int width, int height, float screenSize) {
        mWidth = width;
        mHeight = height;
        mScreenSize = screenSize;
    }

    /**
     * getScreenSizeStr
     *
     * @return diagonal in inches with two decimals, "" when unknown
     */
    public String getScreenSizeStr() {
        if (mScreenSize <= 0) {
            return "";
        }
        return String.format(Locale.ENGLISH, ManagementConstant.TWO_DIGIT_FORMAT, mScreenSize);
    }

    /**
     * getScreenResolution
     *
     * @return width x height, e.g. "1920x720", "" when unknown
     */
    public String getScreenResolution() {
        if (mWidth <= 0 || mHeight <= 0) {
            return "";
        }
        return mWidth + "x" + mHeight;
    }
}
