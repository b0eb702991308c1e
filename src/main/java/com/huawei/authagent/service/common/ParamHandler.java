package com.huawei.authagent.service.common;

import android.content.Context;

/**
 * The authentication parameters: the protocol version sent in every message.
 */
public class ParamHandler {
    private static final String VERSION = "1.0";

    private static final ParamHandler INSTANCE = new ParamHandler();

    private ParamHandler() {
    }

    public static ParamHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Registration stops here without a context.
     *
     * @throws IllegalArgumentException when the context is null
     */
    public void initParam(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }

    public String getVersionInfo() {
        return VERSION;
    }
}
