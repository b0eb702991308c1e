/*
 * Sends and receives single files over the connected socket channel held by the base class.
 * sendFile queues a path and switches to write mode; the base class then calls onWrite, which
 * writes the file name as a string and streams the bytes with FileChannel.transferTo. onRead reads
 * a name string, has the listener turn it into file info, picks a target in the download folder or
 * a folder the listener chooses, and pulls exactly the announced size with transferFrom. The byte
 * counters are shared between the I/O thread and a background HandlerThread that reports
 * percentage and speed to the listener about once a second. Batch totals are set to zero only in
 * resetCalculatedNum, so the status thread keeps running across files until the batch total is
 * reached.
 */
package com.huawei.managementsdk.fileshare;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.fileshare.constant.FileShareConstant;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * send or receive the file
 *
 */
class DataNioSocket extends BaseNioSocket {

    private static final String TAG = "DataNioSocket ";

    private static final String STATUS_UPDATE_THREAD_NAME = "StatusUpdateHandlerThread";

    private static final int MSG_UPDATE_STATUS = 1;

    /**
     * Delay in milliseconds between status messages, used both for the first tick and for each
     * rescheduled one.
     */
    private static final int PERIOD = 1000;

    private FileTransferListener mFileTransferListener;

    /**
     * Atomic because cancelTransferFile sets it from another thread while the transfer loops poll
     * it; it stays set until resetCancelState or destroy.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    private Handler mHandler;

    private HandlerThread mStatusUpdateThread;

    /**
     * Time of the previous status tick; 0 means no tick yet, so the first tick reports no speed.
     */
    private long mLastTime = 0L;

    /**
     * Bytes of the current file only, also used as the channel position for transferTo,
     * transferFrom and the one-byte write.
     */
    private long mTransferred = 0L;

    /**
     * Batch total at the previous tick; the difference to the current total is the amount moved
     * during one period.
     */
    private long mLastTransferred = 0L;

    /**
     * Total bytes of the whole batch as given by the listener; 0 means unknown, which disables
     * percentages and the keep-alive check in closeStatusUpdateThread.
     */
    private long mAllFileSize = 0L;

    /**
     * Bytes moved across all files of the batch; unlike mTransferred it is not cleared per file.
     */
    private long mTransferredTotalSize = 0L;

    public DataNioSocket(String portCmdId) {
        super(portCmdId);
    }

    @Override
    protected void onRead(SelectionKey nioKey) {
        handleReceiveFile();
    }

    @Override
    protected void onWrite(SelectionKey nioKey, String filePath) {
        handleSendFile(filePath);
    }

    /**
     * send the file
     *
     * @param filePath path of the file to send
     */
    public void sendFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            LogUtils.w(TAG, "invalid file path");
            return;
        }
        LogUtils.i(TAG, "send file");
        // Order matters: the path is queued before write mode is entered, and read switching is
        // then blocked so the base class does not flip back to reading mid-batch;
        // switchDefaultMode or cancelTransferFile re-enable it.
        notifyServerInit();
        addWriteMessage(filePath);
        switchToWriteMode();
        setCanSwitchToReadMode(false);
    }

    /**
     * send the file to the selected device
     *
     * @param filePath path of the file to send
     */
    private void handleSendFile(String filePath) {
        if (TextUtils.isEmpty(filePath) || mSocketChannel == null || !mSocketChannel.isConnected()) {
            return;
        }

        LogUtils.i(TAG, "handleSendFile enter");
        mTransferred = 0L;
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        try {
            File file = new File(filePath);
            FileInfoBean fileInfoBean = FileInfoBean.generateFromFile(file);
            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();
            if (mFileTransferListener != null) {
                // The batch total is read before any byte moves, so every percentage refers to the
                // whole batch rather than this file.
                mAllFileSize = mFileTransferListener.getFileTotalSize();
            }
            // Only the name goes ahead of the bytes; the receiver reads it in
            // handleReceiveFileInfo and must learn the size through its listener's
            // getSendFileInfo.
            handleSendFileInfo(fileInfoBean.getFileName());
            // For the second and later files of a batch the thread from the first file is still
            // running, so this call only logs and returns.
            startStatusUpdateThread();

            LogUtils.w(TAG, "handleSendFile  isCanceled : " + mIsCanceled.get());
            while (mTransferred < fileChannel.size() && !mIsCanceled.get()) {
                // transferTo may move fewer bytes than asked, so the loop resumes from
                // mTransferred; for a 10 MB file whose first call sends 4 MB, the next call starts
                // at position 4 MB.
                long trans = fileChannel.transferTo(mTransferred, fileChannel.size(), mSocketChannel);
                mTransferred += trans;
                mTransferredTotalSize += trans;
            }
            if (mIsCanceled.get()) {
                LogUtils.i(TAG, "send file canceled: " + file.getName());
                return;
            }
            // Only when the batch total is reached is 100 reported and the socket returned to
            // reading; a file in the middle of a batch leaves it in write mode.
            if (mFileTransferListener != null && mTransferredTotalSize != 0 && mAllFileSize != 0
                    && mTransferredTotalSize >= mAllFileSize) {
                mFileTransferListener.onProgressUpdate(FileShareConstant.PERCENTAGE);
                switchDefaultMode();
            }
            if (mFileTransferListener != null) {
                mFileTransferListener.onSendCompleted(fileInfoBean);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "send file IOException");
            // the batch is over: the status thread stops below and the socket may read again
            resetCalculatedNum();
            switchDefaultMode();
        } finally {
            closeInputStream(fileChannel, fileInputStream);
            // Runs even on cancel or error; it keeps the thread alive while a known batch total is
            // still unreached.
            closeStatusUpdateThread();
        }
    }

    private void handleSendFileInfo(String fileName) {
        writeString(fileName);
    }

    /**
     * receive file from source
     */
    private void handleReceiveFile() {
        // A canceled socket ignores reads until resetCancelState clears the flag.
        if (mSocketChannel == null || !mSocketChannel.isConnected() || isCanceled()) {
            LogUtils.w(TAG, "handleReceiveFile socket not connect or transfer is canceled");
            return;
        }

        LogUtils.i(TAG, "handleReceiveFile enter");
        mTransferred = 0L;
        FileChannel fileChannel = null;
        FileOutputStream fileOutputStream = null;
        FileInfoBean fileInfoBean = null;
        File file = null;

        try {
            fileInfoBean = handleReceiveFileInfo();
            if (fileInfoBean == null) {
                LogUtils.w(TAG, "file info is null");
                return;
            }
            if (mFileTransferListener != null) {
                // onReceiveBegin comes before getFileTotalSize, so the listener can derive the
                // batch total from the first file's info.
                mFileTransferListener.onReceiveBegin(fileInfoBean);
                mAllFileSize = mFileTransferListener.getFileTotalSize();
            }
            file = createFile(fileInfoBean);
            if (file == null) {
                LogUtils.w(TAG, "invalid file name");
                return;
            }
            fileOutputStream = new FileOutputStream(file);
            fileChannel = fileOutputStream.getChannel();
            startStatusUpdateThread();

            LogUtils.w(TAG, "handleReceiveFile  isCanceled : " + mIsCanceled.get());
            // The loop is bounded by the announced size, so bytes beyond it stay on the socket for
            // the next onRead.
            while (mTransferred < fileInfoBean.getFileSize() && !mIsCanceled.get()) {
                long trans = fileChannel.transferFrom(mSocketChannel, mTransferred,
                        fileInfoBean.getFileSize() - mTransferred);
                // transferFrom gives 0 both while nothing has arrived and once the sender has gone;
                // a one-byte read tells them apart
                if (trans == 0) {
                    ByteBuffer oneByte = ByteBuffer.allocate(1);
                    if (mSocketChannel.read(oneByte) < 0) {
                        throw new EOFException("sender closed before the whole file arrived");
                    }
                    oneByte.flip();
                    // The byte already taken off the socket must be written at mTransferred or the
                    // file would miss it; write returns 1 here, so both counters advance by one.
                    trans = fileChannel.write(oneByte, mTransferred);
                }
                mTransferred += trans;
                mTransferredTotalSize += trans;
            }
            if (mIsCanceled.get()) {
                // Deletes the partial file unless every announced byte arrived.
                receiveCancel(fileInfoBean, file);
                return;
            }
            if (mFileTransferListener != null && mTransferredTotalSize != 0 && mAllFileSize != 0
                    && mTransferredTotalSize >= mAllFileSize) {
                mFileTransferListener.onProgressUpdate(FileShareConstant.PERCENTAGE);
            }
            if (mFileTransferListener != null) {
                // The path passed is canonical, with the name possibly changed by createFile.
                mFileTransferListener.onReceiveCompleted(fileInfoBean, file.getCanonicalPath());
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "receive file IOException");
            // a cancel that closed the channel under transferFrom ends here, not at the loop's check
            if (mIsCanceled.get() && file != null) {
                receiveCancel(fileInfoBean, file);
            }
        } finally {
            closeOutputStream(fileChannel, fileOutputStream);
            closeStatusUpdateThread();
        }
    }

    private File createFile(FileInfoBean fileInfoBean) {
        // Default target folder, replaced below when the listener returns a non-empty path.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        if (mFileTransferListener != null) {
            String customPath = mFileTransferListener.onCustomSavePath(fileInfoBean, path);
            if (!TextUtils.isEmpty(customPath)) {
                path = customPath;
            }
        }
        String receivedName = fileInfoBean.getFileName();
        if (TextUtils.isEmpty(receivedName)) {
            return null;
        }
        // getName drops any directory parts the sender put in the name, so a received "../../x"
        // becomes "x"; a bare ".." survives this and is rejected by isDirectChild.
        String baseName = new File(receivedName).getName();
        File folder = new File(path);
        File desFile = new File(folder, baseName);
        if (!isDirectChild(folder, desFile)) {
            return null;
        }
        // The stored name is replaced so completion callbacks report the name actually written to
        // disk.
        if (!baseName.equals(receivedName)) {
            fileInfoBean.setFileName(baseName);
        }

        if (desFile.exists()) {
            LogUtils.i(TAG, "file exist");
            // The new name from createFileNameWithDate is checked again in the same way, since its
            // form is not known here.
            String fileName = CommonUtils.createFileNameWithDate(baseName);
            desFile = new File(folder, fileName);
            if (!isDirectChild(folder, desFile)) {
                return null;
            }
            fileInfoBean.setFileName(fileName);
        }
        return desFile;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links, so a name resolving outside the folder
     * yields false; any IOException also counts as not a child.
     */
    private static boolean isDirectChild(File folder, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(folder.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void receiveCancel(FileInfoBean fileInfoBean, File desFile) {
        // A cancel that comes after the last byte keeps the finished file.
        if (mTransferred != fileInfoBean.getFileSize()) {
            boolean clear = desFile.delete();
            LogUtils.i(TAG, "receive file canceled, delete: " + desFile.getName() + ", " + clear);
        }
        mTransferred = 0L;
    }

    private void startStatusUpdateThread() {
        // Allows a single status thread at a time, which is what lets one thread serve a whole
        // batch.
        if (mStatusUpdateThread != null || mHandler != null) {
            LogUtils.w(TAG, "handler thread already init");
            return;
        }
        mStatusUpdateThread = new HandlerThread(STATUS_UPDATE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mStatusUpdateThread.start();
        Looper looper = mStatusUpdateThread.getLooper();
        mHandler = new MessageHandler(looper);
        // Each tick reschedules itself, so this first message starts the periodic reporting.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, PERIOD);
    }

    private void closeStatusUpdateThread() {
        // For example, with a batch total of 300 and 100 bytes moved, the method returns early and
        // the thread and counters stay for the next file; after resetCalculatedNum both totals are
        // 0, so it tears down.
        if (mTransferredTotalSize != 0 && mAllFileSize != 0 && mTransferredTotalSize < mAllFileSize) {
            return;
        }
        if (mHandler != null) {
            // Pending ticks are dropped and mHandler nulled, so a tick already running cannot
            // reschedule itself.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        if (mStatusUpdateThread != null) {
            mStatusUpdateThread.interrupt();
            mStatusUpdateThread = null;
        }
        mLastTime = 0;
        mTransferred = 0;
        mLastTransferred = 0;
    }

    private FileInfoBean handleReceiveFileInfo() {
        String data = readString();
        if (TextUtils.isEmpty(data)) {
            LogUtils.w(TAG, "read data is empty");
            return null;
        }
        if (mFileTransferListener == null) {
            return null;
        }
        return mFileTransferListener.getSendFileInfo(data);
    }

    /**
     * The flag stops both loops, read switching is re-enabled, the totals are cleared so
     * closeStatusUpdateThread shuts the thread down, and the channel is closed so a transfer in
     * progress can end with an IOException instead of waiting for the loop check.
     */
    protected void cancelTransferFile() {
        LogUtils.i(TAG, "cancel transfer file");
        mIsCanceled.set(true);
        setCanSwitchToReadMode(true);
        resetCalculatedNum();
        closeChannel();
    }

    protected boolean isCanceled() {
        return mIsCanceled.get();
    }

    protected void resetCancelState() {
        LogUtils.i(TAG, "reset cancel state");
        mIsCanceled.set(false);
    }

    /**
     * Ends a send batch: read switching is re-enabled before the switch, which sendFile had
     * blocked.
     */
    protected void switchDefaultMode() {
        setCanSwitchToReadMode(true);
        switchToReadMode();
    }

    private void closeInputStream(FileChannel fileChannel, FileInputStream fileInputStream) {
        try {
            if (fileChannel != null) {
                fileChannel.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close channel or stream IOException");
        }
    }

    private void closeOutputStream(FileChannel fileChannel, FileOutputStream fileOutputStream) {
        try {
            if (fileChannel != null) {
                fileChannel.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close channel or stream IOException");
        }
    }

    /**
     * Clears the batch totals; until this runs, closeStatusUpdateThread treats an unfinished batch
     * as still in progress.
     */
    public void resetCalculatedNum() {
        mAllFileSize = 0;
        mTransferredTotalSize = 0;
    }

    /**
     * set the file transfer listener
     *
     * @param fileTransferListener listener notified about the transfer
     */
    public void setFileTransferListener(FileTransferListener fileTransferListener) {
        mFileTransferListener = fileTransferListener;
    }

    @Override
    protected void destroy() {
        super.destroy();
        // Clearing the listener stops status callbacks, and the cancel flag is cleared so the
        // socket can read again if reused.
        mFileTransferListener = null;
        resetCancelState();
    }

    private class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtils.w(TAG, "msg is null");
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    if (mFileTransferListener == null) {
                        break;
                    }
                    if (mAllFileSize > 0) {
                        // With a PERCENTAGE of 100, 250 of 1000 bytes gives 25; toIntExact throws
                        // ArithmeticException if the result does not fit an int.
                        int percent = Math.toIntExact(mTransferredTotalSize * FileShareConstant.PERCENTAGE / mAllFileSize);
                        mFileTransferListener.onProgressUpdate(percent);
                    }
                    long curTime = System.currentTimeMillis();
                    long statistic = mTransferredTotalSize - mLastTransferred;
                    if (statistic > 0 && mLastTime > 0) {
                        // Speed is bytes per millisecond, since the byte difference is divided by
                        // elapsed milliseconds; 2,000,000 bytes over 1000 ms gives 2000.
                        long speed = statistic / (curTime - mLastTime);
                        mFileTransferListener.onSpeedUpdate(speed);
                    }
                    mLastTime = curTime;
                    mLastTransferred = mTransferredTotalSize;
                    // A local copy because the I/O thread may null mHandler between the check and
                    // the send.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, PERIOD);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
