/*
 * Accepts files whose names match any of a semicolon-separated list of wildcard patterns, passes
 * every directory and rejects every name that starts with a dot.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public class PtFileFilter implements FileFilter {
    String[] Filters;
    /**
     * A filter of exactly "*" leaves the list empty, which accepts every entry that is not hidden;
     * "*.txt;*.log" splits into two patterns.
     */
    public PtFileFilter(String filter){
        Filters= new String[0];
        if(!filter.equals("*")) {
            if (filter.contains(";"))
                Filters = filter.split(";");
            else
                Filters=new String[]{filter};
        }

    }
    @Override
    public boolean accept(File pathname) {
        String name = pathname.getName();
        if (!name.startsWith(".")) {            // filter all the hidden files.
            if(Filters==null)
                return true;
            if(Filters.length==0)
                return true;
            if(pathname.isFile()){
                String regexp;
                boolean ret=true;
                // The first matching pattern ends the loop; if none match, ret keeps the last
                // result, false.
                for(String filter:Filters){
                    regexp = fixRegexString(filter);
                    ret=name.matches(regexp);
                    if(ret)
                        break;
                }
                return ret;
            }
            else
                return true;

        } else {
            return false;
        }
    }
    /**
     * Each "*" becomes a match-anything regex, e.g. "*.txt" becomes "[\s\S]*.txt", which matches
     * "log.txt"; an empty pattern matches any name.
     */
    private String fixRegexString(String regexp){
        if(TextUtils.isEmpty(regexp))
            return "[\\s\\S]*";
        if(regexp.equals("*"))
            return "[\\s\\S]*";
        if(regexp.indexOf("*")>=0)
            return regexp.replace("*","[\\s\\S]*");
        return regexp;
    }
}
