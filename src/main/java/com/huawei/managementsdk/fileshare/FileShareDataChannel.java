/*
 * A singleton, built on the first getInstance call, that owns one control socket for commands and
 * one data socket for file contents. It routes traffic between them and a DataProcessorListener.
 * Outgoing calls forward to the sockets after null and state checks, while two inner listeners
 * turn incoming commands and transfer events into processor callbacks. release destroys both
 * sockets and drops the instance, so the next getInstance builds a fresh pair that must be
 * connected again. Until setDataProcessorListener is called, incoming events are dropped and
 * queries return null or 0.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

/**
 * 文件分享的控制通道与数据通道
 */
public class FileShareDataChannel implements FileShareOperator {
    private static final String TAG = "FileShareDataChannel ";

    /**
     * 单例
     */
    private static volatile FileShareDataChannel sInstance;

    /**
     * 控制通道
     */
    private ControlNioSocket mControlSocket;

    /**
     * 数据通道
     */
    private DataNioSocket mDataSocket;

    /**
     * 数据处理器，处理连接库与DataProcessor交互
     */
    private DataProcessorListener mDataProcessorListener;

    /**
     * 私有构造
     */
    private FileShareDataChannel() {
        // The string arguments are passed as given. Each socket gets its own inner listener, and
        // both listeners reach this instance's mDataProcessorListener.
        mControlSocket = new ControlNioSocket("7");
        mControlSocket.setControlListener(new DataChannelControlListener());
        mDataSocket = new DataNioSocket("8");
        mDataSocket.setFileTransferListener(new DataChannelTransferListener());
    }

    /**
     * 获取对象
     *
     * @return FileShareDataChannel
     */
    public static FileShareDataChannel getInstance() {
        // Double-checked locking: the volatile field lets other threads see a fully built instance
        // without taking the lock after the first call.
        if (sInstance == null) {
            synchronized (FileShareDataChannel.class) {
                if (sInstance == null) {
                    sInstance = new FileShareDataChannel();
                }
            }
        }
        return sInstance;
    }

    /**
     * 发送文件
     *
     * @param filePath 源文件路径
     */
    @Override
    public void sendFile(final String filePath) {
        // The file is refused without an error for an empty path, a released socket or a cancelled
        // socket. DataProcessorImpl calls resetCancelState before a transfer starts so this check
        // does not block it.
        if (TextUtils.isEmpty(filePath)) {
            LogUtils.w(TAG, "invalid file path");
            return;
        }

        if (mDataSocket == null) {
            LogUtils.w(TAG, "mDataSocket is null");
            return;
        }

        if (mDataSocket.isCanceled()) {
            LogUtils.w(TAG, "is canceled, can not send file");
            return;
        }

        mDataSocket.sendFile(filePath);
    }

    /**
     * 取消文件传输
     */
    @Override
    public void cancelTransferFile() {
        // Becomes a no-op after release.
        if (mDataSocket == null) {
            return;
        }

        mDataSocket.cancelTransferFile();
    }

    /**
     * 发送文件传输控制指令控制指令
     *
     * @param cmd     命令码
     * @param content 内容
     */
    @Override
    public void sendCmd(final int cmd, final String content) {
        // Commands are dropped silently after release.
        if (mControlSocket == null) {
            return;
        }

        mControlSocket.sendCmd(cmd, content);
    }

    /**
     * 重置数据通道的取消状态
     */
    public void resetCancelState() {
        if (mDataSocket == null) {
            return;
        }

        mDataSocket.resetCancelState();
    }

    /**
     * 连接指定 NioSocketServer
     */
    public void connectControlSocketServer(final String portCmd) {
        // An empty port string or a released socket makes the call do nothing.
        if (mControlSocket == null || TextUtils.isEmpty(portCmd)) {
            return;
        }

        LogUtils.i(TAG, "connect control socket server: " + portCmd);
        mControlSocket.connectServer(portCmd);
    }

    /**
     * 连接指定 NioSocketServer
     */
    public void connectDataSocketServer(final String portCmd) {
        if (mDataSocket == null || TextUtils.isEmpty(portCmd)) {
            return;
        }

        LogUtils.i(TAG, "connect data socket server: " + portCmd);
        mDataSocket.connectServer(portCmd);
    }

    /**
     * 设置数据处理监听器
     *
     * @param dataProcessorListener 数据处理监听器
     */
    protected void setDataProcessorListener(final DataProcessorListener dataProcessorListener) {
        // No null check: passing null stops all routing to a processor.
        mDataProcessorListener = dataProcessorListener;
    }

    /**
     * 释放资源
     */
    public static synchronized void release() {
        // Synchronized on the class, the same lock getInstance uses when creating the instance.
        // The sockets are destroyed before the reference is dropped.
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    /**
     * Nulling the fields turns later calls on a stale reference into no-ops instead of using
     * destroyed sockets.
     */
    private void destroy() {
        LogUtils.i(TAG, "destroy");
        if (mDataSocket != null) {
            mDataSocket.destroy();
            mDataSocket = null;
        }

        if (mControlSocket != null) {
            mControlSocket.destroy();
            mControlSocket = null;
        }
    }

    private class DataChannelControlListener implements ControlNioSocket.ControlListener {
        @Override
        public void onCmdReceive(int cmd, String content) {
            LogUtils.i(TAG, "onCmdReceive: " + cmd + ", " + content);
            // Every command is dropped while no processor is set, including completion and cancel
            // commands.
            if (mDataProcessorListener == null) {
                LogUtils.w(TAG, "onCmdReceive mDataProcessorListener is null");
                return;
            }

            switch (cmd) {
                // 101: PHONE 发起文件发送请求
                case FileShareConstant.ACTION_PHONE_SEND_FILE_REQUEST:
                    mDataProcessorListener.onReceivePeerDeviceRequest(content);
                    break;
                // 105: 请求超时
                case FileShareConstant.ACTION_PHONE_REQUEST_TIME_OUT:
                    mDataProcessorListener.onPeerDeviceRequestTimeout();
                    break;
                // 106: 发送开始
                case FileShareConstant.ACTION_PHONE_SEND_START:
                    mDataProcessorListener.onReceivePeerDeviceSendStart();
                    break;
                // 111: PHONE 发送成功
                case FileShareConstant.ACTION_PHONE_SEND_FILE_SUCCESS:
                    mDataProcessorListener.onReceivePeerDeviceSendSuccess();
                    break;
                // 107: PHONE 取消发送
                case FileShareConstant.ACTION_PHONE_SEND_CANCEL:
                    // The processor resets its state before the data transfer is cancelled.
                    mDataProcessorListener.onReceivePeerDeviceSendCancel();
                    cancelTransferFile();
                    break;

                /* CAR 发送文件流程 */

                // 202: PHONE 接受文件请求
                case FileShareConstant.ACTION_CAR_TO_PHONE_REQUEST_ACCEPT:
                    mDataProcessorListener.onPeerDeviceAcceptRequest();
                    break;
                // 203: accept rejected, normal reason.
                case FileShareConstant.ACTION_CAR_TO_PHONE_LOW_STORAGE_REJECT:
                // 204: accept rejected, BUSY reason
                case FileShareConstant.ACTION_CAR_TO_PHONE_USER_REJECT:
                    // 对不同拒绝原因不做区分
                    mDataProcessorListener.onPeerDeviceRejectRequest(cmd);
                    break;
                // 208: PHONE 取消接收
                case FileShareConstant.ACTION_CAR_TO_PHONE_CANCEL_RECEIVE:
                    mDataProcessorListener.onPeerDeviceCancelReceive(cmd);
                    cancelTransferFile();
                    break;
                // 211: 发送完毕
                case FileShareConstant.ACTION_CAR_SEND_FILE_SUCCESS:
                    // The data transfer is stopped and the socket switched back to default mode
                    // before the processor clears its queue and tells the app.
                    cancelTransferFile();
                    // release() on another thread may clear the field meanwhile
                    DataNioSocket dataSocket = mDataSocket;
                    if (dataSocket != null) {
                        dataSocket.switchDefaultMode();
                    }
                    mDataProcessorListener.onSendAllFileCompleted();
                    break;
                default:
                    break;
            }
        }
    }

    private class DataChannelTransferListener implements FileTransferListener {
        @Override
        public String onCustomSavePath(final FileInfoBean fileInfoBean, final String saveDir) {
            LogUtils.i(TAG, "onCustomSavePath");
            if (mDataProcessorListener != null) {
                return mDataProcessorListener.onCustomSavePath();
            }
            return null;
        }

        /**
         * 传输速度更新
         *
         * @param speed 传输速度
         */
        @Override
        public void onSpeedUpdate(final long speed) {
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onSpeedUpdate(speed);
            }
        }

        /**
         * 传输进度更新
         *
         * @param progress 传输进度
         */
        @Override
        public void onProgressUpdate(final int progress) {
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onProgressUpdate(progress);
            }
        }

        @Override
        public void onSendCompleted(final FileInfoBean fileInfoBean) {
            // Each completed outgoing file makes the processor send the next queued one.
            LogUtils.i(TAG, "onSendCompleted: " + fileInfoBean.getFileName());
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onSendSingleFileCompleted();
            }
        }

        @Override
        public void onReceiveBegin(final FileInfoBean fileInfoBean) {
            LogUtils.i(TAG, "phone send file detail");
            // For a cancelled transfer the file detail is not forwarded, so the save directory is
            // not created.
            if (mDataSocket.isCanceled()) {
                return;
            }

            if (mDataProcessorListener != null) {
                mDataProcessorListener.onReceivePeerDeviceFileDetail(fileInfoBean);
            }
        }

        @Override
        public void onReceiveCompleted(final FileInfoBean fileInfoBean, final String filePath) {
            LogUtils.i(TAG, "onReceiveCompleted");
            // Passes on the path chosen by the data socket, which the processor uses to locate and
            // size-check the file.
            if (mDataProcessorListener != null) {
                mDataProcessorListener.onReceiveSingFileSuccess(fileInfoBean, filePath);
            }
        }

        @Override
        public long getFileTotalSize() {
            // Returns the processor's last stored total, or 0 without a processor.
            if (mDataProcessorListener != null) {
                return mDataProcessorListener.getTotalFileSize();
            }
            return 0;
        }

        @Override
        public FileInfoBean getSendFileInfo(final String fileName) {
            // Returns null when no processor is set, and otherwise the processor's lookup in its
            // incoming list.
            if (mDataProcessorListener != null) {
                return mDataProcessorListener.getSendFileInfo(fileName);
            }
            return null;
        }
    }
}
