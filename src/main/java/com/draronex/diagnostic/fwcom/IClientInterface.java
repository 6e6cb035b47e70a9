/*
 * Defines a Binder IPC callback with one call, serviceNotify, that carries a single string across
 * processes. Stub is the receiving side: its onTransact checks the interface token, unpacks the
 * string and calls the subclass's serviceNotify. Proxy is the calling side: it packs the string
 * into a Parcel and sends it through the remote binder. asInterface chooses between a local object
 * and a Proxy, and a static default implementation takes calls the remote does not handle.
 */
package com.draronex.diagnostic.fwcom;

public interface IClientInterface extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IClientInterface {
        /**
         * Token that both sides write and check; a mismatch makes enforceInterface throw, so it
         * must equal the peer's value exactly.
         */
        private static final java.lang.String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IClientInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.draronex.diagnostic.fwcom.IClientInterface interface,
         * generating a proxy if needed.
         */
        public static IClientInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local object directly when the binder lives in this process, so calls
            // skip parceling; otherwise the binder is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IClientInterface))) {
                return (IClientInterface) iin;
            }
            return new IClientInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Once a default is stored, any further call throws, even one passing null; a null
         * argument before that returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IClientInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (IClientInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IClientInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IClientInterface getDefaultImpl() {
            return IClientInterface.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the built-in descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_serviceNotify: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.serviceNotify(_arg0);
                    // Marks success so that the Proxy's readException finds no error.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION; both sides must use the same value.
         */
        static final int TRANSACTION_serviceNotify = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IClientInterface {
            /**
             * Static and shared by every Proxy in the process; it is set through
             * Stub.setDefaultImpl.
             */
            public static IClientInterface sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public void serviceNotify(java.lang.String json_msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json_msg);
                    // Flag 0 makes this a two-way call that waits for the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_serviceNotify, _data, _reply, 0);
                    // transact returns false when the remote did not handle the code; in that case
                    // the default implementation, if one is set, receives the call instead.
                    if (!_status && getDefaultImpl() != null) {

                        getDefaultImpl().serviceNotify(json_msg);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned on every path, including the
                    // early default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void serviceNotify(java.lang.String json_msg) throws android.os.RemoteException;

    /**
     * No-op implementation with no binder, usable as the default.
     */
    class Default implements IClientInterface {
        @Override
        public void serviceNotify(java.lang.String json_msg) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
