/*
 * Stand-in for the DMSDP service (a host service, not rebuilt) as its car-side client adapter sees
 * it. One process-wide CarAdapter is handed to every CarAdapterCallback.onAdapterGet, synchronously
 * on the caller's thread; each createInstance counts a client, each releaseInstance drops one, and
 * the last one gone forgets the instance with the listeners it kept. The adapter keeps the DMSDP
 * listeners, the data listeners per (device, data type) and the car audio listener; what the car
 * sends (data, keys, hot words, device info, reports) goes to the phone, read through Phone. It
 * returns 0 for what succeeds, -1 otherwise, and answers as the service would:
 *   sendKeyEvent(2000, 0) -> device event 106 (advertising); sendKeyEvent(2001, 0) -> 107;
 *   updateDeviceService(service, 204 start or 203 resume) with a phone connected and the
 *   projection not playing yet -> service event 207 (playing); 202 pause, 205 stop and the phone
 *   going end playing;
 *   disconnectDevice(type, phone) -> device event 102 with "DISCONNECT_TYPE" = type.
 * Events are delivered synchronously on the calling thread. An event raised while another is being
 * delivered (a listener calling back in) is delivered right after that one, as a service's answer
 * arrives after the call that caused it.
 * The phone behind the service is driven from Phone (same package): its header lists its calls.
 */
package com.huawei.dmsdpsdk.hicar;

import android.content.Context;

import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarAdapter {
    private static final int START_ADV = 2000;
    private static final int STOP_ADV = 2001;
    private static final Object LOCK = new Object();
    private static final ArrayDeque<Runnable> EVENTS = new ArrayDeque<>();
    private static boolean sDelivering;
    private static CarAdapter sInstance;
    private static int sClients;

    final List<DMSDPListener> mListeners = new CopyOnWriteArrayList<>();
    final Map<String, DataListener> mDataListeners = new ConcurrentHashMap<>();
    volatile DMSDPCarAudioListener mCarAudioListener;

    public interface CarAdapterCallback {
        void onAdapterGet(CarAdapter adapter);

        void onBinderDied();
    }

    private CarAdapter() {
    }

    public static void createInstance(Context context, CarAdapterCallback callback) {
        CarAdapter adapter;
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new CarAdapter();
            }
            sClients++;
            adapter = sInstance;
        }
        if (callback != null) {
            callback.onAdapterGet(adapter);
        }
    }

    public static void releaseInstance() {
        synchronized (LOCK) {
            if (sClients > 0 && --sClients == 0) {
                sInstance = null;
            }
        }
    }

    static CarAdapter instance() {
        synchronized (LOCK) {
            return sInstance;
        }
    }

    static void reset() {
        synchronized (LOCK) {
            sInstance = null;
            sClients = 0;
            EVENTS.clear();
        }
    }

    /** Delivers the event now, or right after the one being delivered when called from it. */
    static void deliver(Runnable event) {
        synchronized (LOCK) {
            EVENTS.add(event);
            if (sDelivering) {
                return;
            }
            sDelivering = true;
            try {
                for (Runnable next = EVENTS.poll(); next != null; next = EVENTS.poll()) {
                    next.run();
                }
            } finally {
                sDelivering = false;
                EVENTS.clear();
            }
        }
    }

    void deviceChange(DMSDPDevice device, int type, Map<String, Object> map) {
        deliver(() -> {
            for (DMSDPListener listener : mListeners) {
                listener.onDeviceChange(device, type, map);
            }
        });
    }

    void serviceChange(DMSDPDeviceService service, int type) {
        deliver(() -> {
            for (DMSDPListener listener : mListeners) {
                listener.onDeviceServiceChange(service, type, null);
            }
        });
    }

    static String key(DMSDPDevice device, int dataType) {
        return device.getDeviceId() + "/" + dataType;
    }

    public int registerDMSDPListener(DMSDPListener listener) {
        if (listener == null) {
            return -1;
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return 0;
    }

    public int unRegisterDMSDPListener(DMSDPListener listener) {
        return mListeners.remove(listener) ? 0 : -1;
    }

    public int registerDataListener(DMSDPDevice device, int dataType, DataListener listener) {
        if (device == null || device.getDeviceId() == null || listener == null) {
            return -1;
        }
        mDataListeners.put(key(device, dataType), listener);
        return 0;
    }

    public int unRegisterDataListener(DMSDPDevice device, int dataType) {
        if (device == null || device.getDeviceId() == null) {
            return -1;
        }
        return mDataListeners.remove(key(device, dataType)) != null ? 0 : -1;
    }

    public int registerDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        if (listener == null) {
            return -1;
        }
        mCarAudioListener = listener;
        return 0;
    }

    public int unRegisterDmsdpCarAudioListener(DMSDPCarAudioListener listener) {
        if (listener == null || listener != mCarAudioListener) {
            return -1;
        }
        mCarAudioListener = null;
        return 0;
    }

    public int setDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return -1;
        }
        Phone.deviceInfo(deviceInfo);
        return 0;
    }

    /** Nearby registration of the car itself. */
    public int connectDevice(int type, DMSDPDevice device) {
        if (device == null) {
            return -1;
        }
        Phone.sNearbyDevice = device;
        return 0;
    }

    public int disconnectDevice(int type, DMSDPDevice device) {
        DMSDPDevice phone = Phone.sDevice;
        if (device == null || phone == null || !phone.getDeviceId().equals(device.getDeviceId())) {
            return -1;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("DISCONNECT_TYPE", type);
        Phone.gone(this, phone, map);
        return 0;
    }

    public int sendData(DMSDPDevice device, int dataType, byte[] data) {
        DMSDPDevice phone = Phone.sDevice;
        if (device == null || data == null || phone == null
                || !phone.getDeviceId().equals(device.getDeviceId())) {
            return -1;
        }
        Phone.RECEIVED.add(new Phone.Data(dataType, data.clone()));
        return 0;
    }

    public int sendKeyEvent(int action, int keyCode) {
        if (action == START_ADV || action == STOP_ADV) {
            Phone.sAdvertising = action == START_ADV;
            deviceChange(null, action == START_ADV ? 106 : 107, null);
            return 0;
        }
        if (Phone.sDevice == null) {
            return -1;
        }
        Phone.KEY_EVENTS.add(new int[] {action, keyCode});
        return 0;
    }

    public int sendHotWord(String hotWord) {
        if (Phone.sDevice == null || hotWord == null) {
            return -1;
        }
        Phone.HOT_WORDS.add(hotWord);
        return 0;
    }

    public int updateDeviceService(DMSDPDeviceService service, int state) {
        if (service == null) {
            return -1;
        }
        Phone.sServiceState = state;
        if (state == 204 || state == 203) {
            if (Phone.sDevice != null && !Phone.sPlaying) {
                Phone.sPlaying = true;
                serviceChange(service, 207);
            }
        } else if (state == 202 || state == 205) {
            Phone.sPlaying = false;
        }
        return 0;
    }

    public int reportData(Map<String, Object> data) {
        if (data == null) {
            return -1;
        }
        Phone.REPORTS.add(data);
        return 0;
    }
}
