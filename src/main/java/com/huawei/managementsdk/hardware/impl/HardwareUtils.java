/*
 * Collects the head unit's own hardware figures from Build fields, the os.version property,
 * /proc/meminfo, StatFs over the data directory and the default display's real metrics. The string
 * getters turn null into "" through nonNull, and a failed read into a logged warning and "", so a
 * caller only has to test for an empty string. getScreenInfo returns null without a context or
 * window manager, and a ScreenInfo with a diagonal of 0 when the display reports no density. No
 * state is kept between calls, so they can run in any order.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the head unit's own figures. Each getter gives "" when the figure can't be read, so the
 * configured value is used instead.
 */
public class HardwareUtils {
    private static final String TAG = "HardwareUtils ";

    private static final String MEM_INFO = "/proc/meminfo";

    private static final String MEM_TOTAL = "MemTotal:";

    private HardwareUtils() {
    }

    public static String getManufacturer() {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getCentralControlModel() {
        return nonNull(Build.MODEL);
    }

    public static String getOsVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public static String getCpu() {
        return nonNull(Build.HARDWARE);
    }

    /**
     * getRam
     *
     * @return total memory from /proc/meminfo, e.g. "7.63GB"
     */
    public static String getRam() {
        // try-with-resources closes the reader on every path, including the return from inside the
        // loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(MEM_INFO))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only the first line starting with MemTotal: is used; a file without one ends the
                // loop and gives "".
                if (line.startsWith(MEM_TOTAL)) {
                    // "MemTotal:  8000000 kB"
                    String kiloBytes = line.substring(MEM_TOTAL.length()).replace("kB", "").trim();
                    // The kernel gives kB, so the number is scaled by UNIT_VALUE into the byte
                    // count that formatFileSize also gets from getRom. A value that is not a plain
                    // number throws NumberFormatException, which the catch below turns into "".
                    return CommonUtils.formatFileSize(Long.parseLong(kiloBytes) * ManagementConstant.UNIT_VALUE);
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.w(TAG, "read memory info failed");
        }
        return "";
    }

    /**
     * getRom
     *
     * @return total size of the data partition, e.g. "58.00GB"
     */
    public static String getRom() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // The partition's total size, not its free space; a total of 0 or less counts as
            // unreadable.
            long total = statFs.getTotalBytes();
            return total > 0 ? CommonUtils.formatFileSize(total) : "";
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "read storage info failed");
            return "";
        }
    }

    public static String getLinuxKernel() {
        // On Android this JVM property holds the kernel release.
        return nonNull(System.getProperty("os.version"));
    }

    /**
     * getScreenInfo
     *
     * @param context context
     * @return real size of the default display, null without a context or window manager
     */
    public static ScreenInfo getScreenInfo(Context context) {
        if (context == null) {
            return null;
        }
        // getSystemService may return null, and the display can't be read without the window
        // manager.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full physical pixel size, system bars included.
        display.getRealMetrics(metrics);
        float inches = 0;
        // Pixels divided by the pixels-per-inch of each axis give inches, and the diagonal follows
        // from Pythagoras. For example, 1920 px at 160 dpi is 12 in and 720 px at 160 dpi is 4.5
        // in, which gives about 12.82 in.
        if (metrics.xdpi > 0 && metrics.ydpi > 0) {
            double widthInches = metrics.widthPixels / metrics.xdpi;
            double heightInches = metrics.heightPixels / metrics.ydpi;
            inches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        }
        // A diagonal of 0 makes ScreenInfo.getScreenSizeStr return "", while the resolution can
        // still be known.
        return new ScreenInfo(metrics.widthPixels, metrics.heightPixels, inches);
    }

    /**
     * Build fields and system properties may be null; the getters report them as "".
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
