package com.peldatix;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.peldatix.opera.FlashUtil;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin covering the application-profile handling, language and unit settings,
 * and package and third-party actions that are exposed to the web layer.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin
        implements AdvancePermissionManager.IAdvancePermissionManagerRequester,
        AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {
    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;

    public static ApplicationContext applicationContext;


    private CallbackContext eventCallbackContext;


    private void getApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // WriteMapNullValue writes null fields as explicit null keys so the web side
                    // sees every field. On an exception the error only goes to the profile file
                    // and the callback gets no reply.
                    String s = JSON.toJSONString(getApplicationProfile(),
                            SerializerFeature.WriteMapNullValue);

                    // An empty serialization is sent as "" rather than null.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(s) ? "" : s);
                    callbackContext.sendPluginResult(pluginResult);

                } catch (Exception e) {
                    AppFileHelper.saveProfileFile(("getApplicationProfile error>>>>" + e));
                }
            }
        });
    }


    /**
     * Builds the profile shown to the web layer. It fills in the VCI-integrated flag when it is
     * unset. Without an integrated VCI, it merges bonded Bluetooth devices into the favourites and
     * settles which device counts as last used. App version and model are overwritten on every
     * call.
     */
    private ApplicationProfile getApplicationProfile() {
        ApplicationSettings settings = myApplication.getEnvironment().getSettings();

        ApplicationProfile applicationProfile = settings.getApplicationProfile(false);
        // A null flag means not yet known; it is resolved from the device.
        if (applicationProfile.getModelProfile().getVciIntegrated() == null) {
            applicationProfile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }
        if (!applicationProfile.getModelProfile().getVciIntegrated()) {
            if (BluetoothManager.isBluetoothAdapterEnabled()) {
                // Bonded devices are merged only when the adapter is on and the enable call
                // reports success.
                if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
                    ArrayList<BluetoothDevice> listBoundDevices = BluetoothManager.findAllBoundDevices();
                    if (listBoundDevices != null && listBoundDevices.size() > 0) {
                        for (int i = 0; i < listBoundDevices.size(); i++) {
                            BluetoothDevice device = listBoundDevices.get(i);
                            UserProfile.FavouriteBluetoothDevice fav = new UserProfile.FavouriteBluetoothDevice();
                            fav.setMac(device.getAddress());
                            fav.setName(device.getName());
                            // With no reported name, the MAC becomes the name so the favourite
                            // still has a label.
                            if (TextUtils.isEmpty(fav.getName())) {
                                fav.setName(fav.getMac());
                            }
                            applicationProfile.getUserProfile().addFavouriteBluetoothDevice(fav);
                        }
                        UserProfile.FavouriteBluetoothDevice lastDevice = new UserProfile.FavouriteBluetoothDevice();
                        // With no last device yet, a bonded device named after this unit's serial
                        // number is preferred; otherwise the first bonded device is used.
                        if (applicationProfile.getUserProfile().getLastBluetoothDevice() == null) {

                            BluetoothDevice localDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                            if (localDevice != null) {

                                lastDevice.setName(localDevice.getName());
                                lastDevice.setMac(localDevice.getAddress());
                            } else {
                                lastDevice.setName(listBoundDevices.get(0).getName());
                                lastDevice.setMac(listBoundDevices.get(0).getAddress());
                            }
                            applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                        } else {
                            UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = applicationProfile.getUserProfile().getLastBluetoothDevice();
                            // An existing last device is kept when its name equals the unit
                            // serial. Otherwise it is replaced by the serial-named bonded device
                            // if one exists, and kept unchanged if not.
                            if (!DeviceCompat.getSerialNo(myCordova.getActivity()).equals(lastBluetoothDevice.getName())) {
                                BluetoothDevice localDevice = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                                if (localDevice != null) {
                                    lastBluetoothDevice.setName(localDevice.getName());
                                    lastBluetoothDevice.setMac(localDevice.getAddress());
                                }
                                applicationProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
                            }
                        }

                        // Settings are persisted only when at least one bonded device was found.
                        // Changes from the second pass below are not persisted here.
                        myApplication.getEnvironment().getSettings().persist();
                    }
                    listBoundDevices.clear();
                }

                UserProfile.FavouriteBluetoothDevice[] favouriteBluetoothDevices =
                        applicationProfile.getUserProfile().getFavouriteBluetoothDevices();

                UserProfile.FavouriteBluetoothDevice lastDevice = new UserProfile.FavouriteBluetoothDevice();
                if (applicationProfile.getUserProfile().getLastBluetoothDevice() != null) {

                    String bluetoothName = applicationProfile.getUserProfile().getLastBluetoothDevice().getName();
                    String bluetoothMac = applicationProfile.getUserProfile().getLastBluetoothDevice().getMac();
                    // The saved last device is refreshed one of three ways. AnyScan matches the
                    // saved serial against favourite names. A BLE VCI re-reads the device by MAC.
                    // Everything else looks for a bonded device named after the unit serial. A
                    // failed lookup keeps the saved name and MAC.
                    if (DeviceUtil.isAnyScan()) {
                        String serialNo = applicationProfile.getUserProfile().getSerialNo();
                        if (!TextUtils.isEmpty(serialNo)) {
                            // The first favourite whose name equals the serial wins.
                            for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
                                if (serialNo.equals(favouriteBluetoothDevices[i].getName())) {
                                    bluetoothName = favouriteBluetoothDevices[i].getName();
                                    bluetoothMac = favouriteBluetoothDevices[i].getMac();
                                    break;
                                }
                            }

                        }
                    } else if (applicationProfile.getModelProfile().getBleVCI()) {
                        BluetoothDevice remoteBle = BluetoothManager.getRemoteDevice(bluetoothMac);
                        if (remoteBle != null) {
                            bluetoothName = remoteBle.getName();
                            bluetoothMac = remoteBle.getAddress();
                        }
                    } else {
                        BluetoothDevice localBle = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                        if (localBle != null) {
                            bluetoothName = localBle.getName();
                            bluetoothMac = localBle.getAddress();
                        }
                    }
                    lastDevice.setName(bluetoothName);
                    lastDevice.setMac(bluetoothMac);
                    applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                } else {
                    // When no last device is saved but a serial-named device is bonded, the last
                    // device becomes an entry with empty name and MAC rather than null.
                    if (BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity())) != null) {
                        lastDevice.setName("");
                        lastDevice.setMac("");
                        applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                    } else if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
                        String bluetoothName = favouriteBluetoothDevices[0].getName();
                        String bluetoothMac = favouriteBluetoothDevices[0].getMac();
                        lastDevice.setName(bluetoothName);
                        lastDevice.setMac(bluetoothMac);
                        applicationProfile.getUserProfile().setLastBluetoothDevice(lastDevice);
                    } else {
                        // No saved last device and no favourites: the last device is explicitly
                        // null.
                        applicationProfile.getUserProfile().setLastBluetoothDevice(null);
                    }
                }
            }
        }
        // Version and model always reflect the running app, whatever the stored profile holds.
        applicationProfile.setAppVersionCode(AppUtils.getVersionCode(applicationContext.getContext()));
        applicationProfile.setAppVersionName(AppUtils.getVerName(applicationContext.getContext()));
        applicationProfile.setAppModel(DeviceCompat.getApplicationModel(applicationContext.getContext()));
        return applicationProfile;
    }

    private void deleteAllDiagnoseReports(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The boolean outcome maps to "SUCCESS" or "FAILURE". keepCallback is false, so
                // this is the final reply.
                boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().deleteAllReports();
                Log.e("deleteAllReport", "deleteAllDiagnoseReports() result: " + result);
                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });


    }

    private void openFlashLight(CallbackContext callbackContext, JSONArray args) {
        // Without camera permission, it requests it with request code 0 and returns. The
        // flashlight stays off and this callback gets no answer from this call.
        if (!PermissionHelper.hasPermission(this, "android.permission.CAMERA")) {
            String[] permissions = {"android.permission.CAMERA"};
            PermissionHelper.requestPermissions(this, 0, permissions);
            return;
        }
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                boolean result = FlashUtil.getInstance().openFlashlight();
                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });
    }


    private void setApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> {
            // Argument 0 is the profile JSON text. It is handed to the string overload, which
            // queues its own pool task.
            String apJsonStr = ParseUtils.getInstance().safeJSONArray2String(args, 0);
            setApplicationProfile(callbackContext, apJsonStr);
        });
    }

    /**
     * Replies "1" once the profile has been applied and persisted. Replies "0" when the text is
     * empty, parses to null, has no user profile, or matches the stored profile exactly. On an
     * exception nothing is sent.
     */
    private void setApplicationProfile(CallbackContext callbackContext, String jsonStr) {
        myCordova.getThreadPool().submit(() -> {
            if (TextUtils.isEmpty(jsonStr)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            try {
                ApplicationProfile newProfile = JSON.parseObject(jsonStr, ApplicationProfile.class);
                UserProfile newUserProfile = newProfile == null ? null : newProfile.getUserProfile();
                if (newProfile == null || newUserProfile == null) {
                    sendPluginResult(callbackContext, "0");
                    return;
                }
                // The previous culture always comes from the stored settings, not from the
                // incoming JSON, so the web layer cannot overwrite it.
                String preCulture = myApplication.getEnvironment().getSettings().getUserProfile().getPreCulture();
                newUserProfile.setPreCulture(preCulture);

                UserProfile oldUserProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
                String oldApplicationProfile = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
                // This compares exact text: the stored profile serialized again against the raw
                // incoming string. A profile with the same content but a different field order or
                // null handling still counts as a change and is applied.
                if (TextUtils.equals(oldApplicationProfile, jsonStr)) {
                    sendPluginResult(callbackContext, "0");
                    return;
                }
                // upload local logo files and keep only the uploaded addresses
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() && TextUtils.equals(AppUtils.getPackageName(ContextHolder.getContext()), "com.ralmezo.NITRO")) {
                    if (!TextUtils.isEmpty(newUserProfile.getLogo1()) && !newUserProfile.getLogo1().contains("oss")) {
                        String logo1 = applicationContext.getReportDataUploader().uploading(DeviceCompat.getSerialNo(ContextHolder.getContext()), newUserProfile.getLogo1(), 3);
                        if (!TextUtils.isEmpty(logo1) && logo1.contains("oss")) {
                            newUserProfile.setLogo1(logo1);
                        } else {
                            newUserProfile.setLogo1("");
                        }
                    }
                    if (!TextUtils.isEmpty(newUserProfile.getLogo2()) && !(newUserProfile.getLogo2().contains("oss"))) {
                        String logo2 = applicationContext.getReportDataUploader().uploading(DeviceCompat.getSerialNo(ContextHolder.getContext()), newUserProfile.getLogo2(), 3);
                        if (!TextUtils.isEmpty(logo2) && logo2.contains("oss")) {
                            newUserProfile.setLogo2(logo2);
                        } else {
                            newUserProfile.setLogo2("");
                        }
                    }
                }
                // The incoming user profile replaces the stored one. oldUserProfile was read
                // before this, so the comparisons below still see the previous values.
                myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newUserProfile);
                UserProfile.FavouriteBluetoothDevice currentLastBluetoothDevice = newUserProfile.getLastBluetoothDevice();
                if (currentLastBluetoothDevice != null && !TextUtils.isEmpty(currentLastBluetoothDevice.getMac())) {
                    myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile().setLastBluetoothDeviceByMac(currentLastBluetoothDevice.getMac());
                    if (oldUserProfile != null) {
                        UserProfile.FavouriteBluetoothDevice originalLastBluetoothDevice = oldUserProfile.getLastBluetoothDevice();
                        // VCI detection restarts only when a previous device existed and its MAC
                        // differs from the newly selected one.
                        if (originalLastBluetoothDevice != null && !TextUtils.equals(originalLastBluetoothDevice.getMac(), currentLastBluetoothDevice.getMac())) {
                            // the selected device changed, detect the VCI again
                            applicationContext.getLegacyVCIDetector().startDetectImmediately(1500L);
                        }
                    }
                }

                // An empty VCI serial in the incoming profile does not wipe out the stored one.
                if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && !TextUtils.isEmpty(oldUserProfile.getVciSerialNo())) {
                    newUserProfile.setVciSerialNo(oldUserProfile.getVciSerialNo());
                }
                boolean isChangeLanguage = oldUserProfile != null && !newUserProfile.getCulture().equals(oldUserProfile.getCulture());
                // update model url by culture
                if (isChangeLanguage) {
                    // ECU flash builds keep their model profile. Other builds switch to the
                    // culture-specific model profile.
                    if (!DeviceUtil.isECUFLASH()) {
                        ModelProfile modelProfile = AppConstant.getCultureModelProfileUrl(myApplication.getEnvironment().getSettings().getModelProfile(), newUserProfile.getCulture());
                        myApplication.getEnvironment().getSettings().getApplicationProfile(false).setModelProfile(modelProfile);
                    }
                    changeLanguage(newUserProfile.getCulture());
                    // On D9HD, any culture whose lower-cased name lacks "cn" turns PDF support on.
                    // Nothing here turns it back off.
                    if (DeviceUtil.isD9HD() && !newUserProfile.getCulture().toLowerCase().contains("cn")) {
                        myApplication.getEnvironment().getSettings().getModelProfile().setSupportPDFFile(true);
                    }
                }

                // Settings are persisted before the package updater is reset after a culture
                // change.
                myApplication.getEnvironment().getSettings().persist();
                // reset the package updater after a culture change
                if (isChangeLanguage) {
                    applicationContext.getDiagnosticPackageUpdaterManager().reset(true);
                }
                sendPluginResult(callbackContext, "1");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Order: the package manager gets the culture first, then the local package cache switches
     * culture and reloads, then the session is forced to log in again.
     */
    private void changeLanguage(String culture) {
        applicationContext.getDiagnosticPackageManager().setCulture(culture);

        applicationContext.getLocalPackageCache().cultureChanged(culture);
        applicationContext.getLocalPackageCache().getCacheObject();
        applicationContext.getSessionManager().forceLogin();
    }


    /**
     * Does nothing when the culture is empty or already current. The changed profile is announced
     * as a settings-change event before it is passed back through setApplicationProfile to be
     * persisted.
     */
    public void setApplicationProfileCulture(String culture) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            UserProfile newUserProfile = newProfile.getUserProfile();
            if (newUserProfile == null || TextUtils.isEmpty(culture) || newUserProfile.getCulture().equals(culture)) {
                return;
            }
            changeLanguage(culture);
            newUserProfile.setPreCulture(newUserProfile.getCulture());
            newUserProfile.setCulture(culture);
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            setApplicationProfile(null, newProfile.toString());
        });

    }

    /**
     * Does nothing when the unit is empty or unchanged. Otherwise it announces the change and
     * re-applies the profile, like the culture setter.
     */
    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            UserProfile newUserProfile = newProfile.getUserProfile();
            if (newUserProfile == null || TextUtils.isEmpty(unit) || newUserProfile.getUnit().equals(unit)) {
                return;
            }
            newUserProfile.setUnit(unit);
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            setApplicationProfile(null, newProfile.toString());
        });
    }

    /**
     * Re-reads the profile so the Bluetooth selection is recomputed, then announces and re-applies
     * it.
     */
    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(() -> {
            ApplicationProfile newProfile = getApplicationProfile();
            if (newProfile == null) {
                return;
            }
            JavascriptEvent<String> event = new JavascriptEvent<String>();
            event.setCode("EVENT_X_SETTINGS_CHANGE");
            event.setData(newProfile.toString());
            retResult(event.toString(), true);
            setApplicationProfile(null, newProfile.toString());
        });
    }


    private void sendPluginResult(CallbackContext callbackContext, String content) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, content);
        callbackContext.sendPluginResult(pluginResult);
    }


    /**
     * Sends on the long-lived event callback. If no event callback is set, nothing is sent.
     */
    final void retResult(String code, boolean keepCallback) {
        retResult(eventCallbackContext, code, keepCallback);
    }


    /**
     * keepCallback true leaves the JavaScript callback open for later results on the same context.
     */
    private void retResult(CallbackContext callbackContext, String code, boolean keepCallback) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, code);
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    private void downloadAndInstallUI(CallbackContext callbackContext, JSONArray jsonArray) {
        // returnNoResult answers the call before the work is queued. Outcomes arrive later as
        // events, not on this callback.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            applicationContext.getUiPackageUpdater().checkNewVersion();
        });
    }

    private void downloadAndInstallAllPackages(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstallAll();
            }
        });
    }

    private void downloadAndInstallPackage(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String packageName = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);
            applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(packageName);

        });
    }

    private void downloadCancel(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            String packageName = ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0);
            // The cancel outcome goes out on the event channel as
            // PREPARE_LOCAL_UI_PACKAGE_COMPLETED, tagged with downloadCancel as its source.
            boolean downloadResult = applicationContext.getDiagnosticPackageUpdaterManager().downloadCancel(packageName);
            JavascriptEvent<Boolean> event = new JavascriptEvent<Boolean>();
            event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            event.setData(downloadResult);
            event.setFrom("downloadCancel");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event.toString());
            eventCallbackContext.sendPluginResult(pluginResult);
        });
    }

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getDiagnosticPackageRunner().run(ParseUtils.getInstance().safeJSONArray2String(jsonArray, 0));
            }
        });
    }


    private void activateThird(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ThirdActivateAccountParameter param = new ThirdActivateAccountParameter();
                // Every field is read from the object at argument 0 through the safe getters.
                JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(jsonArray, 0);
                param.AType = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "AType");
                param.SerialNo = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "SerialNo");
                param.ThirdCode = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "ThirdCode");
                param.Station = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "Station");
                param.StationName = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "StationName");
                param.CultureInfo = ParseUtils.getInstance().safeJSONObject2String(jsonObject, "CultureInfo");
                OperatingResult<ThirdActivateAccountServiceResult> result = applicationContext.getThirdServiceManager().activateThird(param);
                JavascriptEvent<OperatingResult<ThirdActivateAccountServiceResult>> ar = new JavascriptEvent<>();
                ar.setCode("EVENT_THIRD_ACTIVATE");
                ar.setFrom("activateThird");
                // A null service result becomes a result with ErrorCode 10001, so the event always
                // carries data.
                if (result == null) {
                    result = new OperatingResult<ThirdActivateAccountServiceResult>();
                    result.ErrorCode = 10001;
                } else if (result.ErrorCode == 0 && result.Result != null) {
                    if (result.Result.IsOK) {
                        applicationContext.getThirdServiceManager().saveThirdActivateCfg(param);
                    }
                }
                ar.setData(result);
                retResult(ar.toString(), true);
            }
        });
    }


}
