/*
 * Runs onWork and repeats it while the subclass asks for a retry and attempts remain. It returns
 * the last attempt's result, or onDefaultResult when that attempt threw and no retry followed.
 */
package com.draronex.diagnostic.fwcom;

public abstract class RetryWorker<TResult> {
    public int getRetryTimes() {
        return retryTimes;
    }

    public Exception getException() {
        return exception;
    }

    private int retryTimes;

    private Exception exception;

    protected RetryWorker(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Retries recurse. With retryTimes 2, onWork always throwing and onError true, there are three
     * attempts. The counter is not restored, so a reused instance has fewer retries left.
     */
    public TResult work() {
        TResult result = null;
        result = this.onDefaultResult();
        try {
            result = onWork();
            exception = null;
            if (this.onRetryDedicate(result) && this.retryTimes > 0) {
                this.retryTimes--;
                result = work();
            }
        }
        catch (Exception e) {
            exception = e;
            if (this.onError(e)) {
                if (this.retryTimes > 0) {
                    this.retryTimes--;
                    result = work();
                }
            }
        }
        return result;
    }

    protected abstract boolean onRetryDedicate(TResult result);

    protected abstract boolean onError(Exception e);

    protected abstract TResult onDefaultResult();

    protected abstract TResult onWork();

}
