/*
 * Shows a selection list from the DAVM and returns the user's choices. onProcess reads the item
 * count from the header, one UTF-8 C string per item, and a short for the maximum selection count,
 * then posts the list as JSON with code 13. onUserInput writes the stored message's header
 * followed by a hand-built body of a selected count and one short per item, and posts it back.
 * lastListMessage is created on enter and dropped on exit, so processing depends on onEnter having
 * run.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ListMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtListProcessor extends DiagnosisProcessor {
	protected PtListProcessor(ProcessorContext context, int ptType) {
		super(context, ptType);
	}

	@Override
	protected void onEnter(int ptFrom) {
		// An existing list object is kept across re-entry; only the message reference is cleared.
		lastSharedMessage = null;
		if (lastListMessage == null)
		{
			lastListMessage = new ListMessage();
		}
	}

	@Override
	protected void onExit(int ptTo) {
		lastListMessage = null;
		lastSharedMessage = null;
	}

	private ListMessage lastListMessage;
	private SharedMessage lastSharedMessage;
	@Override
	protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
		lastSharedMessage = sharedMessage;
		lastListMessage.title = sharedMessage.getHeader().getTitle();
		int len = sharedMessage.getHeader().getFixedHeader().getItemCount();
		lastListMessage.items = new String[len];
		ByteUtils.Finder f = new ByteUtils.Finder();
		f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

		for (int i = 0; i < len; i++)
		{
			// A failed item is left null and reading continues with the next one.
			try {
				lastListMessage.items[i] = f.nextCString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Read after the items; this is the largest number of selections the front end should
		// allow.
		lastListMessage.maxSelectedNum=f.nextShort();
		String json=JSON.toJSONString(lastListMessage);
		getContext().getGlobalDiagnosticMessage().setBody(json);
		getContext().getGlobalDiagnosticMessage().setCode(13);
		getContext().postDiagnosticMessageToFrontEnd();
	}

	@Override
	protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
		onProcess(null,sharedMessage,null);
	}
	/*
*
* 选择框单独处理
*
* */
	@Override
	protected boolean onUserInput(UserInput userInput) {
		int requestSelection=userInput.getKey();
		// A negative key is consumed without sending anything.
		if(requestSelection<0)
			return true;


		int[] userSelect=userInput.getIntParameters();

		int currentSelectNum=0;

        /*
        * 如果没选择，发送全0的数据
        *
        * */

		if(userSelect!=null&&userSelect.length!=0)
		{
			for (int anUserSelect : userSelect) {
				// Only positive entries count as selected.
				if (anUserSelect > 0) {
					currentSelectNum++;
				}
			}
		}
		else
		{
			// With no selection the key becomes 65532 and one zero short is sent per list item.
			requestSelection=65532;
			currentSelectNum=0;

			userSelect=new int[lastListMessage.items.length];

			for(int i=0;i<userSelect.length;i++)
				userSelect[i]=0;

		}


		lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(requestSelection);

		// Only the header is serialized here; the body follows as a short count and then one short
		// per item.
		lastSharedMessage.getHeader().writeBuffer(getContext().getGlobalBuffer());

		getContext().getGlobalBuffer().writeShort(currentSelectNum);

		//选中列表 0:无 n:按选中顺序依次编号
		int key=1;
		// Positive entries are renumbered 1..n in list position order; for example {0,5,0,2} gives
		// a count of 2 and writes {0,1,0,2}.
		for(int i=0;i<userSelect.length;i++)
		{
			if(userSelect[i]>0)
			{
				userSelect[i]=key;
				key++;
			}
			getContext().getGlobalBuffer().writeShort(userSelect[i]);
		}


		getContext().getGlobalDavmParameter().setMessageTime(new Date());

		getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

		getContext().postMessageToDAVMAutoReset();

		return true;
	}
}
