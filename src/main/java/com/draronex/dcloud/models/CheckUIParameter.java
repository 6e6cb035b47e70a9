/*
 * Carries the five values that UICloudService.checkUI copies, one by one, into its request map.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class CheckUIParameter implements Serializable {
    /** 特征值 */
    public String characters;
    /** 硬件ID */
    public String hwid;
    /** 硬件型号 */
    public String model;
    /** 操作系统版本号 */
    public String osv;
    /** app序列号 */
    public String sno;
}
