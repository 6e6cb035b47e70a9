/*
 * Null-safe emptiness and membership checks for arrays, lists and maps, plus a filter over arrays
 * driven by a callback. Each check treats a null container the same as an empty one and returns
 * false or true rather than throwing.
 */
package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {
    public static <T> boolean isArrayNullOrEmpty(T[] array)
    {
        return ((array==null) || (array.length==0));
    }

    public static <K,T> boolean isMapNullOrEmpty(java.util.Map<K,T> map){
        return ((map==null) || (map.size()==0));
    }

    public static <T> boolean isArrayNullOrEmpty(java.util.List<T> array)
    {
        return ((array==null) || (array.size()==0));
    }
    public static <T> boolean isArrayNullOrEmpty(java.util.ArrayList<T> array)
    {
        return ((array==null) || (array.size()==0));
    }
    /**
     * Case-insensitive linear scan. Unlike the array overload, an empty soughtFor is searched for
     * rather than rejected. A null soughtFor matches nothing because equalsIgnoreCase(null) is
     * false.
     */
    public static boolean containsIgnoreCase(java.util.List<String> list, String soughtFor)
    {
        if ((list==null) || (list.size()==0))
            return false;

        for (String current : list)
        {
            if (current.equalsIgnoreCase(soughtFor)){
                return true;
            }
        }

        return false;
    }
    public static boolean containsIgnoreCase(String[] list, String soughtFor)
    {
        if ((list==null) || (list.length==0) || (TextUtils.isEmpty(soughtFor)))
            return false;

        for (String current : list)
        {
            if (current.equalsIgnoreCase(soughtFor)){
                return true;
            }
        }

        return false;
    }

    public static  boolean contains(List<String> list, String soughtFor)
    {
        if ((list==null) || (list.size()==0))
            return false;

        for (String current : list)
        {
            if (current.equals(soughtFor)){
                return true;
            }
        }

        return false;
    }

    public static  boolean contains(String[] list, String soughtFor)
    {
        if ((list==null) || (list.length==0))
            return false;

        // An empty or null soughtFor returns false here, whereas the List overload still searches
        // and can match an empty element.
        if (TextUtils.isEmpty(soughtFor))
            return false;

        for (String current : list)
        {
            if (current.equals(soughtFor)){
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the original element t, not the value edit returns; edit's result only decides
     * inclusion by being non-null. Arrays.copyOf makes an array of the source's runtime component
     * type sized to the match count, so toArray fills it in place. For example, three kept out of
     * five gives a length-3 array.
     */
    public static <T> T[] filter(T[] source, Editor<T> editor) {
        ArrayList<T> list = new ArrayList<T>();
        for (T t : source) {
            T edit = editor.edit(t);
            if (edit != null) {
                list.add(t);
            }
        }
        return list.toArray((T[]) Arrays.copyOf(source, list.size()));
    }

    public interface Editor<T> {
        T edit(T t);
    }
}
