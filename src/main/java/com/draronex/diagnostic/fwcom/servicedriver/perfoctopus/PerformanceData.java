/*
 * Serialisable record of one measured operation: its kind, name, duration and whether it
 * succeeded. Fields are public as well as having getters and setters, so serialisers and callers
 * can use either.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

public class PerformanceData implements Serializable {

    public enum PerformanceType
    {
        Launch,
        CloudAPI,
        Network,
        Function,
    }

    public PerformanceData.PerformanceType getPerformanceType() {
        return performanceType;
    }

    public void setPerformanceType(PerformanceData.PerformanceType type) {
        performanceType = type;
    }

    public PerformanceData.PerformanceType performanceType;

    public String getPerformanceName() {
        return performanceName;
    }

    public void setPerformanceName(String name) {
        performanceName = name;
    }

    public String performanceName;

    public long getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(long time) {
        durationTime = time;
    }

    /**
     * This class fixes no unit for the duration, so callers must agree on one.
     */
    public long durationTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean success;
}
