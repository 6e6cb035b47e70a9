/*
 * Drives a planned-inspection screen whose layout is chosen by the header flag. Flag 0 or 2 is an
 * init page with tab items, and flag 2 adds selectable texts; flag 1 is a list of DTC entries,
 * each with its own tab items; both layouts are followed by a button list. onProcess decodes the
 * body into a PlannedInspectionMessage and posts it under code 47 only when its text differs from
 * the last one sent. On the DTC page, user input is answered at once. On init pages it is parked
 * in userInput and answered by onUserInputKeyNone, which onProcess calls for flags 0 and 2.
 * onProcessDummy and onUserInput are synchronized on the processor; onProcess itself is not.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.diagnosis.message.CommonButton;
import com.draronex.appcore.diagnosis.message.PlannedInspectionMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtPlannedInspectionProcessor extends DiagnosisProcessor {
	private static final String TAG = "PtPlannedInspection";

	/**
	 * Latest DAVM message; every reply path edits and resends it.
	 */
	private SharedMessage lastSharedMessage;
	/**
	 * Text of the last message posted to the front end, used to skip identical reposts; clearing
	 * it on enter and exit lets a repeated message be posted again after re-entry.
	 */
	private String lastBody = "";
	/**
	 * Page type of the current message, -1 before any message; onUserInput uses it to choose
	 * between replying now and deferring.
	 */
	private int flag = -1;
	/**
	 * Input saved on an init page, then used and cleared by onUserInputKeyNone; onEnter clears it
	 * but onExit does not.
	 */
	private DiagnosisProcessor.UserInput userInput;

	protected PtPlannedInspectionProcessor(ProcessorContext proccessorContext,
			int ptType) {
		super(proccessorContext, ptType);
	}

	@Override
	protected void onEnter(int fromPtType) {
		lastBody = "";
		flag = -1;
		userInput = null;
	}

	@Override
	protected void onExit(int toPtType) {
		lastBody = "";
		flag = -1;
	}

	@Override
	protected void onProcess(DAVMServiceClient client, SharedMessage message,
			DAVMNotification davmNotification) {
		lastSharedMessage = message;
		String title = message.getHeader().getTitle();

		ByteUtils.Finder finder = new ByteUtils.Finder();
		finder.setSource(message.getBody(), message.getBodyIndex());
		// decode
		PlannedInspectionMessage plannedInspectionMessage = new PlannedInspectionMessage();
		plannedInspectionMessage.title = title;
		plannedInspectionMessage.type = message.getHeader().getFixedHeader()
				.getFlag();
		flag = plannedInspectionMessage.type;
		switch (plannedInspectionMessage.type) {
		case 0:
		case 2:
			plannedInspectionMessage.initPage = new PlannedInspectionMessage.InitPage();
			plannedInspectionMessage.initPage.description = finder
					.nextCString();
			// Counts are read as shorts; a count of zero or less leaves tabItems unset.
			int tabItemCount = finder.nextShort();
			if (tabItemCount > 0) {
				plannedInspectionMessage.initPage.tabItems = new PlannedInspectionMessage.TabItem[tabItemCount];
				for (int i = 0; i < tabItemCount; i++) {
					PlannedInspectionMessage.TabItem item = new PlannedInspectionMessage.TabItem();
					// Masking with 0xFF reads the type byte as unsigned, so byte -1 becomes 255.
					item.type = (int) finder.nextByte() & 0xFF;
					item.parameter = finder.nextCString();
					plannedInspectionMessage.initPage.tabItems[i] = item;
				}
			}
			if (plannedInspectionMessage.type == 2) {
				// For flag 2 the selectable texts follow the tab items; a count of 0 gives an
				// empty array rather than null.
				int count = finder.nextShort();

				plannedInspectionMessage.selectTexts = new String[count];
				for (int i = 0; i < count; i++) {
	                String text = finder.nextCString();
					plannedInspectionMessage.selectTexts[i] = text;
				}
			}
			// Init pages are answered right away, with either the parked input or selected index
			// 65529, before the front end is updated below.
			onUserInputKeyNone();
			break;
		case 1:
			plannedInspectionMessage.dtcPage = new PlannedInspectionMessage.DTCPage();
			plannedInspectionMessage.dtcPage.title = finder.nextCString();
			// For flag 1, onProcess sends no reply to the DAVM; onUserInput sends it.
			int dtcCount = finder.nextShort();
			if (dtcCount > 0) {
				plannedInspectionMessage.dtcPage.dtcItems = new PlannedInspectionMessage.DTCItem[dtcCount];
				for (int i = 0; i < dtcCount; i++) {
					PlannedInspectionMessage.DTCItem item = new PlannedInspectionMessage.DTCItem();
					item.code = finder.nextCString();
					item.description = finder.nextCString();
					tabItemCount = finder.nextShort();
					if (tabItemCount > 0) {
						item.tabItems = new PlannedInspectionMessage.TabItem[tabItemCount];
						for (int j = 0; j < tabItemCount; j++) {
							PlannedInspectionMessage.TabItem tabItem = new PlannedInspectionMessage.TabItem();
							tabItem.type = (int) finder.nextByte() & 0xFF;
							tabItem.parameter = finder.nextCString();
							item.tabItems[j] = tabItem;
						}
					}
					plannedInspectionMessage.dtcPage.dtcItems[i] = item;
				}
			}
			break;
		}
		// The button list follows either page layout; for any other flag value, no page section is
		// read and the buttons start at the beginning of the body.
		int buttonCount = finder.nextShort();
		if (buttonCount > 0) {
			plannedInspectionMessage.buttons = new CommonButton[buttonCount];
			for (int i = 0; i < buttonCount; i++) {
				CommonButton button = new CommonButton();
				button.text = finder.nextCString();
				// Button state is also read as an unsigned byte.
				button.state = finder.nextByte() & 0xFF;
				plannedInspectionMessage.buttons[i] = button;
			}
		}

		String msgString = plannedInspectionMessage.toString();
		// 内容未变化时不重复发送
		if (!lastBody.equals(msgString)) {
			lastBody = msgString;
			getContext().getGlobalDiagnosticMessage().setBody(msgString);
			getContext().getGlobalDiagnosticMessage().setCode(47);
			getContext().postDiagnosticMessageToFrontEnd();
		}

	}

	@Override
	protected synchronized void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient,
			SharedMessage message,
			DummyDAVMNotification dummyDAVMNotification) {
		onProcess(null, message, null);
	}

	@Override
	protected synchronized boolean onUserInput(UserInput input) {
		Log.d(TAG, input.getKey() + " ,flag=" + flag);
		// Key 65522 is checked before the flag, so it is answered immediately on any page.
		if (input.getKey() == 65522) {
			// 响应消息框按钮
			String[] parameters = input.getParameters();
			// With no parameters nothing is sent, but the input is still reported as consumed.
			if (null != parameters && parameters.length > 0) {
				// 对parameters参数内容进行Java String->CString的编码得到bytes内容genereate body
				// 需要知道当前的语言环境
				String culture = getContext().getApplicationContext()
						.getEnvironmentBuilder().getEnvironment().getSettings()
						.getUserProfile().getCulture();

				byte[] body = buildCStringBody(parameters[0], culture);

				// A null encoding falls back to a one-byte body holding 0.
				if (null == body) {
					body = new byte[] { 0 };
				}
				if (null != body) {
					lastSharedMessage.setBody(body);

					lastSharedMessage.getHeader().getFixedHeader()
							.setSelectedIndex(input.getKey());
					lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
					getContext().getGlobalDavmParameter()
							.setMessageTime(new Date());
					getContext()
							.getGlobalDavmParameter()
							.setMessageContent(
									ByteBufUtil.getBytes(getContext()
											.getGlobalBuffer()));
					getContext().postMessageToDAVMAutoReset();
				} else {
					return false;
				}
			}
			return true;
		}
		// On the DTC page the key is answered now, and the first int parameter, if present, is
		// packed into a two-byte body.
		if(flag==1 ){
			lastSharedMessage.getHeader().getFixedHeader()
					.setSelectedIndex(input.getKey());
			byte[] body = null;
			if (null != input.getIntParameters()) {
				body = new byte[2];
				// The int is cast to short before conversion, so values above 32767 wrap; for
				// example, 40000 becomes -25536.
				byte[] selectBodyBuffer = MiscUtils.toBytes((short) input
                        .getIntParameters()[0]);
                System.arraycopy(selectBodyBuffer, 0, body, 0, selectBodyBuffer.length);
            }
			lastSharedMessage.setBody(body);
				lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
				getContext().getGlobalDavmParameter()
						.setMessageTime(new Date());
				getContext()
						.getGlobalDavmParameter()
						.setMessageContent(
								ByteBufUtil.getBytes(getContext()
										.getGlobalBuffer()));
				getContext().postMessageToDAVMAutoReset();
		}else{
			// flag!=1时，保存输入，在下一次处理消息时回复
			userInput=input;
		}
		return true;
	}

	/**
	 * Answers the DAVM for an init page. If the parked key is 65532, nothing goes to the DAVM: it
	 * only calls unlockUsedByCdsAct and clears the input. Any other parked key becomes the
	 * selected index, with its first int parameter as a two-byte body when present. With nothing
	 * parked, selected index 65529 is sent. The parked input is cleared at the end so it is used
	 * once.
	 */
	protected void onUserInputKeyNone(){

		if(userInput!=null){
			if(userInput.getKey() == 65532){
				getContext().unlockUsedByCdsAct(userInput.getKey(), 0, 0);
				userInput=null;
				return ;
			}
			lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
			// Without int parameters, the body received from the DAVM is resent unchanged.
			if(null != userInput.getIntParameters()){
				byte[] body = null;
				body = new byte[2];
				byte[] selectBodyBuffer = MiscUtils.toBytes((short) userInput.getIntParameters()[0]  );
				System.arraycopy(selectBodyBuffer, 0, body, 0, selectBodyBuffer.length);
				lastSharedMessage.setBody(body);
			}

		}else{
			lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65529);
		}


		lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
		getContext().getGlobalDavmParameter().setMessageTime(new Date());
		getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
		getContext().postMessageToDAVMAutoReset();
		userInput=null;
	}

}
