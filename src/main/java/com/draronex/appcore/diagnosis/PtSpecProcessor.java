/*
 * Turns a spec-list message into a SpecMessage for the front end, then hands control back to the
 * lower layer with a key and an index window. onProcess branches on the header mark. A mark of
 * 0xff only reports the visible row range. Any other mark parses items, focus index and buttons
 * from the body in that order, posts the JSON, and finishes in endProcessShow. User input stores a
 * visible range and a selected row in atomic counters that the next message reads. The counters
 * are created in onEnter, so processing relies on it having run first.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class PtSpecProcessor extends DiagnosisProcessor
    implements INotificationListener<SpecMessage>{

    /**
     * Window of rows set by a key -2 input; from 0 and to 0 together mean no window has been set.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    /**
     * Row the user picked, -1 for none; parseFocusIndex reads it once for the next shown message
     * and then resets it.
     */
    private AtomicInteger lastspecRowIndex;
    private int focusIndex;
    private SpecMessage lastSpecMessage;
    protected PtSpecProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int prevType) {
        // The null checks keep the range and row values across re-entries; only focusIndex is
        // reset on each enter.
        if (rangeFromIndex == null) {
            rangeFromIndex = new AtomicInteger(0);
        }
        if (rangeToIndex == null) {
            rangeToIndex = new AtomicInteger(0);
        }
        if (lastspecRowIndex == null) {
            lastspecRowIndex = new AtomicInteger(-1);
        }
        focusIndex = 0;

    }

    @Override
    protected void onExit(int nextType) {
        // The pending input and row count are cleared, but the range counters keep their values
        // for the next enter.
        lastInput = null;
        rowCount = 0;
    }

    /**
     * Item count of the last shown message; it sizes the items array and bounds the range sent by
     * processVisibleRange.
     */
    private int rowCount;

    /**
     * Clamps the stored window to rowCount before unlocking. With rowCount 25 and a stored 30..40,
     * from becomes 0 and to becomes 25. With a stored 0..0, from stays 0 and to becomes 10, or
     * becomes rowCount if rowCount is 10 or less. With rowCount 0 it sends 0..0.
     */
    private void processVisibleRange(DAVMServiceClient davmServiceClient, SharedMessage lastMessage) {
        int fromIndex = 0;
        int toIndex = 0;

        if (rowCount > 0){

            fromIndex = rangeFromIndex.get();
            toIndex = rangeToIndex.get();

            if (fromIndex >= rowCount){
                fromIndex = 0;
            }

            if (toIndex >= rowCount){
                toIndex = rowCount;
            } else {
                if (toIndex == 0){
                    if (rowCount > 10){
                        toIndex = 10;
                    } else {
                        toIndex = rowCount;
                    }
                }
            }
        }

        getContext().unlockUsedByCdsAct(0xfff9, fromIndex, toIndex);
    }
    private void processShow(DAVMServiceClient davmServiceClient, SharedMessage lastMessage){
        int fromIndex = rangeFromIndex.get();
        int toIndex = rangeToIndex.get();

        // A new message is built on each show; onNotification recycles it after posting, so it is
        // not reused afterwards.
        lastSpecMessage = SpecMessage.newInstance();

        lastSpecMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(lastMessage.getHeader().getTitle());

        boolean success = true;
        rowCount = lastMessage.getHeader().getFixedHeader().getItemCount();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(lastMessage.getBody(), lastMessage.getBodyIndex());


        // An empty list clears the range and the selected row, so indices from an earlier, longer
        // list don't carry over.
        if (rowCount > 0){
            success = parseItems(finder);
        } else {
            lastSpecMessage.items = null;
            lastSpecMessage.items = new ACTMessage.ACTItem[0];
            rangeFromIndex.set(0);;
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
        }

        // Runs even when item parsing failed, so a pending selected row is used up either way.
        parseFocusIndex(lastMessage);

        // On a parse failure nothing is posted, but endProcessShow still runs below, so the lower
        // layer is still unlocked.
        if (success) {

            // The finder reads sequentially, so the buttons must come after the items and before
            // the prompt string.
            parseButtons(finder,lastMessage);

            lastSpecMessage.prompt = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            lastSpecMessage.winLeftIndex = lastMessage.getHeader().getFixedHeader().getItemIndex();
            lastSpecMessage.winRightIndex = focusIndex;

            MiscUtils.sleep(10);

            onNotification(lastSpecMessage);
        }

        endProcessShow(lastMessage.getHeader().getFixedHeader().getItemIndex(), focusIndex);

    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage lastMessage, DAVMNotification notification) {
        int mark = lastMessage.getHeader().getFixedHeader().getMark();
        if (mark == 0xff){
            processVisibleRange(davmServiceClient,lastMessage);
        } else {
            processShow(davmServiceClient,lastMessage);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification davmDummyNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Stays true, so every input is reported as consumed.
        Boolean consumeIt = true;
        // Besides dropping the last menu path, 0xfffc makes endProcessShow reset the range, the
        // row and rowCount.
        if (userInput.getKey() == 0xfffc){
            DataStreamActivityRpc.removeLastPath();
        }

        lastInput = userInput;

        boolean hasParams = false;
        if (userInput.getParameters() != null && userInput.getParameters().length > 0){
            hasParams = true;
        }
        if (hasParams){
            // Key -1 selects row parameters[0]. Key -2 sets the window only when exactly two
            // parameters come. Integer.valueOf throws on non-numeric text.
            if (userInput.getKey() == -1){
                lastspecRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                lastInput.consume();
            }else if (userInput.getKey() == -2){
                if (userInput.getParameters().length == 2) {
                    rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                    rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                    lastInput.consume();
                }
            }
            // Keys 0 to 10 with one parameter also record the row. They are not consumed here, so
            // endProcessShow later passes the key itself down.
            if (userInput.getKey()>=0 && userInput.getKey() <= 10){
                if (userInput.getParameters().length == 1){
                    lastspecRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                }
            }
        }
        return  consumeIt;
    }

    @Override
    public void onNotification(SpecMessage specMessage){
        // Code 12 tags the body as a spec message. The message is recycled right after posting.
        getContext().getGlobalDiagnosticMessage().setBody(specMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(12);
        getContext().postDiagnosticMessageToFrontEnd();
        specMessage.recycle();
    }

    //告诉底层本层已经执行完毕;
    private  DiagnosisProcessor.UserInput lastInput;
    /**
     * Picks the key to send and clamps fromIndex into the stored window. Keys -1 and -2 never
     * become the key, so the default 0xfff9 is sent for them. For a window of 20..30, a fromIndex
     * of 5 becomes 20 and 35 becomes 30. A 0..0 window leaves fromIndex as it is.
     */
    private void endProcessShow(int fromIndex,int toIndex){
        int nextInput = 0xfff9;

        if (lastInput != null && lastInput.isValid()){
            if (lastInput.getKey() != -1 && lastInput.getKey() != -2) {
                nextInput = lastInput.getKey();
            }
            lastInput.consume();
        }

        int left = rangeFromIndex.get();
        int right = rangeToIndex.get();

        if (left > 0 || right > 0) {
            if (fromIndex < left) {
                fromIndex = left;
            } else {
                if (fromIndex >= right) {
                    fromIndex = right;
                }
            }
        }

        getContext().unlockUsedByCdsAct(nextInput, fromIndex, toIndex);

        if (nextInput == 0xfffc){
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
            rowCount = 0;
        }
    }


    /**
     * Each item is an array marker followed by name, value and unit strings. On the first
     * exception the loop stops, leaves the remaining slots null and returns false.
     */
    private boolean  parseItems(ByteUtils.Finder finder){
        lastSpecMessage.items = null;
        lastSpecMessage.items = new ACTMessage.ACTItem[rowCount];
        boolean success = true;

        for (int i = 0 ;i < lastSpecMessage.items.length; i++){

            ACTMessage.ACTItem item = new ACTMessage.ACTItem();

            try {

                finder.nextArray();

                item.id = i;
                item.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

                item.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                item.unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastSpecMessage.items[i] = item;

            }catch (Exception e){
                e.printStackTrace();
                success  = false;
                break;
            }

        }

        return  success;
    }

    //parse focus index;
    private void parseFocusIndex(SharedMessage lastMessage){
        // A focus index of 65535 in the header means none is given. The user's selected row is
        // used then, if there is one; otherwise the previous focusIndex stays.
        if (lastMessage.getHeader().getFixedHeader().getFocusIndex() != 65535) {
            focusIndex = lastMessage.getHeader().getFixedHeader().getFocusIndex();
        } else{
            if (lastspecRowIndex.get() > -1) {
                focusIndex = lastspecRowIndex.get();
            }
        }
        lastspecRowIndex.set(-1);
    }

    private void parseButtons(ByteUtils.Finder finder,SharedMessage lastMessage){
        // The header flag gives the button count. Each button is a text string followed by one
        // byte, where any nonzero value means enabled.
        int buttonsCount = lastMessage.getHeader().getFixedHeader().getFlag();
        lastSpecMessage.buttons = new DTCMessage.ButtonItem[buttonsCount];

        for (int i=0;i<buttonsCount;++i){
            DTCMessage.ButtonItem buttonItem = new DTCMessage.ButtonItem();
            buttonItem.key = i;
            buttonItem.mask = 0;

            buttonItem.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            buttonItem.enabled = finder.nextByte() != 0;

            lastSpecMessage.buttons[i] = buttonItem;
        }

    }
}
