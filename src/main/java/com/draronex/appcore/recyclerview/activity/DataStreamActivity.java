package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.appcore.R;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.fragment.CombineFragment;
import com.draronex.appcore.recyclerview.fragment.NewDefaultFragment;
import com.draronex.appcore.recyclerview.fragment.NewSelectedFragment;
import com.draronex.appcore.recyclerview.fragment.ZoomSelectFragment;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Native data stream screen. Frames queued by DataStreamActivityRpc reach it through
 * DataStreamUtils and go to the fragment on show: the full list, the selected items, their
 * combined chart or one item zoomed. Button input goes back to the CDS processor through
 * DataStreamUtils.
 */
public class DataStreamActivity extends BaseActivity implements RVScrollState, DataStreamUtils.IDataStream {

    /**
     * CSV file previewed from this screen. While it is set, MainActivity reopens the preview when
     * the app is brought back; the preview clears it on exit.
     */
    public static String CSV_PREVIEW_FILE_PATH = "";

    /**
     * Told when the data stream screen is closed by the diagnostic program.
     */
    public interface OnDataStreamPageFinishedListener {
        void onDataStreamPageFinished();
    }

    /**
     * One entry per item hexid: value range, custom thresholds and live value. Read and written
     * on the UI thread only.
     */
    private final Map<String, DataStreamCache> dataStreamCache = new HashMap<>();
    private boolean thresholdExceeded;
    private boolean thresholdEntriesShow;
    private boolean exportingDataStream;

    private NewDefaultFragment defaultFragment;
    private NewSelectedFragment selectedFragment;
    private CombineFragment combineFragment;
    private ZoomSelectFragment zoomFragment;
    private BaseFragment currentFragment;
    /** The fragment the zoom view returns to. */
    private BaseFragment previousFragment;
    /** Read by the processor thread through isDefaultFragment. */
    private volatile boolean defaultFragmentShown = true;

    private TextView tvTitle;
    private View channelState;
    private View loadingLayout;
    private AlertDialog messageDialog;

    public static void start() {
        Context context = ContextHolder.getContext();
        Intent intent = new Intent(context, DataStreamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are rebuilt from the live stream, so none are restored from saved state.
        super.onCreate(null);
        setContentView(R.layout.activity_data_stream);
        tvTitle = findViewById(R.id.tv_ds_title);
        channelState = findViewById(R.id.v_ds_channel_state);
        loadingLayout = findViewById(R.id.layout_ds_loading);
        tvTitle.setText(DataStreamActivityRpc.getTitle());
        showChannelState(DataStreamActivityRpc.getChannelType());
        onSetFragment(ShowType.SHOW_DEFAULT, null, null);

        DataStreamActivityRpc.setActivityState(true);
        DataStreamActivityRpc.setShowDataStreamActivity(true);
        DataStreamUtils.getInstance().startListener(this);
    }

    @Override
    protected void onDestroy() {
        DataStreamUtils.getInstance().close();
        onBtnClick(new DiagnosisProcessor.UserInput(IActivityUserInput.KEY_DESTROY_ACTIVITY, null));
        DataStreamActivityRpc.setActivityState(false);
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        dataStreamCache.clear();
        super.onDestroy();
    }

    /**
     * The zoom view goes back to the view it came from and the combined chart to the selected
     * items. The selected items go back to the full list by asking the processor for it (65532),
     * unless an export is running, which the fragment asks about first. On the full list, 65532
     * leaves the data stream.
     */
    @Override
    public void onBackPressed() {
        BaseFragment fragment = currentFragment;
        if (fragment != null && fragment == zoomFragment) {
            onSetFragment(ShowType.SHOW_PREV, null, null).refreshView();
        } else if (fragment != null && fragment == combineFragment) {
            onSetFragment(ShowType.SHOW_SELECT, null, null);
        } else if (fragment != null && fragment == selectedFragment) {
            fragment.onBackPressed();
            if (!exportingDataStream) {
                onBtnClick(new DiagnosisProcessor.UserInput(65532, null));
            }
        } else {
            onBtnClick(new DiagnosisProcessor.UserInput(65532, null));
        }
    }

    /**
     * The full list is kept; the selected items and the combined chart are built anew for each
     * new selection (the selected items are kept when coming back from the combined chart, which
     * passes no data); the zoom view is built for each item and SHOW_PREV returns to the view
     * before it. The view left is told through exit(), except when it waits under the zoom view.
     */
    @Override
    public BaseFragment onSetFragment(ShowType type, CDSMessage data, Object preData) {
        BaseFragment target;
        boolean created = true;
        switch (type) {
            case SHOW_SELECT:
                if (data != null || selectedFragment == null) {
                    removeFragment(selectedFragment);
                    selectedFragment = new NewSelectedFragment();
                } else {
                    created = false;
                }
                target = selectedFragment;
                break;
            case SHOW_LINE:
                removeFragment(combineFragment);
                combineFragment = new CombineFragment();
                target = combineFragment;
                break;
            case SHOW_ZOOM:
                removeFragment(zoomFragment);
                zoomFragment = new ZoomSelectFragment();
                zoomFragment.setObj(preData);
                previousFragment = currentFragment;
                target = zoomFragment;
                break;
            case SHOW_PREV:
                created = false;
                target = previousFragment != null && previousFragment.isAdded() ? previousFragment : defaultFragment;
                break;
            default:
                if (defaultFragment == null) {
                    defaultFragment = new NewDefaultFragment();
                }
                target = defaultFragment;
                break;
        }
        if (created) {
            target.init(this);
            target.setScrollState(this);
        } else {
            target.enterFragment();
        }
        BaseFragment leaving = currentFragment;
        if (leaving != null && leaving != target && type != ShowType.SHOW_ZOOM) {
            leaving.exit();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (leaving != null && leaving != target && leaving.isAdded()) {
            transaction.hide(leaving);
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            transaction.add(R.id.fl_ds_container, target);
        }
        transaction.commitNowAllowingStateLoss();
        if (type == ShowType.SHOW_PREV && leaving == zoomFragment) {
            removeFragment(zoomFragment);
            zoomFragment = null;
        }
        currentFragment = target;
        defaultFragmentShown = target == defaultFragment;
        loadingLayout.setVisibility(View.GONE);
        if (data != null) {
            target.onChange(data);
        }
        return target;
    }

    private void removeFragment(BaseFragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onBtnClick(DiagnosisProcessor.UserInput userInput) {
        IActivityUserInput input = DataStreamUtils.getInstance().getInput();
        if (input != null) {
            input.onInput(userInput);
        }
    }

    /**
     * Called on the DataStreamUtils thread; the message is handled on the UI thread.
     */
    @Override
    public void receive(Serializable message) {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            if (message instanceof CDSMessage) {
                onDataStreamFrame((CDSMessage) message);
            } else if (message instanceof MessageMessage) {
                showMessage((MessageMessage) message);
            } else if (message instanceof ChannelModel) {
                showChannelState(((ChannelModel) message).channelType);
            }
        });
    }

    private void onDataStreamFrame(CDSMessage message) {
        // A frame means the program runs again, so a prompt shown over the stream is over.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if (message.showMode && !TextUtils.isEmpty(message.title)) {
            tvTitle.setText(message.title);
        }
        if (message.items != null) {
            for (CDSMessage.CDSItem item : message.items) {
                if (item != null && item.hexid != null) {
                    updateCache(item);
                }
            }
        }
        if (currentFragment != null) {
            currentFragment.onChange(message);
        }
    }

    /**
     * Creates the entry on the item's first frame; numeric values widen the range, the first one
     * setting both ends.
     */
    private void updateCache(CDSMessage.CDSItem item) {
        DataStreamCache cache = dataStreamCache.get(item.hexid);
        if (cache == null) {
            cache = new DataStreamCache();
            cache.pdId = item.pgId;
            dataStreamCache.put(item.hexid, cache);
        }
        cache.realTimeValue = item.value;
        try {
            float value = Float.parseFloat(item.value);
            if (!cache.isUpdateMax() || value > cache.max) cache.setMax(value);
            if (!cache.isUpdateMin() || value < cache.min) cache.setMin(value);
        } catch (Exception e) {
            // a text value keeps the range as it is
        }
    }

    /**
     * Prompts 14 and 15 are released by the program itself and close with the next frame; any
     * other prompt waits for OK, which answers key 1 through the runner.
     */
    private void showMessage(MessageMessage message) {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(message.title)
                .setMessage(message.text)
                .setCancelable(false);
        if (message.flag != 14 && message.flag != 15) {
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                DiagnosticPackageRunner runner = getRunner();
                if (runner != null) runner.input(1, null);
            });
        }
        messageDialog = builder.show();
    }

    /**
     * 0: no vehicle interface, 1: Bluetooth or Wi-Fi, 2: USB.
     */
    private void showChannelState(int channelType) {
        int color = channelType == 2 ? R.color.ds_channel_usb
                : channelType == 1 ? R.color.ds_channel_wireless : R.color.ds_channel_none;
        channelState.setBackgroundResource(color);
    }

    @Override
    public boolean isDefaultFragment() {
        return defaultFragmentShown;
    }

    @Override
    public void finishActiviy() {
        runOnUiThread(() -> {
            finish();
            ApplicationContext context = getCustomApplication();
            if (context != null) {
                context.onDataStreamPageFinished();
            }
        });
    }

    public Map<String, DataStreamCache> getDataStreamCache() {
        return dataStreamCache;
    }

    public boolean isThresholdExceeded() {
        return thresholdExceeded;
    }

    public void setThresholdExceeded(boolean thresholdExceeded) {
        this.thresholdExceeded = thresholdExceeded;
    }

    /**
     * True while the selected items are the ones over their thresholds rather than the user's.
     */
    public boolean isThresholdEntriesShow() {
        return thresholdEntriesShow;
    }

    public void setThresholdEntriesShow(boolean thresholdEntriesShow) {
        this.thresholdEntriesShow = thresholdEntriesShow;
    }

    /**
     * Covers the screen while the processor builds the selected items; the next view shown
     * removes it.
     */
    public void dialogShow() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Number of items of the full list, i.e. every item seen on this screen.
     */
    public int getCount() {
        return dataStreamCache.size();
    }

    public ApplicationContext getCustomApplication() {
        return applicationContext != null ? applicationContext : ApplicationContext.getApplicationContext();
    }

    private DiagnosticPackageRunner getRunner() {
        ApplicationContext context = getCustomApplication();
        return context == null ? null : context.getDiagnosticPackageRunner();
    }

    public boolean isRecordingDataStream() {
        DiagnosticPackageRunner runner = getRunner();
        if (runner == null || runner.getProcessorContext() == null) return false;
        DataStreamRecorder recorder = runner.getProcessorContext().getDataStreamRecorder();
        return recorder != null && recorder.isRunning();
    }

    public boolean startDataStreamRecord() {
        DiagnosticPackageRunner runner = getRunner();
        return runner != null && runner.startDataStreamRecord();
    }

    public void stopDataStreamRecord() {
        DiagnosticPackageRunner runner = getRunner();
        if (runner != null) runner.stopDataStreamRecord();
    }

    public void setExportingDataStream(boolean exportingDataStream) {
        this.exportingDataStream = exportingDataStream;
    }

    /**
     * True when leaving the selected items needs the hint first: an export is running.
     */
    public boolean checkHintDialog() {
        return exportingDataStream;
    }

    public void showHintDialog() {
        CustomDialog dialog = new CustomDialog();
        dialog.setTitle(getString(R.string.title));
        dialog.setContent(getString(R.string.ds_export_running_hint));
        dialog.show(this);
    }

    public void startCsvPreview(String path) {
        CSV_PREVIEW_FILE_PATH = path;
        CSVDataTraceActivity.start(path, true);
    }
}
