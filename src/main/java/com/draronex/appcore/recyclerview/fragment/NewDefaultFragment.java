/*
 * Shows live data stream items in a ListView through LvDataAdapter, keeping its own item list plus
 * the inherited IdMap from each item's pgId to its row index. update either patches values in
 * place through that map or, for a fresh message, rebuilds both list and map; a show-mode message
 * arriving while items are present clears them and hands the message to scrollState as
 * SHOW_SELECT. Buttons let the user check up to 8 items, pause updates, or send request code 128
 * for the checked or threshold-exceeding items. Scroll-idle, re-show, expand and resume events
 * call showVisibleRange for the rows on screen, while isStreamPaused and isShowSelect hold some of
 * those calls back.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.lvadapter.LvDataAdapter;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewDefaultFragment extends BaseFragment implements View.OnClickListener {
    DataStreamActivity activity;
    public int count;
    private LvDataAdapter mAdapter;
    private List<CDSMessage.CDSItem> mCDSItems;
    View tv_item_reference_value, tv_item_reference_value_line;
    private boolean isStreamPaused = false;
    private TextView tvCheckedCount;
    private TextView tvTotalCount;
    private boolean itemViewCacheSize = false;
    /**
     * First visible row saved before switching to a filtered view, restored on the next re-show;
     * -1 means nothing to restore.
     */
    private int firstVisiItemIndex = -1;
    private int mLastVisiblePosition = -1;
    /**
     * Set when a filtered view is requested so that the next scroll-idle event is ignored instead
     * of requesting rows.
     */
    private boolean isShowSelect = false;

    /**
     * Runs on every visibility change: it syncs the warning lamp and record animation, and also
     * the pause button text, which the adapter state alone does not restore.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onThresholdExceededChanged();
        if (activity != null && activity.isRecordingDataStream())
            showAnimation(findViewById(R.id.btn_record_data));
        else
            closeAnimation(findViewById(R.id.btn_record_data));
        // When the fragment is shown again, the expand and scroll state saved at hide time is
        // pushed back into the adapter.
        if (!hidden) {
            isShowSelect = false;
            setCheckButtonEnable(mAdapter.getItemCheckedCount() > 0);
            // The selection jump is applied only once, so the index is reset right after use.
            if (firstVisiItemIndex != -1) {
                lv.setSelection(firstVisiItemIndex);
                firstVisiItemIndex = -1;
                // The 150 ms delay lets the ListView lay out at its new position before visible
                // positions are read.
                handler.postDelayed(() -> showVisibleRange(lv), 150);
            }

            mAdapter.setmExpandedItemIndex(mExpandedItemIndex);
            mExpandedItemIndex = -1;
        } else {
            // When hiding, the adapter's expanded row is stored in the inherited field and then
            // cleared in the adapter, so the next show can restore it.
            mExpandedItemIndex = mAdapter.getmExpandedItemIndex();
            mAdapter.resetExpand();
            mAdapter.setResetInit();
        }
        ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
    }

    /**
     * Tracks the expanded row so that it can be handed back to the adapter in onHiddenChanged.
     */
    @Override
    public void onExpandedItem(int index) {
        super.onExpandedItem(index);
        mExpandedItemIndex = index;
    }

    @Override
    public boolean getIsPause() {
        return this.isStreamPaused;
    }
    @Override
    public int getLayoutRes() {
        return R.layout.fragment_default;
    }
    private ListView lv;
    private ProgressBar logo_default;

    @Override
    public void initViews() {
        isStreamPaused = false;
        isShowSelect = false;
        tv_item_reference_value = findViewById(R.id.tv_item_reference_value);
        tv_item_reference_value_line = findViewById(R.id.tv_item_reference_value_line);
        tvCheckedCount = (TextView) findViewById(R.id.tv_checked_count);
        tvTotalCount = (TextView) findViewById(R.id.tv_total_count);
        lv = (ListView) findViewById(R.id.lv);
        logo_default = (ProgressBar) findViewById(R.id.logo_default);
        // The progress bar stands in for the list while the adapter has no rows, so it shows until
        // the first message fills mCDSItems.
        lv.setEmptyView(logo_default);
        mThresholdWarningLamp = findViewById(R.id.iv_threshold_warning_lamp);
    }

    @Override
    public void init(DataStreamActivity activity) {
        super.init(activity);
        this.activity = activity;
        // The pgId map is cleared on each init so that indexes from an earlier list are not used
        // by update.
        IdMap.clear();
    }

    @Override
    protected void initData() {
        mCDSItems = new ArrayList<CDSMessage.CDSItem>();
        // The adapter holds this same list instance, which is why update changes mCDSItems in
        // place and then calls the adapter's notify methods instead of building a new list.
        mAdapter = new LvDataAdapter(activity, lv, mCDSItems);
        lv.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks one row and requests rows from it. With 20 items and position 3, 20 - 3 = 17 > 8,
     * giving 3..11; with position 15, 20 - 15 = 5, so start becomes max(0, 12) = 12 and end 19.
     */
    @Override
    public void setCheckItem(int position) {
        // Eight checked items is the cap; the toast is shown and nothing changes.
        if (mAdapter.getCheckedItems().size() == 8) {
            Toast.makeText(getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
            return;
        }
        super.setCheckItem(position);
        mAdapter.setItemChecked(position);
        mAdapter.showItemSelectedStatus(position);
        lv.setSelection(position);
        int checkedCount = mAdapter.getCheckedItems().size();
        int totalCount = mAdapter.getCount();
        tvCheckedCount.setText(String.valueOf(checkedCount));
        tvTotalCount.setText("/" + totalCount);
        setCheckButtonEnable(true);
        int startIndex = position, endIndex;
        if (totalCount - position > 8) {
            endIndex = startIndex + 8;
        } else {
            startIndex = Math.max(0, totalCount - 8);
            endIndex = totalCount - 1;
        }
        showVisibleRange(startIndex, endIndex);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (mAdapter != null) {
            mAdapter.setResetInit();
            setCheckButtonEnable(mAdapter.getItemCheckedCount() > 0);
        }
    }

    @Override
    protected void bindEvents() {
        onThresholdExceededChanged();
        findViewById(R.id.btn_cancel_selected).setOnClickListener(this);
        findViewById(R.id.btn_show_selected).setOnClickListener(this);
        findViewById(R.id.btn_pause_data).setOnClickListener(this);
        mThresholdWarningLamp.setOnClickListener(this);
        mAdapter.setOnItemOperateListener(this);
        // Rows are requested only once scrolling settles, not on each onScroll call, which is left
        // empty.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // The first idle after a filter request belongs to that request's own
                        // jump, so the flag is consumed and no range is sent.
                        if (isShowSelect) {
                            isShowSelect = false;
                            Log.e("---->fragment:", ">>>>>>>>>>>>>>>>>>>>滑动结束,忽略该结果");
                        } else {
                            if (isStreamPaused) return;
                            showVisibleRange(lv);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel_selected) {
            mAdapter.clearCheckedItems();
            onItemCheckChange(0, mAdapter.getCount());
        } else if (v.getId() == R.id.btn_show_selected) {
            List<String> items = mAdapter.getCheckedItems();
            // Only 1 to 8 checked ids are sent; an empty selection returns silently and more than
            // 8 returns with a toast.
            if (items == null || items.size() == 0 || items.size() > 8) {
                if (items != null && items.size() > 8) {
                    Toast.makeText(v.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            String[] pgIDs = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // Any empty id aborts the whole request before the dialog or any state change.
                if (TextUtils.isEmpty(items.get(i))) return;
                pgIDs[i] = items.get(i);
            }
            ((DataStreamActivity) getActivity()).dialogShow();
            // The scroll position is saved here and restored by onHiddenChanged when this fragment
            // is shown again.
            firstVisiItemIndex = lv.getFirstVisiblePosition();
            isShowSelect = true;
            // False marks this request as the user's own selection, as opposed to the threshold
            // review below, which passes true.
            activity.setThresholdEntriesShow(false);
            // 128: request to show only the given data stream items
            DiagnosisProcessor.UserInput uin = new DiagnosisProcessor.UserInput(128, pgIDs);
            if (scrollState != null) scrollState.onBtnClick(uin);
        } else if (v.getId() == R.id.btn_pause_data) {
            // Pausing stops update from writing values and stops scroll-idle range requests;
            // resuming requests the visible rows at once.
            isStreamPaused = !isStreamPaused;
            ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
            mAdapter.setPause(isStreamPaused);
            if (!isStreamPaused) {
                showVisibleRange(lv);
            }
            UMengHelper.onEvent(UMengEvent.DSPause);
        } else if (v.getId() == R.id.iv_threshold_warning_lamp) {
            // Collects, for each cache entry flagged isThresholdExceeded, the IdMap value for its
            // pdId as a string; an exception while iterating keeps whatever ids were already
            // added.
            Map<String, DataStreamCache> data = activity.getDataStreamCache();
            List<String> pgIDs = new ArrayList<>();
            try {
                for (Map.Entry<String, DataStreamCache> entry : data.entrySet()) {
                    if (entry.getValue().isThresholdExceeded) {
                        pgIDs.add(String.valueOf(IdMap.get(entry.getValue().pdId)));
                    }
                }
            } catch (Exception e) {
                // ignored: collect whatever entries were read
            }
            // With no exceeded entries nothing is sent, and an empty id below aborts the whole
            // request.
            if(pgIDs.size() == 0) return;
            String[] pgIdArray = null;
            pgIdArray = new String[pgIDs.size()];
            for (int i = 0; i < pgIDs.size(); i++) {
                if (TextUtils.isEmpty(pgIDs.get(i))) return;
                pgIdArray[i] = pgIDs.get(i);
            }
            // Same state handling as the show-selected branch, but the activity is told threshold
            // entries are being shown.
            firstVisiItemIndex = lv.getFirstVisiblePosition();
            isShowSelect = true;
            activity.setThresholdEntriesShow(true);
            Log.d("---->fragment:", "" + pgIdArray.length);
            DiagnosisProcessor.UserInput uin = new DiagnosisProcessor.UserInput(128, pgIdArray);
            UMengHelper.onEvent(UMengEvent.DSThresholdReview);
            if (scrollState != null) scrollState.onBtnClick(uin);
        }
    }

    private void setCheckButtonEnable(boolean isEnable) {
        findViewById(R.id.btn_cancel_selected).setEnabled(isEnable);
        findViewById(R.id.btn_show_selected).setEnabled(isEnable);
    }

    private void stopDataStreamRecord(View v) {
        // Stops recording and its animation only when the activity reports a recording in
        // progress.
        if (getActivity() != null && ((DataStreamActivity) getActivity()).isRecordingDataStream()) {
            ((DataStreamActivity) getActivity()).stopDataStreamRecord();
            if (v != null) closeAnimation(v);
        }
    }

    private void startDataStreamRecord(View v) {
        // The animation starts only if the activity reports that recording started.
        if (getActivity() != null && ((DataStreamActivity) getActivity()).startDataStreamRecord()) {
            showAnimation(v);
        }
    }

    /**
     * On exit the adapter is un-paused, but isStreamPaused is kept.
     */
    @Override
    public void exit() {
        super.exit();
        itemViewCacheSize = false;
        mAdapter.setPause(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCDSItems != null) {
            mCDSItems.clear();
        }
        if (mAdapter != null) {
            mAdapter.Destroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onItemCheckChange(int checkCount, int dataCount) {
        if (tvCheckedCount != null && tvTotalCount != null) {
            tvCheckedCount.setText(String.valueOf(checkCount));
            tvTotalCount.setText("/" + dataCount);
            setCheckButtonEnable(checkCount > 0);
        }
    }

    @Override
    public void onExpandOrColl(int position) {
        super.onExpandOrColl(position);
        handler.postDelayed(() -> showVisibleRange(getFirstVisiblePosition(lv), getlastVisiblePosition(lv)), 150);
    }

    @Override
    public void onThresholdExceededChanged() {
        if (activity != null && activity.isThresholdExceeded()) {
            showThresholdWarningLamp();
        } else {
            hideThresholdWarningLamp();
        }
    }

    @Override
    public void onCustomValue() {

    }

    @Override
    protected void update(CDSMessage data) {
        try {
            if (mCDSItems == null) return;
            // A message with showMode false while rows exist carries new values for known items.
            if (mCDSItems.size() != 0 && !data.showMode) {
                // While paused, incoming values are dropped, not queued, so rows show the last
                // values received before the pause.
                if (isStreamPaused) return;
                if (data.items != null) {
                    int itemCount = data.items.length;
                    int index;
                    for (int i = 0; i < data.items.length; i++) {
                        // Items whose pgId is not in the map are skipped, so values for rows not
                        // in the current list are ignored.
                        if (IdMap.containsKey(data.items[i].pgId)) {
                            index = IdMap.get(data.items[i].pgId);
                            mCDSItems.get(index).value = data.items[i].value;
                            mCDSItems.get(index).unit = data.items[i].unit;
                            // A single item refreshes just its row; for more items one range
                            // notify follows the loop.
                            if (itemCount == 1) {
                                mAdapter.notifyItemChanged(index);
                            }
                        }
                    }
                    // The range comes from the message window, not from the matched indexes:
                    // winLeftIndex 4 and winRightIndex 11 notify 11 - 4 + 1 = 8 rows from 4.
                    if (itemCount > 1) mAdapter.notifyItemRangeChanged(data.winLeftIndex, data.winRightIndex - data.winLeftIndex + 1);
                }
            } else {
                // A show-mode message while rows exist means a filtered list is coming, so the
                // current rows are cleared and the message goes to the select view.
                if (mCDSItems.size() != 0 && data.showMode) {
                    // Both positions are saved before clearing, since the cleared list has no
                    // visible rows.
                    firstVisiItemIndex = getFirstVisiblePosition(lv);
                    mLastVisiblePosition = getlastVisiblePosition(lv);
                    mCDSItems.clear();
                    IdMap.clear();
                    mAdapter.notifyDataSetChanged();
                    if(scrollState != null) {
                        scrollState.onSetFragment(ShowType.SHOW_SELECT, data, null);
                    }
                    return;
                } else {
                    // Full rebuild: each item is copied, so later in-place value changes do not
                    // touch the message's own objects.
                    mCDSItems.clear();
                    IdMap.clear();
                    mAdapter.notifyDataSetChanged();
                    for (int i = 0; i < data.items.length; i++) {
                        mCDSItems.add(data.items[i].copy());
                    }

                    // At most 8 rows are requested: 5 items give 0..4, 20 items give 0..7.
                    if (mCDSItems.size() < 8)
                        showVisibleRange(0, mCDSItems.size() - 1);
                    else
                        showVisibleRange(0, 7);
                    onItemCheckChange(0, mAdapter.getCount());
                    // The pgId map is rebuilt after the list is filled, so indexes match the new
                    // order.
                    addIdMap(mCDSItems);
                    mAdapter.showReferenceValue(data.hasReference);
                    isShowSelect = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
            // The header's reference columns follow hasReference, and the counts are rewritten
            // after every branch that does not return early.
            if (tvTotalCount != null) {
                tv_item_reference_value.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
                tv_item_reference_value_line.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
                if (getActivity() != null) {
                    if (mAdapter.getCheckedItems() != null) {
                        tvCheckedCount.setText("" + mAdapter.getCheckedItems().size());
                    } else {
                        tvCheckedCount.setText("");
                    }
                    tvTotalCount.setText("/" + mAdapter.getCount());
                }
            }
            // Dropping the item array after use leaves nothing in this message for later readers
            // of data.
            data.items = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
