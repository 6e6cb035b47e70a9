/*
 * Diagnostic configuration record with name, description, creator, time, soft and operation codes,
 * and id.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

public class DiagConfigModel {
    /** 配置名称如：China pack */
    public String config_name;
    /** 配置描述 */
    public String config_desc;
    /** 创建操作人 */
    public String cre_user;
    /** 创建时间 */
    public String cre_time;
    /** 配置省份语言 */
    public String soft_code;
    /** 配置代码如：1005 */
    public String oper_type;
    /** 编号 */
    public int id;

    /**
     * True when either oper_type or soft_code is null or empty; the other fields are not checked.
     */
    public boolean isInvalid() {
        return TextUtils.isEmpty(oper_type) || TextUtils.isEmpty(soft_code);
    }
}
