/*
 * Shows a live list of selected data stream items in a RecyclerView, and lets the user pause it,
 * switch between a list and a two-column curve layout, fuse curves, return to the full list and
 * export to CSV. The host activity passes each CDSMessage to update. A full message (empty list or
 * showMode set) rebuilds mCDSItems and IdMap together; any other message patches values in place
 * by pgId. The export button starts recording and hides the other controls, a second press opens
 * the save confirmation, and onConfirmClick stops recording and offers rename or preview. Back and
 * show-all set isExit, so the next showMode message switches the host to the default fragment
 * instead of refilling this list.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.ConfirmDialog;
import com.draronex.appcore.recyclerview.activity.CsvRenameDialog;
import com.draronex.appcore.recyclerview.activity.CustomDialog;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.TimeRecordUtil;
import com.draronex.appcore.recyclerview.adapter.DataStreamAdapter;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewSelectedFragment extends BaseFragment implements View.OnClickListener,
        ConfirmDialog.DialogOnClickListener {

    private RecyclerView recyclerView;
    private TextView labPathValue;
    private TextView labFrameValue;
    private TextView labRecordTimeValue;
    private DataStreamAdapter mAdapter;
    /**
     * True while the list is frozen. update then skips value patches, and onResume and
     * onHiddenChanged restore the pause button label from it.
     */
    private boolean isStreamPaused = false;
    /**
     * True from startDataStreamExport until stopDataStreamExport. It decides whether the export
     * button starts recording or asks to save, whether back only shows the exit dialog, and
     * whether update counts frames.
     */
    private boolean isDataStreamExport;
    /**
     * Rows shown by mAdapter. IdMap maps each item's pgId to its index in this list, so the two
     * are always cleared and refilled together.
     */
    private  List<CDSItem> mCDSItems;
    // 选择界面
    private TextView tvCheckedCount;
    private TextView tvTotalCount;
    View layoutCheckNumber;    //选择的个数
    View layoutRecord;          //是否正在录制
    View tv_item_reference_value;
    View tv_item_reference_value_line;
    TimeRecordUtil timeRecordUtil = null;
    CsvRenameDialog dialog;
    /**
     * Last full message. Curve fusion copies it, so that button does nothing until the first full
     * update has arrived.
     */
    CDSMessage lastcdsMessage = null;
    View layout_column;  //引用值和计算值列
    Button btn_show_all_line;//列表/曲线切换按钮
    //是否已经退出
    //如果这里检测到 退出了 就显示默认值 回传给updata
    private boolean isExit;
    CustomDialog exitConfirmDialog;
    ConfirmDialog saveConfirmDialog;
    @Override
    public void init(DataStreamActivity act) {
        super.init(act);
        //友盟统计用
        UMengHelper.onEvent(UMengEvent.DSCustom);
        mCDSItems = new ArrayList<CDSItem>();
        mAdapter = new DataStreamAdapter(act, mCDSItems,true);
        IdMap.clear();
        refreshView();

    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_select_new;
    }

    @Override
    public void initViews() {
        layout_column = findViewById(R.id.layout_column);
        btn_show_all_line = (Button)findViewById(R.id.btn_show_all_line);
        layoutRecord = findViewById(R.id.layoutRecord);
        tvCheckedCount = findViewById(R.id.tv_checked_count);
        tvTotalCount = findViewById(R.id.tv_total_count);
        recyclerView = findViewById(R.id.recycler_view);
        labPathValue = findViewById(R.id.labPathValue);
        labFrameValue = findViewById(R.id.labFrameValue);
        labRecordTimeValue = findViewById(R.id.labRecordTimeValue);
        layoutCheckNumber = findViewById(R.id.layoutCheckNumber);
        tv_item_reference_value = findViewById(R.id.tv_item_reference_value);
        tv_item_reference_value_line = findViewById(R.id.tv_item_reference_value_line);
        // Buttons start enabled. onHiddenChanged and onBackPressed toggle them later.
        btnEnabled(true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.Destroy();
        }
        if (handler != null) {
            // Drops pending delayed refreshes from upteAllItems and onHiddenChanged so they do not
            // run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clears the hidden-list state left by show-all each time visibility changes.
        showLoading(false);
        if (activity != null && activity.isRecordingDataStream()) {
            showAnimation(findViewById(R.id.btn_record_data));
        } else {
            closeAnimation(findViewById(R.id.btn_record_data));
        }
        if (!hidden) {
            btnEnabled(true);
            // The expanded row saved on hide is handed back to the adapter, and the saved index is
            // reset to -1 so a later show does not apply it twice.
            mAdapter.setmExpandedItemIndex(mExpandedItemIndex);
            mExpandedItemIndex = -1;

            // 门限值录入就隐藏  数据流合并曲线按钮
            if (activity.isThresholdEntriesShow()) {
                findViewById(R.id.btn_curve_fusion).setVisibility(View.GONE);
                findViewById(R.id.btn_export_data).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_curve_fusion).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_export_data).setVisibility(View.VISIBLE);
            }
            // RecyclerView调整，回显刷新
            int index = getFirstVisiblePosition(recyclerView);
            if (index != -1){
                recyclerView.scrollToPosition(index);
                handler.postDelayed(() -> showVisibleRange(recyclerView), 150);
            }

        } else {
            btnEnabled(false);
            // On hide, the expanded row is remembered and then collapsed, and the adapter is
            // reset.
            mExpandedItemIndex = mAdapter.getmExpandedItemIndex();
            mAdapter.resetExpand();
            mAdapter.setResetInit();
        }
        Button btn = (Button) findViewById(R.id.btn_pause_data);
        btn.setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
    }

    @Override
    protected void initData() {

        //文件保存弹框
        saveConfirmDialog = new ConfirmDialog(getActivity());
        saveConfirmDialog.setOnClickListener(this);

        //退出提示

        exitConfirmDialog = new CustomDialog();
        exitConfirmDialog.setContent(getString(R.string.toast_ds_recording_start));
        exitConfirmDialog.setTitle(getString(R.string.title));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(),0,0));
        // Fallback when init did not run. The list and adapter are created here, and the activity
        // is taken from getActivity or, if that is null, from the attach context.
        if (mAdapter == null) {
            if (mCDSItems == null) {
                mCDSItems = new ArrayList<CDSItem>();
            }
            if (activity == null) {
                if (getActivity() != null) {
                    activity = (DataStreamActivity) getActivity();
                } else {
                    activity = (DataStreamActivity) getAttachContext();
                }
            }
            mAdapter = new DataStreamAdapter(activity, mCDSItems,true);
            IdMap.clear();
        }
        mAdapter.setResetInit();
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void bindEvents() {
        findViewById(R.id.btn_show_all).setOnClickListener(this);
        findViewById(R.id.btn_curve_fusion).setOnClickListener(this);
        findViewById(R.id.btn_export_data).setOnClickListener(this);
        findViewById(R.id.btn_record_data).setOnClickListener(this);
        findViewById(R.id.btn_pause_data).setOnClickListener(this);
        btn_show_all_line.setOnClickListener(this);
        mAdapter.setOnItemOperateListener(this);
        mAdapter.setOnItemClickListener((itemView, position) -> {
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滚动结束，完全停下，更新所有items状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, rows 0 to size-1 are refreshed. With an empty list
                    // that range is 0 to -1.
                    showVisibleRange(0, mCDSItems.size() - 1);
                }
            }
        });
    }

    private void btnEnabled(boolean enabled) {
        findViewById(R.id.btn_show_all).setEnabled(enabled);
        findViewById(R.id.btn_curve_fusion).setEnabled(enabled);
        findViewById(R.id.btn_export_data).setEnabled(enabled);
        findViewById(R.id.btn_record_data).setEnabled(enabled);
        findViewById(R.id.btn_pause_data).setEnabled(enabled);
        findViewById(R.id.btn_show_all_line).setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // While exporting, back only shows the exit dialog and leaves the layout, the pause state
        // and isExit untouched.
        if (isDataStreamExport) {
            exitConfirmDialog.show(getActivity());
            return;
        } else {
            // Marks the exit so the next showMode message hands over to the default fragment. It
            // also resets to the vertical list, unpauses and disables the buttons.
            isExit = true;
            mAdapter.setShowGraphLine(false);
            btn_show_all_line.setText(R.string.exchange_graph);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));
            isStreamPaused = false;
            if(mAdapter != null) {
                mAdapter.setPause(false);
                mAdapter.setResetInit();
            }
            btnEnabled(false);
        }
    }
    @Override
    public void exit() {
        super.exit();
        // Cleared so the next partial update in update sizes the view cache again from the current
        // item count.
        itemViewCacheSize = false;
    }
    @Override
    public boolean getIsPause() {
        return isStreamPaused;
    }

    @Override
    public void onClick(View view) {
        //点击全部显示
        if (view.getId() == R.id.btn_show_all) {
            // 悬浮询问框
            boolean checkHintDialog = ((DataStreamActivity) getActivity()).checkHintDialog();
            // If the activity wants its hint dialog, that is shown instead and nothing else
            // happens.
            if (checkHintDialog) {
                ((DataStreamActivity) getActivity()).showHintDialog();
                return;
            }
            // Reuses the back reset and hides the list until visibility next changes, then sends
            // user input 65532 through scrollState. isExit makes the resulting showMode update
            // switch fragments.
            onBackPressed();
            showLoading(true);
            DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(65532, null);
            if (scrollState != null) {
                scrollState.onBtnClick(input);
            }
            isExit = true;
        } else if (view.getId() == R.id.btn_curve_fusion) {
            if (lastcdsMessage == null) {
                return;
            }
            // The current rows, in display order, replace the items of a copy of the last full
            // message, which is then sent with SHOW_LINE.
            CDSItem[] items = new CDSItem[mCDSItems.size()];
            mCDSItems.toArray(items);
            // showMode is set on the stored message itself before it is copied.
            lastcdsMessage.showMode = true;
            CDSMessage message = lastcdsMessage.copy();
            message.items = items;
            if (scrollState != null) {
                 scrollState.onSetFragment(ShowType.SHOW_LINE, message,null);
            }

        } else if (view.getId() == R.id.btn_pause_data) {
            UMengHelper.onEvent(UMengEvent.DSPause);
            Button btn = (Button) findViewById(R.id.btn_pause_data);
            // Toggles the pause state; the adapter and the button label follow the new value.
            isStreamPaused = !isStreamPaused; // switch
            mAdapter.setPause(isStreamPaused);
            btn.setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
        } else if (view.getId() == R.id.btn_record_data) {
            doProcessDataStreamRecord(view);
            UMengHelper.onEvent(UMengEvent.DSRecording);
        } else if (view.getId() == R.id.btn_export_data) {
            doProcessDataStreamExport(view);
            UMengHelper.onEvent(UMengEvent.DSExportCSV);

        } else if (view.getId() == R.id.btn_show_all_line) {
            //视图切换 一种是一列式的列表显示，一种是两列式的曲线显示
            if (!mAdapter.isShowGraphLine()) {
                btn_show_all_line.setText(R.string.exchange_list);
                GridLayoutManager gridManager = new GridLayoutManager(getContext(), 2);
                recyclerView.setLayoutManager(gridManager);
            } else {
                btn_show_all_line.setText(R.string.exchange_graph);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false));
            }
            // The adapter is reset and its flag flipped after the layout manager change. The
            // column header row is hidden in graph mode, then visible rows are refreshed after the
            // delay.
            mAdapter.setResetInit();
            mAdapter.setShowGraphLine(!mAdapter.isShowGraphLine());
            layout_column.setVisibility(mAdapter.isShowGraphLine() ? View.GONE : View.VISIBLE);
            upteAllItems();
        }
    }
    protected void doProcessDataStreamExport(View view) {
        // The first press starts export and switches to the recording layout. A press while
        // exporting opens the save confirmation, whose confirm callback is onConfirmClick.
        if (isDataStreamExport) {
            saveConfirmDialog.show();
        } else {
            startDataStreamExport(view);
            buttonStatus(true);
        }
    }

    private File fileExport;
    private String parentPath;

    /**
     * Renames the stopped export file inside its own directory, adding a millisecond timestamp T
     * before the extension: both "run.csv" and "run" become "run_T.csv". replace acts on every
     * ".csv" in the name, not only the last one.
     */
    private void generateCSVFile(String name, boolean show) {
        File fileRename;
        if (name.endsWith(".csv")) {
            fileRename = new File(parentPath, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
        } else {
            fileRename = new File(parentPath, name + "_" + System.currentTimeMillis() + ".csv");
        }
        boolean renameTo = fileExport.renameTo(fileRename);
        // Preview opens only when the rename succeeded and an activity exists. A plain save, a
        // failed rename or a missing activity shows the toast instead.
        if (renameTo && show && activity != null) {
            activity.startCsvPreview(fileRename.getAbsolutePath());
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.data_csv_collect_text), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * status true is the recording layout: record info is shown, while the checked count and the
     * show-all, fusion, record and pause buttons are hidden. The export button stays visible so it
     * can be pressed again to save.
     */
    private void buttonStatus(boolean status) {
        layoutRecord.setVisibility(status ? View.VISIBLE : View.GONE);
        layoutCheckNumber.setVisibility(status ? View.GONE : View.VISIBLE);

        findViewById(R.id.btn_show_all).setVisibility(status ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_curve_fusion).setVisibility(status ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_record_data).setVisibility(status ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_pause_data).setVisibility(status ? View.GONE : View.VISIBLE);
    }
    @Override
    public void onResume() {
        super.onResume();
        Button btnPause = (Button) findViewById(R.id.btn_pause_data);
        btnPause.setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
        // If a row is expanded, it is scrolled into view and the visible rows are refreshed after
        // the delay.
        if (mAdapter.getExpandedIndex() != -1) {
            recyclerView.scrollToPosition(mAdapter.getExpandedIndex());
            upteAllItems();
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (null != mAdapter) {
            mAdapter.setResetInit();
        }
    }

    private void startDataStreamExport(View view) {
        if (activity == null) {
            return;
        }
        isDataStreamExport = true;
        // A new timer is bound to the record time label. stopDataStreamExport stops it, so these
        // two calls must alternate.
        timeRecordUtil = new TimeRecordUtil(labRecordTimeValue);
        timeRecordUtil.start();
        activity.setExportingDataStream(isDataStreamExport);

        // display default export dir
        String defaultPath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(getContext());
        labPathValue.setText(defaultPath);

        String diagItemName = ContextHolder.getContext().getResources().getString(R.string.data_stream_Export_title);
        // Recording starts through the diagnostic package runner under the export title string.
        // stopDataStreamExport asks the same runner for the resulting file path.
        activity.getCustomApplication().getDiagnosticPackageRunner().startDataStreamExport(diagItemName);
        showAnimation(view);

    }

    private String stopDataStreamExport(View view) {
        // An empty path is returned when no activity exists or no export was running. The
        // existence check in onConfirmClick then decides whether the rename dialog opens.
        String filePath = "";
        if (activity == null) {
            return filePath;
        }
        if (isDataStreamExport) {
            isDataStreamExport = false;
            timeRecordUtil.stop();
            // The frame counter is reset so the next export counts again from 1.
            frameNumber = 0;

            activity.setExportingDataStream(isDataStreamExport);
            if(view != null) {
                closeAnimation(view);
            }
            filePath = activity.getCustomApplication().getDiagnosticPackageRunner().stopDataStreamExport();
        }
        return filePath;
    }
    private int frameNumber;

    @Override
    protected void update(CDSMessage data)
    {
        // Nothing is filled before init or initData has created the list.
        if (mCDSItems == null) {
            return;
        }
        if (isDataStreamExport) {
            // Every message received while exporting adds one to the frame label, even while
            // paused, because this step runs before the pause check.
            frameNumber++;
            labFrameValue.setText(frameNumber + "");
        }
        // Rebuilds when the list is empty or the message has showMode set. The list and IdMap are
        // cleared first, so stale pgId indexes cannot point past the new list.
        if (mCDSItems.size() == 0 || data.showMode) {
            mCDSItems.clear();

            IdMap.clear();
            mAdapter.notifyDataSetChanged();

            // After back or show-all set isExit, the showMode message is not listed here. Graph
            // mode is turned off, and the host switches to SHOW_DEFAULT with this message and
            // refreshes it, leaving this list empty.
            if (data.showMode && isExit){
                isExit = false;

                if (scrollState != null) {
                    mAdapter.setShowGraphLine(false);
                    scrollState.onSetFragment(ShowType.SHOW_DEFAULT,data,null).refreshView();
                }

            }else {
                Collections.addAll(mCDSItems, data.items);
                upteAllItems();
            }
            lastcdsMessage = data;
            // Rebuilds the pgId-to-index map from the rows just added, which the partial branch
            // relies on.
            addIdMap(mCDSItems);
            mAdapter.showReferenceValue(data.hasReference);
            mAdapter.notifyDataSetChanged();
        } else {

            // While paused, the values and the count labels below are left as they are.
            if (isStreamPaused) {
                return;
            }

            //设置RecyclerView 视图缓存容量为数据流Item数目大小
            //这样RecyclerView就不会去 Recycler中不断回收复用视图，避免Item视图状态混乱
            if (!itemViewCacheSize && recyclerView != null) {
                recyclerView.setItemViewCacheSize(mAdapter.getItemCount());
                // Done once per session, because exit clears the flag.
                itemViewCacheSize = true;
            }
            int pos_change = 0;
            int changeSize = data.items.length;
            // Only items whose pgId is already in IdMap get a new value and unit; unknown ids are
            // ignored. One item notifies just its row. More items notify positions from 0 for the
            // message's length, so 4 items give notifyItemRangeChanged(0, 4). An empty message
            // notifies nothing.
            for (int i = 0; i < data.items.length; i++) {
                boolean bItemExsit = IdMap.containsKey(data.items[i].pgId);
                if (bItemExsit) {
                    int index = IdMap.get(data.items[i].pgId);
                    mCDSItems.get(index).value = data.items[i].value;
                    mCDSItems.get(index).unit = data.items[i].unit;
                    if (changeSize == 1) {
                        mAdapter.notifyItemChanged(index);
                    }
                }
            }
            if (changeSize > 1) {
                mAdapter.notifyItemRangeChanged(pos_change, data.items.length);
            }
        }

        if (tvCheckedCount != null) {
            // The reference value headers follow hasReference. The checked count shows the
            // adapter's item count over the activity's total.
            tv_item_reference_value.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
            tv_item_reference_value_line.setVisibility(!data.hasReference ? View.GONE : View.VISIBLE);
            tvCheckedCount.setText(mAdapter.getItemCount() + "");
            if (activity != null) {
                tvTotalCount.setText("/" + ((DataStreamActivity) getActivity()).getCount());
            }
        }
    }

    /**
     * Whether the view cache has been sized for the current session. update sets it and exit
     * clears it.
     */
    private boolean itemViewCacheSize = false;

    @Override
    public void onExpandOrColl(int position) {
        super.onExpandOrColl(position);
        //展开收起后可见范围会变化，等动画执行完，再更新
        upteAllItems();
    }


    //联动更新所有可见的
    public void upteAllItems() {
        //等动画执行完，再更新
        handler.postDelayed(() ->showVisibleRange(0, mCDSItems.size() - 1), 100);
    }

    @Override
    public void onConfirmClick() {
        // Stops recording first, which also stops the export button animation, then opens the
        // rename dialog only if the returned path names an existing file. The layout returns to
        // normal either way.
        String s = stopDataStreamExport(findViewById(R.id.btn_export_data));
        fileExport = new File(s);
        if (fileExport.exists()) {
            parentPath = fileExport.getParent();
            dialog = new CsvRenameDialog(activity, fileExport.getName());
            dialog.setInputResult(new CsvRenameDialog.CSVNameInputResult() {
                @Override
                public void save(String name) {
                    generateCSVFile(name, false);
                }

                @Override
                public void preview(String name) {
                    generateCSVFile(name, true);
                }
            });
            dialog.show();
        }
        buttonStatus(false);
    }

    public void showLoading(boolean show) {
        // INVISIBLE keeps the list's layout space while it is hidden, unlike GONE.
        recyclerView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
