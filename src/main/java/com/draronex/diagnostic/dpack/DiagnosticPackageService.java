/*
 * Hosts the diagnostic package service. The constructor reads the user's culture from the stored
 * application profile and falls back to en-US. onCreate builds the implementation once, with that
 * culture and the base service's client and notification managers. onDestroy stops the package
 * installer before releasing the implementation.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.AIDLService;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;

public  class DiagnosticPackageService extends AIDLService {

	private DiagnosticPackageServiceImpl serviceImpl;

	private String culture = "en-US";

	public DiagnosticPackageService()
	{
		super();
		ApplicationProfile applicationProfile = ApplicationProfileStorage.load(ContextHolder.getContext(), true);

		if(applicationProfile != null &&
				applicationProfile.getUserProfile() != null &&
				!TextUtils.isEmpty(applicationProfile.getUserProfile().getCulture())){
			culture = applicationProfile.getUserProfile().getCulture();
		}

		setKillServiceProcessAfterUnbind(true);
	}
	
	@Override
	public void onDestroy() {

		// A failure while stopping the installer is only printed, so the implementation is still
		// dropped and super.onDestroy still runs.
		try {
			this.serviceImpl.getPackageInstaller().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.serviceImpl = null;

		super.onDestroy();
	}

	public void onCreate() {
		super.onCreate();
		
		if(this.serviceImpl == null){
			this.serviceImpl = new DiagnosticPackageServiceImpl(this, culture, this.getClientContainer(), this.getNotificationQueueManager(), this.getNotificationSchedulerManager());
			this.setServiceImpl(this.serviceImpl);
		}
	}

}
