/*
 * Holds one stream's state: the observed min and max, user thresholds kept as strings with a
 * customValue flag, a real-time value and a threshold-exceeded flag. setMax and setMin also raise
 * updateMax and updateMin, which callers clear through their setters. Writing the public fields
 * directly leaves those flags unchanged. getMax and getMin turn the floats into display text
 * without trailing zeros.
 */
package com.draronex.appcore.recyclerview.model;

import java.math.BigDecimal;

public class DataStreamCache {
    public float max;       // 数据流最大值
    public float min;       // 数据流最小值
    public boolean customValue;
    public String sillMax;
    public String sillMin;
    public Long pdId;
    /**
     * Set only by setMax and setUpdateMax, not by writes to the public max field.
     */
    private boolean updateMax;
    private boolean updateMin;
    public String realTimeValue;
    public boolean isThresholdExceeded;

    public void setMax(float max) {
        this.max = max;
        this.updateMax = true;
    }

    public void setMin(float min) {
        this.min = min;
        this.updateMin = true;
    }

    public boolean isUpdateMax() {
        return updateMax;
    }

    public void setUpdateMax(boolean updateMax) {
        this.updateMax = updateMax;
    }

    public void setUpdateMin(boolean updateMin) {
        this.updateMin = updateMin;
    }

    public boolean isUpdateMin() {
        return updateMin;
    }

    public boolean isCustomValue() {
        return customValue;
    }

    public void setCustomValue(boolean customValue) {
        this.customValue = customValue;
    }

    public String getSillMax() {
        return sillMax;
    }

    public void setSillMax(String sillMax) {
        this.sillMax = sillMax;
    }

    public String getSillMin() {
        return sillMin;
    }

    public void setSillMin(String sillMin) {
        this.sillMin = sillMin;
    }

    public Long getPdId() {
        return pdId;
    }

    public void setPdId(Long pdId) {
        this.pdId = pdId;
    }

    public String getRealTimeValue() {
        return realTimeValue;
    }

    public void setRealTimeValue(String realTimeValue) {
        this.realTimeValue = realTimeValue;
    }

    public boolean isThresholdExceeded() {
        return isThresholdExceeded;
    }

    public void setThresholdExceeded(boolean thresholdExceeded) {
        isThresholdExceeded = thresholdExceeded;
    }

    public String getMax() {
        return getValue(String.valueOf(max));
    }

    public String getMin() {
        return getValue(String.valueOf(min));
    }

    /**
     * "0.0" returns "0" directly. Other values are normalised, so "100.0" becomes 1E+2 and prints
     * as "100", "12.5" stays "12.5", and "1.0E10" prints as "10000000000". Text that BigDecimal
     * cannot parse, such as "NaN" or "Infinity", prints a stack trace and yields "0".
     */
    private String getValue(String value) {
        if(value.equals("0.0")){
            return "0";
        }
        try {
            return new BigDecimal(value).stripTrailingZeros().toPlainString();
        }catch (Exception e){
            e.printStackTrace();
            return "0";
        }

    }
}
