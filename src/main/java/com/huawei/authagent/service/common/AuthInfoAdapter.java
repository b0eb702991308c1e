/*
 * Process-wide slot for the session key. The volatile field makes a new reference visible across
 * threads, and the array is stored and returned as the same reference.
 */
package com.huawei.authagent.service.common;

/**
 * Holds the session key of the last successful authentication.
 */
public class AuthInfoAdapter {
    private static final AuthInfoAdapter INSTANCE = new AuthInfoAdapter();

    private volatile byte[] mSessionKey;

    private AuthInfoAdapter() {
    }

    public static AuthInfoAdapter getInstance() {
        return INSTANCE;
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        mSessionKey = sessionKey;
    }
}
