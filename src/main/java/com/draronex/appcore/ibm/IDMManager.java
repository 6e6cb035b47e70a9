/*
 * Keeps a local table that maps IDM values to package ids in step with a cloud service, and
 * answers lookups against that table. onStart schedules a fetch 3000 ms later. The fetch sends the
 * session and culture to IBMConfigService, turns each returned binding into a timestamped
 * IDMMappingModel and posts the batch, which the insert step writes after clearing the table.
 * selectIBMURI posts a JSON string whose "data" member is read as a CtrlIDMMessage, and its idm
 * and package name select a row that is handed to the INoticeQueryIbm callback. All three steps
 * are queued as messages on the schedule handler and dispatched in handleMessage, and each request
 * is dropped without notice when no handler is available.
 */
package com.draronex.appcore.ibm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.IDMMappingDatabase;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.dcloud.IBMConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IDMManager extends ScheduleMachine implements IIDM
{
    /**
     * Three consecutive message codes that handleMessage switches on; the fetch code is the base
     * and the other two follow it.
     */
    private static final int WHAT_GET_IBM_NET_CONFIGDATAS = 2047;
    private static final int WHAT_IBM_INSERT = WHAT_GET_IBM_NET_CONFIGDATAS + 1;
    private static final int WHAT_SELECT_IBM_URI = WHAT_IBM_INSERT + 1;

    /**
     * Hold the idm and package name of the latest lookup; each WHAT_SELECT_IBM_URI message
     * overwrites them.
     */
    private String dianosIDM;
    private String dianosPackName;
    private IDMMappingDatabase ibmMappingDatabase;
    private ApplicationContext application;
    /**
     * Receives lookup results; when it is null, lookup messages return before parsing anything.
     */
    private INoticeQueryIbm iNoticeQuery;

    public IDMManager(ApplicationContext application, INoticeQueryIbm iNoticeQuery)
    {
        this.application = application;
        this.iNoticeQuery = iNoticeQuery;
        // The mapping database is opened here, so it exists before any message can reach it.
        ibmMappingDatabase = new IDMMappingDatabase(application.getContext());
    }

    @Override
    public void clear()
    {
        ibmMappingDatabase.clear();
    }

    @Override
    public void synIBMDataToDatabase(List<IDMMappingModel> needList)
    {
        // The batch is not written here: it is sent to the handler and inserted by the
        // WHAT_IBM_INSERT case.
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
        {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = WHAT_IBM_INSERT;
        message.obj = needList;
        handler.sendMessage(message);
    }

    @Override
    public void getIBMNetConfigDatas()
    {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
        {
            return;
        }
        // One fetch per call; none of the early returns in the fetch case schedule another, so a
        // failed fetch waits for the next call.
        handler.sendEmptyMessageDelayed(WHAT_GET_IBM_NET_CONFIGDATAS, 3000);
    }

    @Override
    protected void onStart() throws Exception
    {
        super.onStart();
        // Each start schedules exactly one delayed fetch.
        getIBMNetConfigDatas();
    }

    @Override
    protected void handleMessage(Message msg) throws IOException
    {
        switch (msg.what)
        {
            case WHAT_GET_IBM_NET_CONFIGDATAS:
            {
                CallServiceParameter parameter = new CallServiceParameter();

                parameter.Content = "name=sb";
                parameter.SessionID = getSessionID();
                parameter.CultureInfo = getCulture();
                // getSessionID returns "" rather than null when the user or session is missing, so
                // this check stops the request before any network call.
                if (TextUtils.isEmpty(parameter.SessionID))
                {
                    return;
                }

                OperatingResult result = new IBMConfigService(application.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri()).getBindIBMConfig(parameter);

                if (result == null)
                {
                    return;
                }

                if (result.Result == null)
                {
                    return;
                }

                // Only a StateResult with code 0 and non-null data goes on; every other outcome
                // returns and leaves the table untouched.
                StateResult stateResult = (StateResult) result.Result;
                if (stateResult.code != 0)
                {
                    return;
                }
                if (stateResult.data == null)
                {
                    return;
                }
                List<IBMBindResult> ibmBindResultList = (List<IBMBindResult>) stateResult.data;
                List<IDMMappingModel> idmMappingModels = new ArrayList<>();
                for (IBMBindResult ibmBindResult : ibmBindResultList)
                {
                    IDMMappingModel model = new IDMMappingModel();
                    model.idm = ibmBindResult.idm;
                    model.packid = ibmBindResult.packid;
                    // Each row gets the time at which it was converted, in the DateTimeUtils
                    // default format.
                    model.time = DateTimeUtils.getInstance().setDefFormat().getCurrentTime();
                    idmMappingModels.add(model);
                }

                // Posting instead of inserting directly keeps every write in the WHAT_IBM_INSERT
                // case, which clears first.
                synIBMDataToDatabase(idmMappingModels);
            }
            break;
            case WHAT_IBM_INSERT:
            {
                // Clearing before inserting makes each batch replace all earlier rows.
                clear();
                List<IDMMappingModel> needList = (List<IDMMappingModel>) msg.obj;
                ibmMappingDatabase.insert(needList);
            }
            break;
            case WHAT_SELECT_IBM_URI:
            {
                if (iNoticeQuery == null)
                {
                    return;
                }

                String cotent = (String) msg.obj;
                // A null or empty string is answered with a null model.
                if (TextUtils.isEmpty(cotent))
                {
                    iNoticeQuery.onCallback(null);
                    return;
                }

                JSONObject jsonObject = JSON.parseObject(cotent);

                if (jsonObject.isEmpty())
                {
                    iNoticeQuery.onCallback(null);
                    return;
                }

                // A missing or empty "data" member, or one that cannot be read as a
                // CtrlIDMMessage, returns without calling back, unlike the empty cases above,
                // which send null.
                if (!jsonObject.containsKey("data"))
                {
                    return;
                }

                String data = jsonObject.getString("data");
                if (TextUtils.isEmpty(data))
                {
                    return;
                }

                CtrlIDMMessage ctrlIDMMessage = null;
                try
                {
                    // A parse failure is only printed, leaving ctrlIDMMessage null for the check
                    // below.
                    ctrlIDMMessage = JSON.parseObject(data, CtrlIDMMessage.class);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (ctrlIDMMessage == null)
                {
                    return;
                }
                // The idm is written as "0x" plus eight zero-padded uppercase hex digits; an idm
                // of 4660 gives "0x00001234".
                dianosIDM = String.format(Locale.ENGLISH, "0x%08X", ctrlIDMMessage.idm);
                dianosPackName = ctrlIDMMessage.packName;

                if (TextUtils.isEmpty(dianosPackName) || TextUtils.isEmpty(dianosIDM))
                {
                    iNoticeQuery.onCallback(null);
                    return;
                }

                // The database result for this idm and package pair is passed to the callback
                // unchanged.
                IDMMappingModel model = ibmMappingDatabase.formIBMSelectEntity(dianosIDM, dianosPackName);
                if (iNoticeQuery != null)
                {
                    iNoticeQuery.onCallback(model);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Posts the content so that the parse and database query run later in handleMessage instead of
     * in the caller.
     */
    @Override
    public void selectIBMURI(String cotent)
    {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
        {
            return;
        }

        Message message = handler.obtainMessage();
        message.what = WHAT_SELECT_IBM_URI;
        message.obj = cotent;
        handler.sendMessage(message);
    }

    //获取登录标识
    private String getSessionID()
    {
        // Walks application, environment builder, environment and user, returning "" if any of
        // them is null or the session id is empty.
        String session = "";
        if (application != null)
        {
            ApplicationEnvironmentBuilder environment = application.getEnvironmentBuilder();
            if (environment != null)
            {
                ApplicationEnvironment applicationEnvironment = environment.getEnvironment();
                if (applicationEnvironment != null)
                {
                    LoginServiceResult loginServiceResult = applicationEnvironment.getUser();
                    if (loginServiceResult != null && !TextUtils.isEmpty(loginServiceResult.SessionID))
                    {
                        session = loginServiceResult.SessionID;
                    }
                }
            }
        }

        return session;
    }

    //获取国家信息
    private String getCulture()
    {
        // Same null-safe walk down to the user profile; "" means no culture was found, and the
        // fetch still sends it.
        String culture = "";
        if (application != null)
        {
            ApplicationEnvironmentBuilder environment = application.getEnvironmentBuilder();
            if (environment != null)
            {
                ApplicationEnvironment applicationEnvironment = environment.getEnvironment();
                if (applicationEnvironment != null)
                {
                    ApplicationSettings settings = applicationEnvironment.getSettings();
                    if (settings != null)
                    {
                        UserProfile userProfile = settings.getUserProfile();
                        if (userProfile != null && !TextUtils.isEmpty(userProfile.getCulture()))
                        {
                            culture = userProfile.getCulture();
                        }
                    }
                }
            }
        }

        return culture;
    }

    /**
     * Called with the looked-up model, or with null when the content, its JSON object, or the
     * decoded idm or package name is empty.
     */
    public interface INoticeQueryIbm
    {
        void onCallback(IDMMappingModel mappingModel);
    }
}
