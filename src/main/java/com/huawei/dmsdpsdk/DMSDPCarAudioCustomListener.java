/*
 * Declares the local, non-Binder counterpart of IDMSDPCarAudioCustomListener, with the same three
 * audio record calls and no RemoteException.
 */
package com.huawei.dmsdpsdk;

/**
 * 记录状况监听
 */
public interface DMSDPCarAudioCustomListener {
    int openAudioRecordCustom(int inBufferSizeInBytes, int inRequestedByteOffset,
            int inRequestedReadSizeInBytes, int inVoicePrivacyEncryption, int inUseEncryption);

    byte[] readStreamBufferCustom(int inRequestedByteOffset, int inRequestedReadSizeInBytes);

    int closeAudioRecordCustom(int inRecordId);
}
