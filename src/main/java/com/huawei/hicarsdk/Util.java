package com.huawei.hicarsdk;

import android.content.Context;

/**
 * Shared helpers of the car library: the context that HiCarAdapter hands in, and hex checks.
 */
public final class Util {
    private static Context sContext;

    private Util() {
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * True when the text is not empty and holds only hex digits, e.g. "0A1B2C3D".
     */
    public static boolean isHexString(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }
}
