/*
 * Stand-in for the DMSDP SDK's own log helper (part of the DMSDP stand-in, see hicar/CarAdapter),
 * used by DMSDPCarAudCusLisTransport: it writes to android.util.Log.
 */
package com.huawei.dmsdpsdk;

import android.util.Log;

final class HwLog {
    private HwLog() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
