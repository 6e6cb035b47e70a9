/*
 * Builds an unknown-VIN report body. create allocates a new instance with an empty map,
 * putContentParameter adds pairs and returns this for chaining, and toContentParameter joins them
 * into key=value pairs separated by "&". The sno, vin and ver fields appear only in toString and
 * are not part of the built content.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *  未知VIN上报参数
 */

public class AutoVINServiceParameter implements Serializable {

    /**PAD序列号*/
    public String sno;
    /** 联网VIN*/
    public String vin;
    /**本地VIN库版本号*/
    public String ver;

    /**类实例对象*/
    private static AutoVINServiceParameter autoVINServiceParameter;
    /**参数*/
    private Map<String,String> mParameterMap;
    /**Content内容*/
    private String Content = "";

    @Override
    public String toString() {
        return "{sno:" + "'" + sno + "', vin:" + "'" + vin+"', ver:" + "'"+ver+"'}";
    }

    /**
     * Each call replaces the shared static instance field; MaxSize is only the map's initial
     * capacity.
     */
    public static AutoVINServiceParameter create(int MaxSize){
        autoVINServiceParameter = new AutoVINServiceParameter();
        autoVINServiceParameter.mParameterMap = new HashMap<String, String>(MaxSize);
        return autoVINServiceParameter;
    }

    /**
     * Only instances made by create have a map; on one made with new, this throws
     * NullPointerException.
     */
    public AutoVINServiceParameter putContentParameter(String Key,String Value){
        mParameterMap.put(Key, Value);
        return this;
    }

    public String toContentParameter(){
        Content = "";
        // HashMap iteration order is unspecified, so the pairs can come out in any order.
        for (Map.Entry<String, String> stringStringEntry : mParameterMap.entrySet()) {
            Content += stringStringEntry.getKey() + "=" + stringStringEntry.getValue() + "&";
        }
        // The trailing "&" is cut, e.g. "sno=A&" becomes "sno=A"; with an empty map Content stays
        // "" and is returned.
        if (!TextUtils.isEmpty(Content))
            Content = Content.substring(0, Content.lastIndexOf("&"));
        return Content;
    }

}
