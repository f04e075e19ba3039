package ru.galnevik.pnstools.lite;

/** Carries the decoder's debug-build flag, read by GameDecoder as f$0. */
public final /* synthetic */ class Capture$$ExternalSyntheticLambda0 {
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Capture$$ExternalSyntheticLambda0(boolean z) {
        this.f$0 = z;
    }
}
