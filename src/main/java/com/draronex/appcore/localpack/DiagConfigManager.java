/*
 * Pulls two kinds of package rules from cloud services, applies them to local diagnostic packages,
 * and collects the affected package names in a filter list. Requests run as handler messages in a
 * chain. 200 ms after start the show/hide list is fetched; on success fileInfoConfiged is set and
 * the delete/hide operation list is fetched 1000 ms later. Because fileInfoConfiged is already
 * true by then, a successful operation fetch schedules nothing more, so one full pass ends the
 * chain. A missing user retries the same request after 3000 ms, and a failed call retries it after
 * 10000 ms.
 */
package com.draronex.appcore.localpack;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.UIControlService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * DiagConfig The configuration information of the manager
 */
public class DiagConfigManager extends ScheduleMachine
{
    private static final String TAG = "DiagConfig";

    //delete package fileter
    private List<String> delDiagsfilter;

    //tells whether the diagnostic package configuration is complete
    private boolean fileInfoConfiged;

    private ApplicationContext applicationContext;
    /**
     * The environment is read once here; every later user and settings lookup goes to this same
     * object.
     */
    private ApplicationEnvironment environment;

    //Profile query
    private static final int WHAT_GET_CONFIGOPER = 0;
    /**
     * Codes 0 and 1 are sent as the what of an empty message, so getConfigOper callers must pass
     * one of them or handleMessage ignores the request.
     */
    private static final int WHAT_GET_SHOW_HIDE_CONFIGOPER = WHAT_GET_CONFIGOPER + 1;

    public DiagConfigManager(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
        this.environment = applicationContext.getEnvironmentBuilder().getEnvironment();
        delDiagsfilter = new ArrayList<>();
    }

    /**
     * Returns the list itself, so callers see names added by later polls.
     */
    public List<String> getDiagsFilter()
    {
        return delDiagsfilter;
    }

    /**
     * REQ_TYPE becomes the message what and time is the delay in milliseconds; nothing is sent
     * when no handler is available.
     */
    public void getConfigOper(int REQ_TYPE, int time)
    {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
        {
            return;
        }
        handler.sendEmptyMessageDelayed(REQ_TYPE, time);
    }

    /**
     * Exact, case-sensitive match against the collected names; a null or empty list gives false.
     */
    public boolean checkIsDelPackage(String packageName)
    {
        if (delDiagsfilter == null || delDiagsfilter.size() == 0)
        {
            return false;
        }
        return delDiagsfilter.contains(packageName);
    }


    /**
     * A failure in super.onStart is printed and startup continues, so the first request is still
     * scheduled.
     */
    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // The show/hide list is fetched first; the operation list only follows once it succeeds.
        getConfigOper(WHAT_GET_SHOW_HIDE_CONFIGOPER, 200);
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case WHAT_GET_CONFIGOPER:
                doGetConfigOper(WHAT_GET_CONFIGOPER);
                break;
            case WHAT_GET_SHOW_HIDE_CONFIGOPER:
                doGetConfigOper(WHAT_GET_SHOW_HIDE_CONFIGOPER);
                break;
            default:
                break;
        }
    }

    private void doGetConfigOper(int REQ_TYPE)
    {
        String sessionId = "";
        String sn = "";
        String lan = "";
        // Checked before either branch: with no logged-in user the same request type is retried
        // every 3000 ms until one appears.
        if (environment.getUser() == null)
        {
            getConfigOper(REQ_TYPE, 3000);
            return;
        }
        if (REQ_TYPE == WHAT_GET_CONFIGOPER)
        {
            sessionId = environment.getUser().SessionID;
            // The request content is "sn=" followed by the serial number from the user profile.
            sn = environment.getSettings().getUserProfile().getSerialNo();
            lan = environment.getSettings().getUserProfile().getCulture();
            CallServiceParameter parameter = new CallServiceParameter();
            parameter.SessionID = sessionId;
            parameter.Content = "sn=" + sn;
            parameter.CultureInfo = lan;

            DiagConfigService diagConfigService = new DiagConfigService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
            OperatingResult operatingResult = diagConfigService.getConfigOper(parameter);

            if (operatingResult != null && operatingResult.ErrorCode == 0)
            {
                // The result is taken as a StateResult whose data is a list of DiagConfigModel.
                StateResult stateResult = (StateResult) operatingResult.Result;
                List<DiagConfigModel> diagConfigModels = ((List<DiagConfigModel>) stateResult.data);
                Log.d(TAG, "get configuration succeed");
                if (diagConfigModels != null && diagConfigModels.size() > 0)
                {
                    for (DiagConfigModel model : diagConfigModels)
                    {
                        // Every soft code is added to the filter whatever its oper_type, without
                        // the duplicate check that the show/hide branch makes.
                        delDiagsfilter.add(model.soft_code);
                        Log.d(TAG, ">>>>>>>>>>>>>>>>>" + model.soft_code + ",oper_type>" + model.oper_type);
                        // "delete" uninstalls the package and queues it in the upgrade cache,
                        // "hide" only marks it uninstalled in the local cache, and any other type
                        // only adds it to the filter.
                        if (model.oper_type.equals("delete"))
                        {
                            applicationContext.getDiagnosticPackageManager().uninstall(model.soft_code);
                            applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(model.soft_code);
                        } else if (model.oper_type.equals("hide"))
                        {
                            applicationContext.getLocalPackageCache().packageUninstalled(model.soft_code);
                        }

                    }
                    // The received list is emptied once applied.
                    diagConfigModels.clear();
                }
                // After a show/hide success this flag is true and the chain ends here; when this
                // request runs first, for example through a direct getConfigOper call, it triggers
                // the show/hide fetch one second later.
                if (!fileInfoConfiged)
                {
                    getConfigOper(WHAT_GET_SHOW_HIDE_CONFIGOPER, 1000);
                }
            } else
            {
                // A null result or a nonzero ErrorCode retries this request every 10000 ms.
                getConfigOper(WHAT_GET_CONFIGOPER, 10000);
            }

        } else
        {
            GetUIInfoParameter getUIInfoParameter = new GetUIInfoParameter();
            // This request carries the device serial number and the current time in milliseconds,
            // not the session.
            getUIInfoParameter.ProductSN = DeviceCompat.getSerialNo(ContextHolder.getContext());
            getUIInfoParameter.Timestamp = System.currentTimeMillis();
            Log.d(TAG, ">>>>>>>>hidePkgID>>>>>>>>> UIservice.getUIControlInfo");
            // Uses the upgrade service URI rather than the pad service URI used by the operation
            // fetch.
            UIControlService UIservice = new UIControlService(environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());

            OperatingResult operatingResult = UIservice.getUIControlInfo(getUIInfoParameter);
            if (operatingResult != null && operatingResult.ErrorCode == 0)
            {
                UIResult uinfo = (UIResult) operatingResult.Result;
                List<String> showHideInfo = uinfo.menuInfo.softwareUndisplayList;
                Log.d(TAG, "get getUIControlInfo succeed");
                if (showHideInfo.size() > 0)
                {
                    for (String softName : showHideInfo)
                    {
                        // Names already in the filter are not added twice, but each one is still
                        // marked uninstalled in the local cache.
                        if (!delDiagsfilter.contains(softName))
                        {
                            delDiagsfilter.add(softName);
                            Log.d(TAG, ">>>>>>>>>>>>>>删除隐藏:" + softName);
                        }
                        applicationContext.getLocalPackageCache().packageUninstalled(softName);
                    }
                }
                // Set before scheduling the operation fetch so that fetch's success does not loop
                // back to this request.
                fileInfoConfiged = true;
                getConfigOper(WHAT_GET_CONFIGOPER, 1000);
            } else
            {
                // A failed UI query is retried every 10000 ms, and the operation fetch waits until
                // it succeeds.
                getConfigOper(WHAT_GET_SHOW_HIDE_CONFIGOPER, 10000);
            }
        }

    }

}
