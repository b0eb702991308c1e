/*
 * Process-wide holder of the car application's authentication callbacks. DeviceStorageAdapter
 * reads it before each secure-file read or write and treats null as having no storage.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.callback.AuthCallbackMethods;

/**
 * Holds the callbacks the car application registered.
 */
public class AuthCallbackAdapter {
    private static final AuthCallbackAdapter INSTANCE = new AuthCallbackAdapter();

    /**
     * Volatile, so a callback set on one thread is seen by other threads without a lock.
     */
    private volatile AuthCallbackMethods mAuthCallbackMethods;

    private AuthCallbackAdapter() {
    }

    public static AuthCallbackAdapter getInstance() {
        return INSTANCE;
    }

    public AuthCallbackMethods getAuthCallbackMethods() {
        return mAuthCallbackMethods;
    }

    public void setAuthCallbackMethods(AuthCallbackMethods authCallbackMethods) {
        mAuthCallbackMethods = authCallbackMethods;
    }
}
