package ru.galnevik.pnstools.lite;

import android.webkit.WebViewClient;

public final class OverlayService$2 extends WebViewClient {
    public final OverlayService this$0;

    public OverlayService$2(OverlayService service) {
        this.this$0 = service;
    }
}
