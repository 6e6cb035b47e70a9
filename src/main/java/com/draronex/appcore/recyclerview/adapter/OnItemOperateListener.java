/*
 * Callbacks through which the data-stream adapter reports checks, zoom, expansion and threshold
 * events, and reads the host's pause state.
 */
package com.draronex.appcore.recyclerview.adapter;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.XPoint;

import java.util.ArrayList;

public interface OnItemOperateListener {
    void onItemCheckChange(int checkedCount, int itemCount);
    void onZoomClick(ArrayList<XPoint> param, CDSMessage.CDSItem currentItem, int position, boolean pause);
    void onExpandedItem(int expandedItemIndex);
    void onExpandOrColl(int position);
    void onThresholdExceededChanged();
    void onCustomValue();
    /**
     * Queried on each list-mode bind; it overrides the adapter's own pause flag.
     */
    boolean getIsPause();
}
