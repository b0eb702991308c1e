/*
 * Carries three calls across a Binder connection: the Proxy on the caller's side packs the
 * arguments into a Parcel, and the Stub on the service side unpacks them in onTransact and calls
 * its own abstract methods. writeEvent and writeHiLog are sent one-way, and getUploadFile waits
 * for a reply that holds a Uri or null. The order of reads in onTransact must match the order of
 * writes in each Proxy method. A static default implementation, set once, takes a call when
 * transact returns false.
 */
package com.huawei.hiviewlite;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Final product hivew lite com.huawei.hiviewlite.IHiViewLiteServiceRemoteBinder interface
 *
 */
public interface IHiViewLiteServiceRemoteBinder extends IInterface {
    void writeEvent(String event) throws RemoteException;

    Uri getUploadFile(int type, String fileName) throws RemoteException;

    void writeHiLog(int type, String tag, int domain, int level, long time, String message) throws RemoteException;

    abstract class Stub extends Binder implements IHiViewLiteServiceRemoteBinder {
        /**
         * The Proxy writes this token at the head of every call, and onTransact enforces it. The
         * same string is the key queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.huawei.hiviewlite.IHiViewLiteServiceRemoteBinder";
        /**
         * The Proxy passes these codes to transact and onTransact compares against them; the
         * service must use the same, or a call reaches the wrong method.
         */
        static final int TRANSACTION_getUploadFile = 2;
        static final int TRANSACTION_writeEvent = 1;
        static final int TRANSACTION_writeHiLog = 3;

        public Stub() {
            // Registering this object under the descriptor lets asInterface in the same process
            // get it back directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHiViewLiteServiceRemoteBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Inside the same process the Stub itself comes back and calls are plain method calls;
            // any other binder is wrapped in a Proxy that marshals each call.
            return (localInterface == null || !(localInterface instanceof IHiViewLiteServiceRemoteBinder)) ? new Proxy(binder) : (IHiViewLiteServiceRemoteBinder) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 3 go to their method after the token check, and INTERFACE_TRANSACTION answers
         * with the descriptor. Any other code goes to Binder's handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_writeEvent) {
                if (code != TRANSACTION_getUploadFile) {
                    if (code != TRANSACTION_writeHiLog) {
                        switch (code) {
                            case IBinder.INTERFACE_TRANSACTION:
                                reply.writeString(DESCRIPTOR);
                                return true;
                            default:
                                return super.onTransact(code, data, reply, flags);
                        }
                    } else {
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the reads run int, String,
                        // int, int, long, String, matching the Proxy's writes. No reply is written
                        // because the call is one-way.
                        writeHiLog(data.readInt(), data.readString(), data.readInt(), data.readInt(), data.readLong(), data.readString());
                        return true;
                    }
                } else {
                    data.enforceInterface(DESCRIPTOR);
                    Uri uploadFile = getUploadFile(data.readInt(), data.readString());
                    // The reply layout is a no-exception header, then a 1 or 0 presence flag, then
                    // the Uri only when the flag is 1. The Proxy reads it back in that order:
                    // readException, readInt, then Uri.CREATOR.
                    reply.writeNoException();
                    if (uploadFile != null) {
                        reply.writeInt(1);
                        uploadFile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                writeEvent(data.readString());
                return true;
            }
        }

        private static class Proxy implements IHiViewLiteServiceRemoteBinder {
            /**
             * Static, so every Proxy shares it. It is assigned only through setDefaultImpl.
             */
            public static IHiViewLiteServiceRemoteBinder sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void writeEvent(String event) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(event);
                    // FLAG_ONEWAY: the call returns without waiting and gets no reply.
                    // The default implementation is used only when transact returns false.
                    if (this.mRemote.transact(Stub.TRANSACTION_writeEvent, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().writeEvent(event);
                } finally {
                    data.recycle();
                }
            }

            public Uri getUploadFile(int type, String fileName) throws RemoteException {
                Uri uri;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    data.writeString(fileName);
                    // When transact returns false and a default exists, the default answers and
                    // the reply is never read. With no default, the code goes on to read the
                    // reply.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getUploadFile, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUploadFile(type, fileName);
                    }
                    // If the service wrote an exception instead of a result, it is rethrown here
                    // in the caller.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        uri = Uri.CREATOR.createFromParcel(reply);
                    } else {
                        uri = null;
                    }
                    return uri;
                } finally {
                    // Runs on every path, the early return to the default included, so both pooled
                    // parcels go back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void writeHiLog(int type, String tag, int domain, int level, long time, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    data.writeString(tag);
                    data.writeInt(domain);
                    data.writeInt(level);
                    data.writeLong(time);
                    data.writeString(message);
                    if (this.mRemote.transact(Stub.TRANSACTION_writeHiLog, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().writeHiLog(type, tag, domain, level, time, message);
                } finally {
                    data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IHiViewLiteServiceRemoteBinder impl) {
            // Only the first non-null implementation is kept. A later call, or a null argument,
            // returns false and changes nothing.
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IHiViewLiteServiceRemoteBinder getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: the two write methods do nothing, and getUploadFile and asBinder
     * return null.
     */
    class Default implements IHiViewLiteServiceRemoteBinder {
        public void writeEvent(String event) throws RemoteException {
        }

        public Uri getUploadFile(int type, String fileName) throws RemoteException {
            return null;
        }

        public void writeHiLog(int type, String tag, int domain, int level, long time, String message) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
