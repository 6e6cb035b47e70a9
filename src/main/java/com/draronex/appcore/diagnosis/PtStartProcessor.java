/*
 * Builds the start parameters for a diagnosis package from the current package, the settings, the
 * connected VCI and the vehicle context. It serializes them into a pooled global buffer and posts
 * them to the DAVM to start it. Along the way onProcess marks the auto scan report unsaved, sets
 * the running state and moves the temporary expert type. It also persists a changed VCI serial,
 * creates licenses when needed, starts report collection, posts an empty code 0 message, and
 * counts a tryout on non-activated devices. The shared message is kept, so onUserInput can resend
 * it on key 0xfffc with that key set as the selected index.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.common.VinScanPathManager;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.fs.UserSharedFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.DiagnosisStartParameter;
import com.draronex.legacycore.SharedMessage;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.File;
import java.util.Date;

public class PtStartProcessor extends DiagnosisProcessor {
    protected PtStartProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int prevType) {
        // no enter behavior
    }

    @Override
    protected void onExit(int nextType) {
        // no exit behavior
    }

    @Override
    protected void onProcess(
            DAVMServiceClient davmServiceClient,
            SharedMessage lastMessage,
            DAVMNotification davmNotification) {
        UMengHelper.onEvent(UMengEvent.DiagEnterOK);
        try {
            getContext().getReportManager().setAutoScanReportSaved(false);
        }catch (NullPointerException e ){

        }

        // Kept so onUserInput can rewrite and resend this same message.
        lastSharedMessage = lastMessage;

        getContext().setRuning(true);

        // The temporary expert type is handed to PtInfoProcessor and then cleared to 0, so it
        // applies to this start only.
        PtInfoProcessor.setExpertType(UserProfile.getExpertTypeTemp());
        UserProfile.setExpertTypeTemp(0);//改完要复原

        getContext().getApplicationContext().getAreaAllowInfoMgr().increamAllowInfoTimesIfNessecary();

        DiagnosisStartParameter diagnosisStartParameter = new DiagnosisStartParameter();
        String entryAssemblyDir = getContext().getCurrentPackage().getInstallPath();
        // The display dir is the install path cut just before "/Vehicles", plus a slash;
        // "/a/b/Vehicles/X" gives "/a/b/". If "/Vehicles" is absent, indexOf returns -1 and
        // substring throws.
        diagnosisStartParameter.setDisplayDir(entryAssemblyDir.substring(0,entryAssemblyDir.indexOf("/Vehicles"))+"/");
        // The diagnosis dir is the folder holding the entry assembly, with a trailing slash.
        diagnosisStartParameter.setDiagnosisDir(new File(getContext().getCurrentPackage().getEntryAssembly()).getParent() + "/");
        // 需要段文语转长文语
        diagnosisStartParameter.setCulture(MiscUtils.reverseCulture(getContext().getCurrentPackage().getSelectedCulture()));
        diagnosisStartParameter.setTitle(getContext().getCurrentPackage().getText());

        DataStreamActivityRpc.addMenu(getContext().getCurrentPackage().getText() + " " + getContext().getCurrentPackage().getVersionName());

        // Topology support is the model profile flag OR a first result byte of 1 from the
        // decoupling lookup. If the lookup throws, only the profile flag counts. Null counts as
        // false; the result is sent as 1 or 0.
        Boolean supportTopology = getContext().getApplicationSettings().getModelProfile().getSupportTopology();

        try{
            byte[] results = ProductDecouplingProfileStorage.isDiagnosticSupportFunction(getContext().getApplicationSettings().getUserProfile().getCulture(),new String[]{"APP_TOPO"});
            Log.d("APP_TOPO","SupportTopology: "+supportTopology+"||"+(results[0]==1));
            supportTopology = (supportTopology != null && supportTopology) || (results[0]==1);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("APP_TOPO","is diagnostic support function error.");
        }

        diagnosisStartParameter.setSupportTopology((supportTopology != null && supportTopology) ? 1 : 0);
        // An application id ending in "demo" (any case) always uses the profile serial. Otherwise
        // the VCI serial is used when a VCI is connected.
        if (getContext().getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo")) {// Demo包;
            diagnosisStartParameter.setSerialNo(getContext().getApplicationSettings().getUserProfile().getSerialNo());
        } else {
            diagnosisStartParameter.setSerialNo(getContext().getVci() == null ?
                    getContext().getApplicationSettings().getUserProfile().getSerialNo() :
                    getContext().getVci().getSerialNo());

            // The VCI serial is saved to the profile and persisted only when it is empty or
            // differs, so unchanged starts don't write settings.
            if (getContext().getVci() != null) {
                String vciSerialNo = getContext().getApplicationSettings().getUserProfile().getVciSerialNo();
                if (TextUtils.isEmpty(vciSerialNo) ||
                        !vciSerialNo.equals(getContext().getVci().getSerialNo())) {
                    getContext().getApplicationSettings().getUserProfile().setVciSerialNo(getContext().getVci().getSerialNo());
                    getContext().getApplicationSettings().persist();
                }
            }
        }

        // Adds a trailing separator when missing, so the license folder is always the install dir
        // joined with the version name.
        String normalizedPkgInstallDir = !entryAssemblyDir.endsWith(java.io.File.separator) ?
                entryAssemblyDir + java.io.File.separator :
                entryAssemblyDir;
        String rawlicPath = normalizedPkgInstallDir + getContext().getCurrentPackage().getVersionName();
        Boolean supportResetAuth = getContext().getApplicationSettings().getModelProfile().getSupportResetAuth();

        // 支持重置授权或license不存在时，校验license，无效则重建
        if( (supportResetAuth != null && supportResetAuth ) || !FileUtils.fileExists(rawlicPath + java.io.File.separator + "license.dat")){
            // The license is regenerated with the device serial only when validation of the
            // existing one fails.
            String serialDeviceNo = DeviceCompat.getSerialNo(ContextHolder.getContext());

            if (!PackageTool.ValidateLicense(rawlicPath,serialDeviceNo)) {
                PackageTool.GenerateLicense(rawlicPath, serialDeviceNo);
            }
        }

        Log.d("--->", "pt_start:SerialNo===" + diagnosisStartParameter.getSerialNo());

        String unitMetric = getContext().getApplicationSettings().getUserProfile().getUnit();
        // Metric maps to 0, British and American to 1, and any other text to 0. A null unit would
        // make the string switch throw a NullPointerException.
        switch (unitMetric) {
            case "Metric":
                diagnosisStartParameter.setUnit(0);
                break;
            case "British":
                diagnosisStartParameter.setUnit(1);
                break;
            case "American":
                diagnosisStartParameter.setUnit(1);
                break;

            default:
                diagnosisStartParameter.setUnit(0);

                break;
        }
        String linkdir = getContext().getMotorDir();
        // Null VIN, vehicle info, link menu, link dir and scan path are sent as empty strings.
        diagnosisStartParameter.setVin(getContext().getCurrentVin() != null ? getContext().getCurrentVin() : "");
        diagnosisStartParameter.setVehicleInfo(!TextUtils.isEmpty(getContext().getVehicleInfo()) ? getContext().getVehicleInfo() : "");
        diagnosisStartParameter.setSupportCommBox(getContext().getApplicationSettings().getModelProfile().getSupportImmoBox());

        String linkMenu = getContext().getLinkMenu();
        diagnosisStartParameter.setLinkMenu(linkMenu == null ? "" : linkMenu);

        diagnosisStartParameter.setLinkDir(linkdir == null ? "" : linkdir);

        diagnosisStartParameter.setRunMode(getContext().getCurrentRunMode());

        String vinPath = getContext().getCurrentScanPath();
        // With no scan path set but a VIN known, the saved path for that VIN is read and cached in
        // the context for later starts.
        if (TextUtils.isEmpty(vinPath) && !TextUtils.isEmpty(getContext().getCurrentVin())) {
            vinPath = VinScanPathManager.readVinScanPathData(getContext().getContext(), getContext().getCurrentVin());
            getContext().setCurrentScanPath(vinPath);
        }

        diagnosisStartParameter.setScanPath(vinPath == null ? "" : vinPath);
        //========系统===============================================
        diagnosisStartParameter.setSystemId(getContext().getVehSysId());
        //========用户数据目录========================================
        String userdataPath = UserSharedFileManager.makeSureUserDataDir(getContext().getContext());
        diagnosisStartParameter.setUserDir(userdataPath);

        // On ECU flash devices a license is also generated in the diagnosis dir and in the link
        // dir, each only when that dir and the serial are non-empty.
        if (DeviceUtil.isECUFLASH()) {
            if (!TextUtils.isEmpty(diagnosisStartParameter.getDiagnosisDir()) && !TextUtils.isEmpty(diagnosisStartParameter.getSerialNo())) {
                PackageTool.GenerateLicense(diagnosisStartParameter.getDiagnosisDir(), diagnosisStartParameter.getSerialNo());
            }
            if (!TextUtils.isEmpty(diagnosisStartParameter.getLinkDir()) && !TextUtils.isEmpty(diagnosisStartParameter.getSerialNo())) {
                PackageTool.GenerateLicense(diagnosisStartParameter.getLinkDir(), diagnosisStartParameter.getSerialNo());
            }
        }

        // A new 4096-byte pooled buffer becomes the global buffer; onUserInput later writes into
        // the same buffer.
        getContext().setGlobalBuffer(PooledByteBufAllocator.DEFAULT.buffer(4096));

        diagnosisStartParameter.setProductMacroType(getContext().getApplicationSettings().getModelProfile().getProdMacro());

        // The serialized parameters become the message body, and the whole message is then written
        // to the buffer whose bytes are copied into the DAVM parameter.
        lastMessage.setBody(diagnosisStartParameter.serialize());
        lastMessage.writeBuffer(getContext().getGlobalBuffer());

        // The DAVM parameter is created once with the app id, message type 120 and message code
        // 10. Later starts only refresh its time and content.
        if (getContext().getGlobalDavmParameter() == null) {
            DAVMParameter parameter = new DAVMParameter();
            parameter.setAppId(getContext().getCurrentPackage().getApplicationId());
            parameter.setMessageType(120);
            parameter.setMessageCode(10);
            getContext().setGlobalDavmParameter(parameter);
        }
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

        // 启动DAVM；
        getContext().postMessageToDAVMAutoReset();
        getContext().startDiagnosisReportCollection();
        getContext().getGlobalDiagnosticMessage().setBody("");
        getContext().getGlobalDiagnosticMessage().setCode(0);

        getContext().postDiagnosticMessageToFrontEnd();

        // 未激活时计一次试用，SelfTest包除外；
        if (!DeviceCompat.isActivated(getContext().getContext()) &&
                !"LXH_SELFTEST".equals(getContext().getCurrentPackage().getApplicationId())) {
            getContext().getRunner().getTryoutManager().tryoutOnce("ANY_DIAGNOSIS_PACKAGE");
        }

    }

    @Override
    protected void onProcessDummy(
            DAVMDummyServiceClient davmDummyServiceClient,
            SharedMessage sharedMessage,
            DummyDAVMNotification davmDummyNotification) {
        onProcess(null, sharedMessage, null);
    }

    private SharedMessage lastSharedMessage;

    @Override
    protected boolean onUserInput(UserInput userInput) {

        // On key 0xfffc the kept message is resent through the same buffer and DAVM parameter that
        // onProcess set up, so onProcess must have run first. The method returns false for every
        // key.
        if (userInput.getKey() == 0xfffc) {
            Log.e("PtStartProcessor", "页面异常退出,");
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
            lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        }
        return false;
    }
}
