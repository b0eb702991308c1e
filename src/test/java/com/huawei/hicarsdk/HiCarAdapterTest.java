/*
 * Robolectric tests that drive HiCarAdapter as an app would and play the phone's side through the
 * static Phone helper, NearbyAdapter sockets and HiChainAuthControl. Each test starts from a fresh
 * adapter set up in init() with a 1920x720, 10-inch, USB-capable car config, and release()
 * disconnects any phone, turns USB back off, releases the adapter and drops the HiChain session.
 * The anonymous listener is the adapter's only way back into the test: PIN codes go to the pins
 * queue, device, service and data callbacks become strings in the events list, and the files map
 * serves as secure storage. Pairing runs a JSON handshake and then a PIN authentication over a
 * nearby socket, in that order, and waits for the session key to appear.
 */
package com.huawei.hicarsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.hicar.Phone;
import com.huawei.managementsdk.datachannel.ConnectionController;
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

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The car library as the app's service joins it, through HiCarAdapter; the phone is played through
 * the DMSDP, nearby and HiChain stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarAdapterTest {
    /**
     * Upper bound, in milliseconds, for every poll that waits on the car: channel requests,
     * answers in read() and the session key in pairOverUsb().
     */
    private static final long WAIT_MS = 5000;
    private static final String MODE_ID = "00040900";
    private static final String CAR_MAC = "AA:BB:CC:DD:EE:FF";
    private static final String PHONE_MAC = "11:22:33:44:55:66";
    private static final String PHONE = "PHONE-1";
    /**
     * Used both as the nearby channel number and as the connection type passed to Phone.connect;
     * handshake() sets usb_connection only when the socket's channel equals it.
     */
    private static final int USB = 6;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Secure storage for the library, kept per test instance and concurrent because the listener
     * may be called from library threads.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Callback log compared as exact strings such as "device <hash> 101 0", so a change to the
     * formats below breaks assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A queue so a PIN reported from any thread can be taken later with a non-blocking poll.
     */
    private final BlockingQueue<String> pins = new LinkedBlockingQueue<>();
    private final CarListener listener = new CarListener() {
        @Override
        public void onPinCode(String pinCode) {
            pins.add(pinCode);
        }

        @Override
        public void onDataReceive(String deviceId, int dataType, byte[] data) {
            events.add("data " + deviceId + " " + dataType + " " + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public byte[] readSecureFile(String fileName) {
            return files.get(fileName);
        }

        @Override
        public long getSecureFileSize(String fileName) {
            // Absent files report a size of -1 rather than 0, so an empty stored file stays
            // distinguishable from a missing one.
            return files.containsKey(fileName) ? files.get(fileName).length : -1;
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] data) {
            files.put(fileName, data);
            return true;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            return files.remove(fileName) != null;
        }

        @Override
        public void onDeviceChange(String deviceId, int event, int code) {
            events.add("device " + deviceId + " " + event + " " + code);
        }

        @Override
        public void onDeviceServiceChange(String serviceId, int event) {
            events.add("service " + serviceId + " " + event);
        }
    };

    private HiCarAdapter adapter;
    private CarConfig config;

    @Before
    public void init() {
        // Clears the phone side's recorded properties, events and connection so no state leaks
        // between tests.
        Phone.reset();
        // a HiChain session outlives unregistering and keeps the car id it began with
        HiChainAuthControl.releaseHiChainAuthControl();
        // The MAC is passed in lower case; the expected car id in the first test is built from the
        // upper-case form without colons, so the library must normalise it.
        config = new CarConfig.Builder().withModeId(MODE_ID).withBrMac(CAR_MAC.toLowerCase())
            .withScreenWidth(1920).withScreenHeight(720).withScreenSize(10f)
            .withDefaultBitrate(8).withMaxBitrate(10).withMinBitrate(4)
            .withSupportUsb(true)
            .withInitialConfig(Collections.singletonMap("DRIVING_POSITION", "left"))
            .withHardwareInfo(new HardwareInfo("Car", "BT", "WIFI")).build();
        adapter = new HiCarAdapter(context);
        // The init callback is expected to have fired exactly once with true by the time init()
        // returns.
        assertEquals(Collections.singletonList(true), init(adapter, config));
    }

    @After
    public void release() {
        // Disconnecting first makes the phone-side disconnect run before the USB reset below,
        // whose effect a connected phone would otherwise undo.
        if (Phone.device() != null) {
            Phone.disconnect(0);
        }
        // the next test starts from a car without USB, as a new process would
        DmsdpAdapter.getInstance().updateDeviceInfo(config.updateSupportUsb(false));
        adapter.release();
        HiChainAuthControl.releaseHiChainAuthControl();
    }

    /**
     * Collects every init callback result; an empty list means the callback was never called.
     */
    private List<Boolean> init(HiCarAdapter hiCarAdapter, CarConfig carConfig) {
        List<Boolean> results = new ArrayList<>();
        hiCarAdapter.init(carConfig, listener, results::add);
        return results;
    }

    /**
     * SHA-256 of the UTF-8 text as 64 upper-case hex digits, the form the library uses for car and
     * phone ids.
     */
    private static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void registrationSendsTheCarsIdAndPropertiesAndCarInfo() throws Exception {
        String carId = hash(MODE_ID + "AABBCCDDEEFF");
        assertEquals(carId, Phone.nearbyDevice().getDeviceId());
        assertEquals(MODE_ID, Phone.property(2003));
        // The millimetre sizes follow from the diagonal in pixels, sqrt(1920² + 720²) ≈ 2050.6:
        // width 10 × 1920 / 2050.6 ≈ 9.36 in ≈ 237.8 mm and height 10 × 720 / 2050.6 ≈ 3.51 in ≈
        // 89.2 mm, each rounded.
        assertEquals(1920, Phone.property(1012));
        assertEquals(720, Phone.property(1013));
        // 10 inches over the 1920x720 diagonal: 237.8 x 89.2 mm
        assertEquals(238, Phone.property(1018));
        assertEquals(89, Phone.property(1019));
        assertEquals(Arrays.asList(8, 10, 4),
            Arrays.asList(Phone.property(1017), Phone.property(1028), Phone.property(1029)));
        assertEquals(true, Phone.property(5007));

        // A data channel on the USB channel number, so the handshake announces a USB connection
        // and the car answers with its car info in data.
        NearbySocket phone = NearbyAdapter.requestChannel(BusinessTypeEnum.Data, USB, phoneDevice(PHONE_MAC), WAIT_MS);
        JSONObject carInfo = new JSONObject(handshake(phone, PHONE).getString("data"));
        assertEquals(carId, carInfo.getString("deviceId"));
        // USB alone: wireless was never set
        assertEquals(2, carInfo.getInt("CONNECT_ABILITY_KEY"));
        assertEquals(MODE_ID, carInfo.getString("CAR_MODE_ID"));
        assertEquals("left", carInfo.getString("DRIVING_POSITION"));
    }

    @Test
    public void phoneConnectsAndTheCarGetsReady() throws Exception {
        assertEquals(0, adapter.startAdv());
        // poll() does not wait, so the PIN must already have been delivered during startAdv().
        String pin = pins.poll();
        assertTrue(Phone.isAdvertising());

        Phone.connect(PHONE, "Phone", 2);
        // Connection is reported under the hashed phone id, never the raw one.
        assertTrue(events.contains("device " + hash(PHONE) + " 101 0"));
        assertFalse(Phone.isAdvertising());
        assertEquals(false, Phone.property(5007));
        assertTrue(CarInfoAdapter.getInstance().isShowRunning());
        // Data type 505 must be accepted right after connecting, before projection starts.
        assertTrue(Phone.sendData(505, "{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, adapter.startProjection());
        assertEquals(204, Phone.serviceState());

        // the PIN shown while advertising no longer pairs, once the phone is gone
        Phone.disconnect(0);
        NearbySocket phone = NearbyAdapter.requestChannel(BusinessTypeEnum.InstantMessage, 2, phoneDevice(PHONE_MAC), WAIT_MS);
        handshake(phone, PHONE);
        // The pin from the earlier advertising round now yields result 1, where a valid pairing in
        // pairOverUsb() yields 0.
        assertEquals(1, authenticate(phone, pin));
    }

    @Test
    public void projectionStartsPausesAndStops() {
        Phone.connect(PHONE, "Phone", 2);
        // Drops the connect events so only the service events produced below are compared at the
        // end.
        events.clear();
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(adapter.updateConfig(surface, 1280, 720));
        assertSame(surface, Phone.surface());
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(Phone.property(1005), Phone.property(1006)));
        // Stopping before any start fails with -53, and a second start while running fails the
        // same way.
        assertEquals(-53, adapter.stopProjection());
        assertEquals(0, adapter.startProjection());
        assertEquals(-53, adapter.startProjection());
        assertEquals(0, adapter.pauseProjection());
        assertEquals(202, Phone.serviceState());
        Phone.changeService(203);
        assertEquals(0, adapter.stopProjection());
        assertEquals(205, Phone.serviceState());
        // Three service events in order: started, paused after the phone changes the service to
        // 203, and started again when it is stopped.
        assertEquals(Arrays.asList("service display1 207", "service display1 203", "service display1 207"),
            events);
    }

    @Test
    public void keysHotWordAndCarDataReachThePhone() {
        Phone.connect(PHONE, "Phone", 2);
        assertEquals(0, adapter.sendKeyEvent(0, 4));
        assertEquals(0, adapter.sendHotWord("{\"hotWord\":1}"));
        assertEquals(0, adapter.sendCarData(505, new byte[] {1, 2}));
        assertArrayEquals(new int[] {0, 4}, Phone.keyEvents().get(0));
        assertEquals(Collections.singletonList("{\"hotWord\":1}"), Phone.hotWords());
        assertArrayEquals(new byte[] {1, 2}, Phone.receivedData(505).get(0));
        // The last usage report belongs to the most recent call, sendCarData, tagged with the mode
        // id in its package name.
        Map<String, Object> report = Phone.reports().get(Phone.reports().size() - 1);
        assertEquals("sendCarData", report.get("apiName"));
        assertEquals("hicarsdk_" + MODE_ID, report.get("package"));
        assertEquals("1.0", report.get("version"));
    }

    @Test
    public void dataFromThePhoneReachesTheListenerUnderTheHashedId() throws Exception {
        Phone.connect(PHONE, "Phone", 2);
        assertTrue(Phone.sendData(505, "{\"state\":1}".getBytes(StandardCharsets.UTF_8)));
        // The listener receives the phone's bytes decoded as UTF-8, with the phone id hashed.
        assertEquals("data " + hash(PHONE) + " 505 {\"state\":1}", events.get(events.size() - 1));
    }

    @Test
    public void phoneOrCarDisconnects() throws Exception {
        Phone.connect(PHONE, "Phone", 2);
        adapter.startProjection();
        // The phone drops with code 3, which reaches the listener as the disconnect code.
        Phone.disconnect(3);
        assertEquals("device " + hash(PHONE) + " 102 3", events.get(events.size() - 1));
        assertEquals(205, Phone.serviceState());
        assertEquals(true, Phone.property(5007));
        assertFalse(CarInfoAdapter.getInstance().isShowRunning());
        // With no phone connected, sending car data fails with -2.
        assertEquals(-2, adapter.sendCarData(505, new byte[1]));

        // A car-initiated disconnect of a USB phone reports the connection type, 6, as its code.
        Phone.connect(PHONE, "Phone", USB);
        assertEquals(0, adapter.disconnectDevice(hash(PHONE)));
        assertEquals("device " + hash(PHONE) + " 102 " + USB, events.get(events.size() - 1));
        assertNull(Phone.device());
        // A second disconnect with no phone left returns -1.
        assertEquals(-1, adapter.disconnectDevice(hash(PHONE)));
    }

    @Test
    public void pairedPhoneIsTrustedListedAndDeleted() throws Exception {
        assertTrue(adapter.getTrustDeviceList().isEmpty());
        pairOverUsb(PHONE, PHONE_MAC);
        Phone.connect(PHONE, "Phone", USB);
        List<TrustPhoneInfo> trusted = adapter.getTrustDeviceList();
        assertEquals(1, trusted.size());
        assertEquals(hash(PHONE), trusted.get(0).getPhoneId());
        assertEquals("Phone", trusted.get(0).getPhoneName());
        assertEquals(PHONE_MAC, trusted.get(0).getPhoneBrMac());
        assertTrue(trusted.get(0).getLastConnectTime() > 0);

        // An empty id gives -1, an unknown phone -2, while deleting an already deleted trusted
        // phone still gives 0.
        assertEquals(-1, adapter.deleteTrustDevice(""));
        assertEquals(-2, adapter.deleteTrustDevice(hash("PHONE-2")));
        assertEquals(0, adapter.deleteTrustDevice(hash(PHONE)));
        assertTrue(adapter.getTrustDeviceList().isEmpty());
        assertEquals(0, adapter.deleteTrustDevice(hash(PHONE)));
    }

    @Test
    public void touchesAndKeysOnTheSurfaceReachThePhone() {
        HiSightSurfaceView view = new HiSightSurfaceView(context);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        // The view needs no connected phone: both events are handed straight to the phone side and
        // recorded in dispatch order.
        assertTrue(view.dispatchTouchEvent(touch));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        List<Object> sent = Phone.hiSightEvents();
        assertEquals(2, sent.size());
        assertEquals(20f, ((MotionEvent) sent.get(0)).getY(), 0f);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, ((KeyEvent) sent.get(1)).getKeyCode());
    }

    @Test
    public void phoneAsksTheCarAudioListenerForAttributes() {
        // Before any listener is registered the phone's request yields null.
        assertNull(Phone.askAudioAttributes(new int[] {3}, new int[] {1}, 0, null));
        CustomizedAudioAttributes attributes = new CustomizedAudioAttributes(3, 1, null);
        List<Object> asked = new ArrayList<>();
        assertEquals(0, adapter.registerCarAudioListener(new CarAudioListener() {
            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] contentTypes, int[] usages,
                int streamType, Map<String, String> extraInfo) {
                // Packs the three arguments into one number, content type in the hundreds, usage
                // in the tens and stream type in the units: 3, 1 and 2 give 312.
                asked.add(contentTypes[0] * 100 + usages[0] * 10 + streamType);
                return attributes;
            }
        }));
        assertSame(attributes, Phone.askAudioAttributes(new int[] {3}, new int[] {1}, 2, null));
        assertEquals(Collections.singletonList(312), asked);
    }

    @Test
    public void pairingHandsTheSessionKeyToDmsdpAndManagement() throws Exception {
        pairOverUsb(PHONE, PHONE_MAC);
        byte[] key = Phone.sessionKey();
        // The key set by pairing is 16 bytes, and ConnectionController must hold the same bytes as
        // DMSDP.
        assertEquals(16, key.length);
        assertArrayEquals(key, ConnectionController.getInstance().getSessionKey());
    }

    @Test
    public void initRefusesAnInvalidConfig() {
        // Rejected ids: a 7-character mode id, a non-hex character, a 5-octet MAC, dashes as
        // separators, a non-hex character in the MAC and a null mode id; the message names the
        // case that failed.
        for (String[] ids : new String[][] {{"0004090", CAR_MAC}, {"0004090G", CAR_MAC}, {MODE_ID, "AA:BB:CC:DD:EE"},
            {MODE_ID, "AA-BB-CC-DD-EE-FF"}, {MODE_ID, "A):BB:CC:DD:EE:FF"}, {null, CAR_MAC}}) {
            CarConfig bad = new CarConfig.Builder().withModeId(ids[0]).withBrMac(ids[1]).build();
            assertEquals(Arrays.toString(ids), Collections.singletonList(false), init(new HiCarAdapter(context), bad));
        }
        // A null config is refused through the callback, not by throwing.
        assertEquals(Collections.singletonList(false), init(new HiCarAdapter(context), null));
    }

    @Test
    public void deviceInfoCarriesOnlySetValues() throws Exception {
        // no USB change while a phone is connected: its disconnect still turns USB back on
        Phone.connect(PHONE, "Phone", 2);
        DmsdpAdapter.getInstance().updateDeviceInfo(config.updateSupportUsb(false));
        Phone.disconnect(0);
        // The disconnect turns USB support back on regardless of the change sent while connected.
        assertEquals(true, Phone.property(5007));
        DmsdpAdapter.getInstance().updateDeviceInfo(config);
        assertEquals(false, Phone.property(5007));

        Phone.reset();
        // unset screen: its size from the display's real dots per inch, not its density bucket
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // With xdpi set to 100, the width in millimetres becomes pixels / 100 × 25.4, as checked
        // below.
        shadowOf(display).setXdpi(100f);
        shadowOf(display).setYdpi(100f);
        CarConfig other = new CarConfig.Builder().withModeId(MODE_ID).withBrMac(CAR_MAC).withDefaultBitrate(1)
            .withAdvPower(-128).withDefaultAudioFormat(1).withSupport5gChannel(new int[] {36, 149}).build();
        // The advert power sent is the -128 from the builder, so updateAdvPower(128) does not
        // change what reaches the phone.
        DmsdpAdapter.getInstance().updateDeviceInfo(other.updateAdvPower(128));
        // USB never set: no change to send
        assertNull(Phone.property(5007));
        // Neither an unset default bitrate nor an unset projection size is sent to the phone.
        assertNull(Phone.property(1017));
        assertNull(Phone.property(1005));
        assertEquals(-128, Phone.property(1033));
        assertEquals("[36, 149]", Phone.property(2027));
        assertEquals("1", new JSONObject((String) Phone.property(2023)).getJSONObject("extendInfo")
            .getString("default_audio_format"));
        Point size = new Point();
        display.getRealSize(size);
        assertEquals(size.x, Phone.property(1012));
        assertEquals(size.y, Phone.property(1013));
        assertEquals(Math.round(size.x / 100f * 25.4f), Phone.property(1018));
    }

    @Test
    public void trustedIdsAreHashedAndMappedBack() throws Exception {
        // The entry with an empty id is dropped, so P2 moves up to index 1.
        List<TrustPhoneInfo> infos = DeviceIdManager.getPhoneInfo(Arrays.asList(device("P1"), device(""), device("P2")));
        assertEquals(Arrays.asList(hash("P1"), hash("P2")),
            Arrays.asList(infos.get(0).getPhoneId(), infos.get(1).getPhoneId()));
        assertEquals("P1", DeviceIdManager.getDeviceId(hash("P1")));
        DeviceIdManager.removeDeviceId(hash("P1"));
        assertNull(DeviceIdManager.getDeviceId(hash("P1")));
        // an unknown phone gets its hash all the same
        assertEquals(hash("P3"), DeviceIdManager.getDeviceIdKey("P3"));
        assertNull(DeviceIdManager.getDeviceId(hash("P3")));
    }

    @Test
    public void reconnectingEndsAfterItsTimeout() {
        DmsdpAdapter dmsdpAdapter = DmsdpAdapter.getInstance();
        // Starting a reconnect turns USB support off on the phone side.
        assertEquals(0, dmsdpAdapter.startReconnect(PHONE_MAC));
        assertTrue(dmsdpAdapter.isReconnecting());
        assertEquals(false, Phone.property(5007));
        // The reconnect timeout runs on the looper of the thread named DmsdpMessageThread, found
        // by scanning all live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "DmsdpMessageThread".equals(thread.getName())) {
                // At 11999 ms the reconnect is still running and one more millisecond ends it, so
                // the timeout is exactly 12000 ms of looper time.
                shadowOf(((HandlerThread) thread).getLooper()).idleFor(Duration.ofMillis(11999));
                assertTrue(dmsdpAdapter.isReconnecting());
                shadowOf(((HandlerThread) thread).getLooper()).idleFor(Duration.ofMillis(1));
            }
        }
        assertFalse(dmsdpAdapter.isReconnecting());
    }

    private static DeviceInfo device(String id) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId(id);
        return info;
    }

    /**
     * A phone identified only by its MAC; used as the remote device when opening test channels.
     */
    private static NearbyDevice phoneDevice(String phoneMac) {
        return new NearbyDevice.Builder().withBrMac(phoneMac).withSummary("phone").build();
    }

    /** The phone pairs over USB with the car's PIN; returns once the session key reached DMSDP. The app's tests use it too. */
    public static void pairOverUsb(String phoneId, String phoneMac) throws Exception {
        // The car sends its PIN in the handshake answer, and authenticating with that PIN must
        // return 0.
        NearbySocket phone = NearbyAdapter.requestChannel(BusinessTypeEnum.Data, USB, phoneDevice(phoneMac), WAIT_MS);
        assertEquals(0, authenticate(phone, handshake(phone, phoneId).getString("pin_code")));
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The session key reaches DMSDP asynchronously, so this polls until it appears or WAIT_MS
        // runs out.
        while (Phone.sessionKey() == null) {
            assertTrue("no session key", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Sends the phone's handshake over the channel (USB when it is one), returns the car's answer.
     */
    private static JSONObject handshake(NearbySocket phone, String phoneId) throws Exception {
        // has_pin true asks the car to include its PIN in the answer, which pairOverUsb() reads as
        // pin_code.
        JSONObject data = new JSONObject().put("deviceId", phoneId).put("devicename", "Phone")
            .put("has_pin", true).put("usb_connection", phone.getChannel() == USB);
        send(phone, new JSONObject().put("version", "1.0").put("oper_type", 1).put("data", data.toString()));
        return read(phone);
    }

    private static int authenticate(NearbySocket phone, String pin) throws Exception {
        send(phone, new JSONObject().put("version", "1.0").put("oper_type", 3)
            .put("data", new JSONObject().put("pin", pin).toString()));
        // The result is nested: data holds a JSON string, which itself holds the result field.
        return new JSONObject(read(phone).getString("data")).getInt("result");
    }

    public static void send(NearbySocket phone, JSONObject message) throws Exception {
        // A message is the bare UTF-8 JSON text with no length prefix or delimiter.
        phone.getOutputStream().write(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject read(NearbySocket phone) throws Exception {
        InputStream in = phone.getInputStream();
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // Polls instead of blocking so a silent car fails the test after WAIT_MS rather than
        // hanging it.
        while (in.available() == 0) {
            assertTrue("no answer from the car", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // One read of whatever is available is parsed as a single JSON message, using the count
        // read() returns as the text length.
        byte[] bytes = new byte[in.available()];
        return new JSONObject(new String(bytes, 0, in.read(bytes), StandardCharsets.UTF_8));
    }
}
