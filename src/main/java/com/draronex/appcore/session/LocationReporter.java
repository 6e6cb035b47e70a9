package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.diagnostic.fs.PositionCacheFileManager;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads the cached device position to the cloud pad service after login, on its own handler
 * thread. The machine stops after each report.
 */
public class LocationReporter extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "LocationReporter";

    private static final int MESSAGE_REPORT = 0;

    private ApplicationEnvironmentBuilder                          environmentBuilder;

    private LoginServiceResult                                     remoteSession;
    private AtomicBoolean                                          busy;

    private List<IReportLocationCallback>                          callbacks;

    private HandlerThread                                          workThread;
    private Handler                                                workHandler;
    private String                                                 lastPositionData;

    /**
     * Lazily loads the position from the cache file when nothing is held in memory. Debug builds
     * read the external copy, other builds the internal one. An empty or missing file leaves the
     * value empty.
     */
    public String getLastPositionData() {
        if(TextUtils.isEmpty(lastPositionData))
        {
            String fileName = PositionCacheFileManager.getLocationCacheFileFromExternal(this.environmentBuilder.getContext());
            if(!environmentBuilder.getEnvironment().isDebug()){
                fileName = PositionCacheFileManager.getLocationCacheFile(this.environmentBuilder.getContext());
            }

            if(FileUtils.fileExists(fileName))
            {
                String data = FileUtils.readAllText(new File(fileName), "UTF-8");
                if(!TextUtils.isEmpty(data))
                {
                    lastPositionData = data;
                }
            }
        }
        return lastPositionData;
    }

    public List<IReportLocationCallback> getCallbacks() {
        return callbacks;
    }

    public void addLocationReporterListener(IReportLocationCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }

            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeLocationReporterListener(IReportLocationCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }

            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Exceptions from a callback are ignored, so one failing listener cannot stop the others or
     * the report cycle.
     */
    private void triggerCallbacks(boolean succeeded) {
        List<IReportLocationCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<IReportLocationCallback>(callbacks);
        }
        for (IReportLocationCallback callback : snapshot) {
            try {
                callback.onReportLocationCompleted(succeeded);
            } catch (Exception ignored) {
            }
        }
    }

    class WorkHandler extends Handler {
        private LocationReporter locationReporter;

        public WorkHandler(Looper loop, LocationReporter locationReporter) {
            super(loop);
            this.locationReporter = locationReporter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REPORT: {
                    boolean succeeded = report();

                    locationReporter.triggerCallbacks(succeeded);
                    // busy is cleared before stop() so the next sync can queue a new report.
                    synchronized (locationReporter) {
                        locationReporter.busy.set(false);
                        locationReporter.stop();
                    }
                }

                break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }

        /**
         * Returns false only when no session is held or the service call fails or reports
         * failure. A missing file, or an empty one (which is deleted), counts as success. A
         * successful upload keeps the file and remembers its content.
         */
        private boolean report() {
            String fileName = PositionCacheFileManager.getLocationCacheFileFromExternal(LocationReporter.this.environmentBuilder.getContext());
            if(!locationReporter.environmentBuilder.getEnvironment().isDebug()){
                fileName = PositionCacheFileManager.getLocationCacheFile(locationReporter.environmentBuilder.getContext());
            }

            if(FileUtils.fileExists(fileName))
            {
                String data = FileUtils.readAllText(new File(fileName), "UTF-8");
                if(TextUtils.isEmpty(data))
                {
                    FileUtils.delete(fileName);
                }else
                {
                    NetPadCloudAuthService authService = new NetPadCloudAuthService(LocationReporter.this.environmentBuilder.getEnvironment()
                            .getSettings().getModelProfile().getCloudPadServiceUri());
                    authService.setTest(locationReporter.environmentBuilder.getEnvironment().isDebug());

                    ReportLocationServiceParameter reportLocationServiceParameter = new ReportLocationServiceParameter();
                    reportLocationServiceParameter.CultureInfo = LocationReporter.this.environmentBuilder.getEnvironment()
                            .getSettings().getUserProfile().getCulture();
                    reportLocationServiceParameter.Position = data;
                    LoginServiceResult session = LocationReporter.this.remoteSession;
                    if (session == null) {
                        return false;
                    }
                    reportLocationServiceParameter.SessionID = session.SessionID;

                    OperatingResult<BooleanServiceResult> reportLocationResult = authService
                            .reportLocation(reportLocationServiceParameter);
                    // Any ErrorCode of zero or below is accepted, but only together with an IsOK
                    // result.
                    if(reportLocationResult != null && reportLocationResult.ErrorCode <= 0
                            && reportLocationResult.Result != null && reportLocationResult.Result.IsOK) {
                        locationReporter.lastPositionData = data;
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public LocationReporter(
            ApplicationEnvironmentBuilder environmentBuilder) {
        super();
        this.environmentBuilder = environmentBuilder;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<IReportLocationCallback>();
        // Starting from an empty string makes the first getLastPositionData call read the cache
        // file.
        this.lastPositionData = "";
    }

    public interface IReportLocationCallback {
        void onReportLocationCompleted(boolean succeeded);
    }

    @Override
    protected void onStart() {
        workThread = new HandlerThread("LocationReporter$1");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper(), this);
    }

    @Override
    protected void onStop() {

        workThread.quit();

        busy.set(false);
    }

    /**
     * Ignored while a report is pending or before a login session exists. Starts the machine on
     * demand and queues one report.
     */
    public synchronized void sync() {
        if (busy.get() || remoteSession == null) {
            return;
        }

        if (!this.isRunning()) {
            this.start();
        }

        busy.set(true);

        workHandler.sendMessage(Message.obtain(workHandler, MESSAGE_REPORT));
    }

    /**
     * A null login result clears the session, and sync then does nothing until the next successful
     * login.
     */
    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null) {
            this.remoteSession = null;
        } else {
            this.remoteSession = data.Result;

            if (this.remoteSession != null) {
                // 登录成功后立即上报一次位置
                sync();
            }
        }
    }
}
