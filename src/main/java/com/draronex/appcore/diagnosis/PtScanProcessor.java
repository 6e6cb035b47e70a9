/*
 * On every DAVM message, posts a DAVM parameter with the current time and null content back to the
 * DAVM, then sends an empty body with code 3 to the front end. The message content is never read,
 * no state is kept, and all user input is declined.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.Date;

public class PtScanProcessor extends DiagnosisProcessor {

    protected PtScanProcessor(ProcessorContext ctx, int diagnosticPhaseType) {
        super(ctx, diagnosticPhaseType);
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification davmNotification) {

        // The reply carries only a timestamp; its content is explicitly null.
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(null);
        getContext().postMessageToDAVMAutoReset();

        // The front end gets code 3 with an empty body, whatever the incoming message held.
        getContext().getGlobalDiagnosticMessage().setBody("");
        getContext().getGlobalDiagnosticMessage().setCode(3);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected void onEnter(int oldDiagnosticPhaseType) {

    }

    @Override
    protected void onExit(int newDiagnosticPhaseType) {

    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Returning false leaves the input unhandled by this processor.
        return false;
    }


}
