/*
 * Turns topology frames into JSON for the front end and reports back the visible row window and
 * the pressed key. onProcess sends header mark 255 to processVisibleRange, which only answers with
 * the window. Every other mark goes to processShow. It reads items, buttons, a JSON prompt and
 * optional new-UI status and DTC data from the body in that fixed order, builds a
 * TopologicalDiagramBean and hands it to onNotification. onNotification keeps the last full bean
 * and, on a new enough UI, sends only what changed. onUserInput stores the range and selected row
 * that the next frame reads, and endProcessShow unlocks the frame.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.LinesDTO;
import com.draronex.appcore.diagnosis.message.NodesDTO;
import com.draronex.appcore.diagnosis.message.PromptDTO;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.diagnosis.message.TopologicalDiagramBean;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frame, input and notification methods all synchronize on this instance, so a key press cannot
 * change the range or selected row while a frame is being built.
 */
public class PtTopoProcessor extends DiagnosisProcessor implements INotificationListener<SpecMessage> {

    /**
     * Copy of the last full bean sent on the new-UI path. While it is null the next notification
     * is sent whole instead of as a diff. It is cleared on keys 0 and 0xFFFC, on key 2 from input,
     * and on exit to categories 4, 15 and 17.
     */
    private TopologicalDiagramBean diagramBean;
    /**
     * Set when a frame has fewer rows than the one before. It is copied into the bean and reset
     * right after, so it holds for one frame only.
     */
    private boolean               showMode;
    private String                currentMsg         = "";
    /**
     * Item count from the header of the last shown frame. It is zero after onEnter or key 0xFFFC.
     */
    private int                   rowCount;
    /**
     * Visible window and selected row written by user input. Both range ends at zero means no
     * window is set. A row index of -1 means no selection is pending.
     */
    private AtomicInteger         rangeFromIndex,
            rangeToIndex, lastspecRowIndex;
    private ByteUtils.Finder      finder;
    /**
     * endProcessShow reads this input's key and consumes it once the frame is done.
     */
    private UserInput             lastInput;
    private SpecMessage           lastSpecMessage;
    /**
     * Keeps its previous value when a frame carries no focus and no row was selected.
     */
    private int                   focusIndex;
    /**
     * Row count of the previous frame, used only to derive showMode.
     */
    private int                   lastrowCount       = 0;
    /**
     * True after a new-UI status-0 message was posted. Further status-0 messages are held back
     * until onUserInput or onEnter clears it.
     */
    private boolean               pressInput         = false;

    protected PtTopoProcessor(ProcessorContext context, int category) {
        super(context, category);
    }

    @Override
    protected void onEnter(int previousCategory) {
        pressInput = false;
        UMengHelper.onEvent(UMengEvent.DiagTopology);

        // The counters are created once and kept across visits, so a range set earlier survives
        // leaving and coming back. Only focus and row count are reset here.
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
        rowCount = 0;
    }

    @Override
    protected void onExit(int nextCategory) {
        // Dropping the saved bean makes the first notification after these categories a full
        // message rather than a diff.
        if (nextCategory == 4 || nextCategory == 15 || nextCategory == 17) {
            diagramBean = null;
        }
        this.getPtType();
    }

    /**
     * Answers a mark-255 frame with the row window, which defaults to 0 to 10. A stored start is
     * used only if it is below rowCount. A stored end of zero means no end: it gives rowCount when
     * that is 10 or less, else 10. An end at or past rowCount is cut to rowCount. For example,
     * rowCount 25, from 5, to 0 gives 5 to 10; rowCount 6 gives 0 to 6; no rows gives 0 to 0.
     */
    private synchronized void processVisibleRange(DAVMServiceClient sc, SharedMessage sm) {
        int startIndex = 0;
        int endIndex = 10;
        if (rowCount > 0) {
            int start = rangeFromIndex.get();
            int end = rangeToIndex.get();
            if (start < rowCount) {
                startIndex = start;
            }
            if (end < rowCount) {
                if (end == 0) {
                    if (rowCount <= 10) {
                        endIndex = rowCount;
                    }
                } else {
                    endIndex = end;
                }
            } else {
                endIndex = rowCount;
            }
        } else {
            endIndex = 0;
        }
        // 65529 is the same key endProcessShow sends when no user key is pending.
        getContext().unlockUsedByCdsAct(65529, startIndex, endIndex);
    }

    /**
     * The finder reads the body sequentially, so items, buttons, the prompt string and the new-UI
     * tail must be read in this order. If item parsing fails, the bean is not built or sent, but
     * the frame is still unlocked through endProcessShow.
     */
    private synchronized void processShow(DAVMServiceClient sc, SharedMessage sm) {
        rangeFromIndex.get();
        rangeToIndex.get();
        lastSpecMessage = SpecMessage.newInstance();
        lastSpecMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sm.getHeader().getTitle());
        rowCount = sm.getHeader().getFixedHeader().getItemCount();

        // Fewer rows than last time, for example 12 then 8, sets showMode. An equal or larger
        // count clears it.
        if (lastrowCount > rowCount) {
            showMode = true;
        } else {
            showMode = false;
        }
        lastrowCount = rowCount;

        boolean retValue = false;
        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        // One finder is reused across frames, pointed at this frame's body from its body index.
        finder.setSource(sm.getBody(), sm.getBodyIndex());

        if (rowCount > 0) {
            retValue = parseItems(finder);
        } else {
            // With no rows the range and pending row are reset. The empty array is needed because
            // items is copied into a list below.
            lastSpecMessage.items = null;
            lastSpecMessage.items = new ACTMessage.ACTItem[0];
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
            retValue = true;
        }
        // Runs even when item parsing failed, so a pending row selection is always spent by this
        // frame.
        parseFocusIndex(sm);

        if (retValue) {
            parseButtons(finder, sm);
            // The prompt is a C string holding JSON. It is parsed into PromptDTO below and also
            // kept, cleaned, as the plain prompt.
            String prompt = finder.nextCString("UTF-8");
            parseNewUI(finder, sm);
            lastSpecMessage.prompt = MiscUtils.deleteSpecifiedCharactersForJsonFast(prompt);
            // The left bound is the header item index and the right bound is the resolved focus
            // row; endProcessShow receives the same pair.
            lastSpecMessage.winLeftIndex = sm.getHeader().getFixedHeader().getItemIndex();
            lastSpecMessage.winRightIndex = focusIndex;

            // The bean gets list copies of items and buttons, so filterData can remove entries
            // from them without touching the message's arrays.
            lastSpecMessage.topologicalDiagramBean = new TopologicalDiagramBean();
            lastSpecMessage.topologicalDiagramBean.title = lastSpecMessage.title;
            lastSpecMessage.topologicalDiagramBean.promptDTO = JSONObject.parseObject(prompt, PromptDTO.class);
            lastSpecMessage.topologicalDiagramBean.winLeftIndex = lastSpecMessage.winLeftIndex;
            lastSpecMessage.topologicalDiagramBean.winRightIndex = (lastSpecMessage.winRightIndex);
            List<ACTMessage.ACTItem> actItemList = Arrays.asList(lastSpecMessage.items);
            lastSpecMessage.topologicalDiagramBean.items = new ArrayList<ACTMessage.ACTItem>(actItemList);
            List<DTCMessage.ButtonItem> buttons = Arrays.asList(lastSpecMessage.buttons);
            lastSpecMessage.topologicalDiagramBean.buttons = new ArrayList<DTCMessage.ButtonItem>(buttons);
            lastSpecMessage.topologicalDiagramBean.showMode = showMode;
            showMode = false;
            lastSpecMessage.topologicalDiagramBean.isNew = lastSpecMessage.isNew;
            lastSpecMessage.topologicalDiagramBean.status = lastSpecMessage.status;
            lastSpecMessage.topologicalDiagramBean.dtcCount = lastSpecMessage.dtcCount;
            lastSpecMessage.topologicalDiagramBean.dtcItems = lastSpecMessage.dtcItems;
            lastSpecMessage.topologicalDiagramBean.isUpdate = lastSpecMessage.isUpdate;
            lastSpecMessage.topologicalDiagramBean.updateIndex = lastSpecMessage.updateIndex;
            MiscUtils.sleep(100);
            onNotification(lastSpecMessage);
        }
        endProcessShow(sm.getHeader().getFixedHeader().getItemIndex(), focusIndex);
        // After a send, onNotification has already recycled the message; the reference is dropped
        // either way.
        lastSpecMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient sc, SharedMessage sm, DAVMNotification task) {
        // Mark 255 asks only for the visible row window; every other mark carries a frame to show.
        int action = sm.getHeader().getFixedHeader().getMark();
        if (action == 255) {
            processVisibleRange(sc, sm);
        } else {
            processShow(sc, sm);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient sc, SharedMessage sm, DummyDAVMNotification task) {
        // Dummy frames take the same path; neither processing method uses the client or the task.
        onProcess(null, sm, null);
    }

    @Override
    protected synchronized boolean onUserInput(UserInput input) {
        lastInput = input;
        boolean processedNormal = (input.getParameters() != null && input.getParameters().length > 0);
        // Any input, even one without parameters, lets the next status-0 message be posted again.
        pressInput = false;
        if (processedNormal) {
            if (input.getKey() == -1) { // set index row
                lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
                lastInput.consume();
            } else if (input.getKey() == -2 && input.getParameters().length == 2) { // set visible
                // range
                rangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
                lastInput.consume();
            }
            int key = input.getKey();
            // These keys discard the saved bean so the next screen is sent in full.
            if (key == 0 || key == 0xFFFC || key == 2) {
                diagramBean = null;
            }
            if (input.getKey() >= 0 && input.getKey() <= 10 && input.getParameters().length == 1) {
                lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
            }
        }
        return true;
    }

    @Override
    public synchronized void onNotification(SpecMessage m) {
        if (m == null)
            return;
        String data = "";
        if (checkUIVersion()) {
            if (m.topologicalDiagramBean != null) {
                // The full JSON is taken before filterData runs, because filterData strips
                // unchanged items and nodes from this same bean.
                String msg = JSON.toJSONString(m.topologicalDiagramBean);
                if (diagramBean != null) {
                    data = filterData(m.topologicalDiagramBean);
                } else {
                    currentMsg = "";
                    data = msg;
                }
                if (StringUtil.isNullOrEmpty(msg)) {
                    diagramBean = m.topologicalDiagramBean;
                } else {
                    // Parsing the full JSON back gives diagramBean its own unfiltered copy to
                    // compare the next frame against.
                    diagramBean = JSONObject.parseObject(msg, TopologicalDiagramBean.class);
                }
            }
        } else {
            data = m.toJsonString();
        }
        // 新UI下status=0的消息只在按键后的第一次发送，之后重复的不再发送
        if (m.topologicalDiagramBean.status != 0 || m.isNew == 0 || !pressInput) {
            getContext().getGlobalDiagnosticMessage().setBody(data);
            getContext().getGlobalDiagnosticMessage().setCode(37);
            getContext().postDiagnosticMessageToFrontEnd();
            pressInput = m.topologicalDiagramBean.status == 0 ? true : false;
        }
        // recycle runs on every non-null message, whether posted or not, so the caller must not
        // use it afterwards.
        m.recycle();
    }

    /**
     * Unlocks the frame with the pending key and window start. A valid input whose key is not -1
     * or -2 replaces the default 65529, and the input is consumed either way. When a range is set,
     * the start is pulled into it. For example, with from 5 and to 15, start 2 becomes 5, 20
     * becomes 15, and 8 stays.
     */
    private synchronized void endProcessShow(int start, int end) {

        boolean withUserInput = (lastInput != null && lastInput.isValid());
        int key = 65529;
        if (withUserInput) {
            if (lastInput.getKey() != -1 && lastInput.getKey() != -2) {
                key = lastInput.getKey();
            }
            lastInput.consume();
        }

        int fromPos = rangeFromIndex.get();
        int toPos = rangeToIndex.get();
        if (fromPos > 0 || toPos > 0) {
            if (start < fromPos) {
                start = fromPos;
            } else if (start >= toPos) {
                start = toPos;
            }
        }
        getContext().unlockUsedByCdsAct(key, start, end);
        // Keys 0 and 0xFFFC force a full message next time. Key 0xFFFC also resets the range, the
        // selected row and the row count, as on a fresh screen.
        if (key == 0 || key == 0xFFFC) {
            diagramBean = null;
        }
        if (key == 0xFFFC) {
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
            rowCount = 0;
        }

    }

    /**
     * Reads rowCount items. Each item is opened by nextArray and followed by name, value and unit
     * C strings, and its id is its row position. Any exception stops parsing and returns false,
     * leaving the later slots null.
     */
    private boolean parseItems(ByteUtils.Finder data) {
        lastSpecMessage.items = null;
        lastSpecMessage.items = new ACTMessage.ACTItem[rowCount];
        for (int i = 0; i < lastSpecMessage.items.length; i++) {
            ACTMessage.ACTItem it = new ACTMessage.ACTItem();
            try {
                data.nextArray();
                it.id = i;
                it.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(data.nextCString("UTF-8"));
                it.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(data.nextCString("UTF-8"));
                it.unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(data.nextCString("UTF-8"));
                lastSpecMessage.items[i] = it;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * A header focus of 0xFFFF means none. In that case a row chosen by input is used, and with no
     * choice the previous focusIndex stays: header 0xFFFF with row 7 selected gives 7. The
     * selection is cleared afterwards, so it applies to one frame only.
     */
    private void parseFocusIndex(SharedMessage sm) {
        if (sm.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF) {
            focusIndex = sm.getHeader().getFixedHeader().getFocusIndex();
        } else if (lastspecRowIndex.get() > -1) {
            focusIndex = lastspecRowIndex.get();
        }
        lastspecRowIndex.set(-1);
    }

    /**
     * The header flag is the button count, and zero gives an empty array. Each button is a C
     * string label and one byte, where nonzero means enabled. Its key is its position.
     */
    private void parseButtons(ByteUtils.Finder data, SharedMessage msg) {
        int count = msg.getHeader().getFixedHeader().getFlag();
        lastSpecMessage.buttons = new DTCMessage.ButtonItem[count];
        for (int i = 0; i < count; i++) {
            DTCMessage.ButtonItem bt = new DTCMessage.ButtonItem();
            bt.key = i;
            bt.mask = 0;
            bt.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(data.nextCString("UTF-8"));
            bt.enabled = data.nextByte() == 0 ? false : true;
            lastSpecMessage.buttons[i] = bt;
        }

    }

    private void parseNewUI(ByteUtils.Finder finder, SharedMessage m) {
        boolean isNewUI = m.getHeader().getInfo().equals("@NEWUIDATA1");
        lastSpecMessage.isNew = 0;
        lastSpecMessage.status = 0;
        lastSpecMessage.isUpdate = 0;
        lastSpecMessage.updateIndex = 0;
        lastSpecMessage.dtcCount = 0;
        lastSpecMessage.dtcItems = null;
        if (isNewUI) {
            lastSpecMessage.isNew = 1;
            lastSpecMessage.status = finder.nextByte();
            for (int i = 0; i < lastSpecMessage.items.length; i++) {
                lastSpecMessage.items[i].status = finder.nextShort();
            }
            lastSpecMessage.isUpdate = finder.nextByte();
            lastSpecMessage.updateIndex = 0;
            lastSpecMessage.dtcCount = 0;
            lastSpecMessage.dtcItems = null;
            if (lastSpecMessage.isUpdate == 1) {
                lastSpecMessage.updateIndex = finder.nextShort();
                lastSpecMessage.dtcCount = finder.nextShort();
                lastSpecMessage.dtcItems = null;
                if (lastSpecMessage.dtcCount > 0) {
                    lastSpecMessage.dtcItems = new SpecMessage.DtcItem[lastSpecMessage.dtcCount];
                    for (int i = 0; i < lastSpecMessage.dtcCount; i++) {
                        SpecMessage.DtcItem it = new SpecMessage.DtcItem();
                        it.code = finder.nextCString("UTF-8");
                        it.text = finder.nextCString("UTF-8");
                        it.status = finder.nextCString("UTF-8");
                        it.help = finder.nextCString("UTF-8");
                        it.info = finder.nextCString("UTF-8");
                        lastSpecMessage.dtcItems[i] = it;
                    }
                }
            }
        }
    }

    /**
     * 判断UI版本,如果是新的UI走新的，否则为老的
     */
    private boolean checkUIVersion() {
        // Removes the dots and compares the digits as one number: 6.2.2 gives 622, which passes,
        // while 6.2.1 gives 621, which fails. A name without a dot, or one that does not parse,
        // counts as the old UI.
        String uiVersionName = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment()
                .getUiVersionName();
        if (!StringUtil.isNullOrEmpty(uiVersionName) && uiVersionName.contains(".")) {
            try {
                int version = Integer.parseInt(uiVersionName.replace(".", ""));
                // 6.2.2 及以上
                if (version >= ((6 * 100) + (2 * 10) + 2)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 过滤数据
     * 
     * @param tempDiagramBean
     * @return
     */
    private String filterData(TopologicalDiagramBean tempDiagramBean) {
        // Strips from the new bean whatever matches diagramBean and returns its JSON. Any of these
        // makes it return the whole bean at once: a change in item count, a missing or renamed
        // prompt, forks missing from the saved prompt, or a different count of lines or nodes.
        // Count changes also set showMode. Any exception gives an empty string, which
        // onNotification posts as it is.
        String data = "";
        try {
            if (diagramBean != null && tempDiagramBean != null) {

                // step.1 过滤items最外层
                if (diagramBean.items != null && tempDiagramBean.items != null) {
                    if (tempDiagramBean.items.size() != diagramBean.items.size()) {
                        // 如果长度不相等，说明有变化
                        tempDiagramBean.showMode = true;
                        return JSON.toJSONString(tempDiagramBean);
                    } else {
                        // 过滤掉相同的
                        tempDiagramBean.items = fiterItem(diagramBean.items, tempDiagramBean.items);
                    }
                }

                // step.2 过滤prompt的最外层
                // 检查是否相同
                if (diagramBean.promptDTO == null || tempDiagramBean.promptDTO == null
                        || (!tempDiagramBean.promptDTO.getName().equals(diagramBean.promptDTO.getName()))) {
                    return JSON.toJSONString(tempDiagramBean);
                }
                // step.3 检查是否有forks
                // 有则处理所有forks里面的多个拓扑图
                if (tempDiagramBean.promptDTO.getForks() != null && tempDiagramBean.promptDTO.getForks().size() > 0) {
                    // 判断没有分支
                    if (diagramBean.promptDTO.getForks() == null || diagramBean.promptDTO.getForks().size() <= 0) {
                        return JSON.toJSONString(tempDiagramBean);
                    }
                    // 根据是否相同去掉相同的拓扑图
                    for (int i = 0; i < tempDiagramBean.promptDTO.getForks().size(); i++) {
                        // Forks are paired by name. A fork with no lines on either side is sent as
                        // it is.
                        PromptDTO udItem = tempDiagramBean.promptDTO.getForks().get(i);

                        for (int j = 0; j < diagramBean.promptDTO.getForks().size(); j++) {
                            PromptDTO localDiagramBean = diagramBean.promptDTO.getForks().get(j);

                            if (udItem != null && localDiagramBean != null
                                    && udItem.getName().equals(localDiagramBean.getName())) {
                                if (udItem.getLines() == null || udItem.getLines().size() <= 0) {
                                    continue;
                                }
                                if (localDiagramBean.getLines() == null || localDiagramBean.getLines().size() <= 0) {
                                    continue;
                                }
                                if (localDiagramBean.getLines().size() != udItem.getLines().size()) {
                                    tempDiagramBean.showMode = true;
                                    return JSON.toJSONString(tempDiagramBean);
                                }

                                // Here udLineItem is the saved line and localLineItem the new one,
                                // paired by name. A node count that differs counts as a change
                                // only when the saved line has nodes.
                                for (int k = 0; k < localDiagramBean.getLines().size(); k++) {
                                    LinesDTO udLineItem = localDiagramBean.getLines().get(k);
                                    for (int l = 0; l < udItem.getLines().size(); l++) {
                                        LinesDTO localLineItem = udItem.getLines().get(l);
                                        if (StringUtil.isNullOrEmpty(localLineItem.getName())
                                                || StringUtil.isNullOrEmpty(udLineItem.getName())) {
                                            continue;
                                        }
                                        if (!localLineItem.getName().equals(udLineItem.getName())) {
                                            continue;
                                        }

                                        if (localLineItem.getNodes() == null || udLineItem.getNodes() == null) {
                                            continue;
                                        }

                                        // 统一判断nodes
                                        if ((localLineItem.getNodes().size() != udLineItem.getNodes().size())
                                                && udLineItem.getNodes().size() > 0) {
                                            tempDiagramBean.showMode = true;
                                            return JSON.toJSONString(tempDiagramBean);
                                        } else {
                                            // Unchanged nodes are removed from the new line's
                                            // list, and the result is set back on the new bean at
                                            // the same fork and line.
                                            List<NodesDTO> lastNodes = filterNodes(localLineItem.getNodes(),
                                                    udLineItem.getNodes());
                                            tempDiagramBean.promptDTO.getForks().get(i).getLines().get(l)
                                                    .setNodes(lastNodes);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // step.4 木有则处理一个拓扑图
                else if (tempDiagramBean.promptDTO.getLines() != null
                        && tempDiagramBean.promptDTO.getLines().size() > 0) {

                    // With no saved lines there is nothing to compare, and the new lines are sent
                    // unchanged.
                    if (diagramBean.promptDTO.getLines() != null && diagramBean.promptDTO.getLines().size() > 0) {

                        if (diagramBean.promptDTO.getLines().size() != tempDiagramBean.promptDTO.getLines().size()) {
                            // 如果长度不相等，说明有变化
                            tempDiagramBean.showMode = true;
                            return JSON.toJSONString(tempDiagramBean);
                        }

                        for (int k = 0; k < diagramBean.promptDTO.getLines().size(); k++) {

                            // As with forks, udLineItem is the saved line and localLineItem the
                            // new one, paired by name.
                            LinesDTO udLineItem = diagramBean.promptDTO.getLines().get(k);
                            for (int l = 0; l < tempDiagramBean.promptDTO.getLines().size(); l++) {

                                LinesDTO localLineItem = tempDiagramBean.promptDTO.getLines().get(l);
                                if (StringUtil.isNullOrEmpty(localLineItem.getName())
                                        || StringUtil.isNullOrEmpty(udLineItem.getName())) {
                                    continue;
                                }
                                if (!localLineItem.getName().equals(udLineItem.getName())) {
                                    continue;
                                }
                                if (localLineItem.getNodes() == null || udLineItem.getNodes() == null) {
                                    continue;
                                }
                                // 统一判断nodes
                                if ((localLineItem.getNodes().size() != udLineItem.getNodes().size())
                                        && udLineItem.getNodes().size() > 0) {
                                    tempDiagramBean.showMode = true;
                                    return JSON.toJSONString(tempDiagramBean);
                                } else {
                                    List<NodesDTO> lastNodes = filterNodes(localLineItem.getNodes(),
                                            udLineItem.getNodes());
                                    tempDiagramBean.promptDTO.getLines().get(l).setNodes(lastNodes);
                                }
                            }
                        }
                    }
                }
            }
            // Reached when nothing forced a full send; the bean now holds only the changed items
            // and nodes.
            data = JSON.toJSONString(tempDiagramBean);
        } catch (Exception e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * 过滤nodes
     * 
     * @param localnodes
     * @param ndNodes
     */
    public static List<NodesDTO> filterNodes(List<NodesDTO> localnodes, List<NodesDTO> ndNodes) {
        // Removes from localnodes, in place, every node equal in all seven compared fields to some
        // node in ndNodes, and returns that list. An empty or null first list returns ndNodes
        // instead.
        if (localnodes == null || localnodes.size() == 0) {
            return ndNodes;
        } else {
            try {
                for (int m = 0; m < localnodes.size(); m++) {
                    NodesDTO localNode = localnodes.get(m);
                    for (int n = 0; n < ndNodes.size(); n++) {
                        NodesDTO ndNode = ndNodes.get(n);
                        if (localNode.getName().equals(ndNode.getName())
                                && localNode.getAbbr().equals(ndNode.getAbbr())
                                && localNode.getChecked() == ndNode.getChecked()
                                && localNode.getDtccount() == ndNode.getDtccount()
                                && localNode.getString().equals(ndNode.getString())
                                && localNode.getStatus() == ndNode.getStatus()
                                && localNode.getNodetype() == ndNode.getNodetype()) {
                            localnodes.remove(localNode);
                            // Stepping back after a removal keeps the next node from being
                            // skipped: with [A,B,C] against [B], B goes and C is still checked. An
                            // exception, such as a null name, stops filtering and returns the list
                            // as far as it got.
                            m--;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return localnodes;
        }
    }

    /**
     * 过滤items中相同的部分
     * 
     * @param localItems
     * @param udItems
     * @return
     */
    public static List<ACTMessage.ACTItem> fiterItem(List<ACTMessage.ACTItem> localItems,
            List<ACTMessage.ACTItem> udItems) {

        // Removes from udItems every item that matches some item in localItems on id, name, value
        // and unit, and returns udItems; localItems is not changed. For example, old and new both
        // [0: rpm 800] give an empty result. As in filterNodes, the index steps back after each
        // removal, and an exception leaves the list partly filtered.
        try {
            for (int m = 0; m < udItems.size(); m++) {
                ACTMessage.ACTItem udItem = udItems.get(m);
                for (int n = 0; n < localItems.size(); n++) {
                    ACTMessage.ACTItem localActItem = localItems.get(n);
                    if (udItem.id == localActItem.id && udItem.name.equals(localActItem.name)
                            && udItem.value.equals(localActItem.value) && udItem.unit.equals(localActItem.unit)) {
                        udItems.remove(udItem);
                        m--;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return udItems;
    }
}
