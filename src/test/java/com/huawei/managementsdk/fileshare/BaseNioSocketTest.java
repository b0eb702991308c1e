/*
 * Exercises ControlNioSocket's connect and close handling against a local ServerSocket, with
 * management registered and a phone linked as in ManagementApiTest. Each connect sends a cmdId 7
 * command naming the server's port. awaitChannelClosed then polls the socket's channel until the
 * handler thread closes it, which must happen both after a refused connect and once the peer hangs
 * up. tearDown destroys the socket before management.
 */
package com.huawei.managementsdk.fileshare;

import static org.junit.Assert.assertFalse;
import static com.huawei.managementsdk.api.ManagementApiTest.idleController;

import com.huawei.dmsdpsdk.hicar.Phone;
import com.huawei.managementsdk.api.ManagementApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BaseNioSocketTest {
    private final ManagementApi api = ManagementApi.getInstance();
    private final ControlNioSocket socket = new ControlNioSocket("7");

    @Before
    public void setUp() {
        Phone.reset();
        api.registerManagement(RuntimeEnvironment.getApplication());
        idleController();
        Phone.connect("phone-1", "Phone", 2);
    }

    @After
    public void tearDown() {
        socket.destroy();
        api.destroyManagement();
        idleController();
        Phone.reset();
    }

    private static ServerSocket server() throws Exception {
        // Port 0 lets the system choose a free port on loopback; the 5 s accept timeout makes a
        // connect that never arrives fail rather than hang.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        return server;
    }

    private void connect(ServerSocket server) {
        socket.connectServer("{\"cmdId\":\"7\",\"port\":" + server.getLocalPort() + "}");
    }

    /** Waits up to 5 s for the handler thread to close the channel. */
    private void awaitChannelClosed() throws InterruptedException {
        // At most 500 polls of 10 ms each, stopping early once the channel reports closed.
        for (int i = 0; i < 500 && socket.mSocketChannel.isOpen(); i++) {
            Thread.sleep(10);
        }
        assertFalse(socket.mSocketChannel.isOpen());
    }

    @Test
    public void connectingAgainAfterARefusedAttemptReachesTheServer() throws Exception {
        try (ServerSocket closed = server()) {
            // Closing before connecting leaves a port nothing listens on, so the attempt is
            // refused.
            closed.close();
            connect(closed);
        }
        // The refused attempt must close the channel before the same socket object connects again.
        awaitChannelClosed();
        try (ServerSocket server = server()) {
            connect(server);
            // accept returning shows the second attempt reached the server.
            server.accept().close();
        }
    }

    @Test
    public void aLinkThePhoneClosedIsClosedOnThisSideToo() throws Exception {
        try (ServerSocket server = server()) {
            connect(server);
            // Accepting and closing at once ends the link from the server side, after which the
            // channel must close on this side.
            server.accept().close();
        }
        awaitChannelClosed();
    }
}
