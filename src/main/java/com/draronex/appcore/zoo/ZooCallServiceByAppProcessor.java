/*
 * Serves requests that are handled by a local service routine instead of a remote call. doProcess
 * reads the service name, invoke name, content and content type as C strings, plus a flag byte in
 * state 1. It dispatches the one recognised service name to callService4TDS810D and may store the
 * result in a temp file, replying with the file path instead. The reply is packed by setDavmBody
 * and always sent with index 0xFFFA. Results are JSON strings produced by CommonResult.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ZooCallServiceByAppProcessor extends ZooProcessorBase{
    @Override
    protected void doProcess(ByteUtils.Finder contentFinder) {
        String serviceName = contentFinder.nextCString("UTF-8");
        String invoke = contentFinder.nextCString("UTF-8");
        String content = contentFinder.nextCString("UTF-8");
        // content type is read but not used
        contentFinder.nextCString("UTF-8");
        // The && skips nextByte outside state 1, so in other states that trailing byte is not
        // consumed.
        boolean saveToFile = state == 1 && contentFinder.nextByte() == 1;

        //调用云诊断的业务
        String result = "";
        // A missing service or invoke name is answered with code 0xFFFE and an empty message. An
        // unrecognised service name leaves result empty and still replies with code 0.
        if(TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(invoke)){
            result = "";
            setDavmBody(0xFFFE, result);
        }else{
            switch (serviceName){
                case "TDS810DService":
                    result = callService4TDS810D(invoke, content);
                    break;
                default:
                    break;
            }
            //处理结果
            if (saveToFile) {
                String tempFilesDir = ContextHolder.getContext().getFilesDir().getPath();
                if (!tempFilesDir.endsWith(File.separator)) {
                    tempFilesDir += File.separator;
                }
                tempFilesDir += "temps" + File.separator;
                String tempFileName = tempFilesDir + ".CallServiceTemp";

                boolean writeResult = FileUtils.writeFile(tempFileName, result, false, "UTF-8");
                if (writeResult) {
                    result = tempFileName;
                }
            }
            setDavmBody(0, result);
        }

        getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
        getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
    }

    private void setDavmBody(int code, String strMsg) {
        if (TextUtils.isEmpty(strMsg)) {
            strMsg = "";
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

    /**
     * Only "GetCert" is handled; any other invoke returns {"code":404}. It reads and decrypts the
     * stored certificate record, parses it with fastjson and checks that it is valid. It then
     * decodes the Base64 certificate into a .P12 file beside the record and returns code 0 with
     * data holding the password and that file's path.
     */
    private String callService4TDS810D(String invoke, String content){
        if (invoke.equals("GetCert")) {
            // 获取证书
            String certRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext()) + "/.Cert";
            String certFilePath = certRoot + "/TDS810Cert";

            String certInfoContent = FileUtils.readAllText(new File(certFilePath), "UTF-8");
            certInfoContent = RemoteServiceProxy.desDecrypt(certInfoContent);
            // Code 1001 covers an empty decryption result here and a record that fails to parse or
            // is invalid below.
            if(TextUtils.isEmpty(certInfoContent)){
                return new CommonResult<String>(1001).toString();
            }
            LingPaoCertificateResult certificateInfo = JSON.parseObject(certInfoContent, LingPaoCertificateResult.class);
            if(certificateInfo == null || !certificateInfo.isCertificateValid()){
                return new CommonResult<String>(1001).toString();
            }
            try {
                byte[] data = Base64.decode(certificateInfo.cert, Base64.NO_WRAP);
                certFilePath = certRoot + "/TDS810Cert.P12";
                boolean success = FileUtils.writeFile(certFilePath, data, false);
                if(success){
                    Map<String, String> certMap = new HashMap<>();
                    certMap.put("password", certificateInfo.pass);
                    certMap.put("cert", certFilePath);
                    return new CommonResult<Map>(0, certMap).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 1002 is returned when the file write reports failure or the decode or write
            // throws.
            return new CommonResult<String>(1002).toString();
        }

        return new CommonResult<String>(404).toString();
    }

    /**
     * Reply envelope serialised by fastjson from its public fields. fastjson omits null fields by
     * default, so new CommonResult<String>(1001) becomes {"code":1001}.
     */
    private static class CommonResult<T>{
        public int code;
        public T data;

        public CommonResult(int code){
            this.code = code;
        }

        public CommonResult(int code, T data){
            this.code = code;
            this.data = data;
        }

        @Override
        public String toString(){
            return JSON.toJSONString(this);
        }
    }
}
