/*
 * Decodes a hidden-function screen from the message body into one reused HiddenFuncMessage and
 * posts it as JSON with code 22. The body holds a prompt, two byte arrays shown as hex, checkbox
 * or list fields, a second prompt and buttons. User input sets the item index and, for a field
 * change, a 3-byte body on the kept shared message; every key is then sent back to the engine as
 * the selected index. onUserInput depends on the state left by onProcess.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.HiddenFuncMessage;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

/**
 * 隐藏功能，可以执行相应的操作
 */
public class PtHiddenProcessor
        extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    /**
     * Reused across messages within a view; onUserInput reads its fields to choose between the
     * checkbox and list encodings.
     */
    private HiddenFuncMessage lastHiddenFuncMessage;

    protected PtHiddenProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int prevType) {
        lastHiddenFuncMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastHiddenFuncMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;        // backup the message
        // Each part is cleared on reuse so that, if decoding stops early, parts from the previous
        // message are not sent again.
        if (lastHiddenFuncMessage != null) {
            lastHiddenFuncMessage.binData = null;
            lastHiddenFuncMessage.buttons = null;
            lastHiddenFuncMessage.fields = null;
            lastHiddenFuncMessage.dataSource = null;
            lastHiddenFuncMessage.prompt = null;
            lastHiddenFuncMessage.functionData = null;
            lastHiddenFuncMessage.title = null;
        } else {
            lastHiddenFuncMessage = new HiddenFuncMessage();
        }

        // 解码消息
        lastHiddenFuncMessage.title = lastSharedMessage.getHeader().getTitle();
        lastHiddenFuncMessage.functionData = new HiddenFuncMessage.FunctionData();
        lastHiddenFuncMessage.dataSource = new HiddenFuncMessage.DataSource();
        // The selection values come from the header's focus and item indexes, not from the body.
        lastHiddenFuncMessage.dataSource.selectCount = message.getHeader().getFixedHeader().getFocusIndex();
        lastHiddenFuncMessage.dataSource.selectIndex = message.getHeader().getFixedHeader().getItemIndex();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // The body is read strictly in order: prompt, function array, data-source array, fields,
        // prompt, buttons; an exception stops decoding, and whatever was filled so far is still
        // sent.
        try {
            lastHiddenFuncMessage.functionData.prompt = finder.nextCString("UTF-8");
            lastHiddenFuncMessage.functionData.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());

            lastHiddenFuncMessage.dataSource.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());

            // search fields that be showed in the page
            int field_count = message.getHeader().getFixedHeader().getItemCount();      // 项目数量
            // The array is sized from the header's item count, so slots that are never decoded
            // stay null.
            lastHiddenFuncMessage.fields = new InputMessage.InputField[field_count];

            for (int i = 0; i < field_count; ++i) {
                byte field_type = finder.nextByte();
                InputMessage.InputField field = new InputMessage.InputField();
                // Checkbox record: type byte 0, a name that is skipped, text, a checked byte, then
                // the enabled byte read after the branch, which overrides the true set here.
                if (field_type == 0x00) {
                    field.fieldType = InputMessage.FieldType.CHECKBOX;
                    finder.nextCString("UTF-8");                    // drop the field name
                    field.fieldText = finder.nextCString("UTF-8");
                    field.enabled = true;

                    byte checked = finder.nextByte();           // checked/uncheck could be drop ?
                    field.defaultValue = new String[] { checked > 0 ? "1" : "0" };
                } else if (field_type == 0x01) {
                    // List record: type byte 1, text, a 16-bit count, that many strings, a 16-bit
                    // index of the selected string, then the enabled byte; e.g. count 3 with index
                    // 1 selects the second string.
                    field.fieldType = InputMessage.FieldType.LIST;
                    field.fieldText = finder.nextCString("UTF-8");

                    int list_count = finder.nextShort();
                    field.defaultValue = new String[list_count];
                    for (int j = 0; j < list_count; ++j) {
                        field.defaultValue[j] = finder.nextCString("UTF-8");
                    }

                    field.selectedValue = field.defaultValue[finder.nextShort()];
                } else {
                    // An unknown type byte ends the field loop; later slots stay null, and reading
                    // goes on to the prompt from the current position.
                    break;
                }

                field.enabled = finder.nextByte() > 0;

                lastHiddenFuncMessage.fields[i] = field;
            }

            lastHiddenFuncMessage.prompt = finder.nextCString("UTF-8");

            // The button count comes from the header; each button is a text string followed by an
            // enabled byte.
            int button_count = message.getHeader().getFixedHeader().getButton();
            lastHiddenFuncMessage.buttons = new DTCMessage.ButtonItem[button_count];

            for (int i = 0; i < button_count; ++i) {
                DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
                button.text = finder.nextCString("UTF-8");
                button.enabled = finder.nextByte() > 0;

                lastHiddenFuncMessage.buttons[i] = button;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message_record = JSON.toJSONString(lastHiddenFuncMessage);
        getContext().getGlobalDiagnosticMessage().setBody(message_record);
        getContext().getGlobalDiagnosticMessage().setCode(22);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(
            DAVMDummyServiceClient client,
            SharedMessage sharedMessage,
            DummyDAVMNotification notification) {

        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        boolean processed = false;

        // do/while(false) lets the no-parameter case skip the edits with break, while the key is
        // still forwarded below.
        do {
            processed = input.getParameters() != null && input.getParameters().length > 0;
            if (!processed) {
                break;
            }

            // 65518 carries only a new item index.
            if (input.getKey() == 65518) {
                lastSharedMessage.getHeader().getFixedHeader().setItemIndex(Integer.valueOf(input.getParameters()[0]));
            } else if (input.getKey() == 65519) {
                // 65519 carries the item index and a new value in parameters[1].
                int item = Integer.valueOf(input.getParameters()[0]);
                lastSharedMessage.getHeader().getFixedHeader().setItemIndex(item);

                // The body sent back is 0x00, the checked flag, 0x00 for a checkbox, or 0x01
                // followed by the selection as a big-endian 16-bit value for a list, e.g.
                // selection 258 gives 01 01 02.
                byte[] bin = new byte[3];
                InputMessage.InputField field = lastHiddenFuncMessage.fields[item];
                if (field.fieldType == InputMessage.FieldType.CHECKBOX) {
                    bin[0] = 0x00;
                    bin[1] = Integer.valueOf(input.getParameters()[1]) > 0 ? (byte) 0x01 : (byte) 0x00;
                    bin[2] = 0x00;
                } else {
                    int selected = Integer.valueOf(input.getParameters()[1]) & 0xFFFF;
                    bin[0] = 0x01;
                    bin[1] = (byte) ((selected & 0xFF00) >> 8);
                    bin[2] = (byte) (selected & 0xFF);
                }

                lastSharedMessage.setBody(bin);
            }
        } while (false);


        // Every key is forwarded with itself as the selected index, even without parameters, and
        // true is always returned.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        sendSharedMessageToDAVM(lastSharedMessage);

        processed = true;
        return processed;
    }
}
