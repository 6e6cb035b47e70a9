/*
 * Paging request for a listing that renders as fastjson JSON or as a URL query string. Unlike
 * ListFileParameter, its query always includes SessionID and FileName, even when they are empty.
 * Optional pairs follow, each ending in "&", and the last "&" is removed.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListQCFileParameter implements Serializable {
    public String SessionID;
    public String ContentType;
    public String FileName;
    public String parent_abs_path;
    public String SerialNo;
    public int PageSize;
    public int PageIndex;
    public String type;

    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }

    /**
     * Example: PageSize=10, PageIndex=2, SessionID "s1" and nothing else set gives
     * "PageSize=10&PageIndex=2&SessionID=s1&FileName=".
     */
    public String toHttpGetParameter() {
        StringBuilder _Parameter = new StringBuilder();
        _Parameter.append("PageSize=");
        _Parameter.append(this.PageSize);
        _Parameter.append("&");
        _Parameter.append("PageIndex=");
        _Parameter.append(this.PageIndex);
        _Parameter.append("&");
        // SessionID is appended raw and unconditionally; StringBuilder writes a null value as the
        // text null.
        _Parameter.append("SessionID=");
        _Parameter.append(this.SessionID);
        _Parameter.append("&");
        if (!TextUtils.isEmpty(this.FileName)) {
            _Parameter.append("FileName=");
            try {
                _Parameter.append(URLEncoder.encode(this.FileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            _Parameter.append("&");
        } else {
            _Parameter.append("FileName=");
            _Parameter.append("&");
        }
        if (!TextUtils.isEmpty(this.parent_abs_path)) {
            _Parameter.append("parent_abs_path=");
            try {
                _Parameter.append(URLEncoder.encode(this.parent_abs_path, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            _Parameter.append("&");
        }
        // SerialNo and type are appended without URL encoding.
        if (!TextUtils.isEmpty(this.SerialNo)) {
            _Parameter.append("SerialNo=");
            _Parameter.append(this.SerialNo);
            _Parameter.append("&");
        }
        if(!TextUtils.isEmpty(this.type)){
            _Parameter.append("type=");
            _Parameter.append(this.type);
            _Parameter.append("&");
        }
        String result = _Parameter.toString();
        // Trims the final "&"; the string is never empty because PageSize is always written.
        if (!TextUtils.isEmpty(result)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
