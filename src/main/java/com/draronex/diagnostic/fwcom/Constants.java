/*
 * Holds the string keys used to store cached package lists. Each key's value is the same as its
 * field name.
 */
package com.draronex.diagnostic.fwcom;

/**
 * 缓存键类型
 */
public final class Constants {
    public static final String key_cache_pack_list = "key_cache_pack_list";//可用诊断软件包列表
    public static final String key_cache_special_pack_list = "key_cache_special_pack_list";//带特殊条件的可用诊断软件包列表
}
