package com.huawei.managementsdk.datasocket.msgbody;

import com.huawei.managementsdk.common.CommonUtils;

/**
 * DataSocket message body.
 *
 */
public class MsgBody {
    /**
     * Data length
     */
    private static final int BYTE_INIT_SIZE = 4;

    /**
     * Type In the logs, the value is 0, and that in the event logs is 1
     */
    private int mFlag;

    /**
     * Message body data
     */
    private byte[] mByteData;

    /**
     * The array is copied, so later changes to the caller's array do not alter this body. A null
     * array leaves the data null.
     */
    public MsgBody(int flag, byte[] bytes) {
        this.mFlag = flag;
        if (bytes != null) {
            mByteData = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.mByteData, 0, bytes.length);
        }
    }

    /**
     * With no data, this returns four zero bytes instead of a flag and length header.
     */
    public byte[] getMsgBody() {
        if (mByteData == null) {
            return new byte[BYTE_INIT_SIZE];
        }
        byte[] flag = CommonUtils.intToFourByte(mFlag);
        byte[] dataLength = CommonUtils.intToFourByte(mByteData.length);
        // The flag, the data length and then the data are merged in that order.
        byte[] temp = CommonUtils.byteMerger(flag, dataLength, flag.length);
        return CommonUtils.byteMerger(temp, mByteData, mByteData.length);
    }
}
