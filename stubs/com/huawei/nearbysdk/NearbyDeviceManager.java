/*
 * Stand-in for the nearby connection service's device manager (not rebuilt: a device service).
 * Keeps the model id the car publishes.
 */
package com.huawei.nearbysdk;

public class NearbyDeviceManager {
    private volatile String mModelId;

    /**
     * Publishes the car's model id; false when a part is missing.
     */
    public boolean publishModelId(String companyId, String productId) {
        if (companyId == null || productId == null) {
            return false;
        }
        mModelId = companyId + productId;
        return true;
    }

    public String getModelId() {
        return mModelId;
    }
}
