/*
 * Stand-in for the HiView logging service's tracing (not rebuilt: the device's logging service).
 * Keeps the trace id of the calling thread.
 */
package com.huawei.hiview;

public final class HiTrace {
    private static final ThreadLocal<HiTraceId> CURRENT = new ThreadLocal<>();

    private HiTrace() {
    }

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static HiTraceId getId() {
        return CURRENT.get();
    }

    public static void clearId() {
        CURRENT.remove();
    }
}
