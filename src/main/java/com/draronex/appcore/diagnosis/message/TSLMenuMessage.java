/*
 * Extends CommonMessage with an array of menus read through fastjson; each menu's version info
 * decides the type it reports.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class TSLMenuMessage extends CommonMessage {

    public TSLMenu[] menus;

    public static class TSLMenu implements Serializable {
        /**
         * Input may supply this value under either path or name.
         */
        @JSONField(alternateNames = "name")
        public String path;
        public String title;
        public String description;
        public String subsystem;
        /**
         * fastjson never fills type from input, and writes it out from getType(). versions is read
         * from input but never written out.
         */
        @JSONField(deserialize = false)
        public String type;

        @JSONField(serialize = false)
        public TSLVersion versions;

        /**
         * A non-empty odin version takes precedence over firmware. With both set the result is
         * ODIN, and with neither set, or with no versions, it is empty.
         */
        public String getType() {
            if (versions == null) {
                return "";
            }

            if (!TextUtils.isEmpty(versions.odin)) {
                return "ODIN";
            }

            if (!TextUtils.isEmpty(versions.firmware)) {
                return "FIRMWARE";
            }

            return "";
        }

        public static class TSLVersion {
            public String odin;
            public String firmware;
        }
    }
}
