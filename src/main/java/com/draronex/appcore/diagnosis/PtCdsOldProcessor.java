/*
 * Turns device screens carrying a table of named values into CDS messages for the front end, and
 * answers the device about which rows are visible and which key was pressed. onProcess routes a
 * header mark of 0xff to processVisibleRange, which replies with the current row window; any other
 * mark goes to processShow. processShow parses the rows, merges them with the previous screen,
 * attaches device or stored references, and enqueues a copy on the notification channel. The
 * channel hands queued copies to onNotification, which posts them as JSON. onUserInput only
 * records the window, the active row and the key; processShow acts on them on its next pass.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PtCdsOldProcessor extends DiagnosisProcessor implements INotificationListener<CDSMessage> {
    /**
     * Created once with this object as its listener and submitted to the event executors in
     * onEnter; onExit closes it and waits until it stops.
     */
    private NotificationChannel<CDSMessage> cdsNotificationChannel;
    /**
     * The merged screen from the last processShow pass. Min/max values and text build up here
     * across refreshes with the same row count.
     */
    private CDSMessage lastCDSMessage;
    private UserInput lastInput;

    /**
     * Inclusive window of rows the front end shows, set by key -2 or reset by other keys.
     * processShow and processVisibleRange read it.
     */
    private AtomicInteger cdsRangeFromIndex;
    private AtomicInteger cdsRangeToIndex;

    /**
     * Row chosen by key -1; -1 means none, and then the device focus index is used.
     */
    private AtomicInteger lastActRowIndex;

    /**
     * True means the next post sends the full JSON form. It is set again on enter, on a row count
     * change and after a mark key.
     */
    private AtomicBoolean isFirstPostToFrontEnd;

    /**
     * Row count of the previous screen; a change forces full display mode and a reference reload.
     */
    private int rowCount;
    /**
     * Set after key 0x80 so the next screen is sent in full display mode.
     */
    private AtomicBoolean isMark = new AtomicBoolean(false);

    /**
     * Set by key -3 after saving references, so the next processShow rebuilds the items and
     * rereads the database.
     */
    private AtomicBoolean saveReferenceData = new AtomicBoolean(false);
    /**
     * Scratch copy that each screen is parsed into before it is merged into lastCDSMessage. Its
     * item array is reused while the row count holds, so rows outside the window keep older
     * min/max values.
     */
    private CDSMessage mTmpCdsMsg;
    private AtomicBoolean mIsCustomContainReference = new AtomicBoolean(false);


    /**
     * The window actually used by the last processShow; saveReference2Db saves only these rows.
     */
    private AtomicInteger mTopIndex = new AtomicInteger(0);
    private AtomicInteger mBottomIndex = new AtomicInteger(0);

    /**
     * Prefix of the reference database path; the screen title is appended after "->".
     */
    private String cdsPathFlag;

     /**
      * Stored references for the current path, keyed by "name(unit)", e.g. "RPM(rpm)". onExit sets
      * it to null, and processShow fills it again on its next rebuild.
      */
     HashMap<String,String> mMapReference = new HashMap<>();

     /**
      * Header flag of the last shown message; 1 makes onNotification post with code 102 instead of
      * 10.
      */
     private int flag = -1;

     /**
      * Set by key 65532; the next processShow then reports key 65532 even if the input is no
      * longer valid.
      */
     private boolean delayExit = false;

    protected PtCdsOldProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int lastPtType) {
        if (cdsNotificationChannel == null)
            cdsNotificationChannel = new NotificationChannel<>(this, 30);

        if (!cdsNotificationChannel.isWorking()) getContext().getEventExecutors().submit(cdsNotificationChannel);

        if (lastCDSMessage == null) lastCDSMessage = new CDSMessage();

        if (cdsRangeFromIndex == null)
            cdsRangeFromIndex = new AtomicInteger(0);

        if (cdsRangeToIndex == null)
            cdsRangeToIndex = new AtomicInteger(0);

        if (lastActRowIndex == null)
            lastActRowIndex = new AtomicInteger(-1);
        else
            lastActRowIndex.set(-1);

        if (isFirstPostToFrontEnd == null)
            isFirstPostToFrontEnd = new AtomicBoolean(true);
        else
            isFirstPostToFrontEnd.set(true);

        mIsCustomContainReference.set(false);
        saveReferenceData.set(false);

         try {
             // If the path has "->", the part up to and including the first "->" is replaced by
             // the application ID. For "abc->Engine" this gives the application ID followed by
             // "Engine". If the lookup throws, the previous cdsPathFlag stays.
             String cdsPath = MyExport.getDiagPath(MiscUtils.reverseCulture(getContext().getCurrentPackage().getSelectedCulture()));
             int pos = cdsPath.indexOf("->");
             if (pos >= 0){
                 cdsPath = getContext().getCurrentPackage().getApplicationId() + cdsPath.substring(pos+2);
             }
             cdsPathFlag = cdsPath;
         } catch (Exception e) {
             Log.d("PtCdsProcessor","can not create reference info");
         }

         if (mTmpCdsMsg == null){
            mTmpCdsMsg = new CDSMessage();
         }
    }

    @Override
    protected void onExit(int lastPtType) {
        cdsNotificationChannel.close();

        while (cdsNotificationChannel.isWorking()) ;

        lastCDSMessage = null;
        lastInput = null;
        mTmpCdsMsg = null;
        mIsCustomContainReference.set(false);

        isFirstPostToFrontEnd.set(true);

        saveReferenceData.set(false);
        mMapReference = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage receivedMessage, DAVMNotification notification) {
        // Mark 0xff is a visible-range request with no rows to show; it is answered at once and
        // does not update the flag field.
        if (receivedMessage.getHeader().getFixedHeader().getMark() == 0xff) {
            processVisibleRange(davmServiceClient, receivedMessage);
            return;
        }
        flag = receivedMessage.getHeader().getFixedHeader().getFlag();
        processShow(davmServiceClient, receivedMessage);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage receivedMessage, DummyDAVMNotification notification) {
         this.onProcess(null,receivedMessage,null);
    }


    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastInput = userInput;
        boolean hasParams = userInput.getParameters() != null && userInput.getParameters().length > 0;

        // Key 65532 hands the current message to the context and sets delayExit, so the next show
        // pass reports 65532 and resets the window.
        if (userInput.getKey() == 65532) {
            getContext().setLastCDSMessage(lastCDSMessage);
            delayExit = true;
        } else if (userInput.getKey() == -3) {
            if (this.lastCDSMessage == null || this.lastCDSMessage.items == null
                    || this.lastCDSMessage.items.length == 0)
                return true;
            saveReference2Db();
            loadCustomReference();

            saveReferenceData.set(true);
        } else if (hasParams && userInput.getKey() == -1) {
            lastActRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
            lastInput.consume();
        } else if (hasParams && userInput.getKey() == -2) {
            // The window is changed only when exactly two parameters arrive; other counts leave it
            // as it is.
            if (userInput.getParameters().length == 2) {
                cdsRangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                cdsRangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                lastInput.consume();
            }
        } else if (userInput != null && userInput.getKey() != 0x80) {
            cdsRangeFromIndex.set(0);
            if (userInput.getParameters() != null)
                cdsRangeToIndex.set(userInput.getParameters().length > 8 ? 8 : userInput.getParameters().length);
        }

        return true;
    }

    @Override
    public synchronized void onNotification(CDSMessage msg) {
        String json = null;
        if (isFirstPostToFrontEnd.get()) {
            json = msg.toJsonString();
            isFirstPostToFrontEnd.set(false);
        } else {
            // After the first full post, the variant with true is sent.
            json = msg.toJsonString(true);
        }

        int code = flag == 1 ? 102 : 10;

        getContext().getGlobalDiagnosticMessage().setBody(json);
         getContext().getGlobalDiagnosticMessage().setCode(code);

         getContext().postDiagnosticMessageToFrontEnd(); //Send Diagnostic Message
        // Recorder and exporter get the same message only while they are running.
        if (getContext().getDataStreamRecorder() != null && getContext().getDataStreamRecorder().isRunning())
            getContext().getDataStreamRecorder().record(msg);
        if (getContext().getDataStreamExporter() != null && getContext().getDataStreamExporter().isRunning())
            getContext().getDataStreamExporter().record(msg);
    }


    /**
     * Replies with the item index set to the window start and the focus index set to the window
     * end plus one, capped at rowCount. With rowCount 20, from 3 and to 0, the end becomes 8 and
     * is stored, so item 3 and focus 9 are sent. With rowCount 5 and to 2, the end becomes 5, and
     * focus 6 is capped to 5. With rowCount 0, both are 0.
     */
    private synchronized void processVisibleRange(DAVMServiceClient davmServiceClient, SharedMessage receivedMessage) {

            int selectedCursorIndex = 0;
            int fixedIndex = 0;
            int leftIndex = 0;
            int rightIndex = 0;
            if (rowCount > 0) {
                leftIndex = cdsRangeFromIndex.get();
                rightIndex = cdsRangeToIndex.get();

                 if (leftIndex >= rowCount) {
                    leftIndex = 0;
                 }

                 // An end at or past rowCount is clamped to rowCount locally but not stored back.
                 if (rightIndex < rowCount) {
                     if (rowCount > 8) {
                         if (rightIndex == 0) {
                             rightIndex = rowCount > 8 ? 8 : rowCount;
                             cdsRangeToIndex.set(rightIndex);
                         }
                     } else {
                         rightIndex = rowCount;
                         cdsRangeToIndex.set(rightIndex);
                     }
                 } else {
                     rightIndex = rowCount;
                 }

                selectedCursorIndex = rightIndex + 1;
                fixedIndex = leftIndex;

            }

            selectedCursorIndex = selectedCursorIndex > rowCount ? rowCount : selectedCursorIndex;

            receivedMessage.getHeader().getFixedHeader().setItemIndex(fixedIndex);

            receivedMessage.getHeader().getFixedHeader().setFocusIndex(selectedCursorIndex);

            receivedMessage.getHeader().getFixedHeader().setSelectedIndex(65529);
            // A null body makes writeBuffer emit only the header fields set above.
            receivedMessage.setBody(null);

            receivedMessage.writeBuffer(getContext().getGlobalBuffer());

            // The serialized bytes are snapshotted from the shared global buffer before posting,
            // with a fresh timestamp.
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().getGlobalDavmParameter().setMessageTime(new Date());

            getContext().postMessageToDAVMAutoReset(); // send to DAVM
    }

    private synchronized void processShow(DAVMServiceClient davmServiceClient, SharedMessage receivedMessage) {

        int leftIndex = cdsRangeFromIndex.get();
        int rightIndex = cdsRangeToIndex.get();
        if (leftIndex >= rightIndex)
              rightIndex = leftIndex + 8;

        mTopIndex.set(leftIndex);
        mBottomIndex.set(rightIndex);

        lastCDSMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(receivedMessage.getHeader().getTitle());

        int buttons = receivedMessage.getHeader().getFixedHeader().getButton();

        // Button bits: 1 help, 2 user button 1, 4 user button 2.
        lastCDSMessage.hasHelpBtn = (buttons & 1) > 0;
        lastCDSMessage.hasUserBtn1 = (buttons & 2) > 0;
        lastCDSMessage.hasUserBtn2 = (buttons & 4) > 0;
        // hasReferenceReal records whether the device itself sends reference triples; hasReference
        // may later also become true for stored references.
        lastCDSMessage.hasReference = receivedMessage.getHeader().getInfo().equals("@REFERENCE");
        lastCDSMessage.hasReferenceReal = lastCDSMessage.hasReference;

        int receivedRowCount = receivedMessage.getHeader().getFixedHeader().getItemCount();
        boolean shouldRebuildCds = false;

        //first create
        if (saveReferenceData.get()) {
            saveReferenceData.set(false);
            shouldRebuildCds = true;
        }

        // Rebuild when the row count changes or after a save, so the item array fits and
        // references are reread for "path->title".
        if (lastCDSMessage.items == null || lastCDSMessage.items.length != receivedRowCount) {
            shouldRebuildCds = true;
        }

        if (shouldRebuildCds) {
            String cdsPath = cdsPathFlag + "->" + lastCDSMessage.title;
            mIsCustomContainReference.set(getContext().getRunner().getCdsReferenceValueDb().selectCount(cdsPath) > 0);
            mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(cdsPath);
        }

        // A new row count means a new layout, so the next post must be full.
        if (rowCount != receivedRowCount) {
            lastCDSMessage.showMode = true;
            isFirstPostToFrontEnd.set(true);
        } else {
            lastCDSMessage.showMode = false;
        }

        if (isFirstPostToFrontEnd.get() || isMark.get()) {
            lastCDSMessage.showMode = true;
        }

        isMark.set(false);

        rowCount = receivedRowCount;

        boolean isOkExec = true;

        if (rowCount > 0) {
            // Without a rebuild, the old scratch items are reused and only their fields are
            // overwritten.
            if (shouldRebuildCds){
                mTmpCdsMsg.items = new CDSMessage.CDSItem[rowCount];
            }

            // Body layout per row: an array marker, then name, value, unit and help as C strings.
            // After all rows come one unused string, two button labels, and, if hasReferenceReal,
            // one value, min and max per row.
            ByteUtils.Finder finder = new ByteUtils.Finder();
            finder.setSource(receivedMessage.getBody(), receivedMessage.getBodyIndex());

            for (int i = 0; i < rowCount; i++) {
                if (mTmpCdsMsg.items[i] == null) mTmpCdsMsg.items[i] = new CDSMessage.CDSItem();
                finder.nextArray();

                mTmpCdsMsg.items[i].id = String.valueOf(i);
                mTmpCdsMsg.items[i].name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                mTmpCdsMsg.items[i].value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                mTmpCdsMsg.items[i].unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                mTmpCdsMsg.items[i].help = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

                // Only rows in the window get range and text fields; name, value, unit and help
                // are parsed for every row so the reader stays aligned.
                if (leftIndex <= i && rightIndex >= i) {
                    try {
                        if (mIsCustomContainReference.get()) {
                            // On a rebuild the custom value is blanked, since loadCustomReference
                            // refills it from the map. Otherwise it is carried over from the
                            // previous screen.
                            if (shouldRebuildCds) {
                                mTmpCdsMsg.items[i].custom = "";
                            } else {
                                mTmpCdsMsg.items[i].custom = lastCDSMessage.items[i].custom;
                            }
                        }

                        // The displayed band is 10% around the value, formatted with the value's
                        // own decimal places. "20" gives min "18" and max "22". "-10" gives min
                        // "-11" and max "-9", because 1.1 moves a negative value downward.
                        Float number = getNumberic(mTmpCdsMsg.items[i].value);
                        if (number != null) {
                            String fmtStr = getFmtString(mTmpCdsMsg.items[i].value);
                            if (number < 0) {
                                mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmtStr, number * 1.1f);
                                mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmtStr, number * 0.9f);
                            } else {
                                mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmtStr, number * 1.1f);
                                mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmtStr, number * 0.9f);
                            }
                            mTmpCdsMsg.items[i].realMin = mTmpCdsMsg.items[i].value;
                            mTmpCdsMsg.items[i].realMax = mTmpCdsMsg.items[i].value;
                            mTmpCdsMsg.items[i].text = null;
                        } else {
                            mTmpCdsMsg.items[i].min = null;
                            mTmpCdsMsg.items[i].max = null;
                            mTmpCdsMsg.items[i].realMin = null;
                            mTmpCdsMsg.items[i].realMax = null;
                            mTmpCdsMsg.items[i].text = mTmpCdsMsg.items[i].value;
                        }
                    } catch (Exception e) {
                        // An exception here drops this screen: buttons and references are not
                        // read, lastCDSMessage is not updated, and nothing is enqueued.
                        isOkExec = false;
                    }
                }
            }

            if (isOkExec) {
                finder.nextCString("UTF-8"); // skipped

                lastCDSMessage.userBtn1Text = finder.nextCString("UTF-8");
                lastCDSMessage.userBtn2Text = finder.nextCString("UTF-8");

                // Triples are read for every row to keep the reader aligned, but only stored
                // inside the window. For refValue "OK", min "1" and max "5", the ref is "OK\n[1,
                // 5]". Min and max alone give "[1, 5]".
                if (lastCDSMessage.hasReferenceReal) {
                    int hasValueCount = 0;
                    for (int i = 0; i < rowCount; i++ ){
                        String refValue = finder.nextCString("UTF-8");
                        String refMin = finder.nextCString("UTF-8");
                        String refMax = finder.nextCString("UTF-8");
                        if (leftIndex <= i && i <= rightIndex) {
                            mTmpCdsMsg.items[i].refValue = refValue;
                            mTmpCdsMsg.items[i].refMin = refMin;
                            mTmpCdsMsg.items[i].refMax = refMax;

                            String valueText = null;
                            if (!TextUtils.isEmpty(refValue)) {
                                valueText = refValue;
                            }
                            if (!(TextUtils.isEmpty(refMin) || TextUtils.isEmpty(refMax))) {
                                if (TextUtils.isEmpty(valueText)) {
                                    valueText = "[" + refMin + ", " + refMax + "]";
                                } else {
                                    valueText += "\n[" + refMin + ", " + refMax + "]";
                                }
                            }
                            mTmpCdsMsg.items[i].ref = valueText;
                        }
                        if (!TextUtils.isEmpty(refValue)
                                || (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax))) {
                            // Counts rows across the whole table, not just the window.
                            hasValueCount += 1;
                        }
                    }
                    // show the Reference button when some rows have no reference value
                    lastCDSMessage.showRefBtn = hasValueCount != rowCount;
                } else {
                    lastCDSMessage.showRefBtn = true;
                }

                try {
                    if (shouldRebuildCds) {
                        lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items);
                        loadCustomReference();
                    } else {
                        // Merging with the previous screen keeps running extremes. If the old
                        // realMax is "30" and the new value is "25", realMax stays "30". The
                        // displayed min/max band likewise only widens.
                        leftIndex = (leftIndex < 0) ? 0 : leftIndex;
                        for (int m = leftIndex; m <= rightIndex; m++) {
                            if (m < lastCDSMessage.items.length) {
                                if (getNumberic(mTmpCdsMsg.items[m].value) != null) {
                                    String fmtStr = getFmtString(mTmpCdsMsg.items[m].value);

                                    if (!TextUtils.isEmpty(lastCDSMessage.items[m].realMax)) {
                                        try {
                                            float max1 = Float.parseFloat(mTmpCdsMsg.items[m].realMax);
                                            float max2 = Float.parseFloat(lastCDSMessage.items[m].realMax);
                                            if (max1 < max2) {
                                                mTmpCdsMsg.items[m].realMax = String.format(Locale.ENGLISH, fmtStr, max2);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (!TextUtils.isEmpty(lastCDSMessage.items[m].realMin)) {
                                        try {
                                            float min1 = Float.parseFloat(mTmpCdsMsg.items[m].realMin);
                                            float min2 = Float.parseFloat(lastCDSMessage.items[m].realMin);
                                            if (min1 > min2) {
                                                mTmpCdsMsg.items[m].realMin = String.format(Locale.ENGLISH, fmtStr, min2);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (!TextUtils.isEmpty(lastCDSMessage.items[m].max)) {
                                        try {
                                            float max1 = Float.parseFloat(mTmpCdsMsg.items[m].max);
                                            float max2 = Float.parseFloat(lastCDSMessage.items[m].max);
                                            if (max1 < max2) {
                                                mTmpCdsMsg.items[m].max = String.format(Locale.ENGLISH, fmtStr, max2);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (!TextUtils.isEmpty(lastCDSMessage.items[m].min)) {
                                        try {
                                            float min1 = Float.parseFloat(mTmpCdsMsg.items[m].min);
                                            float min2 = Float.parseFloat(lastCDSMessage.items[m].min);
                                            if (min1 > min2) {
                                                mTmpCdsMsg.items[m].min = String.format(Locale.ENGLISH, fmtStr, min2);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // Text values build up distinct readings: old "OFF" and new
                                    // "ON" give "OFF|ON". A reading already contained as a
                                    // substring is not appended again.
                                    String text = "";
                                    if (TextUtils.isEmpty(lastCDSMessage.items[m].text)) {
                                        text = mTmpCdsMsg.items[m].text;
                                    } else {
                                        try {
                                            text = lastCDSMessage.items[m].text;
                                            if (text.indexOf(mTmpCdsMsg.items[m].text) < 0) {
                                                text += "|";
                                                text += mTmpCdsMsg.items[m].text;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    mTmpCdsMsg.items[m].text = text;
                                }
                            }
                        }

                        // A fresh copy is stored, so later edits to the scratch items do not leak
                        // into lastCDSMessage.
                        lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items);
                        loadCustomReference();
                    }
                    lastCDSMessage.hasReference = lastCDSMessage.hasReferenceReal || mIsCustomContainReference.get();
                } catch (Exception e) {
                }
            }

        } else {
            lastActRowIndex.set(-1);
        }

        // Focus index 0xffff is treated as 0; a row chosen with key -1 overrides the device focus.
        int selectedIndex = receivedMessage.getHeader().getFixedHeader().getFocusIndex() != 0xffff ?
                receivedMessage.getHeader().getFixedHeader().getFocusIndex() : 0;

        if (lastActRowIndex.get() > -1)
            selectedIndex = lastActRowIndex.get();

        if (isOkExec) {
              lastCDSMessage.winLeftIndex = cdsRangeFromIndex.get();
              lastCDSMessage.winRightIndex = cdsRangeToIndex.get();
        }

        // The front end gets a copy in which empty refs fall back to stored custom values.
        // lastCDSMessage keeps the device ref, which saveReference2Db checks to skip rows that
        // already have one.
        CDSMessage tmp = createAndCopyFromCdsMessage(lastCDSMessage);

        if (tmp.items != null) {
            for (int i = 0; i < tmp.items.length; i++) {
                if (TextUtils.isEmpty(tmp.items[i].ref) && mIsCustomContainReference.get())
                    tmp.items[i].ref = tmp.items[i].custom;
            }
        }

        if (isOkExec)
            cdsNotificationChannel.enqueue(tmp);

        // The copy is handed to the context even when parsing failed, in which case it repeats the
        // previous screen.
        getContext().setLastCDSMessage(tmp);

        boolean hasInput = lastInput != null && lastInput.isValid();
        // Without a valid input the key is 65529, and negative keys also become 65529. Key 65532,
        // or a pending delayExit, yields 65532 and clears delayExit.
        int keyCode = hasInput ? lastInput.getKey() : 65529;
        if (keyCode != 65532 && !delayExit) {
            if (keyCode != 65529) {
                keyCode = (keyCode >= 0) ? keyCode : 65529;
            }
        } else {
            delayExit = false;
            keyCode = 65532;
        }

        if (hasInput)
            lastInput.consume();

        // Resetting rowCount to 0 makes the next screen count as a new layout.
        if (keyCode == 65532) {
            cdsRangeFromIndex.set(0);
            cdsRangeToIndex.set(0);
            rowCount = 0;
        }

         MiscUtils.sleep(15);

        // Key 0x80 answers with the sorted parameter indexes, each written as a short after the
        // header, with item count set to their number. Any other key releases the waiting action
        // with the key, item index and selected row.
        if (keyCode == 0x80) {
            isMark.set(true);
            this.isFirstPostToFrontEnd.set(true);

            int[] indexes = lastInput.getIntParametersEx();

            int checkedCount = indexes.length;
            receivedMessage.getHeader().getFixedHeader().setSelectedIndex(65517);
            receivedMessage.getHeader().getFixedHeader().setItemCount(checkedCount);
            receivedMessage.getHeader().writeBuffer(getContext().getGlobalBuffer());
            Arrays.sort(indexes);
            String lista="";
            for (int i = 0; i < checkedCount; i++) {
                getContext().getGlobalBuffer().writeShort(indexes[i]);
                lista+=indexes[i]+",";
            }
            Log.d("CDS",">>>>>>>>>>"+lista);

            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

            getContext().postMessageToDAVMAutoReset(); // send to DAVM
        } else {
            getContext().unlockUsedByCdsAct(keyCode, receivedMessage.getHeader().getFixedHeader().getItemIndex(), selectedIndex);
        }
    }

    /**
     * Returns null for text that Float.parseFloat rejects, such as "ON". The integer fallback only
     * catches the same strings again.
     */
    private Float getNumberic(String str) {
        Float f = null;
        try {
            f = Float.parseFloat(str);
        } catch (NumberFormatException e) {
            try {
                f = Integer.parseInt(str) * 1.0f;
            } catch (NumberFormatException e1) {
                f = null;
            }
        }
        return f;
    }

    /**
     * Copies the header fields and the items, so changes to the result, such as the ref fallback
     * in processShow, do not touch the source.
     */
    private CDSMessage createAndCopyFromCdsMessage(final CDSMessage originMsg) {
        CDSMessage msg = new CDSMessage();
        msg.title = originMsg.title;
        msg.hasHelpBtn = originMsg.hasHelpBtn;
        msg.hasUserBtn1 = originMsg.hasUserBtn1;
        msg.hasUserBtn2 = originMsg.hasUserBtn2;
        msg.hasReference = originMsg.hasReference;
        msg.hasReferenceReal = originMsg.hasReferenceReal;
        msg.userBtn1Text = originMsg.userBtn1Text;
        msg.userBtn2Text = originMsg.userBtn2Text;
        msg.winLeftIndex = originMsg.winLeftIndex;
        msg.winRightIndex = originMsg.winRightIndex;
        msg.showRefBtn = originMsg.showRefBtn;
        msg.showMode = originMsg.showMode;
        msg.items = createAndCopyCdsItem(originMsg.items);

        return msg;
    }

    /**
     * Each CDSItem is copied, so field writes through one array are not seen through the other.
     * Null or empty input gives null, not an empty array.
     */
    private CDSMessage.CDSItem[] createAndCopyCdsItem(final CDSMessage.CDSItem[] originItems) {
        if (originItems != null && originItems.length > 0) {
            CDSMessage.CDSItem[] items = new CDSMessage.CDSItem[originItems.length];
            for (int i = 0; i < originItems.length; i++) {
                items[i] = originItems[i] != null ? originItems[i].copy() : null;
            }
            return items;
        }
        return null;
    }


    /**
     * Fills custom from the map for every item whose "name(unit)" key is present. It does nothing
     * unless the path has stored references, there are items, and the map is non-empty.
     */
    private void loadCustomReference() {

        if (!mIsCustomContainReference.get()) {
            return;
        }
        if ((lastCDSMessage.items == null) || (lastCDSMessage.items.length == 0))
            return;

        if (mMapReference.isEmpty()){
            return;
        }

        for (int i =0; i < lastCDSMessage.items.length; i++){
            CDSMessage.CDSItem item = lastCDSMessage.items[i];
            if (item != null){
               String key = item.name + "(" + item.unit + ")";
               if ( mMapReference.containsKey(key)){
                   lastCDSMessage.items[i].custom = mMapReference.get(key);
              }
           }

        }
    }

    /**
     * Stores "[realMin, realMax]" under "name(unit)" for rows in the last shown window that have
     * both extremes and no device reference. The map is then reread from the database so
     * loadCustomReference sees the new values.
     */
    private void saveReference2Db(){
        int start = mTopIndex.get();
        int end = mBottomIndex.get();

        String cdsPath = cdsPathFlag + "->" + lastCDSMessage.title;

        List<CdsReferenceValueDb.ReferenceDataBean> listInsert = new LinkedList<>();

        // The bounds checks stop the loop at the first index that is negative or past the items,
        // so a stale window cannot overrun the array.
        for (int i = start; i <= end && i >= 0 && i < lastCDSMessage.items.length; i++){
            CDSMessage.CDSItem item = lastCDSMessage.items[i];

            if (item != null
                    && item.name != null
                    && item.unit != null
                    &&  ((lastCDSMessage.hasReferenceReal && TextUtils.isEmpty(item.ref)) || (!lastCDSMessage.hasReferenceReal) )
                    && !TextUtils.isEmpty(item.realMin)
                    && !TextUtils.isEmpty(item.realMax)){

                CdsReferenceValueDb.ReferenceDataBean bean = new CdsReferenceValueDb.ReferenceDataBean();
                bean.setPath(cdsPath);
                bean.setItem(item.name + "(" + item.unit + ")");
                String refValue = String.format(Locale.ENGLISH, "[%s, %s]", item.realMin, item.realMax);
                bean.setRefValue(refValue);

                listInsert.add(bean);
            }
        }

        if (listInsert.size() > 0){
            CdsReferenceValueDb.ReferenceDataBean[] array = new CdsReferenceValueDb.ReferenceDataBean[listInsert.size()];
            getContext().getRunner().getCdsReferenceValueDb().insertOrUpdate(listInsert.toArray(array));
        }

        mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(cdsPath);
    }


    /**
     * Builds a format with as many decimals as the input has after its first dot. "3.14" gives
     * "%.2f" and "5" gives "%.0f".
     */
    private String getFmtString(String strFloat){

        int count = 0;
        int pos = strFloat.indexOf('.');
        if (pos >= 0){
            count = strFloat.length() - pos - 1;
        }
        if (count < 0){
            count = 0;
        }
        return String.format(Locale.ENGLISH,"%%.%df", count);
    }


    /**
     * Logs one item as "name:...,value:...," through "ref:...", with null fields left empty.
     */
    public static void printLog(CDSMessage.CDSItem item){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("name:");
        if (item.name != null)
            stringBuilder.append(item.name);
        stringBuilder.append(",");

        stringBuilder.append("value:");
        if (item.value != null)
            stringBuilder.append(item.value);
        stringBuilder.append(",");

        stringBuilder.append("min:");
        if (item.min != null)
            stringBuilder.append(item.min);
        stringBuilder.append(",");

        stringBuilder.append("max:");
        if (item.max != null)
            stringBuilder.append(item.max);
        stringBuilder.append(",");

        stringBuilder.append("realMin:");
        if (item.realMin != null)
            stringBuilder.append(item.realMin);
        stringBuilder.append(",");

        stringBuilder.append("realMax:");
        if (item.realMax != null)
            stringBuilder.append(item.realMax);
        stringBuilder.append(",");

        stringBuilder.append("refValue:");
        if (item.refValue != null)
            stringBuilder.append(item.refValue);
        stringBuilder.append(",");

        stringBuilder.append("refMin:");
        if (item.refMin != null)
            stringBuilder.append(item.refMin);
        stringBuilder.append(",");

        stringBuilder.append("refMax:");
        if (item.refMax != null)
            stringBuilder.append(item.refMax);
        stringBuilder.append(",");

        stringBuilder.append("ref:");
        if (item.ref != null)
            stringBuilder.append(item.ref);

        Log.d("XXXXXXXXXXXXX",stringBuilder.toString());
    }
}
