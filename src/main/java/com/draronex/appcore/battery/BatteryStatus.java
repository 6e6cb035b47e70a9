/*
 * Holds a charge flag (1 charging, 0 not) and a battery percentage (-1 until read), logged as
 * JSON; isChanged both compares and overwrites the two fields, so repeating a call with the same
 * values returns false.
 */
package com.draronex.appcore.battery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BatteryStatus implements Serializable {

    //0：未充电；1：电池充电状态
    public int status;
    //电池电量百分比 -1：未获取到电量
    public int measure = -1;

    @JSONField(deserialize = false, serialize = false)
    public boolean isChanged(int status, int measure) {
        boolean isChanged = false;
        if (this.status != status) {
            this.status = status;
            isChanged = true;
        }
        if (this.measure != measure) {
            this.measure = measure;
            isChanged = true;
        }
        return isChanged;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
