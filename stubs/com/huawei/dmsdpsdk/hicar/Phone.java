/*
 * The phone behind the DMSDP stand-in (see CarAdapter): test and start code drive it from the far
 * side. All static; the phone's addresses are this machine's loopback (127.0.0.1 both ways).
 *
 * Phone side API:
 *   DMSDPDevice connect(deviceId, deviceName, connectType) - device event 101 with
 *       "CONNECT_TYPE" = connectType, for a device with that id and name; the phone's projection
 *       service is then DMSDPDeviceService(deviceId, deviceName, "display1", 8). Null while no
 *       adapter exists (nothing called CarAdapter.createInstance).
 *   boolean sendData(dataType, bytes)  - to the data listener registered for the phone and that
 *       type, else to the one registered for type 1 (the general channel); false if none.
 *   boolean changeService(state)       - service event (202 pause, 203 resume, 204 start,
 *       205 stop ...) for the projection service; false with no phone.
 *   boolean disconnect(disconnectType) - device event 102 with "DISCONNECT_TYPE"; the phone's data
 *       listeners are dropped.
 *   CustomizedAudioAttributes askAudioAttributes(streamTypes, usages, resultPolicy, extraInfo) -
 *       asks the registered car audio listener (null if none).
 *   What the car sent: receivedData(dataType) (sendData), keyEvents() ({action, keyCode} of
 *   sendKeyEvent, advertising keys 2000/2001 aside), hotWords(), hiSightEvents() (MotionEvent and
 *   KeyEvent copies from DMSDPAdapter), property(key) (latest value of a DeviceInfo property from
 *   setDeviceInfo), surface(), sessionKey(), reports() (reportData maps), serviceState() (last
 *   state the car set on a service, -1 none), isAdvertising(), nearbyDevice() (the car's own
 *   device given to connectDevice), device() (the connected phone, or null).
 *   reset() forgets everything, the adapter included (call it before each test).
 */
package com.huawei.dmsdpsdk.hicar;

import android.view.Surface;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Phone {
    private static final String LOOPBACK = "127.0.0.1";
    // any device type other than the car's 4
    private static final int PHONE_DEVICE_TYPE = 2;

    static final List<Data> RECEIVED = new CopyOnWriteArrayList<>();
    static final List<int[]> KEY_EVENTS = new CopyOnWriteArrayList<>();
    static final List<String> HOT_WORDS = new CopyOnWriteArrayList<>();
    static final List<Map<String, Object>> REPORTS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Object> PROPERTIES = Collections.synchronizedMap(new HashMap<>());
    static volatile DMSDPDevice sDevice;
    static volatile DMSDPDevice sNearbyDevice;
    static volatile boolean sAdvertising;
    static volatile boolean sPlaying;
    static volatile int sServiceState = -1;
    private static volatile DMSDPDeviceService sProjection;
    private static volatile Surface sSurface;
    private static volatile byte[] sSessionKey;

    static final class Data {
        final int mType;
        final byte[] mBytes;

        Data(int type, byte[] bytes) {
            mType = type;
            mBytes = bytes;
        }
    }

    private Phone() {
    }

    public static DMSDPDevice connect(String deviceId, String deviceName, int connectType) {
        CarAdapter adapter = CarAdapter.instance();
        if (adapter == null) {
            return null;
        }
        DMSDPDevice device = new DMSDPDevice(deviceId, PHONE_DEVICE_TYPE);
        device.setDeviceName(deviceName);
        device.setLocalIp(LOOPBACK);
        device.setRemoteIp(LOOPBACK);
        sDevice = device;
        sPlaying = false;
        sProjection = new DMSDPDeviceService(deviceId, deviceName, "display1", 8);
        Map<String, Object> map = new HashMap<>();
        map.put("CONNECT_TYPE", connectType);
        adapter.deviceChange(device, 101, map);
        return device;
    }

    public static boolean sendData(int dataType, byte[] data) {
        CarAdapter adapter = CarAdapter.instance();
        DMSDPDevice device = sDevice;
        if (adapter == null || device == null) {
            return false;
        }
        DataListener listener = adapter.mDataListeners.get(CarAdapter.key(device, dataType));
        if (listener == null) {
            listener = adapter.mDataListeners.get(CarAdapter.key(device, 1));
        }
        if (listener == null) {
            return false;
        }
        final DataListener target = listener;
        CarAdapter.deliver(() -> target.onDataReceive(device, dataType, data));
        return true;
    }

    public static boolean changeService(int state) {
        CarAdapter adapter = CarAdapter.instance();
        if (adapter == null || sDevice == null) {
            return false;
        }
        adapter.serviceChange(sProjection, state);
        return true;
    }

    public static boolean disconnect(int disconnectType) {
        CarAdapter adapter = CarAdapter.instance();
        DMSDPDevice device = sDevice;
        if (adapter == null || device == null) {
            return false;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("DISCONNECT_TYPE", disconnectType);
        gone(adapter, device, map);
        return true;
    }

    /** The phone is gone before the listeners hear 102; its data listeners go after them. */
    static void gone(CarAdapter adapter, DMSDPDevice device, Map<String, Object> map) {
        sDevice = null;
        sPlaying = false;
        adapter.deviceChange(device, 102, map);
        CarAdapter.deliver(() -> adapter.mDataListeners.keySet()
                .removeIf(key -> key.startsWith(device.getDeviceId() + "/")));
    }

    public static CustomizedAudioAttributes askAudioAttributes(int[] streamTypes, int[] usages,
            int resultPolicy, Map<String, String> extraInfo) {
        CarAdapter adapter = CarAdapter.instance();
        DMSDPCarAudioListener listener = adapter == null ? null : adapter.mCarAudioListener;
        return listener == null ? null
                : listener.getCustomizedAudioAttributes(streamTypes, usages, resultPolicy, extraInfo);
    }

    static void deviceInfo(DeviceInfo info) {
        PROPERTIES.putAll(info.getProperties());
        if (info.getSurface() != null) {
            sSurface = info.getSurface();
        }
        if (info.getSessionKey() != null) {
            sSessionKey = info.getSessionKey();
        }
    }

    public static DMSDPDevice device() {
        return sDevice;
    }

    public static List<byte[]> receivedData(int dataType) {
        List<byte[]> list = new ArrayList<>();
        for (Data data : RECEIVED) {
            if (data.mType == dataType) {
                list.add(data.mBytes);
            }
        }
        return list;
    }

    public static List<int[]> keyEvents() {
        return KEY_EVENTS;
    }

    public static List<String> hotWords() {
        return HOT_WORDS;
    }

    public static List<Object> hiSightEvents() {
        return DMSDPAdapter.getHiSightEvents();
    }

    public static Object property(int key) {
        return PROPERTIES.get(key);
    }

    public static Surface surface() {
        return sSurface;
    }

    public static byte[] sessionKey() {
        return sSessionKey;
    }

    public static List<Map<String, Object>> reports() {
        return REPORTS;
    }

    public static int serviceState() {
        return sServiceState;
    }

    public static boolean isAdvertising() {
        return sAdvertising;
    }

    public static DMSDPDevice nearbyDevice() {
        return sNearbyDevice;
    }

    public static void reset() {
        CarAdapter.reset();
        RECEIVED.clear();
        KEY_EVENTS.clear();
        HOT_WORDS.clear();
        REPORTS.clear();
        PROPERTIES.clear();
        DMSDPAdapter.getHiSightEvents().clear();
        sDevice = null;
        sNearbyDevice = null;
        sAdvertising = false;
        sPlaying = false;
        sServiceState = -1;
        sProjection = null;
        sSurface = null;
        sSessionKey = null;
    }
}
