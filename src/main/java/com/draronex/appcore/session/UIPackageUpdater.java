/*
 * Runs on-demand checks for a newer UI package against the cloud service and reports each result
 * to registered listeners. A check call starts the worker if needed, marks the updater busy and
 * posts one message. WorkHandler then builds the request from settings and device data on its own
 * thread, hands the result to a snapshot of the listeners, and clears busy and stops the worker
 * under the updater's lock. Login results from the session manager arrive through loginCompleted,
 * which triggers a check from the second counted login onward.
 */
package com.draronex.appcore.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UIPackageUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "UIPackageUpdater";

    private static final int MESSAGE_CHECK_NEW_VERSION = 0;

    private Context context;

    private ApplicationEnvironment environment;

    private HandlerThread workThread;

    private Handler workHandler;

    /**
     * Last login result accepted by loginCompleted, reset to null by a null login result;
     * loginTimes counts accepted logins since onStart last reset it.
     */
    private LoginServiceResult remoteSession;
    private int loginTimes;

    /**
     * Set before a check is posted and cleared by WorkHandler after the listeners run, so at most
     * one check is queued or in flight; a checkNewVersion call made meanwhile is dropped, not
     * deferred.
     */
    private AtomicBoolean busy;

    /**
     * Guarded by synchronizing on the list itself in add, remove and triggerCallbacks.
     */
    private List<IUIPackageUpdaterCallback> callbacks;
    public List<IUIPackageUpdaterCallback> getCallbacks()
    {
        return callbacks;
    }
    public void addUIUpdaterListener(IUIPackageUpdaterCallback listener)
    {
        synchronized (callbacks)
        {
            if (listener != null)
            {
                // A listener already present is not added again, so it is called once per result.
                if (callbacks.contains(listener) == false)
                {
                    callbacks.add(listener);
                }
            }
        }
    }
    public void removeUIUpdaterListener(IUIPackageUpdaterCallback listener)
    {
        synchronized (callbacks)
        {
            if (listener != null)
            {
                if (callbacks.contains(listener) == true)
                {
                    callbacks.remove(listener);
                }
            }
        }
    }
    /**
     * Copies the listeners under the lock and calls them outside it, so a listener may add or
     * remove listeners during dispatch without a ConcurrentModificationException. Runs on the
     * worker thread; an exception from one listener is logged and the rest are still called.
     */
    private void triggerCallbacks(StateResult<UIVersionModel> data)
    {
        List<IUIPackageUpdaterCallback> snapshot;
        synchronized (callbacks)
        {
            snapshot = new ArrayList<>(callbacks);
        }
        for (IUIPackageUpdaterCallback item : snapshot)
        {
            try {
                item.checkUICompleted(data);
            } catch (Exception e) {
                Log.d("PluginCore", ">>>>>>>>>>>>>>>" + e.getMessage());
            }
        }
    }

    public interface IUIPackageUpdaterCallback
    {
        void checkUICompleted(StateResult<UIVersionModel> data);
    }

    public UIPackageUpdater(ApplicationEnvironment environment, Context context)
    {
        this.environment = environment;
        remoteSession = null;
        busy = new AtomicBoolean(false);
        callbacks = new ArrayList<>();
        this.context = context;
    }

    @Override
    protected void onStart()
    {
        // A new thread is created on each start because WorkHandler stops the updater after every
        // check and onStop quits this thread.
        workThread = new HandlerThread("UIUpdater$1");
        workThread.start();

        workHandler = new WorkHandler(workThread.getLooper(),this);
        // Resetting here makes the loginTimes > 1 test in loginCompleted count logins since the
        // worker was last set up.
        loginTimes = 0;
    }

    @Override
    protected void onStop()
    {
        workThread.quit();
        busy.set(false);
    }

    /**
     * Uses the same lock WorkHandler holds while clearing busy and stopping, so a call either sees
     * busy and returns, or runs after the stop has finished and sets up a fresh worker.
     */
    public synchronized void checkNewVersion()
    {
        if (busy.get() == true) {
            Log.d("PluginCore", ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.busy");
            return;
        }
        if(!isRunning())
        {
            start();
        }

        Log.d("PluginCore", ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.start");
        busy.set(true);

        workHandler.sendMessage(Message.obtain(workHandler,MESSAGE_CHECK_NEW_VERSION));
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if(data == null)
        {
            remoteSession = null;
        }
        else {
            boolean skipCheckVer = false;

            // On an activated device, a login result reporting expired authorization is ignored
            // completely: loginTimes and remoteSession keep their values.
            if(DeviceCompat.isActivated(context) && data.Result != null && data.Result.isAuthorizationExpires())
            {
                skipCheckVer = true;
            }

            if(skipCheckVer == false){
                loginTimes ++;
                remoteSession = data.Result;
                // The first counted login only records the session; e.g. loginTimes 1 does
                // nothing, while loginTimes 2 with a non-null result starts a check.
                if(remoteSession != null && loginTimes > 1) {
                    checkNewVersion();
                }
            }

        }
    }

    class WorkHandler extends Handler{

        private UIPackageUpdater uiPackageUpdater;

        public WorkHandler(Looper looper,UIPackageUpdater uiPackageUpdater){
            super(looper);
            this.uiPackageUpdater = uiPackageUpdater;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_CHECK_NEW_VERSION:
                    // Blocks this worker thread for the network call; every listener gets the
                    // result, or the error result from getRemoteUI, before busy is cleared.
                    StateResult<UIVersionModel> data = getRemoteUI();
                    uiPackageUpdater.triggerCallbacks(data);
                    synchronized (uiPackageUpdater)
                    {
                        uiPackageUpdater.busy.set(false);
                        uiPackageUpdater.stop();
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private StateResult<UIVersionModel> getRemoteUI()
        {
            StateResult<UIVersionModel> remoteResult = null;
            try
            {

                CheckUIParameter checkUIParameter = new CheckUIParameter();

                //sno
                checkUIParameter.sno = uiPackageUpdater.environment.getSettings().getUserProfile().getSerialNo();
                //model
                if (DeviceCompat.getDeviceType(uiPackageUpdater.context) == DeviceCompat.DeviceType.Wild) {
                    checkUIParameter.model = DeviceCompat.getApplicationModel(uiPackageUpdater.context);
                } else {
                    String packageName = AppUtils.getPackageName(uiPackageUpdater.context);
                    // A switch on a null String throws NullPointerException, so null becomes the
                    // empty string and falls to the default branch.
                    if(packageName == null){ packageName = "";}
                    // Only the ECUFLASH package gets a fixed model; other packages send the model
                    // stored in the user profile.
                    switch (packageName) {
                        case "com.peldatix.ECUFLASH":
                            checkUIParameter.model = "ECUFLASH";
                            break;
                        default:
                            checkUIParameter.model = uiPackageUpdater.environment.getSettings().getUserProfile().getModel();
                            break;
                    }
                }

                //hwid
                checkUIParameter.hwid = DeviceCompat.getHwidParameter();
                //os version
                checkUIParameter.osv = DeviceCompat.getProductVersion();
                //characters
                checkUIParameter.characters = DeviceCompat.getCharacters(uiPackageUpdater.context);

                UICloudService service = new UICloudService(uiPackageUpdater.environment.getSettings().getModelProfile().getCloudCheckUIUri());
                service.setTest(uiPackageUpdater.environment.isDebug());
                remoteResult = service.checkUI(checkUIParameter, 5, 5, 5);

            }
            catch (Exception e)
            {
                // Any exception while building the request or calling the service becomes a
                // StateResult with code 1, so listeners get a result instead of the exception.
                Log.e(TAG,"Error Occurred While Processing Request!!!!!!!!!!!!!!!!!!!!\n" + e.getMessage());
                remoteResult = new StateResult<UIVersionModel>();
                remoteResult.code = 1;
            }

            return remoteResult;
        }
    }
}
