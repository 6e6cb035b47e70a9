/*
 * Handles platform-control requests from the diagnostic engine. onProcess reads a command byte and
 * a type byte from the shared message body, then dispatches to network switching, log control,
 * report-data collection, file copying, VCI channel switching, front-end notifications,
 * dynamic-call handle registration or asset copying. Most commands answer by rewriting the message
 * body or header fields, and the message is then sent back to DAVM at the end of onProcess.
 * Commands 4 and 5 instead unlock the context with a result code and return without that send. The
 * finder field carries the read position from onProcess into changeNetwork and the IP setters, and
 * operatingRecord, captured by command 2, is reused as the diagnosis path in the report built by
 * command 7.
 */
package com.draronex.appcore.diagnosis;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.draronex.DraronexManager;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.appcore.diagnosis.message.CtrlMessage;
import com.draronex.appcore.diagnosis.message.CtrlPinMessage;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ProGuard;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PtCtrlProcessor extends DiagnosisProcessor{

    private static final String TAG = "PtCtrlProcessor";

    /**
     * Diagnosis path captured by command 2 and copied into the report log by command 7; it stays
     * empty until command 2 has run on this instance and then keeps its last value across
     * messages.
     */
    private String operatingRecord = "";
    /**
     * Reader over the current message body; it is created at the start of onProcess and cleared
     * after the reply is sent, while commands 4 and 5 return before clearing it. changeNetwork
     * hands this field to the IP setters, so they continue reading right after the command and
     * type bytes.
     */
    ByteUtils.Finder finder = null;
    protected PtCtrlProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onEnter(int preProcessorType) {

    }

    @Override
    protected void onExit(int nextProcessorType) {

    }

    /**
     * This processor takes no user input: every key returns false.
     */
    @Override
    protected boolean onUserInput(UserInput input) {
        return false;
    }

    @Override
    protected void onProcess(DAVMServiceClient service, SharedMessage sharedMessage, DAVMNotification notification) {
        // A fresh reader starts at the body index each time, so no read position carries over from
        // a previous message.
        finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(),sharedMessage.getBodyIndex());
        try {
            byte cmd = finder.nextByte();
            byte type = finder.nextByte();

            switch (cmd) {
                case 0:
                    // The byte type is passed as an int, so a value above 0x7F arrives negative
                    // (0x80 becomes -128) and falls to changeNetwork's default branch.
                    changeNetwork(sharedMessage, type);
                    break;
                case 1:
                    if (type== 0) {
                        Log.e(TAG,"---------->stopLog");
                        getContext().stopLog();
                    } else {
                        Log.e(TAG,"---------->startLogTraceIfNecessary");
                        getContext().startLogTraceIfNecessary();
                    }
                    break;
                case 2:
                    if (type == 0) {
                        // Moves the reader onto the argument array before reading its fields, as
                        // the other commands with arguments also do.
                        finder.nextArray();
                        long systemId = finder.nextInt();
                        final String _operatingRecord = finder.nextCString("UTF-8");
                        // Kept so that a later command 7 can record which path produced the
                        // report.
                        this.operatingRecord = _operatingRecord;
                        getContext().getReportManager().getReportDataCollector()
                                .collectVehicleSystemId(systemId);
                        getContext().getReportManager().getReportDataCollector()
                                .collectDiagnosisPath(_operatingRecord);
                    }
                    break;
                case 3:
                    if (type == 0) {
                        finder.nextArray();
                        int returnCode = 0;
                        String srcPath = finder.nextCString("utf-8");
                        File file = new File(srcPath);
                        String targetPath = "";
                        // Only an existing source is copied into the app's private files directory
                        // under its own file name, e.g. /sdcard/x/log.txt becomes log.txt inside
                        // getFilesDir().
                        if (file.exists()) {
                            targetPath = ContextHolder.getContext().getFilesDir() + File.separator + file.getName();
                            try{
                                Log.d(TAG, "copy file: " + srcPath);
                                // The copy itself runs inside this log statement, so removing the
                                // log line would also remove the copy.
                                Log.d(TAG, "copy file finish: " + targetPath + ", result: " + ProGuard.fixPro(srcPath, targetPath));
                            }catch(Exception e){
                                Log.e(TAG, "copy file error: " + e.getMessage());
                            }
                            // Success is judged by the target now existing, not by the copy call's
                            // return value.
                            if(!TextUtils.isEmpty(targetPath) && new File(targetPath).exists()){
                                returnCode = 1;
                            }
                        } else {
                            returnCode = 0;
                        }

                        // When the source existed, the reply carries the private target path even
                        // if the copy failed; otherwise the original path is echoed back.
                        if(!TextUtils.isEmpty((targetPath))){
                            srcPath = targetPath;
                        }
                        // The path is written twice, each copy followed by a zero byte
                        byte[] arr = srcPath.getBytes("UTF-8");
                        // For a path of n bytes the layout is: copy at 0..n-1, zero at n, copy at
                        // n+1..2n, zero at 2n+1. For example, "a/b" gives 8 bytes: a / b 0 a / b
                        // 0.
                        byte[] body = new byte[arr == null ? 0 : (arr.length + 1) * 2];
                        System.arraycopy(arr, 0, body, 0, arr.length);
                        body[arr.length + 1] = 0;
                        System.arraycopy(arr, 0, body, arr.length + 1, arr.length);
                        body[arr.length * 2 + 1] = 0;
                        // Replaces the request body with the reply that is sent at the end of
                        // onProcess.
                        sharedMessage.setBody(body);
                        // 1-成功, 0-失败
                        sharedMessage.getHeader().getFixedHeader().setSelectedIndex(returnCode);
                    }
                    break;
                case 4:
                    // Defaults to failure, so an unknown type or a thrown exception unlocks with
                    // 0.
                    boolean ret = false;
                    try {
                    switch (type) {
                        case 0:
                            Log.d(TAG, "change channel to bluetooth....");
                            ret = getContext().getExtraService().switchVCI(false);
                            break;
                        case 1:
                            Log.d(TAG, "change channel to tty....");
                            ret = getContext().getExtraService().switchVCI(true);
                            break;
                        case 2:
                            ret = getContext().getExtraService().vciConnect();
                            break;
                        default:
                            break;
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reports the result by unlocking the waiting context with 1 or 0 instead of
                    // replying through the shared message; the return below skips the final send
                    // and leaves finder set.
                    getContext().unlock(ret ? 1 : 0);
                    Log.d(TAG, "PT_CTRL unlock on thread:" + Thread.currentThread().getId());
                    return;
                case 6:
                    finder.nextArray();
                    CtrlIDMMessage idmMessage = new CtrlIDMMessage();
                    idmMessage.packName = finder.nextCString("utf-8");
                    idmMessage.idm = finder.nextInt();
                    CtrlMessage ctrlMessage = new CtrlMessage();
                    // msgType echoes the command byte, which is 6 here; command 5 sends the same
                    // wrapper with 5.
                    ctrlMessage.msgType = cmd;
                    ctrlMessage.data = idmMessage;
                    getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(ctrlMessage));
                    // The shared message itself is left unchanged and still goes back to DAVM
                    // after the switch.
                    getContext().getGlobalDiagnosticMessage().setCode(40);
                    getContext().postDiagnosticMessageToFrontEnd();
                    break;
                case 5:
                    CtrlMessage pinCtrlMessage = new CtrlMessage();
                    CtrlPinMessage pinMessage= new CtrlPinMessage();
                    // Any nonzero type shows the button; 0 hides it.
                    pinMessage.showBtn = type == 0 ? false: true;
                    pinCtrlMessage.msgType = cmd;
                    pinCtrlMessage.data = pinMessage;
                    getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(pinCtrlMessage));
                    getContext().getGlobalDiagnosticMessage().setCode(25);
                    getContext().postDiagnosticMessageToFrontEnd();
                    // Like command 4, this answers by unlocking with a fixed code and returns
                    // without sending the shared message back.
                    getContext().unlock( 65529);
                    return;
                case 7:
                    finder.nextArray();
                    // On TDS900 devices only the raw VIN goes to the front end, under code 109;
                    // other devices get a full report log under code 41.
                    if (DeviceUtil.isTDS900()) {
                        String vin = finder.nextCString("utf-8");
                        getContext().getGlobalDiagnosticMessage().setBody(vin);
                        getContext().getGlobalDiagnosticMessage()
                                .setCode(109);
                        getContext().postDiagnosticMessageToFrontEnd();
                        break;
                    }

                    String vin = finder.nextCString("utf-8");
                    DiagnosisLog reportLog = new DiagnosisLog();
                    // Empty if command 2 has not run on this processor.
                    reportLog.diag_path = operatingRecord;
                    reportLog.time = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    reportLog.vin = vin;
                    // A new random id is made for each report, so repeating the command produces
                    // distinct reports.
                    reportLog.rep_guid = UUID.randomUUID().toString();
                    reportLog.model = DeviceCompat.getModel(ContextHolder.getContext());
                    reportLog.state = "NORMAL";
                    reportLog.category = "ImmoKey" ;
                    reportLog.remarks = "反犯罪操作记录说明";
                    reportLog.app_ver = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getAppVersion();
                    reportLog.ui_ver = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getUiVersionName();
                    reportLog.sno = DeviceCompat.getSerialNo(ContextHolder.getContext());
                    reportLog.pack_id = getContext().getCurrentPackage().getApplicationId();
                    getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(reportLog));
                    getContext().getGlobalDiagnosticMessage().setCode(41);
                    getContext().postDiagnosticMessageToFrontEnd();
                    break;
                case 8:
                    finder.nextArray();
                    // Masking makes the length unsigned, so 0xFF means 255 bytes rather than -1,
                    // and the array size stays between 0 and 255.
                    int len = finder.nextByte() & 0xff;
                    Log.d(TAG, "ptctrl:len="+len);
                    byte[] data = new byte[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = finder.nextByte();
                        Log.d(TAG, "ptctrl:"+String.format(Locale.ENGLISH,"%02X ", data[i] & 0xFF));
                    }
                    // The handle bytes are passed on as read; the reply body is unchanged.
                    MyExport.SaveDynamicCallHandle(data);
                    break;
                case 9:
                    finder.nextArray();
                    // Same length-prefixed layout as command 8, but the handle is removed instead
                    // of saved.
                    int delLen = finder.nextByte() & 0xff;
                    Log.d(TAG, "delete,ptctrl:len="+delLen);
                    byte[] delData = new byte[delLen];
                    for (int i = 0; i < delLen; i++) {
                        delData[i] = finder.nextByte();
                        Log.d(TAG, "delete,ptctrl:"+String.format(Locale.ENGLISH,"%02X ", delData[i] & 0xFF));
                    }
                    MyExport.DeleteDynamicCallHandle(delData);
                    break;
                case 13:

                    if (type == 0) {
                        finder.nextArray();
                        // These use the reader overload without a charset, unlike the UTF-8 reads
                        // elsewhere.
                        String srcPath = finder.nextCString();
                        String targetPath = finder.nextCString();
                        int returncode = 0;
                        if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(targetPath)) {
                            // Removes any old target first, so a failed copy leaves no stale file
                            // behind.
                            FileUtils.deleteFile(targetPath);

                            String retPath = "";
                            if (srcPath.startsWith("assets/")) {
                                // Splits the target at its last separator: /data/x/f.bin gives
                                // directory /data/x and name f.bin. The asset path drops its
                                // assets/ prefix, so assets/a/f.bin is looked up as a/f.bin.
                                String toDir = targetPath.substring(0, targetPath.lastIndexOf(File.separator));
                                String fileName = targetPath.substring(targetPath.lastIndexOf(File.separator) + 1);
                                retPath = FileUtils.copyAssetsFile(getContext().getContext().getAssets(), srcPath.replace("assets/", ""), toDir, fileName);
                            } else {
                                retPath = FileUtils.copyFile(srcPath, targetPath);
                            }
                            // A non-empty returned path counts as success.
                            if (!TextUtils.isEmpty(retPath)) {
                                Log.i(TAG, "-----Copy assets file completed, path: " + retPath);
                                returncode = 0xFFFA;
                            }
                        }

                        // The reply carries no body; the result is only in the selected index,
                        // 0xFFFA on success and 0 otherwise.
                        sharedMessage.setBody(null);
                        sharedMessage.getHeader().getFixedHeader().setSelectedIndex(returncode);
                    }
                    break;
                default:
                    break;


            }



        } catch (Exception e) {
            // Errors are only printed; the message still goes back to DAVM below, possibly with
            // part of a reply already written.
            e.printStackTrace();
        }
        //发送
        finder = null;

        // Reached by every path that did not return early, replying with the message as modified
        // above.
        sendSharedMessageToDAVM(sharedMessage);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient service, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        // onProcess never uses the service or notification, so the dummy path runs the same
        // parsing with nulls.
        onProcess(null,sharedMessage,null);
    }

    /**
     * Every branch that builds an intent ends in a single broadcast of the interface-change
     * action, except type 4, which switches to the DHCP action. Types 5 and 6 read address
     * arguments through the finder field; with finder null they only set the failure flag.
     */
    public void changeNetwork(SharedMessage message, int type) {
        Intent intent = new Intent();
        intent.setAction("com.draronex.action.IFACECHANGE");
        Log.i(TAG, "type: " + type);
        switch (type) {
            case 0:
                intent.putExtra("to", "wifi");
                break;
            case 1:
                // Below API 29, Wi-Fi is toggled directly through WifiManager and no broadcast is
                // sent. From API 29 setWifiEnabled is deprecated for apps, so the request is
                // broadcast instead.
                if (Build.VERSION.SDK_INT < 29) {
                    ((WifiManager) ContextHolder.getContext().getApplicationContext().getSystemService("wifi")).setWifiEnabled(false);
                    return;
                }
                intent.putExtra("to", "TurnoffWifi");
                break;
            case 2:
                intent.putExtra("to", "TurnonEth0");
                break;
            case 3:
                if (Build.VERSION.SDK_INT < 29) {
                    ((WifiManager) ContextHolder.getContext().getApplicationContext().getSystemService("wifi")).setWifiEnabled(true);
                    return;
                }
                intent.putExtra("to", "TurnonWifi");
                break;
            case 4:
                Log.i(TAG, "changeNetwork: " + type);
                // Replaces the action set above, so this broadcast goes to the DHCP action rather
                // than the interface-change one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.draronex.net.dhcp");
                intent.putExtra("dhcp", "dchp");
                break;

            case 5:
                setIPAddress(message, finder);
                return;
            case 6:
                setDoIPAddress(message, finder);
                return;
            default:
                // Unknown types, including negative ones from bytes above 0x7F, send nothing.
                return;
        }

        ContextHolder.getContext().sendBroadcast(intent);


    }

    /**
     * Reads five 32-bit values after the array marker (address, gateway, mask and two DNS
     * servers), turns each into dotted form and hands them to the vendor system service. The
     * outcome goes into the header flag, 1 if the call returned and 0 if it threw, and onProcess
     * then sends that flag back.
     */
    private void setIPAddress(SharedMessage message, ByteUtils.Finder finder) {
        if (message == null || finder == null) {
           message.getHeader().getFixedHeader().setFlag(0);
            return;
        }

        finder.nextArray();
        long ipValue = finder.nextInt();
        long gatewayValue = finder.nextInt();
        long netMaskValue = finder.nextInt();
        long dns1Value = finder.nextInt();
        long dns2Value = finder.nextInt();

        String ipAddr = MiscUtils.longToIP(ipValue);
        String gatewayAddr = MiscUtils.longToIP(gatewayValue);
        String netMaskAddr = MiscUtils.longToIP(netMaskValue);
        String dns1Addr = MiscUtils.longToIP(dns1Value);
        String dns2Addr = MiscUtils.longToIP(dns2Value);

        Log.i("DOIP5", ">>>ip: " + ipAddr);
        Log.i("DOIP5", ">>>gateWay: " + gatewayAddr);
        Log.i("DOIP5", ">>>netMask: " + netMaskAddr);
        Log.i("DOIP5", ">>>dns1: " + dns1Addr);
        Log.i("DOIP5", ">>>dns2: " + dns2Addr);


        try{
            // The cast and the call both sit inside the try, so a missing service or a rejected
            // setting only clears the flag.
            DraronexManager draronexManager =  ((DraronexManager)ContextHolder.getContext().getSystemService("draronex_service"));
            draronexManager.setIPaddress(ipAddr, gatewayAddr, netMaskAddr, dns1Addr, dns2Addr);
            message.getHeader().getFixedHeader().setFlag(1);
        }
        catch (Exception e){
            e.printStackTrace();
            message.getHeader().getFixedHeader().setFlag(0);
        }
    }
    /**
     * Same pattern as setIPAddress, but the DoIP settings arrive as four UTF-8 strings (address,
     * gateway, range start, range end) and go to setDoIPaddress unconverted.
     */
    private void setDoIPAddress(SharedMessage message, ByteUtils.Finder finder) {
        if (message == null || finder == null) {
            message.getHeader().getFixedHeader().setFlag(0);
            return;
        }

        finder.nextArray();
        String ipAddr = finder.nextCString("UTF-8");
        String gatewayAddr = finder.nextCString("UTF-8");
        String ipStartAddr = finder.nextCString("UTF-8");
        String ipEndAddr = finder.nextCString("UTF-8");
        Log.i("DOIP6", ">>>ip: " + ipAddr);
        Log.i("DOIP6", ">>>gateWay: " + gatewayAddr);
        Log.i("DOIP6", ">>>ipStart: " + ipStartAddr);
        Log.i("DOIP6", ">>>ipEnd: " + ipEndAddr);


        try{
            DraronexManager draronexManager =  ((DraronexManager)ContextHolder.getContext().getSystemService("draronex_service"));
            draronexManager.setDoIPaddress(ipAddr, gatewayAddr, ipStartAddr, ipEndAddr);
            message.getHeader().getFixedHeader().setFlag(1);
        }
        catch (Exception e){
            e.printStackTrace();
            message.getHeader().getFixedHeader().setFlag(0);
        }
    }
}
