/*
 * Holds account-activation fields and renders them as the form body that
 * UICloudService.activateAccount posts. The body is a "parameters=" prefix followed by a
 * hand-built JSON object. In it, hwid and comp are always present, and phone, email and nick
 * appear only when set.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

public class AccountActivateParameter extends PadCloudWebServiceParameter implements Serializable {

    public String hwID;     //Pad硬件ID
    public String email;    //邮箱
    public String phone;    //手机号
    public String serialNo; //Pad序列号
    public String nickname; //昵称

    public String password;

    public AccountActivateParameter(String hwID, String email, String serialNo, String nickname) {
        this.hwID = hwID;
        this.email = email;
        this.serialNo = serialNo;
        this.nickname = nickname;
    }

    public String getActivateParameterString() {
        // comp takes serialNo; a null hwID or serialNo passes escapeJson as null and is formatted
        // as the text null inside the quotes.
        String paramters = String.format(Locale.ENGLISH, "\"hwid\":\"%s\",\"comp\":\"%s\"", escapeJson(hwID), escapeJson(serialNo));
        if (!TextUtils.isEmpty(phone)) {
            paramters += String.format(Locale.ENGLISH, ",\"phone\":\"%s\"", escapeJson(phone));
        }

        if (!TextUtils.isEmpty(email)) {
            paramters += String.format(Locale.ENGLISH, ",\"email\":\"%s\"", escapeJson(email));
        }

        // A nickname is skipped when it is blank after trimming, whereas phone and email are
        // skipped only when null or empty; e.g. hwID "H", serialNo "S" and nickname "Bob" give
        // parameters={"hwid":"H","comp":"S","nick":"Bob"}.
        if (nickname != null && !nickname.trim().equals("")) {
            paramters += String.format(Locale.ENGLISH, ",\"nick\":\"%s\"", escapeJson(nickname));
        }

        return "parameters={" + paramters + "}";
    }

    private static String escapeJson(String value) {
        // Backslashes are replaced first so that the backslashes added before quotes are not
        // doubled again; e.g. a"b becomes a\"b.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
