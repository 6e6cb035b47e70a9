// Stand-in for the search callback of the unserved com.inuker.bluetooth library
// (com.inuker.bluetooth.library.search.response.SearchResponse).
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
