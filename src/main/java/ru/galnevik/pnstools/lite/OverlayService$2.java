package ru.galnevik.pnstools.lite;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class OverlayService$2 extends WebViewClient {
    public final OverlayService this$0;

    public OverlayService$2(OverlayService service) {
        this.this$0 = service;
    }

    @Override public void onPageFinished(WebView view, String url) {
        OverlayService service = this$0;
        // A page of a replaced view, or of a game no longer shown, is not the one to fill.
        if (view != service.web || service.game == null || !OverlayService.page(service.game).equals(url)) return;
        service.pageReady = true;
        // The page starts from the last state of its game (or the sample of the demo).
        service.pushState(service.demoShown ? service.demoState : service.lastStates.get(service.game));
    }

    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Diag.log("окно: страница подсказки упала, открываю заново");
        // The view is replaced on the main thread; true keeps the app alive.
        this$0.main.post(new AppUpdater$$ExternalSyntheticLambda3(this, view, 3));
        return true;
    }
}
