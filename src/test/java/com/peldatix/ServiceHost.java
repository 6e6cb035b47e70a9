package com.peldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Does the host's part in binding the app's own services: Android creates a service on the first
 * bind and hands the client what its onBind returns. Robolectric leaves that to the test, so each
 * service of the manifest's intent filters is created here and its binder handed to bindService.
 */
public class ServiceHost {
    static final String[] ACTIONS = {
            "draronex.service.action.DIAGNOSTIC_PACKAGE",
            "draronex.service.action.DOWNLOAD",
            "draronex.service.action.RPC",
            "draronex.service.action.DAVM",
            "draronex.service.action.PERFOCTOPUS",
    };

    @SuppressWarnings("unchecked")
    public static void bindAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : ACTIONS) {
            Intent intent = new Intent().setAction(action).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
            if (found.isEmpty()) {
                throw new IllegalStateException("no service in the manifest for " + action);
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
            Service service = Robolectric.buildService(type, intent).create().get();
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }
}
