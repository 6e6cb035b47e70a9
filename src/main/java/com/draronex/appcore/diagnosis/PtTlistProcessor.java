/*
 * Decodes a list request into a TListMessage, posts it to the front end as JSON with code 35, and
 * sends the user's choice back to the device side. onProcess keeps the request, reads the item
 * count from the header and the items from the body, posts them, then drops the parsed text.
 * onUserInput writes the key as the selected index of the kept request, writes that request into
 * the context's shared buffer and posts it. onEnter and onExit clear both fields, so onProcess
 * must run in the same visit before a key is handled.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.TListMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;

public class PtTlistProcessor extends DiagnosisProcessor {
	private TListMessage mTListMessage;
	private SharedMessage lastSharedMessage;
	/**
	 * Created once and reused; setSource points it at each new body.
	 */
	private ByteUtils.Finder finder;

	protected PtTlistProcessor(ProcessorContext context, int processorType) {
		super(context, processorType);
	}

	@Override
	protected void onEnter(int prevProcessorType) {
		lastSharedMessage = null;
		mTListMessage = null;
	}

	@Override
	protected void onExit(int nextProcessorType) {
		lastSharedMessage = null;
		mTListMessage = null;
	}

	@Override
	protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage request, DAVMNotification davmNotification) {
		if (mTListMessage == null) {
			mTListMessage = new TListMessage();
		}
		lastSharedMessage = request;
        mTListMessage.title = request.getHeader().getTitle() ;
        int count = request.getHeader().getFixedHeader().getItemCount();
        mTListMessage.items = new TListMessage.Item[count];
        if (this.finder == null) {
            this.finder = new ByteUtils.Finder();
        }
        this.finder.setSource(request.getBody(), request.getBodyIndex());
        for (int i = 0; i < count; i++) {
            // Each item is created before its fields are read, so a parse failure drops that item
            // and every later one, and the loop stops.
            try {
                mTListMessage.items[i] = new TListMessage.Item();
                mTListMessage.items[i].text = MiscUtils.deleteSpecifiedCharactersForJsonFast(this.finder.nextCString("UTF-8"));
                mTListMessage.items[i].help =  MiscUtils.deleteSpecifiedCharactersForJsonFast(this.finder.nextCString("UTF-8")) ;
                // Masked to 0..255, so a status byte 0xC8 becomes 200 instead of -56.
                mTListMessage.items[i].status =  this.finder.nextByte() & 0xff ;

            } catch (Exception e) {
                e.printStackTrace();
                // Keeps items 0 to i-1: with a count of 5 and a failure at i = 3, the posted list
                // has 3 items.
                mTListMessage.items = Arrays.copyOf(mTListMessage.items, i);
                break;
            }
        }

        // The context's shared diagnostic message gets its body and code before it is posted.
        getContext().getGlobalDiagnosticMessage().setBody( mTListMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(35);
        getContext().postDiagnosticMessageToFrontEnd();

        // Release the item data once it has been posted
        mTListMessage.title = null ;

        // The array keeps its length, but every slot ends up null until the next onProcess builds
        // a new array.
        for (int i = 0; i < mTListMessage.items.length; i++) {
            try {
                mTListMessage.items[i].text = null ;
                mTListMessage.items[i].help =  null ;
                mTListMessage.items[i] =  null ;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage request, DummyDAVMNotification notification) {
		this.onProcess(null, request, null);
	}

	@Override
	protected boolean onUserInput(UserInput ui) {
		// Negative keys are taken as handled, with nothing sent.
		if (ui.getKey() < 0) {
			return true;
		}
		lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(ui.getKey());
		// The request, now holding the key, is written into the context's shared buffer, and those
		// bytes become the message content posted next.
		lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
		getContext().getGlobalDavmParameter().setMessageTime(new Date());
		getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
		getContext().postMessageToDAVMAutoReset();
		return true;
	}
}
