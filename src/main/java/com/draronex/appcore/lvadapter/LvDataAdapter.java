/*
 * Binds each CDSItem of a data stream list to a row showing its numbered name, value, unit,
 * optional reference value, checkbox and threshold colouring, and builds a live chart for the one
 * expanded row. Thresholds come from the activity's DataStreamCache map, keyed by hexid and
 * re-read on every bind. Per-row state is keyed by list position: check flags live in
 * itemCheckedStatus and chart managers in mDiagramManagerMap. Row buttons carry their position in
 * the view tag, and most of them share one onClick that dispatches on view id. The expand and zoom
 * buttons use their own lambdas, and each change ends by rebinding one row, the visible range or
 * the whole list.
 */
package com.draronex.appcore.lvadapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.activity.AlertDialogUtils;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.adapter.OnItemOperateListener;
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
 * Serves as the click listener for most row buttons, so onClick must recover the row from the view
 * tag rather than from a captured position.
 */
public class LvDataAdapter extends ListViewAdapter<CDSItem> implements View.OnClickListener{

    /**
     * The same list handed to the base adapter; click handlers index it with the position taken
     * from a tag.
     */
    private List<CDSItem> items;
    private DataStreamActivity activity;

    /**
     * Null until the first convert call, so the threshold dialog and saveDataStreamInputCache can
     * only work once a row has been bound.
     */
    private Map<String, DataStreamCache> mDataStreamCache;

    /**
     * 参考值开关
     */
    boolean isReferenceValue = false;

    /**
     * 当前点击项
     */
    private int mClickedItemIndex = 0;

    /**
     * 已展开项
     */
    private int mExpandedItemIndex = -1;

    /**
     * Incremented on every showDiagram call and reset to 0 when a row is expanded.
     */
    private int number = 0;

    /**暂停*/
    private boolean pause;
    /**动态图表管理类的理集合。其中Integer索引为本列在列表中的位置*/
    private Map<Integer, DynamicDiagramManagerEx> mDiagramManagerMap;
    /**各个项是否选中的状态存储，其中Integer索引为本列在列表中的位置*/
    private Map<Integer, Boolean> itemCheckedStatus;

    /**
     * Holds every chart view that received a new manager in showDiagram, so Destroy can stop their
     * refreshing; the list is never pruned while the adapter lives.
     */
    private List<CombineLineView> mapLineView = new ArrayList<>();
    private OnItemOperateListener onItemOperateListener;
    /**
     * Needed by the base class's partial-refresh helpers, which rebind rows by position or by the
     * visible range.
     */
    ListView listView;

    /**
     * 弹窗提示
     */
    private AlertDialogUtils alertDialogUtils;

    public LvDataAdapter(DataStreamActivity activity,ListView listView, List<CDSItem> datas) {
        super(activity, R.layout.item_default_stream, datas);
        this.items = datas;
        this.activity = activity;
        this.listView = listView;
        itemCheckedStatus = new HashMap<>();

        mDiagramManagerMap = new HashMap<>();
    }

    @Override
    protected void convert(final ViewHolder viewHolder, final CDSItem model,  int position) {

        // Re-read on every bind so thresholds saved through the dialog affect colouring on the
        // next refresh.
        mDataStreamCache = activity.getDataStreamCache();

        View view = viewHolder.getView(R.id.item_clicked_flag);
        if (view != null) {
            // Only the row at mClickedItemIndex shows the click marker; the default of 0 marks the
            // first row until another is tapped.
            view.setVisibility(position == mClickedItemIndex ? View.VISIBLE : View.GONE);
        }
        viewHolder.setText(R.id.tv_item_unit, model.unit);
        // Labels are numbered from 1, e.g. position 0 with name "RPM" shows "1:RPM".
        viewHolder.setText(R.id.tv_item_label, (position+1)+":"+model.name);
        viewHolder.setText(R.id.tv_item_value, model.value);
        viewHolder.setText(R.id.tv_item_unit, model.unit);

        if (onItemOperateListener != null) {
            // A listener's pause state overrides the field on each bind, and showDiagram reads
            // that value.
            pause = onItemOperateListener.getIsPause();
        }
        if (isReferenceValue) {
            // 参考值开
            // 设置参考值
            viewHolder.setText(R.id.tv_item_reference_value, model.ref);
            viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.VISIBLE);


        } else {
            viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.GONE);
            viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.GONE);
        }
        // May be null, and every later use checks for that.
        DataStreamCache cache = mDataStreamCache.get(model.hexid);

        //判断阀值
        boolean thresholdExceeded = false;

        int labelColor = activity.getResources().getColor(R.color.color_white_text_int_black);
        int valueColor = activity.getResources().getColor(R.color.common_txt_color);
        if (cache!= null && cache.customValue) {
            try {
                float valueFloat = Float.parseFloat(model.value);
                // Out of range means below sillMin or above sillMax; e.g. min "10", max "90",
                // value "95" compares greater than 90 and is flagged. A value that does not parse
                // throws, the catch below swallows it, and the row keeps its default colours.
                if (Float.compare(valueFloat , Float.parseFloat(cache.sillMin)) < 0 || Float.compare(valueFloat , Float.parseFloat(cache.sillMax)) > 0) {
                    thresholdExceeded = true;
                }

                // Only the first false-to-true change notifies the activity and listener. Nothing
                // in this class sets the cache flag back to false, so a value that returns to
                // range and exceeds again does not notify a second time.
                if (!cache.isThresholdExceeded && thresholdExceeded) {
                    cache.isThresholdExceeded = true;
                    activity.setThresholdExceeded(true);
                    if (onItemOperateListener != null) {
                        onItemOperateListener.onThresholdExceededChanged();

                    }
                }

                if (thresholdExceeded) {
                    labelColor = activity.getResources().getColor(R.color.color_text_red);
                    valueColor = activity.getResources().getColor(R.color.color_text_red);
                }

            } catch (Exception e) {

            }
        }
        // The warning icon marks any row with custom thresholds, whether or not the current value
        // exceeds them.
        viewHolder.getView(R.id.iv_item_warning).setVisibility(cache != null && cache.customValue ? View.VISIBLE : View.GONE);


        viewHolder.setTextColor(R.id.tv_item_label, labelColor);
        viewHolder.setTextColor(R.id.tv_item_value, valueColor);

        // item checkbox
        boolean isChecked = isItemChecked(position);
        viewHolder.setImageResource(R.id.iv_item_check,
                isChecked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);

        //item背景
        viewHolder.getView(R.id.ll_item_root).setBackgroundResource(
                position%2==0 ? R.color.item_bg_dark : R.color.item_bg_light);

        // 折线图
        boolean isExpanded = (mExpandedItemIndex == position);

        viewHolder.getView(R.id.ll_item_diagram).getVisibility();
        // Only the expanded row shows its chart area.
        viewHolder.getView(R.id.ll_item_diagram).setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // Long.MAX_VALUE has 19 digits, so a value counts as chartable only if it is numeric and
        // at most 18 characters long.
        boolean isNumber = CommonUtils.isNumber(model.value)
                && model.value.length() < String.valueOf(Long.MAX_VALUE).length();

        if (isExpanded) {
            viewHolder.setImageResource(R.id.btn_item_expand, R.mipmap.ic_unexpand_selected);
        } else {
            viewHolder.setImageResource(R.id.btn_item_expand,
                    isNumber ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);
        }

        // 如果要开放非number参数的折线图，可优先计算有效值
        viewHolder.getView(R.id.btn_item_expand).setTag(position);
        // Non-numeric rows get a disabled expand button, but their check and threshold buttons
        // keep working.
        viewHolder.getView(R.id.btn_item_expand).setEnabled(isNumber);
        viewHolder.getView(R.id.btn_item_expand).setOnClickListener(v -> {
            if (v.getTag() == null) return;
            int clickPosition = (Integer)v.getTag();
            // A row whose value is no longer numeric may still be collapsed if it is already
            // expanded, but it cannot be expanded.
            if (!CommonUtils.isNumber(items.get(clickPosition).value)
                    && mExpandedItemIndex != clickPosition) return;

            // Collapsing stops the chart's refresh, switches its manager back to the line chart,
            // and then setResetInit drops every manager and clears pause. A later expansion
            // therefore starts from a fresh chart.
            if (mExpandedItemIndex == clickPosition) {
                mExpandedItemIndex = -1;
                CombineLineView lineChartView = viewHolder.getView(R.id.line_chart);
                lineChartView.stopRefreshUI();
                DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(clickPosition);
                if (diagramManager != null) {
                    diagramManager.showLineChart();
                }
                setResetInit();
            } else {
                // Expanding replaces any earlier expanded row, because only one index is stored.
                mExpandedItemIndex = clickPosition;
                number = 0;
            }
            if (onItemOperateListener != null) {
                onItemOperateListener.onExpandOrColl(clickPosition);
            }
            // 点击展开/合并后更新整个Lv的界面
            notifyDataSetChanged();
            UMengHelper.onEvent(UMengEvent.DSLineChart);
        });

        // The expanded row shows the cached max and min and gets one chart point per bind, so each
        // data refresh that rebinds the row adds a point.
        if (isExpanded) {
            DataStreamCache ds = mDataStreamCache.get(model.hexid);
            if (ds!=null) {
                viewHolder.setText(R.id.tv_item_max, ds.getMax());
                viewHolder.setText(R.id.tv_item_min, ds.getMin());
            }
            showDiagram(model, viewHolder, position);
        }

        // Runs last so the tags and listeners match this position even when the row view was
        // recycled from another position.
        bindEvents(viewHolder, position);

    }

    /**
     * 更新item
     * @param position
     */
    public void notifyItemChanged(int position) {
        // Uses the list view given to the constructor, so callers only need the position.
        super.notifyItemChanged(listView, position);
    }

    /**
     * 更新item
     * @param positionStart
     * @param itemCount
     */
    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        super.notifyItemRangeChanged(listView, positionStart, itemCount);
    }

    /**
     * Returns -1 when no row is expanded.
     */
    public int getExpandedIndex() {
        return  mExpandedItemIndex;
    }

    /**
     * Only the expanded row's manager is refreshed; without an expanded row or a manager this does
     * nothing.
     */
    private void refreshUI(boolean pause) {
        if (mExpandedItemIndex == -1) return;

        DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(mExpandedItemIndex);
        if (diagramManager == null) {
            return;
        }
        // 有监听时以监听返回的暂停状态为准
        diagramManager.refreshUI(onItemOperateListener != null ? onItemOperateListener.getIsPause() : pause);
    }

    /**
     * 重置展开项
     */
    public void resetExpand() {
        // Clears the chart managers and pause but leaves mExpandedItemIndex untouched.
        setResetInit();
    }

    /**
     * 为Item对应视图添加监听
     * @param viewHolder
     * @param position
     */
    private void bindEvents(final ViewHolder viewHolder, int position) {
        // 给按钮设置事件都在这里。
        viewHolder.getView(R.id.iv_item_check).setTag(position);
        // Each button stores its row position for onClick; a recycled view gets the new position
        // on every bind.
        viewHolder.getView(R.id.iv_show_line_chart).setTag(position);
        viewHolder.getView(R.id.iv_show_dashboard).setTag(position);
        viewHolder.getView(R.id.iv_show_prompt).setTag(position);
        viewHolder.getView(R.id.iv_show_zoom).setTag(position);
        viewHolder.getView(R.id.layoutX).setTag(position);
        viewHolder.getView(R.id.btn_refresh).setTag(position);
        viewHolder.getView(R.id.layoutY).setTag(position);
        viewHolder.getView(R.id.iv_item_warning).setTag(position);
        viewHolder.getView(R.id.ll_item_top).setTag(position);
        // All these buttons go to onClick, which tells them apart by view id.
        viewHolder.getView(R.id.iv_item_check).setOnClickListener( this);
        viewHolder.getView(R.id.iv_show_line_chart).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_dashboard).setOnClickListener(this);
        viewHolder.getView(R.id.iv_show_prompt).setOnClickListener(this);
        viewHolder.getView(R.id.layoutX).setOnClickListener(this);
        viewHolder.getView(R.id.layoutY).setOnClickListener(this);
        viewHolder.getView(R.id.btn_refresh).setOnClickListener(this);
        viewHolder.getView(R.id.iv_item_warning).setOnClickListener(this);
        viewHolder.getView(R.id.ll_item_top).setOnClickListener(this);
        // Captures the bind position directly and does nothing while paused.
        viewHolder.getView(R.id.iv_show_zoom).setOnClickListener(v -> {
            if (pause) {
                return;
            }
            ArrayList<XPoint> xPoints = new ArrayList<>();
            // Falls back to an empty point list when the row has no chart manager yet.
            if (mDiagramManagerMap != null && mDiagramManagerMap.containsKey(position)) {
                xPoints = mDiagramManagerMap.get(position).get();
            }
            CDSItem item = items.get(position);
            notifyItemChanged(listView, position);

            if (onItemOperateListener != null) {
                // The listener receives a copy of the item, the collected points, the pause flag
                // and then the current expanded index.
                onItemOperateListener.onZoomClick(xPoints, item.copy(), position, pause);
                onItemOperateListener.onExpandedItem(mExpandedItemIndex);
            }
        });
    }

    /**
     * 显示点击选中状态视图(选中项背景变化)
     * @param posi
     */
    public void showItemSelectedStatus(int posi) {
        // Rebinds only the visible rows; e.g. first 3 and last 9 gives 9 - 3 + 1 = 7 rows from
        // position 3. Off-screen rows pick up the new marker when they are bound again.
        mClickedItemIndex = posi;
        int firstPosi = listView.getFirstVisiblePosition();
        int lastPosi = listView.getLastVisiblePosition();
        notifyItemRangeChanged(listView, firstPosi, lastPosi - firstPosi + 1);
    }

    /**
     * Stops each chart it collected and ignores a failure on one so the rest are still stopped.
     * The manager map is left as it is.
     */
    public void Destroy(){
        if(mapLineView.size()>0){
            for(int i =0;i<mapLineView.size();i++){
                try{
                    mapLineView.get(i).stopRefreshUI();
                }catch (Exception e){}
            }
            mapLineView.clear();
        }
    }

    /**
     * 是否显示“参考值”开关
     * @param isReferenceValue
     */
    public void showReferenceValue(boolean isReferenceValue) {
        // Rows change only on their next bind; this method does not notify.
        this.isReferenceValue = isReferenceValue;
    }

    /**
     * 保存溢值
     */
    public void saveDataStreamInputCache(String id,String min, String max) {
        // Both bounds must parse as floats, otherwise nothing is saved and the listener is not
        // called (e.g. min "abc"). The id must already have a cache entry, since its fields are
        // written directly.
        DataStreamCache cache = mDataStreamCache.get(id);
        try {
            Float.parseFloat(max);
            Float.parseFloat(min);
        } catch (Exception e) {
            return;
        }
        cache.sillMin = min;
        cache.sillMax = max;
        cache.customValue = true;
        mDataStreamCache.put(id, cache);
        if (onItemOperateListener != null) {
            onItemOperateListener.onCustomValue();
        }
    }

    /**
     * A value that does not parse is charted as 0.
     */
    private void showDiagram(CDSItem model, final ViewHolder viewHolder, int position) {
        // 展示折线图信息
        float value = 0f;
        try {
            value = Float.parseFloat(model.value);
        } catch (Exception e) {

        }
        number++;
        DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(position);
        CombineLineView lineChartView = viewHolder.getView(R.id.line_chart);
        // A manager is rebuilt when none exists for the position or when it was built for a
        // different chart view, which happens when a row view is recycled. The view is cleared
        // first so old points do not carry over.
        if (diagramManager == null || lineChartView.hashCode() != diagramManager.hasCodeLine()) {
            lineChartView.clear();
            //view组控制类DynamicDiagramManagerEx
            diagramManager = new DynamicDiagramManagerEx(lineChartView,viewHolder.getView(R.id.rl_dashboard));

            diagramManager.showLineChart();
            mDiagramManagerMap.put(position, diagramManager);
            mapLineView.add(lineChartView);
        }
        // The zoom labels are set even while paused, so scale changes still show.
        viewHolder.setText(R.id.lab_ZoomIn,"X"+diagramManager.getScaleXText());
        viewHolder.setText(R.id.lab_ZoomOut,"X"+diagramManager.getScaleYText());
        viewHolder.getView(R.id.iv_show_line_chart).setSelected(diagramManager.isShowLineChart());
        viewHolder.getView(R.id.iv_show_dashboard).setSelected(diagramManager.isShowDashboard());
        try {
            float yValue = 0;
            float xValue = 0;

            DataStreamCache cache = mDataStreamCache.get(model.hexid);

            if (cache != null) {
                // Both bounds go through CommonUtils.getMaxStr, combining the item's value with
                // the cached one; an empty result leaves the bound at 0. Despite its name, xValue
                // carries the minimum and yValue the maximum.
                String strMaxValue = CommonUtils.getMaxStr(model.max, cache.getMax());
                if (!TextUtils.isEmpty(strMaxValue)) {
                    yValue = Float.parseFloat(strMaxValue);
                }

                String strMinValue = CommonUtils.getMaxStr(model.min, cache.getMin());
                if (!TextUtils.isEmpty(strMinValue)) {
                    xValue = Float.parseFloat(strMinValue);
                }
            }
            // INVISIBLE rather than GONE keeps the layout steady when switching to the dashboard.
            viewHolder.getView(R.id.layout_zoom_group).setVisibility(
                    diagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);
            viewHolder.getView(R.id.iv_show_zoom).setVisibility(diagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);
            // When paused no point is added, so the chart keeps its last state.
            if (pause) {
                return;
            }
            diagramManager.refreshUI(pause);
            diagramManager.addEntry(xValue, yValue, value);
            if (cache != null && cache.customValue) {
                // Reference lines are passed as max first, then min, and are redrawn on every
                // unpaused bind.
                diagramManager.addReferenceLine(Float.parseFloat(cache.sillMax), Float.parseFloat(cache.sillMin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unseen positions are stored as false, so even read-only queries grow the map.
     */
    private boolean isItemChecked(int position) {
        if (itemCheckedStatus == null) {
            itemCheckedStatus = new HashMap<>();
        }
        Boolean check = itemCheckedStatus.get(position);
        if (check == null) {
            itemCheckedStatus.put(position, false);
            return false;
        }
        return check;
    }
    /**
     * Does not rebind the row; the checkbox image changes on the next refresh.
     */
    public void setItemChecked(int position) {
        itemCheckedStatus.put(position, true);
    }

    /**
     * Dropping every manager forces showDiagram to build a new chart the next time the expanded
     * row is bound.
     */
    public void setResetInit(){
        pause = false;
        mDiagramManagerMap.clear();
    }

    /**
     * Only positions below getCount are counted, so stale entries for larger positions are
     * ignored.
     */
    public int getItemCheckedCount() {
        if(itemCheckedStatus == null) return 0;
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (isItemChecked(i)){
                count++;
            }
        }
        return count;
    }

    /**
     * 获取当前选中的值
     * @return 当前选中的值
     */
    public List<String> getCheckedItems() {
        // Returns checked positions as decimal strings, in ascending order.
        if(itemCheckedStatus == null) return null;
        List<String> itemList = new ArrayList<>();
        for(int i = 0; i < getCount();i++){
            if(isItemChecked(i)) {
                itemList.add(String.valueOf(i));
            }
        }
        return itemList;
    }

    /**
     * 清除选中状态
     */
    public void clearCheckedItems(){
        if(itemCheckedStatus == null) return;
        // Skips the full rebind when nothing is stored. Because isItemChecked records false for
        // every bound row, the map is usually non-empty.
        if(itemCheckedStatus.size() == 0) return;
        itemCheckedStatus.clear();
        notifyDataSetChanged();
    }

    /**
     * Stores the flag and refreshes the expanded chart at once.
     */
    public void setPause(boolean pause){
        this.pause=pause;
        refreshUI(pause);
    }



    public  int getmExpandedItemIndex(){
        return mExpandedItemIndex;
    }

    /**
     * Does not rebind; callers must refresh the list themselves.
     */
    public void setmExpandedItemIndex(int i){
        mExpandedItemIndex = i;
    }

    public void setOnItemOperateListener(OnItemOperateListener listener) {
        onItemOperateListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The tag is the position written by bindEvents during the last bind.
        int positon = (int) view.getTag();
        if (view.getId() == R.id.ll_item_top) {
            showItemSelectedStatus(positon);
        } else if(view.getId() == R.id.iv_item_check) {
            final boolean isSelected = !isItemChecked(positon);
            // At most 8 items can be checked. At 8, checking another only shows a toast, while
            // unchecking a checked item still goes through.
            if (getItemCheckedCount() == 8) {
                if (isSelected) {
                    Toast.makeText(view.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The image is changed in place, so this tap needs no rebind.
            if (view instanceof ImageView) {
                ((ImageView)view).setImageResource(
                        isSelected ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
            }
            itemCheckedStatus.put(positon, isSelected);
            if (onItemOperateListener != null) {
                // Reports the count after the change together with the total item count.
                onItemOperateListener.onItemCheckChange(getItemCheckedCount(), getCount());
            }
        } else if (view.getId() == R.id.iv_show_line_chart) {
            if (mDiagramManagerMap == null) return;
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(positon);
            if (diagramManager == null) return;
            diagramManager.showLineChart();
            // After switching, all managers are dropped. Rebinding this row then builds a new one,
            // which starts in line chart mode.
            setResetInit();
            notifyItemChanged(listView, positon);
        } else if (view.getId() == R.id.iv_show_dashboard) {
            if (mDiagramManagerMap == null) return;
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(positon);
            if (diagramManager == null) return;
            // The manager is kept, so the rebind below shows the dashboard and hides the zoom
            // controls.
            diagramManager.showDashboard();
            UMengHelper.onEvent(UMengEvent.DSDashboard);
            notifyItemChanged(listView, positon);
        } else if (view.getId() == R.id.iv_show_prompt || view.getId() == R.id.iv_item_warning) {
            // 设置溢值
            DataStreamCache cache = mDataStreamCache.get(items.get(positon).hexid);
            // A new dialog is made on each tap and prefilled only when custom thresholds exist.
            alertDialogUtils = new AlertDialogUtils(activity);
            if (cache != null && cache.customValue) {
                alertDialogUtils.setValue(cache.sillMin, cache.sillMax);
            }

            // The hexid is read again when the dialog returns a result, using the position from
            // the tapped view's tag.
            alertDialogUtils.setInputResult((min, max) -> saveDataStreamInputCache(items.get(positon).hexid, min, max));
            alertDialogUtils.show();
            UMengHelper.onEvent(UMengEvent.DSThresholdSet);
        } else if (view.getId() == R.id.layoutX) {
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(positon);
            if (diagramManager == null) return;
            // The row is rebound afterwards so the X scale label shows the new value.
            diagramManager.setScaleX();
            notifyItemChanged(listView, positon);
            UMengHelper.onEvent(UMengEvent.DSLineChartXZoom);
        } else if (view.getId() == R.id.layoutY) {
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(positon);
            if (diagramManager == null) return;
            // The same as the X zoom, for the Y axis.
            diagramManager.setScaleY();
            notifyItemChanged(listView, positon);
            UMengHelper.onEvent(UMengEvent.DSLineChartYZoom);
        } else if (view.getId() == R.id.btn_refresh) {
            DynamicDiagramManagerEx diagramManager = mDiagramManagerMap.get(positon);
            if (diagramManager == null) return;
            // Resets the scale, and the rebind restores the zoom labels.
            diagramManager.resetScale();
            notifyItemChanged(listView, positon);
        }
    }
}
