/*
 * Plain data holder for one directory listing: the path that was listed, plus the files and
 * subdirectories found, each with its name and path.
 */
package com.draronex.appcore.ecudata;

import java.util.ArrayList;
import java.util.List;

public class EcuDataLocalModel {
    public String parentPath;
    public List<EcuFile> files = new ArrayList<>();
    public List<Dir> dirs = new ArrayList<>();

    public static class Dir {
        public String dirName;
        public String path;
    }

    public static class EcuFile {
        public String fileName;
        public String filePath;
        public long size;
        public boolean hasUpload;
    }
}
