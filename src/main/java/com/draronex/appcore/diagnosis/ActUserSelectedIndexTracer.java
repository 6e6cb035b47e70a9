/*
 * Remembers the last index chosen on each page, keyed by a page id built from the page's item
 * names. Unknown pages give -1, and a later register for the same page overwrites the earlier
 * index.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.ACTMessage;

import java.util.HashMap;
import java.util.Map;

public class ActUserSelectedIndexTracer {

    private Map<Integer, Integer> indexCache;

    public ActUserSelectedIndexTracer() {
        indexCache = new HashMap<Integer, Integer>();
    }

    public void registerSelectedIndex(int pageId, int index) {
        indexCache.put(pageId, index);
    }
    
    public int getUserLastSelectedIndex(int pageId){
    	if(indexCache.containsKey(pageId)){
    		return indexCache.get(pageId);
    	}
    	return -1;
    }

    public void clear() {
        indexCache.clear();
    }

    /**
     * Joins the names in order and hashes the result, e.g. names A and B give "AB".hashCode() =
     * 2081; null or empty input gives -1.
     */
    public static int calculatePageId(ACTMessage.ACTItem[] madateItems) {
        if (madateItems == null || madateItems.length == 0)
            return -1;

        String pageName = "";
        int length = madateItems.length;

        for (int i = 0; i < length; i++) {
            pageName += madateItems[i].name;
        }

        return pageName.hashCode();
    }
}
