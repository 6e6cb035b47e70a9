package com.peldatix;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.UserProfile;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.IAdvancePermissionManagerRequester, AdvancePermissionManager.IAdvancePermissionManagerListener, INetworkStateWatcherCallback {

	public static ApplicationContext applicationContext;
	public CordovaInterface myCordova;
	private IApplicationContextCallbackImpl iApplicationContextCallback;
	private DownloadTaskManager downloadTaskManager;
	private VINUploader vinUploader;
    private MainThreadHandler mainThreadHandler;

	private void findVehicleByVin(CallbackContext callbackContext, JSONArray args) {
        UMengHelper.onEvent(UMengEvent.DiagAutoScanInput);

        String vin = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		UserProfile userProfile = this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
		VINDatabase vinDatabase = this.applicationContext.getVinDatabaseManager().getNewestDatabase();

		String codeNos = vinDatabase.getSeacher().findVehicle(vin);

		JavascriptEvent.VinVehicleInfo vinVehicleInfo = new JavascriptEvent.VinVehicleInfo();
		vinVehicleInfo.vin = vin;
		vinVehicleInfo.items = null;

		if(!TextUtils.isEmpty(codeNos)){
			String [] packageCodes = codeNos.split(",");
			List<VehicleModel> vehicles = this.applicationContext.getVehicleDatabaseManager().getSearcher().queryCodeNosByVehicles(packageCodes);
			if(vehicles!=null && vehicles.size()>0){
				vinVehicleInfo.items = new ArrayList<JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem>();
				String packagecodecache = ACache.get(ContextHolder.getContext()).getAsString("RemotePackageCodeCache");

				for(VehicleModel vm : vehicles){
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();

					if (DeviceUtil.isMobilePhoneProducts()){
						if (vm.codeNo.startsWith("PS_")){
							item.packageCode = vm.codeNo.replaceAll("PS_", "DG_");
						}else{
							item.packageCode = vm.codeNo;
						}
					}else{
						item.packageCode = vm.codeNo;
					}

						//判断NC是否存在该程序
					boolean ncExist = false;
					if(!TextUtils.isEmpty(packagecodecache) && packagecodecache.indexOf(vm.codeNo+",")!=-1){
							ncExist = true;
						}
					item.isNegation = ncExist ? 0 : 1;

					if(!ncExist && PackageCacheFactory.buildFilePackageCacheEx(userProfile.getCulture(),
						this.myCordova.getActivity()).filterByCulture(userProfile.getCulture(), vm.codeNo) != null){
						item.isNegation = 0;
					}

					item.category = vm.categoryName;
					item.vehicleName = vm.getVehicleName(userProfile.getCulture());
					vinVehicleInfo.items.add(item);
				}
			}
		}

		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, vinVehicleInfo.toString()));
		if(vinVehicleInfo.items==null || vinVehicleInfo.items .size() == 0){
			//vin是否有效
			if(TextUtils.isEmpty(vin)){
				return;
			}

			//是否有vin数据库
			if(TextUtils.isEmpty(vinDatabase.getVersion())){
				return;
			}

            applicationContext.getReportDataUploader().registerUnknownVin(vin);
		}
	}

	private void runDiagnosticPackageEx(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			int method = Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(args, 1));
			List<String> objList = new ArrayList<String>();
			for (int i = 2; i < args.length(); i++) objList.add(args.getString(i));
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.runDiagnosticPackageExImpl(callbackContext, appId, null, method, params);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void runDiagnosticPackageTP(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			String xrn = ParseUtils.getInstance().safeJSONArray2String(args, 1);
			int method = Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(args, 2));
			String qrCode = ParseUtils.getInstance().safeJSONArray2String(args, 3);
			String jsonString = ParseUtils.getInstance().safeJSONArray2String(args, 4);
			List<String> objList = new ArrayList<String>();
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.applicationContext.getDiagnosticPackageRunner().runTP(appId, xrn, qrCode, args.toString(),jsonString, params);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void runDiagnosticLinkPackageEX(CallbackContext callbackContext, JSONArray args) {
		try {
			String appId = args.getString(0);
			String linkAppId = args.getString(1);
			int method = Integer.valueOf(args.getString(2));
			List<String> objList = new ArrayList<String>();
			for (int i = 3; i < args.length(); i++) objList.add(args.getString(i));
			String[] params = new String[objList.size()];
			objList.toArray(params);
			objList.clear();
			this.runDiagnosticPackageExImpl(callbackContext, appId, linkAppId, method, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void runDiagnosticPackageExImpl(final CallbackContext callbackContext, final String appId, final String linkAppId, final int method, final String[] params) {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {

					if(ApkVirtualDiagnosisPackageManager.isApkVirtualDiagnosisPackage(appId)){
						// virtual packages end at once: report a diagnosis end message
						EndMessage endMessage = new EndMessage();
						endMessage.errorCode = 0;
						endMessage.errorText = "R.text.DIAGNOSEEND";
						endMessage.reportId = -1;

						DiagnosticMessage diagnosticMessage = new DiagnosticMessage();
						diagnosticMessage.setAppId(appId);
						diagnosticMessage.setBody(JSON.toJSONString(endMessage));
						diagnosticMessage.setCode(14);
						iApplicationContextCallback.onDiagnosticMessageArrived(diagnosticMessage);

						boolean isVirtualPackageRunSucc = ApkVirtualDiagnosisPackageManager.runVirtualPackage(applicationContext,appId);
						if(!isVirtualPackageRunSucc ){

                            JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();
                            externalApp.appId = appId;
                            externalApp.packageName = ApkVirtualDiagnosisPackageManager.getVirtualPackageName(appId);
                            externalApp.url = ApkVirtualDiagnosisPackageManager.getVirtualPackageDownloadUrl(applicationContext, appId);
                            JavascriptEvent<JavascriptEvent.ExternalApp> javascriptEvent = new JavascriptEvent<>();
                            javascriptEvent.setCode("EXT_APP_MISSED");
                            javascriptEvent.setData(externalApp);
                            javascriptEvent.setFrom("runEx");
                            String json = JSON.toJSONString(javascriptEvent);
                            retResult(json, true);

						}else{
							if(appId.equals("LXH_VIR_OBDPREVIEW")){
								Message msg = mainThreadHandler.obtainMessage(3);
								mainThreadHandler.sendMessageDelayed(msg, 500);
							}
							else if(appId.equals("LXH_VIR_PDF_FILE")){
								String pdfLocalFileFullName = ApkVirtualDiagnosisPackageManager.getProductManualLocalFilePath(applicationContext, appId);
								JSONArray openUrlArgs = new JSONArray();
								openUrlArgs.put(pdfLocalFileFullName);
								openUrlArgs.put("");
								openUrl(callbackContext,openUrlArgs);
							}
						}
					}
					else{
						if (TextUtils.isEmpty(linkAppId)) applicationContext.getDiagnosticPackageRunner().runEx(appId, method, params);
						else applicationContext.getDiagnosticPackageRunner().runLinkEx(appId, linkAppId, method, params);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

    private void printPdf(CallbackContext callbackContext, JSONArray args) throws JSONException {
        boolean printImg = true;
        if(args.length()>=3){
            printImg = args.getBoolean(2);
        }
        String path = args.getString(0);
        int paperType = args.getInt(1);
        this.returnNoResult(callbackContext);

        UMengHelper.onEvent(UMengEvent.ReportPDFPrint);

        Message msg = mainThreadHandler.obtainMessage(0);
        Bundle b = new Bundle();
        b.putString("path",path);
        b.putBoolean("printImg", printImg);
        b.putInt("pages", paperType);
        msg.setData(b);
        mainThreadHandler.sendMessage(msg);
    }

    private void sendEmail(CallbackContext callbackContext, JSONArray args) throws JSONException {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {

                UMengHelper.onEvent(UMengEvent.ReportPDFShare);

				JavascriptEvent.SendMailResult result = new JavascriptEvent.SendMailResult();
				try {
					String[] files = null;
					String attachments = ParseUtils.getInstance().safeJSONArray2String(args, 3);
					if (!TextUtils.isEmpty(attachments)&&args.length() >= 4) {
						files = new String[args.length() - 3];
						for (int i = 0; i < files.length; i++) {
							files[i] = PrintAdapter.getCorrectFormatFilePath(args.getString(i + 3));
						}
					}

					String subject = ParseUtils.getInstance().safeJSONArray2String(args, 0);
					String emails = ParseUtils.getInstance().safeJSONArray2String(args, 1);
					String content = ParseUtils.getInstance().safeJSONArray2String(args, 2);
					if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
						String sendUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getEmailSendUri();
						EmailCloudService emailCloudService = new EmailCloudService(sendUri);
						Map<String, String> emailValues = new HashMap<String, String>();
						Context context = applicationContext.getContext();
						String productId = DeviceCompat.getApplicationModel(context);
						String model = DeviceCompat.getApplicationModel(context);
						String sno = DeviceCompat.getSerialNo(context);
						String timestamp = "" + System.currentTimeMillis();
						String sign = "send@" + productId + model + sno + timestamp;
						sign = FileUtils.getMD5FromString(sign);

						emailValues.put("productId", productId);
						emailValues.put("sno", sno);
						emailValues.put("model", model);
						emailValues.put("timestamp", timestamp);
						emailValues.put("sign", sign.toUpperCase());
						emailValues.put("subject", subject);
						emailValues.put("content", content);
						emailValues.put("emails", emails);

						Map<String,String> attachmentFiles = null;
						if(files!=null && files.length>0){
							attachmentFiles = new HashMap<String,String>();
							for(String s:files){
								attachmentFiles.put("attachments",s);
							}
						}

						if((result.state = emailCloudService.sendEmail(emailValues, attachmentFiles))){
							result.errorCode = 0;
						}else{
							result.errorCode = 10101;
						}
					}else{
						result.state = false;
						result.errorCode = 20001;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.state = false;
					result.errorCode = 10101;
					result.errorText = e.getMessage();
				}
				JavascriptEvent<JavascriptEvent.SendMailResult> sendMailResultJavascriptEvent = new JavascriptEvent<>();
				sendMailResultJavascriptEvent.setFrom("MailSender");
				sendMailResultJavascriptEvent.setData(result);
				sendMailResultJavascriptEvent.setCode("SEND_MAIL_RESULT");
				retResult(sendMailResultJavascriptEvent.toString(), true);
			}
		});
	}

    private void download(CallbackContext callbackContext, JSONArray args){
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            int err = 0;
            try {
                List<String> objList = new ArrayList<String>();
                for (int i = 0; i < args.length(); i++) objList.add(args.getString(i));
                String [] urls = null;
                if( objList.size()==0){
                    err = 30101;
                    throw new Exception("no urls.");
                }
                urls = new String[objList.size()];
                objList.toArray(urls);
                objList.clear();

                if(downloadTaskManager==null){
                    //初始化 文件下载管理器
                    downloadTaskManager = new DownloadTaskManager(iApplicationContextCallback);
                }
                //设置 下载参数
                DownloadParameter downloadParameter = new DownloadParameter();
                downloadParameter.setServiceName("UserDefined");
                downloadParameter.setShowProgress(true);
                downloadParameter.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                downloadParameter.setUrls(urls);

                if(!downloadTaskManager.addTask(downloadParameter)){
                    err = 30102;
                    throw new Exception("add download task failed.");
                }
            }
            catch (Exception e){
                e.printStackTrace();
                if(err == 0) err = 30103;

                JavascriptEvent.UserDownloadState userDownloadState = new JavascriptEvent.UserDownloadState();
                userDownloadState.canceled = false;
                userDownloadState.canceledNum = 0;
                userDownloadState.currentSize = 0;
                userDownloadState.errorCode = err;
                userDownloadState.errorText = e.getMessage();
                userDownloadState.failedNum = 0;
                userDownloadState.hasError = true;
                userDownloadState.state = "TASK_END";
                userDownloadState.successNum = 0;
                userDownloadState.totalSize = 0;
                userDownloadState.url = null;

                JavascriptEvent<JavascriptEvent.UserDownloadState> userDownloadStateJavascriptEvent = new JavascriptEvent<>();
                userDownloadStateJavascriptEvent.setFrom("UserDefinedDownload");
                userDownloadStateJavascriptEvent.setData(userDownloadState);
                userDownloadStateJavascriptEvent.setCode("USER_DOWNLOAD_STATE");
                this.retResult(userDownloadStateJavascriptEvent.toString(), true);
            }
        });
    }

	private void uploadVin(CallbackContext callbackContext, JSONArray args){
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(() -> {
			JavascriptEvent.UploadVinResult result = new JavascriptEvent.UploadVinResult();
			try {
				if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
					String jsonVin = ParseUtils.getInstance().safeJSONArray2String(args, 0);
					if(TextUtils.isEmpty(jsonVin)){
						result.errorCode = 20107;
						result.errorText = "";
						result.state = false;
					}else{
						ReportVINServiceParameter p = JSON.parseObject(jsonVin, ReportVINServiceParameter.class);
						if(p==null){
							result.errorCode = 20107;
							result.errorText = "";
							result.state = false;
						}else{
							OperatingResult o = applicationContext.getSessionManager().getCurrentSession();
							if(o!=null && o.Result!=null && !TextUtils.isEmpty(((LoginServiceResult)o.Result).SessionID)){
								if(vinUploader==null){
									vinUploader = new VINUploader(applicationContext.getEnvironmentBuilder(),
											((LoginServiceResult)o.Result).SessionID, iApplicationContextCallback);
								}
								p.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
								p.SessionID = ((LoginServiceResult)o.Result).SessionID;
								result.state = vinUploader.upload(p);
								if(!result.state){
									result.errorCode = 10102;
								}
							}else{
								result.errorCode = 20004;
								result.errorText = "";
								result.state = false;
							}
						}
					}
				}else{
					result.errorCode = 10001;
					result.state = false;
				}
			}catch (Exception e){
				e.printStackTrace();
				result.errorCode = 20107;
				result.errorText = e.getMessage();
				result.state = false;
			}

			if(!result.state){
				JavascriptEvent<JavascriptEvent.UploadVinResult> javascriptEvent = new JavascriptEvent<>();
				javascriptEvent.setFrom("VINUploader");
				javascriptEvent.setData(result);
				javascriptEvent.setCode("UPLOAD_VIN_RESULT");
				this.retResult(javascriptEvent.toString(), true);
			}
		});
	}

	private void openUrl(CallbackContext callbackContext, JSONArray args) throws JSONException {
		String url = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		String sandbox = ParseUtils.getInstance().safeJSONArray2String(args, 1);
		boolean b = false;
		if(!TextUtils.isEmpty(url)){
			// PDFs are opened from a temporary copy
			if (url.toLowerCase().endsWith(".pdf")){
				if(url.startsWith("file://")) {
					url = url.replace("file://", "");
				}
				String name = url.substring(url.lastIndexOf('/')+1);

				String tmpPdfPath = PdfFileManager.newPdfTempFileFullPath(this.cordova.getActivity(), name);
				if(!TextUtils.isEmpty(tmpPdfPath)){
					FileUtils.copyFile(url, tmpPdfPath);
					File f = new File(tmpPdfPath);
					if(f.exists()){
						url = tmpPdfPath;
					}
				}
			}

			b = AppUtils.openUri(url, sandbox, this.cordova.getActivity());
		}
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, b?"1":"0");
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
	}

	private void getMaintainDoc(CallbackContext callbackContext, JSONArray args) throws JSONException {
		this.returnNoResult(callbackContext);
		this.myCordova.getThreadPool().submit(() -> {
			if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
				if(applicationContext.getSessionManager().getCurrentSession()==null){
					//重新登录
					applicationContext.getSessionManager().login();
				}else{
					applicationContext.getMaintainDocManager().getMaintainDoc();
				}
			}else{
				JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> javascriptEvent = new JavascriptEvent<>();
				MaintainDocManager.MaintainDocEventArguments maintainDocEventArguments = new MaintainDocManager.MaintainDocEventArguments();
				maintainDocEventArguments.setErrorCode(20001);
				javascriptEvent.setFrom("MaintainDocManager");
				javascriptEvent.setData(maintainDocEventArguments);
				javascriptEvent.setCode("MAINTAIN_DOC_DETAIL");
				this.retResult(javascriptEvent.toString(), true);
			}
		});
	}

}
