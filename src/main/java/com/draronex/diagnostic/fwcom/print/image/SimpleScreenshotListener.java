/*
 * Base ScreenshotListener with empty onFail and onPreStart, so subclasses override just what they
 * use.
 */
package com.draronex.diagnostic.fwcom.print.image;

public abstract class SimpleScreenshotListener implements ScreenshotListener {
    public void onFail(int code, String msg) {

    }

    public void onPreStart() {

    }
}
