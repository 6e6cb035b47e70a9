/*
 * Turns a version screen from the DAVM service into a JSON VersionMessage for the front end and
 * relays the user's button choice back. onProcess parses name/value pairs and button labels from
 * the message body, stores the result in the context, posts it with code 8 and keeps the message.
 * onUserInput writes the chosen key and an optional focus index into that stored message and sends
 * it back, so onProcess must have run first in this state.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage.ButtonItem;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage.VersionItem;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtVerProcessor extends DiagnosisProcessor {
	/**
	 * The last received message, reused as the reply by onUserInput.
	 */
	private SharedMessage lastSharedMessage;	
	private VersionMessage lastVersionMessage;
	
	protected PtVerProcessor(ProcessorContext processorContext, int ptType) {
		super(processorContext, ptType);
	}
	
	protected void onEnter(int previousType){
		this.lastSharedMessage = null;
		this.lastVersionMessage = null;
	}
	
	protected void onExit(int nextType){
		this.lastSharedMessage = null;
		this.lastVersionMessage = null;
	}
	
	protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification){
		// If the data stream screen left a path marked as disposable, the flag is cleared and that
		// path is removed once on reaching this screen.
		if(DataStreamActivityRpc.lastActionCanBeDispose){
			DataStreamActivityRpc.lastActionCanBeDispose = !DataStreamActivityRpc.lastActionCanBeDispose;
			DataStreamActivityRpc.removeLastPath();
		}
		UMengHelper.onEvent(UMengEvent.DiagReadECU);
		
		this.lastSharedMessage = sharedMessage;
		// Reused while in this state; the title, items and buttons are replaced on every message.
		if(this.lastVersionMessage == null){
			this.lastVersionMessage = new VersionMessage();
			this.lastVersionMessage.items = null;
		}
		
		this.lastVersionMessage.title = sharedMessage.getHeader().getTitle();
		
		int buttonState;		
		
		List<ButtonItem> buttonItems = new ArrayList<ButtonItem>(); 					
		// Any positive header flag lets the front end select items.
		this.lastVersionMessage.canSelectItem  = sharedMessage.getHeader().getFixedHeader().getFlag() > 0;
		
		ByteUtils.Finder finder = null;
		VersionItem versionItem = null;
		int versionCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
		lastVersionMessage.items = new VersionItem[versionCount];
		finder = new ByteUtils.Finder();
		finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
		// The body holds itemCount pairs of C strings, name then value. If reading a pair throws,
		// its slot stays null and parsing continues from wherever the finder stopped.
		for (int i = 0; i < versionCount; i++) {
			try {
				versionItem = new VersionItem();
				versionItem.name = finder.nextCString("UTF-8");		// name
				
				versionItem.value = finder.nextCString("UTF-8");	// value
				
				lastVersionMessage.items[i] = versionItem;
			} catch (Exception e) {
			}
		}
		
		buttonState = sharedMessage.getHeader().getFixedHeader().getButton();
		
		// Bit 0x02 marks a previous button and bit 0x01 a next button. Their labels follow the
		// items in the body, next first, then previous.
		boolean hasPreviousButton = (buttonState & 0x02) > 0;
		boolean hasNextButton = (buttonState & 0x01) > 0;
		
		if(hasNextButton) {
			ButtonItem buttonItem = new ButtonItem();
			buttonItem.text = finder.nextCString("UTF-8");
			buttonItem.mask = 0;
			buttonItem.enabled = true;
			// 65504 and 65505 are the keys the front end sends back for next and previous.
			buttonItem.key = 65504;			
			
			buttonItems.add(buttonItem);
			
		}
		
		if(hasPreviousButton) {
			ButtonItem buttonItem = new ButtonItem();
			buttonItem.text = finder.nextCString("UTF-8");
			buttonItem.mask = 0;
			buttonItem.enabled = true;
			buttonItem.key = 65505;			
			
			buttonItems.add(buttonItem);
		}
		
		
		
		// A positive state gives OK (key 65530) plus Cancel (key 65532); otherwise a single OK
		// reuses key 65532. Example: state 0 with button bits 0x03 yields next, previous and OK.
		if(sharedMessage.getHeader().getFixedHeader().getState() > 0) { // OK/Cancel or OK
			ButtonItem buttonItem = new ButtonItem();
			buttonItem.text = "R.text.OK";
			buttonItem.mask = 0;
			buttonItem.enabled = true;
			buttonItem.key = 65530;			
			
			buttonItems.add(buttonItem);
			buttonItem = new ButtonItem();
			buttonItem.text = "R.text.Cancel";
			buttonItem.mask = 0;
			buttonItem.enabled = true;
			buttonItem.key = 65532;			
			
			buttonItems.add(buttonItem);
		} else {
			ButtonItem buttonItem = new ButtonItem();
			buttonItem.text = "R.text.OK";
			buttonItem.mask = 0;
			buttonItem.enabled = true;
			buttonItem.key = 65532;			
			
			buttonItems.add(buttonItem);
		}
		
		if(buttonItems.size() > 0) {
			this.lastVersionMessage.buttons = new ButtonItem[buttonItems.size()];
			
			// toArray fills the freshly sized array in place, so clearing the list afterwards does
			// not touch it.
			buttonItems.toArray(this.lastVersionMessage.buttons);
			
			buttonItems.clear();
		}
		
		// Stored in the context as well as posted, so other code can read the last version list.
		this.getContext().setLastVersionMessage(this.lastVersionMessage);
		
		this.getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(this.lastVersionMessage));
		this.getContext().getGlobalDiagnosticMessage().setCode(8);
		
		this.getContext().postDiagnosticMessageToFrontEnd();
		

	}	
	
	protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification){
		this.onProcess(null, sharedMessage, null);
	}
	
	protected boolean onUserInput(UserInput userInput){
		
		
		boolean hasParameters = userInput.getParameters() != null && userInput.getParameters().length > 0;
		if(hasParameters){
			// The first parameter must be a decimal integer, or Integer.valueOf throws
			// NumberFormatException. It becomes the focus index, and then the key is written as
			// the selected index.
			this.lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.getParameters()[0]));
		}
		this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
		// The stored message is reserialized through the context's shared buffer, copied into the
		// DAVM parameter with a timestamp, and posted.
		this.lastSharedMessage.writeBuffer(this.getContext().getGlobalBuffer());
		
		this.getContext().getGlobalDavmParameter().setMessageTime(new Date());		
		this.getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(this.getContext().getGlobalBuffer()));		
		this.getContext().postMessageToDAVMAutoReset();
		
		return true;
	}	
}
