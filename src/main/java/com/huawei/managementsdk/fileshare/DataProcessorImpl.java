/*
 * Runs the car side of a two-way file share. For outgoing files it validates a path list,
 * announces the files to the peer, then feeds them one at a time to FileShareDataChannel. For
 * incoming requests it checks the peer's file list, asks the registered FileShareListener for a
 * save path and counts received files until all have arrived. FileShareDataChannel calls back in
 * through DataProcessorListener, while the app answers through mFileShareStatusNotification, which
 * turns user operations into commands to the peer. One running status blocks overlapping transfers
 * until cleanSendData or cleanReceiveData resets it, and a shared timestamp refuses commands
 * issued within 500 ms of each other.
 */
package com.huawei.managementsdk.fileshare;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class DataProcessorImpl implements DataProcessorListener {
    private static final String TAG = "DataProcessorImpl ";

    /**
     * Only an initial capacity for the lists built here; neither list is limited to this many
     * entries.
     */
    private static final int INITIALIZE_SIZE = 5;

    /**
     * 定义一个空状态
     */
    private static final int INVALID_ACTION = -1;

    /**
     * 小于这个等待时间收到的command是无效的
     */
    private static final long NOTIFICATION_INTERVAL = 500;

    /**
     * 文件传输的状态机
     */
    private int mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;

    /**
     * 需要发送的文件
     */
    private LinkedList<FileInfoBean> mSendFileInfoBeans = new LinkedList<>();

    /**
     * 需要接收的文件
     */
    private List<FileInfoBean> mReceiveFileInfoBeans = new ArrayList<>(INITIALIZE_SIZE);

    /**
     * 传输文件总大小
     */
    private long mAllFileSize = 0;

    /**
     * Set from the listener's onCustomSavePath when an incoming request arrives and treated as a
     * directory afterwards: it is created on the first file detail, returned to the data socket
     * and scanned when all files arrive. Neither clean method resets it, so it keeps the previous
     * transfer's value until the next request.
     */
    private String mSaveFilePath;

    /**
     * The single app-facing listener; most callbacks log and return early when it is null, so it
     * must be set before any request is sent or answered.
     */
    private FileShareManager.FileShareListener mFileShareListener;

    /**
     * 保留时间，避免短时间指令交错
     */
    private long mLastTime = 0;

    /**
     * 已经接收的文件
     */
    private int mReceivedCount;

    /**
     * A null argument is ignored and the previous listener stays in place; clearFileShareListener
     * is the way to remove it.
     */
    protected void setFileShareListener(FileShareManager.FileShareListener listener) {
        if (listener == null) {
            LogUtils.w(TAG, "setFileShareListener, listener is null");
            return;
        }

        LogUtils.i(TAG, "set fileShare listener");
        this.mFileShareListener = listener;
    }

    protected void clearFileShareListener() {
        LogUtils.i(TAG, "remove fileShare listener");
        this.mFileShareListener = null;
    }

    public int sendFileShareRequest(List<String> filePathList) {
        int checkConditionRes = checkSendFileCondition(filePathList);
        // Only a positive result from checkSendFileCondition counts as a failure and is returned
        // unchanged.
        if (checkConditionRes > 0) {
            return checkConditionRes;
        }

        long nowTime = System.currentTimeMillis();
        // mLastTime of 0 means no command has been sent yet. Example: last command at 1000 ms and
        // a new request at 1400 ms gives 400 <= 500, so the request is refused as busy; at 1501 ms
        // it passes.
        if (mLastTime != 0 && nowTime - mLastTime <= NOTIFICATION_INTERVAL) {
            LogUtils.w(TAG, "too fast to sendFileShareRequest.");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_BUSY;
        }

        mLastTime = nowTime;
        // The queue is rebuilt from scratch for each request, so entries left from an earlier list
        // are dropped.
        mSendFileInfoBeans.clear();
        for (String path : filePathList) {
            // 生成文件信息文件
            FileInfoBean fileInfoBean = FileInfoBean.generateFromFile(new File(path));
            // A path that generateFromFile cannot describe is skipped silently rather than failing
            // the whole request.
            if (fileInfoBean == null) {
                continue;
            }

            // One unsupported file type rejects the whole request, even when other files in the
            // list are valid.
            if (fileInfoBean.getFileType() < 0) {
                LogUtils.i(TAG, "sendFileShareRequest has invalid file type");
                return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_FILE_NOT_SUPPORT;
            }

            mSendFileInfoBeans.add(fileInfoBean);
        }

        // Example: files of 3 000 and 0 bytes give 3 000. If every path was skipped, the sum is 0
        // and the request fails with the size-limit code. The upper bound is exclusive.
        long totalSize = mSendFileInfoBeans.stream().mapToLong(FileInfoBean::getFileSize).sum();
        mAllFileSize = totalSize;
        // 检查发送文件总大小
        if (totalSize <= 0 || totalSize >= FileShareConstant.MAX_TRANS_SIZE) {
            LogUtils.w(TAG, "send file total size invalid");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_FILE_SIZE_LIMIT;
        }

        if (mFileShareListener == null) {
            LogUtils.w(TAG, "FileShareListener is null");
            return FileShareConstant.ERROR_CODE_NOT_REGISTER_LISTENER;
        }

        // The notification is handed over before the command goes out, so the app can already
        // cancel while the peer decides.
        mFileShareListener.obtainFileShareNotificationInstance(mFileShareStatusNotification);

        // The whole queue goes to the peer as one JSON array on the control channel. Nothing is
        // polled from the queue until the peer accepts in onPeerDeviceAcceptRequest.
        FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_CAR_SEND_FILE_REQUEST,
                JSONObject.toJSONString(mSendFileInfoBeans));
        // SENDING is set only after the command is issued and stays until cleanSendData runs on
        // reject, cancel or completion.
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_SENDING;
        return FileShareConstant.REQUEST_SUCCESS;
    }

    private int checkSendFileCondition(List<String> filePathList) {
        // The order of these checks decides which code a caller sees when several apply. For
        // example, an empty list while disconnected returns the argument error.
        if (CommonUtils.isListEmpty(filePathList)) {
            LogUtils.w(TAG, "sendFileShareRequest argument error");
            return FileShareConstant.ERROR_CODE_REQUEST_ARGUMENT_ERROR;
        }

        if (filePathList.size() > FileShareConstant.MAX_TRANS_COUNT) {
            LogUtils.w(TAG, "sendFileShareRequest the number exceeds the upper limit.");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_FILE_NUMBER_LIMIT;
        }

        if (ConnectionController.getInstance().getCurrentLinkDevice() == null) {
            LogUtils.w(TAG, "sendFileShareRequest currentLink device is null");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_HICAR_DISCONNECT;
        }

        if (!FileShareManager.getInstance().isPhoneSupport()) {
            LogUtils.w(TAG, "sendFileShareRequest phone not support file channel");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_PHONE_NOT_SUPPORT;
        }

        // Any non-idle state blocks a new send, whether the car is sending or receiving.
        if (mFileShareRunningStatus != FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE) {
            LogUtils.w(TAG, "sendFileShareRequest is busy now");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_BUSY;
        }
        return FileShareConstant.REQUEST_SUCCESS;
    }

    /**
     * 通知传输状态到手机
     */
    private final FileShareStatusNotification mFileShareStatusNotification = status -> {
        // Given to the app through obtainFileShareNotificationInstance. It maps a user operation
        // to a command for the peer and returns a status code. The link, phone-support and
        // listener checks run before the throttle.
        if (ConnectionController.getInstance().getCurrentLinkDevice() == null) {
            LogUtils.w(TAG, "notifyStatusToPhone currentLink device is null");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_HICAR_DISCONNECT;
        }

        if (!FileShareManager.getInstance().isPhoneSupport()) {
            LogUtils.w(TAG, "notifyStatusToPhone phone not support file channel");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_PHONE_NOT_SUPPORT;
        }

        if (mFileShareListener == null) {
            LogUtils.w(TAG, "notifyStatusToPhone fileShareListener is null");
            return FileShareConstant.ERROR_CODE_NOT_REGISTER_LISTENER;
        }

        long nowTime = System.currentTimeMillis();
        // Shares mLastTime with sendFileShareRequest, so a user answer within 500 ms of the last
        // request or command is refused as busy and nothing is sent.
        if (mLastTime != 0 && nowTime - mLastTime <= NOTIFICATION_INTERVAL) {
            LogUtils.w(TAG, "too fast to send command.");
            return FileShareConstant.ERROR_CODE_REQUEST_FAILURE_BUSY;
        }
        LogUtils.i(TAG, "FileShareStatusNotification status : " + status);
        // Any status not matched below keeps INVALID_ACTION.
        int action = INVALID_ACTION;
        switch (status) {
            case FileShareConstant.USER_OPERATION_ACCEPT:
                // 接收文件
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_ACCEPT;
                break;
            case FileShareConstant.USER_OPERATION_LOW_STORAGE_REJECT:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_LOW_STORAGE_REJECT;
                break;
            case FileShareConstant.USER_OPERATION_REJECT:
                action = FileShareConstant.ACTION_PHONE_TO_CAR_REQUEST_USER_REJECT;
                break;
            case FileShareConstant.USER_OPERATION_SEND_CANCEL:
                // 取消发送
                FileShareDataChannel.getInstance().cancelTransferFile();
                cleanSendData();
                action = FileShareConstant.ACTION_CAR_SEND_CANCEL;
                notifyStatusToHmi(action);
                break;
            case FileShareConstant.USER_OPERATION_RECEIVE_CANCEL:
                // 取消接收
                FileShareDataChannel.getInstance().cancelTransferFile();
                cleanReceiveData();
                action = FileShareConstant.ACTION_PHONE_TO_CAR_CANCEL_RECEIVE;
                notifyStatusToHmi(FileShareConstant.ACTION_PHONE_TO_CAR_CANCEL_RECEIVE);
                break;
            default:
                break;
        }

        // The timestamp moves only when a command actually goes out, so refused calls do not
        // extend the busy window.
        mLastTime = nowTime;
        LogUtils.i(TAG, "FileShareStatusNotification action : " + action);
        // Accept and reject change no local state here. Receiving state was already set when the
        // request arrived.
        FileShareDataChannel.getInstance().sendCmd(action, "");
        return FileShareConstant.REQUEST_SUCCESS;
    };

    @Override
    public String onCustomSavePath() {
        // Returns null if no incoming request has set a path yet.
        return mSaveFilePath;
    }

    @Override
    public void onReceivePeerDeviceRequest(String contentJson) {
        // The whole request is dropped without a reply if the content is empty, the list is empty,
        // or any entry is null or not a plain file name.
        if (TextUtils.isEmpty(contentJson)) {
            LogUtils.w(TAG, "onReceivePeerDeviceRequest content is null");
            return;
        }

        LogUtils.i(TAG, "phone send file list request");

        List<FileInfoBean> fileInfoBeans = JSONObject.parseArray(contentJson).toJavaList(FileInfoBean.class);
        if (CommonUtils.isListEmpty(fileInfoBeans)) {
            LogUtils.w(TAG, "onReceivePeerDeviceRequest file list is empty");
            return;
        }

        // Example: "a.jpg" passes, while "dir/a.jpg" or ".." rejects the list, so no received file
        // can be placed outside the save directory.
        if (!fileInfoBeans.stream().allMatch(bean -> bean != null && isPlainFileName(bean.getFileName()))) {
            LogUtils.w(TAG, "onReceivePeerDeviceRequest file list has invalid file name");
            return;
        }

        // Kept for getTotalFileSize, which the data socket queries through FileShareDataChannel.
        mAllFileSize = fileInfoBeans.stream().mapToLong(FileInfoBean::getFileSize).sum();
        LogUtils.w(TAG, "send file total : " + mAllFileSize);
        mReceiveFileInfoBeans.clear();
        mReceiveFileInfoBeans.addAll(fileInfoBeans);

        List<String> saveFilePath = new ArrayList<>(INITIALIZE_SIZE);
        // One candidate path per file is offered under the app cache directory. Example: cache
        // "/c" with "a.jpg" and "b.mp4" gives ["/c/a.jpg", "/c/b.mp4"]. The listener answers with
        // one path that is used as the directory for every file.
        String cacheDir = CommonUtils.getInnerAppCache(DfxCallbackAdapter.getInstance().getContext()) + File.separator;
        mReceiveFileInfoBeans.forEach(fileInfoBean -> saveFilePath.add(cacheDir + fileInfoBean.getFileName()));

        // Without a listener the list is stored but the status stays unchanged and the app is
        // never asked.
        if (mFileShareListener == null) {
            LogUtils.w(TAG, "FileShareListener is null");
            return;
        }

        mFileShareListener.obtainFileShareNotificationInstance(mFileShareStatusNotification);

        mSaveFilePath = mFileShareListener.onCustomSavePath(saveFilePath);
        mFileShareListener.onReceiveFileShareRequest(mReceiveFileInfoBeans);
        // RECEIVING is set after the app has been told, and it blocks outgoing requests until
        // cleanReceiveData runs.
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_RECEIVING;
    }

    @Override
    public void onPeerDeviceRequestTimeout() {
        LogUtils.i(TAG, "phone send file request timeout");
        // Only forwards the timeout to the app; the running status is not reset here.
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_REQUEST_TIME_OUT);
    }

    @Override
    public void onReceivePeerDeviceFileDetail(FileInfoBean fileInfoBean) {
        if (fileInfoBean == null) {
            return;
        }

        LogUtils.i(TAG, "onReceivePeerDeviceFileDetail fileName : " + fileInfoBean.getFileName()
                + " , file size : " + fileInfoBean.getFileSize());

        // The directory is created only when missing, and a failed mkdirs is just logged.
        if (TextUtils.isEmpty(mSaveFilePath)) {
            LogUtils.w(TAG, "mSaveFilePath is null");
            return;
        }

        File saveFileDir = new File(mSaveFilePath);
        if (!saveFileDir.exists()) {
            boolean isSuccess = saveFileDir.mkdirs();
            LogUtils.i(TAG, "mkdirs success: " + isSuccess);
        }
    }

    @Override
    public void onReceivePeerDeviceSendStart() {
        LogUtils.i(TAG, "phone send file start");
        // The cancel flag is cleared before the app hears of the start, so a cancel from an
        // earlier transfer does not block this one.
        FileShareDataChannel.getInstance().resetCancelState();
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_SEND_START);
    }

    @Override
    public void onReceivePeerDeviceSendSuccess() {
        LogUtils.i(TAG, "phone send all file success");
        // phone 发送成功后，通知 HMI文件接收完成
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_SEND_FILE_SUCCESS);
    }

    @Override
    public void onReceivePeerDeviceSendCancel() {
        LogUtils.i(TAG, "phone send file cancel");
        // State is reset before the app is told, so a new request is accepted by the time it
        // reacts.
        cleanReceiveData();
        notifyStatusToHmi(FileShareConstant.ACTION_PHONE_SEND_CANCEL);
    }

    @Override
    public void onReceiveSingFileSuccess(FileInfoBean fileInfoBean, String saveFilePath) {
        // A mismatched size only deletes the file; the file is still counted toward completion.
        // Example: declared 1024 bytes, 1000 on disk, so the file is deleted and mReceivedCount
        // still increments.
        if (fileInfoBean == null || TextUtils.isEmpty(saveFilePath)) {
            return;
        }

        String fileName = fileInfoBean.getFileName();
        LogUtils.i(TAG, "car receive file success : " + fileName);

        File file = new File(saveFilePath, fileName);
        // 检查接收文件大小
        if (isPlainFileName(fileName) && file.exists() && file.length() != fileInfoBean.getFileSize()) {
            LogUtils.w(TAG, "current receive file is broken, delete it : " + file.delete());
        }

        mReceivedCount++;
        // Example: with three announced files, the third success triggers completion. The steps
        // run in order: tell the peer, stop the data channel, scan the save directory, then reset
        // the count and list.
        if (mReceivedCount >= mReceiveFileInfoBeans.size()) {
            // 向手机发送文件全部接收完毕的指令
            FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_PHONE_SEND_FILE_SUCCESS, "");
            FileShareDataChannel.getInstance().cancelTransferFile();
            notifyLocalResources();
            cleanReceiveData();
        }
    }

    /**
     * 通知媒体库扫描接收文件的保存路径
     */
    private void notifyLocalResources() {
        // Scans the save directory path as given. The completion callback only logs.
        Context context = DfxCallbackAdapter.getInstance().getContext();
        if (context == null) {
            LogUtils.w(TAG, "management context is null");
            return;
        }

        MediaScannerConnection.scanFile(context, new String[] {mSaveFilePath}, null,
                (path, uri) -> LogUtils.i(TAG, "onScanCompleted: " + path));
    }

    @Override
    public void onPeerDeviceAcceptRequest() {
        // First the app is told and the peer gets the start command. Then the cancel flag is
        // cleared so sendFile is not refused, and only the first queued file is sent; each later
        // file waits for onSendSingleFileCompleted.
        notifyStatusToHmi(FileShareConstant.ACTION_CAR_TO_PHONE_REQUEST_ACCEPT);
        FileShareDataChannel.getInstance().sendCmd(FileShareConstant.ACTION_CAR_SEND_START, "");
        FileShareDataChannel.getInstance().resetCancelState();
        pollSendFileInfo();
    }

    @Override
    public void onPeerDeviceRejectRequest(int status) {
        LogUtils.i(TAG, "phone reject send file request : " + status);
        // The peer's reject code is passed to the app unchanged as the status, so the app can tell
        // the reasons apart.
        cleanSendData();
        notifyStatusToHmi(status);
    }

    @Override
    public void onPeerDeviceCancelReceive(int status) {
        LogUtils.i(TAG, "phone cancel receive file");
        cleanSendData();
        notifyStatusToHmi(status);
    }

    @Override
    public void onSendSingleFileCompleted() {
        LogUtils.i(TAG, "car send one file completed, send next file");
        // With an empty queue pollSendFileInfo sends nothing. The transfer finishes only when the
        // peer's completion command reaches onSendAllFileCompleted.
        pollSendFileInfo();
    }

    @Override
    public void onSendAllFileCompleted() {
        LogUtils.i(TAG, "car send all file completed");
        cleanSendData();
        notifyStatusToHmi(FileShareConstant.ACTION_CAR_SEND_FILE_SUCCESS);
    }

    @Override
    public void onSpeedUpdate(long speed) {
        // Zero or negative speeds are dropped.
        if (speed <= 0) {
            return;
        }

        if (mFileShareListener == null) {
            LogUtils.w(TAG, "onSpeedUpdate fileShareListener is null");
            return;
        }

        mFileShareListener.onTransmissionSpeedUpdate(speed);
    }

    @Override
    public void onProgressUpdate(int progress) {
        // Negative progress is dropped; 0 is forwarded.
        if (progress < 0) {
            return;
        }

        if (mFileShareListener == null) {
            LogUtils.w(TAG, "onProgressUpdate fileShareListener is null");
            return;
        }

        mFileShareListener.onTransmissionProgressUpdate(progress);
    }

    @Override
    public long getTotalFileSize() {
        // Holds whichever total was set last, from an outgoing or an incoming list.
        return mAllFileSize;
    }

    @Override
    public FileInfoBean getSendFileInfo(String fileName) {
        // Searches the incoming list, not the outgoing queue. When names repeat, any matching
        // entry may be returned, and null when none matches.
        return mReceiveFileInfoBeans.stream()
                .filter(fileInfoBean -> fileInfoBean.getFileName().equals(fileName))
                .findAny()
                .orElse(null);
    }

    private void pollSendFileInfo() {
        // pollFirst removes the head, so each file is sent once; an empty queue gives null.
        FileInfoBean nextFileInfoBean = mSendFileInfoBeans.pollFirst();
        if (nextFileInfoBean == null) {
            return;
        }

        FileShareDataChannel.getInstance().sendFile(nextFileInfoBean.getFilePath());
    }

    private static boolean isPlainFileName(String fileName) {
        // Example: "a.txt" is true; "dir/a.txt" has the name "a.txt", which differs, so it is
        // false; "", "." and ".." are false.
        return !TextUtils.isEmpty(fileName) && fileName.equals(new File(fileName).getName())
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    private void notifyStatusToHmi(int fileTransitStatus) {
        // Negative codes such as INVALID_ACTION never reach the app.
        if (fileTransitStatus < 0) {
            LogUtils.e(TAG, "unKnow status");
            return;
        }

        if (mFileShareListener == null) {
            LogUtils.w(TAG, "notifyStatusToHmi fileShareListener is null");
            return;
        }

        mFileShareListener.onTransmissionStatusUpdate(fileTransitStatus);
    }

    private void cleanReceiveData() {
        LogUtils.i(TAG, "cleanReceiveData");
        // Clears only receive-side data but resets the shared status to idle whichever direction
        // set it. mSaveFilePath and mAllFileSize are left as they are.
        if (mReceiveFileInfoBeans != null) {
            mReceiveFileInfoBeans.clear();
        }

        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;
        mReceivedCount = 0;
    }

    private void cleanSendData() {
        LogUtils.i(TAG, "cleanSendData");
        if (mSendFileInfoBeans != null) {
            mSendFileInfoBeans.clear();
        }

        // Resets the shared status like cleanReceiveData; the counter and incoming list are
        // untouched.
        mFileShareRunningStatus = FileShareConstant.FILE_SHARE_RUNNING_STATUS_IDLE;
    }
}
