/*
 * Paging request for a file listing that renders itself either as fastjson JSON of its public
 * fields or as a URL query string. The query form always starts with PageSize and PageIndex and
 * appends optional keys only when non-empty. Each pair is written with a trailing "&", and the
 * last one is cut off at the end.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListFileParameter implements Serializable {
    public int PageSize;
    public int PageIndex;
    public String name;
    public String parent_abs_path;
    public String sno;
    public String type;

    /**
     * Serializes all public fields, including empty ones, unlike the query-string form.
     */
    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }

    public String toHttpGetParameter() {
        StringBuilder _Parameter = new StringBuilder();
        _Parameter.append("PageSize=");
        _Parameter.append(this.PageSize);
        _Parameter.append("&");
        _Parameter.append("PageIndex=");
        _Parameter.append(this.PageIndex);
        _Parameter.append("&");
        // name and parent_abs_path go through URLEncoder, so a space becomes "+"; if encoding
        // threw, the key would still be written with an empty value.
        if (!TextUtils.isEmpty(this.name)) {
            _Parameter.append("name=");
            try {
                _Parameter.append(URLEncoder.encode(this.name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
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
        // sno and type are appended without URL encoding.
        if (!TextUtils.isEmpty(this.sno)) {
            _Parameter.append("sno=");
            _Parameter.append(this.sno);
            _Parameter.append("&");
        }
        if(!TextUtils.isEmpty(this.type)){
            _Parameter.append("type=");
            _Parameter.append(this.type);
            _Parameter.append("&");
        }
        String result = _Parameter.toString();
        // Always true, because PageSize is always written. For PageSize=20, PageIndex=1 and name
        // "a b", the string "PageSize=20&PageIndex=1&name=a+b&" becomes
        // "PageSize=20&PageIndex=1&name=a+b".
        if (!TextUtils.isEmpty(result)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
