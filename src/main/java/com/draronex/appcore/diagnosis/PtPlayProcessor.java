/*
 * Turns a DAVM table message into a PlayMessage for the front end and returns the row the user
 * picks. The fixed header gives the column count (item index field) and the row count (item count
 * field). The body holds a width and an alignment as shorts for each column, then every row's
 * cells as UTF-8 C strings. Widths are scaled to fractions of their sum, and a selected row is
 * passed on only when the header flag is 1. The result is posted as JSON under code 15, and
 * onUserInput sends the chosen key back as the selected index.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PlayMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtPlayProcessor extends DiagnosisProcessor {

	/**
	 * Latest message; cleared on enter and exit, and resent by onUserInput.
	 */
	private SharedMessage lastSharedMessage;

	protected PtPlayProcessor(ProcessorContext proccessorContext, int ptType) {
		super(proccessorContext, ptType);
	}

	@Override
	protected void onEnter(int prevType) {
		lastSharedMessage = null;
	}

	@Override
	protected void onExit(int nextType) {
		lastSharedMessage = null;
	}

	@Override
	protected void onProcess(DAVMServiceClient client, SharedMessage message,
			DAVMNotification davmNotification) {
		lastSharedMessage = message;
		PlayMessage playMessage = new PlayMessage();
		playMessage.title = message.getHeader().getTitle();
		int columnCount = message.getHeader().getFixedHeader().getItemIndex();
		int rowCount = message.getHeader().getFixedHeader().getItemCount();
		playMessage.columns = new PlayMessage.Column[columnCount];
		playMessage.rows = new PlayMessage.Row[rowCount];
		ByteUtils.Finder finder = new ByteUtils.Finder();
		finder.setSource(message.getBody(), message.getBodyIndex());

		// Sum of all column widths, used to turn each width into a fraction.
		float maxScale = 0;

		for (int i = 0; i < columnCount; i++) {
			PlayMessage.Column c = new PlayMessage.Column();
			c.widthScale = finder.nextShort();
			// A zero width counts as 1, so unset columns share space equally; widths 0 and 0
			// become 1 and 1, then 0.5 each.
			if (c.widthScale == 0) {
				// 如果是0，说明列宽未设置，按照均分处理
				c.widthScale = 1;
			}
			int align = finder.nextShort();
			// Unknown alignment codes fall back to LEFT, the same as 0.
			switch (align) {
			case 0:
				c.alignment = PlayMessage.Alignment.LEFT;
				break;
			case 1:
				c.alignment = PlayMessage.Alignment.CENTER;
				break;
			case 2:
				c.alignment = PlayMessage.Alignment.RIGHT;
				break;
			default:
				c.alignment = PlayMessage.Alignment.LEFT;
				break;
			}
			maxScale += c.widthScale;
			playMessage.columns[i] = c;
		}

		for (int i = 0; i < columnCount; i++) {
			// For example, widths 2, 1 and 1 sum to 4 and become 0.5, 0.25 and 0.25.
			playMessage.columns[i].widthScale /= maxScale;
		}

		for (int i = 0; i < rowCount; i++) {
			PlayMessage.Row row = new PlayMessage.Row();
			row.cols = new String[columnCount];
			// Cells are read row by row, so after the column descriptors the body holds rowCount
			// times columnCount strings.
			for (int j = 0; j < columnCount; j++) {
				row.cols[j] = finder.nextCString("UTF-8");
			}
			playMessage.rows[i] = row;
		}

		playMessage.notifyWhenSelectRow = message.getHeader().getFixedHeader()
				.getFlag() == 1 ? true : false;
		// Otherwise selectedIndex keeps PlayMessage's default value.
		if (playMessage.notifyWhenSelectRow) {
			playMessage.selectedIndex = message.getHeader().getFixedHeader()
					.getSelectedIndex();
		}

		// An index past the last row is clamped to it; for example, 7 with 5 rows becomes 4.
		if(playMessage.selectedIndex>=rowCount){
			playMessage.selectedIndex = rowCount - 1;
		}

		String msgBody = JSON.toJSONString(playMessage);
		getContext().getGlobalDiagnosticMessage().setBody(msgBody);
		getContext().getGlobalDiagnosticMessage().setCode(15);
		getContext().postDiagnosticMessageToFrontEnd();
	}

	@Override
	protected void onProcessDummy(DAVMDummyServiceClient client,
			SharedMessage message,
			DummyDAVMNotification davmNotification) {
		onProcess(null, message, null);
	}

	@Override
	protected boolean onUserInput(UserInput input) {
		// Every key is accepted and written as the selected index; the body goes back unchanged.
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
