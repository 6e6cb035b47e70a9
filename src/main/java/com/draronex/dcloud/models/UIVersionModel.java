/*
 * Holds a version string and a URL as public serializable fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 用于解析服务器返回的UI版本
 */
public class UIVersionModel implements Serializable {
    public String ver;
    public String url;
}
