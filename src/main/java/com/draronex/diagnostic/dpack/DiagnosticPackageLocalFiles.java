/*
 * Scans the installed vehicle packages once, at construction, and answers whether a package exists
 * and whether a given version would be an upgrade. The constructor normalizes the language code.
 * It keeps only version folders whose parent holds a config file for that language. isExist and
 * needtoUpgrade then read those cached lists.
 */
package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiagnosticPackageLocalFiles {

    private String rootPackagePath ;

    private String vehiclePath ;
    private List<File> listVehicles;
    private List<String> strVehicles;


    public DiagnosticPackageLocalFiles(String lg) {
        rootPackagePath=DiagnosticPackageFileManager.getInstalledPackageRoot(ContextHolder.getContext());
        vehiclePath = rootPackagePath + File.separator + "Vehicles";
        // The code is lowercased first, so "zh-CN" becomes "cn", "en-US" becomes "en" and "zh-TW"
        // becomes "tw". Any other code, such as "fr-FR", stays as "fr-fr".
        lg = lg.toLowerCase();
        if (lg.contains("-")) {
            if (lg.toLowerCase().equals("zh-CN".toLowerCase())) {
                lg="cn";
            } else if (lg.toLowerCase().equals("en-US".toLowerCase())) {
                lg="en";
            }        else if (lg.toLowerCase().equals("zh-TW".toLowerCase())) {
                lg="tw";
            }
        }


        List<File> dirs= FileUtils.getDirs(vehiclePath,null);

        listVehicles=new ArrayList<>();
        strVehicles=new ArrayList<>();

        if(dirs!=null){
            for (File file:dirs){


                if (file.getName().toLowerCase().startsWith("v") && !file.getName().toLowerCase().equals("vehicles")) {


                    try{
                        // A folder is kept only when the text after its leading v parses as a
                        // float: "v1.25" passes, while "v1.2.3" is skipped.
                        Float.parseFloat( file.getName().substring(1));
                    }catch (Exception ex)
                    {
                        continue;
                    }

                    // For .../X/v1.25 with language en, the file checked is .../X/en.cfg, so the
                    // config sits beside the version folders.
                    String strCfg = file.getParentFile().getPath() + File.separator + lg.toLowerCase() + ".cfg";

                    File cfgFile = new File(strCfg);
                    if (cfgFile.exists()) {
                        listVehicles.add(file);
                        strVehicles.add(file.getPath());
                    }



                }
            }

        }



    }

    public boolean isExist(String CodeNo) {
        // A code without an underscore is looked up directly under the package root. Otherwise it
        // must appear as a whole path segment of a listed version folder, so "ABC_1" matches
        // .../ABC_1/v2.0.
        if (!CodeNo.contains("_")) {
            File f = new File(rootPackagePath,CodeNo);
            return f.exists();
        }

          // match the vehicle folder name inside any installed version path
          for (String path : strVehicles) {
              if (path.contains(File.separator + CodeNo + File.separator))
                  return true;
          }
          return false;

    }




    public boolean needtoUpgrade(String vehicles, String version)
    {


        String version2upgrade = version;
        if(version2upgrade.toLowerCase().startsWith("v") )
        {
            version2upgrade=version2upgrade.substring(1);
        }
        // Only the first folder whose parent name exactly equals vehicles is compared, after the
        // leading v is stripped from both versions. If no folder matches, an upgrade is reported
        // as needed.
        for (File dpackage : listVehicles) {

            String exitversion= dpackage.getName().substring(1);
            String vn = dpackage.getParentFile().getName();
            if (vn.equals(vehicles)) {


                    if (MiscUtils.numericVersionCompare(version2upgrade, exitversion) <= 0)
                        return false;

                    break;

            }
        }
        return true;
    }


}
