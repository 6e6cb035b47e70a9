package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * One page of a database query: the rows of the page and the number of rows matching in all.
 */
public class SearchResult<T> implements Serializable {
    private T[] data;
    private int total;
    private int pageIndex;
    private int pageSize;

    public T[] getData() {
        return data;
    }

    public void setData(T[] data) {
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
