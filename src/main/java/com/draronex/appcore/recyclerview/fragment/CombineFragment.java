/*
 * Shows a live set of data-stream items as a two-column grid of name, value and unit, and plots
 * each item's value as a coloured line in a CombineLineView above the grid. Each incoming
 * CDSMessage goes through update(), which either rebuilds the item list, the pgId-to-index map and
 * the line set, or writes new values into the existing items in place. After either path,
 * showLine() adds one point per item to its XLine. Buttons pause and resume the stream, zoom or
 * reset the chart, and start or stop a CSV export; stopping an export leads to a dialog that
 * renames the file with a timestamp.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.XLine;
import com.draronex.appcore.recyclerview.activity.ConfirmDialog;
import com.draronex.appcore.recyclerview.activity.CsvRenameDialog;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.TimeRecordUtil;
import com.draronex.appcore.recyclerview.adapter.CommonAdapter;
import com.draronex.appcore.recyclerview.adapter.CommonViewHolder;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CombineFragment extends BaseFragment implements View.OnClickListener , CommonAdapter.OnBindDataListener<CDSMessage.CDSItem> {

    /**
     * When true, update() drops incoming value updates, but a message with showMode still rebuilds
     * the list and clears this flag.
     */
    boolean isStreamPaused = false;
    /**
     * One XLine per IdMap entry, built by initLine(); it is handed to lineView in initViews() and
     * onHiddenChanged().
     */
    ArrayList<XLine> mListXLine = new ArrayList<>();
    int ZoomXNumber = 1;
    ArrayList<CDSMessage.CDSItem> mCDSItems;
    /**
     * Built in the constructor over mCDSItems, so changing that list and calling a notify method
     * is what redraws the grid.
     */
    CommonAdapter<CDSMessage.CDSItem> adapter;
    RecyclerView lv;

    public CombineFragment() {
        mCDSItems = new ArrayList<>();
        adapter = new CommonAdapter<>(mCDSItems, this);
        adapter.notifyDataSetChanged();
    }

    /**
     * Synchronized so a message cannot be applied while another is still rebuilding or updating
     * the shared list, map and lines.
     */
    @Override
    protected synchronized void update(CDSMessage data) {
        if (mCDSItems == null) return;
        // While an export runs, every message that reaches this point counts as one exported
        // frame, even when the stream is paused.
        if(isDataStreamExport){
            frameNumber++;
            labFrameValue.setText(""+frameNumber);
        }
        // A full rebuild happens on the first message after a clear (empty list) or whenever the
        // sender sets showMode.
        if(mCDSItems.size()==0 || data.showMode)
        {
            mCDSItems.clear();
            IdMap.clear();
            mListXLine.clear();
            // The adapter is told the list is empty before the new items go in, so the grid never
            // binds old positions against new data.
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
            Collections.addAll(mCDSItems, data.items);
            if (adapter != null) {
                // Passes the first window of at most 8 items, for example 0..5 for 5 items or 0..8
                // for 20.
                showVisibleRange(0, mCDSItems.size() < 8 ? mCDSItems.size() : 8);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The map and lines are built only after the list holds the new items, because
            // initLine() reads the map that addIdMap fills from that list.
            addIdMap(mCDSItems);
            initLine();
            isStreamPaused = false;
        }else if(!isStreamPaused){
            if (null != data.items) {
                for (int i = 0, size = data.items.length; i < size; i++) {
                    // Items whose pgId is not in the map are skipped, so a value update can never
                    // add rows.
                    if (IdMap.containsKey(data.items[i].pgId)) {
                        int index = IdMap.get(data.items[i].pgId);
                        mCDSItems.get(index).value = data.items[i].value;
                        mCDSItems.get(index).unit = data.items[i].unit;
                        // A single-item message refreshes just that row; larger messages are
                        // refreshed below as one range.
                        if (size == 1) {
                            adapter.notifyItemChanged(index);
                        }
                    }
                }

                if (data.items.length > 1) {
                    // The range covers winLeftIndex to winRightIndex inclusive; for example, left
                    // 4 and right 11 gives a count of 8 rows.
                    adapter.notifyItemRangeChanged(data.winLeftIndex, data.winRightIndex - data.winLeftIndex + 1);
                }
                // Clears the message's item array once its values have been copied into mCDSItems.
                data.items = null;
            }
        }else{
            return;
        }

        if(tv_checked_count!=null) {
            // Paused messages returned early above, so the counters and the chart move only for
            // rebuilt or applied data.
            tv_checked_count.setText(adapter.getItemCount() + "/" );
            tv_total_count.setText("" + adapter.getItemCount());
        }

        showLine();
    }

    /**
     * Assigns each map entry, in the map's iteration order, the next colour from
     * CombineLineView.Colors and starts over at the first colour after the last one.
     */
    private void initLine() {
        int index = 0;
        for(Iterator<Map.Entry<Long, Integer>> it = IdMap.entrySet().iterator(); it.hasNext(); ){
            Map.Entry<Long, Integer> entry = it.next();
            int id  = entry.getValue();
            Long hexId = entry.getKey();
            XLine xLine = new XLine();
            xLine.id = id;
            xLine.hexId = hexId;
            xLine.lineColor = CombineLineView.Colors[index];
            mListXLine.add(xLine);
            index++;
            // colors are reused once every one has been assigned
            if(index >= CombineLineView.Colors.length) index = 0;
        }
    }

    /**
     * 曲线预览功能
     */
    @Override
    protected boolean isEnable2ShowLineChart() {
        // Throttles the preview so it is allowed at most once per 400 ms; a call 300 ms after the
        // last allowed one returns false and does not move the timestamp.
        long cur =System.currentTimeMillis();
        if(cur - lastShowLineChartTime > 400) {
            lastShowLineChartTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void showLine() {
        // The line keeps as many points as the chart can show across its zoomed width; 170 is used
        // before lineView exists.
        int xnumber = lineView!=null?(lineView.getZoomX()*lineView.getXcount()):170;
        boolean isCheckedValue = false;
        for(int i=0;i<mCDSItems.size();i++){
            if(IdMap.containsKey(mCDSItems.get(i).pgId)){
                int position = IdMap.get(mCDSItems.get(i).pgId);
                XLine xLine = mListXLine.get(position);
                xLine.setMaxScale(xnumber);
                String value = mCDSItems.get(i).value;
                float fValue = 0;
                try {
                    // A value that does not parse as a float, such as an empty or text reading, is
                    // plotted as 0 so every line still gets one point per message.
                    fValue = Float.parseFloat(value);
                }catch(Exception e){}
                xLine.addPoint(fValue);
                // The chart is refreshed only once at least one line has two or more points.
                isCheckedValue = xLine.getSize()>1?true:isCheckedValue;

            }
        }

        if(lineView!=null && isCheckedValue) { lineView.startRefreshUI();lineView.updataY();}
    }

    CombineLineView lineView;
    LinearLayout layout_head;
    private long lastShowLineChartTime = 0L;
    int zoomY = 1;
    /**
     * Accepts optional digits, an optional dot, then at least one digit: "12", "3.5" and ".5"
     * match, while "-1", "1." and "1e3" do not.
     */
    Pattern pattern  = Pattern.compile("[0-9]*\\.?[0-9]+");
    @Override
    public boolean isNumeric(String value) {
        if(TextUtils.isEmpty(value)) return false;
        Matcher isNum = pattern.matcher(value);
        return isNum.matches();
    }

    /**
     * Set by enterFragment() so the next time the fragment is shown, onHiddenChanged() resumes the
     * stream and rebinds the chart.
     */
    private boolean enterFragment = false;

    @Override
    public void enterFragment() {
        super.enterFragment();
        enterFragment = true;
    }

    @Override
    public void exit() {
        super.exit();
        isStreamPaused = false;
        // exit() uses lineView without a null check, so it relies on initViews() having run.
        lineView.stopRefreshUI();
        onBackPressed();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The record button's animation follows the activity's recording state each time
        // visibility changes, whether the fragment is shown or hidden.
        if(activity!=null && activity.isRecordingDataStream()){
            showAnimation(findViewById(R.id.btn_record_data));
        }else {
            closeAnimation(findViewById(R.id.btn_record_data));

        }
        if(!hidden && enterFragment){
            isStreamPaused = false;
            enterFragment = false;
            // Gives lineView the line list again on entry, since the list was cleared and may have
            // been rebuilt while the fragment was away.
            lineView.setmListXLine(mListXLine);
            lineView.refreshUI(false);
            Button btn_stop = (Button) findViewById(R.id.btn_stop);
            // isStreamPaused was just cleared, so the button always shows the stop label here.
            btn_stop.setText(isStreamPaused?R.string.btn_replay:R.string.btn_stop);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_combine_layout;
    }

    LinearLayout layoutCheckNumber,layoutRecord;

    @Override
    public void onBindViewHolder(CDSMessage.CDSItem item, CommonViewHolder holder, int viewType, int position) {
        holder.setText(R.id.labshowItemName, item.name);
        holder.setText(R.id.labshowItemValue, item.value);
        holder.setText(R.id.labshowItemUnit, item.unit);
        int background = R.color.ds_item_bg_1;
        // In the two-column grid, positions 2–3 and 6–7 form the second and fourth rows, which
        // gives the first eight rows alternating backgrounds.
        if(position==2||position ==3
                ||position==6||position==7) {
            background =R.color.ds_item_bg_2;
        }
        holder.getView(R.id.item_layout).setBackgroundResource(background);
        ImageView imgColor = (ImageView) holder.getView(R.id.imgColor);
        // The swatch colour repeats every 8 positions.
        imgColor.setBackgroundColor(CombineLineView.Colors[position%8]);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_combine_layout;
    }

    @Override
    public void onClick(View v) {
        // Every click first shows the counter row; the export branch hides it again.
        layoutCheckNumber.setVisibility(View.VISIBLE);
        if(v.getId() ==R.id.btn_exit ){
            // Leaving pauses the stream and empties the list, map and lines, so the next message
            // to arrive triggers a full rebuild.
            isStreamPaused = true;
            mCDSItems.clear();
            IdMap.clear();
            mListXLine.clear();
            adapter.notifyDataSetChanged();
            if (scrollState != null) {
                scrollState.onSetFragment(ShowType.SHOW_SELECT,null,null);
            }
        }else if(v.getId() ==R.id.btn_stop ){
            // Toggles pause; the button label and the chart's refresh state follow the new value.
            isStreamPaused =isStreamPaused?false:true;
            Button btn_stop = (Button) findViewById(R.id.btn_stop);
            btn_stop.setText(isStreamPaused?R.string.btn_replay:R.string.btn_stop);
            lineView.refreshUI(isStreamPaused);
        } else if (v.getId() == R.id.imgshowLine) {
            if (layout_head.getVisibility() == View.VISIBLE) {
                layout_head.setVisibility(View.GONE);
            } else {
                layout_head.setVisibility(View.VISIBLE);
            }
            // The arrow icon shows whether the chart header is open (up) or collapsed (down).
            imgshowLine.setBackgroundResource(layout_head.getVisibility() == View.VISIBLE ? R.mipmap.img_up : R.mipmap.img_dow);
        } else if (v.getId() == R.id.layoutX) {
            lineView.setZoomX();
            lineView.invalidate();
            // The label shows the zoom factor that lineView reports after the change.
            lab_ZoomIn.setText("X"+lineView.getZoomXNumber());
        } else if (v.getId() == R.id.layoutY) {
            lineView.setZoomY();
            lineView.invalidate();
            lab_ZoomOut.setText("X"+lineView.getZoomY());
        } else if (v.getId() == R.id.btn_refresh) {
            lineView.reset();
            // Labels go back to X1 to match the reset chart.
            lab_ZoomIn.setText("X1");
            lab_ZoomOut.setText("X1");
        } else if (v.getId() == R.id.btn_export_data) {
            layoutRecord.setVisibility(View.VISIBLE);
            layoutCheckNumber.setVisibility(View.GONE);
            btn_record_data.setVisibility(View.GONE);
            btn_exit.setVisibility(View.GONE);
            btn_stop.setVisibility(View.GONE);
            UMengHelper.onEvent(UMengEvent.DSExportCSV);
            // The first press starts the export; a press while it is already running asks for
            // confirmation before stopping it.
            if(!isDataStreamExport) {
                startDataStreamExport(v);
            }else{
                confirmDialog.show();
            }
            layoutCheckNumber.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btn_record_data) {
            doProcessDataStreamRecord(v);
        }
    }

    ConfirmDialog confirmDialog;

    @Override
    protected void initData() {
        super.initData();
        confirmDialog = new ConfirmDialog(getActivity());
        // Confirming stops the export, offers to rename the CSV it produced, and restores the
        // normal button bar.
        confirmDialog.setOnClickListener(() -> {
            String outputCsvPathName = stopDataStreamExport(findViewById(R.id.btn_export_data));
            File csvFile = new File(outputCsvPathName);
            // The rename dialog opens only when the path returned by the export runner points to
            // an existing file.
            if (csvFile.exists()) {
                String parentPath = csvFile.getParent();
                dialog = new CsvRenameDialog(activity, csvFile.getName());
                dialog.setInputResult(new CsvRenameDialog.CSVNameInputResult() {
                    @Override
                    public void save(String csvName) {
                        boolean isSucceed = false;
                        if (csvName.endsWith(".csv")) {
                            // A name already ending in .csv gets the timestamp inserted before the
                            // extension, for example "trip.csv" becomes "trip_<millis>.csv"; a
                            // name without the extension gets "_<millis>.csv" appended.
                            File file = new File(parentPath, csvName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                            isSucceed = csvFile.renameTo(file);
                        } else {
                            File file = new File(parentPath, csvName + "_" + System.currentTimeMillis() + ".csv");
                            isSucceed = csvFile.renameTo(file);
                        }
                        if (isSucceed) {
                            // The toast is shown only if the rename succeeded; on failure nothing
                            // is reported.
                            Toast.makeText(CombineFragment.this.getContext(), getResources().getString(R.string.data_csv_collect_text), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void preview(String csvName) {
                        boolean isSucceed = false;
                        File file = null;
                        if (csvName.endsWith(".csv")) {
                            file = new File(parentPath, csvName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                            isSucceed = csvFile.renameTo(file);
                        } else {

                            file = new File(parentPath, csvName + "_" + System.currentTimeMillis() + ".csv");
                            isSucceed = csvFile.renameTo(file);
                        }
                        if (isSucceed) {
                            if (activity != null) {
                                // Preview opens the renamed file, so it starts only when the
                                // rename worked and the fragment is still attached.
                                activity.startCsvPreview(file.getAbsolutePath());
                            }
                        }
                    }
                });
                dialog.show();
            }
            layoutRecord.setVisibility(View.GONE);
            layoutCheckNumber.setVisibility(View.VISIBLE);
            btn_record_data.setVisibility(View.VISIBLE);
            // After an export the export button stays hidden; the remaining buttons return.
            btn_export_data.setVisibility(View.GONE);
            btn_exit.setVisibility(View.VISIBLE);
            btn_stop.setVisibility(View.VISIBLE);
        });
        // The adapter is attached here, after initViews() has found lv.
        lv.setAdapter(adapter);
    }

    Button btn_record_data, btn_export_data, btn_exit, btn_stop;
    TextView lab_ZoomIn, lab_ZoomOut;
    ImageView imgshowLine;
    TextView tv_checked_count, tv_total_count;
    private TextView labPathValue, labRecordTimeValue, labFrameValue;


    private CsvRenameDialog dialog;
    @Override
    public void initViews() {
        UMengHelper.onEvent(UMengEvent.DSCombine);
        isStreamPaused = false;
        lv = (RecyclerView) findViewById(R.id.lv);
        // Two columns, which is what the row striping in onBindViewHolder assumes.
        GridLayoutManager manager = new GridLayoutManager(ContextHolder.getContext(), 2);
        lv.addItemDecoration(new SimpleDividerItemDecoration(ContextHolder.getContext(),0,0));
        lv.setLayoutManager(manager);
        RecyclerView.ItemAnimator animator = lv.getItemAnimator();
        // Change animations are turned off so the frequent per-row value updates redraw in place
        // instead of cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        lineView = (CombineLineView) findViewById(R.id.lineView);
        lineView.setmListXLine(mListXLine);
        layout_head = (LinearLayout) findViewById(R.id.layout_head);
        tv_checked_count = (TextView) findViewById(R.id.tv_checked_count);
        tv_total_count = (TextView) findViewById(R.id.tv_total_count);
        imgshowLine = (ImageView) findViewById(R.id.imgshowLine);
        imgshowLine.setBackgroundResource(R.mipmap.img_up);
        lab_ZoomOut= (TextView) findViewById(R.id.lab_ZoomOut);
        lab_ZoomIn = (TextView) findViewById(R.id.lab_ZoomIn);

        btn_export_data = (Button) findViewById(R.id.btn_export_data);

        btn_record_data = (Button) findViewById(R.id.btn_record_data);
        layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);
        layoutCheckNumber = (LinearLayout) findViewById(R.id.layoutCheckNumber);
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        labPathValue = (TextView) findViewById(R.id.labPathValue);
        labFrameValue = (TextView) findViewById(R.id.labFrameValue);
        labRecordTimeValue = (TextView) findViewById(R.id.labRecordTimeValue);

        btn_export_data.setOnClickListener(this);
        btn_record_data.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        btn_stop.setOnClickListener(this);
        findViewById(R.id.layoutX).setOnClickListener(this);
        findViewById(R.id.layoutY).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        imgshowLine.setOnClickListener(this);
    }

    /**
     * Resets the pause flag, data and chart zoom, so re-entering starts from an empty list and a
     * full rebuild.
     */
    @Override
    public void onBackPressed() {
        isStreamPaused = false;
        mCDSItems.clear();
        IdMap.clear();
        mListXLine.clear();
        if(lineView!=null) {
            lineView.reset();
            lab_ZoomIn.setText("X" + lineView.getZoomXNumber());
            lab_ZoomOut.setText("X" + lineView.getZoomY());
        }
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    private int frameNumber;
    private TimeRecordUtil timeRecordUtil;
    
    private boolean isDataStreamExport = false;
    /**
     * Does nothing when the fragment is detached. Otherwise it sets the export flag before asking
     * the runner to start, so frames counted in update() begin with the export.
     */
    private void startDataStreamExport(View v){
        if(getActivity()!=null ){
            isDataStreamExport = true;
            timeRecordUtil = new TimeRecordUtil(labRecordTimeValue);
            timeRecordUtil.start();
            labPathValue.setText(DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext()));
            String title = getResources().getString(R.string.data_stream_Export_title);
            ((DataStreamActivity)getActivity()).getCustomApplication().getDiagnosticPackageRunner().startDataStreamExport(title);
            showAnimation(v);
        }
    }
    private String stopDataStreamExport(View v){
        // Returns an empty path when detached or when no export is running, which lets onDestroy()
        // call it without checking.
        if(getActivity()==null || !isDataStreamExport)  return "";
        isDataStreamExport = false;
        timeRecordUtil.stop();
        // The frame counter restarts at 0 for the next export.
        frameNumber = 0;
        if(v!=null) closeAnimation(v);
        return ((DataStreamActivity)getActivity()).getCustomApplication().getDiagnosticPackageRunner().stopDataStreamExport();
    }

    @Override
    public void onDestroy() {
        // Ends any running export before teardown; a null view skips the button animation.
        stopDataStreamExport(null);
        super.onDestroy();
        if(lineView!=null)
            try {
                lineView.stopRefreshUI();
            } catch (Exception e1) { }
    }
}
