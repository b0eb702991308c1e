/*
 * Stand-in for the nearby connection service's request of a phone for a channel (not rebuilt: a
 * device service). The car accepts or rejects it; the waiting phone gets its end or nothing.
 */
package com.huawei.nearbysdk;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class ChannelCreateRequest {
    private final NearbyConfig.BusinessTypeEnum mBusinessType;
    private final int mBusinessId;
    private final int mChannel;
    private final NearbyDevice mRemoteDevice;
    private final CompletableFuture<NearbySocket> mPhoneEnd = new CompletableFuture<>();

    ChannelCreateRequest(NearbyConfig.BusinessTypeEnum businessType, int businessId, int channel,
        NearbyDevice remoteDevice) {
        mBusinessType = businessType;
        mBusinessId = businessId;
        mChannel = channel;
        mRemoteDevice = remoteDevice;
    }

    public NearbyConfig.BusinessTypeEnum getBusinessType() {
        return mBusinessType;
    }

    public int getBusinessId() {
        return mBusinessId;
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return mRemoteDevice;
    }

    /**
     * Joins the channel; fails when the phone stopped waiting.
     */
    public NearbySocket acceptTimer(int timeoutMs) throws IOException {
        NearbySocket[] pair = NearbySocket.createPair(mRemoteDevice, mChannel);
        if (!mPhoneEnd.complete(pair[1])) {
            throw new IOException("the phone stopped waiting");
        }
        return pair[0];
    }

    public void reject() {
        mPhoneEnd.complete(null);
    }

    CompletableFuture<NearbySocket> phoneEnd() {
        return mPhoneEnd;
    }
}
