/*
 * Runs a TCP data server for two device clients, one for hilog and one for hievent, and streams
 * encrypted log files to them on request. On construction the singleton reads the peer IPs and
 * session key from ConnectionController, then binds a server socket to a random port in a fixed
 * range on a background thread. It tells the device that port in two JSON replies sent over the
 * ConnectionController channel. The device's port messages arrive through setHiLogPort and
 * setHiEventPort, and the reply goes out from whichever side runs second. Accepted sockets are
 * sorted by their remote port into the log or event client, and each gets its own handler thread.
 * That thread waits for a request flag, then sends a file as framed encrypted chunks followed by
 * an end frame.
 */
package com.huawei.managementsdk.datasocket;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;
import com.huawei.managementsdk.datasocket.msgbody.MsgBody;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接管理
 *
 */
public class DataSocketMgr {
    private static final String TAG = "DataSocketMgr ";

    private static final String SUB_TAG = "socket--";

    private static final String ACCEPT_HANDLER_NAME = "acceptHandler";

    private static final String HILOG_HANDLER_NAME = "hilogHandler";

    private static final String HIEVENT_HANDLER_NAME = "hieventHandler";

    /**
     * Created and cleared only inside the synchronized getInstance and release, so those two never
     * race each other.
     */
    private static DataSocketMgr sInstance;

    /**
     * 接受连接的子线程
     */
    private Handler mAcceptHandler = null;

    /**
     * 接受日志连接的子线程
     */
    private Handler mLogHandler = null;

    /**
     * 接受事件连接的子线程
     */
    private Handler mEventHandler = null;

    /**
     * Address the server socket binds to, taken from ConnectionController's remote IP in init.
     */
    private String mServerIp;

    /**
     * Only peers whose host address equals this string, the local IP from init, are accepted.
     */
    private String mClientIp;

    /**
     * Zero means no port is bound yet. The accept thread writes it after binding, and the port
     * setters read it to decide whether to reply at once.
     */
    private int mServerPort = 0;

    /**
     * Remote source port the hilog client must connect from. It stays 0 until setHiLogPort accepts
     * a value.
     */
    private int mLogClientPort;

    private int mEventClientPort;

    private ServerSocket mServerSocket;

    private Socket mHiLogClient;

    private Socket mHiEventClient;

    /**
     * Checked for exact length in init and handed to each MsgCryptTool.
     */
    private byte[] mSessionKey;

    /**
     * Built on the first log connection and reused by later ones, so every log connection encrypts
     * with the same tool.
     */
    private MsgCryptTool mLogCryptTool;

    private MsgCryptTool mEventCryptTool;

    /**
     * Posted to the hilog handler thread. It reads mHiLogClient when it runs, not when it is
     * posted.
     */
    private Runnable mLogCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiLogClient, FileOperateTool.LogType.HILOG);
            // myLooper here is the looper of the handler thread running this task, so quitting it
            // ends that thread once the receive loop returns.
            Looper.myLooper().quitSafely();
        }
    };

    private Runnable mEventCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiEventClient, FileOperateTool.LogType.HIEVENT);
            Looper.myLooper().quitSafely();
        }
    };

    /**
     * Construction may start the accept thread through init. If the parameters are bad, the
     * instance exists without a server.
     */
    private DataSocketMgr() {
        init();
    }

    /**
     * DataSocketMgr
     *
     * @return DataSocketMgr
     */
    public static synchronized DataSocketMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DataSocketMgr();
        }
        return sInstance;
    }

    /**
     * Needs both IPs to be non-empty and a key of exactly SESSION_KEY_LENGTH bytes. Otherwise it
     * returns with no server, and nothing retries, so mServerPort stays 0 and the port setters
     * never reply.
     */
    private void init() {
        final String remoteIp = ConnectionController.getInstance().getRemoteIp();
        final String localIp = ConnectionController.getInstance().getLocalIp();
        final byte[] sessionKey = ConnectionController.getInstance().getSessionKey();
        if (TextUtils.isEmpty(remoteIp) || TextUtils.isEmpty(localIp)
                || sessionKey.length != ManagementConstant.SESSION_KEY_LENGTH) {
            LogUtils.i(TAG, "ip or session key wrong");
            return;
        }
        mServerIp = remoteIp;
        mClientIp = localIp;
        mSessionKey = sessionKey;
        LogUtils.i(TAG, SUB_TAG + "get params");
        // Binding and accepting run on their own background thread, so getInstance returns without
        // blocking on accept.
        mAcceptHandler = createHandler(ACCEPT_HANDLER_NAME);
        if (null != mAcceptHandler) {
            mAcceptHandler.post(new SocketServerThread());
        }
    }

    /**
     * 设置hilog的客户端端口
     *
     * @param aObject 设置端口时的json消息
     */
    public void setHiLogPort(JSONObject aObject) {
        final int port = decodePort(aObject);
        if (port == 0) {
            LogUtils.w(TAG, "hi log port error");
            return;
        }
        LogUtils.i(TAG, "set log port");
        mLogClientPort = port;
        // If the server is not bound yet, nothing is sent now; SocketServerThread replies for both
        // types after binding. If the bind is already done, the reply goes out here. Either way
        // the device learns the port.
        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
        }
    }

    /**
     * 设置hievent的客户端端口
     *
     * @param aObject 设置端口时的json消息
     */
    public void setHiEventPort(JSONObject aObject) {
        final int port = decodePort(aObject);
        if (port == 0) {
            LogUtils.w(TAG, "hi event port error");
            return;
        }
        LogUtils.i(TAG, "set event port");
        mEventClientPort = port;
        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);
        }
    }

    // 提取设备端发来的业务端的端口
    private int decodePort(JSONObject aObject) {
        // A missing object or info block, or a port outside the range, all give 0. optInt also
        // returns 0 when the key is missing or not numeric, so callers treat every failure as port
        // 0.
        if (null == aObject) {
            return 0;
        }
        final JSONObject info = aObject.optJSONObject(ManagementConstant.INFO_KEY);
        if (null == info) {
            return 0;
        }
        final int port = info.optInt(DataSocketConstant.SERVER_PORT);

        // port can only be in a certain range
        if (port < DataSocketConstant.SOCKET_PORT_START
                || port >= DataSocketConstant.SOCKET_PORT_START + DataSocketConstant.SOCKET_PORT_RANGE) {
            LogUtils.w(TAG, "illegal port");
            return 0;
        }
        return port;
    }

    /**
     * Starts a new background HandlerThread on every call. getLooper waits until that thread's
     * looper exists, and null is returned only if no looper is available.
     */
    private Handler createHandler(String aHandlerName) {
        HandlerThread handlerThread = new HandlerThread(aHandlerName, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();
        return null == looper ? null : new Handler(looper);
    }

    /**
     * 创建服务端
     */
    private void createServer() {
        // Only reports the result. Callers decide success by mServerPort being non-zero.
        bindServerPort();
        if (null == mServerSocket || mServerPort == 0) {
            return;
        }
        LogUtils.i(TAG, SUB_TAG + "server create success,close status : " + mServerSocket.isClosed() + " ,bind status : "
                + mServerSocket.isBound());
    }

    /**
     * 尝试绑定服务端口
     */
    private void bindServerPort() {
        // Each attempt draws a fresh random port from the allowed range. At most BIND_RETRY_TIME
        // attempts are made.
        final SecureRandom random = new SecureRandom();

        try {
            mServerSocket = new ServerSocket();
        } catch (IOException e) {
            LogUtils.e(TAG, "create socket error");
        }

        // 尝试多次
        for (int i = 0; i < DataSocketConstant.BIND_RETRY_TIME; i++) {
            final int port = DataSocketConstant.SOCKET_PORT_START
                    + random.nextInt(DataSocketConstant.SOCKET_PORT_RANGE);

            try {
                // If the ServerSocket constructor threw, the field is null and the first attempt
                // returns without binding.
                if (mServerSocket == null) {
                    return;
                }
                // An IOException here, such as the port being in use, is logged and the next
                // random port is tried.
                mServerSocket.bind(new InetSocketAddress(mServerIp, port));
                if (mServerSocket.isBound()) {
                    LogUtils.i(TAG, SUB_TAG + "bind success");
                    // A non-zero mServerPort marks success for createServer and
                    // SocketServerThread. If every attempt fails it stays 0 and no port reply is
                    // ever sent.
                    mServerPort = mServerSocket.getLocalPort();
                    return;
                }
            } catch (IOException ex) {
                LogUtils.e(TAG, "bind error");
            }
        }
    }

    /**
     * 应答连接
     *
     * @param aType     请求目标
     * @param aPortNumb 目标端口
     */
    private void replyToClient(String aType, int aPortNumb) {
        // The reply travels over the ConnectionController channel as DATA_TYPE_HARDWARE_MANAGER
        // bytes encoded in DEFAULT_FORMAT, not over the data socket.
        LogUtils.i(TAG, SUB_TAG + "reply client = " + aType);
        final String msg = getLogPortJson(aType, aPortNumb).toString();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ConnectionController.getInstance().sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                msg.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
    }

    /**
     * Builds {CMD_ID: aType, VERSION: VERSION_2, INFO_KEY: {SERVER_PORT, SOCKET_PROTOCOL: TCP}},
     * and adds SUPPORT_HIVIEW_ABILITY only for the log command. On a JSONException, the part built
     * so far is returned.
     */
    private JSONObject getLogPortJson(String aType, int aPortNumb) {
        final JSONObject info = new JSONObject();
        final JSONObject portJson = new JSONObject();
        try {
            info.put(DataSocketConstant.SERVER_PORT, aPortNumb);
            info.put(DataSocketConstant.SOCKET_PROTOCOL, DataSocketConstant.TCP);
            if (DataSocketConstant.LOG_PORT_COMMAND.equals(aType)) {
                LogUtils.i(TAG, "set support hiview ability");
                info.put(DataSocketConstant.SUPPORT_HIVIEW_ABILITY, true);
            }
            portJson.put(ManagementConstant.CMD_ID, aType);
            portJson.put(ManagementConstant.VERSION, ManagementConstant.VERSION_2);
            portJson.put(ManagementConstant.INFO_KEY, info);
        } catch (JSONException e) {
            LogUtils.e(TAG, "json error");
        }
        return portJson;
    }

    /**
     * 阻塞接收服务端的日志指令
     *
     * @param aClient 日志客户端
     * @param aType   日志类型
     */
    private void receiveLogCommand(Socket aClient, FileOperateTool.LogType aType) {
        // Returns at once if the server socket is closed or the client is null, closed or
        // unconnected. The runnable then quits the handler thread.
        if (!isServerOpen() || !isClientConnecting(aClient) || aType == null) {
            return;
        }
        try {
            byte[] commandBuf = new byte[DataSocketConstant.MAX_BUF_SIZE];
            int flag = 0;
            int len;
            LogUtils.i(TAG, aType.toString() + " begin accept command");
            InputStream input = aClient.getInputStream();
            if (input == null) {
                LogUtils.w(TAG, "receive command input stream is null");
                return;
            }
            // This blocks the handler thread until the peer closes the stream (-1) or the socket
            // is closed and read throws. Only the first four bytes of each read are decoded. A
            // read under four bytes gives flag 0.
            while ((len = input.read(commandBuf)) != -1) {
                if (len >= DataSocketConstant.MSG_HEAD) {
                    flag = extractMsgFlag(commandBuf);
                } else {
                    flag = 0;
                }

                // 如果是1，开始发送日志
                if (flag == DataSocketConstant.REQUEST_LOG_FLAG) {
                    // The whole file is sent on this thread before the next read, so further
                    // commands wait in the socket until the send finishes.
                    sendLogData(aClient, aType);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "receive io error");
        }
    }

    /**
     * Copies the first MSG_HEAD bytes of the buffer and lets CommonUtils.fourByteToInt turn them
     * into the flag. The caller checks that at least that many bytes were read.
     */
    private int extractMsgFlag(byte[] aBuf) {
        final byte[] flagBytes = new byte[DataSocketConstant.MSG_HEAD];

        System.arraycopy(aBuf, 0, flagBytes, 0, DataSocketConstant.MSG_HEAD);
        return CommonUtils.fourByteToInt(flagBytes);
    }

    /**
     * 发送日志数据和结束标识
     *
     * @param aClient 日志客户端
     * @param aType   日志类型
     */
    private void sendLogData(Socket aClient, FileOperateTool.LogType aType) {
        // A hilog request sends only content. A hievent request sends the file name frame first,
        // and sends content only if that frame went out. The end frame is sent in both branches
        // even when the URI is null or reading fails, so the peer always sees an end.
        if (aType == FileOperateTool.LogType.HILOG) {
            final Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.LOG_FILE_TYPE);
            readCryptSend(uri, mLogCryptTool, aClient);
            sendLogEndFlag(aClient, mLogCryptTool);
        } else {
            Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.EVENT_FILE_TYPE);
            if (sendFileName(uri, mEventCryptTool, aClient)) {
                readCryptSend(uri, mEventCryptTool, aClient);
            }
            sendLogEndFlag(aClient, mEventCryptTool);
        }
    }

    // 发送文件名称
    private boolean sendFileName(Uri aUri, MsgCryptTool aCrypt, Socket aClient) {
        // The name is the last path segment of the URI string, as File.getName takes it. Returns
        // false for a null URI, an empty name, or an IOException in sendOutData.
        if (aUri == null) {
            LogUtils.i(TAG, "uri is null");
            return false;
        }
        final File file = new File(aUri.toString());
        final String fileName = file.getName();
        if (TextUtils.isEmpty(fileName)) {
            LogUtils.i(TAG, "file name is null");
            return false;
        }
        LogUtils.i(TAG, "file name = " + FileOperateTool.filterSensitiveInfos(fileName));
        return sendOutData(aClient, DataSocketConstant.LOG_FILE_NAME_FLAG,
                aCrypt.packMsgData(CommonUtils.stringToBytes(fileName)));
    }

    /**
     * Streams the file as LOG_START_FLAG frames, packing each read chunk separately with the given
     * crypt tool.
     */
    private void readCryptSend(Uri aUri, MsgCryptTool aCrypt, Socket aClient) {
        byte[] buffer = new byte[DataSocketConstant.MAX_LOG_DATA_BUF_SIZE];
        InputStream in = null;
        long totalLen = 0L;
        final int commandType = DataSocketConstant.LOG_START_FLAG;
        try {
            if (aUri == null) {
                LogUtils.w(TAG, "uri is null");
                return;
            }
            in = FileOperateTool.getInputStream(aUri, DfxCallbackAdapter.getInstance().getContext());
            if (null == in) {
                LogUtils.w(TAG, "stream is null");
                return;
            }
            int len;
            // Reading stops when read returns LOG_DATA_END.
            while ((len = in.read(buffer)) != DataSocketConstant.LOG_DATA_END) {
                // A short read replaces buffer with a trimmed copy so packMsgData gets exactly len
                // bytes. The smaller array stays in use, so later reads are capped at that length.
                // For example, a 1000-byte read sends 1000 bytes, and every later read takes at
                // most 1000.
                if (len < DataSocketConstant.MAX_LOG_DATA_BUF_SIZE) {
                    final byte[] readLog = new byte[len];
                    System.arraycopy(buffer, 0, readLog, 0, len);
                    buffer = readLog;
                }
                final byte[] sendBuffer = aCrypt.packMsgData(buffer);
                // A chunk whose packing returns null is not sent, but its length is still added to
                // totalLen.
                if (sendBuffer != null) {
                    sendOutData(aClient, commandType, sendBuffer);
                }
                totalLen += len;
            }
            LogUtils.i(TAG, SUB_TAG + "send data length = " + totalLen);
        } catch (IOException e) {
            LogUtils.i(TAG, "file not found");
        } finally {
            // Runs on every path once the stream is opened, including when a read throws.
            FileOperateTool.closeInputStreamQuietly(in);
        }
    }

    /**
     * The end marker is four zero bytes packed like any other body. If packing returns null, no
     * end frame is sent.
     */
    private void sendLogEndFlag(Socket aClient, MsgCryptTool aCrypt) {
        final byte[] endFlag = new byte[4];
        final byte[] encryptFlag = aCrypt.packMsgData(endFlag);
        if (null == encryptFlag) {
            return;
        }
        LogUtils.i(TAG, "send end flag");
        sendOutData(aClient, DataSocketConstant.LOG_END_FLAG, encryptFlag);
    }

    // 发送加密后数据
    private boolean sendOutData(Socket aClient, int aCommandType, byte[] aEncryptBody) {
        try {
            final OutputStream out = aClient.getOutputStream();
            out.write(new MsgBody(aCommandType, aEncryptBody).getMsgBody());
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.i(TAG, "send io error");
        }
        return false;
    }

    private boolean isServerOpen() {
        return mServerSocket != null && !mServerSocket.isClosed();
    }

    /**
     * isClosed is checked too because Socket.isConnected stays true after a connected socket is
     * closed.
     */
    private boolean isClientConnecting(Socket aClient) {
        return aClient != null && !aClient.isClosed() && aClient.isConnected();
    }

    /**
     * A failure while closing is only logged, and callers carry on as if the socket were closed.
     */
    private void closeClient(Socket aClient) {
        if (aClient == null) {
            LogUtils.w(TAG, "client is null");
            return;
        }
        try {
            aClient.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "close client error");
        }
    }

    /**
     * 等待client连接
     */
    private void waitClientConnect() {
        // Accepts clients one at a time on the accept thread until accept throws, which
        // closeClients causes by closing the server socket.
        try {
            while (mServerSocket != null) {
                Socket client;
                LogUtils.i(TAG, SUB_TAG + "begin accept");
                client = mServerSocket.accept();
                // Connections from any host other than mClientIp are closed, and accept is called
                // again.
                if (client == null || client.getInetAddress() == null || client.getInetAddress().getHostAddress() == null
                        || !client.getInetAddress().getHostAddress().equals(mClientIp)) {
                    LogUtils.w(TAG, "accept wrong client");
                    closeClient(client);
                    continue;
                }
                // The two clients are told apart only by their remote source port, so the device
                // must connect from the ports it sent through the setters. A later connection from
                // the same port replaces the stored client and gets a new handler thread.
                if (mLogClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "log client success");
                    mHiLogClient = client;
                    // Turns on TCP keepalive so a silent dead peer can eventually make the blocked
                    // read fail.
                    mHiLogClient.setKeepAlive(true);
                    prepareForLog();
                } else if (mEventClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "event client success");
                    mHiEventClient = client;
                    mHiEventClient.setKeepAlive(true);
                    prepareForEvent();
                } else {
                    LogUtils.w(TAG, "illegal client");
                    closeClient(client);
                }
            }
            // Reached only if mServerSocket becomes null. closeClients closes the socket but keeps
            // the reference, so that path ends in the catch instead.
            LogUtils.w(TAG, "server socket is null.");
        } catch (IOException e) {
            // Any accept failure, including one caused by closing the server socket, ends the
            // loop. run then quits the accept thread.
            LogUtils.e(TAG, "accept client error");
        }
    }

    /*
     * 子线程处理【发送】事件
     */
    private void prepareForLog() {
        // Each connection gets a new handler thread running mLogCommandRunnable, which reads the
        // mHiLogClient field set just before this call.
        LogUtils.i(TAG, "prepare for log");
        if (null == mLogCryptTool) {
            mLogCryptTool = new MsgCryptTool(mSessionKey);
        }
        mLogHandler = createHandler(HILOG_HANDLER_NAME);
        if (null != mLogHandler) {
            mLogHandler.post(mLogCommandRunnable);
        }
    }

    private void prepareForEvent() {
        LogUtils.i(TAG, "prepare for event");
        if (null == mEventCryptTool) {
            mEventCryptTool = new MsgCryptTool(mSessionKey);
        }
        mEventHandler = createHandler(HIEVENT_HANDLER_NAME);
        if (null != mEventHandler) {
            mEventHandler.post(mEventCommandRunnable);
        }
    }

    /**
     * closeClients
     */
    public void closeClients() {
        // Closing the sockets makes blocked read and accept calls throw, which ends their loops.
        // The handler references are only dropped; each thread quits its looper once its loop has
        // ended.
        LogUtils.i(TAG, "close clients");
        closeClient(mHiLogClient);
        closeClient(mHiEventClient);
        // Clearing the fields makes any command task that starts later fail isClientConnecting and
        // return.
        mHiLogClient = null;
        mHiEventClient = null;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException ex) {
            LogUtils.e(TAG, "close server io error");
        }
        mAcceptHandler = null;
        mLogHandler = null;
        mEventHandler = null;
    }

    /**
     * release DataSocketMgr
     */
    public static synchronized void release() {
        LogUtils.i(TAG, "release");
        // Closes the sockets of the instance it drops; getInstance here would make a new one,
        // which opens a server.
        if (sInstance != null) {
            sInstance.closeClients();
        }
        // Cleared even when it was already null, so the next getInstance builds a new instance and
        // runs init again.
        sInstance = null;
    }

    /**
     * Posted once from init to the accept handler, so binding, the two port replies and the accept
     * loop all run on that one thread.
     */
    private class SocketServerThread implements Runnable {
        SocketServerThread() {
        }

        @Override
        public void run() {
            // The bind has to come first so that the replies carry the real server port; without
            // one no reply goes out. The replies go out before waitClientConnect blocks on accept.
            createServer();
            if (mServerPort != 0) {
                replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
                replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);
            }
            waitClientConnect();
            // Reached after waitClientConnect returns, which quits the accept thread's looper and
            // ends that thread.
            Looper.myLooper().quitSafely();
        }
    }
}
