/*
 * Shows a voltage view for a pair of CAN channel indices and sends the user's choice back to the
 * DAVM. onProcess reads two index bytes and an optional third byte, combines them with the
 * runner's current voltage in a VoltageModel, and posts it as JSON under code 28. onUserInput
 * rewrites the stored message: key 0xFFFA carries three parameter bytes as the new body, and any
 * other key only selects index 0. The message is then serialised into the shared global buffer and
 * posted to the DAVM.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtPinProcessor extends DiagnosisProcessor {

	/**
	 * Set by onProcess and edited by onUserInput; it is not cleared on enter or exit.
	 */
	private SharedMessage lastSharedMessage;

	protected PtPinProcessor(ProcessorContext proccessorContext, int ptType) {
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
		ByteUtils.Finder finder = new ByteUtils.Finder();
		finder.setSource(message.getBody(), message.getBodyIndex());
		byte canHIndex = finder.nextByte();
		byte canLIndex = finder.nextByte();
		boolean selectRes = true;
		// The third byte is optional: if reading it throws, or it is nonzero, selectRes is true,
		// and only an explicit 0 gives false.
		try {
			byte b = finder.nextByte();
			if (b == 0) {
				selectRes = false;
			} else {
				selectRes = true;
			}
		} catch (Exception e) {
			selectRes = true;
		}
		VoltageModel.Voltage voltage = getContext().getRunner().getVoltage();
		VoltageModel model = new VoltageModel();
		model.chCanHIndex = canHIndex;
		model.chCanLIndex = canLIndex;
		model.selectRes = selectRes;
		model.voltage = voltage;
		getContext().getGlobalDiagnosticMessage().setBody(
				JSON.toJSONString(model));
		getContext().getGlobalDiagnosticMessage().setCode(28);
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
		if (input.getKey() == 0xFFFA) {
			// 返回电压等级
			lastSharedMessage.getHeader().getFixedHeader()
					.setSelectedIndex(input.getKey());
			// 根据input的参数设置向DAVM返回的新的内容
			int[] params = input.getIntParameters();
			byte body[] = new byte[3];
			// Each parameter is cut to its low byte; for example, 300 (0x12C) becomes 0x2C. params
			// must hold at least three values.
			body[0] = (byte) (params[0] & 0xFF);
			body[1] = (byte) (params[1] & 0xFF);
			body[2] = (byte) (params[2] & 0xFF);
			lastSharedMessage.setBody(body);
		} else {
			// Any key other than 0xFFFA keeps the previous body and sends selected index 0.
			lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
		}
		// The message is written into the context's global buffer, and those bytes are copied into
		// the global DAVM parameter with a fresh timestamp before posting; both branches end this
		// way.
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
