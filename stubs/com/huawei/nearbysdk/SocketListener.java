/*
 * Stand-in for the nearby connection service's listener of incoming channels (not rebuilt: a
 * device service).
 */
package com.huawei.nearbysdk;

public interface SocketListener {
    void onStatusChange(int status);

    void onConnectRequest(ChannelCreateRequest request);
}
