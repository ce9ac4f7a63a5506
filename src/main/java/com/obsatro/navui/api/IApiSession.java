/*
 * Binder plumbing for a client's session with NavApp's API service. Stub is the receiving side:
 * onTransact unpacks each transaction code and calls the matching method of the subclass. Proxy is
 * the sending side: it writes the interface token and arguments to a Parcel, makes a blocking
 * transact, then rethrows any exception the far side wrote. asInterface picks between the two, and
 * both sides must agree on the descriptor, the transaction codes and the argument layout.
 */
package com.obsatro.navui.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A client's session with the API Service: requests go in, replies come back on the callback.
 */
public interface IApiSession extends IInterface {

    void addCallback(IApiServiceCallback callback) throws RemoteException;

    void request(ApiMessage request) throws RemoteException;

    void close() throws RemoteException;

    abstract class Stub extends Binder implements IApiSession
    {
        private static final String DESCRIPTOR = "com.obsatro.navui.api.IApiSession";

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns the Stub itself for an in-process binder, so calls skip parcelling; a remote
         * binder gets a Proxy, and null gives null.
         */
        public static IApiSession asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IApiSession))) {
                return ((IApiSession) iin);
            }

            return new com.obsatro.navui.api.IApiSession.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_addCallback:
                // Each case first checks the token the Proxy wrote, then reads the arguments in
                // the order they were written.
                data.enforceInterface(DESCRIPTOR);
                addCallback(IApiServiceCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;

            case TRANSACTION_request:
                data.enforceInterface(DESCRIPTOR);
                ApiMessage request = null;
                // A leading 0 means the Proxy was given a null request, which is passed on as
                // null.
                if ((0 != data.readInt())) {
                    request = ApiMessage.CREATOR.createFromParcel(data);
                }
                request(request);
                reply.writeNoException();
                return true;

            case TRANSACTION_close:
                data.enforceInterface(DESCRIPTOR);
                close();
                reply.writeNoException();
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION. Proxy sends these same constants, so
         * renumbering one side alone misroutes calls.
         */
        static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_request = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IApiSession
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

            public void addCallback(IApiServiceCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    // Flags 0 makes a two-way call that blocks until the service returns.
                    mRemote.transact(TRANSACTION_addCallback, data, reply, 0);
                    // Rethrows an exception the service wrote to the reply; writeNoException on
                    // that side lets this pass.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled Parcels even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void request(ApiMessage request) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if ((request != null)) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_request, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void close() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
