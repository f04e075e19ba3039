package ru.galnevik.pnstools.lite;

import android.webkit.JavascriptInterface;

/** window.Bridge of the hint pages. */
public final class OverlayService$Bridge {
    public final OverlayService this$0;

    public OverlayService$Bridge(OverlayService service) {
        this.this$0 = service;
    }

    /** The board marks of the page's hint; called on the WebView's own thread. */
    @JavascriptInterface public void marks(String json) {
        this$0.main.post(new AppUpdater$$ExternalSyntheticLambda3(this, json, 4));
    }
}
