/*
 * Wraps one FrontEndInfoBean that is created empty up front; the setter rejects null through
 * checkNotNullParameter, so the field starts non-null and the setter cannot make it null.
 */
package com.valdetra.hicar.model;

import kotlin.jvm.internal.Intrinsics;

public final class HotWord {
    private FrontEndInfoBean frontEndInfo = new FrontEndInfoBean();

    public final FrontEndInfoBean getFrontEndInfo() {
        return this.frontEndInfo;
    }

    public final void setFrontEndInfo(FrontEndInfoBean frontEndInfoBean) {
        Intrinsics.checkNotNullParameter(frontEndInfoBean, "<set-?>");
        this.frontEndInfo = frontEndInfoBean;
    }
}
