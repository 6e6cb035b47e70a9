/*
 * Models the regional network-permission reply as a code, a message and an AllowInfo payload. It
 * also nests RequestParams, which renders the outgoing device id and position either as a JSON
 * object or as a form body. AllowInfo round-trips through fastjson: toString serializes it, and
 * fromJson parses it back, returning null on empty input or on a parse failure.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 区域联网许可信息
 */
public class AreaAllowInfoServiceResult implements Serializable {
    public int code;
    public String msg;
    public AllowInfo data;

    /**
     * 联网次数
     */
    public static class AllowInfo {
        public boolean state;
        /**
         * 服务器时间
         */
        public String serverNow;
        /** 设备 */
        public String sno;
        /**
         * 是否允许联网,
         * >0:还能联网多少次,
         * 0:次数已用完
         */
        public int usableTimes = 0;

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }

        public static AllowInfo fromJson(String json_string) {
            try {
                if (TextUtils.isEmpty(json_string)) {
                    return null;
                }

                return JSON.parseObject(json_string, AllowInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class RequestParams {
        /**
         * 设备 取X1
         */
        public String devid;
        /**
         * 坐标 -->经度,纬度,国家,省份,城市,乡,街道,门牌号,
         */
        public String position;

        public String toJsonString() {
            StringBuilder postContent = new StringBuilder();
            postContent.append("{");
            postContent.append("\"devid\":");
            // Null fields become empty strings; e.g. devid "X1" and a null position give
            // {"devid":"X1","position":""}.
            postContent.append("\"" + (devid == null ? "" : devid) + "\"");
            postContent.append(",");
            postContent.append("\"position\":");
            postContent.append("\"" + (position == null ? "" : position) + "\"");
            postContent.append("}");
            return postContent.toString();
        }

        public String toFormString() {
            StringBuilder postContent = new StringBuilder();
            // Same null handling in form layout: devid "X1" and a null position give
            // devid=X1&position=.
            postContent.append("devid=");
            postContent.append((devid == null ? "" : devid));
            postContent.append("&");
            postContent.append("position=");
            postContent.append((position == null ? "" : position));
            return postContent.toString();
        }
    }
}
