/*
 * Stand-in for the nearby connection service's binding callback (not rebuilt: a device service).
 */
package com.huawei.nearbysdk;

public interface NearbyAdapterCallback {
    void onAdapterGet(NearbyAdapter adapter);

    void onBinderDied();
}
