/*
 * Holds a Source string and its Links array as public fields for serialization.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 快捷菜单列表数据模型
 */
public class ShortcutListModel implements Serializable {
    public String Source;
    public String[] Links;
}
