/*
 * Queues install and uninstall requests for diagnostic packages, runs them one at a time on a pool
 * thread, and reports each result to registered listeners. install and uninstall post a Message to
 * the schedule handler. handleMessage turns it into an InstallerOperation in a shared queue and
 * starts an OperationRunner unless one is already busy; the runner drains the queue, then posts an
 * idle message so late arrivals are not stranded. Installs unzip an archive or register folders
 * copied from another location, then generate a license, parse the package, resolve dependencies
 * and write the package cache. Uninstalls delete a whole install folder or only one culture's
 * files.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.BigDecimalUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.StringUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.Zip4jUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton state machine running on its own schedule thread; requests cross from caller threads
 * to that thread as Messages and from there to a pool thread as queued operations.
 */
public class DiagnosticPackageInstaller extends ScheduleMachine implements ICultureObject {

    private static final String TAG = "PackageInstaller";
    private static final String INSTALL_CATEGORY_INSTALL = "install";
    private static final String INSTALL_CATEGORY_COPY = "copyInstall";
    /**
     * Values for Message.what. install, uninstall and the runner post them, and handleMessage
     * switches on them.
     */
    private static final int MSG_INSTALL = 0;
    private static final int MSG_UNINSTALL = 1;
    private static final int MSG_IDLE = 2;
    private static final String ARCHIVE_EXTENSION_V1 = ".zip";
    private static final String ARCHIVE_EXTENSION_V1_UP = ".ZIP";
    private static final String ARCHIVE_EXTENSION_V2 = ".dpp";
    private static final String ARCHIVE_EXTENSION_V2_UP = ".DPP";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DiagnosticPackageInstaller instance;

    private Context context;
    private ArrayList<IDiagnosticPackageInstallerListener> listeners;
    /**
     * Rebuilt by setCulture whenever the culture changes, so every lookup, add, update and remove
     * works on the cache of the current culture.
     */
    private IPackageCache packageCache;
    private String culture;
    /**
     * Created lazily by the first startOperationThreadIfNecessary call and kept for later runners.
     */
    private ThreadPoolExecutor eventExecutors;
    /**
     * Trace buffer for one install. doInstall clears it, install steps append to it, and it is
     * handed to LogCollectionUtils when an install fails or license handling needs a record.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Pending operations in arrival order; handleMessage enqueues and OperationRunner dequeues,
     * both while holding queueSyncroot.
     */
    private AdvanceQueue<InstallerOperation> operations;
    private Object queueSyncroot;
    /**
     * True from the moment a runner is submitted until it finds the queue empty, so at most one
     * runner drains the queue at a time.
     */
    private AtomicBoolean isBusy;
    /**
     * Product value from the model profile, read once here and passed to every
     * DiagnosticPackageParserV1 this class builds.
     */
    private Integer prodMacro;

    /**
     * Package-private; callers go through getInstance. context is assigned before setCulture
     * because building the package cache needs it.
     */
    DiagnosticPackageInstaller(Context context, String language) {
        super("PackIns$1");
        this.prodMacro = ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile().getProdMacro();
        queueSyncroot = new Object();
        operations = new AdvanceQueue<InstallerOperation>();
        isBusy = new AtomicBoolean(false);
        this.context = context;
        listeners = new ArrayList<IDiagnosticPackageInstallerListener>();
        setCulture(language);
        // Started last so that handleMessage and the runner only ever see fully initialised
        // fields.
        this.start();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Later calls ignore the
     * context argument and only switch the culture, which rebuilds the cache when it differs.
     */
    public static synchronized DiagnosticPackageInstaller getInstance(Context context, String culture) {
        if (instance == null) {
            instance = new DiagnosticPackageInstaller(context, culture);
        } else {
            instance.setCulture(culture);
        }

        return instance;
    }

    public IPackageCache getPackageCache() {
        return packageCache;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getCulture() {
        return culture;
    }

    @Override
    public void setCulture(String culture) {
        // True on the first call, when no culture is set yet, or when the culture changes.
        // Switching from one code to another rebuilds the cache, while repeating the same code
        // keeps the existing cache.
        if (TextUtils.isEmpty(this.culture) || !culture.equals(this.culture)) {
            this.culture = culture;
            packageCache = PackageCacheFactory.buildFilePackageCacheEx(culture, context);
        }
    }

    /**
     * Synchronized on this, the same lock triggerEvent holds while copying the list; null and
     * already registered listeners are ignored.
     */
    public synchronized void addEventListener(IDiagnosticPackageInstallerListener listener){
        if(listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeEventListener(IDiagnosticPackageInstallerListener listener){
        if(listener != null && listeners.contains(listener))
            listeners.remove(listener);
    }


    /**
     * Delivers one event to every listener on the calling thread, which for operations is the
     * runner thread. The list is copied under the lock so listeners may add or remove themselves
     * during a callback.
     */
    private void triggerEvent(DiagnosticPackageInstallerEventArguments args){
        List<IDiagnosticPackageInstallerListener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<IDiagnosticPackageInstallerListener>(listeners);
        }
        for (IDiagnosticPackageInstallerListener listener : snapshot) {
            try {
                // Only the action "Install" goes to the install callback; "Uninstall" and
                // "UninstallBatch" both go to the uninstall callback.
                if(args.getAction().equals("Install"))
                    listener.onPackageInstallCompleted(args);
                else
                    listener.onPackageUninstallCompleted(args);
            } catch (Exception e) {
                // A failing listener is logged and skipped so the remaining listeners still
                // receive the event.
                e.printStackTrace();
            }
        }
    }

    public boolean install(String packageFile, String installRoot, String userData, boolean forced) {
        if (TextUtils.isEmpty(packageFile)) {
            return false;
        }

        Log.d(TAG, "install request for " + packageFile);
        String schema = "SchemaV1";
        String packageFileReal = packageFile;
        String category = INSTALL_CATEGORY_COPY;
        // Prefix checks come before extension checks, so a prefixed path is a copy install even if
        // it also ends in .zip.
        if (packageFile.startsWith("SchemaV1")) {
            packageFileReal = packageFile.replace("SchemaV1://", "");
            category = INSTALL_CATEGORY_COPY;
            schema = "SchemaV1";
        } else if (packageFile.startsWith("SchemaV2")) {
            packageFileReal = packageFile.replace("SchemaV2://", "");
            schema = "SchemaV2";
            category = INSTALL_CATEGORY_COPY;
        } else if (packageFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V1) || packageFile.endsWith(ARCHIVE_EXTENSION_V1_UP)) {
            schema = "SchemaV1";
            category = INSTALL_CATEGORY_INSTALL;
        } else if (packageFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V2) || packageFile.toUpperCase().endsWith(ARCHIVE_EXTENSION_V2_UP)) {
            schema = "SchemaV2";
            category = INSTALL_CATEGORY_INSTALL;
        } else {
            Log.d(TAG, "install request :return false-> " + packageFileReal);
            return false;
        }

        Log.d(TAG, "install request :result -> " + packageFileReal + ",schema=" + schema);
        // send install message
        Message msg = Message.obtain();
        msg.what = MSG_INSTALL;
        Bundle data = new Bundle();
        data.putString("archiveFile", packageFileReal);
        data.putString("schema", schema);
        data.putString("userData", userData);
        data.putBoolean("forced", forced);
        data.putString("installRoot", installRoot);
        data.putString("category", category);
        msg.setData(data);
        // If the handler cannot accept the message, the request is dropped and reported as false.
        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        }catch(Exception e){
            return false;
        }

    }

    /**
     * appId may hold several ids separated by commas, and doUninstall then takes the batch path.
     * Like install, true only means the request was posted.
     */
    public boolean uninstall(String appId, String userData) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        // send uninstall message
        Message msg = Message.obtain();
        msg.what = MSG_UNINSTALL;
        Bundle data = new Bundle();
        data.putString("appId", appId);
        data.putString("userData", userData);
        msg.setData(data);
        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Runs on the schedule thread and rebuilds an InstallerOperation from the Bundle. The queue is
     * locked while enqueuing because the runner dequeues from another thread. Exceptions are
     * logged so one bad message does not stop the thread.
     */
    @Override
    protected void handleMessage(Message msg) {

        try {
            Bundle data = msg.getData();
            switch (msg.what) {
                case MSG_INSTALL:
                    InstallerOperation operation = new InstallerOperation();
                    operation.isInstallOperation = true;
                    operation.archiveFile = data.getString("archiveFile");
                    operation.installRoot = data.getString("installRoot");
                    operation.schema = data.getString("schema");
                    operation.userData = data.getString("userData");
                    operation.forced = data.getBoolean("forced");
                    // Derived from the category string set by install, so copy installs and
                    // archive installs take different branches in doInstall.
                    operation.isCopyInstall = data.getString("category").equals(INSTALL_CATEGORY_COPY);
                    operation.category = data.getString("category");
                    synchronized (queueSyncroot) {
                        operations.enqueue(operation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                case MSG_UNINSTALL:
                    operation = new InstallerOperation();
                    operation.isInstallOperation = false;
                    operation.userData = data.getString("userData");
                    operation.appId = data.getString("appId");
                    synchronized (queueSyncroot) {
                        operations.enqueue(operation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                case MSG_IDLE:
                    // did we get some other requests coming in from the queue while we were processing the last one? If so, then we better process them
                    // because there may be no more idle messages coming in the future
                    if (operations.size() > 0) {
                        startOperationThreadIfNecessary();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from handleMessage, so only the schedule thread tests and sets isBusy here, and
     * the runner only clears it. When busy, the new operation waits in the queue for the active
     * runner or for the idle message that follows it.
     */
    private void startOperationThreadIfNecessary() {
        if (isBusy.get()) {
            Log.d(TAG,"busy,current operations has enqueued.");
        }else {
            isBusy.set(true);
            OperationRunner operationRunner = new OperationRunner(this);
            if (eventExecutors == null) {
                // Five core and five maximum threads with a 5000-microsecond keep-alive and a
                // bounded queue of 100. CallerRunsPolicy runs a rejected runner on the schedule
                // thread itself. Because isBusy allows one runner at a time, only one pool thread
                // works at once.
                eventExecutors = new ThreadPoolExecutor(
                        5,
                        5,
                        5000,
                        TimeUnit.MICROSECONDS,
                        new LinkedBlockingDeque<Runnable>(100),
                        new ThreadPoolExecutor.CallerRunsPolicy());
            }
            eventExecutors.submit(operationRunner);
        }
    }

    /**
     * Routes a dequeued operation to the install or uninstall path; a null operation does nothing.
     */
    private void doOperation(InstallerOperation operation) {
        if (operation == null) {
            return;
        }

        if (operation.isInstallOperation) {
            doInstall(operation.archiveFile, operation.installRoot, operation.schema, operation.userData, operation.forced, operation.isCopyInstall);
        } else {
            doUninstall(operation.appId, operation.userData);
        }

    }

    /**
     * Clears the shared trace buffer first so that a later failure log holds only this install's
     * steps.
     */
    private void doInstall(String packageFile, String installRoot, String schema, String userData, boolean forced, boolean isCopyInstall) {
        Log.d(TAG, "doInstall :isCopyInstall -> " + isCopyInstall);
        sb.setLength(0);
        sb.append(">>>>>>>>>>>>>>install zip=").append(packageFile).append("\n");
        if (isCopyInstall) {
            doCopyInstall(packageFile, installRoot, schema, userData, forced);
        } else {
            doPackageInstall(packageFile, installRoot, schema, userData, forced);
        }
    }

    public void doUninstall(String appId, String userData) {
        // Batch mode needs a comma after the first character: "A,B" is a batch, while ",A" and "A"
        // are single uninstalls.
        boolean isMultiUninstall = appId.indexOf(',') > 0;
        if (isMultiUninstall) {
            doBatchUninstall(appId, userData);
        } else {
            doSingleUninstall(appId, userData);
        }
    }

    /**
     * A package with no culture list or a single culture loses its whole install folder and cache
     * entry. With several cultures only the selected culture's files go and the entry is updated.
     * The event is sent even when the id is not cached, reporting one completed item with the id
     * as its text.
     */
    public void doSingleUninstall(String appId, String userData) {

        // delete
        DiagnosticPackageInfo packageInfo = packageCache.get(appId);
        if (packageInfo != null) {
            if(packageInfo.getCultures() == null || packageInfo.getCultures().length ==1){
                FileUtils.deleteDirectory(packageInfo.getInstallPath());
                packageCache.remove(appId);
            }else{
                deleteCulturePackage(packageInfo);
            }
        }
        // send event
        triggerEvent(new DiagnosticPackageInstallerEventArguments("Uninstall", "uninstall",
                packageInfo == null ? null :packageInfo.getInstallPath(),
                appId,
                packageInfo,
                0,
                null,
                userData,
                1,
                packageInfo == null ? appId : packageInfo.getText(),
                "COMPLETED",
                1,
                0
                ));
    }

    /**
     * Removes one culture from a multi-culture package. Callers only reach this when the culture
     * list has more than one entry, so the shrunken arrays below are never empty. It deletes that
     * culture's files, may drop the version folder, and makes the first remaining culture the
     * selected one.
     */
    private void deleteCulturePackage(DiagnosticPackageInfo packageInfo) {
        String selectedCulture = packageInfo.getSelectedCulture();
        // Files live under install path plus version name, and FileUtils.getListFiles fills
        // childFileList with them.
        String versionPath = packageInfo.getInstallPath() + File.separator + packageInfo.getVersionName();
        ArrayList<File> childFileList = new ArrayList<>();
        FileUtils.getListFiles(versionPath,childFileList);
        // Per-culture file names start with the reversed culture code followed by "_" for mdb
        // files or "." for dtc and cfg files, and the loop matches against these prefixes.
        String mdbCultureFlag = MiscUtils.reverseCulture(selectedCulture) + "_";
        String dtcCultureFlag = MiscUtils.reverseCulture(selectedCulture) + ".";
        // The culture's cfg file sits in the install root, not the version folder, and is named
        // with the lower-cased dot prefix plus "cfg". It is appended to the list so the same loop
        // deletes it.
        File cfgFile = new File(packageInfo.getInstallPath() + File.separator + dtcCultureFlag.toLowerCase(Locale.ENGLISH) + "cfg");
        childFileList.add(cfgFile);
        // Counted before any deletion, so data mdb files of every culture are included. Two
        // cultures with one _DATA.MDB each give a count of 2, and the version folder is kept.
        int mdbFileCount = 0;
        boolean isIsolationPackage = true;
        for (int i = 0; i < childFileList.size(); i++) {
            String fileName = childFileList.get(i).getName().toUpperCase(Locale.ENGLISH);
            if (fileName.endsWith("_DATA.MDB")) {
                mdbFileCount++;
            }

            // A link file marks the version folder as shared with other packages, so it must not
            // be removed as a whole.
            if (fileName.equalsIgnoreCase("link.json") || fileName.equalsIgnoreCase("link.txt")) {
                isIsolationPackage = false;
            }


            //mdb || dtc || cfg
            if (fileName.startsWith(mdbCultureFlag) || fileName.startsWith(dtcCultureFlag)) {
                try {
                    childFileList.get(i).delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The whole version folder goes only when it held at most one data mdb and no link file,
        // meaning nothing else still uses it.
        if(mdbFileCount<=1 && isIsolationPackage){
            FileUtils.deleteDirectory(versionPath);
        }


        // Rebuilds the culture list without the selected culture, one entry shorter than before.
        String[] cultures = packageInfo.getCultures();
        String[] tmpCultures = new String[cultures.length - 1];
        int n = 0;
        for (String c : cultures) {
            if (c.equals(selectedCulture)) {
                continue;
            } else {
                tmpCultures[n] = c;
                n++;
            }
        }
        packageInfo.setCultures(tmpCultures);

        DiagnosticPackageCultureInfo[] cultureInfos = packageInfo.getCultureInformationList();
        DiagnosticPackageCultureInfo[] tmpCultureInfos = new DiagnosticPackageCultureInfo[cultureInfos.length - 1];
        n = 0;
        for (DiagnosticPackageCultureInfo cultureInfo : cultureInfos) {
            if (cultureInfo.getCulture().equals(selectedCulture)){
                continue;
            } else {
                tmpCultureInfos[n] = cultureInfo;
                n++;
            }
        }
        packageInfo.setCultureInformationList(tmpCultureInfos);

        // The first remaining culture becomes the selected one. Its display text, icon, menu path,
        // keywords, description and PDF path are copied onto the package before the cache update.
        String newSelectedCulture = tmpCultures[0];
        packageInfo.setSelectedCulture(newSelectedCulture);
        packageInfo.setText(tmpCultureInfos[0].getText());
        packageInfo.setIconPath(tmpCultureInfos[0].getIconPath());
        packageInfo.setTopMenuPath(tmpCultureInfos[0].getTopMenuPath());
        packageInfo.setKeywords(tmpCultureInfos[0].getKeywords());
        packageInfo.setDescription(tmpCultureInfos[0].getDescription());
        packageInfo.setFuncPdfPath(tmpCultureInfos[0].getFuncPdfPath());

        packageCache.update(packageInfo,true);
    }

    /**
     * Uninstalls each comma-separated id. Ids missing from the cache are skipped and not counted.
     * A single "UninstallBatch" event then carries comma-joined paths, ids and texts, with total
     * and success both set to the number actually removed.
     */
    public void doBatchUninstall(String appId, String userData) {

        if (TextUtils.isEmpty(appId)) {
            return;
        }
        String[] codeNoUninstall = appId.split(",");
        String installPathsM = "";
        String codeNosM = "";
        String textsM = "";
        int successNum = 0;
        for (String codeNo : codeNoUninstall) {
            // delete
            DiagnosticPackageInfo packageInfo = packageCache.remove(codeNo);
            if (packageInfo != null) {
                // Each value gets a trailing comma, and the event strips the last one, so "p1,p2,"
                // is reported as "p1,p2". Nothing collected is reported as null.
                installPathsM += packageInfo.getInstallPath() + ",";
                codeNosM += codeNo + ",";
                textsM += packageInfo.getText() + ",";
                if (packageInfo.getCultures() == null || packageInfo.getCultures().length == 1){
                    FileUtils.deleteDirectory(packageInfo.getInstallPath());
                }else {
                    deleteCulturePackage(packageInfo);
                }
                successNum++;
            }
        }

        // send event
        triggerEvent(new DiagnosticPackageInstallerEventArguments("UninstallBatch",
                "uninstall",
                TextUtils.isEmpty(installPathsM) ? null : installPathsM.substring(0, installPathsM.length() - 1),
                TextUtils.isEmpty(codeNosM) ? null : codeNosM.substring(0, codeNosM.length() - 1),
                null,
                0,
                null,
                userData,
                successNum,
                TextUtils.isEmpty(textsM) ? null : textsM.substring(0, textsM.length() - 1),
                "COMPLETED",
                successNum,
                0));

    }

    /**
     * Copy install of a folder tree. The category is INSTALL_COMPATIBLE when the source already is
     * the install root without "/Vehicles", compared ignoring case; otherwise it is INSTALL_UDISK.
     * Per-package failures are counted inside doCopyInstallV1, so the error codes here come only
     * from exceptions escaping the loop as a whole. The final event reports the totals as
     * COMPLETED.
     */
    private void doCopyInstall(String packagePathV1, String installRoot, String schema, String userData, boolean forced) {
        String category = isLegacyInstallCategory(packagePathV1, installRoot) ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK";
        if (category.equals("INSTALL_COMPATIBLE")) {
            Log.d(TAG, "Reusing legacy packages installation from " + packagePathV1 + " to " + installRoot);
        } else {
            Log.d(TAG, "Copying external packages installation from " + packagePathV1 + " to " + installRoot);
        }
        int errorCode = 0;
        String errorInfo = "";
        BatchOperationNumbers operationNumbers = new BatchOperationNumbers();
        // Only the SchemaV1 schema does copy work; for other schemas the completion event is sent
        // with zero counts.
        try {
            if (schema.equals("SchemaV1")) {
                doCopyInstallV1(packagePathV1, installRoot, userData, forced, operationNumbers);
            }
        } catch (DependencyNotReadyException ex) {
            errorCode = 10156;
            errorInfo = ex.getMessage();
        } catch (Exception e) {
            errorCode = 10155;
            errorInfo = e.getMessage();
        }

        // send event
        triggerEvent(new DiagnosticPackageInstallerEventArguments("Install",
                category,
                packagePathV1,
                null,
                null,
                errorCode,
                errorInfo,
                userData,
                operationNumbers.total,
                "",
                "COMPLETED",
                operationNumbers.successNum,
                operationNumbers.failedNum));
    }

    /**
     * Archive install. An empty installRoot falls back to the external package root. Dependency
     * failures give error 1 and still report the parsed package and its missing ids as JSON.
     * IOExceptions give 3 when the message contains ENOSPC, the no-space errno name, and 2
     * otherwise. Any other exception gives 2.
     */
    private void doPackageInstall(String packageFile, String installRoot, String schema, String userData, boolean forced) {
        if (TextUtils.isEmpty(installRoot)) {
            installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        }


        // Stays null for local archives without user data; later steps then skip the version check
        // and the partial update path.
        InstallerUserState installerUserState = null;
        if (!TextUtils.isEmpty(userData)) {
            installerUserState = InstallerUserState.fromString(userData);
        }
        int errorCode = 0;
        String errorInfo = "";
        DiagnosticPackageInfo packageInfo = null;
        Log.d(TAG, "doPackageInstall:" + packageFile);
        if (schema.equals("SchemaV1")) {
            try {
                packageInfo = doPackageInstallV1(packageFile, installRoot, forced, installerUserState);

            } catch (DependencyNotReadyException ex) {
                sb.append(">>>>>>>>>>>>>>install error=").append(ex.getMessage()).append("\n");
                errorCode = 1;
                packageInfo = ex.getPackageInfo();
                errorInfo = JSON.toJSONString(ex.getNotReadyDependencies());
            } catch (IOException e) {
                if (!TextUtils.isEmpty(e.getMessage()) && (e.getMessage().indexOf("ENOSPC") > -1)) {
                    errorCode = 3;
                } else {
                    errorCode = 2;
                }
                errorInfo = e.getMessage();
                sb.append(">>>>>>>>>>>>>>install,errorCode = 3, error info=").append(errorInfo).append("\n");
            } catch (Exception e) {
                errorCode = 2;
                errorInfo = e.getMessage();
                sb.append(">>>>>>>>>>>>>>install,errorCode = 2, error info=").append(errorInfo).append("\n");
            }
        }

        // The trace buffer is saved only when the install failed.
        if (errorCode != 0) {
            sb.append(">>>>>>>>>>>>>>install,errorCode!=0").append(errorInfo).append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());
        }

        // send event
        String category = isLocalInstallCategory(packageFile) ? "INSTALL_LOCAL" : "INSTALL_NORMAL";
        // Success and failure counts follow packageInfo, not errorCode, so a dependency failure
        // with parsed info reports one success alongside error code 1.
        DiagnosticPackageInstallerEventArguments eventArguments = new DiagnosticPackageInstallerEventArguments("Install",
                category,
                packageFile,
                packageInfo == null ? null : packageInfo.getApplicationId(),
                packageInfo,
                errorCode,
                errorInfo,
                userData,
                1,
                packageInfo == null ? null : packageInfo.getText(),
                "COMPLETED",
                packageInfo == null ? 0 : 1,
                packageInfo == null ? 1 : 0);
        // Marks the event as a partial update only when the remote package info says so; a missing
        // user state or remote info gives false.
        eventArguments.setPartialUpdate(installerUserState == null ? false: (installerUserState.getRemotePackageInfo() == null ? false: installerUserState.getRemotePackageInfo().partialUpdate));
        triggerEvent(eventArguments);
    }

    /**
     * Keeps a candidate version folder only if its parent folder holds at least one cfg file; the
     * list is modified in place and returned. A parent that cannot be listed keeps the entry. For
     * example, .../AUDI/V10.20 survives only if .../AUDI contains a cfg file.
     */
    private List<File> filterCfg(List<File> packageRoots) {
        Iterator<File> it = packageRoots.iterator();
        while(it.hasNext()){
            File next = it.next();
            String packageRoot = next.getParent();
            File[] packageSubDirs = new File(packageRoot).listFiles();
            if (packageSubDirs != null) {
                boolean noCfgFiles= true;
                for(int i=0;i<packageSubDirs.length;i++){
                    if(FileUtils.isCfgFile(packageSubDirs[i])){
                        noCfgFiles = false;
                    }
                }

                if(noCfgFiles){
                    it.remove();
                }

            }
        }

        return packageRoots;
    }

    /**
     * Copies a folder tree into the install root, unless it already is that root, and installs
     * every version folder found. The install root is the target without "/Vehicles". It sends one
     * PREPARING event, one PROGRESS event per package, and fills operationNumbers for the caller's
     * final event.
     */
    private void doCopyInstallV1(String sourcePath, String targetPath, String userData, boolean forced, BatchOperationNumbers operationNumbers) throws Exception {
        String appDiagPackageRoot = targetPath.replace("/Vehicles", ""); //旧路径
        // Case-insensitive equality between source and root means the packages are already in
        // place and no copy is needed.
        boolean reuseLegacyPackages = sourcePath.toLowerCase().equals(appDiagPackageRoot.toLowerCase());
        String category = reuseLegacyPackages ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK";

        // send preparing event
        DiagnosticPackageInstallerEventArguments eventArguments = new DiagnosticPackageInstallerEventArguments("Install",
                category,
                sourcePath,
                null,
                null,
                0,
                "preparing...",
                userData,
                0,
                "",
                "PREPARING",
                0,
                0);
        triggerEvent(eventArguments);


        //如果是旧路径,则不做复制操作,否则需从外设复制诊断包到新路径
        if (reuseLegacyPackages) {
            Log.d(TAG, "reuse legacy app diagnosis packages.");
        } else {
            Log.d(TAG, "start copying diagnosis packages from " + sourcePath + " to " + appDiagPackageRoot);
            // The whole source tree is copied before any package is parsed, so later paths can be
            // mapped from source to root by string replacement.
            FileUtils.copyFolder(sourcePath, appDiagPackageRoot);
            Log.d(TAG, "copying diagnosis packages from " + sourcePath + " to " + appDiagPackageRoot + " completed.");
        }

        // Scans the source tree, not the copy. After copying, both hold the same relative layout.
        List<File> packageRoots = FileUtils.getDirs(sourcePath, null);
        if (packageRoots != null && packageRoots.size() != 0) {
            Log.d(TAG, "copying install find " + packageRoots.size() + " dirs.");
            packageRoots = filterCfg(packageRoots);

            List<File> roots = new ArrayList<File>();
            for (File rootFolder : packageRoots) {
                // A version folder must be "v" plus a number that Float.parseFloat accepts:
                // "V10.20" is kept, while "V1.2.3" and "Vehicles" are skipped.
                if (rootFolder.getName().toLowerCase().startsWith("v") && !rootFolder.getName().toLowerCase().equals("vehicles")) {
                    try {
                        String version = rootFolder.getName().substring(1);
                        Float.parseFloat(version);
                    } catch (Exception ex) {
                        continue;
                    }
                    roots.add(rootFolder);
                }
            }
            // The total counts only the accepted version folders, and each PROGRESS event repeats
            // it.
            operationNumbers.total = roots.size();
            Log.d(TAG, "copying install find " + roots.size() + " packages.");
            List<File> failedPackages = new ArrayList<File>();
            Exception err = null;
            for (File packageRoot : roots) {
                // Maps a source folder to its copied location, then drops the version segment.
                // With source /mnt/usb and root /data/diag, /mnt/usb/Vehicles/AUDI/V10.20 becomes
                // package path /data/diag/Vehicles/AUDI with version V10.20.
                String tmpPath = packageRoot.getPath().replace(sourcePath, appDiagPackageRoot);
                String packagePath = tmpPath.substring(0, tmpPath.lastIndexOf(File.separator));
                Log.d(TAG, "copying install v1 package " + packagePath);

                String installVersion = packageRoot.getName();
                DiagnosticPackageInfo packageInfo = null;
                err = null;
                try {

                    // Forced install with the current culture, so missing dependencies do not fail
                    // a copied package.
                    packageInfo = doInstallSchemaV1(packagePath, installVersion, true, culture);
                    operationNumbers.successNum++;
                } catch (Exception ex) {
                    err = ex;
                    operationNumbers.failedNum++;
                    failedPackages.add(packageRoot);
                }


                // send event
                DiagnosticPackageInstallerEventArguments eventArgs = new DiagnosticPackageInstallerEventArguments("Install",
                        category,
                        packagePath,
                        packageInfo == null ? null : packageInfo.getApplicationId(),
                        packageInfo,
                        err == null ? 0 : 2,
                        err == null ? "" : err.getMessage(),
                        userData,
                        operationNumbers.total,
                        packageInfo == null ? null : packageInfo.getText(),
                        "PROGRESS",
                        operationNumbers.successNum,
                        operationNumbers.failedNum);
                // Reports each package as it finishes, with error code 2 and the exception message
                // on failure, plus the running counts.
                triggerEvent(eventArgs);

            }


            // Each failed package is tried once more if its source parent folder still exists.
            // Retry results are only logged; the counts and events keep the first pass's outcome.
            for (File packageRoot : failedPackages) {
            	 String tmpPath = packageRoot.getParent();

                 File file = new File(tmpPath);
                 if(!file.exists()){
                 	Log.e(TAG, ">>>>>>>>>>>>>>>>>file does not exist");
                 	continue;
                 }
                 Log.e(TAG, ">>>>>>>>>>>>>>>>>Retry the installation :"+file.getName());

            	String installVersion = packageRoot.getName();
                 try {
                	String tempPath = packageRoot.getPath().replace(sourcePath, appDiagPackageRoot);
                    String packagePath = tempPath.substring(0, tempPath.lastIndexOf(File.separator));
                    doInstallSchemaV1(packagePath, installVersion, true, culture);
                 } catch (Exception e) {
                	 Log.e(TAG, ">>>>>>>>>>>>>>>>>Retry the installation failed:"+e.getMessage());
                 }


            }
        } else {
            // No folders found: all counts are reported as zero.
            Log.d(TAG, "copying install find 0 dirs.");
            operationNumbers.total = 0;
            operationNumbers.failedNum = 0;
            operationNumbers.successNum = 0;

        }
    }

    /**
     * Returns the cached package when a reinstall can be skipped. That requires a valid entry, an
     * existing install path, a selected culture equal to the current one, and an installed version
     * that compares at least equal to the remote one. Otherwise it returns null. With no user
     * state or remote info it returns null.
     */
    private DiagnosticPackageInfo checkPackageVersion(InstallerUserState installerUserState) {
        if (installerUserState == null || installerUserState.getRemotePackageInfo() == null) {
            return null;
        }

        // do installed package version check
        DiagnosticPackageInfo packageExists = packageCache.get(installerUserState.getRemotePackageInfo().CodeNo);
        if (packageExists != null && packageExists.isValid()) {
            String packageExistsVision = packageExists.getVersionName().toLowerCase();
            String packageNewVersion = installerUserState.getRemotePackageInfo().Version.toLowerCase();
            // Aligns the "v" prefix before comparing: installed "v18.07.02" against remote
            // "18.07.01" compares "18.07.02" with "18.07.01". A remote "v..." against an
            // unprefixed installed version loses its "v". When both carry it, both keep it.
            if (packageExistsVision.startsWith("v")) {
                if (!packageNewVersion.startsWith("v")) {
                    packageExistsVision = packageExistsVision.substring(1);
                    // An installed version that is not numeric after removing the prefix is
                    // treated as not installed.
                    if (!BigDecimalUtils.isNumber(packageExistsVision)) {
                        packageExists = null;
                    }
                }
            } else {
                if (packageNewVersion.startsWith("v")) {
                    packageNewVersion = packageNewVersion.substring(1);
                }
            }

            if (packageExists != null) {
                boolean pathExists = FileUtils.fileExists(packageExists.getInstallPath());
                boolean versionExists = MiscUtils.numericVersionCompare(packageExistsVision, packageNewVersion) >= 0;
                boolean cultureExists = packageExists.getSelectedCulture().equals(this.culture);
                if (!pathExists || !versionExists || !cultureExists) {
                    packageExists = null;
                } else {
                    Log.d(TAG, "ignore repeat install package " + packageExists.getApplicationId() + ":" + packageExists.getVersionName());
                }
            }
        }

        return packageExists;
    }

    /**
     * Installs one SchemaV1 archive and returns the package info for the event. An already current
     * package is returned without unzipping. A partial update patches the installed version folder
     * into a new one. Otherwise the archive is unzipped, the first version folder whose parent
     * holds a cfg file is installed, and an archive without one is registered as a non-diagnostic
     * package.
     */
    private DiagnosticPackageInfo doPackageInstallV1(String packagePathV1, String installRoot, boolean forced, InstallerUserState installerUserState) throws Exception {

        String archiveFile = packagePathV1;
        InstallUserData userData = null;
        if (installerUserState != null && installerUserState.getRemotePackageInfo() != null) {
            userData = installerUserState.getRemotePackageInfo();
        }

        // package version check
        DiagnosticPackageInfo existsPkgInfo = checkPackageVersion(installerUserState);
        // A non-null result means the same or a newer version is installed in the current culture,
        // so nothing is unzipped.
        if (existsPkgInfo != null) {
            return existsPkgInfo;
        }


        // Unzips into the install root without "/Vehicles", the same root that copy installs use.
        String installPath = installRoot.replace("/Vehicles", ""); //旧路径
        Log.d(TAG, "doPackageInstallV1:" + archiveFile + ",\ninstallPath:" + installPath);

        //### if zip file end with .ZIP, so need rename to .zip
        String destPath = archiveFile;
        // Renames "p.ZIP" to "p.zip" before unzipping. If the rename fails, the original name is
        // kept.
        if (archiveFile.endsWith(".ZIP")) {
            File srcFile = new File(archiveFile);

            destPath = archiveFile.substring(0, archiveFile.length() - ARCHIVE_EXTENSION_V1_UP.length()) + ARCHIVE_EXTENSION_V1;
            boolean isSuccss = srcFile.renameTo(new File(destPath));
            if (!isSuccss) {
                destPath = archiveFile;
            }
            Log.d(TAG, "doPackageInstallV1:文件重命名 succ ->" + isSuccss);
        }

        try {
            sb.append(">>>>>>>>>>>>>>install,start unzipFile=").append(destPath).append("\n");
            Log.d(TAG, "doPackageInstallV1:开始解压->" + destPath);
            File pkgZip = new File(destPath);
            File installRootV1 = new File(installPath);

            //### 部分更新的处理流程
            if(userData != null && userData.partialUpdate){
                //更新前的版本对象
                DiagnosticPackageInfo info = packageCache.get(installerUserState.getRemotePackageInfo().CodeNo);
                // The partial update starts from the currently installed cache entry; its version
                // folder supplies the files the update archive does not contain.
                String destPartialVersion = info.getVersionName();
                //本地升级后的版本号，"V18.07.01" INSTALL
                String localPartialVersion = "V" + userData.DestVersion;
                //更新前的版本路径 D://Vehicles/V18.07.01
                String destPartialPath = info.getInstallPath() + File.separator + destPartialVersion;
                //本地升级后的那个版本路径 D://Vehicles/V18.07.02
                String partialLocalPath = info.getInstallPath() + File.separator + localPartialVersion;
                //获取通过获取更新前的那个版本文件的根目录，用于接下来获取根目录下的所有子文件
                File rootFile =  new File(destPartialPath);

                //获取到设别号,作为激活license.dat文件的参数
                String deviceId = DeviceCompat.getSerialNo(context);
                //获取到更新前语言版本文件以外的其他语言
                List<String> cultures = new ArrayList<>();
                // Collects the reversed codes of every culture except the selected one, so files
                // of those cultures are not carried into the new version folder.
                for (String culture : info.getCultures()) {
                    if (!info.getSelectedCulture().equals(culture)) {
                        cultures.add(MiscUtils.reverseCulture(culture));
                    }
                }
                //部分更新的标志文件
                String partialMarkerPath = info.getInstallPath() + File.separator + "Draronex.partial";
                //创建partialMarkerPath...
                FileUtils.writeFile(partialMarkerPath, partialLocalPath, false, "");
                //获取更新包内的所有文件路径,String类别
                List<String> localFileList = Zip4jUtils.unzip(pkgZip.getPath(), installRootV1.getPath());
                //获取本地更新前的版本文件目录~
                ArrayList<File> filesChild = new ArrayList<>();
                //通过父目录进行遍历所有的子,包括子目录,子的子目录,所有的目录均按 "D://Vehicles/V18.07.01"的格式来, files(File)全路径来获取改路径下所有文件(包含文件夹)
                List<File> files = FileUtils.getListFiles(rootFile.getPath(),filesChild);
                //需要复制到新版本目录的文件
                List<File> copyFiles = new ArrayList<>();
                //对比两个文件，保留不同的，即单语言情况下而不是对应的文件
                for (int i = 0; i < files.size(); i++) {
                    // Only files are copied; directories are recreated by the copy of the files
                    // below them.
                    File file = files.get(i);
                    if (file.isFile()) {
                        // license.dat is skipped because a new license is generated for the new
                        // version folder below.
                        if (file.getName().equals("license.dat")) {
                            continue;
                        }
                        boolean flag = false;
                        for (int j = 0; j < cultures.size(); j++) {
                            String langFlag = cultures.get(j).toLowerCase(Locale.ENGLISH) + "_";
                            if (file.getName().toLowerCase(Locale.ENGLISH).startsWith(langFlag)){
                                flag = true;
                                break;
                            }
                        }
                        // A file is carried over unless it belongs to another culture or the
                        // update archive already unpacked it at the same path under the new
                        // version name.
                        if (!flag && !localFileList.contains(file.getPath().replace(destPartialVersion,localPartialVersion))) {
                            copyFiles.add(file);
                        }
                    }
                }

                if (copyFiles.size() > 0) {
                    for (int i = 0; i < copyFiles.size(); i++) {
                        // The target path swaps every occurrence of the old version name for the
                        // new one.
                        String copyPath = copyFiles.get(i).getPath().replace(destPartialVersion,localPartialVersion);
                        FileUtils.copyFile(copyFiles.get(i).getPath(),copyPath);
                    }
                }

                //激活授权
                boolean isGeneratelicenseSucess = PackageTool.GenerateLicense(partialLocalPath,deviceId);

                // The package is repointed and re-registered only when the license for the new
                // version folder was generated. In either case the old info object is returned,
                // with its paths rewritten only on success.
                if (isGeneratelicenseSucess) {
                    info.setEntryAssembly(info.getEntryAssembly().replace(destPartialVersion,localPartialVersion));
                    String  funcPdfPath = info.getFuncPdfPath();
                    if(!TextUtils.isEmpty(funcPdfPath)){
                        funcPdfPath = funcPdfPath.replace(destPartialVersion,localPartialVersion);
                        info.setFuncPdfPath(funcPdfPath);
                    }
                    for (DiagnosticPackageCultureInfo langx : info.getCultureInformationList()) {
                        String  funcPdfPathx = langx.getFuncPdfPath();
                        if(!TextUtils.isEmpty(funcPdfPathx)){
                            funcPdfPathx = funcPdfPathx.replace(destPartialVersion,localPartialVersion);
                            langx.setFuncPdfPath(funcPdfPathx);
                        }
                    }
                    // Re-parses the package at the new version so the cache entry matches the
                    // files on disk, then repoints packages that depend on it.
                    DiagnosticPackageParserV1 packageParser = new DiagnosticPackageParserV1(info.getInstallPath(),DeviceCompat.getModel(context),info.getSelectedCulture(),localPartialVersion, prodMacro);
                    DiagnosticPackageInfo pi = packageParser.getPackageInfo();
                    packageCache.update(pi, true);
                    updateThemDependenceMe(info);

                    // After a successful update, files in the old version folder that start with
                    // the selected culture's prefix are deleted. Only the top level is affected,
                    // since listFiles is not recursive.
                    String mdbLanguage = MiscUtils.reverseCulture(info.getSelectedCulture()) + "_";
                    //更新成功过后清除本地旧版本管理,只删除旧版本的mdb文件
                    File[] oldMdbPaths = rootFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return  file.getName().toLowerCase(Locale.ENGLISH).startsWith(mdbLanguage.toLowerCase(Locale.ENGLISH));
                        }
                    });
                    if (oldMdbPaths != null) {
                        for (File oldMdbFiles : oldMdbPaths) {
                            FileUtils.deleteFile(oldMdbFiles.getPath());
                        }
                    }
                    //清除缓存标志文件
                    FileUtils.deleteFile(partialMarkerPath);
                }
                // The marker file written before the unzip is deleted only on this successful
                // path.
                return info;
            }


            String language = culture;
            String version = "";
            // The unfinished-unzip marker names the remote package; local archives carry none.
            String entryAssemblyTmp = null;
            // Only remote installs carry user data; the marker holds LanguageCode=Vversion, for
            // example "=V18.07.01" after the prefix is added.
            if (userData != null) {
                entryAssemblyTmp = installRootV1 + File.separator + userData.CodeNo + "_UNZIP.temp";
                version = userData.Version;
                if (!StringUtils.startWithIgnoreCase(version, "V")) {
                    version = "V" + version;
                }
                FileUtils.writeFile(entryAssemblyTmp, userData.LanguageCode + "=" + version);
            }
            List<File> zipFileList = Zip4jUtils.unzip(pkgZip, installRootV1);
            // The marker is removed only when unzip returns normally. An unzip exception leaves it
            // behind.
            if (entryAssemblyTmp != null) {
                FileUtils.deleteFile(entryAssemblyTmp);
            }
            //解压完成，开始从路径中提取文件信息
            Log.d(TAG, "doPackageInstallV1:解压完成,文件数量:->" + (zipFileList != null ? zipFileList.size() : 0));
            List<File> packageRoots = new ArrayList<File>();

            // Captures the shortest path prefix ending in "V" plus dotted digits followed by "/".
            // For /data/diag/Vehicles/AUDI/V10.20/x.mdb it yields /data/diag/Vehicles/AUDI/V10.20,
            // because "Vehicles" has no digit after its V.
            String versionPathRegex = "(.*?V\\d+(\\.\\d+)*)/";
            Pattern pattern = Pattern.compile(versionPathRegex);
            List<String> versionPaths = new ArrayList<>();

            for (File file : zipFileList) {
                String filePath = file.getAbsolutePath();

                Matcher matcher = pattern.matcher(filePath);
                if (matcher.find()) {
                    String versionPath = matcher.group(1);
                    // Each version folder is recorded once, in the order its first file appears.
                    if (!versionPaths.contains(versionPath)) {
                        System.out.println("get version path: " + versionPath);
                        versionPaths.add(versionPath);
                        packageRoots.add(new File(versionPath));
                    }
                }
            }
            versionPaths.clear();

            packageRoots = filterCfg(packageRoots);
            // No version folder with a cfg file beside it: the archive is treated as
            // non-diagnostic, and the first extracted directory directly under the install root
            // becomes its folder. The path stays empty if none is found.
            if (ArrayUtil.isArrayNullOrEmpty(packageRoots)) {
                String path = "";
                String mInstallPath = installPath;
                for (File file : zipFileList) {
                    if (file.getPath().equals(mInstallPath)) {
                        continue;
                    }

                    if (mInstallPath.endsWith(File.separator)) {
                        mInstallPath = mInstallPath.substring(0, mInstallPath.length() - 1);
                    }

                    if (!file.isDirectory()){
                    	continue;
					}
                    if (file.getParent().equals(mInstallPath)) {
                        //这个就是要转移得文件路径
                        path = file.getPath();
                        break;
                    }
                }
                return doInstallSchemaV1NonDiagnosis(path, mInstallPath, installerUserState);
            }

            // Only the first surviving version folder is installed; its parent is the vehicle
            // folder and its name the version.
            File installVehicle = packageRoots.get(0);
            String installedVehicleDir = installVehicle.getParent();
            String installVersion = installVehicle.getName();

            return doInstallSchemaV1(installedVehicleDir, installVersion, forced, language);
        } catch (IOException ioException) {
            Log.e("install", ">>>>>>>>>>>>unzip file failed:" + destPath);
            Log.e("install", ">>>>>>>>>>>>unzip file failed:" + ioException.getMessage());
            LogCollectionUtils.getInstance().addLog(sb.toString());
            ioException.printStackTrace();
            // The buffered trace is saved before rethrowing, and doPackageInstall maps the
            // IOException to error 3 or 2.
            throw ioException;
        }

    }

    /**
     * Registers a package without diagnostic folders from the remote info. Local archives, which
     * have no user state, return null and are not cached. When the parsed install path is empty or
     * missing, the install root plus the extracted folder name is used, so root /data/diag and
     * folder /data/diag/Tools give /data/diag/Tools.
     */
    private DiagnosticPackageInfo doInstallSchemaV1NonDiagnosis(String path, String mInstallPath, InstallerUserState installerUserState) {
        if (mInstallPath.endsWith("/")) {
            mInstallPath = mInstallPath.substring(0, mInstallPath.length() - 1);
        }
        DiagnosticPackageParserV1 packageParser = new DiagnosticPackageParserV1(mInstallPath, DeviceCompat.getModel(context), culture, "", prodMacro);


        DiagnosticPackageInfo ret = null;
        if (installerUserState == null) {
            return ret;
        }
        ret = packageParser.getNonDiagnosticPackageInfo(installerUserState.getRemotePackageInfo());
        if (TextUtils.isEmpty(ret.getInstallPath()) || !new File(ret.getInstallPath()).exists()) {
            ret.setInstallPath((!mInstallPath.endsWith(File.separator) ? mInstallPath + File.separator : "") + new File(path).getName());
        }

        Log.d("install", "packageCache add(non-diagnosis) :" + ret.getText() + "," + ret.getApplicationId());
        packageCache.add(ret);


        return ret;

    }


    private String[] getPermissions() {
        return new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK"};
    }

    /**
     * Installs one already extracted version folder. It upper-cases mdb names, ignoring failures,
     * and generates a license when the device needs one, throwing on failure. It then parses the
     * package and rejects one without text. A normal install caches it only when every dependency
     * is present and otherwise stores it and throws DependencyNotReadyException with the missing
     * ids. A forced install ignores dependencies and borrows an entry assembly from one.
     */
    private DiagnosticPackageInfo doInstallSchemaV1(String installedVehicleDir, String installVersion, boolean forced, String language) throws Exception {
        try{
            fixMdbFileName(installedVehicleDir);
        }catch(Exception e){

            e.printStackTrace();
        }

        Log.d(TAG, "doInstallSchemaV1:path:->" + installedVehicleDir);
        if (isNeedGenerateLicenseFile()) {
            if (!generateLicenseFileForV1(installedVehicleDir, installVersion)) {
                Log.d(TAG, "generate license file failed:" + installedVehicleDir);
                sb.append("generate license file failed:" + installedVehicleDir).append("\n");
                throw new Exception("generate license file failed.");
            }
        } else {

            Log.d(TAG, "isNeedGenerateLicenseFile==false");
            LogCollectionUtils.getInstance().addLog(sb.toString());
        }

        // Parsing uses the device model, the requested culture, the version folder and prodMacro.
        DiagnosticPackageParserV1 packageParser = new DiagnosticPackageParserV1(installedVehicleDir, DeviceCompat.getModel(context), language, installVersion, prodMacro);
        DiagnosticPackageInfo dpi = packageParser.getPackageInfo();

        if(dpi != null && TextUtils.isEmpty(dpi.getText())){
            Log.e(TAG, "package " + dpi.getApplicationId() + " has no text.");
            sb.append("package " + dpi.getApplicationId() + " has no text.").append("\n");
            throw new Exception("package invalid, text is empty.");
        }
        Log.d(TAG,">>>>>>>>>>开始同步诊断包信息");
        if (!forced) {
            List<String> unDependencies = checkDependencies(dpi);
            if (unDependencies == null || unDependencies.size() == 0) {
                updateThemDependenceMe(dpi);
                packageCache.add(dpi);
                Log.d(TAG,"安装完成!!!");
            } else {
                // Stored without being added, and the info travels inside the exception so the
                // caller can still report it.
                packageCache.update(dpi, false);
                throw new DependencyNotReadyException("dependencies not ready", unDependencies, dpi);
            }

        } else {
            updateThemDependenceMe(dpi);
            fixDependencyIfNecessary(dpi);
            packageCache.add(dpi);
            Log.d(TAG,">>>>>>>>>>安装完成!!!:forceInstall"+forced);
        }
        return dpi;
    }

    /**
     * Forced installs only: takes the entry assembly of the first listed dependency that is cached
     * with a non-empty one, but only if the package has none of its own.
     */
    private void fixDependencyIfNecessary(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return;
        }
        String[] dependencies = packageInfo.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return;
        }

        DiagnosticPackageInfo dep = null;
        for (String parentId : dependencies) {
            DiagnosticPackageInfo parent = packageCache.get(parentId);
            if (parent != null && !TextUtils.isEmpty(parent.getEntryAssembly())) {
                dep = parent;
                break;
            }
        }

        if (dep == null) {
            return;
        }

        if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            packageInfo.setEntryAssembly(dep.getEntryAssembly());
        }
    }

    /**
     * 依赖关系检查
     *
     * @param packageInfo 当前安装的包
     **/
    private List<String> checkDependencies(DiagnosticPackageInfo packageInfo) {
        // Returns the ids of missing dependencies, or an empty list when the package is null, has
        // no dependencies, has no link info, or has a JSON link type. Dependencies are looked up
        // in the package's selected culture.
        List<String> unDependencies = new ArrayList<String>();
        if (packageInfo == null) {
            return unDependencies;
        }

        boolean depNeedUpdate = true;
        String[] dependencies = packageInfo.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return unDependencies;
        }

        DiagnosticPackageManager.DiagnosticPackageLinkInfo detail = DiagnosticPackageManager.getLinkInfo(packageInfo);
        if (detail == null || detail.linkType == DiagnosticPackageManager.LinkTypes.JSON) {
            return unDependencies;
        }

        for (String parentId : dependencies) {
            DiagnosticPackageInfo dep = packageCache.filterByCulture(packageInfo.getSelectedCulture(), parentId);
            if (dep == null) {
                unDependencies.add(parentId);
                depNeedUpdate = false;
            }
        }

        // Only when every dependency was found and the package has no entry assembly does it take
        // the one of its first dependency.
        if (depNeedUpdate && TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            DiagnosticPackageInfo parent = packageCache.get(dependencies[0]);
            packageInfo.setEntryAssembly(parent.getEntryAssembly());
        }

        return unDependencies;
    }

    /**
     * 只更新使用到了自己的包
     *
     * @param newPackage 添加自己为依赖
     **/
    private void updateThemDependenceMe(DiagnosticPackageInfo newPackage) {
        // Repoints every cached package of the current culture that lists the new package as a
        // dependency. One whose entry assembly contains the new package's id after its first
        // character, or is empty, gets the new entry assembly. Every matching dependent is written
        // back to the cache.
        Log.d(TAG,"updateThemDependenceMe ("+newPackage.getApplicationId()+")");
        if (newPackage == null || TextUtils.isEmpty(newPackage.getEntryAssembly())) {
            return;
        }

        DiagnosticPackageInfo[] packages = packageCache.filterByCulture(culture);
        if (packages == null || packages.length == 0) {
            return;
        }

        DiagnosticPackageInfo pkg;
        String[] dependencies;
        for (int i = 0; i < packages.length; i++) {
            pkg = packages[i];
            if (pkg == null) {
                continue;
            }

            dependencies = pkg.getDependencies();
            if (dependencies == null || dependencies.length == 0) {
                continue;
            }

            for (String depId : dependencies) {
                if (depId.equals(newPackage.getApplicationId())) {
                    if (!TextUtils.isEmpty(pkg.getEntryAssembly()) && pkg.getEntryAssembly().indexOf(newPackage.getApplicationId()) > 0) {
                        Log.d(TAG,"upgrade " + pkg.getApplicationId() + " so path.");
                        pkg.setEntryAssembly(newPackage.getEntryAssembly());
                    } else if (TextUtils.isEmpty(pkg.getEntryAssembly())) {
                        Log.d(TAG,"set " + pkg.getApplicationId() + " so path.");
                        pkg.setEntryAssembly(newPackage.getEntryAssembly());
                    }

                    packageCache.update(pkg, false);
                    break;
                }
            }
        }
    }

    /**
     * Writes license.dat into the version folder of an executable package and returns whether that
     * file exists afterwards. With an empty version name it picks the folder with the highest "v"
     * number, so V10.2 beats V9.5 since 10.2 > 9.5. A missing serial number or a non-executable
     * package skips generation and returns true.
     */
    private boolean generateLicenseFileForV1(String installPath, String packageVersionName) {
        File[] versionFolders = new File(installPath).listFiles();
        String licensePath = installPath + File.separator + packageVersionName;

        if (TextUtils.isEmpty(packageVersionName) && versionFolders != null) {
            for (File file : versionFolders) {
                if (!file.isFile() && file.getName().toLowerCase().startsWith("v")) {
                    if (TextUtils.isEmpty(packageVersionName)) {
                        packageVersionName = file.getName();
                        licensePath = file.getAbsolutePath();
                    } else {
                        float v1 = Float.parseFloat(packageVersionName.substring(1));
                        float v2 = Float.parseFloat(file.getName().substring(1));
                        if (v1 < v2) {
                            packageVersionName = file.getName();
                            licensePath = file.getAbsolutePath();
                        }
                    }
                }
            }
        }

        if (licensePath == null) {
            return true;
        }

        // Tries the serial number from the given context first and falls back to the application
        // context from ContextHolder.
        String sn = DeviceCompat.getSerialNo(context);
        if(TextUtils.isEmpty(sn)){
            sb.append(">>>>>>>>>>>>>this context Can't get SerialNo").append("\n");
           sn = DeviceCompat.getSerialNo(ContextHolder.getContext());

        }

        // no serial number, skip license generation
        if (TextUtils.isEmpty(sn)) {
            return true;
        }

        // non-executable package, no need generate license
        if (!isExecutablePackage(licensePath)) {
            return true;
        }
        // Any existing license is deleted first, so the license always matches the current serial
        // number.
        File file = new File(licensePath + "/license.dat");
		if(file.exists())
		{
			try {

				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        if (!file.exists()) {

        	sb.append(">>>>>>>>>>>>>this Generate License SerialNo").append(sn).append("\n");
        	// A failed generation is retried once. A successful one is validated, and an invalid
        	// result is generated again.
        	boolean licenceResult=PackageTool.GenerateLicense(licensePath, sn);
        	if(!licenceResult){
        		licenceResult=PackageTool.GenerateLicense(licensePath, sn);
        		sb.append(">>>>>>>>>>>>>  Generate License result=").append(licenceResult).append("\n");
        		LogCollectionUtils.getInstance().addLog(sb.toString());
        	}else{
				boolean VerifyResult=PackageTool.ValidateLicense(licensePath, sn);
				if(!VerifyResult){ //授权文件验证失败处理
					licenceResult=PackageTool.GenerateLicense(licensePath, sn);
					sb.append(">>>>>>>>>>>>>The authorization file authentication failed. Procedure").append(sn).append("\n");
					LogCollectionUtils.getInstance().addLog(sb.toString());
				}
			}

        }

        // Success is judged only by whether license.dat now exists.
        if (!file.exists()) {
            return false;
        }

        return true;

    }

    /**
     * An activated device always needs licenses. A non-activated device of any type other than
     * Normal never does. A Normal device needs them only when the last sync setting exists and is
     * less than 7 days old.
     */
    private boolean isNeedGenerateLicenseFile() {
        sb.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");

        // Falls back to the application context when the given one yields no device ID.
        Context checkActiveContext = context;
        if (TextUtils.isEmpty(DeviceCompat.getDeviceID(context))) {
            checkActiveContext = ContextHolder.getContext();
        }


        boolean isActivited = DeviceCompat.isActivated(checkActiveContext);
        	sb.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");
		sb.append(">>>>>>>>>>>>getSerialNo").append(DeviceCompat.getSerialNo(checkActiveContext)).append("\n");
		sb.append(">>>>>>>>>>>>getDeviceID").append(DeviceCompat.getDeviceID(checkActiveContext)).append("\n");
		sb.append(">>>>>>>>>>>>isActivated").append(isActivited).append("\n");
        if (isActivited) {
            return true;
        }

        if (DeviceCompat.getDeviceType(checkActiveContext) != DeviceCompat.DeviceType.Normal) {
            return false;
        }

        try {
            Long lastSyncTime = Settings.System.getLong(checkActiveContext.getContentResolver(), "draronex_lastsynctime");
            Long currentTime = new Date().getTime();
            Long interval = (long) (currentTime - lastSyncTime);
            // Seven days is 604,800,000 ms, which fits in an int. A sync 3 days ago gives
            // 259,200,000, below the limit, so the method returns true; a missing setting returns
            // false.
            if (interval >= 7 * 24 * 3600 * 1000) {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A folder counts as executable if it directly contains libscan.so, libscan_x64.so, link.txt
     * or link.json, compared ignoring case. A folder that cannot be listed is not executable.
     */
    private boolean isExecutablePackage(String installPath) {
        String[] execFiles = new File(installPath).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                String fileName = s.toLowerCase();
                if (fileName.equals("libscan.so")) {
                    return true;
                } else if (fileName.equals("link.txt")) {
                    return true;
                } else if (fileName.equals("link.json")) {
                    return true;
                } else if (fileName.equals("libscan_x64.so")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return execFiles != null && execFiles.length > 0;
    }

    /**
     * Renames the .mdb files in each version sub folder to upper case.
     *
     * @param installPath
     **/
    private void fixMdbFileName(String installPath) {
        // Only direct subfolders of installPath are visited, and only names not already upper case
        // are renamed, so "ab_data.mdb" becomes "AB_DATA.MDB".
        if (TextUtils.isEmpty(installPath)) {
            return;
        }
        File[] subVersions = new File(installPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        if (subVersions == null || subVersions.length == 0) {
            return;
        }

        for (int i = 0; i < subVersions.length; i++) {
            File[] mdbFiles = subVersions[i].listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.toLowerCase().endsWith(".mdb");
                }
            });

            if (mdbFiles == null || mdbFiles.length == 0) {
                continue;
            }

            for (File file : mdbFiles) {
                if (!file.getName().equals(file.getName().toUpperCase())) {
                    FileUtils.renameFile(file.getPath(), file.getParent() + "/" + file.getName().toUpperCase());
                }
            }
        }
    }

    /**
     * True when the archive sits directly in the external package root without "/Vehicles". A bare
     * file name has no parent; comparing it throws, and the catch returns false.
     */
    private boolean isLocalInstallCategory(String archive) {

        String packagePathV1 = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context).replace("/Vehicles", "");
        File file = new File(archive);
        try {
           return file.getParent().equals(packagePathV1);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive match between the source path and the install root without "/Vehicles".
     */
    private boolean isLegacyInstallCategory(String packagePathV1, String installRoot) {
        String appDiagPackageRoot = installRoot.replace("/Vehicles", ""); //旧路径
        return packagePathV1.toLowerCase().equals(appDiagPackageRoot.toLowerCase());
    }

    /**
     * Mutable counters that doCopyInstallV1 fills and doCopyInstall reads for its final event.
     */
    private static class BatchOperationNumbers {
        public int successNum = 0;
        public int failedNum = 0;
        public int total = 0;
    }

    /**
     * One queued request. The archive, schema, root, forced and category fields are set only for
     * installs, and appId only for uninstalls.
     */
    private static class InstallerOperation implements Serializable {
        public String archiveFile;
        public String userData;
        public String appId;
        public String schema;
        public Boolean forced;
        public String installRoot;
        public Boolean isCopyInstall;
        public String category;
        public boolean isInstallOperation;
    }

    /**
     * Drains the operation queue on a pool thread until it is empty or the machine stops, then
     * clears isBusy and posts an idle message. A request enqueued after the last dequeue but
     * before isBusy is cleared found the runner busy; the idle message makes handleMessage start a
     * new runner for it.
     */
    private static class OperationRunner implements Runnable {
        private DiagnosticPackageInstaller installer;

        public OperationRunner(DiagnosticPackageInstaller installer) {
            this.installer = installer;
        }

        @Override
        public void run() {
            while (installer.isRunning()) {
                InstallerOperation operation;
                synchronized (installer.queueSyncroot) {
                    // Dequeued under the same lock handleMessage uses for enqueuing; a null result
                    // ends the loop.
                    operation = installer.operations.dequeue();
                }
                if (operation != null) {
                    try {
                        // Each operation's exceptions are caught so the remaining queued
                        // operations still run.
                        installer.doOperation(operation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            // Cleared before the idle message is posted, so handleMessage can start a new runner
            // when it sees pending operations.
            installer.isBusy.set(false);
            if (installer.isRunning()) {
                // send my idle message
                Message msg = Message.obtain();
                msg.what = MSG_IDLE;

                try {
                    installer.getScheduleHandler().sendMessage(msg);
                } catch (Exception ex) {
                    // no action
                }
            }
        }
    }
}
