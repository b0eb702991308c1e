/*
 * Drives the management API end to end under Robolectric. Each test links a simulated Phone, sends
 * requests as data type 17 and reads the car's replies recorded on the same type. Log and event
 * uploads run over real loopback sockets: a port request's reply names the car's server port, and
 * the phone-side socket connects from a pre-bound port and sends flag 1. It then reads framed
 * bodies and unpacks them with the same session key. setUp and tearDown reset Phone and register
 * or destroy management around every test, draining the controller thread so queued work runs
 * before assertions.
 */
package com.huawei.managementsdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.HandlerThread;

import com.huawei.dmsdpsdk.hicar.CarAdapter;
import com.huawei.dmsdpsdk.hicar.Phone;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.datasocket.SocketDataChannel;
import com.huawei.managementsdk.datasocket.msgbody.MsgBody;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;
import com.huawei.managementsdk.hardware.data.HardwareInfo;
import com.huawei.managementsdk.hardware.data.ScreenInfo;
import com.huawei.managementsdk.hardware.impl.HardwareUtils;
import com.huawei.managementsdk.hardware.impl.HashCalculatorUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagementApiTest {
    /**
     * 16-byte session key given to the car through setSessionKey and to the test's own
     * MsgCryptTool, so frames the car packs can be unpacked here.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * Both the car's servers and the phone-side sockets use loopback, and the network reply is
     * expected to report it as both IPs.
     */
    private static final String LOOPBACK = "127.0.0.1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide instance from getInstance, so it is registered and destroyed around each test
     * rather than created anew.
     */
    private final ManagementApi api = ManagementApi.getInstance();

    @Before
    public void setUp() {
        // Reset before registering so no link or recorded replies from an earlier test remain;
        // registerManagement's queued work is then run by idleController.
        Phone.reset();
        api.registerManagement(app);
        idleController();
    }

    @After
    public void tearDown() {
        api.destroyManagement();
        idleController();
        Phone.reset();
    }

    /** Runs what the management thread has been given. */
    public static void idleController() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The match needs both the HandlerThread class and the exact name, trailing space
            // included; with any other name no looper is idled.
            if (thread instanceof HandlerThread && "ConnectionController ".equals(thread.getName())) {
                // idle() runs the tasks already queued on that looper before returning, so work
                // posted by register or destroy is done when the caller continues.
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    private static boolean ask(String request) {
        // Requests travel as UTF-8 on type 17; the returned boolean is what tests check to see
        // whether a listener took the data.
        return Phone.sendData(17, request.getBytes(StandardCharsets.UTF_8));
    }

    /** The latest reply to the phone on type 17 with this command id, waiting for it a while. */
    private static JSONObject reply(String cmdId) throws Exception {
        // Up to 1000 polls with 10 ms sleeps, about 10 s in all, since the car may answer on
        // another thread.
        for (int i = 0; i < 1000; i++) {
            List<byte[]> replies = Phone.receivedData(17);
            // Scans newest first, so when a command was answered more than once the latest reply
            // is returned.
            for (int r = replies.size() - 1; r >= 0; r--) {
                // Every recorded type-17 payload is parsed as JSON; one that is not throws and
                // fails the test.
                JSONObject json = new JSONObject(new String(replies.get(r), StandardCharsets.UTF_8));
                if (cmdId.equals(json.optString("cmdId"))) {
                    return json;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + cmdId);
    }

    private static String pick(String own, String configured) {
        // The configured figure is used only where the device's own is empty: own "" with "32GB"
        // gives "32GB", own "64GB" gives "64GB".
        return own.isEmpty() ? configured : own;
    }

    @Test
    public void hardwareQueryIsAnsweredWithTheHashOfConfiguredAndOwnFigures() throws Exception {
        HardwareInfo info = new HardwareInfo();
        info.addValue("CAR_MODEL", "Car-1");
        info.addValue("BT_CHIP", "BT-1");
        info.addValue("WIFI_CHIP", "WIFI-1");
        info.addValue("ROM", "32GB");
        // Figures are fed before the phone links, so they are in place when the query arrives.
        api.getHardwareManager().feedbackHardwareInfo(app, info);
        Phone.connect("phone-1", "Phone", 2);

        assertTrue(ask("{\"cmdId\":\"1\"}"));

        ScreenInfo screen = HardwareUtils.getScreenInfo(app);
        // The expected text joins, in this fixed order, car model, manufacturer, central control
        // model, CPU, RAM, ROM, screen size, resolution, Bluetooth chip, Wi-Fi chip, OS version
        // and kernel; another order or a missing part gives a different hash.
        String signature = "Car-1" + HardwareUtils.getManufacturer() + HardwareUtils.getCentralControlModel()
                + HardwareUtils.getCpu() + HardwareUtils.getRam() + pick(HardwareUtils.getRom(), "32GB")
                + screen.getScreenSizeStr() + screen.getScreenResolution() + "BT-1" + "WIFI-1"
                + HardwareUtils.getOsVersion() + HardwareUtils.getLinuxKernel();
        JSONObject reply = reply("1");
        assertEquals("3.0", reply.getString("version"));
        assertEquals(HashCalculatorUtils.hashSignatureText(signature), reply.getString("hash"));
        // Guards that the screen resolution in the signature is not an empty string on this
        // environment.
        assertFalse(screen.getScreenResolution().isEmpty());
    }

    @Test
    public void hardwareAndNetworkAreAnsweredOnceUntilThePhoneLinksAgain() throws Exception {
        Phone.connect("phone-1", "Phone", 2);
        // Bare "1" and "2" are accepted as well as JSON with a cmdId, and the replies still carry
        // a cmdId, as reply("2") finds one.
        assertTrue(ask("1"));
        assertTrue(ask("2"));
        ask("1");
        ask("2");
        ask("9");
        // Only the first "1" and "2" are answered; the repeats and the unknown "9" while still
        // linked add nothing.
        assertEquals(2, Phone.receivedData(17).size());
        JSONObject network = reply("2").getJSONObject("info");
        assertEquals(LOOPBACK, network.getString("carIp"));
        assertEquals(LOOPBACK, network.getString("phoneIp"));

        // Count taken before unlinking to show the disconnect starts no further acceptHandler
        // thread.
        int servers = threads("acceptHandler");
        Phone.disconnect(0);
        // unlinking closes the log server, if any, and opens none
        assertEquals(servers, threads("acceptHandler"));
        Phone.connect("phone-1", "Phone", 2);
        ask("2");
        // Replies recorded before the unlink are still counted, so the new network answer raises
        // the total from 2 to 3.
        assertEquals(3, Phone.receivedData(17).size());
    }

    private static int threads(String name) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += name.equals(thread.getName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void logPortRequestOpensLoopbackServerAndSendsTheLogEncrypted() throws Exception {
        byte[] log = "hilog line 1\nhilog line 2\n".getBytes(StandardCharsets.UTF_8);
        // Registered with the shadow ContentResolver, so opening this URI yields the log bytes
        // above.
        Uri uri = Uri.parse("content://hiview/log/hilog.zip");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(log));
        // Only type 0 maps to the log URI; every other type gets null.
        api.setDfxFileCallbackMethods(type -> type == 0 ? uri : null);
        api.setSessionKey(KEY);
        Phone.connect("phone-1", "Phone", 2);

        try (Socket client = new Socket()) {
            // Bound before the request so the port it names is the source port the car will see on
            // the connection.
            int port = bindClientPort(client, 30000);
            // Request 3 names the phone's port; its reply reports the capability, the protocol and
            // the car's server port.
            assertTrue(ask("{\"cmdId\":\"3\",\"info\":{\"port\":" + port + "}}"));
            JSONObject info = reply("3").getJSONObject("info");
            assertTrue(info.getBoolean("hiviewAbility"));
            assertEquals("TCP", info.getString("protocol"));
            // The test also requires a reply with cmdId 4, though only cmdId 3 was sent.
            reply("4");

            DataInputStream in = start(client, info.getInt("port"));
            MsgCryptTool crypt = new MsgCryptTool(KEY);
            byte[] data = readFrame(in, 2);
            // The raw frame must not contain the plain log text, while unpacking it must restore
            // the log exactly.
            assertFalse(new String(data, StandardCharsets.ISO_8859_1).contains("hilog line"));
            assertArrayEquals(log, crypt.unPackMsgData(data));
            // A flag 3 frame holding four packed zero bytes follows the content and closes the
            // sequence.
            assertArrayEquals(new byte[4], crypt.unPackMsgData(readFrame(in, 3)));
        }
    }

    /** Binds the phone's log socket to a port from start on; the car accepts 30000..59999. */
    private static int bindClientPort(Socket client, int start) throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            // With start 30000 the port is 30000 + [0, 30000), i.e. 30000..59999; with start 20000
            // it is 20000 + [0, 10000), i.e. 20000..29999, wholly below the accepted range.
            int port = start + random.nextInt(start == 30000 ? 30000 : 30000 - start);
            try {
                client.bind(new InetSocketAddress(LOOPBACK, port));
                return port;
            } catch (IOException e) {
                // A taken port is retried; the 102nd failure (i = 101) rethrows the bind error.
                if (i > 100) {
                    throw e;
                }
            }
        }
    }

    /** A frame is flag and length (four bytes each, little-endian), then the packed body. */
    private static byte[] readFrame(DataInputStream in, int flag) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        // The first word must equal the expected flag, so a frame of any other kind fails the test
        // at once.
        assertEquals(flag, CommonUtils.fourByteToInt(head));
        in.readFully(head);
        // The body length comes from the second word; readFully blocks until all of it arrives or
        // the 5 s read timeout set in start expires.
        byte[] body = new byte[CommonUtils.fourByteToInt(head)];
        in.readFully(body);
        return body;
    }

    @Test
    public void eventUploadSendsFileNameFirstAndLogUploadSkipsAFileThatIsNoContentUri() throws Exception {
        byte[] events = "event 1\n".getBytes(StandardCharsets.UTF_8);
        Uri eventUri = Uri.parse("content://hiview/user/10/hievent.zip");
        shadowOf(app.getContentResolver()).registerInputStream(eventUri, new ByteArrayInputStream(events));
        // Events (type 1) come from a content URI; every other type, logs included, gets a file:
        // URI, so the log client receives no content.
        api.setDfxFileCallbackMethods(type -> type == 1 ? eventUri : Uri.parse("file:///data/hilog.zip"));
        // A copy-on-write list since the info callback may be called from the car's worker threads
        // while the test reads it.
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        api.setDfxLogCallbackMethods(new DfxLogCallbackMethods() {
            public void logDebug(String tag, String content) { }
            public void logError(String tag, String content) { }
            public void logInfo(String tag, String content) { logged.add(content); }
            public void logWarn(String tag, String content) { }
        });
        api.setSessionKey(KEY);
        Phone.connect("phone-1", "Phone", 2);
        MsgCryptTool crypt = new MsgCryptTool(KEY);

        try (Socket logClient = new Socket(); Socket eventClient = new Socket()) {
            ask("{\"cmdId\":\"3\",\"info\":{\"port\":" + bindClientPort(logClient, 30000) + "}}");
            ask("{\"cmdId\":\"4\",\"info\":{\"port\":" + bindClientPort(eventClient, 30000) + "}}");
            // One server serves both uploads: the port from the reply to request 4 is used for
            // both clients.
            int serverPort = reply("4").getJSONObject("info").getInt("port");
            DataInputStream logIn = start(logClient, serverPort);
            // The log client gets only the flag 3 frame, because its file: URI produced no content
            // frame.
            assertArrayEquals(new byte[4], crypt.unPackMsgData(readFrame(logIn, 3)));

            DataInputStream eventIn = start(eventClient, serverPort);
            // The event upload sends the URI's file name first as a flag 4 frame, then the content
            // as flag 2, then the flag 3 frame.
            assertEquals("hievent.zip", new String(crypt.unPackMsgData(readFrame(eventIn, 4)), StandardCharsets.UTF_8));
            assertArrayEquals(events, crypt.unPackMsgData(readFrame(eventIn, 2)));
            assertArrayEquals(new byte[4], crypt.unPackMsgData(readFrame(eventIn, 3)));
        }
        // the logged URI names its file only
        assertTrue(logged.contains("DfxWrapper uri = content://***hievent.zip"));
    }

    @Test
    public void clientFromAPortOutsideTheRangeIsRefused() throws Exception {
        api.setSessionKey(KEY);
        Phone.connect("phone-1", "Phone", 2);
        try (Socket client = new Socket()) {
            // Bound from 20000, the client's port lies in 20000..29999, so the car closes the
            // connection and read returns -1 at end of stream.
            ask("{\"cmdId\":\"3\",\"info\":{\"port\":" + bindClientPort(client, 20000) + "}}");
            DataInputStream in = start(client, reply("3").getJSONObject("info").getInt("port"));
            assertEquals(-1, in.read());
        }
    }

    /** Connects the phone's socket to the car's server and asks for the upload (flag 1). */
    private static DataInputStream start(Socket client, int serverPort) throws IOException {
        // 5 s connect and read timeouts keep a stalled server from hanging the test.
        client.connect(new InetSocketAddress(LOOPBACK, serverPort), 5000);
        client.setSoTimeout(5000);
        // Flag 1 is written in the same four-byte encoding readFrame decodes.
        client.getOutputStream().write(CommonUtils.intToFourByte(1));
        return new DataInputStream(client.getInputStream());
    }

    @Test
    public void dataChannelSkipsATamperedFrameReadsAHeadSentInPiecesAndConnectsAgainAfterThePeerCloses()
            throws Exception {
        api.setSessionKey(KEY);
        Phone.connect("phone-1", "Phone", 2);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        SocketDataChannel channel = SocketDataChannel.getInstance();
        channel.registerDataListener(new SocketDataChannel.DataListener() {
            public void onDataReceive(int type, String msg) { received.add(type + " " + msg); }
            public String getCurrentName() { return "com.huawei.hicarsdk.DmsdpAdapter"; }
        });
        MsgCryptTool crypt = new MsgCryptTool(KEY);
        byte[] tampered = crypt.packMsgData("x".getBytes(StandardCharsets.UTF_8));
        // Offset 12 is the first ciphertext byte after the 12-byte IV, so unpacking this frame
        // fails; the channel must drop it and still read the next.
        tampered[12] ^= 1;
        // MsgBody wraps the packed body as a type 1 frame, so the listener is expected to report
        // type 1.
        byte[] frame = new MsgBody(1, crypt.packMsgData("hello".getBytes(StandardCharsets.UTF_8))).getMsgBody();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            server.setSoTimeout(5000);
            String command = "{\"cmdId\":\"5\",\"port\":" + server.getLocalPort() + "}";
            channel.connectServer(command);
            try (Socket phone = server.accept()) {
                phone.setTcpNoDelay(true);
                OutputStream out = phone.getOutputStream();
                out.write(new MsgBody(1, tampered).getMsgBody());
                // Two bytes, a 200 ms pause with Nagle disabled, then the rest, so the reader must
                // assemble a head that arrives in pieces.
                out.write(frame, 0, 2);
                Thread.sleep(200);
                out.write(frame, 2, frame.length - 2);
                assertEquals("1 hello", received.poll(5, TimeUnit.SECONDS));
            }
            // the phone ended that connection, so the next request connects again
            channel.connectServer(command);
            try (Socket phone = server.accept()) {
                phone.getOutputStream().write(frame);
                assertEquals("1 hello", received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            // Released in finally so the singleton channel is let go whatever the outcome.
            SocketDataChannel.release();
        }
    }

    @Test
    public void destroyManagementUnregistersTheHardwareListener() {
        // the car library keeps the service bound, so the adapter outlives management
        CarAdapter.createInstance(app, null);
        Phone.connect("phone-1", "Phone", 2);
        // While registered, type-17 data is taken even for a command that gets no reply.
        assertTrue(ask("9"));

        api.destroyManagement();
        idleController();

        // After destroy, type-17 data is refused, and it stays refused after the phone links
        // again.
        assertFalse(ask("1"));
        Phone.disconnect(0);
        Phone.connect("phone-1", "Phone", 2);
        assertFalse(ask("1"));
    }

    @Test
    public void sessionKeyOfWrongLengthIsIgnored() throws Exception {
        api.setSessionKey(KEY);
        // A 15-byte key and null are both ignored, so the stored key stays the 16-byte one set
        // first.
        api.setSessionKey(new byte[15]);
        api.setSessionKey(null);
        // Read back from the ConnectionController instance, which holds the key setSessionKey
        // accepted.
        assertArrayEquals(KEY, com.huawei.managementsdk.datachannel.ConnectionController.getInstance()
                .getSessionKey());
    }
}
