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
import com.huawei.managementsdk.common.CommonUtils;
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ManagementApiTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final String LOOPBACK = "127.0.0.1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementApi api = ManagementApi.getInstance();

    @Before
    public void setUp() {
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
    private static void idleController() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "ConnectionController ".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    private static boolean ask(String request) {
        return Phone.sendData(17, request.getBytes(StandardCharsets.UTF_8));
    }

    /** The latest reply to the phone on type 17 with this command id, waiting for it a while. */
    private static JSONObject reply(String cmdId) throws Exception {
        for (int i = 0; i < 500; i++) {
            List<byte[]> replies = Phone.receivedData(17);
            for (int r = replies.size() - 1; r >= 0; r--) {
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
        return own.isEmpty() ? configured : own;
    }

    @Test
    public void hardwareQueryIsAnsweredWithTheHashOfConfiguredAndOwnFigures() throws Exception {
        HardwareInfo info = new HardwareInfo();
        info.addValue("CAR_MODEL", "Car-1");
        info.addValue("BT_CHIP", "BT-1");
        info.addValue("WIFI_CHIP", "WIFI-1");
        info.addValue("ROM", "32GB");
        api.getHardwareManager().feedbackHardwareInfo(app, info);
        Phone.connect("phone-1", "Phone", 2);

        assertTrue(ask("{\"cmdId\":\"1\"}"));

        ScreenInfo screen = HardwareUtils.getScreenInfo(app);
        String signature = "Car-1" + HardwareUtils.getManufacturer() + HardwareUtils.getCentralControlModel()
                + HardwareUtils.getCpu() + HardwareUtils.getRam() + pick(HardwareUtils.getRom(), "32GB")
                + screen.getScreenSizeStr() + screen.getScreenResolution() + "BT-1" + "WIFI-1"
                + HardwareUtils.getOsVersion() + HardwareUtils.getLinuxKernel();
        JSONObject reply = reply("1");
        assertEquals("3.0", reply.getString("version"));
        assertEquals(HashCalculatorUtils.hashSignatureText(signature), reply.getString("hash"));
        assertFalse(screen.getScreenResolution().isEmpty());
    }

    @Test
    public void hardwareAndNetworkAreAnsweredOnceUntilThePhoneLinksAgain() throws Exception {
        Phone.connect("phone-1", "Phone", 2);
        assertTrue(ask("1"));
        assertTrue(ask("2"));
        ask("1");
        ask("2");
        ask("9");
        assertEquals(2, Phone.receivedData(17).size());
        JSONObject network = reply("2").getJSONObject("info");
        assertEquals(LOOPBACK, network.getString("carIp"));
        assertEquals(LOOPBACK, network.getString("phoneIp"));

        Phone.disconnect(0);
        Phone.connect("phone-1", "Phone", 2);
        ask("2");
        assertEquals(3, Phone.receivedData(17).size());
    }

    @Test
    public void logPortRequestOpensLoopbackServerAndSendsTheLogEncrypted() throws Exception {
        byte[] log = "hilog line 1\nhilog line 2\n".getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://hiview/log/hilog.zip");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(log));
        api.setDfxFileCallbackMethods(type -> type == 0 ? uri : null);
        api.setSessionKey(KEY);
        Phone.connect("phone-1", "Phone", 2);

        try (Socket client = new Socket()) {
            int port = bindClientPort(client);
            assertTrue(ask("{\"cmdId\":\"3\",\"info\":{\"port\":" + port + "}}"));
            JSONObject info = reply("3").getJSONObject("info");
            assertTrue(info.getBoolean("hiviewAbility"));
            assertEquals("TCP", info.getString("protocol"));
            reply("4");

            client.connect(new InetSocketAddress(LOOPBACK, info.getInt("port")), 5000);
            client.setSoTimeout(5000);
            client.getOutputStream().write(CommonUtils.intToFourByte(1));
            DataInputStream in = new DataInputStream(client.getInputStream());
            MsgCryptTool crypt = new MsgCryptTool(KEY);
            byte[] data = readFrame(in, 2);
            assertFalse(new String(data, StandardCharsets.ISO_8859_1).contains("hilog line"));
            assertArrayEquals(log, crypt.unPackMsgData(data));
            assertArrayEquals(new byte[4], crypt.unPackMsgData(readFrame(in, 3)));
        }
    }

    /** Binds the phone's log socket to a port in the range the car accepts (30000..59999). */
    private static int bindClientPort(Socket client) throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            int port = 30000 + random.nextInt(30000);
            try {
                client.bind(new InetSocketAddress(LOOPBACK, port));
                return port;
            } catch (IOException e) {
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
        assertEquals(flag, CommonUtils.fourByteToInt(head));
        in.readFully(head);
        byte[] body = new byte[CommonUtils.fourByteToInt(head)];
        in.readFully(body);
        return body;
    }

    @Test
    public void destroyManagementUnregistersTheHardwareListener() {
        // the car library keeps the service bound, so the adapter outlives management
        CarAdapter.createInstance(app, null);
        Phone.connect("phone-1", "Phone", 2);
        assertTrue(ask("9"));

        api.destroyManagement();
        idleController();

        assertFalse(ask("1"));
        Phone.disconnect(0);
        Phone.connect("phone-1", "Phone", 2);
        assertFalse(ask("1"));
    }

    @Test
    public void sessionKeyOfWrongLengthIsIgnored() throws Exception {
        api.setSessionKey(KEY);
        api.setSessionKey(new byte[15]);
        api.setSessionKey(null);
        assertArrayEquals(KEY, com.huawei.managementsdk.datachannel.ConnectionController.getInstance()
                .getSessionKey());
    }
}
