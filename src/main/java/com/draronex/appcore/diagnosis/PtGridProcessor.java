/*
 * Shows a message as a grid of itemCount rows, each with three strings read from the body, and
 * posts it to the front end as JSON with code 2. It keeps the message between onEnter and onExit
 * so that onUserInput can write the user's key into it as the selected index and send it back.
 * onUserInput therefore needs an onProcess call since entering.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtGridProcessor extends DiagnosisProcessor {
    /**
     * Cleared on entering and exiting, so it only refers to a message received in the current
     * visit.
     */
    private SharedMessage lastSharedMessage;

    protected PtGridProcessor(ProcessorContext context, int currentProcessorType) {
        super(context, currentProcessorType);
    }

    @Override
    protected void onEnter(int lastProcessorType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextProcessorType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient hmiClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;
        GridMessage gridMessage = new GridMessage();
        gridMessage.title = sharedMessage.getHeader().getTitle();
        gridMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(gridMessage.title);

        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        gridMessage.rows = new GridMessage.GridRow[itemCount];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        // If reading a row throws, the stack trace is printed and that row stays null in the
        // array. Parsing continues from wherever the finder stopped.
        for (int i = 0; i < itemCount; ++i) {
            try {
                GridMessage.GridRow nextRow = new GridMessage.GridRow();
                nextRow.cols = new String[3];
                for (int j = 0; j < nextRow.cols.length; ++j) {
                    String nextString = finder.nextCString("UTF-8");
                    nextString = MiscUtils.deleteSpecifiedCharactersForJsonFast(nextString);
                    nextRow.cols[j] = nextString;
                }

                gridMessage.rows[i] = nextRow;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        String bodyMessage = gridMessage.toJsonString();
        getContext().getGlobalDiagnosticMessage().setBody(bodyMessage);
        getContext().getGlobalDiagnosticMessage().setCode(2);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // The input key is written directly as the selected index. The frame is then serialized
        // into the global buffer, copied with a timestamp into the DAVM parameter, and posted.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
