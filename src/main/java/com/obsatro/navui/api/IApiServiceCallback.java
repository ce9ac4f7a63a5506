/*
 * Binder interface the service uses to send results back to a client: a plain reply, an exception,
 * an error code, or an internal reply tagged with a callback id. Proxy, on the calling side,
 * writes the interface token and then the arguments, with each nullable parcelable preceded by a 1
 * or 0 presence flag. Stub, in the receiving process, reads them back in the same order and
 * dispatches to the implementation. Every Proxy call waits for the receiver and then runs
 * readException on the reply.
 */
package com.obsatro.navui.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApiServiceCallback extends IInterface {

    void reply(ApiMessage callback) throws RemoteException;

    void onException(
            int callbackId,
            ApiException exception
            ) throws RemoteException;

    void onError(
            int callbackId,
            int errorCode
            ) throws RemoteException;

    void internalReply(
            int callbackId,
            ApiMessage callback
            ) throws RemoteException;

    abstract class Stub extends Binder implements IApiServiceCallback
    {
        private static final String DESCRIPTOR = "com.obsatro.navui.api.IApiServiceCallback";

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public static IApiServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // Local callback objects are used as they are; a remote binder gets a Proxy.
            if (((iin != null) && (iin instanceof IApiServiceCallback))) {
                return ((IApiServiceCallback) iin);
            }

            return new com.obsatro.navui.api.IApiServiceCallback.Stub.Proxy(obj);
        }

        @SuppressWarnings("null")
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_reply:
                data.enforceInterface(DESCRIPTOR);
                com.obsatro.navui.api.ApiMessage callback = null;
                // A leading 0 means the sender passed null and a 1 means an ApiMessage follows.
                // ApiMessage.CREATOR itself returns null when the JSON cannot be parsed, so the
                // implementation can still receive null.
                if ((0 != data.readInt())) {
                    callback = ApiMessage.CREATOR.createFromParcel(data);
                }
                reply(callback);
                // Marks success in the reply so the caller's readException returns normally.
                reply.writeNoException();
                return true;

            case TRANSACTION_onException:
                data.enforceInterface(DESCRIPTOR);
                // callbackId comes before the presence flag, mirroring Proxy.onException.
                int callbackId = data.readInt();
                ApiException exception;
                exception = null;
                if ((0 != data.readInt())) {
                    // Rebuilt as an ApiException that holds a RuntimeException, as
                    // ApiException.CREATOR does.
                    exception = ApiException.CREATOR.createFromParcel(data);
                }
                onException(callbackId, exception);
                reply.writeNoException();
                return true;

            case TRANSACTION_onError:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first int read is callbackId and
                // the second is errorCode, matching the write order in Proxy.onError.
                onError(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;

            case TRANSACTION_internalReply:
                data.enforceInterface(DESCRIPTOR);
                int callbackId2 = data.readInt();
                ApiMessage callback2;
                callback2 = null;
                if ((0 != data.readInt())) {
                    callback2 = ApiMessage.CREATOR.createFromParcel(data);
                }
                internalReply(callbackId2, callback2);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * These offsets must match on both ends: reply is FIRST_CALL_TRANSACTION and internalReply
         * is that plus 3.
         */
        static final int TRANSACTION_reply = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onException = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_internalReply = (IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class Proxy implements IApiServiceCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void reply(ApiMessage callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // The presence flag lets a null message cross the boundary;
                    // callback.writeToParcel picks binary or string encoding from its client API
                    // level.
                    if ((callback != null)) {
                        data.writeInt(1);
                        callback.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 makes this a blocking two-way call, so the reply parcel can carry
                    // the receiver's exception status.
                    mRemote.transact(TRANSACTION_reply, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onException(
                    int callbackId,
                    ApiException exception
                    ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    // Same flag scheme as reply; the ApiException writes its class name, message
                    // and stack frames.
                    if ((exception != null)) {
                        _data.writeInt(1);
                        exception.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onException, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError(
                    int callbackId,
                    int errorCode
                    ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    // The error code is written as a bare int with no flag, since a primitive
                    // cannot be null.
                    _data.writeInt(errorCode);

                    mRemote.transact(TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void internalReply(
                    int callbackId,
                    ApiMessage callback
                    ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Id, then flag, then message: the exact order that the Stub's internalReply
                    // branch reads.
                    _data.writeInt(callbackId);
                    if ((callback != null)) {
                        _data.writeInt(1);
                        callback.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_internalReply, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels are returned even if transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
