/*
 * Notification from the package service carrying, depending on the event, a package's info, the
 * menu tree or installer event arguments. Instances from newInstance come from a Netty Recycler
 * pool and hold a handle back to it. onRecycle clears the payload and returns the object through
 * that handle. Objects built by parseJson or the constructor have no handle, so recycling them
 * only clears their fields.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;

public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification implements Serializable {
	/**
	 * Called by the pool when it has no free instance; attaching the handle is what lets onRecycle
	 * return the object.
	 */
	private static final Recycler<DiagnosticPackageServiceNotification> RECYCLER = new Recycler<DiagnosticPackageServiceNotification>() {

		@Override
		protected DiagnosticPackageServiceNotification newObject(Recycler.Handle<DiagnosticPackageServiceNotification> handle) {
			DiagnosticPackageServiceNotification document = new DiagnosticPackageServiceNotification();
			document.recyclerHandle = handle;
			return document;
		}
	};

	public static DiagnosticPackageServiceNotification newInstance() {
		return RECYCLER.get();
	}

	private DiagnosticPackageInfo packageInfo;
	private DiagnosticPackageMenuNode tree;
	private DiagnosticPackageInstallerEventArguments eventArguments;

	/**
	 * Excluded from JSON and Java serialization, so parsed copies always start without a handle.
	 */
	@JSONField(serialize = false, deserialize = false)
	private transient Recycler.Handle<DiagnosticPackageServiceNotification> recyclerHandle;

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public DiagnosticPackageMenuNode getTree() {
		return tree;
	}

	public void setTree(DiagnosticPackageMenuNode tree) {
		this.tree = tree;
	}

	public DiagnosticPackageInstallerEventArguments getEventArguments() {
		return eventArguments;
	}

	public void setEventArguments(DiagnosticPackageInstallerEventArguments eventArguments) {
		this.eventArguments = eventArguments;
	}

	public static DiagnosticPackageServiceNotification parseJson(String strJson) {
		return JSON.parseObject(strJson, DiagnosticPackageServiceNotification.class);
	}

	public DiagnosticPackageServiceNotification() {
		super();
	}

	@Override
	protected void onRecycle() {
		packageInfo = null;
		tree = null;
		eventArguments = null;
		if (this.recyclerHandle != null)
			this.recyclerHandle.recycle(this);
	}

}
