/*
 * Turns a form message from the diagnostic side into a list of input fields, sends them to the
 * front end as JSON, and sends the user's entries back on the same message. onProcess reads one
 * record per field from the body: a type byte, a label, a pipe-separated value list and an enabled
 * byte. It also adds a free-text prompt field when the trailing strings ask for one. It keeps the
 * message in lastSharedMessage so that onUserInput can send it back through processMultiInput.
 * That means onProcess must run before any input arrives.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtFormProcessor extends DiagnosisProcessor {
    /**
     * Set on every onProcess call and reused as the reply frame by processMultiInput. It stays
     * null until the first message arrives.
     */
    private SharedMessage lastSharedMessage;

    protected PtFormProcessor(ProcessorContext context, int currentProcessorType) {
        super(context, currentProcessorType);
    }

    @Override
    protected void onProcess(DAVMServiceClient hmiClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;
        String title = sharedMessage.getHeader().getTitle();
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        InputMessage inputMessage = new InputMessage();
        inputMessage.title = title;
        List<InputMessage.InputField> fields = new ArrayList<>();

        // Reads itemCount - 1 field records. With an itemCount of 0 or 1, no records are read and
        // the finder moves straight on to the two trailing strings.
        for (int i = 0; i < itemCount - 1; ++i) {
            byte type = finder.nextByte();
            String name = finder.nextCString("UTF-8");
            name = MiscUtils.deleteSpecifiedCharactersForJsonFast(name);

            String value = finder.nextCString("UTF-8");
            value = MiscUtils.deleteSpecifiedCharactersForJsonFast(value);
            byte enabled = finder.nextByte();
            // The type byte's high bit clear means the field is required. The low seven bits
            // choose the kind: 0x02 is a checkbox and any other value is a list. For example, 0x82
            // is an optional checkbox and 0x01 is a required list.
            boolean isRequired = (type & 0x80) == 0;
            // TextUtils.split takes a regex, so the bar is escaped to split on a literal "|". An
            // empty value gives an empty array, which is why values[0] is guarded below. For
            // example, "@B|A|B" gives ["@B","A","B"].
            String[] values = TextUtils.split(value, "\\|");
            InputMessage.InputField field;
            if ((type & 0x7f) == 0x02) {
                field = new InputMessage.InputField();
                field.fieldType = InputMessage.FieldType.CHECKBOX;
                field.fieldText = name;
                String defaultValue = values.length > 0 ? values[0] : "";
                // A leading "@" is stripped in place, so "@1|On" becomes ["1","On"]. A bare "@"
                // leaves values unchanged because nothing remains after the prefix. Since
                // startsWith held, atPos is always 0.
                if (defaultValue.startsWith("@")) {
                    int atPos = defaultValue.indexOf("@");
                    defaultValue = defaultValue.substring(atPos + 1);
                    if (!TextUtils.isEmpty(defaultValue)) {
                        values[0] = defaultValue;
                    }
                }
                field.defaultValue = values;
                field.selectedValue = "0";
            } else {
                field = new InputMessage.InputField();
                field.fieldType = InputMessage.FieldType.LIST;
                field.defaultValue = values;
                field.fieldText = name;
                String defaultValue = values.length > 0 ? values[0] : "";
                // A list whose first entry is "@X" with a non-empty X preselects X and drops that
                // entry from the options. For example, "@B|A|B" becomes selected "B" with options
                // ["A","B"], and "@B" alone becomes selected "B" with null options. Without a
                // marker, all entries stay as options and nothing is selected.
                if (defaultValue.startsWith("@")) {
                    int atPos = defaultValue.indexOf("@");
                    defaultValue = defaultValue.substring(atPos + 1);
                    if (!TextUtils.isEmpty(defaultValue)) {
                        field.selectedValue = defaultValue;
                        if (values.length >= 2) {
                            field.defaultValue = new String[values.length - 1];
                            System.arraycopy(values, 1, field.defaultValue, 0, field.defaultValue.length);
                        } else {
                            field.defaultValue = null;
                        }
                    } else {
                        field.selectedValue = "";
                    }
                } else {
                    field.selectedValue = "";
                }
            }
            // The byte is signed, so values 0x80 to 0xFF are negative and count as disabled along
            // with 0.
            field.enabled = enabled > 0;
            field.isRequired = isRequired;
            fields.add(field);
        }

        String fixedHeader = finder.nextCString("UTF-8");
        fixedHeader = MiscUtils.deleteSpecifiedCharactersForJsonFast(fixedHeader);

        String fixedFooter = finder.nextCString("UTF-8");
        fixedFooter = MiscUtils.deleteSpecifiedCharactersForJsonFast(fixedFooter);
        // Only an exact "@PROMPT" header with a non-empty footer appends an optional free-text
        // field, labelled by the footer, after all parsed fields.
        if (fixedHeader.equals("@PROMPT") && fixedFooter.length() > 0) {
            InputMessage.InputField field = new InputMessage.InputField();
            field.fieldType = InputMessage.FieldType.TEXT;
            field.fieldText = fixedFooter;
            field.isRequired = false;
            field.selectedValue = "";
            field.enabled = true;
            fields.add(field);
        }

        // The array is sized exactly to the list, so toArray fills it in place instead of
        // allocating a new one.
        inputMessage.fields = new InputMessage.InputField[fields.size()];
        if (inputMessage.fields.length > 0) {
            fields.toArray(inputMessage.fields);
        }

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        getContext().getGlobalDiagnosticMessage().setCode(33);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        // Reuses the real parsing path. onProcess reads neither the client nor the notification,
        // so passing null is acceptable.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Key 0 submits the entered parameters. Any other key is handed to unlock. Both paths
        // return true, so every input counts as handled here.
        if (userInput.getKey() == 0) {
            processMultiInput(0, userInput.getParameters());
        } else {
            getContext().unlock(userInput.getKey());
        }

        return true;
    }

    /**
     * If there are parameters, they are encoded with the user profile's culture, and the result
     * replaces the stored body unless it is null. Otherwise the original body is sent back
     * unchanged. The method needs lastSharedMessage from an earlier onProcess.
     */
    private boolean processMultiInput(int selectedIndex, String[] messageBodyStrings) {
        if (messageBodyStrings != null && messageBodyStrings.length > 0) {
            byte[] messageBody = buildMessageBody(messageBodyStrings,
                    getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
            if (messageBody != null) {
                lastSharedMessage.setBody(messageBody);
            }
        }

        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        // The frame must be written into the global buffer before its bytes are copied below.
        // ByteBufUtil.getBytes copies the readable bytes without moving the buffer's indices.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

        getContext().postMessageToDAVMAutoReset();
        return true;
    }

    @Override
    protected void onEnter(int lastProcessorType) {
    }

    @Override
    protected void onExit(int nextProcessorType) {
    }
}
