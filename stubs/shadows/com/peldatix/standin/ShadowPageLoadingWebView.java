package com.peldatix.standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Stand-in for a device's web engine loading a page: Robolectric's WebView only notes the URL it
 * is asked to load. This one then tells the view's client that the page started and finished
 * loading, on the main thread after loadUrl returns, as a device's web view does (so Cordova's
 * client resets its bridge and clears its load timeout). It loads and runs nothing; a
 * "javascript:" URL is no page load and is told to no one.
 */
@Implements(WebView.class)
public class ShadowPageLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            }
        });
    }
}
