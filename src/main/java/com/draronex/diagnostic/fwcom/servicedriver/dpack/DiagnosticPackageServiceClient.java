/*
 * Client for the package service: each public method turns one operation into a call on the base
 * client, passing an API name, a string parameter and an invoke id. Overloads without an invoke id
 * pass an empty one. Methods that check input return false without calling when the required code
 * or file name is empty; otherwise they return the result of call. Notification JSON from the
 * service is turned into DiagnosticPackageServiceNotification objects by the shared converter.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;

public class DiagnosticPackageServiceClient
		extends ClientBaseImpl<DiagnosticPackageServiceParameter, DiagnosticPackageServiceNotification> {
	private static final String TAG = "DPackServiceClient";
	public static final String DEFAULT_NAME = "DownloadServiceClient";
	public static final String SERVICE_ACTION = "draronex.service.action.DIAGNOSTIC_PACKAGE";
	public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
	public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
	public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
	public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
	public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";
	public static final String SERVICE_API_RUN = "draronex.dpack.run";
	public static final String SERVICE_API_STOP = "draronex.dpack.stop";

	/**
	 * Stateless, so one static instance serves every client.
	 */
	private static final IServiceInvokeNotificationConverter<DiagnosticPackageServiceNotification> converter = new IServiceInvokeNotificationConverter<DiagnosticPackageServiceNotification>() {
		@Override
		public DiagnosticPackageServiceNotification convertFromJSON(String obj) {
			return JSON.parseObject(obj, DiagnosticPackageServiceNotification.class);
		}
	};

	public DiagnosticPackageServiceClient(Context ctx, IServiceClientNotify notify, String name) {
		super(ctx, SERVICE_ACTION, notify, converter);
		// An empty or null name falls back to DEFAULT_NAME.
		name = TextUtils.isEmpty(name) ? DEFAULT_NAME : name;
		super.setName(name);
	}

	public boolean setCulture(String cultureCode) {
		if (TextUtils.isEmpty(cultureCode))
			return false;
		return this.call(SERVICE_API_SET_CULTURE, cultureCode, "");
	}

	public boolean getPackageInfo(String codeNo) {
		return getPackageInfo(codeNo, "");
	}

	public boolean getPackageInfo(String codeNo, String invokeId) {
		if (TextUtils.isEmpty(codeNo))
			return false;
		return this.call(SERVICE_API_GET_PACKAGE, codeNo, invokeId);
	}

	public boolean install(String zipPackageFilename, String rootInstallPath, boolean forceInstall,
			Object installNotification) {
		return install(zipPackageFilename, rootInstallPath, forceInstall, "", installNotification);
	}

	/**
	 * Packs four comma-separated fields. They are the file name, the install root (empty when null
	 * or empty), the force flag as 1 or 0, and the Base64 of installNotification's toString. The
	 * last field is left empty when the object is null or its text is empty. Example: ("a.zip",
	 * null, true, null) gives "a.zip,,1,".
	 */
	public boolean install(String zipPackageFilename, String rootInstallPath, boolean forceInstall,
			String invokeId, Object installNotification) {
		if (TextUtils.isEmpty(zipPackageFilename))
			return false;
		rootInstallPath = TextUtils.isEmpty(rootInstallPath) ? "" : rootInstallPath;
		String parameter = zipPackageFilename + "," + rootInstallPath + "," + (forceInstall ? "1" : "0");
		if (installNotification != null) {
			String notification = installNotification.toString();
			if (!TextUtils.isEmpty(notification)) {
				parameter += "," + MiscUtils.stringToBase64(notification);
			} else {
				parameter += ",";
			}
		} else {
			parameter += ",";
		}
		return this.call(SERVICE_API_INSTALL, parameter, invokeId);
	}

	public boolean uninstall(String codeNo) {
		return uninstall(codeNo, "");
	}

	public boolean uninstall(String codeNo, String invokeId) {
		if (TextUtils.isEmpty(codeNo))
			return false;
		return this.call(SERVICE_API_UNINSTALL, codeNo, invokeId);
	}

	public boolean getPackageTree() {
		return getPackageTree("");
	}

	public boolean getPackageTree(String invokeId) {
		// Needs no argument, so the parameter is empty.
		return call(SERVICE_API_GET_PACKAGE_TREE, "", invokeId);
	}

	public boolean run(String codeNo, String signatureID) {
		return run(codeNo, signatureID, "");
	}

	public boolean run(String codeNo, String signatureID, String invokeId) {
		// Joins codeNo and signatureID with a comma; neither is checked, and a null joins as the
		// text "null".
		String parameter = codeNo + "," + signatureID;
		return call(SERVICE_API_RUN, parameter, invokeId);
	}

	public boolean stop(String codeNo) {
		return stop(codeNo, "");
	}

	/**
	 * Unlike uninstall, codeNo is passed on unchecked.
	 */
	public boolean stop(String codeNo, String invokeId) {
		return call(SERVICE_API_STOP, codeNo, invokeId);
	}

}
