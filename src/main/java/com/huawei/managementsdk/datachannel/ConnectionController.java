/*
 * Keeps one process-wide link to the car adapter and to the currently linked device, and routes
 * typed data listeners and outgoing data through them. registerManagement posts adapter creation
 * to a dedicated handler thread. The adapter callback stores the adapter and registers a device
 * listener. That listener's channel-created event records the device and registers every stored
 * data listener against it. Unlink or failure events unregister them and clear the device. destroy
 * runs the same teardown on the handler thread, then releases the adapter and forgets all
 * listeners.
 */
package com.huawei.managementsdk.datachannel;

import static com.huawei.managementsdk.common.constant.ManagementConstant.INIT_SIZE;
import static com.huawei.managementsdk.common.constant.ManagementConstant.SESSION_KEY_LENGTH;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.hardware.impl.HardwareManagerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single Instance for builder hicar channel by msdp.
 *
 */
public class ConnectionController {
    private static final String TAG = "ConnectionController ";

    /**
     * Created lazily inside getInstance under the class lock, so only one handler thread is ever
     * started.
     */
    private static ConnectionController sInstance;

    /**
     * Fixed-size buffer; setSessionKey copies into it and getSessionKey hands out this same array,
     * so callers see later updates.
     */
    private byte[] mSessionKey = new byte[SESSION_KEY_LENGTH];

    private CarAdapter mCarAdapter;

    private DMSDPDevice mCurrentLinkDevice;

    private DMSDPListener mMsdpAdapterListener;

    private HandlerThread mHandlerThread = null;

    /**
     * Runs adapter creation and teardown one after another on mHandlerThread, so destroy cannot
     * overtake a pending registration.
     */
    private Handler mManagementHandler = null;

    /**
     * One listener per data type; adding a second listener for a type replaces the first.
     */
    private Map<Integer, DataListener> mDataListenerMap = new ConcurrentHashMap<>(INIT_SIZE);

    private ConnectionController() {
        mHandlerThread = new HandlerThread(TAG, Thread.MAX_PRIORITY);
        mHandlerThread.start();
        // getLooper waits until the thread has started its looper and returns null only if the
        // thread is not alive; the fallback handler binds to the calling thread's looper instead.
        if (mHandlerThread.getLooper() != null) {
            mManagementHandler = new Handler(mHandlerThread.getLooper());
        } else {
            LogUtils.w(TAG, "get looper is null.");
            mManagementHandler = new Handler();
        }
    }

    /**
     * getInstance.
     *
     * @return ConnectionController instance
     */
    public static synchronized ConnectionController getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init connection controller.");
            sInstance = new ConnectionController();
        }
        return sInstance;
    }

    public void registerManagement(final Context context) {
        if (context == null) {
            LogUtils.w(TAG, "register context is null.");
            return;
        }
        if (mCarAdapter != null) {
            return;
        }
        if (mManagementHandler == null) {
            LogUtils.w(TAG, "ConnectionController start failed.");
            return;
        }
        // The context is captured by the posted task, so adapter creation happens on the handler
        // thread, not the caller's.
        mManagementHandler.post(new Runnable() {
            @Override
            public void run() {
                // Built before createInstance so that onAdapterGet has a listener to register.
                mMsdpAdapterListener = new MsdpDeviceListener();
                LogUtils.i(TAG, "start connect msdp server");
                CarAdapter.createInstance(context, mCarAdapterCallback);
                LogUtils.i(TAG, "register management finished.");
            }
        });
    }

    /**
     * Only records the listener; it reaches the adapter on the next channel-created event.
     */
    public void addDataListener(int type, DataListener dataListener) {
        if (dataListener == null) {
            LogUtils.w(TAG, "dataListener is null.");
            return;
        }
        mDataListenerMap.put(type, dataListener);
    }

    /**
     * Removes the entry from the map only; a listener already registered with the adapter stays
     * registered there.
     */
    public void removeDataListener(int type) {
        if (mDataListenerMap.containsKey(type)) {
            mDataListenerMap.remove(type);
        }
    }

    private void registerDataListener() {
        if (mDataListenerMap.isEmpty()) {
            LogUtils.w(TAG, "data listener map is empty.");
            return;
        }
        for (Integer key : mDataListenerMap.keySet()) {
            if (key == null) {
                LogUtils.w(TAG, "key is null.");
                continue;
            }
            DataListener dataListener = mDataListenerMap.get(key);
            if (dataListener == null) {
                LogUtils.w(TAG, "dataListener is null.");
                continue;
            }
            // A failed registration is only logged and does not stop the loop over the other
            // types.
            boolean result = registerDataListener(key, dataListener);
            LogUtils.i(TAG, "register data listener type : " + key + " ,result : " + result);
        }
    }

    private boolean registerDataListener(int type, DataListener dataListener) {
        LogUtils.i(TAG, "registerDataListener " + type);
        // Fields are copied to locals so the null check and the adapter call see the same value
        // even if teardown clears a field in between.
        CarAdapter carAdapter = mCarAdapter;
        if (carAdapter == null) {
            LogUtils.w(TAG, "msdp is died.");
            return false;
        }
        DMSDPDevice currentLinkDevice = mCurrentLinkDevice;
        if (currentLinkDevice == null) {
            LogUtils.w(TAG, "current link device is null.");
            return false;
        }
        // The adapter reports success as 0; any other code becomes false.
        return carAdapter.registerDataListener(currentLinkDevice, type, dataListener) == 0;
    }

    /**
     * Returns before resetting hardware state and releasing sockets when no listener is stored.
     * Map entries are kept, so the next channel-created event registers them again.
     */
    private void unRegisterDataListener() {
        if (mDataListenerMap.isEmpty()) {
            LogUtils.i(TAG, "data listener map is empty.");
            return;
        }
        HardwareManagerImpl.getInstance().setInitStates();
        DataSocketMgr.release();
        for (Integer key : mDataListenerMap.keySet()) {
            if (key == null) {
                LogUtils.w(TAG, "key is null.");
                continue;
            }
            boolean result = unRegisterDataListener(key);
            LogUtils.i(TAG, "unRegister data listener type : " + key + " ,result : " + result);
        }
    }

    private boolean unRegisterDataListener(int type) {
        LogUtils.i(TAG, "unRegisterDataListener " + type);
        CarAdapter carAdapter = mCarAdapter;
        if (carAdapter == null) {
            LogUtils.w(TAG, "MSDP is died.");
            return false;
        }
        DMSDPDevice currentLinkDevice = mCurrentLinkDevice;
        if (currentLinkDevice == null) {
            LogUtils.w(TAG, "current link device is null.");
            return false;
        }
        return carAdapter.unRegisterDataListener(currentLinkDevice, type) == 0;
    }

    /**
     * Registers the current device listener; returns false when no adapter has been delivered yet.
     */
    private boolean registerMsdpAdapterListener() {
        LogUtils.i(TAG, "registerMsdpAdapterListener");
        CarAdapter carAdapter = mCarAdapter;
        if (carAdapter == null) {
            LogUtils.w(TAG, "car adapter is null.");
            return false;
        }
        return carAdapter.registerDMSDPListener(mMsdpAdapterListener) == 0;
    }

    private boolean unRegisterMsdpAdapterListener() {
        LogUtils.i(TAG, "unRegisterMsdpAdapterListener");
        CarAdapter carAdapter = mCarAdapter;
        if (carAdapter == null) {
            LogUtils.w(TAG, "car adapter is null.");
            return false;
        }
        return carAdapter.unRegisterDMSDPListener(mMsdpAdapterListener) == 0;
    }

    /**
     * Order matters: data listeners are unregistered while the adapter and device are still known,
     * then the device listener is unregistered, and only then is the adapter released. The map is
     * cleared last, so listeners must be added again after a later registerManagement.
     */
    public void destroy() {
        if (mManagementHandler == null) {
            LogUtils.w(TAG, "management handler is null.");
            return;
        }
        mManagementHandler.post(new Runnable() {
            @Override
            public void run() {
                unRegisterDataListener();
                unRegisterMsdpAdapterListener();
                CarAdapter.releaseInstance();
                mMsdpAdapterListener = null;
                mCarAdapter = null;
                mDataListenerMap.clear();
            }
        });
    }

    /**
     * True only when data, adapter and linked device are all present and the adapter returns 0.
     */
    public boolean sendDataToDevice(int type, byte[] data) {
        if (data == null) {
            LogUtils.w(TAG, "data is null.");
            return false;
        }
        CarAdapter carAdapter = mCarAdapter;
        if (carAdapter == null) {
            LogUtils.w(TAG, "msdp is died.");
            return false;
        }
        DMSDPDevice currentLinkDevice = mCurrentLinkDevice;
        if (currentLinkDevice == null) {
            LogUtils.w(TAG, "msdp device is null.");
            return false;
        }
        return carAdapter.sendData(currentLinkDevice, type, data) == 0;
    }

    /**
     * Returns an empty string while no device is linked.
     */
    public String getRemoteIp() {
        DMSDPDevice currentLinkDevice = mCurrentLinkDevice;
        return currentLinkDevice == null ? "" : currentLinkDevice.getRemoteIp();
    }

    public String getLocalIp() {
        DMSDPDevice currentLinkDevice = mCurrentLinkDevice;
        return currentLinkDevice == null ? "" : currentLinkDevice.getLocalIp();
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }

    /**
     * A null key or one whose length is not 16 bytes is dropped silently. A valid key is copied
     * in, so later edits to the caller's array do not change the stored key.
     */
    public void setSessionKey(byte[] sessionKey) {
        if (sessionKey == null || sessionKey.length != SESSION_KEY_LENGTH) {
            return;
        }
        LogUtils.i(TAG, "set session key");
        System.arraycopy(sessionKey, 0, mSessionKey, 0, SESSION_KEY_LENGTH);
    }

    private CarAdapter.CarAdapterCallback mCarAdapterCallback = new CarAdapter.CarAdapterCallback() {
        @Override
        public void onAdapterGet(CarAdapter carAdapter) {
            LogUtils.i(TAG, "msdp server is connect");
            if (carAdapter == null) {
                LogUtils.w(TAG, "carAdapter is null.");
                return;
            }
            // Stored before registering the listener, because registerMsdpAdapterListener reads
            // mCarAdapter.
            mCarAdapter = carAdapter;
            registerMsdpAdapterListener();
        }

        @Override
        public void onBinderDied() {
            LogUtils.w(TAG, "MSDP is died");
            // Runs the full teardown through the handler thread, like an explicit destroy call.
            destroy();
        }
    };

    private class MsdpDeviceListener implements DMSDPListener {
        @Override
        public void onDeviceChange(DMSDPDevice dmsdpDevice, int eventType, Map<String, Object> map) {
            LogUtils.i(TAG, "msdp device change, type:" + eventType);
            if (dmsdpDevice == null) {
                LogUtils.w(TAG, "msdp device change param is null!");
                return;
            }

            String deviceId = dmsdpDevice.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                LogUtils.w(TAG, "msdp device change param invalid!");
                return;
            }

            switch (eventType) {
                case 101:
                    LogUtils.i(TAG, "create device high speed channel success");
                    // Channel created: the device becomes the current link and every stored
                    // listener is registered against it.
                    mCurrentLinkDevice = dmsdpDevice;
                    registerDataListener();
                    break;
                case 102:
                    // Unlink events for a device other than the current link are ignored, so the
                    // current link is kept.
                    if (mCurrentLinkDevice == null || !deviceId.equals(mCurrentLinkDevice.getDeviceId())) {
                        LogUtils.w(TAG, "disconnect device is no connect");
                        return;
                    }
                    LogUtils.i(TAG, "msdp unlink device");
                    // Unregistering has to happen before the field is cleared, because it needs
                    // the current device.
                    unRegisterDataListener();
                    mCurrentLinkDevice = null;
                    break;
                case 103:
                    LogUtils.w(TAG, "msdp connect device failed!");
                    // On connect failure the current link is cleared whatever device id the event
                    // carries.
                    unRegisterDataListener();
                    mCurrentLinkDevice = null;
                    break;
                default:
                    break;
            }
        }

        /**
         * Service change events are ignored.
         */
        @Override
        public void onDeviceServiceChange(DMSDPDeviceService dmsdpDeviceService, int eventType,
            Map<String, Object> map) {
        }
    }
}
