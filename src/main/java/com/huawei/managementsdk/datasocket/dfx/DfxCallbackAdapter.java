package com.huawei.managementsdk.datasocket.dfx;

import android.content.Context;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

/**
 * Holds the client's context and dfx callbacks. It logs nothing: LogUtils reads it through
 * DfxWrapper, so a log line here would call back into itself.
 */
public class DfxCallbackAdapter {
    private static DfxCallbackAdapter sInstance;

    private volatile Context mContext;

    private volatile DfxLogCallbackMethods mDfxLogCallbackMethods;

    private volatile DfxFileCallbackMethods mDfxFileCallbackMethods;

    private DfxCallbackAdapter() {
    }

    /**
     * getInstance
     *
     * @return DfxCallbackAdapter instance
     */
    public static synchronized DfxCallbackAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DfxCallbackAdapter();
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public DfxLogCallbackMethods getDfxLogCallbackMethods() {
        return mDfxLogCallbackMethods;
    }

    public void setDfxLogCallbackMethods(DfxLogCallbackMethods methods) {
        mDfxLogCallbackMethods = methods;
    }

    public DfxFileCallbackMethods getDfxFileCallbackMethods() {
        return mDfxFileCallbackMethods;
    }

    public void setDfxFileCallbackMethods(DfxFileCallbackMethods methods) {
        mDfxFileCallbackMethods = methods;
    }
}
