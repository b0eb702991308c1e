/*
 * Defines a Binder IPC contract for opening, reading and closing a custom audio record, in the
 * standard Android AIDL layout. The Stub is the receiving side: subclasses implement the three
 * methods, and onTransact unpacks each incoming Parcel into one of those calls. asInterface gives
 * callers the local Stub when the binder lives in the same process, and otherwise a Proxy. The
 * Proxy packs arguments into a Parcel, sends it synchronously and unpacks the reply. Proxy and
 * Stub must agree on the descriptor, the transaction codes and the order in which arguments and
 * results are written.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * sdk接口回调
 */
public interface IDMSDPCarAudioCustomListener extends IInterface {
    int openAudioRecordCustom(int inBufferSizeInBytes, int inRequestedByteOffset,
                              int inRequestedReadSizeInBytes, int inVoicePrivacyEncryption,
                              int inUseEncryption) throws RemoteException;

    byte[] readStreamBufferCustom(int inRequestedByteOffset,
                                  int inRequestedReadSizeInBytes) throws RemoteException;

    int closeAudioRecordCustom(int inRecordId) throws RemoteException;

    public static abstract class Stub extends Binder implements IDMSDPCarAudioCustomListener {
        /**
         * Interface token that every Proxy call writes and that enforceInterface checks in
         * onTransact, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPCarAudioCustomListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. The Proxy and the onTransact switch use
         * the same constants, so renumbering only one side would route calls to the wrong method.
         */
        static final int TRANSACTION_openAudioRecordCustom = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_readStreamBufferCustom = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_closeAudioRecordCustom = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it to
            // in-process callers, which then skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDMSDPCarAudioCustomListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also rejects a null result, and any other binder is treated as
            // remote and wrapped.
            if (((iin != null) && (iin instanceof IDMSDPCarAudioCustomListener))) {
                return ((IDMSDPCarAudioCustomListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling any listener method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_openAudioRecordCustom: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them: buffer size, byte
                    // offset, read size, voice privacy flag, encryption flag.
                    int audioRecordId =
                            this.openAudioRecordCustom(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    // writeNoException comes before the result so that Proxy's readException finds
                    // the status header first.
                    reply.writeNoException();
                    reply.writeInt(audioRecordId);
                    return true;
                }
                case TRANSACTION_readStreamBufferCustom: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] bytes = readStreamBufferCustom(data.readInt(),
                            data.readInt());
                    reply.writeNoException();
                    // A null array is written with length -1 and read back as null by
                    // createByteArray.
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_closeAudioRecordCustom: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.closeAudioRecordCustom(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDMSDPCarAudioCustomListener {
            /**
             * Remote binder that every call is sent through; asBinder returns it rather than the
             * proxy itself.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int openAudioRecordCustom(int inBufferSizeInBytes, int inRequestedByteOffset, int inRequestedReadSizeInBytes,
                    int inVoicePrivacyEncryption, int inUseEncryption) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(inBufferSizeInBytes);
                    data.writeInt(inRequestedByteOffset);
                    data.writeInt(inRequestedReadSizeInBytes);
                    data.writeInt(inVoicePrivacyEncryption);
                    data.writeInt(inUseEncryption);
                    // Flag 0 makes the call synchronous, so transact blocks until the remote side
                    // has filled reply.
                    this.mRemote.transact(TRANSACTION_openAudioRecordCustom, data, reply, 0);
                    // Rethrows any exception the remote side reported before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool on success and on exception, and they must
                    // not be used after this.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readStreamBufferCustom(int inRequestedByteOffset,
                                                 int inRequestedReadSizeInBytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(inRequestedByteOffset);
                    data.writeInt(inRequestedReadSizeInBytes);
                    this.mRemote.transact(TRANSACTION_readStreamBufferCustom, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int closeAudioRecordCustom(int inRecordId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(inRecordId);
                    this.mRemote.transact(TRANSACTION_closeAudioRecordCustom, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
