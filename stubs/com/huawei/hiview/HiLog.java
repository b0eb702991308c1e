/*
 * Stand-in for the HiView logging service's HiLog (not rebuilt: the device's logging service).
 * Formats the message (the {public}/{private} markers of its formats are dropped) and hands it on
 * to android.util.Log under the label's tag.
 */
package com.huawei.hiview;

import android.util.Log;

public final class HiLog {
    private HiLog() {
    }

    private static String format(String format, Object... args) {
        return String.format(format.replace("{public}", "").replace("{private}", ""), args);
    }

    public static int debug(HiLogLabel label, String format, Object... args) {
        return Log.d(label.tag, format(format, args));
    }

    public static int info(HiLogLabel label, String format, Object... args) {
        return Log.i(label.tag, format(format, args));
    }

    public static int warn(HiLogLabel label, String format, Object... args) {
        return Log.w(label.tag, format(format, args));
    }

    public static int error(HiLogLabel label, String format, Object... args) {
        return Log.e(label.tag, format(format, args));
    }
}
