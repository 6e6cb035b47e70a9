/*
 * Callbacks for a scroll step's success, failure and pre-scroll point; Adapter leaves only
 * onSuccess to implement.
 */
package com.draronex.diagnostic.fwcom.print.image;

public interface ScrollListener {
    void onSuccess();
    void onFail();
    void onPreScroll();

    abstract class Adapter implements ScrollListener {
        public void onFail() {
        }

        public void onPreScroll() {
        }
    }
}
