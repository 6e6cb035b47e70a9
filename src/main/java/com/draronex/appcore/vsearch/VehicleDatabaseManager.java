/*
 * Works out where the vehicle database and its version file live under a base directory, and seeds
 * that directory from the bundled asset the first time. copyAssetDatabaseFileToReadableDirectory
 * copies the asset only when the database file is missing and stamps DEFAULT_VERSION.
 * getVehicleDatabaseVersion and writeVersion read and write the plain-text version file that the
 * upgrader compares against the remote one. The constructor builds a VehicleSearcher on the
 * database path.
 */
package com.draronex.appcore.vsearch;

import android.content.Context;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 车型数据库manager
 */

public class VehicleDatabaseManager {
    private String baseDir;

    private Context context;

    private final static String VSEARCH_DB_VERSION_FILE = "version";

    private final static String ASSERT_VSEARCH_DB_FILE = "vehicle.db";

    public final static String DEFAULT_VERSION = "2.7.1";

    private VehicleSearcher searcher;

    public VehicleDatabaseManager(Context context, String baseDir)
    {
        this.context = context;
        this.baseDir = baseDir;
        // One trailing separator is trimmed so paths built below do not double it: "/data/x/"
        // becomes "/data/x", giving "/data/x/vehicle.db".
        if (this.baseDir.endsWith(File.separator))
        {
            this.baseDir = this.baseDir.substring(0, this.baseDir.length() - 1);
        }
        searcher =  new VehicleSearcher(this.context,this.getVehicleDatabasePath());
    }

    public VehicleSearcher getSearcher() {
        return this.searcher;
    }

    public Context getContext()
    {
        return this.context;
    }

    public String getVehicleDatabasePath()
    {
        return baseDir + File.separator + "vehicle.db";
    }

    public String getVehicleDatabaseVersionPath()
    {
        return baseDir + File.separator + VSEARCH_DB_VERSION_FILE;
    }

    public String getVehicleDatabaseVersion()
    {
        File file = new File(getVehicleDatabaseVersionPath());
        if (!file.exists())
        {
            // A missing version file gives an empty string rather than null.
            return "";
        }
        return FileUtils.readAllText(file,"UTF-8");
    }

    public String copyAssetDatabaseFileToReadableDirectory()
    {
        String dbFile = getVehicleDatabasePath();

        File f = new File(dbFile);
        if (!f.exists())
        {
            File parent = f.getParentFile();
            if (!parent.exists())
            {
                parent.mkdirs();
            }
            try
            {
                InputStream inputStream = this.context.getAssets().open(ASSERT_VSEARCH_DB_FILE);
                try
                {
                    // dbFile takes the path returned by saveStream.
                    dbFile = FileUtils.saveStream(inputStream,dbFile);
                }
                finally
                {
                    inputStream.close();
                }
                this.writeVersion(VehicleDatabaseManager.DEFAULT_VERSION);
            }catch (IOException e)
            {
                // An empty path tells callers the copy failed and also skips the version stamp
                // below.
                dbFile = "";
            }
        }

        File versionFile = new File(this.getVehicleDatabaseVersionPath());
        // A database that already exists but has no version file is stamped with DEFAULT_VERSION.
        if (!versionFile.exists() && !"".equals(dbFile))
        {
            this.writeVersion(VehicleDatabaseManager.DEFAULT_VERSION);
        }
        return dbFile;
    }


    public void writeVersion(String version)
    {
        String versionFile = getVehicleDatabaseVersionPath();
        FileUtils.writeFile(versionFile,version,false,"UTF-8");
    }
}
