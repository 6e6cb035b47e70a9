/*
 * Carries device-control calls across a Binder connection. asInterface gives a caller either the
 * in-process Stub itself or a Proxy. The Proxy writes the DESCRIPTOR token and the arguments into
 * a Parcel under a numbered transaction code, and Stub.onTransact on the receiving side checks the
 * token, reads the arguments back in the same order and runs the concrete subclass's method. Each
 * handled reply begins with an exception marker that the Proxy reads before any result. When the
 * remote side does not handle a code, the Proxy hands the call to a fallback registered through
 * setDefaultImpl and shared by every Proxy.
 */
package android.draronex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the draronex service. Each method maps to one transaction code, and the
 * argument order is fixed on both the client and the server side.
 */
public interface IxtoolService extends IInterface
{
    public void setIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr,String duaddr) throws RemoteException;
    public void setDoIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr) throws RemoteException;
    public void setEthstate() throws RemoteException;
    /**
     * setEthon is the only method that returns a value. Its boolean crosses the binder as an int,
     * 1 for true and 0 for false.
     */
    public boolean setEthon(String ifname) throws RemoteException;
    public void reboot(String reason) throws RemoteException;
    /**
     * shutdown's two booleans also travel as ints, one written before the reason string and one
     * after it.
     */
    public void shutdown(boolean confirm,String reason,boolean wait) throws RemoteException;
    public void openLed(String ledname) throws RemoteException;
    public void writeLed(int l,int s) throws RemoteException;
    public void closeLed(String ledname) throws RemoteException;
    public void setHostapd(String ssid,String pwd) throws RemoteException;
    public void setHostapdoff() throws RemoteException;
    public void setHostapdon() throws RemoteException;

    /**
     * Every method here does nothing: setEthon answers false and asBinder answers null, so an
     * instance has no Binder to send to another process.
     */
    static class Default implements IxtoolService
    {
        @Override
        public void setIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr,String duaddr) throws RemoteException
        {

        }
        @Override
        public void setDoIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr) throws RemoteException
        {

        }
        @Override
        public void setEthstate() throws RemoteException
        {

        }
        @Override
        public boolean setEthon(String ifname) throws RemoteException
        {
            return false;
        }
        @Override
        public void reboot(String reason) throws RemoteException
        {

        }
        @Override
        public void shutdown(boolean confirm,String reason,boolean wait) throws RemoteException
        {
        }
        @Override
        public void openLed(String ledname) throws RemoteException
        {

        }
        @Override
        public void writeLed(int l,int s) throws RemoteException
        {

        }
        @Override
        public void closeLed(String ledname) throws RemoteException
        {

        }
        @Override
        public void setHostapd(String ssid,String pwd) throws RemoteException
        {

        }
        @Override
        public void setHostapdoff() throws RemoteException
        {

        }
        @Override
        public void setHostapdon() throws RemoteException
        {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IxtoolService
    {
        /**
         * Every request carries this token first, written by the Proxy and checked by
         * enforceInterface in onTransact. Both sides must use the identical string, or the
         * receiving side rejects the call.
         */
        private static final String DESCRIPTOR = "android.draronex.IxtoolService";
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and service share a process, so those calls skip Parcels
            // entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IxtoolService interface,
         generating a proxy if needed. */
        public static IxtoolService asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself comes back, and calls run directly on the
            // caller's thread.
            if (((iin != null) && (iin instanceof IxtoolService))) {
                return ((IxtoolService) iin);
            }
            // Otherwise (a remote binder, or a local one of another type) calls are marshalled
            // through a Proxy. Each call to asInterface builds a fresh one.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        /**
         * Maps each code back to its method name. For example, FIRST_CALL_TRANSACTION+3 gives
         * "setEthon", and any code outside the twelve gives null.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            switch (transactionCode) {
                case TRANSACTION_setIPaddress:
                    return "setIPaddress";
                case TRANSACTION_setDoIPaddress:
                    return "setDoIPaddress";
                case TRANSACTION_setEthstate:
                    return "setEthstate";
                case TRANSACTION_setEthon:
                    return "setEthon";
                case TRANSACTION_reboot:
                    return "reboot";
                case TRANSACTION_shutdown:
                    return "shutdown";
                case TRANSACTION_openLed:
                    return "openLed";
                case TRANSACTION_writeLed:
                    return "writeLed";
                case TRANSACTION_closeLed:
                    return "closeLed";
                case TRANSACTION_setHostapd:
                    return "setHostapd";
                case TRANSACTION_setHostapdoff:
                    return "setHostapdoff";
                case TRANSACTION_setHostapdon:
                    return "setHostapdon";
                default:
                    return null;
            }
        }

        /**
         * Codes are numbered consecutively from FIRST_CALL_TRANSACTION in declaration order, from
         * setIPaddress at +0 to setHostapdon at +11. The Proxy and onTransact both use these
         * constants, so a client and a service built with different numbering would run the wrong
         * method for a request.
         */
        static final int TRANSACTION_setIPaddress = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setDoIPaddress = IBinder.FIRST_CALL_TRANSACTION+1;
        static final int TRANSACTION_setEthstate = IBinder.FIRST_CALL_TRANSACTION+2;
        static final int TRANSACTION_setEthon = IBinder.FIRST_CALL_TRANSACTION+3;
        static final int TRANSACTION_reboot = IBinder.FIRST_CALL_TRANSACTION+4;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION+5;
        static final int TRANSACTION_openLed = IBinder.FIRST_CALL_TRANSACTION+6;
        static final int TRANSACTION_writeLed = IBinder.FIRST_CALL_TRANSACTION+7;
        static final int TRANSACTION_closeLed = IBinder.FIRST_CALL_TRANSACTION+8;
        static final int TRANSACTION_setHostapd = IBinder.FIRST_CALL_TRANSACTION+9;
        static final int TRANSACTION_setHostapdoff = IBinder.FIRST_CALL_TRANSACTION+10;
        static final int TRANSACTION_setHostapdon = IBinder.FIRST_CALL_TRANSACTION+11;

        /** Client-side proxy that marshals calls over the remote binder. */
        private static class Proxy implements IxtoolService {
            /**
             * This is the binder to the remote object. Every transaction goes through it, and
             * asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token the Stub enforces; this method is not part of the
             * IxtoolService contract.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The fallback is shared by all Proxy instances and read through Stub.getDefaultImpl
             * when a transaction is not handled. It stays null until setDefaultImpl succeeds.
             */
            public static IxtoolService sDefaultImpl;

            @Override
            public void setIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr,String duaddr) throws RemoteException {
                // Both Parcels come from the platform pool and go back in the finally block. That
                // includes the early fallback return and the case where readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token must come first, because onTransact's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Strings are written in parameter order and read back in that order by
                    // onTransact. A null string arrives as null.
                    data.writeString(ifname);
                    data.writeString(ipaddr);
                    data.writeString(maskaddr);
                    data.writeString(gwaddr);
                    data.writeString(duaddr);
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    // transact returns false when the receiving side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setIPaddress, data, reply, 0);
                    // The fallback runs only when the code went unhandled and a fallback is
                    // registered. Otherwise execution continues to readException.
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().setIPaddress(ifname,ipaddr,maskaddr,gwaddr,duaddr);
                        return;
                    }
                    // Rethrows an exception that the service side wrote into the reply, so a
                    // failure there surfaces here as an exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDoIPaddress(String ifname,String ipaddr,String maskaddr,String gwaddr) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The layout matches setIPaddress without the fifth string, and onTransact
                    // reads exactly four strings for this code.
                    data.writeString(ifname);
                    data.writeString(ipaddr);
                    data.writeString(maskaddr);
                    data.writeString(gwaddr);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDoIPaddress, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().setDoIPaddress(ifname,ipaddr,maskaddr,gwaddr);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEthstate() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // There are no arguments: the request holds only the interface token.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setEthstate, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().setEthstate();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setEthon(String ifname) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(ifname);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setEthon, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        // The fallback's answer is returned directly, and the finally block still
                        // recycles both Parcels.
                        return IxtoolService.Stub.getDefaultImpl().setEthon(ifname);
                    }
                    reply.readException();
                    // The service writes 1 for true and 0 for false, and any non-zero int reads as
                    // true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void reboot(String reason) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reason string goes out unchanged; DraronexManager always passes
                    // "reboot".
                    data.writeString(reason);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_reboot, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().reboot(reason);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shutdown(boolean confirm,String reason,boolean wait)throws RemoteException{
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans go over as ints, 1 or 0, in the order confirm, reason, wait.
                    // onTransact decodes them with a non-zero test in the same order. For example,
                    // shutdown(false, "shutdown", false) sends 0, the string, then 0.
                    data.writeInt(confirm ? 1:0);
                    data.writeString(reason);
                    data.writeInt(wait ? 1:0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_shutdown, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().shutdown(confirm,reason,wait);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void openLed(String ledname) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the LED name string is sent, and how it is interpreted is up to the
                    // service implementation.
                    data.writeString(ledname);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openLed, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().openLed(ledname);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void writeLed(int l,int s) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // l is written before s, each as an int. onTransact reads them back in this
                    // order, so swapping the writes would swap the values the service receives.
                    data.writeInt(l);
                    data.writeInt(s);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_writeLed, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().writeLed(l,s);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void closeLed(String ledname) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The layout is the same single string as openLed, under its own code so that
                    // onTransact calls closeLed.
                    data.writeString(ledname);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closeLed, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().closeLed(ledname);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHostapd(String ssid,String pwd) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // ssid is written before pwd, and onTransact reads them in that order.
                    data.writeString(ssid);
                    data.writeString(pwd);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setHostapd, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().setHostapd(ssid,pwd);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHostapdoff() throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like setHostapdon, this request holds just the interface token, so only the
                    // transaction code tells the two apart.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setHostapdoff, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        IxtoolService.Stub.getDefaultImpl().setHostapdoff();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setHostapdon() throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setHostapdon, data, reply, 0);
                    if (false==_status&&IxtoolService.Stub.getDefaultImpl() != null) {
                        // As in the other void methods, the registered implementation runs in this
                        // process and nothing is read from the reply.
                        IxtoolService.Stub.getDefaultImpl().setHostapdon();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /** Unmarshals an incoming transaction and dispatches it to the local implementation. */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query with the token itself; this case reads
                // nothing from data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setIPaddress: {
                    // enforceInterface throws SecurityException when the token does not match
                    // DESCRIPTOR, so no argument is read from a request meant for another
                    // interface.
                    data.enforceInterface(descriptor);
                    String ifname = data.readString();
                    String ipaddr = data.readString();
                    String maskaddr = data.readString();
                    String gwaddr = data.readString();
                    String duaddr = data.readString();
                    // For calls from another process this runs on a Binder thread, so
                    // implementations may be entered concurrently.
                    this.setIPaddress(ifname,ipaddr,maskaddr,gwaddr,duaddr);
                    // Writes the no-exception marker that the Proxy's readException consumes. If
                    // the method throws, this line is skipped.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDoIPaddress: {
                    data.enforceInterface(descriptor);
                    String ifname = data.readString();
                    String ipaddr = data.readString();
                    String maskaddr = data.readString();
                    String gwaddr = data.readString();
                    this.setDoIPaddress(ifname, ipaddr, maskaddr, gwaddr);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEthstate: {
                    data.enforceInterface(descriptor);
                    this.setEthstate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEthon: {
                    data.enforceInterface(descriptor);
                    String ifname = data.readString();
                    boolean _result = this.setEthon(ifname);
                    reply.writeNoException();
                    // The marker must come before the result, because the Proxy calls
                    // readException before readInt. Reversing these writes would misread the
                    // reply.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_reboot: {
                    data.enforceInterface(descriptor);
                    String reason = data.readString();
                    this.reboot(reason);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(descriptor);
                    // Decoding mirrors the Proxy: any non-zero int is true, and the string sits
                    // between the two flags.
                    boolean confirm = (0 != data.readInt());
                    String reason = data.readString();
                    boolean wait = (0 != data.readInt());
                    this.shutdown(confirm,reason,wait);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openLed: {
                    data.enforceInterface(descriptor);
                    String ledname = data.readString();
                    this.openLed(ledname);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeLed: {
                    data.enforceInterface(descriptor);
                    // The values are passed through unchecked, and no range is enforced for l or s
                    // here.
                    int l = data.readInt();
                    int s = data.readInt();
                    this.writeLed(l,s);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeLed: {
                    data.enforceInterface(descriptor);
                    String ledname = data.readString();
                    this.closeLed(ledname);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHostapd: {
                    data.enforceInterface(descriptor);
                    String ssid = data.readString();
                    String pwd = data.readString();
                    this.setHostapd(ssid,pwd);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHostapdoff: {
                    data.enforceInterface(descriptor);
                    this.setHostapdoff();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHostapdon: {
                    data.enforceInterface(descriptor);
                    this.setHostapdon();
                    reply.writeNoException();
                    // Each case returns true, so transact reports the code as handled and the
                    // Proxy skips its fallback.
                    return true;
                }
            }
            // Codes not matched above go to Binder's own handling. When that does not handle them
            // either, the Proxy's transact sees false and may use the fallback.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Registration succeeds at most once. With impl A already set, a later call with B returns
         * false and A stays. A null impl is refused with false and leaves the slot empty, so a
         * later non-null call can still succeed.
         */
        public static boolean setDefaultImpl(IxtoolService impl) {
            // The default implementation can only be set once.
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl succeeds. Each Proxy method checks it only after
         * transact returns false.
         */
        public static IxtoolService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
