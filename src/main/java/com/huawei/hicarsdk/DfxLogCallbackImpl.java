/*
 * Routes log lines, trace IDs and event reports from the SDK callbacks into HiLog, HiTrace and
 * HiView. All four log levels share one label and write a single "tag:msg" string, and each drops
 * the call when the tag or message is empty.
 */
package com.huawei.hicarsdk;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.hiview.HiEvent;
import com.huawei.hiview.HiLog;
import com.huawei.hiview.HiLogLabel;
import com.huawei.hiview.HiTrace;
import com.huawei.hiview.HiTraceId;
import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

/**
 * DfxLogCallbackMethods与DfxCallbackMethods的实现, 日志与事件通过HiView输出
 */
public class DfxLogCallbackImpl implements DfxLogCallbackMethods, DfxCallbackMethods {
    /**
     * The message is passed as an argument to this format rather than used as the format, so a
     * percent sign inside tag or msg is printed as is.
     */
    private static final String STRING_FORMAT = "%s";

    private static final String TAG = "hicarsdk";

    private static final String PARAM_ERROR_TYPE = "ERRORTYPE";

    // 日志域ID
    private static final int DOMAIN_ID = 0xD0037FF;

    // 日志标签
    private static final HiLogLabel LABEL = new HiLogLabel(3, DOMAIN_ID, TAG);

    @Override
    public void logInfo(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
            HiLog.info(LABEL, STRING_FORMAT, tag + ":" + msg);
        }
    }

    @Override
    public void logWarn(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
            HiLog.warn(LABEL, STRING_FORMAT, tag + ":" + msg);
        }
    }

    @Override
    public void logError(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
            HiLog.error(LABEL, STRING_FORMAT, tag + ":" + msg);
        }
    }

    @Override
    public void logDebug(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
            HiLog.debug(LABEL, STRING_FORMAT, tag + ":" + msg);
        }
    }

    @Override
    public void setTraceId(HiTraceId traceId) {
        // A null trace ID is ignored, leaving any current trace ID in place.
        if (traceId == null) {
            return;
        }

        HiTrace.setId(traceId);
    }

    @Override
    public void clearTraceId() {
        HiTrace.clearId();
    }

    @Override
    public void eventInfo(int eventId, int errorType) {
        // Reports one event with the error type stored under the ERRORTYPE key.
        HiView.report(new HiEvent(eventId).putInt(PARAM_ERROR_TYPE, errorType));
    }
}
