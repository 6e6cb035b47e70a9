/*
 * Resolves a maintenance documentation link on request and hands it to registered listeners.
 * getMaintainDoc marks the manager busy, starts it if needed and posts one message to a private
 * worker thread. The worker picks a branch from the doc type read from the model profile at
 * construction, fills a MaintainDocEventArguments and notifies listeners, then clears busy and
 * stops the manager. The login session that the network branch needs arrives through
 * loginCompleted from the session manager. An empty doc type answers every request with error
 * 10120, and no worker thread is created for it.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MaintainDocManager extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = MaintainDocManager.class.getSimpleName();
    private static final int MESSAGE_GET_URL = 0;

    private Handler workHandler;
    private HandlerThread workThread;

    private ApplicationEnvironment environment;
    /**
     * Result of the latest login reported through loginCompleted. It is null until then or after a
     * null report, and in that case the network lookup yields error 20001.
     */
    private LoginServiceResult remoteSession;

    /**
     * True from the moment a request is posted until the worker has notified listeners. While it
     * is set, further getMaintainDoc calls return without any callback.
     */
    private AtomicBoolean busy;
    private List<MaintainDocManager.IMaintainDocCallback> callbacks;
    /**
     * Read once in the constructor and never reassigned, so whether the worker thread exists and
     * which branch the worker takes stay fixed for this instance.
     */
    private String maintainDocType;

    public MaintainDocManager(ApplicationEnvironment environment) {
        this.environment = environment;
        this.remoteSession = null;
        this.busy = new AtomicBoolean(false);
        this.callbacks = new ArrayList<>();
        this.maintainDocType = environment.getSettings().getModelProfile().getMaintainDocType();
    }

    /**
     * Returns the live backing list rather than a copy, so changes made through it skip the lock
     * that add and remove take.
     */
    public List<MaintainDocManager.IMaintainDocCallback> getCallbacks() {
        return callbacks;
    }

    /**
     * Null and already registered listeners are ignored, so adding here never creates a duplicate
     * entry.
     */
    public void addMaintainDocListener(MaintainDocManager.IMaintainDocCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (!this.callbacks.contains(listener)) {
                    this.callbacks.add(listener);
                }
            }
        }
    }

    public void removeMaintainDocListener(MaintainDocManager.IMaintainDocCallback listener) {
        synchronized (this.callbacks) {
            if (listener != null) {
                if (this.callbacks.contains(listener)) {
                    this.callbacks.remove(listener);
                }
            }
        }
    }

    /**
     * Copies the list under the lock and notifies from the copy, so a listener may add or remove
     * listeners during the call. An exception from one listener is dropped and the rest are still
     * notified. This runs on the worker thread for lookups and on the requesting thread for the
     * unsupported case.
     */
    private void triggerCallbacks(MaintainDocEventArguments data) {
        List<MaintainDocManager.IMaintainDocCallback> snapshot;
        synchronized (this.callbacks) {
            snapshot = new ArrayList<>(this.callbacks);
        }
        for (MaintainDocManager.IMaintainDocCallback callback : snapshot) {
            try {
                callback.onMaintainDocPrepared(data);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onStart() {
        // The thread is only created when a doc type is configured; getMaintainDoc returns before
        // touching the handler otherwise.
        if (canUserMaintainDoc()) {
            this.workThread = new HandlerThread("MDOCURL$1");
            this.workThread.start();
            this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
        }
    }

    @Override
    protected void onStop() {
        if (canUserMaintainDoc()) {
            if (this.workThread != null) {
                this.workThread.quit();
                // Clearing busy here keeps later requests possible if the thread is quit while a
                // posted lookup has not yet run.
                this.busy.set(false);
            }
        }
    }

    /**
     * Synchronized on the manager, the same lock the worker holds while clearing busy and
     * stopping, so a request cannot be posted between those two steps. A request made while busy
     * is dropped without a callback, and the caller instead receives the result of the lookup
     * already in flight.
     */
    public synchronized void getMaintainDoc() {
        if (this.busy.get()) {
            return;
        }
        if (!canUserMaintainDoc()) {
            MaintainDocEventArguments data = new MaintainDocEventArguments();
            data.errorCode = 10120;
            triggerCallbacks(data);
            return;
        }
        // The handler used below is created in onStart, so the manager must be running before the
        // message is posted.
        if (!isRunning()) start();
        this.busy.set(true);
        this.workHandler.sendMessage(Message.obtain(this.workHandler, MESSAGE_GET_URL));
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        // A null report clears the session; a report whose Result is null also leaves it null.
        if (data == null) {
            this.remoteSession = null;
        } else {
            this.remoteSession = data.Result;
        }
    }

    private boolean canUserMaintainDoc() {

        return !TextUtils.isEmpty(this.maintainDocType);
    }

    class WorkHandler extends Handler {
        private MaintainDocManager maintainDocUrlManager;

        public WorkHandler(Looper looper, MaintainDocManager maintainDocUrlManager) {
            super(looper);
            this.maintainDocUrlManager = maintainDocUrlManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_URL:
                    // The type is copied first so listeners see it even on failure. Each branch
                    // below then writes errorCode and, on success, maintainDocUrl.
                    MaintainDocEventArguments arguments = new MaintainDocEventArguments();
                    arguments.maintainDocType = this.maintainDocUrlManager.maintainDocType;
                    // An empty type gives the same 10120 result as a type that matches neither
                    // literal below.
                    if (!this.maintainDocUrlManager.canUserMaintainDoc()) {
                        processNotSupport(arguments);
                    } else if ("DRARONEX".equals(this.maintainDocUrlManager.maintainDocType)) {
                        processDraronex(arguments);
                    } else if ("DAIDA".equals(this.maintainDocUrlManager.maintainDocType)) {
                        processDaida(arguments);
                    } else {
                        processNotSupport(arguments);
                    }
                    this.maintainDocUrlManager.triggerCallbacks(arguments);
                    // Listeners run first, then busy is cleared and the manager stopped as one
                    // step under the manager lock, so each request runs on a manager started for
                    // it and stopped after it.
                    synchronized (this.maintainDocUrlManager) {
                        this.maintainDocUrlManager.busy.set(false);
                        this.maintainDocUrlManager.stop();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * No usable session gives 20001. Service codes 20, 21 and 22 become 20117, 20118 and
         * 20119; for example, a reply with ErrorCode 21 yields 20118 with the service message as
         * errorText. Any other nonzero code passes through unchanged with its message. Code 0
         * gives errorCode 0 and the returned string, or an empty string when the reply has no
         * Result.
         */
        private void processDaida(MaintainDocEventArguments arguments) {
            OperatingResult<StringServiceResult> urlResult = getDocUrl();
            if (urlResult == null) {
                arguments.errorCode = 20001;
            } else if (urlResult.ErrorCode != 0) {
                switch (urlResult.ErrorCode) {
                    case 20:
                        arguments.errorCode = 20117;
                        arguments.errorText = urlResult.Message;
                        break;
                    case 21:
                        arguments.errorCode = 20118;
                        arguments.errorText = urlResult.Message;
                        break;
                    case 22:
                        arguments.errorCode = 20119;
                        arguments.errorText = urlResult.Message;
                        break;
                    default:
                        arguments.errorCode = urlResult.ErrorCode;
                        arguments.errorText = urlResult.Message;
                        break;
                }
            } else {
                arguments.errorCode = 0;
                arguments.maintainDocUrl = urlResult.Result == null ? "" : urlResult.Result.String;
            }
        }

        /**
         * Needs no session or network call and always reports success with a fixed link.
         */
        private void processDraronex(MaintainDocEventArguments arguments) {
            arguments.errorCode = 0;
            arguments.maintainDocUrl = "http://www.maker-docs.example";
        }

        private void processNotSupport(MaintainDocEventArguments arguments) {
            arguments.errorCode = 10120;
        }

        /**
         * Returns null without calling the service when no login has been reported or the session
         * ID is empty. Otherwise it calls the pad service address from the model profile with the
         * stored session ID and the user's culture, and returns the reply directly.
         */
        private OperatingResult<StringServiceResult> getDocUrl() {
            LoginServiceResult session = this.maintainDocUrlManager.remoteSession;
            if (session == null || TextUtils.isEmpty(session.SessionID)) {
                return null;
            }

            NetPadCloudAuthService service = new NetPadCloudAuthService(this.maintainDocUrlManager.environment.getSettings().getModelProfile().getCloudPadServiceUri());
            service.setTest(this.maintainDocUrlManager.environment.isDebug());

            PadCloudWebServiceParameter param = new PadCloudWebServiceParameter();
            param.CultureInfo = this.maintainDocUrlManager.environment.getSettings().getUserProfile().getCulture();
            param.SessionID = session.SessionID;

            return service.getDaidaLibUrl(param);
        }


    }

    public interface IMaintainDocCallback {
        void onMaintainDocPrepared(MaintainDocManager.MaintainDocEventArguments data);
    }

    /**
     * Filled by the worker and handed to listeners. errorCode stays 0 and maintainDocUrl stays
     * null unless a branch sets them.
     */
    public static class MaintainDocEventArguments {
        private String maintainDocType;
        private String maintainDocUrl;
        private int errorCode;
        private String errorText;

        public String getMaintainDocType() {
            return maintainDocType;
        }

        public void setMaintainDocType(String maintainDocType) {
            this.maintainDocType = maintainDocType;
        }

        public String getMaintainDocUrl() {
            return maintainDocUrl;
        }

        public void setMaintainDocUrl(String maintainDocUrl) {
            this.maintainDocUrl = maintainDocUrl;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }
    }
}
