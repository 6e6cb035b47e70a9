/*
 * Holds one shared registry that maps URL substrings to listeners, and passes a reported URL to
 * every listener whose keyword appears in it.
 */
package org.apache.cordova.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ResourceFilter {
    private static final ResourceFilter ourInstance = new ResourceFilter();
    private Map<String, FilterListener> listenerMap = new HashMap<>();
    private String keyword;
    private FilterListener listener;

    public static ResourceFilter getInstance() {
        return ourInstance;
    }

    private ResourceFilter() {
    }

    public interface FilterListener {
        void filterResult(String url);
    }

    public void filterWhen(String keyword, FilterListener listener) {
        // Registering a keyword that is already present replaces its earlier listener.
        listenerMap.put(keyword, listener);
        this.keyword = keyword;
        this.listener = listener;
    }

    public void notify(String url) {
        Set<String> keys = listenerMap.keySet();
        // A URL can contain several keywords, and then each matching listener fires, in the
        // HashMap's unspecified order.
        for (String key : keys) {
            FilterListener listener = listenerMap.get(key);
            if (url.contains(key) && listener != null) listener.filterResult(url);
        }
    }
}
