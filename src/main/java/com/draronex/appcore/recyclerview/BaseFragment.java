/*
 * Shared base for data-stream fragments. onCreateView inflates the subclass layout and then runs
 * initViews, initData and bindEvents in that order, and onChange passes each incoming CDSMessage
 * to the subclass's update. Visible-row ranges from a RecyclerView or ListView are packed as a
 * two-string array into a DiagnosisProcessor.UserInput and handed to the RVScrollState set through
 * setScrollState; that same object is asked for the zoom fragment. The DataStreamActivity passed
 * to init drives starting and stopping recording, and a looping fade marks the threshold lamp and
 * the recording icon. The handler, activity and context are dropped in onDestroy.
 */
package com.draronex.appcore.recyclerview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.adapter.OnItemOperateListener;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseFragment extends Fragment implements IDataStreamChange, OnItemOperateListener {
    protected static final String TAG = "---->fragment:";
    /**
     * Created in onCreateView before the init hooks run, so subclasses can post to it from
     * initViews onward; onDestroy sets it back to null.
     */
    protected Handler handler;

    /**
     * Receives range reports and zoom requests; when it is null those calls do nothing.
     */
    protected RVScrollState scrollState;
    protected DataStreamActivity activity;
    private final long lastShowLineChartTime = 0L;
    /**
     * Set through setObj; this class only stores it.
     */
    protected Object obj;

    protected Context mContext;

    //用于标记用户手动收起或展开的view.
    protected int mExpandedItemIndex;

    /**
     * Root of the inflated layout; findViewById searches inside it and returns null until
     * onCreateView has run.
     */
    protected View contentView = null;
    /**
     * Read through getIsPause; onZoomClick writes it on the new zoom fragment.
     */
    protected boolean pause;
    protected int position;
    /**
     * Maps each item's pgId to its index in the last list passed to addIdMap.
     */
    protected HashMap<Long, Integer> IdMap = new HashMap<Long, Integer>();

    protected View mThresholdWarningLamp;//阈值告警灯
    private AlphaAnimation alphaAnimation;//闪烁灯动画

    /**
     * Accepts unsigned decimals only: "12", "1.5" and ".5" match, while "-1", "1." and "1e3" do
     * not.
     */
    private final Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, so the fragment manager adds the view itself.
        contentView = inflater.inflate(getLayoutRes(), container, false);
        handler = new Handler();
        initViews();
        initData();
        bindEvents();
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public Context getAttachContext() {
        return mContext;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts so no queued runnable touches the fragment after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        activity = null;
        mContext = null;
    }

    public abstract int getLayoutRes();

    public abstract void initViews();

    protected void initData() {
    }

    protected void bindEvents() {
    }

    public void init(DataStreamActivity activity) {
        this.activity = activity;
    }

    public int getmExpandedItemIndex() {
        return mExpandedItemIndex;
    }

    public void setmExpandedItemIndex(int mExpandedItemIndex) {
        this.mExpandedItemIndex = mExpandedItemIndex;
    }

    public void setScrollState(RVScrollState scrollState) {
        this.scrollState = scrollState;
    }

    public void onBackPressed() {

    }

    public void enterFragment() {

    }

    public void exit() {

    }

    /**
     * matches() requires the whole string to fit the pattern; null or empty returns false before
     * the regex runs.
     */
    public boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) return false;
        return pattern.matcher(str).matches();
    }

    /**
     * Returns -1 for a null view, which is also the value RecyclerView uses for no position when
     * nothing is shown; the layout manager must be a LinearLayoutManager or the cast fails.
     */
    protected int getlastVisiblePosition(RecyclerView listView) {
        if (listView == null)
            return -1;

        return ((LinearLayoutManager) listView.getLayoutManager()).findLastVisibleItemPosition();
    }

    protected int getlastVisiblePosition(ListView listView) {
        if (listView == null)
            return -1;

        int mFirstVisiblePosition = listView.getFirstVisiblePosition();

        return listView.getLastVisiblePosition();
    }

    protected int getFirstVisiblePosition(RecyclerView listView) {
        if (listView == null)
            return -1;
        return ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    protected int getFirstVisiblePosition(ListView listView) {
        if (listView == null)
            return -1;
        int mFirstVisiblePosition = listView.getFirstVisiblePosition();
        int mLastVisiblePosition = listView.getLastVisiblePosition();
        return mFirstVisiblePosition;
    }

    /**
     * Widens the reported range so it starts at the first visible row and reaches the given
     * position. With rows 3–8 visible: position 10 reports 3..10, position 5 reports 3..8, and
     * position 1 (above the first row) reports 1..8.
     */
    protected void showVisibleRange(int position, RecyclerView listView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        int mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int mLastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        if (position >= mFirstVisiblePosition) {
            if (position > mLastVisiblePosition) {
                mLastVisiblePosition = position;
            }
            position = mFirstVisiblePosition;
        }
        Log.d("AC", "mFirstVisiblePosition=" + position +
                " mLastVisiblePosition=" + mLastVisiblePosition);
        showVisibleRange(position, mLastVisiblePosition);
    }

    protected void showVisibleRange(RecyclerView listView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        int mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int mLastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        Log.d("AC", "mFirstVisiblePosition=" + mFirstVisiblePosition +
                " mLastVisiblePosition=" + mLastVisiblePosition);
        showVisibleRange(mFirstVisiblePosition, mLastVisiblePosition);
    }

    protected void showVisibleRange(ListView listView) {
        int mFirstVisiblePosition = listView.getFirstVisiblePosition();
        int mLastVisiblePosition = listView.getLastVisiblePosition();
        Log.d("AC", "mFirstVisiblePosition=" + mFirstVisiblePosition +
                " mLastVisiblePosition=" + mLastVisiblePosition);
        showVisibleRange(mFirstVisiblePosition, mLastVisiblePosition);
    }

    /**
     * Positions are sent as decimal strings, first then last, in that array order.
     */
    protected void showVisibleRange(int mFirstVisiblePosition, int mLastVisiblePosition) {
        String range[] = {mFirstVisiblePosition + "", mLastVisiblePosition + ""};
        DiagnosisProcessor.UserInput ui = new DiagnosisProcessor.UserInput(-2, range);
        if (scrollState != null)
            scrollState.onBtnClick(ui);
    }

    /**
     * Clears the map first so it mirrors only this list; if two items share a pgId, the later
     * index wins.
     */
    protected void addIdMap(List<CDSMessage.CDSItem> mCDSItems) {
        IdMap.clear();
        for (int i = 0; i < mCDSItems.size(); i++) {
            IdMap.put(mCDSItems.get(i).pgId, i);
        }
    }

    @Override
    public void onItemCheckChange(int count ,int countAll) {

    }

    @Override
    public void onThresholdExceededChanged() {

    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Lets subclasses look up views in their own layout with the same call shape as an activity.
     */
    protected <T extends View> T findViewById(int id) {
        if (contentView == null) return null;
        return contentView.findViewById(id);
    }

    public void refreshView() {
    }

    /**
     * Runs the subclass's refreshView each time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        refreshView();
    }

    @Override
    public boolean getIsPause() {
        return this.pause;
    }

    public void setCheckItem(int position) {
        this.position = position;
    }

    public void setCustomValue(String id, String min, String max) {
    }

    @Override
    public void onCustomValue() {
    }

    @Override
    public void onExpandOrColl(int position) {

    }

    /**
     * 关闭添加阈值闪烁灯的动画效果
     */
    public void closeAnimation(View mThresholdWarningLamp) {
        if (mThresholdWarningLamp == null) return;
        mThresholdWarningLamp.clearAnimation();
    }

    /**
     * 添加阈值闪烁灯的动画效果
     */
    public void showAnimation(View mThresholdWarningLamp) {
        if (mThresholdWarningLamp == null) return;
        mThresholdWarningLamp.clearAnimation();
        alphaAnimation = new AlphaAnimation(1, 0.3f);
        alphaAnimation.setDuration(1000L);
        alphaAnimation.setRepeatCount(-1);
        mThresholdWarningLamp.startAnimation(alphaAnimation);
    }

    /**
     * The visibility check means repeated threshold events start the blink only once, not on every
     * update.
     */
    protected void showThresholdWarningLamp() {
        if (mThresholdWarningLamp == null) {
            return;
        }
        if (mThresholdWarningLamp.getVisibility() == View.VISIBLE)
            return;
        mThresholdWarningLamp.setVisibility(View.VISIBLE);
        showAnimation(mThresholdWarningLamp);
    }

    protected void hideThresholdWarningLamp() {
        if (mThresholdWarningLamp == null) {
            return;
        }
        // Skips views that are already INVISIBLE, so the lamp is hidden and its animation cleared
        // only on the change.
        if (mThresholdWarningLamp.getVisibility() == View.INVISIBLE)
            return;
        mThresholdWarningLamp.setVisibility(View.INVISIBLE);
        closeAnimation(mThresholdWarningLamp);
    }

    protected boolean isEnable2ShowLineChart() {
        return true;
    }


    @Override
    public void onExpandedItem(int position) {
        mExpandedItemIndex = position;
    }

    /**
     * Toggles recording. Stopping always shows the end toast and stops the blink. Starting shows
     * the toast, blinks the icon and logs the analytics event only when startDataStreamRecord
     * returns true.
     */
    protected void doProcessDataStreamRecord(View recordingProImage) {
        if (activity == null) return;
        if (activity.isRecordingDataStream()) {
            activity.stopDataStreamRecord();
            Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_end), Toast.LENGTH_SHORT).show();
            closeAnimation(recordingProImage);
        } else {
            if (activity.startDataStreamRecord()) {
                Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_start), Toast.LENGTH_SHORT).show();
                showAnimation(recordingProImage);
                UMengHelper.onEvent(UMengEvent.DSRecording);
            }
        }
    }

    @Override
    public void onZoomClick(ArrayList<XPoint> logs, CDSMessage.CDSItem dsItem, int position, boolean pause) {
        CDSMessage data = new CDSMessage();
        data.showMode = true;
        data.items = new CDSMessage.CDSItem[1];
        data.items[0] = dsItem;
        if (scrollState != null) {
            BaseFragment fragment = scrollState.onSetFragment(ShowType.SHOW_ZOOM, data, logs);
            fragment.pause = pause;
            fragment.setCheckItem(position);
        }
    }

    @Override
    public void onChange(CDSMessage data) {
        update(data);
    }

    protected abstract void update(CDSMessage data);

    /**
     * Reads keys 0 to size-1 in order and returns the indices whose flag is true as strings, so
     * {0:true, 1:false, 2:true} gives ["0", "2"]; a null or empty map gives an empty list.
     */
    protected List<String> getSelectedCDSItems(Map<Integer, Boolean> statemap) {
        List<String> ls = new ArrayList<String>();
        if (statemap == null || statemap.size() == 0)
            return ls;

        for (int i = 0; i < statemap.size(); i++) {
            if (statemap.get(i))
                ls.add(String.valueOf(i));
        }
        return ls;
    }
}
