/*
 * Reads the CSV at the path from the intent on a worker thread into one CsvItemBean per column,
 * then, on the UI thread, swaps those beans into the adapter's backing list and shows the empty
 * text when there are none. The activity is its own bind listener, so each row gets a
 * ChartLineView tagged with its bean. Touching one chart reaches compareIndex, which passes the
 * offset and frame index to every other chart now on screen. Leaving by the back button or the
 * back key goes through exit(), which clears DataStreamActivity.CSV_PREVIEW_FILE_PATH only for a
 * preview entry.
 */
package com.draronex.appcore.recyclerview.csv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.R;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.activity.BaseActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.adapter.CommonAdapter;
import com.draronex.appcore.recyclerview.adapter.CommonViewHolder;
import com.draronex.appcore.widgetview.ChartLineView;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows an exported data stream CSV as one line chart per item. Touching a chart marks the same
 * frame on the other charts on screen.
 */
public class CSVDataTraceActivity extends BaseActivity implements CommonAdapter.OnBindDataListener<CsvItemBean>,
        ChartLineView.CompareDataIndexListener {

    private static final String EXTRA_CSV_FILE_PATH = "csvFilePath";
    private static final String EXTRA_PREVIEW = "previewEnter";

    private String csvFilePath;
    private boolean previewEnter;
    private final List<CsvItemBean> items = new ArrayList<>();
    private CommonAdapter<CsvItemBean> adapter;
    private RecyclerView recyclerView;
    private TextView tvEmpty;

    /**
     * @param preview true when opened from the data stream export, whose preview path
     *                DataStreamActivity.CSV_PREVIEW_FILE_PATH this screen clears on exit
     */
    public static void start(String csvFilePath, boolean preview) {
        // The context comes from ContextHolder rather than from an Activity, so the NEW_TASK flag
        // below is needed; Android refuses to start an activity from a non-Activity context
        // without it.
        Context context = ContextHolder.getContext();
        Intent intent = new Intent(context, CSVDataTraceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CSV_FILE_PATH, csvFilePath);
        intent.putExtra(EXTRA_PREVIEW, preview);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_data_trace);
        csvFilePath = getIntent().getStringExtra(EXTRA_CSV_FILE_PATH);
        previewEnter = getIntent().getBooleanExtra(EXTRA_PREVIEW, false);

        TextView tvTitle = findViewById(R.id.tv_csv_title);
        // Only the file name is shown; a null or empty path gives an empty title.
        tvTitle.setText(TextUtils.isEmpty(csvFilePath) ? "" : new File(csvFilePath).getName());
        findViewById(R.id.btn_csv_back).setOnClickListener(v -> exit());
        tvEmpty = findViewById(R.id.tv_csv_empty);
        recyclerView = findViewById(R.id.rv_csv_chart);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommonAdapter<>(items, this);
        recyclerView.setAdapter(adapter);

        final String path = csvFilePath;
        // The whole file is read off the UI thread, while items, the adapter's own list, is
        // changed only inside runOnUiThread and right before notifyDataSetChanged.
        new Thread(() -> {
            List<CsvItemBean> beans = readCsv(path);
            runOnUiThread(() -> {
                items.clear();
                items.addAll(beans);
                adapter.notifyDataSetChanged();
                // The empty text also shows for an empty path, an unreadable file or a file with
                // no numeric values.
                tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    public String getCsvFilePath() {
        return csvFilePath;
    }

    public boolean isPreviewEnter() {
        return previewEnter;
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        if (previewEnter) {
            // Only a preview entry clears the shared preview path; other entries leave it as it
            // is.
            DataStreamActivity.CSV_PREVIEW_FILE_PATH = "";
        }
        finish();
    }

    /**
     * Reads the layout DataStreamExporter writes: row 1 "Time,name1,name2,...", row 2
     * "ms,unit1,...", then one row per frame starting with its time. Values that are not numbers
     * are left out, and so are columns without any number. An unreadable file gives no items.
     */
    static List<CsvItemBean> readCsv(String path) {
        List<CsvItemBean> beans = new ArrayList<>();
        // A null or empty path returns before any file is opened.
        if (TextUtils.isEmpty(path)) return beans;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String nameRow = reader.readLine();
            String unitRow = reader.readLine();
            // A file with fewer than two lines has no names or units, so it gives no items.
            if (nameRow == null || unitRow == null) return beans;
            String[] names = nameRow.split(",");
            String[] units = unitRow.split(",");
            // Column 0 is the time, so beans start at index 1: "Time,Speed,Temp" gives two beans,
            // and a unit row shorter than the names gives empty units.
            for (int i = 1; i < names.length; i++) {
                CsvItemBean bean = new CsvItemBean();
                bean.name = names[i];
                String unit = i < units.length ? units[i] : "";
                bean.unit = "N/A".equals(unit) ? "" : unit;
                beans.add(bean);
            }
            String row;
            while ((row = reader.readLine()) != null) {
                String[] values = row.split(",");
                long time;
                try {
                    // A row whose first field is not a whole number, such as a blank line, is
                    // skipped entirely.
                    time = Long.parseLong(values[0].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Value i goes to bean i - 1, and values past the last named column are dropped.
                // With beans Speed and Temp, the row "1000,12.5,N/A" gives Speed the point (1000,
                // 12.5) and Temp nothing, so columns can end up with different point counts.
                for (int i = 1; i < values.length && i <= beans.size(); i++) {
                    try {
                        beans.get(i - 1).xPoints.add(XPoint.creatXPoint(time, Float.parseFloat(values[i])));
                    } catch (NumberFormatException e) {
                        // "N/A" or a text value
                    }
                }
            }
        } catch (IOException e) {
            // Beans read before the error are kept and still pruned below.
            e.printStackTrace();
        }
        // Columns with no numeric values are removed, so no chart is built without points.
        for (Iterator<CsvItemBean> it = beans.iterator(); it.hasNext(); ) {
            if (it.next().xPoints.isEmpty()) it.remove();
        }
        return beans;
    }

    @Override
    public void onBindViewHolder(CsvItemBean bean, CommonViewHolder holder, int type, int position) {
        // Shows "name (unit)", or the name alone when the unit is empty.
        holder.setText(R.id.tv_csv_item_name, TextUtils.isEmpty(bean.unit) ? bean.name : bean.name + " (" + bean.unit + ")");
        ChartLineView chart = holder.getView(R.id.chart_csv_item);
        // The tag binds a recycled chart to its current bean; compareIndex uses it to skip the
        // touched chart and to hand each other chart its own bean.
        chart.setTag(bean);
        chart.SetCompareDataIndexListener(this);
        chart.addListValue(bean);
    }

    @Override
    public int getLayoutId(int type) {
        // Every row uses this layout, because this listener gives no per-position type and the
        // type is always 0.
        return R.layout.item_csv_chart;
    }

    @Override
    public void compareIndex(float offsetX, int listId, int index, List<XPoint> lines, CsvItemBean bean) {
        // Only charts attached to the RecyclerView are walked, so rows scrolled off screen are not
        // marked.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            ChartLineView chart = recyclerView.getChildAt(i).findViewById(R.id.chart_csv_item);
            // The identity check skips the chart that was touched, and the instanceof check skips
            // charts that have no bean tag.
            if (chart != null && chart.getTag() instanceof CsvItemBean && chart.getTag() != bean) {
                chart.updateItem(offsetX, index, (CsvItemBean) chart.getTag());
            }
        }
    }
}
