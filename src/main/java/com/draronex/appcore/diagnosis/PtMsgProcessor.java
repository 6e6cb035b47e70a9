/*
 * Handles message notifications from the DAVM: flag 16 carries VIN details, and any other flag
 * carries a text message. A text message is shown on the front end or, while the data stream
 * activity is active, sent straight to it. Flags 14 and 15 also release the DAVM at once through
 * UNLOCK_WITH_SELECTED_KEY, with key 65532 if onUserInput has recorded that key and 65529
 * otherwise. lastMsgMessage keeps the last shown flag, index and text so that exact repeats are
 * dropped. onEnter resets it together with isEscPressed.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.VinScanPathManager;
import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.io.UnsupportedEncodingException;

public class PtMsgProcessor extends DiagnosisProcessor {
    /**
     * Null until the first text message; getLastMsgMessage exposes it.
     */
    private MessageMessage lastMsgMessage;
    /**
     * Created lazily and reused; setSource is called before every read.
     */
    private ByteUtils.Finder finder;
    private boolean isEscPressed;

    public MessageMessage getLastMsgMessage() {
        return lastMsgMessage;
    }

    protected PtMsgProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onEnter(int oldProcessorType) {
        isEscPressed = false;
        lastMsgMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom) {
        int flag = msgSrc.getHeader().getFixedHeader().getFlag();
        // The unlock happens before dispatch, so the message content is still handled afterwards;
        // a recorded 65532 is used for one unlock only.
        if (flag == 15 || flag == 14){//unlock
            if (isEscPressed){
                unlock(65532);
            }else{
                unlock(65529);
            }
            if (isEscPressed){
                isEscPressed = false;
            }
        }
        if(flag == 16) {//vin
            processVinDetailMsg(from, msgSrc, msgFrom);
        } else {//message
            processMessageMsg(from, msgSrc, msgFrom);
        }
    }


    @Override
    protected void onProcessDummy(DAVMDummyServiceClient from, SharedMessage msgSrc, DummyDAVMNotification msgFrom) {
        onProcess(null, msgSrc, null);
    }

    @Override
    protected boolean onUserInput(UserInput in) {
        // Each input pops the last data-stream path.
        DataStreamActivityRpc.removeLastPath();

        if(lastMsgMessage != null){
            // Clearing the text makes the next duplicate check fail, so the same text is shown
            // again after input.
            lastMsgMessage.text = "";
        }
        // The first 65532 press only sets isEscPressed and does not unlock; that key is sent by
        // the next flag 14 or 15 message. Any other key unlocks at once. Once the flag is set,
        // every key unlocks directly, and the flag stays set until such a message or onEnter
        // clears it.
        if (!isEscPressed){
            if (in.getKey() == 65532){
                isEscPressed = true;
            }else{
                unlock(in.getKey());
            }
        }else{
            unlock(in.getKey());
        }
        return true;
    }

    private void unlock(int key){
        getContext().controlDavm("UNLOCK_WITH_SELECTED_KEY", String.valueOf(key));
    }

    private void processVinDetailMsg(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom){
        int flag = msgSrc.getHeader().getFixedHeader().getFlag();
        VinDetailMessage vinDetailMessage = new VinDetailMessage();
        vinDetailMessage.flag = flag;
        vinDetailMessage.title = msgSrc.getHeader().getTitle();
        vinDetailMessage.vin = getContext().getCurrentVin();
        if (finder == null) finder = new ByteUtils.Finder();
        finder.setSource(msgSrc.getBody(), msgSrc.getBodyIndex());

        // The VIN text and scan path are read and posted only in VIN detail run mode.
        if (getContext().getCurrentRunMode() == ProcessorContext.RUN_MODE_VIN_DETAIL) {
            try {

                vinDetailMessage.text = finder.nextCString("UTF-8");

                // The second string is the scan path; it is stored in the context and then saved
                // with the VIN through VinScanPathManager.
                getContext().setCurrentScanPath(finder.nextCString("UTF-8"));
                vinDetailMessage.scanPath = getContext().getCurrentScanPath();

                //处理vin信息
                VinScanPathManager.storeVinScanPathData(getContext().getContext(), vinDetailMessage.vin, vinDetailMessage.scanPath);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // UTF-8 is a standard Java charset, so the bytes are filled in practice; they are
            // posted with the values 121 and 4.
            String json = vinDetailMessage.toJsonString();
            byte []outputs=null;
            try {
                outputs=json.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            getContext().postDiagnosticUserMessageToFrontEnd(121,4,outputs);
        }
        // unlock(1) runs in every run mode, so the DAVM continues whether or not details were
        // posted.
        unlock(1);
    }

    private void processMessageMsg(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom) {
        if (lastMsgMessage == null) {
            lastMsgMessage = new MessageMessage();
        }
        int flag = msgSrc.getHeader().getFixedHeader().getFlag();
        int index = msgSrc.getHeader().getFixedHeader().getItemIndex();

        boolean isFlagEqual = (lastMsgMessage.flag == flag);
        boolean isIndexEqual = (lastMsgMessage.index == index);

        // For flag 14, an equal flag and index are enough to skip; the text is not compared and
        // the body is not read.
        if (flag == 14 && isFlagEqual && isIndexEqual){
            return;
        }

        if (finder == null) finder = new ByteUtils.Finder();
        finder.setSource(msgSrc.getBody(), msgSrc.getBodyIndex());

        String title = msgSrc.getHeader().getTitle();
        // Title and text are cleaned before comparing, so the duplicate check works on cleaned
        // text.
        title = MiscUtils.deleteSpecifiedCharactersForJsonFast(title);
        String text = finder.nextCString("UTF-8");
        text = MiscUtils.deleteSpecifiedCharactersForJsonFast(text);
        boolean isTextEqual = TextUtils.equals(lastMsgMessage.text, text);
        // skip a message identical to the last one
        if (isFlagEqual && isIndexEqual && isTextEqual) {
            return;
        }

        // The stored fields change only when something differs, and they become the reference for
        // the next check.
        lastMsgMessage.title = title;
        lastMsgMessage.flag = flag;
        lastMsgMessage.index = index;
        lastMsgMessage.text = text;

        Log.d("MSG", ">>>>>>>" + lastMsgMessage.text);

        // send directly while the data stream activity is active
        if(DataStreamActivityRpc.getActivityState()){
            DataStreamActivityRpc.send(lastMsgMessage);
        }else{
            // WriteMapNullValue keeps null fields in the JSON. The replaces undo double escaping:
            // a literal backslash-r, backslash-n or backslash-t serializes with two backslashes
            // and becomes a JSON control escape again. The message is posted with code 4.
            String json = JSON.toJSONString(lastMsgMessage,SerializerFeature.WriteMapNullValue);
            if(json!=null){
                if(json.length() > 0){
                    if(json.contains("\\\\r")){
                        json = json.replace("\\\\r","\\r");
                    }
                    if(json.contains("\\\\n")){
                        json = json.replace("\\\\n","\\n");
                    }
                    if(json.contains("\\\\t")){
                        json = json.replace("\\\\t","\\t");
                    }
                }
            }
            getContext().getGlobalDiagnosticMessage().setBody(json);
            getContext().getGlobalDiagnosticMessage().setCode(4);
            getContext().postDiagnosticMessageToFrontEnd();
        }
    }

    @Override
    protected void onExit(int newProcessorType) {
    }
}
