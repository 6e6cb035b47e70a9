/*
 * Relays a planned-detection menu from the DAVM to the front end and returns the chosen key.
 * onProcess remembers the message, reads itemCount pairs of C strings (title, then text) from the
 * body into a PlannedDetectionMenuMessage, and posts its toString output under code 48.
 * onUserInput stores the key as the selected index in the remembered message, serialises it into
 * the global buffer, fills and stamps the global DAVM parameter, and posts it.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.PlannedDetectionMenuMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtPlannedDetectionMenuProcessor extends DiagnosisProcessor {

	private SharedMessage lastSharedMessage;

	protected PtPlannedDetectionMenuProcessor(
			ProcessorContext proccessorContext, int ptType) {
		super(proccessorContext, ptType);
	}

	@Override
	protected void onEnter(int fromPtType) {

	}

	@Override
	protected void onExit(int toPtType) {

	}

	@Override
	protected void onProcess(DAVMServiceClient client, SharedMessage message,
			DAVMNotification davmNotification) {
		lastSharedMessage = message;
		String title = message.getHeader().getTitle();
		ByteUtils.Finder finder = new ByteUtils.Finder();
		finder.setSource(message.getBody(), message.getBodyIndex());
		// decode
		PlannedDetectionMenuMessage menuMessage = new PlannedDetectionMenuMessage();
		menuMessage.title = title;
		// The item count comes from the fixed header, not the body; with a count of zero or less,
		// items stays unset and no strings are read.
		int itemCount = message.getHeader().getFixedHeader().getItemCount();
		if (itemCount > 0) {
			menuMessage.items = new PlannedDetectionMenuMessage.MenuItem[itemCount];
			for (int i = 0; i < itemCount; i++) {
				PlannedDetectionMenuMessage.MenuItem item = new PlannedDetectionMenuMessage.MenuItem();
				// Uses the no-argument nextCString, so decoding follows Finder's default rather
				// than the explicit UTF-8 used by other processors.
				item.title = finder.nextCString();
				item.text = finder.nextCString();
				menuMessage.items[i] = item;
			}
		}
		// The body is produced by toString, not fastjson, so the front-end format depends on
		// PlannedDetectionMenuMessage.toString.
		getContext().getGlobalDiagnosticMessage().setBody(menuMessage.toString());
		getContext().getGlobalDiagnosticMessage().setCode(48);
		getContext().postDiagnosticMessageToFrontEnd();
	}

	@Override
	protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient,
			SharedMessage message,
			DummyDAVMNotification dummyDAVMNotification) {
		onProcess(null, message, null);
	}

	@Override
	protected boolean onUserInput(UserInput input) {
		// Every input is consumed: the raw key becomes the selected index and the body goes back
		// unchanged.
		lastSharedMessage.getHeader().getFixedHeader()
				.setSelectedIndex(input.getKey());

		lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
		getContext().getGlobalDavmParameter().setMessageTime(new Date());
		getContext()
				.getGlobalDavmParameter()
				.setMessageContent(
						ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
		getContext().postMessageToDAVMAutoReset();
		return true;

	}

}
