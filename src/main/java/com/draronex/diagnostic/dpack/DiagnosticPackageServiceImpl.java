/*
 * Handles the diagnostic package service's named requests. doInvoke parses comma-separated
 * parameters and routes each name to a handler. Launch bookkeeping and lookups go straight to the
 * installer's package cache. Lookups and menu trees answer by enqueueing a
 * DiagnosticPackageServiceNotification on the calling client's queue. Install and uninstall hand
 * the installer an encoded InstallerUserState string. The installer's completion callbacks decode
 * that string to reach the originating client and invoke id. Tree builds run on a two-thread
 * executor through one shared runner guarded by an atomic busy flag.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageServiceImpl extends ServiceImplBase implements IDiagnosticPackageInstallerListener {

	private DiagnosticPackageInstaller packageInstaller;
	private EventExecutorGroup executors;
	private PackageTreeRunner packageTreeRunner;
	private String culture;
	private Context context;

	private static final String TAG = "DiagPackServiceImpl";

	/**
	 * These are the service names doInvoke accepts. Each one routes to a single handler below, and
	 * any other name returns false.
	 */
	public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
	public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
	public static final String SERVICE_API_RUN = "draronex.dpack.run";
	public static final String SERVICE_API_STOP = "draronex.dpack.stop";
	public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
	public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
	public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";



	@Override
	protected void onRegistered(ClientInfo clientInfo) {
		// The implementation itself is stored as each client's user state on registration.
		clientInfo.setUserState(this);
	}


	public DiagnosticPackageInstaller getPackageInstaller() {
		return packageInstaller;
	}

	public DiagnosticPackageServiceImpl(Context context,String culture, ClientContainer clientContainer, ServiceInvokeNotificationQueueManager notificationQueueManager, ServiceInvokeNotificationSchedulerManager notificationSchedulerManager) {
		super(clientContainer, notificationQueueManager, notificationSchedulerManager);

		this.context = context;
		this.culture = culture;
		// Registering as a listener is what makes the install and uninstall callbacks below run.
		// The executor's two threads serve only menu-tree requests.
		this.packageInstaller = DiagnosticPackageInstaller.getInstance(context, culture);
		this.packageInstaller.addEventListener(this);

		this.packageTreeRunner = new PackageTreeRunner(this.packageInstaller);
		executors=new DefaultEventExecutorGroup(2);
	}

	protected boolean doInvoke(ClientInfo client, String serviceName, String serviceParams, String invokeId) {
		switch (serviceName){
			case SERVICE_API_SET_CULTURE:
				return setCulture(serviceParams);
			case SERVICE_API_RUN: {
				// Run parameters are "packageId,time", with the time in yyyy-MM-dd HH:mm:ss form.
				// Fewer than two fields throw out of doInvoke.
				String[] params = serviceParams.split(",");
				return this.run(params[0],params[1]);
			}
			case SERVICE_API_STOP:
				return this.stop(serviceParams);
			case SERVICE_API_UNINSTALL:
				return this.uninstall(client, serviceName, serviceParams, invokeId);
			case SERVICE_API_GET_PACKAGE:
				return this.getPackageInfo(client, serviceName, serviceParams, invokeId);
			case SERVICE_API_INSTALL: {
				// Install parameters are file, path, replace flag and an optional tag. For
				// example, "a.zip,/p,1,t" installs a.zip to /p with replacement and tag t. Any
				// flag other than "1" means no replacement.
				String[] params = serviceParams.split(",");
				return this.install(client, serviceName, params[0], params[1], params[2].equals("1"), invokeId, params.length > 3 ? params[3] : null);
			}
			case SERVICE_API_GET_PACKAGE_TREE:
				return this.getPackageTree(client, serviceName, invokeId);
			default:
				break;	
		}
		
		return false;
	}


	private boolean setCulture(String serviceParams){

		try{

			// An empty or unchanged culture is ignored but still returns true. A change is also
			// pushed to the installer, so later package work uses it.
			if(!TextUtils.isEmpty(serviceParams) && !serviceParams.equals(this.culture)){
				this.culture = serviceParams;
				this.packageInstaller.setCulture(serviceParams);
			}


			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	private boolean run(String packageId,String time){
		try{

			DiagnosticPackageInfo info=this.packageInstaller.getPackageCache().get(packageId);
			if(info!=null){
				// An unknown package returns false without parsing the time. A time that fails to
				// parse is caught and also returns false, before any field of the cached info is
				// changed.
				Date date = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
				info.setLastLaunchTime(date);
				// Each successful call counts one more launch and marks the package running before
				// the cache entry is written back.
				info.setLaunchedTimes(info.getLaunchedTimes()+1);
				info.setRunning(true);

				return this.packageInstaller.getPackageCache().update(info, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}


	private boolean stop(String packageId){
		try{

			DiagnosticPackageInfo info=this.packageInstaller.getPackageCache().get(packageId);
			if(info!=null){
				// Only the running flag changes; the launch time and count are kept.
				info.setRunning(false);

				return this.packageInstaller.getPackageCache().update(info, false);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	private boolean getPackageInfo(ClientInfo client, String serviceName, String params, String invokeId) {

		try{
			// A reply is enqueued and true is returned even when no package matches; the reply
			// then carries a null package info.
			DiagnosticPackageInfo info=this.packageInstaller.getPackageCache().get(params);


			DiagnosticPackageServiceNotification args = DiagnosticPackageServiceNotification.newInstance();
			args.setEventArguments(null);

			args.setPackageInfo(info);
			args.setTree(null);
			args.setCanceled(false);
			args.setClientId(client.getId());
			args.setErrorCode(0);
			args.setErrorText(null);
			args.setHasError(false);
			args.setServiceName(serviceName);
			args.setInvokeId(invokeId);

			client.getNotificationQueue().enqueue(args);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return false;
	}

	public boolean install(ClientInfo client, String serviceName, String packageFile, String installPath, boolean replaceCoded, String invokeId, String tag) {

		 if(packageFile == null || packageFile.isEmpty()) return false;
		 
		 try{
			 // The caller's service name, client id, invoke id and tag travel through the
			 // installer as a string and come back in the completion event. That is how the result
			 // finds its client.
			 String state=InstallerUserState.build(serviceName, client.getId(), invokeId, tag).toString();
			 return this.packageInstaller.install(packageFile, installPath, state, replaceCoded);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 
		return false;
	}
	
	public boolean uninstall(ClientInfo client, String serviceName, String packageId, String invokeId) {

		try {
			// An empty id returns false before any installer call. Otherwise the result arrives
			// later through onPackageUninstallCompleted.
			if(packageId == null || packageId.isEmpty()) return false;
			
			 String state=InstallerUserState.build(serviceName, client.getId(), invokeId, null).toString();
			 return this.packageInstaller.uninstall(packageId, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}


	private boolean getPackageTree(ClientInfo client, String serviceName, String invokeId) {

		// Only one tree build runs at a time. A request that arrives while one is busy returns
		// true but gets no reply of its own.
		if(!packageTreeRunner.isBusy.compareAndSet(false, true)){
			return true;
		}

		// The runner is one shared object, so its fields are set only by the caller that won the
		// busy flag. The culture is captured at submit time.
		packageTreeRunner.setClient(client);
		packageTreeRunner.setCulture(this.culture);
		packageTreeRunner.setInvokeId(invokeId);
		packageTreeRunner.setServiceName(serviceName);

		executors.submit(packageTreeRunner);

		return  true;
	}

	public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
		InstallerUserState state = InstallerUserState.fromString(args.getUserState());
		// The routing string is decoded first and then cleared from the arguments before they are
		// forwarded to the client.
		args.setUserState(null);

		DiagnosticPackageServiceNotification notificationArgs = DiagnosticPackageServiceNotification.newInstance();
		notificationArgs.setEventArguments(args);

		notificationArgs.setPackageInfo(null);

		notificationArgs.setTree(null);

		notificationArgs.setCanceled(false);
		notificationArgs.setClientId(state.getClientId());
		notificationArgs.setErrorCode(args.getErrorCode());
		notificationArgs.setErrorText(args.getErrorText());
		// Only a positive error code marks the notification as failed; zero and negative codes
		// count as success.
		notificationArgs.setHasError(args.getErrorCode() > 0);
		notificationArgs.setServiceName(state.getServiceName());
		notificationArgs.setInvokeId(state.getInvokeId());


		// The reply goes to the client that started the install, looked up by the id carried in
		// the state.
		ClientInfo clientInfo = this.getClientContainer().getClient(state.getClientId());
		clientInfo.getNotificationQueue().enqueue(notificationArgs);
	}

	public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
		InstallerUserState state = InstallerUserState.fromString(args.getUserState());
		// Uses the same routing as installs: decode the state, clear it, copy the error fields and
		// enqueue for the originating client.
		args.setUserState(null);
		
		DiagnosticPackageServiceNotification notificationArgs = DiagnosticPackageServiceNotification.newInstance();
		notificationArgs.setEventArguments(args);
		
		notificationArgs.setPackageInfo(null);
		
		notificationArgs.setTree(null);
		
		notificationArgs.setCanceled(false);
		notificationArgs.setClientId(state.getClientId());
		notificationArgs.setErrorCode(args.getErrorCode());
		notificationArgs.setErrorText(args.getErrorText());
		notificationArgs.setHasError(args.getErrorCode() > 0);
		notificationArgs.setServiceName(state.getServiceName());
		notificationArgs.setInvokeId(state.getInvokeId());


		ClientInfo clientInfo = this.getClientContainer().getClient(state.getClientId());
		clientInfo.getNotificationQueue().enqueue(notificationArgs);
	}

	@Override
	protected void onUnregister(ClientInfo client) {

	}

	private class PackageTreeRunner implements  Runnable {

		/**
		 * Set by getPackageTree through compareAndSet before submission, and cleared at the end of
		 * run.
		 */
		private AtomicBoolean isBusy = new AtomicBoolean(false);
		public boolean isBusyNow(){
			return  isBusy.get();
		}

		public ClientInfo getClient() {
			return client;
		}

		public void setClient(ClientInfo client) {
			this.client = client;
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}

		public String getInvokeId() {
			return invokeId;
		}

		public void setInvokeId(String invokeId) {
			this.invokeId = invokeId;
		}

		public String getCulture() {
			return culture;
		}

		public void setCulture(String culture) {
			this.culture = culture;
		}

		private ClientInfo client;
		private String serviceName;
		private String invokeId;
		private String culture;
		private DiagnosticPackageInstaller packageInstaller;

		public PackageTreeRunner(DiagnosticPackageInstaller installer) {
			this.packageInstaller = installer;
		}

		@Override
		public void run() {
			// The busy flag was already set when this job was submitted.
			isBusy.set(true);

			try{

				// The tree is built from the package cache for the culture captured when the
				// request was accepted.
				DiagnosticPackageMenuNode tree=this.packageInstaller.getPackageCache().getMenuTree(culture);


				DiagnosticPackageServiceNotification args = DiagnosticPackageServiceNotification.newInstance();
				args.setEventArguments(null);

				args.setPackageInfo(null);
				args.setTree(tree);
				args.setCanceled(false);
				args.setClientId(client.getId());
				args.setErrorCode(0);
				args.setErrorText(null);
				args.setHasError(false);
				args.setServiceName(serviceName);
				args.setInvokeId(invokeId);

				client.getNotificationQueue().enqueue(args);

			}
		catch (Exception e)
		{
			e.printStackTrace();
		}

			// The flag is cleared after the catch, so a build that throws an Exception still lets
			// the next request through.
			isBusy.set(false);
		}
	}
}
