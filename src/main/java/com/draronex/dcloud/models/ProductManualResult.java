package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

public class ProductManualResult {
    /**
     * filename：	FileName-----返回文件路径 oss
     * version：	Version-----文件版本号
     * languageCode：	LanguageCode-----语言代码
     * downloadUrl:	FullUrl----返回完整下载路径 oss
     * desc：	Desc-----描述
     */
    @JSONField(name = "FileName")
    public String filename;
    @JSONField(name = "Version")
    public String version;
    @JSONField(name = "LanguageCode")
    public String languageCode;
    @JSONField(name = "FullUrl")
    public String downloadUrl;
    @JSONField(name = "Desc")
    public String desc;
}
