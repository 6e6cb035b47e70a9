/*
 * Converts a grid message into a ShelfMessage for the front end and turns grid input into context
 * unlocks. onProcess reads column titles, then rows of cells, then buttons, all in sequence from
 * the body. It adds a title row only if some title is non-empty, and posts the JSON with code 32.
 * onUserInput records an active row (key -1) or a range (key -2). Any input that is still valid
 * then unlocks the context, using the last message's column count and the recorded row. The atomic
 * indices are created on the first enter and kept afterwards; only the active row is reset on each
 * enter.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.ShelfMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class PtShelfProcessor extends DiagnosisProcessor {

    private static final byte BUTTON_STATE_NONE = 0;
    private static final byte BUTTON_STATE_DISABLE = 1;
    private static final byte BUTTON_STATE_NORMAL = 2;
    private static final byte BUTTON_STATE_PRESS = 3;

    /**
     * Set from key -2 input as a from/to pair. These values survive later phases because onEnter
     * never resets them.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    private SharedMessage lastSharedMessage;
    /**
     * Row chosen by key -1 input. It is -1 after each enter until a row is chosen, and is passed
     * on when unlocking.
     */
    private AtomicInteger lastActRowIndex;
    private UserInput lastInput;

    protected PtShelfProcessor(ProcessorContext ctx, int diagnosticPhaseType) {
        super(ctx, diagnosticPhaseType);
    }

    @Override
    protected void onEnter(int oldDiagnosticPhaseType) {

        lastSharedMessage = null;
        if(this.rangeFromIndex==null){
            this.rangeFromIndex = new AtomicInteger(0);
        }
        if(this.rangeToIndex==null){
            this.rangeToIndex = new AtomicInteger(0);
        }
        if(this.lastActRowIndex==null){
            this.lastActRowIndex= new AtomicInteger(-1);
        }else{
            this.lastActRowIndex.set(-1);
        }
    }

    @Override
    protected void onExit(int newDiagnosticPhaseType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification davmNotification) {



        lastSharedMessage = sharedMessage;

        ShelfMessage shelfMessage = new ShelfMessage();

        // Title and every cell pass through deleteSpecifiedCharactersForJsonFast before they go
        // into the JSON.
        shelfMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sharedMessage.getHeader().getTitle());

        final int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        // The column count comes from the header's item index field, and the row count from its
        // item count field.
        final int colCount = sharedMessage.getHeader().getFixedHeader().getItemIndex();
        final int rowCount = sharedMessage.getHeader().getFixedHeader().getItemCount();

        final int focus = sharedMessage.getHeader().getFixedHeader().getFocusIndex();
        shelfMessage.focus = focus;

        ByteUtils.Finder cs = new ByteUtils.Finder();
        cs.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        boolean usefulTitleRow = false;
        GridMessage.GridRow  titleRow = new GridMessage.GridRow();
        titleRow.cols = new String[colCount];
        for (int index = 0; index < colCount; index++) {
            // column state, not used
            cs.nextShort();
            // Each column record is a short, skipped, followed by the title string. One non-empty
            // title is enough to keep the whole title row.
            String title = MiscUtils.deleteSpecifiedCharactersForJsonFast(cs.nextCString("UTF-8"));
            if(!TextUtils.isEmpty(title)){
                usefulTitleRow = true;
            }
            titleRow.cols[index]= title;
        }

       // This offset shifts the data rows below the title row. For example, with 3 rows and titles
       // present, the array has length 4 and row i is stored at i+1.
       int origRowIndex = 0;
        if(usefulTitleRow){
            shelfMessage.rows = new GridMessage.GridRow[rowCount+1];
            origRowIndex++;
            shelfMessage.rows[0] = titleRow;
        }else {
            shelfMessage.rows = new GridMessage.GridRow[rowCount];
        }

        for (int i = 0; i < rowCount; i++) {
            GridMessage.GridRow row = new GridMessage.GridRow();
            row.cols = new String[colCount];
            for (int j = 0; j < colCount; j++) {
                String cell = MiscUtils.deleteSpecifiedCharactersForJsonFast(cs.nextCString("UTF-8"));
                row.cols[j]= cell;
            }
            shelfMessage.rows[i+origRowIndex] = row;
        }

        // After the cells comes a short button count. Each button is a string and a mask byte, and
        // its key is its position.
        final int buttonCount = cs.nextShort();
        shelfMessage.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int index = 0; index < buttonCount; index++) {
            DTCMessage.ButtonItem btn =  new DTCMessage.ButtonItem();
            btn.text = cs.nextCString("UTF-8");
            btn.mask = cs.nextByte();
            btn.key = index;
            shelfMessage.buttons[index] = btn ;
        }

        String jsonStr = shelfMessage.toJsonString();

        getContext().getGlobalDiagnosticMessage().setBody(jsonStr);
        getContext().getGlobalDiagnosticMessage().setCode(32);
        getContext().postDiagnosticMessageToFrontEnd();

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastInput = userInput;
        // The -1 and -2 keys are acted on only when parameters are present.
        boolean userInputValid = userInput.getParameters()!=null && userInput.getParameters().length>0;
        if(userInputValid){
            if(userInput.getKey()==-1){
                // The parameter is parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException.
                lastActRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                lastInput.consume();
            }else if(userInput.getKey()==-2&&userInput.getParameters().length==2){
                rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                lastInput.consume();
            }
        }
        // Any input still valid at this point, including keys other than -1 and -2, releases the
        // context, and is then consumed.
        if (lastInput.isValid()) {
            // Key 65532 uses the plain unlock. Other keys pass the last message's column count and
            // the active row.
            if(lastInput.getKey() == 65532){
                getContext().unlock(lastInput.getKey());
            }else {
                getContext().unlockUsedByCdsAct(lastInput.getKey(),lastSharedMessage.getHeader().getFixedHeader().getItemIndex(),lastActRowIndex.get());
            }
            lastInput.consume();
        }
        // Always returns true, whether or not anything was unlocked.
        return true;
    }
}
