/*
 * Hands each message to a helper chosen by the header flag and lets that helper reach the DAVM
 * service and the front end through this class's two send callbacks. onProcess asks
 * ZooProcessorFactory for a helper, configures it and runs it, or unlocks with 65532 when the
 * factory returns null. onUserInput either cancels with 65532 or, for key 17, builds a new body
 * holding a function code and an optional value and runs the stored message through process again.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.IRunnerMessageNotifier;
import com.draronex.appcore.zoo.ZooProcessorBase;
import com.draronex.appcore.zoo.ZooProcessorFactory;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class PtZooProcessor extends DiagnosisProcessor implements IRunnerMessageNotifier {
	/**
	 * Last received message, reused for cancel and for resending with a new body.
	 */
	private SharedMessage lastSharedMessage;		
	
	protected PtZooProcessor(ProcessorContext processorContext, int ptType) {
		super(processorContext, ptType);
	}
	
	protected void onEnter(int previousType){
		this.lastSharedMessage = null;
	}
	
	protected void onExit(int nextType){
		this.lastSharedMessage = null;
	}
	
	protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification){
		this.lastSharedMessage = sharedMessage;
		ZooProcessorBase zooProcessor = ZooProcessorFactory.buildZooProcessor(sharedMessage.getHeader().getFixedHeader().getFlag());
		if(zooProcessor != null){
			// State, contexts and this notifier are set before process, which may call back into
			// sendMessageToDAVM or sendMessageToFrontEnd.
			zooProcessor.setState(sharedMessage.getHeader().getFixedHeader().getState());
			zooProcessor.setContext(this.getContext().getApplicationContext());
			zooProcessor.setMessageNotifier(this);
			zooProcessor.setProcessorContext(this.getContext());
			zooProcessor.process(sharedMessage);
		} else {
			// No helper exists for this flag, so the context is unlocked with the cancel key.
			this.getContext().unlock(65532);
		}
	}	
	
	protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification){
		this.onProcess(null, sharedMessage, null);
	}
	
	protected boolean onUserInput(UserInput userInput){
		if(userInput.getKey() == 65532) {
			this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65532);
			
			this.getContext().unlock(65532);
			return true;
		}
		
		this.processZooInput(userInput.getKey(), userInput.getParameters());
		return true;
	}
	
	private boolean processZooInput(int key, String[] parameters){		
		boolean valid = false;
		// Only key 17 with at least one parameter is handled; the first parameter is the function
		// code as a decimal integer.
		if(parameters != null && parameters.length != 0 && key == 17) {
			int userFunc = Integer.valueOf(parameters[0]);
			byte[] newBody = null;
			// Codes 101, 102, 104 and 105 send no value and 103 sends the second parameter. Any
			// other code builds no body, so nothing is sent and false is returned.
			switch(userFunc) {
				case 101:
				case 102:
				case 104:
				case 105: {
					newBody = this.buildBody(userFunc, null);
					break;
				}
				case 103: {
					newBody = this.buildBody(userFunc, parameters[1]);
					break;
				}
				
			}
			if(newBody != null) {
				this.lastSharedMessage.setBody(newBody);
				// The stored message with its new body goes back through process as if newly
				// received.
				this.process(null, this.lastSharedMessage, null);
				
				valid = true;
			}
		}
		
		return valid;		
	}
	
	@Override
	public void sendMessageToDAVM(SharedMessage message) {
		// Serialized through the context's shared buffer and posted with a timestamp, the same way
		// the other processors reply.
		message.writeBuffer(this.getContext().getGlobalBuffer());
		
		this.getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(this.getContext().getGlobalBuffer()));		
		this.getContext().getGlobalDavmParameter().setMessageTime(new Date());		
		this.getContext().postMessageToDAVMAutoReset();		
	}

	@Override
	public void sendMessageToFrontEnd(String messageBody, int code) {
		this.getContext().getGlobalDiagnosticMessage().setBody(messageBody);
		this.getContext().getGlobalDiagnosticMessage().setCode(code);		
		
		this.getContext().postDiagnosticMessageToFrontEnd();
	}	
	
	// Layout: 2-byte big-endian function code, optional ASCII value, terminating zero byte
	private byte[] buildBody(int userFunc, String inputValue){
		byte[] newBody = null;
		byte[] encodedBuffer = null;
		if(!TextUtils.isEmpty(inputValue))	{
			try {
				encodedBuffer = inputValue.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
			}
		}
		// Example: code 103 with "AB" gives 5 bytes 0x00 0x67 'A' 'B' 0, and code 101 with no
		// value gives 3 bytes 0x00 0x65 0. An empty value is treated like no value.
		int bufferSize = encodedBuffer==null?3:(2 + encodedBuffer.length + 1);
		newBody = new byte[bufferSize];
		
		// Only the low 16 bits of the function code are kept, high byte first.
		newBody[0] = (byte)((userFunc & 0xFF00) >> 8);
		newBody[1] = (byte)(userFunc & 0x00FF);
		if(encodedBuffer == null){
			newBody[2] =  0;
		} else {
			System.arraycopy(encodedBuffer, 0, newBody, 2, encodedBuffer.length);
			newBody[bufferSize - 1] = 0;
		}
		return newBody;
	}
}
