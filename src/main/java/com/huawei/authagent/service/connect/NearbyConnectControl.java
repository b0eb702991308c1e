/*
 * Holds at most one Nearby socket to a peer, either accepted from an incoming Bluetooth
 * (InstantMessage) or USB (Data) request or opened outward through startNearbyConnect. Before a
 * socket is taken, the mIsConnected flag must be claimed with compareAndSet. Failure, reset or
 * destroy clears it, so other requests are rejected while a connection is held. Each socket gets a
 * ReceiveThread that buffers bytes until they parse as JSON, then acts on oper_type 1 (handshake)
 * or 3 (auth data). A two-minute timer closes each socket and counts the peer's MAC, and at five
 * counts that MAC is blocked for thirty minutes.
 */
package com.huawei.authagent.service.connect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.auth.PinCodeProducer;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.CreateSocketListener;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyAdapterCallback;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;
import com.huawei.nearbysdk.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call initConnectControl with a Context first, so the adapter callback can register both
 * listeners. After that, startNearbyConnect opens outward, or incoming requests are accepted.
 * destroyConnect releases the adapter so init can run again.
 */
public class NearbyConnectControl {
    private static final String TAG = "NearbyConnectControl ";
    /**
     * Each read fills at most this many bytes of the reusable chunk buffer.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1024;
    /**
     * Once this many bytes sit buffered without forming JSON, the next chunk throws the buffer
     * away.
     */
    private static final int RECEIVE_MAX_SIZE = 10240;
    private static final int ONCE = 1;
    /**
     * Timer expiries recorded for one MAC at which incoming Bluetooth requests from it are
     * rejected.
     */
    private static final int MAX_TIMES = 5;
    /**
     * Timeouts in milliseconds, passed to openNearbySocket and to acceptTimer.
     */
    private static final int OPENSOCKET_MIX_TIMEOUT = 10000;
    private static final int ACCEPTSOCKET_MIX_TIMEOUT = 5000;
    /**
     * 2 * 60 * 1000 = 120000 ms, the life of each socket before the timer closes it and counts the
     * peer's MAC.
     */
    private static final long TOTAL_TIMEOUT = 2 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1800000 ms, how long a MAC with five or more counts stays blocked.
     */
    private static final long BLACK_LIST_LOCK_TIME = 30 * 60 * 1000;
    /**
     * Guards against re-entry into resetConnect: a call made while another reset is running
     * returns at once.
     */
    private AtomicBoolean mIsResetConnect = new AtomicBoolean(false);
    /**
     * Single-connection gate. It stays true from a successful claim until a failure, reset or
     * destroy. That includes the time an outgoing request waits for the adapter.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private NearbyAdapter mNearbyAdapter;
    private NearbySocket mNearbySocket = null;
    /**
     * Taken from the current socket in handleNearbyReceiveThread. It is set to null whenever the
     * socket is closed, so handleNearbySendData stops writing.
     */
    private OutputStream mNearbyOutputStream = null;
    /**
     * Pending outgoing target. mWaitOpenNearSocketRunnable consumes it whether the open succeeds
     * or fails, and resetConnect clears it.
     */
    private NearbyDevice mWaitLinkDevice;
    private ReceiveThread mCurrentReceivethread;
    private HandlerThread mHandlerThread = null;
    /**
     * Bound to mHandlerThread, so the posted work (adapter setup, USB requests, create results)
     * runs one task at a time.
     */
    private Handler mSockedHandler = null;
    private Timer mTimer = null;
    /**
     * MAC to number of two-minute expiries. It is written from Timer threads and read in listener
     * callbacks, hence the concurrent map.
     */
    private Map<String, Integer> mBlockListMacMap = new ConcurrentHashMap<>(10);
    private Context mContext;
    /**
     * Last PIN from getNewPinCode. It is sent in the handshake and handed to HiChainAuthControl
     * for oper_type 3 data when the link device reports a PIN.
     */
    private String mPinCode;
    /**
     * Handles InstantMessage requests directly on the SDK's callback thread, without posting to
     * mSockedHandler.
     */
    private SocketListener mBlueToothSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int status) {
            LogUtils.i(TAG, "onStatusChange:" + status);
        }

        @Override
        public void onConnectRequest(ChannelCreateRequest requestChannel) {
            if (requestChannel == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }
            LogUtils.i(TAG, "onConnectRequest:" + requestChannel.getBusinessId());
            if (requestChannel.getBusinessType() != NearbyConfig.BusinessTypeEnum.InstantMessage) {
                LogUtils.i(TAG, "on bluetooth socket business type:" + requestChannel.getBusinessType());
                return;
            }
            // A request with no remote device skips the block check; otherwise a MAC with five or
            // more counts is rejected.
            if (requestChannel.getRemoteNearbyDevice() != null
                && isMacInBlockList(requestChannel.getRemoteNearbyDevice().getBluetoothMac())) {
                LogUtils.w(TAG, "device is in block list.");
                requestChannel.reject();
                return;
            }
            // Accepts only when the car's show is not running and the gate could be claimed;
            // otherwise the request is rejected.
            if (!CarInfoAdapter.getInstance().isShowRunning() && mIsConnected.compareAndSet(false, true)) {
                // A leftover socket is closed before replacement, so its stream is never written
                // again.
                if (mNearbySocket != null) {
                    mNearbySocket.close();
                    mNearbySocket = null;
                    mNearbyOutputStream = null;
                }
                try {
                    // Waits up to 5000 ms. On failure resetConnect clears the gate and auth state,
                    // so a later request can be accepted.
                    mNearbySocket = requestChannel.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
                } catch (IOException ex) {
                    LogUtils.e(TAG, " onConnectRequest get socket error!");
                    resetConnect();
                    return;
                }
                // Starts the receiver for the new socket and restarts the 120000 ms timer.
                handleNearbyReceiveThread(mNearbySocket);
            }
            else {
                requestChannel.reject();
            }
        }
    };
    /**
     * Handles Data (USB) requests. Each one is posted to mSockedHandler so it is processed in
     * order with adapter setup and create results.
     */
    private SocketListener mUsbSocketListener = new SocketListener() {
        @Override
        public void onStatusChange(int status) {
            LogUtils.i(TAG, "onStatusChange:" + status);
            // Only status 2004 tears the connection down; any other status is just logged.
            if (status == 2004) {
                LogUtils.w(TAG, "receive the connect failed code.");
                resetConnect();
            }
        }

        @Override
        public void onConnectRequest(ChannelCreateRequest channelCreateRequest) {
            if (channelCreateRequest == null) {
                LogUtils.w(TAG, "requestChannel is null.");
                return;
            }
            LogUtils.i(TAG, "onConnectRequest:" + channelCreateRequest.getBusinessId());
            mSockedHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSyncConnectRequest(channelCreateRequest);
                }
            });
        }

        private void onSyncConnectRequest(ChannelCreateRequest channelCreateRequest) {
            LogUtils.i(TAG, "onSyncConnectRequest:" + channelCreateRequest.getBusinessId());
            if (channelCreateRequest.getBusinessType() != NearbyConfig.BusinessTypeEnum.Data) {
                LogUtils.i(TAG, "usb Socket business type:" + channelCreateRequest.getBusinessType());
                return;
            }
            // The gate is claimed before the old socket is touched, so a second USB request while
            // connected is rejected and leaves the current socket alone.
            if (!mIsConnected.compareAndSet(false, true)) {
                channelCreateRequest.reject();
                return;
            }
            if (mNearbySocket != null) {
                mNearbySocket.close();
                mNearbyOutputStream = null;
            }
            try {
                LogUtils.e(TAG, " new thread run acceptTimer.");
                mNearbySocket = channelCreateRequest.acceptTimer(ACCEPTSOCKET_MIX_TIMEOUT);
            } catch (IOException ex) {
                LogUtils.e(TAG, " onConnectRequest get socket error!");
                resetConnect();
                return;
            }
            handleNearbyReceiveThread(mNearbySocket);
        }
    };
    /**
     * Receives the outcome of openNearbySocket issued by mWaitOpenNearSocketRunnable. Success is
     * handled on mSockedHandler, while failure runs on the caller's thread.
     */
    private CreateSocketListener mCreateSocketListener = new CreateSocketListener() {
        @Override
        public void onCreateSuccess(final NearbySocket currentNearbySocket) {
            mSockedHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.w(TAG, "on Create Success.");
                    onSyncCreateSuccess(currentNearbySocket);
                    AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
                    if (callback != null) {
                        callback.notifyBluetoothCallback(true);
                    }
                }
            });
        }

        private void onSyncCreateSuccess(final NearbySocket currentNearbySocket) {
            if (currentNearbySocket == null) {
                // A null socket counts as a failed create: the gate is released so
                // startNearbyConnect can try again.
                mIsConnected.set(false);
                LogUtils.w(TAG, " create connect fail, nearbySocket is null");
                return;
            }
            LogUtils.i(TAG, "create connect sucess");
            if (mNearbySocket != null) {
                mNearbySocket.close();
                mNearbySocket = null;
                mNearbyOutputStream = null;
            }
            // The new socket becomes current before the receiver starts, because
            // handleNearbyReceiveThread reads the output stream from mNearbySocket.
            mNearbySocket = currentNearbySocket;
            handleNearbyReceiveThread(mNearbySocket);
        }

        @Override
        public void onCreateFail(int errorCode) {
            // Records the handshake failure, releases the gate and tells the auth callback that
            // the Bluetooth link failed.
            DfxWrapper.getInstance().handshakeFail();
            LogUtils.w(TAG, " create connect fail, code:" + errorCode);
            mIsConnected.set(false);
            AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
            if (callback != null) {
                callback.notifyBluetoothCallback(false);
            }
        }
    };
    /**
     * Opens the outgoing socket to mWaitLinkDevice. It runs from startNearbyConnect when the
     * adapter is ready, or from onAdapterGet when the adapter arrives later. With no pending
     * device or no adapter it returns and leaves the gate as it is.
     */
    private Runnable mWaitOpenNearSocketRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWaitLinkDevice == null) {
                LogUtils.w(TAG, "mWaitLinkDevice is null");
                return;
            }
            if (mNearbyAdapter == null) {
                LogUtils.w(TAG, "mNearbyAdapter is null");
                return;
            }
            // Publishing the car's model id must succeed before opening; if it fails, both the
            // gate and the pending device are cleared.
            if (!checkCarModeId()) {
                LogUtils.w(TAG, "modeId is invalid.");
                mIsConnected.set(false);
                mWaitLinkDevice = null;
                return;
            }
            // Only reports whether the request was taken. The socket itself arrives later through
            // mCreateSocketListener, within the 10000 ms timeout.
            boolean openNearbySocketResult = mNearbyAdapter.openNearbySocket(
                NearbyConfig.BusinessTypeEnum.InstantMessage, 2,
                mWaitLinkDevice.getBusinessId(), mWaitLinkDevice.getHuaweiIdName(),
                mWaitLinkDevice, OPENSOCKET_MIX_TIMEOUT, mCreateSocketListener);
            LogUtils.i(TAG, "openNearbySocket result:" + openNearbySocketResult);
            // A refused request releases the gate; an accepted one keeps it until onCreateSuccess
            // or onCreateFail.
            if (!openNearbySocketResult) {
                DfxWrapper.getInstance().callNearByInterfaceFail();
                mIsConnected.set(false);
            }
            // Cleared in every case past the checks, so a second run does nothing until a new
            // startNearbyConnect.
            mWaitLinkDevice = null;
        }
    };
    /**
     * Answer to NearbyAdapter.createInstance from initConnectControl; the adapter is delivered
     * asynchronously.
     */
    private NearbyAdapterCallback mNearbyAdapterCallback = new NearbyAdapterCallback() {
        @Override
        public void onAdapterGet(final NearbyAdapter nearbyAdapter) {
            mSockedHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (nearbyAdapter == null) {
                        LogUtils.w(TAG, "nearby input adapter is null");
                        return;
                    }
                    LogUtils.i(TAG, "nearby server is connect");
                    // The adapter is stored and both listeners are registered before the pending
                    // open runs. That open then finds the adapter and any device queued by
                    // startNearbyConnect.
                    mNearbyAdapter = nearbyAdapter;
                    mNearbyAdapter.registerSocketListener(NearbyConfig.BusinessTypeEnum.Data,
                            19, mUsbSocketListener);
                    mNearbyAdapter.registerSocketListener(NearbyConfig.BusinessTypeEnum.InstantMessage,
                            19, mBlueToothSocketListener);
                    // 收到通知后才可进行open Socket
                    mWaitOpenNearSocketRunnable.run();
                }
            });
        }

        @Override
        public void onBinderDied() {
            LogUtils.i(TAG, "nearby server is die");
            // Losing the service drops the socket, listeners and adapter; initConnectControl must
            // run again before new connections.
            destroyConnect();
        }
    };

    public NearbyConnectControl() {
        // Runs at maximum priority. If its Looper is unavailable, the Handler falls back to the
        // constructing thread's Looper.
        mHandlerThread = new HandlerThread(TAG, Thread.MAX_PRIORITY);
        mHandlerThread.start();
        if (mHandlerThread.getLooper() != null) {
            mSockedHandler = new Handler(mHandlerThread.getLooper());
        } else {
            LogUtils.w(TAG, "get looper is null.");
            mSockedHandler = new Handler();
        }
    }

    /**
     * Cancels the two-minute timer; with no timer it only leaves the field null.
     */
    public void clearCountRunnable() {
        LogUtils.i(TAG, "clear timer.");
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Creates the adapter only while none is set. Because onAdapterGet fills it in later,
     * startNearbyConnect may run before it exists and then queues its device.
     */
    public synchronized void initConnectControl(Context context) {
        if (mNearbyAdapter == null && context != null) {
            this.mContext = context;
            NearbyAdapter.createInstance(context, mNearbyAdapterCallback);
        }
    }

    /**
     * destroy nearby connection: close the nearBySocket and release the nearby adapter.
     */
    public synchronized void destroyConnect() {
        if (mNearbySocket != null) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }
        if (mNearbyAdapter != null) {
            mNearbyAdapter.unRegisterSocketListener(mBlueToothSocketListener);
            mNearbyAdapter.unRegisterSocketListener(mUsbSocketListener);
            mNearbyAdapter = null;
            // Setting the adapter to null and releasing the instance lets initConnectControl
            // create a fresh one.
            NearbyAdapter.releaseInstance();
        }
        mIsConnected.set(false);
    }

    /**
     * Tears down the connection and auth state in order. The socket is closed first so reads and
     * writes stop. The timer is cancelled so it cannot close a later socket. Then the pending
     * device is dropped, the receiver is stopped and the gate is cleared, followed by the HiChain
     * and device-status resets. The re-entry guard is released last.
     */
    public void resetConnect() {
        LogUtils.i(TAG, "reset Connect");
        if (!mIsResetConnect.compareAndSet(false, true)) {
            LogUtils.i(TAG, "now is reset connecting");
            return;
        }
        if (mNearbySocket != null) {
            mNearbySocket.close();
            mNearbySocket = null;
            mNearbyOutputStream = null;
        }
        clearCountRunnable();
        mWaitLinkDevice = null;
        // Interrupts the receiver and waits for it to end before the gate opens to new
        // connections.
        handleInterruptNearbyReceiveThread();
        mIsConnected.set(false);
        LogUtils.i(TAG, "reset isConnected status : " + mIsConnected.get());
        DeviceStorageAdapter.getInstance().removeHiChainExtraDeviceId();
        HiChainAuthControl.getInstance().resetAuth(true);
        DeviceStorageAdapter.getInstance().resetDeviceInfoStatus();
        mIsResetConnect.set(false);
        LogUtils.i(TAG, "reset Connect finished.");
    }

    /**
     * Returns true when an outgoing connect was started or queued. It returns false for null info,
     * a running show, or an existing connection. The target carries the summary, Bluetooth MAC and
     * name with business id 19. If the adapter is still null, the device stays pending with the
     * gate held, until onAdapterGet runs the open.
     */
    public boolean startNearbyConnect(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtils.w(TAG, "startNearbyConnect param deviceInfo is null");
            return false;
        }
        if (!CarInfoAdapter.getInstance().isShowRunning() && mIsConnected.compareAndSet(false, true)) {
            mWaitLinkDevice = new NearbyDevice.Builder()
                    .withSummary(deviceInfo.getSummary())
                    .withBrMac(deviceInfo.getDeviceMac())
                    .withHuaWeiIdName(deviceInfo.getDeviceName())
                    .withBusinessId(19)
                    .withBusinessType(NearbyConfig.BusinessTypeEnum.InstantMessage)
                    .withIsAvailability(false)
                    .withIsSameHwAccount(false)
                    .build();
            // 此时nearbyAdpter有可能还没初始化完成
            if (mNearbyAdapter != null) {
                mWaitOpenNearSocketRunnable.run();
            } else {
                LogUtils.i(TAG, "mNearbyAdapter unfinished, pending create connect");
            }
            LogUtils.i(TAG, "startNearbyConnect finished");
            return true;
        } else {
            LogUtils.w(TAG, "now is connect");
            return false;
        }
    }

    private boolean checkCarModeId() {
        // Example: an 8-character id "ABCDEF12" splits into companyId "ABCDEF" and productId "12".
        // An invalid id passes both as null, and publishModelId's result decides the outcome.
        String modeId = CarInfoAdapter.getInstance().getCarInfo().getCarDetail("CAR_MODE_ID");
        String companyId = null;
        String productId = null;
        if (isModeIdValid(modeId)) {
            companyId = modeId.substring(0, 6);
            productId = modeId.substring(6);
        }
        return mNearbyAdapter.getDeviceManager().publishModelId(companyId, productId);
    }

    private boolean isModeIdValid(String modeId) {
        if (TextUtils.isEmpty(modeId)) {
            LogUtils.w(TAG, "modeId is empty");
            return false;
        }
        // Valid means non-empty and exactly 8 characters; "ABC" or a 9-character value fails here.
        if (modeId.length() != 8) {
            LogUtils.w(TAG, "modeId length is not 8");
            return false;
        }
        return true;
    }

    /**
     * Replaces the receiver. The old thread is interrupted and joined before the new one starts.
     * The output stream is cached, and a fresh Timer gives each socket the full 120000 ms.
     */
    private void handleNearbyReceiveThread(NearbySocket nearbySocket) {
        if (nearbySocket == null) {
            LogUtils.w(TAG, "handleSocketReadThread socket is null");
            return;
        }
        handleInterruptNearbyReceiveThread();
        mCurrentReceivethread = new ReceiveThread(nearbySocket);
        mNearbyOutputStream = mNearbySocket.getOutputStream();
        mCurrentReceivethread.start();
        clearCountRunnable();
        mTimer = new Timer();
        // On expiry it counts the current receiver's MAC and closes the socket. It does not call
        // resetConnect, so the gate and auth state are not touched here.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LogUtils.w(TAG, "time task run, reset connect.");
                recordBlockListMac();
                if (mNearbySocket != null) {
                    mNearbySocket.close();
                    mNearbySocket = null;
                    mNearbyOutputStream = null;
                }
            }
        };
        mTimer.schedule(task, TOTAL_TIMEOUT);
    }

    /**
     * Counts one expiry for the MAC captured by the current receive thread; with no thread or an
     * empty MAC, nothing is counted.
     */
    private void recordBlockListMac() {
        if (mCurrentReceivethread == null) {
            LogUtils.w(TAG, "received thread null.");
            return;
        }
        String mac = mCurrentReceivethread.mDeviceMac;
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w(TAG, "mac is empty.");
            return;
        }
        // Example: four expiries give counts 1 to 4, which are only logged; the fifth reaches
        // MAX_TIMES and starts the removal timer.
        if (mBlockListMacMap.containsKey(mac)) {
            mBlockListMacMap.put(mac, mBlockListMacMap.get(mac) + 1);
        } else {
            mBlockListMacMap.put(mac, 1);
        }
        startRemoveBlockListTask(mac);
    }

    /**
     * Below five counts it returns. At five or more it schedules a one-shot Timer that removes the
     * MAC after 1800000 ms and then cancels itself so its thread ends. Removal drops the whole
     * count, so the MAC starts again from zero.
     */
    private void startRemoveBlockListTask(final String mac) {
        if (mBlockListMacMap.get(mac) < MAX_TIMES) {
            LogUtils.i(TAG, "current times:" + String.valueOf(mBlockListMacMap.get(mac)));
            return;
        }
        LogUtils.w(TAG, "add to the block list.");
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LogUtils.w(TAG, "time task run, remove device from block list.");
                if (mBlockListMacMap.containsKey(mac)) {
                    mBlockListMacMap.remove(mac);
                }
                timer.cancel();
            }
        };
        timer.schedule(task, BLACK_LIST_LOCK_TIME);
    }

    /**
     * Blocked only with five or more counts; an empty or unknown MAC is never blocked.
     */
    private boolean isMacInBlockList(String mac) {
        return (!TextUtils.isEmpty(mac))
            && mBlockListMacMap.containsKey(mac) && mBlockListMacMap.get(mac) >= MAX_TIMES;
    }

    /**
     * A missing or already finished receiver is left in the field as it is; a live one is
     * interrupted, joined, then cleared.
     */
    private void handleInterruptNearbyReceiveThread() {
        if (mCurrentReceivethread != null && mCurrentReceivethread.isAlive()) {
            mCurrentReceivethread.interrupt();
            try {
                mCurrentReceivethread.join();
            } catch (InterruptedException ex) {
                LogUtils.e(TAG, " Interrupt nearby socket error!");
            }
            mCurrentReceivethread = null;
        }
    }

    public byte[] getHandShakeData() {
        // The handshake carries oper_type 1 with the car info string as data. If the JSON cannot
        // be built, an empty array is sent instead.
        JSONObject jsonObject = getSendData(1, CarInfoAdapter.getInstance().transCarInfoToStr());
        if (jsonObject != null) {
            return CommonUtil.stringToBytes(jsonObject.toString());
        }
        return new byte[0];
    }

    /**
     * Builds the envelope: version, discover_type 1, the given oper_type, the data and
     * usb_connection taken from the stored link device. pin_code is added only for a USB link
     * device with a PIN on a socket whose channel is 6. Each such call makes a new PIN that
     * replaces mPinCode. It returns null on JSONException.
     */
    JSONObject getSendData(int operType, String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            String version = ParamHandler.getInstance().getVersionInfo();
            jsonObject.put("version", version);
            jsonObject.put("discover_type", 1);
            jsonObject.put("oper_type", operType);
            jsonObject.put("data", data);
            DeviceInfo linkDeviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
            jsonObject.put("usb_connection", linkDeviceInfo.isUsbConnection());
            if (linkDeviceInfo.isUsbConnection() && linkDeviceInfo.hasPin()
                && mNearbySocket != null && mNearbySocket.getChannel() == 6) {
                jsonObject.put("pin_code", getNewPinCode());
            }
            return jsonObject;
        } catch (JSONException ex) {
            LogUtils.i(TAG, "getSendData get send data exception.");
            return null;
        }
    }

    /**
     * send data.
     *
     * @param reponseData reponse Data
     */
    public void handleNearbySendData(byte[] reponseData) {
        // Nothing is sent for null data or when no socket is open.
        if (reponseData == null || mNearbySocket == null) {
            LogUtils.w(TAG, "send data param is invalid");
            return;
        }
        LogUtils.i(TAG, "send data size: " + reponseData.length);
        if (mNearbyOutputStream == null) {
            LogUtils.w(TAG, "socket outputStream is null");
            return;
        }
        // The whole array is written and flushed; any IOException tears the connection down
        // through resetConnect.
        try {
            mNearbyOutputStream.write(reponseData);
            mNearbyOutputStream.flush();
        } catch (IOException e) {
            LogUtils.e(TAG, " send data error!");
            resetConnect();
        }
    }

    public String getNewPinCode() {
        // The stored PIN is the one checked against later oper_type 3 data, so each call
        // invalidates the previous PIN.
        mPinCode = PinCodeProducer.producePinCode();
        return mPinCode;
    }

    public void clearPinCode() {
        LogUtils.i(TAG, "Clear pin code.");
        // Clears both the copy held by HiChainAuthControl and the local one.
        HiChainAuthControl.getInstance().clearPinCode();
        mPinCode = null;
    }

    /**
     * Reads one socket until end of stream or an error. The remote MAC and summary are captured at
     * construction, because the timer and the handshake read them after the socket may be gone.
     */
    private class ReceiveThread extends Thread {
        /**
         * Bytes gathered across reads until they parse as JSON; null means nothing is buffered.
         */
        private byte[] mDatas;
        private byte[] mBytes = new byte[RECEIVE_BUFFER_SIZE];
        private NearbySocket mReceiveNearbySocket;
        private String mDeviceMac;
        private String mDeviceSummary;

        ReceiveThread(NearbySocket nearbySocket) {
            this.mReceiveNearbySocket = nearbySocket;
            NearbyDevice device = nearbySocket.getRemoteNearbyDevice();
            if (device != null) {
                mDeviceSummary = device.getSummary();
                mDeviceMac = device.getBluetoothMac();
            }
        }

        @Override
        public void run() {
            int len;
            InputStream inputStream = null;
            LogUtils.i(TAG, "ReceiveThread start running");
            try {
                inputStream = mReceiveNearbySocket == null ? null : mReceiveNearbySocket.getInputStream();
                if (inputStream == null) {
                    LogUtils.w(TAG, "socket inputStream is null");
                    return;
                }
                // read returns -1 at end of stream, which ends the loop; each chunk is appended
                // only up to len bytes.
                while ((len = inputStream.read(mBytes)) >= 0) {
                    LogUtils.i(TAG, "read data size: " + len);
                    // Example: with 10000 bytes buffered, a 1024-byte chunk makes 11024. The next
                    // chunk sees at least 10240 and discards the buffer along with itself, and the
                    // chunk after that starts a new buffer.
                    if (mDatas == null || mDatas.length >= RECEIVE_MAX_SIZE) {
                        if (mDatas != null && mDatas.length >= RECEIVE_MAX_SIZE) {
                            // buffered data too large, drop it together with this chunk
                            mDatas = null;
                            continue;
                        }
                        mDatas = new byte[0];
                        mDatas = CommonUtil.byteMerger(mDatas, mBytes, len);
                    } else {
                        mDatas = CommonUtil.byteMerger(mDatas, mBytes, len);
                    }
                    // Incomplete JSON yields null, so the bytes stay buffered for the next chunk;
                    // once a message parses, the buffer is cleared.
                    JSONObject curJson = convertJsonObject(mDatas);
                    if (curJson != null) {
                        // 可以转成json数据，待处理
                        handleReceiveData(curJson);
                        LogUtils.i(TAG, "handleReceiveData end.");
                        mDatas = null;
                    }
                }
            } catch (IOException e) {
                // A read failure resets the whole connection; the finally block closes the input
                // stream on every exit.
                LogUtils.e(TAG, " receive data error!");
                resetConnect();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        LogUtils.e(TAG, "close input stream io exception.");
                    }
                }
            }
        }

        /**
         * parse the received data as json.
         *
         * @param operData received data
         * @return JSONObject, or null if the data is not complete json
         */
        private JSONObject convertJsonObject(byte[] operData) {
            // A null string from the byte conversion is treated the same as incomplete JSON.
            String json = CommonUtil.bytesToString(operData);
            if (json == null) {
                return null;
            }
            LogUtils.i(TAG, "receive data size : " + json.length());
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException ex) {
                LogUtils.e(TAG, " receive data form fail!");
                return null;
            }
            return jsonObject;
        }

        /**
         * receive data.
         *
         * @param jsonObject jsonObject
         */
        private void handleReceiveData(JSONObject jsonObject) {
            if (jsonObject == null) {
                LogUtils.w(TAG, " receive data form fail, is empty json!");
                return;
            }
            // A missing version is only logged; the message is still handled.
            String version = jsonObject.optString("version");
            if (TextUtils.isEmpty(version)) {
                LogUtils.i(TAG, "version is empty!");
            }
            // A missing or non-numeric oper_type becomes 0 and falls to the default branch.
            int operType = jsonObject.optInt("oper_type");
            LogUtils.i(TAG, " remote version:" + version + ",operType:" + operType);
            switch (operType) {
                case 1:
                    String data = jsonObject.optString("data");
                    String tracerId = jsonObject.optString("trace_id");
                    DfxWrapper.getInstance().traceBegin(tracerId);
                    // The data field is itself JSON; if it doesn't parse, no device is stored and
                    // no handshake reply is sent.
                    DeviceInfo info = getDeviceInfoByJsonData(data);
                    if (info == null) {
                        LogUtils.w(TAG, "device info is empty.");
                        return;
                    }
                    // The summary from the socket's remote device overrides anything the peer
                    // sent.
                    info.setSummary(mDeviceSummary);
                    // Stored before building the reply, because getSendData reads this device's
                    // USB and PIN flags to decide on pin_code.
                    DeviceStorageAdapter.getInstance().setLinkDeviceInfo(info);
                    handleNearbySendData(getHandShakeData());
                    break;
                case 3:
                    String authDataStr = jsonObject.optString("data");
                    DeviceInfo linkDeviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
                    if (linkDeviceInfo != null) {
                        // A PIN is passed only when the link device reported has_pin; otherwise
                        // null goes to HiChainAuthControl.
                        String pinCode = linkDeviceInfo.hasPin() ? mPinCode : null;
                        LogUtils.i(TAG, "has Pin: " + linkDeviceInfo.hasPin());
                        HiChainAuthControl.getInstance().receiveData(CommonUtil.stringToBytes(authDataStr),
                                CarInfoAdapter.getInstance().getCarInfo().getDeviceId(),
                                linkDeviceInfo.getDeviceId(), pinCode);
                        LogUtils.i(TAG, "auth step finished.");
                    } else {
                        LogUtils.w(TAG, "now link device is null");
                    }
                    // Runs after every type 3 message, including when no link device is stored.
                    HiChainAuthControl.getInstance().resetAuth(false);
                    break;
                default:
                    LogUtils.i(TAG, " invalid data");
            }
        }

        /**
         * get deviceInfo.
         *
         * @param jsonData jsonData
         * @return DeviceInfo
         */
        private DeviceInfo getDeviceInfoByJsonData(String jsonData) {
            JSONObject jsonObject = null;
            try {
                // Expects keys deviceId, devicename, has_pin and usb_connection; missing strings
                // become "" and missing booleans false.
                jsonObject = new JSONObject(jsonData);
            } catch (JSONException ex) {
                LogUtils.i(TAG, " receive data form fail!");
                return null;
            }
            DeviceInfo deviceInfo = new DeviceInfo();
            String deviceId = jsonObject.optString("deviceId");
            String deviceName = jsonObject.optString("devicename");
            deviceInfo.setDeviceId(deviceId);
            deviceInfo.setDeviceName(deviceName);
            // The MAC comes from the socket's remote device, not from the peer's JSON, and the
            // save time is the current clock.
            deviceInfo.setDeviceMac(mDeviceMac);
            deviceInfo.setSaveTime(System.currentTimeMillis());
            boolean hasPin = jsonObject.optBoolean("has_pin");
            LogUtils.i(TAG, "has pin : " + hasPin);
            deviceInfo.setHasPin(hasPin);
            boolean usbConnection = jsonObject.optBoolean("usb_connection");
            LogUtils.i(TAG, "is usb connection : " + usbConnection);
            deviceInfo.setIsUsbConnection(usbConnection);
            return deviceInfo;
        }
    }
}
