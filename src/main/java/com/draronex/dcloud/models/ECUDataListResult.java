/*
 * Serializable holder for a list of ECU data file entries, each pairing a file name with a flag
 * telling whether a local copy exists; it has plain accessors only, with no checks.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * QC版ECU数据文件列表
 */
public class ECUDataListResult implements Serializable {
    /**
     * Null until set; the getter returns this same list object, so changes made through it show
     * here.
     */
    private List<EcuFilesDTO> ecuFiles;

    public List<EcuFilesDTO> getEcuFiles() {
        return ecuFiles;
    }

    public void setEcuFiles(List<EcuFilesDTO> ecuFiles) {
        this.ecuFiles = ecuFiles;
    }

    public static class EcuFilesDTO implements Serializable {
        /** 文件名 (a path or URL; its path part names the local copy) */
        private String fileName;
        /** 是否存在本地 */
        private boolean localExists;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public boolean isLocalExists() {
            return localExists;
        }

        public void setLocalExists(boolean localExists) {
            this.localExists = localExists;
        }
    }
}
