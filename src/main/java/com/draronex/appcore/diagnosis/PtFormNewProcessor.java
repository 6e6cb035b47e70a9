/*
 * Shows a form whose layout arrives as a JSON string in the DAVM message body, and returns the
 * user's answer. onProcess saves the message, parses the layout into FormMessage.FormLayout and
 * posts it to the front end. onUserInput either unlocks the context for key 65532 or writes the
 * entered values and key into the saved message and posts it back to the DAVM.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FormMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtFormNewProcessor extends DiagnosisProcessor {
    /**
     * Set by onProcess and reused by processMultiInput, so any input other than 65532 must follow
     * a processed message.
     */
    private SharedMessage lastSharedMessage;

    protected PtFormNewProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int fromType) {

    }

    @Override
    protected void onExit(int toType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sm, DAVMNotification notification) {
        lastSharedMessage = sm;
        String title = sm.getHeader().getTitle();
        ByteUtils.Finder parser = new ByteUtils.Finder();
        parser.setSource(sm.getBody(), sm.getBodyIndex());
        FormMessage msg = new FormMessage();
        msg.title = title;
        // Only the first C string of the body is read; it holds the layout JSON.
        String layout = parser.nextCString("UTF-8");
        msg.formLayout = JSON.parseObject(layout, FormMessage.FormLayout.class);
        String body = JSON.toJSONString(msg);
        getContext().getGlobalDiagnosticMessage().setBody(body);
        getContext().getGlobalDiagnosticMessage().setCode(42);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage sm, DummyDAVMNotification notification) {
        onProcess(null, sm, null);
    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // Key 65532 goes to the context's unlock instead of the DAVM; every other key sends a
        // reply, and the method returns true in both cases.
        if (input.getKey() == 65532) {
            getContext().unlock(input.getKey());
        } else {
            processMultiInput(input.getKey(), input.getParameters());
        }
        return true;
    }

    private boolean processMultiInput(int selected, String[] results) {
        // Values are encoded with the user's culture setting; with no results or a failed encoding
        // the old body is kept and only the selected index changes.
        if (results != null && results.length > 0) {
            byte[] content = buildMessageBody(results, getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
            if (content != null) {
                lastSharedMessage.setBody(content);
            }
        }
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selected);
        // The message is written into the shared buffer, whose bytes and the current time go on
        // the DAVM parameter before the post.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
