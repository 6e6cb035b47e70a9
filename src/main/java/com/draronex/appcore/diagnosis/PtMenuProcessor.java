/*
 * Turns a menu message from the DAVM into a JSON list of item strings for the front end. When the
 * user picks an item, it writes the chosen position back into the same message and posts it to the
 * DAVM. onProcess stores the message in lastSharedMessage and rebuilds mListMenu and mListIndex
 * together, so onUserInput can map a shown position back to the original item position; onProcess
 * must therefore run before onUserInput. An item carrying a "<...>" tag is cut back to the text
 * before "<" unless the tag holds a reference the BpicManager accepts.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.diagnosis.message.MenuMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;

public class PtMenuProcessor extends DiagnosisProcessor {
    /**
     * Shown item texts, parallel to mListIndex: both are appended together only after an item is
     * accepted, so they always have the same size.
     */
    ArrayList<String> mListMenu = new ArrayList<String>();
    // Original item position in the message for each entry of mListMenu.
    private final ArrayList<Integer> mListIndex = new ArrayList<Integer>();

    protected PtMenuProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    private SharedMessage lastSharedMessage;

    @Override
    protected void onProcess(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom) {
        lastSharedMessage = msgSrc;

        getContext().startLogTraceIfNecessary();

        // The header's item count bounds how many strings are read; empty or failing items are
        // skipped, so mListMenu can end up shorter than itemCount.
        int itemCount = msgSrc.getHeader().getFixedHeader().getItemCount();

        MenuMessage header = new MenuMessage();
        header.title = msgSrc.getHeader().getTitle();

        final String culture = getContext().getCurrentPackage().getSelectedCulture();

        // For cultures containing "cn" or "zh", a title that CommonUtils flags as garbled is
        // replaced by the current package's text.
        if(culture.toLowerCase().contains("cn") || culture.toLowerCase().contains("zh")) {
            boolean messyCode = CommonUtils.isMessyCode(header.title);

            if(messyCode){
                header.title = getContext().getCurrentPackage().getText();
            }
        }

        // Both lists are cleared together so that their positions stay aligned.
        mListMenu.clear();
        mListIndex.clear();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msgSrc.getBody(), msgSrc.getBodyIndex());

        for (int i = 0; i < itemCount; i++) {
            try {
                // Each call reads the next null-terminated UTF-8 string and advances the finder,
                // so items are taken in message order.
                String item = finder.nextCString("UTF-8");

                // An empty item is dropped but i still advances, which is why mListIndex must
                // record the original position.
                if(TextUtils.isEmpty(item)) {
                    continue;
                }

                // Example: "Pump<#A12>" gives ss "<#A12>" and refStr "A12"; if the BpicManager
                // reports A12 as a BPIC reference the whole item is kept, otherwise it becomes
                // "Pump". For "Pump<#A12#x>", refStr is cut at the second "#" to "A12". A
                // substring failure is caught below and drops the item.
                if(item.contains("<") && item.contains(">")) {
                    if(item.contains("#")) {
                        String ss = item.substring(item.indexOf("<"));
                        String refStr = ss.substring(ss.indexOf("#")+1, ss.indexOf(">"));
                        if(refStr.contains("#")) {
                            refStr = refStr.substring(0,refStr.indexOf("#"));
                        }
                        // An empty reference such as "<#>" leaves only the text before "<".
                        if(TextUtils.isEmpty(refStr)) {
                            item = item.substring(0, item.indexOf("<"));
                        }
                        else
                        {
                            BpicManager manager = getContext().getApplicationContext().getBpicManager();
                            // Without a BpicManager the tag is always stripped.
                            if(manager != null)
                            {
                                if(!manager.isBPIC(refStr)) {
                                    item = item.substring(0, item.indexOf("<"));
                                }
                            }
                            else
                            {
                                item = item.substring(0, item.indexOf("<"));
                            }
                        }
                    }
                    else
                    {
                        item = item.substring(0, item.indexOf("<"));
                    }
                }


                mListMenu.add(item);
                mListIndex.add(i);

            }
            catch(Exception e) {
                // An exception drops only this item; the loop goes on with the next position.
                e.printStackTrace();
            }
        }

        String[] items = new String[mListMenu.size()];
        header.items = mListMenu.toArray(items);

        {
            // The MenuMessage goes to the front end as JSON with code 1. A literal backslash-n in
            // the text is escaped by the serializer to two backslashes plus n; the replace turns
            // that back into \n, which JSON reads as a newline.
            String json = JSON.toJSONString(header);
            if (!TextUtils.isEmpty(json)){
                json = json.replace("\\\\n", "\\n");
            }
            getContext().getGlobalDiagnosticMessage().setBody(json);
            getContext().getGlobalDiagnosticMessage().setCode(1);
            getContext().postDiagnosticMessageToFrontEnd();
        }


        header.title = null;
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient from, SharedMessage msgSrc, DummyDAVMNotification msgFrom) {
        // The dummy path reuses the same handling, with a null client and notification.
        onProcess(null, msgSrc, null);
    }

    @Override
    protected boolean onUserInput(UserInput in) {
        // selectedIndex defaults to the raw key. A key below mListMenu.size() is a shown position:
        // it is recorded in the data-stream path and mapped back through mListIndex. Example:
        // items "", "A", "B" give mListMenu [A, B] and mListIndex [1, 2], so key 1 sends index 2.
        // Larger keys such as 65532 pass through unchanged.
        int selectedIndex = in.getKey();
        if(mListMenu.size() > in.getKey()) {
            DataStreamActivityRpc.addMenu(mListMenu.get(in.getKey()));
            selectedIndex = mListIndex.get(in.getKey());
        }
        //先回退之前点击的菜单项
        if(in.getKey() == 65532) {
            DataStreamActivityRpc.removeLastPath();
        }
        DataStreamActivityRpc.lastActionCanBeDispose = true;


        // The stored message is reused: the selected index is set, the message is written into the
        // shared global buffer, and its bytes are copied with a timestamp into the DAVM parameter
        // before posting. The bytes must be taken after writeBuffer.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }

    @Override
    protected void onEnter(int oldProcessorType) {
    }

    @Override
    protected void onExit(int newProcessorType) {
    }
}
