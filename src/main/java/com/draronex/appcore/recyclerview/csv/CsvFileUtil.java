package com.draronex.appcore.recyclerview.csv;

import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CSV files that the data stream export wrote.
 */
public class CsvFileUtil {

    public static class CsvFile implements Serializable {
        public String name;
        /** Full path; the page deletes and opens a file by it. */
        public String path;
        public long size;
        public long time;
    }

    /**
     * @return the .csv files of the export folder, by name; empty when the folder is missing
     */
    public static List<CsvFile> getCsvFiles() {
        List<CsvFile> result = new ArrayList<>();
        File dir = new File(DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext()));
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".csv"));
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            CsvFile item = new CsvFile();
            item.name = file.getName();
            item.path = file.getAbsolutePath();
            item.size = file.length();
            item.time = file.lastModified();
            result.add(item);
        }
        return result;
    }
}
