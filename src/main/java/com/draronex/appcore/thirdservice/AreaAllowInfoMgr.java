/*
 * Keeps a locally saved area-allow record (state, server time, usable count, serial) in the
 * settings and refreshes it from the cloud in the background. getAreaAllowInfo returns the saved
 * record at once and queues a query. query posts message 0 to the ScheduleMachine handler, and
 * handleMessage runs doQueryAreaAllowInfo on that thread, which overwrites only state and
 * serverNow. increamAllowInfoTimesIfNessecary lowers the usable count while state is false, and
 * getAllowInfoFromFile supplies defaults for every reader.
 */
package com.draronex.appcore.thirdservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult.AllowInfo;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult.RequestParams;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.PositionCacheFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceLegacy;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.lang.reflect.Method;

public class AreaAllowInfoMgr extends ScheduleMachine
{
    /**
     * Usable count given to a record when nothing valid is saved yet.
     */
    private static final int INIT_USABLE_TIMES = 20;
    public static final String TAG = "AreaAllowInfoMgr";
    
    private ApplicationEnvironment environment;
    
    public AreaAllowInfoMgr(ApplicationEnvironment environment)
    {
        super("AreaAllowInfoMgr$1");
        
        this.environment = environment;
    }
    
    private void startIfNecessary()
    {
        if(isRunning())
        {
            return;
        }
        start();
    }
    
    /**
     * Starts the schedule machine if needed; if it still offers no handler, nothing is queued. The
     * request carries the cached position text, empty when the file is missing or reads as null,
     * and the device serial, posted as message 0 after 10 ms. An exception is printed and drops
     * the request.
     */
    private void query()
    {
        this.startIfNecessary();
        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null)
        {
            return;
        }
        try
        {
            String file = PositionCacheFileManager.getLocationCacheFile(ContextHolder.getContext());
            String position = "";
            if(FileUtils.fileExists(file))
            {
                String content = FileUtils.readAllText(new File(file),"UTF-8");
                if(content != null)
                {
                    position = content;
                }
            }
            RequestParams parameter = new AreaAllowInfoServiceResult.RequestParams();
            
            String devid = DeviceCompat.getSerialNoReally(ContextHolder.getContext());
            parameter.devid = devid;
            parameter.position = position;
            Message message = handler.obtainMessage(0);
            message.obj = parameter;
            handler.sendMessageDelayed(message, 10);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    //启动异步查询，并返回本地保存的数据
    public AllowInfo getAreaAllowInfo()
    {
        // The queued query finishes later on the worker, so the record returned here is the one
        // saved before this call's response. Saving it back persists the defaults and the freshly
        // computed sno on the first call.
        AreaAllowInfoMgr.this.query();
        AllowInfo allowInfo = getAllowInfoFromFile();
        environment.getSettings().saveAreaAllowInfo(allowInfo.toString());
        return allowInfo;
    }
    
    //减少机会
    public void increamAllowInfoTimesIfNessecary()
    {
        // Only a denied record loses a use; e.g. a saved count of 20 with state false becomes 19
        // and is saved, while with state true nothing is written.
        AllowInfo allowInfo = getAllowInfoFromFile();
        if(!allowInfo.state)
        {
            allowInfo.usableTimes --;
            environment.getSettings().saveAreaAllowInfo(allowInfo.toString());
        }
    }
    
    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 :
            {
                RequestParams parameter = (RequestParams)msg.obj;
                doQueryAreaAllowInfo(parameter);
                break;
            }
            default :
                break;
        }
    }
    
    //这里只查询，没有回调
    //查询结构后会更新本地数据
    private void doQueryAreaAllowInfo(RequestParams requestParam)
    {
        // Runs on the schedule thread. A missing environment or user, a null result, a non-zero
        // ErrorCode, or a null Result or data each return without touching the saved record.
        if(environment == null || environment.getUser() == null)
        {
            return;
        }
        
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/zone_rule/ifallow";
        parameter.ServiceName = "draronex.net.zonerule";
        parameter.CheckSession = false;
        parameter.Content = requestParam.toFormString();
        parameter.SessionID = environment.getUser().SessionID;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        NetPadCloudAuthService service = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        OperatingResult<AreaAllowInfoServiceResult> result = (OperatingResult<AreaAllowInfoServiceResult>)service.queryAreaAllowInfo(parameter);
        if(result == null)
        {
            return ;
        }
        if(result.ErrorCode != 0 || result.Result == null)
        {
            return ;
        }
        if(result.Result.data == null)
        {
            return ;
        }
        // Re-reads the saved record so the locally kept usableTimes survives; only the server's
        // state and serverNow replace local values.
        AllowInfo fileData = getAllowInfoFromFile();
        //获取文件数据，只覆盖state和serverNow
        fileData.state = result.Result.data.state;//更新状态
        fileData.serverNow = result.Result.data.serverNow;//改动时间
        environment.getSettings().saveAreaAllowInfo(fileData.toString());
    }
    
    
    //从文件中获取设置的
    private AllowInfo getAllowInfoFromFile()
    {
        AllowInfo fileData = null;
        String text = environment.getSettings().getAreaAllowInfo();
        // Empty or unparsable saved text yields a new record with INIT_USABLE_TIMES uses.
        if(TextUtils.isEmpty(text))
        {
            fileData = new AllowInfo();
            fileData.usableTimes = INIT_USABLE_TIMES;
        }
        else
        {
            fileData = AllowInfo.fromJson(text);
            if(fileData != null){
                fileData.usableTimes = fileData.usableTimes;
            }
            else
            {
                fileData = new AllowInfo();
                fileData.usableTimes = INIT_USABLE_TIMES;
            }
        }
        // sno is recomputed from the device on every read, replacing any stored value.
        fileData.sno = getEcuFlashPadSno();
        fileData.state = fileData == null ? false:fileData.state;
        return fileData;
    }
    //获取基於 ecu flash 的平板硬件指纹
    private String getEcuFlashPadSno()
    {
        Context context = ContextHolder.getContext();
        String sno = null;
        String packageName = AppUtils.getPackageName(context);
        // For the ECUFLASH package the serial comes from the ro.serialno system property, read
        // through reflection on SystemProperties.get(key, default) with the legacy serial as
        // default; get is static, so the receiver passed to invoke is not used. Any reflection
        // failure falls back to the legacy serial itself.
        if("com.peldatix.ECUFLASH".equals(packageName))
        {
            try
            {
                Class<?> clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
                String getKey = "get";
                Class<?>[] typeArgs = new Class[2];
                typeArgs[0] = String.class;
                typeArgs[1] = String.class;
                Method getMethod = clazz.getMethod(getKey, typeArgs);
                String serial ="ro.serialno";
                Object[] valueArgs = new Object[2];
                valueArgs[0] = new String(serial);
                valueArgs[1] = new String(DeviceLegacy.getSerialNo(context));
                sno = (String) getMethod.invoke(clazz, valueArgs);
            }
            catch (Exception e)
            {
                sno = DeviceLegacy.getSerialNo(context);
            }
        }
        else
        {
            sno = DeviceCompat.getSerialNo(context);
        }
        return sno;
    }
}
