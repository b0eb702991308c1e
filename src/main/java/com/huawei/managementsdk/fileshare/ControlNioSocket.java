/*
 * Carries control commands as JSON objects with cmdType and cmdContent fields over the framed
 * channel of BaseNioSocket. sendCmd serializes a command, requests the server port if not yet
 * connected, queues the command and asks for write interest; the handler thread later writes it
 * through onWrite. Incoming frames are parsed in onRead and passed to the registered
 * ControlListener.
 */
package com.huawei.managementsdk.fileshare;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.managementsdk.common.LogUtils;

import java.nio.channels.SelectionKey;

class ControlNioSocket extends BaseNioSocket {
    private static final String TAG = "ControlNioSocket ";

    private static final String CMD_TYPE = "cmdType";

    private static final String CMD_CONTENT = "cmdContent";

    private ControlListener mControlListener;

    public ControlNioSocket(String portCmdId) {
        super(portCmdId);
    }

    @Override
    protected void onRead(SelectionKey selectionKey) {
        // An empty result covers every failed read, so nothing is passed on for it.
        String readMessage = readString();
        if (TextUtils.isEmpty(readMessage)) {
            return;
        }
        try {
            JSONObject cmdJson = JSON.parseObject(readMessage);
            // getIntValue gives 0 when cmdType is absent.
            int cmdType = cmdJson.getIntValue(CMD_TYPE);
            String cmdContent = cmdJson.getString(CMD_CONTENT);
            if (mControlListener != null) {
                mControlListener.onCmdReceive(cmdType, cmdContent);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "onRead JSONException");
        }
    }

    @Override
    protected void onWrite(SelectionKey selectionKey, String message) {
        writeString(message);
    }

    public void sendCmd(int cmdType, String cmdContent) {
        if (cmdType < 0) {
            LogUtils.w(TAG, "invalid params");
            return;
        }
        JSONObject cmdJson = new JSONObject();
        cmdJson.put(CMD_TYPE, cmdType);
        cmdJson.put(CMD_CONTENT, cmdContent);
        sendCmd(cmdJson.toJSONString());
    }

    /**
     * If the channel is not connected yet, switchToWriteMode does nothing, but the queued command
     * is written once handleConnectable sees a non-empty queue.
     */
    private void sendCmd(String cmdJsonString) {
        if (TextUtils.isEmpty(cmdJsonString)) {
            LogUtils.w(TAG, "invalid params");
            return;
        }
        LogUtils.i(TAG, "sendCmd: " + cmdJsonString);
        notifyServerInit();
        addWriteMessage(cmdJsonString);
        switchToWriteMode();
    }

    @Override
    protected void destroy() {
        // The listener is cleared after the channel closes, so no later read can reach it.
        super.destroy();
        mControlListener = null;
    }

    public void setControlListener(ControlListener controlListener) {
        mControlListener = controlListener;
    }

    public interface ControlListener {
        void onCmdReceive(int cmdType, String cmdContent);
    }
}
