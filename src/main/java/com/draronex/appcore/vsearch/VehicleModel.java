/*
 * Holds one vehicle-search record with names in several languages and picks the text for a given
 * language code. Codes are matched by substring: one containing "cn" selects cn, otherwise one
 * containing "tw" selects tw, and empty or other codes fall back to en. The combined strings are
 * split at the first "--": the part before it is the diagnosis type and the part after it is the
 * vehicle name.
 */
package com.draronex.appcore.vsearch;

import android.text.TextUtils;

public class VehicleModel
{
    public String codeNo;

    public String categoryName;

    /**
     * 中文车型名称
     */
    public String cnVehicleName;

    /**
     * 中文车型中的功能描述
     */
    public String cnType;

    /**
     * 繁体
     */
    public String twVehicleName;

    /**
     * 繁中功能
     */
    public String twType;

    /**
     * 英文车型名称
     */
    public String enVehicleName;

    /**
     * 英文功能描述
     */
    public String enType;

    public String en;
    public String tw;

    public String cn;

    public String getVehicleDiagnosisType(String lang)
    {
        // Default used when the chosen string has no usable "--"; the cn and tw branches replace
        // it with their own localized defaults.
        String vehicleDiagnosisType = "DIAGNOSIS";
        if (TextUtils.isEmpty(lang))
        {
            // indexOf > 0 requires text before "--": "Diagnosis--Audi" gives "Diagnosis", while
            // "--Audi" keeps the default.
            if (!TextUtils.isEmpty(en) && en.indexOf("--") > 0)
            {
                vehicleDiagnosisType = en.substring(0, en.indexOf("--"));
            }
        }
        else if (lang.toLowerCase().indexOf("cn") >= 0)
        {
            vehicleDiagnosisType = "诊断";
            if (!TextUtils.isEmpty(cn) && cn.indexOf("--") > 0)
            {
                vehicleDiagnosisType = cn.substring(0, cn.indexOf("--"));
            }
        }
        else if (lang.toLowerCase().indexOf("tw") >= 0)
        {
            vehicleDiagnosisType = "診斷";
            if (!TextUtils.isEmpty(tw) && tw.indexOf("--") > 0)
            {
                vehicleDiagnosisType = tw.substring(0, tw.indexOf("--"));
            }
        }
        else
        {
            if (!TextUtils.isEmpty(en) && en.indexOf("--") > 0)
            {
                vehicleDiagnosisType = en.substring(0, en.indexOf("--"));
            }
        }
        return vehicleDiagnosisType;
    }

    public String getVehicleName(String language)
    {
        if (TextUtils.isEmpty(language))
        {
            // Returns the field as stored, which is null if it was never set.
            return this.en;
        }

        if (language.toLowerCase().indexOf("cn") >= 0)
        {
            return this.cn;
        }
        if (language.toLowerCase().indexOf("tw") >= 0)
        {
            return this.tw;
        }
        return en;
    }

    public String getVehicleDiagnosisVehicle(String lang)
    {
        if (TextUtils.isEmpty(lang))
        {
            return isAccordWith(en);
        }
        else if (lang.toLowerCase().indexOf("cn") >= 0)
        {
            return isAccordWith(cn);
        }
        else if (lang.toLowerCase().indexOf("tw") >= 0)
        {
            return isAccordWith(tw);
        }
        else
        {
            return isAccordWith(en);
        }
    }

    /**
     * Returns the text after the first "--": "Diagnosis--Audi A4" gives "Audi A4", a trailing "--"
     * gives "", and a name with no separator is returned whole.
     */
    private String isAccordWith(String name)
    {
        if (TextUtils.isEmpty(name)) return "";
        int idx = name.indexOf("--");
        if (idx >= 0)
        {
            idx = idx + 2;
            if (name.length() - idx >= 0)
            {
                return name.substring(idx);
            }
            return "";
        }
        else
        {
            return name;
        }
    }
}
