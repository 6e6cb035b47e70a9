package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the VCI version check (dev/vci): code and msg describe the outcome, data lists the
 * firmware files the VCIs should hold.
 */
public class VCIVersionResult implements Serializable {
    public int code;
    public String msg;
    public List<BinsInfo> data;

    /**
     * One VCI firmware file. VCIProfile stores these as they came from the service.
     */
    public static class BinsInfo implements Serializable {
        /** 配置编码 */
        private String code;
        /** VCI硬件类型 */
        private int VCIType;
        /** 固件起始地址 */
        private int VCIStartAddress;
        /** 下载地址 */
        private String url;
        private String md5;
        /** 固件是否加密; an encrypted one forces the VCI download */
        private boolean encry;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getVCIType() {
            return VCIType;
        }

        public void setVCIType(int VCIType) {
            this.VCIType = VCIType;
        }

        public int getVCIStartAddress() {
            return VCIStartAddress;
        }

        public void setVCIStartAddress(int VCIStartAddress) {
            this.VCIStartAddress = VCIStartAddress;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public boolean isEncry() {
            return encry;
        }

        public void setEncry(boolean encry) {
            this.encry = encry;
        }
    }
}
