/*
 * Bridges event writes to a native library that is loaded once in the static initializer.
 * writeEvent flattens a map into alternating key and value entries and hands them to
 * writeEventValues. writeEventValues calls the native method only when the load succeeded;
 * otherwise it logs and returns -100.
 */
package ohos.hiviewdfx;

import com.huawei.hiview.HiLog;
import com.huawei.hiview.HiLogLabel;

import java.util.Map;

public class HiSysEventImpl {
    public static final HiLogLabel LABEL = new HiLogLabel(3, 218115336, "HISYSEVENT");
    /**
     * Written only by the static initializer, and both write methods test it before touching
     * native code.
     */
    public static boolean sLibraryLoaded = false;

    public static native int nativeWriteEvent(String domain, String event, int type, Object... values);

    public static int writeEvent(String domain, String event, int type, Map<String, Object> map) {
        int index = 0;
        if (!sLibraryLoaded) {
            HiLog.error(LABEL, "env is invalid");
            return -100;
        }
        if (map == null || map.isEmpty()) {
            return writeEventValues(domain, event, type);
        }
        // flatten the map into alternating key/value entries
        Object[] values = new Object[(map.size() * 2)];
        // The array holds twice as many slots as the map has entries, so two entries give length
        // 4, filled as key1, value1, key2, value2 in entrySet iteration order.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values[index] = entry.getKey();
            values[index + 1] = entry.getValue();
            index += 2;
        }
        return writeEventValues(domain, event, type, values);
    }

    public static int writeEventValues(String domain, String event, int type, Object... values) {
        if (!sLibraryLoaded) {
            HiLog.error(LABEL, "env is invalid");
            return -100;
        }
        return nativeWriteEvent(domain, event, type, values);
    }

    static {
        try {
            // Runs once at class load; a failure is logged and leaves sLibraryLoaded false
            // instead of throwing.
            System.loadLibrary("hisysevent_jni.z");
            sLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            HiLog.error(LABEL, "load libhisysevent fail as %{public}s", e.getMessage());
        }
    }
}
