/*
 * Defines the Binder IPC service contract that clients call with a long app ID. register hands
 * over a string and an IClientInterface callback, unregister takes only the ID, and invoke sends
 * three strings and gets a boolean back. Stub runs in the serving process and turns incoming
 * Parcels into calls on its subclass; Proxy runs in the caller, writes the arguments in a fixed
 * order and reads the reply. The callback binder passed to register lets the serving side reach
 * the client through IClientInterface.serviceNotify. Argument order and transaction codes must
 * stay identical in Stub and Proxy.
 */
package com.draronex.diagnostic.fwcom;

public interface IServiceInterface extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IServiceInterface {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface before any
         * argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IServiceInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.draronex.diagnostic.fwcom.IServiceInterface interface,
         * generating a proxy if needed.
         */
        public static IServiceInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this same process yields the local object, so calls are direct; a
            // remote binder gets a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IServiceInterface))) {
                return (IServiceInterface) iin;
            }
            return new IServiceInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Once a default is stored, any further call throws, even one passing null; a null
         * argument on the first call returns false.
         */
        public static boolean setDefaultImpl(IServiceInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (IServiceInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IServiceInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IServiceInterface getDefaultImpl() {
            return IServiceInterface.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            // Each case reads arguments in exactly the order the matching Proxy method writes
            // them; any other order would misread the Parcel.
            switch (code) {
                case TRANSACTION_register: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    com.draronex.diagnostic.fwcom.IClientInterface _arg2;
                    // Rebuilds the callback from the strong binder: a null binder gives a null
                    // client, and a binder from this process yields the local object.
                    _arg2 = com.draronex.diagnostic.fwcom.IClientInterface.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.register(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the Proxy maps any non-zero value
                    // back to true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    // unregister has no result, so only the no-exception marker is written.
                    this.unregister(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invoke: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    // The three strings arrive in the order the Proxy writes invoking_msg, request
                    // and json_msg.
                    boolean _result = this.invoke(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes follow FIRST_CALL_TRANSACTION at offsets 0, 1 and 2 for register, unregister and
         * invoke; both ends must agree on these numbers.
         */
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_invoke = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IServiceInterface {
            /**
             * Process-wide fallback that every Proxy uses when transact returns false.
             */
            public static IServiceInterface sDefaultImpl;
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
            public boolean register(long appId, java.lang.String ingoreApps, com.draronex.diagnostic.fwcom.IClientInterface client) throws android.os.RemoteException {
                // Parcels are taken from the pool here and recycled in finally on every path,
                // including the default-implementation return.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(appId);
                    _data.writeString(ingoreApps);
                    // A null client is sent as a null binder, which the Stub turns back into null.
                    _data.writeStrongBinder((((client != null)) ? (client.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    // When the remote did not handle the transaction and a default exists, the
                    // result comes from the default instead of the reply.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().register(appId, ingoreApps, client);
                    }
                    // Rethrows an exception written by the serving side before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void unregister(long appId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(appId);
                    // Waits for the reply (flag 0) even though no value comes back, so remote
                    // exceptions still surface through readException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregister(appId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean invoke(long appId, java.lang.String invoking_msg, java.lang.String request, java.lang.String json_msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(appId);
                    _data.writeString(invoking_msg);
                    _data.writeString(request);
                    // json_msg is written last; the Stub reads it as its fourth argument.
                    _data.writeString(json_msg);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_invoke, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().invoke(appId, invoking_msg, request, json_msg);
                    }
                    _reply.readException();
                    // Any non-zero int means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public boolean register(long appId, java.lang.String ingoreApps, com.draronex.diagnostic.fwcom.IClientInterface client) throws android.os.RemoteException;

    public void unregister(long appId) throws android.os.RemoteException;

    public boolean invoke(long appId, java.lang.String invoking_msg, java.lang.String request, java.lang.String json_msg) throws android.os.RemoteException;

    /**
     * Answers every call with false or nothing, and has no binder.
     */
    class Default implements IServiceInterface {
        @Override
        public boolean register(long appId, java.lang.String ingoreApps, com.draronex.diagnostic.fwcom.IClientInterface client) throws android.os.RemoteException {
            return false;
        }

        @Override
        public void unregister(long appId) throws android.os.RemoteException {
        }

        @Override
        public boolean invoke(long appId, java.lang.String invoking_msg, java.lang.String request, java.lang.String json_msg) throws android.os.RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
