/*
 * Acts as the car-side entry point for sharing files with the connected phone, as a single
 * instance created on first use. The constructor creates one DataProcessorImpl and registers it as
 * the data processor of the FileShareDataChannel singleton, so share requests and listener changes
 * made here go to the same processor the channel uses. sendSupportInfo sends a small JSON command
 * to the phone through ConnectionController. The phone-support flag is plain state that callers
 * set and read. release tears down the channel first, then clears the listener and drops the
 * instance, so the next getInstance call builds a new processor and registers it again.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;

import java.nio.charset.Charset;
import java.util.List;

/**
 * 文件分享：车机到手机传文件管理类
 *
 */
public class FileShareManager {
    private static final String TAG = "FileShareManager ";
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built manager; release
     * also writes it under the same class lock.
     */
    private static volatile FileShareManager sInstance = null;
    private DataProcessorImpl mDataProcessor;
    /**
     * Starts false and changes only through setPhoneSupport.
     */
    private boolean mIsPhoneSupport = false;

    private FileShareManager() {
        mDataProcessor = new DataProcessorImpl();
        // Registration happens once per manager instance, so a manager created after release hands
        // its new processor to the channel.
        FileShareDataChannel.getInstance().setDataProcessorListener(mDataProcessor);
    }

    /**
     * 获取FileShareManager的实例
     *
     * @return FileShareManager的实例
     */
    public static FileShareManager getInstance() {
        // The first check skips the lock once the instance exists; the second, made under the
        // lock, stops two racing threads from each building a manager.
        if (sInstance == null) {
            synchronized (FileShareManager.class) {
                if (sInstance == null) {
                    sInstance = new FileShareManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 向手机发是否支持文件分享标识
     */
    public void sendSupportInfo() {
        JSONObject supportJson = new JSONObject();
        try {
            supportJson.put(ManagementConstant.CMD_ID, "9");
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendSupportInfo JSONException");
        }
        String supportJsonStr = supportJson.toString();
        if (!TextUtils.isEmpty(supportJsonStr)) {
            LogUtils.i(TAG, "send support info to remote device");
            // The command goes out under the hardware-manager data type, encoded with the
            // DEFAULT_FORMAT charset.
            ConnectionController.getInstance()
                    .sendDataToDevice(ManagementConstant.DATA_TYPE_HARDWARE_MANAGER,
                            supportJsonStr.getBytes(Charset.forName(ManagementConstant.DEFAULT_FORMAT)));
        }
    }

    /**
     * 发起文件分享请求，含传输图片的缩略图
     *
     * @param imageFilePathList 所有要传输图片列表
     * @return 请求结果 0表示成功，非0参照{@link com.huawei.managementsdk.fileshare.constant.FileShareConstant} 定义的异常
     */
    public int sendFileShareRequest(List<String> imageFilePathList) {
        // The processor's code is returned unchanged: 0 for success, otherwise a FileShareConstant
        // error code.
        return mDataProcessor.sendFileShareRequest(imageFilePathList);
    }

    /**
     * 注册文件分享接收回调
     *
     * @param fileShareListener 文件分享接收回调
     */
    public void registerFileShareListener(FileShareListener fileShareListener) {
        // A null listener is ignored and any earlier listener stays registered;
        // unregisterFileShareListener is the way to clear it.
        if (fileShareListener == null) {
            LogUtils.w(TAG, "registerCallback, listener is null");
            return;
        }
        LogUtils.i(TAG, "register fileShare listener");
        mDataProcessor.setFileShareListener(fileShareListener);
    }

    /**
     * 解注册接收回调
     */
    public void unregisterFileShareListener() {
        mDataProcessor.clearFileShareListener();
    }

    /**
     * 判断连接手机是否支持文件分享功能
     *
     * @return 为true说明支持，否则为false
     */
    public boolean isPhoneSupport() {
        return mIsPhoneSupport;
    }

    /**
     * 更新是否支持文件分享标识
     *
     * @param isPhoneSupport 是否支持文件分享功能
     */
    public void setPhoneSupport(boolean isPhoneSupport) {
        LogUtils.i(TAG, "setPhoneSupport : " + isPhoneSupport);
        mIsPhoneSupport = isPhoneSupport;
    }

    /**
     * 释放资源
     */
    public synchronized static void release() {
        // Static and synchronized on the class, the same monitor getInstance locks on. The channel
        // is released even when no manager exists yet.
        LogUtils.i(TAG, "release resources");
        FileShareDataChannel.release();
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    private void destroy() {
        LogUtils.i(TAG, "destroy");
        // Only the listener is cleared here; the support flag is dropped along with the instance.
        unregisterFileShareListener();
    }

    /**
     * 文件分享类的回调
     *
     */
    public interface FileShareListener {
        /**
         * 收到文件分享请求申请，由调用者确认是否接收
         *
         * @param fileInfoBeanList 准备传输的文件信息列表
         */
        void onReceiveFileShareRequest(List<FileInfoBean> fileInfoBeanList);

        /**
         * 获取文件分享传输状态通知接口实例
         *
         * @param statusNotification 文件分享传输状态通知接口
         */
        void obtainFileShareNotificationInstance(FileShareStatusNotification statusNotification);

        /**
         * 传输进度百分比通知
         *
         * @param progress 进度百分比
         */
        void onTransmissionProgressUpdate(int progress);

        /**
         * 传输速度通知
         *
         * @param transSpeed 传输速度
         */
        void onTransmissionSpeedUpdate(long transSpeed);

        /**
         * 传输状态通知，详见FileShareConstant
         *
         * @param status 传输状态
         */
        void onTransmissionStatusUpdate(int status);

        /**
         * 要求调用者设置传输文件的保存路径
         *
         * @param fileTransInfoInApp 要传输的文件信息列表
         * @return 调用者设置的自定义保存路径
         */
        String onCustomSavePath(List<String> fileTransInfoInApp);
    }
}
