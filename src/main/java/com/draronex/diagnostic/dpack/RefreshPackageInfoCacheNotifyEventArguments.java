/*
 * Event data for the progress of a package-info cache refresh: the application id being handled,
 * its index out of a total, an optional error and a canceled flag. The constructor always starts
 * with canceled false, and every setter except setError is protected, so outside this package and
 * its subclasses only the error can change after construction.
 */
package com.draronex.diagnostic.dpack;

public class RefreshPackageInfoCacheNotifyEventArguments {
    private String applicationId;
    private int total;
    private int index;
    private boolean canceled;
    private Exception error;

    public RefreshPackageInfoCacheNotifyEventArguments(String applicationId, int total, int index, Exception error) {
        this.applicationId = applicationId;
        this.total = total;
        this.index = index;
        this.canceled = false;
        this.error = error;
    }

    public String getApplicationId() {
        return applicationId;
    }

    protected void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public int getTotal() {
        return total;
    }

    protected void setTotal(int total) {
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    public boolean isCanceled() {
        return canceled;
    }

    protected void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
