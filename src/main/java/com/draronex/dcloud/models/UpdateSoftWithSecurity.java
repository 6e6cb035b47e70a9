/*
 * Describes one software update entry with category, version, file and date fields, and serializes
 * it to JSON through DraronexJson. toString and toJsonString both serialize the whole object.
 * toShortString serializes six chosen fields for compact output. The private checkParam overloads
 * turn a value that may be null into a default value or a quoted JSON-style fragment.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.json.DraronexJson;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateSoftWithSecurity implements Serializable {
    public Integer TypeId;
    public String CategoryName;

    public String ProKeyword;
    public Integer SNID;

    public String SelName;
    public Integer CID;
    public Integer CCID;
    /**
     * 版本
     */
    public String Version;
    public String CodeNo;
    public String LanguageCode;
    public String[] Desc;
    public String[] IncVersions;

    public Boolean IsCheck;
    public Date AddTime;
    public Date Deadline;

    public String ProductSN;
    public String ProductSNFixed;
    public String FileName;
    public String FilePath;

    @Override
    public String toString() {
        return DraronexJson.toJsonString(this);
    }

    /**
     * Puts only CodeNo, SelName, Version, AddTime, Desc and IncVersions into a HashMap and
     * serializes that map. Key order in the output therefore follows the map's iteration order,
     * not the order of the put calls.
     */
    public String toShortString() {
        Map<String,Object> objectMap = new HashMap<>();
        objectMap.put("CodeNo", CodeNo);
        objectMap.put("SelName", SelName);
        objectMap.put("Version", Version);
        objectMap.put("AddTime", AddTime);
        objectMap.put("Desc", Desc);
        objectMap.put("IncVersions", IncVersions);
        return DraronexJson.toJsonString(objectMap);
    }

    public String toJsonString(){
        return DraronexJson.toJsonString(this);

    }

    /**
     * Maps a null Integer to 0, so that auto-unboxing does not throw NullPointerException.
     */
    private int checkParam(Integer param){
        if (param == null){
            return 0;
        }
        return param;
    }

    /**
     * Maps a null Boolean to false, so that unboxing does not throw.
     */
    private boolean checkParam(Boolean param){
        if (param == null){
            return false;
        }
        return param;
    }

    /**
     * A null date falls back to the current time in epoch milliseconds, so the result differs from
     * call to call.
     */
    private long checkParam(Date param){
        if (param == null){
            return System.currentTimeMillis();
        }
        return param.getTime();
    }

    /**
     * Wraps the value in double quotes with no escaping. Null and empty input both yield a pair of
     * quote characters.
     */
    private String checkParam(String param){
        if (TextUtils.isEmpty(param)){
            return "\"\"";
        }
        return "\""+param+"\"";
    }

    /**
     * Quotes each element, adds a comma after it, then removes the last comma. For example,
     * {"a","b"} gives ["a","b"], and null or empty input gives []. A null element appears as
     * "null".
     */
    private String checkParam(String[] param){
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (param == null || param.length == 0){
            builder.append("]");
            return builder.toString();
        }
        for (int index = 0;index<param.length;index++){
            builder.append("\"");
            builder.append(param[index]);
            builder.append("\"");
            builder.append(",");
        }
        // Removes the trailing comma left by the loop. This line is reached only after at least
        // one element has been written.
        builder.replace(builder.length() - 1,builder.length(),"");
        builder.append("]");
        String paramStr = builder.toString();
        builder.delete(0, builder.length());
        return paramStr;
    }
}
