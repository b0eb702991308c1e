/*
 * Stand-in for the HiView logging service's log label (not rebuilt: the device's logging
 * service). Holds the log type, domain and tag that HiLog prints under.
 */
package com.huawei.hiview;

public class HiLogLabel {
    public final int type;
    public final int domain;
    public final String tag;

    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
