/*
 * Shows one data stream full screen: its label, value, unit, recorded min and max, and a line
 * chart fed through DynamicDiagramManagerEx. update() receives each CDSMessage, finds the item
 * whose hexid matches the tracked hexId, turns the label and value red when a user threshold is
 * crossed, and appends the value to the chart. State is shared with other screens through the
 * activity's DataStreamCache map, keyed by hex id. Clicks change the chart scale, open the
 * threshold dialog, or return to the previous show type, and onResult writes the dialog's limits
 * back into that map.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.AlertDialogUtils;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.DashboardView;
import com.draronex.appcore.recyclerview.widget.DynamicDiagramManagerEx;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.Map;

public class ZoomSelectFragment extends BaseFragment implements View.OnClickListener, AlertDialogUtils.InputResult {

    public boolean customInput = false;
    DynamicDiagramManagerEx dynamicDiagramManager;
    View layoutX;
    View layoutY;
    View btn_refresh;
    DashboardView dashboard_view;
    CombineLineView line_chart;
    TextView lab_ZoomIn;
    TextView lab_ZoomOut;
    ImageView iv_show_prompt, btn_item_expand;
    ImageView iv_show_zoom;
    float max = 0;
    float min = 0;
    /**
     * Counts entries added to the chart; once it passes 15, update adds more only while
     * isEnable2ShowLineChart() returns true.
     */
    int addNumber = 0;
    /**
     * Becomes true after the first item has been drawn, so a paused fragment stops refreshing
     * after that; onBackPressed resets it.
     */
    protected boolean fillValue = false;
    View ll_item_root;
    TextView tv_item_min, tv_item_max, tv_item_unit, tv_item_label, tv_item_value;
    /**
     * Hex id of the tracked stream, taken from the first item of a showMode message and used as
     * the key into the shared cache map.
     */
    private String hexId;
    private ImageView iv_item_warning;
    private AlertDialogUtils alertDialogUtils;
    CDSMessage data;

    public int getLayoutRes() {
        return R.layout.zoom_select_layout;
    }

    public void initViews() {

        UMengHelper.onEvent(UMengEvent.DSLineChartFullScreen);

        layoutX = findViewById(R.id.layoutX);
        layoutX.setOnClickListener(this);
        layoutY = findViewById(R.id.layoutY);
        layoutY.setOnClickListener(this);
        btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(this);
        lab_ZoomIn = findViewById(R.id.lab_ZoomIn);
        lab_ZoomOut = findViewById(R.id.lab_ZoomOut);

        ll_item_root = findViewById(R.id.ll_item_root);
        alertDialogUtils = new AlertDialogUtils(getContext());
        alertDialogUtils.setInputResult(this);
        tv_item_min = findViewById(R.id.tv_item_min);
        tv_item_max = findViewById(R.id.tv_item_max);
        tv_item_unit = findViewById(R.id.tv_item_unit);
        iv_item_warning = findViewById(R.id.iv_item_warning);
        iv_item_warning.setOnClickListener(this);
        tv_item_label = findViewById(R.id.tv_item_label);
        tv_item_value = findViewById(R.id.tv_item_value);
        btn_item_expand = findViewById(R.id.btn_item_expand);

        iv_show_prompt = findViewById(R.id.iv_show_prompt);
        iv_show_zoom = findViewById(R.id.iv_show_zoom);
        iv_show_zoom.setImageResource(R.mipmap.img_zoom_out);
        ((TextView) findViewById(R.id.tv_show_zoom_word)).setText(R.string.ds_btn_exit_full_screen);
        iv_show_zoom.setOnClickListener(this);
        iv_show_prompt.setOnClickListener(this);
        btn_item_expand.setOnClickListener(this);

        dashboard_view = findViewById(R.id.dashboard_view);
        line_chart = findViewById(R.id.line_chart);
        findViewById(R.id.iv_show_dashboard).setVisibility(View.GONE);
        dynamicDiagramManager = new DynamicDiagramManagerEx(line_chart, dashboard_view);
        // The chart is shown only when the BaseFragment's obj was supplied.
        if (obj != null)
            dynamicDiagramManager.showLineChart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (line_chart != null) {
            // Any exception from stopping the chart is swallowed so that destruction still
            // completes.
            try {
                line_chart.stopRefreshUI();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void setCheckItem(int pos) {
        super.setCheckItem(pos);
    }

    @Override
    public void onBackPressed() {
        // With the id cleared, update matches no item until a showMode message selects a stream
        // again.
        hexId = "";
        fillValue = false;
    }

    @Override
    public void exit() {
        onBackPressed();
    }

    @Override
    protected void update(CDSMessage rootData) {
        Map<String, DataStreamCache> dataStreamCache = activity.getDataStreamCache();
        // A showMode message starts a new stream: it tracks items[0] and clears both the chart and
        // the manager so points from the old stream are not mixed in.
        if (rootData.showMode) {
            hexId = rootData.items[0].hexid;
            DataStreamCache cacheData = dataStreamCache.get(hexId);
            if (cacheData != null) {
                float max = cacheData.max;
                float min = cacheData.min;
            }
            line_chart.clear();
            dynamicDiagramManager.clear();
        }

        if (fillValue && pause) {
            return;
        }

        if (ll_item_root != null) {
            data = rootData;
            CDSMessage.CDSItem item = null;
            // Linear search for the tracked item; when none matches, update returns and leaves the
            // views as they were.
            for (int i = 0; i < rootData.items.length; i++) {
                if (rootData.items[i].hexid.equals(hexId)) {
                    item = rootData.items[i];
                    break;
                }
            }

            if (item == null)
                return;

            DataStreamCache cache = dataStreamCache.get(hexId);
            // The warning icon is shown only when the user has set custom thresholds for this
            // stream.
            iv_item_warning.setVisibility(cache != null && cache.customValue ? View.VISIBLE : View.GONE);
            tv_item_label.setText(item.name);
            tv_item_value.setText(item.value);
            tv_item_unit.setText(item.unit);
            fillValue = true;

            // The expand icon appears enabled only when the current value parses as a number.
            btn_item_expand.setImageResource(isNumeric(item.value) ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);


            int labelColor = activity.getResources().getColor(R.color.color_white_text_int_black),
                    valueColor = activity.getResources().getColor(R.color.common_txt_color);
            if (cache != null && cache.customValue) {
                // Any parse failure skips both the red colouring and the reference lines. For
                // example, sillMin "10", sillMax "50" and value "55" give red text and lines drawn
                // at 50 and 10.
                try {
                    float value = Float.parseFloat(item.value),
                            sillMaxValue = Float.parseFloat(cache.sillMax),
                            sillMinValue = Float.parseFloat(cache.sillMin);
                    if (value > sillMaxValue ||
                            value < sillMinValue) {
                        labelColor = activity.getResources().getColor(R.color.color_text_red);
                        valueColor = activity.getResources().getColor(R.color.color_text_red);
                    }
                    dynamicDiagramManager.addReferenceLine(sillMaxValue, sillMinValue);
                } catch (Exception e0) {
                }

            }
            tv_item_label.setTextColor(labelColor);
            tv_item_value.setTextColor(valueColor);
            try {
                // Example: on the 17th call addNumber is already 16, so the entry is skipped
                // unless the chart may still be shown.
                if (addNumber > 15 && !isEnable2ShowLineChart())
                    return;

                addNumber++;
                // With no cache entry these calls throw and the catch leaves the chart unchanged.
                // A non-numeric value throws after the max and min labels are set, so no point is
                // added.
                tv_item_max.setText(cache.getMax());
                tv_item_min.setText(cache.getMin());
                float value = Float.parseFloat(item.value);
                dynamicDiagramManager.addEntry(cache.min, cache.max, value);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean getIsPause() {
        // This fragment always reports itself as not paused.
        return false;
    }

    @Override
    public void onResult(String min, String max) {
        // Stores the dialog's limits as strings on the current stream's entry and sets
        // customValue, so the next update colours the text and draws the reference lines.
        Map<String, DataStreamCache> dataStreamCache = activity.getDataStreamCache();
        DataStreamCache cache = dataStreamCache.get(this.hexId);
        cache.customValue = true;
        cache.sillMin = min;
        cache.sillMax = max;
        dataStreamCache.put(this.hexId, cache);
    }

    @Override
    public void onClick(View view) {
        // Both the zoom button and the expand button go back to the previous show type through
        // scrollState.
        if (view.getId() == R.id.iv_show_zoom
                || view.getId() == R.id.btn_item_expand) {
            if (scrollState != null)
                scrollState.onSetFragment(ShowType.SHOW_PREV, null, null).refreshView();
        } else if (view.getId() == R.id.iv_show_prompt//设置阈值
                || view.getId() == R.id.iv_item_warning) {
            // The dialog is cleared first and is prefilled only when this stream already has
            // custom limits.
            DataStreamCache cache = activity.getDataStreamCache().get(hexId);
            alertDialogUtils.clearValue();
            if (cache != null && cache.customValue) {
                alertDialogUtils.setValue(cache.sillMin, cache.sillMax);
            }
            alertDialogUtils.show();
        } else if (view.getId() == R.id.layoutX) {
            dynamicDiagramManager.setScaleX();
        } else if (view.getId() == R.id.layoutY) {
            dynamicDiagramManager.setScaleY();
        } else if (view.getId() == R.id.btn_refresh) {
            dynamicDiagramManager.resetScale();
        }
        // Both scale labels are refreshed after every click, including clicks that open the
        // dialog, giving text such as "X2".
        lab_ZoomIn.setText("X" + dynamicDiagramManager.getScaleXText());
        lab_ZoomOut.setText("X" + dynamicDiagramManager.getScaleYText());
    }

}
