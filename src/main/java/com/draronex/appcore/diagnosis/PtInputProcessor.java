/*
 * Turns a DAVM input request into a one-field input form for the front end and sends the user's
 * answer back. onProcess maps the header flag to a field type, reads the prompt and default value
 * from the body, posts the form as JSON with code 5, and keeps the message. onUserInput then
 * writes the entered text into that message's body, sets the selected index to the key, and posts
 * the whole message through the shared global buffer. Entering or leaving the state clears both
 * stored fields.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtInputProcessor extends DiagnosisProcessor {
    protected PtInputProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    /**
     * The message being answered; onUserInput and processSingleInput dereference it, so input must
     * follow onProcess.
     */
    private SharedMessage lastSharedMessage;
    private InputMessage lastInputMessage;

    @Override
    protected void onEnter(int ptFrom) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onExit(int ptTo) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;
        InputMessage inputMessage = new InputMessage();
        inputMessage.fields = new InputMessage.InputField[1];
        inputMessage.fields[0] = new InputMessage.InputField();
        inputMessage.title = sharedMessage.getHeader().getTitle();

        int type = sharedMessage.getHeader().getFixedHeader().getFlag();
        // The header item count is reused as the maximum input length.
        int len = sharedMessage.getHeader().getFixedHeader().getItemCount();

        //兼容老的消息映射P=X
        if (type == 80) {
            // Remapped before classification so the legacy flag takes the hex branch.
            type = 88;
        }

        if (type == 68 || type == 100 || type == 78 || type == 110 || type == 70 || type == 102) {//数字D、d、N、n、F、f
            inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERIC;
        } else if (type == 88 || type == 120 || type == 72 || type == 104) {//十六进制X、x、H、h
            inputMessage.fields[0].fieldType = InputMessage.FieldType.HEX;
        } else if (type == 65 || type == 97 || type == 67 || type == 99 || type == 85 || type == 76) {//字母和数字C、c、A、a、U、L
            inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
        } else if (type == 86 || type == 118 ||type==42||type==63) {//文本V、v、*（产品序列号）、?（CAN ID）
            inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        } else if (type == 35) {//#     DOIP ID
            inputMessage.fields[0].fieldType = InputMessage.FieldType.HEX_AND_DEC;
        } else {
            // Any unlisted flag falls back to plain text.
            inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        }

        ByteUtils.Finder f = new ByteUtils.Finder();
        f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // Body holds a prompt C string and then a default value C string, and the default is
            // also preselected. If reading fails, the form is still posted without a default or
            // max length.
            inputMessage.fields[0].fieldText = f.nextCString("UTF-8");//提示字符串
            String s=f.nextCString("UTF-8");

            inputMessage.fields[0].defaultValue = new String[1];
            inputMessage.fields[0].defaultValue[0] = s;
            inputMessage.fields[0].selectedValue = inputMessage.fields[0].defaultValue[0];
            inputMessage.fields[0].enabled = true;
            inputMessage.fields[0].maxLen = len;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even if parsing failed part way.
        lastInputMessage = inputMessage;


        String s = JSON.toJSONString(inputMessage);
        getContext().getGlobalDiagnosticMessage().setBody(s);
        getContext().getGlobalDiagnosticMessage().setCode(5);

        getContext().postDiagnosticMessageToFrontEnd();
    }


    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null,sharedMessage,null);
    }


    /*
     *
     * 输入框单独处理
     *
     * */
    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput userInput) {
        //如果类型不对
        int type = lastSharedMessage.getHeader().getFixedHeader().getType();
        if (type == 5
                || type == 6
                || type == 7
                || type == 18
                || type == 17
                || type == 19) {

        } else {
            return false;
        }
        String culture = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        processSingleInput(userInput.getKey(), userInput.getParameters(),culture);
        return true;
    }


    /**
     * 输入框处理
     *
     * @param requestSelection
     * @param parms
     * @param culture
     * @return
     */
    private boolean processSingleInput(int requestSelection, String[] parms,String culture) {
        // Key 65532 or no parameters leave the original body untouched, but the selected index is
        // still set and the message is sent. A null encoding result becomes a single zero byte.
        if (requestSelection != 65532 && parms != null && parms.length > 0) {
                byte[] b = buildCStringBody(parms[0],culture);
                if (b == null) {
                    //如果输入的不是CString的话
                    b = new byte[1];
                    b[0] = 0;
                }
                if (b != null) {
                    lastSharedMessage.setBody(b);
                } else {
                    //本地解析出错了
                    return false;
                }
            }
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(requestSelection);
        // The whole message is serialized into the shared global buffer, and its bytes and a
        // timestamp are copied into the global DAVM parameter before posting.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());


        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

        getContext().postMessageToDAVMAutoReset();

        return true;
    }
}
