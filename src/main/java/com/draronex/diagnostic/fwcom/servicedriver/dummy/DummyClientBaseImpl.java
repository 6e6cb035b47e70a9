/*
 * Connects a named client to the dummy service through a DummyServiceWrapper, tracks whether the
 * wrapper reports the service as bound, and relays the wrapper's callbacks to the caller's
 * listener. Binding starts in the constructor. The bound flag is changed only by
 * onDummyServiceBound and onDummyServiceUnbound, and call refuses to invoke anything while the
 * flag is false. Listener exceptions are printed and not rethrown. The metadata helpers read this
 * application's manifest meta-data.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.util.concurrent.atomic.AtomicBoolean;

public class DummyClientBaseImpl extends DummyClientBase implements IDummyServiceWrapperNotify {

    private static final String TAG = "ClientBaseImpl";

    private IDummyServiceClientNotify serviceClientNotify;

    private DummyServiceWrapper serviceWrapper;

    /**
     * True between the wrapper's bound and unbound callbacks; read by connect, disconnect and
     * call.
     */
    private AtomicBoolean isBound;

    private Context context;

    protected DummyClientBaseImpl(Context context,
                                  IDummyServiceClientNotify serviceClientNotify,
                                  IDummyServiceInterface serviceInterface,
                                  String name) {
        this.context = context;
        setName(name);
        this.serviceClientNotify = serviceClientNotify;
        serviceWrapper = new DummyServiceWrapper(this, context, this, serviceInterface);
        // Created before bind() so that a bound callback arriving during bind finds the flag in
        // place.
        isBound = new AtomicBoolean(false);
        serviceWrapper.bind();
    }

    public boolean connect() {
        // When already bound, binding is skipped and success is reported; otherwise bind's result
        // is returned, while the flag itself changes only when the bound callback arrives.
        if (isBound.get()) {
            return true;
        }
        return serviceWrapper.bind();
    }

    public void disconnect() {
        // Nothing to do when not bound; the flag is cleared later by the unbound callback, not
        // here.
        if (!isBound.get()) {
            return;
        }
        serviceWrapper.unbind();
    }

    protected boolean call(String serviceName, Object jsonParameter, String uniqueId) {
        // Refused until the bound callback has run, e.g. right after construction if binding has
        // not completed yet.
        if (!isBound.get()) {
            return false;
        }
        return serviceWrapper.invokeOrig(serviceName, jsonParameter, uniqueId);
    }

    @Override
    public void serviceNotify(Object notify, String notificationName) {
        if (serviceClientNotify != null) {
            try {
                // The cast sits inside the try, so a notification of another type is printed as an
                // exception instead of reaching the listener.
                serviceClientNotify.onDummyServiceResult(this, (ServiceInvokeNotification) notify);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDummyServiceBound(DummyServiceWrapper wrapper) {
        isBound.set(true);
        if (serviceClientNotify != null) {
            try {
                serviceClientNotify.onDummyServiceConnected(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDummyServiceUnbound(DummyServiceWrapper wrapper) {
        isBound.set(false);
        if (serviceClientNotify != null) {
            try {
                serviceClientNotify.onDummyServiceDisconnected(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getApplicationStringMetadata(String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the application has no meta-data bundle, when the key is absent,
            // and when the package lookup fails.
            return applicationInfo.metaData != null ? applicationInfo.metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getApplicationIntegerMetadata(String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Falls back to 0 for a missing bundle, a missing key or a failed lookup, so these
            // cases cannot be told apart from a stored 0.
            return applicationInfo.metaData != null ? applicationInfo.metaData.getInt(name, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getApplicationLongMetadata(String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData != null ? applicationInfo.metaData.getInt(name, 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
