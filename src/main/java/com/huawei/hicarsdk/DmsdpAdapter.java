/*
 * Wraps one CarAdapter from the DMSDP SDK behind a single process-wide instance, and uses it to
 * connect phones, advertise, project a display and exchange data with the car. initDmsdpService
 * must run first: it gets the CarAdapter asynchronously, and until then almost every call returns
 * -2. Registering a CarListener installs an internal DMSDPListener. Its device and service events
 * update the shared static flags (connected, advertising, projecting, reconnecting), the connected
 * device and the projection service before they are forwarded to the listener. A private
 * HandlerThread runs delayed timeout messages that clear the reconnecting and advertising flags,
 * and most outgoing calls report their name and result code through reportData once a CarConfig is
 * stored.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.devicevirtualization.AudioCapabilities;
import com.huawei.dmsdpsdk.hicar.CarAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class DmsdpAdapter {

    private static final String TAG = "DmsdpAdapter";
    private static final String PARAM_NAME_VERSION = "version";
    private static final String PARAM_NAME_SERVICE = "service";
    private static final String PARAM_NAME_API_NAME = "apiName";
    private static final String PARAM_NAME_PACKAGE = "package";
    private static final String PARAM_NAME_RESULT = "result";
    private static final String SERVICE_NAME_HICAR = "com.huawei.hicarsdk";
    private static final String PACKAGE_NAME_HICAR = "hicarsdk_";
    private static final String UPDATE_CAR_CONFIG = "updateCarConfig";
    /**
     * Frame of the current thread's stack trace that getCurrentMethodName reads as the calling
     * method's name.
     */
    private static final int STACK_TRACE_INDEX = 3;
    /**
     * Millimetres per inch, used to turn a diagonal in inches into physical widths and heights in
     * millimetres.
     */
    private static final float INCH_MM = 25.4f;
    private static final int SQUARE = 2;
    /**
     * Passed as the action of sendKeyEvent with key 0 to start and stop advertising, rather than
     * through a separate adapter call.
     */
    private static final int START_ADV = 2000;
    private static final int STOP_ADV = 2001;
    /**
     * What codes of the two delayed messages handled by MessageCallback; the delays are in
     * milliseconds, 12 seconds for reconnecting and 2 minutes for advertising.
     */
    private static final int MESSAGE_RECONNECT_TIMEOUT = 2;
    private static final int RECONNECT_TIMEOUT = 12000;
    private static final int MESSAGE_ADV_TIMEOUT = 3;
    private static final int ADV_TIMEOUT = 120000;
    /**
     * Value of CarConfig.getAdvPower meaning no power is set, so convertDeviceInfo adds no power
     * property for it.
     */
    private static final int ADV_POWER_INVALID = -1000;

    /**
     * Key looked up in the connect event's map to find the channel type stored in mConnectedType.
     */
    private static String CONNECT_TYPE = "CONNECT_TYPE";
    /**
     * Service id given to the projection service that deviceConnect builds when no begin event has
     * supplied one.
     */
    private static String DISPLAY_SERVICE_ID = "display1";

    /**
     * All state below up to sIsProjecting is static, so it is shared by the single instance and
     * written from SDK callbacks as well as from callers; onBinderDied and releaseAdapter reset
     * most of the flags.
     */
    private static CarAdapter mCarAdapter;
    private static DMSDPListener mDmsdpListener;
    private static DMSDPCarAudioListener mDmsdpCarAudioListener;
    private static CarListener mCarListener;
    private static CarAudioListener mCarAudioListener;
    private static CarConfig mCarConfig;
    /**
     * Device from the latest connect event, cleared on disconnect; sendCarData and disconnect need
     * it.
     */
    private static DMSDPDevice mConnectedDevice;
    /**
     * Service of type 8 used for projection; set by a begin event (204) or built in deviceConnect,
     * and cleared in deviceDisconnect.
     */
    private static DMSDPDeviceService mProjectionService;
    private static DmsdpAdapter mDmsdpAdapter;
    private static boolean mIsAdvertising;
    private static boolean mIsNearbyRegistered;
    private static boolean mIsReconnecting;
    private static boolean mIsConnected;
    /**
     * USB setting last applied to the car; convertDeviceInfo changes it only while no device is
     * connected, and reconnect, connect and disconnect toggle property 5007 only while it is true.
     */
    private static boolean mSupportUsb = false;
    private static boolean mSupportReconnect = false;
    /**
     * Set by service event 207, cleared by 208, pause, stop, disconnect and releaseAdapter;
     * startProjection and stopProjection refuse with -53 depending on it.
     */
    private static boolean sIsProjecting = false;

    private Handler mHandler;
    /**
     * Started in the constructor; its looper runs MessageCallback, so timeout messages are handled
     * off the caller's thread.
     */
    private final HandlerThread mMessageThread = new HandlerThread("DmsdpMessageThread");
    /**
     * Set by initDmsdpService and used by onDeviceChanged to report events 121 and 122.
     */
    private HiCarAdapter.HiCarInitCallbackTransport mInitCallback = null;
    /**
     * Channel type taken from the connect event's CONNECT_TYPE entry, -1 when not connected;
     * passed back to disconnectDevice.
     */
    private int mConnectedType = -1;
    private DataListener mDataListener;

    /**
     * Builds the listener registered for data type 1 of the connected device; it drops null data,
     * then passes each payload unchanged to mCarListener, keyed by the id from DeviceIdManager
     * rather than the raw device id.
     */
    private DataListener getDataListener() {
        return new DataListener() {
            public void onDataReceive(DMSDPDevice device, int datatype, byte[] data) {
                if (data == null) {
                    HwLog.d(TAG, "data type: " + datatype + ", data: null");
                    return;
                }
                try {
                    // only checks that the data can be decoded as UTF-8
                    new String(data, "UTF-8");
                    // Type 1 is logged as a hot word; other types are only logged by number but
                    // are still forwarded.
                    if (datatype == 1) {
                        HwLog.d(TAG, "onDataReceive type: hotWord");
                    } else {
                        HwLog.d(TAG, "onDataReceive data type: " + datatype);
                    }
                    // Without a registered CarListener the payload is logged and discarded.
                    if (mCarListener == null) {
                        HwLog.e(TAG, "mCarListener is null when onDataReceive");
                        return;
                    }
                    if (device != null) {
                        String key = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
                        mCarListener.onDataReceive(key, datatype, data);
                    } else {
                        HwLog.e(TAG, "device is null when onDataReceive");
                    }
                } catch (UnsupportedEncodingException e) {
                    HwLog.d(TAG, "It does't support this encode charset");
                }
            }
        };
    }

    /**
     * Private, so getInstance is the only way to create the adapter; the thread must be started
     * before the Handler is built, because HandlerThread.getLooper returns a looper only for a
     * started thread.
     */
    private DmsdpAdapter() {
        mMessageThread.start();
        mHandler = new Handler(mMessageThread.getLooper(), new MessageCallback());
    }

    /**
     * Runs on DmsdpMessageThread; each timeout only clears the matching flag and makes no adapter
     * call. Returning true marks the message as handled.
     */
    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            HwLog.d(TAG, String.format(Locale.ENGLISH,
                    "handleMessage what=%d arg1=%d arg2=%d",
                    message.what, message.arg1, message.arg2));
            switch (message.what) {
                case MESSAGE_RECONNECT_TIMEOUT:
                    HwLog.d(TAG, "set reconnecting false");
                    DmsdpAdapter.this.setReconnecting(false);
                    break;
                case MESSAGE_ADV_TIMEOUT:
                    HwLog.d(TAG, "set adv state false");
                    DmsdpAdapter.this.setAdvertising(false);
                    break;
                default:
                    HwLog.d(TAG, "mHandler.handleMessage unknown msg " + message.what);
            }

            return true;
        }
    }

    /**
     * Single instance
     *
     * @return DmsdpAdapter instance.
     */
    public static DmsdpAdapter getInstance() {
        // Locking on the class means only one instance, and so only one message thread, is created
        // even when several threads call at once.
        synchronized (DmsdpAdapter.class) {
            if (mDmsdpAdapter == null) {
                mDmsdpAdapter = new DmsdpAdapter();
            }
            return mDmsdpAdapter;
        }
    }

    private void sendMessage(int what, Object obj, int arg1) {
        Message message = mHandler.obtainMessage(what, obj);
        message.arg1 = arg1;

        if (!mHandler.sendMessage(message)) {
            HwLog.d(TAG, "sendMessage fail with msg=" + message.toString());
        }
    }

    /**
     * Mirrors service events into local state before the listener hears of them. For service type
     * 8, the events logged as pause, resume, begin and stop (202 to 205) are echoed back to the
     * adapter with updateDeviceService. Events 207 and 208 set and clear sIsProjecting for any
     * service type. Only a begin event stores the service as mProjectionService, and stop is
     * echoed only when a projection service is already known.
     */
    private static void deviceServiceChangeHandler(DMSDPDeviceService service,
                                                   int type,
                                                   Map<String, Object> extendInfo) {
        switch (type) {
            case 202:
                if (service.getServiceType() == 8) {
                    HwLog.d(TAG, "pause Projection");
                    mCarAdapter.updateDeviceService(service, 202);
                    sIsProjecting = false;
                }
                break;
            case 203:
                if (service.getServiceType() == 8) {
                    HwLog.d(TAG, "resume Projection");
                    mCarAdapter.updateDeviceService(service, 203);
                }
                break;
            case 204:
                if (service.getServiceType() == 8) {
                    HwLog.d(TAG, "Projection begin");
                    mProjectionService = service;
                    mCarAdapter.updateDeviceService(mProjectionService,
                            204);
                }
                break;
            case 205:
                if (service.getServiceType() == 8) {
                    HwLog.d(TAG, "Projection stop");
                    if (mProjectionService != null) {
                        mCarAdapter.updateDeviceService(service, 205);
                        sIsProjecting = false;
                    }
                }
                break;
            case 207:
                sIsProjecting = true;
                break;
            case 208:
                sIsProjecting = false;
                break;
            default:
                break;
        }
    }

    /**
     * init the dmsdp service
     *
     * @param context context
     * @param resultListener resultListener
     * @param initCallback initCallback
     */

    public void initDmsdpService(Context context,final ResultListener resultListener,
                                 HiCarAdapter.HiCarInitCallbackTransport initCallback) {
        // Kept for onDeviceChanged, which reports events 121 and 122 through the same callback's
        // onBinderDied.
        mInitCallback = initCallback;
        // The adapter arrives asynchronously in onAdapterGet; callers learn the outcome only
        // through resultListener, which gets true when a non-null adapter was delivered.
        CarAdapter.createInstance(context, new CarAdapter.CarAdapterCallback() {
            @Override
            public void onAdapterGet(CarAdapter adapter) {
                mCarAdapter = adapter;
                HwLog.d(TAG, "init DMSDPService done");
                if (resultListener != null) {
                    resultListener.onExecutionResult(mCarAdapter != null);
                }
            }

            @Override
            public void onBinderDied() {
                HwLog.d(TAG, "onBinderDied");
                // Dropping the adapter makes later calls return -2 until onAdapterGet runs again;
                // the connected device, the projection service and sIsProjecting are not cleared
                // here.
                mCarAdapter = null;
                mIsAdvertising = false;
                mIsNearbyRegistered = false;
                mIsReconnecting = false;
                mIsConnected = false;
                mConnectedType = -1;
                initCallback.onBinderDied();
            }
        });
    }

    /**
     * Replaces mDataListener with a fresh listener for data type 1 on the given device; returns -2
     * without an adapter, otherwise the adapter's own result.
     */
    private int registerDmsdpDataListener(DMSDPDevice device) {
        HwLog.d(TAG, "start register data listener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "registerDmsdpDataListener CarAdapter is null");
            return -2;
        }
        mDataListener = getDataListener();
        return mCarAdapter.registerDataListener(device, 1, mDataListener);
    }

    /**
     * set device info
     *
     * @param deviceInfo deviceInfo
     * @return result code
     */
    public int setDeviceInfo(DeviceInfo deviceInfo) {
        HwLog.d(TAG, "setDeviceInfo");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "setDeviceInfo CarAdapter is null");
            return -2;
        }
        // Unlike the send methods, this result is not passed to reportData; updateDeviceInfo
        // reports it under its own name.
        return mCarAdapter.setDeviceInfo(deviceInfo);
    }

    /**
     * send key event to car
     *
     * @param action action
     * @param key key
     * @return result code
     */
    public int sendKeyEvent(int action, int key) {
        HwLog.d(TAG, "sendKeyEvent");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendKeyEvent CarAdapter is null");
            return -2;
        }
        // The reported result is exactly the returned one, so a failed send is still reported with
        // its error code.
        int result = mCarAdapter.sendKeyEvent(action, key);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * send hotword to car
     *
     * @param hotWord hotword
     * @return result code
     */
    public int sendHotWord(String hotWord) {
        HwLog.d(TAG, "sendHotWord");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendHotWord CarAdapter is null");
            return -2;
        }
        int result = mCarAdapter.sendHotWord(hotWord);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * send data to car
     *
     * @param datatype data type
     * @param data data
     * @return result code
     */
    public int sendCarData(int datatype, byte[] data) {
        HwLog.d(TAG, "sendCarData dataType = " + datatype);
        if (mCarAdapter == null) {
            HwLog.e(TAG, "sendCarData CarAdapter is null");
            return -2;
        }
        // Data always goes to the device from the latest connect event, so calls before a
        // connection or after a disconnect return -2 without sending.
        if (mConnectedDevice == null
                || mConnectedDevice.getDeviceId() == null
                || mConnectedDevice.getDeviceId().isEmpty()) {
            HwLog.e(TAG, "sendCarData device or deviceId is null");
            return -2;
        }
        int result = mCarAdapter.sendData(mConnectedDevice, datatype, data);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * start projection
     *
     * @return result code
     */
    public int startProjection() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "start projection CarAdapter is null");
            return -2;
        }
        // Refused with -53 while projecting, the same code stopProjection returns when nothing is
        // projecting.
        if (sIsProjecting) {
            HwLog.e(TAG, "start projection is not allowed because is projecting now");
            return -53;
        }
        // Returns 0 even with no projection service or a failed adapter call; the adapter's result
        // goes only to reportData. sIsProjecting is not set here but by service event 207.
        if (mProjectionService != null) {
            HwLog.d(TAG, "start projection");
            int result = mCarAdapter.updateDeviceService(mProjectionService,
                    204);
            reportData(getCurrentMethodName(), result);
        } else {
            HwLog.e(TAG, "start projection ProjectionService is null");
        }
        return 0;
    }

    /**
     * stop projection
     *
     * @return result code
     */
    public int stopProjection() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "stop projection CarAdapter is null");
            return -2;
        }
        if (!sIsProjecting) {
            HwLog.e(TAG, "start projection is not allowed because not projecting now");
            return -53;
        }
        // Clears sIsProjecting right away instead of waiting for an event; with no projection
        // service the flag stays set and 0 is still returned.
        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            sIsProjecting = false;
        } else {
            HwLog.e(TAG, "stop projection ProjectionService is null");
        }
        return 0;
    }

    /**
     * pause projection
     *
     * @return result code
     */
    public int pauseProjection() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "pause projection CarAdapter is null");
            return -2;
        }
        // Pause has no projecting-state check, unlike start and stop, and clears sIsProjecting
        // after the adapter call whatever its result.
        if (mProjectionService != null) {
            int result = mCarAdapter.updateDeviceService(mProjectionService,
                    202);
            reportData(getCurrentMethodName(), result);
            sIsProjecting = false;
        } else {
            HwLog.e(TAG, "pause projection ProjectionService is null");
        }
        return 0;
    }

    /**
     * start reconnect
     *
     * @param deviceId deviceId
     * @return result code
     */
    public int startReconnect(String deviceId) {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "start reconnect CarAdapter is null");
            return -2;
        }
        HwLog.d(TAG, "start reconnecting");
        // With USB support on, property 5007 is sent as false for the reconnect (logged as
        // disabling USB), using a minimal DeviceInfo with only the id, type 4 and mode id;
        // stopReconnect sends it back as true.
        if (mSupportUsb) {
            HwLog.d(TAG, "start reconnect then disable usb");
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }
        // The flag is set before authentication starts and is cleared either by stopReconnect or
        // by MESSAGE_RECONNECT_TIMEOUT after 12 seconds.
        setReconnecting(true);
        CarAuthentication.getInstance().startConnectTrustPeerDevice(deviceId);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_RECONNECT_TIMEOUT),
                RECONNECT_TIMEOUT);
        // Reported and returned as 0 because the authentication call gives no result here.
        reportData(getCurrentMethodName(), 0);
        return 0;
    }

    /**
     * stop reconnect
     */
    public void stopReconnect() {
        HwLog.d(TAG, "stop reconnecting");
        // Removing the pending timeout first keeps it from firing later and clearing a flag that a
        // newer startReconnect has set.
        mHandler.removeMessages(MESSAGE_RECONNECT_TIMEOUT);
        setReconnecting(false);
        if (mSupportUsb) {
            HwLog.d(TAG, "stop reconnect then enable usb");
            DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
            deviceInfo.setDeviceType(4);
            deviceInfo.addProperties(2003, DeviceId.getModeId());
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }
    }

    /**
     * start adv monitor
     */
    public void startAdvMonitor() {
        // Restarts the 2-minute advertising timeout: any pending MESSAGE_ADV_TIMEOUT is removed
        // first, so repeated start events extend the window instead of stacking timers. When it
        // fires only mIsAdvertising is cleared; this class does not stop advertising then.
        if (mHandler != null) {
            HwLog.d(TAG, "start adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ADV_TIMEOUT),
                    ADV_TIMEOUT);
        }
    }

    /**
     * stop adv monitor
     */
    public void stopAdvMonitor() {
        if (mHandler != null) {
            HwLog.d(TAG, "stop adv monitor");
            mHandler.removeMessages(MESSAGE_ADV_TIMEOUT);
        }
    }

    /**
     * get version
     *
     * @return return version String
     */
    public String getVersion() {
        // A missing context, missing resources or a missing string all give an empty string, which
        // reportData then sends as the version.
        try {
            Context context = Util.getContext();
            if (context != null) {
                Resources r = context.getResources();
                if (r != null) {
                    return r.getString(R.string.versionName);
                }
            }
        } catch (Resources.NotFoundException e) {
            HwLog.e(TAG, " get app version name fail");
        }
        return "";
    }

    /**
     * register DMSDPListener
     *
     * @param listener listener
     * @return result code
     */

    public int registerDmsdpListener(CarListener listener) {
        HwLog.d(TAG, "start register DMSDPListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when registerDmsdpListener ");
            return -2;
        }

        // Both the adapter and the listener must be present; each call builds a fresh internal
        // DMSDPListener that replaces the stored one.
        if (listener == null) {
            HwLog.e(TAG, "listener is null when registerDmsdpListener ");
            return -2;
        }
        mCarListener = listener;
        mDmsdpListener = getDmsdpListener();
        return mCarAdapter.registerDMSDPListener(mDmsdpListener);
    }

    /**
     * unregister DmsdpListener
     *
     * @param listener listener
     */

    public void unRegisterDmsdpListener(CarListener listener) {
        // Ends the session: after unregistering the internal listener it disconnects the current
        // device, sends stop (205) for any projection service and removes the type 1 data
        // listener.
        HwLog.d(TAG, "start unregister DMSDPListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when unregister DmsdpListener ");
            return;
        }
        mCarAdapter.unRegisterDMSDPListener(mDmsdpListener);

        // mCarListener is cleared before the disconnect, so any event that still arrives is only
        // logged, not forwarded.
        mCarListener = null;
        if (mConnectedDevice != null) {
            mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }

        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService,
                    205);
        }

        mCarAdapter.unRegisterDataListener(mConnectedDevice, 1);
        mDataListener = null;
    }

    /**
     * register DmsdpCarAudioListener
     *
     * @param carAudioListener car audio listener
     * @return result code
     */

    public int registerDmsdpCarAudioListener(CarAudioListener carAudioListener) {
        HwLog.d(TAG, "start register DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when registerDmsdpCarAudioListener ");
            return -2;
        }

        // Same pattern as registerDmsdpListener: the caller's CarAudioListener is stored, and an
        // internal DMSDPCarAudioListener that forwards to it is registered with the adapter.
        if (carAudioListener == null) {
            HwLog.e(TAG, "listener is null when registerDmsdpCarAudioListener ");
            return -2;
        }
        mCarAudioListener = carAudioListener;
        mDmsdpCarAudioListener = getDmsdpCarAudioListener();
        return mCarAdapter.registerDmsdpCarAudioListener(mDmsdpCarAudioListener);
    }

    /**
     * unregister DmsdpCarAudioListener
     *
     * @param carAudioListener car audio listener
     */

    public void unRegisterDmsdpCarAudioListener(CarAudioListener carAudioListener) {
        HwLog.d(TAG, "start unregister DmsdpCarAudioListener");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "CarAdapter is null when unRegisterDmsdpCarAudioListener ");
            return;
        }
        // Unregisters the stored internal listener, whichever CarAudioListener it was built for.
        mCarAdapter.unRegisterDmsdpCarAudioListener(mDmsdpCarAudioListener);
        mCarAudioListener = null;
    }

    /**
     * start adv
     *
     * @return result code
     */
    public int startAdv() {
        HwLog.d(TAG, "start adv");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "start adv CarAdapter is null");
            return -2;
        }
        // Advertising is started by sending START_ADV as a key event action with key 0 straight to
        // the adapter.
        int result = mCarAdapter.sendKeyEvent(START_ADV, 0);
            reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * Builds a report with package, version, service, API name and result; the package is
     * "hicarsdk_" followed by the config's model id. Nothing is reported until updateDeviceInfo or
     * setCarConfig stores a CarConfig, or while there is no adapter, and neither case is signalled
     * to the caller.
     */
    private void reportData(String apiName,int result) {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "report data CarAdapter is null");
            return;
        }
        if (mCarConfig == null) {
            HwLog.e(TAG, "report data CarConfig is null");
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(PARAM_NAME_PACKAGE, PACKAGE_NAME_HICAR + mCarConfig.getModelId());
        dataMap.put(PARAM_NAME_VERSION, getVersion());
        dataMap.put(PARAM_NAME_SERVICE, SERVICE_NAME_HICAR);
        dataMap.put(PARAM_NAME_API_NAME, apiName);
        dataMap.put(PARAM_NAME_RESULT, result);
        mCarAdapter.reportData(dataMap);
    }

    /**
     * The public methods call this directly, so the frame at STACK_TRACE_INDEX is taken as their
     * own method name and sent as the API name; calling it through another helper would shift the
     * frame and report a different name.
     */
    private String getCurrentMethodName() {
        return Thread.currentThread().getStackTrace()[STACK_TRACE_INDEX].getMethodName();
    }

    /**
     * stop adv
     *
     * @return result code
     */
    public int stopAdv() {
        HwLog.d(TAG, "stop ble adv");
        if (mCarAdapter == null) {
            HwLog.e(TAG, "stop adv CarAdapter is null");
            return -2;
        }
        // Goes through this class's sendKeyEvent with STOP_ADV and key 0, which reports under the
        // name sendKeyEvent; this method then sends a second report under its own name.
        int result = sendKeyEvent(STOP_ADV, 0);
        reportData(getCurrentMethodName(), result);
        return result;
    }

    /**
     * disconnect
     *
     * @return result code
     */
    public int disconnect() {
        if (mCarAdapter == null) {
            HwLog.e(TAG, "disconnect CarAdapter is null");
            return -2;
        }
        // Returns -1 when no device is connected, distinct from -2 for a missing adapter; local
        // connection state is cleared only when disconnect event 102 arrives through the listener.
        if (mConnectedDevice != null) {
           return mCarAdapter.disconnectDevice(mConnectedType, mConnectedDevice);
        }
        return -1;
    }

    /**
     * update device info
     *
     * @param config config
     * @return result code
     */
    public int updateDeviceInfo(CarConfig config) {
        // The config is stored before conversion, so reportData uses its model id and
        // isSupportReconnect reflects it even if the push fails; the result is reported under the
        // fixed name updateCarConfig.
        mCarConfig = config;
        mSupportReconnect = mCarConfig.isSupportReconnect();
        DeviceInfo deviceInfo = convertDeviceInfo(config);
        if (deviceInfo == null) {
            return -2;
        }
        int result = setDeviceInfo(deviceInfo);
        reportData(UPDATE_CAR_CONFIG, result);
        return result;
    }

    /**
     * register nearby
     *
     * @return result code
     */
    public int registerNearby() {
        // Connects a local device object of type 4 built from this device's id. Success sets
        // mIsNearbyRegistered, so later calls return 0 without connecting again. A failing result
        // is returned with the flag still false, so the next call retries; onBinderDied and
        // releaseAdapter reset the flag.
        if (mCarAdapter == null) {
            HwLog.e(TAG, "bindNearbyAdapter CarAdapter is null");
            return -2;
        } else {
            if (!mIsNearbyRegistered) {
                DMSDPDevice device = new DMSDPDevice(DeviceId.getDeviceId(),
                        4);
                int result = mCarAdapter.connectDevice(4, device);
                if (result == 0) {
                    HwLog.d(TAG, "bind Nearby success");
                    mIsNearbyRegistered = true;
                } else {
                    HwLog.e(TAG, "bind Nearby fail");
                    return result;
                }
            } else {
                HwLog.d(TAG, "already bind Nearby");
            }
            return 0;
        }
    }

    /**
     * release dmsdp adapter and reset flags
     */
    public void releaseAdapter() {
        // Clears the flags and the connection type, then releases the CarAdapter singleton and the
        // DeviceIdManager map; mCarAdapter, the connected device, the projection service and the
        // listeners are not touched here.
        mIsAdvertising = false;
        mIsNearbyRegistered = false;
        mIsReconnecting = false;
        mIsConnected = false;
        sIsProjecting = false;
        mConnectedType = -1;
        CarAdapter.releaseInstance();
        DeviceIdManager.clearMap();
    }

    /**
     * whether support reconnect
     *
     * @return support or not
     */
    public boolean isSupportReconnect() {
        return mSupportReconnect;
    }

    /**
     * whether device connected
     *
     * @return boolean value connected or not
     */
    public boolean isDeviceConnected() {
        return mIsConnected;
    }

    /**
     * whether is advertising
     *
     * @return boolean value advertising or not
     */
    public boolean isAdvertising() {
        return mIsAdvertising;
    }

    /**
     * set advertising
     *
     * @param isAdvertising boolean value advertising or not
     */
    public void setAdvertising(boolean isAdvertising) {
        // Also called by MessageCallback on the message thread when the advertising timeout fires.
        mIsAdvertising = isAdvertising;
    }

    /**
     * is reconnecting
     *
     * @return boolean value reconnecting or not
     */
    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    /**
     * set reconnect state
     *
     * @param isReconnecting boolean value reconnecting or not
     */
    public void setReconnecting(boolean isReconnecting) {
        // Also called by MessageCallback on the message thread when the reconnect timeout fires.
        mIsReconnecting = isReconnecting;
    }

    /**
     * get connected type
     *
     * @return connect type
     */
    public int getConnectionType() {
        return mConnectedType;
    }

    /**
     * set car config
     *
     * @param config car config
     */
    public void setCarConfig(CarConfig config) {
        // Only stores the config, which lets reportData run; unlike updateDeviceInfo, nothing is
        // pushed to the car and mSupportReconnect is unchanged.
        mCarConfig = config;
    }

    /**
     * Static pass-through to DMSDPAdapter that does not check mCarAdapter.
     */
    int sendHiSightNotionEvent(MotionEvent motionEvent) {
        return DMSDPAdapter.sendHiSightMotionEvent(motionEvent);
    }

    int sendHiSightKeyEvent(KeyEvent keyEvent) {
        return DMSDPAdapter.sendHiSightKeyEvent(keyEvent);
    }

    /**
     * Turns a CarConfig into one DeviceInfo for this device (type 4, property 2003 set to the mode
     * id) that carries only values that are set. Optional fields are added only when they differ
     * from their unset marker, and addInitProperty drops sizes and bitrates that are zero or
     * negative, so a -1 from the screen helpers leaves the key out.
     */
    private DeviceInfo convertDeviceInfo(CarConfig config) {
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());

        // USB support changes only while no car is connected; while connected the new value is
        // ignored and mSupportUsb keeps the old one, and an unchanged value sends no 5007
        // property.
        if (mSupportUsb != config.isSupportUsb()) {
            if (isDeviceConnected()) {
                HwLog.e(TAG, "usb state change is not allowed because car is connected");
            } else {
                mSupportUsb = config.isSupportUsb();
                HwLog.d(TAG, "usb state change to " + mSupportUsb);
                deviceInfo.addProperties(5007, mSupportUsb);
            }
        }

        Surface surface = config.getSurface();
        if (surface != null && surface.isValid()) {
            HwLog.d(TAG, "add surface change property");
            deviceInfo.setSurface(config.getSurface());
        }

        int power = config.getAdvPower();
        if (power != ADV_POWER_INVALID) {
            HwLog.d(TAG, "add adv power:" + power);
            deviceInfo.addProperties(1033, power);
        }

        CameraCustomDefine define = config.getCameraCustomDefine();
        if (define != null) {
            HwLog.d(TAG, "add camera custom define");
            deviceInfo.addProperties(2015, define.toString());
        }

        // Only format 1 is passed on, as an AudioCapabilities extend-info entry serialized to JSON
        // with fastjson.
        if (config.getDefaultAudioFormat() == 1) {
            AudioCapabilities audioCapabilities = new AudioCapabilities();
            audioCapabilities.getExtendInfo().put(
                    "default_audio_format",
                    String.valueOf(1));
            deviceInfo.addProperties(2023,
                    JSON.toJSONString(audioCapabilities));
        }

        if (config.getSupport5gChannel() != null) {
            deviceInfo.addProperties(2027,
                    config.getSupport5gChannel());
        }

        addInitProperty(deviceInfo,
                1005,
                config.getVideoWidth());
        addInitProperty(deviceInfo,
                1006,
                config.getVideoHeight());
        addInitProperty(deviceInfo,
                1012,
                getScreenWidth(config));
        addInitProperty(deviceInfo,
                1013,
                getScreenHeight(config));
        addInitProperty(deviceInfo,
                1018,
                getPhysicsWidth(config));
        addInitProperty(deviceInfo,
                1019,
                getPhysicsHeight(config));
        addInitProperty(deviceInfo,
                1017,
                config.getDefaultBitrate());
        addInitProperty(deviceInfo,
                1028,
                config.getMaxBitrate());
        addInitProperty(deviceInfo,
                1029,
                config.getMinBitrate());
        return deviceInfo;
    }

    /**
     * A config value other than -1 wins; otherwise the real pixel width of the default display is
     * used, or -1 if it cannot be read.
     */
    private int getScreenWidth(CarConfig config) {
        if (config == null) {
            return -1;
        }
        if (config.getScreenWidth() != -1) {
            return config.getScreenWidth();
        }
        Point displayPoint = getDisplayMetricsPoint();
        if (displayPoint == null) {
            return -1;
        } else {
            HwLog.d(TAG, "getScreenWidth result:" + displayPoint.x);
            return displayPoint.x;
        }
    }

    /**
     * Same rule as getScreenWidth, using the display's pixel height.
     */
    private int getScreenHeight(CarConfig config) {
        if (config == null) {
            return -1;
        }
        if (config.getScreenHeight() != -1) {
            return config.getScreenHeight();
        }
        Point displayPoint = getDisplayMetricsPoint();
        if (displayPoint == null) {
            return -1;
        } else {
            HwLog.d(TAG, "getScreenHeight result:" + displayPoint.y);
            return displayPoint.y;
        }
    }

    /**
     * Returns the config's diagonal in inches when it is positive, otherwise computes it from the
     * default display and rounds it to two decimals, so 4.589 becomes 4.59. A result of 0 means
     * unknown and makes the physical-size helpers return -1.
     */
    private float getScreenSize(CarConfig config) {
        if (config == null) {
            return 0.0f;
        }
        if (config.getScreenSize() > 0.0f) {
            return config.getScreenSize();
        }
        Context context = Util.getContext();
        if (context == null) {
            return 0.0f;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0.0f;
        }
        Display display = windowManager.getDefaultDisplay();
        // These metrics are used only for the real dots per inch, xdpi and ydpi. The pixel size
        // comes from getDisplayMetricsPoint, which reads the real size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point displayPoint = getDisplayMetricsPoint();
        if (displayPoint == null) {
            return 0.0f;
        }
        // Diagonal in inches from each side's pixels divided by its dots per inch. For example,
        // 1920x1080 at 480 dpi gives 4 x 2.25 inches, and sqrt(4² + 2.25²) = 4.589.
        double diagonal = Math.sqrt(Math.pow(displayPoint.x / displayMetrics.xdpi, SQUARE)
                + Math.pow(displayPoint.y / displayMetrics.ydpi, SQUARE));
        // Formatting with Locale.ENGLISH keeps a dot as the decimal separator, so parseFloat
        // accepts the string.
        float screenSize =
                Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", diagonal));
        HwLog.d(TAG, "getScreenSize result:" + screenSize);
        return screenSize;
    }

    /**
     * Starts from the DisplayMetrics size, which can leave out system decoration areas, and
     * replaces it with Display.getRealSize called through reflection; if that lookup or call
     * throws, the metrics size is kept.
     */
    private Point getDisplayMetricsPoint() {
        Context context = Util.getContext();
        if (context == null) {
            return null;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        try {
            Point point = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            width = point.x;
            height = point.y;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            HwLog.e(TAG, "get real display failed.");
        }
        return new Point(width, height);
    }

    /**
     * Projects the diagonal onto the width axis: pixel width divided by pixel diagonal, times
     * inches, times 25.4. For 1920x1080 on a 4.59-inch screen, 1920 / 2202.9 × 4.59 × 25.4 ≈
     * 101.6, rounded to 102 mm.
     */
    private int getPhysicsWidth(CarConfig config) {
        if (config == null) {
            return -1;
        }
        if (config.getPhysicsWidth() != -1) {
            return config.getPhysicsWidth();
        }
        if (getScreenSize(config) <= 0.0f) {
            return -1;
        }
        int screenWidth = getScreenWidth(config);
        int screenHeight = getScreenHeight(config);
        if (screenWidth == -1 || screenHeight == -1) {
            return -1;
        }
        int physicsWidth =
                (int) Math.round(screenWidth / Math.sqrt(screenWidth * screenWidth
                        + screenHeight * screenHeight)
                        * getScreenSize(config)
                        * INCH_MM);
        HwLog.d(TAG, "getPhysicsWidth result:" + physicsWidth);
        return physicsWidth;
    }

    /**
     * Same projection for the height: 1080 / 2202.9 × 4.59 × 25.4 ≈ 57.2, rounded to 57 mm.
     * Without a configured size, getScreenSize measures the display twice here.
     */
    private int getPhysicsHeight(CarConfig config) {
        if (config == null) {
            return -1;
        }
        if (config.getPhysicsHeight() != -1) {
            return config.getPhysicsHeight();
        }
        if (getScreenSize(config) <= 0.0f) {
            return -1;
        }
        int screenWidth = getScreenWidth(config);
        int screenHeight = getScreenHeight(config);
        if (screenWidth == -1 || screenHeight == -1) {
            return -1;
        }
        int physicsHeight =
                (int) Math.round(screenHeight / Math.sqrt(screenWidth * screenWidth
                        + screenHeight * screenHeight)
                        * getScreenSize(config)
                        * INCH_MM);
        HwLog.d(TAG, "getPhysicsHeight result:" + physicsHeight);
        return physicsHeight;
    }

    /**
     * Nonpositive values are skipped, so a config width of 0 or -1 adds nothing while 1920 adds
     * the key.
     */
    private void addInitProperty(DeviceInfo info, int key, int property) {
        if (property > 0) {
            HwLog.d(TAG, "add property change :" + key + " with value:" + property);
            info.addProperties(key, property);
        }
    }

    /**
     * Routes DMSDP callbacks to the two handlers below; onDeviceChanged is an instance method, so
     * the listener keeps a reference to this singleton.
     */
    private DMSDPListener getDmsdpListener() {
        return new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int type,
                                       Map<String, Object> map) {
                onDeviceChanged(device, type, map);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service,
                                              int type, Map<String, Object> map) {
                onServiceChange(service, type, map);
            }
        };
    }

    /**
     * Local state is updated first, so by the time the CarListener gets the service id and event
     * type, mProjectionService and sIsProjecting already reflect the event.
     */
    private static void onServiceChange(DMSDPDeviceService service,
                                  int type, Map<String, Object> map) {
        HwLog.d(TAG, "onDeviceServiceChange event:" + type);
        deviceServiceChangeHandler(service, type, map);
        if (mCarListener != null) {
            mCarListener.onDeviceServiceChange(service.getServiceId(), type);
        } else {
            HwLog.e(TAG, "mCarListener is null when onDeviceServiceChange");
        }
    }

    /**
     * Prebuilds a DeviceInfo with only the id, type 4 and property 2003, so connect and disconnect
     * can toggle property 5007 without resending the full config. Event 101 runs deviceConnect and
     * 102 runs deviceDisconnect, which also yields the disconnect type. Events 106 and 107 set or
     * clear advertising together with its timeout, and 121 and 122 are passed to the init
     * callback's onBinderDied. The CarListener then gets every event, handled or not.
     */
    private void onDeviceChanged(DMSDPDevice device, int event, Map<String, Object> map) {
        HwLog.d(TAG, "onDeviceChanged event:" + event);
        DeviceInfo deviceInfo = new DeviceInfo(DeviceId.getDeviceId());
        deviceInfo.setDeviceType(4);
        deviceInfo.addProperties(2003, DeviceId.getModeId());
        // Stays 0 for every event except 102.
        int type = 0;
        switch (event) {
            case 101:
                deviceConnect(device, deviceInfo, map);
                break;
            case 102:
                type = deviceDisconnect(deviceInfo, map);
                break;
            case 106:
                mIsAdvertising = true;
                startAdvMonitor();
                break;
            case 107:
                mIsAdvertising = false;
                stopAdvMonitor();
                break;
            case 121:
            case 122:
                if (mInitCallback == null) {
                    HwLog.e(TAG, "handle binder died callback is null");
                } else {
                    mInitCallback.onBinderDied();
                }
                break;
            default:
                break;
        }

        if (mCarListener != null) {
            String deviceId = null;
            // A null device is still forwarded, with a null id.
            if (device != null) {
                deviceId = DeviceIdManager.getDeviceIdKey(device.getDeviceId());
            }
            mCarListener.onDeviceChange(deviceId, event, type);
        } else {
            HwLog.e(TAG, "mCarListener is null when onDeviceChange");
        }
    }

    /**
     * Order matters: the device is stored before the data listener is registered for it, and
     * stopAdv is sent only while isAdvertising() still reports true; the flag is cleared
     * afterwards whatever happened.
     */
    private void deviceConnect(DMSDPDevice device, DeviceInfo deviceInfo,
                               Map<String, Object> map) {
        mIsConnected = true;
        mConnectedDevice = device;
        registerDmsdpDataListener(mConnectedDevice);
        HwLog.d(TAG, "set car info show running is true");
        CarAuthentication.getInstance().setIsShowRunning(true);
        CarAuthentication.getInstance().getTrustDeviceList();
        if (mSupportUsb) {
            HwLog.d(TAG, "device connected then disable usb");
            deviceInfo.addProperties(5007, false);
            setDeviceInfo(deviceInfo);
        }
        if (isAdvertising()) {
            HwLog.d(TAG, "stop adv when device connected");
            stopAdv();
            stopAdvMonitor();
        }
        CarAuthentication.getInstance().releasePinAuthentication();
        mIsAdvertising = false;
        if (map != null) {
            // The entry is unboxed with a cast, so it must hold an Integer; a missing entry keeps
            // the previous type.
            Object connectType = map.get(CONNECT_TYPE);
            if (connectType != null) {
                mConnectedType = (int) connectType;
                HwLog.d(TAG, "device connected with channelType:" + mConnectedType);
            }
        }
        // Without a projection service from a begin event, one is built from the device with id
        // display1 and type 8, so startProjection has a service to send after a connect.
        if (mProjectionService == null && device != null) {
            mProjectionService = new DMSDPDeviceService(device.getDeviceId(),
                    device.getDeviceName(), DISPLAY_SERVICE_ID,
                    8);
        }
    }

    /**
     * Resets the connection state and sends stop (205) for any projection service before dropping
     * it, then sends property 5007 back as true when USB is supported. The returned
     * DISCONNECT_TYPE becomes the third argument of CarListener.onDeviceChange.
     */
    private int deviceDisconnect(DeviceInfo deviceInfo, Map<String, Object> map) {
        int type = 0;
        mIsConnected = false;
        mConnectedDevice = null;
        sIsProjecting = false;
        mConnectedType = -1;
        if (mProjectionService != null) {
            mCarAdapter.updateDeviceService(mProjectionService, 205);
            mProjectionService = null;
        }
        HwLog.d(TAG, "set car info show running is false");
        CarAuthentication.getInstance().setIsShowRunning(false);
        if (mSupportUsb) {
            HwLog.d(TAG, "device disconnect then enable usb");
            deviceInfo.addProperties(5007, true);
            setDeviceInfo(deviceInfo);
        }
        if (map != null) {
            // The entry is unboxed directly, so a non-null map here must hold an Integer under
            // DISCONNECT_TYPE.
            type = (int) map.get("DISCONNECT_TYPE");
        }
        HwLog.d(TAG, "device disconnect with type:" + type);
        return type;
    }

    private DMSDPCarAudioListener getDmsdpCarAudioListener() {
        return new DMSDPCarAudioListener() {
            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamTypes,
                    int[] usages, int resultPolicy, Map<String, String> map) {
                return getCarAudioAttributes(streamTypes, usages, resultPolicy, map);
            }
        };
    }

    /**
     * Returns whatever the registered CarAudioListener decides, or null when none is registered.
     */
    private CustomizedAudioAttributes getCarAudioAttributes(int[] streamTypes,
            int[] usages, int resultPolicy, Map<String, String> map) {
        HwLog.i(TAG, "get customized audioAttributes");
        CustomizedAudioAttributes audioAttributes = null;
        if (mCarAudioListener != null) {
            audioAttributes = mCarAudioListener.getCustomizedAudioAttributes(streamTypes, usages,
                 resultPolicy, map);
        } else {
            HwLog.e(TAG, "mCarListener is null when getCustomizedAudioAttributes");
        }
        return audioAttributes;
    }
}
