/*
 * Ends a diagnosis run: it clears the data stream path, closes the serial port and marks the
 * context as no longer running. When the model supports the new report, no auto-scan report is
 * saved and no external stop reason is set, onProcess posts the report settings to the front end
 * and blocks on ThreadWaitUtils until onUserInput answers. onUserInput copies the confirmed fields
 * into the shared ReportTempData and calls Notify, which releases that waiting thread, so the
 * Reset, post and Wait order in onProcess must be kept. onProcessEx then stops the real or dummy
 * DAVM client, feeds location and vehicle data to the report collector, ends report collection and
 * posts the end message with the report id before powering off the VCI.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.appcore.serialport.SerialPortUtils;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.ThreadWaitUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtEndProcessor extends DiagnosisProcessor{
    private static final String TAG = PtEndProcessor.class.getSimpleName();
    protected PtEndProcessor(ProcessorContext context, int type) {
        super(context, type);
    }
    @Override
    protected void onEnter(int fromType) {
    }
    @Override
    protected void onExit(int toType) {

    }
    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sm, DAVMNotification notification) {
        // Tears down the data stream and the serial link and clears the running flag before any
        // report work, so the dialog and shutdown below run with the port already closed.
        DataStreamActivityRpc.clearPath();
        SerialPortUtils.getInstance().close();
        getContext().setRuning(false);
        // The settings dialog runs only when the model profile allows the new report and no
        // auto-scan report is saved; both helpers return a fixed fallback (true and false) when
        // their lookup chain throws.
        if(!isNoSupportNewReport()&&!isAutoScanReportSaved()) {
            // A non-null external stop reason skips the dialog and only logs its code; onProcessEx
            // still runs on both branches.
            ProcessorContext.ExternalStopReason reason = getContext().getExternalStopReason();
            if (reason == null) {
                try {
                    // A null from getReportTempData reaches the NullPointerException catch below
                    // no later than the isReportDataReady call, so the dialog is skipped and the
                    // end sequence goes on.
                    ReportTempData data = getReportTempData();
                    getContext().checkReportTempDataReady(data);
                    if (data.isReportDataReady()) {
                        ReportMessage msg = new ReportMessage();
                        msg.errorCode = 0;
                        msg.errorText = "R.text.REPORT_GENERATOR_SETTING";
                        msg.vehicleName = data.getVehicleName();
                        msg.vehicleYear = data.getVehicleYear();
                        msg.vehicleNumber = "";                                      //车牌号
                        msg.vin = data.getVin();
                        msg.mileage = String.valueOf(data.getMileage());
                        // If the current package or its text lookup throws, reportName falls back
                        // to an empty string; the next block sets it again together with the unit.
                        try {
                            msg.reportName = getContext().getCurrentPackage().getText();
                        }catch (Exception e){
                            msg.reportName="";
                        }
                        try {
                            msg.reportName = getContext().getCurrentPackage().getText();
                            // Unit code comes from the user profile: an empty setting keeps the
                            // report data's unit, "British" gives "1", "American" gives "2" and
                            // any other text gives "0", e.g. "Metric" becomes "0". Any exception
                            // in this lookup falls back to data.getUnit().
                            String unitSysSet = getContext().getApplicationSettings().getUserProfile().getUnit();
                            if (TextUtils.isEmpty(unitSysSet)) {
                                msg.unit = String.valueOf(data.getUnit());
                            } else {
                                if (unitSysSet.equals("British")) {
                                    msg.unit = "1";
                                } else if (unitSysSet.equals("American")) {
                                    msg.unit = "2";
                                } else {
                                    msg.unit = "0";
                                }
                            }
                        }catch (Exception e){
                            msg.unit = String.valueOf(data.getUnit());
                        }
                        // WriteMapNullValue keeps null fields in the JSON, so the front end gets
                        // every ReportMessage key even when, for example, vehicleYear is null.
                        String body = JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue);
                        getContext().getGlobalDiagnosticMessage().setBody(body);
                        getContext().getGlobalDiagnosticMessage().setCode(106);
                        // Reset is called before the post, and Wait blocks this thread until
                        // onUserInput calls Notify for key 1 or 2, so the user's edits to
                        // ReportTempData are in place before onProcessEx closes the report.
                        ThreadWaitUtils.getInstance().Reset();
                        getContext().postDiagnosticMessageToFrontEnd();
                        ThreadWaitUtils.getInstance().Wait();
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "-----pt end with external stop reason. code: " + reason.code);
            }
            // Both outer branches end in onProcessEx, which does the actual shutdown and sends the
            // end message.
            onProcessEx(davmServiceClient, sm,notification);
        } else {
            onProcessEx(davmServiceClient, sm,notification);
        }
    }
    /**
     * Shuts down the DAVM session and closes the report. It uses the context's dummy client when
     * the context runs the dummy service, because onProcessDummy passes a null davmServiceClient
     * into onProcess.
     */
    private void onProcessEx(DAVMServiceClient davmServiceClient, SharedMessage sm, DAVMNotification notification){
        if (!getContext().isDummyDavmService()) {
            // STOP_VDI_SPEED is sent only when a VCI and channel exist and the channel type is 16;
            // the data log stop and stop(false) are sent in every case.
            if (getContext().getVci() != null && getContext().getVci().getChannel() != null &&
                    getContext().getVci().getChannel().getChannelType() == 16) {
                davmServiceClient.control("STOP_VDI_SPEED", null);
            }
            davmServiceClient.control("STOP_LOW_LINK_DATA_LOG", null);
            davmServiceClient.stop(false);
        } else {
            if (getContext().getVci() != null && getContext().getVci().getChannel() != null &&
                    getContext().getVci().getChannel().getChannelType() == 16) {
                getContext().getDavmDummyServiceClient().control("STOP_VDI_SPEED", null);
            }
            getContext().getDavmDummyServiceClient().control("STOP_LOW_LINK_DATA_LOG", null);
            getContext().getDavmDummyServiceClient().stop(false);
        }
        getContext().getApplicationContext().getDiagnosticPackageManager().registerPackageStopped(getContext().getCurrentPackage().getApplicationId());
        // When the shared buffer holds more than one reference, all of them are dropped at once by
        // passing refCnt() to release, e.g. refCnt 3 gives release(3); a count of 1 or less leaves
        // the buffer as it is.
        if (getContext().getGlobalBuffer() != null && getContext().getGlobalBuffer().refCnt() > 1) {
            getContext().getGlobalBuffer().release(getContext().getGlobalBuffer().refCnt());
        }
        // The last position is a JSON string parsed into GeoPosition and copied field by field
        // into a report Location; an empty string skips this, and a parse failure is printed and
        // ignored.
        String gps = getContext().getApplicationContext().getLocationReporter().getLastPositionData();
        if (!TextUtils.isEmpty(gps)) {
            try {
                GeoPosition pos = JSON.parseObject(gps, GeoPosition.class);
                if (pos != null) {
                    DiagnosticReport.Location loc = new DiagnosticReport.Location();
                    loc.addr = pos.Address;
                    loc.aoi = pos.AoiName;
                    loc.lat = pos.Latitude;
                    loc.lon = pos.Longitude;
                    loc.poi = pos.PoiName;
                    getContext().getReportManager().getReportDataCollector().collectGeoLocation(loc);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // VIN-decoded model and year, when present, are given to the report collector before
        // collection stops, so they can be part of the report.
        if (getContext().getVinDetailVehicleInformation() != null) {
            getContext().getReportManager().getReportDataCollector().collectVehicleModel(getContext().getVinDetailVehicleInformation().vehicleModel);
            getContext().getReportManager().getReportDataCollector().collectVehicleYear(getContext().getVinDetailVehicleInformation().vehicleYear);
        }

        // When the auto-scan report is already saved, the module list in the temp data is emptied
        // before collection stops.
        if (isAutoScanReportSaved() && getContext().getReportTempData() != null) {
            if (getContext().getReportTempData().getVehicleModules() != null) {
                getContext().getReportTempData().getVehicleModules().clear();
            }
        }

        // The id returned by stopDiagnosisReportCollection(true) becomes reportId in the end
        // message.
        int reportId = getContext().stopDiagnosisReportCollection(true);

        EndMessage msg = new EndMessage();
        msg.errorCode = 0;
        msg.errorText = "R.text.DIAGNOSEEND";
        // The external stop code and text replace the default 0 and DIAGNOSEEND only when the data
        // stream activity is not showing; the flag is cleared afterwards in either case.
        if (getContext().getExternalStopReason() != null) {
            if(!DataStreamActivityRpc.getShowDataStreamActivity()) {
                msg.errorCode = getContext().getExternalStopReason().code;
                msg.errorText = getContext().getExternalStopReason().text;
            }
        }
        DataStreamActivityRpc.setShowDataStreamActivity(false);
        msg.reportId = reportId;
        // Unlike the report message, this body is serialized without WriteMapNullValue, so null
        // fields are left out of the JSON.
        String body = JSON.toJSONString(msg);
        getContext().getGlobalDiagnosticMessage().setBody(body);
        getContext().getGlobalDiagnosticMessage().setCode(14);
        getContext().postDiagnosticMessageToFrontEnd();
        // The model profile value is only the default for the stored "SupportRebootVci"
        // preference; a null profile value skips the auto-detect reset, while the VCI is powered
        // off in every case.
        Boolean  SupportReboot=getContext().getApplicationSettings().getModelProfile().getSupportRebootVic();
        if(SupportReboot!=null) {
            Boolean value = SharedPreferencesHelper.getInstance().get("SupportRebootVci",SupportReboot.booleanValue());
            if (value != null && value instanceof Boolean) {
                DeviceCompat.resetVCIAutoDetect(getContext().getContext(), value);
            }
        }
        DeviceCompat.powerOffVCI(getContext().getContext());
        PtInfoProcessor.setTDS900Type(0);
    }
    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage sm, DummyDAVMNotification notification) {
        // Dummy mode runs the same path with a null client and notification; onProcessEx takes the
        // dummy client from the context instead.
        onProcess(null, sm, null);
    }
    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // key 1: confirm report settings, key 2: cancel
        if (input != null && input.getPtType() == getPtType()) {
            if (input.getKey() == 1 && input.getParameters() != null) {
                if (input.getParameters().length > 0) {
                    ReportMessage userReport = JSONObject.parseObject(input.getParameters()[0], ReportMessage.class);
                    ReportTempData data = getReportTempData();
                    if (userReport != null && data != null && data.isReportDataReady()) {
                        if (userReport.vehicleName != null) {
                            data.setVehicleName(userReport.vehicleName);
                        }
                        if (userReport.vehicleNumber != null) {
                            data.setVehicleNumber(userReport.vehicleNumber);
                        }
                        if (userReport.vehicleYear != null) {
                            data.setVehicleYear(userReport.vehicleYear);
                        }
                        if (userReport.vin != null) {
                            data.setVin(userReport.vin);
                        }
                        if (userReport.reportName != null) {
                            data.setReportName(userReport.reportName);
                        }
                        try {
                            // Mileage is parsed as a float: "12.5" sets 12.5, while a null or
                            // non-numeric value is logged and the previous mileage is kept.
                            data.setMileage(Float.parseFloat(userReport.mileage));
                        } catch (NumberFormatException | NullPointerException e) {
                            Log.d(TAG, "-----user input param error. mileage: " + userReport.mileage);
                        }
                        try {
                            // Unit is parsed as an int, e.g. "2"; Integer.parseInt also throws
                            // NumberFormatException for null, so a missing unit is logged too and
                            // the previous unit is kept.
                            data.setUnit(Integer.parseInt(userReport.unit));
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "-----user input param error. unit: " + userReport.unit);
                        }
                    }
                }
            }
            // Keys 1 and 2 both release the Wait in onProcess, even when key 1 carried no usable
            // parameters; the method returns false in every case.
            if(input.getKey() == 1 || input.getKey() == 2){
                ThreadWaitUtils.getInstance().Notify();
            }
        }
        return false;
    }
    /**
     * Any null link in the report manager chain yields null instead of an exception.
     */
    private ReportTempData getReportTempData() {
        try {
            return getContext().getReportManager().getReportDataCollector().getReportGenerator().getReportTempData();
        }catch (NullPointerException e){
            return null;
        }
    }
    /**
     * Any null link in the chain counts as not saved.
     */
    private boolean isAutoScanReportSaved() {
        try {
            return getContext().getReportManager().isAutoScanReportSaved();
        }catch (NullPointerException e){
            return false;
        }
    }
    private boolean isReportTempDataReady(ReportTempData data) {
        return (data != null && data.getVehicleModules()!= null && data.getVehicleModules().size() > 0);
    }
    /**
     * Returns true when the profile flag is null or true, and also when reading it throws; only an
     * explicit false lets the report dialog run.
     */
    private boolean isNoSupportNewReport() {
        boolean ret = false;
        try {
            Boolean noSupportNewReport = getContext().getApplicationSettings().getModelProfile().getNoSupportNewReport();
            if (noSupportNewReport == null || noSupportNewReport) {
                ret = true;
            }
        }catch (Exception e) {

        }
        return ret;
    }
}
