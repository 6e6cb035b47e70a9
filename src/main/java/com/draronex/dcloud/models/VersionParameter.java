/*
 * Gathers device identity (serial, model, hardware id, OS string) and a language code, and formats
 * them as a form-style request string. The field initializers read sno, model and hwid from
 * Device. The constructor then sets characters from the profile file's userProfile.culture and
 * sets osv from build info. Builder can later overwrite all five fields from DeviceCompat, and
 * Builder and Println both return this so calls can be chained before BuilderRequestPost.
 */
package com.draronex.dcloud.models;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.Device;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息封装
 */
public class VersionParameter {

    public String sno = Device.getSerialNo(ContextHolder.getContext());
    /**
     * 产品型号
     */
    public String model = Device.getModel(ContextHolder.getContext());

    public String hwid = Device.getDeviceID(ContextHolder.getContext());
    public String osv;
    public String characters;


    /**
     * Falls back to the default locale's language when the profile path is empty, the file does
     * not exist, the JSON fails to parse, or culture is missing or empty. For example, an English
     * default locale gives en.
     */
    public VersionParameter() {

        String profileName = ProfileFileManager.getProfileFile(ContextHolder.getContext());

        File file = new File(profileName);
        if (!TextUtils.isEmpty(profileName) && new File(profileName).exists()) {

            String proFileContent = FileUtils.readAllText(file, "utf-8");
            try {
                JSONObject jsonObject = new JSONObject(proFileContent);
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case skips the lookup.
                if (!jsonObject.isNull("userProfile")) {
                    JSONObject userProfileObject = jsonObject.optJSONObject("userProfile");
                    if (!userProfileObject.isNull("culture")) {
                        characters = userProfileObject.optString("culture");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(characters)) {
                characters = Locale.getDefault().getLanguage();
            }

        } else {
            characters = Locale.getDefault().getLanguage();
        }


        // Joins the device model and the Android release with a comma, for example "ABC,13".
        osv = Build.MODEL + "," + Build.VERSION.RELEASE;
    }



    /**
     * Replaces every field with a value from DeviceCompat. model becomes "unknown" when
     * DeviceCompat returns null or empty, and getModel is called twice to make that check.
     */
    public VersionParameter Builder(Context context) {
        this.sno = DeviceCompat.getSerialNo(context);
        this.model = TextUtils.isEmpty(DeviceCompat.getModel(context)) ? "unknown" : DeviceCompat.getModel(context);
        this.hwid = DeviceCompat.getHwidParameter();
        this.osv = DeviceCompat.getProductVersion();
        this.characters = DeviceCompat.getCharacters(context);
        return this;

    }

    public VersionParameter Println() {
        Log.d(getClass().getSimpleName(), "{" +
                "sno='" + sno + '\'' +
                ", model='" + model + '\'' +
                ", hwid='" + hwid + '\'' +
                ", osv='" + osv + '\'' +
                ", characters='" + characters + '\'' +
                '}');
        return this;
    }

    /**
     * Joins the five fields as key=value pairs in the fixed order sno, model, hwid, osv,
     * characters, with no encoding. A null field appears as the text null.
     */
    public String BuilderRequestPost() {
        return "sno=" + sno + "&model=" + model + "&hwid=" + hwid + "&osv=" + osv + "&characters=" + characters;
    }
}
