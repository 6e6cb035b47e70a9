/*
 * Serializable file-selection prompt: a folder path, its entries flagged as folder or file, files
 * that must be selected, and flags for selecting all, free input, multi-selection and selection
 * notices.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class FileMessage implements Serializable {
    public String title;
    public String prompt;
    public String folderPath;
    public boolean selectAll;
    public boolean canInput;
    public String defaultValue;
    public String[] mustSelectedFiles;
    public boolean canMultiSelected;
    public boolean notifyWhenSelectFile;
    public FileItem[] items;

    public static class FileItem implements Serializable {
        public boolean isFolder;
        public String name;
    }
}
