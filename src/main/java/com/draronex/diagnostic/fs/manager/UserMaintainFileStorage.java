/*
 * Maps each tag in a caller's list to a storage root path, returning an array in the same order so
 * that index i of the result belongs to tag i. Paths come from the data-stream, report and package
 * file managers, the shared storage root, or the app's files directory. The debug flag picks the
 * external package root over the installed one. Unknown tags and unmounted shared storage yield an
 * empty string, so positions stay aligned.
 */
package com.draronex.diagnostic.fs.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户维护文件的类，这些文件主要包括：数据流录制文件、APP缓存文件、报告文件、车型包文件和用户车辆文件。注意，这些文件都包含内置和外置。
 * 包括内置、外置的好处主要表现在：当内置和外置都存在自己的数据时，可以主要选择其一进行维护（删除）。适合于做文件清理时使用。
 */

public class UserMaintainFileStorage {
    //数据流录制文件
    public static final String STORAGE_DATA_STREAM_RECORDS = "STORAGE_DATA_STREAM_RECORDS";
    //APP文件目录
    public static final String STORAGE_DIAGNOSIS = "STORAGE_DIAGNOSIS";
    //APP文件目录
    public static final String STORAGE_APPFILE = "STORAGE_APPFILE";
    //报告文件目录
    public static final String STORAGE_REPORT_PDF = "STORAGE_REPORT_PDF";
    //车型包文件
    public static final String STORAGE_VEHICLES = "STORAGE_VEHICLES";
    //外置SD卡文件
    public static final String STORAGE_EXTERNAL = "STORAGE_EXTERNAL";
    //内置存储卡文件
    public static final String STORAGE_INTERNAL = "STORAGE_INTERNAL";

    /**
     * 返回用户文件维护的路径
     * */
    public static String[]getUserMaintainStorages(String[] filterTags, Context context, boolean debug){
        // A null or empty tag array is returned as given, so null in gives null out.
        if (null == filterTags || 0 == filterTags.length){
            return filterTags;
        }
        String diagnoseDir;
        List<String> storages = new ArrayList<String>();
        for (int i=0,l=filterTags.length; i<l; i++){
            String filterTag = filterTags[i];
            switch (filterTag){
                case STORAGE_DATA_STREAM_RECORDS:	//外置数据流录制文件根目录
                    storages.add(DataStreamRecordFileManager.getExternalStorageDataStreamRecordDir(context));
                    break;
                case STORAGE_EXTERNAL:	//sd卡根目录
                    if ("mounted".equals(Environment.getExternalStorageState())) {
                        storages.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    } else {
                        storages.add("");
                    }
                    break;
                case STORAGE_DIAGNOSIS:	//Diagnosis目录
                    diagnoseDir = debug
                            ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context)
                            : DiagnosticPackageFileManager.getInstalledPackageRoot(context);
                    // Removing "/Vehicles" from the package root gives the folder above it, for
                    // example "/r/p/Vehicles" becomes "/r/p". replace removes every occurrence of
                    // that segment.
                    storages.add(diagnoseDir.replace("/Vehicles", ""));
                    break;
                case STORAGE_REPORT_PDF:
                    storages.add(DiagnosticReportFileManager.getExternalStorageReportDir(context));
                    break;
                case STORAGE_INTERNAL:	//内置存储卡根目录
                    storages.add((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath()));
                    break;
                case STORAGE_APPFILE:
                    diagnoseDir = debug
                            ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context)
                            : DiagnosticPackageFileManager.getInstalledPackageRoot(context);
                    diagnoseDir = diagnoseDir.replace("/Vehicles", "");
                    // Worked example: root "/r/p/Vehicles" becomes "/r/p", its parent is "/r", and
                    // the result is "/r/Diagnosis". That is a sibling named Diagnosis of the
                    // folder STORAGE_DIAGNOSIS returns.
                    diagnoseDir = new File(diagnoseDir).getParent();
                    // The separator is added only when missing, so a parent of "/" gives
                    // "/Diagnosis" rather than "//Diagnosis".
                    if (!diagnoseDir.endsWith(File.separator))
                        diagnoseDir += File.separator;
                    diagnoseDir += "Diagnosis";
                    storages.add(diagnoseDir);
                    break;
                case STORAGE_VEHICLES:	//Diagnosis/Vehicles目录
                    storages.add(debug
                            ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context)
                            : DiagnosticPackageFileManager.getInstalledPackageRoot(context));
                    break;
                default:
                    storages.add("");
                    break;
            }
        }
        // A new array is assigned to the parameter, so the caller's tag array is left unchanged.
        filterTags = new String[storages.size()];
        storages.toArray(filterTags);
        storages.clear();
        return filterTags;
    }
}
