/*
 * Moves a file between local storage and cloud storage depending on the request state: state 0
 * uploads through ECUDataManager and state 1 downloads through OkHttpUtil. Both read two C strings
 * and reply with code 0 when the helper returns a non-empty string, or 1 otherwise. That string is
 * carried as the message, with index 0xFFFA. In any other state nothing is set here, and the
 * shared message is sent as it stands.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.net.OkHttpUtil;

import java.io.UnsupportedEncodingException;

public class ZooDownUploadProcessor extends ZooProcessorBase {
    private final static String TAG=" ZooDownUpload";
    @Override
    protected void doProcess(ByteUtils.Finder finder) {
        if(state == 0x0){
            //上传
            String filePath = finder.nextCString("UTF-8");
            String url = finder.nextCString("UTF-8");

            Log.d(TAG,"url:"+filePath);
            Log.d(TAG,"path:"+url);

            ECUDataManager ecuDataManager=new ECUDataManager(getContext());

            //删除云诊断阿里云Url前缀"/"
            if(filePath.startsWith("/")){
                filePath=filePath.substring(1);
            }
            // The 10 is passed through to uploadFileToOSS unchanged.
            String result=ecuDataManager.uploadFileToOSS(filePath,url,10);

            Log.d(TAG,"result:"+result);

            // An empty upload result is reported as code 1 with an empty message.
            setDavmBody(TextUtils.isEmpty(result)?1:0,result);
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
        }else if(state == 0x01){
            //下载
            String url = finder.nextCString("UTF-8");
            String filePath = finder.nextCString("UTF-8");
            // A URL not starting with "http", which also matches "https", is taken as relative to
            // the configured storage base, e.g. "logs/x.zip" becomes base + "/logs/x.zip".
            if(!url.startsWith("http")){
                String cloudOSSUploadBaseUri = getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSUploadBaseUri();
                url = cloudOSSUploadBaseUri + "/" + url;
            }
            String result=OkHttpUtil.getInstance().downloadFile(url,filePath,null);
            setDavmBody(TextUtils.isEmpty(result)?1:0,result);
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
        }

        getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
    }

    /**
     * Packs the code as two big-endian bytes, then the message, a zero, the message again and a
     * zero. For example, a 4-byte message gives a 12-byte body.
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
