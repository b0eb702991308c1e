/*
 * Reports the car screen's size in pixels and its physical width and height in millimetres. Each
 * public getter returns the value from the given CarConfig when it is set (not -1), and otherwise
 * derives it from the default display. Pixel sizes come from getDisplayMetricsPoint, the diagonal
 * in inches from getScreenSize, and the physical sides from splitting that diagonal in proportion
 * to the pixel sides. A null config or an unavailable window service makes the public getters
 * return -1.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.hicarsdk.hiview.HwLog;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * 车机信息工具类
 */
public class CarInfoUtils {
    private static final String TAG = "CarInfoUtils";

    private static final int SQUARE = 2;

    /**
     * -1 marks both an unset config value and a failed result, so callers cannot tell the two
     * apart.
     */
    private static final int PHYSICS_FAIL = -1;

    private static final int SCREEN_FAIL = -1;

    /**
     * Scale of the side-to-diagonal ratio, which is rounded half up to three decimals.
     */
    private static final int BIG_DECIMAL_DIGITS = 3;

    /**
     * Millimetres per inch, used to convert the diagonal from inches.
     */
    private static final float INCH_MM = 25.4f;

    /**
     * 获取车机屏幕宽
     *
     * @param carConfig CarConfig
     * @return screenWidth
     */
    public static int getScreenWidth(CarConfig carConfig) {
        if (carConfig == null) {
            return SCREEN_FAIL;
        }
        // -1 in the config means unset, and any other value, even 0, is returned as is.
        if (carConfig.getScreenWidth() != SCREEN_FAIL) {
            return carConfig.getScreenWidth();
        }

        Point realSize = getDisplayMetricsPoint();
        if (realSize == null) {
            return SCREEN_FAIL;
        } else {
            HwLog.error(TAG, "getScreenWidth result:" + realSize.x);
            return realSize.x;
        }
    }

    /**
     * 获取车机屏幕高
     *
     * @param carConfig CarConfig
     * @return screenHeight
     */
    public static int getScreenHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return SCREEN_FAIL;
        }
        if (carConfig.getScreenHeight() != SCREEN_FAIL) {
            return carConfig.getScreenHeight();
        }

        Point realSize = getDisplayMetricsPoint();
        if (realSize == null) {
            return SCREEN_FAIL;
        } else {
            HwLog.info(TAG, "getScreenHeight result:" + realSize.y);
            return realSize.y;
        }
    }

    /**
     * 获取车机屏幕尺寸,也就是车机物理尺寸对角线长度，单位是英寸
     *
     * @param carConfig CarConfig
     * @return screen
     */
    private static float getScreenSize(CarConfig carConfig) {
        if (carConfig == null) {
            return 0.0f;
        }
        // Only a positive configured size is used; 0 or a negative value falls back to measuring
        // the display.
        if (carConfig.getScreenSize() > 0.0f) {
            return carConfig.getScreenSize();
        }

        Context context = Util.getContext();
        if (context == null) {
            return 0.0f;
        }
        Object service = context.getSystemService(Context.WINDOW_SERVICE);
        if (!(service instanceof WindowManager)) {
            return 0.0f;
        }

        Display windowsDisplay = ((WindowManager) service).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // These metrics are fetched only for xdpi and ydpi, while the pixel sides come from
        // getDisplayMetricsPoint.
        windowsDisplay.getMetrics(displayMetrics);

        Point realSize = getDisplayMetricsPoint();
        if (realSize == null) {
            return 0.0f;
        }
        // Diagonal in inches from pixels over dots per inch on each axis. For example, 1920x720 at
        // 160 dpi gives 12 by 4.5 inches and sqrt(164.25) = 12.816.
        double screen = Math.sqrt(Math.pow(realSize.x / displayMetrics.xdpi, SQUARE)
                + Math.pow(realSize.y / displayMetrics.ydpi, SQUARE));

        float result = 0.0f;
        try {
            // Rounds to two decimals, so 12.816 becomes 12.82. Locale.ENGLISH keeps a dot
            // separator that parseFloat accepts, and a parse failure leaves 0.
            result = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", screen));
        } catch (NumberFormatException exception) {
            HwLog.error(TAG, "getScreenSize:NumberFormatException");
        }

        HwLog.info(TAG, "getScreenSize result:" + result);
        return result;
    }

    private static Point getDisplayMetricsPoint() {
        Context context = Util.getContext();
        if (context == null) {
            return null;
        }
        Object service = context.getSystemService(Context.WINDOW_SERVICE);
        if (!(service instanceof WindowManager)) {
            return null;
        }
        Display windowsDisplay = ((WindowManager) service).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowsDisplay.getMetrics(displayMetrics);

        // DisplayMetrics sizes are the fallback if the reflective call to getRealSize fails. The
        // catches only log, so a Point is always returned once the window service is available.
        int realWidth = displayMetrics.widthPixels;
        int realHeight = displayMetrics.heightPixels;
        try {
            Point realSize = new Point();
            // Called through reflection; on success it overwrites the fallback with the display's
            // real size.
            Display.class.getMethod("getRealSize", Point.class).invoke(windowsDisplay, realSize);
            realWidth = realSize.x;
            realHeight = realSize.y;
        } catch (NoSuchMethodException e) {
            HwLog.error(TAG, "NoSuchMethodException: get real display failed.");
        } catch (IllegalAccessException e) {
            HwLog.error(TAG, "IllegalAccessException: get real display failed.");
        } catch (InvocationTargetException e) {
            HwLog.error(TAG, "InvocationTargetException: get real display failed.");
        }
        return new Point(realWidth, realHeight);
    }

    /**
     * 获取车机物理宽
     *
     * @param carConfig CarConfig
     * @return physicWidth
     */
    public static int getPhysicsWidth(CarConfig carConfig) {
        if (carConfig == null) {
            return PHYSICS_FAIL;
        }
        if (carConfig.getPhysicsWidth() != PHYSICS_FAIL) {
            return carConfig.getPhysicsWidth();
        }

        // A zero size means neither the config nor the display supplied one. The size is computed
        // again further down for its value.
        if (getScreenSize(carConfig) <= 0.0) {
            return PHYSICS_FAIL;
        }
        int screenWidth = getScreenWidth(carConfig);
        int screenHeight = getScreenHeight(carConfig);
        // Width and height may each come from a config override or from the display, independently
        // of each other.
        if (screenWidth == -1 || screenHeight == -1) {
            return PHYSICS_FAIL;
        }
        // Pixel diagonal, 2050.56 for 1920x720. It goes through its String form so the BigDecimal
        // holds the printed double.
        double diagonalPixels = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        BigDecimal diagonal = new BigDecimal(String.valueOf(diagonalPixels));
        BigDecimal width = new BigDecimal(String.valueOf(screenWidth));
        BigDecimal screenSize = new BigDecimal(String.valueOf(getScreenSize(carConfig)));
        BigDecimal inchMm = new BigDecimal(String.valueOf(INCH_MM));
        // Worked through with 1920x720 and 12.82 inches: 1920 / 2050.56 = 0.936, times 12.82 times
        // 25.4 = 304.79, rounded to 305 mm.
        int physicWidth =
                (int) Math.round(width.divide(diagonal, BIG_DECIMAL_DIGITS, BigDecimal.ROUND_HALF_UP).
                        multiply(screenSize).multiply(inchMm).doubleValue());
        HwLog.error(TAG, "getPhysicsWidth result:" + physicWidth);
        Log.i(TAG, "getPhysicsWidth result:" + physicWidth);
        return physicWidth;
    }

    /**
     * 获取车机物理高
     *
     * @param carConfig CarConfig
     * @return physicHeight
     */
    public static int getPhysicsHeight(CarConfig carConfig) {
        if (carConfig == null) {
            return PHYSICS_FAIL;
        }
        if (carConfig.getPhysicsHeight() != PHYSICS_FAIL) {
            return carConfig.getPhysicsHeight();
        }
        if (getScreenSize(carConfig) <= 0.0) {
            return PHYSICS_FAIL;
        }
        int screenWidth = getScreenWidth(carConfig);
        int screenHeight = getScreenHeight(carConfig);
        if (screenWidth == -1 || screenHeight == -1) {
            return PHYSICS_FAIL;
        }
        double diagonalPixels = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        BigDecimal diagonal = new BigDecimal(String.valueOf(diagonalPixels));
        BigDecimal height = new BigDecimal(String.valueOf(screenHeight));
        BigDecimal screenSize = new BigDecimal(String.valueOf(getScreenSize(carConfig)));
        BigDecimal inchMm = new BigDecimal(String.valueOf(INCH_MM));
        // Same example: 720 / 2050.56 = 0.351, times 12.82 times 25.4 = 114.30, rounded to 114 mm.
        int physicHeight =
                (int) Math.round(height.divide(diagonal, BIG_DECIMAL_DIGITS, BigDecimal.ROUND_HALF_UP).
                        multiply(screenSize).multiply(inchMm).doubleValue());
        HwLog.error(TAG, "getPhysicsHeight result:" + physicHeight);
        return physicHeight;
    }
}
