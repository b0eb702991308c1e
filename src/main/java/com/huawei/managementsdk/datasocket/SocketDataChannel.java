/*
 * Runs a singleton client that opens a TCP connection on request and passes each decrypted framed
 * message it receives to registered listeners. connectServer and sendSupportInfo post messages to
 * a background HandlerThread, which is created lazily, and MessageHandler dispatches them there.
 * On connect, the server port is parsed from a JSON command. A fresh Socket is bound to a random
 * port on ConnectionController's remote IP, that port is announced through ConnectionController,
 * and the socket then connects to ConnectionController's local IP at the parsed port. After that,
 * readData blocks the handler thread and reads type, length and body frames until the input ends
 * or a header is rejected. release tears down the input, the socket and the thread, in that order.
 */
package com.huawei.managementsdk.datasocket;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one socket, one handler thread and one crypt tool at a time; each connect replaces mSocket
 * and mMsgCryptTool.
 */
public class SocketDataChannel {
    private static final String TAG = "SocketDataChannel ";

    /**
     * 单例 SocketDataChannel 对象
     */
    private static volatile SocketDataChannel sInstance;

    /**
     * 客服端处理线程名称
     */
    private static final String CLIENT_HANDLER_THREAD_NAME = "clientHandlerThread";

    /**
     * 连接服务端Socket
     */
    private static final int MSG_CONNECT_SERVER = 1;

    /**
     * 发送支持信息
     */
    private static final int MSG_SEND_SUPPORT_INFO = 2;

    /**
     * socket超时时间
     */
    private static final int SOCKET_TIMEOUT = 10 * 1000;

    /**
     * 命令标识
     */
    private static final String KEY_COMMAND = "command";

    /**
     * 消息长度上限，超过即视为非法长度
     */
    private static final int ILLEGAL_LENGTH = 10 * 1024 * 1024;

    /**
     * 设置IPv4中IP头的类型字段， IPTOS_RELIABILITY：要求最大可靠性
     */
    private static final int IPTOS_RELIABILITY = 0x04;

    /**
     * 设置IPv4中IP头的类型字段，IPTOS_LOWDELAY：请求尽可能低的延迟
     */
    private static final int IPTOS_LOWDELAY = 0x10;

    /**
     * 数据传输Socket对象
     */
    private Socket mSocket;

    /**
     * 本地服务工作线程
     */
    private HandlerThread mHandlerThread;

    /**
     * 本地传输数据通道处理Handler
     */
    private Handler mHandler;

    /**
     * Wraps the connected socket's input and is set only after a successful connect; closeSocket
     * nulls it, which also ends readData's loop condition.
     */
    private BufferedInputStream mBufferedInputStream;

    /**
     * 数据监听器列表
     */
    private CopyOnWriteArrayList<DataListener> mDataListenerList = new CopyOnWriteArrayList<>();

    /**
     * 数据通道消息解析工具类
     */
    private MsgCryptTool mMsgCryptTool;

    /**
     * 数据监听器，用于处理Socket监听内容
     */
    public interface DataListener {
        /**
         * 数据处理
         *
         * @param type 数据类型
         * @param msg  数据内容
         */
        void onDataReceive(int type, String msg);

        /**
         * 监听者的名称, CallbackVerification据此校验
         *
         * @return 名称
         */
        String getCurrentName();
    }

    /**
     * readData holds this lock for its whole read loop and closeSocket takes it too, so the socket
     * is never closed or nulled while frames are being read; closeSocket waits until the loop
     * exits.
     */
    private final Object mReadLock = new Object();

    /**
     * 获取SocketDataChannel单例
     *
     * @return SocketDataChannel对象
     */
    public static SocketDataChannel getInstance() {
        // The first check skips locking once the instance exists; the second, inside the class
        // lock, stops two racing threads from each building one.
        if (sInstance == null) {
            synchronized (SocketDataChannel.class) {
                if (sInstance == null) {
                    sInstance = new SocketDataChannel();
                }
            }
        }
        return sInstance;
    }

    /**
     * Needs a fresh, unbound mSocket and a non-empty IP, otherwise it returns 0. It tries up to
     * BIND_RETRY_TIME random ports and returns the first that binds, or 0 if every attempt throws.
     */
    private int bindAvailablePort(String ip) {
        // 随机绑定可用端口
        InetSocketAddress socketAddress;
        if (isBound()) {
            LogUtils.w(TAG, "server already bound");
            return 0;
        }
        if (mSocket == null) {
            return 0;
        }
        if (TextUtils.isEmpty(ip)) {
            return 0;
        }
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < DataSocketConstant.BIND_RETRY_TIME; ++i) {
            // nextInt(range) yields 0 to range-1, so the port lies in [SOCKET_PORT_START,
            // SOCKET_PORT_START + SOCKET_PORT_RANGE - 1]; e.g. with a start of S and a range of R,
            // the draw 0 gives S and the draw R-1 gives S+R-1.
            int port = DataSocketConstant.SOCKET_PORT_START + random.nextInt(DataSocketConstant.SOCKET_PORT_RANGE);
            try {
                socketAddress = new InetSocketAddress(ip, port);
                mSocket.bind(socketAddress);
                if (mSocket.isBound()) {
                    LogUtils.i(TAG, "bind success");
                    return port;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "bind port IOException");
            }
        }
        LogUtils.w(TAG, "bind failed");
        return 0;
    }

    private boolean isBound() {
        boolean result = false;
        if (mSocket != null) {
            result = mSocket.isBound();
        }
        return result;
    }

    /**
     * Fields are nulled only after a successful close; if close throws, mSocket and
     * mBufferedInputStream keep their old values.
     */
    private void closeSocket() {
        synchronized (mReadLock) {
            try {
                if (mSocket != null && !mSocket.isClosed()) {
                    LogUtils.i(TAG, "close socket");
                    mSocket.close();
                    mSocket = null;
                    mBufferedInputStream = null;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "close socket IOException");
            }
        }
    }

    /**
     * Drops pending messages and quits the looper; when this is called from the handler thread
     * itself, the quit takes effect after the current message returns.
     */
    private synchronized void closeThread() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
    }

    /**
     * Doesn't take mReadLock, so it can run while readData holds it; mSocket is read once, as
     * closeSocket may null it meanwhile.
     */
    private void closeStream() {
        try {
            Socket socket = mSocket;
            if (socket != null && !socket.isInputShutdown()) {
                LogUtils.i(TAG, "shutdown input");
                socket.shutdownInput();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close stream IOException");
        }
    }

    /**
     * Returns the SERVER_PORT value only when CMD_ID is "5", e.g. a command with CMD_ID "5" and
     * SERVER_PORT 8000 gives 8000. Any other id, a missing key or malformed JSON gives 0, which
     * callers treat as invalid.
     */
    private int decodePort(String command) {
        if (TextUtils.isEmpty(command)) {
            return 0;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(command);
            if ("5".equals(jsonObject.getString(ManagementConstant.CMD_ID))) {
                return jsonObject.getInt(DataSocketConstant.SERVER_PORT);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "decodePort JSONException");
        }
        LogUtils.w(TAG, "invalid port");
        return 0;
    }

    /**
     * Shuts the input first, then closes the socket, then stops the thread. Because closeSocket
     * waits on mReadLock, that lock is only free once readData's loop has stopped reading. Nulling
     * the listener list afterwards makes later register and unregister calls no-ops.
     */
    private void destroy() {
        LogUtils.i(TAG, "destroy");
        closeStream();

        closeSocket();

        closeThread();

        if (mDataListenerList != null) {
            mDataListenerList.clear();
        }
        mDataListenerList = null;
        mMsgCryptTool = null;
    }

    /**
     * Runs on the handler thread and returns early for a non-positive port or an existing live
     * connection. readData blocks here for the life of the connection, so messages posted
     * meanwhile wait in the queue.
     */
    private void executeConnectServer(int port) {
        if (port <= 0) {
            return;
        }
        if (isConnected()) {
            LogUtils.w(TAG, "client already connected");
            return;
        }
        try {
            String remoteIp = ConnectionController.getInstance().getRemoteIp();
            String serverIp = ConnectionController.getInstance().getLocalIp();
            if (TextUtils.isEmpty(remoteIp) || TextUtils.isEmpty(serverIp)) {
                LogUtils.i(TAG, "ip is empty");
                return;
            }
            // A new Socket is made on every attempt because a bound or closed Socket cannot be
            // rebound.
            mSocket = new Socket();
            int bindPort = bindAvailablePort(remoteIp);
            if (bindPort <= 0) {
                closeSocket();
                return;
            }
            // The bound local port is sent to the device before connect is attempted.
            notifyPort(bindPort);

            LogUtils.i(TAG, "connect to server");
            mSocket.connect(new InetSocketAddress(serverIp, port), SOCKET_TIMEOUT);
            LogUtils.i(TAG, "server connected");

            // Linger 0 makes close reset the connection immediately, TCP_NODELAY sends small
            // frames without batching, and setPerformancePreferences(0, 1, 0) ranks latency above
            // connection time and bandwidth. The traffic class combines both TOS bits into 0x14.
            if (isConnected()) {
                mSocket.setSoLinger(true, 0);
                mSocket.setTcpNoDelay(true);
                mSocket.setKeepAlive(true);
                mSocket.setPerformancePreferences(0, 1, 0);
                mSocket.setTrafficClass(IPTOS_RELIABILITY | IPTOS_LOWDELAY);
                mBufferedInputStream = new BufferedInputStream(mSocket.getInputStream());
            } else {
                return;
            }
            // Reads require a non-empty session key; without one, the connected socket is closed
            // before any data is read.
            byte[] sessionKey = ConnectionController.getInstance().getSessionKey();
            if (sessionKey == null || sessionKey.length == 0) {
                LogUtils.w(TAG, "session key is empty");
                closeSocket();
                return;
            }
            mMsgCryptTool = new MsgCryptTool(sessionKey);
            // Returns once the stream ends or a header is rejected; the socket is then closed, but
            // the handler thread stays alive for later messages.
            readData();
            closeSocket();
        } catch (IOException e) {
            LogUtils.e(TAG, "connect server IOException");
            closeStream();
            closeSocket();
            closeThread();
        }
    }

    /**
     * Unpacks the command string that connectServer put in the Bundle and forwards only a positive
     * decoded port.
     */
    private void executeConnectServer(Bundle data) {
        if (data == null) {
            return;
        }
        String command = data.getString(KEY_COMMAND);
        int port = decodePort(command);
        if (port <= 0) {
            LogUtils.w(TAG, "invalid server port");
            return;
        }
        executeConnectServer(port);
    }

    /**
     * Sends a JSON object with CMD_ID "6" through ConnectionController, not over mSocket, so it
     * does not need a connection. If put throws, an empty JSON object is still sent.
     */
    private void executeSendSupportInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ManagementConstant.CMD_ID, "6");
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendSupportInfo JSONException");
        }
        String originData = jsonObject.toString();
        if (!TextUtils.isEmpty(originData)) {
            LogUtils.i(TAG, "send support info to remote device");
            ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                    originData.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
        }
    }

    /**
     * Creates the thread and handler only when both are null. getLooper blocks until the started
     * thread has prepared its looper, so the handler is never built on a null looper.
     */
    private void initHandler() {
        if (mHandlerThread == null && mHandler == null) {
            mHandlerThread = new HandlerThread(CLIENT_HANDLER_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            mHandler = new MessageHandler(looper);
        } else {
            LogUtils.w(TAG, "handler thread already init");
        }
    }

    /**
     * Runs on the background looper, so every connect and send in this class is serialised on one
     * thread.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtils.w(TAG, "msg is null");
                return;
            }
            switch (msg.what) {
                case MSG_CONNECT_SERVER:
                    LogUtils.i(TAG, "receive msg connect server");
                    executeConnectServer(msg.getData());
                    break;
                case MSG_SEND_SUPPORT_INFO:
                    LogUtils.i(TAG, "receive msg send support info");
                    executeSendSupportInfo();
                    break;
                default:
                    LogUtils.i(TAG, "unknown msg: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Reports true only for a socket that exists, is not closed and has connected.
     */
    private boolean isConnected() {
        boolean result = false;
        if (mSocket != null) {
            if (!mSocket.isClosed() && mSocket.isConnected()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the same CMD_ID "5" plus SERVER_PORT shape that decodePort parses, here carrying this
     * side's bound port.
     */
    private void notifyPort(int port) {
        if (port <= 0) {
            LogUtils.w(TAG, "invalid port");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ManagementConstant.CMD_ID, "5");
            jsonObject.put(DataSocketConstant.SERVER_PORT, port);
        } catch (JSONException e) {
            LogUtils.e(TAG, "notifyPort JSONException");
        }
        String originData = jsonObject.toString();
        if (!TextUtils.isEmpty(originData)) {
            LogUtils.i(TAG, "notify port to remote device");
            ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                    originData.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
        }
    }

    /**
     * Each frame is a 4-byte type, a 4-byte length, then that many encrypted bytes, e.g. type 3
     * with length 20 reads 28 bytes in all. A non-positive type or an out-of-range length ends
     * reading for the whole connection.
     */
    private void readData() throws IOException {
        if (!isConnected()) {
            LogUtils.w(TAG, "client not connected");
            return;
        }

        if (mMsgCryptTool == null) {
            LogUtils.w(TAG, "crypt tool is null");
            return;
        }

        synchronized (mReadLock) {
            int dataType;
            while (mBufferedInputStream != null && mSocket != null && !mSocket.isInputShutdown()) {
                dataType = readMsgHead();
                if (dataType <= 0) {
                    LogUtils.w(TAG, "invalid data type: " + dataType);
                    return;
                } else {
                    int msgDataLen;
                    msgDataLen = readMsgHead();
                    // ILLEGAL_LENGTH is 10 * 1024 * 1024 = 10485760, so lengths from 1 to 10485760
                    // are accepted; 0 also covers a header cut short by end of stream.
                    if (msgDataLen > ILLEGAL_LENGTH || msgDataLen <= 0) {
                        LogUtils.w(TAG, "invalid msg len: " + msgDataLen);
                        return;
                    }
                    LogUtils.i(TAG, "data type: " + dataType + ", msg len: " + msgDataLen);
                    // 接收MSG DATA部分(数据内容)
                    String msgBody = readMsgBody(msgDataLen);
                    // A body that decodes to an empty string is skipped, but the loop goes on to
                    // the next frame.
                    if (TextUtils.isEmpty(msgBody)) {
                        continue;
                    }
                    // CopyOnWriteArrayList lets listeners be added or removed from other threads
                    // while this loop iterates over a snapshot.
                    for (DataListener dataListener : mDataListenerList) {
                        dataListener.onDataReceive(dataType, msgBody);
                    }
                }
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than requested; it stops when msgLen
     * bytes have arrived or the stream reports -1. The bytes are then decrypted with the session
     * key and decoded as UTF-8.
     */
    private String readMsgBody(int msgLen) throws IOException {
        byte[] msgData = new byte[msgLen];
        int readLen = 0;
        int read = 0;
        while (readLen < msgLen && read != -1) {
            read = mBufferedInputStream.read(msgData, readLen, msgLen - readLen);
            if (read > 0) {
                readLen += read;
            }
        }
        msgData = mMsgCryptTool.unPackMsgData(msgData);
        return new String(msgData, CommonUtils.UTF_8);
    }

    /**
     * Reads until four bytes have arrived; end of stream before that gives 0, which readData rejects
     * both as a type and as a length.
     */
    private int readMsgHead() throws IOException {
        // Reads MSG_HEAD bytes, which CommonUtils.fourByteToInt turns into an int.
        byte[] bytes = new byte[DataSocketConstant.MSG_HEAD];
        int readLen = 0;
        int read = 0;
        while (readLen < bytes.length && read != -1) {
            read = mBufferedInputStream.read(bytes, readLen, bytes.length - readLen);
            if (read > 0) {
                readLen += read;
            }
        }
        if (readLen < bytes.length) {
            return 0;
        }
        return CommonUtils.fourByteToInt(bytes);
    }

    /**
     * 释放SocketDataChannel实例
     */
    public static synchronized void release() {
        // Static synchronized, so it shares the class lock with getInstance's inner block; after
        // it returns, getInstance builds a fresh instance with a new listener list.
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    /**
     * 连接服务端
     *
     * @param command 包含服务端端口的命令
     */
    public synchronized void connectServer(String command) {
        // An empty command is rejected before any thread is started. The command travels to the
        // handler thread in a Bundle under KEY_COMMAND and is parsed there, not on the caller's
        // thread.
        if (TextUtils.isEmpty(command)) {
            LogUtils.w(TAG, "invalid command");
            return;
        }
        if (mHandler == null) {
            initHandler();
        }
        Message message = Message.obtain();
        message.what = MSG_CONNECT_SERVER;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_COMMAND, command);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * 添加数据监听器
     *
     * @param dataListener 消息数据监听器
     */
    public void registerDataListener(DataListener dataListener) {
        // Ignores null and duplicate listeners, and does nothing once destroy has nulled the list.
        if (dataListener == null) {
            return;
        }
        if (mDataListenerList == null) {
            return;
        }
        if (mDataListenerList.contains(dataListener)) {
            return;
        }
        LogUtils.i(TAG, "add data listener");
        mDataListenerList.add(dataListener);
    }

    /**
     * 发送支持信息
     */
    public synchronized void sendSupportInfo() {
        // Starts the handler thread if needed, then queues the send behind any connect already
        // running on that thread.
        if (mHandler == null) {
            initHandler();
        }
        mHandler.sendEmptyMessage(MSG_SEND_SUPPORT_INFO);
    }

    /**
     * 删除数据监听器
     *
     * @param dataListener 消息数据监听器
     */
    public void unregisterDataListener(DataListener dataListener) {
        // Ignores null listeners, listeners that are not registered, and calls made after destroy.
        if (dataListener == null) {
            return;
        }
        if (mDataListenerList == null) {
            return;
        }
        if (!mDataListenerList.contains(dataListener)) {
            return;
        }
        LogUtils.i(TAG, "remove data listener");
        mDataListenerList.remove(dataListener);
    }
}
