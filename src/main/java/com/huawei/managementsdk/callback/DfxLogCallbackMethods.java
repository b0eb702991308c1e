package com.huawei.managementsdk.callback;

/**
 * Provides dfx log related callback method in APK layer.
 */
public interface DfxLogCallbackMethods {
    /**
     * Dfx DEBUG log
     *
     * @param tag tag of the log
     * @param content content of the log
     */
    void logDebug(String tag, String content);

    /**
     * Dfx ERROR log
     *
     * @param tag tag of the log
     * @param content content of the log
     */
    void logError(String tag, String content);

    /**
     * Dfx INFO log
     *
     * @param tag tag of the log
     * @param content content of the log
     */
    void logInfo(String tag, String content);

    /**
     * Dfx WARN log
     *
     * @param tag tag of the log
     * @param content content of the log
     */
    void logWarn(String tag, String content);
}
