/*
 * Keeps an in-memory copy of the installed diagnostic package tree, plus a short JSON string of
 * its "Vehicles" branch, for synchronized getters to return. A getter that finds the cache empty
 * calls refresh, which asks the package manager for a tree; the reply comes back through
 * onPMGetPackageTree and is processed on a private handler thread by buildCache. Install and
 * uninstall events also go through that thread and patch the cached tree in place. While such a
 * patch is queued, fetchNeedBlock makes getters wait briefly. Listeners are told when the tree or
 * its JSON has changed, and TPMS package car data is kept in a separate map.
 */
package com.draronex.appcore.localpack;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.ClientConfigStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPackageCache extends MachineBase {
    /**
     * Callbacks come from triggerLocalPackageCacheUpdatedEvent, which runs them on whatever thread
     * called it; for handler messages that is the handler thread.
     */
    public interface ILocalPackageCacheEventListener {
        void onLocalPackageCacheUpdated();
    }

    private static final String TAG = "LocalPackageCache";
    /**
     * Sent with each package manager request and compared with the notification's invoke id, so
     * that replies meant for other callers are ignored.
     */
    public static final String INVOKE_ID = "LocalPackageCache";

    private ApplicationContext context;
    private ProcessTreeHandler handler;

    private HandlerThread handlerThread;
    /**
     * True from the moment refresh sends a tree request until buildCache finishes with, or drops,
     * that reply; refresh uses it to avoid sending a second request for the same culture.
     */
    private AtomicBoolean isLoadingTree;
    /**
     * treeRequests counts requests sent and treeReplies counts replies handled; buildCache accepts
     * a tree only when both counts are equal after its own increment.
     */
    private AtomicInteger treeRequests;
    private AtomicInteger treeReplies;
    /**
     * currentCulture is the culture the cache should hold; loadingCulture is the culture of the
     * request in flight, and trees built for any other culture are discarded.
     */
    private String currentCulture;
    private String loadingCulture;

    /**
     * Fetch and hit counters feed only the logged hit rate and are reset on each start.
     */
    private AtomicInteger fetchTimes;
    private AtomicInteger hitTimes;

    private List<ILocalPackageCacheEventListener> eventListeners;
    /**
     * Guards eventListeners, so adding, removing and notifying listeners never overlap.
     */
    private Object syncroot;

    /**
     * cache is the whole tree taken from the last accepted reply, and jsonCache is the short
     * string of its Vehicles node plus any virtual apps; both are written under cacheLock.
     */
    private DiagnosticPackageMenuNode cache;
    private String jsonCache;
    private Object cacheLock;

    /**
     * Set before an install or uninstall message is posted and cleared once the handler has dealt
     * with it or has failed, so that getters do not return a tree that is about to change.
     */
    private AtomicBoolean fetchNeedBlock;

    private LinkJsonDependencyTracer linkJsonDependencyTracer;

    class ProcessTreeHandler extends Handler {
        public ProcessTreeHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs one message at a time on the handler thread, so buildCache, addItem and removeItem
         * never run at the same time and need cacheLock only to publish their results.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                DiagnosticPackageServiceNotification note = null;
                String obj = null;
                switch (msg.what) {
                    // A tree reply queued by onPMGetPackageTree.
                    case 1987:
                        note = (DiagnosticPackageServiceNotification) msg.obj;
                        buildCache(note);
                        break;

                    // An uninstall queued by packageUninstalled; the wait is released whether or
                    // not anything was removed, and listeners are notified only when the tree
                    // changed.
                    case 1988:
                        obj = msg.obj.toString();
                        boolean result = removeItem(obj);
                        fetchNeedBlock.set(false);

                        if (result) {
                            triggerLocalPackageCacheUpdatedEvent();
                        }

                        break;
                    // An install queued by packageInstalled: details of the package are requested,
                    // and the wait is kept on until that reply arrives as message 1990, unless the
                    // request call returns false.
                    case 1989:
                        obj = msg.obj.toString();
                        if (!context.getDiagnosticPackageManager().getPackageInfo(obj, INVOKE_ID))
                            fetchNeedBlock.set(false);
                        break;
                    // The package info reply for an install; it is merged into the tree and then
                    // the wait is released.
                    case 1990:
                        note = (DiagnosticPackageServiceNotification) msg.obj;
                        DiagnosticPackageInfo addingPackage = note.getPackageInfo();
                        addItem(addingPackage);

                        fetchNeedBlock.set(false);
                        break;
                    // Queued by rePushPackages, so that listeners are notified in order after any
                    // patches already queued.
                    case 1991:
                        triggerLocalPackageCacheUpdatedEvent();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                fetchNeedBlock.set(false);
            }
        }

        /**
         * Merges one package into the existing tree; it does nothing until a tree has been loaded,
         * so installs that happen before the first reply are seen only through the next full load.
         */
        private void addItem(DiagnosticPackageInfo addingPackage) {
            if (addingPackage == null) {
                return;
            }
            if (cache == null || cache.getChildren() == null) {
                return;
            }
            DiagnosticPackageMenuNode vehiclesInCache = null;
            // upsertNode returns the node now holding the package, which is used as the target
            // when a dependency summary is added below.
            DiagnosticPackageMenuNode result = DiagnosticPackageMenuNode.upsertNode(cache, addingPackage);
            vehiclesInCache = getVehiclesNode(cache);
            ClientConfigStorage.rebuildVehicleNodeByClientConfig(vehiclesInCache, currentCulture);
            Boolean hasTpms = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportTpms();
            if (hasTpms != null && hasTpms) {
                if (ArrayUtil.containsIgnoreCase(TPMS, addingPackage.getApplicationId())) {
                    putTpmsJson(addingPackage);
                }
            }

            // For a JSON link package, its dependency summary is added and its dependencies are
            // recorded. For any other package, the summaries of packages already recorded as
            // depending on it are updated, because it may be one of their missing dependencies.
            if (DiagnosticPackageManager.getLinkType(addingPackage) == DiagnosticPackageManager.LinkTypes.JSON) {
                DiagnosticPackageManager.appendDependencySummary(result, vehiclesInCache);
                LocalPackageCache.this.fillDependencies(addingPackage);
            } else {
                List<String> theyDependenciesMe = linkJsonDependencyTracer.getTheyDependenciesMe(addingPackage.getApplicationId());
                if (theyDependenciesMe != null && theyDependenciesMe.size() > 0) {
                    for (String appId : theyDependenciesMe) {
                        DiagnosticPackageInfo parent = DiagnosticPackageManager.getPackageFromNode(vehiclesInCache, appId);
                        if (parent != null) {
                            DiagnosticPackageManager.appendDependencySummaryLow(vehiclesInCache, parent);
                        }
                    }
                    // Clears the list that the tracer returned once every parent in it has been
                    // updated.
                    theyDependenciesMe.clear();
                }
            }

            synchronized (cacheLock) {
                // Virtual apps are added only when the node lacks them, so that a second
                // VirtualApps folder is not appended to a tree that already has one.
                if (vehiclesInCache == null || !vehiclesInCache.isHasVirtualPackages()) {
                    vehiclesInCache = addVirtualPackages(vehiclesInCache);
                }
                jsonCache = null;
                jsonCache = vehiclesInCache.toShortString();
            }
        }

        /**
         * Takes one application id or a comma-separated list, for example "A,B", and removes each
         * matching package node from its parent. It returns true if at least one node was removed.
         */
        private boolean removeItem(String obj) {
            if (TextUtils.isEmpty(obj)) {
                return false;
            }
            String[] appIds;
            if (obj.contains(",")) {
                appIds = obj.split(",");
            } else {
                appIds = new String[]{obj};
            }
            boolean retValue = false;
            for (int i = 0; i < appIds.length; i++) {
                DiagnosticPackageMenuNode nodeNeedRemoved = DiagnosticPackageManager.getPackageNodeFromNode(cache, appIds[i]);
                if (nodeNeedRemoved != null) {
                    DiagnosticPackageMenuNode parent = nodeNeedRemoved.getParent();
                    if (parent != null) {
                        if (parent.getChildren().remove(nodeNeedRemoved)) {
                            retValue = true;
                        }
                        // A folder left with no children is removed from its own parent, one level
                        // up only. A null grandparent throws, and that exception is caught so the
                        // remaining ids are still processed.
                        if (parent.getChildren().size() == 0) {

                            try {
                                parent.getParent().getChildren().remove(parent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The JSON is rebuilt only when the tree changed.
            if(!retValue) {
                return retValue;
            }

            DiagnosticPackageMenuNode vehiclesInCache = getVehiclesNode(cache);
            synchronized (cacheLock) {
                jsonCache = null;
                jsonCache = vehiclesInCache.toShortString();
            }
            return retValue;
        }

        /**
         * Adds a VirtualApps folder to the given Vehicles node. It holds one type 1 leaf per
         * virtual APK package, with a path such as "/Vehicles/VirtualApps/" followed by the
         * application id.
         */
        private DiagnosticPackageMenuNode addVirtualPackages(DiagnosticPackageMenuNode vehiclesInCache) {
            List<DiagnosticPackageInfo> virtualPackageInfos = ApkVirtualDiagnosisPackageManager.appendApkVirtualPackages(context);
            DiagnosticPackageMenuNode virtualAppDirectory;
            // With no Vehicles node in the tree, a new root is made. It is attached to no tree and
            // only feeds the JSON string.
            if (vehiclesInCache == null) {
                DiagnosticPackageMenuNode vehicles = new DiagnosticPackageMenuNode();
                vehicles.setParent(null);
                vehicles.setPackageInfo(null);
                vehicles.setPath("/Vehicles");
                vehicles.setText("Vehicles");
                vehicles.setType((byte) 0);
                vehicles.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                vehiclesInCache = vehicles;
            }
            // When there are no virtual packages, the flag stays false, so later calls from
            // addItem will try again.
            if(virtualPackageInfos != null && virtualPackageInfos.size() > 0) {
                virtualAppDirectory = new DiagnosticPackageMenuNode();
                virtualAppDirectory.setParent(vehiclesInCache);
                virtualAppDirectory.setPackageInfo(null);
                virtualAppDirectory.setPath(vehiclesInCache.getPath() + "/VirtualApps");
                virtualAppDirectory.setText("VirtualApps");
                virtualAppDirectory.setType((byte) 0);
                virtualAppDirectory.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                for (int index = 0; index < virtualPackageInfos.size(); index++) {
                    DiagnosticPackageMenuNode virtaulAppPackageNode = new DiagnosticPackageMenuNode();
                    virtaulAppPackageNode.setParent(virtualAppDirectory);

                    virtaulAppPackageNode.setPackageInfo(virtualPackageInfos.get(index));

                    virtaulAppPackageNode.setPath(virtualAppDirectory.getPath() + "/" + virtualPackageInfos.get(index).getApplicationId());
                    virtaulAppPackageNode.setText(virtualPackageInfos.get(index).getApplicationId());
                    virtaulAppPackageNode.setType((byte) 1);
                    virtualAppDirectory.getChildren().add(virtaulAppPackageNode);
                }
                vehiclesInCache.getChildren().add(virtualAppDirectory);
                vehiclesInCache.setHasVirtualPackages(true);
            }
            return vehiclesInCache;
        }

        /**
         * Prepares a full tree reply. It takes the Vehicles node, applies client config and the
         * PDF path step for older app versions, adds dependency summaries and rebuilds the
         * dependency tracer from scratch. It then appends virtual apps, reloads TPMS data and only
         * then publishes the result.
         */
        private void buildCache(DiagnosticPackageServiceNotification note) {
            // Trees arrive in request order, so a reply overtaken by a newer request is dropped.
            // The package service drops a request while it is busy, so the counts are matched
            // again and the flag cleared, letting the next getter ask anew.
            int reply = treeReplies.incrementAndGet();
            // With two requests sent and no replies yet, the first reply raises the count to 1;
            // that is not 2, so the count is set to 2 and the tree is discarded.
            if (reply != treeRequests.get()) {
                treeReplies.set(treeRequests.get());
                isLoadingTree.set(false);
                return;
            }
            // A tree requested before cultureChanged no longer matches currentCulture, so it is
            // discarded; the next getter asks again.
            if (!LocalPackageCache.this.currentCulture.equals(LocalPackageCache.this.loadingCulture)) {
                isLoadingTree.set(false);
                return;
            }

            DiagnosticPackageMenuNode processedNode = note.getTree();

            DiagnosticPackageMenuNode vehiclesInCache = getVehiclesNode(processedNode);
            Log.d(TAG, "package category number " + (vehiclesInCache == null ? 0 : vehiclesInCache.getChildren().size()));
            ClientConfigStorage.rebuildVehicleNodeByClientConfig(vehiclesInCache, currentCulture);
            fixFunctionPdfFileForVersionLowerThan_V4_0_3(vehiclesInCache);
            DiagnosticPackageManager.appendDependencySummary(vehiclesInCache, vehiclesInCache);

            linkJsonDependencyTracer.clear();
            LocalPackageCache.this.fillDependencies(vehiclesInCache);
            vehiclesInCache = addVirtualPackages(vehiclesInCache);

            Boolean hasTpms = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportTpms();
            if (hasTpms != null && hasTpms) {
                synchronized (tpmsMap) {
                    tpmsMap.clear();
                    parseTpms(processedNode);
                }
            }

            // Both checks are repeated because refresh or cultureChanged may have run on another
            // thread while this tree was being prepared.
            if (reply == treeRequests.get() && currentCulture.equals(loadingCulture)) {
                synchronized (cacheLock) {
                    cache = null;
                    cache = processedNode;
                    jsonCache = null;
                    jsonCache = vehiclesInCache.toShortString();
                }

                triggerLocalPackageCacheUpdatedEvent();
            }
            System.gc();
            isLoadingTree.set(false);
        }
    }

    /**
     * Only creates state. The handler thread exists only between onStart and onStop, and the
     * initial cultures are equal so the first refresh does not see a culture change.
     */
    public LocalPackageCache(ApplicationContext context) {
        this.context = context;
        this.isLoadingTree = new AtomicBoolean(false);
        treeRequests = new AtomicInteger(0);
        treeReplies = new AtomicInteger(0);
        fetchTimes = new AtomicInteger(0);
        hitTimes = new AtomicInteger(0);
        eventListeners = new ArrayList<>();
        syncroot = new Object();
        fetchNeedBlock = new AtomicBoolean(false);

        currentCulture = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        loadingCulture = currentCulture;

        linkJsonDependencyTracer = new LinkJsonDependencyTracer();
        cacheLock = new Object();
    }

    /**
     * Application ids of TPMS packages, matched without regard to case in addItem and parseTpms.
     */
    public static final String[] TPMS = {
            "PS_TPMS",
            "PS_TPMSEU",
            "PS_TPMSUS",
            "PS_TPMSJP",
            "PS_TPMSKR",
            "PS_TPMSAU"
    };

    /**
     * Car JSON of each TPMS package, keyed by application id. It is refilled on every accepted
     * tree and written to under its own lock.
     */
    HashMap<String, JSONObject> tpmsMap = new HashMap<>();

    public HashMap<String, JSONObject> getTpmsMap() {
        return tpmsMap;
    }

    /**
     * Returns "[]" when no TPMS data is loaded; otherwise it returns a JSON array of the stored
     * objects in the map's iteration order.
     */
    public String getTpmsPackageInfoJson() {
        String json = "[]";
        synchronized (tpmsMap) {
            if (tpmsMap.size() > 0) {
                JSONArray array = new JSONArray();
                Iterator<Map.Entry<String, JSONObject>> it = tpmsMap.entrySet().iterator();
                while (it.hasNext()) {
                    array.put(it.next().getValue());
                }
                json = array.toString();
            }
        }
        return json;
    }

    /**
     * Adding the same listener twice has no effect, so each listener is called once per update.
     */
    public void addEventListener(ILocalPackageCacheEventListener l) {
        synchronized (syncroot) {
            if (!eventListeners.contains(l)) {
                eventListeners.add(l);
            }
        }
    }

    public void removeEventListener(ILocalPackageCacheEventListener l) {
        synchronized (syncroot) {
            if (eventListeners.contains(l)) {
                eventListeners.remove(l);
            }
        }
    }

    /**
     * Each listener runs inside its own try block, so one that throws does not stop the rest;
     * listeners run while syncroot is held.
     */
    public void triggerLocalPackageCacheUpdatedEvent() {
        synchronized (syncroot) {
            for (ILocalPackageCacheEventListener l : eventListeners) {
                try {
                    l.onLocalPackageCacheUpdated();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A fresh handler thread is started on every start. Setting replies equal to requests drops
     * any count gap left from before, so the next reply is judged only against new requests.
     */
    @Override
    protected void onStart() throws Exception {
        handlerThread = new HandlerThread("packcache$1");
        handlerThread.start();
        handler = new ProcessTreeHandler(handlerThread.getLooper());

        fetchTimes.set(0);
        hitTimes.set(0);
        treeReplies.set(treeRequests.get());
    }

    /**
     * Quitting the looper drops any queued messages, including patches that have not run yet.
     */
    @Override
    protected void onStop() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        handler = null;

        linkJsonDependencyTracer.clear();
    }

    /**
     * Spins while fetchNeedBlock is set, but not on the handler thread that clears it, and for at
     * most 5 s: the package info it waits for may be due on this very thread.
     */
    private void awaitQueuedUpdates() {
        long end = System.currentTimeMillis() + 5000;
        // The empty body makes this a busy loop. It holds the caller's lock on this, so
        // packageInstalled, refresh and the other synchronized methods wait with it.
        while (fetchNeedBlock.get() && Thread.currentThread() != handlerThread && System.currentTimeMillis() < end) {
        }
    }

    /**
     * On a hit it returns the live tree, not a copy. On a miss refresh only sends a request, so
     * the still-null cache is returned and the tree arrives later with a listener event.
     */
    public DiagnosticPackageMenuNode getCacheObject() {
        synchronized (this) {
            fetchTimes.incrementAndGet();

            awaitQueuedUpdates();

            synchronized (cacheLock) {
                if (cache == null) {
                    // refresh takes the lock on this, which this thread already holds, so calling
                    // it here cannot deadlock with itself.
                    refresh();
                } else {
                    hitTimes.incrementAndGet();
                }
                printHitRate();
                return cache;
            }
        }
    }

    /**
     * Works like getCacheObject but for the JSON string; an empty string also counts as a miss,
     * and on a miss null is returned.
     */
    public String getCacheJson() {
        synchronized (this) {
            fetchTimes.incrementAndGet();

            awaitQueuedUpdates();

            synchronized (cacheLock) {
                if (TextUtils.isEmpty(jsonCache)) {
                    refresh();
                } else {
                    hitTimes.incrementAndGet();
                }
                printHitRate();
                return jsonCache;
            }
        }
    }

    /**
     * Clears both cached forms without asking for a new tree; the next getter does that.
     */
    public void invalidate() {
        synchronized (this) {
            if (!isRunning())
                return;

            invalidCache();
        }
    }

    /**
     * The package is not read here. The handler thread first asks for its info, and getters wait
     * until that reply is merged, or for at most 5 s.
     */
    public void packageInstalled(String packageId) {
        synchronized (this) {
            if (!isRunning()) {
                return;
            }

            fetchNeedBlock.set(true);
            Message msg = handler.obtainMessage(1989);
            msg.obj = packageId;
            handler.sendMessage(msg);
        }
    }

    /**
     * Removal runs on the handler thread; the id may list several packages separated by commas.
     */
    public void packageUninstalled(String packageId) {
        synchronized (this) {
            if (!isRunning()) {
                return;
            }

            fetchNeedBlock.set(true);
            Message msg = handler.obtainMessage(1988);
            msg.obj = packageId;
            handler.sendMessage(msg);

        }
    }

    /**
     * Empty or unchanged cultures are ignored. Clearing the cache before switching makes the next
     * getter load a tree in the new culture; any reply still in flight is dropped by the culture
     * check in buildCache.
     */
    public void cultureChanged(String culture) {
        synchronized (this) {
            if (!isRunning())
                return;

            if (TextUtils.isEmpty(culture))
                return;

            if (culture.equals(currentCulture))
                return;

            invalidCache();
            currentCulture = culture;
        }
    }

    public void refresh() {
        synchronized (this) {
            if (!isRunning())
                return;

            // A request for another culture is sent even while one is loading; the older reply
            // then fails the culture check.
            if (currentCulture.equals(loadingCulture) && isLoadingTree.get())
                return;

            isLoadingTree.set(true);
            loadingCulture = currentCulture;
            // The count is raised before the call so that a reply delivered during the call
            // already sees it. It is rolled back if the manager does not accept the request.
            treeRequests.incrementAndGet();

            if (!context.getDiagnosticPackageManager().getPackageTree(INVOKE_ID)) {
                treeRequests.decrementAndGet();
                isLoadingTree.set(false);
            }
        }
    }

    private void invalidCache() {
        synchronized (cacheLock) {
            cache = null;
            jsonCache = null;
        }
    }

    /**
     * Always called after fetchTimes has been incremented, so the divisor is at least 1. For
     * example, 3 fetches with 2 hits give 0.667, logged as 66.7%.
     */
    private float calculateHitRate() {
        float fetched = (float) fetchTimes.get();
        float hit = (float) hitTimes.get();
        return hit / fetched;
    }

    private void printHitRate() {
        float percentage = calculateHitRate() * 100.0f;
        Log.d(TAG, "LocalPackageCache hit rate: " + percentage + "%");
    }

    /**
     * Returns true only when the note was for this cache and was queued, leaving other notes for
     * other receivers; the tree itself is processed later on the handler thread.
     */
    public boolean onPMGetPackageTree(DiagnosticPackageServiceNotification note) {
        if (!note.getInvokeId().equals(INVOKE_ID))
            return false;

        if (!isRunning())
            return false;
        Message msg = handler.obtainMessage(1987);
        msg.obj = note;
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Same filter as for trees, for the package info reply that completes an install.
     */
    public boolean onPMGetPackageInfo(DiagnosticPackageServiceNotification note) {
        if (!note.getInvokeId().equals(INVOKE_ID))
            return false;

        if (!isRunning())
            return false;

        Message msg = handler.obtainMessage(1990);
        msg.obj = note;
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Returns false when not running; otherwise listeners are notified once the handler reaches
     * the message.
     */
    public boolean rePushPackages() {
        if (!isRunning())
            return false;

        Message msg = handler.obtainMessage(1991);
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Depth-first search for the first node whose text is "Vehicles", starting with the node
     * itself; each child is checked before its subtree is searched.
     */
    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return null;
        }
        if (node.getText().equals("Vehicles")) {
            return node;
        }
        if (node.getChildren() == null || node.getChildren().size() == 0) {
            return null;
        }
        for (DiagnosticPackageMenuNode item : node.getChildren()) {
            if (item.getText().equals("Vehicles")) {
                return item;
            }
            item = getVehiclesNode(item);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Recurses through nodes without package info and loads car JSON for every leaf whose id is in
     * TPMS.
     */
    private void parseTpms(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return;
        }

        if (node.getChildren() == null || node.getChildren().size() == 0) {
            return;
        }
        for (DiagnosticPackageMenuNode item : node.getChildren()) {
            if (item.getPackageInfo() != null) {
                if (ArrayUtil.containsIgnoreCase(TPMS, item.getPackageInfo().getApplicationId())) {
                    putTpmsJson(item.getPackageInfo());
                }
            } else {
                parseTpms(item);
            }
        }
    }

    /**
     * Reads a file built from the package paths and the reversed loading culture; for example,
     * "/p", "v" and "XX" give "/p/v/xx_car.json". A missing, empty or unparsable file adds
     * nothing.
     */
    private void putTpmsJson(DiagnosticPackageInfo item) {
        File file;
        String carJson;
        JSONObject object;
        String culture = MiscUtils.reverseCulture(loadingCulture);
        String path = item.getInstallPath() + File.separator +
                item.getVersionName() + File.separator + culture.toLowerCase(Locale.ENGLISH) + "_car.json";
        file = new File(path);
        if (file.exists()) {
            carJson = FileUtils.readAllText(file, MiscUtils.cultureToCharsetName(loadingCulture));
            if (!TextUtils.isEmpty(carJson)) {
                try {
                    object = new JSONObject(carJson);
                    synchronized (tpmsMap) {
                        tpmsMap.put(item.getApplicationId(), object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs only when the host app's version code is below 4003, such as 4002.
     */
    private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode vehiclesInCache) {
        if (vehiclesInCache == null) {
            return;
        }
        int ver = AppUtils.getVersionCode(context.getContext());
        if (ver >= 4003) {
            return;
        }
        fixFunctionPdfFile(vehiclesInCache);
    }

    /**
     * Folders (type 0) are walked recursively. For SchemaV1 packages (type 1) without a function
     * PDF path, a PDF found for the package's culture and the device's product macro is filled in.
     */
    private void fixFunctionPdfFile(DiagnosticPackageMenuNode vehiclesInCache) {
        if (vehiclesInCache == null)
            return;

        if (vehiclesInCache.getType() == 0) {
            if (vehiclesInCache.getChildren() == null || vehiclesInCache.getChildren().size() == 0) {
                return;
            }
            for (DiagnosticPackageMenuNode subNode : vehiclesInCache.getChildren()) {
                fixFunctionPdfFile(subNode);
            }
        } else if (vehiclesInCache.getType() == 1) {
            if (vehiclesInCache.getPackageInfo() == null)
                return;
            if (!vehiclesInCache.getPackageInfo().getSchema().equals("SchemaV1"))
                return;
            if (!TextUtils.isEmpty(vehiclesInCache.getPackageInfo().getFuncPdfPath()))
                return;
            Integer prodMacro = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getProdMacro();
            File funcPdf = DiagnosticPackageParserV1.findOutFunctionPdfFile(
                    new File(vehiclesInCache.getPackageInfo().getInstallPath()),
                    MiscUtils.reverseCulture(vehiclesInCache.getPackageInfo().getSelectedCulture()),
                    prodMacro);
            if (funcPdf != null) {
                vehiclesInCache.getPackageInfo().setFuncPdfPath(funcPdf.getAbsolutePath());
            }
        }
    }

    /**
     * Walks the tree like fixFunctionPdfFile. For each SchemaV1 package, it records every declared
     * dependency together with the id of the package that declares it, so addItem can later find
     * the packages that depend on a new install.
     */
    private void fillDependencies(DiagnosticPackageMenuNode vehiclesInCache) {
        if (vehiclesInCache == null)
            return;

        if (vehiclesInCache.getType() == 0) {
            if (vehiclesInCache.getChildren() == null || vehiclesInCache.getChildren().size() == 0) {
                return;
            }
            for (DiagnosticPackageMenuNode subNode : vehiclesInCache.getChildren()) {
                fillDependencies(subNode);
            }
        } else if (vehiclesInCache.getType() == 1) {
            if (vehiclesInCache.getPackageInfo() == null)
                return;
            if (!vehiclesInCache.getPackageInfo().getSchema().equals("SchemaV1"))
                return;
            String[] dependencies = vehiclesInCache.getPackageInfo().getDependencies();
            if (dependencies == null || dependencies.length == 0)
                return;

            for(String depen : dependencies) {
                linkJsonDependencyTracer.addDependency(depen, vehiclesInCache.getPackageInfo().getApplicationId());
            }
        }
    }

    /**
     * The single-package form used by addItem; it records the same pairs without clearing the
     * tracer.
     */
    private void fillDependencies(DiagnosticPackageInfo linkJsonPackage) {
        if (linkJsonPackage == null)
            return;
        if (!linkJsonPackage.getSchema().equals("SchemaV1"))
            return;
        String[] dependencies = linkJsonPackage.getDependencies();
        if (dependencies == null || dependencies.length == 0)
            return;

        for(String depen : dependencies) {
            linkJsonDependencyTracer.addDependency(depen, linkJsonPackage.getApplicationId());
        }
    }
}
