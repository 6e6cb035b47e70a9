/*
 * Forwards a named service call from a request to the cloud service over a logged-in session.
 * doProcess first makes sure the session is valid, logging in and polling if it is not. Only then
 * does it read the call fields and build a CallServiceParameter with the session ID and user
 * culture. It calls either the default endpoint or an alternate one chosen by service name and
 * culture. The returned string, or a temp file path holding it, is packed by setDavmBody and sent
 * with index 0xFFFA; each failure path sends code 0xFFFE with an empty message.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ZooCallServiceProcessor extends ZooProcessorBase {
    @Override
    protected void doProcess(ByteUtils.Finder contentFinder) {
        //首先判断登录是否有效
        OperatingResult<LoginServiceResult> sessionResult = getContext().getSessionManager().getCurrentSession();
        // A session counts as valid only when it is present, has ErrorCode 0 and has a non-null
        // Result.
        boolean validSession = sessionResult != null && sessionResult.ErrorCode == 0 && sessionResult.Result != null;
        if(!validSession){
            //尝试登录
            getContext().getSessionManager().login();
            // The loop checks first and stops once taskTimes passes 5, so it makes up to 7 checks
            // with 6 sleeps of 400 ms, about 2.4 s, before giving up.
            int taskTimes = 0;
            while (true) {
                sessionResult = getContext().getSessionManager().getCurrentSession();
                validSession = sessionResult != null && sessionResult.ErrorCode == 0 && sessionResult.Result != null;
                if (validSession)
                    break;
                if (taskTimes > 5)
                    break;
                MiscUtils.sleep(400);
                taskTimes++;
            }
        }

        // The request fields are not read on this path; only the 0xFFFE reply is sent.
        if(!validSession){
            //此业务需登录才可以
            setDavmBody(0xFFFE, "");
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
            return;
        }

        LoginServiceResult loginInfo = sessionResult.Result;

        String serviceName = contentFinder.nextCString("UTF-8");
        String invoke = contentFinder.nextCString("UTF-8");
        String content = contentFinder.nextCString("UTF-8");
        String contentType = contentFinder.nextCString("UTF-8");
        // As in ZooCallServiceByAppProcessor, the save flag byte is read only in state 1.
        boolean saveToFile = state == 1 && contentFinder.nextByte() == 1;

        String sessionID = loginInfo.SessionID;
        String cultureInfo = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

        //云诊断服务地址
        String cloudPadServiceUri = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        // The alternate endpoint and OnlineSCallService are used only for service names with this
        // prefix when the culture is set and does not contain "cn" in any case. For example,
        // "en-US" qualifies and "zh-CN" does not.
        boolean useOnline = !TextUtils.isEmpty(serviceName) && serviceName.startsWith("draronex.net.online_s") && !TextUtils.isEmpty(cultureInfo) && !cultureInfo.toLowerCase().contains("cn");
        if(useOnline)
            cloudPadServiceUri = "https://diag-us.example/AuthService.asmx/";
        NetPadCloudAuthService apiService = new NetPadCloudAuthService(cloudPadServiceUri);

        CallServiceParameter param = new CallServiceParameter();
        param.ServiceName = serviceName;
        param.Invoke = invoke;
        param.Content = content;
        param.ContentType = contentType;
        param.SessionID = sessionID;
        param.CultureInfo = cultureInfo;

        OperatingResult<String> result;
        if(useOnline)
            result = apiService.OnlineSCallService(param, new TypeReference<OperatingResult<String>>(){});
        else
            result = apiService.CallService(param, new TypeReference<OperatingResult<String>>(){});
        // A null or unsuccessful result starts a new login before replying 0xFFFE. The call itself
        // is not retried here, so the new session only serves later requests.
        if(result == null || (!result.isSuccess())){
            //调用业务时重新登录
            getContext().getSessionManager().login();

            setDavmBody(0xFFFE, "");
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
            return;
        }

        String strData = result.Result;
        // The data is written to temps/.CallServiceTemp under the files directory, and the path
        // replaces it only if the write succeeds.
        if(saveToFile) {
            String tempFilesDir = ContextHolder.getContext().getFilesDir().getPath();
            if(!tempFilesDir.endsWith(File.separator)){
                tempFilesDir += File.separator;
            }
            tempFilesDir += "temps" + File.separator;
            String tempFileName = tempFilesDir + ".CallServiceTemp";

            boolean writeResult = FileUtils.writeFile(tempFileName, strData, false, "UTF-8");
            if(writeResult){
                strData = tempFileName;
            }
        }
        setDavmBody(0, strData);
        getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
        getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
    }

    /**
     * Same layout as the other processors: a big-endian 16-bit code, the UTF-8 message, a zero,
     * the message again and a zero. For example, code 0xFFFE with an empty message gives FF FE 00
     * 00.
     */
    private void setDavmBody(int code, String strMsg) {
        if(TextUtils.isEmpty(strMsg)){
            strMsg="";
        }
        byte[] arrMsg = null;
        try {
            arrMsg = strMsg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        byte[] byteArrRes = new byte[2 + ((arrMsg == null ? 0 : arrMsg.length) + 1) * 2];

        int hiByte = (code & 0xFF00) >> 8;
        int loByte = (code & 0xFF);
        byteArrRes[0] = (byte) hiByte;
        byteArrRes[1] = (byte) loByte;
        if(arrMsg == null){
            byteArrRes[2] = 0;
            byteArrRes[3] = 0;
        }else {
            System.arraycopy(arrMsg, 0, byteArrRes, 2, arrMsg.length);
            byteArrRes[2 + arrMsg.length] = 0;
            System.arraycopy(arrMsg, 0, byteArrRes, 2 + arrMsg.length + 1, arrMsg.length);
            byteArrRes[2 + (2 * arrMsg.length) + 1] = 0;
        }
        getCurrentSharedMessage().setBody(byteArrRes);
    }
}
