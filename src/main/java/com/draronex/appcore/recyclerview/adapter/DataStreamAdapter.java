/*
 * Shows diagnostic data-stream items in a RecyclerView list, either as rows that each draw a live
 * chart or as a list with per-item checkboxes, custom threshold warnings and one expandable chart
 * or dashboard. Each bind reads user thresholds from the activity's DataStreamCache map, keyed by
 * the item's hexid, and keeps one DynamicDiagramManagerEx per position in mDiagramManagerMap. That
 * map is rebuilt whenever a manager's chart view no longer matches the recycled holder, and it is
 * emptied by setResetInit. Clicks reach onClick through position tags that bindEvents sets, and
 * outcomes go to the optional OnItemOperateListener. onCreateViewHolder must run before any bind
 * so that the cache map is set.
 */
package com.draronex.appcore.recyclerview.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.activity.AlertDialogUtils;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.DynamicDiagramManagerEx;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as its own bind listener and as the click listener for most row controls.
 */
public class DataStreamAdapter extends CommonAdapter<CDSMessage.CDSItem> implements CommonAdapter.OnMoreBindDataListener<CDSMessage.CDSItem>, View.OnClickListener {

    private boolean isSelectedMode = false;
    /**
     * Position of the single expanded row in list mode; -1 when none is expanded.
     */
    private int mExpandedItemIndex = -1;//默认为-1
    /**
     * Every chart view a manager was built on, kept so Destroy can stop their refreshing.
     */
    private List<CombineLineView> mapLineView;
    /**
     * Threshold and bound cache keyed by item hexid, taken from the activity when view holders are
     * created.
     */
    private Map<String, DataStreamCache> mDataStreamCache;
    /**
     * Takes effect on the next bind, which shows or hides the reference column.
     */
    boolean isReferenceValue = false;

    private DataStreamActivity activity;
    /**
     * Passed to the chart managers; in list mode it is re-read from the listener on each bind.
     */
    private boolean pause;
    private OnItemOperateListener onItemOperateListener;

    private AlertDialogUtils alertDialogUtils;

    // 根据该项被选中的状态来加不同的背景
    private int mClickedItemIndex;
    private int number;

    private List<CDSMessage.CDSItem> items;

    /**
     * Keyed by position; a missing key counts as unchecked.
     */
    private Map<Integer, Boolean> itemCheckedStatus;// item 是否被选中

    /**
     * Selects both the row layout and the bind path: charts on every row, or the list with
     * expansion.
     */
    private boolean showGraphLine;
    // 保存 主列表的 item 的图形显示初始化数据
    private Map<Integer, DynamicDiagramManagerEx> mDiagramManagerMap;

    /**
     * The same items list is kept for click handlers, which look items up by the position in a
     * view's tag.
     */
    public DataStreamAdapter(DataStreamActivity activity, List<CDSMessage.CDSItem> items, boolean isSelectedMode) {
        super(items);

        number = 0;
        mClickedItemIndex = 0;
        mExpandedItemIndex = -1;//默认为-1
        mapLineView = new ArrayList<>();
        this.activity = activity;
        setOnBindDataListener(this);
        this.items = items;
        itemCheckedStatus = new HashMap<>();
        mDiagramManagerMap = new HashMap<>();

        this.isSelectedMode = isSelectedMode;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Re-read here so binds see the activity's current cache; binding dereferences it without
        // a null check.
        mDataStreamCache = activity.getDataStreamCache();
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CDSMessage.CDSItem model, CommonViewHolder viewHolder, int type, int position) {
        // mClickedItemIndex starts at 0, so the first row is marked until another row's top area
        // is tapped.
        View itemClickedFlag = viewHolder.getView(R.id.item_clicked_flag);
        if (itemClickedFlag != null) {
            itemClickedFlag.setVisibility(position == mClickedItemIndex ? View.VISIBLE : View.GONE);
        }

        viewHolder.setText(R.id.tv_item_unit, model.unit);
        viewHolder.setText(R.id.tv_item_value, model.value);
        // Position is shown 1-based, e.g. position 0 with name "RPM" gives "1:RPM".
        viewHolder.setText(R.id.tv_item_label, (position + 1) + ":" + model.name);//项目序号

        // Graph mode: every row charts its value and the method returns before the list-mode
        // logic.
        if (showGraphLine) {
            // 本处 model.max, model.min 是标准 max min
            // 下面需要获取用户 自定义 的 阀值 max min
            DataStreamCache dsCacheItem = mDataStreamCache.get(model.hexid);

            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            CombineLineView lv_add = (CombineLineView)viewHolder.getView(R.id.line_chart);
            // A manager is rebuilt when none exists or when the recycled holder carries a
            // different chart view (compared by hashCode), so points never go to a view the
            // manager was not built on.
            if (diagramManager == null || (diagramManager != null && lv_add.hashCode() != diagramManager.hasCodeLine())) {
                lv_add.clear();
                diagramManager = new DynamicDiagramManagerEx(lv_add);
                mDiagramManagerMap.put(position, diagramManager);
                mapLineView.add(lv_add);
            }
            diagramManager.refreshUI(pause);
            diagramManager.showLineChart();
            // A value that fails to parse is plotted as 0.
            float value = 0;
            try {
                value = Float.parseFloat(model.value);
            } catch (Exception e) {

            }
            diagramManager.addEntry(dsCacheItem.min, dsCacheItem.max, value);
            if (dsCacheItem.customValue) {
                // The reference line takes sillMax first, then sillMin.
                diagramManager.addReferenceLine(Float.parseFloat(dsCacheItem.sillMax), Float.parseFloat(dsCacheItem.sillMin));

            }

            // Skips warnings, checkboxes, expansion and bindEvents, so graph rows get no click
            // handlers.
            return;
        } else {
            viewHolder.setText(R.id.tv_item_value, model.value);
            viewHolder.setText(R.id.tv_item_unit, model.unit);
        }

        // In list mode the listener's pause flag wins over the one set through setPause.
        if (onItemOperateListener != null) {
            pause = onItemOperateListener.getIsPause();
        }

        if (isReferenceValue) {
            viewHolder.setText(R.id.tv_item_reference_value, model.ref);
            viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.VISIBLE);
        } else {
            viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.GONE);
            viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.GONE);
        }

        // Warning means the value lies outside [sillMin, sillMax]; e.g. sillMin "10", sillMax "50"
        // and value "55" gives Float.compare(55, 50) > 0, so both label and value turn red.
        boolean isWarning = false;
        //　自定义值 checked
        DataStreamCache dsCacheItem = mDataStreamCache.get(model.hexid);

        int warning_color_text_label = activity.getResources().getColor(R.color.color_white_text_int_black);
        int warning_color_text_value = activity.getResources().getColor(R.color.common_txt_color);

        if (dsCacheItem != null && dsCacheItem.customValue){
            try {
                float value = Float.parseFloat(model.value);
                isWarning = Float.compare(value, Float.parseFloat(dsCacheItem.sillMin)) < 0 || Float.compare(value, Float.parseFloat(dsCacheItem.sillMax)) > 0;
                // isThresholdExceeded is latched on the cache entry, so the activity and listener
                // hear only the first crossing, not every refresh while it stays out of range.
                if (!dsCacheItem.isThresholdExceeded && isWarning) {
                    dsCacheItem.isThresholdExceeded = true;
                    activity.setThresholdExceeded(true);
                    if (onItemOperateListener != null) {
                        onItemOperateListener.onThresholdExceededChanged();
                    }
                }
                if (isWarning) {
                    warning_color_text_label = activity.getResources().getColor(R.color.color_text_red);
                    warning_color_text_value = activity.getResources().getColor(R.color.color_text_red);
                }
            }catch (Exception e){

            }
        }
        // The warning icon shows only for items that have a custom threshold, whether or not it is
        // currently exceeded.
        viewHolder.getView(R.id.iv_item_warning).setVisibility((dsCacheItem == null)?View.GONE:(dsCacheItem.customValue == true)?View.VISIBLE:View.GONE);
        viewHolder.setTextColor(R.id.tv_item_label, warning_color_text_label);
        viewHolder.setTextColor(R.id.tv_item_value, warning_color_text_value);

        boolean isItemCheck = isItemChecked(position);
        viewHolder.setImageResource(R.id.iv_item_check, isItemCheck ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
        // 设置背景交错色
        viewHolder.getView(R.id.ll_item_root).setBackgroundResource(position % 2 == 0 ? R.color.item_bg_dark : R.color.item_bg_light);
        // 是否展开下方示意图
        boolean isExpanded = mExpandedItemIndex == position;
        viewHolder.getView(R.id.ll_item_diagram).setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // Numeric values shorter than the 19 characters of Long.MAX_VALUE enable the chart button;
        // e.g. "12.5" is enabled, "OPEN" is disabled.
        boolean isNumber = CommonUtils.isNumber(model.value)
                && model.value.length() < String.valueOf(Long.MAX_VALUE).length();
        if (isExpanded) {
            viewHolder.setImageResource(R.id.btn_item_expand, R.mipmap.ic_unexpand_selected);
        } else {
            viewHolder.setImageResource(R.id.btn_item_expand, isNumber ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);
        }
        // The tag carries the position so the click handler reads the position of this binding.
        viewHolder.getView(R.id.btn_item_expand).setTag(position);
        //不是数字的情况下 折线按钮禁用
        viewHolder.getView(R.id.btn_item_expand).setEnabled(isNumber);
        viewHolder.getView(R.id.btn_item_expand).setOnClickListener(v -> {
            if (v.getTag() == null)
                return;
            int clickedPosition = (Integer)v.getTag();
            CDSMessage.CDSItem clickedItem = items.get(clickedPosition);
            // An already expanded item can always be collapsed, even if its value has since turned
            // non-numeric.
            boolean clickedIsNumber = CommonUtils.isNumber(clickedItem.value);
            //不是数字且不是已经展开的项时不处理
            if (!clickedIsNumber && mExpandedItemIndex != clickedPosition){
                return;
            }
            // Collapsing stops the chart refresh, switches back to the line chart and drops every
            // manager, so the next expansion starts from empty charts.
            if (mExpandedItemIndex == clickedPosition) {
                mExpandedItemIndex = -1;
                ((CombineLineView)viewHolder.getView(R.id.line_chart)).stopRefreshUI();
                DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(clickedPosition);
                if (diagramManager != null) {
                    diagramManager.showLineChart();
                }
                //收起时重设之前的图形数据
                setResetInit();
            } else {
                mExpandedItemIndex = clickedPosition;
                number = 0;
            }

            if (onItemOperateListener != null) {
                onItemOperateListener.onExpandOrColl(clickedPosition);
            }
            // A full rebind is needed because the previously expanded row must also collapse.
            notifyDataSetChanged();
            //点击次数  友盟
            UMengHelper.onEvent(UMengEvent.DSLineChart);

        });
        // Only the expanded row shows the cached max/min and plots a point.
        if (isExpanded) {
            DataStreamCache dataStreamCache = mDataStreamCache.get(model.hexid);
            if (dataStreamCache != null){
                viewHolder.setText(R.id.tv_item_max, dataStreamCache.getMax());
                viewHolder.setText(R.id.tv_item_min, dataStreamCache.getMin());
            }
            showDiagram(model, viewHolder, position);
        }

        // Reached only in list mode.
        bindEvents(viewHolder, position);
    }

    @Override
    public void onClick(View view) {
        // Every view routed here carries its position tag from bindEvents.
        int position = (Integer)view.getTag();
        if (view.getId() == R.id.ll_item_top) {
            showItemSelectedStatus(position);
        } else if (view.getId() == R.id.iv_item_check) {
            boolean isSelected = !isItemChecked(position);

            // At most 8 items may be checked; checking a ninth shows a toast and changes nothing,
            // while unchecking is always allowed.
            if (getItemCheckedCount() == 8 && isSelected) {
                Toast.makeText(view.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
                return;
            }

            // The icon is updated in place instead of rebinding the row.
            if (view instanceof ImageView) {
                ((ImageView)view).setImageResource(isSelected ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
            }
            itemCheckedStatus.put(position, isSelected);

            if (onItemOperateListener != null) {
                onItemOperateListener.onItemCheckChange(getItemCheckedCount(), getItemCount());
            }
        } else if (view.getId() == R.id.iv_show_line_chart) {
            if (mDiagramManagerMap == null)
                return;
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            if (diagramManager == null)
                return;
            diagramManager.showLineChart();
            // Dropping all managers forces the next bind to rebuild charts from current values
            // rather than cached points.
            setResetInit();// 根据 position 再给值，不要用缓存数据
            notifyItemChanged(position);

        } else if (view.getId() == R.id.iv_show_dashboard) {
            if (mDiagramManagerMap == null)
                return;
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            if (diagramManager == null)
                return;
            diagramManager.showDashboard();
            UMengHelper.onEvent(UMengEvent.DSDashboard);

            notifyItemChanged(position);
        } else if (view.getId() == R.id.iv_show_prompt || view.getId() == R.id.iv_item_warning) {

            // The dialog is prefilled with existing thresholds when present; its result goes
            // through saveDataStreamInputCache, which ignores non-numeric input.
            DataStreamCache dsCacheItem = mDataStreamCache.get(items.get(position).hexid);
            alertDialogUtils = new AlertDialogUtils(activity);

            if (dsCacheItem.customValue)
                alertDialogUtils.setValue(dsCacheItem.sillMin, dsCacheItem.sillMax);

            alertDialogUtils.setInputResult((min, max) -> {
                saveDataStreamInputCache(items.get(position).hexid, min, max);
            });
            alertDialogUtils.show();
            UMengHelper.onEvent(UMengEvent.DSThresholdSet);
        } else if (view.getId() == R.id.layoutX){
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            if (diagramManager == null)
                return;
            // 点一下就放大 x
            diagramManager.setScaleX();
            notifyItemChanged(position);
            UMengHelper.onEvent(UMengEvent.DSLineChartXZoom);
        }else if (view.getId() == R.id.layoutY){
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            if (diagramManager == null)
                return;
            // 点一下就放大 y
            diagramManager.setScaleY();
            notifyItemChanged(position);
            UMengHelper.onEvent(UMengEvent.DSLineChartYZoom);
        }else if (view.getId() == R.id.btn_refresh){
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
            if (diagramManager == null)
                return;
            // 重置缩放
            diagramManager.resetScale();
            notifyItemChanged(position);
        }
    }

    /**
     * 给子项 背景色
     *
     * @param position
     */
    private void showItemSelectedStatus(int position) {
        // Both the old and the new position are rebound, so the clicked marker moves between rows.
        notifyItemChanged(mClickedItemIndex);
        mClickedItemIndex = position;
        notifyItemChanged(position);
    }

    public void showReferenceValue(boolean isReferenceValue) {
        this.isReferenceValue = isReferenceValue;
    }

    //界面给出 设定值 min 最小值; max 最大值
    public void saveDataStreamInputCache(String hexId, String min, String max) {
        DataStreamCache dsCacheItem = mDataStreamCache.get(hexId);
        try {
            Float.parseFloat(max);
            Float.parseFloat(min);
        } catch (Exception e) {
            return;
        }
        dsCacheItem.sillMin = min;
        dsCacheItem.sillMax = max;
        // customValue 初始化
        dsCacheItem.customValue = true;
        mDataStreamCache.put(hexId, dsCacheItem);

        if (onItemOperateListener != null) {
            onItemOperateListener.onCustomValue();
        }
    }

    // 根据 position
    private void showDiagram(CDSMessage.CDSItem model, CommonViewHolder viewHolder, int position) {
        // Plots the current value on the expanded row; the manager built here also controls the
        // dashboard view.
        float currentVal = 0;
        try {
            currentVal = Float.parseFloat(model.value);
        } catch (Exception e) {

        }

        number += 1;
        DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
        CombineLineView lv_add = (CombineLineView)viewHolder.getView(R.id.line_chart);
        // 先确定 DynamicDiagramManager，再确定 View
        if (diagramManager == null || (diagramManager != null && lv_add.hashCode() != diagramManager.hasCodeLine())) {
            lv_add.clear();
            diagramManager = new DynamicDiagramManagerEx(lv_add, viewHolder.getView(R.id.rl_dashboard));
            diagramManager.showLineChart();
            mDiagramManagerMap.put(position, diagramManager);
            mapLineView.add(lv_add);
        }

        // Zoom labels are "X" followed by the manager's current scale text.
        viewHolder.setText(R.id.lab_ZoomIn, "X" + diagramManager.getScaleXText());
        viewHolder.setText(R.id.lab_ZoomOut, "X" + diagramManager.getScaleYText());
        viewHolder.getView(R.id.iv_show_line_chart).setSelected(diagramManager.isShowLineChart());
        viewHolder.getView(R.id.iv_show_dashboard).setSelected(diagramManager.isShowDashboard());

        try {
            float max = 0, min = 0;
            DataStreamCache dsCacheItem = mDataStreamCache.get(model.hexid);
            // Chart bounds come from CommonUtils.getMaxStr on the item's standard bound and the
            // cached one; an empty result leaves the bound at 0.
            String maxStr = CommonUtils.getMaxStr(model.max, dsCacheItem.getMax());
            if (!TextUtils.isEmpty(maxStr)) {
                max = Float.parseFloat(maxStr);
            }
            maxStr = CommonUtils.getMaxStr(model.min, dsCacheItem.getMin());
            if (!TextUtils.isEmpty(maxStr)) {
                min = Float.parseFloat(maxStr);
            }
            // INVISIBLE keeps the zoom controls' space while the dashboard is shown.
            viewHolder.getView(R.id.layout_zoom_group).setVisibility(diagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);
            viewHolder.getView(R.id.iv_show_zoom).setVisibility(diagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);

            // While paused the labels and buttons still update, but no point is added.
            if (pause)// 暂停刷新
                return;
            diagramManager.refreshUI(pause);
            diagramManager.addEntry(min, max, currentVal);
            if (dsCacheItem.customValue) {
                diagramManager.addReferenceLine(Float.parseFloat(dsCacheItem.sillMax), Float.parseFloat(dsCacheItem.sillMin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown positions are recorded as false, so each query can grow the map.
     */
    private boolean isItemChecked(int position) {
        if (itemCheckedStatus == null) {
            itemCheckedStatus = new HashMap<>();
        }
        Boolean isChecked = itemCheckedStatus.get(position);

        // 默认不选择
        if (isChecked == null) {
            itemCheckedStatus.put(position, false);
            isChecked = false;
        }
        return isChecked;

    }

    /**
     * Marks the position checked without enforcing the 8-item limit and without rebinding.
     */
    public void setItemChecked(int position) {
        itemCheckedStatus.put(position, true);
    }

    /**
     * Unpauses and forgets every manager; the next bind of each chart row builds a new one.
     */
    public void setResetInit() {
        pause = false;
        mDiagramManagerMap.clear();
    }

    /**
     * Only positions 0 to getItemCount()-1 are counted, so stale keys beyond the list are ignored.
     */
    public int getItemCheckedCount() {
        if (itemCheckedStatus == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (isItemChecked(i)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns the checked positions in ascending order, as decimal strings.
     */
    public List<String> getCheckedItems() {
        if (itemCheckedStatus == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (isItemChecked(i)) {
                list.add(String.valueOf(i));
            }
        }
        return list;
    }

    /**
     * Rebinds only when some check state was recorded.
     */
    public void clearCheckedItems() {
        if (itemCheckedStatus == null) {
            return;
        }
        if (itemCheckedStatus.size() == 0) {
            return;
        }
        itemCheckedStatus.clear();
        notifyDataSetChanged();
    }

    /**
     * Tags each control with the position and routes it to onClick; the zoom icon has its own
     * handler.
     */
    private void bindEvents(CommonViewHolder viewHolder, int position) {
        viewHolder.getView(R.id.iv_item_check).setTag(position);
        viewHolder.getView(R.id.iv_show_line_chart).setTag(position);
        viewHolder.getView(R.id.iv_show_dashboard).setTag(position);
        viewHolder.getView(R.id.iv_show_prompt).setTag(position);
        viewHolder.getView(R.id.iv_show_zoom).setTag(position);
        viewHolder.getView(R.id.layoutX).setTag(position);
        viewHolder.getView(R.id.btn_refresh).setTag(position);
        viewHolder.getView(R.id.layoutY).setTag(position);
        viewHolder.getView(R.id.iv_item_warning).setTag(position);
        viewHolder.getView(R.id.ll_item_top).setTag(position);

        viewHolder.getView(R.id.iv_item_check).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_line_chart).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_dashboard).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_prompt).setOnClickListener(this);
        viewHolder.getView(R.id.layoutX).setOnClickListener(this);
        viewHolder.getView(R.id.layoutY).setOnClickListener(this);
        viewHolder.getView(R.id.btn_refresh).setOnClickListener(this);
        viewHolder.getView(R.id.iv_item_warning).setOnClickListener(this);
        viewHolder.getView(R.id.ll_item_top).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_zoom).setOnClickListener(v -> {
            // Ignored while paused. Otherwise it sends the manager's points (an empty list if
            // there is no manager) and a copy of the item, then reports the expanded index.
            if (pause) {
                return;
            }

            ArrayList<XPoint> param = new ArrayList<>();
            if (mDiagramManagerMap != null && mDiagramManagerMap.containsKey(position)) {
                DynamicDiagramManagerEx manager = mDiagramManagerMap.get(position);
                param = manager.get();
            }
            CDSMessage.CDSItem currentItem = items.get(position);
            notifyItemChanged(position);
            if (onItemOperateListener != null) {
                onItemOperateListener.onZoomClick(param, currentItem.copy(), position, pause);
                onItemOperateListener.onExpandedItem(mExpandedItemIndex);
            }
        });
    }

    @Override
    public int getItemType(int position) {
        // Distinct types keep graph-mode and list-mode holders from being recycled into each
        // other.
        if (showGraphLine) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getLayoutId(int itemType) {
        if (showGraphLine) {
            return R.layout.item_select_show_line_layout;
        }
        // In list mode the layout depends on the selection mode fixed in the constructor.
        return isSelectedMode ? R.layout.item_select_stream : R.layout.item_default_stream;
    }

    public void setShowGraphLine(boolean showGraphLine) {
        this.showGraphLine = showGraphLine;
    }

    public boolean isShowGraphLine() {
        return showGraphLine;
    }

    public int getExpandedIndex() {
        return mExpandedItemIndex;
    }

    /**
     * Graph mode pushes the pause state to every manager; list mode pushes only to the expanded
     * row's manager, preferring the listener's flag.
     */
    private void refreshUI(boolean pause) {
        if (isShowGraphLine()) {
            for (Map.Entry<Integer, DynamicDiagramManagerEx> entry : mDiagramManagerMap.entrySet()) {
                DynamicDiagramManagerEx diagramManager = entry.getValue();
                diagramManager.refreshUI(pause);
            }
        } else {
            if (mExpandedItemIndex == -1) {
                return;
            }
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(mExpandedItemIndex);
            if (diagramManager == null)
                return;

            diagramManager.refreshUI(onItemOperateListener != null ? onItemOperateListener.getIsPause() : pause);
        }
    }

    /**
     * Stops every recorded chart, ignoring failures on individual views, then forgets them.
     */
    public void Destroy() {
        if (mapLineView.size() > 0) {
            for (int i = 0; i < mapLineView.size(); i++) {
                try {
                    mapLineView.get(i).stopRefreshUI();
                } catch (Exception e) {
                }
            }
            mapLineView.clear();
        }
    }

    /**
     * Applies to the existing charts at once, without rebinding.
     */
    public void setPause(boolean pause) {
        this.pause = pause;
        refreshUI(this.pause);
    }

    /**
     * Leaves mExpandedItemIndex as it is.
     */
    public void resetExpand() {
        setResetInit();
    }

    public int getmExpandedItemIndex() {
        return mExpandedItemIndex;
    }

    /**
     * Does not rebind, so the caller must notify the adapter for the change to show.
     */
    public void setmExpandedItemIndex(int itemIndex) {
        this.mExpandedItemIndex = itemIndex;
    }

    /**
     * Optional; every call site checks it for null.
     */
    public void setOnItemOperateListener(OnItemOperateListener listener) {
        this.onItemOperateListener = listener;
    }
}
