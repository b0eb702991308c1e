package com.huawei.managementsdk.api;

import android.content.Context;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.hardware.IHardwareManager;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

/**
 * Provides management api.
 *
 */
public class ManagementApi {
    private static final String TAG = "ManagementApi ";
    private static ManagementApi sInstance;
    private ConnectionController mConnectionController;

    /**
     * Obtain the singleInstance.
     *
     * @return Management api singleinstance
     */
    public static synchronized ManagementApi getInstance() {
        // Created lazily under the class lock, so concurrent callers share one instance.
        if (sInstance == null) {
            LogUtils.infoDfx(TAG, "init management api.");
            sInstance = new ManagementApi();
        }
        return sInstance;
    }

    /**
     * Initialize management component.
     *
     * @param context Context
     */
    public void registerManagement(Context context) {
        // With a null context nothing is registered and mConnectionController stays unset, so
        // later key and destroy calls do nothing.
        if (context == null) {
            LogUtils.infoDfx(TAG, "context is null.");
            return;
        }
        mConnectionController = ConnectionController.getInstance();
        mConnectionController
                .addDataListener(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                        HardwareManagerImpl.getInstance().produceDataListener());
        // The hardware listener is added before the channel is registered. destroyManagement
        // removes the same type 17.
        mConnectionController.registerManagement(context);

        DfxCallbackAdapter.getInstance().setContext(context);
    }

    /**
     * Release management content, close data channel and release resource.
     */
    public void destroyManagement() {
        // Covers destroy before any successful registration. The controller reference is kept
        // after destroy, so a repeated call runs destroy again.
        if (mConnectionController == null) {
            LogUtils.w(TAG, "Connection Controller is null.");
            return;
        }
        // destroy unregisters type 17 on its thread, then removes it: removing it here first,
        // before that runs, would leave it registered with the adapter.
        mConnectionController.destroy();
    }

    /**
     * Set sessionkey.
     *
     * @param sessionKey session key
     */
    public void setSessionKey(byte[] sessionKey) {
        // Only keys of exactly 16 bytes are accepted; anything else is ignored silently.
        if (sessionKey == null || sessionKey.length != ManagementConstant.SESSION_KEY_LENGTH) {
            return;
        }
        // A private copy, so later changes to the caller's array do not reach the controller.
        final byte[] key = new byte[ManagementConstant.SESSION_KEY_LENGTH];
        System.arraycopy(sessionKey, 0, key, 0, ManagementConstant.SESSION_KEY_LENGTH);

        // Before registerManagement the key is dropped, not kept for later.
        if (mConnectionController != null) {
            LogUtils.i(TAG, "set session key");
            mConnectionController.setSessionKey(key);
        }
    }

    /**
     * Set dfx log callback.
     *
     * @param methods log callback
     */
    public void setDfxLogCallbackMethods(DfxLogCallbackMethods methods) {
        if (methods == null) {
            return;
        }
        LogUtils.infoDfx(TAG, "set dfx log methods");
        DfxCallbackAdapter.getInstance().setDfxLogCallbackMethods(methods);
    }

    /**
     * Set dfx file callback.
     *
     * @param methods dfx callback
     */
    public void setDfxFileCallbackMethods(DfxFileCallbackMethods methods) {
        if (methods == null) {
            return;
        }
        LogUtils.infoDfx(TAG, "set dfx file call back methods");
        DfxCallbackAdapter.getInstance().setDfxFileCallbackMethods(methods);
    }

    /**
     * Get management hardware service.
     *
     * @return IHardwareManager hardware manager api
     */
    public IHardwareManager getHardwareManager() {
        return HardwareManagerImpl.getInstance();
    }
}
