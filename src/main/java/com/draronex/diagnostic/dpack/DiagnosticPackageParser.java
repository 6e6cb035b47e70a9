/*
 * Abstract base for reading an installed diagnostic package. It holds the install path, model and
 * culture passed to the subclass constructor and leaves the manifest and package info to
 * subclasses. Its static fixCulture turns short or mixed-case culture codes into language-REGION
 * form.
 */
package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

abstract public class DiagnosticPackageParser {
    
	 
	private String installPath;
	private String model;
	private String cuture;

	public String getInstallPath() {
		return installPath;
	}
	public String getModel() {
		return model;
	}
	
	public String getCuture() {
		return cuture;
	}

	
	protected DiagnosticPackageParser(String installPath, String model,String culture) {
		this.installPath = installPath;
		this.model = model;
		this.cuture = culture;
    }
	
	
    
    abstract public ApplicationManifest getManifest();

    
    
   
    
    abstract public DiagnosticPackageInfo getPackageInfo();



    /**
     * With a dash after the first character, only the first two parts are used: "ZH-cn" gives
     * "zh-CN" and "zh-hant-tw" gives "zh-HANT". Otherwise cn, en, tw and hk map to zh-CN, en-US,
     * zh-TW and zh-HK. Anything else, including a value starting with a dash, is only lowercased.
     */
    public static String fixCulture(String culture) {

        String result;
        int dashIndex = culture.indexOf("-");

        if (dashIndex > 0) {
            String[] info = culture.split("-");
            result = info[0].toLowerCase() + "-" + info[1].toUpperCase();

        } else {
            switch (culture.toLowerCase()) {
                case "cn":
                    result = "zh-CN";
                    break;
                case "en":
                    result = "en-US";
                    break;
                case "tw":
                    result = "zh-TW";
                    break;
                case "hk":
                    result = "zh-HK";
                    break;
                default:
                    result = culture.toLowerCase();
                    break;
            }
        }

        return result;
    }

}
