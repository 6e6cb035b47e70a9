/*
 * Copies the app database and the profile file into the log directory, and writes a given profile
 * string there. Every method swallows all exceptions, so a failed copy or write leaves no trace.
 */
package com.draronex.appcore.database;

import com.draronex.diagnostic.fs.AppLogFileManager;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

public final class AppFileHelper {


    /* 数据库拷贝到日志目录下的 main.resource */
    private static String destFile = AppLogFileManager.getLogPath() + File.separator + "main.resource";

    public static void copyDataBase(){
        try {
            String source = ContextHolder.getContext().getDatabasePath(ApplicationDatabase.DATABASE_NAME)
                    .getPath();
            FileUtils.copyFile(source,destFile);

        }catch (Exception e){
        }

    }

    public static void copyProfileFile(){
        try {
            String source = ProfileFileManager.getProfileFile(ContextHolder.getContext());
            String path = AppLogFileManager.getLogPath() + File.separator + "profile.json";
            FileUtils.copyFile(source,path);

        }catch (Exception e){
        }
    }

    public static void saveProfileFile(String profile){
        try {
            String path = AppLogFileManager.getLogPath() + File.separator + "profile.json.txt";
            // Goes to "profile.json.txt", separate from the "profile.json" that copyProfileFile
            // writes, so the two never overwrite each other.
            FileUtils.writeFile(path,profile,false,"");

        }catch (Exception e){}
    }


}
