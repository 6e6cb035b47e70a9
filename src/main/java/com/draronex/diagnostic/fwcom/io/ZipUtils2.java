package com.draronex.diagnostic.fwcom.io;

/**
 * Entry name fixes applied while extracting archives.
 */
public class ZipUtils2 {

    /**
     * Gives a database entry the upper-case ".MDB" extension the package code looks for, in any
     * case it was stored with: "cn_a.mdb" becomes "cn_a.MDB". Other names are returned as they
     * are.
     */
    public static String fixFileName(String entryName) {
        if (entryName == null || !entryName.toLowerCase().endsWith(".mdb")) {
            return entryName;
        }
        return entryName.substring(0, entryName.length() - 4) + ".MDB";
    }
}
