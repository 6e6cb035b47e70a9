/*
 * Presents a text-input form from the DAVM and returns the entered values. onProcess reads field
 * records until the item count is reached or an @PROMPT marker appears, then reads an image URL
 * and content text, and sends the JSON with code 31. onUserInput handles only keys 1, 2 and
 * 0xFFFC. Key 1 with one value per field rebuilds the body in the culture's charset and sets
 * selected index 0; every other handled case sets 0xFFFC. In every handled case the stored shared
 * message is sent back to the DAVM, so onProcess must have run first.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.SInputMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PtSinputProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    /**
     * Reused across messages; its fields array is rebuilt on each onProcess.
     */
    private SInputMessage lastSInputMessage;

    protected PtSinputProcessor(ProcessorContext ctx, int diagnosticPhaseType) {
        super(ctx, diagnosticPhaseType);
    }

    @Override
    protected void onEnter(int oldDiagnosticPhaseType) {

    }

    @Override
    protected void onExit(int newDiagnosticPhaseType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;
        if(lastSInputMessage != null){
            lastSInputMessage.fields = null;
        }else{
            lastSInputMessage  = new SInputMessage();
        }
        lastSInputMessage.title = sharedMessage.getHeader().getTitle();

        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        int textCount = sharedMessage.getHeader().getFixedHeader().getItemCount();

        lastSInputMessage.fields = null;
        List<InputMessage.InputField> fields = new ArrayList<>();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        for (int i = 0; i < textCount; i++) {

            // Each record starts with a describer string. A describer beginning with @PROMPT is
            // followed by the prompt text and ends the loop early.
            String fieldDescriber = finder.nextCString("UTF-8");

            if (fieldDescriber.startsWith("@PROMPT")) {
                lastSInputMessage.prompt = finder.nextCString("UTF-8");
                break;
            } else {
                String fieldValue = finder.nextCString("UTF-8");
                // The mask byte is read only to move the finder past the record; it is not stored.
                int fieldMask = finder.nextByte();
                InputMessage.InputField field = new InputMessage.InputField();
                // Each field gets its value as a one-element default, is enabled, and has type
                // TEXT.
                field.defaultValue =new String[]{fieldValue};
                field.enabled = true;
                field.fieldText = fieldDescriber;
                field.fieldType = InputMessage.FieldType.TEXT;
                fields.add(field);

            }
        }

        // The array holds only the fields read before any prompt. For example, a count of 4 with
        // @PROMPT as the third record gives 2 fields.
        lastSInputMessage.fields = new InputMessage.InputField[fields.size()];
        fields.toArray(lastSInputMessage.fields);
        fields.clear();

        // The image URL and content text follow the last record read, whether the loop ended by
        // count or by prompt.
        lastSInputMessage.imgUrl = finder.nextCString("UTF-8");
        lastSInputMessage.contentText = finder.nextCString("UTF-8");

        sendDiagnosisMessageToFrontEnd(JSON.toJSONString(lastSInputMessage), 31);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Other keys return false, and nothing is sent.
        if(userInput.getKey()!=1
                && userInput.getKey()!=2
                && userInput.getKey()!=0xFFFC){
            return false;
        }
        final int userChoice = userInput.getKey();
        if(userChoice==1) {
            final String[] userInputs = userInput.getParameters();
            // A value count that differs from the field count is answered like a cancel, with
            // 0xFFFC.
            if(!(userInputs!=null && userInputs.length== lastSInputMessage.fields.length)){
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
            }else {
                ByteBuf bodyBuffer = PooledByteBufAllocator.DEFAULT.buffer();
                for (int index = 0; index < lastSInputMessage.fields.length; index++) {
                    try {
                        // Each value becomes C-string bytes in the charset mapped from the user's
                        // culture. If that charset is unsupported, the stack trace is printed and
                        // the value is left out of the body.
                        byte[] strBytes = ByteUtils.convertCStringBytes(userInputs[index], MiscUtils.cultureToCharsetName(getContext().getApplicationSettings().getUserProfile().getCulture()));
                        bodyBuffer.writeBytes(strBytes);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // If nothing was written, the body becomes a single zero byte.
                if (bodyBuffer.readableBytes() > 0) {
                    byte[] sharedMsgBody = ByteBufUtil.getBytes(bodyBuffer);
                    lastSharedMessage.setBody(sharedMsgBody);
                } else {
                    byte[] sharedMsgBody = new byte[]{(byte) 0};
                    lastSharedMessage.setBody(sharedMsgBody);
                }
                // The pooled buffer is released after its bytes have been copied out.
                bodyBuffer.release();
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
            }
        }else if(userChoice==2){
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
        }else if(userChoice == 0xFFFC){
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
        }
        // Reached in every handled case, so each of keys 1, 2 and 0xFFFC sends the message back.
        sendSharedMessageToDAVM(lastSharedMessage);
        return true;
    }
}
