/*
 * Routes logging, tracing and event-reporting calls from two SDK callback interfaces into the
 * HiView facilities. All four log levels share one static label. Each writes the module name, a
 * colon and then the content. The text goes through a single %s format, so the text itself is
 * never read as a format string. A call with an empty module name or empty content is dropped
 * without any output. The trace methods set or clear the current HiTrace id, and each event is
 * reported with its error code under one named integer parameter.
 */
package com.huawei.hicarsdk.hiview;

import android.text.TextUtils;

import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.hiview.HiEvent;
import com.huawei.hiview.HiLog;
import com.huawei.hiview.HiLogLabel;
import com.huawei.hiview.HiTrace;
import com.huawei.hiview.HiTraceId;
import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

public class DfxLogCallbackImpl implements DfxLogCallbackMethods, DfxCallbackMethods {
    private static final HiLogLabel LABEL;

    private static final String TAG = "hicarsdk";

    private static final String FRAGMENT_TAG_FLAG = ":";

    private static final String STRING_FORMAT = "%s";

    private static final String PARAM_ERROR_TYPE = "ERRORTYPE";

    private static final int DOMAIN_ID = 218118143;

    static {
        // Built once when the class loads and shared by every log method below; the arguments are
        // passed to HiLogLabel as they stand.
        LABEL = new HiLogLabel(3, DOMAIN_ID, TAG);
    }

    @Override
    public void logInfo(String moduleName, String content) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(content)) {
            return;
        }
        // Example: module "conn" and content "ready" are logged as "conn:ready".
        HiLog.info(LABEL, STRING_FORMAT, moduleName + FRAGMENT_TAG_FLAG + content);
    }

    @Override
    public void logWarn(String moduleName, String content) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(content)) {
            return;
        }
        HiLog.warn(LABEL, STRING_FORMAT, moduleName + FRAGMENT_TAG_FLAG + content);
    }

    @Override
    public void logError(String moduleName, String content) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(content)) {
            return;
        }
        HiLog.error(LABEL, STRING_FORMAT, moduleName + FRAGMENT_TAG_FLAG + content);
    }

    @Override
    public void logDebug(String moduleName, String content) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(content)) {
            return;
        }
        HiLog.debug(LABEL, STRING_FORMAT, moduleName + FRAGMENT_TAG_FLAG + content);
    }

    @Override
    public void setTraceId(HiTraceId traceId) {
        // A null id is ignored, leaving whatever trace id is currently set in place.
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
    public void eventInfo(int pointId, int errorCode) {
        // The error code is attached under the ERRORTYPE key of an event built for the given point
        // id; neither value is checked first.
        HiView.report(new HiEvent(pointId).putInt(PARAM_ERROR_TYPE, errorCode));
    }
}
