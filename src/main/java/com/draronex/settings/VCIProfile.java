/*
 * Holds a list of VCI bin configurations, finds entries by VCI type or by code, edits the list,
 * and converts to and from JSON with fastjson. The list starts as null: lookups treat null as
 * empty, and addVciConfig creates the list on the first add.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.VCIVersionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 存储的VCI相关配置信息对象
 */
public class VCIProfile implements Serializable {

    private List<VCIVersionResult.BinsInfo> vciConfigs;

    public List<VCIVersionResult.BinsInfo> getVciConfigs() {
        return vciConfigs;
    }

    public void setVciConfigs(List<VCIVersionResult.BinsInfo> vciConfigs) {
        this.vciConfigs = vciConfigs;
    }

    /**
     * The first entry whose type matches wins: with two entries of type 3, the earlier one's
     * address is returned. -1 means the list is null or nothing matches.
     */
    public int getVCIStartAddress(int type) {
        if (vciConfigs == null) {
            return -1;
        }
        for (VCIVersionResult.BinsInfo binsInfo : vciConfigs) {
            if (type == binsInfo.getVCIType()) {
                return binsInfo.getVCIStartAddress();
            }
        }
        return -1;
    }

    public VCIVersionResult.BinsInfo getBinsInfo(int type) {
        if (vciConfigs == null) {
            return null;
        }
        for (VCIVersionResult.BinsInfo binsInfo : vciConfigs) {
            if (type == binsInfo.getVCIType()) {
                return binsInfo;
            }
        }
        return null;
    }

    /**
     * Codes are compared with Objects.equals, so two null codes count as equal. config itself must
     * not be null, or getCode throws.
     */
    public int indexOfVciConfigs(VCIVersionResult.BinsInfo config) {
        if (vciConfigs == null) {
            return -1;
        }
        for (int i = 0; i < vciConfigs.size(); i++) {
            if (Objects.equals(vciConfigs.get(i).getCode(), config.getCode())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends even when an entry with the same code is already in the list.
     */
    public void addVciConfig(VCIVersionResult.BinsInfo config) {
        if (vciConfigs == null) {
            vciConfigs = new ArrayList<>();
        }
        vciConfigs.add(config);
    }

    /**
     * Out-of-range indexes are ignored without error, including the -1 that indexOfVciConfigs
     * returns when nothing matches.
     */
    public void removeVciConfig(int index) {
        if (vciConfigs == null) {
            return;
        }
        if (index < 0 || index >= vciConfigs.size()) {
            return;
        }
        vciConfigs.remove(index);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null for empty text or when fastjson throws; the exception is only printed.
     */
    public static VCIProfile fromJson(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return JSON.parseObject(json, VCIProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
