/*
 * Answers a request by asking a cloud service about a vehicle, with the network call made off the
 * request thread. doProcess reads a 16-bit action code and that action's arguments from the
 * request bytes, loads them into a new MainRunnable and submits it to the executor. The runnable
 * calls one of three MiscService endpoints in onWork and parses the JSON reply into a StateResult.
 * Its run() then turns the outcome into a reply body through setDavmBody and sends the shared
 * message to DAVM. The action code picks both the arguments parsed and the endpoint called, so
 * doProcess and onWork must agree on each action's argument set.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.RetryWorker;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ZooBaojunOnlineProcessor extends ZooProcessorBase{
    /**
     * Holds one request: setters fill it before it is submitted, then run() dispatches on
     * workType. onWork and the hooks after it override RetryWorker, whose work() the dispatch
     * targets call.
     */
    class MainRunnable extends RetryWorker<StateResult<String>> implements Runnable{
        /**
         * Action code from the request: 1 calls getSGWMDataByVIN, 2 calls getRefreshData, 3 calls
         * getDtcOnline, and any other value is answered as unsupported.
         */
        private int workType;
        private String vin;
        /**
         * For action 2 this holds a JSON object of extra key/value pairs built in doProcess, not a
         * plain code type.
         */
        private String codeType;

        private String sysTem;
        private DTCOnlineParam dtcOnlineParam;

        public MainRunnable(){
            super(2);
        }

        public int getWorkType() {
            return workType;
        }

        public void setWorkType(int workType) {
            this.workType = workType;
        }

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public String getCodeType() {
            return codeType;
        }

        public void setCodeType(String codeType) {
            this.codeType = codeType;
        }

        public String getSysTem() {
            return sysTem;
        }

        public void setSysTem(String sysTem) {
            this.sysTem = sysTem;
        }

        public DTCOnlineParam getDtcOnlineParam() {
            return dtcOnlineParam;
        }

        public void setDtcOnlineParam(DTCOnlineParam dtcOnlineParam) {
            this.dtcOnlineParam = dtcOnlineParam;
        }

        @Override
        public void run() {
            switch (workType){
                case 1:
                    doSGWMQueryCar();
                    break;
                case 2:
                    doRefreshDataGet();
                    break;
                case 3:
                    queryDtcOnline();
                    break;
                default:
                    notSupport();
                    break;
            }
        }

        /**
         * Builds the reply for actions 1 and 2 from the result of work().
         */
        private void doSGWMQueryCar(){
            StateResult<String> queryResult = work();
            String msg = null;
            int code;
            // A null result covers both an empty server reply and a failure. The message then
            // comes from the stored exception if there is one, the code becomes 60000 and the
            // index becomes 0xFFFC.
            if(queryResult == null){
                if(getException() != null)
                    msg = getException().getMessage();
                else
                    msg = "request server failed.";
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
                code = 60000;
            }else{
                code = queryResult.code;
                // 20000 is rewritten to 0, so the check below sends data rather than msg for it.
                // Example: code 20000 with data "X" replies code 0 and message "X".
                if(code == 20000){
                    code = 0;
                }
                msg = queryResult.data;
                if(code != 0){
                    msg = queryResult.msg;
                }
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
            }
            setDavmBody(code, msg);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
        }
        /**
         * Shares reply handling with action 1; the two endpoints differ only inside onWork, which
         * branches on workType.
         */
        private void doRefreshDataGet(){
            doSGWMQueryCar();
        }
        /**
         * Same reply path as doSGWMQueryCar, except that the server code is forwarded unchanged
         * with no 20000 mapping, so only a code of exactly 0 sends data instead of msg.
         */
        private void queryDtcOnline(){
            StateResult<String> queryResult = work();
            String msg = null;
            int code;
            if(queryResult == null){
                if(getException() != null)
                    msg = getException().getMessage();
                else
                    msg = "request server failed.";
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
                code = 60000;
            }else{
                code = queryResult.code;
                msg = queryResult.data;
                if(code != 0){
                    msg = queryResult.msg;
                }
                getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFA);
            }
            setDavmBody(code, msg);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
        }

        /**
         * Reached for any workType outside 1 to 3: the body is cleared and index 0xFFFC is sent.
         */
        private void notSupport(){
            getCurrentSharedMessage().setBody(null);
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(0xFFFC);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
        }

        /**
         * Each branch records the endpoint name on the zoo message's cloudServiceState, which
         * doProcess creates if it is missing. It then calls the endpoint and parses a non-empty
         * reply with fastjson. An empty reply, or a workType with no branch, yields null.
         */
        @Override
        protected StateResult<String> onWork() {
            if(workType == 1){
                //具体业务查询
                getCurrentZooMessage().cloudServiceState.serviceName = "getSGWMDataByVIN";
                // The arguments are spliced into the JSON text, e.g. VIN ABC and code type 1 give
                // { "VIN":"ABC", "CodeType":"1" }.
                String resp = MiscService.getSGWMDataByVIN(String.format(Locale.ENGLISH, "{ \"VIN\":\"%s\", \"CodeType\":\"%s\" }", vin, codeType));
                if(TextUtils.isEmpty(resp))
                    return null;
                return JSON.parseObject(resp, new TypeReference<StateResult<String>>(){});
            }else if(workType == 2){
                //具体业务查询
                getCurrentZooMessage().cloudServiceState.serviceName = "getRefreshData";
                // CodeType is left unquoted because codeType already holds a JSON object here,
                // e.g. {"a":"1"}, so it is sent as a nested object.
                String resp = MiscService.getRefreshData(String.format(Locale.ENGLISH, "{ \"VIN\":\"%s\", \"SysTem\":\"%s\",\"CodeType\":%s}", vin,sysTem,codeType));
                if(TextUtils.isEmpty(resp))
                    return null;
                return JSON.parseObject(resp, new TypeReference<StateResult<String>>(){});
            }else if(workType == 3){
                getCurrentZooMessage().cloudServiceState.serviceName = "getDtcOnline";
                // ecuId and dtc are sent as upper-case hex with a 0x prefix, e.g. ecuId 2016
                // becomes "0x7E0". The cast keeps the low 32 bits, so a negative value read by
                // nextInt becomes eight hex digits.
                String resp = MiscService.getDtcOnline(dtcOnlineParam.brand,  "0x" +Integer.toHexString((int) dtcOnlineParam.ecuId).toUpperCase(), "0x" +Integer.toHexString((int) dtcOnlineParam.dtc).toUpperCase(), dtcOnlineParam.lang);
                if(TextUtils.isEmpty(resp))
                    return null;
                return JSON.parseObject(resp, new TypeReference<StateResult<String>>(){});
            }
            return null;
        }

        @Override
        protected StateResult<String> onDefaultResult() {
            return null;
        }

        @Override
        protected boolean onError(Exception e) {
            return true;
        }

        @Override
        protected boolean onRetryDedicate(StateResult<String> result) {
            // True only for a null result, which onWork returns for an empty reply or an unknown
            // workType.
            return result == null;
        }
    }

    /**
     * Arguments for action 3. The request supplies them in field order: a C string, two 32-bit
     * ints, then another C string.
     */
    public static class DTCOnlineParam{
        public String brand;
        public long ecuId;
        public long dtc;
        public String lang;
    }



    private static final String TAG = "ZooBaoJun";
    @Override
    protected void doProcess(ByteUtils.Finder finder) {
        // Created up front because every onWork branch writes serviceName into it on the worker
        // thread.
        if(getCurrentZooMessage().cloudServiceState == null)
            getCurrentZooMessage().cloudServiceState = new ZooMessage.CloudServiceState();

        MainRunnable run = new MainRunnable();

        // Actions other than 1 and 2 all parse the DTC arguments, but run() only handles 3 and
        // reports the rest as unsupported.
        int action = finder.nextShort();
        run.setWorkType(action);
        if(action == 1){
            //具体业务查询
            String vin = finder.nextCString("UTF-8");
            String codeType = finder.nextCString("UTF-8");
            run.setVin(vin);
            run.setCodeType(codeType);
        }else if(action == 2){
            String vin = finder.nextCString("UTF-8");
            String sysTem = finder.nextCString("UTF-8");
            run.setVin(vin);
            run.setSysTem(sysTem);
            //获取后续参数
            int nextCount = finder.nextShort();
            String strParams = "{";
            for(int i=0;i<nextCount; i++){
                String key = finder.nextCString("UTF-8");
                String val = finder.nextCString("UTF-8");
                strParams += String.format(Locale.ENGLISH, "\"%s\":\"%s\",", key, val);
            }
            //去除strParams末尾的逗号
            if(strParams.length() > 1)
                strParams = strParams.substring(0, strParams.length() - 1);
            // With count 0 the length is still 1, so nothing is trimmed and the result is {}.
            strParams += "}";

            run.setCodeType(strParams);
        }else{
            DTCOnlineParam param = new DTCOnlineParam();
            param.brand = finder.nextCString("UTF-8");
            param.ecuId = finder.nextInt();
            param.dtc = finder.nextInt();
            param.lang = finder.nextCString("UTF-8");
            run.setDtcOnlineParam(param);
        }
        // doProcess returns at once; the reply is sent later from the executor thread.
        getExecutors().submit(run);
    }

    /**
     * Body layout: a big-endian 16-bit code, the UTF-8 message, a zero byte, the same message
     * again and a final zero, so the length is 2 + (n + 1) * 2 for n message bytes. Example: code
     * 60000 (0xEA60) with "ok" gives EA 60 6F 6B 00 6F 6B 00. Only the low 16 bits of code are
     * kept.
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
        // arrMsg is null only if UTF-8 encoding throws, and the body is then just the code and two
        // zero bytes; a null or empty message gives the same four bytes through the normal path.
        byte[] byteArrRes = new byte[2 + ((arrMsg == null ? 0 : arrMsg.length) + 1) * 2];

        int hiByte = (code & 0xFF00) >> 8;
        int loByte = code & 0xFF;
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
