/*
 * Migrates operation records from .log files in an older app folder into the current record store.
 * That store is kept twice: as file.json in the operating-record directory, and as JSON under one
 * preferences key via SharedPreferencesHelper. copyOldRecord parses each old log and merges the
 * results with the existing records. It then writes everything through saveRecordTempData, which
 * updates both copies in one step.
 */
package com.peldatix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OperationRecordUtils {

    /**
     * Preference key holding the same JSON array that saveRecordTempData writes to file.json.
     */
    private static final String RECORD_KEY = "OperatingRecord";

    /**
     * 复制旧版本记录到新版本
     */
    public static void copyOldRecord(Context context){
        String oldDirPath = context.getFilesDir().getAbsolutePath() + "/DRARONEX/ImmoKeyLog";
        if (!FileUtils.fileExists(oldDirPath)) return;
        File oldDir = new File(oldDirPath);
        File[] files = oldDir.listFiles();
        // Returns before writing anything when the old folder is missing, empty or unreadable, so
        // the existing records are left as they are.
        if (files == null || files.length <= 0) return;
        List<DiagnosisLog> diagnosisLogList = new ArrayList<>();
        for (File file:files){
            try {
                if (file.getName().endsWith(".log")){
                    String ss = FileUtils.readAllText(file,"UTF-8");
                    // Each log holds a record followed by flag= and a JSON object. With flag= at
                    // index p, characters 11 to p become the DiagnosisLog and everything from p+5
                    // on holds the flags. A file without flag= gives p = -1, substring throws, and
                    // the file is skipped.
                    DiagnosisLog diagnosisLog = JSON.parseObject(ss.substring(11,ss.indexOf("flag=")),DiagnosisLog.class);
                    JSONObject jsonObject = JSONObject.parseObject(ss.substring(ss.indexOf("flag=")+5));
                    String upload = jsonObject.getString("upload");
                    // Only the exact lowercase string true sets the flag; a missing, empty or TRUE
                    // value leaves it false.
                    diagnosisLog.setUpload(!TextUtils.isEmpty(upload)&&upload.equals("true"));
                    String delV = jsonObject.getString("delete");
                    diagnosisLog.setDel(!TextUtils.isEmpty(delV)&&delV.equals("true"));
                    diagnosisLogList.add(diagnosisLog);
                    Log.d("OperationRecordUtils","copy data : "+file);
                }
                }catch (Exception e){
                    // A failure skips only this file; records already parsed from other files are
                    // still merged.
                    Log.d("OperationRecordUtils","copy data fail: "+file);
            }

        }
        String currentFileDir = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
        File currentFile  = new File(currentFileDir+"/file.json");
        // Existing records come from the preferences key when it is non-empty, otherwise from
        // file.json, and the old logs are appended after them. If file.json does not exist, only
        // the old logs are saved, replacing both copies.
        if (currentFile.exists()){
            String sp = SharedPreferencesHelper.getInstance().get(RECORD_KEY,"");
            if (StringUtil.isNullOrEmpty(sp)){
                    String fileStr = DiagnosticPackageFileManager.readLocalJson(currentFileDir+"/file.json");
                    if (!TextUtils.isEmpty(fileStr)){
                        ArrayList<DiagnosisLog> diagnosisLogs = JSON.parseObject(fileStr, new TypeReference<ArrayList<DiagnosisLog>>(){});
                        if (diagnosisLogs!=null&&diagnosisLogs.size()>0){
                            diagnosisLogs.addAll(diagnosisLogList);
                            saveRecordTempData(diagnosisLogs,currentFileDir);
                        }else {
                            saveRecordTempData(diagnosisLogList,currentFileDir);
                        }
                    }else {
                        saveRecordTempData(diagnosisLogList,currentFileDir);
                    }
            }else {
            ArrayList<DiagnosisLog> operatingRecordInfo = JSON.parseObject(sp, new TypeReference<ArrayList<DiagnosisLog>>(){});
            if (operatingRecordInfo!=null&&operatingRecordInfo.size()>0){
                operatingRecordInfo.addAll(diagnosisLogList);
                saveRecordTempData(operatingRecordInfo,currentFileDir);
            }else {
                saveRecordTempData(diagnosisLogList,currentFileDir);
            }
            }
        }else {
            saveRecordTempData(diagnosisLogList,currentFileDir);
        }
    }

    /**
     * 保存记录中间数据
     * @param dLogList 数据系信息
     */
    public static void saveRecordTempData(List<DiagnosisLog> dLogList, String currentFileDir){
        // A null list writes nothing. An empty list writes [] to both file.json and the
        // preferences key, which keeps the two copies identical.
        if (dLogList!=null){
            String data = JSON.toJSONString(dLogList);
            DiagnosticPackageFileManager.saveFile(data,currentFileDir+"/file.json");
            SharedPreferencesHelper.getInstance().put(RECORD_KEY,data);
        }

    }
}
