/*
 * Builds a multi-field input form from a DAVM message and sends the user's answers back. onProcess
 * reads up to itemCount field records, each made of a label, a candidates string and an enabled
 * byte. An "@PROMPT" label ends the list and supplies the prompt. The form is posted as JSON with
 * code 6. onUserInput acts only when the stored message's type is 5, 6, 7, 17, 18 or 19, and
 * returns false otherwise. For key 65530 with values, the body is replaced with buildMessageBody's
 * encoding and index 0 is sent; any other key is sent as the index. Both stored fields are cleared
 * on enter and exit, so input depends on a message processed since the last entry.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtMultInputProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    private InputMessage lastInputMessage;

    protected PtMultInputProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onEnter(int oldProcessorType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onExit(int newProcessorType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom) {
        lastSharedMessage = msgSrc;

        InputMessage inputMessage = new InputMessage();
        inputMessage.title = msgSrc.getHeader().getTitle();
        int itemCount = msgSrc.getHeader().getFixedHeader().getItemCount();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msgSrc.getBody(), msgSrc.getBodyIndex());

        List<InputMessage.InputField> inputFieldList = new ArrayList<>();

        for (int i=0; i<itemCount; i++) {
            try {
                String fieldText = finder.nextCString("UTF-8");
                
                // After "@PROMPT" the next string is the prompt and reading stops; later records
                // are ignored even if itemCount is larger.
                if(fieldText.startsWith("@PROMPT")) {
                    inputMessage.prompt = finder.nextCString("UTF-8");
                    break;
                }
                else {
                    InputMessage.InputField inputField = new InputMessage.InputField();
                    inputField.fieldText = fieldText;
                    String candidates = finder.nextCString("UTF-8");

                    // Masked to 0..255; any nonzero value means enabled.
                    int enabled = (finder.nextByte() & 0xFF);

                    // A "|" makes a list field; without one, the field is a text box whose single
                    // default value is the candidates string itself.
                    if(candidates.indexOf("|") >= 0) {//list
                        inputField.fieldType = InputMessage.FieldType.LIST;
                        // TextUtils.split takes a regular expression, so the pipe is escaped.
                        String[] strings = TextUtils.split(candidates, "\\|");

                        List<String> cList = new ArrayList<>();
                        int defaultIdx = -1;

                        for(int j = 0; j < strings.length; j++) {
                            // An entry starting with "@" marks the default: its remainder becomes
                            // selectedValue and it is left out of cList. defaultIdx is its
                            // position among all split parts, not within cList, and a later "@"
                            // entry overrides an earlier one.
                            if(strings[j].startsWith("@")) {
                                if(strings[j].length() > 1) {
                                    inputField.selectedValue = strings[j].substring(1);
                                }
                                else {
                                    inputField.selectedValue = "";
                                }

                                defaultIdx = j;
                            }
                            else {
                                cList.add(strings[j]);
                            }
                        }

                        // Example: "A|@|B" gives cList [A, B], defaultIdx 1 and an empty value, so
                        // selectedValue becomes "B". "A|@C|B" keeps "C". Without a marker, the
                        // first entry is used, or "" if the list is empty. An empty marker at the
                        // end, as in "A|@", leaves "".
                        if(defaultIdx > -1) {
                            if(TextUtils.isEmpty(inputField.selectedValue) && defaultIdx < cList.size()) {//如果默认值为空，则取默认列表项的值
                                inputField.selectedValue = cList.get(defaultIdx);
                            }
                        }
                        else {
                            if (cList.size() > 0) {
                                inputField.selectedValue = cList.get(0);
                            }
                            else {
                                inputField.selectedValue = "";
                            }
                        }

                        // defaultValue holds the candidates without the marker entry.
                        inputField.defaultValue = new String[cList.size()];
                        if (cList.size() > 0) {
                            inputField.defaultValue = cList.toArray(inputField.defaultValue);
                        }
                        inputField.enabled = (enabled != 0);

                        cList.clear();
                    } 
                    else {//input box
                        inputField.fieldType = InputMessage.FieldType.TEXT;
                        inputField.defaultValue = new String[1];
                        inputField.defaultValue[0] = candidates;
                        inputField.enabled = (enabled != 0);
                    }

                    inputFieldList.add(inputField);
                }
            } 
            catch (Exception e) {
                // Any read failure stops parsing; the fields read so far are still posted.
                e.printStackTrace();
                break;
            }
        }

        // fields is never null; it is an empty array when no field was read.
        inputMessage.fields = new InputMessage.InputField[inputFieldList.size()];
        if (inputMessage.fields.length > 0) {
            inputFieldList.toArray(inputMessage.fields);
        }

        lastInputMessage = inputMessage;

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        getContext().getGlobalDiagnosticMessage().setCode(6);
        getContext().postDiagnosticMessageToFrontEnd();

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient from, SharedMessage msgSrc, DummyDAVMNotification msgFrom) {
        onProcess(null, msgSrc, null);
    }

    @Override
    protected boolean onUserInput(UserInput in) {

        int subType = lastSharedMessage.getHeader().getFixedHeader().getType();

        if(subType == 5 || subType == 6 ||
           subType == 7 || subType == 18 ||
           subType == 17 || subType == 19) {

            final String culture = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            processMultiInput(in.getKey(), in.getParameters(), culture);

            return true;
        }

        return false;
    }

    private boolean processMultiInput(int key, final String[] userInputs, final String culture){
        // The body is replaced only when buildMessageBody returns non-null; otherwise the original
        // body is sent again.
        if(userInputs != null && userInputs.length > 0 && key == 65530) {

            byte[] body = buildMessageBody(userInputs, culture);

            if(body != null) {
                lastSharedMessage.setBody(body);
            }
        }

        // 65530 goes out as selected index 0; other keys go out unchanged.
        if (key == 65530){
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
        }else{
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        }
        // The stored message is written into the global buffer first, so the copied bytes include
        // the new index and body.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }
}
