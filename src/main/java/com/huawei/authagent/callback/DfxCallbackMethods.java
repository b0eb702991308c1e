package com.huawei.authagent.callback;

import com.huawei.hiview.HiTraceId;

/**
 * DFX callbacks of the authentication library: logs, trace id and event points.
 */
public interface DfxCallbackMethods {
    void logDebug(String tag, String content);

    void logError(String tag, String content);

    void logInfo(String tag, String content);

    void logWarn(String tag, String content);

    void setTraceId(HiTraceId traceId);

    void clearTraceId();

    void eventInfo(int eventId, int errorType);
}
