/*
 * Turns a trouble-code list from the diagnostic engine into a DTCMessage for the front end, then
 * sends the user's button presses back. onProcess reads four strings per item, the button captions
 * and the header's button bitmask. It then skips status byte pairs and optionally reads a per-item
 * disable mask, posting the result as JSON under code 9. It keeps the request message and the
 * built DTCMessage so that onUserInput can answer that same message with the chosen key; both
 * methods are synchronized on this state, and onEnter and onExit clear it.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtDtcProcessor extends DiagnosisProcessor {

    /**
     * The request being answered; onUserInput writes the selected key into it and sends it back,
     * and sends nothing while it is null.
     */
    private SharedMessage lastSharedMessage;
    /**
     * Reused across calls; its buttons are reset at the start of every onProcess so captions from
     * an earlier list do not linger.
     */
    private DTCMessage lastDTCMessage;

    protected PtDtcProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);

    }

    @Override
    protected void onEnter(int preProcessorType) {
        this.lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    protected void onExit(int nextProcessorType) {
        this.lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    protected synchronized  void onProcess(DAVMServiceClient service,
                              SharedMessage sharedMessage,
                              DAVMNotification notification) {
        UMengHelper.onEvent(UMengEvent.DiagReadDTC);
        if (lastDTCMessage == null) {
            lastDTCMessage = new DTCMessage();
        }
        lastDTCMessage.erase = null;
        lastDTCMessage.freeze = null;
        lastDTCMessage.user1 = null;
        lastDTCMessage.user2 = null;
        lastDTCMessage.reportbtn = null;
        this.lastSharedMessage = sharedMessage;

        lastDTCMessage.title = sharedMessage.getHeader().getTitle();

        // The item count comes from the header, not the body, and the body is read as if it holds
        // that many entries.
        int count = sharedMessage.getHeader().getFixedHeader().getItemCount();

        lastDTCMessage.items = new DTCMessage.DTCItem[count];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(),sharedMessage.getBodyIndex());

        for(int i = 0 ; i < count ; i++){
            try {
                // The item is created before any read so the btnMask loop below always finds it,
                // even if parsing this entry threw; a failed entry keeps whatever fields were
                // read.
                lastDTCMessage.items[i] = new DTCMessage.DTCItem();
                lastDTCMessage.items[i].name = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].text = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].state = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].help = finder.nextCString("UTF-8");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        int btnTab = sharedMessage.getHeader().getFixedHeader().getButton();

        // Five captions always follow the items; the first is read only to advance past it.
        String tab0 = finder.nextCString("UTF-8");
        String eraseText = finder.nextCString("UTF-8");
        String freezeText = finder.nextCString("UTF-8");
        String user1Text = finder.nextCString("UTF-8");
        String user2Text = finder.nextCString("UTF-8");

        // Bits 0x02 to 0x20 each add one button and bit 0x01 is ignored; for example, 0x26 gives
        // the erase, freeze and report buttons.
        if( (btnTab&0x3E) > 0) {
            if ((btnTab &0x02) > 0) {
                lastDTCMessage.erase = new DTCMessage.ButtonItem();
                lastDTCMessage.erase.key = 0xfff1;
                lastDTCMessage.erase.text = TextUtils.isEmpty(eraseText) ? "Erase" : eraseText;
                // Only the report button is created enabled; the others start disabled.
                lastDTCMessage.erase.enabled = false;
            }

            if ((btnTab & 0x04) > 0) {
                lastDTCMessage.freeze = new DTCMessage.ButtonItem();
                lastDTCMessage.freeze.key = 0xfff5;
                lastDTCMessage.freeze.text = TextUtils.isEmpty(freezeText) ? "Freeze" : freezeText;
                lastDTCMessage.freeze.enabled = false;
            }

            if ((btnTab & 0x08) > 0) {
                lastDTCMessage.user1 = new DTCMessage.ButtonItem();
                lastDTCMessage.user1.key = 0xffe0;
                lastDTCMessage.user1.text = TextUtils.isEmpty(user1Text) ? "Button1" : user1Text;
                lastDTCMessage.user1.enabled = false;
            }

            if ((btnTab & 0x10) > 0) {
                lastDTCMessage.user2 = new DTCMessage.ButtonItem();
                lastDTCMessage.user2.key = 0xffe1;
                lastDTCMessage.user2.text = TextUtils.isEmpty(user2Text) ? "Button2" : user2Text;
                lastDTCMessage.user2.enabled = false;
            }

            if ((btnTab & 0x20) > 0) {
                // The report caption is read only when bit 0x20 is set, so the rest of the body is
                // read one string later in that case.
                String reportText = finder.nextCString("UTF-8");
                lastDTCMessage.reportbtn = new DTCMessage.ButtonItem();
                lastDTCMessage.reportbtn.key = 0xffe2;
                lastDTCMessage.reportbtn.text = TextUtils.isEmpty(reportText) ? "reportbtn" : reportText;
                lastDTCMessage.reportbtn.enabled = true;
            }
        }

        for(int i = 0 ; i < count ; i++){
            // Two status bytes per item are skipped to keep the reader aligned.
            byte happen = finder.nextByte();
            byte curr = finder.nextByte();
        }

        // The header flag gives how many further byte pairs to skip.
        for (int i = 0; i < sharedMessage.getHeader().getFixedHeader().getFlag(); i++) {
            byte unknown = finder.nextByte();
            byte unknown2 = finder.nextByte();
        }

        for (int i = 0; i < count; i++) {

            int disableBtn = 0;

            // A per-item disable mask is read only when the header state is 1; otherwise every
            // item gets mask 0.
            if (sharedMessage.getHeader().getFixedHeader().getState() == 1) {
                disableBtn = finder.nextByte() & 0xff;
            }

            lastDTCMessage.items[i].btnMask = disableBtn;
        }

        // Stored in the context as well as posted as JSON under code 9.
        getContext().setLastDTCMessage(lastDTCMessage);
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(lastDTCMessage));
        getContext().getGlobalDiagnosticMessage().setCode(9);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient service, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        // The service and notification are not used, so the dummy path parses the same way.
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected synchronized boolean onUserInput(UserInput input) {
        // Negative keys, and input arriving before any list, are accepted but send nothing.
        if (input.getKey() < 0 || lastSharedMessage == null) {
            return true;
        }

        // A first parameter means the key applies to one item, whose index is that parameter.
        boolean willModifyFocus = input.getParameters() != null
                && input.getParameters().length > 0;

        if (willModifyFocus) {
            switch (input.getKey()){
                case 0xfff5:
                case 0xffe0:
                case 0xffe1: {
                    lastSharedMessage
                            .getHeader()
                            .getFixedHeader()
                            .setFocusIndex(
                                    Integer.valueOf(input.getParameters()[0])
                            );
                    //记录冻结帧dtc码
                    if (input.getKey() == 0xfff5) {
                        // For the freeze key the selected item's code name is also saved;
                        // parameter "2" records items[2].name.
                        getContext().setFreezeDtcCode(lastDTCMessage.items[Integer.valueOf(input.getParameters()[0])].name);
                    }
                    break;
                }
            }
        }
        // The pressed key itself goes back as the selected index.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());

        // Serialises the updated request into the shared global buffer, timestamps it and copies
        // the bytes into the DAVM parameter before posting.
        lastSharedMessage.writeBuffer(this.getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

}
