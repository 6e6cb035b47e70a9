package com.peldatix;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.AppFileHelper;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin
		implements AdvancePermissionManager.IAdvancePermissionManagerRequester , AdvancePermissionManager.IAdvancePermissionManagerListener
		, INetworkStateWatcherCallback
{
	public  static ApplicationContext          applicationContext;
	
	public CordovaInterface myCordova;
	
	private DiagnosticApplication              myApplication;
	private IApplicationContextCallbackImpl    iApplicationContextCallback;
	
	private DataStreamPlayer                   dataStreamPlayer;
	
	private void addStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		final String  path   = args.getString(0);
		final boolean isFile = args.getBoolean(1);
		
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(new Runnable()
		{
			
			@Override
			public void run() 
			{
				JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
				
				boolean result = false;
				
				evt.optCode = "ADD_NODE";
				evt.fromPath = path;
				
				try
				{
					 File     file = new File(path);
					 
					 FileSystem fileSystem = new FileSystem(file.getParent());
					 
					 result = fileSystem.createNode(path , isFile);
					 
				}
				catch(Exception e)
				{
					 e.printStackTrace();
				}
				
				evt.state = result;
				
				JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
				e.setFrom("FileSystem");
				e.setData(evt);
				e.setCode( "STORAGE_OPERATION_RESULT" );
				
				retResult(e.toString() , true);
			}
		});
	}
	
	
	
	private void removeStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			
			String fromPath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			
			evt.optCode  = "DEL_NODE";
			evt.fromPath = fromPath;
			
			boolean result = false;
			
			try
			{
				File     file = new File(fromPath);
				
				if ((!TextUtils.isEmpty(fromPath)) && file.exists())
				{	
					String rootPath = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
					FileSystem fileSystem = new FileSystem(file.getParent());
					
					List<String> packIdList =  fileSystem.formFileDirFindPackageID(rootPath, fromPath); 
					
					result = fileSystem.removeNode(fromPath);
					
					if(result)
					{
						for (int i = 0; i < packIdList.size(); i++) {
							Log.i("PluginCore", "remove storage pack size : " + packIdList.size() + "," + i);
							
							applicationContext.getLocalPackageCache().packageUninstalled(packIdList.get(i));
						}
					}
				}
				
			}
			catch(Exception e)
			{
				 e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			applicationContext.getLocalPackageCache().refresh();
			retResult(e.toString() , true);
		});
	}
	
	private void copyStorageNode(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			
			String fromPath = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			String toPath   = ParseUtils.getInstance().safeJSONArray2String(args, 1);
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			
			evt.optCode  = "COPY_NODE";
			evt.fromPath = fromPath;
			evt.toPath   = toPath;
			
			boolean result = false;
			
			try
			{
				String rootPath = DiagnosticPackageFileManager.getInstalledPackageInternalRoot(applicationContext.getContext());
				FileSystem fileSystem =  new FileSystem(new File(fromPath).getParent());
				
				result = fileSystem.copyNode(fromPath, toPath);
				
				if(result)
				{
					List<String> packIdList =  fileSystem.formFileDirFindPackageID(rootPath, fromPath); 
					
					for (int i = 0; i < packIdList.size(); i++) {
						Log.i("PluginCore", "remove storage pack size : " + packIdList.size() + "," + i);
						
						applicationContext.getLocalPackageCache().packageInstalled(packIdList.get(i));
					}
					
				}
				
			}
			catch(Exception e)
			{
				 e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			retResult(e.toString() , true);
		});
		
	}
	
	private void selectFeedBackImg(final CallbackContext callbackContext , JSONArray args) throws JSONException
	{
		returnNoResult(callbackContext);
		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Intent intent = null;
				
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);  
					intent.setType("image/*");  
				} else {
					intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				// 2987 is the request code of the feedback image pick
				iApplicationContextCallback.startActivityForResult(
						intent,2987);
				
			}
		});
		
	}
	
	private void commitFeedBackInfo(final CallbackContext callbackContext , JSONArray args) throws JSONException
	{
		returnNoResult(callbackContext);
		myCordova.getThreadPool().submit(()->{
			
			JavascriptEvent javascriptEvent = new JavascriptEvent<>();
			
			if(!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable())
			{
				updateReturn( "updateVersionAction" , "FEED_BACK_COMMIT" , 20001
						, "ERR_CLOUD_CONNECTION_LOST");
				return ;
			}
			
			String jsonData = ParseUtils.getInstance().safeJSONArray2String(args, 0);
			FeedbackBean feedBackInfo = JSON.parseObject(jsonData, FeedbackBean.class);
			
			boolean succALl =  true;
			
			if((null != feedBackInfo) && null!= feedBackInfo.getFileList() && feedBackInfo.getFileList().size()>0) {
				for(  FeedbackBean.FileList fileitem    :feedBackInfo.getFileList())
				{
					String filePath= fileitem.getPath();
					File file = new File(filePath);
					if(file.exists())
					{
						String ossPath = applicationContext.getReportDataUploader().uploading(
								DeviceCompat.getSerialNo(ContextHolder.getContext()), filePath, 3);
						fileitem.setOssPath(TextUtils.isEmpty(ossPath) ? "" :ossPath);
						fileitem.setStatus(!TextUtils.isEmpty(ossPath));
						if(TextUtils.isEmpty(ossPath))
						{
							succALl =  false;
						}
					}
				}
			}
			if(!succALl)
			{
				Log.d("succALl-->",  succALl+"");
				
				com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
				jsonObject.put("pictureList", feedBackInfo.getFileList());
				
				JavascriptEvent feedbackEvent = new JavascriptEvent<>();
				feedbackEvent.setCode("FEED_BACK_IMG_LIST_MIDDLE");
				feedbackEvent.setData(JSON.toJSONString(jsonObject));
				feedbackEvent.setFrom("FeedBackImage");
				retResult(feedbackEvent.toString(), true);
				 
				return ;
			}
			
			
			UMengHelper.onEvent(UMengEvent.DSThresholdReview);
			
			String[] ossPath = new String[ feedBackInfo.getFileList().size()];
			
			for(int index = 0 ; index < feedBackInfo.getFileList().size() ; index ++)
			{
				ossPath[index] = feedBackInfo.getFileList().get(index).getOssPath();
			}


			JavascriptEvent payloadEvent = javascriptEvent;

			OperatingResult operatingResult = null;
			ApplicationSettings applicationSettings= applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();

			NetPadCloudAuthService               cloudService = new NetPadCloudAuthService(
					applicationSettings.getModelProfile().getCloudPadServiceUri());

			FeedBackParameter parm = new FeedBackParameter();
			parm.BackType = feedBackInfo.getQuestionType() ;

			parm.SNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
			parm.Content = feedBackInfo.getFeedbackContent();
			parm.Imgs = ossPath;
			parm.Contact = feedBackInfo.getContactNum();
			parm.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;

			try {
				parm.Model = DeviceCompat.getModel(ContextHolder.getContext());
				parm.AppVer = AppUtils.getVerName(ContextHolder.getContext());
				parm.UiVer = applicationSettings.getUIPackage().getVersionName();
				parm.Path = feedBackInfo.getPath();
			}catch(Exception e){

			}
			operatingResult = cloudService.feedbackCommit(parm);

			payloadEvent.setFrom("FeedBackForm");
			payloadEvent.setCode("FEED_BACK_COMMIT");

			OperatingResult<FeedBackResult>  resultFeedBackForm = new OperatingResult<FeedBackResult>();
			if(operatingResult != null) {
				resultFeedBackForm.ErrorCode = ((FeedBackResult)operatingResult.Result).IsOK ? 0 : 20003 ;
				resultFeedBackForm.Message   = operatingResult.Message;
			}else{
				resultFeedBackForm.ErrorCode = 20003 ;
			}
			UMengHelper.onEvent(
					resultFeedBackForm.ErrorCode == 0 ?
							UMengEvent.FeedbackSubmitOK
							:
							UMengEvent.FeedbackSubmitFail
			);
			payloadEvent.setData(resultFeedBackForm);
			retResult(payloadEvent.toString() , true);
		});
		
	}
	
	
	private void listStorageNodes(final CallbackContext callbackContext , JSONArray args) throws JSONException  
	{
		returnNoResult(callbackContext);
		
		String  opPath = args.getString(0);
		boolean fdFlag = args.getBoolean(1);
		
		myCordova.getThreadPool().submit(() ->{
			
			if(opPath.endsWith(File.separator + "DRARONEX"))
				AppFileHelper.copyDataBase();
			
			JavascriptEvent.StorageOperationResult evt = new JavascriptEvent.StorageOperationResult();
			evt.optCode  = "LIST_NODE";
			evt.fromPath = opPath;
			
			boolean result = false;
			
			try
			{
				FileSystem fileSystem = new FileSystem(opPath);
				
				iNode[] list = fileSystem.listNodes(fdFlag);
				
				if(null != list)
				{
					evt.list = FileSystem.iNodeSorter.sort(list);
				}
				else
				{
					evt.list = new iNode[0];
				}
				
				result = true;
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			evt.state = result;
			
			JavascriptEvent<JavascriptEvent.StorageOperationResult> e = new JavascriptEvent<>();
			e.setFrom("FileSystem");
			e.setData(evt);
			e.setCode( "STORAGE_OPERATION_RESULT" );
			
			retResult(e.toString() , true);
		});
	}
	
	
	private void startDataStreamRecord(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			boolean result = applicationContext.getDiagnosticPackageRunner().startDataStreamRecord();
			
			JavascriptEvent.DataStreamRecorderState evt = new JavascriptEvent.DataStreamRecorderState();
			evt.optCode = "START";
			evt.state   = result;
			
			JavascriptEvent<JavascriptEvent.DataStreamRecorderState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamRecorder");
			e.setData(evt);
			e.setCode( "DATA_STREAM_RECORDER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void stopDataStreamRecord(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();
			
			JavascriptEvent.DataStreamRecorderState evt = new JavascriptEvent.DataStreamRecorderState();
			evt.optCode = "STOP";
			evt.state   = true;
			
			JavascriptEvent<JavascriptEvent.DataStreamRecorderState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamRecorder");
			e.setData(evt);
			e.setCode( "DATA_STREAM_RECORDER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void startDataStreamExport(final CallbackContext callbackContext , JSONArray args) throws JSONException 
	{
		returnNoResult(callbackContext);
		
		String exportPath = args.getString(0);
		
		myCordova.getThreadPool().submit(() -> {
			boolean result = applicationContext.getDiagnosticPackageRunner().startDataStreamExport(exportPath);
			
			JavascriptEvent.DataStreamExporterState evt = new JavascriptEvent.DataStreamExporterState();
			evt.optCode = "START";
			evt.state   = result;
			evt.exportPath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
			
			JavascriptEvent<JavascriptEvent.DataStreamExporterState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamExporter");
			e.setData(evt);
			e.setCode( "DATA_STREAM_EXPORTER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void stopDataStreamExport(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(() -> {
			String exportFilePath = applicationContext.getDiagnosticPackageRunner().stopDataStreamExport();
			
			JavascriptEvent.DataStreamExporterState evt = new JavascriptEvent.DataStreamExporterState();
			evt.optCode = "STOP";
			evt.state   = true;
			
			if(!TextUtils.isEmpty(exportFilePath))
			{
				if(DeviceUtil.isH6DPhone())
				{
					evt.exportFilePath = exportFilePath;
				}
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamExporterState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamExporter");
			e.setData(evt);
			e.setCode( "DATA_STREAM_EXPORTER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void startDataStreamPlay(final CallbackContext callbackContext, JSONArray args)
	{
		returnNoResult(callbackContext);
		
		String tarFilePath =  ParseUtils.getInstance().safeJSONArray2String(args, 0);
		
		UMengHelper.onEvent(UMengEvent.PlaybackReview);

		if(dataStreamPlayer != null )
		{
			dataStreamPlayer.stopWithoutNotice();
			dataStreamPlayer = null;
		}

		dataStreamPlayer = new DataStreamPlayer(tarFilePath , iApplicationContextCallback);
        myCordova.getThreadPool().submit(() -> {
			dataStreamPlayer.start();
		});
	}
	
	private void stopDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			if(dataStreamPlayer == null)
			{
				JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
				evt.optCode = "STOP";
				evt.state   = false;
				
				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
				e.setFrom("DataStreamPlayer");
				e.setData(evt);
				e.setCode( "DATA_STREAM_PLAYER_STATE" );
				
				retResult(e.toString() , true);
			}
			else
			{
				dataStreamPlayer.stop();
			}

		});

	}

	private void pauseDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
			evt.optCode = "PAUSE";
			
			if(dataStreamPlayer == null)
			{
				evt.state   = false;
			}
			else
			{
				dataStreamPlayer.pause();
				evt.state   = true;
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamPlayer");
			e.setData(evt);
			e.setCode( "DATA_STREAM_PLAYER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void resumeDataStreamPlay(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{

			JavascriptEvent.DataStreamPlayerState evt = new JavascriptEvent.DataStreamPlayerState();
			evt.optCode = "RESUME";
			
			if(dataStreamPlayer == null)
			{
			
				evt.state   = false;
				
			}
			else
			{
				dataStreamPlayer.consume();
				evt.state   = true;
			}
			
			JavascriptEvent<JavascriptEvent.DataStreamPlayerState> e = new JavascriptEvent<>();
			e.setFrom("DataStreamPlayer");
			e.setData(evt);
			e.setCode( "DATA_STREAM_PLAYER_STATE" );
			
			retResult(e.toString() , true);
		});
	}
	
	private void installEmbededVinDatabase(final CallbackContext callbackContext , JSONArray args)
	{
		returnNoResult(callbackContext);
		
		myCordova.getThreadPool().submit(()->{
			
			String filePath = null;
			
			VINDatabaseManager databaseManager = applicationContext.getVinDatabaseManager();
			
			filePath =  databaseManager.installDatabaseIfNecessary(myApplication.getApplicationContext());
			
			JavascriptEvent.VINDatabaseState evt = new JavascriptEvent.VINDatabaseState();
			evt.optCode = "INSTALL";
			
			if(TextUtils.isEmpty(filePath))
			{
				evt.optStat = "END";
				evt.state   = true;
			}
			else
			{
				VINDatabaseInstaller vinDatabaseInstaller = databaseManager.getInstaller();
				
				if(vinDatabaseInstaller.getListener() == null)
				{
					vinDatabaseInstaller.setListener(iApplicationContextCallback);
				}
				
				vinDatabaseInstaller.start();
				
				if(vinDatabaseInstaller.install(filePath , "5.4.8") == true)
				{
					evt.optStat = "BEGIN";
					evt.state   = true;
				}
				else
				{
					evt.optStat = "END";
					evt.state   = false;
				}
				
				
			}
			
			JavascriptEvent<JavascriptEvent.VINDatabaseState> e = new JavascriptEvent<>();
			e.setFrom("VINDatabase");
			e.setData(evt);
			e.setCode( "VIN_DATABASE_STATE" );
			
			retResult(e.toString() , true);
		});
		
	}

}
