/*
 * Wraps a bound package service client that requests package info, package trees, install,
 * uninstall and launch or stop registration, and routes the service's asynchronous results to a
 * callbacks object by service name. The constructor creates and connects the client. Each request
 * returns the client's boolean at once, and its result arrives later through onServiceResult,
 * which stops forwarding once dispose() sets the shared disposed flag. Static helpers work on
 * installed packages and menu trees: they pick the newest "v<number>" version directory, detect
 * link.txt or link.json in it, search a tree depth-first for packages by id, and fill a package's
 * dependency summaries, with overrides taken from link.json.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticPackageManager implements ICultureObject, IServiceClientNotify {
    /**
     * Key of the long application metadata value that the constructor reads and assigns as the
     * service client's id.
     */
    private static final String CLIENT_ID_NAME = "diagnostic_package_manager_client_id";

    public static final String PACKAGE_SCHEMA_V1 = "SchemaV1";
    public static final String PACKAGE_SCHEMA_V2 = "SchemaV2";

    public static final String PERMISSION_WRITE_STORAGE = "diagnostic.permission.WRITE_STORAGE";
    public static final String PERMISSION_ACCESS_NETWORK = "diagnostic.permission.ACCESS_NETWORK";

    private static final String TAG = "DPM";

    public enum LinkTypes {
        NONE,
        TEXT,
        JSON,
    };

    /**
     * Result of getLinkInfo: which link file was found in the newest version directory and its
     * absolute path.
     */
    public static class DiagnosticPackageLinkInfo {
        public LinkTypes linkType;
        public String linkFile;
    }

    private String culture;

    @Override
    public String getCulture() {
        return this.culture;
    }

    /**
     * Also forwarded to the service client, so later requests use the same culture.
     */
    @Override
    public void setCulture(String s) {
        this.culture = s;
        this.packageService.setCulture(s);
    }

    private Context context;

    public Context getContext() {
        return this.context;
    }

    private IDiagnosticPackageManagerCallbacks callbacks;
    private DiagnosticPackageServiceClient packageService;

    /**
     * The client is created, given its id from application metadata and connected, in that order,
     * so setId runs before connect starts the binding.
     */
    public DiagnosticPackageManager(Context context, IDiagnosticPackageManagerCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        // Set before binding: the service may connect before this constructor returns.
        this.disposed = new AtomicBoolean(false);
        this.packageService = new DiagnosticPackageServiceClient(context, this, "PackageManager");
        this.packageService.setId(this.packageService.getApplicationLongMetadata(CLIENT_ID_NAME));
        this.packageService.connect();
    }


    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> serviceClient) {
        if (this.disposed.get()) return;
        if (this.callbacks != null) this.callbacks.onPMReady();
    }

    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient) {
        if (this.disposed.get()) return;
        if (this.callbacks != null) this.callbacks.onPMDisconnect();
    }

    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> serviceClient, ServiceInvokeNotification response) {
        if (this.disposed.get()) return;
        // The cast assumes this client only ever delivers package service notifications; a null
        // result is ignored rather than forwarded.
        DiagnosticPackageServiceNotification result = (DiagnosticPackageServiceNotification)response;
        if (result == null) return;
        switch (result.getServiceName()) {
            case "draronex.dpack.getpackagetree": {
                if (this.callbacks != null) {
                    this.callbacks.onPMGetPackageTree(result.getTree(), result);
                }
                break;
            }

            // Install and uninstall share one branch because both carry installer event arguments;
            // events without arguments, or arriving with no callbacks set, are dropped.
            case "draronex.dpack.install":
            case "draronex.dpack.uninstall": {
                DiagnosticPackageInstallerEventArguments eventArguments = result.getEventArguments();
                if (this.callbacks != null && eventArguments != null) {
                    String appId = eventArguments.getAppId();
                    boolean isPartialUpdate = eventArguments.isPartialUpdate();
                    // Any action other than "Install" is reported as an uninstall completion, and
                    // success is reported exactly when the error code is 0.
                    if (eventArguments.getAction().equals("Install")) {
                        if (eventArguments.getActionStatus().equals("COMPLETED")) {
                            // Only the local and normal install categories count as a single
                            // package install; any other completed category is reported as a batch
                            // completion, and install statuses other than COMPLETED, PREPARING and
                            // PROGRESS are ignored.
                            if (eventArguments.getActionCategory().equals("INSTALL_LOCAL") ||
                                eventArguments.getActionCategory().equals("INSTALL_NORMAL")) {
                                this.callbacks.onPMInstallCompleted(appId, eventArguments.getUri(), isPartialUpdate, (eventArguments.getErrorCode() == 0), eventArguments.getErrorCode(), eventArguments.getErrorText());
                            }
                            else {
                                this.callbacks.onPMBatchInstallCompleted(eventArguments);
                            }
                        }
                        else if (eventArguments.getActionStatus().equals("PREPARING")) {
                            this.callbacks.onPMBatchInstallPreparing(eventArguments);
                        }
                        else if (eventArguments.getActionStatus().equals("PROGRESS")) {
                            this.callbacks.onPMBatchInstallProgress(eventArguments);
                        }
                    }
                    else {
                        this.callbacks.onPMUninstallCompleted(eventArguments.getAppId(), (eventArguments.getErrorCode() == 0), eventArguments.getErrorCode(), eventArguments.getErrorText());
                    }
                }
                break;
            }

            case "draronex.dpack.getpackage": {
                if (this.callbacks != null) {
                    this.callbacks.onPMGetPackageInfo(result.getPackageInfo(), result);
                }
                break;
            }
        }
    }

    /**
     * Shared between the caller's thread and the service callbacks; the atomic flag lets dispose()
     * stop callbacks without taking the object lock.
     */
    private AtomicBoolean disposed;

    public synchronized boolean getPackageInfo(String appId) {
        // An empty invoke id is passed when the caller does not need to tell responses apart.
        return this.getPackageInfo(appId, "");
    }

    public synchronized boolean getPackageInfo(String appId, String invokeId) {
        return this.packageService.getPackageInfo(appId, invokeId);
    }

    public boolean install(String packageFilePath, String installDir, boolean overwrite, Object tag) {
        return this.packageService.install(packageFilePath, installDir, overwrite, tag);
    }

    public synchronized boolean uninstall(String packageId) {
        return this.packageService.uninstall(packageId);
    }

    public synchronized boolean getPackageTree() {
        return this.getPackageTree("");
    }

    public synchronized boolean getPackageTree(String invokeId) {
        return this.packageService.getPackageTree(invokeId);
    }

    /**
     * The launch time is taken here and sent to the service's run request as a "yyyy-MM-dd
     * HH:mm:ss" string.
     */
    public synchronized boolean registerPackageLaunched(String packageId) {
        String timestamp = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return this.packageService.run(packageId, timestamp);
    }

    public synchronized boolean registerPackageStopped(String packageId) {
        return this.packageService.stop(packageId);
    }

    public void dispose() {
        // The flag is set before disconnecting so that any disconnect or result notification
        // raised during teardown is already suppressed.
        this.disposed.set(true);

        DiagnosticPackageServiceClient d = this.packageService;
        if (d != null) d.disconnect();
    }

    /**
     * A link package is any non-null package that declares at least one dependency; null or an
     * empty dependency array gives false.
     */
    public static boolean isLinkPackage(DiagnosticPackageInfo pkg) {
        return (pkg == null) ? false : ((pkg.getDependencies() == null || pkg.getDependencies().length == 0) ? false : true);
    }

    /**
     * Returns null when the directory is missing, unreadable or holds no version directories.
     */
    public static File getNewestPackageVersionDir(String installDir) {
        File[] versions = new File(installDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The prefix check is case-insensitive, so "V2" and "v2" both qualify, but the
                // rest of the name must parse as a float, so "v2.1" is kept and "vtemp" is
                // rejected.
                boolean isVerDir = (file.isDirectory() && file.getName().toLowerCase().startsWith("v"));
                if (isVerDir) {
                    try {
                        Float.parseFloat(file.getName().substring(1));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        isVerDir = false;
                    }
                }
                return isVerDir;
            }
        });
        if (versions == null || versions.length == 0) return null;
        // Versions compare as floats, not as text, so "v2.0" sorts before "v1.5", but "v1.10"
        // parses to 1.1 and therefore sorts after "v1.9".
        if (versions.length > 1) {
            Arrays.sort(versions, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    int ret = -1;
                    try {
                        // Any version above counts as newer and sorts first, so versions[0] is the
                        // newest. Equal numbers compare as equal.
                        ret = Float.compare(Float.parseFloat(f2.getName().substring(1)), Float.parseFloat(f1.getName().substring(1)));
                    }
                    catch(Exception e){}
                    return ret;
                }
            });
        }
        return versions[0];
    }

    /**
     * Looks only in the newest version directory, so a link.txt present in an older version is not
     * seen.
     */
    public static boolean hasLinkTxtFile(DiagnosticPackageInfo pkg) {
        if (!isLinkPackage(pkg)) return false;
        File newestVer = getNewestPackageVersionDir(pkg.getInstallPath());
        if (newestVer == null) return false;
        File txt = new File(newestVer.getPath() + "/link.txt");
        return txt.exists() && txt.isFile();
    }

    public static LinkTypes getLinkType(DiagnosticPackageInfo pkg) {
        if (!isLinkPackage(pkg)) return LinkTypes.NONE;
        File newestVer = getNewestPackageVersionDir(pkg.getInstallPath());
        if (newestVer == null) return LinkTypes.NONE;
        File txt = new File(newestVer.getPath() + "/link.txt");
        // When both files exist, link.txt takes precedence and JSON is reported only if link.txt
        // is absent.
        if (txt.exists() && txt.isFile()) {
            return LinkTypes.TEXT;
        }
        File json = new File(newestVer.getPath() + "/link.json");
        if (json.exists() && json.isFile()) {
            return LinkTypes.JSON;
        }
        return LinkTypes.NONE;
    }

    /**
     * Uses the same link.txt-before-link.json precedence as getLinkType, but returns null instead
     * of NONE when the package is not a link package or has neither file.
     */
    public static DiagnosticPackageLinkInfo getLinkInfo(DiagnosticPackageInfo pkg) {
        if (!isLinkPackage(pkg)) return null;
        File newestVer = getNewestPackageVersionDir(pkg.getInstallPath());
        LinkTypes linkType = LinkTypes.NONE;
        if (newestVer == null) return null;
        File linkFile = new File(newestVer.getPath() + "/link.txt");
        if (linkFile.exists() && linkFile.isFile()) {
            linkType = LinkTypes.TEXT;
        }
        else {
            linkFile = new File(newestVer.getPath() + "/link.json");
            if (linkFile.exists() && linkFile.isFile()) {
                linkType = LinkTypes.JSON;
            }
            else {
                return null;
            }
        }
        DiagnosticPackageLinkInfo info = new DiagnosticPackageLinkInfo();
        info.linkType = linkType;
        info.linkFile = linkFile.getAbsolutePath();
        return info;
    }

    /**
     * Searches depth-first in child order: each child's own text is checked before descending into
     * it, and the first node labelled exactly "Vehicles" is returned, or null if none exists.
     */
    public static DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode root) {
        if (root == null) return null;
        if (root.getText().equals("Vehicles")) {
            return root;
        }
        DiagnosticPackageMenuNode vehicleMenu = null;
        if (root.getChildren() != null && root.getChildren().size() != 0) {
            for(DiagnosticPackageMenuNode n : root.getChildren()) {
                if (n.getText().equals("Vehicles")) {
                    vehicleMenu = n;
                    break;
                }
                vehicleMenu = getVehiclesNode(n);
                if (vehicleMenu != null) break;
            }
        }
        return vehicleMenu;
    }

    /**
     * Returns the first match in depth-first child order; an empty id or null root gives null
     * without searching.
     */
    public static DiagnosticPackageInfo getPackageFromNode(DiagnosticPackageMenuNode root, String id) {
        if (TextUtils.isEmpty(id)) return null;
        if (root == null) return null;

        DiagnosticPackageInfo pkgInfo = null;

        // type 0 is a menu node holding children
        if (root.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
            if (root.getChildren() != null && root.getChildren().size() != 0) {
                for(DiagnosticPackageMenuNode n : root.getChildren()) {
                    pkgInfo = getPackageFromNode(n, id);
                    if (pkgInfo != null) break;
                }
            }
        }
        else {
            // Nodes that are not folders are expected to carry package info, since its id is read
            // without a null check.
            if (id.equals(root.getPackageInfo().getApplicationId())) {
                pkgInfo = root.getPackageInfo();
            }
        }

        return pkgInfo;
    }

    /**
     * Same search as getPackageFromNode, but returns the matching tree node instead of its package
     * info.
     */
    public static DiagnosticPackageMenuNode getPackageNodeFromNode(DiagnosticPackageMenuNode root, String id) {
        if (TextUtils.isEmpty(id)) return null;
        if (root == null) return null;

        DiagnosticPackageMenuNode node = null;

        if (root.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
            if (root.getChildren() != null && root.getChildren().size() != 0) {
                for(DiagnosticPackageMenuNode n : root.getChildren()) {
                    node = getPackageNodeFromNode(n, id);
                    if (node != null) break;
                }
            }
        }
        else {
            if (id.equals(root.getPackageInfo().getApplicationId())) {
                node = root;
            }
        }

        return node;
    }

    /**
     * Results follow the order of ids; ids with no match are skipped and a repeated id yields a
     * repeated entry, and when nothing matches the result is null rather than an empty array.
     */
    public static DiagnosticPackageInfo[] getPackagesFromNode(DiagnosticPackageMenuNode root, String[] ids) {
        if (ids == null || ids.length == 0) return null;
        if (root == null) return null;

        List<DiagnosticPackageInfo> pkgList = new ArrayList<DiagnosticPackageInfo>();
        for(String id : ids) {
            DiagnosticPackageInfo pkgInfo = getPackageFromNode(root, id);
            if (pkgInfo != null) {
                pkgList.add(pkgInfo);
            }
        }
        if (pkgList.size() == 0) return null;
        DiagnosticPackageInfo[] packages = new DiagnosticPackageInfo[pkgList.size()];
        pkgList.toArray(packages);
        pkgList.clear();
        return packages;
    }

    /**
     * List form of the array overload with the same ordering, skipping and null-on-empty rules.
     */
    public static List<DiagnosticPackageInfo> getPackagesFromNode(DiagnosticPackageMenuNode root, List<String> ids) {
        if (ids == null || ids.size() == 0) return null;
        if (root == null) return null;

        List<DiagnosticPackageInfo> pkgList = new ArrayList<DiagnosticPackageInfo>();
        for(String id : ids) {
            DiagnosticPackageInfo pkgInfo = getPackageFromNode(root, id);
            if (pkgInfo != null) {
                pkgList.add(pkgInfo);
            }
        }
        if (pkgList.size() == 0) return null;
        return pkgList;
    }

    /**
     * Only a JSON link file lets the summaries be built; no link file at all also leaves the
     * package's summaries untouched.
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode node, DiagnosticPackageInfo root) {
        // packages linked through link.txt get no dependency summaries
        DiagnosticPackageLinkInfo linkInfo = getLinkInfo(root);
        if (linkInfo != null && linkInfo.linkType != LinkTypes.TEXT) {
            appendDependencySummaryLow(node, root);
        }
    }

    /**
     * Builds one summary per dependency found anywhere under node, in dependency order, and
     * replaces any summaries the root package already had.
     */
    public static void appendDependencySummaryLow(DiagnosticPackageMenuNode node, DiagnosticPackageInfo root) {
        List<DiagnosticPackageInfo.DependencySummary> depSummaryList = new ArrayList<DiagnosticPackageInfo.DependencySummary>();

        // Dependencies that are not present in the tree get no summary; if none are present, the
        // existing summaries are left as they are.
        DiagnosticPackageInfo[] packages = getPackagesFromNode(node, root.getDependencies());
        if (packages == null || packages.length == 0) return;

        DiagnosticPackageLinkInfo linkInfo = getLinkInfo(root);

        JSONArray jLinkArr = null;

        if (linkInfo != null && linkInfo.linkType == LinkTypes.JSON) {
            String linkFile = linkInfo.linkFile + File.separator;
            // The link file is read in the charset mapped from the root package's selected
            // culture.
            String jsonContent = FileUtils.readAllText(new File(linkFile), MiscUtils.cultureToCharsetName(root.getSelectedCulture()));
            try {
                if (!TextUtils.isEmpty(jsonContent)) {
                    // A link file may hold an array of entries or a single object; a single object
                    // is wrapped into a one-element array so both are matched the same way, and
                    // unparsable content leaves no entries, so the summaries keep their package
                    // defaults.
                    if (jsonContent.trim().startsWith("[")) {
                        jLinkArr = new JSONArray(jsonContent);
                    }
                    else {
                        jLinkArr = new JSONArray();
                        jLinkArr.put(new JSONObject(jsonContent));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                jLinkArr = null;
            }
        }

        // Spans all dependencies in this call, so each showmenu label is applied to at most one
        // dependency.
        List<String> menuList = null;

        for(DiagnosticPackageInfo pkg : packages) {
            DiagnosticPackageInfo.DependencySummary d = new DiagnosticPackageInfo.DependencySummary();
            d.id = pkg.getApplicationId();
            d.version = pkg.getVersionName();
            d.text = pkg.getText();
            d.iconPath = pkg.getIconPath();
            d.keywords = pkg.getKeywords();
            d.funcPdfPath = pkg.getFuncPdfPath();
            // region is the name of the directory that holds the install directory
            String installPath = pkg.getInstallPath();
            if (!TextUtils.isEmpty(installPath)) {
                d.region = new File(new File(installPath).getParent()).getName();
            }

            if (jLinkArr != null) {
                for(int i = 0; i < jLinkArr.length(); i++) {
                    try {
                        JSONObject dobj = jLinkArr.getJSONObject(i);
                        if (dobj.isNull("path")) continue;
                        String path = dobj.getString("path");
                        // An entry matches when its path ends with "/" plus the dependency id, so
                        // an entry path ".../A1" matches a dependency with id "A1".
                        if (path.endsWith("/" + d.id)) {
                            if (!dobj.isNull("vehicle")) {
                                d.vehicle = dobj.getString("vehicle");
                            }
                        }
                        // Example: if dependencies X and Y both match entries whose showmenu is
                        // "Tools", X becomes "Tools" and Y keeps its own text, because the label
                        // was already used.
                        if (path.endsWith("/" + d.id)) {
                            if (!dobj.isNull("showmenu")) {
                                String showmenu = dobj.getString("showmenu");
                                if (menuList == null) {
                                    menuList = new ArrayList<String>();
                                }
                                // the first entry naming a not yet shown menu wins
                                if (!menuList.contains(showmenu)) {
                                    d.text = showmenu;
                                    d.funcPdfPath = "";
                                    d.version = root.getVersionName();
                                    d.menu = (dobj.isNull("menu") ? "" : dobj.getString("menu"));
                                    menuList.add(showmenu);
                                    // Stopping here means entries after the one that supplied the
                                    // menu are not checked, even for a vehicle value.
                                    break;
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            depSummaryList.add(d);
        }

        if (menuList != null && menuList.size() > 0) {
            menuList.clear();
        }

        DiagnosticPackageInfo.DependencySummary[] depSummaries = new DiagnosticPackageInfo.DependencySummary[depSummaryList.size()];
        depSummaryList.toArray(depSummaries);

        // Clearing first means the link.txt check below leaves the root with no summaries rather
        // than stale ones.
        if (root.getDependencySummaries() != null) {
            root.setDependencySummaries(null);
        }

        // has link.txt
        if (FileUtils.fileExists(root.getInstallPath() + File.separator + root.getVersionName() + File.separator + "link.txt")) {
            return;
        }

        root.setDependencySummaries(depSummaries);
    }

    /**
     * Walks the whole tree but always passes the unchanged rootNode on, so each app's dependencies
     * are looked up across the entire tree, not just its own branch.
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode node, DiagnosticPackageMenuNode rootNode) {
        if (node == null || rootNode == null) return;
        if (node.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
            if (node.getChildren() == null || node.getChildren().size() == 0) return;
            for(DiagnosticPackageMenuNode n : node.getChildren()) {
                // The second argument is a menu node, so this recursive call resolves to this
                // overload rather than the package overload.
                appendDependencySummary(n, rootNode);
            }
        }
        else if (node.getType() == DiagnosticPackageMenuNode.NODE_APP) {
            if (node.getPackageInfo() == null) return;
            // Only SchemaV1 packages get summaries; any other schema, and nodes that are neither
            // folders nor apps, are skipped.
            if (!node.getPackageInfo().getSchema().equals(PACKAGE_SCHEMA_V1)) return;
            appendDependencySummary(rootNode, node.getPackageInfo());
        }
    }
}
