/*
 * Turns diagnostic data-stream packets into JSON screens for the front end, and reports back which
 * rows and which key the session should use next. onProcess picks a path from the header mark. A
 * mark of 0xff only answers with the visible row range. Any other mark parses the title, rows,
 * focus index, buttons and optional new-UI extras, sends only changed rows through
 * ActMessageImprover, and posts the result. onUserInput writes the chosen row and view range into
 * atomic fields that the next packet reads. onEnter must run before any packet is processed,
 * because it creates those atomic fields and the improver.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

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
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据流显示处理机
 *
 */
public class PtActProcessor extends DiagnosisProcessor implements INotificationListener<ACTMessage> {
    /**
     * Used only for the debug log written when a row fails to parse.
     */
    private static final String TAG = "ACT";

    /**
     * 按键表（从诊断包中读取而来）
     */
    private DTCMessage.ButtonItem[] lastACTMessageButtons;

    /**
     * 菜单按钮的Json缓存
     */
    private String[] actMessageButtonCache;

    /**
     * 记录用户选中的索引（范围应是从0到数据项数-1，如果为-1，则变量从诊断包的标志位中读取）
     */
    private AtomicInteger lastActRowIndex;

    /**
     * 区域的开始索引
     */
    private AtomicInteger rangeFromIndex;

    /**
     * 区域的结束索引
     */
    private AtomicInteger rangeToIndex;

    /**
     * 最后一个数据流显示消息
     */
    private ACTMessage lastACTMessage;

    /**
     * 用来逐项解析诊断包
     */
    private ByteUtils.Finder finder;

    /**
     * 上一次解析的数据项数量
     */
    private int rowCount;

    /**
     * 用来逐项解析出来的数据流显示项
     */
    private ACTMessage.ACTItem[] lastACTMessageItems;

    /**
     * 是否有用户输入的标志位
     */
    private boolean pressInput = false;

    /**
     * 最后一次用户输入
     */
    private UserInput lastInput;


    /**
     * Created lazily in parseFocusIndex and reused for every packet; onEnter resets it unless the
     * previous processor type was 4, so the focused row survives that transition.
     */
    private FocusIndexInfo focusIndexInfo;


    /**
     * 数据流显示项智能分析机
     * 作用是，过滤掉重复显示的项
     */
    public static class ActMessageImprover {
        /**
         * 未知显示方式
         */
        public static final int SHOW_MODE_UNKNOWN = 0;

        /**
         * 静态显示（不上下滚动）
         */
        public static final int SHOW_MODE_STATIC = 1;

        /**
         * 下捆绑显示（从上往下私章填写）
         */
        public static final int SHOW_MODE_DOWN = 2;

        /**
         * 上捆绑显示
         */
        public static final int SHOW_MODE_UP = 3;


        /**
         * Maps a row index to the concatenation name+value+unit from earlier packets; a null field
         * concatenates as the text "null".
         */
        private Map<Integer, String> lastSessionItemFigurePrints;
        /**
         * Makes beginUpdateSession and endUpdateSession idempotent; approve ignores items unless a
         * session is open.
         */
        private boolean updateSessionStarted = false;
        /**
         * Cleared at the start of each session; holds only the rows that approve found new or
         * changed.
         */
        private List<ACTMessage.ACTItem> shouldUpdateItems;
        /**
         * Set to UNKNOWN when a session begins and recomputed by approve.
         */
        private int showMode;

        /**
         * 重置
         */
        public void reset() {
            // Leaves updateSessionStarted and showMode untouched, so the next approve treats every
            // row as new because the fingerprint map is empty.
            if (this.lastSessionItemFigurePrints != null) this.lastSessionItemFigurePrints.clear();
            if (this.shouldUpdateItems != null) this.shouldUpdateItems.clear();
        }

        /**
         * 开始更新会话
         */
        public void beginUpdateSession() {
            // A second begin without an end is ignored, so rows collected so far are not cleared.
            if (updateSessionStarted)
                return;

            if (this.shouldUpdateItems == null)
                this.shouldUpdateItems = new ArrayList<>();
            else
                this.shouldUpdateItems.clear();

            if (this.lastSessionItemFigurePrints == null)
                this.lastSessionItemFigurePrints = new HashMap<>();

            updateSessionStarted = true;

            showMode = SHOW_MODE_UNKNOWN;
        }

        /**
         * 审核
         *
         * @param items 新来的items
         */
        public void approve(ACTMessage.ACTItem[] items) {
            // With no items the pending list stays empty and showMode keeps the UNKNOWN set by
            // beginUpdateSession.
            if (items == null || items.length == 0)
                return;

            if (!updateSessionStarted)
                return;

            // The first packet after a reset sends every row.
            if (lastSessionItemFigurePrints.size() == 0) { // 如果以前没有缓存过
                for (int i = 0; i < items.length; i++) {
                    lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                    shouldUpdateItems.add(items[i]);
                }
                showMode = SHOW_MODE_UNKNOWN;
                return;
            }

            // A shrinking row count rebuilds the cache from scratch; for example, 12 cached rows
            // followed by 8 new rows sends all 8 with mode UNKNOWN.
            if (items.length < lastSessionItemFigurePrints.size()) {
                // 如果新数据项比缓存的数据项还要少，那肯定是有问题
                lastSessionItemFigurePrints.clear();

                for (int i = 0; i < items.length; i++) {
                    lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                    shouldUpdateItems.add(items[i]);
                }
                showMode = SHOW_MODE_UNKNOWN;
                return;
            }

            // Starts as STATIC and only moves to UP or DOWN below; a change in a middle row alone
            // keeps STATIC.
            showMode = SHOW_MODE_STATIC;

            for (int i = 0; i < items.length; i++) {
                String figurePrint = items[i].name + items[i].value + items[i].unit;
                if (lastSessionItemFigurePrints.containsKey(i)) {
                    String oldFigurePrint = lastSessionItemFigurePrints.get(i);
                    if (!oldFigurePrint.equals(figurePrint)) {
                        lastSessionItemFigurePrints.put(i, figurePrint);
                        shouldUpdateItems.add(items[i]);

                        // A changed first row marks UP. Because later checks only leave STATIC, UP
                        // wins over any rows appended later in the same packet.
                        if (i == 0 && items.length > 1)
                            showMode = SHOW_MODE_UP;
                    }
                } else {
                    lastSessionItemFigurePrints.put(i, figurePrint);
                    shouldUpdateItems.add(items[i]);

                    // A row beyond the cached ones marks DOWN only if no earlier change set UP;
                    // for example, 5 unchanged rows plus a new sixth row gives DOWN.
                    if (i > 0)
                        if (showMode == SHOW_MODE_STATIC)
                            showMode = SHOW_MODE_DOWN;
                }
            }
        }

        /**
         * 结束更新
         */
        public void endUpdateSession() {
            // Only clears the flag; the pending list and showMode stay readable until the next
            // beginUpdateSession.
            if (!updateSessionStarted)
                return;

            updateSessionStarted = false;
        }

        /**
         * 获取数据流的变化模式
         */
        public int getShowMode() {
            return showMode;
        }

        /**
         * 获取需要更新的项
         */
        public List<ACTMessage.ACTItem> getShouldUpdateItems() {
            // Returns the live list, which the next beginUpdateSession clears; improveItems copies
            // it into an array before that happens.
            return shouldUpdateItems;
        }

    }


    /**
     * 数据流改进算法实例
     */
    private ActMessageImprover actMessageImprover;





    /**
     * Records the focused row and whether that row came from the packet header or from the user's
     * selection.
     */
    private class FocusIndexInfo {
        /**
         * 表示焦点项的序号
         */
        public int focusIndex;

        /**
         * 此值为true表示，focusIndex是从诊断包中读到的。否则是从诊断包以外的地址中读取出来的
         */
        public boolean focusIndexFromDiagnosisPackage;

        public void reset() {
            this.focusIndex = 0;
            this.focusIndexFromDiagnosisPackage = false;
        }
    }


    /**
     * 构造函数
     */
    protected PtActProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }


    @Override
    protected void onEnter(int lastPt) {
        // Forces the first notification after entry to be posted, bypassing the repeat filter in
        // onNotification.
        this.pressInput = true;
        this.lastFinsih = false;
        UMengHelper.onEvent(UMengEvent.DiagAutomatic);
        // The atomic fields are created once and then reused. Only the row selection is reset on
        // each entry; the view range keeps its last value.
        if (rangeFromIndex == null) rangeFromIndex = new AtomicInteger(0);
        if (rangeToIndex == null) rangeToIndex = new AtomicInteger(0);
        if (lastActRowIndex == null) lastActRowIndex = new AtomicInteger(-1);
        else lastActRowIndex.set(-1);

        if (actMessageImprover == null) actMessageImprover = new ActMessageImprover();
        else actMessageImprover.reset();

        if (lastPt != 4) {
            if (focusIndexInfo != null) focusIndexInfo.reset();
        }
    }

    @Override
    protected void onExit(int nextPt) {
        // With rowCount at 0, processVisibleRange answers 0..0 until a show packet has set a new
        // count.
        this.rowCount = 0;
    }

    @Override
    protected void onProcess(DAVMServiceClient clientProvider, SharedMessage message, DAVMNotification pkg) {
        // The mark value 0xff asks only for the visible range; every other mark is a full display
        // packet.
        if (message.getHeader().getFixedHeader().getMark() == 0xff)
            processVisibleRange(clientProvider, message);
        else
            processShow(clientProvider, message);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient clientProvider, SharedMessage message, DummyDAVMNotification notification)
    {
        // The dummy path passes nulls; neither handler reads the client or the notification.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        this.lastInput = userInput;

        // Key -1 means a row was picked. It re-arms posting, and endProcessShow later maps it to
        // the default command 65529.
        if (userInput.getKey() == -1)
            pressInput = true;
        if (userInput.getKey() == 65532) {
            DataStreamActivityRpc.removeLastPath();
        }
        // Parameters are applied only for key -1 (a single row) or key -2 with exactly two values
        // (from, to); other keys just stay pending in lastInput.
        if (userInput.getParameters() != null && userInput.getParameters().length > 0) {
            if (userInput.getKey() == -1) {
                lastActRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                this.lastInput.consume();
            } else if (userInput.getKey() == -2 && userInput.getParameters().length == 2) {
                rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                this.lastInput.consume();
            }
        }
        // Always reports the input as handled.
        return true;
    }


    private boolean lastFinsih = false;

    @Override
    public void onNotification(ACTMessage msg) {
        // Drops a repeat of a new-UI packet that is complete and has no update, when no input has
        // arrived since the last such packet was posted.
        if (!pressInput && msg.isNew==1 && msg.isUpdate==0 && msg.status==0 && lastFinsih){

            return;
        }

        pressInput = false;
        // Remembers whether this posted message was of that complete kind, so the next identical
        // one can be skipped.
        lastFinsih = (msg.isNew==1 && msg.isUpdate==0 && msg.status==0);

        // Message code 11 carries the serialized screen, with the cached button JSON embedded.
        getContext().getGlobalDiagnosticMessage().setBody(msg.toJsonString(actMessageButtonCache));
        getContext().getGlobalDiagnosticMessage().setCode(11);
        getContext().postDiagnosticMessageToFrontEnd();
        msg.recycle();
    }

    /**
     * Example with 25 rows: stored from 0 and to 0 give to=10, then 11, so 0..11. With 5 rows to
     * becomes 5, then 6, clamped back to 5. A to of 30 becomes 25+1, clamped to 25. A from at or
     * past the row count falls back to 0.
     */
    private void processVisibleRange(DAVMServiceClient clientProvider, SharedMessage message) {
        int from = 0, to = 0;

        if (rowCount > 0) {
            from = rangeFromIndex.get();
            to = rangeToIndex.get();

            if (from >= rowCount)
                from = 0;

            if (to < rowCount) {
                if (to == 0) {
                    // 结束索引为0时，默认显示前10项
                    if (rowCount <= 10) to = rowCount;
                    else to = 10;
                }
            } else {
                to = rowCount;
            }

            to = to + 1;
            if (to > rowCount) to = rowCount;
        }

        // With no rows yet, this reports 0..0.
        getContext().unlockUsedByCdsAct(65529, from, to);
    }

    private void processShow(DAVMServiceClient clientProvider, SharedMessage message) {
        int viewRangeFrom = rangeFromIndex.get();
        int viewRangeTo = rangeToIndex.get();

        lastACTMessage = ACTMessage.newInstance();
        lastACTMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
        // Must be set before parseMessageItems, parseFocusIndex and parseNewUI, which all size
        // their work from it.
        rowCount = message.getHeader().getFixedHeader().getItemCount();

        boolean updated = true;
        if (this.finder == null) this.finder = new ByteUtils.Finder();
        // The finder reads the body sequentially from the body index, so the order rows, then
        // buttons, then new-UI data must match the packet layout.
        this.finder.setSource(message.getBody(), message.getBodyIndex());

        if (rowCount > 0) {
            updated = parseMessageItems(this.finder);
        } else {
            // An empty packet clears the rows and resets the range, the selection and the
            // improver, so the next non-empty packet is sent in full.
            lastACTMessageItems = null;
            lastACTMessageItems = new ACTMessage.ACTItem[0];
            lastACTMessage.items = null;
            lastACTMessage.items = new ACTMessage.ACTItem[0];

            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastActRowIndex.set(-1);

            actMessageImprover.reset();
        }

        // Runs even when row parsing failed, so the pending selection is consumed either way.
        FocusIndexInfo focusIndexInfo = parseFocusIndex(message);

        // On a parse failure nothing is posted and the message is recycled, but endProcessShow
        // still unlocks the session.
        if (updated) {
            parseButtons(finder, message);

            improveItems();

            parseNewUI(finder, message);

            // The header's item index becomes the left window index; the resolved focus becomes
            // the right one.
            lastACTMessage.winLeftIndex = message.getHeader().getFixedHeader().getItemIndex();
            lastACTMessage.winRightIndex = focusIndexInfo.focusIndex;

            onNotification(lastACTMessage);

            // Pauses 80 ms after each post.
            MiscUtils.sleep(80);
        } else lastACTMessage.recycle();

        endProcessShow(message.getHeader().getFixedHeader().getItemIndex(), focusIndexInfo.focusIndex);
    }

    private void endProcessShow(int actTopDisplayedIndex, int actFocusIndex) {

        // The default command is 65529. A valid pending key replaces it and is then consumed, so
        // each key is sent only once.
        int cmd = 65529;
        if (lastInput != null) {
            if (lastInput.isValid()) {
                cmd = lastInput.getKey();
                if (cmd == -1) cmd = 65529;
                lastInput.consume();
            }
        }

        int viewRangeFromIndex = rangeFromIndex.get();
        int viewRangeToIndex = rangeToIndex.get();

        // The top index is clamped only when a range has been set; for example, with range 10..20
        // a top of 3 becomes 10 and a top of 25 becomes 20.
        if (viewRangeFromIndex > 0 || viewRangeToIndex > 0) {
            if (actTopDisplayedIndex < viewRangeFromIndex)
                actTopDisplayedIndex = viewRangeFromIndex;
            else if (actTopDisplayedIndex > viewRangeToIndex)
                actTopDisplayedIndex = viewRangeToIndex;
        }

        getContext().unlockUsedByCdsAct(cmd, actTopDisplayedIndex, actFocusIndex);

        // After key 65532 is sent, the range, the selection, the row count and the fingerprint
        // cache all reset.
        if (cmd == 65532) {
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastActRowIndex.set(-1);
            rowCount = 0;
            if (actMessageImprover != null) actMessageImprover.reset();
        }
    }

    /**
     * 解析消息项
     *
     * @return 如果解析成功，返回true；否则返回false
     */
    private boolean parseMessageItems(ByteUtils.Finder finder) {
        // The array and its item objects are reused while the row count stays the same; the
        // improver stores strings, not these objects.
        if (lastACTMessageItems == null || lastACTMessageItems.length != rowCount) {
            lastACTMessageItems = null;
            lastACTMessageItems = new ACTMessage.ACTItem[rowCount];
        }

        for (int i = 0; i < rowCount; i++) {
            ACTMessage.ACTItem item = lastACTMessageItems[i];
            if (item == null) {
                item = new ACTMessage.ACTItem();
                lastACTMessageItems[i] = item;
            }

            try {
                // Each row is an array marker followed by three C strings. Name and value are
                // sanitized for JSON; the unit is stored as read.
                finder.nextArray();
                item.id = i;
                item.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));       // 数据流名称
                item.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));      // 值
                item.unit = finder.nextCString("UTF-8");      // 单位
            } catch (Exception ex) {
                Log.d(TAG, "error: " + ex.getMessage());
                return false;
            }
        }

        return true;
    }

    private FocusIndexInfo parseFocusIndex(SharedMessage message) {
        if (this.focusIndexInfo == null)
            this.focusIndexInfo = new FocusIndexInfo();

        // 0xFFFF means the header gives no focus. The user's pending row is used if there is one;
        // otherwise the previous focus is kept.
        if (message.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF) {
            this.focusIndexInfo.focusIndex = message.getHeader().getFixedHeader().getFocusIndex();
            focusIndexInfo.focusIndexFromDiagnosisPackage = true;
        } else {
            if (lastActRowIndex.get() > -1) {
                this.focusIndexInfo.focusIndex = lastActRowIndex.get();
                focusIndexInfo.focusIndexFromDiagnosisPackage = false;
            }

            // The focus is clamped to the row count; for example, a focus of 7 with 5 rows becomes
            // 0. With zero rows the focus is always 0.
            if (focusIndexInfo.focusIndex >= rowCount) {
                focusIndexInfo.focusIndex = 0;
                focusIndexInfo.focusIndexFromDiagnosisPackage = true;
            }
        }

        // A user selection applies to one packet only.
        lastActRowIndex.set(-1);
        return focusIndexInfo;
    }


    /**
     * 解析按钮
     */
    private void parseButtons(ByteUtils.Finder finder, SharedMessage message) {
        // The header flag is read as the number of buttons that follow the rows.
        int buttonCount = message.getHeader().getFixedHeader().getFlag();    // 按键数
        // Both arrays are rebuilt only when the count changes. New slots have null text, so their
        // JSON is always regenerated.
        if (lastACTMessageButtons == null || lastACTMessageButtons.length != buttonCount) {
            lastACTMessageButtons = new DTCMessage.ButtonItem[buttonCount];
            actMessageButtonCache = new String[buttonCount];
        }

        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem item = lastACTMessageButtons[i];

            if (item == null) {
                item = new DTCMessage.ButtonItem();
                lastACTMessageButtons[i] = item;
            }

            item.key = i;
            item.mask = 0;
            String text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            boolean enabled = (finder.nextByte() != 0);
            // A button's cached JSON is rebuilt only when its text or enabled state differs from
            // the last packet.
            if (item.text == null || !item.text.equals(text) || item.enabled != enabled) {
                item.text = text;
                item.enabled = enabled;
                actMessageButtonCache[i] = item.toJsonString();
            }
        }
    }

    private void parseNewUI(ByteUtils.Finder finder, SharedMessage message) {
        // Only this info marker enables the extra fields; other packets send the fields below as
        // zeros and null.
        boolean newUILayout = message.getHeader().getInfo().equals("@NEWUIDATA1");
        lastACTMessage.isNew = 0;
        lastACTMessage.status = 0;
        lastACTMessage.isUpdate = 0;
        lastACTMessage.updateIndex = 0;
        lastACTMessage.dtcCount = 0;
        lastACTMessage.dtcItems = null;

        if (newUILayout) {
            lastACTMessage.isNew = 1;
            lastACTMessage.status = finder.nextByte();

            // One short status is read per parsed row, so the layout depends on rowCount.
            for (int i = 0; i < lastACTMessageItems.length; i++)
                lastACTMessageItems[i].status = finder.nextShort();

            lastACTMessage.isUpdate = finder.nextByte();
            lastACTMessage.updateIndex = 0;
            lastACTMessage.dtcCount = 0;
            lastACTMessage.dtcItems = null;

            // Update index and defect count are present only when isUpdate is 1. Each defect is
            // then five C strings, and only its code is left unsanitized.
            if (lastACTMessage.isUpdate == 1) {
                lastACTMessage.updateIndex = finder.nextShort();
                lastACTMessage.dtcCount = finder.nextShort();
                if (lastACTMessage.dtcCount > 0) {
                    lastACTMessage.dtcItems = new SpecMessage.DtcItem[lastACTMessage.dtcCount];
                    for (int i = 0; i < lastACTMessage.dtcCount; i++) {
                        SpecMessage.DtcItem dtcItem = new SpecMessage.DtcItem();
                        dtcItem.code = finder.nextCString("UTF-8");
                        dtcItem.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                        dtcItem.status = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                        dtcItem.help = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                        dtcItem.info = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

                        lastACTMessage.dtcItems[i] = dtcItem;
                    }
                }
            }
        }
    }

    /**
     * The posted message carries only the rows the improver reports as new or changed, plus the
     * movement mode it derived.
     */
    private void improveItems() {
        actMessageImprover.beginUpdateSession();
        actMessageImprover.approve(lastACTMessageItems);
        actMessageImprover.endUpdateSession();

        List<ACTMessage.ACTItem> actItemList = actMessageImprover.getShouldUpdateItems();

        lastACTMessage.showMode = actMessageImprover.getShowMode();
        // A fresh array is allocated each time, so the message does not share the improver's list.
        lastACTMessage.items = new ACTMessage.ACTItem[actItemList.size()];
        if (actItemList.size() > 0)
            actItemList.toArray(lastACTMessage.items);
    }

    /**
     * Reads the stored top index from the context environment under "ActTop", returning 0 when no
     * value is set.
     */
    private int getLastVisibleTopIndex() {
        Object value = getContext().getEnv("ActTop");
        return (value == null) ? 0 : (int) value;
    }

    /**
     * Stores the top index under the same key that getLastVisibleTopIndex reads.
     */
    private void setLastVisibleTopIndex(int value) {
        getContext().setEnv("ActTop", value);
    }
}
