/*
 * Adapts a local DMSDPCarAudioCustomListener to the Binder stub. Audio record calls that arrive
 * over IPC are logged and forwarded with their arguments unchanged, and the listener's result goes
 * back as the reply.
 */
package com.huawei.dmsdpsdk;

public class DMSDPCarAudCusLisTransport extends IDMSDPCarAudioCustomListener.Stub {
    private static final String TAG = "DMSDPCarAudCusLisTransport";

    private static final int ERROR = -1;

    /**
     * Set only in the constructor. When it is null, the int methods return -1 and
     * readStreamBufferCustom returns null, which the stub writes to the reply as a null array.
     */
    private DMSDPCarAudioCustomListener mListener;

    public DMSDPCarAudCusLisTransport(DMSDPCarAudioCustomListener listener) {
        mListener = listener;
    }

    @Override
    public int openAudioRecordCustom(int inBufferSizeInBytes, int inRequestedByteOffset,
            int inRequestedReadSizeInBytes, int inVoicePrivacyEncryption, int inUseEncryption) {
        HwLog.d(TAG, "openAudioRecordCustom");
        if (mListener == null) {
            HwLog.i(TAG, "Null openAudioRecordCustom");
            return ERROR;
        }
        // Whatever record id or error code the listener returns is passed back to the remote
        // caller without checks.
        return mListener.openAudioRecordCustom(inBufferSizeInBytes, inRequestedByteOffset,
                inRequestedReadSizeInBytes, inVoicePrivacyEncryption, inUseEncryption);
    }

    @Override
    public byte[] readStreamBufferCustom(int inRequestedByteOffset, int inRequestedReadSizeInBytes) {
        HwLog.d(TAG, "readStreamBufferCustom");
        if (mListener == null) {
            HwLog.i(TAG, "readStreamBufferCustom");
            return null;
        }
        return mListener.readStreamBufferCustom(inRequestedByteOffset, inRequestedReadSizeInBytes);
    }

    @Override
    public int closeAudioRecordCustom(int inRecordId) {
        HwLog.d(TAG, "closeAudioRecordCustom");
        if (mListener == null) {
            HwLog.i(TAG, "closeAudioRecordCustom");
            return ERROR;
        }
        return mListener.closeAudioRecordCustom(inRecordId);
    }
}
