/*
 * Server-issued client configuration, mapped by fastjson through @JSONField names onto the Java
 * field names. It holds diagnostic function flags, package operation lists for each language and
 * supported culture id pairs.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 服务器下发的客户端配置
 */
public class ClientConfig {

    /**
     * 诊断功能
     */
    @JSONField(name = "DiagFlags")
    public String[] diagFunctions;

    /**
     * 诊断功能包
     */
    @JSONField(name = "DiagPackageOpers")
    public DiagPkgConfig[] diagPkgConfigs;

    /**
     * 支持的语言列表
     */
    @JSONField(name = "Cultures")
    public SuptCulture[] suptCultures;


    /**
     * Each entry pairs a culture name, read from the JSON key "name", with the package operations
     * under "value".
     */
    public static class DiagPkgConfig {

        /**
         * 支持的语言
         */
        @JSONField(name = "name")
        public String supportCulture;

        /**
         * 下载的诊断包
         */
        @JSONField(name = "value")
        public DiagPkgOper[] diagPkgOpers;


        public static class DiagPkgOper {
            @JSONField(name = "OperType")
            public String operType;

            @JSONField(name = "DiagPackageId")
            public String pkgId;
        }
    }

    /**
     * 支持的语言
     */
    public static class SuptCulture {
        /**
         * The two culture ids come from the JSON keys UgdsvcLanguageID and AppLanguageID.
         */
        @JSONField(name = "UgdsvcLanguageID")
        public String code;

        @JSONField(name = "AppLanguageID")
        public String id;
    }
}
