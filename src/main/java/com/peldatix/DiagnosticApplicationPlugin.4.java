package com.peldatix;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportManager;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge between the page and the diagnostic core. Most actions first answer with
 * returnNoResult and then send their data later through retResult as a JavascriptEvent. Its code
 * and from fields tell the page what arrived.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    /**
     * Static, so it is shared by every plugin instance. Handlers use it without a null check, so
     * it must be set before any action runs.
     */
    public static ApplicationContext applicationContext;
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    private IApplicationContextCallbackImpl iApplicationContextCallback;
    private WifiScanner scanner;
    WifiManager wifiManager;
    private CameraManager cameraManager;

    /**
     * Three outcomes. With network, a running updater and no pending refresh, the known package
     * states are sent at once. Without network, error 20001 is reported. Otherwise either a
     * version check starts or a login runs first.
     */
    private void checkDiagnosticPackage(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            UMengHelper.onEvent(UMengEvent.UpdateEnter);
            boolean networkAvailable = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
            // Network availability is part of this test, so going offline always reaches the 20001
            // branch, even while the updater is working.
            if (applicationContext.getDiagnosticPackageUpdaterManager().isWorking()
                    && !applicationContext.getDiagnosticPackageUpdaterManager().isNeedRefresh()
                    && networkAvailable) {
                /* An update check is already running: hand the known package states to the page. */
                String packageStates = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(
                        applicationContext.getDiagnosticPackageUpdaterManager().getRemotePackageStates());
                JavascriptEvent<String> event = new JavascriptEvent();
                event.setCode("UPGRADE_LIST_PREPARED");
                event.setData(packageStates);
                event.setFrom("DiagnosticPackageUpdaterManager");
                this.retResult(event.toStringJson(), true);
                return;
            }
            if (!networkAvailable) {
                this.updateReturn("checkDiagnosticPackage", "LOAD_DIAGNOSIS_PACKAGE_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                return;
            }
            OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
            // A session counts as logged in only when it has a Result and its ErrorCode is zero or
            // negative.
            if (session != null && session.Result != null && session.ErrorCode <= 0) {
                applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
                // Clearing the flag makes the next call with a working updater return the prepared
                // list instead of starting another check.
                applicationContext.getDiagnosticPackageUpdaterManager().setNeedRefresh(false);
            } else {
                /* No valid session yet, log in first. */
                applicationContext.getSessionManager().login();
            }
        });
    }

    /**
     * Args are [searchKey, pageIndex, pageSize]. If an argument can't be read, the stack trace is
     * printed and no event reaches the page.
     */
    private void getDiagReports(CallbackContext callbackContext,
                                JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            try {
                String searchKey = args.getString(0);
                int pageIndex = args.getInt(1);
                int pageSize = args.getInt(2);
                UMengHelper.onEvent(UMengEvent.ReportEnter);
                SearchResult<DiagnosticReportModel> result = applicationContext.getDiagnosticPackageRunner().getReportManager().getReportsSummary(searchKey, pageIndex, pageSize, true);
                JavascriptEvent<SearchResult<DiagnosticReportModel>> event = new JavascriptEvent();
                event.setCode("DIAGNOSTIC_REPORT_SET");
                event.setData(result);
                event.setFrom("ReportManager");
                this.retResult(event.toString(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });


    }

    private void getDiagReportDetail(CallbackContext callbackContext,
                                     JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        // Read on the calling thread, so a missing id throws out of this method instead of inside
        // the pool task.
        int reportId = args.getInt(0);
        myCordova.getThreadPool().submit(() -> {

            UMengHelper.onEvent(UMengEvent.ReportReview);
            ReportDetailRecord ptr = applicationContext.getDiagnosticPackageRunner().getReportManager().getReportDetail(reportId, false);
            JavascriptEvent<ReportDetailRecord> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_DETAIL");
            event.setData(ptr);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    /**
     * Args[0] is a ReportMessage in JSON. The page fields are merged into the cached auto-scan
     * report, which is then inserted or updated by its rep_guid. The report is marked as saved in
     * both cases.
     */
    public void saveAutoScanReport(CallbackContext callbackContext,
                                   JSONArray args) {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            ReportMessage message = com.alibaba.fastjson.JSONObject.parseObject(ParseUtils.getInstance().safeJSONArray2String(args, 0), ReportMessage.class);
            ReportManager manager = applicationContext.getDiagnosticPackageRunner().getReportManager();
            ReportDetailRecord tempReport = manager.getAutoScanTempData();
            DiagnosticReportModel ptr = tempReport.master;
            if (tempReport.detail != null) {
                tempReport.detail.setVehicleName(message.vehicleName);
                tempReport.detail.setVehicleNumber(message.vehicleNumber);
                tempReport.detail.setVehicleYear(message.vehicleYear);
                tempReport.detail.setVin(message.vin);
                tempReport.detail.setReportName(message.reportName);

                // A mileage or unit that fails to parse is ignored, and the value already in the
                // detail is kept.
                if (!TextUtils.isEmpty(message.mileage)) {
                    try {
                        tempReport.detail.setMileage(Float.parseFloat(message.mileage));
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(message.unit)) {
                    try {
                        tempReport.detail.setUnit(Integer.parseInt(message.unit));
                    } catch (Exception e) {
                    }
                }

                // The stored content is the gzipped JSON of the detail, so this has to come after
                // all the setters above. If detail is null, the master is saved as it was cached.
                ptr.content = ZipUtils.compressForGzip(JSON.toJSONString(tempReport.detail));
                ptr.cust_name = message.reportName;
            }
            int reportIdInDb = manager.getReportIdByGuid(tempReport.master.rep_guid);
            String reportGuid = tempReport.master.rep_guid;
            // -1 from getReportIdByGuid means no row with this guid exists yet.
            if (reportIdInDb == -1) {
                /* It's a new report to insert into database. */
                reportGuid = manager.getReportDataCollector().saveAutoScanReport(ptr);
            } else {
                /* The report already exists in the database. */
                byte[] content = ptr.content;
                // For an existing row, only remarks and content are written. The cust_name set
                // above is not stored in this branch.
                manager.addAdditionInformation(reportIdInDb, tempReport.master.remarks, content);
            }
            manager.setAutoScanReportSaved(true);
            JavascriptEvent<String> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL");
            event.setData(reportGuid);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
            if (!TextUtils.isEmpty(reportGuid)) {
                manager.saveReportTempData(ptr);
            }
        });
    }

    /**
     * Runs on the calling thread and answers "1" or "0" directly. The callback is closed
     * afterwards.
     */
    private void removeDiagReport(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        int reportIdInDb = args.getInt(0);

        boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().removeReportDeep(reportIdInDb);
        PluginResult tmp = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        tmp.setKeepCallback(false);
        callbackContext.sendPluginResult(tmp);
    }

    /**
     * Args[0] is a DiagnosticReportModel in JSON. If it can't be parsed to an object, the page
     * receives false.
     */
    private void updateDiagReport(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            DiagnosticReportModel ptr = JSON.parseObject(ParseUtils.getInstance().safeJSONArray2String(args, 0), DiagnosticReportModel.class);
            boolean result = false;
            if (ptr != null) {
                result = applicationContext.getDiagnosticPackageRunner().getReportManager().addAdditionInformation(ptr.reportId,
                        ptr.bill_order,
                        ptr.cust_name,
                        ptr.cust_email,
                        ptr.cust_tel,
                        ptr.cust_addr,
                        ptr.att_file1,
                        ptr.att_file2,
                        ptr.att_file3,
                        ptr.remarks
                );
            }

            JavascriptEvent<Boolean> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            event.setData(result);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    /**
     * Args[0] is a full ReportDetailRecord. A parse failure is only logged and reported as false.
     * On success, the content is rebuilt as gzipped JSON of the detail.
     */
    private void updateDiagReportEx(CallbackContext callbackContext,
                                    JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            String json = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            ReportDetailRecord ptr = null;
            try {
                ptr = JSON.parseObject(json, ReportDetailRecord.class);
            } catch (Exception e) {
                Log.d("PluginCore", "updateDiagReportEx error:" + e.getMessage());
            }
            boolean result = false;
            if (ptr != null) {
                ReportManager manager = applicationContext.getDiagnosticPackageRunner().getReportManager();
                byte[] content = ZipUtils.compressForGzip(JSON.toJSONString(ptr.detail));
                result = manager.addAdditionInformation(ptr.master.reportId, ptr.master.remarks, content);
            }

            JavascriptEvent<Boolean> event = new JavascriptEvent();
            event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
            event.setData(result);
            event.setFrom("ReportManager");
            this.retResult(event.toString(), true);
        });
    }

    private void getDiagPath(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getDiagnosticPackageRunner().getDiagnosticPath();
        });
    }

    /**
     * Each call makes a new WifiManager and scanner and replaces the fields that closeWifiSystem
     * and setWifiState act on. WIFI_STATE carries 3 when wifi is enabled and 1 otherwise.
     */
    private void openWifiSystem(CallbackContext callbackContext,
                                JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            wifiManager = new WifiManager(applicationContext.getContext());
            scanner = wifiManager.getScanner();
            scanner.setNotification(iApplicationContextCallback);
            scanner.startScan();
            JavascriptEvent<Integer> event = new JavascriptEvent();
            event.setCode("WIFI_STATE");
            if (wifiManager.isWifiEnabled()) {
                event.setData(3);
            } else {
                event.setData(1);
            }
            event.setFrom("WifiManager");
            this.retResult(event.toString(), true);
        });
    }

    /**
     * Args are [ssid, password]. This replaces wifiManager, so a later setWifiState acts on this
     * instance. Every state change is pushed as WIFI_CONNECT_STATE.
     */
    private void connectWifi(CallbackContext callbackContext,
                             JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String ssid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            String password = ParseUtils.getInstance().safeJSONArray2String(args, 1);
            wifiManager = new WifiManager(applicationContext.getContext());
            wifiManager.setOnConnectState(state -> {
                JavascriptEvent event = new JavascriptEvent<>();
                event.setCode("WIFI_CONNECT_STATE");
                event.setData(state);
                event.setFrom("WifiManager");
                this.retResult(event.toString(), true);
            });
            wifiManager.WifiConnect(ssid, password);
        });
    }

    private void closeWifiSystem(CallbackContext callbackContext,
                                 JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // Does nothing if openWifiSystem has never run.
            if (scanner == null) return;
            scanner.stopScan();
        });
    }

    private void setWifiState(CallbackContext callbackContext,
                              JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            // Only the exact string "1" enables wifi. Any other value disables it.
            boolean state = TextUtils.equals(ParseUtils.getInstance().safeJSONArray2String(args, 0), "1");
            if (wifiManager == null) return;
            wifiManager.enableWifi(state);
        });
    }

    /**
     * Prepares the camera manager used for taking photos and opening the album.
     */
    private void openMediaSystem(CallbackContext callbackContext,
                                 JSONArray args) throws JSONException {
        // Unlike the other handlers, the empty answer is sent from inside the pool task. The
        // camera manager is created once and reused until closeMediaSystem.
        myCordova.getThreadPool().submit(() -> {

            this.returnNoResult(callbackContext);
            if (cameraManager == null) {
                cameraManager = new CameraManager(myCordova.getActivity(), iApplicationContextCallback);
            }
            JavascriptEvent<Integer> event = new JavascriptEvent();
            event.setCode("MEDIA_STATE");
            event.setData(1);
            event.setFrom("MediaManager");
            this.retResult(event.toString(), true);
        });
    }

    /**
     * Dropping the manager makes capturePhoto and openAlbum no-ops until openMediaSystem runs
     * again.
     */
    private void closeMediaSystem(CallbackContext callbackContext,
                                  JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        if (cameraManager != null) {
            cameraManager = null;
        }
        JavascriptEvent<Integer> event = new JavascriptEvent();
        event.setCode("MEDIA_STATE");
        event.setData(0);
        event.setFrom("MediaManager");
        this.retResult(event.toString(), true);

    }

    private void capturePhoto(CallbackContext callbackContext,
                              JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        if (cameraManager == null) return;
        // The number is passed through unchanged as the request code for this capture.
        cameraManager.capturePhoto(1987);
    }

    private void openAlbum(CallbackContext callbackContext,
                           JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        if (cameraManager == null) return;
        cameraManager.openAlbum(1988);
    }

    private void notifyMediaPath(String path) {
        JavascriptEvent<String> event = new JavascriptEvent();
        event.setCode("MEDIA_RESULT");
        event.setData(path);
        event.setFrom("MediaManager");
        this.retResult(event.toString(), true);
    }

    private void getBoundBluetooth(CallbackContext callbackContext,
                                   JSONArray args) throws JSONException {
        // Args[0] is an object whose "name" is matched as a substring of device names. It is read
        // before the empty answer is sent, so a missing name throws to the caller.
        String bluetoothName = args.getJSONObject(0).getString("name");
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            BlueClient bluetoothManager = BlueClient.getInstance();
            JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> event = new JavascriptEvent();
            event.setCode("BLUETOOTH_LIST");

            UserProfile userProfile = applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile();

            List<UserProfile.FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();

            BluetoothDevice tmp = bluetoothManager.getBluetoothDevice();
            // A connected device that already matches is reported at once, and no scan is started.
            if (tmp != null && tmp.getName().contains(bluetoothName) && bluetoothManager.isConnected()) {
                UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
                device.setMac(tmp.getAddress());
                device.setName(tmp.getName());
                bluetoothDeviceList.add(device);
                event.setData(bluetoothDeviceList);
                event.setFrom("BluetoothManager");
                this.retResult(event.toString(), true);
                // The profile is updated and persisted only when a different last device is
                // stored. If none is stored, nothing is written.
                if (userProfile.getLastBluetoothDevice() != null
                        && !userProfile.getLastBluetoothDevice().getMac().equals(tmp.getAddress())) {
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(device);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
                }
                return;
            }
            // Scans for up to 15 * 1000 ms, and the first match stops the scan early. onStop sends
            // the list, which is empty when nothing matched. onError sends nothing.
            bluetoothManager.scan(15 * 1000, new BlueClient.onBlueClientScanListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onScan(BluetoothDevice device, int RSSI) {
                    if (device.getName().contains(bluetoothName)) {
                        UserProfile.FavouriteBluetoothDevice tmp = new UserProfile.FavouriteBluetoothDevice();
                        tmp.setName(device.getName());
                        tmp.setMac(device.getAddress());
                        // Clearing keeps the list at one entry, the latest match.
                        bluetoothDeviceList.clear();
                        bluetoothDeviceList.add(tmp);
                        BlueClient.getInstance().stopScan();
                    }
                }

                @Override
                public void onStop() {
                    event.setData(bluetoothDeviceList);
                    event.setFrom("BluetoothManager");
                    retResult(event.toString(), true);
                }

                @Override
                public void onError(int errorCode) {

                }
            });


        });
    }

    private void getBoundBluetoothAsyn(CallbackContext callbackContext,
                                       JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {

            // Reports every bonded device, without filtering by name.
            List<BluetoothDevice> tempDeviceList = BluetoothManager.findAllBoundDevices();
            List<UserProfile.FavouriteBluetoothDevice> bluetoothDeviceList = new ArrayList<>();
            for (int i = 0; i < tempDeviceList.size(); i++) {
                UserProfile.FavouriteBluetoothDevice tmp = new UserProfile.FavouriteBluetoothDevice();
                tmp.setName(tempDeviceList.get(i).getName());
                tmp.setMac(tempDeviceList.get(i).getAddress());
                bluetoothDeviceList.add(tmp);
            }
            JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> event = new JavascriptEvent();
            event.setCode("BLUETOOTH_LIST");
            event.setData(bluetoothDeviceList);
            event.setFrom("BluetoothManager");
            this.retResult(event.toString(), true);
            // Clearing here does not affect what was sent, because toString already serialized the
            // list.
            tempDeviceList.clear();
            bluetoothDeviceList.clear();
        });
    }

    private void startScanVin(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                boolean result = applicationContext.getDiagnosticPackageRunner().runVinScan();
                int ret = result ? 1 : 0;
                // An event is sent only when the scan started. A failure leaves the page without a
                // reply.
                if (ret != 0) {
                    JavascriptEvent<Integer> event = new JavascriptEvent();
                    event.setCode("VIN_SCAN_BEGIN_STATE");
                    event.setData(ret);
                    event.setFrom("DAVMService");
                    retResult(event.toString(), true);
                }
            }
        });
    }

    private void stopScanVin(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Runs on the calling thread and answers "1" or "0" directly.
        boolean result = applicationContext.getDiagnosticPackageRunner().forceStop();
        PluginResult tmp = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        callbackContext.sendPluginResult(tmp);
    }

    private void scanBarcode(CallbackContext callbackContext, JSONArray args) throws JSONException {
        startBarcodeScan();
    }

    public void startBarcodeScan() {
        if (myCordova == null) return;
        Intent intent = new Intent(this.cordova.getActivity(), ScanCodeActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a scanner already on top is reused instead of a second
        // one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 1989 is the request code that comes back with this activity's result.
        myCordova.startActivityForResult(this, intent, 1989);
    }

    private void postScanBarcodeResult(String barcode) {
        JavascriptEvent<String> event = new JavascriptEvent();
        event.setCode("BARCODE_RESULT");
        event.setData(barcode);
        event.setFrom("BarcodeScanner");
        this.retResult(event.toString(), true);
    }

    /**
     * Launches the main activity of another app, given its package name.
     */
    private void launchMainActivity(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Args[0] is the package name. The answer is "1" if the launch succeeded and "0"
        // otherwise.
        String package_name = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        boolean ret = AppUtils.launchMainActivity(package_name, this.myCordova.getActivity());

        PluginResult result = new PluginResult(PluginResult.Status.OK, ret ? "1" : "0");
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);

        if (!TextUtils.isEmpty(package_name) && package_name.equals("com.teamviewer.quicksupport.market")) {
            /* Track launches of TeamViewer */
            UMengHelper.onEvent(UMengEvent.OpenTeamViewer);
        }
    }

    private void getUserMaintainStorages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Every argument is taken as one repository name.
        String[] repositories = new String[args.length()];
        for (int i = 0; i < args.length(); i++) {
            repositories[i] = ParseUtils.getInstance().safeJSONArray2String(args, i);
        }


        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                UMengHelper.onEvent(UMengEvent.OpenFileManager);
                String[] result = UserMaintainFileStorage.getUserMaintainStorages(repositories, myCordova.getActivity(), myApplication.getEnvironment().isDebug());
                // An empty or null result is sent as "[]", so the page always gets a JSON array.
                // The answer goes straight to this callback, not through an event.
                String resultData = "[]";
                if (result != null && result.length > 0) {
                    resultData = JSON.toJSONString(result);
                }
                PluginResult result2 = new PluginResult(PluginResult.Status.OK, resultData);
                result2.setKeepCallback(false);
                callbackContext.sendPluginResult(result2);
            }
        });

    }
}
