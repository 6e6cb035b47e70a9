/*
 * Decodes diagnostic messages that arrive from the DAVM service and either answers them or turns
 * their payloads into report and front-end data, choosing the path by the header flag. onProcess
 * stores each incoming message in lastSharedMessage, and onUserInput later edits that same
 * message's selected index and sends it back. The feedback methods fill a message body with
 * results cached on the processor context, then clear the cache. The parsers read zero-terminated
 * UTF-8 strings and short counts in a fixed order, with a ByteUtils.Finder cursor that moves
 * forward only. Report data goes to the report manager, and display data is posted to the front
 * end as JSON.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DtcDatastreamAllBean;
import com.draronex.appcore.diagnosis.message.VehicleTroubleCode;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Diagnosis stage for one pt type; it answers feedback requests, collects report fragments and
 * forwards scan data to the front end.
 */
public class PtVehicleProcessor extends DiagnosisProcessor {

    /**
     * Most recent message seen by onProcess; onUserInput edits and resends it, so it is reset on
     * stage entry and exit to stop a later stage from replaying an old message.
     */
    private SharedMessage lastSharedMessage;

    protected PtVehicleProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int previousStage) {
        // Starts each stage visit with no stored message; onUserInput needs an onProcess call
        // before it can resend anything.
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int targetStage) {
        lastSharedMessage = null;
    }

    /**
     * Dispatches on the header flag. Flags 0, 1 and 5, any other flag, and flag 3 outside
     * auto-scan mode end by sending the message back to DAVM. Flag 4, and flag 3 in auto-scan
     * mode, return early instead; the auto-scan case is still answered, through onUserInput.
     */
    @Override
    protected void onProcess(DAVMServiceClient serviceClient, SharedMessage message, DAVMNotification type) {
        // Stored before any branch so that onUserInput, including the call made for flag 3 below,
        // resends this exact message.
        lastSharedMessage = message;
        int flag = message.getHeader().getFixedHeader().getFlag();

        // For flag 0 the header state picks which cached result is written into the message body
        // before it is sent back: 0 for trouble codes, 1 for data stream items, 2 for ECU info, 3
        // for the freeze code. Any other state sends the message back unchanged.
        if(flag==0){
            int subFlag = message.getHeader().getFixedHeader().getState();
            // The culture is passed to every feedback method, but none of the four reads it in the
            // code shown here.
            String culture = getContext().getApplicationSettings().getUserProfile().getCulture();
            if(subFlag==0){
                feedbackDTC(message, culture);
            }else if(subFlag==1){
                feedbackCDS(message, culture);
            }else if(subFlag==2){
                feedbackECU(message, culture);
            }else if(subFlag==3){
                feedbackFrozen(message, culture);
            }
        }
        else if(flag==1){
            // The payload is saved as a report fragment first, so the vehicle model and year taken
            // from the VIN lookup are added to the same collector afterwards.
            saveReportDataSegment(message);
            fillAutoScanVehicleInformation();
        }
        else if(flag==3){
            // In auto-scan mode the segment is saved and the scan is then driven forward by
            // simulated input key 1. That input sets selected index 1 on this message and sends
            // it, which is why the method returns here and does not send a second time.
            if (this.getContext().getCurrentRunMode() == ProcessorContext.RUN_MODE_AUTO_SCAN) {
                this.saveReportDataSegment(message);

                fillAutoScanVehicleInformation();

                DiagnosisProcessor.UserInput forceScan = new DiagnosisProcessor.UserInput(1, null);
                // The pt type is copied from this processor so that onUserInput's type check
                // accepts the input.
                forceScan.setPtType(getPtType());
                onUserInput(forceScan);
                return;
            }
        }
        else if(4 == flag){
            // The data stream payload only goes to the front end; this branch returns, so nothing
            // is sent back to DAVM.
            parseDataStreamTDS860(message);
            return;
        }else if(5 == flag){
            // Auto-scan result layout: VIN, model, mileage as an int, vehicle name, diagnostic
            // path, year, then a short module count. Each module holds a name, a short code count
            // and, per code, the code, its text and its status. The read order must match this
            // layout exactly, because the Finder reads forward only.
            ByteUtils.Finder finder = new ByteUtils.Finder();
            finder.setSource(message.getBody(), message.getBodyIndex());
            String vin;
            String vehicleModel;
            String vehicleName;
            String diagPath;
            String vehicleYear;
            long mileage;
            int count;
            vin = finder.nextCString("UTF-8");
            vehicleModel = finder.nextCString("UTF-8");
            mileage = finder.nextInt();
            vehicleName = finder.nextCString("UTF-8");
            diagPath = finder.nextCString("UTF-8");
            vehicleYear = finder.nextCString("UTF-8");
            // An empty path in the payload is replaced with the menu path currently kept by the
            // data stream screen.
            if (TextUtils.isEmpty(diagPath))
                diagPath = DataStreamActivityRpc.getMenuPath();
            ReportTempData data = new ReportTempData();
            data.setVin(vin);
            data.setVehicleModel(vehicleModel);
            // The mileage is narrowed to int before it becomes a float, so a value read as 123456
            // is stored as 123456.0.
            data.setMileage((float)(int)mileage);
            data.setVehicleName(vehicleName);
            data.setDiagPath(diagPath);
            data.setReportType(1);
            data.setVehicleYear(vehicleYear);
            // Any failure while getting the current package text leaves an empty report name, so
            // the report is still built and saved.
            try {
                data.setReportName(getContext().getCurrentPackage().getText());
            }catch (Exception e){
                data.setReportName("");
            }
            count = finder.nextShort();
            // Fixed-size arrays are filled in payload order; each slot is created before its
            // fields are set.
            AutoScanModule[] modules = new AutoScanModule[count];
            for (int i = 0; i < count; i++) {
                modules[i] = new AutoScanModule();
                String name = finder.nextCString("UTF-8");
                modules[i].ModuleName = name;
                int dtcCount = finder.nextShort();
                modules[i].TroubleCode = new VehicleTroubleCode[dtcCount];
                for (int j = 0; j < dtcCount; j++) {
                    String code = finder.nextCString("UTF-8");
                    String text = finder.nextCString("UTF-8");
                    String stat = finder.nextCString("UTF-8");
                    modules[i].TroubleCode[j] = new VehicleTroubleCode();
                    modules[i].TroubleCode[j].Code = code;
                    modules[i].TroubleCode[j].Text = text;
                    modules[i].TroubleCode[j].Stat = stat;
                }
            }
            data.setScanModules(modules);
            // The collector builds a report model from the parsed data and it is stored as
            // temporary data. The auto-scan temp record is then read back from the report manager
            // and posted to the front end as JSON with code 110.
            DiagnosticReportModel reportModel = getContext().getReportManager().getReportDataCollector().createAutoScanReport(data);
            getContext().getReportManager().saveReportTempData(reportModel);

            final ReportDetailRecord reportDetailRecord = getContext().getReportManager().getAutoScanTempData();
            getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(reportDetailRecord));
            getContext().getGlobalDiagnosticMessage().setCode(110);
            getContext().postDiagnosticMessageToFrontEnd();
        }
        // Sends the message back to DAVM, with any body the branches above have replaced.
        sendSharedMessageToDAVM(message);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyServiceClient, SharedMessage message, DummyDAVMNotification type) {
        // onProcess does not read the service client or the notification type in the code shown,
        // so the dummy path passes nulls and runs the same logic.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput userInput) {
        // Input is accepted only when it targets this processor's pt type or carries the pt type
        // 101, which this check accepts whatever the processor's own type is.
        if (getPtType() != userInput.getPtType() && userInput.getPtType() != 101) {
            return false;
        }
        // Keys 1 and 65532 are handled the same way: the key becomes the selected index on the
        // stored message and the message is sent back to DAVM. Every other key returns false.
        if (userInput.getKey() == 1) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
            sendSharedMessageToDAVM(lastSharedMessage);
            return true;
        }
        if (userInput.getKey() == 65532) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
            sendSharedMessageToDAVM(lastSharedMessage);
            return true;
        }

        return false;
    }

    private void parseDataStreamTDS860(SharedMessage message) {
        DtcDatastreamAllBean bean = new DtcDatastreamAllBean();
        bean.title = message.getHeader().getTitle();
        int W_flag = message.getHeader().getFixedHeader().getFlag();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        bean.vin = finder.nextCString("UTF-8");
        // This method is called only from the flag 4 branch, so the model name is always read on
        // that path.
        if (W_flag > 2)
            bean.modelName = finder.nextCString("UTF-8");
        // The int mileage is turned into text; a read of 5000 becomes "5000".
        bean.mileage = finder.nextInt() + "";
        bean.vehicleName = finder.nextCString("UTF-8");
        bean.diagPath = finder.nextCString("UTF-8");

        bean.serialNum = this.getContext().getApplicationSettings().getUserProfile().getSerialNo();
        // The number of modules comes from the header item count and not from the body. When it is
        // 0, moduleData stays null and the loop reads nothing.
        int count = message.getHeader().getFixedHeader().getItemCount();
        if (count > 0) {
            bean.moduleData = new DtcDatastreamAllBean.ModuleData[count];
        }
        for (int i = 0; i < count; i++) {
            bean.moduleData[i] = new DtcDatastreamAllBean.ModuleData();
            bean.moduleData[i].name = finder.nextCString("UTF-8");
            // Masking treats each count as an unsigned 16-bit value, so a count of 40000 is not
            // read as negative.
            int ECUInfoSize = finder.nextShort() & 0xFFFF;
            if (ECUInfoSize > 0) {
                bean.moduleData[i].ecu = new DtcDatastreamAllBean.ECUInfo[ECUInfoSize];
            }
            for (int j = 0; j < ECUInfoSize; j++) {
                bean.moduleData[i].ecu[j] = new DtcDatastreamAllBean.ECUInfo();
                bean.moduleData[i].ecu[j].name = finder.nextCString("UTF-8");
                bean.moduleData[i].ecu[j].value = finder.nextCString("UTF-8");
            }

            int TroubleCodeSize = finder.nextShort() & 0xFFFF;
            if (TroubleCodeSize > 0) {
                bean.moduleData[i].troubleCode = new DtcDatastreamAllBean.TroubleCode[TroubleCodeSize];
            }
            for (int j = 0; j < TroubleCodeSize; j++) {
                bean.moduleData[i].troubleCode[j] = new DtcDatastreamAllBean.TroubleCode();
                bean.moduleData[i].troubleCode[j].code = finder.nextCString("UTF-8");
                bean.moduleData[i].troubleCode[j].text = finder.nextCString("UTF-8");
                bean.moduleData[i].troubleCode[j].state = finder.nextCString("UTF-8");
            }

            int DataStreamSize = finder.nextShort() & 0xFFFF;
            if (DataStreamSize > 0) {
                bean.moduleData[i].dataStream = new DtcDatastreamAllBean.DataStream[DataStreamSize];
            }
            for (int j = 0; j < DataStreamSize; j++) {
                bean.moduleData[i].dataStream[j] = new DtcDatastreamAllBean.DataStream();
                String name = finder.nextCString("UTF-8");
                String text = finder.nextCString("UTF-8");
                String unit = finder.nextCString("UTF-8");
                String max = finder.nextCString("UTF-8");
                String min = finder.nextCString("UTF-8");
                // The display text adds the range after a bar. For example, text "12.5" with min
                // "0" and max "20" becomes "12.5|[0,20]", and with only max "20" it becomes
                // "12.5|20". With empty text the range alone is used, for example "[0,20]". With
                // everything empty the text stays as read.
                if (!TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                        text = String.format(Locale.ENGLISH, "%s|[%s,%s]", text, min, max);
                    } else {
                        if (!TextUtils.isEmpty(min)) {
                            text = String.format(Locale.ENGLISH, "%s|%s", text, min);
                        } else if (!TextUtils.isEmpty(max)) {
                            text = String.format(Locale.ENGLISH, "%s|%s", text, max);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                        text = String.format(Locale.ENGLISH, "[%s,%s]", min, max);
                    } else {
                        if (!TextUtils.isEmpty(min)) {
                            text = String.format(Locale.ENGLISH, "%s", min);
                        } else if (!TextUtils.isEmpty(max)) {
                            text = String.format(Locale.ENGLISH, "%s", max);
                        }
                    }
                }
                bean.moduleData[i].dataStream[j].name = name;
                bean.moduleData[i].dataStream[j].text = text;
                bean.moduleData[i].dataStream[j].unit = unit;
                // The raw max and min are kept next to the combined text, so the front end gets
                // both forms.
                bean.moduleData[i].dataStream[j].max = max;
                bean.moduleData[i].dataStream[j].min = min;
            }
        }

        // A freeze section is read only when the next string is exactly "@Freeze". It then has one
        // entry per module, using the header count again.
        String nameFreeze = finder.nextCString("UTF-8");
        if ("@Freeze".equals(nameFreeze)) {
            if (count > 0) {
                bean.freezonData = new DtcDatastreamAllBean.FreezonData[count];
            }
            for (int i = 0; i < count; i++) {
                bean.freezonData[i] = new DtcDatastreamAllBean.FreezonData();

                // Any nonzero flag byte sets isNoTrouble to true.
                bean.freezonData[i].isNoTrouble = finder.nextByte()==0?false:true;

                int FreezonSize = finder.nextShort() & 0xFFFF;
                if (FreezonSize > 0) {
                    bean.freezonData[i].freezon = new DtcDatastreamAllBean.Freezon[FreezonSize];
                }
                for (int j = 0; j < FreezonSize; j++) {
                    bean.freezonData[i].freezon[j] = new DtcDatastreamAllBean.Freezon();
                    bean.freezonData[i].freezon[j].code = finder.nextCString("UTF-8");

                    // Each frozen DTC code carries its own list of name, value and unit triples,
                    // with a masked short count in front.
                    int FreezonStreamSize = finder.nextShort() & 0xFFFF;
                    if (FreezonStreamSize > 0) {
                        bean.freezonData[i].freezon[j].dataStream = new DtcDatastreamAllBean.FrozenDataStream[FreezonStreamSize];
                    }
                    for (int k = 0; k < FreezonStreamSize; k++) {
                        bean.freezonData[i].freezon[j].dataStream[k] = new DtcDatastreamAllBean.FrozenDataStream();
                        bean.freezonData[i].freezon[j].dataStream[k].name = finder.nextCString("UTF-8");
                        bean.freezonData[i].freezon[j].dataStream[k].value = finder.nextCString("UTF-8");
                        bean.freezonData[i].freezon[j].dataStream[k].unit = finder.nextCString("UTF-8");
                    }
                }
            }
        }

        // The bean is converted to the combined DTC and CDS shape before JSON encoding, and the
        // global diagnostic message is reused for the post.
        this.getContext().getGlobalDiagnosticMessage().setBody(DtcDatastreamAllBean.DtcCdsAllBean.covertTo(bean).toJson());
        this.getContext().getGlobalDiagnosticMessage().setCode(101);
        this.getContext().postDiagnosticMessageToFrontEnd();
    }

    /**
     * Writes the cached trouble codes into the message body as name, text and state strings, each
     * followed by a zero byte, in item order. The header item count is set to match. A null cache,
     * or null items, gives a count of 0 and leaves the body as it was.
     */
    private void feedbackDTC(SharedMessage message, String culture){
        int dtcCount = 0;
        if ((getContext().getLastDTCMessage() == null) || (getContext().getLastDTCMessage().items == null))
            dtcCount = 0;
        else
            dtcCount = getContext().getLastDTCMessage().items.length;
        message.getHeader().getFixedHeader().setItemCount(dtcCount);
        byte[] byte_dtcName;
        byte[] byte_desc;
        byte[] byte_state;
        List<byte[]> list = new ArrayList<byte[]>();
        int bodyLen = 0;
        byte[] buff;
        try {
            for (int i = 0; i < dtcCount; i++) {
                // Null fields are encoded as empty strings, so each field still takes exactly its
                // terminating zero.
                String _name = (getContext().getLastDTCMessage().items[i].name == null) ? "" : getContext().getLastDTCMessage().items[i].name ;
                byte_dtcName = _name.getBytes("UTF-8");
                String _text = (getContext().getLastDTCMessage().items[i].text == null) ? "" : getContext().getLastDTCMessage().items[i].text ;
                byte_desc = _text.getBytes("UTF-8");
                String _state = (getContext().getLastDTCMessage().items[i].state == null) ? "" : getContext().getLastDTCMessage().items[i].state ;
                byte_state = _state.getBytes("UTF-8");
                // Bytes needed for one item. For name "P0101" (5 bytes), text "ab" (2 bytes) and
                // empty state, this is 5+1+2+1+0+1 = 10.
                int len = byte_dtcName.length + 1 + byte_desc.length + 1 + byte_state.length + 1;
                bodyLen += len;
                buff = new byte[len];
                int pos = 0;
                if(byte_dtcName.length > 0){
                    System.arraycopy(byte_dtcName, 0, buff, 0+pos, byte_dtcName.length);
                    pos += byte_dtcName.length;
                }
                // The zero after each field ends that string for the receiver; copying is skipped
                // for empty fields, but the zero is always written.
                buff[0+pos]=0;pos++;
                if(byte_desc.length > 0) {
                    System.arraycopy(byte_desc, 0, buff, 0+pos, byte_desc.length);
                    pos += byte_desc.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_state.length > 0) {
                    System.arraycopy(byte_state, 0, buff, 0+pos, byte_state.length);
                    pos += byte_state.length;
                }
                buff[0+pos]=0;pos++;
                list.add(buff);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an encoding failure the count is reset to 0 and nothing gathered so far is
            // written, so the header never claims items the body lacks.
            message.getHeader().getFixedHeader().setItemCount(0);
            list.clear();
        }
        if(list.size()>0){
            // Joins the per-item buffers into one body whose size is the running bodyLen total.
            buff = new byte[bodyLen];
            int pos = 0;
            for (byte[] bytes : list) {
                System.arraycopy(bytes, 0, buff, pos, bytes.length);
                pos += bytes.length;
            }
            message.setBody(buff);
        }
        // The cache is cleared after every use, so one cached result is sent at most once.
        this.getContext().setLastDTCMessage(null);
    }

    /**
     * Same scheme as feedbackDTC, for the cached data stream items, with five zero-terminated
     * fields per item: name, value, unit, max and min.
     */
    private void feedbackCDS(SharedMessage message, String culture){
        CDSMessage cdsMessage;
        int cdsCount = 0;
        if ((getContext().getLastCDSMessage() == null)
                || (getContext().getLastCDSMessage().items == null))
            cdsCount = 0;
        else
            cdsCount = getContext().getLastCDSMessage().items.length;
        message.getHeader().getFixedHeader()
                .setItemCount(cdsCount);
        byte[] byte_name;
        byte[] byte_value;
        byte[] byte_unit;
        byte[] byte_max;
        byte[] byte_min;
        byte[] buff;

        List<byte[]> list = new ArrayList<byte[]>();
        int bodyLen = 0;
        for (int i = 0; i < cdsCount; i++) {
            byte_name = new byte[0];
            byte_value = new byte[0];
            byte_unit = new byte[0];
            byte_max = new byte[0];
            byte_min = new byte[0];
            // The cache is read again on each pass; the context is not changed inside the loop, so
            // every pass gets the same object.
            cdsMessage = getContext().getLastCDSMessage();

            try {
                if (cdsMessage.items[i].name != null) {
                    byte_name = cdsMessage.items[i].name.getBytes("UTF-8");
                }
                if (cdsMessage.items[i].value != null) {
                    byte_value = cdsMessage.items[i].value.getBytes("UTF-8");
                }
                if (cdsMessage.items[i].unit != null) {
                    byte_unit = cdsMessage.items[i].unit.getBytes("UTF-8");
                }
                if (cdsMessage.items[i].max != null) {
                    byte_max = cdsMessage.items[i].max.getBytes("UTF-8");
                }
                if (cdsMessage.items[i].min != null) {
                    byte_min = cdsMessage.items[i].min.getBytes("UTF-8");
                }

                // Each item takes five separators plus its field bytes. For name "RPM" (3), value
                // "800" (3), unit "rpm" (3) and empty max and min, this is 3+1+3+1+3+1+0+1+0+1 =
                // 14 bytes.
                int len = byte_name.length + 1
                        + byte_value.length + 1
                        + byte_unit.length + 1
                        + byte_max.length + 1
                        + byte_min.length + 1;
                bodyLen = bodyLen + len;
                buff = new byte[len];
                int pos = 0;
                if(byte_name.length > 0){
                    System.arraycopy(byte_name, 0, buff, 0+pos,
                            byte_name.length);
                    pos = pos + byte_name.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_value.length > 0) {
                    System.arraycopy(byte_value, 0, buff, 0+pos,
                            byte_value.length);
                    pos = pos + byte_value.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_unit.length > 0) {
                    System.arraycopy(byte_unit, 0, buff, 0+pos,
                            byte_unit.length);
                    pos = pos + byte_unit.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_max.length > 0) {
                    System.arraycopy(byte_max, 0, buff, 0+pos,
                            byte_max.length);
                    pos = pos + byte_max.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_min.length > 0) {
                    System.arraycopy(byte_min, 0, buff, 0+pos,
                            byte_min.length);
                    pos = pos + byte_min.length;
                }
                buff[0+pos]=0;pos++;
                list.add(buff);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                message.getHeader().getFixedHeader()
                        .setItemCount(0);
                list.clear();
                // Unlike feedbackDTC, the try sits inside the loop, so break is needed to stop
                // adding items after the list has been cleared.
                break;
            }
        }
        if(list.size()>0){
            buff = new byte[bodyLen];
            int pos = 0;
            for (byte[] bytes : list) {
                System.arraycopy(bytes, 0,buff,pos,bytes.length);
                pos += bytes.length;
            }
            message.setBody(buff);
        }
        // Clears the cache so the next request cannot reuse this result.
        getContext().setLastCDSMessage(null);
    }

    /**
     * Writes the cached version items as zero-terminated name and value pairs and sets the header
     * item count to match, then clears the cache.
     */
    private void feedbackECU(SharedMessage message, String culture) {
        VersionMessage versionItems = getContext().getLastVersionMessage();
        int _ecuInfoCount = 0;
        if ((versionItems == null) || (versionItems.items == null))
            _ecuInfoCount = 0;
        else
            _ecuInfoCount = versionItems.items.length;
        message.getHeader().getFixedHeader()
                .setItemCount(_ecuInfoCount);
        byte[] byte_name;
        byte[] byte_value;
        byte[] buff;
        List<byte[]> list = new ArrayList<byte[]>();
        int bodyLen = 0;
        try {
            for (int i = 0; i < _ecuInfoCount; i++) {
                String _name = (versionItems.items[i].name == null) ? "" : versionItems.items[i].name ;
                byte_name = _name.getBytes("UTF-8");
                String _value = (versionItems.items[i].value == null) ? "" : versionItems.items[i].value ;
                byte_value = _value.getBytes("UTF-8");
                // For name "SW" and value "1.2" this is 2+1+3+1 = 7 bytes.
                int len = byte_name.length + 1
                        + byte_value.length + 1;
                bodyLen += len;
                buff = new byte[len];
                int pos = 0;
                if(byte_name.length > 0) {
                    System.arraycopy(byte_name, 0, buff, 0+pos,
                            byte_name.length);
                    pos += byte_name.length;
                }
                buff[0+pos]=0;pos++;
                if(byte_value.length > 0) {
                    System.arraycopy(byte_value, 0, buff, 0+pos,
                            byte_value.length);
                    pos += byte_value.length;
                }
                buff[0+pos]=0;pos++;
                list.add(buff);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            message.getHeader().getFixedHeader().setItemCount(0);
            list.clear();
        }
        if (list.size() > 0) {
            buff = new byte[bodyLen];
            int pos = 0;
            for (byte[] bytes : list) {
                System.arraycopy(bytes, 0, buff, pos, bytes.length);
                pos += bytes.length;
            }
            message.setBody(buff);
        }
        getContext().setLastVersionMessage(null);
    }

    /**
     * Replaces the body with the cached freeze DTC code plus one zero byte, then clears the cached
     * code.
     */
    private void feedbackFrozen(SharedMessage message, String culture) {
        byte[] byte_name;
        byte[] buff = null;
        try {
            // A null code is sent as a lone zero byte, the same body the failure path uses.
            String _name = (getContext().getFreezeDtcCode() == null) ? "" : getContext().getFreezeDtcCode() ;
            byte_name = _name.getBytes("UTF-8");
            // Room for the code and its terminator; "P0300" needs 6 bytes.
            buff = new byte[byte_name.length + 1];
            int pos = 0;
            if(byte_name.length > 0) {
                System.arraycopy(byte_name, 0, buff, 0+pos, byte_name.length);
                pos += byte_name.length;
            }
            buff[0+pos]=0;pos++;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            buff = new byte[1];
            buff[0] = 0;
        } finally {
            // Setting the body in finally makes every request get a body, even after an encoding
            // error.
            message.setBody(buff);
        }
        this.getContext().setFreezeDtcCode(null);
    }

    private void saveReportDataSegment(SharedMessage message) {
        int flag = message.getHeader().getFixedHeader().getFlag();
        ReportTempData data = new ReportTempData();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        try {
            String vin = finder.nextCString("UTF-8");
            data.setVin(vin);
            // An empty VIN in the payload is replaced with the VIN from the context's VIN detail,
            // when one exists.
            if (TextUtils.isEmpty(data.getVin())) {
                if (this.getContext().getVinDetailVehicleInformation() != null)
                    data.setVin(this.getContext().getVinDetailVehicleInformation().vehicleVin);
            }

            // Only flags above 2 carry a model field, so the flag 1 path skips it and the flag 3
            // path reads it. Reading it on the wrong flag would shift every later field.
            if(flag>2){
                String carModel = finder.nextCString("UTF-8");
                data.setVehicleModel(carModel);
            }
            String vehicleName;
            float mileage = finder.nextInt();
            data.setMileage(mileage);
            vehicleName = finder.nextCString("UTF-8");

            // An empty vehicle name falls back to the current package text.
            data.setVehicleName(TextUtils.isEmpty(vehicleName) ? this.getContext().getCurrentPackage().getText() : vehicleName);
            String diagPath = finder.nextCString("UTF-8");
            data.setDiagPath(diagPath);
            this.getContext().getApplicationSettings().getUserProfile().getSerialNo();
            int count = message.getHeader().getFixedHeader().getItemCount();
            data.setVehicleModules(new ArrayList<ReportTempData.ReportVehicleModule>());
            // Stores the VIN in the app cache under the trace file's name. This happens before the
            // module loop, so it is kept even if parsing fails later.
            ACache cache = ACache.get(ContextHolder.getContext());
            File f = new File(this.getContext().getTraceFile());
            cache.put(f.getName(), data.getVin());
            // Gets exactly one entry per parsed module, in payload order, so the freeze section's
            // index i points to the module that block i ended up in.
            List<ReportTempData.ReportVehicleModule> freezeTargets = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ReportTempData.ReportVehicleModule moduleInfo = new ReportTempData.ReportVehicleModule();
                moduleInfo.moduleName = finder.nextCString("UTF-8");
                moduleInfo.ecuInfos = new ArrayList<>();
                // Counts here are not masked, unlike in parseDataStreamTDS860; a value read as
                // negative makes its loop read nothing.
                int ECUInfoSize = finder.nextShort();
                for (int j = 0; j < ECUInfoSize; j++) {
                    DiagnosticReport.NameValuePair ecuInfo = new DiagnosticReport.NameValuePair();
                    ecuInfo.Name = finder.nextCString("UTF-8");
                    ecuInfo.Value = finder.nextCString("UTF-8");
                    moduleInfo.ecuInfos.add(ecuInfo);
                }
                moduleInfo.troubleCodes = new ArrayList<>();
                int troubleCodeSize = finder.nextShort();
                for (int j = 0; j < troubleCodeSize; j++) {
                    DiagnosticReport.VehicleTroubleCode troubleCode = new DiagnosticReport.VehicleTroubleCode();
                    troubleCode.Code = finder.nextCString("UTF-8");
                    troubleCode.Text = finder.nextCString("UTF-8");
                    troubleCode.Stat = finder.nextCString("UTF-8");
                    moduleInfo.troubleCodes.add(troubleCode);
                }
                moduleInfo.dataStreams = new ArrayList<>();
                int dataStreamSize = finder.nextShort();
                for (int j = 0; j < dataStreamSize; j++) {
                    String name = finder.nextCString("UTF-8");
                    String text = finder.nextCString("UTF-8");
                    String unit = finder.nextCString("UTF-8");
                    String max = finder.nextCString("UTF-8");
                    String min = finder.nextCString("UTF-8");
                    // Only an empty text is replaced, by "[min,max]" or whichever bound is
                    // present. Unlike the front-end path, a non-empty text is kept without a range
                    // suffix.
                    if (TextUtils.isEmpty(text)) {
                        if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max))
                            text = String.format(Locale.ENGLISH, "[%s,%s]", min, max);
                        else if (!TextUtils.isEmpty(min))
                            text = String.format(Locale.ENGLISH, "%s", min);
                        else if (!TextUtils.isEmpty(max))
                            text = String.format(Locale.ENGLISH, "%s", max);
                    }
                    ReportTempData.ReportDataStreamItem dataStreamItem = new ReportTempData.ReportDataStreamItem();
                    dataStreamItem.max = max;
                    dataStreamItem.min = min;
                    dataStreamItem.name = name;
                    dataStreamItem.text = text;
                    dataStreamItem.unit = unit;
                    moduleInfo.dataStreams.add(dataStreamItem);
                }
                moduleInfo.freezeItems = new ArrayList<>();
                // A module with an empty name continues the module before it. Only lists that are
                // still empty there are filled, and the earlier module is registered again as the
                // freeze target for this index.
                if (TextUtils.isEmpty(moduleInfo.moduleName) && data.getVehicleModules().size() > 0) {
                    ReportTempData.ReportVehicleModule vehicleModule = data.getVehicleModules().get(data.getVehicleModules().size() - 1);
                    if (vehicleModule.ecuInfos == null || vehicleModule.ecuInfos.size() == 0)
                        vehicleModule.ecuInfos = moduleInfo.ecuInfos;
                    if (vehicleModule.troubleCodes == null || vehicleModule.troubleCodes.size() == 0)
                        vehicleModule.troubleCodes = moduleInfo.troubleCodes;
                    if (vehicleModule.dataStreams == null || vehicleModule.dataStreams.size() == 0)
                        vehicleModule.dataStreams = moduleInfo.dataStreams;
                    freezeTargets.add(vehicleModule);
                } else {
                    data.getVehicleModules().add(moduleInfo);
                    freezeTargets.add(moduleInfo);
                }
            }
            String nameFreeze = finder.nextCString("UTF-8");
            if ("@Freeze".equals(nameFreeze)) {
                for (int i = 0; i < count; i++) {
                    // The flag byte is read only to move the cursor forward; it is not used in the
                    // report.
                    finder.nextByte();
                    int freezeSize = finder.nextShort();
                    // Nothing is read for a module whose freeze count is 0. Each freeze stream
                    // item holds only name, text and unit.
                    if (freezeSize > 0 && i < freezeTargets.size()) {
                        ReportTempData.ReportVehicleModule moduleInfo = freezeTargets.get(i);
                        if (moduleInfo.freezeItems == null)
                            moduleInfo.freezeItems = new ArrayList<>();
                        for (int j = 0; j < freezeSize; j++) {
                            ReportTempData.FreezeItem item = new ReportTempData.FreezeItem();
                            item.dtcCode = finder.nextCString("UTF-8");
                            item.dataStreams = new ArrayList<>();
                            int streamSize = finder.nextShort();
                            for (int z = 0; z < streamSize; z++) {
                                ReportTempData.ReportDataStreamItem dataStreamItem = new ReportTempData.ReportDataStreamItem();
                                dataStreamItem.name = finder.nextCString("UTF-8");
                                dataStreamItem.text = finder.nextCString("UTF-8");
                                dataStreamItem.unit = finder.nextCString("UTF-8");
                                item.dataStreams.add(dataStreamItem);
                            }
                            moduleInfo.freezeItems.add(item);
                        }
                    }
                }
            }

            // This marker string is read even when the freeze marker was missing, so it is always
            // the next string after the freeze section or after the marker slot.
            String tpmsSign = finder.nextCString("UTF-8");
            if ("@TPMSData".equals(tpmsSign)) {
                ReportTempData.TpmsReport reportTPMS = new ReportTempData.TpmsReport();
                String parNmu = finder.nextCString("UTF-8");
                String printNum = finder.nextCString("UTF-8");
                String sensorSN = finder.nextCString("UTF-8");
                reportTPMS.TPMSSensorParNum = parNmu;
                reportTPMS.TPMSSensorPrintNum = printNum;
                reportTPMS.TPMSSensorSN = sensorSN;
                // The TPMS run parameter comes from the context, not from the payload, and is set
                // only when TPMS data is present.
                data.setTPMSRunParameter(this.getContext().getTPMSRunParameter());
                int size = finder.nextShort();
                reportTPMS.tpmsSensors = new ReportTempData.TpmsSensor[size];
                for (int i = 0; i < size; i++) {
                    String pos = finder.nextCString("UTF-8");
                    String activeId = finder.nextCString("UTF-8");
                    String obdId = finder.nextCString("UTF-8");
                    String pressure = finder.nextCString("UTF-8");
                    String temp = finder.nextCString("UTF-8");
                    String batteryInfo = finder.nextCString("UTF-8");
                    reportTPMS.tpmsSensors[i] = new ReportTempData.TpmsSensor();
                    reportTPMS.tpmsSensors[i].tirePos = pos;
                    reportTPMS.tpmsSensors[i].activeId = activeId;
                    reportTPMS.tpmsSensors[i].obdId = obdId;
                    reportTPMS.tpmsSensors[i].pressure = pressure;
                    reportTPMS.tpmsSensors[i].temp = temp;
                    reportTPMS.tpmsSensors[i].batteryInfo = batteryInfo;
                }
                data.setTpmsReport(reportTPMS);
            }

            Iterator<ReportTempData.ReportVehicleModule> iterator = data.getVehicleModules().iterator();
            // Without TPMS sensor data, modules that are null, or whose four lists are all empty,
            // are removed, so the report contains only modules with content.
            if (data.getTpmsReport() == null || data.getTpmsReport().tpmsSensors == null) {
                while (iterator.hasNext()) {
                    ReportTempData.ReportVehicleModule module = iterator.next();
                    if (module == null) {
                        iterator.remove();
                    } else {
                        if ((module.dataStreams == null || module.dataStreams.isEmpty())
                                && (module.ecuInfos == null || module.ecuInfos.isEmpty())
                                && (module.troubleCodes == null || module.troubleCodes.isEmpty())
                                && (module.freezeItems == null || module.freezeItems.isEmpty())) {
                            iterator.remove();
                        }
                    }
                }
            }

            // The fragment is collected only when at least one module remains. The unit setting
            // maps Metric to 0, British to 1 and American to 2, and any other value keeps 0.
            if (data.getVehicleModules().size() > 0) {
                data.setClientInfo(new DiagnosticReport.ClientInfo());
                int unit = 0;
                String unitValue = this.getContext().getApplicationSettings().getUserProfile().getUnit();
                if (unitValue.equalsIgnoreCase("Metric")) {
                    unit = 0;
                } else if (unitValue.equalsIgnoreCase("British")) {
                    unit = 1;
                } else if (unitValue.equalsIgnoreCase("American")) {
                    unit = 2;
                }
                data.setUnit(unit);
                this.getContext().getReportManager().getReportDataCollector().collectFragment(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the model and year from the VIN detail to the report collector; it does nothing when no
     * VIN detail is set.
     */
    private void fillAutoScanVehicleInformation() {
        if (this.getContext().getVinDetailVehicleInformation() != null) {
            this.getContext().getReportManager().getReportDataCollector().collectVehicleModel(this.getContext().getVinDetailVehicleInformation().vehicleModel);
            this.getContext().getReportManager().getReportDataCollector().collectVehicleYear(this.getContext().getVinDetailVehicleInformation().vehicleYear);
        }
    }

    /**
     * Returns true for every input whatever its content; user input is handled separately by
     * onUserInput.
     */
    @Override
    public boolean interceptInput(UserInput userInput) {
        return true;
    }
}
