/*
 * Static helpers that forward file-URI requests and info, warn and error log messages to callback
 * objects fetched from the DfxCallbackAdapter singleton. Each method looks its callback up again
 * on every call, so nothing is cached here: when no callback is available the log methods do
 * nothing and the URI method returns null. A URI is handed back only when its scheme is "content".
 */
package com.huawei.managementsdk.datasocket.dfx;

import android.net.Uri;
import android.text.TextUtils;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;

/**
 * Headunit Management SDK DfxWrapper.
 *
 */
public class DfxWrapper {

    /**
     * TAG
     */
    private static final String TAG = "DfxWrapper ";
    /**
     * content
     */
    private static final String CONTENT = "content";

    /**
     * constructor for DfxWrapper
     */
    private DfxWrapper() { }

    /**
     * Obtains the output URI.
     *
     * @param type File type
     * @return URI
     */
    public static Uri getUploadFileUri(int type) {
        DfxFileCallbackMethods dfxFileCallbackMethods = DfxCallbackAdapter.getInstance()
                .getDfxFileCallbackMethods();
        if (dfxFileCallbackMethods == null) {
            LogUtils.i(TAG, "file methods is null");
            return null;
        }
        Uri uri = dfxFileCallbackMethods.getUploadFile(type);
        // The URI text is passed through FileOperateTool.filterSensitiveInfos before it is logged;
        // the returned Uri itself is not changed.
        LogUtils.i(TAG, "uri = " + FileOperateTool.filterSensitiveInfos(String.valueOf(uri)));
        // A null scheme or any scheme other than "content" gives null. For example, a "file" URI
        // from the callback is logged and then dropped.
        if (uri != null && CONTENT.equals(uri.getScheme())) {
            return uri;
        }
        return null;
    }

    /**
     * Output information logs
     *
     * @param tag     label
     * @param message Print Content
     */
    public static void logInfo(String tag, String message) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance()
                .getDfxLogCallbackMethods();
        if (dfxLogCallbackMethods == null) {
            return;
        }
        // A null or empty tag or message drops the call without any fallback to LogUtils, because
        // TextUtils.isEmpty treats null and "" alike.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            dfxLogCallbackMethods.logInfo(tag, message);
        }
    }

    /**
     * Output Warn logs
     *
     * @param tag     label
     * @param message Print Content
     */
    public static void logWarn(String tag, String message) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance()
                .getDfxLogCallbackMethods();
        if (dfxLogCallbackMethods == null) {
            return;
        }
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            dfxLogCallbackMethods.logWarn(tag, message);
        }
    }

    /**
     * Output Error logs
     *
     * @param tag     label
     * @param message Print Content
     */
    public static void logError(String tag, String message) {
        DfxLogCallbackMethods dfxLogCallbackMethods = DfxCallbackAdapter.getInstance()
                .getDfxLogCallbackMethods();
        if (dfxLogCallbackMethods == null) {
            return;
        }
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            dfxLogCallbackMethods.logError(tag, message);
        }
    }
}
