/*
 * Turns a smart-test message into a SmartMessage for the front end, then releases the context.
 * onProcess reads the bottom button, then a fixed number of item records, posts the JSON with code
 * 34, and unlocks with the key of any pending input. onUserInput does not unlock directly. It
 * drops negative keys and stores the others, so they take effect at the next onProcess. The
 * SmartMessage is created on the first enter and reused, while the shared message is cleared on
 * enter and exit.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.SmartMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtSmartProcessor extends DiagnosisProcessor {

    private SmartMessage lastMessage = null;
    private SharedMessage lastSharedMessage;
    private UserInput lastInput;

    protected PtSmartProcessor(ProcessorContext ctx, int diagnosticPhaseType) {
        super(ctx, diagnosticPhaseType);
    }

    @Override
    protected void onEnter(int oldDiagnosticPhaseType) {
        // Log tracing is started, if necessary, on every enter into this phase.
        getContext().startLogTraceIfNecessary();
        lastSharedMessage = null;
        if(lastMessage ==null){
            lastMessage = new SmartMessage();
        }
    }

    @Override
    protected void onExit(int newDiagnosticPhaseType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification notification) {
        this.lastSharedMessage = sharedMessage;
        this.lastMessage.title = sharedMessage.getHeader().getTitle();
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        // The item count comes from the header's item count.
        int count = sharedMessage.getHeader().getFixedHeader().getItemCount();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // The bottom button's text and state byte come before all item records in the body.
        lastMessage.bottomBtnText = finder.nextCString("UTF-8");
        lastMessage.bottomBtnState = finder.nextByte();
        lastMessage.items = new SmartMessage.SmartItem[count];
        for (int i = 0; i < count; i++) {
            // A failed read prints the stack trace. The item was created first, so its slot is
            // non-null but may be partly filled, and later items read on from where the finder
            // stopped.
            try {

                lastMessage.items[i] = new SmartMessage.SmartItem();

                lastMessage.items[i].flag = finder.nextCString("UTF-8");
                lastMessage.items[i].name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastMessage.items[i].result = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastMessage.items[i].status = finder.nextCString("UTF-8");
                lastMessage.items[i].button = finder.nextCString("UTF-8");
                lastMessage.items[i].btnState = finder.nextByte();
                // Total and current are read with nextInt and cast to int.
                lastMessage.items[i].total = (int) finder.nextInt();
                lastMessage.items[i].current = (int) finder.nextInt();

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        String jsonMessage = JSON.toJSONString(lastMessage);
        getContext().getGlobalDiagnosticMessage().setBody(jsonMessage);
        getContext().getGlobalDiagnosticMessage().setCode(34);
        getContext().postDiagnosticMessageToFrontEnd();

        // unlock with the pending user key, or 0xFFF9 when there is none
        int key = 0xFFF9;
        // The pending input is consumed here, so its key is used for one unlock only.
        if (lastInput != null && lastInput.isValid()) {
            key = lastInput.getKey();
            lastInput.consume();
        }
        getContext().unlockUsedByCdsAct(key,0,0);

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Negative keys are consumed without being stored, and the input still counts as handled.
        if(userInput.getKey()<0){
            userInput.consume();
            return  true;
        }
        // The stored input is applied at the next onProcess, which unlocks with its key.
        lastInput = userInput;
        return  true;
    }
}
