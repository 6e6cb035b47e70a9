package com.peldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.draronex.appcore.database.DatabaseFactory;
import com.draronex.standin.cloud.CloudStandIn;
import com.peldatix.standin.HotspotDaemonStandIn;
import com.peldatix.standin.ShadowMyExport;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Launches the app as Android does (DiagnosticApplication from the manifest, then MainActivity),
 * waits for the start page to load the UI package, and then plays the page's part: each call goes
 * through Cordova's PluginManager.exec as cordova.exec makes it, and every message the page would
 * receive is kept as the JavaScript that Cordova hands the page.
 */
public class AppHarness {
    public static final String SERVICE = "DiagnosticApplicationPlugin";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private MessageListener listener;
    private int nextCallbackId = 1;
    /** The web view's JavaBridge thread: a looper thread, so the plugin may show dialogs from it. */
    private final Handler bridge;
    private ShadowActivity.PermissionsRequest answeredRequest;
    /** Cordova's queue of messages to the page, and the harness's own way of taking them. */
    private NativeToJsMessageQueue queue;
    private int bridgeMode = -1;
    public boolean grantPermissions = true;
    /**
     * When true, the app's clock (SystemClock, which Handler delays follow) moves on with real time
     * while the harness waits, as a device's does; otherwise it stands still.
     */
    public boolean clockRuns;

    public interface MessageListener {
        void onMessage(String js);
    }

    private AppHarness(ActivityController<MainActivity> controller) throws Exception {
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        this.bridge = new Handler(bridgeThread.getLooper());
        this.controller = controller;
        this.activity = controller.get();
        if (!runUntil(() -> activity.getApplicationPlugin() != null && mainPageLoaded(), 60000)) {
            throw new IllegalStateException("the start page did not load the main page");
        }
        this.webView = activity.getApplicationPlugin().webView;
        // Robolectric's WebView takes no frame from layout (its setFrame does nothing), so the
        // page gets the size it was measured to, as on a device's screen.
        View page = webView.getView();
        runUntil(() -> page.getMeasuredWidth() > 0, 5000);
        ReflectionHelpers.setField(page, "mRight", page.getMeasuredWidth());
        ReflectionHelpers.setField(page, "mBottom", page.getMeasuredHeight());
        Field field = webView.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(webView);
        Field modes = NativeToJsMessageQueue.class.getDeclaredField("bridgeModes");
        modes.setAccessible(true);
        bridgeMode = ((List<?>) modes.get(queue)).size();
        queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
            @Override
            public void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
                String js = queue.popAndEncodeAsJs();
                if (js != null) {
                    messages.add(js);
                    if (listener != null) {
                        listener.onMessage(js);
                    }
                }
            }
        });
        queue.setBridgeMode(bridgeMode);
    }

    /** The stand-in cloud (stubs/cloud), started once per JVM; the app's cloud addresses point at it. */
    private static CloudStandIn cloud;

    /** The stand-in cloud the app talks to (for a test's own calls to it). */
    public static CloudStandIn cloud() {
        return cloud;
    }

    public static AppHarness launch() throws Exception {
        if (System.getProperty("draronex.cloud.standin") == null) {
            cloud = CloudStandIn.start(new File("stubs/cloud/data"));
            System.setProperty("draronex.cloud.standin", cloud.baseUrl());
        }
        HotspotDaemonStandIn.startOnce();
        // Each launch is a new process on Android: the previous launch's application context
        // (a static that the start page creates once per process) is stopped and dropped.
        stopApp();
        // The engine library's state starts over with the process (shadow resetters of the
        // stand-ins are not run between tests).
        ShadowMyExport.reset();
        // So do the statics the app keeps per process (they hold the previous test's paths).
        for (String kept : PROCESS_STATICS) {
            dropStatic(kept);
        }
        // A new device's app database (kept open with the JVM on the first file) starts empty.
        if (device != null && device != RuntimeEnvironment.getApplication()) {
            SQLiteDatabase db = DatabaseFactory.getInstance().getWritableDatabase();
            try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)) {
                while (tables.moveToNext()) {
                    db.execSQL("DELETE FROM \"" + tables.getString(0) + "\"");
                }
            }
        }
        device = RuntimeEnvironment.getApplication();
        // A device has primary external storage (its all-files access is asked of it).
        ShadowEnvironment.addExternalDir("sdcard");
        copyOntoStorage(System.getProperty("start.storage"));
        pairStandInVci(System.getProperty("standin.vci.serial"));
        ServiceHost.bindAll();
        launched = new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
        return launched;
    }

    /**
     * The files of a folder put on the device's storage, under the app's external files folder, as
     * a user copies files onto the tablet before starting the app.
     */
    private static void copyOntoStorage(String folder) throws IOException {
        if (folder == null) {
            return;
        }
        copyTree(Paths.get(folder), RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath());
    }

    /** Copies a folder's files and folders into another, as a user copies them onto a device. */
    public static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The stand-in VCI (a serial number set) is the tablet's one paired Bluetooth device, named by
     * its serial number, as on a tablet without a built-in VCI port.
     */
    private static void pairStandInVci(String serial) {
        if (serial == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice vci = adapter.getRemoteDevice("00:1A:7D:00:00:01");
        shadowOf(vci).setName(serial);
        shadowOf(vci).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(vci));
    }

    /**
     * Ends the launched app as its process ends (activity destroyed and its looper work done,
     * bridge thread and application context stopped). Call it after each test (@After), while the
     * test's Android environment is still there.
     */
    public static void stopApp() {
        AppHarness last = launched;
        launched = null;
        if (last != null) {
            last.bridge.getLooper().quitSafely();
            try {
                last.controller.close();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // The activity was ended by the test already.
            }
        }
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            try {
                DiagnosticApplicationPlugin.applicationContext.stop();
            } catch (RuntimeException e) {
                // Receivers registered with the previous test's application are gone already.
            }
            DiagnosticApplicationPlugin.applicationContext = null;
        }
    }

    /**
     * The last launch, which stopApp ends, and the device (a test's application) that the last
     * launch, which opened the app database, ran on.
     */
    private static AppHarness launched;
    private static Object device;

    /** Statics ("class#field") that hold what the app keeps per process. */
    private static final String[] PROCESS_STATICS = {
            "com.draronex.diagnostic.dpack.DiagnosticPackageInstaller#instance",
            "com.draronex.diagnostic.dpack.PackageCacheFactory#instance",
            "com.draronex.settings.ApplicationSettings#instance",
            "com.draronex.settings.ApplicationProfileStorage#instance",
            "com.draronex.settings.ApplicationProfileStorage#adasProfile",
            "com.draronex.xsettings.common.Constants#MODEL_PROFILE",
            "com.draronex.diagnostic.fwcom.bt.ble.BlueClient#sBleManager",
            "com.peldatix.PositionReporter#instance",
            "com.ralmezo.platform.MyExport#environment",
            "com.draronex.legacycore.LegacyVCIDevice#instance",
    };

    private static void dropStatic(String kept) throws Exception {
        Field field = Class.forName(kept.substring(0, kept.indexOf('#'))).getDeclaredField(kept.substring(kept.indexOf('#') + 1));
        field.setAccessible(true);
        Object instance = field.get(null);
        if (instance instanceof com.draronex.diagnostic.fwcom.MachineBase) {
            ((com.draronex.diagnostic.fwcom.MachineBase) instance).stop();
        }
        field.set(null, null);
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public String lastLoadedUrl() {
        return shadowOf((WebView) activity.getApplicationPlugin().webView.getView()).getLastLoadedUrl();
    }

    private boolean mainPageLoaded() {
        String url = lastLoadedUrl();
        return url != null && url.endsWith("/index.html");
    }

    /**
     * Calls an action as the page's cordova.exec does, on the bridge's own thread as the web view
     * does; returns its callback id.
     */
    public String exec(String action, String jsonArgs) {
        String callbackId = SERVICE + nextCallbackId++;
        bridge.post(() -> {
            try {
                webView.getPluginManager().exec(SERVICE, action, callbackId, jsonArgs);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        return callbackId;
    }

    /** Runs on the bridge thread, where windows the plugin opened from it take the user's input. */
    public void onBridge(Runnable action) {
        bridge.post(action);
    }

    /**
     * The user's part when the app asks for permissions: every permission asked for is granted,
     * or denied when grantPermissions is false.
     */
    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // As Activity.dispatchRequestPermissionsResult does: the request is over, so the next one
        // is asked rather than answered at once with nothing.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public List<String> messages() {
        return messages;
    }

    /** Runs the main looper until a message the page received matches, or the time is up. */
    public String await(Predicate<String> match, long timeoutMillis) {
        return await(match, timeoutMillis, 0);
    }

    /** The same, among the messages after the first `from` ones. */
    public String await(Predicate<String> match, long timeoutMillis, int from) {
        final String[] found = new String[1];
        runUntil(() -> {
            for (int i = from; i < messages.size(); i++) {
                if (match.test(messages.get(i))) {
                    found[0] = messages.get(i);
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        return found[0];
    }

    public String awaitContaining(String text, long timeoutMillis) {
        return await(m -> m.contains(text), timeoutMillis);
    }

    /** Lets the main looper run for a while, as the page waits between calls. */
    public void idle(long millis) {
        runUntil(() -> false, millis);
    }

    public boolean runUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            if (clockRuns) {
                long now = System.currentTimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
                last = now;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (queue != null) {
                // As the page's cordova.js does once a load has reset the bridge.
                queue.setBridgeMode(bridgeMode);
            }
            answerPermissionRequest();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
