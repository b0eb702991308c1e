/*
 * Stand-in for the nearby connection service (not rebuilt: a device service). The car binds it and
 * registers its listeners; the phone side (tests, the app's start) asks for a channel over
 * Bluetooth (InstantMessage) or USB (Data) with requestChannel, or takes a channel the car opened
 * with acceptFromCar, then reads what the car writes and writes to it.
 */
package com.huawei.nearbysdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NearbyAdapter {
    private static final long POLL_MS = 10;

    private static volatile NearbyAdapter sInstance;

    private final Map<NearbyConfig.BusinessTypeEnum, SocketListener> mListeners = new ConcurrentHashMap<>();
    private final Map<SocketListener, Integer> mBusinessIds = new ConcurrentHashMap<>();
    private final NearbyDeviceManager mDeviceManager = new NearbyDeviceManager();
    private final BlockingQueue<NearbySocket> mOpenedByCar = new LinkedBlockingQueue<>();

    private NearbyAdapter() {
    }

    /**
     * Binds the service; the callback gets the adapter.
     */
    public static void createInstance(Context context, NearbyAdapterCallback callback) {
        synchronized (NearbyAdapter.class) {
            if (sInstance == null) {
                sInstance = new NearbyAdapter();
            }
        }
        callback.onAdapterGet(sInstance);
    }

    public static void releaseInstance() {
        sInstance = null;
    }

    public void registerSocketListener(NearbyConfig.BusinessTypeEnum type, int businessId, SocketListener listener) {
        mListeners.put(type, listener);
        mBusinessIds.put(listener, businessId);
    }

    public void unRegisterSocketListener(SocketListener listener) {
        mListeners.values().remove(listener);
        mBusinessIds.remove(listener);
    }

    public NearbyDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Opens a channel to the device; the listener gets the car's end, the phone side takes its end
     * with acceptFromCar.
     */
    public boolean openNearbySocket(NearbyConfig.BusinessTypeEnum type, int channel, int businessId, String tag,
        NearbyDevice device, int timeoutMs, CreateSocketListener listener) {
        if (device == null || listener == null || timeoutMs <= 0) {
            return false;
        }
        NearbySocket[] pair = NearbySocket.createPair(device, channel);
        mOpenedByCar.add(pair[1]);
        new Thread(() -> listener.onCreateSuccess(pair[0])).start();
        return true;
    }

    /**
     * Phone side: asks the car for a channel of this type once a listener for it is registered.
     *
     * @return the phone's end, or null when the car rejected it
     * @throws TimeoutException when no car listens or answers in time
     */
    public static NearbySocket requestChannel(NearbyConfig.BusinessTypeEnum type, int channel, NearbyDevice phone,
        long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        SocketListener listener;
        while ((listener = sInstance == null ? null : sInstance.mListeners.get(type)) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("no listener for " + type);
            }
            Thread.sleep(POLL_MS);
        }
        ChannelCreateRequest request = new ChannelCreateRequest(type, sInstance.mBusinessIds.getOrDefault(listener, 0),
            channel, phone);
        listener.onConnectRequest(request);
        try {
            return request.phoneEnd().get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } finally {
            request.phoneEnd().complete(null);
        }
    }

    /**
     * Phone side: the phone's end of a channel the car opened, or null when none within the time.
     */
    public static NearbySocket acceptFromCar(long timeoutMs) throws InterruptedException {
        NearbyAdapter adapter = sInstance;
        return adapter == null ? null : adapter.mOpenedByCar.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
