package com.peldatix;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fs.manager.iNode;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Event sent to the JavaScript side with code, from and data. toString serialises through fastjson
 * getters; toStringJson builds the text by hand.
 */
public class JavascriptEvent<DType> implements Serializable {

     private String code;
     private String from;

    private  DType data;
    public  String getCode(){
        return this.code ;
    }

    public  JavascriptEvent<DType> setCode(String code){
        this.code = code;
        return this;
    }
    /**
     * Uses one string as both code and from.
     */
    public JavascriptEvent<DType> setCodeAndFrom(String codeAndFrom){
        this.code = codeAndFrom;
        this.from = codeAndFrom;
        return this;
    }


    public  String getFrom(){
        return  this.from;
    }
    public JavascriptEvent<DType> setFrom(String from){
        this.from = from;
        return this;
    }
    public DType getData(){
        return  this.data;
    }
    /**
     * Returns this so setters chain, as in new JavascriptEvent().setCode(c).setFrom(f).
     */
    public JavascriptEvent<DType> setData(DType data){
        this.data = data;
        return this;
    }

    /**
     * Code and from are quoted, while data is inserted unquoted, so data must already be JSON
     * text. Null or empty code and from become "", and null or empty data becomes null. For
     * example code A, data [1] and from null give {"code":"A","data":[1],"from":""}.
     */
    public String toStringJson (){
        StringBuilder strBld = new StringBuilder();
        strBld.append("{");
        strBld.append("\"code\"");
        strBld.append(":");
        // Overloads are picked by static type: code and from use the quoting String version, data
        // the DType version.
        strBld.append(checkParam(this.code));
        strBld.append(",");
        strBld.append("\"data\"");
        strBld.append(":");
        strBld.append(checkParam(this.data));
        strBld.append(",");
        strBld.append("\"from\"");
        strBld.append(":");
        strBld.append(checkParam(this.from));
        strBld.append("}");

        String ret = strBld.toString();
        strBld.setLength(0);
        return ret;
    }

    private String checkParam(DType param){
        if(param == null)
            return  "null";
        // Data must be a String here; any other type fails the cast.
        String tmp = (String)param;
        return (TextUtils.isEmpty(tmp)? "null":tmp);
    }
    private String checkParam(String param){
        return TextUtils.isEmpty(param)? "\"\"" : ("\"" + param + "\"");
    }

    /**
     * To string.
     * @return JSON string that serialized from current object.
     * */
    @NonNull
    @Override
    public String toString(){
        // fastjson serialises data by its runtime type, so a String data value appears quoted, not
        // raw as in toStringJson.
        return JSON.toJSONString(this);
    }
    /** Package state. */
    public static class PackageInstallResult implements Serializable{
        /** Install or uninstall succeeded ? */
        public boolean success;
        /** The package install error code. */
        public Integer errorCode;
        /** The package install error text. */
        public String errorText;
        /** The package installation directory path. */
        public String path;
    }

    /** Download progress result */
    public static class DownloadProgressResult implements Serializable{
        /** The url of download resource. */
        public String url;
        /** The owner of the downloading thread. */
        public String owner;
        /** The total file size of this download task. */
        public Long totalSize;
        /** The current downloaded size of this download task. */
        public Long currentSize;
        /** The progress of downloading. (Percent) */
        public  int  progress;
    }

    /** Storage operation result */
    public static class StorageOperationResult implements  Serializable{
        /**
         * Values for optCode in this result.
         */
        public final static String OPERATION_LIST_NODE      = "LIST_NODE";
        public final static String OPERATION_DEL_NODE       = "DEL_NODE";
        public final static String OPERATION_ADD_NODE       = "ADD_NODE";
        public final static String OPERATION_COPY_NODE      = "COPY_NODE";

        /** The result of the operation. */
        public boolean state;
        /** Operation code. */
        public String optCode;
        /** If specified, show the information of this node. */
        public iNode[] list;
        /** Make sense only for copying operation. */
        public  String fromPath;
        /** Make sense only for copying operation. */
        public  String toPath;
    }

    /** Data stream recorder state */
    public static class DataStreamRecorderState implements Serializable{
        public final static String OPERATION_START           = "START";
        public final static String OPERATION_STOP            = "STOP";

        /** Operation code. */
        public String optCode;
        /** The start or stop process succeeded or failed. */
        public boolean state;
    }

    /** Data stream player state */
    public static class DataStreamPlayerState implements Serializable{
        public final static String OPERATION_START           = "START";
        public final static String OPERATION_STOP            = "STOP";
        public final static String OPERATION_FRAME           = "FRAME";
        public final static String OPERATION_PAUSE           = "PAUSE";
        public final static String OPERATION_RESUME          = "RESUME";

        /** Operation code. */
        public String optCode;
        /** The start or stop process succeeded or failed. */
        public boolean state;
        /** If specified, also show the notification of currently playing frame. */
        public DataStreamPlayerNotification notification;
    }

    /** Data stream exporter state */
    public static class DataStreamExporterState implements Serializable{
        public final static String OPERATION_START           = "START";
        public final static String OPERATION_STOP            = "STOP";

        /** Operation code. */
        public String optCode;
        /** The export in progress or export finished.  If export succeeded, this state should be true. */
        public boolean state;
        /** The directory path of exported files. */
        public String exportPath;
        /** The exported full-path file name: In case of: ...../164583573422.csv */
        public String exportFilePath;
    }

    /** VinDatabase state */
    public static class VINDatabaseState implements Serializable {
        public final static String OPERATION_STATE_BEGIN    = "BEGIN";
        public final static String OPERATION_STATE_END      = "END";

        public final static String OPERATION_REMOTE_CHECK   = "REMOTE_CHECK";
        public final static String OPERATION_LOCAL_CHECK    = "LOCAL_CHECK";
        public final static String OPERATION_DOWNLOAD       = "DOWNLOAD";
        public final static String OPERATION_INSTALL        = "INSTALL";
        public final static String OPERATION_UNINSTALL      = "UNINSTALL";

        public boolean state;

        public String optStat;
        /** Operation code. */
        public String optCode;
        /** Download progress result */
        public DownloadProgressResult downloadState;

    }
    
    /** Pdf print state */
    public static class PrintPdfState implements Serializable {
        public boolean state;
        public String filePath;
    }

    /** The state of user download operation. */
    public static class UserDownloadState implements Serializable{
        public final static String STATE_START              = "START";
        public final static String STATE_PROGRESS           = "PROGRESS";
        public final static String STATE_COMPLETED          = "COMPLETED";
        public final static String STATE_TASK_END           = "TASK_END";
        /** The reported state: one of the STATE_ constants. */
        public String state;
        public int successNum;
        public int failedNum;

        /** Progress. */
        public String url;
        public long totalSize;
        public long currentSize;
        public String targetFile;

        /** True if the download was canceled. */
        public boolean canceled;
        /** Number of download task that were canceled. */
        public int canceledNum;

        public boolean hasError;
        public int errorCode;
        public String errorText;
    }

    public static class SendMailResult implements Serializable{
        public boolean state;
        public  int errorCode;
        public String errorText;
    }

    /**
     * Adds nothing; carries the same state and error fields as SendMailResult.
     */
    public static class UploadVinResult extends SendMailResult implements Serializable{

    }

    /**
     * This and the following ECU result types add errorCode and errorText to an existing model, so
     * one object carries both.
     */
    public static class ECUDataUserScoreResult extends UserScoreResult
    {
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataUpdataResult implements Serializable
    {
        public int errorCode;
        public  String data;
        public String errorText;
    }


    public static class EcuDataLocalResult extends EcuDataLocalModel
    {
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataListFileResult extends ListFileResult {
        public int errorCode;
        public String errorText;
    }

    public static class ECUQCDataListFileResult extends ECUDataListResult {
        public int errorCode;
        public String errorText;
    }

    public static class RestApiResult implements Serializable{

        public int errorCode;
        public String errorText;
        public  String url;
        public  String data;
    }

    /** Self test item result */
    public static class SelfTestItemResult implements Serializable{
        public boolean state;
        public int item;
    }

    /** Specify the message type of ApplicationMessage */
    public static class ApplicationMessage implements Serializable{
        public final static String MESSAGE_TYPE_TOAST = "TOAST";
        public final static String MESSAGE_TYPE_EXITING = "EXITING";
        public  String toastText;
        public String msgType;
    }

    /** Activate result */
    public static class ActivateResult implements Serializable{
        public int errorCode;
        public String errorText;
    }

    /** Update result */
    public static class UpdateResult implements Serializable{
        public int errorCode;
        public String errorText;
    }

    /** External app */
    public static class  ExternalApp implements Serializable{
        public  String appId;
        public  String packageName;
        public  String url;
    }

    /** Vin vehicle information */
    public static class  VinVehicleInfo implements Serializable{

        public static class  VinVehicleInfoItem implements Serializable{
            public  String packageCode;
            public  String vehicleName;
            public  String category;
            public  int isNegation;
            @Override
            public String toString(){
                // Values go into the JSON unescaped between quotes, and a null field prints as
                // "null". isNegation is written as a bare number.
                return String.format(Locale.ENGLISH,"{\"packageCode\":\"%s\",\"vehicleName\":\"%s\",\"category\":\"%s\", \"isNegation\":%d}",
                        packageCode, vehicleName, category, isNegation);
            }

            public static String toJsonArrayString(List<VinVehicleInfoItem> data)
            {
                // A null list gives the JSON literal null, an empty list gives [].
                if(data == null) return "null";
                if(data.size() == 0) return "[]";

                String ret = "[";
                for (VinVehicleInfoItem item : data) {
                    ret += item.toString();
                    ret += ",";
                }
                // Drops the trailing comma: two items give [{...},{...}].
                if(ret.length()>1)
                    ret = ret.substring(0, ret.length() - 1);
                ret += "]";
                return ret;
            }
        }

        public  String vin;
        public  int errorCode;
        public  List<VinVehicleInfoItem> items;
        @Override
        public String toString(){
            // A null vin appears as "null", and null items as the literal null.
            return String.format(Locale.ENGLISH,"{\"vin\":\"%s\",\"items\":%s}",
                    vin, VinVehicleInfoItem.toJsonArrayString(items));
        }
    }
}
