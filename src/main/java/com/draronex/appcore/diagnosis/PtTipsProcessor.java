/*
 * Turns a picture-tips request from the device side into a JSON dialog for the front end, and
 * sends the user's button choice back. onProcess keeps the request. For state 0x01 or 0x02 it
 * decodes the body into the one AdasMessage the class reuses, adds buttons chosen by the header
 * flag, and posts the JSON with code 30. onUserInput then checks a pressed key against those
 * buttons and, on a match, writes it as the selected index of the kept request and sends that
 * request back. Until onProcess has built buttons, onUserInput rejects every key but 0xFFFC.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.AdasMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtTipsProcessor extends DiagnosisProcessor {
	/**
	 * The request last passed to onProcess; onUserInput edits its selected index and resends it.
	 * onEnter and onExit do nothing, so it is never cleared.
	 */
	private SharedMessage lastSharedMessage;
	/**
	 * Reused dialog model, created on the first parse and overwritten afterwards, so its buttons
	 * stay from the last message until the next one is parsed.
	 */
	private AdasMessage lastAdasMessage;

	protected PtTipsProcessor(ProcessorContext context, int processorType) {
		super(context, processorType);
	}

	@Override
	protected void onEnter(int prevProcessorType) {
	}

	@Override
	protected void onExit(int nextProcessorType) {
	}

	@Override
	protected boolean onUserInput(UserInput ui) {
		// With no buttons from a parsed message, every key but 0xFFFC is rejected here, which also
		// keeps the loop below from reading a null button list.
		if (lastAdasMessage == null || lastAdasMessage.buttons == null || lastAdasMessage.buttons.length == 0) {
			if (ui.getKey() != 0xFFFC) {
				return false;
			}
		}
		boolean bEffect = ui.getKey() == 0xFFFC; // Key 0xFFFC is always processed.
		if (!bEffect) {
			// A key counts only if it equals a key built by makeButtons, e.g. for flag 4 only
			// 0x0006 or 0x0007.
			for (DTCMessage.ButtonItem b : lastAdasMessage.buttons) {
				if (ui.getKey() == b.key) {
					bEffect = true;
					break;
				}
			}
		}
		if (bEffect) {
			// The raw key value, not a position in the button array, is written as the selected
			// index.
			lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(ui.getKey());
			sendSharedMessageToDAVM(lastSharedMessage);
		}
		// An unmatched key returns false and nothing is sent.
		return bEffect;
	}

	@Override
	protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage request, DAVMNotification davmNotification) {
		lastSharedMessage = request;
		// Any state other than 0x01 or 0x02 only updates lastSharedMessage; no dialog is built or
		// posted.
		int messageFlag = request.getHeader().getFixedHeader().getState();
		if (messageFlag == 0x01) {
			processSinglePicture(request);
		} else if (messageFlag == 0x02) {
			processMultiPicture(request);
		}
	}

	@Override
	protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage request, DummyDAVMNotification dummyDavmNotification) {
		onProcess(null, request, null);
	}

	private void processSinglePicture(SharedMessage request) {
		// Single- and multi-picture messages are parsed by the same code.
		processMultiPicture(request);
	}

	private void processMultiPicture(SharedMessage request) {
		// Earlier pictures are dropped first, so if parsing below throws, the last message's
		// images are not left in place.
		if (lastAdasMessage != null) {
			lastAdasMessage.images = null;
		} else {
			lastAdasMessage = new AdasMessage();
		}
		lastAdasMessage.title = request.getHeader().getTitle();
		// The header flag selects the button set in makeButtons.
		int type = request.getHeader().getFixedHeader().getFlag();

		ByteUtils.Finder finder = new ByteUtils.Finder();
		// Body fields, read in order from the body index: content title and content text via
		// nextCString, a one-byte picture count, then a url and a tips string for each picture. A
		// count of 2 means two strings, the byte 0x02, then four more strings.
		finder.setSource(request.getBody(), request.getBodyIndex());
		lastAdasMessage.contentTitle = finder.nextCString("UTF-8");
		lastAdasMessage.contentText = finder.nextCString("UTF-8");
		byte count = finder.nextByte();
		lastAdasMessage.images = new AdasMessage.PictureInfo[count];
		for (int i = 0; i < count; i++) {
			AdasMessage.PictureInfo picture = new AdasMessage.PictureInfo();
			picture.url = finder.nextCString("UTF-8");
			picture.tips = finder.nextCString("UTF-8");
			lastAdasMessage.images[i] = picture;
		}

		// A flag outside 0 to 10 gives null buttons, so onUserInput then accepts only 0xFFFC.
		lastAdasMessage.buttons = makeButtons(type);

		String json = JSON.toJSONString(lastAdasMessage);
		// The whole AdasMessage, pictures and buttons included, is sent as one JSON string with
		// code 30.
		sendDiagnosisMessageToFrontEnd(json, 30);
	}

	/**
	 * Maps a flag to a fixed button set in display order, building new ButtonItem objects on each
	 * call. Flag 7, for example, gives NextPage (0x0A), PrevPage (0x0B) and Cancel (0x02). There
	 * is no default case, so unknown flags return null.
	 */
	private DTCMessage.ButtonItem[] makeButtons(int type) {
		DTCMessage.ButtonItem[] buttons = null;
		switch (type) {
			case 0:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonOK()
				};
				break;
			case 1:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonOK(),
						makeButtonCancel()
				};
				break;
			case 2:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonAbort(),
						makeButtonRetry(),
						makeButtonIgnore()
				};
				break;
			case 3:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonYes(),
						makeButtonNo(),
						makeButtonCancel()
				};
				break;
			case 4:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonYes(),
						makeButtonNo()
				};
				break;
			case 5:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonRetry(),
						makeButtonCancel()
				};
				break;
			case 6:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonNextPage(),
						makeButtonCancel()
				};
				break;
			case 7:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonNextPage(),
						makeButtonPrevPage(),
						makeButtonCancel()
				};
				break;
			case 8:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonNextPage(),
						makeButtonPrevPage(),
						makeButtonExit()
				};
				break;
			case 9:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonRetry(),
						makeButtonExit()
				};
				break;
			case 10:
				buttons = new DTCMessage.ButtonItem[]{
						makeButtonNextPage(),
						makeButtonExit()
				};
				break;
		}
		return buttons;
	}


	/**
	 * Each factory below returns an enabled button with fixed text and its own key: OK 0x01,
	 * Cancel 0x02, Abort 0x03, Retry 0x04, Ignore 0x05, Yes 0x06, No 0x07, NextPage 0x0A, PrevPage
	 * 0x0B, Exit 0x0C. onUserInput matches keys against these values.
	 */
	private DTCMessage.ButtonItem makeButtonOK() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.OK";
		item.enabled = true;
		item.key = 0x0001;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonCancel() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Cancel";
		item.enabled = true;
		item.key = 0x0002;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonAbort() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Abort";
		item.enabled = true;
		item.key = 0x0003;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonRetry() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Retry";
		item.enabled = true;
		item.key = 0x0004;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonIgnore() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Ignore";
		item.enabled = true;
		item.key = 0x0005;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonYes() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Yes";
		item.enabled = true;
		item.key = 0x0006;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonNo() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.No";
		item.enabled = true;
		item.key = 0x0007;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonNextPage() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.NextPage";
		item.enabled = true;
		item.key = 0x000A;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonPrevPage() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.PrevPage";
		item.enabled = true;
		item.key = 0x000B;
		return item;
	}

	private DTCMessage.ButtonItem makeButtonExit() {
		DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
		item.text = "R.text.Exit";
		item.enabled = true;
		item.key = 0x000C;
		return item;
	}
}
