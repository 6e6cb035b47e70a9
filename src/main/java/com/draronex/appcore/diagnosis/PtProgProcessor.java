/*
 * Turns a program-list message from the DAVM into program items for the front end, and sends the
 * user's choice back to the DAVM in the same message. onProcess reads the title and a fixed number
 * of items from the message body, serialises them with fastjson and posts them with code 19.
 * onUserInput writes the chosen index, and an optional rebuilt body, into the stored shared
 * message and posts it to the DAVM. Both fields are cleared on enter and exit, so onProcess must
 * run in a phase before any input can be answered.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ProgMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtProgProcessor extends DiagnosisProcessor {

    /**
     * Reused across messages in one phase; each onProcess overwrites its title and replaces its
     * items array.
     */
    private ProgMessage lastProgMessage;
    private SharedMessage lastSharedMessage;

    protected PtProgProcessor(ProcessorContext ctx, int diagnosticPhaseType) {
        super(ctx, diagnosticPhaseType);
    }

    @Override
    protected void onEnter(int oldDiagnosticPhaseType) {
        lastProgMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int newDiagnosticPhaseType) {
        lastProgMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        // Kept so that onUserInput can modify this same message and send it back.
        lastSharedMessage = sharedMessage;
        if(lastProgMessage != null){
            lastProgMessage.items = null;
        }else{
            lastProgMessage = new ProgMessage();
        }
        lastProgMessage.title = sharedMessage.getHeader().getTitle();
        // The header's item count sets both the array length and how many records are read from
        // the body.
        final int count =
                sharedMessage.getHeader().getFixedHeader().getItemCount();
        this.lastProgMessage.items = new ProgMessage.ProgItem[count];
        ByteUtils.Finder finder = new ByteUtils.Finder();
        // The finder reads the body in order from the body index, so records must be read in wire
        // order: three strings, then one byte.
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        for (int i = 0; i < count; i++) {
            // A failed read prints the stack trace and leaves that slot null. The loop goes on,
            // and later items read from wherever the finder stopped.
            try {
                ProgMessage.ProgItem item = new ProgMessage.ProgItem();
                String explain = finder.nextCString("UTF-8");
                item.explain = explain;
                item.value = finder.nextCString("UTF-8");
                item.buttonText = finder.nextCString("UTF-8");
                item.flag = finder.nextByte();
                // The id is the item's position in the message; for example, the third item gets
                // id 2.
                item.id = i;
                this.lastProgMessage.items[i]=item;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        String jsonMessage = JSON.toJSONString(lastProgMessage);
        getContext().getGlobalDiagnosticMessage().setBody(jsonMessage);
        getContext().getGlobalDiagnosticMessage().setCode(19);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        // onProcess uses neither the client nor the notification, so null is passed for both.
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        int flag = lastSharedMessage.getHeader().getFixedHeader().getType();
         // Only these fixed-header types are handled here. Any other type returns false, and
         // nothing is sent.
         if(flag == 5 || flag == 6 || flag == 7 || flag == 18|| flag == 17|| flag == 19) {
            String culture = getContext()
                    .getApplicationContext()
                    .getEnvironmentBuilder()
                    .getEnvironment()
                    .getSettings()
                    .getUserProfile()
                    .getCulture();
            // The user key becomes the selected index. The parameters, if any, are edited values
            // encoded with the culture.
            processProgInput(userInput.getKey(), userInput.getParameters(),culture);
            return true;
        }else{
            return  false;
        }
    }

    private boolean processProgInput(int userChosenIndex, String[] userChosenEditNumberString,String culture) {
        // The body is replaced only when there are parameters and buildMessageBody returns
        // non-null. Otherwise the message goes back with its original body.
        if (userChosenEditNumberString != null && userChosenEditNumberString.length>0) {
            byte[] sharedMessageBody = buildMessageBody(userChosenEditNumberString,culture);
            if (sharedMessageBody != null) {
                this.lastSharedMessage.setBody(sharedMessageBody);
            }
        }
        // Selected and focus index both take the user's key.
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userChosenIndex);
        this.lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(userChosenIndex);
        // The message must be written into the global buffer before its bytes are copied into the
        // DAVM parameter, together with the current time, and then posted.
        this.lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
