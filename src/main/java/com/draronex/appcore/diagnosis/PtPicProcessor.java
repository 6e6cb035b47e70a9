/*
 * Turns a DAVM picture message into a PictureMessage for the front end and relays the user's
 * answer back. onProcess keeps the message, copies the header title, reads a prompt and then a
 * file path as consecutive UTF-8 C strings from the body, and posts the JSON under code 26.
 * onUserInput writes the pressed key into that stored message's selected index and returns it to
 * the DAVM. onEnter and onExit clear the stored message.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PictureMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtPicProcessor extends DiagnosisProcessor
{

    /**
     * Message from the latest onProcess; onUserInput edits and resends this same object.
     */
    private SharedMessage lastSharedMessage;
    
    protected PtPicProcessor(ProcessorContext proccessorContext, int ptType)
    {
        super(proccessorContext, ptType);
    }

    @Override
    protected void onEnter(int fromPtType)
    {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int toPtType)
    {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message,
            DAVMNotification davmNotification)
    {
        lastSharedMessage = message;
        String title = message.getHeader().getTitle();
        PictureMessage pictureMessage = new PictureMessage();
        pictureMessage.title = title;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // If reading stops partway, the fields not yet read stay unset and the partial message is
        // still posted.
        try
        {
            String prompt = finder.nextCString("UTF-8");
            pictureMessage.prompt = prompt;
            String filePath = finder.nextCString("UTF-8");
            pictureMessage.path = filePath;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        sendDiagnosisMessageToFrontEnd(JSON.toJSONString(pictureMessage), 26);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message,
            DummyDAVMNotification davmNotification)
    {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input)
    {
        // Only keys 0 and 65532 are answered and consumed; any other key returns false and nothing
        // is sent.
        if (input.getKey() == 0
                || input.getKey() == 65532) {
            // The key itself is stored as the selected index, so 65532 is written unchanged.
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
            sendSharedMessageToDAVM(lastSharedMessage);
            return true;
        }
        return false;
    }

}
