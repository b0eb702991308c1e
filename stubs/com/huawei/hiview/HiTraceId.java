/*
 * Stand-in for the HiView logging service's trace id (not rebuilt: the device's logging service).
 */
package com.huawei.hiview;

public class HiTraceId {
    public final long chainId;

    public HiTraceId(long chainId) {
        this.chainId = chainId;
    }
}
