/*
 * Keeps the list of remote diagnostic package updates for the current culture and turns each one
 * into a RemotePackageState keyed by package code. Each state moves from READY through DOWNLOADING
 * (a full or partial download) and INSTALLING to PROCESSED. createPackageStates starts the
 * workers: an executor runs the state-notification channel and the upgrade-record reporter, and a
 * separate thread drains the download notifications that notifyDownloadProgress queues.
 * notifyInstallResult handles install results and tracks packages that wait on dependencies in two
 * maps, so it can request them again once those dependencies install. Every state change passes
 * through the channel to the registered callbacks, and a random dominator token stamped on each
 * state makes notifications from before a reset get ignored.
 */
package com.draronex.appcore;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PackageUpgradeRecord;
import com.draronex.dcloud.models.PartialUpdateParameter;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.BigDecimalUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.json.DraronexJson;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.settings.UIPackage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 诊断程序升级管理器。<br/>
 *     Diagnostic program upgrade manager
 */
public class DiagnosticPackageUpdaterManager implements IUpdateStateNotificationListener

	{
	private static final String TAG = "DiagPackUpdManager";


	public static final int ERR_DOWNLOAD_CANCELLED = 1;
	public static final int ERR_DOWNLOAD_FAILED = 2;
	public static final int ERR_INSTALL_CANCELLED = 3;
	public static final int ERR_INSTALL_FAILED = 4;
	public static final int ERR_INSTALL_PENDING = 5;
	public static final int ERR_EXT_BASE = 10;
	/**
	 * Shared formatter for start and end times. SimpleDateFormat is not thread-safe, so every use
	 * below synchronizes on this instance.
	 */
	private SimpleDateFormat format = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Service name stamped on every download this class starts. notifyDownloadProgress drops
	 * notifications with any other name, so the two must match.
	 */
	public static final String DOWNLOAD_SERVICE_NAME = "downloadDiagnosisPackage";


    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    private boolean needRefresh;

	/**
	 * Builds the shared collections and the notification channel but starts no threads. The
	 * workers start later, in createPackageStates, once there are states to process.
	 */
	public DiagnosticPackageUpdaterManager(ApplicationContext applicationContext, String downloadCacheDir)
		{
		this.applicationContext = applicationContext;
		this.downloadCacheDir = downloadCacheDir;
		processNum = new AtomicInteger(0);
		callbacks = new ArrayList<IDiagnosticPackageUpdaterManagerCallback>();
		// Debug environments install packages into the external package root. All other
		// environments install into the internal root.
		if (applicationContext.getEnvironmentBuilder().getEnvironment().isDebug())
			{
			this.installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(applicationContext.getContext());
			}
		else
			{
			this.installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
			}
		this.updateStateNotificationQueueChannel = new UpdateStateNotificationQueueChannel(this, applicationContext);
				// PackageUpgradeRecordRunnable is an inner class whose constructor reads
				// applicationContext, so it must be built after that field is assigned.
				this.packageUpgradeRecordRunnable = new PackageUpgradeRecordRunnable();
		this.i_dependence_them = new ConcurrentHashMap<String, List<String>>();
		this.they_dependence_me = new ConcurrentHashMap<String, List<String>>();
		this.dependenceOperationSync = new Object();

		this.downloadNotifications = new AdvanceQueue<DownloadNotification>();
		this.downloadNotificationSyncroot = new Object();
		this.isBusy = new AtomicBoolean(false);
		// An empty dominator makes addDiagnosisPackages generate a random one on first use.
		this.currentDominator = "";

		this.isClientListening = new AtomicBoolean(false);

		this.lastRemotePackageStatesLock = new Object();
		}

	/**
	 * 检测本地诊断程序是否合法
	 * @see DiagnosticPackageInfo#isLocalPackageValid(DiagnosticPackageInfo)
	 * @param menuNode 目录节点
	 * @return  合法返回 true，否则返回 false。
	 */
	public static boolean isLocalPackageValid(DiagnosticPackageInfo menuNode)
		{
		boolean result = DiagnosticPackageInfo.isLocalPackageValid(menuNode);
		// When the standard check fails, a SchemaV1 package is still accepted if its install path
		// is non-empty and does not contain "Vehicles". Every other failure stays false.
		if (!result)
			{
			if (menuNode != null && !TextUtils.isEmpty(menuNode.getInstallPath()))
				{
				if (menuNode.getSchema().equals("SchemaV1"))
					{
					if (menuNode.getInstallPath().indexOf("Vehicles") < 0)
						{
						result = true;
						}

					}
				}
			}
		return result;
		}


    /**
     * 当前诊断升级是否工作中
     * @return 工作中返回 true,否则返回 false。
     */
    public boolean isWorking()
		{
		//1、先检测语言是否有变化..2、再判断工作状态
		String preCulture=this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getPreCulture();
		// Reports not working when no previous culture is recorded, or when it differs from the
		// current culture. A language switch therefore makes the manager look idle even if the
		// working flag is still set.
		if(TextUtils.isEmpty(preCulture))
			{
				return false;
			}
		else {
			 if(!TextUtils.equals(preCulture,applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture()))
			 {
				 return false;//语言有变化。
			 }
			 else {
				 return working.get();
			 }
		   }
		}

	/**
	 * 获取远程诊断包状态列表.
	 *
	 * @return 远程诊断包状态列表
     */
    public List<RemotePackageState> getRemotePackageStates()
		{
		// Builds a new list but changes the stored state objects themselves. A processed,
		// error-free state is offered again as READY only when the remote version is newer, or
		// when the installed version is not numeric. Such states are left out when the package is
		// not installed locally. Every other state is returned, with error 30002 cleared to 0.
		List<RemotePackageState> result = new ArrayList<>();
		if (this.remotePackageStates != null && remotePackageStates.size()>0)
			{
			for (RemotePackageState state : this.remotePackageStates.values())
				{
				if (state.errorCode == 0 && state.state == DiagnosticPackageUpdaterManager.RemotePackageState.PROCESSED)
					{
					if (state.errorCode == 0 && state.state == DiagnosticPackageUpdaterManager.RemotePackageState.PROCESSED)
					   {
						String cul = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
               				.getCulture();
						IPackageCache cache =
                				PackageCacheFactory.buildFilePackageCacheEx(cul, ContextHolder.getContext());
        				DiagnosticPackageInfo localPackage = cache.filterByCulture(cul, state.getRemotePackage().CodeNo);
						if(localPackage!=null)
							{
							String localVersion=localPackage.getVersionName();
							// A leading "V" is removed from both sides before comparing, e.g.
							// local "V2.10" and remote "V2.15" are compared as "2.10" and "2.15".
							// A result of 1 from numericVersionCompare(remote, local) offers the
							// package again.
							if(localVersion.startsWith("V"))
								{localVersion=localVersion.substring(1);}
							String remoVersion=state.getRemotePackage().Version;
							if(remoVersion.startsWith("V"))
								{remoVersion=remoVersion.substring(1);}
							if(BigDecimalUtils.isNumber(localVersion))
								{
								if(MiscUtils.numericVersionCompare(remoVersion,localVersion)==1)
									{
									state.setErrorCode(0);
									state.setState(DiagnosticPackageUpdaterManager.RemotePackageState.READY);
									result.add(state);

									}
								}
							else
								{
								state.setErrorCode(0);
								state.setState(DiagnosticPackageUpdaterManager.RemotePackageState.READY);
								result.add(state);

								}
							}
					    }
					 
					}
				else
					{
					if (state.getErrorCode() == 30002)
						{
						state.setErrorCode(0);
						}
					result.add(state);
					}
				}
			}

		return result;
		}

	/**
	 * Returns the live map, not a snapshot. It is null before states exist and after clearState,
	 * and callers see every later change.
	 */
	public Map<String, RemotePackageState> getAllRemotePackageStates()
		{
		return this.remotePackageStates;
		}

	/**
	 * 下载并安装所有最新的诊断包.
     */
    public void downloadAndInstallAll()
		{
		// Visits every state whatever its current state. Each call decides for itself whether to
		// check space, request a partial package, download, install or skip.
		UMengHelper.onEvent(UMengEvent.UpdateAll);
		if (this.remotePackageStates != null)
			{
			if (remotePackageStates.size() != 0)
				{

				for (RemotePackageState state : this.remotePackageStates.values())
					{
					downloadAndInstall(state);


					// Integer arithmetic: 3 * 1000 / 1500 evaluates to 2, which is the value
					// passed to MiscUtils.sleep between packages.
					MiscUtils.sleep(3 * 1000 / 1500);
					}
				}
			}
		}

	/**
	 * 下载并安装指定的诊断包.
	 *
	 * @param packageCode 诊断包编码
     */
    public void downloadAndInstall(String packageCode)
		{
		// Does nothing when no states exist or the code is empty.
		if ((this.remotePackageStates != null && remotePackageStates.size() != 0) && !TextUtils.isEmpty(packageCode))
			{
			RemotePackageState state = this.remotePackageStates.get(packageCode);
			// An unknown code gets a synthetic state with error 30104 and only the package code
			// filled in. It is sent straight to the callbacks, not through the queued channel, so
			// it is delivered even while the channel is closed.
			if (state == null)
			   {
				 RemotePackageState state1=new RemotePackageState();
				 state1.setErrorCode(30104);
				 LocalPackageCache cache = this.applicationContext.getLocalPackageCache();
				 DiagnosticPackageMenuNode root = cache.getCacheObject();
				 UpdateSoftWithSecurity remotePackage=new UpdateSoftWithSecurity();
				 remotePackage.CodeNo=packageCode;
				 state1.setRemotePackage(remotePackage);
				 onUpdateStateNotification(state1);
			   }
			   else
			      {
				// After the package itself is requested, each dependency listed by the locally
				// installed copy is also requested if it has a remote state. It must also be
				// either missing locally or installed with a version string different from the
				// remote one.
				downloadAndInstall(state);
				LocalPackageCache cache = this.applicationContext.getLocalPackageCache();
				DiagnosticPackageMenuNode root = cache.getCacheObject();
				DiagnosticPackageInfo info = DiagnosticPackageMenuNode.findDiagnosticPackage(root, state.remotePackage.CodeNo);
				if (info != null)
					{
					String[] depences = info.getDependencies();
					if (depences != null)
						{
						for (String dep : depences)
							{
							//顺带检测依赖项目
							DiagnosticPackageInfo info1 = DiagnosticPackageMenuNode.findDiagnosticPackage(root, dep);
							RemotePackageState state2 = this.remotePackageStates.get(dep);
							if (state2 != null && (info1 == null || !info1.getVersionName().equals(state2.getRemotePackage().Version)))
								{
								downloadAndInstall(state2);
								}
							}

						}
					}
				  }
			}

		}

	/**
	 * Asks the download service to cancel every task matched by the given code and returns the
	 * service's answer.
	 */
	public boolean downloadCancel(String packageCode)
		{
		return applicationContext.getDownloadService().cancelAll(packageCode);
		}


	/**
	 * 下载并安装指定的诊断包.
	 *
	 * @param remotePackage 远程诊断包状态实体类
     */
    public void downloadAndInstall(RemotePackageState remotePackage)
		{
		// The space check applies only to READY states. Under 50 MB free in the cache directory
		// sets error 10154, keeps the state READY with progress 0, queues a notification and
		// stops. A result of -1 from the space query skips the check.
		if (remotePackage.getState() == RemotePackageState.READY)
			{
			long ava = FileUtils.queryStorageAvailableSpace(downloadCacheDir);
			if (ava != -1)
				{
				if (FileUtils.ConvertSize(ava, FileUtils.FileUnits.MB) < 50)
					{
					remotePackage.setState(RemotePackageState.READY);
					remotePackage.setProgress(0);
					remotePackage.setErrorCode(10154);
					triggerStateChangeCallbacks(remotePackage);
					return;
					}
				}

			}
		
		String cul = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
                .getCulture();
        IPackageCache cache =
                PackageCacheFactory.buildFilePackageCacheEx(cul, ContextHolder.getContext());
        DiagnosticPackageInfo localPackage = cache.filterByCulture(cul, remotePackage.getRemotePackage().CodeNo);
		// A partial update is possible only when the installed version, minus a leading "V", is in
		// the remote IncVersions list (ignoring case). For example, installed "V3.01" matches an
		// entry "3.01".
		boolean isContain=false;
		String localVersion="";
		String[] incVersion=remotePackage.remotePackage.IncVersions;
		if(localPackage!=null)
		 {
			localVersion=localPackage.getVersionName();
			if(!TextUtils.isEmpty(localVersion)&& localVersion.startsWith("V"))
		     {localVersion=localVersion.substring(1);}
		     if(ArrayUtil.containsIgnoreCase(incVersion, localVersion))
		 {isContain=true;}
		 }
		
		if(localPackage!=null&&isContain)
		{
		// On the partial path, a package already downloading or installing is left alone. The full
		// path filters by state in normalDownloadRemotePackage instead.
		if (remotePackage.getState() == RemotePackageState.DOWNLOADING || remotePackage.getState() == RemotePackageState.INSTALLING)
			{
			return;
			}
		// The request body is a JSON object with one key, ParamList, holding one parameter:
		// package code, language, installed version and target version. getRequestParameterString
		// wraps it before the service call.
		PartialUpdateParameter partialUpdateParameter=new PartialUpdateParameter();
		partialUpdateParameter.packageCode=remotePackage.remotePackage.CodeNo;
		partialUpdateParameter.languageCode=remotePackage.remotePackage.LanguageCode;
		partialUpdateParameter.originVersion=localVersion;
		partialUpdateParameter.destVersion=remotePackage.getRemotePackage().Version;
		List<PartialUpdateParameter> listparam=new ArrayList<>();
		listparam.add(partialUpdateParameter);
		Map<String, List<PartialUpdateParameter>> map = new HashMap<>();
		map.put("ParamList", listparam);
		String para = JSON.toJSONString(map);
		 NetPadCloudUpgradeService serv =
                new NetPadCloudUpgradeService(this.applicationContext.getEnvironmentBuilder().getEnvironment()
                        .getSettings().getModelProfile().getCloudUpgradeServiceUri());
		 para = NetPadCloudUpgradeService.getRequestParameterString(para);
		 OperatingResult<List<PartialUpdateResult>> result = serv.getPartialPackage(para);
		 // A null, failed or empty partial-package reply falls back to a full download. This path
		 // sets DOWNLOADING for any state not already downloading or installing.
		 if(result!=null&&result.ErrorCode==0&&result.Result.size()>0)
		   {
			remotePackage.setState(RemotePackageState.DOWNLOADING);
			toDownloadPartialpackage(result, remotePackage);
		   }
		 else
		   {
        	normalDownloadRemotePackage(remotePackage);
		    }
		}
		else
		{
		normalDownloadRemotePackage(remotePackage);
		}
		}

	//下载基础包（非增量）
	private void normalDownloadRemotePackage(RemotePackageState remotePackage)
		{
		// A file already at the expected path, and not removed by existsLocalFile, is installed
		// straight away without downloading. Otherwise a download starts only from READY or
		// WAIT_DEPENDENCE.
		if(remotePackage!=null)
		{
		if (!existsLocalFile(getPackagePath(remotePackage)))
			{
			if (remotePackage.getState() == RemotePackageState.READY || remotePackage.getState() == RemotePackageState
                .WAIT_DEPENDENCE)
				{
				downloadRemotePackage(remotePackage);
				}
			}
		else
			{
			remotePackage.setState(RemotePackageState.INSTALLING);
			triggerStateChangeCallbacks(remotePackage);
			installRemotePackage(remotePackage);
			}
			}
	}
	//下载增量包
	private void toDownloadPartialpackage(OperatingResult<List<PartialUpdateResult>> result,RemotePackageState remotePackage)
		{
		// Only the first partial result is used. Its name is joined to its URL with exactly one
		// separator: base "root" and name "f" give "root/f", and base "root/" gives the same.
		String fileName = result.Result.get(0).getName();
		String url = result.Result.get(0).getUrl();

		if (url.endsWith("/"))
			{
			url += fileName;
			}
		else
			{
			url += "/" + fileName;
			}
		DownloadParameter p = new DownloadParameter();
		p.setServiceName(DOWNLOAD_SERVICE_NAME);
		p.setUrls(new String[]{url});
		p.setTargetDir(downloadCacheDir);
		p.setShowProgress(true);
		// The MD5 and the version pair travel with the download. The matching notification later
		// brings back the partial flag and target path for processDownloadNotification to record.
		p.setMd5s(new String[]{result.Result.get(0).getmD5()});
		p.setOriginVersion(result.Result.get(0).getOriginVersion());
		p.setDestVersion(result.Result.get(0).getDestVersion());
		p.setPartialUpdate(true);
		// Using the package code as user state lets processDownloadNotification look the state up
		// by key instead of by URL.
		p.setUserState(remotePackage.remotePackage.CodeNo);
		FileUtils.createDir(p.getTargetDir());
		applicationContext.getDownloadService().download(p);
		}

	/**
	 * 停止安装调度器
     */
    public void stopSchedule()
		{
		// Clearing isBusy ends the drain thread's loop. Closing the channel lets its run loop
		// empty what is queued and exit. clearState then drops the state map and the last remote
		// list.
		isBusy.set(false);
		updateStateNotificationQueueChannel.close();
		clearState();
		}

	/**
	 * 界面可见的时候调用。在初始化诊断主界面时调用。
     */
    public void careUpgradeState()
		{
		// Sets the flag the channel reads when the UI supports conditional pushes. Batches are
		// then pushed only while this flag is true.
		if (isClientListening.get())
			return;
		isClientListening.set(true);
		}

	/**
	 * 界面不可见的时候调用。退出诊断主界面时调用
     */
    public void donotCareUpgradeState()
		{
		if (!isClientListening.get())
			return;
		isClientListening.set(false);
		}
	
	/**
	 * 重置诊断升级管理器
	 * @param cultureChanged  语言是否改变
     */
    public void reset(boolean cultureChanged)
		{
		// A culture change cancels pending downloads and replaces the dominator. Late
		// notifications for states of the old culture then fail the dominator check and are
		// ignored.
		if (cultureChanged)
			{
			cancelCurrentDownloadTasks();
			changeDominator();

			}
		// Stops the schedule and clears state even when the culture is unchanged.
		whenProcessCompleted();
		synchronized (lastRemotePackageStatesLock)
			{
			if (this.lastRemotePackageStates != null)
				{
				lastRemotePackageStates.clear();
				lastRemotePackageStates = null;
				}
			}


		// The remote list is fetched again only after a culture change. Otherwise new packages
		// must come from the caller.
		if(cultureChanged)
		{
		  pullRemoteUpdateList();
		}
		
		}

	/**
	 * 取消当前下载任务
     */
    private void cancelCurrentDownloadTasks()
		{
		downloadCancel("cancel_invoke_id");
		}
	
	/**
	 * 将诊断程序加入列表进行升级处理
	 * @param packageCode  诊断程序代号
     */
    public void addPackageToUpgradeCache(String packageCode)
		{
		// Accepts only codes present in the last remote list, and uses the first matching entry.
		if(TextUtils.isEmpty(packageCode))
		  {
			return;
		  }
		if(this.lastRemotePackages == null || this.lastRemotePackages.size() == 0)
		  {
			 return;
		  }
		else {
			UpdateSoftWithSecurity updateSoftWithSecurity = null;
			for (int i=0;i<this.lastRemotePackages.size();i++)
			   {
				if (this.lastRemotePackages.get(i) != null  &&  this.lastRemotePackages.get(i).CodeNo.equals(packageCode))
				  {
					updateSoftWithSecurity = this.lastRemotePackages.get(i);
					break;
				  }
			   }
			   if(updateSoftWithSecurity == null)
			     {
				  //最新固件包信息列表中没有此诊断包信息
				return;
			     }
			 RemotePackageState packageState =findRemotePackageState(packageCode);
			 if (packageState!=null)
			     {
				// An existing state is never replaced. A processed one is reset to READY with
				// progress, error code and text cleared. A state in any other stage is left as it
				// is.
				if(packageState.getState() ==RemotePackageState.PROCESSED)
				{
				//加入缓存时，改选UI已经进行完处理。再次加入需求，重置改包状态。
				packageState.setState(RemotePackageState.READY);
				packageState.setProgress(0);
				packageState.setErrorText("");
				packageState.setErrorCode(0);
				}
				return;
				
			     }
			// A new state takes the current map size as its index and the current dominator as its
			// own, e.g. with 4 states tracked it gets index 4.
			if (remotePackageStates==null)
			   {
				remotePackageStates=new HashMap<String, RemotePackageState>();
			   }
			RemotePackageState packageState1=RemotePackageState.createAndInitFromRemotePackage(remotePackageStates.size(), updateSoftWithSecurity, currentDominator);
			remotePackageStates.put(packageState1.getRemotePackage().CodeNo, packageState1);
		}

		}

	/**
	 * 获取状态改变监听
	 *
	 * @return 状态改变监听
     */
    public List<IDiagnosticPackageUpdaterManagerCallback> getCallbacks()
		{
		return callbacks;
		}

	/**
	 * 添加状态改变监听
	 * @param callback 状态改变监听
     */
    public void addStateListener(IDiagnosticPackageUpdaterManagerCallback callback)
		{
		// Null and duplicate listeners are ignored. The lock on the list is shared with
		// copyCallbacks.
		synchronized (callbacks)
			{
			if (callback == null || callbacks.contains(callback))
				return;
			callbacks.add(callback);
			}
		}

	/**
	 * 移除状态改变监听
	 * @param callback 状态改变监听
     */
    public void removeStateListener(IDiagnosticPackageUpdaterManagerCallback callback)
		{
		synchronized (callbacks)
			{
			if (callback == null)
				return;
			callbacks.remove(callback);
			}
		}

	/**
	 * Notifications go to a copy taken under the lock, so a listener can add or remove listeners
	 * during a notification without disturbing the loop.
	 */
	private List<IDiagnosticPackageUpdaterManagerCallback> copyCallbacks()
		{
		synchronized (callbacks)
			{
			return new ArrayList<IDiagnosticPackageUpdaterManagerCallback>(callbacks);
			}
		}

	/**
	 * State changes never reach callbacks directly. The channel drops them while it is not
	 * running, and also drops a state object already waiting in its queue.
	 */
	private void triggerStateChangeCallbacks(RemotePackageState state)
		{
		this.updateStateNotificationQueueChannel.enqueue(state);
		}

	/**
	 * List-prepared events are delivered on the caller's thread. An exception from one callback is
	 * swallowed so the remaining callbacks still run.
	 */
	private void triggerStateListPreparedCallbacks(List<RemotePackageState> states)
		{
		for (IDiagnosticPackageUpdaterManagerCallback callback : copyCallbacks())
			{
			try
				{
				callback.updaterStateListPrepared(states);
				}
			catch (Exception ex)
				{
				}

			}
		}

	/**
	 * Called by the channel for single pushes. downloadAndInstall(String) also calls it directly
	 * for unknown codes.
	 */
	@Override
	public void onUpdateStateNotification(RemotePackageState message)
		{
		for (IDiagnosticPackageUpdaterManagerCallback callback : copyCallbacks())
			{
			try
				{
				callback.updaterStateChange(message);
				}
			catch (Exception e)
				{
				}
			}
		}

	/**
	 * Called by the channel for batch pushes. The list is the channel's own batch and is cleared
	 * right after this returns, so a callback must copy it to keep it.
	 */
	@Override
	public void onUpdateStatesNotification(List<RemotePackageState> messages)
		{
		for (IDiagnosticPackageUpdaterManagerCallback callback : copyCallbacks())
			{
			try
				{
				callback.updaterBatchStateChange(messages);
				}
			catch (Exception e)
				{
				}
			}
		}


	private boolean checkLanguage(List<UpdateSoftWithSecurity> remotePackages)
		{
		// Returns true when either side is empty. Otherwise it compares the language of the first
		// state that map iteration yields with that of the first remote package, so one sample
		// stands for the whole list.
		if(this.remotePackageStates==null || remotePackageStates.values() == null || remotePackageStates.values().size() == 0)  return true;
		if(remotePackages==null||remotePackages.size()==0)  return true;
		for(RemotePackageState remotePackageState : remotePackageStates.values())
		  {
			return remotePackageState.getRemotePackage().LanguageCode.equals(remotePackages.get(0).LanguageCode);
		  }

		return true;
		}

	/**
	 * 添加诊断包到升级管理器中
	 * @param remotePackages 远程诊断包列表
     */
    public void addDiagnosisPackages(List<UpdateSoftWithSecurity> remotePackages)
		{

		if (TextUtils.isEmpty(currentDominator))
			changeDominator();
		
		List<RemotePackageState> list = new ArrayList<>();
		// By Java precedence this reads as (list non-empty and not working) or language mismatch.
		// Either case rebuilds the states from the new list.
		if (!(remotePackages == null || remotePackages.size() == 0) && !this.working.get() || !checkLanguage(remotePackages))
			{
			createPackageStates(remotePackages, list);
			return;
			}
		if (this.remotePackageStates != null)
			{
			// While working in the same language, states are rebuilt only when the count differs.
			// An equal count sends the existing states again unchanged.
			if (remotePackageStates != null && remotePackages != null && remotePackageStates.size() != remotePackages.size())
				{
				createPackageStates(remotePackages, list);
				}
			else
				{
				list.addAll(this.remotePackageStates.values());
				triggerStateListPreparedCallbacks(list);
				list.clear();
				}

			}
		else
			createPackageStates(remotePackages, list);

		}
	
	private void createPackageStates(List<UpdateSoftWithSecurity> remotePackages, List<RemotePackageState> list)
		{
		// Makes sure the completed-states map exists before completeRemotePackageProcess writes to
		// it.
		synchronized (lastRemotePackageStatesLock)
			{
			if (lastRemotePackageStates == null)
				{
				lastRemotePackageStates = new HashMap<String, RemotePackageState>();
				}
			}

		if (this.lastRemotePackages != null)
			{
			this.lastRemotePackages.clear();
			}
		// A null list is replaced by an empty one. It filters to nothing and ends in the no-work
		// branch below.
		if (remotePackages == null)
			{
			Log.e(TAG,">>>>>>>>>>Request to an empty list(remotePackages)");
			remotePackages = new ArrayList<UpdateSoftWithSecurity>();
			}

			 this.lastRemotePackages=remotePackages;
			// Only packages missing locally or older than the remote version become states. The
			// full list stays in lastRemotePackages for addPackageToUpgradeCache.
			List<UpdateSoftWithSecurity> packages = filterRemotePackages(remotePackages);
			if (!ArrayUtil.isArrayNullOrEmpty(packages))
				{
				// The completion counter restarts with each new set of states.
				this.processNum.set(0);
				Map<String, RemotePackageState> allstates = RemotePackageState.createAndInitFromRemotePackages(packages,
						currentDominator);
				// A state for a code already tracked keeps its state, progress, error,
				// partial-download fields, index, origin version and times. A refreshed list
				// therefore does not restart work in progress.
				if (!ArrayUtil.isMapNullOrEmpty(remotePackageStates) && !ArrayUtil.isMapNullOrEmpty(allstates))
					{
					for (Map.Entry<String, RemotePackageState> entry : allstates.entrySet())
						{
						RemotePackageState value = entry.getValue();
						if (remotePackageStates.containsKey(value.remotePackage.CodeNo))
							{
							RemotePackageState local_state = remotePackageStates.get(value.remotePackage.CodeNo);
							value.state = local_state.state;
							value.progress = local_state.progress;
							value.errorCode = local_state.errorCode;
							value.partialUpdate=local_state.partialUpdate;  //是否增量包
							value.partialFilePath=local_state.partialFilePath; //增量包local文件路径
							value.partialUrl=local_state.partialUrl;  //增量包下载URL
							value.errorText = local_state.errorText;
							value.index = local_state.index;
							value.originVersion=local_state.originVersion;  //保存下载原始包版本号
							value.startTime=local_state.startTime;   //保存开始下载时系统时间
							value.endTime=local_state.endTime;    //保存下载结束时系统时间
							
							}

						}
					}

				this.remotePackageStates = allstates;
				list.addAll(allstates.values());
				triggerStateListPreparedCallbacks(list);
				}
			else
				{
				// When nothing needs upgrading, the existing states (or an empty list) are
				// reported and no worker is started.
				if (this.remotePackageStates != null)
					{
					list.addAll(this.remotePackageStates.values());
					}
				triggerStateListPreparedCallbacks(list);
				return;
				}
			
		
		// Starting work: the executor is created once, with 5 threads, a 100-slot queue and
		// caller-runs rejection. Submitting the channel again does no harm, because its run
		// returns at once while it is already running.
		if (this.remotePackageStates != null && this.remotePackageStates.size() > 0)
			{
			//检测是否需要处理升级信息
			working.set(true);
			if (eventExecutors == null)
				{
				eventExecutors = new ThreadPoolExecutor(5, 5, 5000, TimeUnit.MICROSECONDS,
						new LinkedBlockingDeque<Runnable>(100), new ThreadPoolExecutor.CallerRunsPolicy());
				}
			eventExecutors.submit(updateStateNotificationQueueChannel);
			// The flag is set before submission so that a later call does not submit the record
			// reporter a second time.
			if(packageUpgradeRecordRunnable.isRuning==false)
			{	
                packageUpgradeRecordRunnable.isRuning = true;
                eventExecutors.submit(packageUpgradeRecordRunnable);
			}
			// Starts the notification-drain thread unless one is already marked busy.
			processDownloadNotificationIfNecessary();
			// All states are downloaded and installed automatically only when the user profile
			// enables it.
			if (applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
                    .isAutoDownloadAndInstallAvailableNewPackages())
				{
				downloadAndInstallAll();
				}
			}

		}


		/**
		 * 处理下载包通知
		 * @param downloadNotification 下载包通知类
		 *
		 */
	    public void notifyDownloadProgress(DownloadNotification downloadNotification)
			{
			// Accepts only notifications that have a URL and this manager's service name. START
			// notifications are dropped, so only later stages reach the drain thread.
			if (downloadNotification!=null &&!TextUtils.isEmpty(downloadNotification.getUrl()))
				{
			  if(DOWNLOAD_SERVICE_NAME.equals(downloadNotification.getServiceName()))
			  {
				if(downloadNotification.getState().equals("START"))
				{ return; }
				synchronized (downloadNotificationSyncroot)
					{
					this.downloadNotifications.enqueue(downloadNotification);
					}
				}	
				}
			}
		
		/**
		 * 处理安装包通知
		 * @param packageCode 诊断包编码
		 * @param filePath 诊断包文件名
		 * @param partialUpdate 是否为分段升级
		 * @param succeeded 安装是否成功
		 * @param errorCode 错误原因
		 * @param errorText 错误内容
		 */
	    public boolean notifyInstallResult(String packageCode, String filePath, boolean partialUpdate,boolean succeeded, int errorCode, String errorText)
	   {
			 // An empty code falls back to matching the state by the file name of filePath.
			 // Returns false when no state matches or the state belongs to an older dominator, and
			 // true once the result is applied.
			 RemotePackageState state = null;
			if(TextUtils.isEmpty(packageCode))
			{
			  state=findRemotePackageStateByFileName(new File(filePath).getName());
			  
			 }
			 else
			 {
				 state=findRemotePackageState(packageCode);
			   }
			 
			  if(state==null)return false;
			   //安装成功
			  if(succeeded)
			      {
					// A successful install is recorded in the local package cache before the
					// dominator check, so even a stale state updates the cache.
					applicationContext.getLocalPackageCache().packageInstalled(state.remotePackage.CodeNo);
			      }
			   if(!state.getDominator().equals(currentDominator))
			     {
				   return false;
			     }
	    	   // The end time is set only once, so later results for the same state keep the first
	    	   // stamp.
	    	   if(TextUtils.isEmpty(state.getEndTime()))
		            {
		             synchronized (format) { state.setEndTime(format.format(new Date())); } //保存下载结束时系统时间
		   		    }

		   String package_Code=state.getRemotePackage().CodeNo;
			 if(!succeeded)//安装失败
			      {
					// Error code 1 with a JSON array of codes in errorText means missing
					// dependencies, e.g. ["B","C"]. The state waits, both trace maps are updated,
					// and B and C are requested. Only the first dependency is stored on the state.
					if(errorCode==1 && !TextUtils.isEmpty(errorText))
					{
						state.state=RemotePackageState.WAIT_DEPENDENCE;
						List<String> dependencies = JSON.parseArray(errorText, String.class);
						if(dependencies!=null && dependencies.size()>0)
						{
							state.setDependencies(dependencies.get(0)); //可能存在多个依赖项，如果遇到下载安装失败的诊断包，需要单独判断。
						}
						
						// i_dependence_them maps this package to the packages it needs, and
						// they_dependence_me maps each needed package back to its dependents. Both
						// are updated under one lock so the success path sees a matching pair.
						synchronized (dependenceOperationSync)
							{
							addToTraceList(i_dependence_them, package_Code, dependencies);
							for (String de : dependencies)
							   {
								addToTraceList(they_dependence_me, de, package_Code);
							   }
							}
						//到这里，优先处理存在依赖项的诊断程序
						for (String de : dependencies)
							   {
						        downloadAndInstall(de);
							   }
						 errorText = "dependencies not ready";
						 // 10152 is not in the processed list of completeRemotePackageProcess. The
						 // state therefore stays WAIT_DEPENDENCE, is not counted, and is requested
						 // again by the success path of its dependencies.
						 state.setErrorCode(10152);
					}
					else
					{
					 // Any other failure marks this package 10153. Every package recorded as
					 // waiting on it also gets 10153 and is completed.
					 state.setErrorCode(10153);
					//失败后处理依赖诊断包,依赖的安装项目失败了，依赖它的安装也要停止
                    synchronized (dependenceOperationSync)
						{
						if (they_dependence_me.containsKey(package_Code))
							{
							List<String> lst = they_dependence_me.get(package_Code);
							if (lst != null && lst.size() > 0)
								{

								for (String dep : lst)
									{
									RemotePackageState state2 = findRemotePackageState(dep);
									if (state2 == null)
										continue;
									state2.setErrorCode(10153);
									state2.setErrorText("one or more alias packages install failed.");

									completeRemotePackageProcess(state2);
									}
								}
							}

						}
					}
					state.setErrorText(errorText);
			      }
			   else
			     {
				  // Each dependent waiting on this package loses it from its needs list. A
				  // dependent whose list is or becomes empty is removed and requested again after
				  // the lock. E.g. A waits on B and C: B succeeding leaves A needing C, and C
				  // succeeding then requests A.
				  List<String> sourceList = new ArrayList<>();

				  synchronized (dependenceOperationSync)
					{
					if(they_dependence_me.containsKey(package_Code))
					    {
						  List<String> maplist= they_dependence_me.get(package_Code);
						  if(maplist!=null && maplist.size()>0)
							{
							   for(String packagedpence : maplist)
								  {
                                   List<String> list=i_dependence_them.get(packagedpence);
								   if(list==null || list.size()==0)
								    {
                                      i_dependence_them.remove(packagedpence);
									  sourceList.add(packagedpence);
								    }
								   else
									{
                                     list.remove(package_Code);
									 if(list.size()==0)
										{
                                           i_dependence_them.remove(packagedpence);
				   	                       sourceList.add(packagedpence);
										}
									}


								  }

							  }
						they_dependence_me.remove(package_Code);
					    }
					
					}
					
				  if(sourceList.size()>0)
					{
					   for (String de : sourceList)
							{
							 downloadAndInstall(de);
							}
					}
				  sourceList.clear();
					
				  state.setErrorCode(0);
				  state.setErrorText("");
			      }
			   // Every applied result, success or failure, is completed and queued for
			   // upgrade-record reporting.
			   completeRemotePackageProcess(state);
			   packageUpgradeRecordRunnable.addState(state);//上报升级记录
			   return true;
				
		}

        /**
         * 处理卸载包通知
         * @param packageCode 诊断包编码
         */
		public void notifyUninstallResult(String packageCode) {
			// Only forgets the package in the completed-states map. The current state map is not
			// touched.
			synchronized (lastRemotePackageStatesLock) {
				try {
					if(lastRemotePackageStates!=null){
						lastRemotePackageStates.remove(packageCode);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}


		private void processDownloadNotificationIfNecessary()
			{
			// The busy flag keeps a second drain thread from starting. stopSchedule clears it,
			// which ends the running thread.
			if(this.isBusy.get()) return;
			isBusy.set(true);
			DownloadNotificationRunnable runnable= new DownloadNotificationRunnable(this);
			Thread downnotify= new Thread(runnable);
			downnotify.start();
			}

		
		private void processDownloadNotification(DownloadNotification notification)
			{
			RemotePackageState state = null;
			// With a package code in the user state, the code is the lookup key. Without it, the
			// state is found by comparing the URL with FilePath + FileName.
			if (TextUtils.isEmpty(notification.getUserState()))
				{
				state = findRemotePackageStateByUrl(notification.getUrl());
				}

			
				else
				{
				if(this.remotePackageStates!=null)
				   state =this.remotePackageStates.get(notification.getUserState());
				}
			// Only states in DOWNLOADING are updated. Notifications for any other state are
			// ignored.
			if (state != null && state.getState() == RemotePackageState.DOWNLOADING)
				{

       	        // The partial-download fields are recorded before the dominator check, so
       	        // getPackagePath can later find the downloaded file.
       	        state.partialUpdate=notification.isPartialUpdate();
				if(state.partialUpdate)
				{
                 state.setPartialUrl(notification.getUrl());
                 state.setPartialFilePath(notification.getTargetPath()); 
				}
       	   

				if(!state.getDominator().equals(currentDominator))
				     return;
				if(TextUtils.isEmpty(state.getStartTime()))
				 {
		          synchronized (format) { state.setStartTime(format.format(new Date())); } //保存开始下载时系统时间
				 }
				if (!notification.isCanceled() && !notification.isHasError())
					{
					// PROGRESS updates the percentage and queues a notification. FINISH is ignored
					// here, and END triggers the install.
					if (notification.getState().equals("PROGRESS"))
						{
						state.setProgress(notification.getProgress());
						triggerStateChangeCallbacks(state);
						}
					else if (notification.getState().equals("FINISH"))
						{
						//为安装包完全下载完成的通知,只是表示安装程序已经存在设备存储中
						}
					else if (notification.getState().equals("END"))
						{
						//重试3次
						for (int retry = 3; retry > 0; retry--)
							{
							// The target file is checked up to 3 times, 100 ms apart. The first
							// check that finds it moves the state to INSTALLING at 100 and starts
							// the install. If all three checks miss, the state stays DOWNLOADING.
							if (new File(notification.getTargetPath()).exists())
								{
								Log.d("DiagPackUpdManager","download end for "+notification.getUrl());
								notification.setInstall(true);
								state.setState(RemotePackageState.INSTALLING);
								state.setProgress(100);
								triggerStateChangeCallbacks(state);
								installRemotePackage(state);
								break;
								}
							else
								{
								Log.d("DiagPackUpdManager","file download ok,but not exist."+notification.getTargetPath());
								}
							try
								{
								Thread.sleep(100);
								}
							catch (InterruptedException ignore)
								{
								}
							}


						}
					}
				else
					{
					// A cancelled download gets 10150, which completeRemotePackageProcess treats
					// as processed. Other errors take the download service's code, which leaves
					// the state unchanged unless that code is in the processed list.
					state.setErrorCode(notification.isCanceled() ? 10150 : notification
                            .getErrorCode());
					state.setErrorText
							(notification.getErrorText());
					completeRemotePackageProcess(state);
					Log.d("DiagPackUpdManager","download error for "+notification.getUrl());
					if (!this.applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable())
						{
						//网络暂不可用
						Log.d("DiagPackUpdManager","network invalid,reset UpdaterManager...");
						}
					}
				}

			}
		


	private RemotePackageState findRemotePackageState(String packageCode)
		{
        if(remotePackageStates==null) return null;
		return remotePackageStates.get(packageCode);
		}
	
	private RemotePackageState findRemotePackageStateByFileName(String packageFileName)
		{
		// Linear scan in which the first state whose remote FileName equals the given name wins.
		// An exception during the scan is printed and null is returned.
		if (this.remotePackageStates == null)
			return null;
		RemotePackageState reslut = null;
		try
			{

			for (RemotePackageState state : remotePackageStates.values())
				{
				if (state.getRemotePackage().FileName.equals(packageFileName))
					{
					reslut = state;
					break;
					}
				}


			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		return reslut;
		}


	private RemotePackageState findRemotePackageStateByUrl(String url)
		{
		// Linear scan comparing FilePath + FileName with the notification URL. An exception during
		// the scan is printed and null is returned.
		if (this.remotePackageStates == null)
			return null;
		RemotePackageState reslut = null;
		try
			{

			for (RemotePackageState state : remotePackageStates.values())
				{
				UpdateSoftWithSecurity remote = state.getRemotePackage();
				if ((remote.FilePath + remote.FileName).equals(url))
					{
					reslut = state;
					break;
					}
				}


			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		return reslut;
		}


	private void downloadRemotePackage(RemotePackageState remotePackage)
		{
		// A full download marks the state DOWNLOADING before starting. Its URL is FilePath +
		// FileName with no separator added, unlike the partial path.
		remotePackage.setState(DiagnosticPackageUpdaterManager.RemotePackageState.DOWNLOADING);
		DownloadParameter p = new DownloadParameter();
		p.setServiceName(DOWNLOAD_SERVICE_NAME);
		p.setUrls(new String[]{remotePackage.getRemotePackage().FilePath + remotePackage.getRemotePackage().FileName});
		p.setTargetDir(downloadCacheDir);
		p.setShowProgress(true);
		p.setUserState(remotePackage.remotePackage.CodeNo);
		FileUtils.createDir(p.getTargetDir());
		applicationContext.getDownloadService().download(p);
		
		}

	private void installRemotePackage(final RemotePackageState remotePackage)
		{
		//install Request
		if (remotePackage == null) return;
		// Forces INSTALLING and at least 100 progress, whatever stage the state came from.
		remotePackage.setState(DiagnosticPackageUpdaterManager.RemotePackageState.INSTALLING);
		if (remotePackage.getProgress() < 100)
			{
			remotePackage.setProgress(100);
			}

		// When the DAVM service is available, a package currently running (per the real or dummy
		// service) is refused with 10151 and its state completes. When the service is unavailable
		// the check is skipped and the install proceeds.
		if (this.applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable())
			{

			DiagnosticPackageInfo currentPackage = null;
			if (!this.applicationContext.isUseDummyDavm())
				{
				currentPackage = this.applicationContext.getDavmService().getRunningPackage();
				}
			else
				{
				currentPackage = this.applicationContext.getDavmDummyService().getRunningPackage();
				}
			if (currentPackage != null && currentPackage.getApplicationId().equals(remotePackage.getRemotePackage()
                    .CodeNo))
				{
				remotePackage.setErrorCode(10151);
				remotePackage.setErrorText("diagnosis program is running.");
				completeRemotePackageProcess(remotePackage);
				return;
				}
			}
		else
			{
			Log.d(TAG,"davm service not available for check package running."+remotePackage.getRemotePackage().CodeNo);
			}

		Log.d(TAG,"request to install "+getPackagePath(remotePackage));
		String filePath = getPackagePath(remotePackage);
		// Installs into installRoot with user data built from the state. The outcome arrives later
		// through notifyInstallResult.
		applicationContext.getDiagnosticPackageManager().install(filePath, this.installRoot, false, remotePackage
                .toInstallUserData(remotePackage.partialUpdate));
	
		}


	private boolean existsLocalFile(String filePath)
		{
		boolean result = false;
		// When FileUtils.getFileSize reports below 1, the file is deleted and treated as absent.
		// Otherwise the result is whether the file exists.
		if (FileUtils.getFileSize(filePath, 2) < 1)
			{
			FileUtils.deleteFile(filePath);
			return false;
			}
		result = FileUtils.fileExists(filePath);
		return result;
		}


	private String getPackagePath(RemotePackageState remotePackage)
		{
		// A full download lives in the cache directory under the remote file name with one
		// separator, e.g. "cache" and "A.zip" give "cache/A.zip". A partial download uses the path
		// recorded from its notification.
		if(remotePackage.partialUpdate==false)
		 {
		String result;
		if (this.downloadCacheDir.endsWith("/"))
			{
			result = this.downloadCacheDir + remotePackage.getRemotePackage().FileName;
			}
		else
			{
			result = this.downloadCacheDir + "/" + remotePackage.getRemotePackage().FileName;
			}
		return result;
		}
		 else {
			 return remotePackage.partialFilePath;
		 	}

	}

	private boolean isProcessCompleted()
		{
		// Not complete only while working, with states present and fewer error-free completions
		// than states. E.g. 3 states with processNum 2 is still running; 3 of 3, or working false,
		// counts as complete.
		if ((this.working.get()) && (this.remotePackageStates != null && this.remotePackageStates.size() != 0) && this
                .processNum.get() < this.remotePackageStates.size())return false;

		return true;
		}

	private void whenProcessCompleted()
		{
		// Clears working, then stopSchedule closes the channel and drops both the state map and
		// the last remote list.
		working.set(false);
		stopSchedule();
		}

	private void completeRemotePackageProcess(RemotePackageState remotePackage)
		{

		// A state already PROCESSED is ignored, so it is never counted twice.
		if (remotePackage.getState() == RemotePackageState.PROCESSED)
			{
			return;
			}
		int errCode = remotePackage.getErrorCode();
		// Only error-free completions are counted and stored in the completed-states map. Failures
		// reach PROCESSED below but do not advance the counter.
		if (errCode == 0)
			{
			this.processNum.incrementAndGet(); //未处理，错误，依赖，都属于未正常处理
			synchronized (lastRemotePackageStatesLock)
				{
                try{
				    this.lastRemotePackageStates.put(remotePackage.remotePackage.CodeNo, remotePackage);
					}catch (Exception e)
		  	       {
			       e.printStackTrace();
			       }
				}
			}
		// Codes 0, 10150, 10151, 10153, 30002, 30003 and 30004 end the state as PROCESSED. Any
		// other code, such as 10152 or 10154, leaves the state where it was.
		if (errCode == 0 || errCode == 10153 || errCode == 10150 || errCode == 30002 || errCode == 30003
						|| errCode == 30004 || errCode == 10151)
			{
			remotePackage.setState(RemotePackageState.PROCESSED);
			// The downloaded file is deleted except for 10151, 30002 and 30003. A trailing ".ZIP"
			// is lowered first, so "cache/A.ZIP" becomes "cache/A.zip".
			if (errCode != 10151 && errCode != 30003 && errCode != 30002)
				{
				try
					{
					String filePath = getPackagePath(remotePackage);
					if(filePath.endsWith(".ZIP"))
					 filePath = filePath.replaceFirst("\\.ZIP$", ".zip");
					FileUtils.deleteFile(filePath);
					}
				catch (Exception ex)
					{
					ex.printStackTrace();
					}
				}
			}

		triggerStateChangeCallbacks(remotePackage);

		Log.d(TAG,"processed number :"+this.processNum.get());
		// Once the count reaches the number of states, this same call stops the run and clears the
		// states.
		if (isProcessCompleted())
			{
			Log.d(TAG,"process completed.");
			whenProcessCompleted();
			}
		}



	/**
	 * 过滤远程诊断包
	 * @param remotePackages 远程诊断包列表
	 * @return 需要升级的诊断包列表
     */
    private List<UpdateSoftWithSecurity> filterRemotePackages(List<UpdateSoftWithSecurity> remotePackages)
		{
		// Keeps a remote package when the current culture's local cache has no copy of it, or when
		// isNeedUpgrade finds the installed version older.
		Log.d(TAG,"The cache is empty and local filtering is used");
		List<UpdateSoftWithSecurity> packages =new ArrayList<>();
        String cul = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
                .getCulture();
        IPackageCache cache =
                PackageCacheFactory.buildFilePackageCacheEx(cul, ContextHolder.getContext());
		for (int uuid=0;uuid<remotePackages.size();uuid++)
			{
			DiagnosticPackageInfo localPackage = cache.filterByCulture(cul, remotePackages.get(uuid).CodeNo);                                                                                
			if (localPackage == null)
				{
				packages.add(remotePackages.get(uuid));
				}
			else if (isNeedUpgrade
                    (localPackage.getVersionName().toLowerCase(), remotePackages.get(uuid).Version.toLowerCase()))
				{
				packages.add(remotePackages.get(uuid));
				}
			}
		return packages;
		}

	/**
	 * 检测诊断程序是否需要进行版本升级
	 * When a version update is required, it will return true
	 * @param current 当前版本号.
	 *  -------Current version number
	 * @param latest 需检测的版本号.
	 * ------- Version number to be checked
     * @return 需要进行版本升级时返回 true, 否则返回 false.
	 */
	private boolean isNeedUpgrade(String current, String latest)
		{
		// Defaults to upgrading, also when either version is empty or the comparison throws. A "v"
		// prefix is dropped only when exactly one side has it, e.g. "v2.10" against "2.20"
		// compares "2.10" with "2.20". A result of 0 or more means no upgrade.
		boolean result = true;
		if(TextUtils.isEmpty(current)||TextUtils.isEmpty(latest))
		  {
			return true;
		  }
		if (current.startsWith("v"))
			{
			if (!latest.startsWith("v"))
				{
				current = current.substring(1, current.length());
				}
			}
		else if (latest.startsWith("v"))
			{
			latest = latest.substring(1, latest.length());
			}

		try
			{
			int r = MiscUtils.numericVersionCompare(current, latest);
			if (r >= 0)
				{
				result = false;
				}
			}
		catch (Exception ignore)
			{
            ignore.printStackTrace();
			}

		return result;
		}

	private void addToTraceList(ConcurrentHashMap<String, List<String>> container, String key, List<String> data)
		{
		// An absent or empty entry is replaced by the given list object itself. A non-empty entry
		// gains only the items it lacks, so no duplicates are added.
		if (!container.containsKey(key))
			{
			container.put(key, data);
			}
		else
			{
			List<String> existing = container.get(key);
			if (existing == null || existing.size() == 0)
				{
				container.put(key, data);
				}
			else
				{
				for (String item : data)
					{
					if (!existing.contains(item))
						{
						existing.add(item);
						}
					}
				}
			}
		}

	private void addToTraceList(ConcurrentHashMap<String, List<String>> container, String key, String data)
		{
		// Wraps a single code in a new list so the merge rules above apply.
		List<String> items = new ArrayList<>();
		items.add(data);
		addToTraceList(container, key, items);
		}

	private void changeDominator()
		{
		// A new random token. States created afterwards carry it, and results for states with an
		// older token are ignored.
		currentDominator = UUID.randomUUID().toString();
		}

	/**
	 * 重新拉取远程升级列表（未登录时先登录）
	 */
	private void pullRemoteUpdateList()
		{
		// Needs the network. With a session whose result is set and whose ErrorCode is 0 or less,
		// it checks for new versions; otherwise it starts a login.
		if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable())
			{
			return;
			}
		OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
		if (session != null && session.Result != null && session.ErrorCode <= 0)
			{
			applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
			}
		else
			{
			applicationContext.getSessionManager().login();
			}
		}

	private void clearState()
		{
		if (this.remotePackageStates != null)
			{
			// The map is cleared before being dropped, so anyone holding it from
			// getAllRemotePackageStates also sees it empty.
			this.remotePackageStates.clear();
			this.remotePackageStates = null;
			}
		if (this.lastRemotePackages != null)
			{
			this.lastRemotePackages = null;
			}
		}

    /**
     * 诊断包状态更新管道
     */
    public class UpdateStateNotificationQueueChannel implements Runnable
		{

		/**
		 * Set only while run is active. enqueue refuses states when it is false.
		 */
		private final AtomicBoolean isRunning;
		private final IUpdateStateNotificationListener listener;
		private final ApplicationContext applicationContext;
		private final boolean supportBatchPush;
		private final boolean supportConditionalPush;
		/**
		 * States waiting for delivery. enqueue skips a state object that is already waiting here.
		 */
		private final AdvanceQueue<RemotePackageState> queue;
		/**
		 * States collected for the next batch push. Each state appears at most once and the list
		 * is cleared after every push.
		 */
		private final List<RemotePackageState> batchStates;
		/**
		 * Time of the last batch push, used for the 700 ms spacing.
		 */
		private long lastBatchPushTime;

		public UpdateStateNotificationQueueChannel(IUpdateStateNotificationListener listener, ApplicationContext
                applicationContext)
			{
			this.isRunning = new AtomicBoolean(false);
			this.queue = new AdvanceQueue<>();
			this.listener = listener;
			this.lastBatchPushTime = System.currentTimeMillis();
			this.batchStates = new ArrayList<>();
			this.applicationContext = applicationContext;
			this.supportBatchPush = uiSupportBatchPush();
			this.supportConditionalPush = uiSupportConditionalPush();
			}

		public void close()
			{
			this.isRunning.set(false);

			}

		/**
		 * Returns false when the channel is not running or the state is already queued, so no
		 * notification is queued before the first run starts.
		 */
		public boolean enqueue(RemotePackageState packageState)
			{
			if (!this.isRunning.get())
				{
				return false;
				}
			if (!this.queue.contains(packageState))
				{
				this.queue.enqueue(packageState);
				return true;
				}
			return false;
			}

		@Override
		public void run()
			{
			// Only the first run proceeds while already running. It sets the flag itself, so
			// states enqueued before that point were refused.
			if (!this.isRunning.get() && this.queue != null)
				{
				this.isRunning.set(true);
				AdvanceQueueReader<RemotePackageState> reader = this.queue.getReader();
				// After close, the loop keeps going until the queue is empty, so states already
				// queued are still delivered.
				while (isRunning.get() || !this.queue.isEmpty())
					{
					try
						{
						RemotePackageState state = reader.read();
						if (state != null)
							{
							if (!this.supportBatchPush)
								{
								// A failed, processed state is shown to the listener as READY with
								// progress 0. After delivery its error is cleared too, so the next
								// notification starts from a clean READY.
								boolean needReset = state.isDownloadAndInstallFailed();
								if (listener != null)
									{
									if (needReset)
										{
										//临时修改之后会再次变更
										state.setState(RemotePackageState.READY);
										state.setProgress(0D);
										}

									listener.onUpdateStateNotification(state);
									}
								if (needReset)
									{
									//必须还原初始状态
									state.setState(RemotePackageState.READY);
									state.setErrorCode(0);
									state.setErrorText("");
									state.setProgress(0D);
									}
								}
							else
								{
								if (!this.batchStates.contains(state))
									{
									this.batchStates.add(state);
									}
								pushBatchStatesIfNecessary(false);
								}
							// A short pause after each delivered state. The longer pause below
							// applies when nothing was read.
							MiscUtils.sleep(2);
							}
						else
							{
							if (this.supportBatchPush)
								{
								pushBatchStatesIfNecessary(false);
								}
							MiscUtils.sleep(100);
							}


						}
					catch (Exception e)
						{
						e.printStackTrace();
						}
					}
				// The final flush passes completed, so leftover states go out regardless of the
				// 700 ms spacing.
				if (this.supportBatchPush)
					{
					pushBatchStatesIfNecessary(true);
					}
				this.queue.clear();
				this.isRunning.set(false);
				}
			}

		private void pushBatchStatesIfNecessary(boolean completed)
			{
			long interval = System.currentTimeMillis() - lastBatchPushTime;
			// Flushes when completed is set or 700 ms have passed since the last push. E.g. a
			// state batched 300 ms after a push waits until a read at least 400 ms later.
			if (completed || interval >= 700)
				{
				if (this.batchStates.size() == 0)
					{
					return;
					}
				for (RemotePackageState state : this.batchStates)
					{
					if (state.isDownloadAndInstallFailed())
						{
						//临时修改之后会再次变更
						state.setState(RemotePackageState.READY);
						state.setProgress(0D);
						}
					}
				// With conditional push support, a batch is sent only while a client is listening.
				// It is still cleared and reset afterwards, so states changed while no one
				// listened are not sent again.
				if (this.supportConditionalPush)
					{
					if (isClientListening.get())
						{
						this.listener.onUpdateStatesNotification(this.batchStates);
						}
					}
				else
					{
					this.listener.onUpdateStatesNotification(this.batchStates);
					}
				for (RemotePackageState state : this.batchStates)
					{
					if (state.isDownloadAndInstallFailed())
						{
						//还原初始状态
						state.setState(RemotePackageState.READY);
						state.setErrorCode(0);
						state.setErrorText("");
						state.setProgress(0D);
						}
					}
				this.lastBatchPushTime = System.currentTimeMillis();
				this.batchStates.clear();
				}



			}

		private boolean uiSupportBatchPush()
			{
			UIPackage uIPackage = this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings()
                    .getUIPackage();
			if (uIPackage == null)
				{
				return false;
				}

			// Batch pushing needs a UI package version above 5.54. When no UI package exists,
			// states are pushed one by one.
			return MiscUtils.numericVersionCompare(uIPackage.getVersionName(), "5.54") > 0;
			}




private boolean uiSupportConditionalPush()
	{
	UIPackage uIPackage = this.applicationContext.getEnvironmentBuilder().getEnvironment().getSettings()
            .getUIPackage();
	if (uIPackage == null)
		{
		return false;
		}

	// Conditional pushing needs a UI package version above 5.55. When no UI package exists it is
	// off.
	return MiscUtils.numericVersionCompare(uIPackage.getVersionName(), "5.55") > 0;
	}

}


	/**
	 * Drains download notifications on its own thread and hands each one to
	 * processDownloadNotification in arrival order.
	 */
	private static class DownloadNotificationRunnable implements Runnable
		{
		private final DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager;

		public DownloadNotificationRunnable(DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager)
			{
			this.diagnosticPackageUpdaterManager = diagnosticPackageUpdaterManager;
			}
		@Override
		public void run()
			{
			Log.d("DiagPackUpdManager","start download notification thread "+Thread.currentThread().getId());
			// Polls the shared queue under the same lock notifyDownloadProgress uses. It sleeps
			// briefly between polls and exits once stopSchedule clears isBusy.
			while (this.diagnosticPackageUpdaterManager.isBusy.get())
				{
				DownloadNotification notification = null;
				synchronized (this.diagnosticPackageUpdaterManager.downloadNotificationSyncroot)
					{
					notification = this.diagnosticPackageUpdaterManager.downloadNotifications.dequeue();
					}
				if (notification != null)
					{
					this.diagnosticPackageUpdaterManager.processDownloadNotification(notification);
					}
				MiscUtils.sleep(2);
				}
			Log.d("DiagPackUpdManager","end download notification thread "+Thread.currentThread().getId());
			}
		}


	
	    //升级记录类
	     public class PackageUpgradeRecordRunnable implements Runnable
		  {
			/**
			 * States waiting to be reported. take blocks the reporter thread while the queue is
			 * empty.
			 */
			private LinkedBlockingQueue<RemotePackageState> queue = new LinkedBlockingQueue<>();
			public boolean isRuning;
			private ArrayList<PackageUpgradeRecord> UpgradeRecords = new ArrayList<>();
			private String culture="";
			private NetPadCloudUpgradeService upgradeService = null;
			private IPackageCache cache =null;
			/**
			 * Request body holder, reused and cleared for each state so every request carries
			 * exactly one record.
			 */
			private HashMap<String, ArrayList<PackageUpgradeRecord>> map= new HashMap<>();
		    public PackageUpgradeRecordRunnable()
			{
				culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
							.getCulture();
				String uri = applicationContext.getEnvironmentBuilder()
								.getEnvironment().getSettings().getModelProfile().getCloudUpgradeServiceUri();
				upgradeService = new NetPadCloudUpgradeService(uri);
			}
	
			@Override
			public void run()
			{
				isRuning = true;
				// Loops with no exit condition, blocking on the queue and reporting one upgrade
				// record per completed state.
				while(true)
				{
				      RemotePackageState remotePackageState =null;
					try {
						 remotePackageState =queue.take();
						} catch (InterruptedException e) {
							 e.printStackTrace();
						}
					if(remotePackageState==null)continue;
					
					UpgradeRecords.clear();
					map.clear();
					final PackageUpgradeRecord upgradeRecord = new PackageUpgradeRecord();
					upgradeRecord.PartialUpgrade=remotePackageState.isPartialUpdate()?1:0;
					upgradeRecord.PackageCode =remotePackageState.remotePackage.CodeNo;
					upgradeRecord.LanguageCode=remotePackageState.remotePackage.LanguageCode;
					
					String cu = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
								.getCulture();
					  // The service and cache are rebuilt when no cache exists yet or the stored
					  // culture is empty or differs from the current one.
					  if(cache == null || TextUtils.isEmpty(culture)  || !culture.equals(cu))
					{
					  String uri = applicationContext.getEnvironmentBuilder()
								.getEnvironment().getSettings().getModelProfile().getCloudUpgradeServiceUri();
					  upgradeService = new NetPadCloudUpgradeService(uri);
					  cache =PackageCacheFactory.buildFilePackageCacheEx(cu, ContextHolder.getContext());
					 }
				
					DiagnosticPackageInfo packageInfo=cache.filterByCulture(cu, upgradeRecord.PackageCode);
					// A package not found in the local cache reports the remote version as its
					// origin. Otherwise the installed version is the origin.
					if(packageInfo==null)
					{
						 upgradeRecord.OriginVersion=remotePackageState.remotePackage.Version;
					}
				    else
					{
						upgradeRecord.OriginVersion=packageInfo.getVersionName();
					}
					 	upgradeRecord.DestVersion=remotePackageState.remotePackage.Version;
					 	upgradeRecord.StartTime=remotePackageState.startTime;
						upgradeRecord.EndTime=remotePackageState.endTime;

						//add UpgradeRecord in UpgradeRecords
						UpgradeRecords.add(upgradeRecord);
		
						map.put("UpgradeRecords",UpgradeRecords);
								
						String parameter =JSON.toJSONString(map);
									
						parameter=NetPadCloudUpgradeService.getRequestParameterString(parameter);
					
						OperatingResult result=upgradeService.savePackageUpgradeRecord(parameter);
						// A null or non-zero result is retried up to 5 more times, stopping at the
						// first success. After that the record is dropped.
						if(result==null||result.ErrorCode!=0)
						{
						for(int i=0;i<5;i++)
						  {
		                   result=upgradeService.savePackageUpgradeRecord(parameter);
			              if(result!=null&&result.ErrorCode==0)
			              { break;}
					       }
				     	}
				     }
							   
					}
	
			/**
			 * Called from notifyInstallResult for every applied result. The queue is unbounded, so
			 * the call does not block.
			 */
			public void addState(RemotePackageState remotePackageState)
				{
				  queue.add(remotePackageState);
	
				}
	
			}



	/**
	 * 诊断包状态实体类
     */
    public static class RemotePackageState implements Serializable
		{
		/**
		 * State values kept in a byte. getRemotePackageStates and the channel move processed
		 * states back to READY.
		 */
		public static final byte READY = 0;
		public static final byte DOWNLOADING = 1;
		public static final byte INSTALLING = 2;
		public static final byte PROCESSED = 3;
		public static final byte WAIT_DEPENDENCE = 4;
		private UpdateSoftWithSecurity remotePackage;
		private byte state;
		private double progress;
		private int errorCode;
		private String errorText;
		/**
		 * The dominator is excluded from JSON both ways, so a deserialized state has none.
		 */
		@JSONField(deserialize = false, serialize = false)
		private String dominator;
		private int index;
		private String dependencies;
		private boolean partialUpdate;  //是否增量包
		private String partialFilePath; //增量包local文件路径
		private String partialUrl;  //增量包下载URL
		private String originVersion;  //保存下载原始包版本号
		private String startTime;   //保存开始下载时系统时间
		private String endTime;    //保存下载结束时系统时间

		public String getOriginVersion() {
			return originVersion;
		}

		public void setOriginVersion(String originVersion) {
			this.originVersion = originVersion;
		}

		public String getStartTime() {
			return startTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		public String getPartialUrl() {
			return partialUrl;
		}

		public void setPartialUrl(String partialUrl) {
			this.partialUrl = partialUrl;
		}

		public String getPartialFilePath() {
			return partialFilePath;
		}

		public void setPartialFilePath(String partialFilePath) {
			this.partialFilePath = partialFilePath;
		}
		

		public boolean isPartialUpdate() {
			return partialUpdate;
		}

		public void setPartialUpdate(boolean partialUpdate) {
			this.partialUpdate = partialUpdate;
		}



		public UpdateSoftWithSecurity getRemotePackage()
			{
			return remotePackage;
			}


		public void setRemotePackage(UpdateSoftWithSecurity remotePackage)
			{
			this.remotePackage = remotePackage;
			}


		/**
		 * 当前所处状态
		 *
		 * @return byte 当前所处状态
		 * ——RemotePackageState.READY 等待安装
		 * ——RemotePackageState.DOWNLOADING 下载中
		 * ——RemotePackageState.INSTALLING 安装中
		 * ——RemotePackageState.PROCESSED 处理完毕
		 * ——RemotePackageState.WAIT_DEPENDENCE 等待依赖
		 * Current state
		 * ---- RemotePackageState.READY waiting to install
		 * ---- RemotePackageState.DOWNLOADING downloading
		 * ---- RemotePackageState.INSTALLING installing
		 * ---- RemotePackageState.PROCESSED processed
		 * ---- RemotePackageState.WAIT_DEPENDENCE waiting for dependencies
		 */
		public byte getState()
			{
			return state;
			}


		public void setState(byte state)
			{
			this.state = state;
			}


		/**
		 * 下载安装进度 （0-100）
		 *
		 * @return 下载安装进度
		 * Download Installation Progress
		 */

		public double getProgress()
			{
			return progress;
			}


		public void setProgress(double progress)
			{
			this.progress = progress;
			}


		/**
		 * 错误代码
		 * - 0，正常
		 * 10150，下载取消
		 * 10151，诊断程序运行中
		 * 10152，等待依赖
		 * 10153，安装失败
		 * 10154，存储空间不足
		 * @return 错误代码
		 * The error code
		 */

		public int getErrorCode()
			{
			return errorCode;
			}


		public void setErrorCode(int errorCode)
			{
			this.errorCode = errorCode;
			}


		/**
		 * 错误描述
		 *
		 * @return 错误描述
		 * The error description
		 */

		public String getErrorText()
			{
			return errorText;
			}


		public void setErrorText(String errorText)
			{
			this.errorText = errorText;
			}


		public String getDominator()
			{
			return dominator;
			}


		public void setDominator(String dominator)
			{
			this.dominator = dominator;
			}


		public int getIndex()
			{
			return index;
			}


		public void setIndex(int index)
			{
			this.index = index;
			}


		public String getDependencies()
			{
			return dependencies;
			}


		public void setDependencies(String dependencies)
			{
			this.dependencies = dependencies;
			}


		public static RemotePackageState createAndInitFromRemotePackage(int index, UpdateSoftWithSecurity
                remotePackage, String dominator)
			{
			// A fresh state is READY with progress 0, error 0 and empty error text, carrying the
			// given index and dominator.
			RemotePackageState state = new RemotePackageState();
			state.setErrorCode(0);
			state.setErrorText("");
			state.setProgress(0);
			state.setRemotePackage(remotePackage);
			state.setState(RemotePackageState.READY);
			state.setDominator(dominator);
			state.setIndex(index);

			return state;

			}


		public static Map<String, RemotePackageState> createAndInitFromRemotePackages(List<UpdateSoftWithSecurity>
                                                                                             remotePackages, String dominator)
			{
			// A null or empty list gives an empty map, never null.
			if (remotePackages == null || remotePackages.size() == 0)
				{
				return new HashMap<String, RemotePackageState>(0);
				}
			Map<String, RemotePackageState> states = new HashMap<String, RemotePackageState>();
				if (remotePackages != null && remotePackages.size()!=0)
					{
					for(int i=0;i<remotePackages.size();i++)
					    {
						// Entries that are null or have an empty FilePath are skipped, but their
						// position still counts toward the index. Keys are package codes, so a
						// later entry with the same code replaces an earlier one.
						if (remotePackages.get(i)!=null && remotePackages.get(i).FilePath != null && !TextUtils.isEmpty(remotePackages.get(i)
                                .FilePath))
						  {
						RemotePackageState state = createAndInitFromRemotePackage(i, remotePackages.get(i), dominator);
						states.put(remotePackages.get(i).CodeNo, state);
						  }
					    }
					}
			return states;
			}
		
		
		
		/**
		 * Joins the JSON form of each state in square brackets, writing null for null items and
		 * removing the trailing comma. Two states give "[{...},{...}]" and a null or empty list
		 * gives "[]".
		 */
		public static synchronized String toArrayString(List<RemotePackageState> items)
			{
			int length = 16;
			if (items != null)
				{
				if (items.size() > length)
					{
					length = items.size();
					}
				}
			StringBuilder sb = new StringBuilder(length);
			sb.append("[");
			if (items != null && items.size() != 0)
				{
				for (RemotePackageState state : items)
					{
					if (state == null)
						{
						sb.append("null");
						}
					else
						{
						sb.append(state.toJsonString());
						}
					sb.append(",");
					}
				sb.replace(sb.length() - 1, sb.length(), "");

				}
			sb.append("]");
			String result = sb.toString();
			sb.delete(0, sb.length());

			return result;

			}
		
		
		
		

		public InstallUserData toInstallUserData(boolean partialUpdate)
			{
			InstallUserData userData = new InstallUserData();
			userData.AddTime = this.remotePackage.AddTime;
			userData.CategoryName = this.remotePackage.CategoryName;
			userData.CCID = this.remotePackage.CCID;
			userData.CID = this.remotePackage.CID;
			userData.CodeNo = this.remotePackage.CodeNo;
			// For a partial update, the file name comes from the recorded local file and FilePath
			// holds the partial download URL. Otherwise both come from the remote package.
			userData.FileName = partialUpdate?(new File(this.partialFilePath).getName()): this.remotePackage.FileName;
			userData.FilePath = partialUpdate?this.partialUrl: this.remotePackage.FilePath;
			userData.LanguageCode = this.remotePackage.LanguageCode;
			userData.ProductSN = this.remotePackage.ProductSN;
			userData.ProductSNFixed = this.remotePackage.ProductSNFixed;
			userData.ProKeyword = this.remotePackage.ProKeyword;
			userData.SelName = this.remotePackage.SelName;
			userData.SNID = this.remotePackage.SNID;
			userData.TypeId = this.remotePackage.TypeId;
			userData.Version = this.remotePackage.Version;
			userData.IncVersions = this.remotePackage.IncVersions;
			userData.partialUpdate = partialUpdate;
			userData.DestVersion=this.remotePackage.Version;
			return userData;
			}
		
		
		

		private boolean isDownloadAndInstallFailed()
			{
			// True only for a PROCESSED state whose code is one of the failure codes listed here.
			// An error-free processed state is not a failure.
			return (getErrorCode() == 10153 || getErrorCode() == 10150 || getErrorCode() == 30002
                    || getErrorCode() == 30003 || getErrorCode() == 30004 || getErrorCode() == 10151)
                    && getState() == RemotePackageState.PROCESSED;
			}
		
	/**
	 * JSON-like text for logs. Double quotes in the error text become apostrophes so the quoting
	 * stays balanced.
	 */
	@Override
	public String toString()
		{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"remotePackage\":");
		sb.append(this.remotePackage == null ? "null" : this.remotePackage.toShortString());
		sb.append(", \"state\":");
		sb.append(this.state);
		sb.append(", \"dependencies\":\"");
		sb.append(this.dependencies);
		sb.append("\"");
		sb.append(", \"progress\":");
		sb.append(this.progress);
		sb.append(", \"errorCode\":");
		sb.append(this.errorCode);
		sb.append(", \"errorText\":\"");
		sb.append(!TextUtils.isEmpty(this.errorText) ? this.errorText.replace("\"", "'") : "");
		sb.append("\"");
		sb.append(", \"index\":");
		sb.append(this.index);
		sb.append('}');
		return sb.toString();
		}

	public synchronized String toJsonString()
		{
		return DraronexJson.toJsonString(this);
		}

	private String checkParam(UpdateSoftWithSecurity param)
		{
		if (param != null)
			{
			return param.toJsonString();
			}
		return null;
		}


	/**
	 * A non-empty string is wrapped in double quotes, e.g. abc becomes "abc". Null or empty gives
	 * a bare pair of quotes.
	 */
	private String checkParam(String param)
		{
		String str = "\"\"";
		if (!TextUtils.isEmpty(param))
			{
			str = "\"" + param + "\"";
			}
		return str;
		}
	}





    /**
     * 添加诊断包到升级管理器后的处理回调
     */
    public interface IDiagnosticPackageUpdaterManagerCallback
		{
		/**
		 * 将诊断包列表添加到升级器进行处理后的回调
		 * @param remotePackageStates  诊断包状态实体类列表
         */
        public abstract void updaterStateListPrepared(List<RemotePackageState> remotePackageStates);

		/**
		 * 诊断进行升级处理时状态变更时的回调
		 * @param remotePackageState  诊断包状态实体类
         */
        public abstract void updaterStateChange(RemotePackageState remotePackageState);

		/**
		 * 诊断程序升级
		 * @param remotePackageStates  诊断包状态实体类列表
         */
        public abstract void updaterBatchStateChange(List<RemotePackageState> remotePackageStates);


		}


	/**
	 * Install target chosen in the constructor: the external root in debug environments, the
	 * internal root otherwise.
	 */
	private final String installRoot;

	private final String downloadCacheDir;
	/**
	 * Maps a package code to the codes it still waits on. Entries are removed as those codes
	 * install successfully.
	 */
	private final ConcurrentHashMap<String, List<String>> i_dependence_them;
	/**
	 * Maps a package code to the packages waiting on it. It drives re-requests on success and
	 * cascading failure on error.
	 */
	private final ConcurrentHashMap<String, List<String>> they_dependence_me;
	/**
	 * Guards both dependency maps so that paired updates happen together.
	 */
	private final Object dependenceOperationSync;

    /**
     * Current states keyed by package code. It is replaced by createPackageStates and cleared and
     * nulled by clearState.
     */
    private Map<String, RemotePackageState> remotePackageStates = null;

	private final AdvanceQueue<DownloadNotification> downloadNotifications;
	private final Object downloadNotificationSyncroot;

	/**
	 * Set when workers start in createPackageStates and cleared in whenProcessCompleted.
	 */
	private final AtomicBoolean working = new AtomicBoolean(false);
	/**
	 * Count of error-free completions in the current run, compared with the number of states to
	 * detect completion.
	 */
	private final AtomicInteger processNum ;

    /**
     * The last full remote list before filtering. addPackageToUpgradeCache searches it.
     */
    private List<UpdateSoftWithSecurity> lastRemotePackages;
	private final List<IDiagnosticPackageUpdaterManagerCallback> callbacks;

	private final ApplicationContext applicationContext;

	private final UpdateStateNotificationQueueChannel updateStateNotificationQueueChannel;
	private PackageUpgradeRecordRunnable packageUpgradeRecordRunnable;

	/**
	 * True while a drain thread should run. It is set when that thread starts and cleared by
	 * stopSchedule.
	 */
	private final AtomicBoolean isBusy;

	private final AtomicBoolean isClientListening;
	private ThreadPoolExecutor eventExecutors;

	/**
	 * Error-free completed states keyed by code. reset discards it and notifyUninstallResult
	 * removes entries.
	 */
	private Map<String, RemotePackageState> lastRemotePackageStates;
	private final Object lastRemotePackageStatesLock;
	/**
	 * Token of the current run, compared with each state's dominator to ignore results from before
	 * a reset.
	 */
	private  String currentDominator;

	}
