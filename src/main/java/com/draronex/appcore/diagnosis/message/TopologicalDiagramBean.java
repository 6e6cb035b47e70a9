/*
 * Holds a topology diagram screen with its trouble codes, action items, buttons, prompt node tree
 * and title window indices; fastjson maps dtcItems to the key dtcInfo.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class TopologicalDiagramBean implements Serializable {
    public String title;
    public int status;
    public int isNew;
    public int isUpdate;
    public int updateIndex;
    public int dtcCount;
    @JSONField(name = "dtcInfo")
    public SpecMessage.DtcItem[] dtcItems;
    public List<ACTMessage.ACTItem> items;
    public List<DTCMessage.ButtonItem> buttons;
    public PromptDTO promptDTO;
    public boolean showMode;
    //标题可视区左边界索引
    public int winLeftIndex;
    //标题可视区右边界索引
    public int winRightIndex;
}
