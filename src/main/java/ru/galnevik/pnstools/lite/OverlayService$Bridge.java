package ru.galnevik.pnstools.lite;

public final class OverlayService$Bridge {
    public final OverlayService this$0;

    public OverlayService$Bridge(OverlayService service) {
        this.this$0 = service;
    }
}
