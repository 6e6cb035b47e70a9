/*
 * Persists a list of strings as CRLF-terminated lines in a file named cache under a root
 * directory, shared through a lazily created singleton. addItem appends one line, allItems reads
 * and splits the whole file, and removeItem and removeItems rewrite the file without the first
 * matching line for each item. Every file access is synchronized on the cacheFile object, so reads
 * and rewrites through one instance don't interleave.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TraceFileCache {
    static TraceFileCache instance;
    private String cacheFilePath;
    private String rootDir;
    private final static String CACHE_FILE_NAME = "cache";
    private File cacheFile;
    /**
     * Synchronized so two threads can't each create an instance; rootDir only matters on the first
     * call, and later calls return that instance whatever directory they pass.
     */
    public synchronized static TraceFileCache getInstance(String rootDir)
    {
        if (instance == null)
        {
            instance = new TraceFileCache(rootDir);
        }
        return instance;
    }
    public TraceFileCache(String rootDir)
    {
        this.rootDir=rootDir;
        File directory=new File(rootDir);
        if(!directory.exists()){
            // mkdir creates only the last path segment, so the parent of rootDir must already
            // exist.
            directory.mkdir();
        }
        // Avoids a doubled separator: "/data/x/" and "/data/x" both give "/data/x/cache".
        if(rootDir.endsWith("/"))
        {
            cacheFilePath = rootDir + CACHE_FILE_NAME;
        }
        else
        {
            cacheFilePath = rootDir + "/" + CACHE_FILE_NAME;
        }
        cacheFile=new File(cacheFilePath);
        if(!cacheFile.exists()){
            try {
                cacheFile.createNewFile();
            } catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }
    public List<String> allItems()
    {
        synchronized (cacheFile)
        {
            if(cacheFile.exists())
            {
                String str = FileUtils.readAllText(cacheFile, "UTF-8");
                if(TextUtils.isEmpty(str))
                {
                    // An existing but empty file yields null rather than an empty list, so callers
                    // must handle null.
                    return null;
                }
                // Blank entries produced by consecutive separators are dropped.
                String[] strs = str.split("\\r\\n");
                List<String> list=new ArrayList<>();
                for( String string: strs )
                {
                    if(!TextUtils.isEmpty(string))
                    {
                        list.add(string);
                    }
                }
                return list;
            }
        }
        return null;
    }
    public boolean addItem(String item)
    {
        synchronized (cacheFile)
        {
            return FileUtils.writeFile(cacheFilePath,item+"\r\n",true,"UTF-8");
        }
    }
    public boolean removeItem(String item)
    {
        synchronized (cacheFile)
        {
            //判断文件是否存在，不存在则新建一个
            if(!cacheFile.exists()){
                try {
                    cacheFile.createNewFile();
                } catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
            String str = FileUtils.readAllText(cacheFile, "UTF-8");
            if(!TextUtils.isEmpty(str))
            {
                // Pattern.quote makes the item match literally, so regex characters in it are not
                // interpreted. Only the first occurrence goes, e.g. "a\r\nb\r\na\r\n" minus "a"
                // leaves "b\r\na\r\n".
                str=str.replaceFirst(Pattern.quote(item + "\r\n"), "");
            }
            else
            {
                str="";
            }
            return FileUtils.writeFile(cacheFilePath,str,false,"UTF-8");
        }
    }
    public boolean removeItems(List<String> items)
    {
        // Returns false without touching the file when there is nothing to remove.
        if(items==null||items.size()==0)
        {
            return false;
        }
        synchronized (cacheFile)
        {
            String str = FileUtils.readAllText(cacheFile, "UTF-8");
            // Each list entry removes one occurrence, so listing an item twice removes two of its
            // lines.
            for( String s: items )
            {
                str=str.replaceFirst(Pattern.quote(s + "\r\n"), "");
            }
            return FileUtils.writeFile(cacheFilePath,str,false,"UTF-8");
        }
    }
}
