/*
 * Stand-in for the nearby connection service's listener of a channel the car opens (not rebuilt:
 * a device service).
 */
package com.huawei.nearbysdk;

public interface CreateSocketListener {
    void onCreateSuccess(NearbySocket socket);

    void onCreateFail(int errorCode);
}
