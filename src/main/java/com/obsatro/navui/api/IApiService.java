/*
 * Binder interface through which a client obtains an IApiSession from the service. Stub runs in
 * the service: onTransact checks the interface token, calls the implementation and writes the
 * session binder to the reply. Proxy runs in the client and packs each call into a transaction
 * with the matching code. asInterface decides which of the two the caller gets.
 */
package com.obsatro.navui.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service for establishing a session with the API Service.
 */
public interface IApiService extends IInterface {

    IApiSession getSession() throws RemoteException;

    IApiSession getSession2(
            int clientApiLevel
            ) throws RemoteException;

    abstract class Stub extends Binder implements IApiService
    {
        private static final String DESCRIPTOR = "com.obsatro.navui.api.IApiService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public static IApiService asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }

            // In the same process queryLocalInterface returns the Stub itself, so calls go direct
            // without parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IApiService))) {
                return ((IApiService) iin);
            }

            return new com.obsatro.navui.api.IApiService.Stub.Proxy(obj);
        }

        @SuppressWarnings("null")
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
            case INTERFACE_TRANSACTION:
                // Answers the framework's descriptor query used to identify the interface.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getSession:
                data.enforceInterface(DESCRIPTOR);
                
                IApiSession outResult = getSession();
                reply.writeNoException();
                // A null session is written as a null binder, which Proxy turns back into null
                // through asInterface.
                reply.writeStrongBinder((outResult != null) ? outResult.asBinder() : null);
                return true;
            case TRANSACTION_getSession2:
                data.enforceInterface(DESCRIPTOR);
                IApiSession outResult2;
                
                // The single int read here is the client API level written by Proxy.getSession2.
                outResult2 = getSession2(
                    data.readInt()
                    );
                reply.writeNoException();
                reply.writeStrongBinder((outResult2 != null) ? outResult2.asBinder() : null);
                return true;
            }

            // Codes not handled here are passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are positional: Stub and Proxy must agree on these offsets, and renumbering breaks
         * callers built against the old values.
         */
        static final int TRANSACTION_getSession = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getSession2 = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements IApiService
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

            public IApiSession getSession() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IApiSession outResult;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Synchronous call with flags 0, so the thread blocks until the service
                    // replies.
                    mRemote.transact(TRANSACTION_getSession, data, reply, 0);
                    // Rethrows any exception the service side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    outResult = com.obsatro.navui.api.IApiSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Both parcels go back to the pool in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
                
                return outResult;
            }

            public IApiSession getSession2(
                    int clientApiLevel
                    ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IApiSession outResult;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, matching the order in which Stub reads them.
                    data.writeInt(clientApiLevel);

                    mRemote.transact(TRANSACTION_getSession2, data, reply, 0);
                    reply.readException();
                    outResult = com.obsatro.navui.api.IApiSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                
                return outResult;
            }
        }
    }
}
