/*
 * Runs the client end of a length-prefixed string channel over non-blocking NIO. notifyServerInit
 * asks the device, through ConnectionController, for a server port. connectServer(String) parses
 * the reply, opens a selector and channel, binds a random local port, connects and starts one
 * background thread that loops over select. When the connection completes, interest becomes write
 * if messages are queued and read otherwise. Writable events hand one queued message at a time to
 * the subclass's onWrite and return to read mode once the queue is empty; readable events go to
 * onRead. Each frame is a 4-byte length followed by UTF-8 bytes, and mSelectorLock keeps a select
 * round from overlapping the closing of the selector.
 */
package com.huawei.managementsdk.fileshare;

import android.os.Process;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseNioSocket {
    private static final String TAG = "BaseNioSocket ";

    private static final String EMPTY_STRING = "";

    private static final int INVALID_LEN = -1;

    private static final String SELECTOR_EVENT_THREAD_NAME = "selector_event_thread";

    /**
     * Milliseconds each select waits, which also bounds how long closeSocketChannel can wait for
     * mSelectorLock, since the loop holds it through select.
     */
    private static final int SELECTOR_TIMEOUT = 1000;

    private static final int IPTOS_LOWDELAY = 0x10;

    private static final int IPTOS_RELIABILITY = 0x04;

    /**
     * Equals 5,242,880 bytes; readString rejects any prefix at or above it, so a length read from
     * the peer never allocates that much.
     */
    private static final int MAX_READ_LENGTH = 5 * 1024 * 1024;

    protected SocketChannel mSocketChannel;

    protected Selector mSelector;

    protected Thread mHandlerThread;

    /**
     * While false, switchToReadMode does nothing, so the channel keeps write interest after the
     * queue empties; subclasses set it through setCanSwitchToReadMode.
     */
    private AtomicBoolean mCanSwitchMode = new AtomicBoolean(true);

    private String mPortCmdId;

    /**
     * Callers add to it and the handler thread polls it, hence a concurrent queue; destroy sets it
     * to null.
     */
    private Queue<String> mWriteMessageQueue = new ConcurrentLinkedQueue<>();

    /**
     * Held by the handler loop for each select-and-dispatch round and by closeSocketChannel while
     * closing the selector.
     */
    private final Object mSelectorLock = new Object();

    public BaseNioSocket(String portCmdId) {
        mPortCmdId = portCmdId;
    }

    /**
     * Skipped once connected or when there is no command id (for example after destroy);
     * connectServer(String) accepts only a reply carrying this same id.
     */
    protected void notifyServerInit() {
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            return;
        }
        if (TextUtils.isEmpty(mPortCmdId)) {
            return;
        }
        LogUtils.i(TAG, "notify server init");
        JSONObject initCmdJson = new JSONObject();
        initCmdJson.put(ManagementConstant.CMD_ID, mPortCmdId);
        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
            initCmdJson.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An open channel is kept as is; otherwise a new selector and channel are created and
     * registered for OP_CONNECT before connectServer calls connect. A failed bind only logs, and
     * the channel stays in place.
     */
    private void initClient() {
        if (mSocketChannel != null && mSocketChannel.isOpen()) {
            LogUtils.w(TAG, "client already init");
            return;
        }
        LogUtils.i(TAG, "init client");
        // A failed connect closes only the channel, so the selector it leaves is closed here.
        closeSocketChannel();
        try {
            mSelector = Selector.open();
            mSocketChannel = SocketChannel.open();
            mSocketChannel.configureBlocking(false);
            mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);
            int port = bindAvailablePort(mSocketChannel.socket());
            if (port <= 0) {
                LogUtils.w(TAG, "invalid port");
                return;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "init client IOException");
            return;
        }
        LogUtils.i(TAG, "init client success");
    }

    /**
     * Returns the bound port, or 0 when the socket is null, already bound, there is no remote IP,
     * every try fails, or a non-bind IOException occurs.
     */
    private int bindAvailablePort(Socket socket) {
        if (socket == null) {
            LogUtils.w(TAG, "socket is null");
            return 0;
        }
        if (socket.isBound()) {
            LogUtils.w(TAG, "socket already bound");
            return 0;
        }
        try {
            String remoteIp = ConnectionController.getInstance().getRemoteIp();
            if (TextUtils.isEmpty(remoteIp)) {
                LogUtils.w(TAG, "ip is empty");
                return 0;
            }
            SecureRandom secureRandom = new SecureRandom();
            // nextInt(30000) yields 0..29999, so candidates run from 30000 to 59999, with at most
            // 1000 tries.
            for (int i = 0; i < 1000; i++) {
                int port = secureRandom.nextInt(30000) + 30000;
                // BindException is an IOException, so without this inner catch the first busy port
                // would reach the outer catch and end every remaining try.
                try {
                    socket.bind(new InetSocketAddress(remoteIp, port));
                } catch (BindException e) {
                    // the port is taken: the next pass tries another
                    continue;
                }
                if (socket.isBound()) {
                    LogUtils.i(TAG, "bind success");
                    return port;
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "bind port IOException");
        }
        LogUtils.w(TAG, "bind failed");
        return 0;
    }

    /**
     * Given a reply whose CMD_ID equals portCmdId, returns its "port" field, e.g. 45000; an id
     * mismatch or empty input gives 0.
     */
    private int decodePort(String cmd, String portCmdId) {
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(portCmdId)) {
            return 0;
        }
        JSONObject portJson = JSONObject.parseObject(cmd);
        String respCmdId = portJson.getString(ManagementConstant.CMD_ID);

        if (portCmdId.equals(respCmdId)) {
            return portJson.getInteger("port");
        } else {
            LogUtils.w(TAG, "invalid port");
            return 0;
        }
    }

    public void connectServer(String portCmd) {
        if (TextUtils.isEmpty(portCmd)) {
            LogUtils.w(TAG, "invalid command");
            return;
        }
        // A 0 from decodePort is rejected by connectServer(int) as an invalid port.
        int port = decodePort(portCmd, mPortCmdId);
        connectServer(port);
    }

    /**
     * Connects to the address from getLocalIp; does nothing when the port is not positive, the
     * channel is already connected, or the IP is empty.
     */
    private void connectServer(int port) {
        if (port <= 0) {
            LogUtils.w(TAG, "invalid server port");
            return;
        }
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "client already connected");
            return;
        }
        String localIp = ConnectionController.getInstance().getLocalIp();
        if (TextUtils.isEmpty(localIp)) {
            LogUtils.w(TAG, "ip is empty");
            return;
        }

        initClient();
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(localIp, port);
            LogUtils.i(TAG, "connect server " + serverAddress);
            // In non-blocking mode connect normally returns before the handshake ends; completion
            // reaches the handler thread as OP_CONNECT and is finished in handleConnectable.
            mSocketChannel.connect(serverAddress);
            startHandlerThread();
        } catch (IOException | ConnectionPendingException exception) {
            LogUtils.e(TAG, "connect server IOException");
        }
    }

    private void startHandlerThread() {
        LogUtils.i(TAG, "init and start handler thread");
        // A thread still running from an earlier attempt serves the new channel too.
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            mHandlerThread = new Thread(this::handleSelectorEvent, SELECTOR_EVENT_THREAD_NAME);
            mHandlerThread.start();
        }
    }

    /**
     * Body of the handler thread: runs select-and-dispatch rounds at background priority, each
     * under mSelectorLock.
     */
    private void handleSelectorEvent() {
        if (mSelector == null) {
            LogUtils.w(TAG, "handleSelectorEvent mSelector is null.");
            return;
        }
        LogUtils.i(TAG, "handleSelectorEvent enter");
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Ends once closeHandlerThread interrupts the thread; an interrupt also wakes a blocked
        // select, so the loop sees it without waiting out the timeout.
        while (mHandlerThread != null && !mHandlerThread.isInterrupted()) {
            synchronized (mSelectorLock) {
                handleEvent();
            }
        }
    }

    /**
     * Runs one round: waits up to SELECTOR_TIMEOUT, then dispatches each ready key to the connect,
     * read and write handlers in that order.
     */
    private void handleEvent() {
        try {
            Selector selector = mSelector;
            if (selector == null) {
                LogUtils.w(TAG, "handleEvent mSelector is null.");
                return;
            }
            final int count = selector.select(SELECTOR_TIMEOUT);
            if (count == 0) {
                return;
            }

            final Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
            while (it.hasNext()) {
                final SelectionKey key = it.next();
                // Removing the key from the selected set keeps a later select from reporting it
                // again when it is no longer ready.
                it.remove();
                // Validity is rechecked before each operation because an earlier handler may have
                // closed the channel (readFourBytesData does), and testing readiness on a
                // cancelled key throws.
                if (key.isValid() && key.isConnectable()) {
                    handleConnectable(key);
                }
                if (key.isValid() && key.isReadable()) {
                    handleReadable(key);
                }
                if (key.isValid() && key.isWritable()) {
                    handleWritable(key);
                }
            }
        } catch (IOException | ClosedSelectorException | IllegalArgumentException e) {
            LogUtils.e(TAG, "handle event IOException or ClosedSelectorException");
        }
    }

    protected abstract void onRead(SelectionKey selectionKey);

    protected abstract void onWrite(SelectionKey selectionKey, String message);

    /**
     * Sets socket options, finishes a pending connect and replaces OP_CONNECT with read or write
     * interest.
     */
    private void handleConnectable(SelectionKey selectionKey) {
        SocketChannel channel = null;
        if (selectionKey.channel() instanceof SocketChannel) {
            channel = (SocketChannel) selectionKey.channel();
        }
        if (channel == null) {
            return;
        }
        LogUtils.i(TAG, "handle connectable");
        try {
            channel.configureBlocking(false);
            channel.socket().setSoLinger(true, 0);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setKeepAlive(true);
            channel.socket().setPerformancePreferences(0, 1, 0);
            channel.socket().setTrafficClass(IPTOS_LOWDELAY | IPTOS_RELIABILITY);
            boolean pending = channel.isConnectionPending();
            LogUtils.i(TAG, "isConnectionPending : " + pending);
            if (pending) {
                LogUtils.i(TAG, "connection is pending, finish connect : " + channel.finishConnect());
            }
            // Messages queued before the connection existed, such as a command sent before
            // connecting, are written as soon as it completes.
            if (mWriteMessageQueue.isEmpty()) {
                LogUtils.i(TAG, "initial mode is read");
                channel.register(selectionKey.selector(), SelectionKey.OP_READ);
            } else {
                LogUtils.i(TAG, "initial mode is write");
                channel.register(selectionKey.selector(), SelectionKey.OP_WRITE);
            }
        } catch (IOException | IllegalBlockingModeException | NoConnectionPendingException e) {
            LogUtils.e(TAG, "handleConnectable IOException or IllegalBlockingModeException");
        }
    }

    private void handleReadable(SelectionKey selectionKey) {
        LogUtils.i(TAG, "handle readable");
        onRead(selectionKey);
    }

    /**
     * Sends at most one message per writable event, so a queue of three takes three select rounds
     * before switching back to read.
     */
    private void handleWritable(SelectionKey selectionKey) {
        if (mWriteMessageQueue == null || mWriteMessageQueue.isEmpty()) {
            return;
        }
        String message = mWriteMessageQueue.poll();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        onWrite(selectionKey, message);
        if (mWriteMessageQueue.isEmpty()) {
            LogUtils.i(TAG, "no message pending, switchToReadMode");
            switchToReadMode();
        }
    }

    /**
     * A message equal to one still queued is dropped: adding "a" twice before it is written sends
     * it once.
     */
    protected void addWriteMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (mWriteMessageQueue.contains(message)) {
            return;
        }
        mWriteMessageQueue.add(message);
    }

    /**
     * Registering an already registered channel replaces its interest set, so read interest here
     * drops write interest.
     */
    protected void switchToReadMode() {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket is null or not connected");
            return;
        }
        if (!mCanSwitchMode.get()) {
            LogUtils.w(TAG, "is sending message now, cannot switch to read mode");
            return;
        }
        SelectionKey key = mSocketChannel.keyFor(mSelector);
        try {
            LogUtils.i(TAG, getClass().getSimpleName() + " switch to read mode");
            mSocketChannel.register(key.selector(), SelectionKey.OP_READ);
        } catch (ClosedChannelException e) {
            LogUtils.e(TAG, "switchToReadMode ClosedChannelException");
        }
    }

    protected void switchToWriteMode() {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "socket is null or not connected");
            return;
        }
        SelectionKey key = mSocketChannel.keyFor(mSelector);
        try {
            LogUtils.i(TAG, getClass().getSimpleName() + " switch to write mode");
            mSocketChannel.register(key.selector(), SelectionKey.OP_WRITE);
        } catch (ClosedChannelException e) {
            LogUtils.e(TAG, "switchToWriteMode ClosedChannelException");
        }
    }

    /**
     * Writes the 4-byte byte count, then the body; "héllo" has 5 characters but 6 UTF-8 bytes, so
     * 6 is sent as the length.
     */
    public void writeString(String message) {
        if (TextUtils.isEmpty(message)) {
            LogUtils.w(TAG, "invalid params");
            return;
        }
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int length = messageBytes.length;
            LogUtils.i(TAG, "writeString len : " + length);
            writeFourBytesData(length);
            ByteBuffer writeBuffer = ByteBuffer.wrap(messageBytes);
            try {
                // A non-blocking write may send only part of the buffer, or nothing, so this spins
                // until all of it is out.
                while (writeBuffer.hasRemaining()) {
                    mSocketChannel.write(writeBuffer);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "socket channel write data IOException");
            }
        } else {
            LogUtils.w(TAG, "writeString socket not connected");
        }
    }

    /**
     * An empty string means nothing valid was read: not connected, a length outside 1..5,242,879,
     * the peer closed mid-frame, or a read failed.
     */
    public String readString() {
        if (mSocketChannel == null || !mSocketChannel.isConnected()) {
            LogUtils.w(TAG, "readString socket not connected");
            return EMPTY_STRING;
        }
        // Expects the frame layout that writeString produces: length prefix, then exactly that
        // many bytes.
        int length = readFourBytesData();
        LogUtils.i(TAG, "readString len : " + length);
        if (length <= 0 || length >= MAX_READ_LENGTH) {
            LogUtils.w(TAG, "read invalid length.");
            return EMPTY_STRING;
        }
        ByteBuffer readBuffer = ByteBuffer.allocate(length);
        try {
            // A read of 0 bytes only means no data yet, so this spins until the buffer is full or
            // the stream ends.
            while (readBuffer.hasRemaining()) {
                // peer closed the connection before the whole message arrived
                if (mSocketChannel.read(readBuffer) < 0) {
                    return EMPTY_STRING;
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "socket channel read data IOException");
            readBuffer.clear();
            return EMPTY_STRING;
        }
        String response = new String(readBuffer.array(), StandardCharsets.UTF_8);
        readBuffer.clear();
        return response;
    }

    private void writeFourBytesData(int data) {
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            // The byte order comes from CommonUtils.intToFourByte, and the peer must decode it to
            // match readFourBytesData's fourByteToInt.
            byte[] dataBytes = CommonUtils.intToFourByte(data);
            ByteBuffer writeBuffer = ByteBuffer.wrap(dataBytes);
            try {
                while (writeBuffer.hasRemaining()) {
                    mSocketChannel.write(writeBuffer);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "socket channel write data IOException");
            }
        } else {
            LogUtils.w(TAG, "socket not connected");
        }
    }

    /**
     * Returns INVALID_LEN when not connected, when a read fails, or when the stream ends before 4
     * bytes arrive (the channel is then closed).
     */
    private int readFourBytesData() {
        if (mSocketChannel != null && mSocketChannel.isConnected()) {
            ByteBuffer readBuffer = ByteBuffer.allocate(4);
            try {
                while (readBuffer.hasRemaining()) {
                    // peer closed the connection before the length arrived; closing the channel
                    // cancels its key, which the selector would otherwise report readable forever
                    if (mSocketChannel.read(readBuffer) < 0) {
                        mSocketChannel.close();
                        return INVALID_LEN;
                    }
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "socket channel read data IOException");
                return INVALID_LEN;
            }
            return CommonUtils.fourByteToInt(readBuffer.array());
        }
        LogUtils.w(TAG, "socket not connected");
        return INVALID_LEN;
    }

    /**
     * Passing false keeps the channel in write mode after the queue empties; passing true lets
     * switchToReadMode proceed again.
     */
    protected void setCanSwitchToReadMode(boolean canSwitchMode) {
        LogUtils.i(TAG, "setCanSwitchToReadMode : " + canSwitchMode);
        mCanSwitchMode.set(canSwitchMode);
    }

    /**
     * Once the port command id and queue are null, notifyServerInit no longer asks for a port, and
     * handleWritable and clearWriteMessages skip the missing queue.
     */
    protected void destroy() {
        LogUtils.i(TAG, "destroy");
        closeChannel();
        mPortCmdId = null;
        mWriteMessageQueue = null;
    }

    /**
     * The thread is stopped and joined first so no select round is using the selector or channel
     * when they are closed; pending messages are then discarded.
     */
    protected void closeChannel() {
        LogUtils.i(TAG, "close channel");

        closeHandlerThread();

        closeSocketChannel();

        clearWriteMessages();
    }

    protected void clearWriteMessages() {
        if (mWriteMessageQueue != null) {
            LogUtils.i(TAG, "clear write message queue");
            mWriteMessageQueue.clear();
        }
    }

    /**
     * The selector is closed under the lock so it cannot close in the middle of the handler's
     * round; closing it also deregisters the channel.
     */
    private void closeSocketChannel() {
        try {
            synchronized (mSelectorLock) {
                if (mSelector != null && mSelector.isOpen()) {
                    LogUtils.i(TAG, "close selector");
                    mSelector.close();
                    mSelector = null;
                }
            }
            if (mSocketChannel != null && mSocketChannel.isOpen()) {
                LogUtils.i(TAG, "close socket channel");
                mSocketChannel.close();
                // Fields are set to null only if they were still open; an already closed object
                // stays referenced and initClient replaces it.
                mSocketChannel = null;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close socket channel IOException");
        }
    }

    /**
     * Interrupts the handler thread, then join blocks the caller until handleSelectorEvent
     * returns.
     */
    private void closeHandlerThread() {
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            LogUtils.i(TAG, "interrupt handler thread");
            mHandlerThread.interrupt();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, " Interrupt error!");
            }
        }
        mHandlerThread = null;
    }
}
