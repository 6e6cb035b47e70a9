/*
 * Captures a view as a bitmap on the main looper and reports through an optional listener. start
 * only posts capture, which always calls onPreStart first and then checks the target's size. A
 * plain capture takes one ScreenshotUtils image. A long capture chains captureTile calls: each
 * scrolls, waits for the view to redraw, grabs a tile and only then schedules the next, so tiles
 * arrive in order in one shared list. After the last tile the list is merged, the tiles are
 * recycled and the original scroll position is restored, also on failure.
 */
package com.draronex.diagnostic.fwcom.print.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a screenshot of a view on the main thread: either what is on screen, or (long type) the
 * whole scrollable content, captured page by page while scrolling and stacked into one bitmap.
 * The listener gets onPreStart, then onSuccess or onFail.
 */
public class Screenshot {

    /**
     * Codes passed to onFail: no target, a view too small to capture, or a capture that threw or
     * gave no bitmap.
     */
    public static final int ERROR_NO_TARGET = 1;
    public static final int ERROR_EMPTY_VIEW = 2;
    public static final int ERROR_CAPTURE = 3;

    /**
     * Time the view gets to redraw after a scroll before its page is captured.
     */
    private static final long SCROLL_SETTLE_MS = 150;

    /**
     * ScreenshotUtils.getScreenshot cuts 18 pixels off each side.
     */
    private static final int CROP_WIDTH = 36;

    private final View target;
    private final boolean longScreenshot;
    private final ScreenshotListener listener;
    private final Handler handler;

    private Screenshot(Builder builder) {
        this.target = builder.target;
        this.longScreenshot = builder.longScreenshot;
        this.listener = builder.listener;
        // Every step, including the delayed tile captures, runs on this main-looper handler, so no
        // two steps of one capture overlap.
        this.handler = new Handler(builder.context.getMainLooper());
    }

    public void start() {
        handler.post(this::capture);
    }

    private void capture() {
        if (listener != null) {
            listener.onPreStart();
        }
        if (target == null) {
            fail(ERROR_NO_TARGET, "no target view");
            return;
        }
        int pageHeight = target.getHeight();
        // The width must exceed CROP_WIDTH, or nothing would be left once 18 pixels are cut from
        // each side.
        if (target.getWidth() <= CROP_WIDTH || pageHeight <= 0) {
            fail(ERROR_EMPTY_VIEW, "target view has no size");
            return;
        }
        if (!longScreenshot) {
            try {
                succeed(ScreenshotUtils.getScreenshot(target));
            } catch (Exception e) {
                fail(ERROR_CAPTURE, String.valueOf(e.getMessage()));
            }
            return;
        }
        // The content is taken to be at least one page tall, so there is always at least one tile.
        int total = Math.max(contentHeight(), pageHeight);
        // The starting scroll offset is carried through the chain and put back when the capture
        // ends.
        captureTile(0, total, pageHeight, target.getScrollY(), new ArrayList<>());
    }

    /**
     * Full pages are taken at multiples of the view height; a last partial page is taken with the
     * view scrolled to the bottom, and mergeBitmap keeps only its lower rows.
     */
    private void captureTile(final int index, final int total, final int pageHeight, final int originalScrollY,
                             final List<Bitmap> tiles) {
        final int fullPages = total / pageHeight;
        final int remain = total % pageHeight;
        final int count = fullPages + (remain > 0 ? 1 : 0);
        // With total 2500 and page 1000: fullPages 2, remain 500, count 3, offsets 0, 1000 and
        // 1500, and the merge keeps the last 500 rows of the third tile; with total 3000 the
        // offsets are 0, 1000, 2000 and remain is 0.
        int y = index < fullPages ? index * pageHeight : total - pageHeight;
        scrollTo(y, new ScrollListener.Adapter() {
            @Override
            public void onSuccess() {
                try {
                    tiles.add(ScreenshotUtils.getScreenshot(target));
                    if (index + 1 < count) {
                        captureTile(index + 1, total, pageHeight, originalScrollY, tiles);
                        return;
                    }
                    // Merging must come before finishScrolling, which recycles the tiles the merge
                    // reads.
                    Bitmap merged = ScreenshotUtils.mergeBitmap(tiles, total, remain);
                    finishScrolling(originalScrollY, tiles);
                    succeed(merged);
                } catch (Exception e) {
                    finishScrolling(originalScrollY, tiles);
                    fail(ERROR_CAPTURE, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private void scrollTo(int y, ScrollListener scrollListener) {
        scrollListener.onPreScroll();
        target.scrollTo(target.getScrollX(), y);
        // The capture is delayed by SCROLL_SETTLE_MS so the view has drawn the new position before
        // it is read.
        handler.postDelayed(scrollListener::onSuccess, SCROLL_SETTLE_MS);
    }

    private void finishScrolling(int originalScrollY, List<Bitmap> tiles) {
        for (Bitmap tile : tiles) {
            if (tile != null && !tile.isRecycled()) {
                tile.recycle();
            }
        }
        tiles.clear();
        target.scrollTo(target.getScrollX(), originalScrollY);
    }

    @SuppressWarnings("deprecation")
    private int contentHeight() {
        if (target instanceof WebView) {
            WebView webView = (WebView) target;
            // The WebView's content height is multiplied by its scale to get view pixels.
            return (int) (webView.getContentHeight() * webView.getScale());
        }
        if (target instanceof ScrollView && ((ScrollView) target).getChildCount() > 0) {
            return ((ScrollView) target).getChildAt(0).getHeight();
        }
        // Other views report their own height, which makes a long capture a single page.
        return target.getHeight();
    }

    private void succeed(Bitmap bitmap) {
        // A null bitmap from the capture is turned into an ERROR_CAPTURE failure instead of a
        // success.
        if (bitmap == null) {
            fail(ERROR_CAPTURE, "the view could not be drawn");
            return;
        }
        if (listener != null) {
            listener.onSuccess(bitmap, true);
        }
    }

    private void fail(int code, String message) {
        if (listener != null) {
            listener.onFail(code, message);
        }
    }

    public static class Builder {
        private final Context context;
        private View target;
        private boolean longScreenshot;
        private ScreenshotListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /**
         * @param longScreenshot true captures the whole scrollable content, false the visible area
         */
        public Builder setScreenshotType(boolean longScreenshot) {
            this.longScreenshot = longScreenshot;
            return this;
        }

        public Builder setScreenshotListener(ScreenshotListener listener) {
            this.listener = listener;
            return this;
        }

        public Screenshot build() {
            return new Screenshot(this);
        }
    }
}
