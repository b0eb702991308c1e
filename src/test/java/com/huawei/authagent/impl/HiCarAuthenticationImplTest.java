/*
 * Exercises HiCarAuthenticationImpl from the phone's side. Each test registers with a car info and
 * in-memory callbacks, opens channels through NearbyAdapter.requestChannel as a phone would, and
 * exchanges JSON messages with oper_type 1 for the handshake and 3 for authentication through
 * HiCarAdapterTest's send and read. The callbacks keep secure files in a map and push each PIN the
 * car offers, each paired DeviceInfo and each session key into queues that the tests poll. Several
 * tests unregister and register again midway to check what is read back from the secure files.
 */
package com.huawei.authagent.impl;

import static com.huawei.hicarsdk.HiCarAdapterTest.read;
import static com.huawei.hicarsdk.HiCarAdapterTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.connect.DevicePairAdapter;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig.BusinessTypeEnum;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The authentication library as the car library calls it; the phone is played through the nearby
 * and HiChain stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarAuthenticationImplTest {
    /**
     * Upper bound for channel requests and queue waits, so a flow that stalls fails the test
     * instead of hanging it.
     */
    private static final long WAIT_MS = 5000;
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Channel numbers for requestChannel; the tests pair BLUETOOTH with InstantMessage and USB
     * with Data.
     */
    private static final int BLUETOOTH = 2;
    private static final int USB = 6;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so its state is shared by every test; unregister after each test keeps them
     * apart.
     */
    private final HiCarAuthenticationImpl auth = HiCarAuthenticationImpl.getInstance();
    /**
     * The car's secure files; a test that checks this map is empty shows nothing was written.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final BlockingQueue<String> pins = new LinkedBlockingQueue<>();
    private final BlockingQueue<DeviceInfo> paired = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> keys = new LinkedBlockingQueue<>();
    private final AuthCallbackMethods callbacks = new AuthCallbackMethods() {
        @Override
        public long getSecureFileSize(String fileName) {
            // A missing file is reported with a size of -1.
            return files.containsKey(fileName) ? files.get(fileName).length : -1;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            return files.remove(fileName) != null;
        }

        @Override
        public byte[] readSecureFile(String fileName) {
            return files.get(fileName);
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] data) {
            files.put(fileName, data);
            return true;
        }

        @Override
        public boolean isAllowPinAuthentication(String pinCode) {
            // Every PIN the car offers is queued and accepted, which is how the tests learn the
            // Bluetooth PIN.
            pins.add(pinCode);
            return true;
        }

        @Override
        public void authenticationSuccess(DeviceInfo deviceInfo, byte[] key) {
            // paired and keys are filled together, one entry each per successful pairing.
            paired.add(deviceInfo);
            keys.add(key);
        }

        @Override
        public void notifyBluetoothCallback(boolean isSuccess) {
        }
    };

    @Before
    public void register() {
        auth.setLocalCarInfo(carInfo("CAR-1"));
        // Every test depends on this registration succeeding.
        assertTrue(auth.registerAuthentication(context, callbacks));
    }

    @After
    public void unregister() {
        auth.unregisterAuthentication(callbacks);
    }

    @Test
    public void registrationListensOnBluetoothAndUsb() throws Exception {
        // The first phone over Bluetooth gets a socket.
        assertNotNull(connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC));
        // one link at a time: the USB listener turns the second phone away
        assertNull(connect(BusinessTypeEnum.Data, USB, "AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void pairingWithThePinEndsInSuccessWithTheSessionKey() throws Exception {
        assertTrue(auth.startPinAuthentication());
        NearbySocket phone = connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC);
        // The answer's data field is itself a JSON string; it carries the deviceId and
        // CONNECT_ABILITY_KEY set in carInfo.
        JSONObject carInfo = new JSONObject(handshake(phone, false, true).getString("data"));
        assertEquals("CAR-1", carInfo.getString("deviceId"));
        assertEquals(2, carInfo.getInt("CONNECT_ABILITY_KEY"));

        // poll without a wait works because startPinAuthentication has already queued the PIN;
        // result 0 means success.
        assertEquals(0, authenticate(phone, pins.poll()));
        DeviceInfo device = paired.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertEquals("PHONE-1", device.getDeviceId());
        assertEquals(MAC, device.getDeviceMac());
        // The session key handed to authenticationSuccess is 16 bytes long.
        assertEquals(16, keys.poll().length);
    }

    @Test
    public void usbPairingTakesThePinFromTheHandshake() throws Exception {
        NearbySocket phone = connect(BusinessTypeEnum.Data, USB, MAC);
        // Over USB no startPinAuthentication call is needed: the car's handshake answer carries
        // the PIN as pin_code.
        String pin = handshake(phone, true, true).getString("pin_code");
        assertEquals(0, authenticate(phone, pin));
        assertEquals("PHONE-1", paired.poll(WAIT_MS, TimeUnit.MILLISECONDS).getDeviceId());
    }

    @Test
    public void wrongPinFailsAndTrustsNothing() throws Exception {
        assertTrue(auth.startPinAuthentication());
        String pin = pins.poll();
        NearbySocket phone = connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC);
        handshake(phone, false, true);
        // Picks a PIN that surely differs from the real one; result 1 marks the failure.
        assertEquals(1, authenticate(phone, pin.equals("000000") ? "111111" : "000000"));
        assertTrue(paired.isEmpty());
        assertFalse(auth.isTrustPeerDevice(MAC));
        // Neither the trusted list nor any secure file is written after a failed pairing.
        assertTrue(files.isEmpty());
    }

    @Test
    public void pinIsFreshAndReleased() throws Exception {
        assertTrue(auth.startPinAuthentication());
        // Each start queues a new six-digit PIN; only the second one is used below.
        assertTrue(auth.startPinAuthentication());
        String first = pins.poll();
        String pin = pins.poll();
        assertTrue(first.matches("\\d{6}") && pin.matches("\\d{6}"));
        auth.releasePinAuthentication();
        NearbySocket phone = connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC);
        handshake(phone, false, true);
        // After the release even the current PIN is refused.
        assertEquals(1, authenticate(phone, pin));
        assertTrue(paired.isEmpty());
    }

    @Test
    public void projectionRecordsTheLinkDeviceAsTrusted() throws Exception {
        pairOverUsb(MAC);
        // Pairing alone does not make the phone trusted; it becomes trusted once showing starts.
        assertFalse(auth.isTrustPeerDevice(MAC));
        auth.setIsShowRunning(true);
        assertTrue(auth.isTrustPeerDevice(MAC));
        // While showing, the recorded device is marked connected.
        assertTrue(auth.getTrustPeerDeviceList().get(0).isConnected());
        auth.setIsShowRunning(false);

        // a new registration reads the list back from the secure files
        auth.unregisterAuthentication(callbacks);
        // register reads the trusted list back from the secure files, now with the device not
        // connected.
        register();
        DeviceInfo device = auth.getTrustPeerDeviceList().get(0);
        assertEquals("PHONE-1", device.getDeviceId());
        assertEquals(MAC, device.getDeviceMac());
        assertFalse(device.isConnected());
    }

    @Test
    public void carReconnectsATrustedPhoneWithoutPin() throws Exception {
        // With no trusted device the car has nothing to reconnect to.
        assertFalse(auth.startConnectTrustPeerDevice(MAC));
        pairOverUsb(MAC);
        auth.setIsShowRunning(true);
        auth.setIsShowRunning(false);
        auth.unregisterAuthentication(callbacks);
        register();

        assertTrue(auth.startConnectTrustPeerDevice(MAC));
        // The car opens this channel itself, so the phone takes it with acceptFromCar instead of
        // requesting one.
        NearbySocket phone = NearbyAdapter.acceptFromCar(WAIT_MS);
        // A handshake without a PIN and authentication with a null PIN still give 0 for a phone
        // that is already trusted.
        handshake(phone, false, false);
        assertEquals(0, authenticate(phone, null));
        assertEquals(MAC, paired.poll(WAIT_MS, TimeUnit.MILLISECONDS).getDeviceMac());

        // a model id the nearby service refuses ends the attempt, and the phone may still connect
        auth.unregisterAuthentication(callbacks);
        CarInfo badModel = carInfo("CAR-1");
        // A shorter CAR_MODE_ID than the "00ABCD01" set in carInfo.
        badModel.setCarDetail("CAR_MODE_ID", "00ABCD");
        auth.setLocalCarInfo(badModel);
        assertTrue(auth.registerAuthentication(context, callbacks));
        // The start still reports true, and the USB listener still takes the phone afterwards.
        assertTrue(auth.startConnectTrustPeerDevice(MAC));
        assertNotNull(connect(BusinessTypeEnum.Data, USB, MAC));
    }

    @Test
    public void trustedDeviceIsDeletedHereAndInHiChain() throws Exception {
        // Deleting fails while nothing is paired.
        assertFalse(auth.deleteTrustPeerDevice("PHONE-1"));
        pairOverUsb(MAC);
        auth.setIsShowRunning(true);
        // An id that matches no trusted device gives false.
        assertFalse(auth.deleteTrustPeerDevice("AA:BB:CC:DD:EE:09"));
        assertTrue(auth.deleteTrustPeerDevice("PHONE-1"));
        assertFalse(auth.isTrustPeerDevice(MAC));
        // deleted while showing: the stop does not record it again
        auth.setIsShowRunning(false);
        // A device deleted while showing is not recorded again when showing stops.
        assertTrue(auth.getTrustPeerDeviceList().isEmpty());
        // nor does a new registration read it back from the secure files
        auth.unregisterAuthentication(callbacks);
        register();
        // Nor is it read back from the secure files by a new registration.
        assertTrue(auth.getTrustPeerDeviceList().isEmpty());
    }

    @Test
    public void unregisterStopsListeningAndPin() throws Exception {
        assertNotNull(connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC));
        auth.unregisterAuthentication(callbacks);
        // After unregistering, no PIN can be started.
        assertFalse(auth.startPinAuthentication());
        try {
            // A short 300 ms wait: with nothing listening the request must end in
            // TimeoutException.
            NearbyAdapter.requestChannel(BusinessTypeEnum.Data, USB, phoneDevice(MAC), 300);
            throw new AssertionError("the car still listens");
        } catch (TimeoutException expected) {
            // nobody listens
        }
    }

    @Test
    public void invalidCarInfoFailsRegistration() {
        // A null car info, an empty CarInfo, a 65-character device id and a null context each make
        // registration fail.
        auth.setLocalCarInfo(null);
        assertFalse(auth.registerAuthentication(context, callbacks));
        auth.setLocalCarInfo(new CarInfo());
        assertFalse(auth.registerAuthentication(context, callbacks));
        // new char[65] holds 65 NUL characters, and replace turns them into 65 'A's.
        auth.setLocalCarInfo(carInfo(new String(new char[65]).replace('\0', 'A')));
        assertFalse(auth.registerAuthentication(context, callbacks));
        auth.setLocalCarInfo(carInfo("CAR-1"));
        assertFalse(auth.registerAuthentication(null, callbacks));
    }

    @Test
    public void bluetoothPhoneIsBlockedAfterRepeatedTimeouts() throws Exception {
        String mac = "AA:BB:CC:DD:EE:05";
        assertNotNull(connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, mac));
        // Reflection reaches the private connect control inside the DevicePairAdapter singleton,
        // so the timeout handling can run without waiting for the timer.
        Field field = DevicePairAdapter.class.getDeclaredField("mNearbyConnectControl");
        field.setAccessible(true);
        Object control = field.get(DevicePairAdapter.getInstance());
        // what the two-minute timer does on each timeout
        Method timeout = control.getClass().getDeclaredMethod("recordBlockListMac");
        timeout.setAccessible(true);
        // Five timeouts for the MAC that connected just before.
        for (int i = 0; i < 5; i++) {
            timeout.invoke(control);
        }
        auth.unregisterAuthentication(callbacks);
        register();
        // After registering again, only that MAC is refused; another phone still connects.
        assertNull(connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, mac));
        assertNotNull(connect(BusinessTypeEnum.InstantMessage, BLUETOOTH, MAC));
    }

    /**
     * The car info of every registration: only the device id varies, with CONNECT_ABILITY_KEY 2
     * and CAR_MODE_ID "00ABCD01".
     */
    private static CarInfo carInfo(String deviceId) {
        CarInfo carInfo = new CarInfo();
        carInfo.setCarName("car");
        carInfo.setDeviceId(deviceId);
        carInfo.setCarDetail("CONNECT_ABILITY_KEY", 2);
        carInfo.setCarDetail("CAR_MODE_ID", "00ABCD01");
        return carInfo;
    }

    private static NearbyDevice phoneDevice(String mac) {
        // The car tells phones apart by this Bluetooth MAC.
        return new NearbyDevice.Builder().withBrMac(mac).withSummary("phone").build();
    }

    private static NearbySocket connect(BusinessTypeEnum type, int channel, String mac) throws Exception {
        return NearbyAdapter.requestChannel(type, channel, phoneDevice(mac), WAIT_MS);
    }

    /**
     * Leaves the phone paired but not yet trusted; the tests then start showing to record it.
     */
    private void pairOverUsb(String mac) throws Exception {
        NearbySocket phone = connect(BusinessTypeEnum.Data, USB, mac);
        assertEquals(0, authenticate(phone, handshake(phone, true, true).getString("pin_code")));
        assertNotNull(paired.poll(WAIT_MS, TimeUnit.MILLISECONDS));
    }

    /**
     * Sends the phone's handshake (oper_type 1), returns the car's answer.
     */
    private static JSONObject handshake(NearbySocket phone, boolean isUsb, boolean hasPin) throws Exception {
        // The inner data object is sent as a string inside the outer message, as the car's answer
        // also does.
        JSONObject data = new JSONObject().put("deviceId", "PHONE-1").put("devicename", "Phone")
            .put("has_pin", hasPin).put("usb_connection", isUsb);
        send(phone, new JSONObject().put("version", "1.0").put("oper_type", 1).put("data", data.toString())
            .put("trace_id", "1a2b"));
        JSONObject answer = read(phone);
        assertEquals(1, answer.getInt("oper_type"));
        return answer;
    }

    /**
     * Sends the phone's HiChain message (oper_type 3) with the PIN, returns the result the car answers.
     */
    private static int authenticate(NearbySocket phone, String pin) throws Exception {
        // For a null pin, JSONObject.put removes the key, so the pin field is left out of the
        // data.
        send(phone, new JSONObject().put("version", "1.0").put("oper_type", 3)
            .put("data", new JSONObject().put("pin", pin).toString()));
        JSONObject answer = read(phone);
        assertEquals(3, answer.getInt("oper_type"));
        // The result lies inside the data string of the car's answer, not in the outer object.
        return new JSONObject(answer.getString("data")).getInt("result");
    }
}
