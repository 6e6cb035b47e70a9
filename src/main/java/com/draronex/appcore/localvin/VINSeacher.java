/*
 * Looks up the text stored for a VIN in a folder tree inside a database directory. The first three
 * characters choose a top folder. Below it, folder names of the form position_text name the VIN
 * substring that must match to go one level deeper, and findVehicle keeps descending while a match
 * exists. The piece.xda file in the deepest matched folder, or else in the nearest ancestor that
 * has one, is returned as UTF-8 text. The result is null for a VIN shorter than three characters
 * and an empty string when no prefix folder or piece file is found.
 */
package com.draronex.appcore.localvin;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VINSeacher {
    private VINDatabase database;

    public VINSeacher(VINDatabase database) {
        this.database = database;
    }

    public String findVehicle(String vin) {
        if (TextUtils.isEmpty(vin) || vin.length() < 3) return null;

        // For a VIN such as ABCDEFG the prefix folder is ABC.
        String prefix = vin.substring(0, 3);
        String path = database.getPath() + "/" + prefix;

        if (!directoryExists(path)) return "";

        String selectDir = "";
        boolean found;

        //repeat until no longer matching directory is found
        do {
            found = false;
            // Each level maps a start position to the distinct substring lengths used by the names
            // of its subfolders.
            HashMap<Integer, List<Integer>> dirInfo = parseDir(path);

            if (dirInfo != null && dirInfo.keySet().size() > 0) {
                for (int pos : dirInfo.keySet()) {
                    for (int len : dirInfo.get(pos)) {
                        // A window that runs past the end of the VIN is skipped.
                        if (pos + len > vin.length()) continue;
                        // At position 3 with length 2 and VIN ABCDEFG, the candidate is path/3_DE.
                        String dir = path + "/" + pos + "_" + vin.substring(pos, pos + len);
                        // Among existing candidates the longest full path wins; each candidate
                        // extends the current path, so it is always longer than the folder chosen
                        // one level up.
                        if (directoryExists(dir) && dir.length() > selectDir.length()) {
                            found = true;
                            selectDir = dir;
                        }
                    }

                    // The search stops at the first position, in the map's iteration order, that
                    // yields a match; other positions on this level are not tried.
                    if (found) break;
                }
            }

            if (dirInfo != null)
                dirInfo.clear();
            if (found) path = selectDir;
        } while (found);

        if (!TextUtils.isEmpty(selectDir)) path = selectDir;

        //读取vin码
        String piecePath = path + "/piece.xda";

        //try find vin
        if (fileExists(piecePath)) {
            return FileUtils.readAllText(new File(piecePath), "UTF-8");
        }

        // Walks up one path segment at a time and returns the first piece.xda found; "" is
        // returned once no slash remains after the first character.
        do {
            int i = path.lastIndexOf('/');
            if (i <= 0) return "";

            path = path.substring(0, i);

            String t = path + "/piece.xda";
            if (fileExists(t)) {
                return FileUtils.readAllText(new File(t), "UTF-8");
            }
        } while (true);
    }

    private boolean directoryExists(String path) {
        return new File(path).exists();
    }

    /**
     * Both helpers only test that the path exists; neither checks whether it is a file or a
     * folder.
     */
    private boolean fileExists(String path) {
        return directoryExists(path);
    }

    private HashMap<Integer, List<Integer>> parseDir(String dir) {
        // The trailing slash lets baseLen remove the parent part, leaving a bare name such as
        // 3_DE.
        if (!dir.endsWith("/")) dir += "/";

        String[] paths = findAllDirectories(dir, "_");
        int baseLen = dir.length();

        if (paths == null || paths.length == 0) return null;

        HashMap<Integer, List<Integer>> map = new HashMap<>();
        for (String path : paths) {
            String[] items = path.substring(baseLen).split("_");
            // The text before the first underscore must be a decimal number; 3_DE gives position 3
            // and length 2.
            int pos = Integer.valueOf(items[0]);
            int len = items[1].length();

            if (map.containsKey(pos)) {
                // A length that is already listed for a position is stored only once.
                if (!map.get(pos).contains(len)) {
                    map.get(pos).add(len);
                }
            } else {
                List<Integer> list = new ArrayList<>();
                list.add(len);
                map.put(pos, list);
            }
        }

        return map;
    }

    private String[] findAllDirectories(String rootDir, String matchStr) {
        String result[] = null;

        File dir = new File(rootDir);
        if (!dir.exists()) return null;

        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) return false;

                String name = pathname.getName();

                // Only folders whose name has an underscore after the first character are
                // accepted.
                if (name.indexOf("_") > 0)
                    return true;

                return false;
            }
        });

        if (files == null || files.length == 0) return null;

        result = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            result[i] = files[i].getAbsolutePath();
        }

        return result;
    }
}
